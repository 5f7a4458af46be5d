/*
 * Mutable state shared by drawable objects: position, pivot, size, angle, velocity, visibility,
 * draw offset and an alignment mode.
 */
package com.pelredor.gl.sprites;

public abstract class Renderable {
	public static final int GRAVITY_BOTTOM_LEFT     = 0;
	public static final int GRAVITY_CENTER          = 1;
	public static final int GRAVITY_CENTER_VERTICAL = 2;
	public static final int GRAVITY_CENTER_HORIZONTAL = 3;
	/**
	 * Selects which point of the bounds x and y refer to; Sprite.draw shifts by half the width or
	 * height.
	 */
	public int gravity = GRAVITY_BOTTOM_LEFT;
	// position
	public float x, y, z;
	// pivot point
	public float pivot_x, pivot_y, pivot_z;
	public float width, height, angle;
	// velocity
	public float velocityX, velocityY, velocityZ;
	// draw state
	public boolean visible = true;
	public float offset_x = 0, offset_y = 0, offset_z  = 0;
	
	public Renderable() {
	}
	
	
}
