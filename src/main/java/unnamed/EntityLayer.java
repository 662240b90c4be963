/*
 * Keeps one side's units on the map: buildings in entities and mobile monsters in sprites. Each
 * unit's footprint is marked in a per-tile bit array, itemBits for buildings and reservedBits for
 * monsters. addEntity and addSprite create a unit, mark its footprint and update counters or fog;
 * removeEntity and removeSprite undo that, and updateAll ticks every unit and removes those whose
 * state became -1. Lookup methods search both lists by point, type, distance or active flag, and
 * placement helpers test tiles against the world and the footprints. allocate supplies the bit
 * arrays every add and remove writes into, and terrainAt also reads the neighbor layer's arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EntityLayer
{
    public int requiredCount;
    public int credits;
    /**
     * Sum of the positive flagTable values of the current buildings; addEntity and removeEntity
     * keep it in step.
     */
    public int totalWeight;
    /**
     * Raised by the magnitude of each non-positive flagTable value when a building is added, and
     * lowered again on removal; isUnderCapacity compares totalWeight against it.
     */
    public int capacity;
    /**
     * One bit per map tile covered by a building of this layer, in the MapView bit layout.
     */
    public byte[] itemBits;
    /**
     * One bit per map tile covered by a monster of this layer, in the MapView bit layout.
     */
    public byte[] reservedBits;
    /**
     * Bit 0 starts set even before any building exists; removeEntity can clear it like any other
     * bit.
     */
    public int builtMask = 1;
    public Vector sprites;
    public Vector entities;
    /**
     * Replaced by load; when 0, addSprite uncovers the fog at each new monster's tile.
     */
    public int mode;
    public GameScreen world;
    /**
     * The other side's layer; terrainAt reads its footprint arrays.
     */
    public EntityLayer neighbor;

    public EntityLayer(GameScreen world, int mode)
    {
        this.mode = mode;
        this.world = world;
        this.sprites = new Vector();
        this.entities = new Vector();
    }

    /**
     * Leaves capacity unchanged.
     */
    public void resetCounters()
    {
        this.credits = 1000;
        this.requiredCount = 20;
        this.totalWeight = 0;
    }

    /**
     * All three counters get the same large positive value, so hasRequiredCount would need that
     * many monsters.
     */
    public void maximizeLimits()
    {
        this.credits = 2130706431;
        this.requiredCount = 2130706431;
        this.totalWeight = 2130706431;
    }

    public boolean isUnderCapacity()
    {
        return this.totalWeight < this.capacity;
    }

    public boolean hasRequiredCount()
    {
        // Counts monsters only; buildings do not count toward requiredCount.
        return this.requiredCount <= this.sprites.size();
    }

    public boolean isEmpty()
    {
        return this.sprites.size() == 0 && this.entities.size() == 0;
    }

    /**
     * Buildings are drawn before monsters, so monsters appear on top. Both go through Unit.draw,
     * unlike paintSprites, which uses Monster.drawSelf.
     */
    public void paintEntities(Graphics g)
    {
        int spriteCount = this.sprites.size();
        int entityCount = this.entities.size();

        int i;

        for (i = 0; i < entityCount; ++i)
        {
            ((Unit)this.entities.elementAt(i)).draw(g);
        }

        for (i = 0; i < spriteCount; ++i)
        {
            ((Unit)this.sprites.elementAt(i)).draw(g);
        }
    }

    public void paintSprites(Graphics g)
    {
        int spriteCount = this.sprites.size();

        for (int i = 0; i < spriteCount; ++i)
        {
            ((Monster)this.sprites.elementAt(i)).drawSelf(g);
        }
    }

    /**
     * Ticks monsters, then buildings, collecting the indices of units whose state is -1 into one
     * int bitmask per list, and removes them after each pass. If a removed monster was active, the
     * world returns to state 0 and its selector is closed.
     */
    public void updateAll()
    {
        int spriteCount = this.sprites.size();
        int entityCount = this.entities.size();
        int removeMask = 0;

        int index;

        for (index = 0; index < spriteCount; ++index)
        {
            ((Monster)this.sprites.elementAt(index)).update();

            if (((Monster)this.sprites.elementAt(index)).state == -1)
            {
                if (((Monster)this.sprites.elementAt(index)).active)
                {
                    this.world.setState(0);
                    this.world.selector.close();
                }

                removeMask |= 1 << index;
            }
        }

        // Remove from the highest index down so lower indices stay valid.
        index = spriteCount - 1;

        // Walks the mask from the bit of the last index down to bit 0, in step with index. With an
        // empty list index is -1, and 1 << -1 is negative in Java, so the loop does not run.
        // Example: three sprites with mask 0b101 remove index 2, then index 0.
        for (int bit = 1 << index; bit > 0; bit >>= 1)
        {
            if ((bit & removeMask) > 0)
            {
                this.removeSprite(index);
            }

            --index;
        }

        removeMask = 0;

        for (index = 0; index < entityCount; ++index)
        {
            ((Building)this.entities.elementAt(index)).tick();

            if (((Building)this.entities.elementAt(index)).state == -1)
            {
                removeMask |= 1 << index;
            }
        }

        index = entityCount - 1;

        for (int bit = 1 << index; bit > 0; bit >>= 1)
        {
            if ((bit & removeMask) > 0)
            {
                this.removeEntity(index);
            }

            --index;
        }
    }

    /**
     * Creates a building of the given type at a tile-aligned position, marks its footprint in
     * itemBits and reveals the area around it.
     */
    public Unit addEntity(int type, int x, int y)
    {
        // builtMask holds one bit per building type that is present. removeEntity clears a bit
        // only after the last building of that type is gone.
        this.builtMask |= 1 << type;
        Building building = new Building(this, type);
        // 1048560 is 0xFFFF0. It clears the low four bits, snapping to a 16-pixel tile boundary,
        // so x 37 becomes 32.
        building.x = x & 1048560;
        building.y = y & 1048560;
        this.entities.addElement(building);
        building.markFootprint(this.itemBits);
        // A positive value adds to totalWeight. Zero or negative raises capacity by its magnitude,
        // so -4 raises capacity by 4.
        byte weight = Unit.flagTable[building.type];

        if (weight > 0)
        {
            this.totalWeight += weight;
        }
        else
        {
            this.capacity -= weight;
        }

        building.revealArea();
        return building;
    }

    /**
     * Reverses addEntity: clears the footprint, undoes the weight or capacity change, and drops
     * the type's builtMask bit if no building of that type remains.
     */
    public void removeEntity(int index)
    {
        Unit unit = (Unit)this.entities.elementAt(index);
        int type = unit.type;
        unit.clearFootprint(this.itemBits);
        byte weight = Unit.flagTable[unit.type];

        if (weight > 0)
        {
            this.totalWeight -= weight;
        }
        else
        {
            this.capacity += weight;
        }

        this.entities.removeElementAt(index);

        // countKind runs after the removal, so it sees only the remaining buildings.
        if (this.countKind(type) == 0)
        {
            this.builtMask &= ~(1 << type);
        }
    }

    /**
     * Clears the monster's footprint from reservedBits before dropping it, so those tiles read as
     * free again.
     */
    public void removeSprite(int index)
    {
        ((Unit)this.sprites.elementAt(index)).clearFootprint(this.reservedBits);
        this.sprites.removeElementAt(index);
    }

    /**
     * Unlike addEntity, the position is not snapped to the grid. In mode 0 the tile under the
     * monster is uncovered on the level before neighboring tiles are revealed.
     */
    public Unit addSprite(int type, int x, int y)
    {
        Monster monster = new Monster(this, type);
        monster.x = x;
        monster.y = y;
        this.sprites.addElement(monster);
        monster.markFootprint(this.reservedBits);

        if (this.mode == 0)
        {
            this.world.level.uncoverTile(x >> 4, y >> 4);
        }

        monster.revealNeighbors();
        return monster;
    }

    /**
     * Layout: mode, entity count and sprite count as signed bytes, so 128 or more reads as
     * negative and loads nothing. Each record follows: type byte, x and y unsigned shorts,
     * hitpoints unsigned short, then direction, state, stateTicks and status bytes, and statusMask
     * int. All entities come before all sprites. On a read error, units already added stay.
     */
    public void load(DataInputStream in)
    {
        try
        {
            // Overwrites the constructor's mode, so the sprites added below uncover fog according
            // to the loaded mode.
            this.mode = in.readByte();
            byte entityCount = in.readByte();
            byte spriteCount = in.readByte();
            int i = 0;

            while (true)
            {
                Unit unit;

                if (i >= entityCount)
                {
                    i = 0;

                    while (true)
                    {
                        if (i >= spriteCount)
                        {
                            return;
                        }

                        unit = this.addSprite(in.readByte(), in.readUnsignedShort(), in.readUnsignedShort());
                        unit.hitpoints = in.readUnsignedShort();
                        unit.direction = in.readByte();
                        unit.state = in.readByte();
                        unit.stateTicks = in.readByte();
                        unit.status = in.readByte();
                        unit.statusMask = in.readInt();
                        ++i;
                    }
                }

                // The usual addEntity side effects run here: footprint marking, weight counters,
                // builtMask and revealArea. The fields read next then overwrite the new unit's
                // defaults.
                unit = this.addEntity(in.readByte(), in.readUnsignedShort(), in.readUnsignedShort());
                unit.hitpoints = in.readUnsignedShort();
                unit.direction = in.readByte();
                unit.state = in.readByte();
                unit.stateTicks = in.readByte();
                unit.status = in.readByte();
                unit.statusMask = in.readInt();
                ++i;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A building at the point takes priority over a monster. The exact flag applies only to
     * buildings; monsters are always tested with exact set.
     */
    public Unit findAt(int x, int y, boolean exact)
    {
        Unit unit = this.findEntityAt(x, y, exact);
        return unit != null ? unit : this.findSpriteAt(x, y);
    }

    public Unit findSpriteAt(int x, int y)
    {
        int spriteCount = this.sprites.size();

        for (int i = 0; i < spriteCount; ++i)
        {
            if (((Unit)this.sprites.elementAt(i)).hitTest(x, y, true))
            {
                return (Unit)this.sprites.elementAt(i);
            }
        }

        return null;
    }

    public Unit findEntityAt(int x, int y, boolean exact)
    {
        // A point on a fogged tile finds no building. Otherwise the search runs from the last
        // added building backward, so a later building wins where footprints overlap.
        if (MapView.isBitSet(this.world.level.fogBits, x >> 4, y >> 4))
        {
            return null;
        }
        else
        {
            for (int i = this.entities.size() - 1; i >= 0; --i)
            {
                if (((Unit)this.entities.elementAt(i)).hitTest(x, y, exact))
                {
                    return (Unit)this.entities.elementAt(i);
                }
            }

            return null;
        }
    }

    /**
     * Pixel arguments are reduced to tiles. Returns true only if world.isPassable accepts the
     * rectangle and some building of this layer covers a tile of the rectangle grown by one tile
     * on every side. For a 16x16 area at tile (5,5), tiles 4 to 6 are checked in both directions.
     */
    public boolean canPlace(int x, int y, int width, int height)
    {
        int tileX = x >> 4;
        int tileY = y >> 4;
        int tileW = width >> 4;
        int tileH = height >> 4;
        return !this.world.isPassable(tileX, tileY, tileW, tileH) ? false : MapView.anyBitSet(this.itemBits, tileX - 1, tileY - 1, tileW + 2, tileH + 2);
    }

    // Returns the cell packed as (row << 8) + column, or -1.
    public int findFreeSpot(Unit unit)
    {
        // Tries single tiles around the unit's footprint in this order: the row above, the row
        // below, the column to the left, then the column to the right. frameTable packs the width
        // in bits 4 to 7 and the height in bits 0 to 3, so 0x23 gives width 2 and height 3. A unit
        // at tile (3,4) with width 2 first checks columns 2 to 5 of row 3.
        int tileX = unit.x >> 4;
        int tileY = unit.y >> 4;
        short size = Unit.frameTable[unit.type];
        int width = size >> 4 & 15;
        int height = size & 15;
        int row = tileY - 1;
        int col;

        if (row >= 0)
        {
            col = Math.max(0, tileX - 1);

            while (true)
            {
                // Columns run from tileX - 1 through tileX + width, which includes both corner
                // tiles.
                if (col >= tileX - 1 + width + 2)
                {
                    break;
                }

                if (this.canPlace(col << 4, row << 4, 16, 16))
                {
                    return (row << 8) + col;
                }

                ++col;
            }
        }

        row = tileY + height;

        if (row < this.world.level.mapHeight)
        {
            col = Math.max(0, tileX - 1);

            while (true)
            {
                if (col >= tileX - 1 + width + 2)
                {
                    break;
                }

                if (this.canPlace(col << 4, row << 4, 16, 16))
                {
                    return (row << 8) + col;
                }

                ++col;
            }
        }

        col = tileX - 1;

        if (col >= 0)
        {
            for (int y = tileY; y < tileY + height; ++y)
            {
                if (this.canPlace(col << 4, y << 4, 16, 16))
                {
                    return (y << 8) + col;
                }
            }
        }

        col = tileX + width;

        if (col < this.world.level.mapWidth)
        {
            for (int y = tileY; y < tileY + height; ++y)
            {
                if (this.canPlace(col << 4, y << 4, 16, 16))
                {
                    return (y << 8) + col;
                }
            }

            return -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Both arrays are replaced by new all-clear ones of the given byte length, so footprints
     * marked earlier are lost.
     */
    public void allocate(int size)
    {
        this.itemBits = null;
        this.reservedBits = null;
        this.itemBits = new byte[size];
        this.reservedBits = new byte[size];
    }

    /**
     * Uses the first type-0 building in list order. Adding 257 adds 1 to both the row byte and the
     * column byte of the packed value: a building at tile (3,2) yields row 3, column 4. Returns -1
     * when no type-0 building exists.
     */
    public int findExitCell()
    {
        int entityCount = this.entities.size();

        for (int i = 0; i < entityCount; ++i)
        {
            Unit unit = (Unit)this.entities.elementAt(i);

            if (unit.type == 0)
            {
                return (unit.x >> 4 | unit.y >> 4 << 8) + 257;
            }
        }

        return -1;
    }

    /**
     * x and y are tile coordinates. Each type-2 building is measured by Manhattan distance from
     * the cell one column right of and two rows below its top-left tile, and the earliest building
     * wins ties. With no type-2 building the result is 0, the packed value of row 0, column 0.
     */
    public int findNearestDoor(int x, int y)
    {
        int entityCount = this.entities.size();
        int bestRow = 0;
        int bestCol = 0;
        int best = 16777215;

        for (int i = 0; i < entityCount; ++i)
        {
            Unit unit = (Unit)this.entities.elementAt(i);

            if (unit.type == 2)
            {
                int dx = Math.abs((unit.x >> 4) + 1 - x);
                int dy = Math.abs((unit.y >> 4) + 2 - y);

                if (best > dx + dy)
                {
                    best = dx + dy;
                    bestRow = (unit.y >> 4) + 2;
                    bestCol = (unit.x >> 4) + 1;
                }
            }
        }

        return (bestRow << 8) + bestCol;
    }

    /**
     * Takes tile coordinates; the first matching test wins. Order: fog gives 2, wall -1, own
     * monster -2, neighbor's monster -3, neighbor's building -4, own building 1, otherwise 0.
     */
    public int terrainAt(int x, int y)
    {
        if (MapView.isBitSet(this.world.level.fogBits, x, y))
        {
            return 2;
        }
        else if (MapView.isBitSet(this.world.level.wallBits, x, y))
        {
            return -1;
        }
        else if (MapView.isBitSet(this.reservedBits, x, y))
        {
            return -2;
        }
        else if (MapView.isBitSet(this.neighbor.reservedBits, x, y))
        {
            return -3;
        }
        else if (MapView.isBitSet(this.neighbor.itemBits, x, y))
        {
            return -4;
        }
        else
        {
            return MapView.isBitSet(this.itemBits, x, y) ? 1 : 0;
        }
    }

    /**
     * maxDistance is an exclusive bound that shrinks to each new best. Only a strictly closer unit
     * replaces the current one, so buildings win ties against monsters. Units in state 1 are
     * skipped, and the result is null if nothing is under the bound.
     */
    public Unit findNearestEntity(int x, int y, int maxDistance)
    {
        Unit nearest = null;
        int spriteCount = this.sprites.size();
        int entityCount = this.entities.size();

        int i;

        for (i = 0; i < entityCount; ++i)
        {
            Unit unit = (Unit)this.entities.elementAt(i);

            if (unit.state != 1)
            {
                int distance = unit.distanceSq(x, y);

                if (distance < maxDistance)
                {
                    nearest = unit;
                    maxDistance = distance;
                }
            }
        }

        for (i = 0; i < spriteCount; ++i)
        {
            Unit unit = (Unit)this.sprites.elementAt(i);

            if (unit.state != 1)
            {
                int distance = unit.distanceSq(x, y);

                if (distance < maxDistance)
                {
                    nearest = unit;
                    maxDistance = distance;
                }
            }
        }

        return nearest;
    }

    /**
     * Returns the first active unit, searching buildings before monsters.
     */
    public Unit findActiveEntity()
    {
        int spriteCount = this.sprites.size();
        int entityCount = this.entities.size();

        int i;

        for (i = 0; i < entityCount; ++i)
        {
            if (((Unit)this.entities.elementAt(i)).active)
            {
                return (Unit)this.entities.elementAt(i);
            }
        }

        for (i = 0; i < spriteCount; ++i)
        {
            if (((Unit)this.sprites.elementAt(i)).active)
            {
                return (Unit)this.sprites.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Affects monsters only: each becomes active exactly when its type matches, so all others are
     * deactivated.
     */
    public void setActiveKind(int type)
    {
        int spriteCount = this.sprites.size();

        for (int i = 0; i < spriteCount; ++i)
        {
            Unit unit = (Unit)this.sprites.elementAt(i);
            unit.active = unit.type == type;
        }
    }

    public int countKind(int type)
    {
        int entityCount = this.entities.size();
        int count = 0;

        for (int i = 0; i < entityCount; ++i)
        {
            if (((Unit)this.entities.elementAt(i)).type == type)
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Calls pause on every building and every monster.
     */
    public void resetAll()
    {
        int spriteCount = this.sprites.size();
        int entityCount = this.entities.size();

        int i;

        for (i = 0; i < entityCount; ++i)
        {
            ((Unit)this.entities.elementAt(i)).pause();
        }

        for (i = 0; i < spriteCount; ++i)
        {
            ((Unit)this.sprites.elementAt(i)).pause();
        }
    }
}
