package com.pelredor.atomic;

/**
 * For example, with 5 levels completed, 3 more are open, so 8 in all.
 */
public class Config {
	/**
	 * How many levels past the completed ones are open to play.
	 */
	public static final int PLAYABLE_UNCOMPLETED_LEVELS = 3;
}
