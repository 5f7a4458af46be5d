/*
 * Declares the animation hooks, a per-delta step and an animation/delay selector, for
 * multi-texture sprites.
 */
package com.pelredor.gl.sprites;

abstract public class AnimatedSprite extends MultiTextureSprite {
	abstract public void animate(float delta);
	abstract public void setAnimation(int animation, int delay);
	public AnimatedSprite(int[] mResourceIds)
	{
		super(mResourceIds);
	}
}
