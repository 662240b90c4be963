package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game-play screen. Owns the MapView background, both EntityLayer
 * instances, the action selector and the minimap pixel buffer.
 *
 * The minimap buffer holds one 2x2 pixel block per map cell in ARGB 4444;
 * the top nibble of a pixel doubles as a marker value.
 */
public class GameScreen {

    public GameCanvas2 controller;

    public GameStorage storage;
    public byte[] dataBuffer;
    public byte[] scratchBytes;

    public int mapNumber;
    public int state;
    public int stateTicks;
    public int frameCounter;
    public int placingType;      // building type being placed
    public boolean canPlace;

    public MapView level;
    public EntityLayer playerBoard;
    public EntityLayer enemyBoard;
    public ActionMenu selector;
    private short[] minimap;

    private int offsetX = 0;
    private int offsetY = 0;
    public boolean showMinimap;

    public Image tileImage;
    public Image overlayImage;

    private int blinkCounter = 0;

    public GameScreen(GameCanvas2 controller) {
        this.controller = controller;
        this.selector = new ActionMenu(this);
    }

    /**
     * Paint the whole game-play frame.
     */
    public void paint(Graphics g) {
        // Layers are painted back to front: the map, both boards' entities, then both boards'
        // sprites above all entities, then the cursor, HUD and selector, with the minimap last on
        // top. drawCursor also advances frameCounter and stateTicks and may change state, so those
        // count painted frames.
        this.level.paint(g);
        this.playerBoard.paintEntities(g);
        this.enemyBoard.paintEntities(g);
        this.playerBoard.paintSprites(g);
        this.enemyBoard.paintSprites(g);
        this.drawCursor(g);
        this.drawHud(g);
        this.selector.draw(g);
        if (this.showMinimap) {
            this.drawMinimap(g);
        }
    }

    /**
     * Key dispatch. KEY_NUM3 (51) is an alias for -7, KEY_NUM5 (53)
     * calls interact().
     */
    public void keyPressed(int key) {
        switch (key) {
            case -6:
                this.controller.setNextState(20);
                break;
            case -7:
            case 51: // KEY_NUM3
                this.goBack();
                break;
            // Arrow keys do nothing unless the selector is open.
            case -1: case -2: case -3: case -4:
                if (this.selector.visible) {
                    this.selector.chooseAction(key);
                }
                break;
            case 35: // KEY_POUND
                this.controller.setNextState(18);
                break;
            case 48: // KEY_NUM0
                // With fog on, the minimap toggles only while bit 64 of the player board's
                // builtMask is set.
                if (MapView.fogEnabled) {
                    if ((this.playerBoard.builtMask & 64) > 0) {
                        this.showMinimap = !this.showMinimap;
                    }
                } else {
                    this.showMinimap = !this.showMinimap;
                }
                break;
            case 53: // KEY_NUM5
                this.interact();
                break;
            default:
                break;
        }
    }

    private void goBack() {
        // Back / cancel: close the selector and return to state 0.
        Unit active = this.playerBoard.findActiveEntity();

        switch (this.state) {
            case 0:
                // Only with no selector open and no active unit does back also recentre on the
                // exit cell.
                if (!this.selector.visible && active == null) {
                    int exit = this.playerBoard.findExitCell();
                    if (exit >= 0) {
                        // The exit cell is packed as x in the low byte and y above it, e.g. 0x0A05
                        // gives x 5, y 10.
                        level.cursorX = exit & 255;
                        level.cursorY = exit >> 8;
                        level.centerOnCursor();
                    }
                }
                this.selector.close();
                this.playerBoard.resetAll();
                break;
            case 1:
            case 4:
                this.selector.close();
                this.playerBoard.resetAll();
                this.setState(0);
                break;
            case 2:
                this.selector.close();
                this.playerBoard.resetAll();
                this.setState(0);
                break;
            case 3: // placement cancel
                this.setState(0);
                break;
            case 5:
                this.selector.close();
                this.playerBoard.resetAll();
                this.setState(0);
                break;
            default:
                break;
        }
    }

