package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map's tile set: one image, length first, holding the 16x16 tiles side by side.
 */
public class GameStorage {
	private Image[] tiles;

	public GameStorage(DataInputStream in) {
		try {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			Image sheet = Image.createImage(data, 0, data.length);
			tiles = new Image[sheet.getWidth() >> 4];
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = Image.createImage(sheet, i << 4, 0, 16, 16, 0);
			}
		} catch (Exception e) {
			tiles = new Image[0];
		}
	}

	/**
	 * Draws tile number tile at x, y, turned and flipped by the DirectGraphics manipulation.
	 */
	public void drawTile(Graphics g, int x, int y, int manipulation, int tile) {
		tile &= 255;
		if (tile < tiles.length) {
			DirectUtils.getDirectGraphics(g).drawImage(tiles[tile], x, y, 20, manipulation);
		}
	}
}
