/*
 * Acts as the game's main canvas: it holds the state every other screen reads and writes, builds
 * the subsystems, and routes each frame's input and painting. handleCommand(0) must run before the
 * rest, since it creates gameState, server, resources and the shared text buffers that the other
 * methods dereference. initScreens then builds the touch groups that layoutButtons,
 * paintSideButtons and the soft-key checks index by position. Each frame, updateFrame polls keys
 * and touch and advances the controller, while paintScreen picks a painter from currentState
 * through paintStateA, B and C and layers the dialog, ticker and soft keys on top. changeState
 * switches screens and resets selection, scrolling and touch groups.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas2 {
    /**
     * Handed to the AudioPlayer built in handleCommand(0); that branch overwrites this default
     * before the player is created.
     */
    public int soundChannels = 2;
    public int screenWidth;
    public int screenHeight;
    /**
     * Static scratch buffer, allocated with capacity 512 in handleCommand(0). escapeHtml,
     * digitsOnly and buildRegionList clear and refill it, so its content is only valid until the
     * next such call, and none of those calls may be nested.
     */
    public static StringBuffer logBuffer;
    /**
     * Static output buffer with capacity 256, filled by escapeHtml, digitsOnly and showNextReport.
     * Each of them takes toString() before the next call clears it.
     */
    public static StringBuffer textBuffer;
    /**
     * Message strings shared by screens; resetState replaces the list. The paint cases for states
     * 22, 23, 24, 54, 55 and 73 read element 0 as the header, so it must hold at least one entry
     * in those states.
     */
    public static Vector messages;
    /**
     * Signed pixels still to scroll for an eased drag: positive scrolls down and negative scrolls
     * up. Zero means no drag is running, which onDragStep and updateScroll test.
     */
    public int dragMomentum;
    /**
     * Countdown in milliseconds for the current drag; updateDragMomentum restarts it at 100 and
     * applyDrag lowers it by frameDelta.
     */
    public int dragTimer;
    /**
     * Pixel offset of the selected row inside the list. updateDragMomentum rebuilds it from the
     * row index and compares it with scrollOffset.
     */
    public int dragOffset;
    /**
     * Row height in pixels used as the step of the current drag; onDragStep stores it when a new
     * drag starts.
     */
    public int pendingDrag;
    public long lastTime;
    public byte lastCommand = -1;
    /**
     * setCounter copies the old value into previousCounter before storing the new one, so
     * getSavedTab returns the value from before the last change.
     */
    public int counter;
    public int previousCounter;
    public int spareInt;
    public int slideCount;
    public boolean spareFlagA;
    public byte spareByte;
    public boolean spareFlagB = false;
    /**
     * paintFlash only does work while this is above zero.
     */
    public short flashTimer;
    /**
     * Screen code that paintStateA, paintStateB and paintStateC switch on. The value 79 halts the
     * loop: updateFrame stops calling the controller and paintScreen draws nothing. The value 3 is
     * a dialog state painted over previousState.
     */
    public byte currentState;
    /**
     * Set true by changeState. Several painters (states 19, 55, 64 and 75, and the choice dialogs)
     * draw only once it is false.
     */
    public boolean inMenu = true;
    public byte spareState;
    /**
     * Screen shown before the last changeState. It is not overwritten when leaving states 3 or 5,
     * so after a dialog it still names the screen beneath.
     */
    public byte previousState;
    public boolean reportPending;
    public boolean warningShown;
    public boolean spareFlagC;
    public byte spareByteB;
    public int cellWidth;
    public int cellHeight;
    public int gridLeft;
    public int gridTop;
    public int pendingIndex = -1;
    public byte stateA = 1;
    public byte stateB = 2;
    public boolean enabledFlag = true;
    public short shortA;
    public short shortB;
    public short shortC = -1;
    /**
     * Static and cleared by resetState; buildOptionItems shows it through formatTime as the value
     * of the turn row.
     */
    public static int turnCounter;
    public static int lastTurn;
    /**
     * Milliseconds since the previous frame, refreshed at the start of updateFrame. The ticker,
     * blink, body-text scroll, drag easing and input cooldown all advance by it.
     */
    public static int frameDelta;
    public static boolean firstRun = true;
    public static boolean paused;
    public static boolean dirtyFlag;
    /**
     * -1000 marks the dialog body scroll as not started. paintBodyText sets it to 0 on the first
     * overflow and then uses it to gather milliseconds; closeDialog puts the mark back.
     */
    public int scrollPos = -1000;
    /**
     * Pixel offset of the scrolling dialog body. It starts at minus half the visible height, so
     * the text first moves in from below; closeDialog also resets it to -1000.
     */
    public short scrollPos2 = -1000;
    /**
     * Read by paintListScroll, which hides the scroll bar once this exceeds 500, and by the
     * one-time forced repaint in state 64.
     */
    public int elapsedTime = 0;
    public boolean delayedRepaintDone = false;
    public boolean flagH = false;
    /**
     * Set by relayoutScreen and consumed by the next paintScreen, which then asks the controller
     * to redraw when the info group holds a button.
     */
    boolean redrawPending;
    /**
     * Set by computeListLayout. paintListScroll only shortens the bar for the soft-key area when
     * the list bounds came from there.
     */
    public boolean fixedLayout = false;
    /**
     * Set once command 3 has been handled, so updateFrame does not request command 3 again while
     * state 79 is shown.
     */
    boolean exitRequested = false;
    /**
     * True while the left soft-key button is held on the touch screen. isLeftSoftKey clears and
     * re-sets it on each call, and paintBottomBar then draws the pressed background.
     */
    public boolean altLeft = false;
    public boolean altRight = false;
    /**
     * Set by paintListScroll when it shortened the list for the soft-key area; layoutPanel clears
     * it again.
     */
    public boolean layoutShift = false;
    /**
     * Touch cooldown: at 0, screenManager updates every frame. After a repeat it counts up by
     * frameDelta, and touch stays ignored until it passes 100.
     */
    public int inputCooldown = 0;
    /**
     * queueReport caps both lists at 100 entries, dropping the oldest when one is full.
     */
    Vector reportsHistory = new Vector();
    Vector reportsQueue = new Vector();
    /**
     * Reports waiting to be shown. showNextReport takes element 0 and replaces the array with a
     * copy one entry shorter.
     */
    ServerEntry[] pendingReports;
    ServerEntry currentReport;
    public boolean spareFlagD;
    boolean spareFlagE;
    /**
     * URL opened through platformRequest by the next updateFrame when openUrlRequested is set; the
     * flag is cleared after the call.
     */
    public String platformUrl;
    public boolean openUrlRequested = false;
    /**
     * Set by requestPause. The next updateFrame switches to state 79, tells the server when a
     * session is active, and clears this flag.
     */
    public boolean pauseRequested = false;
    byte speedSetting = 5;
    byte savedSpeed = 5;
    byte volumeSetting = 1;
    byte panSetting = 0;
    byte savedVolume = 1;
    byte savedPan = 0;
    boolean resumeFlag = false;
    public boolean flagF = false;
    /**
     * One vector reused by every menu and item builder. Each builder clears it before filling, so
     * a vector returned earlier, and any ListMenu built on it, change when another builder runs.
     */
    Vector menuItems = new Vector();
    boolean spareFlagF;
    boolean spareFlagG;
    byte spareByteI;
    /**
     * Lowest y the dialog body may use, set by paintDialogFrame. paintBodyText uses labelY minus
     * its own start y as the visible height, so the frame must be painted first.
     */
    public short labelY;
    /**
     * Dialog rectangle computed and centred by computeDialogLayout. dialogRows is the number of
     * middle row strips that paintDialogFrame stacks.
     */
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogVariant;
    public int dialogRows;
    /**
     * Set by computeDialogLayout when a paged dialog leaves less room above it than the soft-key
     * background is tall. paintChoiceTriple then re-centres the dialog above that bar.
     */
    public boolean recenterDialog = false;
    /**
     * Main repaint flag. Painters that draw static backgrounds do so only while it is set and
     * clear it afterwards; markAllDirty, changeState and openDialog set it.
     */
    boolean needsRepaint = true;
    byte spareByteJ = 0;
    /**
     * Ticker state for text wider than its box: tickerTimer gathers milliseconds and tickerOffset
     * is how far the text has slid left. The box is tickerX/Y/Width/Height, and tickerTextWidth is
     * the pixel width of the text.
     */
    public int tickerTimer = 0;
    public short tickerOffset = 0;
    public short tickerX = 0;
    public short tickerY = 0;
    public short tickerWidth = 0;
    public short tickerHeight = 0;
    public int tickerTextWidth = 0;
    public boolean tickerActive;
    public String tickerText;
    byte[] spareBytes;
    /**
     * True while a dialog opened by openDialog is showing; paintScreen then paints the HUD over
     * the screen, and closeDialog clears it.
     */
    public boolean inDialog;
    /**
     * Set by the choice dialog painters and cleared by changeState. computeDialogLayout uses it to
     * size a dialog around its ChoiceItems instead of its text.
     */
    public boolean subMenuOpen;
    /**
     * Type passed to openDialog. closeDialog resets it to 0, and handleCommand(1) skips the battle
     * message while it is 56.
     */
    byte dialogType;
    String headerText;
    /**
     * Wrapped dialog body, filled by setHintText. computeDialogLayout reads its line count and
     * paintBodyText draws it.
     */
    TextLayout textLayout = new TextLayout(this);
    String titleText;
    byte dialogStyle;
    String subText;
    String footerText;
    /**
     * When set, openDialog registers the footer frame, computeDialogLayout adds one line height,
     * and paintHud draws the footer through drawHeader.
     */
    public boolean showFooter;
    /**
     * Recorded by paintBottomBar and paintSideButtons. isLeftSoftKey and isRightSoftKey ignore
     * input for a side without a label, and changeState clears both flags.
     */
    public boolean hasLeftLabel;
    public boolean hasRightLabel;
    String[] optionLabels = null;
    boolean bannerShown = true;
    public String lastText;
    boolean spareFlagOr;
    String spareText;
    public Integer boxedZero = new Integer(0);
    Vector spareList = new Vector();
    /**
     * Battle screen, or null outside a battle; setGame with null drops it. Most paths here test it
     * before use.
     */
    MapScreen battleView;
    TextInputScreen textInput;
    public TextTable textTable;
    GameController gameState;
    ServerProtocol server;
    ScreenRenderer screenRenderer;
    WarMenuScreen resources;
    String loginName = "";
    String playerEmail = "";
    String loginPassword = "";
    /**
     * margins and layoutBounds are one array. paintBottomBar places the right label at screenWidth
     * minus twice margins[0] minus margins[2].
     */
    public int[] margins = new int[4];
    public int[] layoutBounds = margins;
    /**
     * Touch input manager built by initScreens; touch refers to the same object.
     */
    public InputState screenManager;
    /**
     * Touch groups registered with screenManager in initScreens, in the order menuGroup,
     * dialogItems, infoGroup, extraGroup, infoButtons.
     */
    public ObjectList dialogItems;
    public ObjectList menuGroup;
    public ObjectList infoGroup;
    public ObjectList extraGroup;
    public ObjectList infoButtons;
    String hintA = "";
    String hintB = "";
    String hintC = "";
    public String[] labels = new String[1];
    String promptText = "";
    int spareIntB;
    short shortD;
    byte spareByteK;
    short sectionId;
    boolean spareFlagQ = true;
    short shortE;
    /**
     * resetPrompt resets both arrays: every flag to true and every byte to zero.
     */
    boolean[] enabledFlags = new boolean[4];
    byte[] byteBuffer = new byte[8];
    public Vector dialogList = new Vector();
    boolean spareFlagZ = true;
    boolean spareFlagPa;
    /**
     * Text shown on list-style screens. setTextB and setBufferText store it after turning <br>
     * into newlines, and relayoutScreen rewraps it at the new list width.
     */
    public String messageText;
    TextLayout textLayoutB = new TextLayout(this);
    MarkedTextLayout markedLayout = new MarkedTextLayout(this);
    /**
     * Alias of markedLayout; both names reach one layout object.
     */
    MarkedTextLayout chatLayout = markedLayout;
    /**
     * Font in effect when the message text was last wrapped. relayoutScreen selects it again
     * before rewrapping, so the line breaks match that font.
     */
    public Sprite[] lineRows;
    public String headerMessage;
    public int spareIntD;
    public int spareIntE;
    public int spareIntF;
    public int narrowWidth;
    public int wideWidth;
    public int spareIntG;
    public short[] slotsA = new short[35];
    public short[] slotsB = new short[35];
    public short[] slotsC = new short[35];
    /**
     * Horizontal shift for each map preview. buildRegionList and buildFactionList size it,
     * layoutCells fills it, and paintCellGrid adds it.
     */
    public int[] columnOffsets;
    /**
     * Label passed to the detail screen in state 64.
     */
    String pendingLabel = "";
    Vector spareVector = new Vector();
    /**
     * Rectangle read from a type 2 map object by addMapObject. buildRegionList and
     * buildFactionList copy cellX and cellY into the preview positions.
     */
    int cellX;
    int cellY;
    int cellW;
    int cellH;
    int spareIntH;
    /**
     * The value 1 selects the variant that shows numbered map names, server reports and the
     * turn-time option.
     */
    byte menuKind;
    public int selectedId;
    boolean spareFlagPy;
    boolean spareFlagPz;
    boolean spareFlagPA;
    public boolean spareFlagPB = true;
    /**
     * Row a menu opens on. pendingCursor holds a row to apply on the next changeState; -2 means
     * none, and changeState then starts at row 0.
     */
    int menuCursor;
    int pendingCursor = -2;
    /**
     * Screens listed for selection; mapList and games are the same vector.
     */
    Vector entries = new Vector();
    public boolean vibrateOn;
    public boolean spareFlagPG;
    public short spareShort;
    public boolean spareFlagPI = false;
    /**
     * Highest selectable index and the selected one. moveNext and movePrevious stay within 0 to
     * maxIndex, and setSelectedIndex clamps values above maxIndex.
     */
    byte maxIndex;
    byte selectedIndex;
    boolean confirmFlag;
    /**
     * Blink phase flipped every 300 ms by tickBlink; blinkTimer counts down by frameDelta.
     */
    boolean blinkOn;
    public int blinkTimer;
    public boolean spareFlagPO;
    short lastSelected = -1;
    /**
     * List rectangle and content size: listContentHeight is the total height of all rows, and
     * scrollOffset is how far the view has scrolled. clampScroll and applyDrag keep scrollOffset
     * between 0 and listContentHeight minus listHeight.
     */
    int listX;
    int listY;
    int listWidth;
    int listHeight;
    int listContentHeight;
    int scrollOffset;
    int listSpare;
    /**
     * Set by onDragStep when a step continued an existing drag instead of moving the selection.
     */
    boolean jumpPending;
    /**
     * Y of the banner line, screenHeight/15, set by paintBanner. configureMenuA reads the value
     * left by the last paintBanner to start the menu rows below the banner.
     */
    public int portraitY;
    public boolean screenChanged = true;
    short spareShortZ;
    /**
     * Sound to resume on command 5, or -1 for none. handleCommand(1) keeps it across
     * restoreResources.
     */
    public int pendingItem = -1;
    /**
     * On command 2, resumeQueued turns into refreshDone. While it is set, relayoutScreen postpones
     * its selection reset through pendingRefresh.
     */
    public boolean resumeQueued = false;
    public boolean pendingRefresh = false;
    public boolean refreshDone = false;
    public byte spareByteQ;
    public byte spareByteR;
    public byte spareByteS;
    public int spareIntQ = 0;
    /**
     * Menu drawn over the current screen, or null. relayoutScreen, markAllDirty and closeDialog
     * all update it.
     */
    public ListMenu activeMenu;
    public boolean spareFlagQj = false;
    /**
     * Cleared for one device model detected in handleCommand(0); it gates vibration and the
     * vibration option.
     */
    public boolean supportsExtras = true;
    /**
     * Alias fields assigned in handleCommand(0) and initScreens: controller, protocol, orders,
     * layout, owner and touch point at the same objects as gameState, server, screenRenderer,
     * resources and screenManager.
     */
    public GameController controller;
    public ServerProtocol protocol;
    public ServerProtocol orders;
    public ScreenRenderer layout;
    public WarMenuScreen owner;
    public InputState touch;
    public TextTable texts;
    /**
     * Read and written through isVibrationOn and setVibrationOn; toggleVibrate and onPhaseChange
     * test it.
     */
    public boolean vibrationOn = true;
    public byte mode;
    public byte pendingMode;
    public boolean hasPendingChange;
    public byte gameMode;
    public int playerId;
    public int activeId;
    public int activeSlot;
    public int textSet;
    public boolean initialSetup;
    public boolean starting;
    public boolean continuing;
    public boolean quickStart;
    public boolean heroMode;
    public int levelFlow;
    public int selectedLevel;
    public int savedLevel;
    public int difficulty;
    public int previousDifficulty;
    public int timeLimit;
    public int previousTimeLimit;
    public int turnLimit;
    public int previousTurnLimit;
    public String savedLoginName = "";
    public String savedLoginPassword = "";
    public byte clientType;
    public int loginStage;
    public boolean loggedIn;
    public boolean loggedOut;
    public boolean sessionActive;
    public boolean accountChanged;
    public int pingState;
    public long serverClock;
    public boolean showSession;
    public boolean keepOpen;
    public boolean inputLocked;
    public boolean restoring;
    public boolean turnPending;
    public boolean forceSwitch;
    public boolean alertOn;
    public byte savedMode;
    public int subMode;
    public int pageCount;
    public int savedPageCount;
    public int entryLimit = -1;
    public int lastIndex;
    public int levelStartPosition;
    public String pendingTitle;
    public byte[] pendingData;
    public Vector itemList = new Vector();
    public Vector frameList = new Vector();
    public Vector pendingSends = new Vector();
    public Vector pendingReceives = new Vector();
    public String chatInput = "";
    public boolean scrollToEnd;
    public boolean needsListRebuild;
    public int tabCount;
    public int subTabCount;
    public int viewMode;
    public boolean versusMode;
    public boolean compactHeader;
    public String pageTitle;
    public int popupWidth;
    public int comboHeight = 20;
    public int fieldCount = 8;
    public int savedContentHeight;
    public int badgeHeight;
    public int roundCount;
    public int headerHeight;
    public boolean suspended;
    public boolean inputOpen;
    public boolean textInputActive;
    public boolean textInputDone;
    public boolean wideMode;
    public boolean exactHitArea;
    public int toggleWidth;
    public int toggleHeight;
    public boolean forceLayout;
    public boolean forceRedraw;
    public boolean allowOverride;
    public int turnPhase;
    public Integer typeKey;
    public Integer spriteKey;
    public Integer spriteCacheKey;
    public int statIconWidth;
    public int statIconHeight;
    public int statLabelWidth;
    public int statValueWidth;
    public int statBarWidth;
    public int statRowHeight;
    public boolean started;
    public boolean tutorialMode;
    public boolean animationsEnabled = true;
    public boolean soundSupported = true;
    public boolean messagesEnabled = true;
    public boolean autoSave = true;
    public boolean skipHints;
    public boolean fireEnabled = true;
    public boolean refreshRequested;
    public boolean campaignActive;
    public boolean bonusFlag;
    public boolean hasBonus;
    public boolean passDevice;
    public boolean needsLayout;
    public boolean gameAborted;
    public String abortMessage;
    public String homeScreen;
    public String lobbyText;
    public byte resultCode;
    public int resultFlag;
    public int nextScreen;
    public int loadedLevel;
    public int skirmishLevel;
    public int lives = 3;
    public int maxLives = 3;
    public int retryCount;
    public short lastDifficulty;
    public boolean lastFog;
    public int lastHostOwner;
    public int lastGuestOwner;
    public byte titleStyle;
    public int screenId;
    public int boundsX;
    public int boundsY;
    public int scrollOffsetX;
    public int touchX;
    public boolean touchDown;

    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Clears the static message list and the turn counter; handleCommand(0) runs this after the
     * text buffers exist.
     */
    public void resetState() {
        messages = new Vector();
        turnCounter = 0;
    }

    /**
     * Builds the touch manager and its five groups. layoutButtons and the soft-key checks address
     * menuGroup entries 0 and 1, so the two buttons must be added in this order. Returns at once
     * when GameCanvas.checkHash9() is true.
     */
    public void initScreens() {
        if (GameCanvas.checkHash9()) {
            return;
        }
        System.gc();
        this.screenManager = new InputState(this);
        this.touch = this.screenManager;
        this.screenManager.setEnabled(true);
        this.menuGroup = new ObjectList();
        this.screenManager.addGroup(this.menuGroup);
        this.dialogItems = new ObjectList();
        this.screenManager.addGroup(this.dialogItems);
        this.infoGroup = new ObjectList();
        this.screenManager.addGroup(this.infoGroup);
        this.extraGroup = new ObjectList();
        this.screenManager.addGroup(this.extraGroup);
        this.infoButtons = new ObjectList();
        this.screenManager.addGroup(this.infoButtons);
        Button b = new Button();
        b.kind = 0;
        this.menuGroup.add(b);
        Button b1 = new Button();
        b1.kind = 1;
        this.menuGroup.add(b1);
    }

    /**
     * Replaces the info group with one button of kind 12. layoutPanel and paintListScroll read it
     * as entry 0, and layoutDirty asks the controller to place it.
     */
    public void showInfoPanel() {
        this.infoGroup.clear();
        Button b = new Button();
        b.kind = 12;
        this.infoGroup.add(b);
        this.gameState.layoutDirty = true;
    }

    /**
     * Places the two soft-key buttons as 88 by 55 areas in the bottom corners; on a 240 by 320
     * screen they sit at (0,265) and (152,265). bottomLimit uses the same 55.
     */
    public void layoutButtons() {
        this.menuGroup.get(0).setBounds(0, this.screenHeight - 55, 88, 55);
        this.menuGroup.get(1).setBounds(this.screenWidth - 88, this.screenHeight - 55, 88, 55);
    }

    /**
     * layoutShift is consumed once; paintListScroll has already restored listHeight.
     */
    public void layoutPanel() {
        this.layoutShift = false;
        // The info button takes the list rectangle as its hit area.
        this.infoGroup.get(0).setBounds(this.listX, this.listY, this.listWidth, this.listHeight);
    }

    /**
     * Lifecycle commands: 0 builds everything and sizes the screen, 4 re-lays out after a size
     * change, 1 restores resources and may raise the battle message. 2 marks everything dirty and
     * re-enables touch, 5 resumes the pending sound, and 3 stops the loop. Every command ends in
     * the parent handler.
     */
    public void handleCommand(int cmd) {
        if (cmd == 0) {
            this.soundChannels = 15;
            this.soundChannels = 30;
            // The shared buffers are created first because the text formatting done later in this
            // class writes into them.
            logBuffer = new StringBuffer(512);
            textBuffer = new StringBuffer(256);
            this.resetState();
            MapData.initArrays();
            MapData.resetDefaults();
            // Each of these classes gets a static reference to this screen before any of the
            // objects below are built.
            ListMenu.canvas = this;
            ChoiceItem.game = this;
            Unit.game = this;
            MapScreen.app = this;
            this.gameState = new GameController(this);
            this.controller = this.gameState;
            this.server = new ServerProtocol(this);
            this.protocol = this.server;
            this.orders = this.server;
            this.screenRenderer = new ScreenRenderer(this);
            this.layout = this.screenRenderer;
            this.resources = new WarMenuScreen(this);
            this.owner = this.resources;
            this.resources.audio = new AudioPlayer(this, this.soundChannels);
            this.resources.menuList = this.resources.audio;
            this.resources.audio.setEnabled(true);
            MapData.game = this;
            this.textInput = new TextInputScreen(this);
            ScreenRenderer.selectedRecord.messages = new Vector();
            ScreenRenderer.selectedRecord.friends = new Vector();
            // 74 is the loading screen; paintStateA draws its text and the two frames loaded
            // below.
            this.currentState = 74;
            // Each frame set is registered under resources.slotCounter, which is then advanced so
            // the next frame gets its own slot. logoFrame and loadingFrame remember those slots
            // for case 74.
            this.resources.fontMenu = ResourceLoader.loadFrameSet(6151);
            this.resources.logoFrames = ResourceLoader.loadFrameSet(19459);
            loadResource(19457);
            registerFrame(this.resources.slotCounter, 19457, 0);
            this.resources.logoFrame = this.resources.slotCounter;
            this.resources.slotCounter++;
            this.resources.loadingFrames = ResourceLoader.loadFrameSet(19458);
            loadResource(19456);
            registerFrame(this.resources.slotCounter, 19456, 0);
            this.resources.loadingFrame = this.resources.slotCounter;
            this.resources.slotCounter++;
            ResourceLoader.release(null);
            // Integer step per loaded unit: with sizeTotal 36 it is 20, so 36 steps cover 720.
            this.resources.loadingStep = 720 / MapData.sizeTotal;
            this.gameState.stateB = 0;
            this.gameState.modeB = 0;
            this.gameState.modeC = 0;
            this.screenWidth = queryWidth();
            this.screenHeight = queryHeight();
            // this device model gets no vibration
            String platform = System.getProperty("microedition.platform");
            if (platform != null && platform.length() >= "Nokia7390".length()) {
                String prefix = platform.substring(0, "Nokia7390".length());
                if (prefix != null && prefix.equals("Nokia7390")) {
                    this.supportsExtras = false;
                }
            }
            // Label count from the screen height: under 150 px two thirds, under 170 px half,
            // otherwise three quarters; landscape always uses two thirds. A 176 px high portrait
            // screen gets 132, and a 320 by 240 landscape screen gets 160.
            MapData.labelCount = this.screenHeight < 150
                ? this.screenHeight * 2 / 3
                : (this.screenHeight < 170 ? this.screenHeight / 2 : this.screenHeight * 3 / 4);
            if (this.screenHeight < this.screenWidth)
                MapData.labelCount = this.screenHeight * 2 / 3;
        } else if (cmd == 4) {
            this.relayoutScreen();
        } else if (cmd == 1) {
            // fadeActive and pendingItem are saved before restoreResources and written back after
            // it, so they come out of the call as they went in.
            boolean fadeFlag = this.gameState.fadeActive;
            int pending = this.pendingItem;
            this.resources.restoreResources();
            this.pendingItem = pending;
            this.gameState.fadeActive = fadeFlag;
            // no frame runs while hidden: the text box taking the screen is noted here
            this.gameState.textBoxShown |= this.inputOpen;
            // The battle message is raised only in state 1 on a battle that can act and is not
            // multiplayer, when no dialog of type 56 is up, and not for menu kind 1 while the
            // server's netState is 1.
            if (this.battleView != null && this.currentState == 1 && this.battleView.canAct()
                && !this.battleView.multiplayer && this.dialogType != 56
                && (this.menuKind != 1 || this.server.netState != 1)) {
                this.battleView.showMessage((byte) 69, this.textTable.lookup(709), this.textTable.lookup(708), null, null, (byte) 0);
            }
        } else if (cmd == 2) {
            // On command 2, everything is marked for repaint, a queued resume becomes refreshDone,
            // and touch restarts from a clean state.
            this.markAllDirty();
            if (this.resumeQueued) {
                this.resumeQueued = false;
                this.refreshDone = true;
            }
            if (this.resumeFlag) {
                this.resumeFlag = false;
            }
            if (this.screenManager != null) {
                this.screenManager.setEnabled(true);
                this.screenManager.resetState();
            }
        } else if (cmd == 5) {
            // Resumes the sound saved in pendingItem; when that is the ready state's sound, the
            // fade restarts too.
            if (this.pendingItem != -1) {
                this.resources.resumeSound(this.pendingItem);
                if (this.pendingItem == MapData.stateReady)
                    this.gameState.fadeActive = true;
            }
        } else if (cmd == 3) {
            // State 79 stops updateFrame and paintScreen. exitRequested keeps updateFrame from
            // requesting this command again, and an active session is told before the parent
            // handles the command.
            this.currentState = 79;
            this.exitRequested = true;
            resetKeys();
            if (this.server != null && this.server.netState != 0) {
                this.server.onSessionReady();
            }
        }
        super.handleCommand(cmd);
    }

    /**
     * Re-reads the screen size and redoes every size-dependent layout: label count, battle map and
     * camera, open menus, the dialog, the message text and the soft-key bar. It clears the key
     * state first.
     */
    public void relayoutScreen() {
        this.screenWidth = queryWidth();
        this.screenHeight = queryHeight();
        resetKeys();
        MapData.labelCount = this.screenHeight < 150
            ? this.screenHeight * 2 / 3
            : (this.screenHeight < 170 ? this.screenHeight / 2 : this.screenHeight * 3 / 4);
        if (this.screenHeight < this.screenWidth)
            MapData.labelCount = this.screenHeight * 2 / 3;
        this.markAllDirty();
        // The battle view is rebuilt when its screen is shown (states 1 and 34) or its turn state
        // is 1.
        if (this.battleView != null && (this.currentState == 1 || this.currentState == 34 || this.battleView.turnState == 1)) {
            this.battleView.setActive(this.battleView.getMessageType() != 3);
            if (this.battleView.created) {
                this.battleView.buildMap();
                if (this.battleView.subScreenOpen) {
                    this.battleView.subScreen.setFocus(true);
                }
                // The camera is recentred unless the player can act and the state is 1.
                if (!this.battleView.canAct() || this.currentState != 1) {
                    this.battleView.updateCamera();
                }
            }
            // In battle states 2, 3, 5, 6 and 10, the command menu is laid out again and rebuilt
            // for the new size.
            if (this.battleView.getState() == 2 || this.battleView.getState() == 3
                || this.battleView.getState() == 5 || this.battleView.getState() == 6
                || this.battleView.getState() == 10) {
                this.battleView.commandMenu.resetLayout();
                this.battleView.commandMenu.buildEntries();
            }
        }
        if (this.activeMenu != null) {
            this.activeMenu.resetLayout();
            this.activeMenu.buildEntries();
        }
        if (this.inDialog)
            this.computeDialogLayout();
        // Scroll is reset before the message is rewrapped, because the old offset may exceed the
        // new content height.
        this.scrollOffset = 0;
        if (this.messageText != null) {
            applyBackground();
            computeListLayout();
            setFont(this.lineRows);
            this.setTextB(this.messageText, this.listWidth);
        }
        // States 51, 59 and 52 keep their selection. Other states go back to row 0, or, while a
        // resume is queued, only note pendingRefresh.
        if (this.maxIndex > 0 && this.currentState != 51 && this.currentState != 59 && this.currentState != 52) {
            if (!this.resumeQueued)
                setSelectedIndex((byte) 0);
            else
                this.pendingRefresh = true;
        }
        this.redrawPending = true;
        if (this.screenManager != null) {
            this.screenManager.setEnabled(true);
            this.layoutButtons();
        }
        // The bottom bar is 55 px, plus one when the space above it would otherwise be odd. A 320
        // px high screen leaves 265, so the bar becomes 56 and 264 remains.
        if (this.screenRenderer != null && this.resources != null && this.resources.choiceButton != null) {
            this.screenRenderer.bottomBarHeight = 55;
            if ((this.screenHeight - this.screenRenderer.bottomBarHeight & 1) == 1)
                this.screenRenderer.bottomBarHeight++;
        }
    }

    /**
     * Asks every visible layer to redraw: this screen, the active menu, and the battle view with
     * its sub-screen and command menu.
     */
    public void markAllDirty() {
        this.needsRepaint = true;
        if (this.activeMenu != null)
            this.activeMenu.needsRedraw = true;
        if (this.battleView != null) {
            this.battleView.redrawRequested = true;
            if (this.battleView.subScreenOpen)
                this.battleView.subScreen.dirty = true;
            if (this.battleView.commandMenu != null)
                this.battleView.commandMenu.needsRedraw = true;
        }
    }

    /**
     * Map loading callback; this one ignores the event.
     */
    public void onMapEvent(int value) {
    }

    /**
     * Only the left edge and the cell size are kept. addMapObject divides pixel positions by
     * cellWidth and cellHeight, so this must arrive before any object does.
     */
    public void setMapHeader(int mapType, int flags, int left, int width, int height, int layers, int extra) {
        this.gridLeft = left;
        this.cellWidth = width;
        this.cellHeight = height;
    }

    public void onMapLayer(int layer, int count) {
    }

    /**
     * Clears the previous map's object tables and allocates an empty columns by rows grid. Cells
     * stay null until setMapCell fills them.
     */
    public void initMapCells(int columns, int rows) {
        this.gameState.clearCellLists();
        this.gameState.clearCellVectors();
        this.gameState.offsetX = columns;
        this.gameState.offsetY = rows;
        this.gameState.cells = new Cell[columns][rows];
    }

    /**
     * Stores a cell only for a kind that ItemKind.of recognises. Other kinds leave the grid entry
     * null, which the preview painters skip.
     */
    public void setMapCell(int column, int row, int kind) {
        if (GameCanvas.checkHash0()) {
            return;
        }
        ItemKind itemKind = ItemKind.of((byte) kind);
        if (itemKind != null) {
            this.gameState.cells[column][row] = new Cell(itemKind, column, row);
        }
    }

    public void onMapObjectCount(int type, int count) {
    }

    /**
     * Object types 3 and 1 read a 16-bit index (type 3 reads a 16-bit key first) and add the cell
     * position to the controller's tables. Type 2 reads a rectangle into cellX to cellH and skips
     * a fifth value. Other types read nothing.
     */
    public void addMapObject(int type, int posX, int posY) {
        // pixel position to hex cell; odd rows are shifted by half a cell
        int row = (posY - 1) / this.cellHeight;
        int column = row % 2 == 1 ? (posX - 1) / this.cellWidth : (posX + 1) / this.cellWidth;
        if (type == 3) {
            // The key is read before the index; the two reads must stay in this order to match the
            // stream.
            int key = readBits(16);
            int index = readBits(16);
            boolean mark = true;
            // In state 70, positions are recorded only for frames whose image is loaded.
            if (this.currentState == 70 && this.screenRenderer.mainList.frames[index].image == null)
                mark = false;
            if (mark) {
                // Per index there is a table from key to a vector of positions; both are created
                // on first use.
                IntHashtable[] lists = this.gameState.cellLists;
                IntHashtable table = lists[index];
                if (table == null) {
                    table = new IntHashtable(4);
                    lists[index] = table;
                }
                if (table.get(key) == null) {
                    table.put(key, new Vector());
                }
                ((Vector) table.get(key)).addElement(new GridPosition(column, row, false));
            }
        } else if (type == 1) {
            int index = readBits(16);
            boolean mark = true;
            if (this.currentState == 70 && this.screenRenderer.mainList.frames[index].image == null)
                mark = false;
            if (mark) {
                if (this.gameState.cellVectors[index] == null) {
                    this.gameState.cellVectors[index] = new Vector();
                }
                GridPosition point = new GridPosition();
                point.x = column;
                point.y = row;
                this.gameState.cellVectors[index].addElement(point);
            }
        } else if (type == 2) {
            this.cellX = readBits(16);
            this.cellY = readBits(16);
            this.cellW = readBits(16);
            this.cellH = readBits(16);
            readBits(16);
        }
    }

    /**
     * Per-frame update: refresh frameDelta and the keys, run touch input unless cooling down, and
     * advance the controller unless the loop is stopped. After that it carries out a requested URL
     * open or pause.
     */
    public void updateFrame() {
        frameDelta = getFrameDelta();
        this.spareFlagPI = false;
        updateKeys();
        if (this.screenManager != null) {
            // A repeating touch resets the manager and starts a cooldown. With 40 ms frames the
            // cooldown goes 1, 41, 81, 121 and then 0, so touch skips three frames.
            if (this.screenManager.isRepeating()) {
                this.screenManager.resetState();
                this.inputCooldown = 1;
            }
            if (this.inputCooldown == 0) {
                this.screenManager.update();
            } else {
                this.inputCooldown += frameDelta;
                if (this.inputCooldown > 100)
                    this.inputCooldown = 0;
            }
        }
        if (this.currentState != 79) {
            this.gameState.updateGame();
            this.spareFlagPO = false;
        } else if (this.currentState == 79 && !this.exitRequested) {
            requestCommand(3);
        }
        if (this.openUrlRequested) {
            platformRequest(this.platformUrl);
            this.openUrlRequested = false;
        }
        if (this.pauseRequested) {
            this.currentState = 79;
            if (this.server.netState != 0) {
                this.server.onSessionReady();
            }
            this.pauseRequested = false;
        }
    }

    /**
     * Shows the first pending server report as its formatted time, " - ", and its secret text.
     * This happens only for menu kind 1 with reportPending set, no dialog open and a state other
     * than 3. Reports with a URL get a two-button dialog and the others a plain message, and the
     * shown report is then removed from the array.
     */
    public void showNextReport() {
        if (this.menuKind == 1 && this.reportPending && !this.inDialog && this.currentState != 3
            && this.pendingReports != null && this.pendingReports.length > 0) {
            this.currentReport = this.pendingReports[0];
            textBuffer.setLength(0);
            textBuffer.append(MapData.formatDateTime(this.currentReport.createdAt.getTime()));
            textBuffer.append(" - ").append(this.currentReport.secret);
            String text = textBuffer.toString();
            if (this.currentReport.url == null)
                showMessage((byte) 48, text, this.textTable.lookup(356));
            else
                showDialog((byte) 48, text, this.textTable.lookup(356), this.textTable.lookup(626), this.textTable.lookup(162), (byte) 1);
            ServerEntry[] reports = new ServerEntry[this.pendingReports.length - 1 >= 0 ? this.pendingReports.length - 1 : 0];
            System.arraycopy(this.pendingReports, 1, reports, 0, reports.length);
            this.pendingReports = reports;
        }
    }

    /**
     * Sets up the ticker for a new text and returns true when the text is wider than the box and
     * will scroll. Passing the same text again keeps the running offset and only reports whether
     * it scrolls. A new scrolling text starts at an offset of minus half the width, which shifts
     * it right by half the box.
     */
    public boolean startTicker(String text, int x, int y, int width, int height) {
        if (!text.equals(this.tickerText)) {
            this.tickerTextWidth = stringWidth(text);
            this.tickerX = (short) x;
            this.tickerY = (short) y;
            this.tickerWidth = (short) width;
            this.tickerHeight = (short) height;
            this.tickerText = text;
            this.tickerActive = true;
            if (this.tickerTextWidth > this.tickerWidth) {
                this.tickerOffset = (short) -(width / 2);
                return true;
            }
        } else if (this.tickerTextWidth > this.tickerWidth) {
            return true;
        }
        return false;
    }

    /**
     * Clears the ticker, so the next startTicker treats any text as new and paintTicker draws
     * nothing.
     */
    public void resetTicker() {
        this.tickerTimer = 0;
        this.tickerOffset = 0;
        this.tickerX = 0;
        this.tickerY = 0;
        this.tickerWidth = 0;
        this.tickerHeight = 0;
        this.tickerText = null;
        this.tickerActive = false;
    }

    public void paintHook(Graphics canvas) {
    }

    /**
     * Each time more than 40 ms have gathered, the text moves 3 px left. Once the offset passes
     * the text width it restarts at minus the box width, so the text re-enters from the right
     * edge. With frameDelta 50 it moves every second frame.
     */
    public void paintTicker(Graphics canvas) {
        if (this.tickerTextWidth > this.tickerWidth && this.tickerActive) {
            if (this.tickerTimer > 40) {
                this.tickerTimer = 0;
                if (this.tickerOffset > this.tickerTextWidth)
                    this.tickerOffset = (short) -this.tickerWidth;
                else
                    this.tickerOffset += 3;
            } else
                this.tickerTimer += frameDelta;
        }
        if (this.tickerText != null) {
            setClip(canvas, this.tickerX, this.tickerY, this.tickerWidth, this.tickerHeight);
            // The ticker is clipped to its box and hidden under a dialog or an open battle
            // message.
            if (!this.inDialog && (this.battleView == null || !this.battleView.messageOpen))
                drawText(canvas, this.tickerText, this.tickerX - this.tickerOffset, this.tickerY, 16);
        }
    }

    /**
     * Frees memory and asks updateFrame to stop the loop on its next pass.
     */
    public void requestPause() {
        System.gc();
        this.pauseRequested = true;
    }

    /**
     * Paints one frame unless the loop is stopped (state 79); a size change forces a full repaint
     * first.
     */
    public void paintScreen(Graphics g) {
        if (this.currentState != 79) {
            if (sizeChanged()) {
                this.needsRepaint = true;
                if (this.battleView != null && (this.currentState == 1 || this.currentState == 34) && !this.battleView.redrawRequested) {
                    this.battleView.redrawRequested = true;
                }
            }
            if (this.inDialog) {
                // In dialog state 3 the previous screen is painted underneath. Otherwise selection
                // highlights are removed while the screen under the dialog is painted, so it shows
                // none, and restored afterwards.
                if (this.currentState == 3) {
                    paintStateA(this.previousState, g);
                    if (this.previousState == 49)
                        resetClip(g);
                } else {
                    this.gameState.deselectAll();
                    paintStateA(this.currentState, g);
                    this.gameState.selectAll();
                }
                paintHud(g);
            } else {
                paintStateA(this.currentState, g);
            }
            paintTicker(g);
            paintHook(g);
            paintFlash(g);
            if (this.battleView != null && this.battleView.subScreenOpen)
                this.needsRepaint = false;
            // The redraw requested by relayoutScreen is passed on to the controller when an info
            // button exists.
            if (this.redrawPending) {
                if (this.screenManager != null && !this.infoGroup.isEmpty())
                    this.gameState.needsRedraw2 = true;
                this.redrawPending = false;
            }
        }
    }

    /**
     * Draws the player list with its hints. When a menu is active it also draws a framed popup
     * titled from messages at MapData.messageIndex, with a single right label; otherwise stale
     * dialog touch items are cleared. Does nothing while inMenu is set.
     */
    public void paintPlayerDialog(Graphics canvas, String title, String leftText, String rightText, boolean selector, boolean rosterBackground, boolean modeA, boolean modeB) {
        if (!this.inMenu) {
            this.screenRenderer.paintPlayerList(canvas, title, true, rosterBackground, modeA, leftText, rightText, modeB);
            if (selector) {
                this.screenRenderer.paintSelectedWidget(canvas);
            }
            if (this.activeMenu != null) {
                clipScreen(canvas);
                String menuTitle = (String) messages.elementAt(MapData.messageIndex);
                this.resources.drawPanel(canvas, menuTitle, this.screenRenderer.popupOuterX, this.screenRenderer.popupOuterY, this.screenRenderer.popupOuterWidth, this.screenRenderer.popupOuterHeight, this.screenRenderer.popupInnerX, this.screenRenderer.popupInnerY, this.screenRenderer.popupInnerHeight, this.screenRenderer.popupInnerWidth, this.screenRenderer.popupCenterX, this.screenRenderer.popupWide);
                this.activeMenu.paint(canvas);
                clipScreen(canvas);
                paintBottomBar(canvas, null, this.textTable.lookup(156), true);
                return;
            }
            if (!this.dialogItems.isEmpty())
                this.dialogItems.clear();
        }
    }

    /**
     * First of three chained dispatchers: states not handled here go to paintStateB and then to
     * paintStateC. Cases guarded by needsRepaint draw a static background once and clear the flag.
     */
    public void paintStateA(int state, Graphics canvas) {
        switch (state) {
            case 0:
                return;
            case 2:
                this.screenRenderer.paintMarketScreen(canvas);
                return;
            case 4:
                // Painting state 4 records that its warning was shown.
                paintMenuWithHint(canvas, this.textTable.lookup(229), null);
                this.warningShown = true;
                return;
            case 7:
                this.screenRenderer.paintGridScreen(canvas);
                return;
            case 10:
                this.screenRenderer.paintGridScreen(canvas);
                return;
            case 11:
                paintMenuWithHint(canvas, this.textTable.lookup(127), this.textTable.lookup(156));
                return;
            case 12:
                paintMenuWithHint(canvas, this.textTable.lookup(128), this.textTable.lookup(156));
                return;
            case 15:
                this.screenRenderer.paintProfileScreen(canvas);
                return;
            case 16:
                paintMenuScreen(canvas);
                return;
            case 35:
                if (this.needsRepaint) {
                    paintBanner(canvas, true);
                    this.needsRepaint = false;
                    return;
                }
                break;
            case 36:
                paintMenuScreen(canvas);
                return;
            case 40:
                this.screenRenderer.paintConfirmScreen(canvas);
                return;
            case 41:
                paintMenuScreen(canvas);
                return;
            case 42:
                paintMenuScreen(canvas);
                return;
            case 49:
                if (this.needsRepaint) {
                    this.screenRenderer.paintTitleBar(canvas, "UNIWAR", false);
                    this.needsRepaint = false;
                    return;
                }
                break;
            case 55: {
                this.headerMessage = (String) messages.elementAt(0);
                String closeButton = null;
                if (this.activeMenu == null) {
                    closeButton = this.textTable.lookup(156);
                }
                paintPlayerDialog(canvas, this.headerMessage, null, closeButton, true, false, true, false);
                this.screenRenderer.paintMessageScreen(canvas);
                return;
            }
            case 58:
                paintMenuScreen(canvas);
                return;
            case 62:
                this.screenRenderer.paintGameList(canvas);
                return;
            case 63:
                this.screenRenderer.paintGridScreen(canvas);
                if (this.currentState != 3) {
                    this.screenRenderer.paintAlertScreen(canvas);
                    return;
                }
                break;
            case 65:
                this.screenRenderer.paintEmptyScreen(canvas);
                return;
            case 66:
                paintMenuScreen(canvas);
                return;
            case 68:
                this.screenRenderer.paintWaitScreen(canvas);
                return;
            case 69:
                this.screenRenderer.paintTitleBar(canvas, this.textTable.lookup(116), false);
                return;
            case 71:
                paintMenuWithHint(canvas, this.textTable.lookup(116), this.textTable.lookup(156));
                return;
            // Loading screen: a black fill, the "LOADING..." text and bar, and the logo at the
            // bottom centre. In landscape both sit around the upper third, so a 320 by 240 screen
            // puts the bar at y 81; in portrait they are centred vertically.
            case 74:
                canvas.setColor(0);
                canvas.fillRect(0, 0, this.screenWidth, this.screenHeight);
                setFont(this.resources.fontMenu);
                if (this.screenWidth > this.screenHeight) {
                    drawText(canvas, "LOADING...", this.screenWidth >> 1, this.screenHeight / 3 - fontHeight() - 1, 1);
                    drawFrame(canvas, this.resources.loadingFrames, this.resources.loadingFrame, this.screenWidth >> 1, this.screenHeight / 3 + 1, 0);
                } else {
                    drawText(canvas, "LOADING...", this.screenWidth >> 1, (this.screenHeight - fontHeight() >> 1) - 1, 1);
                    drawFrame(canvas, this.resources.loadingFrames, this.resources.loadingFrame, this.screenWidth >> 1, (this.screenHeight + fontHeight() >> 1) + 1, 0);
                }
                drawFrame(canvas, this.resources.logoFrames, this.resources.logoFrame, this.screenWidth >> 1, this.screenHeight, 0);
                return;
            case 78:
                this.screenRenderer.paintNoteScreen(canvas);
                return;
            case 81:
                paintMenuScreen(canvas);
                return;
            case 83:
                // States 83 and 87 repaint the banner only once but draw their soft keys every
                // frame.
                if (this.needsRepaint) {
                    paintBanner(canvas, true);
                    this.needsRepaint = false;
                }
                paintBottomBar(canvas, null, this.textTable.lookup(114), false);
                return;
            case 84:
                this.screenRenderer.paintMarketScreen(canvas);
                this.screenRenderer.paintDialogScreen(canvas);
                return;
            case 87:
                if (this.needsRepaint) {
                    paintBanner(canvas, true);
                    this.needsRepaint = false;
                }
                paintBottomBar(canvas, this.textTable.lookup(278), null, false);
                return;
            default:
                paintStateB(state, canvas);
                break;
        }
    }

    /**
     * Second dispatcher; anything not listed here falls through to paintStateC.
     */
    public void paintStateB(int state, Graphics gfx) {
        switch (state) {
            case 1:
                if (this.battleView != null) {
                    this.battleView.paint(gfx);
                    return;
                }
                break;
            case 6:
                // States 6 and 48 show the battle only while inMenu is set.
                if (this.inMenu && this.battleView != null) {
                    this.battleView.paint(gfx);
                    return;
                }
                break;
            case 19:
                if (!this.inMenu) {
                    this.screenRenderer.paintPlayerRoster(gfx);
                    if (this.activeMenu != null) {
                        clipScreen(gfx);
                        String menuTitle = this.textTable.lookup(730);
                        this.resources.drawPanel(gfx, menuTitle, this.screenRenderer.popupOuterX, this.screenRenderer.popupOuterY, this.screenRenderer.popupOuterWidth, this.screenRenderer.popupOuterHeight, this.screenRenderer.popupInnerX, this.screenRenderer.popupInnerY, this.screenRenderer.popupInnerHeight, this.screenRenderer.popupInnerWidth, this.screenRenderer.popupCenterX, this.screenRenderer.popupWide);
                        this.activeMenu.paint(gfx);
                        clipScreen(gfx);
                        paintBottomBar(gfx, null, this.textTable.lookup(156), true);
                    } else if (!this.dialogItems.isEmpty()) {
                        this.dialogItems.clear();
                    }
                }
                this.needsRepaint = false;
                return;
            case 22:
                this.headerMessage = (String) messages.elementAt(0);
                paintPlayerDialog(gfx, this.headerMessage, this.textTable.lookup(226), this.textTable.lookup(156), true, true, false, true);
                return;
            case 23:
                this.headerMessage = (String) messages.elementAt(0);
                paintPlayerDialog(gfx, this.headerMessage, this.textTable.lookup(226), this.textTable.lookup(156), true, true, false, true);
                return;
            case 24:
                this.headerMessage = (String) messages.elementAt(0);
                paintPlayerDialog(gfx, this.headerMessage, this.textTable.lookup(226), this.textTable.lookup(156), true, true, false, true);
                return;
            case 48:
                if (this.inMenu && this.battleView != null) {
                    this.battleView.paint(gfx);
                    return;
                }
                break;
            case 54: {
                this.headerMessage = (String) messages.elementAt(0);
                String hintB1 = null;
                String hintA1 = null;
                if (this.activeMenu == null && !this.subMenuOpen) {
                    hintA1 = this.textTable.lookup(310);
                    hintB1 = this.textTable.lookup(156);
                }
                paintPlayerDialog(gfx, this.headerMessage, hintA1, hintB1, true, false, true, false);
                return;
            }
            case 60:
                this.screenRenderer.paintStatsScreen(gfx);
                return;
            case 72:
                this.textInput.paintScreen(gfx);
                return;
            // The left hint depends on the menu: lookup(155) with a menu, lookup(226) only when
            // the renderer has rows, and none otherwise.
            case 73: {
                this.headerMessage = (String) messages.elementAt(0);
                String hintB1 = this.textTable.lookup(156);
                String hintA1 = null;
                if (this.activeMenu == null) {
                    if (this.screenRenderer.rowItems.size() > 0) {
                        hintA1 = this.textTable.lookup(226);
                    }
                } else {
                    hintA1 = this.textTable.lookup(155);
                }
                paintPlayerDialog(gfx, this.headerMessage, hintA1, hintB1, true, true, false, false);
                return;
            }
            default:
                paintStateC(state, gfx);
                break;
        }
    }

    /**
     * Last dispatcher; states not listed here paint nothing.
     */
    public void paintStateC(int state, Graphics canvas) {
        switch (state) {
            case 31:
                return;
            case 33:
                this.screenRenderer.paintPagedCarousel(canvas);
                return;
            case 34:
                // State 34 draws the battle only on a pending repaint.
                if (this.needsRepaint && this.battleView != null) {
                    this.battleView.paint(canvas);
                    return;
                }
                break;
            case 37:
                if (this.needsRepaint) {
                    paintBanner(canvas, true);
                    this.needsRepaint = false;
                    return;
                }
                break;
            case 39:
                if (this.needsRepaint) {
                    this.screenRenderer.paintTitleBar(canvas, this.textTable.lookup(130), false);
                    setFont(this.resources.fontText);
                    drawText(canvas, this.textTable.lookup(167), this.screenWidth / 2, this.screenHeight / 2, 17);
                    this.needsRepaint = false;
                }
                if (!this.inDialog) {
                    paintBottomBar(canvas, this.textTable.lookup(159), this.textTable.lookup(160), false);
                    return;
                }
                break;
            case 45:
                this.screenRenderer.paintEquipmentScreen(canvas);
                return;
            case 46:
                this.screenRenderer.paintTradeScreen(canvas);
                return;
            case 51:
                this.screenRenderer.paintStatusScreen(canvas);
                return;
            case 52:
                this.screenRenderer.paintInventoryScreen(canvas);
                return;
            case 59:
                this.screenRenderer.paintPortfolioScreen(canvas);
                return;
            case 64:
                if (!this.inMenu) {
                    // After more than 500 idle, one forced repaint happens; delayedRepaintDone keeps it to
                    // one.
                    if (this.elapsedTime > 500 && !this.delayedRepaintDone) {
                        this.needsRepaint = true;
                        this.delayedRepaintDone = true;
                    }
                    String leftLabel = null;
                    String rightLabel = null;
                    if (this.needsRepaint && this.battleView != null) {
                        // Menu kind 1 uses the backdrop when all its images and the header title
                        // are loaded; otherwise a title bar is drawn.
                        if (this.menuKind == 1 && this.screenRenderer.landscapeBackground != null && this.screenRenderer.portraitBackground != null && this.screenRenderer.headerTitle != null)
                            this.screenRenderer.paintBackdrop(canvas);
                        else
                            this.screenRenderer.paintTitleBar(canvas, this.textTable.lookup(188), false);
                        if (this.menuKind != 1)
                            this.battleView.redrawRequested = true;
                        this.screenRenderer.paintDetailScreen(canvas, this.pendingLabel, this.resources.fontText, this.resources.fontText);
                        resetClip(canvas);
                        this.needsRepaint = false;
                    }
                    // The left label is hidden in dialog state 3, and the right one while a dialog
                    // is open or the controller is dirty.
                    if (this.currentState != 3)
                        leftLabel = this.textTable.lookup(278);
                    if (this.battleView != null && !this.inDialog && !this.gameState.dirty)
                        rightLabel = this.textTable.lookup(164);
                    paintBottomBar(canvas, leftLabel, rightLabel, false);
                    return;
                }
                // With a dialog open, inMenu is cleared so the next frame takes the painting
                // branch above.
                if (this.inDialog) {
                    this.inMenu = false;
                    return;
                }
                break;
            case 67:
                this.screenRenderer.paintWidgetScreen(canvas);
                return;
            case 75:
                if (!this.inMenu && this.needsRepaint && this.battleView != null) {
                    this.screenRenderer.paintBackdrop(canvas);
                    this.needsRepaint = false;
                    return;
                }
                break;
            case 77:
                this.screenRenderer.paintLoadingScreen(canvas);
                return;
            default:
                break;
        }
    }

    public void paintFlash(Graphics canvas) {
        if (this.battleView != null && this.battleView.overlayActive) {
            return;
        }
        if (this.flashTimer > 0) {
            int colour = canvas.getColor();
            String text = new String(MapData.letterKeysA[0]);
            stringWidth(text);
            prepareString(text);
            fontHeight();
            fontAscent();
            canvas.setColor(colour);
        }
    }

    /**
     * Draws the open dialog over the screen with the clip reset, then the footer when one was
     * requested.
     */
    public void paintHud(Graphics canvas) {
        if (GameCanvas.checkHash9()) {
            return;
        }
        resetClip(canvas);
        this.paintDialog(canvas, this.titleText, this.headerText, this.subText, this.footerText, this.dialogStyle);
        if (this.showFooter)
            this.drawHeader(canvas);
    }

    /**
     * Message with the default title lookup(154).
     */
    public void showMessage(byte msgType, String message) {
        this.showMessage(msgType, message, this.textTable.lookup(154));
    }

    public void showMessage(byte someState, String headerText, String titleText) {
        showDialog(someState, headerText, titleText, null, null, (byte) 0);
    }

    /**
     * Opens a dialog without a footer; style picks the soft labels in paintDialogFrame.
     */
    public void showDialog(byte someState, String headerText, String titleText, String buttonText_A, String buttonText_B, byte style) {
        if (GameCanvas.checkHash9()) {
            return;
        }
        this.openDialog(someState, headerText, titleText, buttonText_A, buttonText_B, style, false);
    }

    /**
     * Stores the dialog texts, upper-casing the title, so titleText must not be null. It registers
     * the footer frame only when showFooter is set, and computes the layout last because that step
     * measures the stored texts.
     */
    public void openDialog(byte type, String headerText, String titleText, String subText, String footerText, byte style, boolean showFooter) {
        this.dialogType = type;
        this.inDialog = true;
        this.headerText = headerText;
        this.titleText = titleText;
        this.titleText = this.titleText.toUpperCase();
        this.subText = subText;
        this.footerText = footerText;
        this.dialogStyle = style;
        this.showFooter = false;
        this.needsRepaint = true;
        this.showFooter = showFooter;
        if (this.battleView != null) {
            this.battleView.redrawRequested = true;
        }
        if (showFooter)
            registerFrame(this.resources.footerFrame, 1025, 8);
        this.computeDialogLayout();
    }

    /**
     * Closes the dialog and restores the scroll marks, so the next body starts unscrolled.
     * headerText stays while a battle message still uses it. The active menu loses its arrows and
     * repaints.
     */
    public void closeDialog() {
        this.dialogType = 0;
        this.scrollPos = -1000;
        this.scrollPos2 = -1000;
        this.showFooter = false;
        this.inDialog = false;
        this.screenChanged = true;
        if (this.battleView == null || !this.battleView.messageOpen)
            this.headerText = null;
        this.markAllDirty();
        if (this.activeMenu != null) {
            this.activeMenu.showUpArrow = false;
            this.activeMenu.showDownArrow = false;
            this.activeMenu.needsRepaint = true;
        }
    }

    /**
     * Sizes and centres the dialog. The width is 80% on screens 240 px or wider, otherwise 90%,
     * and is shrunk to the widest of header and title plus side padding when the header fits on
     * one line. The height grows row by row until the content fits.
     */
    public void computeDialogLayout() {
        this.recenterDialog = false;
        // compactPaging sizes the dialog for the ChoiceItems of an open choice dialog instead of
        // for its text.
        boolean compactPaging = this.subMenuOpen && !this.inDialog && this.gameState.items != null;
        int sidePad = this.resources.frames[165].width >> 1;
        int percent;
        if (this.screenWidth >= 240) {
            percent = 80;
        } else {
            percent = 90;
        }
        // For example, a 176 px screen gives 158 px and a 240 px screen gives 192 px.
        this.dialogWidth = percent * this.screenWidth / 100;
        int textWidth = this.dialogWidth - sidePad;
        if (this.headerText != null) {
            this.applyBackground();
            this.setHintText(this.headerText, textWidth);
        }
        this.dialogVariant = 3;
        // A one-line header is measured with the text font set by applyBackground and the title
        // with the title font; the text is then rewrapped at the narrower width.
        if (this.headerText != null && this.textLayout.lineCount() == 1) {
            int maxLineWidth = 0;
            int w = stringWidth(this.headerText);
            if (w > 0) {
                maxLineWidth = w;
            }
            setFont(this.resources.fontTitle);
            int titleWidth = stringWidth(this.titleText);
            if (titleWidth > maxLineWidth) {
                maxLineWidth = titleWidth;
            }
            if (maxLineWidth > 0) {
                this.dialogWidth = maxLineWidth + sidePad;
            }
            this.applyBackground();
            this.setHintText(this.headerText, this.dialogWidth - sidePad);
        }
        if (this.dialogVariant == 3) {
            this.dialogRows = 1;
            int linesHeight;
            if (compactPaging) {
                // (fontHeight()+8) shifted left by 2 is four field heights for three items, and
                // shifted left by 1 is two field heights for fewer, plus the button. With a 14 px
                // font that is 88 or 44 px plus the button.
                if (this.gameState.items.size() == 3) {
                    linesHeight = (fontHeight() + 8 << 2) + this.resources.choiceButton.height;
                } else {
                    linesHeight = (fontHeight() + 8 << 1) + this.resources.choiceButton.height;
                }
            } else {
                linesHeight = this.textLayout.lineCount() * this.textLayout.lineHeight();
            }
            if (this.showFooter) {
                linesHeight += this.textLayout.lineHeight();
            }
            short rowHeight = this.resources.frames[167].height;
            short topHeight = this.resources.frames[162].height;
            short bottomHeight = this.resources.frames[164].height;
            // Rows are added while the content is taller than the frame minus 12 px. With 20 px
            // rows, 10 px top and bottom strips and 45 px of text: one row gives 40 (45 > 28, so
            // continue) and two give 60 (45 > 48 fails). That leaves dialogRows at 2 and h at 60.
            // A row that would not fit on screen is dropped and the loop stops.
            int h = 0;
            if (compactPaging) {
                this.recenterDialog = false;
                int rows = 1;
                while (linesHeight > h - 12) {
                    int previousHeight = h;
                    h = rowHeight * rows + topHeight + bottomHeight;
                    // The compact limit keeps the dialog and its top strip above both soft-key
                    // images.
                    if (h + this.resources.frames[64].height > this.screenHeight - this.resources.softKeyBg.height - this.resources.softKeyBar.height) {
                        h = previousHeight;
                        break;
                    }
                    this.dialogRows = rows;
                    rows++;
                }
                // When the space above a centred dialog is smaller than the soft-key background
                // height, recenterDialog asks paintChoiceTriple to centre it higher.
                if ((this.screenHeight - (h + this.resources.frames[64].height) >> 1) < this.resources.softKeyBg.height) {
                    this.recenterDialog = true;
                }
            } else {
                int rows = 1;
                while (linesHeight > h - 12) {
                    int previousHeight = h;
                    h = rowHeight * rows + topHeight + bottomHeight;
                    // The text dialog also keeps 30 px clear beyond the soft-key background and
                    // the top strip.
                    if (h > this.screenHeight - this.resources.softKeyBg.height - this.resources.frames[64].height - 30) {
                        h = previousHeight;
                        break;
                    }
                    this.dialogRows = rows;
                    rows++;
                }
            }
            // The top strip (frame 64) sits above the rows and is added here.
            this.dialogHeight = h + this.resources.frames[64].height;
        }
        // Centred: a width of 192 on a 240 px screen gives x 24.
        this.dialogX = this.screenWidth - this.dialogWidth >> 1;
        this.dialogY = this.screenHeight - this.dialogHeight >> 1;
    }

    /**
     * The frame is painted first because it sets labelY, which paintBodyText uses as its lower
     * bound.
     */
    public void paintDialog(Graphics canvas, String title, String bodyText, String textA, String textB, byte style) {
        this.paintDialogFrame(canvas, title, textA, textB, style);
        this.paintBodyText(canvas, bodyText);
    }

    /**
     * Draws the frame as stacked three-piece bars across the dialog width: the top strip, the
     * title bar, dialogRows row bars and the bottom. It then draws the centred title and the soft
     * labels.
     */
    public void paintDialogFrame(Graphics canvas, String title, String textA, String textB, byte style) {
        Sprite topEdge = this.resources.frames[64];
        Sprite topCenter = this.resources.frames[65];
        Sprite titleEdge = this.resources.frames[166];
        Sprite titleCenter = this.resources.frames[162];
        Sprite rowEdge = this.resources.frames[165];
        Sprite rowCenter = this.resources.frames[167];
        Sprite bottomEdge = this.resources.frames[163];
        Sprite bottomCenter = this.resources.frames[164];
        ScreenRenderer.paintHorizontalBar(canvas, topEdge, topCenter, topEdge, this.dialogX, this.dialogY, this.dialogWidth, 2, 0, 0, 2);
        ScreenRenderer.paintHorizontalBar(canvas, titleEdge, titleCenter, titleEdge, this.dialogX, this.dialogY + topEdge.height, this.dialogWidth, 2, 0, 0, 2);
        int y = this.dialogY + topEdge.height + titleCenter.height;
        for (int i = 0; i < this.dialogRows; i++) {
            ScreenRenderer.paintHorizontalBar(canvas, rowEdge, rowCenter, rowEdge, this.dialogX, y, this.dialogWidth, 2, 0, 0, 2);
            y += rowCenter.height;
        }
        ScreenRenderer.paintHorizontalBar(canvas, bottomEdge, bottomCenter, bottomEdge, this.dialogX, y, this.dialogWidth, 2, 0, 0, 2);
        setFont(this.resources.fontTitle);
        int titleY = this.dialogY + 1 + (topCenter.height - fontHeight());
        if (title != null)
            drawText(canvas, title, this.screenWidth >> 1, titleY, 1);
        // The body may reach down to 5 px above the dialog bottom, or 8 px on screens under 240 px
        // high.
        if (this.dialogVariant == 3) {
            this.labelY = (short) (this.dialogY + this.dialogHeight - 5);
            if (this.screenHeight < 240)
                this.labelY -= 3;
        } else {
            this.labelY = (short) (this.dialogY + ((Sprite) null).height + topEdge.height - 5);
        }
        // Style 0 shows only the left label lookup(278), style 2 shows none, and any other style
        // shows the labels passed in.
        if (style == 0) {
            textA = this.textTable.lookup(278);
            textB = null;
        } else if (style == 2) {
            textA = null;
            textB = null;
        }
        // States 83 and 87 draw their own soft keys, so the dialog does not draw them here.
        if (this.currentState != 83 && this.currentState != 87) {
            this.paintBottomBar(canvas, textA, textB, true);
        }
    }

    /**
     * Lays out and draws a one-field choice dialog from gameState.items: item 0 is the field under
     * msgA, and item 1 is the button at the bottom. The frame, titled msgB, is repainted only on a
     * full repaint or in states 63 and 55.
     */
    public void paintChoicePair(Graphics g, String msgA, String msgB) {
        if (!this.inMenu) {
            this.subMenuOpen = true;
            this.computeDialogLayout();
            int x = this.dialogX;
            int y = this.dialogY;
            int w = this.dialogWidth;
            int h = this.dialogHeight;
            if (this.needsRepaint || stateOf() == 63 || stateOf() == 55) {
                this.paintDialogLabelOnly(g, msgB, x, y, w, h);
            }
            int textX = x + (this.screenWidth >> 4);
            int textY = y + this.resources.frames[64].height;
            setFont(this.resources.fontText);
            drawText(g, msgA, textX, textY, 4);
            int fieldY = textY + fontHeight();
            ChoiceItem ch = (ChoiceItem) this.gameState.items.elementAt(0);
            ch.posX = textX;
            ch.posY = fieldY;
            ch.width = w - this.screenWidth / 8;
            ch.height = 18;
            // The field's touch area is two text lines high and starts half a line above the
            // field: a 12 px font gives 24 px starting at fieldY - 6.
            ch.clickHeight = fontHeight() << 1;
            ch.clickY = fieldY - (ch.clickHeight >> 2);
            ch.paint(g);
            ChoiceItem button = (ChoiceItem) this.gameState.items.elementAt(1);
            // The button sits inside the dialog above the bottom strip (frame 33) and is centred
            // horizontally.
            int buttonY = this.dialogY + this.dialogHeight - this.resources.choiceButton.height - this.resources.frames[33].height;
            button.posX = this.screenWidth - button.getWidth() >> 1;
            button.posY = buttonY;
            button.paint(g);
        }
    }

    /**
     * Like paintChoicePair with a second field under msgB. Items 0, 1 and 2 are the two fields and
     * the button, and the frame is titled msgC.
     */
    public void paintChoiceTriple(Graphics g, String msgA, String msgB, String msgC) {
        if (!this.inMenu) {
            this.subMenuOpen = true;
            this.computeDialogLayout();
            // Re-centres the dialog in the space above the soft-key background when
            // computeDialogLayout found too little room.
            if (this.recenterDialog) {
                this.dialogY = this.screenHeight - this.resources.softKeyBg.height - this.dialogHeight >> 1;
            }
            int x = this.dialogX;
            int y = this.dialogY;
            int w = this.dialogWidth;
            int h = this.dialogHeight;
            if (this.needsRepaint || stateOf() == 84) {
                this.paintDialogLabelOnly(g, msgC, x, y, w, h);
            }
            int textX = x + (this.screenWidth >> 4);
            int textY = y + this.resources.frames[64].height;
            setFont(this.resources.fontText);
            drawText(g, msgA, textX, textY, 4);
            int fieldY = textY + fontHeight();
            ChoiceItem ch = (ChoiceItem) this.gameState.items.elementAt(0);
            ch.posX = textX;
            ch.posY = fieldY;
            ch.width = w - this.screenWidth / 8;
            ch.height = 18;
            ch.clickHeight = fontHeight() << 1;
            ch.clickY = fieldY - (ch.clickHeight >> 2);
            ch.paint(g);
            // The second label starts one field height (font height plus 8) below the first field.
            int secondY = fieldY + (fontHeight() + 8);
            setFont(this.resources.fontText);
            drawText(g, msgB, textX, secondY, 4);
            int secondFieldY = secondY + fontHeight();
            ChoiceItem ch1 = (ChoiceItem) this.gameState.items.elementAt(1);
            ch1.posX = textX;
            ch1.posY = secondFieldY;
            ch1.width = w - this.screenWidth / 8;
            ch1.height = 18;
            ch1.clickHeight = fontHeight() << 1;
            ch1.clickY = secondFieldY - (ch1.clickHeight >> 2);
            ch1.paint(g);
            ChoiceItem button = (ChoiceItem) this.gameState.items.elementAt(2);
            int buttonY = this.dialogY + this.dialogHeight - this.resources.choiceButton.height - this.resources.frames[33].height;
            button.posX = this.screenWidth - button.getWidth() >> 1;
            button.posY = buttonY;
            button.paint(g);
        }
    }

    /**
     * Paints the frame at the stored dialog rectangle, titled with bodyText, using style 2 so no
     * soft labels appear.
     */
    public void paintDialogLabelOnly(Graphics g, String bodyText, int x, int y, int w, int h) {
        this.paintDialogFrame(g, bodyText, null, null, (byte) 2);
    }

    /**
     * Draws the wrapped body between the top strip and labelY. If it fits, it moves down by a
     * quarter of the spare height unless a footer shares a multi-line body: 40 px of text in 60 px
     * moves 5 px.
     */
    public void paintBodyText(Graphics g, String bodyText) {
        int x = this.dialogX + (this.resources.frames[165].width >> 2);
        int y = this.dialogY + this.resources.frames[64].height + 5;
        this.applyBackground();
        if (this.textLayout != null) {
            int visibleHeight = this.labelY - y;
            int textHeight = this.textLayout.lineCount() * this.textLayout.lineHeight();
            if (textHeight > visibleHeight) {
                // text does not fit: scroll it upwards in a loop
                if (this.scrollPos == -1000) {
                    this.scrollPos2 = (short) -(visibleHeight / 2);
                    this.scrollPos = 0;
                }
                setClip(g, this.dialogX, y, this.dialogWidth, visibleHeight);
                // Each time more than 100 ms have gathered, the text moves up 4 px per 40 ms of
                // the last frame, and at least 4 px: a 90 ms frame moves 8. Past the end it
                // restarts one view height below, and setting needsRepaint keeps the animation
                // going.
                if (this.scrollPos > 100) {
                    this.scrollPos = 0;
                    if (this.scrollPos2 > textHeight) {
                        this.scrollPos2 = (short) -visibleHeight;
                    } else {
                        int step = 4 * (frameDelta / 40);
                        if (step < 4)
                            step = 4;
                        this.scrollPos2 += step;
                    }
                } else
                    this.scrollPos += frameDelta;
                this.textLayout.draw(g, x, y - this.scrollPos2, 1);
                this.needsRepaint = true;
                return;
            }
            if (!this.showFooter || this.textLayout.lineCount() <= 1)
                y += visibleHeight - textHeight >> 2;
            this.textLayout.draw(g, x, y, 1);
        }
    }

    /**
     * Selects the text font, or the battle's button font when no text font is loaded.
     */
    public void applyBackground() {
        if (this.resources.fontText != null) {
            setFont(this.resources.fontText);
            return;
        }
        if (this.battleView != null && this.battleView.buttonSprites != null)
            setFont(this.battleView.buttonSprites);
    }

    /**
     * Returns html keeping only characters that Windows1252Codec.isEncodable accepts and the font
     * can draw, plus spaces; newlines survive only when stripNonEntities is false. It uses both
     * static buffers, so html must not be one of them. When every character has a glyph, "a<b"
     * gives "a&lt;b" with encodeEntities, "a<b" when preserveAmpersand is also set, and "ab"
     * without encodeEntities.
     */
    public String escapeHtml(String html, boolean encodeEntities, boolean stripNonEntities, boolean preserveAmpersand) {
        logBuffer.setLength(0);
        logBuffer.append(html);
        textBuffer.setLength(0);
        int length = html.length();
        for (int i = 0; i < length; i++) {
            char c = logBuffer.charAt(i);
            if (Windows1252Codec.isEncodable(c) && (glyphFor(c) != null || c == ' ' || !stripNonEntities && c == '\n')) {
                // Characters in this list never pass through as themselves. With encodeEntities,
                // '&' becomes "&amp;" and '<' becomes "&lt;", or they stay raw when
                // preserveAmpersand is set. Every other listed symbol is dropped.
                if (c != '\u00a2' && c != '\u00a3' && c != '\u00a5' && c != '\u00a6'
                    && c != '\u00a7' && c != '\u00a9' && c != '\u00ab' && c != '\u00ae'
                    && c != '\u00b2' && c != '\u00b3' && c != '\u00b6' && c != '\u00b9'
                    && c != '\u20ac' && c != '\u2122' && c != '<' && c != '&'
                    && c != '\u00bd' && c != '\u00be' && c != '\u00a4' && c != '\u00b5'
                    && c != '\u00af' && c != '\u00b1' && c != '\u00b7' && c != '\u00b8'
                    && c != '\u00d0' && c != '\u00d7' && c != '\u00de' && c != '\u00f0'
                    && c != '\u00f7' && c != '\u00fe' && c != '$' && c != '\u00b0') {
                    textBuffer.append(c);
                } else if (encodeEntities) {
                    switch (c) {
                        case '&':
                            if (preserveAmpersand) {
                                textBuffer.append('&');
                                break;
                            }
                            textBuffer.append('&');
                            textBuffer.append('a');
                            textBuffer.append('m');
                            textBuffer.append('p');
                            textBuffer.append(';');
                            break;
                        case '<':
                            if (preserveAmpersand) {
                                textBuffer.append('<');
                                break;
                            }
                            textBuffer.append('&');
                            textBuffer.append('l');
                            textBuffer.append('t');
                            textBuffer.append(';');
                            break;
                        case '>':
                            if (preserveAmpersand) {
                                textBuffer.append('>');
                                break;
                            }
                            textBuffer.append('&');
                            textBuffer.append('g');
                            textBuffer.append('t');
                            textBuffer.append(';');
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return textBuffer.toString();
    }

    /**
     * Keeps only the ASCII digits: "12-a3" becomes "123", and a text with no digits gives an empty
     * string.
     */
    public String digitsOnly(String text) {
        logBuffer.setLength(0);
        logBuffer.append(text);
        textBuffer.setLength(0);
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = logBuffer.charAt(i);
            if ((c == '0') || (c == '1') || (c == '2') || (c == '3') || (c == '4') || (c == '5') || (c == '6')
                || (c == '7') || (c == '8') || (c == '9')) {
                textBuffer.append(c);
            }
        }
        return textBuffer.toString();
    }

    /**
     * Records which soft labels exist for the input checks and draws the touch extras when hint is
     * set. It then draws each non-empty label on its key background: pressed while held, or the
     * end-turn image on the right during a battle end sequence. An empty string sets that side's
     * flag but draws nothing.
     */
    public void paintBottomBar(Graphics g, String leftLabel, String rightLabel, boolean hint) {
        this.hasLeftLabel = leftLabel != null;
        this.hasRightLabel = rightLabel != null;
        int rightFrame = 0;
        int leftFrame = 0;
        if (this.hasLeftLabel) {
            leftFrame = this.resources.labelFrame(leftLabel);
        }
        if (this.hasRightLabel) {
            rightFrame = this.resources.labelFrame(rightLabel);
        }
        if (hint)
            this.screenRenderer.paintExtras(g);
        this.applyBackground();
        if (leftLabel != null && leftLabel.length() > 0) {
            if (this.altLeft)
                this.resources.softKeyBgPressed.draw(g, 0, this.screenHeight, 0);
            else
                this.resources.softKeyBg.draw(g, 0, this.screenHeight, 0);
            drawFrame(g, this.resources.frames, leftFrame, 0, this.screenHeight, 0);
        }
        if (rightLabel != null && rightLabel.length() > 0) {
            if (this.battleView != null && this.battleView.endSequence && !this.altRight)
                drawFrame(g, this.resources.frames, this.resources.endTurnFrame, this.screenWidth, this.screenHeight, 2);
            else if (this.altRight)
                this.resources.softKeyBgPressed.draw(g, this.screenWidth, this.screenHeight, 2);
            else
                this.resources.softKeyBg.draw(g, this.screenWidth, this.screenHeight, 2);
            drawFrame(g, this.resources.frames, rightFrame, this.screenWidth - (this.margins[0] << 1) - this.margins[2], this.screenHeight, 0);
        }
    }

    /**
     * Draws the battle's touch buttons from infoButtons entries 1 to 6, one per argument starting
     * at buttonA, with -1 meaning absent; buttons A to D lie horizontally and E and F vertically.
     * Each key image is drawn twice in its slot, at the start and w further on, then the icon. It
     * also records which buttons exist for the soft-key and battle key checks.
     */
    public void paintSideButtons(Graphics g, int buttonA, int buttonB, int buttonC, int buttonD, int buttonE, int buttonF) {
        if (!this.infoButtons.isEmpty()) {
            int baseY = this.screenHeight;
            int w = this.resources.sideButton.width << 1;
            short h = this.resources.sideButton.height;
            this.hasLeftLabel = buttonA != -1;
            this.hasRightLabel = buttonD != -1;
            this.battleView.keyA = buttonB != -1;
            this.battleView.keyB = buttonC != -1;
            this.battleView.keyC = buttonE != -1;
            this.battleView.keyD = buttonF != -1;
            if (buttonA != -1) {
                // Centred in the 70 px slot: with a 20 px image, w is 40 and the offset is 15.
                int targetX = this.infoButtons.get(1).x + (70 - w >> 1);
                Sprite bImg;
                // The first button looks pressed while held, or while it is the select icon and
                // the battle highlights the selection.
                if (!this.battleView.firstButtonPressed && (this.battleView == null || buttonA != this.resources.selectFrame || !this.battleView.selectHighlighted)) {
                    bImg = this.resources.sideButton;
                } else {
                    bImg = this.resources.sideButtonPressed;
                }
                bImg.draw(g, targetX, baseY, 0);
                bImg.draw(g, targetX + w, baseY, 2);
                drawFrame(g, this.resources.frames, buttonA, targetX, baseY, 0);
                // The unit icon also carries its mark and alert overlays.
                if (buttonA == this.resources.unitFrame) {
                    if (this.battleView.unitMarked)
                        drawFrame(g, this.resources.frames, this.resources.unitMarkFrame, targetX, baseY, 0);
                    if (this.battleView.unitAlerted)
                        drawFrame(g, this.resources.frames, this.resources.unitAlertFrame, targetX, baseY, 0);
                }
            }
            if (buttonB != -1) {
                int targetX = this.infoButtons.get(2).x + (70 - w >> 1);
                Sprite bImg;
                if (this.battleView.pressedA)
                    bImg = this.resources.sideButtonPressed;
                else
                    bImg = this.resources.sideButton;
                bImg.draw(g, targetX, baseY, 0);
                bImg.draw(g, targetX + w, baseY, 2);
                drawFrame(g, this.resources.frames, buttonB, targetX, baseY, 0);
                if (buttonB == this.resources.unitFrame) {
                    if (this.battleView.unitMarked)
                        drawFrame(g, this.resources.frames, this.resources.unitMarkFrame, targetX, baseY, 0);
                    if (this.battleView.unitAlerted)
                        drawFrame(g, this.resources.frames, this.resources.unitAlertFrame, targetX, baseY, 0);
                }
            }
            // The third button stays hidden while the unit panel is busy, even though
            // keyB was set above.
            if (buttonC != -1 && !this.battleView.unitPanel.isBusy()) {
                int targetX = this.infoButtons.get(3).x + (70 - w >> 1);
                Sprite bImg;
                if (this.battleView.pressedB)
                    bImg = this.resources.sideButtonPressed;
                else
                    bImg = this.resources.sideButton;
                bImg.draw(g, targetX, baseY, 0);
                bImg.draw(g, targetX + w, baseY, 2);
                drawFrame(g, this.resources.frames, buttonC, targetX, baseY, 0);
            }
            if (buttonD != -1) {
                int targetX = this.infoButtons.get(4).x + (70 - w >> 1);
                Sprite bImg;
                if (this.battleView.fourthButtonPressed)
                    bImg = this.resources.sideButtonPressed;
                else
                    bImg = this.resources.sideButton;
                bImg.draw(g, targetX, baseY, 0);
                bImg.draw(g, targetX + w, baseY, 2);
                drawFrame(g, this.resources.frames, buttonD, targetX, baseY, 0);
            }
            if (buttonE != -1) {
                int left = this.infoButtons.get(5).x;
                int targetY = this.infoButtons.get(5).y + (70 - w >> 1);
                int targetX = left + (60 - h);
                Sprite bImg;
                if (this.battleView.pressedC)
                    bImg = this.resources.sideButtonVerticalPressed;
                else
                    bImg = this.resources.sideButtonVertical;
                bImg.draw(g, targetX, targetY, 0);
                bImg.draw(g, targetX, targetY + w, 1);
                drawFrame(g, this.resources.frames, buttonE, targetX - 3, targetY + w - 10, 0);
            }
            if (buttonF != -1) {
                int left = this.infoButtons.get(6).x;
                int targetY = this.infoButtons.get(6).y + (70 - w >> 1);
                Sprite bImg;
                if (this.battleView.pressedD)
                    bImg = this.resources.sideButtonVerticalPressed;
                else
                    bImg = this.resources.sideButtonVertical;
                bImg.draw(g, left + h, targetY, 2);
                bImg.draw(g, left + h, targetY + w, 3);
                drawFrame(g, this.resources.frames, buttonF, left, targetY, 0);
            }
        }
    }

    public byte stateOf() {
        return this.currentState;
    }

    /**
     * Switches to newState and resets per-screen state. The order matters because closeDialog and
     * the previousState update both read the old currentState.
     */
    public void changeState(byte newState) {
        setInputDelay(100);
        this.hasRightLabel = false;
        this.hasLeftLabel = false;
        this.subMenuOpen = false;
        // Leaving dialog state 3 closes the dialog first.
        if (this.currentState == 3 && this.inDialog) {
            this.closeDialog();
        }
        // Scroll and selection restart, except when entering a dialog or state 60, leaving the
        // roster states 22, 23, 24 or 73, or entering the battle with retainCursor set.
        if (newState != 3 && this.currentState != 22 && this.currentState != 23 && this.currentState != 24
            && this.currentState != 73 && (newState != 1 || this.battleView == null || !this.battleView.retainCursor)
            && newState != 60) {
            this.scrollOffset = 0;
            if (getSelectedIndex() > 0) {
                setSelectedIndex((byte) 0);
            }
            this.dragMomentum = 0;
            this.dragTimer = 0;
        }
        // Dialog states 3 and 5 are not remembered, so previousState keeps the screen beneath
        // them.
        if (this.currentState != 3 && this.currentState != 5)
            this.previousState = this.currentState;
        this.currentState = newState;
        this.inMenu = true;
        this.needsRepaint = true;
        this.dragMomentum = 0;
        this.dragOffset = 0;
        // A pendingCursor of -1 or more is used once and then cleared to -2.
        if (this.pendingCursor >= -1) {
            this.menuCursor = this.pendingCursor;
            this.pendingCursor = -2;
        } else {
            this.menuCursor = 0;
        }
        this.gameState.scrolling = false;
        this.gameState.needsRedraw = false;
        this.gameState.scrollReset = false;
        this.screenChanged = true;
        this.gameState.layoutDirty = false;
        this.gameState.needsRedraw2 = false;
        if (!this.infoGroup.isEmpty())
            this.infoGroup.clear();
        if (!this.dialogItems.isEmpty() && this.battleView == null)
            this.dialogItems.clear();
        if (GameCanvas.dragSuppressed) {
            GameCanvas.dragSuppressed = false;
        }
        // A real screen change discards the controller's items and, unless coming back from state
        // 62, the selection. Opening a dialog only deselects the items.
        if (newState != 3) {
            this.gameState.items.removeAllElements();
            if (this.previousState != 62) {
                this.selectedIndex = 0;
            }
        } else {
            this.gameState.deselectAll();
        }
    }

    /**
     * Passes an HTTP reply straight to the server protocol.
     */
    public void handleServerReply(int what, byte[] body) {
        this.server.onHttpResponse(what, body);
    }

    /**
     * Runs when loading ends: a 100 ms vibration where supported, then the menu resources, mode 2
     * and the first screen.
     */
    public void onLoadComplete() {
        if (GameCanvas.checkHash0()) {
            return;
        }
        if (this.supportsExtras) {
            vibrate(100);
        }
        this.resources.loadMenuResources();
        this.resources.setMode(2);
        this.resources.showScreen(MapData.firstScreen);
    }

    /**
     * Out-of-range indexes leave selectedId unchanged.
     */
    public void setSelectedId(int index) {
        if (index < this.entries.size()) {
            this.selectedId = ((MapScreen) this.entries.elementAt(index)).id;
        }
    }

    /**
     * Sets up the main-menu list: menu font, labels centred at half the width, and a row gap of a
     * third of the font height (5 px for a 15 px font). Rows start below the banner line at
     * portraitY, with menuCursor as the selected row.
     */
    public void configureMenuA(ListMenu list) {
        this.resources.prepareMenu();
        list.setColors(2631727, 16777215, 4259839);
        list.showLabels = true;
        list.setImages(this.resources.fontMenu, this.resources.fontMenuFocus);
        setFont(this.resources.fontMenu);
        list.leftTextAnchor = this.screenWidth / 2;
        list.rowGap = (byte) (fontHeight() / 3);
        list.enableSmallLayout();
        list.leftMargin = (byte) (this.portraitY + this.resources.bannerLines[0].height);
        list.draw = false;
        list.autoSize = true;
        list.setSelectedIndex(this.menuCursor);
        list.buildEntries();
    }

    /**
     * Same as configureMenuA, but the gap comes from the text font and the rows start below frame
     * 0.
     */
    public void configureMenuB(ListMenu list) {
        list.setColors(2631727, 16777215, 4259839);
        list.showLabels = true;
        list.draw = false;
        list.setImages(this.resources.fontMenu, this.resources.fontMenuFocus);
        setFont(this.resources.fontText);
        list.autoSize = true;
        list.setSelectedIndex(this.menuCursor);
        list.leftTextAnchor = this.screenWidth / 2;
        list.rowGap = (byte) (fontHeight() / 3);
        list.leftMargin = (byte) this.resources.frames[0].height;
        list.buildEntries();
    }

    /**
     * Builds the main menu. A saved login, with name and password both non-empty, adds an extra
     * first row, and menuCursor is bumped so it still points at the same entry.
     */
    public void buildMainMenu() {
        this.menuItems.removeAllElements();
        if (this.loginName != null && this.loginName.length() > 0
            && this.loginPassword != null && this.loginPassword.length() > 0) {
            this.menuItems.addElement(this.textTable.lookup(115));
            this.menuCursor++;
        }
        this.menuItems.addElement(this.textTable.lookup(111));
        this.menuItems.addElement(this.textTable.lookup(461));
        this.menuItems.addElement(this.textTable.lookup(112));
        this.menuItems.addElement(this.textTable.lookup(113));
        this.menuItems.addElement(this.textTable.lookup(114));
        this.activeMenu = new ListMenu(this.menuItems);
        this.activeMenu.setHints(null, null);
    }

    /**
     * Two-row menu with only a right hint.
     */
    public void buildConfirmMenu() {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(514));
        this.menuItems.addElement(this.textTable.lookup(513));
        this.activeMenu = new ListMenu(this.menuItems);
        this.activeMenu.setHints(null, this.textTable.lookup(156));
    }

    public void buildSettingsMenu() {
        this.menuItems.removeAllElements();
        // The first row appears only when the controller holds chunk 0.
        if (this.gameState.hasChunk((byte) 0)) {
            this.menuItems.addElement(this.textTable.lookup(119));
        }
        this.menuItems.addElement(this.textTable.lookup(116));
        this.menuItems.addElement(this.textTable.lookup(512));
        this.menuItems.addElement(this.textTable.lookup(117));
        this.menuItems.addElement(this.textTable.lookup(118));
        this.activeMenu = new ListMenu(this.menuItems);
        this.activeMenu.setHints(null, this.textTable.lookup(156));
    }

    public void buildSaveMenu() {
        if (GameCanvas.checkHash9()) {
            return;
        }
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(447));
        this.menuItems.addElement(this.textTable.lookup(448));
        this.menuItems.addElement(this.textTable.lookup(408));
        this.menuItems.addElement(this.textTable.lookup(460));
        this.menuItems.addElement(this.textTable.lookup(449));
        this.menuItems.addElement(this.textTable.lookup(450));
        this.activeMenu = new ListMenu(this.menuItems);
        this.activeMenu.setHints(null, this.textTable.lookup(156));
    }

    /**
     * Same rows as buildSaveMenu, returned as the shared vector for the caller to wrap.
     */
    public Vector buildTradeMenu() {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(447));
        this.menuItems.addElement(this.textTable.lookup(448));
        this.menuItems.addElement(this.textTable.lookup(408));
        this.menuItems.addElement(this.textTable.lookup(460));
        this.menuItems.addElement(this.textTable.lookup(449));
        this.menuItems.addElement(this.textTable.lookup(450));
        return this.menuItems;
    }

    public Vector buildStatusItems() {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(132));
        this.menuItems.addElement(this.textTable.lookup(133));
        this.menuItems.addElement(this.textTable.lookup(134));
        return this.menuItems;
    }

    public Vector buildHelpItems() {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(678));
        this.menuItems.addElement(this.textTable.lookup(677));
        this.menuItems.addElement(this.textTable.lookup(679));
        return this.menuItems;
    }

    public Vector buildAboutItems() {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(126));
        this.menuItems.addElement(this.textTable.lookup(665));
        // The third row depends on the renderer's showIcon flag.
        if (this.screenRenderer.showIcon) {
            this.menuItems.addElement(this.textTable.lookup(166));
        } else {
            this.menuItems.addElement(this.textTable.lookup(125));
        }
        return this.menuItems;
    }

    public Vector buildTopMenu() {
        if (GameCanvas.checkHash0()) {
            return null;
        }
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(124));
        this.menuItems.addElement(this.textTable.lookup(652));
        this.menuItems.addElement(this.textTable.lookup(120));
        this.menuItems.addElement(this.textTable.lookup(129));
        this.menuItems.addElement(this.textTable.lookup(128));
        this.menuItems.addElement(this.textTable.lookup(127));
        this.menuItems.addElement(this.textTable.lookup(130));
        return this.menuItems;
    }

    public Vector buildLevelItems() {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(611));
        this.menuItems.addElement(this.textTable.lookup(165));
        this.menuItems.addElement(this.textTable.lookup(166));
        return this.menuItems;
    }

    public Vector buildGameMenu(boolean flag) {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(761));
        this.menuItems.addElement(this.textTable.lookup(404));
        if (flag) {
            this.menuItems.addElement(this.textTable.lookup(365));
        } else {
            this.menuItems.addElement(this.textTable.lookup(311));
        }
        return this.menuItems;
    }

    public Vector buildPauseItems() {
        this.menuItems.removeAllElements();
        this.menuItems.addElement(this.textTable.lookup(731));
        this.menuItems.addElement(this.textTable.lookup(732));
        this.menuItems.addElement(this.textTable.lookup(733));
        this.menuItems.addElement(this.textTable.lookup(734));
        this.menuItems.addElement(this.textTable.lookup(735));
        this.menuItems.addElement(this.textTable.lookup(736));
        return this.menuItems;
    }

    /**
     * Builds the option rows, each a label, a space and text 157 when on or 158 when off: sound
     * from resources.menuEnabled, vibration only where supported, then vibrateOn. With menuB it
     * adds a turn row for menu kind 1 and a last row lookup(112). The turn row shows the turn time
     * once the battle's command menu exists.
     */
    public Vector buildOptionItems(boolean menuB) {
        if (GameCanvas.checkHash9()) {
            return null;
        }
        this.menuItems.removeAllElements();
        String text = new StringBuffer(String.valueOf(this.textTable.lookup(141))).append(" ").toString();
        String soundText;
        if (this.resources.menuEnabled) {
            soundText = new StringBuffer(String.valueOf(text)).append(this.textTable.lookup(157)).toString();
        } else {
            soundText = new StringBuffer(String.valueOf(text)).append(this.textTable.lookup(158)).toString();
        }
        this.menuItems.addElement(soundText);
        if (this.supportsExtras) {
            String label = new StringBuffer(String.valueOf(this.textTable.lookup(214))).append(" ").toString();
            String vibrationText;
            if (isVibrationOn()) {
                vibrationText = new StringBuffer(String.valueOf(label)).append(this.textTable.lookup(157)).toString();
            } else {
                vibrationText = new StringBuffer(String.valueOf(label)).append(this.textTable.lookup(158)).toString();
            }
            this.menuItems.addElement(vibrationText);
        }
        String label = new StringBuffer(String.valueOf(this.textTable.lookup(145))).append(" ").toString();
        String toggleText;
        if (this.vibrateOn) {
            toggleText = new StringBuffer(String.valueOf(label)).append(this.textTable.lookup(157)).toString();
        } else {
            toggleText = new StringBuffer(String.valueOf(label)).append(this.textTable.lookup(158)).toString();
        }
        this.menuItems.addElement(toggleText);
        if (menuB) {
            if (this.menuKind == 1) {
                String turnText = this.textTable.lookup(394);
                if (this.battleView != null && this.battleView.commandMenu != null) {
                    turnText = new StringBuffer(String.valueOf(turnText)).append(": ").append(this.resources.formatTime(turnCounter)).toString();
                }
                this.menuItems.addElement(turnText);
            }
            this.menuItems.addElement(this.textTable.lookup(112));
        }
        return this.menuItems;
    }

    public Vector buildPriceItems() {
        this.menuItems.removeAllElements();
        // Five rows formatted by formatTime in this order: 0, 60000, 40000, 20000 and 10000.
        this.menuItems.addElement(this.resources.formatTime(0));
        this.menuItems.addElement(this.resources.formatTime(60000));
        this.menuItems.addElement(this.resources.formatTime(40000));
        this.menuItems.addElement(this.resources.formatTime(20000));
        this.menuItems.addElement(this.resources.formatTime(10000));
        return this.menuItems;
    }

    /**
     * Battle command rows, which need battleView. When it is not the player's turn there is a
     * single row. Otherwise there are: an action row (novice or normal text, only before the unit
     * panel has acted), end turn or its queued variant, and lookup(248). Then lookup(123) follows
     * and, with menuB, lookup(639).
     */
    public Vector buildUnitItems(boolean menuB) {
        this.menuItems.removeAllElements();
        if (!this.battleView.logic.ownsTurn) {
            this.menuItems.addElement(this.textTable.lookup(242));
        } else {
            if (!this.battleView.unitPanel.hasActed()) {
                if (this.battleView.logic.isNovice()) {
                    this.menuItems.addElement(this.textTable.lookup(694));
                } else {
                    this.menuItems.addElement(this.textTable.lookup(388));
                }
            }
            this.menuItems.addElement(this.battleView.logic.endTurnQueued ? this.textTable.lookup(729) : this.textTable.lookup(227));
            this.menuItems.addElement(this.textTable.lookup(248));
        }
        this.menuItems.addElement(this.textTable.lookup(123));
        if (menuB) {
            this.menuItems.addElement(this.textTable.lookup(639));
        }
        return this.menuItems;
    }

    /**
     * Flips vibration where supported, and buzzes for 300 ms when it is turned on.
     */
    public void toggleVibrate() {
        if (this.supportsExtras) {
            setVibrationOn(!isVibrationOn());
            if (isVibrationOn()) {
                vibrate(300);
            }
        }
    }

    public void paintListBox(Graphics g) {
        setClip(g, this.listX, this.listY, this.listWidth, this.listHeight);
    }

    /**
     * Draws only the label, 1 px in from x; text drawn in the text font is raised 4 px.
     */
    public void paintSlotLabel(Graphics g, int x, int y, int maxWidth, int height, String label, int color, boolean dim) {
        this.paintSlotLabelEx(g, x, y, maxWidth, height, label, color, dim, 0);
    }

    public void paintSlotLabelEx(Graphics g, int x, int y, int maxWidth, int height, String label, int color, boolean dim, int i2) {
        int textX = x + 1;
        if (currentFont() == this.resources.fontText)
            y -= 4;
        drawText(g, label, textX, y, 20);
    }

    public void moveSelectionDefault() {
        this.moveSelection(false, false);
    }

    /**
     * Maps keys to selection moves. Without dragging, Down moves to the next row and Up to the
     * previous one. While dragging, Right moves next, Left moves back unless wrap is set, and Up
     * moves one row with wrap or two rows without it; Down moves nothing.
     */
    public void moveSelection(boolean dragging, boolean wrap) {
        keys: {
            if (this.isDownPressed()) {
                isKeyPressed((byte) 24);
                if (!dragging) {
                    this.moveNext();
                    break keys;
                }
            }
            if (this.isUpPressed()) {
                isKeyPressed((byte) 18);
                if (!dragging || wrap) {
                    this.movePrevious();
                    break keys;
                }
            }
            if (this.isUpPressed()) {
                isKeyPressed((byte) 18);
                if (dragging && !wrap) {
                    this.movePrevious();
                    this.movePrevious();
                }
            }
        }
        if (this.isRightPressed() && dragging) {
            this.moveNext();
        } else if (this.isLeftPressed() && !wrap && dragging) {
            this.movePrevious();
        }
        if (this.gameState.items != null && this.selectedIndex < this.gameState.items.size() && this.selectedIndex >= 0) {
            ChoiceItem s = (ChoiceItem) this.gameState.items.elementAt(this.selectedIndex);
            if (s.type == 1) {
                boolean bEnabled = s.enabled;
            }
        }
    }

    /**
     * Down moves 4 - dir rows (3 for dir 1, none from dir 4 up) and adds offset to dragOffset.
     * Left moves back one row, and Right moves on one row only when dir is below 3.
     */
    public void onKeyScroll(int dir, int offset) {
        if (this.isDownPressed()) {
            isKeyPressed((byte) 24);
            int steps = -(dir - 4);
            for (int i = 0; i < steps; i++) {
                this.moveNext();
            }
            this.dragOffset += offset;
            return;
        }
        if (this.isLeftPressed()) {
            isKeyPressed((byte) 20);
            this.movePrevious();
            return;
        }
        if (this.isRightPressed()) {
            isKeyPressed((byte) 22);
            if (dir < 3)
                this.moveNext();
        }
    }

    /**
     * Moves the selection one row for Up or Down. It shifts the controller's lineHeight by dir
     * only when the row actually changed, so stopping at either end leaves it alone.
     */
    public void adjustScroll(int dir) {
        this.selectionPre();
        if (this.isUpPressed()) {
            isKeyPressed((byte) 18);
            byte count = this.selectedIndex;
            this.movePrevious();
            if (count != this.selectedIndex) {
                this.gameState.lineHeight -= dir;
            }
        } else if (this.isDownPressed()) {
            isKeyPressed((byte) 24);
            byte count = this.selectedIndex;
            this.moveNext();
            if (count != this.selectedIndex) {
                this.gameState.lineHeight += dir;
            }
        }
    }

    public void moveSelectionBy() {
        this.selectionPre();
        if (this.isUpPressed()) {
            isKeyPressed((byte) 18);
            this.movePrevious();
            return;
        }
        if (this.isDownPressed()) {
            isKeyPressed((byte) 24);
            this.moveNext();
        }
    }

    /**
     * Toggles blinkOn each time 300 ms have passed.
     */
    public void tickBlink() {
        this.blinkTimer -= frameDelta;
        if (this.blinkTimer <= 0) {
            this.blinkTimer = 300;
            this.blinkOn = !this.blinkOn;
        }
    }

    /**
     * Without an active drag, this stores the step size and moves by keys; during a drag it keeps
     * easing and marks jumpPending. Either way, updateDragMomentum then checks whether the new row
     * needs the list to scroll.
     */
    public void onDragStep(int dir) {
        byte count = this.selectedIndex;
        if (this.dragMomentum == 0) {
            this.pendingDrag = dir;
            this.moveSelectionDefault();
        } else {
            this.applyDrag(this.pendingDrag);
            this.jumpPending = true;
        }
        this.updateDragMomentum(count, this.selectedIndex, this.maxIndex, this.pendingDrag);
    }

    public void selectionPre() {
    }

    public void selectionPost() {
    }

    /**
     * Moves to the next visible row up to maxIndex, skipping items whose visible flag is false;
     * indexes past the item list count as visible. If every later row is hidden, the selection
     * stays put.
     */
    public void moveNext() {
        byte count = this.selectedIndex;
        boolean moved = false;
        while (count < this.maxIndex && !moved) {
            count++;
            ChoiceItem s = null;
            if (count < this.gameState.items.size())
                s = (ChoiceItem) this.gameState.items.elementAt(count);
            if (s != null && !s.visible)
                continue;
            moved = true;
        }
        if (moved) {
            this.setSelectedIndex(count);
        }
    }

    /**
     * Mirror of moveNext, moving towards row 0.
     */
    public void movePrevious() {
        byte count = this.selectedIndex;
        boolean moved = false;
        while (count > 0 && !moved) {
            count--;
            ChoiceItem s = null;
            if (count < this.gameState.items.size())
                s = (ChoiceItem) this.gameState.items.elementAt(count);
            if (s != null && !s.visible)
                continue;
            moved = true;
        }
        if (moved) {
            this.setSelectedIndex(count);
        }
    }

    /**
     * Eases a drag: dragTimer falls by frameDelta, and each step moves the part of dragMomentum
     * beyond dragTimer*dir/100. With momentum 20, dir 20 and 40 ms frames: timer 60 leaves 12
     * (move 8), timer 20 leaves 4 (move 8), and timer -20 overshoots to -4, which is taken back,
     * landing on exactly 20 px. Scrolling stops at the top and at listContentHeight minus
     * listHeight.
     */
    public void applyDrag(int dir) {
        this.dragTimer -= frameDelta;
        int pixels = this.dragTimer * dir / 100;
        int remaining = Math.abs(this.dragMomentum) - pixels;
        if (remaining > 0) {
            if (this.dragMomentum < 0) {
                this.needsRepaint = true;
                this.scrollOffset -= remaining;
                this.dragMomentum += remaining;
                if (this.scrollOffset <= 0) {
                    this.scrollOffset = 0;
                    this.dragMomentum = 0;
                    this.dragTimer = 0;
                    return;
                }
                if (this.dragMomentum > 0) {
                    this.scrollOffset += this.dragMomentum;
                    this.dragMomentum = 0;
                    this.dragTimer = 0;
                }
            } else {
                this.needsRepaint = true;
                this.scrollOffset += remaining;
                this.dragMomentum -= remaining;
                if (this.scrollOffset + this.listHeight >= this.listContentHeight) {
                    this.scrollOffset = this.listContentHeight - this.listHeight;
                    this.dragMomentum = 0;
                    this.dragTimer = 0;
                    return;
                }
                if (this.dragMomentum < 0) {
                    this.scrollOffset += this.dragMomentum;
                    this.dragMomentum = 0;
                    this.dragTimer = 0;
                }
            }
        }
    }

    /**
     * Puts dragOffset at the old row's top, moves it one row toward the new index, and starts a
     * 100 ms one-row drag when that row would leave the visible area. The visible height loses the
     * soft-key overlap when the list reaches under it. With 20 px rows, a 100 px view at scroll 0
     * and a move from row 4 to 5, 100 - 0 + 20 > 100 gives momentum 20.
     */
    public void updateDragMomentum(int oldIndex, int newIndex, int maxIndex, int pixelsPerStep) {
        this.dragOffset = oldIndex * pixelsPerStep;
        if (this.listHeight < this.listContentHeight) {
            int clipHeight = this.listHeight;
            if (this.listY + this.listHeight > this.screenHeight - this.resources.softKeyBg.height) {
                clipHeight -= this.resources.softKeyBg.height - this.resources.softKeyBar.height;
            }
            if (newIndex > oldIndex) {
                this.dragOffset += pixelsPerStep;
                if (this.dragOffset - this.scrollOffset + pixelsPerStep > clipHeight) {
                    this.dragMomentum = pixelsPerStep;
                    this.dragTimer = 100;
                }
            } else if (oldIndex > newIndex) {
                this.dragOffset -= pixelsPerStep;
                if (this.dragOffset - this.scrollOffset < 0) {
                    this.dragMomentum = -pixelsPerStep;
                    this.dragTimer = 100;
                }
            }
        }
    }

    /**
     * Paints the active menu, redrawing the banner under it on a full repaint; without a menu, the
     * banner is redrawn only for a dialog.
     */
    public void paintMenuScreen(Graphics g) {
        if (GameCanvas.checkHash9()) {
            return;
        }
        if (this.activeMenu != null) {
            if (this.needsRepaint) {
                this.activeMenu.needsRedraw = true;
                this.paintBanner(g, true);
            }
            this.activeMenu.paint(g);
            this.needsRepaint = false;
            return;
        }
        if (this.needsRepaint && this.inDialog) {
            this.paintBanner(g, true);
        }
    }

    /**
     * Paints a titled menu. On a full repaint the title bar and soft keys are redrawn and the menu
     * gets the same hints: state 68 adds a left hint, and a dialog over state 71 has none.
     */
    public void paintMenuWithHint(Graphics g, String title, String hintA) {
        if (this.activeMenu != null) {
            if (this.needsRepaint) {
                this.activeMenu.needsRedraw = true;
                this.screenRenderer.paintTitleBar(g, title, false);
                if (stateOf() == 68) {
                    this.paintBottomBar(g, this.textTable.lookup(155), hintA, false);
                    this.activeMenu.setHints(this.textTable.lookup(155), hintA);
                } else if (stateOf() == 3 && this.previousState == 71) {
                    this.paintBottomBar(g, null, null, false);
                    this.activeMenu.setHints(null, null);
                } else {
                    this.paintBottomBar(g, null, hintA, false);
                    this.activeMenu.setHints(null, hintA);
                }
            }
            this.activeMenu.paint(g);
            this.needsRepaint = false;
        }
    }

    /**
     * Draws the first banner background and, when separator is set, its line at portraitY =
     * screenHeight/15, which is 21 px on a 320 px screen. Does nothing until the banner images are
     * loaded.
     */
    public void paintBanner(Graphics canvas, boolean separator) {
        if (this.resources.bannerBackgrounds != null) {
            Sprite bgImg = this.resources.bannerBackgrounds[0];
            Sprite lineImg = this.resources.bannerLines[0];
            this.portraitY = this.screenHeight / 15;
            if (this.screenWidth > this.screenHeight)
                bgImg.draw(canvas, bgImg.height, 0, 5);
            else
                bgImg.draw(canvas, 0, 0, 0);
            if (separator)
                lineImg.draw(canvas, this.screenWidth >> 1, this.portraitY, 0);
        }
    }

    /**
     * Finds the horizontal shift that centres a map preview. Cells are placed the way
     * paintCellGrid places them: a 16 px stride when the map fits (17 px per column, 13 per row
     * plus 4), otherwise 8 px. The offset is half the difference between the free space on the
     * right and on the left. On a 240 px screen with leftmost x 20, rightmost 180 and stride 16,
     * right space 44 minus left space 20 gives 12.
     */
    public void layoutCells(Cell[][] cells, int offsetY, int variantIndex) {
        int startX = this.listX + 2;
        int availableWidth = this.screenWidth - startX * 2;
        int availableHeight = this.screenHeight - offsetY - this.resources.frames[0].height - fontHeight() * 2;
        int stride = 16;
        int itemWidth = cells.length * 17;
        int itemHeight = cells[0].length * 13 + 4;
        if (itemWidth >= availableWidth || itemHeight >= availableHeight) {
            stride = 8;
            itemWidth = cells.length * 9;
            itemHeight = cells[0].length * 7 + 2;
        }
        if (itemWidth < availableWidth) {
            startX += (availableWidth - itemWidth) / 2;
        }
        int minX = -1;
        int maxX = -1;
        int columns = cells.length;
        for (int column = 0; column < columns; column++) {
            int rows = cells[column].length;
            for (int row = 0; row < rows; row++) {
                if (cells[column][row] != null) {
                    int px = startX + column * stride;
                    if (row % 2 > 0) {
                        px += stride / 2;
                    }
                    int drawX = px + column;
                    if (minX == -1 || minX > drawX) {
                        minX = drawX;
                    }
                    if (maxX == -1 || maxX < drawX) {
                        maxX = drawX;
                    }
                }
            }
        }
        // center the preview horizontally
        int rightSpace = this.screenWidth - (maxX + stride);
        int leftSpace = minX;
        if (rightSpace > leftSpace) {
            this.columnOffsets[variantIndex] = rightSpace - leftSpace >> 1;
            return;
        }
        if (leftSpace > rightSpace) {
            this.columnOffsets[variantIndex] = -(leftSpace - rightSpace >> 1);
        }
    }

    /**
     * Builds the map choice for menuKind: names (with their number for kind 1), ids as values, and
     * for each map a preview grid, centring offset and position. The code reads gameState.cells
     * and cellX/cellY right after each loadMap and copies them out before the next map. cells is
     * cleared afterwards, and the carousel is one screen width per map.
     */
    public ChoiceItem buildRegionList() {
        this.screenRenderer.cardPages = new Vector();
        this.screenRenderer.previewX = null;
        this.screenRenderer.previewY = null;
        this.gameState.previewReady = false;
        Vector mapNames = new Vector();
        int mapCount = MapData.mapCount(this.menuKind);
        for (short i = 0; i < mapCount; i++) {
            String mapName = MapData.mapName(this.menuKind, i);
            if (this.menuKind == 1) {
                logBuffer.setLength(0);
                logBuffer.append(mapName);
                logBuffer.append(" (");
                GameCanvas2.appendNumber(logBuffer, MapData.mapNumber(i));
                logBuffer.append(")");
                mapName = logBuffer.toString();
            }
            mapNames.addElement(mapName);
        }
        ChoiceItem it = new ChoiceItem(mapNames);
        this.screenRenderer.previewX = new int[it.items.size()];
        this.screenRenderer.previewY = new int[it.items.size()];
        this.columnOffsets = new int[it.items.size()];
        for (short i = 0; i < it.items.size(); i++) {
            it.setValue(i, MapData.mapId(this.menuKind, i));
            loadMap(MapData.mapId(this.menuKind, i));
            this.screenRenderer.cardPages.addElement(this.gameState.cells);
            layoutCells(this.gameState.cells, it.posY + fontHeight() + 8, i);
            this.screenRenderer.previewX[i] = this.cellX;
            this.screenRenderer.previewY[i] = this.cellY;
        }
        this.gameState.cells = null;
        this.screenRenderer.slotWidth = this.screenWidth;
        this.screenRenderer.carouselWidth = this.screenRenderer.slotWidth * it.items.size();
        this.screenRenderer.carouselOffset = 0;
        ResourceLoader.release(null);
        it.showPreview = true;
        it.setSkin(this.resources.fontList);
        it.setFocusSkin(this.resources.fontList);
        it.posY = this.listY = this.resources.frames[30].height;
        it.wrapAround = false;
        return it;
    }

    /**
     * Same as buildRegionList, but over MapData.itemList, skipping null entries. n counts only the
     * kept entries, so row n, its value and its preview stay aligned.
     */
    public ChoiceItem buildFactionList() {
        this.screenRenderer.cardPages = new Vector();
        this.screenRenderer.previewX = null;
        this.screenRenderer.previewY = null;
        this.gameState.previewReady = false;
        Vector modeNames = new Vector();
        QuestState[] items = MapData.itemList;
        int count = items.length;
        for (int i = 0; i <= MapData.lastItemIndex(); i++) {
            if (i < count && items[i] != null) {
                modeNames.addElement(this.textTable.lookup(items[i].startTime));
            }
        }
        ChoiceItem list = new ChoiceItem(modeNames);
        this.screenRenderer.previewX = new int[list.items.size()];
        this.screenRenderer.previewY = new int[list.items.size()];
        this.columnOffsets = new int[list.items.size()];
        int n = 0;
        for (int i = 0; i <= MapData.lastItemIndex(); i++) {
            if (i < count && items[i] != null) {
                list.setValue(n, items[i].index);
                loadMap(items[i].index);
                this.screenRenderer.cardPages.addElement(this.gameState.cells);
                layoutCells(this.gameState.cells, list.posY + fontHeight() + 8, n);
                this.screenRenderer.previewX[n] = this.cellX;
                this.screenRenderer.previewY[n] = this.cellY;
                n++;
            }
        }
        this.gameState.cells = null;
        this.screenRenderer.slotWidth = this.screenWidth;
        this.screenRenderer.carouselWidth = this.screenRenderer.slotWidth * list.items.size();
        this.screenRenderer.carouselOffset = 0;
        ResourceLoader.release(null);
        list.setSkin(this.resources.fontList);
        list.setFocusSkin(this.resources.fontList);
        list.showPreview = true;
        list.posY = this.listY = this.resources.frames[30].height;
        list.wrapAround = false;
        return list;
    }

    public Vector buildItemNames() {
        Vector list = new Vector();
        for (int i = 0; i < MapData.codeIds.length; i++)
            list.addElement(this.textTable.lookup(MapData.codeIds[i]));
        return list;
    }

    /**
     * Names come from codeIds and values from codeKinds by index, so the two arrays must be in the
     * same order.
     */
    public ChoiceItem buildClassChoice() {
        Vector raceNames = this.buildItemNames();
        ChoiceItem list = new ChoiceItem(raceNames);
        for (int i = 0; i < MapData.codeKinds.length; i++) {
            list.setValue(i, MapData.codeKinds[i]);
        }
        list.setSkin(this.resources.fontText);
        list.setFocusSkin(this.resources.fontTextFocus);
        return list;
    }

    /**
     * One row per slide as "i/n" (3 slides give "1/3", "2/3", "3/3"), with values 0 to n-1. Wide
     * mode bounds the arrows: a 240 px screen with wideWidth 200 gets limits 19 and 221.
     */
    public ChoiceItem buildCountChoice() {
        Vector countNames = new Vector();
        for (int i = 0; i < this.slideCount; i++) {
            countNames.addElement(new StringBuffer(String.valueOf(Integer.toString(i + 1))).append("/").append(this.slideCount)
                .toString());
        }
        ChoiceItem list = new ChoiceItem(countNames);
        list.wideMode = true;
        list.leftLimit = (this.screenWidth - (list.wideMode ? this.wideWidth : this.narrowWidth) >> 1) - 1;
        list.rightLimit = (this.screenWidth + (list.wideMode ? this.wideWidth : this.narrowWidth) >> 1) + 1;
        for (int i = 0; i < list.items.size(); i++) {
            list.setValue(i, i);
        }
        list.setSkin(this.resources.fontText);
        list.setFocusSkin(this.resources.fontText);
        return list;
    }

    /**
     * Values follow the rows: 0, then -4 when marked records exist, then 1 and 2, then 3 when
     * oneSlot is false and costType is above 1. With marked records and costType 2, that gives 0,
     * -4, 1, 2, 3.
     */
    public ChoiceItem buildActionChoice(boolean oneSlot, short costType) {
        Vector moveNames = new Vector();
        moveNames.addElement(this.textTable.lookup(177));
        if (ScreenRenderer.markedRecords != null && ScreenRenderer.markedRecords.size() > 0) {
            moveNames.addElement(this.textTable.lookup(251));
        }
        moveNames.addElement(this.textTable.lookup(250));
        moveNames.addElement(this.textTable.lookup(247));
        if (!oneSlot && costType > 1) {
            moveNames.addElement(this.textTable.lookup(254));
        }
        ChoiceItem list = new ChoiceItem(moveNames);
        list.setValue(0, 0);
        int slot = 1;
        if (ScreenRenderer.markedRecords != null && ScreenRenderer.markedRecords.size() > 0) {
            list.setValue(1, -4);
            slot = 2;
        }
        list.setValue(slot, 1);
        byte nextSlot = (byte) (slot + 1);
        list.setValue(nextSlot, 2);
        if (!oneSlot && costType > 1) {
            list.setValue((byte) (nextSlot + 1), 3);
        }
        list.setSkin(this.resources.fontText);
        list.setFocusSkin(this.resources.fontTextFocus);
        return list;
    }

    public ChoiceItem buildDirectionChoice() {
        return this.buildTimeChoice(false);
    }

    /**
     * All time spans in order, or with offerSelectUnit only spans 5, 0, 1 and 4 in that order;
     * each row's value is its span.
     */
    public ChoiceItem buildTimeChoice(boolean offerSelectUnit) {
        Vector timeNames = new Vector();
        if (!offerSelectUnit) {
            int length = MapData.timeSpans.length;
            for (int i = 0; i < length; i++) {
                String[] units = {this.textTable.lookup(259), this.textTable.lookup(260), this.textTable.lookup(262), this.textTable.lookup(263), this.textTable.lookup(256), this.textTable.lookup(257)};
                MapData.formatMinutes(logBuffer, MapData.timeSpans[i], units, false);
                timeNames.addElement(logBuffer.toString());
            }
        } else {
            String[] units = {this.textTable.lookup(259), this.textTable.lookup(260), this.textTable.lookup(262), this.textTable.lookup(263), this.textTable.lookup(256), this.textTable.lookup(257)};
            MapData.formatMinutes(logBuffer, MapData.timeSpans[5], units, false);
            timeNames.addElement(logBuffer.toString());
            MapData.formatMinutes(logBuffer, MapData.timeSpans[0], units, false);
            timeNames.addElement(logBuffer.toString());
            MapData.formatMinutes(logBuffer, MapData.timeSpans[1], units, false);
            timeNames.addElement(logBuffer.toString());
            MapData.formatMinutes(logBuffer, MapData.timeSpans[4], units, false);
            timeNames.addElement(logBuffer.toString());
        }
        ChoiceItem list = new ChoiceItem(timeNames);
        if (!offerSelectUnit) {
            for (int i = 0; i < MapData.timeSpans.length; i++) {
                list.setValue(i, MapData.timeSpans[i]);
            }
        } else {
            list.setValue(0, MapData.timeSpans[5]);
            list.setValue(1, MapData.timeSpans[0]);
            list.setValue(2, MapData.timeSpans[1]);
            list.setValue(3, MapData.timeSpans[4]);
        }
        list.setSkin(this.resources.fontText);
        list.setFocusSkin(this.resources.fontTextFocus);
        return list;
    }

    public ChoiceItem buildSideChoice() {
        Vector moveNames = new Vector();
        moveNames.addElement(this.textTable.lookup(724));
        moveNames.addElement(this.textTable.lookup(722));
        moveNames.addElement(this.textTable.lookup(723));
        ChoiceItem list = new ChoiceItem(moveNames);
        list.setValue(0, 0);
        list.setValue(1, 1);
        list.setValue(2, 2);
        list.setSkin(this.resources.fontText);
        list.setFocusSkin(this.resources.fontTextFocus);
        return list;
    }

    /**
     * List rectangle between the left edge frame and the scroll bar: edge is width/64 (3 px on a
     * 240 px screen), the top is below frame 30, and the bottom is above the soft-key bar.
     */
    public void computeListLayout() {
        int edge = this.screenWidth >> 6;
        this.fixedLayout = true;
        this.listX = this.resources.frames[31].width + edge;
        this.listY = this.resources.frames[30].height;
        this.listWidth = this.screenWidth - this.listX - (edge << 1) - this.resources.frames[7].width;
        this.listHeight = this.screenHeight - this.listY - this.resources.softKeyBar.height;
    }

    /**
     * Recomputes the list rectangle and clips to it.
     */
    public void paintListPanel(Graphics gfx) {
        this.computeListLayout();
        setClip(gfx, this.listX, this.listY, this.listWidth, this.listHeight);
    }

    public void setListBounds(int x, int y, int width, int height) {
        this.listX = x;
        this.listY = y;
        this.listWidth = width;
        this.listHeight = height;
    }

    /**
     * Draws the scroll bar to the right of the list while the content overflows and elapsedTime is
     * at most 500. When a fixed-layout list reaches past bottomLimit, both heights are shortened
     * by the soft-key overlap for the drawing and restored afterwards.
     */
    public void paintListScroll(Graphics c1) {
        resetClip(c1);
        if (this.listContentHeight > this.listHeight && this.elapsedTime <= 500) {
            int savedHeight = this.listHeight;
            int savedContentHeight = this.listContentHeight;
            if (this.listY + this.listHeight > bottomLimit() && this.fixedLayout) {
                this.listHeight -= this.resources.softKeyBg.height - this.resources.softKeyBar.height;
                this.listContentHeight -= this.resources.softKeyBg.height - this.resources.softKeyBar.height;
                this.layoutShift = true;
            }
            Sprite arrowUp = this.resources.frames[7];
            Sprite arrowDown = this.resources.frames[8];
            Sprite trackTop = this.resources.frames[24];
            Sprite trackMid = this.resources.frames[26];
            Sprite trackBottom = this.resources.frames[25];
            Sprite thumbTop = this.resources.frames[21];
            Sprite thumbMid = this.resources.frames[22];
            Sprite thumbBottom = this.resources.frames[23];
            int sbX = this.listX + this.listWidth + 2;
            int sbY = this.listY;
            int margin = this.screenHeight / 64;
            int trackY = sbY + (arrowUp.height + margin);
            int trackHeight = this.listHeight - arrowUp.height - arrowDown.height - 2 * margin;
            ScreenRenderer.paintVerticalBar(c1, trackTop, trackMid, trackBottom, sbX, trackY, trackHeight, 1);
            // A two-piece thumb is used unless the overflow is small enough for a stretched thumb
            // (track minus overflow) that stays taller than the fixed one.
            boolean fixedThumb = true;
            int thumbHeight = thumbTop.height + thumbBottom.height;
            if (this.listContentHeight + thumbHeight - this.listHeight < this.listHeight
                && trackHeight - (this.listContentHeight - this.listHeight) > thumbHeight) {
                fixedThumb = false;
                thumbHeight = trackHeight - (this.listContentHeight - this.listHeight);
            }
            // Thumb position is proportional: a 100 px track, a 20 px thumb and 300 px of content
            // in a 100 px view at scroll 100 give 80*100/200 = 40.
            int thumbOffset = (trackHeight - thumbHeight) * this.scrollOffset / (this.listContentHeight - this.listHeight);
            int trackStart = this.listY + arrowUp.height + margin;
            int thumbY = trackStart + thumbOffset;
            int thumbMaxY = trackStart + trackHeight - thumbHeight;
            if (thumbY > thumbMaxY)
                thumbY = thumbMaxY;
            if (fixedThumb) {
                thumbTop.draw(c1, sbX, thumbY, 0);
                thumbBottom.draw(c1, sbX, thumbY + thumbTop.height, 0);
            } else {
                ScreenRenderer.paintVerticalBar(c1, thumbTop, thumbMid, thumbBottom, sbX, thumbY, thumbHeight, 1);
            }
            this.listHeight = savedHeight;
            this.listContentHeight = savedContentHeight;
        }
        // The controller redraws when the layout is not dirty or the info button's height no
        // longer matches the list.
        if (!this.gameState.layoutDirty || this.listHeight != this.infoGroup.get(0).height) {
            this.gameState.needsRedraw2 = true;
        }
    }

    /**
     * Keeps scrollOffset between 0 and listContentHeight minus listHeight and reports whether it
     * had to change it; content shorter than the view pins it at 0. State 22 measures against
     * screenRenderer.bottomY as the height and restores listHeight afterwards. For example,
     * content 150, view 100 and offset 80 give 50.
     */
    public boolean clampScroll() {
        boolean swapped = false;
        int savedHeight = this.listHeight;
        if (stateOf() == 22 && this.listHeight != this.screenRenderer.bottomY) {
            savedHeight = this.listHeight;
            this.listHeight = this.screenRenderer.bottomY;
            swapped = true;
        }
        if (this.scrollOffset + this.listHeight > this.listContentHeight) {
            this.scrollOffset = this.listContentHeight - this.listHeight;
            if (this.scrollOffset < 0)
                this.scrollOffset = 0;
            if (stateOf() == 22 && swapped)
                this.listHeight = savedHeight;
            return true;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
            if (stateOf() == 22 && swapped)
                this.listHeight = savedHeight;
            return true;
        }
        if (stateOf() == 22 && swapped)
            this.listHeight = savedHeight;
        return false;
    }

    /**
     * With a login name this goes to state 2; otherwise it drops the menu and goes to state 68.
     */
    public void confirmAction() {
        if (this.loginName != null && this.loginName.length() > 0) {
            this.changeState((byte) 2);
            this.confirmFlag = false;
            return;
        }
        this.setActiveMenu(null);
        this.changeState((byte) 68);
    }

    /**
     * Draws a map preview on a full repaint. It uses the same stride choice as layoutCells,
     * centred in the given box, with odd rows shifted half a stride, rows 3/4 of a stride apart,
     * and 1 px added per column and row. With stride 16, cell (2,1) lands at offsetX+42,
     * offsetY+13 before the columnOffsets shift.
     */
    public void paintCellGrid(Graphics gfx, int offsetX, int offsetY, int prefferedWidth, int prefferedHeight, Cell[][] cellData, boolean xAxis, int verticalGridIndex) {
        if (this.needsRepaint && cellData != null) {
            int stride = 16;
            int itemWidth = cellData.length * 17;
            int itemHeight = cellData[0].length * 13 + 4;
            if (itemWidth >= prefferedWidth || itemHeight >= prefferedHeight) {
                stride = 8;
                itemWidth = cellData.length * 9;
                itemHeight = cellData[0].length * 7 + 2;
            }
            Sprite[] iconSet = this.resources.tileIconsSmall;
            if (stride == 16) {
                iconSet = this.resources.tileIconsLarge;
            }
            gfx.setColor(0);
            if (itemWidth < prefferedWidth) {
                offsetX += (prefferedWidth - itemWidth) / 2;
            }
            if (itemHeight < prefferedHeight) {
                offsetY += (prefferedHeight - itemHeight) / 2;
            }
            int columns = cellData.length;
            for (int x = 0; x < columns; x++) {
                int rows = cellData[x].length;
                for (int y = 0; y < rows; y++) {
                    if (cellData[x][y] != null) {
                        int px = offsetX + x * stride;
                        int py = offsetY + y * stride * 3 / 4;
                        if (y % 2 > 0) {
                            px += stride / 2;
                        }
                        cellData[x][y].drawX = px + x;
                        cellData[x][y].drawY = py + y;
                    }
                }
            }
            int shift = this.columnOffsets[verticalGridIndex];
            for (int x = 0; x < columns; x++) {
                int rows = cellData[x].length;
                for (int y = 0; y < rows; y++) {
                    Cell cell = cellData[x][y];
                    if (cell != null) {
                        iconSet[cell.itemKind.kind].draw(gfx, cell.drawX + shift, cell.drawY, 0);
                    }
                }
            }
        }
    }

    public boolean isLeftPressed() {
        return isKeyPressed((byte) 2) || isKeyPressed((byte) 20);
    }

    public boolean isRightPressed() {
        return isKeyPressed((byte) 5) || isKeyPressed((byte) 22);
    }

    public boolean isUpPressed() {
        return isKeyPressed((byte) 1) || isKeyPressed((byte) 18);
    }

    public boolean isDownPressed() {
        return isKeyPressed((byte) 6) || isKeyPressed((byte) 24);
    }

    public boolean isLeftHeld() {
        return isKeyDown((byte) 2) || isKeyDown((byte) 20);
    }

    public boolean isRightHeld() {
        return isKeyDown((byte) 5) || isKeyDown((byte) 22);
    }

    public boolean isUpHeld() {
        return isKeyDown((byte) 1) || isKeyDown((byte) 18);
    }

    public boolean isDownHeld() {
        return isKeyDown((byte) 6) || isKeyDown((byte) 24);
    }

    /**
     * Fire is code 8, which mapKeyCode produces for raw codes 10 and 14, or code 21.
     */
    public boolean isFirePressed() {
        return isKeyPressed((byte) 8) || isKeyPressed((byte) 21);
    }

    /**
     * Returns true when the left soft key is activated, and only when a left label was painted;
     * code 27 (the Q key) counts at once. In a battle that can act, button 55 counts on release
     * and shows as pressed while held. Elsewhere, a click on menu button 0 counts unless it ended
     * a drag, which is cancelled instead, and holding it sets altLeft.
     */
    public boolean isLeftSoftKey() {
        this.altLeft = false;
        if (this.hasLeftLabel) {
            if (isKeyPressed((byte) 27)) {
                return true;
            }
            if (stateOf() == 1 && this.battleView != null && this.battleView.canAct()) {
                this.battleView.firstButtonPressed = false;
                if (this.screenManager.wasReleased((byte) 55) && !this.battleView.inputBlocked) {
                    return true;
                }
                if (this.screenManager.pressKey((byte) 55) && !this.battleView.inputBlocked) {
                    this.battleView.firstButtonPressed = true;
                }
            } else if (this.screenManager.wasClicked((byte) 0)) {
                if (!this.gameState.dragging) {
                    return true;
                }
                this.gameState.dragging = false;
                this.gameState.inMenu = false;
            } else if (this.screenManager.isHeld((byte) 0) && !this.gameState.dragging) {
                this.altLeft = true;
            }
        }
        return false;
    }

    /**
     * Right-hand counterpart on codes 29 (P key) and 28, battle button 58 and menu button 1.
     * During a battle end sequence, the end-turn image flashes for 2500.
     */
    public boolean isRightSoftKey() {
        this.altRight = false;
        if (this.hasRightLabel) {
            if (isKeyPressed((byte) 29) || isKeyPressed((byte) 28)) {
                if (stateOf() == 1 && this.battleView != null && this.battleView.endSequence) {
                    flashFrame(this.resources.endTurnFrame, 2500);
                }
                return true;
            }
            if (stateOf() == 1 && this.battleView != null && this.battleView.canAct()) {
                this.battleView.fourthButtonPressed = false;
                if (this.screenManager.wasReleased((byte) 58) && !this.battleView.inputBlocked) {
                    return true;
                }
                if (this.screenManager.pressKey((byte) 58) && !this.battleView.inputBlocked) {
                    this.battleView.fourthButtonPressed = true;
                }
            } else if (this.screenManager.wasClicked((byte) 1)) {
                if (!this.gameState.dragging) {
                    return true;
                }
                this.gameState.dragging = false;
                this.gameState.inMenu = false;
            } else if (this.screenManager.isHeld((byte) 1) && !this.gameState.dragging) {
                this.altRight = true;
                if (stateOf() == 1 && this.battleView != null && this.battleView.endSequence) {
                    flashFrame(this.resources.endTurnFrame, 2500);
                }
            }
        }
        return false;
    }

    /**
     * Both page checks test the same codes, 15 and 4.
     */
    public boolean isPagePressed() {
        return isKeyPressed((byte) 15) || isKeyPressed((byte) 4);
    }

    public boolean isPageKeyPressed() {
        return isKeyPressed((byte) 15) || isKeyPressed((byte) 4);
    }

    /**
     * Maps a raw key code to an internal key code, returning 0 when the code is unmapped; both
     * upper- and lower-case letter codes are listed. Later switches override earlier ones: "l"
     * gives 22 from the IJKL block and the last letter block leaves it alone, "m" gives 19, "p"
     * gives 29 and "q" gives 27.
     */
    public int mapKeyCode(int keyCode) {
        // the layout names are fixed: only the "Dpad" and "IJKL" branches can match
        int newKey = 0;
        if ("Dpad".equals("WASD")) {
            switch (keyCode) {
                case 10:
                case 14:
                    newKey = 8;
                    break;
                case 65:
                case 97:
                    newKey = 2;
                    break;
                case 68:
                case 100:
                    newKey = 5;
                    break;
                case 83:
                case 115:
                    newKey = 6;
                    break;
                case 87:
                case 119:
                    newKey = 1;
                    break;
                default:
                    break;
            }
        } else if ("Dpad".equals("EASD")) {
            switch (keyCode) {
                case 10:
                case 14:
                    newKey = 8;
                    break;
                case 65:
                case 97:
                    newKey = 2;
                    break;
                case 68:
                case 100:
                    newKey = 5;
                    break;
                case 69:
                case 101:
                    newKey = 1;
                    break;
                case 83:
                case 115:
                    newKey = 6;
                    break;
                default:
                    break;
            }
        } else if ("Dpad".equals("Dpad")) {
            switch (keyCode) {
                case 10:
                case 14:
                    newKey = 8;
                    break;
                default:
                    break;
            }
        }
        if ("IJKL".equals("2QSE")) {
            switch (keyCode) {
                case 69:
                case 101:
                    newKey = 22;
                    break;
                case 81:
                case 113:
                    newKey = 20;
                    break;
                case 83:
                case 115:
                    newKey = 24;
                    break;
                default:
                    break;
            }
        } else if ("IJKL".equals("IJKL")) {
            switch (keyCode) {
                case 73:
                case 105:
                    newKey = 18;
                    break;
                case 74:
                case 106:
                    newKey = 20;
                    break;
                case 75:
                case 107:
                    newKey = 24;
                    break;
                case 76:
                case 108:
                    newKey = 22;
                    break;
                default:
                    break;
            }
        } else if ("IJKL".equals("OJKL")) {
            switch (keyCode) {
                case 74:
                case 106:
                    newKey = 20;
                    break;
                case 75:
                case 107:
                    newKey = 24;
                    break;
                case 76:
                case 108:
                    newKey = 22;
                    break;
                case 79:
                case 111:
                    newKey = 18;
                    break;
                default:
                    break;
            }
        } else if ("IJKL".equals("KBNM")) {
            switch (keyCode) {
                case 66:
                case 98:
                    newKey = 20;
                    break;
                case 75:
                case 107:
                    newKey = 18;
                    break;
                case 77:
                case 109:
                    newKey = 22;
                    break;
                case 78:
                case 110:
                    newKey = 24;
                    break;
                default:
                    break;
            }
        } else if ("IJKL".equals("WASD")) {
            switch (keyCode) {
                case 65:
                case 97:
                    newKey = 20;
                    break;
                case 68:
                case 100:
                    newKey = 22;
                    break;
                case 83:
                case 115:
                    newKey = 24;
                    break;
                case 87:
                case 119:
                    newKey = 18;
                    break;
                default:
                    break;
            }
        } else if ("IJKL".equals("ESDF")) {
            switch (keyCode) {
                case 68:
                case 100:
                    newKey = 24;
                    break;
                case 69:
                case 101:
                    newKey = 18;
                    break;
                case 70:
                case 102:
                    newKey = 22;
                    break;
                case 83:
                case 115:
                    newKey = 20;
                    break;
                default:
                    break;
            }
        }
        if ("IJKL".equals("KBNM")) {
            switch (keyCode) {
                case 67:
                case 99:
                    newKey = 16;
                    break;
                case 76:
                case 108:
                    newKey = 19;
                    break;
                case 82:
                case 114:
                    newKey = 3;
                    break;
                case 85:
                case 117:
                    newKey = 25;
                    break;
                case 90:
                case 122:
                    newKey = 17;
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case 67:
                case 99:
                    newKey = 16;
                    break;
                case 77:
                case 109:
                    newKey = 19;
                    break;
                case 82:
                case 114:
                    newKey = 3;
                    break;
                case 85:
                case 117:
                    newKey = 25;
                    break;
                case 90:
                case 122:
                    newKey = 17;
                    break;
                default:
                    break;
            }
        }
        switch (keyCode) {
            case 80:
            case 112:
                newKey = 29;
                break;
            case 81:
            case 113:
                newKey = 27;
                break;
            default:
                break;
        }
        return newKey;
    }

    /**
     * Mapped keys go to pressKey and are not passed on; other keys reach the parent unchanged.
     */
    public void keyPressed(int keyCode) {
        boolean forward = true;
        // digits, '#' and '*' are swallowed
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
            return;
        }
        int key = mapKeyCode(keyCode);
        if (key != 0) {
            pressKey((byte) key);
            keyCode = 0;
            forward = false;
        }
        if (forward)
            super.keyPressed(keyCode);
    }

    /**
     * Release counterpart of keyPressed, with the same filtering.
     */
    public void keyReleased(int keyCode) {
        boolean forward = true;
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
            return;
        }
        int key = mapKeyCode(keyCode);
        if (key != 0) {
            releaseKey((byte) key);
            keyCode = 0;
            forward = false;
        }
        if (forward)
            super.keyReleased(keyCode);
    }

    /**
     * Centres the footer frame horizontally, 2 px above the dialog's bottom edge.
     */
    public void drawHeader(Graphics canvas) {
        resetClip(canvas);
        int textWidth = this.resources.frameWidth(this.resources.frames, this.resources.footerFrame);
        int textHeight = this.resources.frameHeight(this.resources.frames, this.resources.footerFrame, false);
        drawFrame(canvas, this.resources.frames, this.resources.footerFrame, this.screenWidth - textWidth >> 1, this.dialogY + this.dialogHeight - 2 - textHeight, 0);
    }

    /**
     * Resets the new-game prompt: empty text, the first time span as the section, an empty player
     * list, all flags on and all bytes zero.
     */
    public void resetPrompt() {
        this.promptText = "";
        this.spareFlagQ = true;
        this.spareFlagZ = true;
        this.spareByteK = 1;
        this.sectionId = MapData.timeSpans[0];
        this.dialogList.removeAllElements();
        this.resetEnabledFlags();
        this.clearBytes();
    }

    public String getLastText() {
        return this.lastText;
    }

    public void setReports(ServerEntry[] reports) {
        this.pendingReports = reports;
    }

    public boolean[] getEnabledFlags() {
        return this.enabledFlags;
    }

    public void resetEnabledFlags() {
        for (int i = 0; i < this.enabledFlags.length; i++) {
            this.enabledFlags[i] = true;
        }
    }

    public void clearBytes() {
        for (int i = 0; i < this.byteBuffer.length; i++) {
            this.byteBuffer[i] = 0;
        }
    }

    public int getCounter() {
        return this.counter;
    }

    public void setCounter(int n) {
        this.previousCounter = this.counter;
        this.counter = n;
    }

    /**
     * Marks a repaint only for a real change within 0 to maxIndex, and clamps a value above
     * maxIndex to it; selectionPre and selectionPost wrap the store.
     */
    public void setSelectedIndex(byte val) {
        if (this.selectedIndex != val && val >= 0 && val <= this.maxIndex) {
            this.needsRepaint = true;
        }
        this.selectionPre();
        if (val > this.maxIndex)
            this.selectedIndex = this.maxIndex;
        else
            this.selectedIndex = val;
        this.selectionPost();
    }

    public byte getSelectedIndex() {
        if (GameCanvas.checkHash0()) {
            return 0;
        }
        return this.selectedIndex;
    }

    public ListMenu getActiveMenu() {
        return this.activeMenu;
    }

    public void setActiveMenu(ListMenu m) {
        this.activeMenu = m;
        this.screenChanged = true;
    }

    public void clipScreen(Graphics canvas) {
        if (GameCanvas.checkHash0()) {
            return;
        }
        setClip(canvas, 0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * A queue value of -1 appends to the history, and any other value appends to the queue. A full
     * list of 100 drops its oldest entry first, so it stays at 100.
     */
    public void queueReport(ServerEntry report, byte queue) {
        if (queue != -1) {
            if (this.reportsQueue.size() >= 100) {
                this.reportsQueue.removeElementAt(0);
                this.reportsQueue.addElement(report);
                return;
            }
            this.reportsQueue.addElement(report);
            return;
        }
        if (this.reportsHistory.size() >= 100) {
            this.reportsHistory.removeElementAt(0);
            this.reportsHistory.addElement(report);
            return;
        }
        this.reportsHistory.addElement(report);
    }

    /**
     * Turns <br> into newlines and rewraps the dialog body at the given width; null or empty text
     * is passed on as it is.
     */
    public void setHintText(String text, int width) {
        if (text != null && text.length() > 0)
            text = StringUtils.replace(text, "<br>", "\n");
        this.textLayout.setText(text, width);
    }

    /**
     * Wraps text for list screens with the current font, which is remembered in lineRows. A null
     * or empty text keeps the previous messageText and rewraps that.
     */
    public void setTextB(String text, int width) {
        this.lineRows = currentFont();
        if (text != null && text.length() > 0)
            this.messageText = StringUtils.replace(text, "<br>", "\n");
        this.textLayoutB.setText(this.messageText, width);
    }

    /**
     * Like setTextB, but edits the caller's buffer in place.
     */
    public void setBufferText(StringBuffer hint, int prefferedWidth) {
        this.lineRows = currentFont();
        if (hint != null) {
            StringUtils.replaceAll(hint, "<br>", "\n");
            this.messageText = hint.toString();
        }
        this.textLayoutB.setText(this.messageText, prefferedWidth);
    }

    /**
     * Lays the text out with marks, using the battle's highlighted sprites when a battle exists
     * and the focused text font otherwise.
     */
    public void setBufferTextB(StringBuffer hint, int prefferedWidth) {
        if (GameCanvas.checkHash0()) {
            return;
        }
        this.lineRows = currentFont();
        if (hint != null) {
            StringUtils.replaceAll(hint, "<br>", "\n");
            this.messageText = hint.toString();
        }
        this.markedLayout.layout(this.messageText, prefferedWidth, this.battleView != null ? this.battleView.buttonSpritesHi : this.resources.fontTextFocus);
    }

    /**
     * Clears every field of the account record passed in.
     */
    public void resetAccount(UserAccount info) {
        info.name = null;
        info.score = 0;
        info.rank = 0;
        info.gold = 0;
        info.food = 0;
        info.wood = 0;
        info.wins = 0;
        info.losses = 0;
        info.avatarUrl = null;
        info.troops = 0;
        info.ships = 0;
        info.towers = 0;
        info.iron = 0;
        info.stone = 0;
        info.population = 0;
    }

    /**
     * Top of the 55 px soft-key row placed by layoutButtons.
     */
    public int bottomLimit() {
        return this.screenHeight - 55;
    }

    /**
     * 60 px above the bottom edge; bottomButtonY returns this value.
     */
    public int topLimit() {
        if (GameCanvas.checkHash9()) {
            return 0;
        }
        return this.screenHeight - 60;
    }

    public byte[] getByteBuffer() {
        if (GameCanvas.checkHash0()) {
            return null;
        }
        return this.byteBuffer;
    }

    public Vector getDialogList() {
        return this.dialogList;
    }

    public int getPreviousCounter() {
        return this.previousCounter;
    }

    public boolean isVibrationOn() {
        return this.vibrationOn;
    }

    public void setVibrationOn(boolean on) {
        this.vibrationOn = on;
    }

    /**
     * The menu row to return to, as left in menuCursor by the menu that was opened.
     */
    public int getMenuIndex() {
        return this.menuCursor;
    }

    /**
     * Goes on applying the drag while it eases out.
     */
    public void updateScroll() {
        if (this.dragMomentum != 0) {
            this.applyDrag(this.pendingDrag);
        }
    }

    /**
     * Moves the view one row up, then clamps it.
     */
    public void scrollUp() {
        this.scrollOffset -= rowHeight();
        this.clampScroll();
        this.needsRepaint = true;
    }

    public void scrollDown() {
        this.scrollOffset += rowHeight();
        this.clampScroll();
        this.needsRepaint = true;
    }

    /**
     * Replaces the battle; null drops the finished one.
     */
    public void setGame(MapScreen game) {
        this.battleView = game;
    }

    /**
     * The turn passed to the player on this device: a short buzz when vibration is on.
     */
    public void onPhaseChange() {
        this.markAllDirty();
        if (this.supportsExtras && isVibrationOn()) {
            vibrate(300);
        }
    }

    /**
     * The text as the bitmap font can draw it.
     */
    public String prepareString(String text) {
        return this.escapeHtml(text, false, true, false);
    }

    /**
     * More games are stored than the server allows: the stored entries are dropped.
     */
    public void resetProgress() {
        this.gameState.resetCachedData();
    }

    // names the other screens call these members by
    public byte getState() { return this.stateOf(); }
    public void setAppState(byte state) { this.changeState(state); }
    public void setScreen(byte state) { this.changeState(state); }
    public void leaveGame() { this.requestPause(); }
    public void showText(String text, int width) { this.setTextB(text, width); }
    public void layoutText(String text, int width) { this.setTextB(text, width); }
    public void truncateBuffer(StringBuffer text, int width) { this.setBufferText(text, width); }
    public void layoutChat(StringBuffer text, int width) { this.setBufferTextB(text, width); }
    public void toggleVibration() { this.toggleVibrate(); }
    public void clearInput() { resetKeys(); }
    public void resetInput() { resetKeys(); }
    public void drawCardPage(Graphics g, int x, int y, int w, int h, Cell[][] cells, boolean xAxis, int index) { this.paintCellGrid(g, x, y, w, h, cells, xAxis, index); }
    public void drawMessageBox(Graphics g, String msgA, String msgB) { this.paintChoicePair(g, msgA, msgB); }
    public void drawDetailedMessageBox(Graphics g, String msgA, String msgB, String msgC) { this.paintChoiceTriple(g, msgA, msgB, msgC); }
    public void drawMessageBox(Graphics g, String title, String body, String textA, String textB, byte style) { this.paintDialog(g, title, body, textA, textB, style); }
    public void drawDecorations(Graphics g) { this.paintHook(g); }
    public void buildList() { this.showInfoPanel(); }
    public void layoutList() { this.computeListLayout(); }
    public void layoutDialog() { this.computeDialogLayout(); }
    public void prepareText() { this.applyBackground(); }
    public int bottomButtonY() { return this.topLimit(); }
    public void drawButtons(Graphics g, int a, int b, int c, int d, int e, int f) { this.paintSideButtons(g, a, b, c, d, e, f); }
    public void drawDialog(Graphics g, String left, String right, boolean hint) { this.paintBottomBar(g, left, right, hint); }
    public void drawSoftKeys(Graphics g, String left, String right, boolean hint) { this.paintBottomBar(g, left, right, hint); }
    public void showFooter(Graphics g, String left, String right, boolean hint) { this.paintBottomBar(g, left, right, hint); }
    public void setPage(byte page) { this.setCounter(page); }
    public void setTab(int page) { this.setCounter(page); }
    public void setBusyState(int page) { this.setCounter(page); }
    public int getBusyState() { return this.getCounter(); }
    public int getSavedTab() { return this.getPreviousCounter(); }
    /**
     * Clears the ticker, not the list scroll.
     */
    public void resetScroll() { this.resetTicker(); }
    public void paintList(Graphics g) { this.paintListScroll(g); }
    public void paintScrollBar(Graphics g) { this.paintListScroll(g); }
    public void prepareList(Graphics g) { this.paintListPanel(g); }
    public boolean drawTruncated(String text, int x, int y, int width, int height) { return this.startTicker(text, x, y, width, height); }
    public void setTextArea(int x, int y, int width, int height) { this.setListBounds(x, y, width, height); }
    /**
     * The prompt's byte array itself, shared with the caller.
     */
    public byte[] slotStates() { return this.getByteBuffer(); }
    public Vector playerNames() { return this.getDialogList(); }
    public void prepareNewGame() { this.resetPrompt(); }
    public void resetOptions() { this.resetPrompt(); }
    public void setPopup(ListMenu menu) { this.setActiveMenu(menu); }
    public void setCallback(ListMenu menu) { this.setActiveMenu(menu); }
    public Vector buildRosterItems(boolean menuB) { return this.buildUnitItems(menuB); }
    public Vector buildSpeedItems() { return this.buildPriceItems(); }
    public Vector buildFormationItems() { return this.buildPauseItems(); }
    public Vector buildOptionsItems(boolean menuB) { return this.buildOptionItems(menuB); }
    public void showConfirm(byte type, String header, String title, String a, String b, byte style) { this.showDialog(type, header, title, a, b, style); }
    public void showProgress(byte type, String header, String title, String a, String b, byte style, boolean footer) { this.openDialog(type, header, title, a, b, style, footer); }
    public void showAlert(byte type, String header, String title, String a, String b, byte style, boolean footer) { this.openDialog(type, header, title, a, b, style, footer); }
    public void showAlert(byte type, String message) { this.showMessage(type, message); }
    public void showAlert(byte type, String header, String title) { this.showMessage(type, header, title); }
    public String formatText(String text, boolean a, boolean b, boolean c) { return this.escapeHtml(text, a, b, c); }
    public String formatName(String text) { return this.digitsOnly(text); }
    public void drawTextBox(Graphics g, int x, int y, int w, int h, String label, int color, boolean dim) { this.paintSlotLabel(g, x, y, w, h, label, color, dim); }
    public void onSelectionPre() { this.selectionPre(); }
    public void setServerList(ServerEntry[] reports) { this.setReports(reports); }
    public void setSession(ServerEntry report, byte queue) { this.queueReport(report, queue); }
    public void setAccount(UserAccount info) { this.resetAccount(info); }

    /**
     * Alias of spareList.
     */
    Vector tempList = spareList;
    public boolean firePressed() { return isFirePressed(); }
    public boolean leftSoftPressed() { return isLeftSoftKey(); }
    public boolean rightSoftPressed() { return isRightSoftKey(); }
    public boolean upPressed() { return isUpPressed(); }
    public boolean downPressed() { return isDownPressed(); }
    public boolean leftPressed() { return isLeftPressed(); }
    public boolean upHeld() { return isUpHeld(); }
    public boolean downHeld() { return isDownHeld(); }
    public boolean leftHeld() { return isLeftHeld(); }
    public boolean rightHeld() { return isRightHeld(); }

    // ItemListScreen's and MapScreen's names for these members (aliases; neither field is reassigned).
    Vector tempUnits = spareVector;
    TextLayout descLayout = textLayoutB;
    public boolean checkLeftKey() { return isLeftSoftKey(); }
    public boolean checkRightKey() { return isRightSoftKey(); }
    public boolean isLeftKeyDown() { return isLeftHeld(); }
    public boolean isRightKeyDown() { return isRightHeld(); }
    public boolean isLeftKeyPressed() { return isLeftPressed(); }
    public boolean isRightKeyPressed() { return isRightPressed(); }

    // ServerProtocol's name for entries (never reassigned).
    Vector mapList = entries;
    // The help topic row that state 65 returns to (set by ListMenu).
    public int menuReturnIndex;
    // Written by ListMenu beside pendingCursor, turnCounter and textSet; nothing reads them.
    public int lastMenuIndex;
    public static int turnTimeout;
    public int fontSize;
    /**
     * Same vector as entries and mapList.
     */
    Vector games = entries;

    public void showTip(String text, int width) { this.setTextB(text, width); }

    // MapScreen's name for setBufferText (one-line alias).
    public void showHtml(StringBuffer text, int width) { this.setBufferText(text, width); }
}
