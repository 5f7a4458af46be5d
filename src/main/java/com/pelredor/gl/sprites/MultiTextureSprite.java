/*
 * Sprite holding several resource ids, one per texture state, that switches which texture it draws
 * by index. loadTextures must run with a GL context before state switches change the bound texture
 * name; switches made earlier only change the resource id.
 */
package com.pelredor.gl.sprites;

import com.pelredor.gl.Renderer;

import javax.microedition.khronos.opengles.GL10;

public class MultiTextureSprite extends Sprite {
	private int[] mTextureNames;
	private int[] mResourceIds;
	
	/**
	 * Index into both arrays; zero matches the first resource passed to the base constructor.
	 */
	private int mTextureState = 0;
	
	private boolean is_initialized = false;

	public MultiTextureSprite(int[] mResourceIds) {
		super(mResourceIds[0]);
		this.mResourceIds = mResourceIds;

	}
	
	public void loadTextures(GL10 gl, Renderer mRenderer)
	{
		// The base call loads the texture for the current resource id; the loop then resolves a
		// name for every state.
		super.loadTextures(gl, mRenderer);
		int [] mTextureNames = new int[this.mResourceIds.length];
		for (int i = 0; i < this.mResourceIds.length; i ++) {
			mTextureNames[i] = mRenderer.getTextureName(gl, mResourceIds[i]);
		}
		this.setTextureNames(mTextureNames);
		
		is_initialized = true;
	}

	/**
	 * @param mTextureNames the mTextureNames to set
	 */
	public void setTextureNames(int[] mTextureNames) {
		this.mTextureNames = mTextureNames;
	}

	/**
	 * @return the mTextureNames
	 */
	public int[] getTextureNames() {
		return mTextureNames;
	}

	/**
	 * @return the mTextureState
	 */
	public int getTextureState() {
		return mTextureState;
	}

	/**
	 * @param mTextureState the mTextureState to set
	 */
	public void setTextureState(int mTextureState) {
		this.mTextureState = mTextureState;
		this.setResourceId(mResourceIds[mTextureState]);
		// Before loadTextures the names array is unset, so only the resource id changes; there is
		// no bounds check.
		if (is_initialized) {
			this.setTextureName(mTextureNames[mTextureState]);
		}
	}

	/**
	 * @param mResourceIds the mResourceIds to set
	 */
	public void setResourceIds(int[] mResourceIds) {
		this.mResourceIds = mResourceIds;
	}

	/**
	 * @return the mResourceIds
	 */
	public int[] getResourceIds() {
		return mResourceIds;
	}

}
