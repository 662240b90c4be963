package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics that does its work on
 * MIDP 2.0's Graphics.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new MidpDirectGraphics(g);
	}

	private static class MidpDirectGraphics implements DirectGraphics {
		// MIDP 2.0 transforms (javax.microedition.lcdui.game.Sprite) by clockwise quarter turns,
		// without and with a mirror applied first.
		private static final int[] TURNS = { 0, 5, 3, 6 };
		private static final int[] MIRRORED_TURNS = { 2, 7, 1, 4 };
		private final Graphics g;

		MidpDirectGraphics(Graphics g) {
			this.g = g;
		}

		public void setARGBColor(int argb) {
			// MIDP 2.0 fills are opaque, so the alpha byte is dropped.
			g.setColor(argb & 0xFFFFFF);
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			boolean mirror = false;
			// A vertical flip is a mirror turned by 180 degrees.
			int turns = 0;
			if ((manipulation & FLIP_HORIZONTAL) != 0) {
				mirror = true;
			}
			if ((manipulation & FLIP_VERTICAL) != 0) {
				mirror = !mirror;
				turns = 2;
			}
			// The counter-clockwise rotation becomes clockwise quarter turns.
			turns = (turns + 4 - (manipulation & 0xFFF) / 90 % 4) % 4;
			int transform = mirror ? MIRRORED_TURNS[turns] : TURNS[turns];
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
				int x, int y, int width, int height, int manipulation, int format) {
			// Only the 4444 ARGB format without manipulation is drawn, the one the game uses.
			if (format != TYPE_USHORT_4444_ARGB) {
				return;
			}
			int[] rgb = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int p = pixels[offset + row * scanlength + col];
					int argb = 0;
					for (int shift = 0; shift < 16; shift += 4) {
						argb |= ((p >> shift) & 15) * 17 << (shift << 1);
					}
					rgb[row * width + col] = argb;
				}
			}
			g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
		}
	}
}