    private void interact() {
        // Action on the cell under the cursor, depending on the state.
        Unit active = this.playerBoard.findActiveEntity();
        Unit targetUnit;
        Monster monster;

        switch (this.state) {
            case 0: { // pick friendly unit under cursor
                this.selector.close();
                this.playerBoard.resetAll();
                // Cursor cells are 16 pixels, and +8 probes the cell centre, e.g. cursorX 3 gives
                // 56.
                targetUnit = this.playerBoard.findAt((level.cursorX << 4) + 8,
                        (level.cursorY << 4) + 8, true);
                if (targetUnit != null) {
                    targetUnit.resume();
                    // A unit with frames 0 opens the selector, frames 1 switches to move targeting
                    // (state 2), and any other value returns to state 0.
                    if (targetUnit.frames == 0) {
                        this.selector.select(targetUnit);
                    }
                    if (targetUnit.frames == 1) {
                        this.setState(2);
                    } else {
                        this.setState(0);
                    }
                }
                break;
            }
            case 1: // follow the enemy under the cursor
                if (active != null) {
                    monster = (Monster) active;
                    targetUnit = this.enemyBoard.findAt((level.cursorX << 4) + 8,
                            (level.cursorY << 4) + 8, false);
                    monster.follow(targetUnit);
                }
                break;
            case 2: // set move target
                monster = (Monster) active;
                monster.setTarget((level.cursorX << 4) + 8, (level.cursorY << 4) + 8);
                monster.attacking = false;
                break;
            case 3: // drop the selected catalogue entry
                if (this.canPlace) {
                    // Placement uses the cell's top-left pixel, not its centre. canPlace was set
                    // by the last painted frame in drawCursor.
                    this.playerBoard.addEntity(placingType, level.cursorX << 4,
                            level.cursorY << 4);
                    this.setState(0);
                }
                break;
            case 5:
                monster = (Monster) active;
                if (monster.hitTest(level.cursorX << 4, level.cursorY << 4, false)) {
                    this.playerBoard.setActiveKind(monster.type);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Per-frame tick from the run thread. */
    public void advance() {
        // Either board running empty leaves for state 18 before any update runs.
        if (this.enemyBoard.isEmpty()) {
            this.controller.setNextState(18);
            return;
        }
        if (this.playerBoard.isEmpty()) {
            this.controller.setNextState(18);
            return;
        }
        this.playerBoard.updateAll();
        this.enemyBoard.updateAll();
    }

    /**
     * Loads map mapNo: the map itself, both entity boards and the task
     * description, then places the cursor on the player's start cell.
     */
    public void loadLevel(int mapNo) {
        MapView.fogEnabled = true;
        this.controller.currentImage = null;
        this.mapNumber = mapNo;
        // The old boards are released before gc so their memory can be reclaimed before the new
        // ones are allocated.
        playerBoard = null;
        enemyBoard = null;
        System.gc();
        playerBoard = new EntityLayer(this, 0);
        enemyBoard = new EntityLayer(this, 1);
        // Each board keeps a reference to the other.
        playerBoard.neighbor = enemyBoard;
        enemyBoard.neighbor = playerBoard;
        this.playerBoard.resetCounters();
        this.enemyBoard.maximizeLimits();
        // The map, player board, enemy board and string table are read in turn from the same
        // resource stream, so this order must stay as it is.
        this.loadMap();
        this.playerBoard.load(GameCanvas2.resourceStream);
        this.enemyBoard.load(GameCanvas2.resourceStream);
        this.controller.taskDescription = null;
        this.controller.taskDescription = new StringTable(GameCanvas2.resourceStream);
        this.controller.sectionLengths = Long.parseLong(this.controller.taskDescription.getString(0), 16);
        long temp = this.controller.sectionLengths;
        this.controller.sectionCount = 0;
        // count the hex digits
        while (temp > 0L) {
            ++this.controller.sectionCount;
            temp >>= 4;
        }
        GameCanvas2.closeStream(GameCanvas2.resourceStream);
        GameCanvas2.resourceStream = null;
        int exit = this.playerBoard.findExitCell();
        if (exit >= 0) {
            level.cursorX = exit & 255;
            level.cursorY = exit >> 8;
            level.centerOnCursor();
        }
        this.setState(0);
    }

    private void loadMap() {
        this.minimap = null;
        System.gc();
        // Each map takes four entries, so map 3 seeks to entry 8.
        controller.seekResource("/map", (mapNumber - 1) << 2);
        level = null;
        level = new MapView(this, this.storage, GameCanvas2.resourceStream);

        // Each row counts mapWidth / 8, so a 64 x 40 map gives 8 * 40 = 320.
        int entityCells = (level.mapWidth >> 3) * level.mapHeight;
        this.playerBoard.allocate(entityCells);
        this.enemyBoard.allocate(entityCells);

        // Each cell gets a 2x2 block of shorts, e.g. 64 x 40 cells need 10240.
        this.minimap = new short[4 * (level.mapWidth * level.mapHeight)];
        this.showMinimap = false;
        // This bottom-aligns the minimap on the 128-pixel screen, e.g. height 40 gives 48.
        offsetY = 128 - (level.mapHeight << 1);
    }

    /**
     * Switches to newState and restarts its tick counter.
     */
    public void setState(int newState) {
        this.state = newState;
        this.stateTicks = 0;
    }

    /**
     * Draws the cursor for the current state. States 1, 2, 4 and 5 switch
     * among each other according to what lies under the cursor; state 3
     * previews the placement footprint.
     */
    private void drawCursor(Graphics g) {
        ++frameCounter;
        ++stateTicks;
        int sx = level.cursorScreenX();
        int sy = level.cursorScreenY();
        int keyState;
        switch (this.state) {
            case 0:
                // Shifting by 0..7 bits changes the colour every frame and repeats every 8 frames.
                g.setColor(65040 << (this.frameCounter & 7));
                g.drawLine(sx + 2 + 7, sy + 2 + 7, sx + 15 + 7, sy + 7 + 7);
                g.drawLine(sx + 2 + 7, sy + 2 + 7, sx + 7 + 7, sy + 15 + 7);
                g.drawLine(sx + 8 + 7, sy + 8 + 7, sx + 15 + 7, sy + 7 + 7);
                g.drawLine(sx + 8 + 7, sy + 8 + 7, sx + 7 + 7, sy + 15 + 7);
                break;
            case 1:
                g.setColor(16711680);
                // The value is 0 or 2, so the ellipse alternates between 15x7 at (sx, sy+8) and
                // 11x5 at (sx+2, sy+9).
                keyState = frameCounter & 2;
                g.drawArc(sx + keyState, sy + 8 + (keyState >> 1), 15 - (keyState << 1),
                        7 - keyState, 0, 360);
                g.drawLine(sx, sy + 8, sx + 15, sy + 8 + 7);
                g.drawLine(sx + 15, sy + 8, sx, sy + 8 + 7);
                // The code under the cursor picks the next cursor state: -5 gives 5, -4/-3 give 1,
                // -2/-1/1 give 4, 0/2 give 2, and other codes keep the state. Because this runs
                // during paint, interact acts on the state of the last painted frame.
                keyState = playerBoard.terrainAt(level.cursorX, level.cursorY);
                switch (keyState) {
                    case -5:
                        this.setState(5);
                        break;
                    case -2:
                    case -1:
                    case 1:
                        this.setState(4);
                        break;
                    case 0:
                    case 2:
                        this.setState(2);
                    default:
                }
                break;
            case 2:
                g.setColor(65280);
                keyState = frameCounter & 2;
                g.drawArc(sx + keyState, sy + 8 + (keyState >> 1), 15 - (keyState << 1),
                        7 - keyState, 0, 360);
                g.drawLine(sx + 2, sy + keyState, sx + 11, sy + keyState);
                g.drawLine(sx + 2, sy + keyState, sx + 7, sy + 10 + keyState);
                g.drawLine(sx + 11, sy + keyState, sx + 7, sy + 10 + keyState);
                keyState = playerBoard.terrainAt(level.cursorX, level.cursorY);
                switch (keyState) {
                    case -5:
                        this.setState(5);
                        break;
                    case -4:
                    case -3:
                        this.setState(1);
                        break;
                    case -2:
                    case -1:
                    case 1:
                        this.setState(4);
                    default:
                }
                break;
            case 3:
                // Placement preview: translucent green where the footprint
                // fits, translucent red where it is blocked.
                short bounds = Unit.frameTable[this.placingType];
                int w = ((bounds >> 4) & 15) << 4;
                int h = (bounds & 15) << 4;
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                // interact reads this result in state 3, so placement follows the last painted
                // frame.
                this.canPlace = playerBoard.canPlace(level.cursorX << 4,
                        level.cursorY << 4, w, h);
                if (this.canPlace) {
                    // An alpha of 0x70 keeps the map visible beneath the preview.
                    dg.setARGBColor(0x7000ff00);
                } else {
                    dg.setARGBColor(0x70ff0000);
                }
                g.fillRect(sx, sy, w, h);
                break;
            case 4:
                g.setColor(65280);
                keyState = frameCounter & 2;
                g.drawArc(sx + keyState, sy + 8 + (keyState >> 1), 15 - (keyState << 1),
                        7 - keyState, 0, 360);
                g.setColor(0xff0000);
                g.drawLine(sx, sy + 8, sx + 15, sy + 8 + 7);
                g.drawLine(sx + 15, sy + 8, sx, sy + 8 + 7);
                keyState = playerBoard.terrainAt(level.cursorX, level.cursorY);
                switch (keyState) {
                    case -5:
                        this.setState(5);
                        break;
                    case -4:
                    case -3:
                        this.setState(1);
                        break;
                    case 0:
                    case 2:
                        this.setState(2);
                    default:
                }
                break;
            case 5:
                g.setColor(65040 << (this.frameCounter & 7));
                g.drawLine(sx + 2 + 7, sy + 2 + 7, sx + 15 + 7, sy + 7 + 7);
                g.drawLine(sx + 2 + 7, sy + 2 + 7, sx + 7 + 7, sy + 15 + 7);
                g.drawLine(sx + 8 + 7, sy + 8 + 7, sx + 15 + 7, sy + 7 + 7);
                g.drawLine(sx + 8 + 7, sy + 8 + 7, sx + 7 + 7, sy + 15 + 7);
                g.drawLine(sx + 8 + 7 + 2, sy + 8 + 7 + 2, sx + 15 + 7 + 2,
                        sy + 7 + 7 + 2);
                g.drawLine(sx + 8 + 7 + 2, sy + 8 + 7 + 2, sx + 7 + 7 + 2,
                        sy + 15 + 7 + 2);
                keyState = playerBoard.terrainAt(level.cursorX, level.cursorY);
                switch (keyState) {
                    case -4:
                    case -3:
                        this.setState(1);
                        break;
                    case -2:
                    case -1:
                    case 1:
                        this.setState(4);
                        break;
                    case 0:
                    case 2:
                        this.setState(2);
                    default:
                }
                break;
            default:
                break;
        }
    }

    /**
     * HUD strip: header and footer bars plus the power meter. While the
     * player board is under capacity a low-power warning blinks in the
     * header.
     */
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 15);
        g.fillRect(0, 112, 128, 16);
        g.setColor(16777215);
        g.drawRect(-1, 12, 129, 2);
        g.drawLine(0, 111, 128, 111);
        if (this.playerBoard.isUnderCapacity()) {
            // The counter runs 0..7, so the warning shows for 4 frames and the normal header for
            // the next 4.
            ++blinkCounter;
            blinkCounter &= 7;
            if (blinkCounter > 3) {
                // low-power warning
                g.setColor(16777215);
                g.drawString("电量不足", 64, 1, 17);
                g.setColor(16776960);
                g.drawLine(0, 13, playerBoard.capacity, 13);
            } else {
                g.setColor(16570178);
                g.drawChar('$', 8, 1, 20);
                g.drawChar('#', 62, 1, 20);
                g.setColor(16776960);
                g.drawString(Long.toString(playerBoard.credits), 50, 1, 24);
                g.drawString(new StringBuffer().append(playerBoard.sprites.size())
                        .append("/").append(this.playerBoard.requiredCount)
                        .toString(), 100, 0, 24);
                g.setColor(16711680);
                g.drawLine(0, 13, playerBoard.capacity, 13);
            }
        } else {
            g.setColor(16570178);
            g.drawChar('$', 8, 1, 20);
            g.drawChar('#', 62, 1, 20);
            g.setColor(16777215);
            g.drawString(Long.toString(playerBoard.credits), 50, 1, 24);
            g.drawString(new StringBuffer().append(playerBoard.sprites.size())
                    .append("/").append(this.playerBoard.requiredCount)
                    .toString(), 100, 1, 24);
            g.setColor(65280);
            // The green segment spans capacity to totalWeight, and red then covers 0 to capacity
            // over it.
            g.drawLine(playerBoard.capacity, 13, playerBoard.totalWeight, 13);
            g.setColor(16711680);
            g.drawLine(0, 13, playerBoard.capacity, 13);
        }
    }

    /**
     * True when the (w x h) area at (x,y) is set neither in the map's
     * bitmap nor in the player board's reserved bitmap.
     */
    public boolean isPassable(int x, int y, int w, int h) {
        // An area is passable only if both bitmaps are clear over it.
        if (MapView.anyBitSet(level.blockedBits, x, y, w, h)) {
            return false;
        }
        return !MapView.anyBitSet(playerBoard.reservedBits, x, y, w, h);
    }

    /**
     * Stamp colour tid with marker m (0..15, stored in the top nibble)
     * into the 2x2 pixel block of map cell (x,y) in the minimap buffer.
     */
    public void setTile(short tid, int m, int x, int y) {
        // A buffer row is mapWidth * 2 shorts and each cell spans two rows, e.g. mapWidth 64 and
        // cell (3,2) give 518, 519, 646 and 647.
        int index = (y * level.mapWidth << 2) + (x << 1);
        // m lands in bits 12-15, the alpha nibble of ARGB 4444, and any tid bits there are ORed
        // with it.
        short value = (short) (tid | (m << 12));
        minimap[index] = value;
        minimap[index + 1] = value;
        minimap[index + (level.mapWidth << 1)] = value;
        minimap[index + (level.mapWidth << 1) + 1] = value;
    }

    /**
     * Paint the minimap pixel buffer (ARGB 4444) onto g, then stroke the
     * current view rectangle in white.
     */
    private void drawMinimap(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // The scanline is mapWidth * 2 shorts, so the image is 2 pixels per cell in each
        // direction.
        dg.drawPixels(minimap, false, 0, level.mapWidth << 1, offsetX, offsetY,
                level.mapWidth << 1, level.mapHeight << 1, 0, 4444);
        g.setColor(16777215);
        // drawRect covers w+1 pixels, so the -1 makes the outline exactly 2 pixels per visible
        // cell.
        g.drawRect(offsetX + (level.viewX << 1), offsetY + (level.viewY << 1),
                (MapView.viewTilesX << 1) - 1, (MapView.viewTilesY << 1) - 1);
    }

    /**
     * Repaint the 2x2 block of map cell (x,y) in the minimap buffer. When
     * kind is true, or the cell carries no marker, the terrain colour is
     * used; otherwise a colour derived from the marker.
     */
    public void updateTile(int x, int y, boolean kind) {
        int index = (y * level.mapWidth << 2) + (x << 1);
        int cursor = 0;
        short drawCode;
        if (kind) {
            drawCode = MapView.lookupShorts[MapView.tileTypes[level.getTile(x,
                    y)]];
        } else {
            // The short shift sign-extends, so markers 8-15 come out negative and fall back to the
            // terrain colour.
            short val = (short) (minimap[index] >> 12);
            if (val > 0) {
                // Marker 1 gives 0x1F00, 2 gives 0x20F0, 3 gives 0x300F and 4 gives 0x4000. The
                // marker stays in the top nibble so later calls can still read it.
                drawCode = (short) ((61440 >> (val << 2)) | (val << 12));
            } else {
                drawCode = MapView.lookupShorts[MapView.tileTypes[level.getTile(x,
                        y)]];
            }
        }

        minimap[index] = drawCode;
        minimap[index + 1] = drawCode;
        minimap[index + (level.mapWidth << 1)] = drawCode;
        minimap[index + (level.mapWidth << 1) + 1] = drawCode;
    }

    /**
     * Tests whether (x,y) lies inside the rectangle at (ox,oy) of size
     * (w,h), edges included.
     */
    public static boolean inRect(int x, int y, int ox, int oy, int w, int h) {
        if (x < ox) {
            return false;
        }
        if (y < oy) {
            return false;
        }
        // Edges are inclusive, so ox 0 with w 16 accepts x from 0 to 16.
        if (x > ox + w) {
            return false;
        }
        if (y > oy + h) {
            return false;
        }
        return true;
    }
}
