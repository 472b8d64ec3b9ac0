/*
 * Stand-in for Nokia's FullCanvas, which no package registry serves: a Canvas that asks the
 * device for full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas () {
		setFullScreenMode(true);
	}
}
