package com.mivoro.widgets;

/**
 * what the scene calls on each of its widgets
 */
public interface WidgetInterface {
	// frame work before and after the objects are drawn
	void onPreDrawFrame(long deltaMs);
	/**
	 * Every widget must implement both frame hooks; only processRotate has an empty default.
	 */
	void onPostDrawFrame(long deltaMs);

	// a drag on the GL view; widgets that turn with it override this
	default void processRotate(float deltaX, float deltaY) {
	}
}
