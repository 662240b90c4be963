package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's extended graphics, with the members the game calls. A
 * manipulation is a counter-clockwise rotation of 0, 90, 180 or 270 degrees plus the flip bits.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int TYPE_USHORT_4444_ARGB = 4444;

	void setARGBColor(int argb);

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
