/*
 * Runs buildings: each tick advances construction (paying credits per step) or the destruction
 * countdown, and lets types 4 and 5 fire at enemies through Unit.advance. Footprint geometry comes
 * from nibbles of frameTable (columns, rows and a source tile offset) and spriteTable (a hit box
 * in sixteenths). markFootprint and clearFootprint set and clear the occupied tiles in a caller's
 * bit set and in the level's blockedBits, then repaint them. occupyTiles draws the finished
 * building once construction ends. The layer's mode picks the player colour, and revealArea
 * uncovers tiles only in mode 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Building extends Unit {
	public Building(EntityLayer map, int type) {
		super(map, type);
		this.engaged = false;
		this.frames = 0;
	}

	public void tick() {
		switch (this.state) {
		case 2:
			// While the layer reports it is under capacity, construction stalls for every type but
			// 1; act stalls the same way.
			if (this.map.isUnderCapacity() && this.type != 1) {
				return;
			}
			this.stateTicks++;
			// Worked example with cost 5 and buildTime 20: the cumulative charge 50*t/20 gives
			// steps 2, 3, 2, 3 (t=1: 2-0, t=2: 5-2, t=3: 7-5). Over all 20 ticks the steps sum to
			// exactly cost*10 = 50, with no rounding loss.
			byte cost = costTable[this.type];
			byte buildTime = buildTimeTable[this.type];
			// cost of this build step: difference of the cumulative cost after and before it
			int dp = cost * 10 * this.stateTicks / buildTime
					- cost * 10 * (this.stateTicks - 1) / buildTime;
			// If the step is not strictly below credits, the tick is undone and retried on the next
			// tick.
			if (dp < this.map.credits) {
				this.map.credits -= dp;
				// Health grows with progress, so a half-built building has half of its final
				// hpTable*10.
				this.hitpoints = hpTable[type] * 10 * this.stateTicks
						/ buildTimeTable[this.type];
				// On the last step the tiles are drawn as occupied, health is set exactly to full
				// and the building becomes idle (state 0); type 2 also places a free unit.
				if (this.stateTicks >= buildTime) {
					occupyTiles();
					this.hitpoints = hpTable[type] * 10;
					setState(0);
					if (this.type == 2) {
						spawnUnit();
					}
				}
			} else {
				this.stateTicks--;
			}
			break;
		// State 1 is entered from takeDamage; it plays six frames, matching the 22-pixel frames
		// drawn in draw, then drops to -1.
		case 1:
			this.stateTicks++;
			if (this.stateTicks >= 6) {
				setState(-1);
			}
			break;
		}
		// Types 4 and 5 run act on every tick, whatever their state.
		switch (this.type) {
		case 5:
		case 4:
			act();
			break;
		}
	}

	/**
	 * The low nibble of frameTable is the footprint height in 16-pixel tiles, and the next nibble,
	 * used by getWidth, is the width; for example 0x0032 gives 48 by 32 pixels.
	 */
	public int getHeight() {
		return (frameTable[this.type] & 0xf) << 4;
	}

	public int getWidth() {
		return (frameTable[this.type] >> 4 & 0xf) << 4;
	}

	public int centerX() {
		return this.x + (getWidth() >> 1);
	}

	public int centerY() {
		return this.y + (getHeight() >> 1);
	}

	public boolean hitTest(int px, int py, boolean exact) {
		int w = getWidth();
		int h = getHeight();
		int bx = this.x;
		int by = this.y;
		if (exact) {
			// four nibbles give the hit box offset and size in sixteenths of the footprint
			short range = spriteTable[this.type];
			// Only a positive value is used; zero, or a value with the top bit set, keeps the full
			// footprint. Example: a 32-pixel width with nibbles 4 and 7 gives an offset of 8 and a
			// width of 16.
			if (range > 0) {
				bx += w * (range >> 12 & 0xf) >> 4;
				by += h * (range >> 8 & 0xf) >> 4;
				w = w * ((range >> 4 & 0xf) + 1) >> 4;
				h = h * ((range & 0xf) + 1) >> 4;
			}
		}
		return GameScreen.inRect(px, py, bx, by, w, h);
	}

	public void draw(Graphics g) {
		// hitFlash counts down once per draw, so the health bar stays for 20 frames after
		// takeDamage.
		if (this.hitFlash > 0) {
			this.hitFlash--;
		}
		drawSelf(g);
		short data = frameTable[this.type];
		int tCols = data >> 4 & 0xf;
		int tRows = data & 0xf;
		int pW = tCols << 4;
		int pH = tRows << 4;
		int oX = this.map.world.level.toScreenX(this.x);
		int oY = this.map.world.level.toScreenY(this.y);

		switch (this.state) {
		case 2:
			// 127 or 255 shifted right by mode bytes gives red for mode 0, green for mode 1 and
			// blue for mode 2; the bright 60-degree wedge turns 30 degrees per construction tick.
			g.setColor(127 << 16 >> (this.map.mode << 3));
			g.fillArc(oX, oY, pW, pH, 0, 360);
			g.setColor(255 << 16 >> (this.map.mode << 3));
			g.fillArc(oX, oY, pW, pH, this.stateTicks * 30, 60);
			break;
		case 1:
			GameCanvas2.drawClippedImage(g, this.map.world.tileImage, oX + (pW >> 1) - 11,
					oY + (pH >> 1) - 11, this.stateTicks * 22, 0, 22, 23);
			break;
		}

		if (this.active) {
			g.setColor(255 << 16 | 255 << 8 | 255);
			g.drawRect(oX - 1, oY - 1, pW + 1, pH + 1);
			drawHpBar(g, oX, oY, pW);
		} else if (this.hitFlash > 0) {
			drawHpBar(g, oX, oY, pW);
		}
	}

	public void markFootprint(byte[] bits) {
		int tx = this.x >> 4;
		int ty = this.y >> 4;
		short data = frameTable[this.type];
		int tCols = data >> 4 & 0xf;
		int tRows = data & 0xf;
		MapView.fillBitRect(bits, tx, ty, tCols, tRows);
		MapView.fillBitRect(this.map.world.level.blockedBits, tx, ty, tCols, tRows);
		// 0xf00 shifted by mode nibbles gives 0xf00, 0x0f0 or 0x00f for modes 0, 1 and 2, written
		// to tile layer mode + 1. Outside mode 0, tiles whose fogBits bit is set get 0 instead.
		short colour = (short) (0xf00 >> (this.map.mode << 2));
		int t;
		if (this.map.mode == 0) {
			for (t = 0; t < tCols; t++) {
				for (int o = 0; o < tRows; o++) {
					this.map.world.setTile(colour, this.map.mode + 1, tx + t, ty + o);
				}
			}
		} else {
			for (t = 0; t < tCols; t++) {
				for (int o = 0; o < tRows; o++) {
					if (MapView.isBitClear(
							this.map.world.level.fogBits, tx + t, ty + o)) {
						this.map.world.setTile(colour, this.map.mode + 1, tx + t, ty + o);
					} else {
						this.map.world.setTile((short) 0, this.map.mode + 1,
								tx + t, ty + o);
					}
				}
			}
		}
	}

	public void clearFootprint(byte[] bits) {
		int tx = this.x >> 4;
		int ty = this.y >> 4;
		short data = frameTable[this.type];
		int tCols = data >> 4 & 0xf;
		int tRows = data & 0xf;
		MapView.clearBitRect(bits, tx, ty, tCols, tRows);
		MapView.clearBitRect(this.map.world.level.blockedBits, tx, ty, tCols, tRows);
		// Each freed tile is refreshed and redrawn as unoccupied.
		for (int tc = 0; tc < tCols; tc++) {
			for (int tr = 0; tr < tRows; tr++) {
				this.map.world.updateTile(tx + tc, ty + tr, true);
				this.map.world.level.drawTile(tx + tc, ty + tr, false);
			}
		}
	}

	public void revealArea() {
		if (this.map.mode != 0)
			return;
		int tx = this.x >> 4;
		int ty = this.y >> 4;
		int tw = getWidth() >> 4;
		int th = getHeight() >> 4;
		int tx1;
		int ty1;
		// Loops one tile beyond each edge: a 2 by 2 building uncovers a 4 by 4 block of 16 tiles,
		// and updateTile runs only on the 12 tiles of the outer ring.
		for (tx1 = -1; tx1 <= tw; tx1++) {
			for (ty1 = -1; ty1 <= th; ty1++) {
				this.map.world.level.uncoverTile(tx + tx1, ty + ty1);
				if (tx1 == -1) {
					this.map.world.updateTile(tx + tx1, ty + ty1, false);
				} else if (tx1 == tw) {
					this.map.world.updateTile(tx + tx1, ty + ty1, false);
				} else if (ty1 == -1) {
					this.map.world.updateTile(tx + tx1, ty + ty1, false);
				} else if (ty1 == th) {
					this.map.world.updateTile(tx + tx1, ty + ty1, false);
				}
			}
		}
	}

	private void spawnUnit() {
		int point = this.map.findFreeSpot(this);
		if (point < 0)
			return;
		// Uses the same packed point as ActionMenu.trainUnit. The spawned unit skips
		// construction and starts at full health.
		Unit u = this.map.addSprite(16, ((point & 0xff) << 4) + 8, ((point >> 8) << 4) + 8);
		u.setState(0);
		u.hitpoints = hpTable[16] * 10;
	}

	public void drawSprite(Graphics g, int x, int y, int cx, int cy) {
		short data = frameTable[this.type];
		// The high two nibbles of frameTable give the building's first tile in the loaded frame
		// image. cx, cy is the map tile to draw, so cx - tx and cy - ty pick the 16 by 16 cell
		// inside the footprint.
		int bX = data >> 12 & 0xf;
		int bY = data >> 8 & 0xf;
		int tx = this.x >> 4;
		int ty = this.y >> 4;
		this.map.world.controller.loadFrame(0, this.map.world.scratchBytes, this.map.mode);
		GameCanvas2.drawClippedImage(g, this.map.world.controller.currentImage,
				x, y, (bX + cx - tx) << 4, (bY + cy - ty) << 4, 16, 16);
	}

	private void occupyTiles() {
		int tx = this.x >> 4;
		int ty = this.y >> 4;
		short data = frameTable[this.type];
		int tCols = data >> 4 & 0xf;
		int tRows = data & 0xf;
		for (int tc = 0; tc < tCols; tc++)
			for (int tr = 0; tr < tRows; tr++)
				this.map.world.level.drawTile(tx + tc, ty + tr, true);
	}

	public void sell() {
		// Refunds cost*5, half of the cost*10 charged during construction, and removes the
		// building at once without the state-1 animation.
		this.map.credits += costTable[this.type] * 5;
		this.hitpoints = 0;
		setState(-1);
	}

	private void act() {
		if (!this.engaged) {
			if (this.map.isUnderCapacity()) {
				return;
			}
			// Range is in tiles and the search limit is in squared pixels; for example, range 5
			// gives 80*80 = 6400.
			int range = rangeTable[this.type];
			this.targetUnit = this.map.neighbor.findNearestEntity(centerX(), centerY(),
					(range << 4) * (range << 4));
			if (this.targetUnit == null) {
				return;
			}
			this.startX = centerX();
			this.startY = centerY();
			this.posX = this.startX;
			this.posY = this.startY;
			this.targetX = this.targetUnit.centerX();
			this.targetY = this.targetUnit.centerY();
			this.engaged = true;
			this.moveTicks = 0;
			return;
		}
		switch (this.type) {
		case 5:
			// The type 5 shot never moves. For 20 ticks advance only counts, then the position
			// jumps to the target's centre, so the hit test on the following tick is made there,
			// about 22 ticks after engaging.
			if (this.moveTicks < 20) {
				advance(0);
			} else {
				advance(0);
				this.posX = this.targetX;
				this.posY = this.targetY;
			}
			break;
		case 4:
			// A type 4 shot travels 4 pixels per tick toward the target point fixed at engagement.
			advance(4);
			break;
		}
	}
}
