/*
 * Holds a tile map read from a stream and renders its visible part into a shared off-screen image
 * used as a wrap-around ring. Map tile (x, y) always lands in buffer slot (x mod viewTilesX, y mod
 * viewTilesY), and offsetX and offsetY record where the view origin falls in that ring. Scrolling
 * therefore redraws only the rows or columns that come into view, and paint draws the buffer in
 * four pieces to undo the wrap. Fog, wall and blocked state are one-bit-per-tile arrays handled by
 * static helpers that share mapBitWidth. readTileTypes and setViewSize must run before the
 * constructor, which reads tileTypes and draws into bufferGraphics.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView
{
    /**
     * View size in tiles and in pixels; setViewSize keeps them consistent, and the defaults give 8
     * by 8 tiles of 16 pixels.
     */
    public static int viewTilesX = 8;
    public static int viewTilesY = 8;
    public static int viewPixelHeight = 128;
    public static int viewPixelWidth = 128;
    /**
     * Off-screen ring buffer holding exactly the visible tiles, created by setViewSize.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Tile position of the view origin inside the ring buffer: viewX mod viewTilesX and viewY mod
     * viewTilesY.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Number of tiles handleKey keeps between the cursor and the view edge before it scrolls.
     */
    public static int scrollMarginX = 2;
    public static int scrollMarginY = 2;
    private GameStorage tileRenderer;
    public int mapWidth;
    public int mapHeight;
    /**
     * Row-major, one byte per tile; the unsigned value indexes tileTypes.
     */
    public byte[] tileIndices;
    /**
     * One byte per tile, passed to the tile renderer along with the tile index.
     */
    public byte[] tileFlags;
    /**
     * Top-left visible tile, kept inside the map by setViewOrigin.
     */
    public int viewX;
    public int viewY;
    /**
     * Extra pixel shift added by paint and by the screen conversion methods.
     */
    public int pixelOffsetX;
    public int pixelOffsetY;
    private GameScreen world;
    /**
     * Cursor tile, moved by handleKey within the map bounds.
     */
    public int cursorX;
    public int cursorY;
    /**
     * A set bit marks a hidden tile, which drawTile paints black.
     */
    public byte[] fogBits;
    public byte[] wallBits;
    /**
     * Starts as a copy of wallBits.
     */
    public byte[] blockedBits;
    /**
     * Read by the constructor to start every tile either hidden or visible.
     */
    public static boolean fogEnabled = true;
    /**
     * Static, so every bit helper uses the width of the most recently constructed map.
     */
    private static int mapBitWidth;
    public static final short[] lookupShorts = new short[] { 2692, 1058, 4048 };
    /**
     * Indexed by unsigned tile index. Bit 0 marks a wall, and the value 2 is what findNearestOre
     * looks for.
     */
    public static int tileTypeCount;
    public static byte[] tileTypes;

    /**
     * Creates a fresh buffer, so any tiles drawn before must be drawn again, for example through
     * setViewOrigin.
     */
    public static void setViewSize(int tilesX, int tilesY)
    {
        viewTilesX = tilesX;
        viewTilesY = tilesY;
        viewPixelWidth = tilesX * 16;
        viewPixelHeight = tilesY * 16;
        buffer = Image.createImage(viewPixelWidth, viewPixelHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Stream layout: height byte, width byte, width*height tile indices, then as many flag bytes.
     * A read error is swallowed, leaving the arrays filled only as far as reading got.
     */
    public MapView(GameScreen world, GameStorage tileRenderer, DataInputStream in)
    {
        this.world = world;
        this.tileRenderer = tileRenderer;

        try
        {
            this.mapHeight = in.readUnsignedByte();
            this.mapWidth = in.readUnsignedByte();
            mapBitWidth = this.mapWidth;
            this.tileIndices = new byte[this.mapWidth * this.mapHeight];
            this.tileFlags = new byte[this.mapWidth * this.mapHeight];
            in.readFully(this.tileIndices);
            in.readFully(this.tileFlags);
            // Each row takes mapWidth >> 3 bytes, so a 32-wide map uses 4 bytes per row.
            int byteCount = (this.mapWidth >> 3) * this.mapHeight;
            this.fogBits = new byte[byteCount];
            this.wallBits = new byte[byteCount];
            this.blockedBits = new byte[byteCount];
            int rowBytes = this.mapWidth >> 3;

            // Bit 0 of each tile's type marks it as a wall.
            for (int row = 0; row < this.mapHeight; ++row)
            {
                int rowStart = row * rowBytes;
                int col = 0;

                while (col < this.mapWidth)
                {
                    this.wallBits[rowStart + (col >> 3)] = (byte)(this.wallBits[rowStart + (col >> 3)] | (tileTypes[this.tileIndices[row * this.mapWidth + col] & 255] & 1) << (col & 7));
                    ++col;
                }
            }

            int i;

            if (fogEnabled)
            {
                for (i = 0; i < byteCount; ++i)
                {
                    // -1 sets all eight bits of the byte, hiding every tile.
                    this.fogBits[i] = -1;
                }
            }
            else
            {
                for (i = 0; i < byteCount; ++i)
                {
                    this.fogBits[i] = 0;
                }
            }

            // blockedBits starts out as an exact copy of the wall bits.
            System.arraycopy(this.wallBits, 0, this.blockedBits, 0, this.wallBits.length);
        }
        catch (Exception e)
        {
        }

        // Draws the first view into the buffer.
        this.setViewOrigin(0, 0);
    }

    /**
     * Returns the unsigned tile index, or -1 for any coordinate outside the map.
     */
    public int getTile(int x, int y)
    {
        return x < 0 ? -1 : (y < 0 ? -1 : (x >= this.mapWidth ? -1 : (y >= this.mapHeight ? -1 : this.tileIndices[x + y * this.mapWidth] & 255)));
    }

    /**
     * Moves the view by up to rows tiles, clamped at the map edges, redraws only the rows that
     * come into view and returns the signed pixel shift. Example: viewY 10, viewTilesY 8,
     * mapHeight 20, rows 3 gives from 18 and to clamped to 20. count is 2, viewY becomes 12, rows
     * 18 and 19 are drawn and 32 is returned.
     */
    public int scrollVertical(int rows)
    {
        if (rows == 0)
        {
            return 0;
        }
        else
        {
            int from = 0;
            int to = 0;
            int count;
            int row;
            int step;

            if (rows > 0)
            {
                from = this.viewY + viewTilesY;
                to = this.viewY + rows + viewTilesY;

                if (to > this.mapHeight)
                {
                    to = this.mapHeight;
                }
            }

            if (rows < 0)
            {
                to = this.viewY;
                from = this.viewY + rows;

                if (from < 0)
                {
                    from = 0;
                }
            }

            count = to - from;

            if (count == 0)
            {
                return 0;
            }
            else
            {
                // viewY must change before drawing because drawTile skips tiles outside the view.
                // Each new row overwrites the ring slot of a row that scrolled out.
                if (rows > 0)
                {
                    this.viewY += count;
                }

                if (rows < 0)
                {
                    this.viewY -= count;
                }

                offsetY = this.viewY % viewTilesY;
                row = from;
                step = 0;

                int col;
                int drawn;

                while (step < count)
                {
                    col = this.viewX;
                    drawn = 0;

                    while (drawn < viewTilesX)
                    {
                        this.drawTile(col, row, true);
                        ++drawn;
                        ++col;
                    }

                    ++step;
                    ++row;
                }

                if (rows > 0)
                {
                    return count * 16;
                }
                else
                {
                    return -count * 16;
                }
            }
        }
    }

    /**
     * Column counterpart of scrollVertical: redraws count columns over the full view height and
     * returns the pixel shift, or 0 when the view is already at the edge.
     */
    public int scrollHorizontal(int cols)
    {
        if (cols == 0)
        {
            return 0;
        }
        else
        {
            int from = 0;
            int to = 0;
            int count;
            int row;
            int step;

            if (cols > 0)
            {
                from = this.viewX + viewTilesX;
                to = this.viewX + cols + viewTilesX;

                if (to > this.mapWidth)
                {
                    to = this.mapWidth;
                }
            }

            if (cols < 0)
            {
                to = this.viewX;
                from = this.viewX + cols;

                if (from < 0)
                {
                    from = 0;
                }
            }

            count = to - from;

            if (count == 0)
            {
                return 0;
            }
            else
            {
                if (cols > 0)
                {
                    this.viewX += count;
                }

                if (cols < 0)
                {
                    this.viewX -= count;
                }

                offsetX = this.viewX % viewTilesX;
                row = this.viewY;
                step = 0;

                int col;
                int drawn;

                while (step < viewTilesY)
                {
                    col = from;
                    drawn = 0;

                    while (drawn < count)
                    {
                        this.drawTile(col, row, true);
                        ++drawn;
                        ++col;
                    }

                    ++step;
                    ++row;
                }

                if (cols > 0)
                {
                    return count * 16;
                }
                else
                {
                    return -count * 16;
                }
            }
        }
    }

    /**
     * Clamps the origin so the view stays inside the map; on a map narrower than the view the
     * lower clamp wins and x becomes 0. Redraws every visible tile.
     */
    public void setViewOrigin(int x, int y)
    {
        if (x > this.mapWidth - viewTilesX)
        {
            x = this.mapWidth - viewTilesX;
        }

        if (x < 0)
        {
            x = 0;
        }

        this.viewX = x;

        if (y > this.mapHeight - viewTilesY)
        {
            y = this.mapHeight - viewTilesY;
        }

        if (y < 0)
        {
            y = 0;
        }

        this.viewY = y;
        offsetX = this.viewX % viewTilesX;
        offsetY = this.viewY % viewTilesY;
        y = this.viewY;

        for (int row = 0; row < viewTilesY; ++row)
        {
            x = this.viewX;

            for (int col = 0; col < viewTilesX; ++col)
            {
                this.drawTile(x, y, true);
                ++x;
            }

            ++y;
        }
    }

    public void centerOnCursor()
    {
        // Puts the cursor four columns right of and three rows below the origin, before clamping.
        this.setViewOrigin(this.cursorX - 4, this.cursorY - 3);
    }

    /**
     * Half-open bounds: column viewX is visible, column viewX + viewTilesX is not.
     */
    public boolean isInView(int tileX, int tileY)
    {
        return tileX < this.viewX ? false : (tileY < this.viewY ? false : (tileX >= this.viewX + viewTilesX ? false : tileY < this.viewY + viewTilesY));
    }

    public int toScreenX(int worldX)
    {
        return 0 + (worldX - (this.viewX << 4)) + this.pixelOffsetX;
    }

    public int toScreenY(int worldY)
    {
        // Map drawing starts 15 pixels down the screen; paint and cursorScreenY use the same
        // offset.
        return 15 + (worldY - (this.viewY << 4)) + this.pixelOffsetY;
    }

    /**
     * splitX and splitY are the pixel position of the view origin inside the buffer, and the four
     * pieces are cut at that point. Example: viewX 10 with 8 view columns gives offsetX 2, splitX
     * 32 and restWidth 96.
     */
    public void paint(Graphics g)
    {
        int splitX = offsetX << 4;
        int restWidth = viewPixelWidth - splitX;
        int splitY = offsetY << 4;
        int restHeight = viewPixelHeight - splitY;
        int left = 0 + this.pixelOffsetX;
        int top = 15 + this.pixelOffsetY;
        // The buffer wraps around, so it is drawn as four pieces.
        GameCanvas2.drawClippedImage(g, buffer, left, top, splitX, splitY, restWidth, restHeight);
        GameCanvas2.drawClippedImage(g, buffer, left + restWidth, top + restHeight, 0, 0, splitX, splitY);
        GameCanvas2.drawClippedImage(g, buffer, left + restWidth, top, 0, splitY, splitX, restHeight);
        GameCanvas2.drawClippedImage(g, buffer, left, top + restHeight, splitX, 0, restWidth, splitY);
        // Resets the clip to 128 by 128 after the clipped draws.
        g.setClip(0, 0, 128, 128);
    }

    public int cursorScreenX()
    {
        return (this.cursorX - this.viewX << 4) + 0 + this.pixelOffsetX;
    }

    public int cursorScreenY()
    {
        return (this.cursorY - this.viewY << 4) + 15 + this.pixelOffsetY;
    }

    /**
     * Key codes 50, 52, 54 and 56 are the MIDP Canvas constants KEY_NUM2, KEY_NUM4, KEY_NUM6 and
     * KEY_NUM8, moving the cursor up, left, right and down. Other codes do nothing.
     */
    public void handleKey(int key)
    {
        switch (key)
        {
            case 50:
                --this.cursorY;

                if (this.cursorY < 0)
                {
                    this.cursorY = 0;
                }

                // No scrolling while the cursor is within scrollMarginY rows of the map top.
                // Otherwise the view scrolls up until the cursor is at least that far below the
                // view's top edge.
                if (this.cursorY >= scrollMarginY)
                {
                    while (this.cursorY - this.viewY < scrollMarginY)
                    {
                        this.scrollVertical(-1);
                    }

                    return;
                }

                return;

            case 52:
                --this.cursorX;

                if (this.cursorX < 0)
                {
                    this.cursorX = 0;
                }

                if (this.cursorX >= scrollMarginX)
                {
                    while (this.cursorX - this.viewX < scrollMarginX)
                    {
                        this.scrollHorizontal(-1);
                    }

                    return;
                }

                return;

            case 54:
                ++this.cursorX;

                if (this.cursorX > this.mapWidth - 1)
                {
                    this.cursorX = this.mapWidth - 1;
                }

                // Scrolls only while more than scrollMarginX columns lie right of the cursor, and
                // keeps the cursor before view column viewTilesX - scrollMarginX. With the
                // defaults that is view column 5 at most.
                if (this.mapWidth - this.cursorX > scrollMarginX)
                {
                    while (this.cursorX - this.viewX >= viewTilesX - scrollMarginX)
                    {
                        this.scrollHorizontal(1);
                    }

                    return;
                }

                return;

            case 56:
                ++this.cursorY;

                if (this.cursorY > this.mapHeight - 1)
                {
                    this.cursorY = this.mapHeight - 1;
                }

                // Same rule as moving right, applied to rows and the map bottom.
                if (this.mapHeight - this.cursorY > scrollMarginY)
                {
                    while (this.cursorY - this.viewY >= viewTilesY - scrollMarginY)
                    {
                        this.scrollVertical(1);
                    }

                    return;
                }
        }
    }

    /**
     * Draws one map tile into its ring-buffer slot and does nothing for tiles outside the view. A
     * fogged tile becomes a black square. Otherwise the renderer draws the tile and, if
     * drawEntities is set, the player board's building under the tile centre, or else the enemy
     * board's.
     */
    public void drawTile(int tileX, int tileY, boolean drawEntities)
    {
        if (this.isInView(tileX, tileY))
        {
            int slotY = tileY % viewTilesY;
            int slotX = tileX % viewTilesX;

            if (isBitSet(this.fogBits, tileX, tileY))
            {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(slotX << 4, slotY << 4, 16, 16);
            }
            else
            {
                byte tile = this.tileIndices[tileX + tileY * this.mapWidth];
                byte flags = this.tileFlags[tileX + tileY * this.mapWidth];
                // The flag byte's high and low nibbles are combined into one argument for the
                // renderer.
                this.tileRenderer.drawTile(bufferGraphics, slotX << 4, slotY << 4, ((flags & 240) << 8) + (flags & 15) * 90, tile);

                if (drawEntities)
                {
                    // (tileX << 4) + 8 is the tile's centre pixel, and the building lookup runs
                    // with exact false.
                    Building building = (Building)this.world.playerBoard.findEntityAt((tileX << 4) + 8, (tileY << 4) + 8, false);

                    if (building != null)
                    {
                        building.drawSprite(bufferGraphics, slotX << 4, slotY << 4, tileX, tileY);
                    }
                    else
                    {
                        building = (Building)this.world.enemyBoard.findEntityAt((tileX << 4) + 8, (tileY << 4) + 8, false);

                        if (building != null)
                        {
                            building.drawSprite(bufferGraphics, slotX << 4, slotY << 4, tileX, tileY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the fog bit and redraws only when the tile was hidden; on a visible tile the call is
     * just a bit test.
     */
    public void uncoverTile(int tileX, int tileY)
    {
        if (isBitSet(this.fogBits, tileX, tileY))
        {
            clearBit(this.fogBits, tileX, tileY);
            this.drawTile(tileX, tileY, true);
        }
    }

    /**
     * Clears all fog, lets the world refresh every tile, then redraws the view at the current
     * origin.
     */
    public void redrawAll()
    {
        int byteCount = (this.mapWidth >> 3) * this.mapHeight;

        int i;

        for (i = 0; i < byteCount; ++i)
        {
            this.fogBits[i] = 0;
        }

        for (i = 0; i < this.mapHeight; ++i)
        {
            for (int x = 0; x < this.mapWidth; ++x)
            {
                this.world.updateTile(x, i, false);
            }
        }

        this.setViewOrigin(this.viewX, this.viewY);
    }

    // Bit arrays hold one bit per tile, eight tiles per byte, rows of mapBitWidth tiles.
    public static void fillBitRect(byte[] bits, int x, int y, int width, int height)
    {
        // Negative x or y is clipped by shrinking the rectangle, so x -1 with width 3 becomes x 0
        // with width 2. Columns at or past mapBitWidth are skipped.
        if (x < 0)
        {
            width += x;
            x = 0;
        }

        if (y < 0)
        {
            height += y;
            y = 0;
        }

        int rowBytes = mapBitWidth >> 3;

        for (int dy = 0; dy < height; ++dy)
        {
            int rowStart = rowBytes * (y + dy);

            for (int dx = 0; dx < width && x + dx < mapBitWidth; ++dx)
            {
                int index = rowStart + ((x + dx) >> 3);
                // Bit x & 7 of a byte holds tile x, so tile 10 is bit 2 of the row's second byte.
                bits[index] |= 1 << ((x + dx) & 7);
            }
        }
    }

    /**
     * Example: with mapBitWidth 32 each row is 4 bytes, and tile (10, 2) is bit 2 of byte 9.
     */
    public static void setBit(byte[] bits, int x, int y)
    {
        int index = (mapBitWidth >> 3) * y + (x >> 3);
        bits[index] |= 1 << (x & 7);
    }

    /**
     * Same clipping as fillBitRect, but clears bits instead of setting them.
     */
    public static void clearBitRect(byte[] bits, int x, int y, int width, int height)
    {
        if (x < 0)
        {
            width += x;
            x = 0;
        }

        if (y < 0)
        {
            height += y;
            y = 0;
        }

        int rowBytes = mapBitWidth >> 3;

        for (int dy = 0; dy < height; ++dy)
        {
            int rowStart = rowBytes * (y + dy);

            for (int dx = 0; dx < width && x + dx < mapBitWidth; ++dx)
            {
                int index = rowStart + ((x + dx) >> 3);
                bits[index] = (byte)(bits[index] & ~(1 << ((x + dx) & 7)));
            }
        }
    }

    /**
     * Same indexing as setBit, clearing the one bit.
     */
    public static void clearBit(byte[] bits, int x, int y)
    {
        int index = (mapBitWidth >> 3) * y + (x >> 3);
        bits[index] = (byte)(bits[index] & ~(1 << (x & 7)));
    }

    /**
     * True when the tile's bit is 0; the inverse of isBitSet.
     */
    public static boolean isBitClear(byte[] bits, int x, int y)
    {
        int index = (mapBitWidth >> 3) * y + (x >> 3);
        return 0 == (bits[index] & 1 << (x & 7));
    }

    public static boolean isBitSet(byte[] bits, int x, int y)
    {
        int index = (mapBitWidth >> 3) * y + (x >> 3);
        return 0 != (bits[index] & 1 << (x & 7));
    }

    /**
     * Same clipping as fillBitRect. Returns at the first set bit found row by row, and false for
     * an empty or fully clipped rectangle.
     */
    public static boolean anyBitSet(byte[] bits, int x, int y, int width, int height)
    {
        if (x < 0)
        {
            width += x;
            x = 0;
        }

        if (y < 0)
        {
            height += y;
            y = 0;
        }

        int rowBytes = mapBitWidth >> 3;

        for (int dy = 0; dy < height; ++dy)
        {
            int rowStart = rowBytes * (y + dy);

            for (int dx = 0; dx < width && x + dx < mapBitWidth; ++dx)
            {
                int index = rowStart + ((x + dx) >> 3);

                if (0 != (bits[index] & 1 << ((x + dx) & 7)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    // Returns the cell packed as (row << 8) + column.
    public int findNearestOre(int x, int y)
    {
        // Scans every tile in row-major order for tile type 2 and keeps the lowest Manhattan
        // distance from tile (x, y), the earliest on ties. A diagonal neighbour returns at once.
        // With no such tile the result is 0, the packed value of row 0, column 0.
        int best = 16777215;
        int bestX = 0;
        int bestY = 0;

        for (int row = 0; row < this.mapHeight; ++row)
        {
            for (int col = 0; col < this.mapWidth; ++col)
            {
                if (tileTypes[this.tileIndices[col + row * this.mapWidth] & 255] == 2)
                {
                    int dx = Math.abs(col - x);
                    int dy = Math.abs(row - y);

                    if (dx == 1 && dy == 1)
                    {
                        return (row << 8) + col;
                    }

                    if (best > dx + dy)
                    {
                        best = dx + dy;
                        bestX = col;
                        bestY = row;
                    }
                }
            }
        }

        return (bestY << 8) + bestX;
    }

    /**
     * Reads a count byte, then that many type bytes; this must run before any MapView is built.
     * Read errors are swallowed.
     */
    public static void readTileTypes(DataInputStream in)
    {
        try
        {
            tileTypeCount = in.readUnsignedByte();
            tileTypes = new byte[tileTypeCount];
            in.readFully(tileTypes);
        }
        catch (Exception e)
        {
        }
    }
}
