/*
 * Stand-in for Nokia's DirectUtils, which no package registry serves. The emulator's mutable
 * images have no alpha channel, so a new image is filled with the colour's RGB part.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static Image createImage (int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb);
		g.fillRect(0, 0, width, height);
		return image;
	}

	public static DirectGraphics getDirectGraphics (Graphics g) {
		return new DirectGraphics(g);
	}
}
