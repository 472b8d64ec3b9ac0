/*
 * Stand-in for Nokia's DirectGraphics, which no package registry serves: draws an image flipped
 * and rotated (counter-clockwise, in degrees) through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	// Sprite transforms by clockwise quarter turns, without and with a mirror taken first.
	private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
	private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

	private final Graphics graphics;

	DirectGraphics (Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage (Image img, int x, int y, int anchor, int manipulation) {
		// A vertical flip is a horizontal one turned half way round.
		boolean flipVertical = (manipulation & FLIP_VERTICAL) != 0;
		boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != flipVertical;
		int turns = (360 - manipulation % FLIP_HORIZONTAL % 360 + (flipVertical ? 180 : 0)) % 360 / 90;
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), (mirror ? MIRRORED : PLAIN)[turns], x, y, anchor);
	}
}
