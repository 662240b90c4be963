/*
 * Runs one unit through a timed build phase that charges credits tick by tick, then through an
 * order state machine that walks it to ore, a door or another unit and pays credits back. update
 * is the per-tick entry: in state 0 it calls updateState, which dispatches on order and moves
 * through followRoute, moveToward and tryMove. Most updates then end with chooseTarget. Each move
 * keeps the unit's tile marked in map.reservedBits and refreshes map tiles. draw picks one of two
 * sprite frames by direction and rotates it with DirectGraphics.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Monster extends Unit {

  /**
   * Order codes handled here: 0 pick a target, 1 walk to dest, 2 approach a unit, 5 walk to ore, 6
   * wait, 7 walk to a door, 8 pay credits, 9 attack (handled by chooseTarget).
   */
  public int order;
  /**
   * Reset by setOrder and raised before each updateState dispatch, so the first tick of an order
   * sees 1.
   */
  public int orderTicks;
  /**
   * World position the unit walks to; setTileTarget puts it at a tile's centre.
   */
  public int destX;
  public int destY;
  /**
   * Raised once per completed order-6 wait; at 10 the unit goes to a door, and order 8 pays out
   * hitCount * 100 credits.
   */
  public int hitCount;
  // Each nibble holds the next direction to try when routing around an obstacle.
  private final long xDirTableLow = 453175091525L;
  private final long xDirTableHigh = 581050655525L;
  private final int xDirMask = 599185;
  private final int yDirMask = 693505;
  /**
   * Set by tryMove when the destination terrain is 1; the unit still moves, but draw skips its
   * sprite and clearFootprint skips the tile refresh.
   */
  private boolean blocked;
  /**
   * True while the unit steers by the direction tables instead of heading straight for dest.
   */
  private boolean routing = false;
  /**
   * Selects which nibble table findRoute walks; canFollowDir reads the other one.
   */
  private boolean altRoute = false;
  /**
   * Direction the unit was heading when routing began; routing ends once a step succeeds in this
   * direction again.
   */
  private int routeDir;

  public Monster(EntityLayer layer, int type) {
    super(layer, type);
    this.frames = 1;
    this.engaged = false;
    this.attacking = false;
  }

  public void update() {
    switch (this.state) {
      case 0:
        this.updateState();
        break;
      case 1:
        // State 1 lasts 6 ticks; draw uses stateTicks to pick a 22-pixel-wide strip of tileImage.
        ++this.stateTicks;
        if (this.stateTicks >= 6) {
          this.setState(-1);
        }
        break;
      case 2:
        // When isUnderCapacity is true the build does not advance and chooseTarget is also skipped
        // this tick.
        if (map.isUnderCapacity()) {
          return;
        } else {
          ++this.stateTicks;
        }
        byte costBase = Unit.costTable[this.type];
        byte timeBase = Unit.buildTimeTable[this.type];
        // The per-tick charge is the difference of two running totals, so the charges add up to
        // exactly costBase * 10. With costBase 5 and timeBase 3 the totals are 16, 33, 50 and the
        // ticks cost 16, 17, 17.
        int cost = costBase * 10 * this.stateTicks / timeBase - costBase * 10
          * (this.stateTicks - 1) / timeBase;

        // Credits must exceed the charge; an exact match also stalls the build.
        if (cost < map.credits) {
          map.credits -= cost;
          // Hitpoints grow in proportion to build progress, then are set to the full hpTable * 10
          // on the last tick.
          this.hitpoints = Unit.hpTable[this.type] * 10 * this.stateTicks
            / Unit.buildTimeTable[this.type];

          if (this.stateTicks >= timeBase) {
            this.hitpoints = Unit.hpTable[this.type] * 10;
            this.setState(0);
          }
        } else {
          // If the credits cannot pay for this tick, the tick is undone and the build waits.
          --this.stateTicks;
        }
    }

    // Also runs during the build and after state 1, as long as update did not return early.
    this.chooseTarget();
  }

  public int getHeight() {
    int frame = this.getSpriteFrame();
    // Only an odd frame with direction & 4 set keeps its stored height. Every other case
    // reports the stored width.
    return (frame & 1) == 0 ? map.world.controller.getFrameWidth(frame)
      : (this.direction & 4) == 0 ? map.world.controller.getFrameWidth(frame)
      : map.world.controller.getFrameHeight(frame);
  }

  /**
   * Mirror of getHeight: the stored height is reported unless the frame is odd and direction & 4
   * is set.
   */
  public int getWidth() {
    int frame = this.getSpriteFrame();
    return (frame & 1) == 0 ? map.world.controller.getFrameHeight(frame)
      : (this.direction & 4) == 0 ? map.world.controller.getFrameHeight(frame)
      : map.world.controller.getFrameWidth(frame);
  }

  public int centerX() {
    return this.x;
  }

  public int centerY() {
    return this.y;
  }

  public boolean hitTest(int x, int y, boolean exact) {
    int width = this.getWidth();
    int height = this.getHeight();
    // The box is centred on x, y. The exact flag does not affect the result.
    return GameScreen.inRect(x, y, this.x - (width >> 1), this.y
      - (height >> 1), width, height);
  }

  public void draw(Graphics g) {

    int screenX,
    screenY;

    // hitFlash counts down once per drawn frame and keeps the HP bar visible while above zero.
    if (this.hitFlash > 0) {
      --this.hitFlash;
    }

    this.drawSelf(g);

    screenX = map.world.level.toScreenX(this.x);
    screenY = map.world.level.toScreenY(this.y);

    switch (this.state) {
      case 1:
        GameCanvas2.drawClippedImage(g, map.world.tileImage,
          screenX - 11, screenY - 11, this.stateTicks * 22, 0,
          22, 23);

        break;
      case 0:

        // The sprite is drawn only for tiles in view whose bit in fogBits is set.
        if (!map.world.level.isInView(this.x >> 4, this.y >> 4)
          || !MapView.isBitClear(map.world.level.fogBits, this.x >> 4, this.y >> 4)) {
          break;
        } else {
          if (this.order != 8) {

            if (!blocked) {
              map.world.controller.loadFrame(this.getSpriteFrame(), map.world.dataBuffer, map.mode);
              // Anchor 3 is HCENTER | VCENTER, so the image is centred on the unit; the last
              // argument is the rotation from rotationFor.
              DirectUtils.getDirectGraphics(g).drawImage(map.world.controller.currentImage,
                screenX + 1, screenY + 1, 3, rotationFor(direction));
            }

            break;
          }

          // In order 8 the sprite is drawn at the target, not at the unit's own position.
          map.world.controller.loadFrame(1 + (Unit.frameTable[this.type] << 1),
            map.world.dataBuffer, map.mode);

          DirectUtils.getDirectGraphics(g).drawImage(map.world.controller.currentImage,
            map.world.level.toScreenX(this.destX + 1),
            map.world.level.toScreenY(this.destY + 1), 3, rotationFor(4));
        }
    }

    // Active units always show the HP bar; inactive ones show it only while hitFlash is positive.
    if (!this.active) {
      if (this.hitFlash > 0) {
        int lenMax = this.getMaxSpriteSize();

        this.drawHpBar(g, screenX + 1 - (lenMax >> 1), screenY
          - (lenMax >> 1), lenMax);
      }
    } else {
      int lenMax = this.getMaxSpriteSize();
      this.drawHpBar(g, screenX + 1 - (lenMax >> 1), screenY - (lenMax >> 1),
        lenMax);
    }
  }

  /**
   * Marks the unit's tile in bits and writes layer mode + 1. In mode 0 the value is always 3840;
   * in other modes it is 0 when the fogBits bit is set, else 3840 >> (mode * 4), for example 240
   * in mode 1.
   */
  public void markFootprint(byte[] bits) {
    int tileX = this.x >> 4;
    int tileY = this.y >> 4;
    
    MapView.setBit(bits, tileX, tileY);

    if (map.mode != 0) {

      if (!MapView.isBitClear(map.world.level.fogBits, tileX, tileY)) {
        map.world.setTile((short) 0, map.mode + 1, tileX, tileY);
      } else {
        map.world.setTile((short) (3840 >> (map.mode << 2)), map.mode + 1,
          tileX, tileY);
      }

    } else {
      map.world.setTile((short) (3840 >> (map.mode << 2)), map.mode + 1, tileX,
        tileY);
    }
  }

  /**
   * Undoes markFootprint's bit for the current tile; callers must run it before x or y change.
   */
  public void clearFootprint(byte[] bits) {

    MapView.clearBit(bits, this.x >> 4, this.y >> 4);

    if (!blocked) {
      map.world.updateTile(this.x >> 4, this.y >> 4, true);
    }
  }

  /**
   * Only in mode 0, uncovers the 3x3 block of tiles around the unit.
   */
  public void revealNeighbors() {

    if (map.mode != 0) {
      return;
    }

    int tileX = this.x >> 4;
    int tileY = this.y >> 4;

    for (int dx = -1; dx <= 1; ++dx) {
      for (int dy = -1; dy <= 1; ++dy) {
        map.world.level.uncoverTile(tileX + dx, tileY + dy);
        // The centre tile is left out because markFootprint already wrote it.
        if (dx != 0 || dy != 0) {
          map.world.updateTile(tileX + dx, tileY + dy, false);
        }
      }
    }
  }

  public void setOrder(int order) {
    this.order = order;
    this.orderTicks = 0;
  }

  private void updateState() {
    ++this.orderTicks;

    switch (this.order) {
      case 0:
        if (type == 16) {
          // findNearestOre packs the tile as x in the low byte and y in the bits above.
          int cell = map.world.level.findNearestOre(this.x >> 4,
            this.y >> 4);

          this.setTileTarget(cell & 255, cell >> 8);
          // setTileTarget set order 1; this replaces it so arrival triggers order 6 instead.
          this.setOrder(5);
          break;
        }

        // Range in world units, 16 per tile; a null result from findNearestEntity leaves order 0,
        // so the search repeats next tick.
        int range = Unit.rangeTable[this.type] << 4;

        follow(map.neighbor.findNearestEntity(this.centerX(), this.centerY(),
          range * range));
        break;
      case 1:
        this.followRoute();
        break;
      case 2:
        this.followRoute();

        // (range * range) << 8 equals (range * 16) squared; with range 3 the unit triggers once
        // closer than 48 units.
        if ((this.x - this.destX) * (this.x - this.destX)
          + (this.y - this.destY) * (this.y - this.destY) < (Unit.rangeTable[this.type]
          * Unit.rangeTable[this.type] << 8)) {
          this.onTrigger();
        }

        break;
      case 5:
        this.followRoute();
        break;
      case 6:
        // After a 10-tick wait the unit either looks for more ore through order 0 or, on the tenth
        // wait, heads for the nearest door.
        if (this.orderTicks >= 10) {
          ++this.hitCount;

          if (this.hitCount < 10) {
            this.setOrder(0);
          } else {
            int cell = map.findNearestDoor(this.x >> 4, this.y >> 4);
            this.setTileTarget(cell & 255, cell >> 8);
            this.setOrder(7);
          }
        }
        break;
      case 7:
        followRoute();
        // The box spans 64 by 64 units from dest - 32 horizontally and dest - 48 vertically, so
        // the unit stops short of the door tile.
        if (GameScreen.inRect(x, y, destX - 32, destY - 48, 64, 64)) {
          setOrder(8);
        }
        break;
      case 8:
        // Pays hitCount * 100 spread over 40 ticks by differencing running totals; with hitCount
        // 10 that is 25 credits a tick, 1000 in all.
        map.credits += hitCount * 100 * orderTicks / 40 - hitCount * 100 * (orderTicks - 1) / 40;
        if (this.orderTicks >= 40) {
          this.hitCount = 0;
          this.setOrder(0);
        }
    }
  }

  public void onTrigger() {
    switch (this.order) {
      case 2:
        this.setOrder(9);
        this.attacking = true;
        break;
      // Arrival at a plain target drops the unit back to picking a new one; orders not listed are
      // left unchanged.
      case 1:
        this.setOrder(0);
        break;
      case 5:
        this.setOrder(6);
    }

  }

  /**
   * While routing, the unit first retries the table direction from its current heading and falls
   * back to findRoute only when that step fails.
   */
  public void followRoute() {
    if (routing) {
      if (canFollowDir()) {
        if (routeDir == direction) {
          routing = false;
        }
      } else {
        findRoute();
      }
    } else {
      moveToward(destX, destY);
    }
  }

  /**
   * Clears routing so the next followRoute heads straight for the new point.
   */
  public void setTarget(int x, int y) {
    this.setOrder(1);
    this.destX = x;
    this.destY = y;
    this.routing = false;
  }

  public void setTileTarget(int x, int y) {
    this.setOrder(1);
    // Tile to world units: tile 3 becomes 3 * 16 + 8 = 56, the tile's centre.
    this.destX = (x << 4) + 8;
    this.destY = (y << 4) + 8;
    this.routing = false;
  }

  /**
   * Tries one step of dx, dy. It returns true and records axis as the direction on success. On
   * failure it may start routing.
   */
  private boolean tryMove(int dx, int dy, int axis) {
    this.clearFootprint(map.reservedBits);

    // The addition happens before the shift, so these are the tile coordinates of the destination.
    int dx2 = this.x + dx >> 4;
    int dy2 = this.y + dy >> 4;

    // Terrain 0, 1 and 2 allow the move; any other code stops it.
    switch (map.terrainAt(dx2, dy2)) {
      case 1:
        this.blocked = true;
        break;
      case 0:
      case 2:
        this.blocked = false;
        break;
      default:
        this.blocked = false;
        this.markFootprint(map.reservedBits);

        // Only the first failed step starts routing, so the findRoute below does not start another
        // search.
        if (!routing) {
          routing = true;
          altRoute = true;
          routeDir = axis;
          direction = axis;
          findRoute();
        }

        return false;
    }

    // The footprint was cleared above and is set again at the new position, so reservedBits keeps
    // exactly the current tile.
    this.x += dx;
    this.y += dy;
    this.direction = axis;
    this.markFootprint(map.reservedBits);
    revealNeighbors();
    return true;
  }

  /**
   * Walks the chain of directions stored in the nibble table, starting from the one after the
   * current direction. It stops at the first direction that moves the unit or when the chain comes
   * back to the current direction.
   */
  private void findRoute() {
    long chain = altRoute ? xDirTableHigh : xDirTableLow;

    for (int index = (int) (chain >> (direction << 2) & 0xF); index != direction; index = (int) (chain >> (index << 2) & 0xF)) {
      if (tryDirection(index)) {
        return;
      }
    }

  }

  /**
   * Reads the table findRoute does not use, to test the direction linked to the current heading.
   */
  private boolean canFollowDir() {
    return tryDirection((int) ((altRoute ? xDirTableLow : xDirTableHigh) >> (direction << 2) & 15L));
  }

  private boolean tryDirection(int dir) {
    int speed = Unit.speedTable[this.type];
    int dx = 0,
    dy = 0;

    if ((dir & 1) == 1) {
      // Odd directions scale speed by 181/256, so speed 8 becomes 5.
      speed = speed * 181 >> 8;
    }

    // Bits 2*dir and 2*dir+1 of the mask hold the step plus one, so each axis moves by minus
    // speed, zero or plus speed.
    dx = speed * ((xDirMask >> (dir << 1) & 3) - 1);
    dy = speed * ((yDirMask >> (dir << 1) & 3) - 1);

    return tryMove(dx, dy, dir);
  }

  /**
   * Picks one of eight steps toward x, y. dx > 0 gives 6 and dx < 0 gives 4; dy > 0 gives 8 and dy
   * < 0 gives 2; diagonals are 1, 3, 7 and 9.
   */
  private void moveToward(int x, int y) {
    int dx = x - this.x,
    dy = y - this.y;
    int diff,
    axis,
    sx = 0,
    sy = 0;
    byte step = Unit.speedTable[this.type];

    // Within one step the unit snaps onto the point and fires onTrigger, so the arrival is exact.
    if (dx * dx + dy * dy <= step * step) {
      this.x = x;
      this.y = y;
      this.onTrigger();
    } else {
      // When the axis distances differ by less than a step, both axes move by step * 181 >> 8;
      // with step 8 that is 5 each, about 7 in all.
      if (Math.abs(Math.abs(dx) - Math.abs(dy)) < step) {
        diff = step * 181 >> 8;

        if (dx > 0) {
          sx = diff;
          axis = 3;
        } else {
          sx = -diff;
          axis = 1;
        }

        if (dy > 0) {
          sy = diff;
          axis += 6;
        } else {
          sy = -diff;
        }
      } else if (Math.abs(dx) > Math.abs(dy)) {
        if (dx > 0) {
          sx = step;
          axis = 6;
        } else {
          sx = -step;
          axis = 4;
        }

        sy = 0;
      } else {
        sx = 0;

        if (dy > 0) {
          sy = step;
          axis = 8;
        } else {
          sy = -step;
          axis = 2;
        }
      }

      this.tryMove(sx, sy, axis);
    }
  }

  private int getSpriteFrame() {
    // Two frames per type: the frame is odd exactly when direction is even.
    return 1 + (Unit.frameTable[this.type] << 1) + (this.direction & 1);
  }

  /**
   * Returns the DirectGraphics rotation for a direction: 90, 180, 270 or 0.
   */
  public static int rotationFor(int dir) {
    switch (dir) {
      case 4:
      case 7:
        return 90;
      case 6:
      case 3:
        return 270;
      case 8:
      case 9:
        return 180;
      case 1:
      case 2:
      default:
        return 0;
    }
  }

  private void chooseTarget() {
    // The attack is set up only once, and targetDistanceSq holds the target's squared distance.
    if (this.attacking && !this.engaged) {
      this.startX = this.x;
      this.startY = this.y;
      this.posX = this.x;
      this.posY = this.y;
      this.targetX = targetUnit.centerX();
      this.targetY = targetUnit.centerY();
      this.targetDistanceSq = (this.targetX - this.x) * (this.targetX - this.x) + (this.targetY - this.y) * (this.targetY - this.y);
      this.direction = FixedMath.directionFor(FixedMath.angle(this.targetX - this.x, this.targetY - this.y));
      this.engaged = true;
      this.moveTicks = 0;
    } else if (advance(Unit.flagTable[this.type])) {
      setOrder(0);
    }
  }

  /**
   * setTarget sets order 1 first; order 2 replaces it, and attacking stays false until onTrigger
   * moves order 2 to order 9.
   */
  public void follow(Unit unit) {
    if (unit == null) {
      return;
    } else {
      targetUnit = unit;
      setTarget(targetUnit.centerX(), targetUnit.centerY());
      attacking = false;
      setOrder(2);
    }
  }

  /**
   * The HP bar box uses the largest dimension of either frame, so it fits the sprite at any
   * rotation.
   */
  private int getMaxSpriteSize() {
    int frame = 1 + (Unit.frameTable[this.type] << 1);

    int size1 = map.world.controller.getFrameHeight(frame);
    int size2 = map.world.controller.getFrameHeight(frame + 1);
    int size3 = map.world.controller.getFrameWidth(frame);
    int size4 = map.world.controller.getFrameWidth(frame + 1);

    return Math.max(Math.max(size1, size2), Math.max(size3, size4));
  }
}
