package gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's two resources, /raw and /map, into the directory given as the argument. The
 * build runs it after compiling, so the jar carries them. Every image is a plain placeholder of one
 * colour, of the size that the game needs.
 */
public class GameData {
	static final int PLAYER = 0x2060E0, ENEMY = 0xD02020;

	public static void main(String[] args) throws IOException {
		write(args[0] + "/raw", raw());
		write(args[0] + "/map", map());
	}

	static void write(String path, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		out.write(data);
		out.close();
	}

	/** A resource of offsets, one byte counting them, and the entries back to back. */
	static byte[] pack(byte[][] entries, boolean closingOffset, byte[] tail) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int count = entries.length + (closingOffset ? 1 : 0);
		out.writeByte(count);
		int offset = 0;
		for (int i = 0; i < count; i++) {
			out.writeInt(offset);
			offset += i < entries.length ? entries[i].length : 0;
		}
		for (int i = 0; i < entries.length; i++) {
			out.write(entries[i]);
		}
		out.write(tail);
		return bytes.toByteArray();
	}

	static byte[] raw() throws IOException {
		byte[][] entries = {
				// 0: the buildings' sheet, 16-pixel cells placed by Unit.frameTable.
				png(240, 80, PLAYER),
				// 1 to 12: two frames per unit sprite, straight then diagonal, a tile in size, so
				// the centre of the tile that a unit stands on lies in its box.
				png(16, 16, PLAYER), png(16, 16, PLAYER), png(16, 16, PLAYER), png(16, 16, PLAYER),
				png(16, 16, PLAYER), png(16, 16, PLAYER), png(16, 16, PLAYER), png(16, 16, PLAYER),
				png(16, 16, PLAYER), png(16, 16, PLAYER), png(16, 16, PLAYER), png(16, 16, PLAYER),
				// 13: title and menu picture, 14: briefing picture.
				png(128, 128, 0x102040), png(128, 128, 0x303030),
				// 15: the sheet's palette and 16 the units' palette, for each side.
				palettes(), palettes(),
				// 17: destruction strip, 18: impact strip, 19: splash logo, 20: sliding picture,
				// 21: the action menu's icons.
				png(132, 23, 0xFF8000), png(48, 15, 0xFFFF40), png(118, 60, 0x204080),
				png(100, 50, 0xC04020), png(56, 48, 0x404850) };
		return pack(entries, true, tables());
	}

	/** Both sides' one-colour palettes, each with the CRC of the PLTE chunk it makes. */
	static byte[] palettes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		int[] colours = { PLAYER, ENEMY };
		for (int i = 0; i < 2; i++) {
			byte[] rgb = rgb(colours[i]);
			out.write(rgb);
			out.write(int4((int) crc("PLTE", rgb)));
		}
		return out.toByteArray();
	}

	// Action codes of the menu slots, as ActionMenu.runAction reads them.
	static final int BUILD = 4, MORE = 5, POWER = 8, TRAIN_CAR = 9, ADDON_ATTACK = 10,
			FACTORY = 11, TURRET = 12, TRUCK = 13, RADAR = 14, UPGRADE = 15, ADDON_DEFENCE = 19,
			REFINERY = 21, TRAIN_TANK = 22, COIL = 23, SILO = 24, SELL = 25, BASE = 26,
			ADDON_TECH = 27, TRAIN_ROCKET = 28;

	static byte[] tables() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The building type whose builtMask bit each action code needs.
		byte[] unlock = new byte[30];
		unlock[MORE] = 1;
		unlock[TRAIN_CAR] = 3;
		unlock[FACTORY] = 2;
		unlock[TURRET] = 1;
		unlock[TRUCK] = 2;
		unlock[RADAR] = 2;
		unlock[UPGRADE] = 3;
		unlock[REFINERY] = 1;
		unlock[TRAIN_TANK] = 6;
		unlock[COIL] = 6;
		unlock[SILO] = 10;
		unlock[BASE] = 3;
		unlock[ADDON_TECH] = 6;
		unlock[TRAIN_ROCKET] = 10;
		// Menu rows: the four slots' action codes (right, left, down, up), the submenu row each
		// opens, and the modes in which each can be chosen (0x1F always, 0x10 until an add-on).
		int[][] rows = {
				{ slots(BUILD, MORE, SELL, UPGRADE), slots(1, 2, 0, 3), 0x1F1F1F1F },
				{ slots(POWER, REFINERY, FACTORY, RADAR), 0, 0x1F1F1F1F },
				{ slots(TURRET, COIL, SILO, BASE), 0, 0x1F1F1F1F },
				{ slots(ADDON_ATTACK, ADDON_DEFENCE, ADDON_TECH, 0), 0, 0x00101010 },
				{ slots(TRAIN_CAR, TRAIN_TANK, TRAIN_ROCKET, SELL), 0, 0x1F1F1F1F },
				{ slots(TRUCK, 0, SELL, 0), 0, 0x1F1F1F1F },
				{ slots(0, 0, SELL, 0), 0, 0x1F1F1F1F } };
		out.writeByte(unlock.length);
		out.writeByte(rows.length);
		out.writeByte(11);
		out.writeByte(TYPES.length - 11);
		out.write(unlock);
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 3; j++) {
				out.writeInt(rows[i][j]);
			}
		}
		for (int i = 0; i < TYPES.length; i++) {
			for (int j = 0; j < 9; j++) {
				out.writeByte(TYPES[i][j]);
			}
			out.writeShort(TYPES[i][9]);
			out.writeShort(TYPES[i][10]);
		}
		// Tile types: 0 ground, 1 wall, 2 ore; then the tiles in the colours of the minimap.
		out.writeByte(3);
		out.write(new byte[] { 0, 1, 2 });
		byte[] tiles = png(48, 16, 0xAA8844, 0x442222, 0xFFDD00);
		out.writeInt(tiles.length);
		out.write(tiles);
		// The tone block that SoundEffect plays.
		byte[] tone = { 2, 74, 58, 64, 4, 1, 12, 6 };
		out.writeInt(tone.length);
		out.write(tone);
		strings(out, new String[] { "游戏目标:", "消灭敌方全部", "部队和建筑。", "",
				"2468 移动光标", "5 选择/确定", "右软键 取消", "左软键 暂停",
				"选中建筑后用", "方向键选命令。", "建筑需要电力,", "电力不足停工。",
				"矿车采矿赚钱,", "变卖返还半价。", "0 显示小地图,", "需要雷达站。" });
		return bytes.toByteArray();
	}

	static int slots(int right, int left, int down, int up) {
		return right | left << 8 | down << 16 | up << 24;
	}

	static void strings(DataOutputStream out, String[] lines) throws IOException {
		out.writeByte(lines.length);
		for (int i = 0; i < lines.length; i++) {
			out.writeUTF(lines[i]);
		}
	}

	static byte[] map() throws IOException {
		byte[][] entries = new byte[13][];
		for (int i = 0; i < 12; i++) {
			entries[i] = new byte[0];
		}
		// Map 1: the player's base in the north-west, the enemy's in the south-east.
		Map m = new Map(32, 24);
		m.fill(10, 9, 3, 3, 2);
		m.fill(15, 5, 1, 9, 1);
		m.fill(18, 14, 4, 1, 1);
		m.building(3, 3, 0);
		m.unit(12, 4, 8, 8);
		m.unit(12, 6, 9, 8);
		m.side(1);
		m.building(26, 18, 0);
		m.building(23, 16, 4);
		m.unit(11, 22, 20, 2);
		m.unit(11, 24, 14, 2);
		m.unit(12, 27, 15, 2);
		m.unit(11, 20, 4, 4);
		m.unit(11, 12, 17, 4);
		entries[0] = m.finish("212122222", new String[] { "指挥官,敌军在", "东南方集结。",
				"先建电站和矿场,", "积累资金。", "再建工厂,", "生产战车。", "摧毁敌方全部",
				"部队和建筑。", "请输入指挥官", "密码。", "密码:", "密码正确,", "迷雾已清除。",
				"密码错误!", "祝你好运,", "指挥官!" });
		// Map 2: the enemy holds the north-east behind a wall.
		m = new Map(40, 28);
		m.fill(8, 14, 3, 3, 2);
		m.fill(20, 1, 1, 12, 1);
		m.fill(20, 16, 1, 11, 1);
		m.building(3, 20, 0);
		m.unit(12, 9, 20, 2);
		m.unit(12, 9, 22, 2);
		m.unit(13, 10, 21, 2);
		m.side(1);
		m.building(33, 3, 0);
		m.building(30, 6, 4);
		m.building(34, 8, 5);
		m.unit(11, 28, 4, 8);
		m.unit(12, 31, 9, 8);
		m.unit(13, 26, 10, 8);
		entries[4] = m.finish("222", new String[] { "敌军在东北方", "修建了基地。", "小心他们的",
				"电柱防御。", "摧毁敌军,", "夺回阵地!" });
		// Map 3: the enemy's stronghold in the south-east.
		m = new Map(48, 32);
		m.fill(12, 4, 3, 3, 2);
		m.fill(30, 14, 3, 3, 2);
		m.fill(24, 2, 1, 14, 1);
		m.fill(14, 20, 16, 1, 1);
		m.building(4, 4, 0);
		m.unit(12, 9, 5, 6);
		m.unit(13, 9, 7, 6);
		m.unit(14, 10, 9, 6);
		m.side(1);
		m.building(40, 25, 0);
		m.building(37, 26, 1);
		m.building(38, 22, 4);
		m.building(43, 21, 5);
		m.unit(15, 36, 22, 4);
		m.unit(14, 40, 20, 4);
		m.unit(13, 34, 27, 4);
		m.unit(11, 35, 24, 4);
		entries[8] = m.finish("222", new String[] { "这是最后一战。", "敌军主力就在", "东南要塞。",
				"那里有重型坦克,", "集中兵力,", "一举歼灭!" });
		ByteArrayOutputStream closing = new ByteArrayOutputStream();
		strings(new DataOutputStream(closing), new String[] { "恭喜你,指挥官!", "", "敌军已被",
				"全部消灭,", "战争结束了。", "", "感谢游玩!" });
		entries[12] = closing.toByteArray();
		return pack(entries, false, new byte[0]);
	}

	/** One map's stream: MapView's data, both sides' entities and the briefing. */
	static class Map {
		final int width, height;
		final byte[] tiles;
		final ByteArrayOutputStream[] records = { new ByteArrayOutputStream(),
				new ByteArrayOutputStream(), new ByteArrayOutputStream(),
				new ByteArrayOutputStream() };
		final int[] counts = new int[4];
		int side;

		Map(int width, int height) {
			this.width = width;
			this.height = height;
			tiles = new byte[width * height];
			// A wall all round keeps units and buildings off the edge.
			fill(0, 0, width, 1, 1);
			fill(0, height - 1, width, 1, 1);
			fill(0, 0, 1, height, 1);
			fill(width - 1, 0, 1, height, 1);
		}

		void fill(int x, int y, int w, int h, int tile) {
			for (int row = y; row < y + h; row++) {
				for (int col = x; col < x + w; col++) {
					tiles[row * width + col] = (byte) tile;
				}
			}
		}

		void side(int side) {
			this.side = side;
		}

		void building(int x, int y, int type) throws IOException {
			record(side * 2, type, x << 4, y << 4, 0);
		}

		void unit(int type, int x, int y, int direction) throws IOException {
			record(side * 2 + 1, type, (x << 4) + 8, (y << 4) + 8, direction);
		}

		private void record(int list, int type, int x, int y, int direction) throws IOException {
			DataOutputStream out = new DataOutputStream(records[list]);
			out.writeByte(type);
			out.writeShort(x);
			out.writeShort(y);
			out.writeShort(TYPES[type][0] * 10);
			out.writeByte(direction);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeInt(0);
			counts[list]++;
		}

		byte[] finish(String stages, String[] briefing) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(height);
			out.writeByte(width);
			out.write(tiles);
			out.write(new byte[tiles.length]);
			for (int s = 0; s < 2; s++) {
				out.writeByte(s);
				out.writeByte(counts[s * 2]);
				out.writeByte(counts[s * 2 + 1]);
				records[s * 2].writeTo(out);
				records[s * 2 + 1].writeTo(out);
			}
			String[] lines = new String[briefing.length + 1];
			lines[0] = stages;
			System.arraycopy(briefing, 0, lines, 1, briefing.length);
			strings(out, lines);
			return bytes.toByteArray();
		}
	}

	/**
	 * Per type: hit points / 10, speed, armour, damage, range in tiles, build ticks, power
	 * (positive supplies, negative draws) or a unit's shot speed, cost / 10, menu row, frame (a
	 * building's sheet column, row, width and height, or a unit's sprite), hit box.
	 */
	static final int[][] TYPES = {
			{ 60, 0, 10, 0, 0, 30, 20, 100, 0, 0x0033, 0 }, // 0 base
			{ 30, 0, 5, 0, 0, 20, 30, 20, 6, 0x3022, 0 }, // 1 power plant
			{ 40, 0, 5, 0, 0, 25, -10, 30, 5, 0x5032, 0 }, // 2 refinery
			{ 40, 0, 5, 0, 0, 25, -10, 30, 4, 0x8032, 0 }, // 3 factory
			{ 30, 0, 8, 20, 4, 15, -5, 25, 6, 0xB011, 0 }, // 4 turret
			{ 30, 0, 8, 40, 5, 20, -15, 40, 6, 0xC011, 0 }, // 5 coil
			{ 30, 0, 5, 0, 0, 20, -10, 40, 6, 0xD022, 0 }, // 6 radar
			{ 60, 0, 10, 0, 0, 40, -20, 100, 6, 0x0322, 0 }, // 7 silo
			{ 15, 0, 5, 0, 0, 10, -5, 20, 6, 0x2311, 0 }, // 8 attack add-on
			{ 15, 0, 5, 0, 0, 10, -5, 20, 6, 0x3311, 0 }, // 9 defence add-on
			{ 15, 0, 5, 0, 0, 10, -5, 20, 6, 0x4311, 0 }, // 10 tech add-on
			{ 15, 2, 0, 5, 3, 10, 6, 10, 0, 4, 0 }, // 11 infantry
			{ 25, 3, 5, 10, 3, 15, 6, 15, 0, 0, 0 }, // 12 car
			{ 40, 2, 10, 20, 4, 20, 6, 35, 0, 1, 0 }, // 13 tank
			{ 25, 2, 3, 30, 6, 25, 8, 50, 0, 2, 0 }, // 14 rocket
			{ 50, 2, 12, 25, 4, 20, 6, 40, 0, 5, 0 }, // 15 heavy tank
			{ 40, 2, 8, 0, 0, 20, 0, 30, 0, 3, 0 } // 16 ore truck
	};

	/**
	 * A palette PNG of plain colours, side by side in equal columns. IHDR comes first, so PLTE
	 * starts at byte 33 and its colours at byte 41.
	 */
	static byte[] png(int width, int height, int... colours) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
		for (int y = 0; y < height; y++) {
			deflate.write(0);
			for (int x = 0; x < width; x++) {
				deflate.write(x * colours.length / width);
			}
		}
		deflate.close();
		ByteArrayOutputStream palette = new ByteArrayOutputStream();
		for (int i = 0; i < colours.length; i++) {
			palette.write(rgb(colours[i]));
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(int4(width));
		header.write(int4(height));
		header.write(new byte[] { 8, 3, 0, 0, 0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "PLTE", palette.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(int4(data.length));
		out.write(type.getBytes("ISO-8859-1"));
		out.write(data);
		out.write(int4((int) crc(type, data)));
	}

	static long crc(String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		return crc.getValue();
	}

	static byte[] rgb(int colour) {
		return new byte[] { (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour };
	}

	static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}
}
