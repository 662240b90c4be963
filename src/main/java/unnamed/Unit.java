/*
 * Holds the state shared by buildings and other units: position, health, a state code with a tick
 * counter and one projectile in flight, plus per-type stat tables loaded once by loadTables. A
 * subclass starts an attack by filling startX, targetX and targetUnit and setting engaged. advance
 * then moves the shot each tick, applies takeDamage on contact and counts a short impact phase,
 * while drawSelf renders whichever phase is current. Every unit starts in state 2, under
 * construction.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Unit {
	public EntityLayer map;
	public boolean active;
	public int status;
	public int statusMask;
	public int type;
	public int frames;
	public int x, y;
	public int hitpoints;
	public int direction;
	public int state;
	public int stateTicks;
	public boolean attacking;
	public boolean engaged;
	public int posX;
	public int posY;
	public Unit targetUnit;
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public int moveTicks;
	public int targetDistanceSq;
	public int hitFlash;
	private static int typeCount;
	private static int extraCount;
	private static int totalCount;
	public static byte[] hpTable;
	public static byte[] speedTable;
	public static byte[] armor;
	public static byte[] damageTable;
	public static byte[] rangeTable;
	public static byte[] buildTimeTable;
	public static byte[] flagTable;
	public static byte[] costTable;
	public static byte[] menuIndexTable;
	public static short[] frameTable;
	public static short[] spriteTable;

	public Unit(EntityLayer m, int t) {
		this.type = t;
		this.map = m;
		this.active = false;
		this.statusMask = 0;
		setState(2);
	}

	public abstract int centerX();

	public abstract int centerY();

	public abstract boolean hitTest(int x, int y, boolean exact);

	public void drawHpBar(Graphics g, int x, int y, int size) {
		g.setColor(0);
		g.fillRect(x - 1, y - 2, size + 2, 3);
		g.setColor(255 << 8);
		// Full health is hpTable*10, so the bar length is hitpoints*size over that; for example,
		// hpTable 10, 50 hitpoints and a 32-pixel bar draw 16 pixels.
		g.drawLine(x, y - 1,
				x + (this.hitpoints * size / (hpTable[this.type] * 10)), y - 1);
	}

	public abstract void draw(Graphics g);

	public abstract void clearFootprint(byte[] bits);

	public void pause() {
		this.active = false;
	}

	public void resume() {
		this.active = true;
	}

	public void setStatus(int flag, int data) {
		// Each flag is one bit, read by ActionMenu through statusMask; status keeps only the last
		// data value.
		this.statusMask |= 1 << flag;
		this.status = data;
	}

	public int distanceSq(int tx, int ty) {
		int myX = centerX();
		int myY = centerY();
		int dx = tx - myX;
		int dy = ty - myY;
		return dx * dx + dy * dy;
	}

	public boolean advance(int dt) {
		if (this.engaged) {
			// moveTicks is the flight tick count while non-negative. A value of -3 starts a
			// three-tick impact phase that counts back to 0 and then ends the engagement.
			if (this.moveTicks >= 0) {
				this.moveTicks++;
				int dist = dt * this.moveTicks;
				if (dt > 0) {
					int dx = this.targetX - this.startX;
					int dy = this.targetY - this.startY;
					int angle = FixedMath.angle(dx, dy);
					// The >> 10 drops the fixed-point scale of the cos and sin values, and dist
					// grows by dt pixels per tick from the start point.
					this.posX = (this.startX + (dist * FixedMath.cos(angle) >> 10));
					this.posY = (this.startY + (dist * FixedMath.sin(angle) >> 10));
				}
				if (this.targetUnit.hitTest(this.posX, this.posY, false)) {
					this.moveTicks = -3;
					if (this.targetUnit.takeDamage(damageTable[this.type]) <= 0) {
						this.targetUnit = null;
						this.attacking = false;
						return true;
					}
				} else if (dist > rangeTable[this.type] << 4) {
					this.moveTicks = -3;
				}
			} else {
				this.moveTicks++;
				if (this.moveTicks == 0) {
					this.engaged = false;
				}
			}
		}
		return false;
	}

	public void drawSelf(Graphics g) {
		if (!this.engaged) {
			return;
		}
		int midX = this.map.world.level.toScreenX(this.posX);
		int midY = this.map.world.level.toScreenY(this.posY);
		int oriX = this.map.world.level.toScreenX(this.startX);
		int originY = this.map.world.level.toScreenY(this.startY);
		if (this.moveTicks >= 0) {
			switch (this.type) {
			case 5:
				g.setColor(2285055);
				g.drawLine(oriX, originY, midX, midY);
				break;
			case 4:
				g.setColor(34 << 16 | 34 << 8 | 34);
				g.fillRect(midX - 1, midY - 1, 3, 3);
				break;
			case 14:
				g.setColor(255 << 16 | 255 << 8 | 255);
				g.drawLine(oriX, originY, midX, midY);
				break;
			case 13:
				g.setColor(16755234);
				g.fillRect(midX - 1, midY - 1, 2, 2);
				break;
			case 12:
				g.setColor(16764159);
				g.drawRect(midX, midY, 1, 1);
				break;
			}

		} else {
			// impact animation frames while moveTicks counts up from -3
			GameCanvas2.drawClippedImage(g, this.map.world.overlayImage, midX - 7,
					midY - 7, (this.moveTicks + 3) << 4, 0, 16, 15);
		}
	}

	public int takeDamage(int attackVal) {
		this.hitFlash = 20;
		// Damage is a base of 15 plus the attack minus the target's armour; attack 10 against
		// armour 5 removes 20.
		this.hitpoints -= 15 + attackVal - armor[this.type];
		if (this.hitpoints <= 0) {
			this.hitpoints = 0;
			// Health is clamped at 0 and state 1 starts the destruction countdown; the caller sees
			// 0 and drops the target.
			setState(1);
		}
		return this.hitpoints;
	}

	public void setState(int s) {
		this.state = s;
		this.stateTicks = 0;
	}

	public static void loadTables(DataInputStream dis) {
		try {
			// Stream order is fixed: four header bytes, then ActionMenu's code bytes and three
			// ints per entry, then 13 bytes per type (nine bytes and two shorts). Any read failure
			// here is caught and leaves the remaining table entries at zero.
			int maxByte = dis.readUnsignedByte();
			int maxEnt = dis.readUnsignedByte();
			typeCount = dis.readUnsignedByte();
			extraCount = dis.readUnsignedByte();
			totalCount = typeCount + extraCount;
			hpTable = new byte[totalCount];
			speedTable = new byte[totalCount];
			armor = new byte[totalCount];
			damageTable = new byte[totalCount];
			rangeTable = new byte[totalCount];
			buildTimeTable = new byte[totalCount];
			flagTable = new byte[totalCount];
			costTable = new byte[totalCount];
			menuIndexTable = new byte[totalCount];
			frameTable = new short[totalCount];
			spriteTable = new short[totalCount];
			ActionMenu.load(maxEnt, maxByte, dis);
			for (int i = 0; i < totalCount; i++) {
				hpTable[i] = dis.readByte();
				speedTable[i] = dis.readByte();
				armor[i] = dis.readByte();
				damageTable[i] = dis.readByte();
				rangeTable[i] = dis.readByte();
				buildTimeTable[i] = dis.readByte();
				flagTable[i] = dis.readByte();
				costTable[i] = dis.readByte();
				menuIndexTable[i] = dis.readByte();
				frameTable[i] = dis.readShort();
				spriteTable[i] = dis.readShort();
			}
		} catch (Exception ex) {
		}
	}
}
