/*
 * Single-texture sprite that binds its texture and draws it at its position, either as a
 * window-space textured rectangle or, when a grid is set, by translating and drawing the grid.
 * loadTextures must be called before drawing so that the texture name is set.
 */
package com.pelredor.gl.sprites;

import com.pelredor.gl.Grid;
import com.pelredor.gl.Renderer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class Sprite extends Renderable {
	
	
	protected Grid mGrid;
	
	protected int mTextureName;
	protected int mResourceId;
	
	public Sprite(int mResourceId)
	{
		this.mResourceId = mResourceId;
	}
	
	/**
	 * @param mTextureName the mTextureName to set
	 */
	public void setTextureName(int mTextureName) {
		this.mTextureName = mTextureName;
	}
	/**
	 * @return the mTextureName
	 */
	public int getTextureName() {
		return mTextureName;
	}
	/**
	 * @param mResourceId the mResourceId to set
	 */
	public void setResourceId(int mResourceId) {
		this.mResourceId = mResourceId;
	}
	/**
	 * @return the mResourceId
	 */
	public int getResourceId() {
		return mResourceId;
	}
	
	/**
	 * @param mGrid the mGrid to set
	 */
	public void setGrid(Grid mGrid) {
		this.mGrid = mGrid;
	}

	/**
	 * @return the mGrid
	 */
	public Grid getGrid() {
		return mGrid;
	}
	
	/**
	 * Gravity shifts the anchor: with x=100, width=40 and GRAVITY_CENTER, the left edge is drawn
	 * at 80.
	 */
	public void draw(GL10 gl) {

		if (visible) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);

			float cx, cy;
			
			cx = x;
			cy = y;
			//apply gravity
			if (gravity != GRAVITY_BOTTOM_LEFT) {
				switch (gravity) {
				case GRAVITY_CENTER:
					cx = x - width/2f;
					cy = y - height/2f;
					break;
				case GRAVITY_CENTER_HORIZONTAL:
					cx = x - width/2f;
					break;
				case GRAVITY_CENTER_VERTICAL:
					cy = y - height/2f;
					break;
				}
			}
			// Without a grid, the GL11Ext cast requires that extension, and glDrawTexfOES draws in
			// window coordinates, bypassing the current matrices.
			if (mGrid == null) {
				((GL11Ext) gl).glDrawTexfOES(cx + offset_x, 
					cy + offset_y,
					z + offset_z, width, height);

			} else {

				gl.glPushMatrix();

				// Loading the identity discards any outer transform, so only this translation
				// places the grid.
				gl.glLoadIdentity();

				gl.glTranslatef(cx + offset_x, cy + offset_y, z + offset_z);

				mGrid.draw(gl, true, false);

				gl.glPopMatrix();
			}
		}
	}

	public void loadTextures(GL10 gl, Renderer mRenderer)
	{
		this.setTextureName(mRenderer.getTextureName(gl, mResourceId));
	}


}
