package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Context menu with four action slots for the selected unit. The action tables are static and
 * shared, filled once by load.
 */
public class ActionMenu {
	public boolean visible;
	private Unit target;
	public int index;
	public int enabledMask;
	public int x;
	public int y;
	public Image icons;
	public GameScreen host;
	private static int entryCount;
	private static int byteLength;
	private static byte[] codes;
	private static int[] slotActions;
	private static int[] slotSubmenus;
	private static int[] slotModes;

	public ActionMenu(GameScreen host) {
		this.host = host;
		this.visible = false;
		this.x = 99;
		this.y = 103;
	}

	public void draw(Graphics g) {
		if (!this.visible) {
			return;
		}
		// Anchor 3 is HCENTER | VCENTER, so x and y give the centre of the icon strip.
		g.drawImage(this.icons, this.x, this.y, 3);
		for (int i = 0; i < 4; i++) {
			// enabledMask has one byte per slot: 0 hides the slot, 1 makes it selectable, 2 shows
			// it but chooseAction ignores it.
			switch ((this.enabledMask >> (i << 3)) & 0xff) {
			case 1:
				g.setColor(14548991);
				break;
			case 2:
				g.setColor(5658456);
				break;
			case 0:
				continue;
			default:
				break;
			}
			int action = (slotActions[this.index] >> (i << 3)) & 0xff;
			// Action codes below 4 mark an empty slot, so the first eight characters of the label
			// string are never drawn.
			if (action < 4) {
				continue;
			}
			// each action label is two characters of the packed string, placed per slot
			g.drawSubstring(
					"NUNDNLNR\u5efa\u9020\u5236\u9020\u6838\u5f39\u5f85\u673a\u7535\u7ad9\u6218\u8f66\u653b\u51fb\u5de5\u5382\u70ae\u5854\u77ff\u8f66\u96f7\u8fbe\u5347\u7ea7\u53d1\u5c04\u4fee\u7406\u5de1\u903b\u9632\u5fa1\u505c\u6b62\u6599\u7ad9\u5766\u514b\u7535\u67f1\u6838\u6b66\u53d8\u5356\u57fa\u5730\u79d1\u6280\u706b\u7bad\u91c7\u77ff",
					action << 1, 2, this.x - 27 + (471600682 >> (i << 3) & 0xff),
					this.y - 24 + (35787282 >> (i << 3) & 0xff), 17);
		}
	}

	public void select(Unit u) {
		if (u.state != 0)
			return;
		this.target = u;
		refreshActions(Unit.menuIndexTable[this.target.type]);
	}

	public void refreshActions(int i) {
		this.index = i;
		int actions = slotActions[this.index];
		int flags = this.target.map.builtMask;
		this.enabledMask = 0;
		int mode = 0;
		// first slot whose action is set in the target's status mask
		while (mode < 4) {
			// With mode - 4, getAction reads byte mode of the slot codes. If no slot matches, mode
			// ends at 4 and the mode test below checks bit 4.
			if (((1 << getAction(mode - 4)) & this.target.statusMask) != 0) {
				break;
			}
			mode++;
		}
		for (int j = 0; j < 4; j++) {
			int action = (actions >> (j << 3)) & 0xff;
			// A slot appears only when the unlock bit named by codes[action] is set in the layer's
			// builtMask.
			if (action >= 4 && ((1 << codes[action]) & flags) > 0) {
				// The slot's slotModes byte lists the modes in which it can be chosen. Otherwise
				// it is shown greyed.
				if (((slotModes[this.index] >> (j << 3)) & 0xff & (1 << mode)) > 0) {
					this.enabledMask |= 1 << (j << 3);
				} else {
					this.enabledMask |= 2 << (j << 3);
				}
			}
		}
		this.visible = true;
	}

	public void close() {
		this.visible = false;
		if (this.target != null) {
			this.target.map.resetAll();
			this.target = null;
		}
	}

	/**
	 * Java uses only the low five bits of an int shift count, so for i in 0..3 this reads byte i,
	 * the same as i - 4.
	 */
	public int getAction(int i) {
		return slotActions[this.index] >> ((i + 4) << 3) & 0xff;
	}

	public int getEnabled(int i) {
		return this.enabledMask >> ((i + 4) << 3) & 0xff;
	}

	public int getSubmenu(int i) {
		return slotSubmenus[this.index] >> ((i + 4) << 3) & 0xff;
	}

	/**
	 * i is a slot 0..3. A nonzero getSubmenu value names another table row, which opens as a
	 * submenu instead of running the action.
	 */
	public void chooseAction(int i) {
		int action = getAction(i);
		int enabled = getEnabled(i);
		if (action < 4 || enabled != 1)
			return;
		int submenu = getSubmenu(i);
		if (submenu > 0) {
			refreshActions(submenu);
		} else {
			runAction(action);
		}
	}

	private void runAction(int action) {
		switch (action) {
		case 19:
			this.target.setStatus(action, 0);
			buildAddOn(9, 16);
			break;
		case 10:
			this.target.setStatus(action, 0);
			buildAddOn(8, 0);
			break;
		case 27:
			this.target.setStatus(action, 0);
			buildAddOn(10, 32);
			break;
		case 11:
			enterMode(3);
			break;
		case 23:
			enterMode(5);
			break;
		case 21:
			enterMode(2);
			break;
		case 24:
			enterMode(7);
			break;
		case 12:
			enterMode(4);
			break;
		case 8:
			enterMode(1);
			break;
		case 14:
			enterMode(6);
			break;
		case 26:
			enterMode(0);
			break;
		case 25:
			// The sale itself happens in confirm(), once the player accepts the hint.
			this.host.controller.showHint("\u8981\u5356\u6389\u8be5\u5efa\u7b51\u5417?", "\u786e\u5b9a", "\u53d6\u6d88", 1);
			break;
		case 9:
			trainUnit(12);
			break;
		case 22:
			trainUnit(13);
			break;
		case 13:
			trainUnit(16);
			break;
		case 28:
			trainUnit(14);
			break;
		}
	}

	public void confirm() {
		((Building) this.target).sell();
		close();
	}

	private void enterMode(int mode) {
		this.host.placingType = mode;
		this.host.setState(3);
		this.host.canPlace = false;
		close();
	}

	private void buildAddOn(int type, int xOffset) {
		this.target.map.addEntity(type, (this.target.x + xOffset), this.target.y);
		close();
	}

	private void trainUnit(int type) {
		if (this.target.map.hasRequiredCount()) {
			this.host.controller.showHint("\u6700\u5927\u90e8\u961f\u6570\u91cf", "\u786e\u5b9a", "", 2);
			return;
		}

		int point = this.target.map.findFreeSpot(this.target);
		// A negative value means there is no free tile; the menu stays open.
		if (point < 0) {
			return;
		}
		// point packs the tile column in the low byte and the row above it
		this.target.map.addSprite(type, ((point & 0xff) << 4) + 8, ((point >> 8) << 4) + 8);
		close();
	}

	/**
	 * The stream holds byteCount unlock codes, then count triples of ints. Any read error is
	 * swallowed, and unread entries stay zero.
	 */
	public static void load(int count, int byteCount, DataInputStream dis) {
		entryCount = count;
		byteLength = byteCount;
		codes = new byte[byteCount];
		slotActions = new int[count];
		slotSubmenus = new int[count];
		slotModes = new int[count];
		try {
			dis.readFully(codes);
			for (int i = 0; i < count; i++) {
				slotActions[i] = dis.readInt();
				slotSubmenus[i] = dis.readInt();
				slotModes[i] = dis.readInt();
			}
		} catch (Exception ex) {
		}
	}
}
