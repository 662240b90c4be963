/*
 * Runs the game's front-end screens as one state machine keyed by the int state: opening splash
 * (60 to 62), title (0), main menu (1), mission select (2), about (3), help (4), hint box (6),
 * play (16), briefing with code entry (17), mission end (18) and pause menu (20). handleKey and
 * onKeyHeld route input by state, update advances timers, and paint draws the current screen; in
 * play all three hand off to the GameScreen held in level. Transitions are deferred: setNextState
 * only records a target, and enterState later applies it, clearing frameCounter and phase,
 * stopping sound and doing per-state setup. init must follow construction: it creates save data
 * and GameScreen, reads the packed /raw file into both objects and reads the /map offset table
 * that seekResource relies on. Drawing assumes a 128 by 128 pixel screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2
{
    /**
     * Shared font set in the static initializer; paint selects it before drawing any screen.
     */
    public static Font smallFont;
    /**
     * Both splash images come from /raw in loadRawData and are set to null on entering the title
     * state; only the splash states draw them.
     */
    private Image logoImage;
    private Image slideImage;

    /** Current screen state */
    public int state;

    /** State to switch to when enterState is next called */
    public int nextState;
    /**
     * Per-state counter cleared by enterState; it times the splash, blinks the title prompt and
     * mission-select arrows, and in the briefing holds the sliding panel's top y.
     */
    public int frameCounter;
    /**
     * Sub-step within a state, cleared by enterState: splash progress in state 61 and 62, the
     * shown screen in mission end, and the digit-cursor blink at the code stage.
     */
    public int phase;
    /**
     * Selected entry of whichever menu is up: 0 to 4 in the main menu, 0 to 2 in the pause menu,
     * and a 1-based mission number in mission select.
     */
    private int cursor;
    public int offsetY;
    private GameCanvas canvas;
    private StringTable helpText;
    /**
     * Help page shown, 0-based, kept within 0..pageCount-1 by handleHelpPaging.
     */
    private int page;
    private int pageCount;
    private int linesPerPage;
    private int lineCount;
    public GameScreen level;
    private static Random random;

    /** Number of images held in the raw image block */
    private final int imageCount;
    /**
     * Index and frame now held in currentImage; -1 means none. Both are cleared before every
     * decode, so a failed decode leaves nothing cached.
     */
    private int loadedIndex;
    private int loadedFrame;
    /**
     * The first imageCount entries of /raw kept as one block; entry i spans rawOffsets[i] up to
     * rawOffsets[i+1]. loadFrame writes into this array, so its changes stay in place for later
     * loads of the same entry.
     */
    private byte[] rawBytes;
    private int[] rawOffsets;
    public Image currentImage;

    /** Reusable input stream for reading resource data */
    public static DataInputStream resourceStream;

    /** Offset table for the opened resource file */
    private int[] resourceOffsets;

    /** Number of entries in the opened resource file */
    private int resourceCount;
    private byte[] lineLengths;
    private String aboutText;
    private String pauseMenuText;
    private String menuText;

    /** Width of each menu text cell in characters */
    private final int cellWidth;
    /**
     * Persistent store; byte key 268500992 holds how many missions mission select offers. init
     * sets it to 1 when it reads zero, and drawMissionEnd raises it.
     */
    public SaveData saveData;
    public SoundEffect sound;
    /**
     * Text table for the briefing stages, replaced by the closing text read from /map entry 12
     * after map 3.
     */
    public StringTable taskDescription;
    /**
     * Line count of each briefing stage in four bits, stage 0 in the lowest bits; read by
     * drawCodeEntry.
     */
    public long sectionLengths;
    /**
     * Number of briefing stages for maps other than 1; the last one starts play on -6.
     */
    public int sectionCount;
    /**
     * Briefing stage shown in state 17; changed through setStage so the panel restarts its slide.
     */
    private int stage;

    /** Stages of the code-entry dialog */
    private final int codeStep;
    /**
     * Stage shown after a correct code; retryStep follows a wrong code and giveUpStep follows
     * giving up, and either key starts play from startStep or giveUpStep.
     */
    private final int startStep;
    private final int retryStep;
    private final int giveUpStep;

    /** Code accepted at the code-entry stage */
    private final int correctCode;
    /**
     * Digits typed so far, four bits each with the newest in the low bits; digitCount says how
     * many are valid.
     */
    private int enteredCode;
    private int digitCount;
    private String hintTitle;
    private String hintLeftLabel;
    private String hintRightLabel;
    /**
     * Chooses what confirmHint and cancelHint do; only 1 and 2 are handled.
     */
    private int hintAction;

    /**
     * Only fixes constants and links the canvas. state and nextState stay -1, so enterState does
     * nothing and paint draws nothing until init queues the first splash state.
     */
    public GameCanvas2(GameCanvas canvas)
    {
        this.linesPerPage = 8;
        this.imageCount = 15;
        this.loadedIndex = -1;
        this.loadedFrame = -1;
        this.codeStep = 5;
        this.startStep = 6;
        this.retryStep = 7;
        this.giveUpStep = 8;
        this.correctCode = 34440;
        this.enteredCode = 0;
        this.digitCount = 0;
        this.nextState = -1;
        this.lineLengths = new byte[] { 11, 1, 7, 7, 10, 1, 13, 16 };
        this.aboutText = "红色警戒II\u2014帝国之辉 版本：V1.0中国大陆地区由星河数码公司独家发行 (C) 蓝海软件 2004Power by NOVASYS";
        this.pauseMenuText = "继续游戏音效 开退出游戏音效 关";
        this.menuText = "  开始游戏    选择任务    游戏说明  关      于  退出游戏  ";
        this.cellWidth = 8;
        this.canvas = canvas;
        GameCanvas.pulse();
        this.state = -1;
        GameCanvas2.random = new Random(System.currentTimeMillis());
        GameCanvas2.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Decodes entry i of rawBytes into currentImage unless i is already the loaded index. Indices
     * at or above imageCount are ignored and leave currentImage as it was; a decode error leaves
     * currentImage null and loadedIndex -1. Only the index is compared, so calling this after
     * loadFrame for the same index keeps the loadFrame result.
     */
    public void loadImage(final int i) {
        if (i >= this.imageCount) {
            return;
        }
        if (this.loadedIndex == i) {
            return;
        }
        this.loadedIndex = -1;
        this.loadedFrame = -1;
        this.currentImage = null;
        try {
            final int offset = this.rawOffsets[i];
            final int length = this.rawOffsets[i + 1] - this.rawOffsets[i];
            this.currentImage = Image.createImage(this.rawBytes, offset, length);
            this.loadedIndex = i;
        }
        catch (Exception ex) {}
    }

    /**
     * Like loadImage, but first copies frame frameIndex of source over the entry's bytes starting
     * 41 bytes in. source[0] sets the frame size as source[0]*3+4 bytes, with frames back to back
     * after it: with source[0] = 4 each frame is 16 bytes, and frame 2 is copied from
     * source[33..48]. A null source decodes the entry as it stands. The cache matches index and
     * frame together.
     */
    public void loadFrame(final int imageIndex, final byte[] source, final int frameIndex) {
        if (imageIndex >= this.imageCount) {
            return;
        }
        if (this.loadedIndex == imageIndex && this.loadedFrame == frameIndex) {
            return;
        }
        this.loadedIndex = -1;
        this.loadedFrame = -1;
        this.currentImage = null;
        try {
            final int offset = this.rawOffsets[imageIndex];
            final int length = this.rawOffsets[imageIndex + 1] - this.rawOffsets[imageIndex];
            if (source != null) {
                final int size = source[0] * 3 + 4;
                System.arraycopy(source, frameIndex * size + 1, this.rawBytes, offset + 41, size);
            }
            this.currentImage = Image.createImage(this.rawBytes, offset, length);
            this.loadedIndex = imageIndex;
            this.loadedFrame = frameIndex;
        }
        catch (Exception ex) {}
    }

    /**
     * Returns the byte 23 bytes into entry i's data, widened with its sign, so stored values of
     * 128 and up come back negative; indices at or above imageCount give 0.
     */
    public int getFrameWidth(final int i) {
        if (i >= this.imageCount) {
            return 0;
        }
        final int n = this.rawOffsets[i];
        final byte b = this.rawBytes[n + 23];
        return b;
    }

    /**
     * Same as getFrameWidth but reads the byte 19 bytes into the entry.
     */
    public int getFrameHeight(final int n) {
        if (n >= this.imageCount) {
            return 0;
        }
        final int n2 = this.rawOffsets[n];
        final byte b = this.rawBytes[n2 + 19];
        return b;
    }

    public void init() {
        this.saveData = new SaveData();
        // A zero byte means nothing was saved yet; storing 1 makes mission 1 selectable from the
        // start.
        if (this.saveData.getByte(268500992) == 0) {
            this.saveData.setByte((byte)1, 268500992);
            this.saveData.save();
        }
        // GameScreen must exist before loadRawData, which fills several of its fields.
        this.level = new GameScreen(this);
        this.loadRawData();
        // Relies on loadRawData having read helpText. Pages round up: 19 lines at 8 per page give
        // 2 full pages plus 1, so 3.
        this.lineCount = this.helpText.count;
        this.pageCount = this.lineCount / this.linesPerPage;
        if (this.lineCount % this.linesPerPage != 0) {
            ++this.pageCount;
        }
        // Reads only the offset table of /map; seekResource reopens the file later to reach an
        // entry.
        this.openResource("/map");
        MapView.setViewSize(8, 6);
        // Queued, not entered: the splash begins when enterState next runs.
        this.setNextState(60);
        this.offsetY = -100;
    }

    /**
     * /raw is read strictly in sequence: an unsigned-byte entry count, that many int offsets, then
     * the entries back to back. Offsets count from the end of this header with the first entry at
     * 0, so one read of rawOffsets[imageCount] bytes takes entries 0 to imageCount-1 together, and
     * each later entry's length is the gap between neighbouring offsets. Entries up to index 21
     * are read, so the table needs at least 23 offsets. Any exception stops reading, prints how
     * far idata got and leaves later fields unset.
     */
    private void loadRawData() {
        int idata = -1;
        DataInputStream in = null;
        try {
            in = new DataInputStream("".getClass().getResourceAsStream("/raw"));
            final int infoCount = in.readUnsignedByte();
            this.rawOffsets = new int[infoCount];
            for (int i = 0; i < infoCount; ++i) {
                this.rawOffsets[i] = in.readInt();
            }
            this.rawBytes = new byte[this.rawOffsets[this.imageCount]];
            in.readFully(this.rawBytes);
            // From here idata names the entry being read, for the error message.
            idata = this.imageCount;
            this.level.scratchBytes = new byte[this.rawOffsets[idata + 1] - this.rawOffsets[idata]];
            in.readFully(this.level.scratchBytes);
            ++idata;
            this.level.dataBuffer = new byte[this.rawOffsets[idata + 1] - this.rawOffsets[idata]];
            in.readFully(this.level.dataBuffer);
            ++idata;
            this.level.tileImage = this.loadRawImage(in, idata);
            ++idata;
            this.level.overlayImage = this.loadRawImage(in, idata);
            ++idata;
            this.logoImage = this.loadRawImage(in, idata);
            ++idata;
            this.slideImage = this.loadRawImage(in, idata);
            ++idata;
            this.level.selector.icons = this.loadRawImage(in, idata);
            ++idata;
            // These tables have no offset-based length; each reader takes its own part of the
            // stream, so this order must match the file.
            Unit.loadTables(in);
            MapView.readTileTypes(in);
            this.level.storage = new GameStorage(in);
            this.sound = new SoundEffect(in);
            this.helpText = new StringTable(in);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("read raw data error at idata = ").append(idata).toString());
        }
        closeStream(in);
    }

    /**
     * Reads entry n's bytes from the current stream position, using rawOffsets only for the
     * length, then decodes them. If only the decode fails, the bytes have still been consumed and
     * later reads stay aligned; any error returns null.
     */
    private Image loadRawImage(final DataInputStream dataInputStream, final int n) {
        try {
            final byte[] array = new byte[this.rawOffsets[n + 1] - this.rawOffsets[n]];
            dataInputStream.readFully(array);
            final Image image = Image.createImage(array, 0, array.length);
            return image;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("load raw image ").append(n).append(" faild").toString());
            return null;
        }
    }

    /**
     * Accepts null and ignores errors from close, so it can be called on a stream that never
     * opened or is already closed.
     */
    public static void closeStream(final DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Loads the named file's offset table into resourceOffsets and resourceCount, then closes the
     * stream; resourceStream still refers to that closed stream afterwards. If reading fails, the
     * table keeps whatever was read before the error.
     */
    public void openResource(final String name) {
        try {
            GameCanvas2.resourceStream = new DataInputStream("".getClass().getResourceAsStream(name));
            this.resourceCount = GameCanvas2.resourceStream.readUnsignedByte();
            this.resourceOffsets = new int[this.resourceCount];
            for (int i = 0; i < this.resourceCount; ++i) {
                this.resourceOffsets[i] = GameCanvas2.resourceStream.readInt();
            }
        }
        catch (Exception ex) {}
        closeStream(GameCanvas2.resourceStream);
    }

    /**
     * Reopens the file and skips its header, one count byte plus four bytes per offset, and then
     * the entry's offset, leaving resourceStream at the start of entry index. With 20 entries and
     * resourceOffsets[12] = 500 it skips 81 + 500 = 581 bytes. The table comes from the last
     * openResource, so name must be that same file.
     */
    public void seekResource(final String name, final int index) {
        closeStream(GameCanvas2.resourceStream);
        try {
            GameCanvas2.resourceStream = new DataInputStream("".getClass().getResourceAsStream(name));
            GameCanvas2.resourceStream.skip((this.resourceCount << 2) + 1 + this.resourceOffsets[index]);
        }
        catch (Exception ex) {
            closeStream(GameCanvas2.resourceStream);
        }
    }

    /**
     * Draws the clipWidth by clipHeight region of src that starts at (width, height) inside the
     * image, placing it at screen point (clipX, clipY). A region at (32, 16) drawn at (10, 20)
     * puts the image's top-left corner at (-22, 4), and the clip hides the rest. The clip is then
     * reset to the whole 128-pixel screen.
     */
    public static void drawClippedImage(final Graphics graphics, final Image src, final int clipX, final int clipY, final int width, final int height, final int clipWidth, final int clipHeight) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(src, clipX - width, clipY - height, 20);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Steps forward; past the end it wraps to 0 or stays at length-1. nextIndex(4, 5, true) is 0
     * and nextIndex(4, 5, false) is 4.
     */
    public static int nextIndex(int index, final int length, final boolean wrap) {
        if (++index >= length) {
            index = (wrap ? 0 : (length - 1));
        }
        return index;
    }

    /**
     * Steps back; below 0 it wraps to length-1 or stays at 0. prevIndex(0, 5, true) is 4 and with
     * wrap false it is 0.
     */
    public static int prevIndex(int index, final int length, final boolean wrap) {
        if (--index < 0) {
            index = (wrap ? (length - 1) : 0);
        }
        return index;
    }

    /**
     * Pause menu with three entries: 0 resumes play, 1 toggles sound, 2 returns to the main menu.
     * Keys 52 and 54 (the digit keys 4 and 6) and their paired negative codes move the cursor with
     * wrap; -6 or 53 acts on the entry, and -7 resumes at once.
     */
    private void handlePauseMenuKeys(final int key) {
        switch (key) {
            case -3:
            case 52: {
                this.cursor = prevIndex(this.cursor, 3, true);
                break;
            }
            case -4:
            case 54: {
                this.cursor = nextIndex(this.cursor, 3, true);
                break;
            }
            case -6:
            case 53: {
                switch (this.cursor) {
                    case 1: {
                        // Sound is either off or at 255; drawPauseMenu shows the muted cell while
                        // it is 0.
                        SoundEffect.volume = ((SoundEffect.volume == 0) ? 255 : 0);
                        break;
                    }
                    case 0: {
                        this.setNextState(16);
                        break;
                    }
                    case 2: {
                        this.setNextState(1);
                        break;
                    }
                }
                break;
            }
            case -7: {
                this.setNextState(16);
                break;
            }
        }
    }

    /**
     * Entry 0 loads level 1 and opens its briefing, 1 opens mission select, 2 help, 3 about, and 4
     * stops the canvas. The entry count comes from the text, 40 / 8 = 5.
     */
    private void handleMenuKeys(final int key) {
        switch (key) {
            case -3:
            case 52: {
                this.cursor = prevIndex(this.cursor, this.menuText.length() / this.cellWidth, true);
                break;
            }
            case -4:
            case 54: {
                this.cursor = nextIndex(this.cursor, this.menuText.length() / this.cellWidth, true);
                break;
            }
            case -6:
            case 53: {
                switch (this.cursor) {
                    case 0: {
                        this.level.loadLevel(1);
                        this.setNextState(17);
                        break;
                    }
                    case 1: {
                        this.setNextState(2);
                        break;
                    }
                    case 2: {
                        this.setNextState(4);
                        break;
                    }
                    case 3: {
                        this.setNextState(3);
                        break;
                    }
                    case 4: {
                        this.canvas.stop();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only play reacts to held keys; every other state ignores repeats.
     */
    public void onKeyHeld(final int key, final int heldFrames) {
        switch (this.state) {
            case 16: {
                // While playing, a held key goes to the map on its first frame and on every frame
                // after the third. Frames 2 and 3 are ignored.
                if (heldFrames == 1) {
                    this.level.level.handleKey(key);
                }
                if (heldFrames > 3) {
                    this.level.level.handleKey(key);
                    break;
                }
                break;
            }
        }
    }

    public void onKeyReleased(final int key) {
        switch (this.state) {}
    }

    /**
     * Dispatches a key press by screen; states without a case, the splash states among them,
     * ignore keys.
     */
    public void handleKey(final int key) {
        switch (this.state) {
            case 0: {
                // Any key code except 268435455 leaves the title for the main menu.
                if (key != 268435455) {
                    this.setNextState(1);
                    break;
                }
                break;
            }
            case 1: {
                this.handleMenuKeys(key);
                break;
            }
            case 4: {
                this.handleHelpPaging(key);
                break;
            }
            case 3: {
                switch (key) {
                    case -7: {
                        this.setNextState(1);
                        break;
                    }
                }
                break;
            }
            case 17: {
                this.handleCodeKey(key);
                break;
            }
            case 16: {
                this.level.keyPressed(key);
                break;
            }
            // In phase 1 the next level is already loaded by drawMissionEnd, so -6 goes straight
            // to its briefing; phase 2, the closing screen, only allows -7 back to the menu. Phase
            // 0 ignores keys until its timer moves on.
            case 18: {
                switch (this.phase) {
                    case 1: {
                        switch (key) {
                            case -6: {
                                this.setNextState(17);
                                break;
                            }
                            case -7: {
                                this.setNextState(1);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (key) {
                            case -7: {
                                this.setNextState(1);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (key) {
                    case -3:
                    case 52: {
                        // The cursor runs 1..N, N being the saved mission count, so it is shifted
                        // to 0-based for the wrap helpers and back. With N = 3, right from 3 gives
                        // nextIndex(2, 3, true) + 1 = 1, and left from 1 gives prevIndex(0, 3,
                        // true) + 1 = 3.
                        this.cursor = prevIndex(this.cursor - 1, this.saveData.getByte(268500992), true) + 1;
                        break;
                    }
                    case -4:
                    case 54: {
                        this.cursor = nextIndex(this.cursor - 1, this.saveData.getByte(268500992), true) + 1;
                        break;
                    }
                    case -6:
                    case 53: {
                        this.level.loadLevel(this.cursor);
                        this.setNextState(17);
                        break;
                    }
                    case -7: {
                        this.setNextState(1);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (key) {
                    case -6: {
                        this.confirmHint();
                        break;
                    }
                    case -7: {
                        this.cancelHint();
                        break;
                    }
                }
                break;
            }
            case 20: {
                this.handlePauseMenuKeys(key);
                break;
            }
        }
    }

    /**
     * Advances per-frame timers for the title, splash and play; mission select, briefing and
     * mission end count frames in paint instead.
     */
    public void update() {
        switch (this.state) {
            case 0: {
                ++this.frameCounter;
                // Counts 0 to 7 over and over; paint shows the prompt while the count is below 4,
                // half of each 8-frame cycle.
                this.frameCounter &= 0x7;
                break;
            }
            case 60: {
                ++this.frameCounter;
                // The first splash stays for 21 updates before the slide screen.
                if (this.frameCounter > 20) {
                    this.setNextState(61);
                    break;
                }
                break;
            }
            // Two parts of 6 updates each: phase 0 slides the image in, then phase 1 restarts
            // frameCounter and moves it left a few pixels.
            case 61: {
                if (this.phase == 0) {
                    ++this.frameCounter;
                    if (this.frameCounter > 5) {
                        this.phase = 1;
                        this.frameCounter = 0;
                        break;
                    }
                    break;
                }
                else {
                    ++this.frameCounter;
                    if (this.frameCounter > 5) {
                        this.setNextState(62);
                        break;
                    }
                    break;
                }
            }
            case 62: {
                // phase, not frameCounter, times this last splash: 20 updates, then the title.
                ++this.phase;
                if (this.phase == 20) {
                    this.setNextState(0);
                    break;
                }
                break;
            }
            case 16: {
                this.level.advance();
                break;
            }
        }
    }

    /**
     * Applies a queued state and otherwise returns at once, so it can be called every frame and
     * acts only after setNextState. Each applied change clears frameCounter and phase and stops
     * sound before the per-state setup.
     */
    public void enterState() {
        if (this.nextState < 0) {
            return;
        }
        this.state = this.nextState;
        this.nextState = -1;
        this.frameCounter = 0;
        this.phase = 0;
        SoundEffect.stopPlaying();
        switch (this.state) {
            case 1: {
                this.cursor = 0;
                this.loadImage(13);
                GameCanvas.pulse();
                break;
            }
            case 20: {
                this.cursor = 0;
                break;
            }
            case 16: {
                this.sound.play();
                break;
            }
            case 4: {
                this.page = 0;
                break;
            }
            case 2: {
                // Missions are numbered from 1 in mission select.
                this.cursor = 1;
                break;
            }
            case 17: {
                // Each briefing starts at stage 0 with no digits typed; setStage also restarts the
                // panel slide.
                this.setStage(0);
                this.enteredCode = 0;
                this.digitCount = 0;
                this.loadImage(14);
                break;
            }
            case 0: {
                // The splash images are not drawn after this point, so their references are
                // dropped.
                this.logoImage = null;
                this.slideImage = null;
                this.loadImage(13);
                this.sound.play();
                GameCanvas.flashFor(50L);
                break;
            }
        }
    }

    /**
     * Only records the target; a later call replaces an earlier one that enterState has not
     * applied yet.
     */
    public void setNextState(final int nextState) {
        this.nextState = nextState;
    }

    private void drawAbout(final Graphics g) {
        g.setColor(2228224);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16720435);
        g.drawRect(1, 1, 128 - 3, 128 - 3);
        g.setColor(16777215);
        int y = 10;
        int substringStart = 0;
        for (int i = 0; i < 8; ++i) {
            // Each of the 8 lines takes the next lineLengths[i] characters of aboutText, so the
            // widths must sum to no more than its length.
            g.drawSubstring(this.aboutText, substringStart, this.lineLengths[i], 5, y, 20);
            y += 13;
            substringStart += this.lineLengths[i];
        }
        this.drawRightSoftKey(g, "返回", 16777215);
    }

    public void fillBackground(final Graphics g, final int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws the current state's screen; a state without a case gets only the font change. Mission
     * select, briefing and mission end also advance their counters here, so their timing follows
     * paint calls, not update.
     */
    public void paint(final Graphics g) {
        g.setFont(GameCanvas2.smallFont);
        switch (this.state) {
            case 0: {
                // currentImage is entry 13, loaded when the title was entered.
                g.drawImage(this.currentImage, 0, 0, 20);
                int flashY = 82;
                if (this.frameCounter < 4) {
                    g.setColor(16777215);
                    g.drawString("按任意键开始", 64, flashY, 17);
                }
                g.setColor(16777215);
                g.drawString("乐玩网", 64, 114, 33);
                g.drawString("www.gameportal.example", 64, 127, 33);
                break;
            }
            case 1: {
                g.drawImage(this.currentImage, 0, 0, 20);
                this.drawMainMenu(g);
                break;
            }
            case 2: {
                g.setColor(2228224);
                g.fillRect(0, 0, 128, 128);
                g.setColor(16720435);
                g.drawRect(1, 21, 125, 20);
                g.setColor(16720435);
                g.drawRect(1, 61, 125, 40);
                g.setColor(16777215);
                g.drawString("选  择  任  务", 64, 23, 17);
                g.drawString(new StringBuffer().append("任务\t< ").append(this.cursor).append(" >").toString(), 64, 80, 17);
                // Blink counter kept in paint: the red arrows overdraw the white ones on 4 of
                // every 8 paints.
                ++this.frameCounter;
                this.frameCounter &= 0x7;
                if (this.frameCounter > 3) {
                    g.setColor(16711680);
                    g.drawString("\t\t\t<    >", 64, 80, 17);
                }
                this.drawLeftSoftKey(g, "开始", 16777215);
                this.drawRightSoftKey(g, "主菜单", 16777215);
                break;
            }
            case 3: {
                this.drawAbout(g);
                break;
            }
            case 4: {
                this.drawHelp(g);
                break;
            }
            case 16: {
                this.level.paint(g);
                break;
            }
            case 17: {
                this.drawCodeEntry(g);
                break;
            }
            case 18: {
                this.drawMissionEnd(g);
                break;
            }
            case 20: {
                this.drawPauseMenu(g);
                break;
            }
            case 6: {
                // The hint repaints only the bottom 30 pixels.
                g.setColor(2228224);
                g.fillRect(0, 98, 128, 30);
                g.setColor(16720435);
                g.drawRect(0, 97, 127, 30);
                g.setColor(16777215);
                g.drawString(this.hintTitle, 64, 100, 17);
                this.drawLeftSoftKey(g, this.hintLeftLabel, 16777215);
                this.drawRightSoftKey(g, this.hintRightLabel, 16777215);
                break;
            }
            case 60: {
                this.fillBackground(g, 16777215);
                g.drawImage(this.logoImage, 5, 5, 20);
                break;
            }
            case 61: {
                this.fillBackground(g, 16777215);
                g.drawImage(this.logoImage, 5, 5, 20);
                if (this.phase == 0) {
                    // Phase 0 moves the image 26 pixels per frame from just off the left edge,
                    // anchored bottom-left on the bottom edge. At frameCounter 5 its left edge is
                    // 5*26 - width = 130 - width, exactly where phase 1 starts, so there is no
                    // jump; phase 1 then moves it left one pixel per frame, and state 62 holds it
                    // at 130 - width - 5.
                    g.drawImage(this.slideImage, this.frameCounter * 26 - this.slideImage.getWidth(), 128, 36);
                    break;
                }
                g.drawImage(this.slideImage, 130 - this.slideImage.getWidth() - this.frameCounter, 128, 36);
                break;
            }
            case 62: {
                this.fillBackground(g, 16777215);
                g.drawImage(this.logoImage, 5, 5, 20);
                g.drawImage(this.slideImage, 130 - this.slideImage.getWidth() - 5, 128, 36);
                break;
            }
        }
    }

    /**
     * Soft-key labels sit in the bottom strip from y 114; this one is anchored top-left at x 6.
     */
    public void drawLeftSoftKey(final Graphics g, final String label, final int color) {
        g.setColor(color);
        g.drawString(label, 6, 114, 20);
    }

    /**
     * Anchored top-right, so the label ends at x 122 whatever its width.
     */
    public void drawRightSoftKey(final Graphics g, final String label, final int color) {
        g.setColor(color);
        g.drawString(label, 122, 114, 24);
    }

    private void drawPauseMenu(final Graphics g) {
        // pauseMenuText holds four 4-character cells, and the cursor picks one. When muted, cell 3
        // is shown in place of cell 1.
        int substringStart = this.cursor << 2;
        if (this.cursor == 1 && SoundEffect.volume == 0) {
            substringStart = 12;
        }
        int flashY = 114;
        g.fillRect(0, 112, 128, 16);
        g.setColor(16777215);
        g.drawSubstring(this.pauseMenuText, substringStart, 4, 64, flashY, 17);
        ++flashY;
        g.setColor(16777215);
        // Each arrow is drawn twice, two pixels apart, to thicken it.
        g.drawString("<", 2, flashY, 20);
        g.drawString("<", 4, flashY, 20);
        g.drawString(">", 125, flashY, 24);
        g.drawString(">", 123, flashY, 24);
    }

    private void drawMainMenu(final Graphics g) {
        int flashY = 82;
        g.setColor(16777215);
        // menuText is five 8-character cells, one per main-menu entry, matching the cases in
        // handleMenuKeys.
        g.drawSubstring(this.menuText, this.cursor * this.cellWidth, this.cellWidth, 64, flashY, 17);
        ++flashY;
        g.setColor(16777215);
        g.drawString("<", 2, flashY, 20);
        g.drawString("<", 4, flashY, 20);
        g.drawString(">", 125, flashY, 24);
        g.drawString(">", 123, flashY, 24);
    }

    private void drawHelp(final Graphics g) {
        g.setColor(2228224);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16720435);
        g.drawRect(1, 1, 128 - 3, 128 - 3);
        g.setColor(16777215);
        if (this.page > 0) {
            g.drawString("<", 2, 64, 36);
            g.drawString("<", 4, 64, 36);
        }
        if (this.page < this.pageCount - 1) {
            g.drawString(">", 125, 64, 40);
            g.drawString(">", 123, 64, 40);
        }
        int y = 7;
        int lineIndex = this.page * this.linesPerPage;
        for (int i = 0; i < this.linesPerPage && lineIndex < this.lineCount; ++i, ++lineIndex) {
            g.drawString(this.helpText.getString(lineIndex), 10, y, 20);
            y += 13;
        }
        g.drawString(new StringBuffer().append("- ").append(this.page + 1).append("/").append(this.pageCount).append(" -").toString(), 64, 114, 17);
        this.drawRightSoftKey(g, "返回", 16777215);
    }

    /**
     * Moves one page at a time and clamps instead of wrapping; -7 returns to the main menu.
     */
    private void handleHelpPaging(final int key) {
        switch (key) {
            case -7: {
                this.setNextState(1);
                break;
            }
            case -3:
            case 52: {
                --this.page;
                if (this.page < 0) {
                    this.page = 0;
                    break;
                }
                break;
            }
            case -4:
            case 54: {
                ++this.page;
                if (this.page >= this.pageCount) {
                    this.page = this.pageCount - 1;
                    break;
                }
                break;
            }
        }
    }

    private void drawCodeEntry(final Graphics g) {
        g.drawImage(this.currentImage, 0, 0, 20);
        final int count = (int)(this.sectionLengths >> (this.stage << 2) & 0xFL);
        int startIndex = 1;
        for (int i = 0; i < this.stage; ++i) {
            startIndex += (int)(this.sectionLengths >> (i << 2) & 0xFL);
        }
        // The panel is drawn at the old frameCounter, then frameCounter moves up 14 pixels until
        // the panel just fits above the soft-key strip, at 128 - count*14 - 16. For 3 lines it is
        // drawn at 112, 98, 84 and then stays at 70.
        final int flashY = this.frameCounter;
        this.frameCounter -= 14;
        if (this.frameCounter < 128 - count * 14 - 16) {
            this.frameCounter = 128 - count * 14 - 16;
        }
        g.setColor(2228224);
        g.fillRect(0, flashY - 2, 128, 128 - flashY);
        g.setColor(16720435);
        g.drawRect(0, flashY - 3, 127, 128 - flashY);
        g.setColor(16777215);
        int y = flashY;
        for (int j = 0; j < count; ++j) {
            g.drawString(this.taskDescription.getString(startIndex + j), 4, y, 20);
            y += 14;
        }
        // Clearing the soft-key strip hides panel lines that are still below y 112 while it
        // slides.
        g.setColor(2228224);
        g.fillRect(0, 112, 128, 16);
        // Maps other than 1 step through sectionCount stages. Map 1 uses fixed stages: 0 to 4 are
        // text, 5 takes the code, and 6, 7 and 8 follow a correct code, a wrong code and giving
        // up.
        if (this.level.mapNumber != 1) {
            if (this.stage < this.sectionCount - 1) {
                this.drawLeftSoftKey(g, "继续", 16777215);
                this.drawRightSoftKey(g, "跳过", 16777215);
            }
            else {
                this.drawLeftSoftKey(g, "开始", 16777215);
            }
            return;
        }
        switch (this.stage) {
            case 6: {
                this.drawLeftSoftKey(g, "开始", 16777215);
                break;
            }
            case 8: {
                this.drawLeftSoftKey(g, "开始", 16777215);
                break;
            }
            case 7: {
                this.drawLeftSoftKey(g, "重输", 16777215);
                this.drawRightSoftKey(g, "放弃", 16777215);
                break;
            }
            case 5: {
                g.setColor(16776960);
                // phase blinks the digit cursor, drawn on 4 of every 8 paints and moved six pixels
                // right per digit typed.
                ++this.phase;
                this.phase &= 0x7;
                if (this.phase < 4) {
                    g.drawLine(64 + 6 * this.digitCount, 110, 64 + 6 * this.digitCount + 6, 110);
                }
                if (this.digitCount > 0) {
                    // Adding 2^32 makes the hex string always nine characters, with the code
                    // zero-padded in the last eight, so starting at 9 - digitCount gives exactly
                    // the typed digits: code 0x12 with 2 digits gives "100000012", and characters
                    // 7 and 8 are "12".
                    g.drawSubstring(Long.toString(this.enteredCode + 4294967296L, 16), 9 - this.digitCount, this.digitCount, 64, 100, 20);
                    this.drawRightSoftKey(g, "退格", 16777215);
                }
                else {
                    this.drawRightSoftKey(g, "不输", 16777215);
                }
                this.drawLeftSoftKey(g, "确认", 16777215);
                break;
            }
            default: {
                this.drawLeftSoftKey(g, "继续", 16777215);
                break;
            }
        }
    }

    /**
     * Every stage change restarts the panel slide from y 112.
     */
    private void setStage(final int n) {
        this.stage = n;
        this.frameCounter = 112;
    }

    private void handleCodeKey(final int n) {
        // For maps other than 1, -6 steps through the stages and starts play after the last, and
        // -7 skips straight to play.
        if (this.level.mapNumber != 1) {
            switch (n) {
                case -7: {
                    this.setNextState(16);
                    break;
                }
                case -6: {
                    if (this.stage < this.sectionCount - 1) {
                        this.setStage(this.stage + 1);
                        break;
                    }
                    this.setNextState(16);
                    break;
                }
            }
            return;
        }
        switch (n) {
            default: {
                // Digit keys 48 to 57 (the characters '0' to '9') are taken only at the code
                // stage, up to 7 digits. Each digit fills four bits, so the digits read as hex:
                // typing 1 then 2 gives 0x12, which is 18. Seven digits use 28 bits, so the value
                // stays positive.
                if (this.stage == this.codeStep && n >= 48 && n <= 57 && this.digitCount < 7) {
                    this.enteredCode <<= 4;
                    this.enteredCode |= n - 48;
                    ++this.digitCount;
                }
                break;
            }
            case -6: {
                switch (this.stage) {
                    case 8: {
                        this.setNextState(16);
                        break;
                    }
                    case 6: {
                        this.setNextState(16);
                        break;
                    }
                    case 5: {
                        // The typed value sets the map's fog: a match turns MapView.fogEnabled off
                        // and redraws the map, and any other value turns it on and offers a retry.
                        if (this.enteredCode == this.correctCode) {
                            MapView.fogEnabled = false;
                            this.level.level.redrawAll();
                            this.setStage(this.startStep);
                            this.loadImage(14);
                            break;
                        }
                        MapView.fogEnabled = true;
                        this.setStage(this.retryStep);
                        break;
                    }
                    // A retry clears the digits and returns to the code stage.
                    case 7: {
                        this.setStage(this.codeStep);
                        this.enteredCode = 0;
                        this.digitCount = 0;
                        break;
                    }
                    default: {
                        this.setStage(this.stage + 1);
                        break;
                    }
                }
                break;
            }
            case -7: {
                // -7 leaves stages 0 to 4 of map 1 alone, so they cannot be skipped; at the code
                // stage it erases the newest digit, or gives up when none are typed.
                switch (this.stage) {
                    case 8: {
                        this.setNextState(16);
                        break;
                    }
                    case 6: {
                        this.setNextState(16);
                        break;
                    }
                    case 7: {
                        this.setStage(this.giveUpStep);
                        break;
                    }
                    case 5: {
                        if (this.digitCount > 0) {
                            --this.digitCount;
                            this.enteredCode >>= 4;
                            break;
                        }
                        this.setStage(this.giveUpStep);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Mission-end screen, driven from paint. Phase 0 shows the banner for 21 paints and then
     * chooses: after map 3 it loads the closing text from /map entry 12 and shows phase 2;
     * otherwise it raises the saved mission count if needed, loads the next level and shows phase
     * 1, where handleKey can open that level's briefing.
     */
    private void drawMissionEnd(final Graphics g) {
        g.setColor(2228224);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16720435);
        g.drawRect(1, 1, 128 - 3, 128 - 3);
        g.setColor(16777215);
        ++this.frameCounter;
        switch (this.phase) {
            case 0: {
                g.drawString("任  务  完  成", 64, 44, 17);
                if (this.frameCounter > 20) {
                    this.frameCounter = 0;
                    if (this.level.mapNumber == 3) {
                        this.phase = 2;
                        this.seekResource("/map", 12);
                        this.taskDescription = null;
                        // StringTable reads from the seeked stream, which is then closed and
                        // cleared.
                        this.taskDescription = new StringTable(GameCanvas2.resourceStream);
                        closeStream(GameCanvas2.resourceStream);
                        GameCanvas2.resourceStream = null;
                        break;
                    }
                    this.phase = 1;
                    // The count is only raised: replaying map 1 with 3 saved leaves it at 3, since
                    // 3 < 2 is false.
                    if (this.saveData.getByte(268500992) < this.level.mapNumber + 1) {
                        this.saveData.setByte((byte)(this.level.mapNumber + 1), 268500992);
                        this.saveData.save();
                    }
                    this.level.loadLevel(this.level.mapNumber + 1);
                    break;
                }
                break;
            }
            case 1: {
                g.drawString(new StringBuffer().append("任务 （ ").append(this.level.mapNumber).append(" ）").toString(), 64, 30, 17);
                g.drawString("以后你将可以", 64, 60, 17);
                g.drawString("直接选择该关", 64, 73, 17);
                this.drawLeftSoftKey(g, "开始", 16777215);
                this.drawRightSoftKey(g, "主菜单", 16777215);
                break;
            }
            case 2: {
                int flashY = 6;
                // Unlike the briefing, every line from index 0 is drawn, 14 pixels apart.
                for (int i = 0; i < this.taskDescription.count; ++i) {
                    g.drawString(this.taskDescription.getString(i), 64, flashY, 17);
                    flashY += 14;
                }
                this.drawRightSoftKey(g, "结束", 16777215);
                break;
            }
        }
    }

    /**
     * Stores the texts and action for the hint box and queues state 6, which shows when enterState
     * runs.
     */
    public void showHint(final String title, final String leftLabel, final String rightLabel, final int action) {
        this.hintTitle = title;
        this.hintLeftLabel = leftLabel;
        this.hintRightLabel = rightLabel;
        this.hintAction = action;
        this.setNextState(6);
    }

    /**
     * Action 1, the sell hint, also sells the selected building before play resumes. Any other
     * action value leaves the hint up.
     */
    private void confirmHint() {
        switch (this.hintAction) {
            case 1: {
                this.level.selector.confirm();
                this.setNextState(16);
                break;
            }
            case 2: {
                this.setNextState(16);
                break;
            }
        }
    }

    /**
     * Both handled actions just resume play on cancel, so action 1 sells nothing here.
     */
    private void cancelHint() {
        switch (this.hintAction) {
            case 1: {
                this.setNextState(16);
                break;
            }
            case 2: {
                this.setNextState(16);
                break;
            }
        }
    }

    static {
        // Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
        GameCanvas2.smallFont = Font.getFont(0, 0, 8);
    }
}
