/*
 * Drives a full-screen MIDP game canvas. One thread runs a fixed-rate loop that does the current
 * state's work, repaints synchronously, applies requested transitions and then handles the latest
 * key. The integer state chooses what paint draws and how handleKey reacts: splash, the title menu
 * with its sub-screens, level select, play, an in-game submenu, a hidden pause, and several result
 * screens. subState, cursor and stateTicks hold the position inside a state. During play, held
 * keys are passed to the GameScreen as tool slots, and the world's flags are turned into changes
 * of music, saved progress and state. Progress is kept as big-endian ints in an RMS record store,
 * images are cut from two packed resources, and one MIDI Player is built, started, stopped and
 * closed around state changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set at the start of each loop pass. frameElapsedMillis is measured from it, so the sleep at
     * the end of the pass only fills the time the pass did not use.
     */
    long    frameStartMillis;
    long    frameElapsedMillis = 0L;
    /**
     * Used to leave the game, both from the title's last entry and when the run loop ends while
     * gameThread is still set.
     */
    GameMIDlet midlet;
    /**
     * Built by createWorld on a load request and cleared by returnToMenu. The play, submenu,
     * hidden and curtain states, and the level-select key handler, all read it without a null
     * check, so it must exist while they are active.
     */
    GameScreen world;
    /**
     * Set at the top of each paint call. drawTitleScreen, drawCurtain and drawStoryText draw
     * through this field, so they only work while paint is running. createWorld passes the value
     * held at that moment to the GameScreen.
     */
    Graphics graphics;
    Curtain curtain;
    /**
     * The layout is fixed at 176 by 208 pixels. Many coordinates below are derived from these
     * sizes, such as 88 and 104 for the centre and 174 and 204 for the soft-key corners.
     */
    final public int screenWidth = 176;
    final public int screenHeight = 208;
    /**
     * Target length of one loop pass. It is 100 ms in the menus and 60 ms in play, and run sleeps
     * only for the part of it that the pass did not use.
     */
    private int frameDelayMillis;
    /**
     * Splash images. They are loaded on the first splash paint and dropped when the splash ends.
     */
    private Image splashLit;
    private Image splashDim;
    /**
     * Four title images. Indices 0 to 2 form the animated frame set, and index 3 is drawn in fixed
     * places.
     */
    private Image[] wheelFrames;
    private Image logoImage;
    private Image[] bannerImages;
    private Image panelImage;
    private Image menuImage;
    private Image backIcon;
    private Image menuIcon;
    private Image topBanner;
    private Image okIcon;
    private Thread gameThread;
    /**
     * Screen mode. 0 splash, 2 level select, 3 play, 4 and 9 screens that return to the menu on
     * select, 5 scrolling story, 6 main menu, 7 in-game submenu, 8 hidden during play, 11 respawn
     * curtain. paint, run and handleKey have no case for state 8, so nothing advances there until
     * showNotify.
     */
    private int state;
    /**
     * Only meaningful in state 6: 0 title, 1 music on/off setting, 2 three help pages, 3 a
     * one-page text screen that is left with keyBack.
     */
    private int subState;
    /**
     * In state 0 it counts splash paints. In state 6 it only marks whether the title images are
     * loaded: 0 makes the next paint load them.
     */
    public int stateTicks;
    /**
     * 1 makes drawTitleScreen count animPhase up and 0 makes it count down. The value flips at the
     * ends of the 0 to 19 range.
     */
    private byte animDirection;
    /**
     * Set after paint catches an exception. The run loop checks it on every pass and stops when it
     * is set.
     */
    private boolean crashed;
    /**
     * Raised by the keyPressed callback and cleared on release or when handleKey consumes the key.
     * run calls handleKey only while it is set, and in play mapKeyToSlot reads it every pass.
     */
    public boolean keyPressed;
    /**
     * Raw code from the last press. handleKey rewrites a negative value as its positive in place,
     * so later readers during play see the positive form.
     */
    private int lastKey;
    /**
     * Help page index, kept between 0 and 2 by the up and down keys.
     */
    private byte helpPage;
    /**
     * Where the music setting returns on select: 0 back to the title, 1 back to the in-game
     * submenu.
     */
    private byte returnTarget;
    /**
     * Where help returns on keyBack: 0 back to the title, 1 back to the in-game submenu.
     */
    private byte returnMode;
    /**
     * Number of loop passes left before state 6 accepts another key. run lowers it by one on each
     * pass.
     */
    private int keyCooldown;
    /**
     * Read by startMusicIfOn to decide whether a built player is started. The music screen also
     * reads it to underline the current choice.
     */
    private boolean musicOn;
    /**
     * Selection index whose meaning depends on the state: 0 to 5 for the title entries, 5 or 6 for
     * on/off in the music setting, 7 to 10 for the submenu rows, and a level index in level
     * select.
     */
    private byte cursor;
    private final byte cursorSlot0;
    private final byte cursorSlot1;
    private final byte cursorSlot2;
    private final byte cursorSlot3;
    private final byte cursorSlot4;
    private final byte cursorSlot5;
    private final byte cursorSlot6;
    private final byte cursorSlot7;
    private final byte cursorSlot8;
    private final byte cursorSlot9;
    private final byte cursorSlot10;
    /**
     * Distance of the upper curtain line from the top of the screen. checkWorldFlags starts it at
     * 104, and drawCurtain lowers it to 54.
     */
    private byte curtainY;
    private final byte subCursorSlot0;
    private final byte subCursorSlot1;
    private final byte subCursorSlot2;
    private final byte subCursorSlot3;
    private final byte subCursorSlot4;
    private final byte subCursorSlot5;
    private final byte subCursorSlot6;
    private final byte subCursorSlot7;
    private final byte subCursorSlot8;
    private final byte subCursorSlot9;
    private final byte subCursorSlot10;
    private final byte itemSlot7;
    private final byte itemSlot8;
    private final byte itemSlot9;
    private final byte itemSlot10;
    Graphics backBuffer;
    /**
     * Set by the title's select key for entries 0 and 1. run handles it after that pass's repaint,
     * so the loading text gets drawn first.
     */
    boolean loadRequested;
    /**
     * Set when a level is chosen or when the title starts world 0. run switches to play music and
     * the 60 ms rate when it sees the flag.
     */
    boolean gameStartRequested;
    Font font;
    /**
     * Both fields open the same record store, named mission. openSaveStore and saveLevel treat
     * record 1 as a single byte, while the progress methods treat records 1 to 3 as 4-byte ints.
     */
    private RecordStore missionStore;
    private RecordStore progressStore;
    /**
     * Entry 0 is the highest unlocked world index, and level select lets the cursor reach 0
     * through that value. Only entry 0 is consulted by the logic in this class.
     */
    int[] levelProgress;
    private final int defaultSlot;
    /**
     * Y position of the first story line. run moves it up during state 5.
     */
    private int scrollY;
    private String[] storyLines;
    private String[] menuLabels;
    /**
     * Counts passes in state 6 and wraps at 1,000,000. The title banner blink is taken from it
     * modulo 3.
     */
    private int frameTick;
    /**
     * Title animation phase. It bounces between 0 and 19, and ranges within it select the wheel
     * frame.
     */
    private byte animPhase;
    /**
     * Holds the player's landed flag across a respawn, while world.oneal_ is null during the
     * curtain.
     */
    private boolean resumeFlag;
    /**
     * Held in fields so the catch in fetchNotice can still close whatever was opened before a
     * failure.
     */
    HttpConnection netConnection;
    InputStream netInput;
    OutputStream netOutput;
    EncodedTextReader netReader;
    private String pendingText;
    /**
     * Compared with lastKey after it has been made positive. For example, a device that reports
     * -22 matches keySelectA.
     */
    final int keySelectA;
    final int keyBack;
    final int keyNone;
    final int keySelectB;
    final int keyUp;
    final int keyFire;
    final int keyRight;
    final int keyLeft;
    /**
     * The single current music player, or null. playTrack replaces it, and closeMusic releases it
     * and clears the field.
     */
    Player player;
    /**
     * When set during play, run puts the player controller back to state 0, clears the selected
     * tool, and then lowers the flag.
     */
    boolean resetPending;

    /**
     * Only sets starting values and full-screen mode. Images, the save store and the world are
     * created later: by paint in the splash and menu states, and by run on a load request.
     */
    public GameCanvas(GameMIDlet midlet)
    {
        frameStartMillis = 0L;
        // Menus run at 100 ms per pass until play switches to 60 ms.
        frameDelayMillis = 100;
        stateTicks = 0;
        animDirection = 1;
        crashed = false;
        helpPage = 0;
        keyCooldown = 0;
        musicOn = true;
        cursorSlot0 = 0;
        cursorSlot1 = 1;
        cursorSlot2 = 2;
        cursorSlot3 = 3;
        cursorSlot4 = 4;
        cursorSlot5 = 5;
        cursorSlot6 = 6;
        cursorSlot7 = 7;
        cursorSlot8 = 8;
        cursorSlot9 = 9;
        cursorSlot10 = 11;
        curtainY = 0;
        subCursorSlot0 = 0;
        subCursorSlot1 = 1;
        subCursorSlot2 = 2;
        subCursorSlot3 = 3;
        subCursorSlot4 = 0;
        subCursorSlot5 = 1;
        subCursorSlot6 = 2;
        subCursorSlot7 = 3;
        subCursorSlot8 = 4;
        subCursorSlot9 = 5;
        subCursorSlot10 = 6;
        itemSlot7 = 7;
        itemSlot8 = 8;
        itemSlot9 = 9;
        itemSlot10 = 10;
        loadRequested = false;
        gameStartRequested = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Three ints that saveProgress stores as records 1 to 3. All zeros means only the first
        // world is unlocked.
        levelProgress = new int[] { 0, 0, 0 };
        defaultSlot = 1;
        // Ten lines that drawStoryText stacks 16 pixels apart during state 5.
        storyLines = new String[] { "\u7ecf\u5386\u4e86\u8270\u82e6\u5353\u7edd\u7684", "\u6597\u4e89,\u5728\u7ffb\u5c71\u8d8a\u5cad\u4e4b", "\u540e,\u5409\u513f\u51c6\u65f6\u8fbe\u5230\u957f", "\u5b98\u89c4\u5b9a\u7684\u5730\u70b9,\u4f46\u662f", "\u5979\u53c8\u7acb\u5373\u63a5\u5230\u4e86\u65b0", "\u7684\u4efb\u52a1.\u5409\u513f\u5306\u5306\u8d76", "\u5f80\u6cb3\u8c37,\u90a3\u91cc\u53c8\u6709\u4ec0", "\u4e48\u6837\u7684\u60ca\u9669\u7b49\u7740\u6211", "\u4eec\u7f8e\u4e3d\u7684\u7279\u8b66\u5462.....", ".........." };
        // Six labels indexed by the title cursor 0 to 5. handleKey loads the world for 0 and 1,
        // opens the music setting for 2, help for 3, the one-page screen for 4, and exits for 5.
        menuLabels = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u5173\u5361\u9009\u62e9", "\u97f3\u6548\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        frameTick = 0;
        animPhase = 0;
        resumeFlag = false;
        keySelectA = 22;
        keyBack = 21;
        keyNone = -10;
        keySelectB = 20;
        keyUp = 2;
        keyFire = 5;
        keyRight = 6;
        keyLeft = 1;
        this.midlet = midlet;
        // Full-screen mode gives the canvas the whole display, which the fixed 176 by 208 layout
        // relies on.
        this.setFullScreenMode(true);
    }

    /**
     * Runs once, when the splash ends, so the mission store holds record 1 before any progress is
     * read or written.
     */
    private final void setupSave()
    {
        openSaveStore();
    }

    /**
     * Clears the old reference before building the new world, so at most one world is reachable
     * from this field. The new world receives the Graphics from the most recent paint.
     */
    private void createWorld()
    {
        this.world = null;
        this.world = new GameScreen(this.screenWidth, this.screenHeight, this.graphics);
    }

    /**
     * Each call creates a new loop thread. Because run keeps looping only while gameThread is
     * non-null, stopThread ends it by clearing the field.
     */
    public final void startThread()
    {
        (this.gameThread = new Thread(this)).start();
    }

    /**
     * The loop ends on its next check. run then finds gameThread null and does not call exitGame
     * itself.
     */
    public final void stopThread()
    {
        this.gameThread = null;
        System.gc();
    }

    /**
     * Draws the current state. Several states also load images or move animation fields here, so
     * run's repaint and serviceRepaints pair on each pass is what advances them.
     */
    protected final void paint(Graphics graphics)
    {
        // Stored so the drawing helpers called below can draw through the field.
        this.graphics = graphics;
        try
        {
            switch (this.state)
            {
                case 0:
                {
                    // The splash lasts 20 paints. At 100 ms per pass that is about one second for
                    // each of the two images.
                    if (this.stateTicks < 20)
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        // Both splash images come from resource 0 and are loaded together on the
                        // first splash paint.
                        if (this.splashLit == null)
                        {
                            this.splashLit = this.loadImage(0, (short)8);
                            this.splashDim = this.loadImage(0, (short)7);
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        // Ticks 0 to 9 show splashDim, and ticks 10 to 19 show splashLit, centred
                        // at 88,104.
                        if (this.stateTicks < 10)
                        {
                            graphics.drawImage(this.splashDim, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        else
                        {
                            graphics.drawImage(this.splashLit, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        ++this.stateTicks;
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        return;
                    }
                    // On the 21st paint the save store is prepared and the splash images are
                    // dropped. stateTicks goes back to 0 so state 6 loads its images on its first
                    // paint.
                    this.setupSave();
                    this.splashLit = null;
                    this.splashDim = null;
                    this.stateTicks = 0;
                    this.state = 6;
                    return;
                }
                case 2:
                {
                    // While a chosen level waits for run to start it, a loading screen replaces
                    // the grid for one pass.
                    if (this.gameStartRequested)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        graphics.setColor(16777215);
                        graphics.setFont(this.font);
                        graphics.drawString("\u8f7d\u5165\u4e2d\u2026\u2026", 88, 80, Graphics.HCENTER | Graphics.TOP);
                        return;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.drawString(" case GAME_START: case GAME_START:", 32, 34 + (this.cursor - 11) * 19, Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(16777215);
                    // Frame around the level grid.
                    graphics.drawRect(13, 15, 148, 176);
                    graphics.setColor(11007);
                    // Levels are laid out in two columns: even indices left, odd indices right
                    if (this.cursor % 2 == 0)
                    {
                        graphics.drawRect(17, 22 + 35 * (this.cursor / 2), 43, 20);
                    }
                    else
                    {
                        graphics.drawRect(111, 22 + 35 * ((this.cursor - 1) / 2), 42, 18);
                    }
                    graphics.setColor(16385285);
                    graphics.setFont(this.font);
                    graphics.drawString("\u7b2c1\u5173", 22, 23, Graphics.LEFT | Graphics.TOP);
                    // Draws the unlocked labels 2 to levelProgress[0]+1, where label b goes in
                    // column b%2. Example: b = 3 is odd, so it is right-aligned at x 154 and y 23
                    // + 35*2/2 = 58, the same row as b = 2.
                    byte b = 1;
                    while (b <= this.levelProgress[0])
                    {
                        System.out.println("asdfasdfasdf" + b);
                        if (b % 2 == 0)
                        {
                            graphics.drawString("\u7b2c" + (b + 1) + "\u5173", 22, 23 + 35 * b / 2, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            System.out.println("asd");
                            graphics.drawString("\u7b2c" + (b + 1) + "\u5173", 154, 23 + 35 * (b - 1) / 2, Graphics.RIGHT | Graphics.TOP);
                        }
                        ++b;
                    }
                    // Labels after the unlocked ones, up to the fourth, are drawn in a second
                    // colour. With levelProgress[0] = 1, this loop runs for b = 2 and 3.
                    graphics.setColor(7827284);
                    graphics.setFont(this.font);
                    b = (byte)(this.levelProgress[0] + 1);
                    while (b < 4)
                    {
                        if (b % 2 == 0)
                        {
                            graphics.drawString("\u7b2c" + (b + 1) + "\u5173", 22, 23 + 35 * b / 2, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            graphics.drawString("\u7b2c" + (b + 1) + "\u5173", 154, 23 + 35 * (b - 1) / 2, Graphics.RIGHT | Graphics.TOP);
                        }
                        ++b;
                    }
                    // backIcon sits at the bottom right and menuIcon at the bottom left, as
                    // soft-key hints.
                    graphics.drawImage(this.backIcon, 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(this.menuIcon, 2, 204, Graphics.LEFT | Graphics.BOTTOM);
                    return;
                }
                case 3:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.world.paint();
                    return;
                }
                case 4:
                {
                    // Play frees the icons, so they are reloaded when this screen is reached from
                    // play.
                    if (this.backIcon == null)
                    {
                        this.loadMenuImages();
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(65535);
                    graphics.setFont(this.font);
                    graphics.drawString("\u5931\u8d25\uff01", 88, 40, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("\u518d\u91cd\u65b0\u6765\u8fc7", 88, 60, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawImage(this.backIcon, 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.setColor(16777215);
                    return;
                }
                case 5:
                {
                    // run moves scrollY, so this state only redraws the text at the current
                    // offset.
                    this.drawStoryText(this.storyLines);
                    return;
                }
                case 6:
                {
                    // A stateTicks of 0 means the title images are not loaded. They are loaded
                    // once and the counter is set to 1 so later paints skip this block. Paths into
                    // the sub-screens from the submenu set stateTicks to 1, and each sub-screen
                    // then loads only the icons it needs.
                    if (this.stateTicks == 0)
                    {
                        this.wheelFrames = new Image[4];
                        // Resource 0 entries 3, 1, 4 and 2 become wheelFrames[0] to [3] in that
                        // order.
                        final byte[] array = { 3, 1, 4, 2 };
                        for (byte b2 = 0; b2 < array.length; ++b2)
                        {
                            this.wheelFrames[b2] = this.loadImage(0, (short)array[b2]);
                        }
                        this.logoImage = this.loadImage(0, (short)0);
                        this.bannerImages = new Image[2];
                        this.bannerImages[0] = this.loadImage(0, (short)6);
                        this.bannerImages[1] = this.loadImage(0, (short)5);
                        if (this.backIcon == null)
                        {
                            this.loadMenuImages();
                        }
                        // Both are taken from resource 1.
                        this.topBanner = this.loadImage(1, (short)3);
                        this.okIcon = this.loadImage(1, (short)1);
                        ++this.stateTicks;
                    }
                    switch (this.subState)
                    {
                        case 0:
                        {
                            // Shown for the single pass between the select key and run's load
                            // step.
                            if (this.loadRequested)
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                graphics.setColor(16777215);
                                graphics.setFont(this.font);
                                graphics.drawString("\u8f7d\u5165\u4e2d\u2026\u2026", 88, 158, Graphics.HCENTER | Graphics.TOP);
                                System.gc();
                                return;
                            }
                            this.drawTitleScreen();
                            return;
                        }
                        case 1:
                        {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(255, 255, 0);
                            graphics.setFont(this.font);
                            graphics.drawString("\u97f3\u6548\u8bbe\u7f6e", 88, 40, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("\u5f00", 68, 70, Graphics.RIGHT | Graphics.TOP);
                            graphics.drawString("\u5173", 108, 70, Graphics.LEFT | Graphics.TOP);
                            graphics.drawImage(this.backIcon, 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
                            // Cursor 5 underlines the left choice and cursor 6 the right one. The
                            // line is one font height long and sits just below the text at y 72
                            // plus the font height.
                            if (this.cursor == 5)
                            {
                                graphics.drawLine(68 - this.font.getHeight(), 72 + this.font.getHeight(), 68, 72 + this.font.getHeight());
                                return;
                            }
                            if (this.cursor == 6)
                            {
                                graphics.drawLine(108, 72 + this.font.getHeight(), 108 + this.font.getHeight(), 72 + this.font.getHeight());
                                return;
                            }
                            break;
                        }
                        case 2:
                        {
                            // Each image is reloaded only if it is missing, because this screen
                            // can be reached from play, which frees them.
                            if (this.menuIcon == null)
                            {
                                this.loadMenuImages();
                            }
                            if (this.topBanner == null)
                            {
                                this.topBanner = this.loadImage(1, (short)3);
                            }
                            if (this.okIcon == null)
                            {
                                this.okIcon = this.loadImage(1, (short)1);
                            }
                            // Pages 0 to 2 are chosen by helpPage. Page 2 repeats the text of
                            // subState 3.
                            if (this.helpPage == 0)
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                graphics.setColor(65535);
                                graphics.setFont(this.font);
                                graphics.drawString("    \u673a\u8b66\u7684\u7279\u8b66\u5409\u5c14", 25, 20, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString("\u518d\u6b21\u63a5\u5230\u4e86\u957f\u5b98\u6d3e", 25, 40, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString("\u7ed9\u7684\u8270\u5de8\u4efb\u52a1\u4e00\u4e00", 25, 60, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString("\u6f5c\u5165\u654c\u4eba\u8425\u533a\u627e\u5230", 25, 80, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString("\u6307\u6325\u603b\u90e8\uff0c\u884c\u52a8\u8981\u673a", 25, 100, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString("\u5bc6,\u4fdd\u6301\u8054\u7cfb,\u7b49\u5f85\u547d", 25, 120, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString("\u4ee4!", 25, 140, Graphics.LEFT | Graphics.TOP);
                                graphics.setColor(16777215);
                                graphics.drawImage(this.okIcon, 88, 204, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            else if (this.helpPage == 1)
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                graphics.setColor(65535);
                                graphics.setFont(this.font);
                                graphics.drawString("6/\u5bfc\u822a\u952e\u53f3-\u53f3", 10, 10, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("2/\u5bfc\u822a\u952e\u4e0a-\u8df3\u8d77", 10, 30, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("8/\u5bfc\u822a\u952e\u4e0b-\u8e72\u4e0b,\u4e0b\u68af\u5b50", 10, 50, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("4/\u5bfc\u822a\u952e\u5de6-\u5de6", 10, 70, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("5-\u653b\u51fb", 10, 95, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("*-\u6362\u6b66\u5668", 10, 115, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("1,3,7,9-\u5feb\u901f\u7784\u51c6", 10, 135, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u96f7\u53ef\u4ee5\u7528\u6765\u70b8\u5730\u96f7,\u4eba\u548c", 10, 155, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7bb1\u5b50\uff01", 10, 175, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(16777215);
                                graphics.drawImage(this.topBanner, 88, 2, Graphics.TOP | Graphics.HCENTER);
                                graphics.drawImage(this.okIcon, 88, 204, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            else if (this.helpPage == 2)
                            {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                                graphics.setColor(65535);
                                graphics.setFont(this.font);
                                graphics.drawString("\u5ba2\u670d\u4fe1\u606f\uff1a", 15, 34, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7535\u8bdd\uff1a", 15, 54, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u90ae\u7bb1\uff1a", 15, 73, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u5236\u4f5c\u4eba\u5458\uff1a", 15, 113, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(16776960);
                                graphics.drawString("000-00000000", 57, 54, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("service@studio.example", 15, 91, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7b56\u5212\uff1a\u5f20\u660e", 15, 134, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7f8e\u5de5\uff1a\u674e\u534e", 15, 156, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7a0b\u5e8f\uff1aSam Chen", 15, 178, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(this.topBanner, 88, 2, Graphics.TOP | Graphics.HCENTER);
                            }
                            // menuIcon is drawn under every help page, including page 2, which has
                            // no okIcon.
                            graphics.drawImage(this.menuIcon, 2, 204, Graphics.LEFT | Graphics.BOTTOM);
                            return;
                        }
                        case 3:
                        {
                            // Only helpPage 0 has content. Entering subState 3 sets helpPage to 0,
                            // and its key handler never changes it.
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setFont(this.font);
                            graphics.setColor(65535);
                            if (this.helpPage == 0)
                            {
                                graphics.drawString("\u5ba2\u670d\u4fe1\u606f\uff1a", 15, 34, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7535\u8bdd\uff1a", 15, 54, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u90ae\u7bb1\uff1a", 15, 73, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u5236\u4f5c\u4eba\u5458\uff1a", 15, 113, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(16776960);
                                graphics.drawString("000-00000000", 57, 54, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("service@studio.example", 15, 91, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7b56\u5212\uff1a\u5f20\u660e", 15, 134, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7f8e\u5de5\uff1a\u674e\u534e", 15, 156, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString("\u7a0b\u5e8f\uff1aSam Chen", 15, 178, Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(this.menuIcon, 2, 204, Graphics.LEFT | Graphics.BOTTOM);
                            }
                            return;
                        }
                    }
                    return;
                }
                case 7:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(5915681);
                    // Rows are laid out top to bottom as cursor 7, 9, 10, 8 at y 52, 72, 92 and
                    // 112, matching the up and down order in handleKey.
                    switch (this.cursor)
                    {
                        case 7:
                        {
                            graphics.fillRect(58, 52, 74, 18);
                            break;
                        }
                        case 8:
                        {
                            graphics.fillRect(58, 112, 74, 18);
                            break;
                        }
                        case 9:
                        {
                            graphics.fillRect(58, 72, 74, 18);
                            break;
                        }
                        case 10:
                        {
                            graphics.fillRect(58, 92, 74, 18);
                            break;
                        }
                    }
                    graphics.setColor(15398684);
                    graphics.setFont(this.font);
                    graphics.drawString("\u5b50\u83dc\u5355", 62, 22, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 62, 52, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 62, 72, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 62, 92, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("\u56de\u4e3b\u83dc\u5355", 62, 112, Graphics.LEFT | Graphics.TOP);
                    graphics.drawImage(this.backIcon, 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
                    return;
                }
                case 9:
                {
                    // This screen follows the story, after play has freed the icons, so the back
                    // icon is reloaded here.
                    if (this.backIcon == null)
                    {
                        this.loadMenuImages();
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(65535);
                    graphics.setFont(this.font);
                    graphics.drawString("\u606d\u559c\u901a\u5173", 88, 30, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("\u611f\u8c22\u60a8\u7684\u53c2\u4e0e", 88, 50, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("\u661f\u5149\u6e38\u620f", 88, 70, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("\u8363\u8a89\u51fa\u54c1", 88, 85, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawImage(this.backIcon, 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.setColor(16777215);
                    return;
                }
                case 11:
                {
                    // drawCurtain both draws the lines and moves them, so the curtain opens by one
                    // pixel per paint.
                    this.drawCurtain();
                    return;
                }
            }
            return;
        }
        catch (Exception ex)
        {
            // Any exception while drawing prints its trace and then spins this thread for ten
            // seconds. crashed is set afterwards, so the run loop stops at its next check and
            // calls exitGame.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            ex.printStackTrace();
            final long currentTimeMillis = System.currentTimeMillis();
            while (System.currentTimeMillis() - currentTimeMillis < 10000L)
            {}
            this.crashed = true;
        }
    }

    /**
     * The game loop runs until crashed is set, stopThread is called or an exception escapes. Each
     * pass does the state's work and repaints synchronously, then handles flags and keys, then
     * sleeps away the rest of frameDelayMillis.
     */
    public final void run()
    {
        try
        {
            while (!this.crashed && this.gameThread != null)
            {
                // Taken before the state's work, so the sleep below accounts for the whole pass.
                this.frameStartMillis = System.currentTimeMillis();
                switch (this.state)
                {
                    case 0:
                    {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 1:
                    {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 2:
                    {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 3:
                    {
                        // Play pass order: the held key becomes the selected tool, the world
                        // steps, and its flags are turned into state changes before the frame is
                        // drawn.
                        this.idleTick();
                        this.mapKeyToSlot();
                        this.world.update();
                        this.handleWorldEvents();
                        this.checkWorldFlags();
                        if (this.resetPending)
                        {
                            if (this.world.oneal_ != null)
                            {
                                this.world.oneal_.state = 0;
                                this.world.selectedTool = -1;
                            }
                            this.resetPending = false;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 4:
                    {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 5:
                    {
                        // The story moves up one pixel per pass and stops when scrollY reaches 7.
                        if (this.scrollY >= 8)
                        {
                            --this.scrollY;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 6:
                    {
                        // Wrapping keeps the counter bounded. The blink test uses it modulo 3, so
                        // it jumps at most once at the wrap.
                        if (this.frameTick >= 1000000)
                        {
                            this.frameTick = 0;
                        }
                        ++this.frameTick;
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 7:
                    {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 9:
                    {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 11:
                    {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                }
                // This flag is checked after the repaint, so the frame that set it shows the
                // loading text first. The track is chosen by world.world, so that index must
                // be set before the flag is raised.
                if (this.gameStartRequested)
                {
                    // The menu icons are dropped because play does not draw them, and the pass
                    // length drops to 60 ms. The previous player is closed before the track for
                    // the current world is built and started.
                    System.gc();
                    this.state = 3;
                    this.frameDelayMillis = 60;
                    this.backIcon = null;
                    this.menuIcon = null;
                    this.gameStartRequested = false;
                    this.closeMusic();
                    this.playTrack(this.world.world);
                    this.startMusicIfOn();
                }
                if (this.loadRequested)
                {
                    // The title images are freed before the world is built. Progress is then read
                    // so the level select bounds and the unlock test see the stored values.
                    this.wheelFrames = null;
                    this.menuImage = null;
                    this.bannerImages = null;
                    this.topBanner = null;
                    this.okIcon = null;
                    System.gc();
                    this.createWorld();
                    this.readProgress();
                    System.out.println("rmsValues[0]==" + this.levelProgress[0]);
                    // Cursor 0 starts world 0, stage 0 at once. Because state is already 3, the
                    // next pass updates and draws the world once before gameStartRequested is
                    // handled there and music starts.
                    if (this.cursor == 0)
                    {
                        this.state = 3;
                        this.frameDelayMillis = 60;
                        this.world.world = 0;
                        this.world.stage = 0;
                        this.gameStartRequested = true;
                    }
                    else if (this.cursor == 1)
                    {
                        // Cursor 1 opens the level select with the first level highlighted.
                        this.state = 2;
                        this.cursor = 0;
                        this.stateTicks = 0;
                    }
                    this.scrollY = 196;
                    this.loadRequested = false;
                }
                // Keys are handled after the state's work, so a change of state made by a key
                // takes effect on the next pass.
                if (this.keyPressed)
                {
                    this.handleKey();
                }
                if (this.keyCooldown > 0)
                {
                    --this.keyCooldown;
                }
                System.gc();
                // If the pass took longer than frameDelayMillis, the next pass starts at once.
                // Otherwise the loop sleeps the difference: for example, 100 - 35 = 65 ms.
                if ((this.frameElapsedMillis = System.currentTimeMillis() - this.frameStartMillis) >= this.frameDelayMillis)
                {
                    continue;
                }
                Thread.sleep(this.frameDelayMillis - this.frameElapsedMillis);
            }
        }
        catch (Exception ex)
        {
            // An exception that escapes the loop, an interrupted sleep included, ends it after one
            // last synchronous repaint.
            ex.printStackTrace();
            this.repaint();
            this.serviceRepaints();
        }
        // After stopThread the MIDlet is already being destroyed by whoever stopped the loop.
        if (this.gameThread != null)
        {
            this.midlet.exitGame();
        }
    }

    /**
     * Only the latest code is kept, so a second press before run's next pass replaces the first.
     */
    protected final void keyPressed(final int lastKey)
    {
        this.keyPressed = true;
        this.lastKey = lastKey;
    }

    /**
     * In play, releasing any key ends the held tool: its cooldown is set to 10 and its
     * toolDelayTable entry is cleared before selectedTool goes to -1. Outside play only the flag
     * is cleared, so a press released before run's next pass is never handled.
     */
    protected final void keyReleased(final int keyCode)
    {
        this.keyPressed = false;
        if (this.state == 3)
        {
            if (this.world.selectedTool >= 0)
            {
                this.world.cooldowns[this.world.selectedTool] = 10;
                this.world.toolDelayTable[this.world.selectedTool] = 0;
            }
            this.world.selectedTool = -1;
        }
    }

    /**
     * Dispatches lastKey by state. Most branches clear keyPressed so one press acts once. State 3
     * leaves it set for keys held during play, and state 6 leaves it pending while keyCooldown
     * runs.
     */
    private final void handleKey()
    {
        System.out.println("key==" + this.lastKey);
        // Negative device codes are folded to positive, so for example -1 and 1 reach the same
        // branch below.
        if (this.lastKey < 0)
        {
            this.lastKey = -this.lastKey;
        }
        switch (this.state)
        {
            case 2:
            {
                this.keyPressed = false;
                // The keys 2, 8, 4 and 6 are paired with the codes 1, 6, 2 and 5 as up, down,
                // left and right. The levels form two columns, so vertical moves step the cursor
                // by 2.
                if (this.lastKey == KEY_NUM2 || this.lastKey == 1)
                {
                    if (this.cursor - 2 >= 0)
                    {
                        this.cursor -= 2;
                    }
                    return;
                }
                if (this.lastKey == KEY_NUM8 || this.lastKey == 6)
                {
                    // Moving down stays within unlocked levels. With levelProgress[0] = 2, cursor
                    // 0 may move to 2 because 2 < 3, but cursor 1 may not move to 3.
                    if (this.cursor + 2 < this.levelProgress[0] + 1)
                    {
                        this.cursor += 2;
                    }
                    return;
                }
                if (this.lastKey == KEY_NUM4 || this.lastKey == 2)
                {
                    if (this.cursor - 1 >= 0)
                    {
                        --this.cursor;
                    }
                    return;
                }
                if (this.lastKey == KEY_NUM6 || this.lastKey == 5)
                {
                    // Moving right is capped at the highest unlocked index, levelProgress[0].
                    if (this.cursor < this.levelProgress[0])
                    {
                        ++this.cursor;
                    }
                    return;
                }
                // The highlighted index becomes the world to play. Because run checks
                // gameStartRequested before it handles keys, paint shows the loading text on the
                // next pass, and play starts at the end of that pass.
                if (this.lastKey == this.keySelectA || this.lastKey == this.keySelectB)
                {
                    this.keyPressed = false;
                    this.world.world = this.cursor;
                    this.gameStartRequested = true;
                    return;
                }
                if (this.lastKey == this.keyBack)
                {
                    this.keyPressed = false;
                    this.returnToMenu();
                    return;
                }
                break;
            }
            // In play, only keyBack is consumed. Other keys leave keyPressed set so mapKeyToSlot
            // keeps seeing them until release.
            case 3:
            {
                // keyBack in play loads the icons the submenu needs and stops the music without
                // closing it. The submenu then opens with the resume row selected.
                if (this.lastKey == this.keyBack)
                {
                    this.keyPressed = false;
                    if (this.backIcon == null)
                    {
                        this.loadMenuImages();
                    }
                    this.stopMusic();
                    this.state = 7;
                    this.cursor = 7;
                }
                break;
            }
            case 4:
            {
                this.keyPressed = false;
                if (this.lastKey == this.keySelectA || this.lastKey == this.keySelectB)
                {
                    this.returnToMenu();
                    return;
                }
                break;
            }
            case 5:
            {
                this.keyPressed = false;
                // Only key 5 ends the story and goes to state 9.
                if (this.lastKey == KEY_NUM5)
                {
                    this.state = 9;
                    this.stateTicks = 0;
                    return;
                }
                break;
            }
            case 6:
            {
                // A press that arrives during the cooldown stays pending, with keyPressed still
                // set, and is handled once the count reaches 0. Each handled press starts a new
                // four-pass cooldown.
                if (this.keyCooldown != 0)
                {
                    break;
                }
                this.keyCooldown = 4;
                this.keyPressed = false;
                switch (this.subState)
                {
                    case 0:
                    {
                        this.keyPressed = false;
                        // The title cursor cycles through 0 to 5 and wraps: one group of keys
                        // steps down and goes from 0 to 5, the other steps up and goes from 5 to
                        // 0.
                        if (this.lastKey == KEY_NUM6 || this.lastKey == 5 || this.lastKey == 1)
                        {
                            if (this.cursor == 0)
                            {
                                this.cursor = 5;
                                return;
                            }
                            --this.cursor;
                            return;
                        }
                        if (this.lastKey == KEY_NUM4 || this.lastKey == 2 || this.lastKey == 6)
                        {
                            if (this.cursor == 5)
                            {
                                this.cursor = 0;
                                return;
                            }
                            ++this.cursor;
                            return;
                        }
                        if (this.lastKey == this.keySelectA || this.lastKey == this.keySelectB)
                        {
                            // Entries 0 and 1 both load the world. run then uses the cursor to
                            // choose between starting at once and opening the level select.
                            if (this.cursor <= 1)
                            {
                                this.loadRequested = true;
                                return;
                            }
                            if (this.cursor == 2)
                            {
                                // The music screen opens with the current setting underlined.
                                this.subState = 1;
                                if (this.musicOn)
                                {
                                    this.cursor = 5;
                                }
                                else
                                {
                                    this.cursor = 6;
                                }
                                this.returnTarget = 0;
                                return;
                            }
                            if (this.cursor == 3)
                            {
                                this.subState = 2;
                                this.helpPage = 0;
                                this.returnMode = 0;
                                return;
                            }
                            if (this.cursor == 4)
                            {
                                this.subState = 3;
                                this.helpPage = 0;
                                return;
                            }
                            if (this.cursor == 5)
                            {
                                this.midlet.exitGame();
                            }
                            return;
                        }
                        break;
                    }
                    case 1:
                    {
                        // Left and right both toggle the cursor between 5 and 6, and any other
                        // value is left as it is.
                        if (this.lastKey == KEY_NUM4 || this.lastKey == 2)
                        {
                            if (this.cursor == 5)
                            {
                                this.cursor = 6;
                                return;
                            }
                            if (this.cursor == 6)
                            {
                                this.cursor = 5;
                            }
                            return;
                        }
                        if (this.lastKey == KEY_NUM6 || this.lastKey == 5)
                        {
                            if (this.cursor == 5)
                            {
                                this.cursor = 6;
                                return;
                            }
                            if (this.cursor == 6)
                            {
                                this.cursor = 5;
                            }
                            return;
                        }
                        if (this.lastKey == this.keySelectA || this.lastKey == this.keySelectB)
                        {
                            // Only the flag changes here. It takes effect the next time
                            // startMusicIfOn runs, for example when play resumes.
                            if (this.cursor == 5)
                            {
                                this.musicOn = true;
                            }
                            else if (this.cursor == 6)
                            {
                                this.musicOn = false;
                            }
                            if (this.returnTarget == 0)
                            {
                                this.subState = 0;
                                this.cursor = 0;
                                return;
                            }
                            if (this.returnTarget == 1)
                            {
                                this.state = 7;
                                this.cursor = 7;
                            }
                            return;
                        }
                        break;
                    }
                    case 2:
                    {
                        // Up and down page through 0 to 2 and are clamped at both ends.
                        if (this.lastKey == KEY_NUM2 || this.lastKey == 1)
                        {
                            --this.helpPage;
                            if (this.helpPage < 0)
                            {
                                this.helpPage = 0;
                            }
                            return;
                        }
                        if (this.lastKey == KEY_NUM8 || this.lastKey == 6)
                        {
                            ++this.helpPage;
                            if (this.helpPage > 2)
                            {
                                this.helpPage = 2;
                            }
                            return;
                        }
                        if (this.lastKey != this.keyBack)
                        {
                            break;
                        }
                        // A returnMode of 1 goes back to the submenu without resetting the cursor,
                        // so the help row stays selected.
                        if (this.returnMode == 0)
                        {
                            this.subState = 0;
                            this.cursor = 0;
                            return;
                        }
                        if (this.returnMode == 1)
                        {
                            this.state = 7;
                            return;
                        }
                        break;
                    }
                    case 3:
                    {
                        if (this.lastKey == this.keyBack)
                        {
                            this.subState = 0;
                            this.cursor = 0;
                            return;
                        }
                        break;
                    }
                }
                break;
            }
            case 7:
            {
                // Down walks 7, 9, 10, 8 and stops at 8. Up walks back the other way and stops at
                // 7.
                if (this.lastKey == KEY_NUM8 || this.lastKey == 6)
                {
                    this.keyPressed = false;
                    if (this.cursor == 7)
                    {
                        this.cursor = 9;
                        return;
                    }
                    if (this.cursor == 9)
                    {
                        this.cursor = 10;
                        return;
                    }
                    if (this.cursor == 10)
                    {
                        this.cursor = 8;
                    }
                    return;
                }
                if (this.lastKey == KEY_NUM2 || this.lastKey == 1)
                {
                    this.keyPressed = false;
                    if (this.cursor == 8)
                    {
                        this.cursor = 10;
                        return;
                    }
                    if (this.cursor == 10)
                    {
                        this.cursor = 9;
                        return;
                    }
                    if (this.cursor == 9)
                    {
                        this.cursor = 7;
                    }
                    return;
                }
                if (this.lastKey == this.keySelectA || this.lastKey == this.keySelectB)
                {
                    this.keyPressed = false;
                    // Resuming frees the menu images, rebuilds the player for the current world,
                    // and starts it if music is on.
                    if (this.cursor == 7)
                    {
                        this.backIcon = null;
                        this.menuIcon = null;
                        this.topBanner = null;
                        this.okIcon = null;
                        System.gc();
                        Thread.yield();
                        this.state = 3;
                        this.frameDelayMillis = 60;
                        this.closeMusic();
                        this.playTrack(this.world.world);
                        this.startMusicIfOn();
                        return;
                    }
                    if (this.cursor == 8)
                    {
                        this.backIcon = null;
                        this.menuIcon = null;
                        this.topBanner = null;
                        this.okIcon = null;
                        this.returnToMenu();
                        return;
                    }
                    // Help and the music setting are shown inside state 6 with stateTicks set to
                    // 1, so the title images are not reloaded. returnMode and returnTarget of 1
                    // bring them back here.
                    if (this.cursor == 9)
                    {
                        this.state = 6;
                        this.subState = 2;
                        this.stateTicks = 1;
                        this.helpPage = 0;
                        this.returnMode = 1;
                        return;
                    }
                    if (this.cursor == 10)
                    {
                        this.state = 6;
                        this.subState = 1;
                        if (this.musicOn)
                        {
                            this.cursor = 5;
                        }
                        else
                        {
                            this.cursor = 6;
                        }
                        this.stateTicks = 1;
                        this.returnTarget = 1;
                    }
                    return;
                }
                // keyBack in the submenu resumes play, the same as selecting the first row.
                if (this.lastKey == this.keyBack)
                {
                    this.keyPressed = false;
                    this.backIcon = null;
                    this.menuIcon = null;
                    this.topBanner = null;
                    this.okIcon = null;
                    System.gc();
                    Thread.yield();
                    this.state = 3;
                    this.frameDelayMillis = 60;
                    this.closeMusic();
                    this.playTrack(this.world.world);
                    this.startMusicIfOn();
                    return;
                }
                break;
            }
            case 9:
            {
                // Keys other than select are consumed and ignored on this screen.
                this.keyPressed = false;
                if (this.lastKey == this.keySelectA || this.lastKey == this.keySelectB)
                {
                    this.returnToMenu();
                    return;
                }
                break;
            }
            case 11:
            {
                this.keyPressed = false;
                if (this.lastKey == this.keyBack)
                {
                    this.returnToMenu();
                    return;
                }
                if (this.lastKey == this.keySelectA || this.lastKey == this.keySelectB)
                {
                    // A new PlayerController replaces the one dropped by checkWorldFlags and keeps
                    // the saved landed flag, and needReload is raised on the world. Music was not
                    // closed for the curtain, so startMusicIfOn restarts the existing player
                    // instead of building one.
                    this.world.oneal_ = new PlayerController();
                    this.world.oneal_.landed = this.resumeFlag;
                    this.resumeFlag = false;
                    this.world.needReload = true;
                    this.state = 3;
                    this.frameDelayMillis = 60;
                    this.backIcon = null;
                    this.menuIcon = null;
                    this.startMusicIfOn();
                    System.gc();
                    Thread.yield();
                    return;
                }
                break;
            }
        }
    }

    /**
     * While a key is held, each play pass selects the slot named by its keypad digit and sets that
     * slot's cooldown to zero. The up, down, left and right codes share slots 2, 8, 4 and 6 with
     * their digits, and star uses slot 10. A key that matches none of these leaves the selection
     * as it was.
     */
    private void mapKeyToSlot()
    {
        if (this.keyPressed)
        {
            if (this.lastKey == KEY_NUM2 || this.lastKey == 1)
            {
                this.world.selectedTool = 2;
                this.world.cooldowns[2] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM8 || this.lastKey == 6)
            {
                this.world.selectedTool = 8;
                this.world.cooldowns[8] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM4 || this.lastKey == 2)
            {
                this.world.selectedTool = 4;
                this.world.cooldowns[4] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM6 || this.lastKey == 5)
            {
                this.world.selectedTool = 6;
                this.world.cooldowns[6] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM1)
            {
                this.world.selectedTool = 1;
                this.world.cooldowns[1] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM3)
            {
                this.world.selectedTool = 3;
                this.world.cooldowns[3] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM5)
            {
                this.world.selectedTool = 5;
                this.world.cooldowns[5] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM9)
            {
                this.world.selectedTool = 9;
                this.world.cooldowns[9] = 0;
                return;
            }
            if (this.lastKey == KEY_NUM7)
            {
                this.world.selectedTool = 7;
                this.world.cooldowns[7] = 0;
                return;
            }
            if (this.lastKey == KEY_STAR)
            {
                this.world.selectedTool = 10;
                this.world.cooldowns[10] = 0;
            }
        }
    }

    /**
     * Clears the world's large tables and then the world itself. It then resets to the title with
     * stateTicks 0, so the title images load again on the next paint.
     */
    private void returnToMenu()
    {
        this.world.levelData = null;
        this.world.spriteTable = null;
        this.world.explosions = null;
        this.world = null;
        // The world's music ends with it, and the menus go back to their 100 ms frames.
        this.closeMusic();
        this.frameDelayMillis = 100;
        System.gc();
        this.stateTicks = 0;
        this.state = 6;
        this.subState = 0;
        this.cursor = 0;
    }

    /**
     * Turns world flags into canvas actions. worldChanged is cleared here, while gameOver and
     * ending are only read, and each moves to its screen, state 4 or state 5.
     */
    private void handleWorldEvents()
    {
        if (this.world.worldChanged)
        {
            this.closeMusic();
            this.playTrack(this.world.world);
            // Stored progress only rises, so replaying an earlier world never lowers the unlocked
            // count. World 4 is the ending, not a level to unlock.
            if (this.world.world > this.levelProgress[0] && this.world.world < 4)
            {
                this.levelProgress[0] = this.world.world;
                this.saveProgress();
            }
            this.startMusicIfOn();
            this.world.worldChanged = false;
            // Progress is read back after any save, so the array matches the store.
            this.readProgress();
            System.out.println("loadload==" + this.levelProgress[0]);
        }
        if (this.world.gameOver)
        {
            this.state = 4;
        }
        if (this.world.ending)
        {
            // scrollY starts at screenWidth - 12 = 164, inside the 208-pixel height, so the first
            // line begins near the bottom.
            this.state = 5;
            this.scrollY = this.screenWidth - 12;
            this.stateTicks = 0;
        }
    }

    /**
     * Leaving the screen during play stops the music and moves to state 8. That state has no
     * paint, run or key handling, so play stays frozen until showNotify.
     */
    protected void hideNotify()
    {
        if (this.state == 3)
        {
            this.stopMusic();
            this.state = 8;
        }
    }

    /**
     * Returning from state 8 rebuilds the player instead of resuming it, and puts the player
     * controller back to state 0.
     */
    protected void showNotify()
    {
        if (this.state == 8)
        {
            this.state = 3;
            this.frameDelayMillis = 60;
            this.closeMusic();
            this.playTrack(this.world.world);
            this.startMusicIfOn();
            if (this.world != null && this.world.oneal_ != null)
            {
                this.world.oneal_.state = 0;
            }
        }
    }

    // Images are packed back to back in one resource, each byte stored shifted up by one
    private Image loadImage(final int n, final short n2)
    {
        // Byte length of each packed image, resource 0 first and resource 1 second. An image's
        // offset is the sum of the lengths before it. Example: n = 1, n2 = 2 starts at 184 + 167 =
        // 351 and reads 189 bytes.
        final int[][] array = { { 1901, 893, 165, 913, 909, 518, 370, 687, 536 }, { 184, 167, 189, 170 } };
        int n3 = 0;
        Object o = null;
        final byte[] array2 = new byte[array[n][n2]];
        // Resource paths, indexed by n like the rows of the length table.
        final String[] array3 = { "/new/menu/menu.png", "/new/menu/cdou.png" };
        for (byte b = 0; b < n2; ++b)
        {
            n3 += array[n][b];
        }
        int n4 = 5;
        try
        {
            InputStream resourceAsStream = null;
            while (n4 > 0)
            {
                resourceAsStream = this.getClass().getResourceAsStream(array3[n]);
                // skip may skip fewer bytes than asked; the rest are read past
                for (long skipped = resourceAsStream.skip(n3); skipped < n3; ++skipped)
                {
                    resourceAsStream.read();
                }
                for (int i = 0; i < array[n][n2]; ++i)
                {
                    // Bytes are read one at a time and each is lowered by one to restore the image
                    // data.
                    array2[i] = (byte)(resourceAsStream.read() - 1);
                }
                n4 = 0;
            }
            resourceAsStream.close();
            // The rebuilt bytes are decoded into an image. Any exception on the way prints its
            // trace, and null is returned.
            final Image image = Image.createImage(array2, 0, array[n][n2]);
            final Object o2 = null;
            o = null;
            System.gc();
            Thread.yield();
            return image;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            final Image image = null;
            return image;
        }
    }

    /**
     * Opens or creates the store named mission. When it is empty, record 1 is added holding one
     * zero byte. The finally block closes the store on every path, and any error is ignored.
     */
    public void openSaveStore()
    {
        try
        {
            this.missionStore = RecordStore.openRecordStore("mission", true);
            if (this.missionStore.getNumRecords() <= 0)
            {
                final byte[] array = new byte[1];
                array[0] = 0;
                this.missionStore.addRecord(array, 0, array.length);
            }
        }
        catch (Exception ex)
        {}
        finally
        {
            try
            {
                this.missionStore.closeRecordStore();
            }
            catch (Exception ex3)
            {}
        }
    }

    /**
     * Writes b into the first byte of record 1, capping values of 6 and above at 6. Errors are
     * ignored, and the store is closed in finally.
     */
    public void saveLevel(byte b)
    {
        try
        {
            this.missionStore = RecordStore.openRecordStore("mission", true);
            byte[] array = this.missionStore.getRecord(1);
            if (b >= 6)
            {
                b = 6;
            }
            array[0] = b;
            this.missionStore.setRecord(1, array, 0, array.length);
        }
        catch (Exception ex)
        {}
        finally
        {
            try
            {
                this.missionStore.closeRecordStore();
            }
            catch (Exception ex3)
            {}
        }
    }

    /**
     * Called at the start of each play pass and has no body.
     */
    private void idleTick()
    {
    }

    /**
     * On a respawn, the landed flag is copied out before oneal_ is cleared, enemies and walls are
     * freed, and the curtain starts at 104, half the screen height.
     */
    private void checkWorldFlags()
    {
        if (this.world != null && this.world.respawned)
        {
            this.state = 11;
            this.curtainY = 104;
            this.resumeFlag = this.world.oneal_.landed;
            this.world.respawned = false;
            this.world.enemies = null;
            this.world.walls = null;
            this.world.oneal_ = null;
            System.gc();
        }
    }

    /**
     * Draws one title frame and then moves animPhase. Phases 0 to 9 use wheelFrames[0], 10 to 11
     * use [1], and 12 to 19 use [2]. For example, phase 11 draws [1] and the following phase 12
     * draws [2]. The frame is chosen before animPhase changes.
     */
    private void drawTitleScreen()
    {
        int wheelFrame = 0;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.drawImage(this.logoImage, 17, 10, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawImage(this.wheelFrames[3], 0, 95, Graphics.LEFT | Graphics.TOP);
        this.graphics.drawImage(this.wheelFrames[3], 0, 113, Graphics.LEFT | Graphics.TOP);
        if (this.animPhase > 9 && this.animPhase <= 11)
        {
            wheelFrame = 1;
        }
        else if (this.animPhase > 11 && this.animPhase <= 19)
        {
            wheelFrame = 2;
        }
        if (this.animDirection == 1)
        {
            ++this.animPhase;
        }
        else
        {
            --this.animPhase;
        }
        if (this.animPhase >= 19)
        {
            this.animDirection = 0;
        }
        else if (this.animPhase <= 0)
        {
            this.animDirection = 1;
        }
        System.out.println("time_c==" + this.animPhase);
        this.graphics.drawImage(this.wheelFrames[wheelFrame], 0, 108, Graphics.LEFT | Graphics.TOP);
        this.graphics.drawImage(this.bannerImages[0], 43, 169, Graphics.LEFT | Graphics.TOP);
        // bannerImages[1] is drawn on two passes out of three, which makes it blink.
        if (this.frameTick % 3 != 0)
        {
            this.graphics.drawImage(this.bannerImages[1], 43, 165, Graphics.LEFT | Graphics.TOP);
        }
        this.graphics.setFont(this.font);
        this.graphics.setColor(11134690);
        // Indexed by cursor, which the title keys keep within the six labels.
        this.graphics.drawString(this.menuLabels[this.cursor], 58, 170, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The two lines start together at y 104 and move apart by one pixel per paint: the upper one
     * at curtainY, the lower one at 208 - curtainY. Once curtainY reaches 54, fifty paints later,
     * the lines stay at 54 and 154, and the text and soft-key labels appear.
     */
    private void drawCurtain()
    {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        System.out.println("open_num==" + this.curtainY);
        this.graphics.setColor(16712708);
        this.graphics.drawLine(0, this.curtainY, this.screenWidth, this.curtainY);
        this.graphics.drawLine(0, this.screenHeight - this.curtainY, this.screenWidth, this.screenHeight - this.curtainY);
        if (this.curtainY > 54)
        {
            --this.curtainY;
            return;
        }
        this.graphics.setColor(16712708);
        this.graphics.drawString("\u4efb\u52a1\u5931\u8d25.......", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
        this.graphics.drawString("\u7ee7\u7eed", 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
        this.graphics.drawString("\u83dc\u5355", 2, 204, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Loads only the icons that are missing, index 2 and index 0 of resource 1.
     */
    private void loadMenuImages()
    {
        try
        {
            if (this.backIcon == null)
            {
                this.backIcon = this.loadImage(1, (short)2);
            }
            if (this.menuIcon == null)
            {
                this.menuIcon = this.loadImage(1, (short)0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Lines are stacked 16 pixels apart starting at scrollY. The strip from y 195 is then filled
     * black, so text passing under the prompt at the bottom is hidden.
     */
    private void drawStoryText(final String[] lines)
    {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(65535);
        this.graphics.setFont(this.font);
        for (byte b = 0; b < lines.length; ++b)
        {
            this.graphics.drawString(lines[b], 17, this.scrollY + b * 16, Graphics.LEFT | Graphics.TOP);
        }
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 195, this.screenWidth, 20);
        this.graphics.setColor(15398684);
        this.graphics.setFont(this.font);
        this.graphics.drawString("\u63095\u8df3\u8fc7......", 88, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Opens the shared mission store and, when it has fewer records than progress entries, adds
     * the missing ones. The caller must close it through closeProgressStore.
     */
    private void openProgressStore()
    {
        try
        {
            this.progressStore = RecordStore.openRecordStore("mission", true);
            if (this.progressStore.getNumRecords() < this.levelProgress.length)
            {
                this.writeProgress();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Closes the store if it was ever opened, and ignores errors such as closing it twice.
     */
    private void closeProgressStore()
    {
        if (this.progressStore != null)
        {
            try
            {
                this.progressStore.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * This is called only when the store holds fewer records than there are progress entries, as
     * after the splash adds its one-byte record 1. It appends one 4-byte big-endian record per
     * missing entry, so entry i becomes record i+1.
     */
    private void writeProgress()
    {
        try
        {
            // Example: with only record 1 present, the loop starts at i = 1 and appends entries 1
            // and 2.
            for (int i = this.progressStore.getNumRecords(); i < this.levelProgress.length; ++i)
            {
                // writeInt produces exactly four big-endian bytes. 12 is only the initial buffer
                // size.
                final ByteArrayOutputStream out = new ByteArrayOutputStream(12);
                final DataOutputStream dataOutputStream = new DataOutputStream(out);
                dataOutputStream.writeInt(this.levelProgress[i]);
                dataOutputStream.flush();
                dataOutputStream.close();
                final byte[] byteArray = out.toByteArray();
                this.progressStore.addRecord(byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {}
    }

    private void readProgress()
    {
        try
        {
            this.openProgressStore();
            for (int i = 0; i < this.levelProgress.length; ++i)
            {
                // Record i+1 holds entry i. A record shorter than four bytes makes readInt throw,
                // which ends the loop and leaves the remaining entries unchanged.
                final byte[] record = this.progressStore.getRecord(i + 1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                this.levelProgress[i] = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {}
        finally
        {
            // The store is closed also when a read fails, so its open count does not pile up.
            this.closeProgressStore();
        }
    }

    /**
     * Overwrites records 1 to 3 with each entry's four-byte encoding. openProgressStore has
     * already added any missing records, so setRecord finds them.
     */
    private void saveProgress()
    {
        try
        {
            this.openProgressStore();
            for (int i = 0; i < this.levelProgress.length; ++i)
            {
                final ByteArrayOutputStream out = new ByteArrayOutputStream(12);
                final DataOutputStream dataOutputStream = new DataOutputStream(out);
                dataOutputStream.writeInt(this.levelProgress[i]);
                dataOutputStream.flush();
                dataOutputStream.close();
                final byte[] byteArray = out.toByteArray();
                this.progressStore.setRecord(i + 1, byteArray, 0, byteArray.length);
            }
            System.out.println("====" + this.levelProgress[0]);
        }
        catch (Exception ex) {}
        finally
        {
            this.closeProgressStore();
        }
    }

    /**
     * Opens an HTTP connection, reads the whole body through EncodedTextReader with the UTF8
     * encoding name, and returns it. On any exception it closes whatever was opened and returns a
     * fixed message instead.
     */
    public String fetchNotice() throws IOException
    {
        try
        {
            // The system property notice.host (host or host:port) points the request elsewhere.
            final String host = System.getProperty("notice.host");
            this.netConnection = (HttpConnection)Connector.open("http://" + (host == null ? "203.0.113.10" : host) + "/common/connect.jsp?gameid=GAME_ID");
            this.netInput = this.netConnection.openInputStream();
            this.netReader = new EncodedTextReader(this.netInput, "UTF8");
            final String all = this.netReader.readAll();
            this.netInput.close();
            this.netConnection.close();
            return all;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A read that fails partway still releases the stream and the connection.
            try
            {
                // netInput may still be null, or may be left over from an earlier call, so each
                // close is guarded on its own.
                this.netInput.close();
            }
            catch (Exception ex2) {}
            try
            {
                this.netConnection.close();
            }
            catch (Exception ex3) {}
        }
        return "\u7f51\u7edc\u5fd9\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5!";
    }

    /**
     * track indexes five track names, so it must be 0..4. The player is only realized here with
     * endless looping, and resumeMusic starts it.
     */
    public void playTrack(final int track)
    {
        // Worlds 0 and 3 share a file, and so do worlds 1 and 4.
        final String[] trackFiles = { "2.mid", "3.mid", "1.mid", "2.mid", "3.mid" };
        try
        {
            // The old player is only dropped here, so callers release it first with closeMusic.
            this.player = null;
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(trackFiles[track]), "audio/midi");
            this.player.realize();
            ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(100);
            this.player.setLoopCount(-1);
            System.out.println("creatmusic*********************************************************");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (MediaException ex2)
        {
            ex2.printStackTrace();
        }
    }

    /**
     * Prefetch and start the current player. It continues from where stopMusic paused it, and
     * nothing happens when no player exists.
     */
    public void resumeMusic()
    {
        if (this.player != null)
        {
            try
            {
                this.player.prefetch();
                this.player.start();
                System.out.println("playmusic");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pauses without releasing the player. It is used when play leaves for the submenu or the
     * screen is hidden.
     */
    public void stopMusic()
    {
        if (this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch (Exception ex)
            {
                System.out.println("soundstop");
            }
        }
    }

    /**
     * The field is cleared even when close throws, so the next playTrack starts with no player.
     */
    public void closeMusic()
    {
        if (this.player != null)
        {
            try
            {
                this.player.close();
            }
            catch (Exception ex)
            {
                System.out.println("soundclose");
            }
            this.player = null;
        }
    }

    /**
     * musicOn decides here whether a built player is actually started.
     */
    private void startMusicIfOn()
    {
        if (this.musicOn)
        {
            System.out.println("musicmusicmusicmusicmusic");
            this.resumeMusic();
        }
    }
}
