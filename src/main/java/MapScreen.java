/*
 * Holds one battle map's state and turns pointer input, timers and a queue of MapCommands into
 * cursor moves, camera scrolling, animation steps and painting; the rules themselves live in the
 * TurnController kept in logic. onLoad loads sprites, builds the TileLayer through buildMap and
 * buildTiles, and sets created. After that, paint draws either a full-screen page chosen by
 * screenState or the map in two passes with HUD, overlay and popup. updateInput reads the button
 * grid made by buildStartMenu and either moves the cursor or stores edge amounts that updateCamera
 * spends. processActions steps queued commands through timed phases, and setState switches pages
 * and rebuilds buttons.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen {
    /**
     * The GameScreen shared by every MapScreen. It must be set before any instance method runs,
     * and the many casts to GameCanvas2 assume that is its runtime class. It supplies screen size,
     * input (screenManager), texts (textTable), sprites (owner) and the server protocol.
     */
    public static GameScreen app;
    /**
     * The rules engine for this map. Both constructors create it with this screen as argument and
     * also store it as match and unitPanel, so all three names reach one TurnController.
     */
    TurnController logic;
    // флаг: перетаскивание сдвинуло камеру в этом кадре
    public boolean scrollDirty;
    ListMenu infoMenu;
    ListMenu commandMenu;
    String hint;
    TileLayer mapView;
    /**
     * 2 is the interactive cursor mode: only then are the cursor, the capture flag overlays and
     * the cursor-driven camera follow active. expandHint, beginSave and resetTurnState set 1, and
     * canAct accepts either 1 or 2.
     */
    byte mode = 2;
    int id;
    String description;
    short difficulty;
    private boolean host;
    private boolean restricted;
    private Date startDate;
    /**
     * Index into frames of the side whose turn it is. setCurrentSide counts a new round whenever
     * this index goes down.
     */
    short activeSlot;
    byte sideType;
    int roundCount;
    boolean hasTimer;
    int elapsed;
    int spareA;
    int spareB;
    int spareC;
    FrameData[] frames;
    byte[] data;
    int spareD;
    /**
     * Kind of the side whose capture flags animate. It is -1 until loadFrames takes the first
     * side's kind; paintCellStatus switches it to the kind of the owner of the cell under the
     * cursor.
     */
    public int activeSideKind = -1;
    boolean online;
    boolean multiplayer;
    boolean subScreenOpen;
    ItemListScreen subScreen;
    /**
     * 0 is the plain map and 1 the action popup (isAttackMode). Every other value is a full-screen
     * page that paint hands to app.layout. Change it only through setState, which also rebuilds
     * buttons and plays jingles.
     */
    byte screenState;
    /**
     * nowTick and lastTick hold GameCanvas.currentTime readings that updateTimer keeps between
     * calls.
     */
    private long nowTick;
    private long lastTick;
    boolean loaded;
    int tileWidth;
    int tileHeight;
    int mapCols;
    int mapRows;
    int scrollStep;
    int mapId;
    String sideName;
    short startTurn;
    byte objectiveType;
    int savedScrollX;
    int savedScrollY;
    boolean alternateText;
    /**
     * Remaining turn time in ms. updateTimer counts it down and parks it at -1 once it is spent;
     * paintTopBar treats any negative value as expired.
     */
    long timerMs;
    public String ownerName;
    /**
     * Cursor tile, or null after processActions ran. Several methods change it in place with
     * copyFrom, so any holder of the same object sees the move.
     */
    GridPosition selectedTile;
    boolean tileSelected;
    /**
     * Tiles the selected unit may reach. handleTileClick also refills it with attack or transfer
     * targets, and the cursor search methods and stepTarget walk it.
     */
    Vector moveTargets = new Vector();
    /**
     * Tiles offered as targets in the popup. placeMenu keeps the popup off them, and
     * handleTileClick checks taps against them.
     */
    Vector attackTargets = new Vector();
    boolean cameraMoved;
    /**
     * Ms left of the running queued action. actionKind names the step that runs: 3 is the action
     * itself, 4 its after-step, and 6 the bonus countdown from startBonusTimer, during which
     * cursor and buttons stay usable.
     */
    int actionTimer;
    byte actionKind;
    boolean messageOpen;
    byte dialogKind;
    // общий флаг "нужно перерисовать карту"
    public boolean dirty = true;
    /**
     * Pending scroll in pixels, one field per direction. A drag adds to them in updateInput.
     * updateCamera applies a drag's amounts at once, or eases them off by scrollStep per frame
     * when it set them itself to follow a tile.
     */
    int edgeRight = 0;
    int edgeLeft = 0;
    int edgeUp = 0;
    int edgeDown = 0;
    /**
     * Set by updateCamera when its last call changed the scroll; isScrolling needs it.
     */
    private boolean scrollMoved = false;
    /**
     * Set when the cursor reached another tile. paint clears it after drawing, so it only reports
     * moves since the last paint.
     */
    boolean targetMoved = false;
    /**
     * Cursor tile before its latest move. updateInput compares against it, and checkAutoMove reads
     * it to play leave animations.
     */
    GridPosition selectedOrigin = new GridPosition();
    /**
     * Last own capturable tile the cursor left, kept so paintCellStatus can go on drawing its
     * leave frame.
     */
    GridPosition lastMoveOrigin = new GridPosition();
    /**
     * While positive, the bottom buttons become confirm and cancel and the coin panel hides;
     * expandHint sets it to 4999.
     */
    int moveDelay;
    GridPosition lastMoveTarget = new GridPosition();
    GridPosition unitStartPos = new GridPosition();
    byte startKind;
    byte endKind;
    /**
     * Step of the attack arrow drawn by paintPendingMove: 0 draws at unitStartPos before the hit,
     * and 1 draws at lastMoveTarget after startStepMove.
     */
    byte moveStep;
    /**
     * Handshake with paintCellStatus. Once a side kind 2 or 3 flag animation has counted three or
     * more, specialReady and specialUsed are set; checkAutoMove then plays the special variant
     * once and clears specialReady.
     */
    public boolean specialReady = false;
    public boolean specialUsed = false;
    long spareTime;
    /**
     * Local commands of this turn. The defend key sends the kind of its first entry to
     * startLesson, and leaveTurn empties it when no end turn is queued online.
     */
    Vector pendingMoves = new Vector();
    /**
     * Commands already applied this turn. processQueue replaces it with the queue it ran, and a
     * non-empty history hides the surrender button.
     */
    Vector commandHistory;
    Vector spareVector;
    public Vector[] typeLists;
    /**
     * One sprite set per side index, filled by loadFrames from each side's kind. There are eight
     * slots, so frames may hold at most eight sides. Slots of sides with any other kind stay null.
     */
    private Sprite[][] spriteCache = new Sprite[8][];
    public Sprite[] hudSprites;
    private Sprite hudIcon;
    private Sprite hudIcon2;
    public Sprite[] buttonSprites;
    public Sprite[] buttonSpritesHi;
    public Sprite[] fontSprites;
    Sprite[] frameSpritesA;
    Sprite[] frameSpritesB;
    Sprite[] frameSpritesC;
    Sprite[] frameSpritesD;
    private Sprite[] terrainSprites;
    public Sprite[] terrainSprites2;
    Sprite[] mapSprites;
    private int popupLeft;
    private int popupTop;
    private int popupInnerWidth;
    private int popupInnerHeight;
    private int popupCenterX;
    private boolean popupWide;
    Sprite iconLeft;
    Sprite iconRight;
    public Sprite iconCenter;
    private Vector spareList;
    boolean showPendingMove;
    boolean showAlert;
    boolean waitingForOpponent;
    String pendingText;
    /**
     * Map cells as tiles[x][y]: tiles.length columns and tiles[0].length hex rows. Null entries
     * are holes that are neither drawn nor counted.
     */
    Cell[][] tiles;
    Vector unitList = new Vector();
    Vector visibleUnits = unitList;
    boolean fogEnabled;
    boolean autoCenter = true;
    private StringBuffer htmlBuffer = new StringBuffer();
    String popupTitle;
    byte messageType;
    /**
     * Read by setState: choices 2 to 4 may play the jingle on pages 4 and 7, and choice 1 while
     * online stops the page from being skipped.
     */
    public byte menuChoice;
    boolean hintEnabled;
    public short sideBackup;
    boolean created;
    /**
     * Rectangle set by setBounds. Taps strictly inside it belong to the popup and not to the map.
     */
    private int boundsX;
    private int boundsY;
    private int boundsW;
    private int boundsH;
    public boolean redrawRequested;
    int frameLimit = 1000;
    byte statusKind;
    boolean hasQueuedAction;
    public boolean chatOpen;
    public boolean hideOverlay = false;
    public boolean keyA;
    public boolean keyB;
    public boolean keyC;
    public boolean keyD;
    public boolean inputBlocked = false;
    public boolean ratingShown = false;
    public boolean pressedA = false;
    public boolean pressedB = false;
    public boolean zoomed = false;
    public boolean pressedC = false;
    public boolean pressedD = false;
    public boolean selectedHasHighlight;
    boolean panning;
    public boolean suppressed = false;
    public boolean turnSkipped;
    public byte warningCount = 0;
    public boolean pendingFlagA = false;
    public boolean pendingFlagB = false;
    public boolean endSequence = false;
    public byte pendingKindA;
    public byte pendingKindB;
    public boolean saveQueued = false;
    public boolean resultSent = false;
    public boolean exitRequested = false;
    public boolean sfxPlayed = false;
    /**
     * Scratch position reused by scrolling, painting and buildTiles. Its value is only good until
     * the next call that writes it, so never keep a reference to it.
     */
    GridPosition cursorPos = new GridPosition(0, 0, false);
    boolean overlayActive;
    /**
     * -1 while no overlay is up. showOverlay sets the type, and paintOverlay puts -1 back after
     * the slide-out.
     */
    byte overlayType = -1;
    /**
     * 1 slides in, 2 slides out, 3 rests open (see paintOverlay). overlayTimer counts the ms of a
     * slide, out of 300.
     */
    byte overlayPhase;
    short overlayTimer;
    private int messageScroll;
    /**
     * Top-bar hint text drawn by paintTopBar. The setHint methods fill it, and messageFixed makes
     * it blink in the highlight font.
     */
    private StringBuffer messageText = new StringBuffer();
    /**
     * Marquee state for a hint wider than its box: scrollOffset is the text's x, scrollSpeed the
     * extra x from a finger drag on the bar, and scrollPaused stops the automatic run while that
     * drag lasts.
     */
    private short scrollOffset;
    private short scrollSpeed;
    private short scrollStart;
    private boolean scrollPaused;
    private boolean messageReset;
    private boolean messageFixed;
    private Sprite frameLeft;
    private Sprite frameRight;
    private Sprite frameMid;
    private Sprite topBar;
    /**
     * Marquee speed in hundredths of a pixel. Whole pixels are taken out each frame into
     * scrollAmount, and the remainder is kept.
     */
    private long scrollAccum;
    private int scrollAmount;
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    /**
     * Extra empty TileLayer rows and columns that buildMap adds to centre a map smaller than the
     * screen.
     */
    private int padRows = 0;
    private int padCols = 0;
    /**
     * Pixel origin of cell (0,0) in the layer. buildMap picks it, and buildTiles adds it to every
     * cell position.
     */
    int baseY = 0;
    int baseX = 0;
    /**
     * Number of non-null cells; buildTiles uses it to size the layer's sprite list.
     */
    int ownedCount;
    boolean lockedView = false;
    String playerName = "";
    String saveName = "";
    Vector savedQueue;
    /**
     * Command at the head of the queue that processActions plays. For an attack it stays set after
     * the queue drops it, so finishAttack can use it.
     */
    MapCommand currentAction;
    /**
     * Source and target tiles highlighted with mapSprites 13 and 14 while an action plays;
     * updateCamera follows actionFrom.
     */
    GridPosition actionFrom;
    GridPosition actionTo;
    /**
     * True while a command runs without animation. executeAction sets it around each execute, and
     * prepareSide clears it.
     */
    boolean suppressActions;
    /**
     * While replaying, units do not restart after actions, health bars stay off, and the attack
     * cursor sprite is not used for mode 4.
     */
    boolean replayMode;
    /**
     * Side (the command's amount) of the last replayed command; when it changes, the top bar gets
     * a new banner.
     */
    short lastAmount;
    /**
     * Shared scratch list of labels. buildMenuLayout and fillCommandLabels both clear and refill
     * it, and commandMenu may hold it.
     */
    Vector menuLabels = new Vector();
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * Wrapped objective texts, one TextLayout per objective, rebuilt by buildOptionMenu.
     */
    Vector textLayouts = new Vector(7);
    // The same objects under the names other files use (set beside every assignment of the
    // original field).
    Vector targets = moveTargets;
    Vector specialTargets = attackTargets;
    Vector moveLog = pendingMoves;
    Vector commands = pendingMoves;
    Vector objectives = textLayouts;
    Vector moves = unitList;
    // The city Cells (TurnController.collectCities fills it); visibleUnits is the Unit list.
    Vector visibleCells = new Vector();
    TurnController match;
    TurnController unitPanel;
    // Online game state as the server replies report it (ServerProtocol), and the lobby entry data
    // the list pages show.
    int bestScore;
    int costFood;
    int costGold;
    int costStone;
    int costWood;
    boolean stale;
    int startPos;
    byte slot;
    boolean loading;
    boolean needsReset;
    int checkpoint;
    boolean markedLoaded;
    boolean victoryPending;
    boolean pendingFlag;
    boolean showFlag;
    /**
     * 0 while the game runs, 2 once it is over. The server also sets 1 (and subPhase) while a
     * session notice waits.
     */
    int phase;
    int subPhase;
    boolean phaseActive;
    boolean phaseLocked;
    boolean phaseQueued;
    boolean paused;
    /**
     * Minutes per turn: a new turn restarts timerMs at maxTurns * 60000.
     */
    short maxTurns;
    short maxSlots;
    boolean tutorialActive;
    String tag;
    int options;
    byte iconIndex;
    boolean locked;
    boolean ranked;
    int draws;
    int forfeits;
    int lastActivity;
    // Turn state kept for the controller.
    boolean pendingBanner;
    boolean pendingBanner2;
    boolean pendingHint;
    /**
     * A completed objective leaves its text in pendingText. The controller shows it once no action
     * animation runs.
     */
    boolean pendingNotice;
    boolean pendingRefresh;
    boolean inputHandled;
    int savedFaction;
    boolean savedMessagesEnabled;
    boolean replayStarted;
    boolean showPrivate;
    boolean followUpMode;
    boolean labelLoading;
    int income;
    /**
     * Gold each owned city yields per turn.
     */
    int cityIncome;
    int currentTurn;
    int ownLosses;
    int enemyLosses;
    int tier;
    byte victoryMode;
    int turnToken;
    // Side button state read and written by GameScreen.
    public boolean firstButtonPressed;
    public boolean fourthButtonPressed;
    public boolean selectHighlighted;
    public boolean unitMarked;
    public boolean unitAlerted;
    public boolean retainCursor;
    public int turnState;
    public boolean selectionChanged;
    public boolean highlighted;
    // Read by the units when they draw their floating numbers and markers.
    int healColor = 0x00FF00;
    int damageColor = 0xFF0000;
    int badgeColor = 0xFFFF00;
    /**
     * -1 hands text colour back to the Graphics colour.
     */
    int defaultColor = -1;
    /**
     * How long a heal number floats, in ms. Unit.drawFloatText's rise assumes 1600.
     */
    int floatDuration = 1600;
    /**
     * 0 is the plain cursor selection, the only state that draws the selected unit marker.
     */
    int selectionState;
    int playerEvolutions;
    int enemyEvolutions;
    boolean statsLocked;
    boolean suppressEffects;

    /**
     * Field initialisers run before this body, so logic is still null here and a new
     * TurnController is always made.
     */
    public MapScreen() {
        if (logic == null) {
            logic = new TurnController(this);
        }
        match = unitPanel = logic;
    }

    public MapScreen(int mapKey, String description, short difficulty, boolean host, boolean restricted, Date startDate, short currentSide, byte sideType, int roundCount, byte[] rawData, int mapId, String sideName, short startTurn, Cell[][] cells, boolean skipIntro) {
        suppressed = false;
        this.id = mapKey;
        this.description = description;
        this.difficulty = difficulty;
        this.host = host;
        this.restricted = restricted;
        this.startDate = startDate;
        this.activeSlot = currentSide;
        this.sideType = sideType;
        this.roundCount = roundCount;
        this.data = rawData;
        this.mapId = mapId;
        // A null side name falls back to the name MapData stores for mapId.
        if (sideName == null) {
            this.sideName = MapData.findMapName((byte) 0, mapId);
        } else {
            this.sideName = sideName;
        }
        this.startTurn = startTurn;
        this.tiles = cells;
        // skipIntro is stored as hasTimer.
        this.hasTimer = skipIntro;
        // These two lists exist only when this constructor was used. The no-argument one leaves
        // commandHistory null, which resetGame checks for.
        commandHistory = new Vector();
        spareVector = new Vector();
        if (logic == null) {
            logic = new TurnController(this);
        }
        match = unitPanel = logic;
    }

    public void onEnter() {
    }

    public void updateTimer() {
        nowTick = GameCanvas.currentTime();
        // The first call, while lastTick is still 0, counts no time. Example: lastTick 1000 and
        // now 1050 give delta 50, so a timerMs of 30000 becomes 29950.
        int delta = (int) (lastTick > 0L ? nowTick - lastTick : 0L);
        if (delta == 0) {
            lastTick = GameCanvas.currentTime();
        } else {
            lastTick = nowTick;
        }

        // Only positive time counts down. One call may take it below zero (30 minus 50 gives -20);
        // the next call then pins it at -1, where it stays until a new turn sets it.
        if (timerMs > 0L) {
            timerMs -= delta;
            return;
        }
        timerMs = -1L;
    }

    public void handleMove(MapCommand command) {
        // A command reaches the scenario only while online and while logic is not busy; otherwise
        // it is dropped.
        if (!logic.isBusy() && online) {
            MapData.getScenario().onMove(this, command);
        }
    }

    public void showMessage(byte dialogKind, String header, String title, String subText, String footer, byte titleStyle) {
        Object dummy = null;
        if (GameCanvas.checkHash9()) {
            return;
        }

        // The texts go into fields of app, which layoutDialog measures and paintMessageScreen
        // draws while messageOpen is true. The title is stored upper-cased.
        this.dialogKind = dialogKind;
        app.headerText = header;
        app.titleText = title;
        app.titleText = app.titleText.toUpperCase();
        app.subText = subText;
        app.footerText = footer;
        app.titleStyle = titleStyle;
        messageOpen = true;
        app.layoutDialog();
        dirty = true;
    }

    public void resetSelection() {
        dialogKind = 0;

        if (app.headerText != null) {
            app.headerText = null;
        }

        // Moving app's bounds to -1000 keeps the old dialog's hit area off screen, so no later tap
        // lands on it.
        app.boundsX = -1000;
        app.boundsY = -1000;

        messageOpen = false;
        dirty = true;
        // A sub screen that is still open is told to finish.
        if (subScreen != null) {
            subScreen.finished = true;
        }

        // When the app is back in state 1 with no buttons, the seven map buttons are rebuilt and
        // placed.
        if (app.infoButtons.isEmpty() && app.getState() == 1) {
            buildStartMenu();
            layoutMenus();
        }
    }

    public void paintMap() {
        // Passes GameScreen.frameDelta to GameCanvas2.drawSprite for every animation index the map
        // uses. The cursor index is picked by actionMode, as in paintCursor.
        if ((logic.actionMode == 4 && !replayMode) || logic.actionMode == 6 || logic.actionMode == 12) {
            ((GameCanvas2) app).drawSprite(app.owner.attackCursorAnim, GameScreen.frameDelta);
        } else if (logic.actionMode == 3 || logic.actionMode == 7) {
            ((GameCanvas2) app).drawSprite(app.owner.targetCursorAnim, GameScreen.frameDelta);
        } else {
            ((GameCanvas2) app).drawSprite(app.owner.cursorAnim, GameScreen.frameDelta);
        }
        // A unit goes through paintUnit when actionMode is not 3, or when it is visible and either
        // no move targets exist or its tile is a target.
        int size = moveTargets.size();
        int size1 = unitList.size();
        for (int k = 0; k < size1; k++) {
            Unit unit = (Unit) unitList.elementAt(k);
            if (unit.visible && (size == 0 || logic.isTarget(unit.getPosition())) || logic.actionMode != 3) {
                paintUnit(unit);
            }
        }

        ((GameCanvas2) app).drawSprite(app.owner.selectionAnim, GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[1][3], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[1][5], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[2][3], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[2][4], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[2][5], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[3][3], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[3][4], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[3][5], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(WarMenuScreen.captureAnim, GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(WarMenuScreen.releaseAnim, GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(WarMenuScreen.waypointAnim, GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(WarMenuScreen.flagAnim, GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[1][0], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[1][2], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[1][1], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowSizes[1], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[3][0], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[3][2], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[3][1], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowSizes[3], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[2][0], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[2][2], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowTable[2][1], GameScreen.frameDelta);
        ((GameCanvas2) app).drawSprite(MapData.rowSizes[2], GameScreen.frameDelta);
        // The neutral animation is fed only while no move targets are shown.
        if (moveTargets.size() == 0) {
            ((GameCanvas2) app).drawSprite(WarMenuScreen.neutralAnim, GameScreen.frameDelta);
        }

        if (showPendingMove) {
            ((GameCanvas2) app).drawSprite(WarMenuScreen.arrowAnim, GameScreen.frameDelta);
            ((GameCanvas2) app).drawSprite(WarMenuScreen.arrowAltAnim, GameScreen.frameDelta);
        }

        if (showAlert) {
            ((GameCanvas2) app).drawSprite(app.owner.alertAnim, GameScreen.frameDelta);
        }

        if (endSequence) {
            ((GameCanvas2) app).drawSprite(app.owner.endAnim, GameScreen.frameDelta);
        }
    }

    public void paintUnit(Unit unit) {
        int draw = 1;
        // A unit on frame 0 whose type tier is neither 3 nor 4, and whose current frame reports
        // count 0, is skipped unless abs(random) % 25 is 3 or below. So about 4 calls in 25 go
        // through.
        if (unit.getFrameIndex() == 0 && unit.type.tier != 3 && unit.type.tier != 4 && ((GameCanvas2) app).countSprite(unit.currentFrame()) == 0 && Math.abs(MapData.randomSource.nextInt()) % 25 > 3) {
            draw = 0;
        }

        if (draw != 0) {
            ((GameCanvas2) app).drawSprite(unit.currentFrame(), GameScreen.frameDelta);
        }
    }

    public void buildStartMenu() {
        app.infoButtons.clear();

        // Button 0 (kind 54) is the map area. The six after it are kinds 55 to 60, the side
        // buttons that canSelectMove and the key checks test as 55 + k.
        Button first = new Button();
        first.kind = 54;
        app.infoButtons.add(first);

        for (int k = 0; k < 6; k++) {
            Button item = new Button();
            item.kind = (byte) (55 + k);
            app.infoButtons.add(item);
        }
    }

    public void layoutMenus() {
        // Index 0 covers everything below the top bar, so a tap on a side button also hits it;
        // canSelectMove and canEndTurn rule that case out.
        app.infoButtons.getButton(0).setBounds(0, topBar.height, app.screenWidth, app.screenHeight - topBar.height);

        // Indexes 1 and 2 sit at the bottom left, at x 0 and 73, each 70 wide with a 3 px gap.
        for (int k = 0; k < 2; k++) {
            app.infoButtons.getButton(k + 1).setBounds(k * 73, app.bottomButtonY(), 70, 60);
        }

        // Indexes 3 and 4 start 143 px from the right edge. 143 is 73 + 70, so the second one ends
        // exactly at screenWidth.
        int left = app.screenWidth - 143;
        for (int k1 = 0; k1 < 2; k1++) {
            app.infoButtons.getButton(k1 + 3).setBounds(left + k1 * 73, app.bottomButtonY(), 70, 60);
        }

        // Indexes 5 and 6 get corner bounds only in gameMode 1; otherwise they keep whatever
        // bounds the Button had.
        if (app.gameMode == 1) {
            app.infoButtons.getButton(5).setBounds(app.screenWidth - 60, topBar.height, 60, 70);
        }

        if (app.gameMode == 1) {
            app.infoButtons.getButton(6).setBounds(0, topBar.height, 60, 70);
        }
    }

    public void updateInput() {
        int pointerX = app.screenManager.getPointerX();
        int pointerY = app.screenManager.getPointerY();
        // The held flags are rebuilt from scratch by the key checks below, so each call starts
        // with all four unpressed.
        pressedB = false;
        pressedA = false;
        pressedC = false;
        pressedD = false;

        // A short tap on the map. actionTimer must have run out, so a tap never lands during an
        // action animation.
        if (canSelectMove() && actionTimer <= 0) {
            // Outside the popup the cursor jumps to the tapped tile; sideType 2 never moves it.
            if (!isAttackMode() && canAct() && !logic.waitingForTarget && sideType != 2) {
                if (selectedTile != null) {
                    GridPosition tile = logic.pixelToTileAt(pointerX, pointerY);
                    // The old cursor is saved before the jump, so later code can tell a move from
                    // a repeated tap.
                    selectedOrigin.copyFrom(selectedTile);
                    if (logic.canHighlightTile(tile)) {
                        boolean wasSelected = this.tileSelected;
                        this.tileSelected = true;
                        selectedTile = tile;
                        Unit unit = logic.getUnitAt(selectedTile);
                        if (!selectedTile.equals(selectedOrigin)) {
                            targetMoved = true;
                            // Moving onto an own empty cell plays the capture sound, except in
                            // target mode 3 and outside the player's turn.
                            if (logic.isOwnCell(logic.getCell(selectedTile)) && unit == null && logic.actionMode != 3 && logic.isPlayerTurn()) {
                                app.owner.playSound(MapData.captureSound);
                            }
                        }

                        // The hint is rebuilt here only while targetMoved is still false and the
                        // tile was not selected before; a tap that moves the cursor skips it.
                        if (!targetMoved && !wasSelected) {
                            showTileHint();
                        }

                        logic.handleSelectedTile();
                        dirty = true;
                    }
                }
            } else if (isAttackMode() && canAct() && !isInsideRect(pointerX, pointerY)) {
                handleTileClick(pointerX, pointerY);
            }

            // A completed tap releases any block left by an earlier drag.
            inputBlocked = false;
        } else if (canEndTurn()) {
            if ((canAct() || multiplayer) && ((isAttackMode() && !isInsideRect(pointerX, pointerY)) || !isAttackMode()) && GameCanvas.dragDistance >= 75) {
                int lastX = app.screenManager.getLastX();
                int lastY = app.screenManager.getLastY();
                // Amounts go opposite to the finger, so the map follows it. Example: lastX 200 and
                // pointerX 180 add 20 to edgeRight, and updateCamera then shifts the view 20 px
                // right.
                if (lastX > pointerX) {
                    edgeRight += lastX - pointerX;
                } else if (lastX < pointerX) {
                    edgeLeft += pointerX - lastX;
                }

                if (lastY > pointerY) {
                    edgeDown += lastY - pointerY;
                } else if (lastY < pointerY) {
                    edgeUp += pointerY - lastY;
                }

                scrollDirty = true;
                cameraMoved = true;
            }

            // A press outside the popup blocks the side key checks until release, so dragging over
            // a side button never fires it.
            if (!isInsideRect(pointerX, pointerY)) {
                inputBlocked = true;
            }
        } else if (isMoveKeyDown()) {
            if (app.gameMode == 1) {
                menuChoice = 4;
                setState((byte) 4);
            } else if (!logic.isHost()) {
                expandHint();
            }
        } else if (isFireKeyDown()) {
            if (app.gameMode == 1 && !suppressed) {
                showOverlay((byte) 0);
            } else {
                if (!online) {
                    menuChoice = 4;
                } else {
                    menuChoice = 3;
                }
                setState((byte) 4);
            }
        } else if (isAttackKeyDown()) {
            if (app.gameMode == 1 && !suppressed) {
                if (logic.isPlayerUnitActive()) {
                    if (app.hasBonus) {
                        app.bonusFlag = true;
                    } else {
                        app.bonusFlag = false;
                    }

                    expandHint();
                } else {
                    menuChoice = 4;
                    setState((byte) 4);
                }
            }
        } else if (isDefendKeyDown()) {
            if (hasQueuedAction) {
                logic.replayQueued();
            } else {
                long l = -1L;
                if (pendingMoves.size() > 0) {
                    l = ((MapCommand) pendingMoves.elementAt(0)).kind;
                }

                app.protocol.startLesson(id, l, true);
            }
        }

        // Any release clears the drag block, whichever branch ran.
        if (app.screenManager.isReleased()) {
            inputBlocked = false;
        }
    }

    /**
     * Handles a map tap while the popup is open (updateInput only calls it then) and splits on
     * logic.actionMode. Mode 0 with a tile that is neither a target nor in attackTargets may pick
     * another own unit. Other modes apart from 3, 7 and 9 move, attack, transfer or select. Modes
     * 3, 7 and 9 confirm or cancel a pending target. Most handled cases return to screenState 0.
     */
    private void handleTileClick(int x, int y) {
        if (selectedTile != null) {
            GridPosition tile = logic.pixelToTileAt(x, y);
            if (isAttackMode() && logic.actionMode == 0 && !logic.isTarget(tile) && !attackTargets.contains(tile)) {
                if (tile != null) {
                    Cell cell = logic.getCellAt(tile);
                    if (cell != null) {
                        Unit unit = cell.unitA;
                        if (unit == null) {
                            unit = cell.unitB;
                        }

                        // Only an own unit that can still act is reselected, and the popup closes
                        // first.
                        if (unit != null && logic.isOwnUnit(unit) && unit.canAct()) {
                            setState((byte) 0);
                            logic.resetSelection();
                            selectedTile = tile;
                            logic.handleSelectedTile();
                        }
                    }
                }
            } else if (logic.actionMode != 3 && logic.actionMode != 7 && logic.actionMode != 9) {
                if (logic.actionMode == 0 && tile != null) {
                    Cell cell = logic.getCellAt(tile);
                    boolean isB = false;
                    // The mover is unitA, unless it is missing, foreign or out of moves. In that
                    // case unitB of the selected cell is used, and isB marks that layer.
                    Unit unit = logic.getCellAt(selectedTile).unitA;
                    if (unit == null || !logic.isOwnUnit(unit) || unit.moves <= 0) {
                        if (logic.getCellAt(selectedTile).unitB != null) {
                            isB = true;
                            unit = logic.getCellAt(selectedTile).unitB;
                        }
                    }

                    // A move needs the same layer free at the tapped cell and the tile among
                    // moveTargets. applyCommand 3 moves the unit, and the cursor follows only if
                    // the command succeeded.
                    if (cell != null && ((!isB && cell.unitA == null) || (isB && cell.unitB == null))) {
                        if (moveTargets.contains(tile)) {
                            if (logic.applyCommand((byte) 3)) {
                                selectedTile = tile;
                                logic.resetMoveCount();
                            }

                            dirty = true;
                            return;
                        }
                    }

                    // An enemy unitB on that layer blocks the move with dialog 53.
                    if (cell != null && isB && cell.unitB != null && !logic.isFriendly(cell.unitB)) {
                        logic.resetSelection();
                        setState((byte) 0);
                        showMessage((byte) 53, app.textTable.getText(670), app.textTable.getText(356), null, null, (byte) 0);
                        return;
                    }

                    // Tapping the selected tile again with the own unit (its level equal to the
                    // player's width) runs applyCommand -1 and makes that unit active.
                    if (cell != null && ((!isB && cell.unitA != null) || (isB && cell.unitB != null)) && selectedTile != null && ((selectedTile.equals(tile) && !isB) || (selectedTile.x == tile.x && selectedTile.y == tile.y && isB)) && unit.level == logic.getPlayer(app.playerId).width) {
                        logic.applyCommand((byte) -1);
                        logic.activeUnit = unit;
                        logic.resetMoveCount();
                        setState((byte) 0);
                        dirty = true;
                        return;
                    }

                    // For an enemy unitA, moveTargets is first refilled with attack targets. If
                    // the tile is among them, attack mode 4 is set, but the attack only runs when
                    // canCommit allows.
                    if (cell != null && cell.unitA != null && !isB && !logic.isFriendly(cell.unitA)) {
                        logic.collectAttackTargets(logic.getCellAt(selectedTile).unitA, moveTargets);
                        if (cell != null && cell.unitA != null && moveTargets.contains(tile)) {
                            logic.actionMode = 4;
                            if (logic.canCommit()) {
                                logic.attackTargets(selectedTile, tile);
                                logic.activeUnit = logic.getUnitAt(selectedTile);
                                logic.commitActions();
                                setState((byte) 0);
                            }

                            dirty = true;
                            return;
                        }

                        // If the tile is not attackable, moveTargets is refilled with transfer
                        // targets for the mover; a match sets mode 6 and runs tryTransfer.
                        logic.collectTransferTargets(unit, moveTargets);
                        if (cell != null && cell.unitA != null && moveTargets.contains(tile)) {
                            logic.actionMode = 6;
                            if (logic.canCommit()) {
                                logic.tryTransfer(selectedTile, tile);
                                logic.activeUnit = logic.getUnitAt(selectedTile);
                                logic.commitActions();
                                setState((byte) 0);
                            }

                            dirty = true;
                            return;
                        }
                    } else if (cell != null && cell.unitA != null && logic.isOwnUnit(cell.unitA) && cell.unitA.canAct()) {
                        setState((byte) 0);
                        logic.resetSelection();
                        selectedTile = tile;
                        logic.handleSelectedTile();
                        return;
                    }
                }
            } else {
                // Modes 3, 7 and 9: tapping the selected tile applies the first action code that
                // is 5 or 103, if the tile can be highlighted.
                if (tile != null && selectedTile.x == tile.x && selectedTile.y == tile.y) {
                    byte[] codes = logic.actionCodes;
                    int k = 0;
                    byte code;
                    // без подходящего кода действия клик игнорируется
                    while (true) {
                        if (k >= codes.length) {
                            return;
                        }
                        code = codes[k];
                        if (code == 5 || code == 103) {
                            break;
                        }
                        k++;
                    }

                    if (logic.canHighlightTile(tile)) {
                        logic.applyCommand(code);
                    }

                    setState((byte) 0);
                    dirty = true;
                    return;
                }

                // A tap off the map cancels the pending target with applyCommand -1.
                if (tile == null) {
                    logic.applyCommand((byte) -1);
                    setState((byte) 0);
                    dirty = true;
                    return;
                }

                Cell cell = logic.getCellAt(tile);
                // The cell must hold a unit, and only an enemy, unfriendly unitA can be the
                // target.
                if (cell != null && (cell == null || cell.unitA != null || cell.unitB != null)) {
                    byte[] codes = logic.actionCodes;
                    Unit unit = cell.unitA;
                    if (unit != null && !logic.isOwnUnit(unit) && !logic.isFriendly(unit) && codes.length > 0) {
                        int k = 0;
                        // A leading code 5 is skipped, so codes {5, 4} test the 4.
                        if (codes[0] == 5) {
                            k = 1;
                        }

                        // Codes 100 to 102 lead to tryTransfer in mode 6, and code 4 to an attack
                        // in mode 4. Either needs canCommit, a unit of another level, and its tile
                        // in attackTargets.
                        if (codes[k] != 100 && codes[k] != 102 && codes[k] != 101) {
                            if (codes[k] == 4 && logic.canCommit() && unit.level != logic.getPlayer(app.playerId).width && attackTargets.contains(unit.getPosition())) {
                                logic.actionMode = 4;
                                logic.attackTargets(selectedTile, unit.getPosition());
                                logic.commitActions();
                                setState((byte) 0);
                                dirty = true;
                                return;
                            }
                        } else {
                            logic.actionMode = 6;
                            if (logic.canCommit() && unit.level != logic.getPlayer(app.playerId).width && attackTargets.contains(unit.getPosition())) {
                                logic.tryTransfer(selectedTile, unit.getPosition());
                                logic.commitActions();
                                setState((byte) 0);
                                dirty = true;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A tap counts as a map tap only when all three hold: button 54 was clicked, the press moved
     * under 75 px, and none of the shown side buttons was clicked as well. Side buttons k 0 and 3
     * are shown by app's labels, the rest by keyA to keyD.
     */
    public boolean canSelectMove() {
        if (app.screenManager.isButtonClicked((byte) 54) && GameCanvas.dragDistance < 75) {
            for (int k = 0; k < 6; k++) {
                if ((k == 0 && app.hasLeftLabel) || (k == 1 && keyA) || (k == 2 && keyB) || (k == 3 && app.hasRightLabel) || (k == 4 && keyC) || (k == 5 && keyD)) {
                    if (app.screenManager.isButtonClicked((byte) (55 + k))) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The same test as canSelectMove, but for a press still held. There is no drag limit here;
     * updateInput checks the 75 px itself.
     */
    public boolean canEndTurn() {
        if (app.screenManager.isButtonHeld((byte) 54)) {
            for (int k = 0; k < 6; k++) {
                if ((k == 0 && app.hasLeftLabel) || (k == 1 && keyA) || (k == 2 && keyB) || (k == 3 && app.hasRightLabel) || (k == 4 && keyC) || (k == 5 && keyD)) {
                    if (app.screenManager.isButtonHeld((byte) (55 + k))) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * A click returns true once; a hold only sets pressedC and returns false. The button is
     * ignored while input is blocked or canAct is false.
     */
    public boolean isAttackKeyDown() {
        if (keyC && !inputBlocked && canAct()) {
            if (app.screenManager.isButtonClicked((byte) 59)) {
                return true;
            }

            if (app.screenManager.isButtonHeld((byte) 59)) {
                pressedC = true;
            }
        }

        return false;
    }

    /**
     * Same pattern for button 60 and pressedD.
     */
    public boolean isDefendKeyDown() {
        if (keyD && !inputBlocked && canAct()) {
            if (app.screenManager.isButtonClicked((byte) 60)) {
                return true;
            }

            if (app.screenManager.isButtonHeld((byte) 60)) {
                pressedD = true;
            }
        }

        return false;
    }

    /**
     * Same pattern for button 57 and pressedB.
     */
    public boolean isMoveKeyDown() {
        if (keyB && !inputBlocked && canAct()) {
            if (app.screenManager.isButtonClicked((byte) 57)) {
                return true;
            }

            if (app.screenManager.isButtonHeld((byte) 57)) {
                pressedB = true;
            }
        }

        return false;
    }

    /**
     * Same pattern for button 56 and pressedA.
     */
    public boolean isFireKeyDown() {
        if (keyA && !inputBlocked && canAct()) {
            if (app.screenManager.isButtonClicked((byte) 56)) {
                return true;
            }

            if (app.screenManager.isButtonHeld((byte) 56)) {
                pressedA = true;
            }
        }

        return false;
    }

    /**
     * Edges are excluded. Example: bounds (10, 20, 100, 50) accept x from 11 to 109 and y from 21
     * to 69.
     */
    public boolean isInsideRect(int x, int y) {
        if (x > boundsX && x < boundsX + boundsW && y > boundsY && y < boundsY + boundsH) {
            return true;
        } else {
            return false;
        }
    }

    public void updateScroll() {
        // On release, the drag offset is folded into scrollOffset and the automatic run starts
        // again.
        if (app.screenManager.isReleased()) {
            scrollOffset += scrollSpeed;
            scrollSpeed = 0;
            scrollPaused = false;
            return;
        }
        short top = topBar.height;
        // Only a press on the top bar drags the hint. The horizontal pointer delta is added to
        // scrollSpeed, so the text follows the finger; equal positions add nothing.
        if (app.screenManager.getPointerY() <= top && app.screenManager.isPointerDown()) {
            if (app.screenManager.getPointerX() > app.screenManager.getLastX()) {
                scrollSpeed += app.screenManager.getPointerX() - app.screenManager.getLastX();
            } else if (app.screenManager.getPointerX() < app.screenManager.getLastX()) {
                scrollSpeed += app.screenManager.getPointerX() - app.screenManager.getLastX();
            }

            scrollPaused = true;
        }
    }

    /**
     * True while the last updateCamera call moved the view and a pending amount points to a side
     * that still has room. Example: 12 layer rows of 40 px on a 320 px screen allow scrollY up to
     * 160.
     */
    public boolean isScrolling() {
        return (edgeDown > 0 && mapView.getScrollY() < mapRows * tileHeight - app.screenHeight || edgeUp > 0 && mapView.getScrollY() > 0 || edgeLeft > 0 && mapView.getScrollX() > 0 || edgeRight > 0 && mapView.getScrollX() < mapCols * tileWidth - app.screenWidth) && scrollMoved;
    }

    public void disposeResources() {
        // Drops the map's sprites, menus and caches so the garbage collector can free them.
        // created false keeps paint from drawing the map until onLoad runs again.
        logic.dispose();
        int length = spriteCache.length;
        for (int k = 0; k < length; k++) {
            spriteCache[k] = null;
        }

        textLayouts.removeAllElements();
        mapView = null;
        subScreen = null;
        commandMenu = null;
        infoMenu = null;
        typeLists = null;
        app.owner.hudPanelLeft = null;
        app.owner.hudPanelRight = null;
        app.owner.hudPanelLeftOnline = null;
        app.owner.hudPanelRightOnline = null;
        app.owner.coinPanel = null;
        buttonSprites = null;
        buttonSpritesHi = null;
        fontSprites = null;
        frameSpritesA = null;
        frameSpritesB = null;
        frameSpritesC = null;
        frameSpritesD = null;
        terrainSprites = null;
        terrainSprites2 = null;
        hudSprites = null;
        hudIcon = null;
        hudIcon2 = null;
        app.gameState.cachedScreen = null;
        mapSprites = null;
        spareList = null;
        created = false;
        frameLeft = null;
        frameMid = null;
        frameRight = null;
        topBar = null;
        app.infoButtons.clear();
        // menuCorner and menuCornerAlt go back to the shared frames that loadSprites replaced.
        app.owner.menuCorner = app.owner.frames[36];
        app.owner.menuCornerAlt = app.owner.frames[38];
        System.gc();
    }

    /**
     * Moves the cursor to the nearest selectable tile in a lower-numbered row; moveCursorUp uses
     * it. Each row is tried at the same x, then at x + 1 on even rows or x - 1 on odd ones.
     * Example from (4,5): (4,4), (5,4), (4,3), (3,3). If none is found, findNearestUp searches
     * moveTargets.
     */
    public void scrollDown() {
        int x = 0;
        int y = 0;
        if (selectedTile != null) {
            x = selectedTile.x;
            y = selectedTile.y;
        }

        // The old cursor is saved first so checkAutoMove can read it.
        selectedOrigin.copyFrom(selectedTile);
        cursorPos.x = x;
        cursorPos.y = y;
        boolean found = false;
        while (y > 0 && !found) {
            --y;
            cursorPos.x = x;
            cursorPos.y = y;
            if (logic.isSelectable(cursorPos)) {
                selectedTile.copyFrom(cursorPos);
                found = true;
                continue;
            }
            int shiftedX = x;
            if (y % 2 == 0) {
                ++shiftedX;
            } else {
                --shiftedX;
            }

            cursorPos.x = shiftedX;
            cursorPos.y = y;
            if (logic.isSelectable(cursorPos)) {
                selectedTile.copyFrom(cursorPos);
                found = true;
            }
        }

        if (!found) {
            found = findNearestUp();
        }

        // Any successful move sets targetMoved for this frame.
        if (found) {
            targetMoved = true;
        }
    }

    /**
     * The same search toward higher row numbers (moveCursorDown), falling back to findNearestDown.
     * Example from (4,5): (4,6), (5,6), (4,7), (3,7).
     */
    public void scrollUpLeft() {
        int x = 0;
        int y = 0;
        if (selectedTile != null) {
            x = selectedTile.x;
            y = selectedTile.y;
        }

        selectedOrigin.copyFrom(selectedTile);
        boolean found = false;
        while ((y < tiles[0].length - 1) & (!found)) {
            ++y;
            cursorPos.x = x;
            cursorPos.y = y;
            if (logic.isSelectable(cursorPos)) {
                selectedTile.copyFrom(cursorPos);
                found = true;
                continue;
            }
            int shiftedX = x;
            if (y % 2 == 0) {
                ++shiftedX;
            } else {
                --shiftedX;
            }

            cursorPos.x = shiftedX;
            cursorPos.y = y;
            if (logic.isSelectable(cursorPos)) {
                selectedTile.copyFrom(cursorPos);
                found = true;
            }
        }

        if (!found) {
            found = findNearestDown();
        }

        if (found) {
            targetMoved = true;
        }
    }

    /**
     * Scans the cursor's row to the right for a selectable tile, changing only x and clearing its
     * flagged mark; the row stays the same. If none is found, findNearestRight picks from
     * moveTargets.
     */
    public void scrollRight() {
        int x = 0;
        int y = 0;
        if (selectedTile != null) {
            x = selectedTile.x;
            y = selectedTile.y;
        }

        selectedOrigin.copyFrom(selectedTile);
        cursorPos.x = x;
        cursorPos.y = y;
        boolean found = false;
        while (x < tiles.length - 1 && !found) {
            ++x;
            cursorPos.x = x;
            cursorPos.y = y;
            if (logic.isSelectable(cursorPos)) {
                selectedTile.x = x;
                selectedTile.flagged = false;
                found = true;
            }
        }

        if (!found) {
            found = findNearestRight();
        }

        if (found) {
            targetMoved = true;
        }
    }

    /**
     * Mirror of scrollRight: scans the row leftwards, then falls back to findNearestLeft.
     */
    public void scrollLeft() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        int x = 0;
        int y = 0;
        if (selectedTile != null) {
            x = selectedTile.x;
            y = selectedTile.y;
        }

        selectedOrigin.copyFrom(selectedTile);
        cursorPos.x = x;
        cursorPos.y = y;
        boolean found = false;
        while (x > 0 && !found) {
            --x;
            cursorPos.x = x;
            cursorPos.y = y;
            if (logic.isSelectable(cursorPos)) {
                selectedTile.x = x;
                selectedTile.flagged = false;
                found = true;
            }
        }

        if (!found) {
            found = findNearestLeft();
        }

        if (found) {
            targetMoved = true;
        }
    }

    public void checkAutoMove() {
        // Only mode 2 plays capture flag animations. With the cursor on an own empty city (terrain
        // kind 2) during the player's turn, the frame comes from activeSideKind's row of rowTable;
        // a kind 8 tile plays captureAnim instead.
        if (mode == 2) {
            Cell cell = logic.getCellAt(selectedTile);
            if (logic.isPlayerUnitActive() && logic.getUnitAt(selectedTile) == null && logic.isCellOwnedByMe(cell)) {
                if (cell.terrain.kind == 2) {
                    // Side kind 1 always plays index 3. Kinds 3 and 2 play index 4 instead once
                    // paintCellStatus has set specialReady, and a normal play clears specialUsed.
                    if (activeSideKind == 1) {
                        ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][3], 1024, 4);
                    } else if (activeSideKind == 3) {
                        if (specialReady) {
                            ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][4], 3072, 32);
                        } else {
                            ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][3], 3072, 31);
                            specialUsed = false;
                        }
                    } else if (activeSideKind == 2) {
                        if (specialReady) {
                            ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][4], 5120, 35);
                        } else {
                            ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][3], 5120, 34);
                            specialUsed = false;
                        }
                    }

                    // The capture sound plays only for a normal flag. After a special one,
                    // specialReady is cleared and the method returns.
                    if (!specialReady) {
                        app.owner.playSound(MapData.captureSound);
                    }

                    if (specialReady) {
                        specialReady = false;
                        return;
                    }
                } else if (cell.terrain.kind == 8) {
                    ((GameCanvas2) app).playAnimation(WarMenuScreen.captureAnim, 1024, 6);
                    return;
                }
            } else {
                // With the cursor elsewhere, an own empty city or kind 8 tile just left is
                // remembered in lastMoveOrigin, and its leave animation (index 5 or releaseAnim)
                // plays.
                Cell originCell = logic.getCellAt(selectedOrigin);
                if (logic.getUnitAt(selectedOrigin) == null && logic.isCellOwnedByMe(originCell)) {
                    lastMoveOrigin.copyFrom(selectedOrigin);
                    if (originCell.terrain.kind == 2) {
                        if (activeSideKind == 1) {
                            ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][5], 1024, 5);
                            return;
                        }
                        if (activeSideKind == 3) {
                            ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][5], 3072, 33);
                            return;
                        }
                        if (activeSideKind == 2) {
                            ((GameCanvas2) app).playAnimation(MapData.rowTable[activeSideKind][5], 5120, 36);
                            return;
                        }
                    } else if (originCell.terrain.kind == 8) {
                        ((GameCanvas2) app).playAnimation(WarMenuScreen.releaseAnim, 1024, 7);
                    }
                }
            }
        }
    }

    /**
     * Picks from moveTargets the selectable tile to the right that is nearest in columns, then in
     * rows, then lowest on screen (larger y). On an even row, a tile in the same column and at
     * most one row away also counts. Example: cursor (3,4) with targets (5,4), (4,6), (4,3): both
     * (4,6) and (4,3) lie one column right, and (4,3) wins by its one-row distance.
     */
    private boolean findNearestRight() {
        boolean found = false;
        GridPosition best = null;
        GridPosition bestAny = null;
        int bestDx = 30000;
        int bestDy = 30000;
        int size = moveTargets.size();

        for (int k = 0; k < size; k++) {
            GridPosition cand = (GridPosition) moveTargets.elementAt(k);
            int dx = cand.x - selectedTile.x;
            int dy = Math.abs(cand.y - selectedTile.y);
            if (!cand.equals(selectedTile) && logic.isSelectable(cand)) {
                if (dx > 0 || (dx == 0 && selectedTile.y % 2 == 0 && dy <= 1)) {
                    if (dx < bestDx) {
                        best = cand;
                        bestDx = dx;
                    } else if (dx == bestDx) {
                        int bestDy2 = Math.abs(best.y - selectedTile.y);
                        if (dy < bestDy2) {
                            best = cand;
                        } else if (dy == bestDy2 && cand.y > best.y) {
                            best = cand;
                        }
                    }

                    // bestAny keeps the accepted candidate nearest in rows; it is used only if
                    // best stayed null.
                    if (dy < bestDy) {
                        bestAny = cand;
                        bestDy = dy;
                    }
                }
            }
        }
        if (best != null) {
            selectedTile.x = best.x;
            selectedTile.y = best.y;
            found = true;
        } else if (bestAny != null) {
            selectedTile.x = bestAny.x;
            selectedTile.y = bestAny.y;
            found = true;
        }

        return found;
    }

    /**
     * Mirror of findNearestRight: columns to the left, the same column allowed on odd rows within
     * one row, and ties going to the smaller y.
     */
    private boolean findNearestLeft() {
        boolean found = false;
        GridPosition best = null;
        GridPosition bestAny = null;
        int bestDx = 30000;
        int bestDy = 30000;
        int size = moveTargets.size();

        for (int k = 0; k < size; k++) {
            GridPosition cand = (GridPosition) moveTargets.elementAt(k);
            int dx = selectedTile.x - cand.x;
            int dy = Math.abs(cand.y - selectedTile.y);
            if (!cand.equals(selectedTile) && logic.isSelectable(cand)) {
                if (dx > 0 || (dx == 0 && selectedTile.y % 2 > 0 && dy <= 1)) {
                    if (dx < bestDx) {
                        best = cand;
                        bestDx = dx;
                    } else if (dx == bestDx) {
                        int bestDy2 = Math.abs(best.y - selectedTile.y);
                        if (dy < bestDy2) {
                            best = cand;
                        } else if (dy == bestDy2 && cand.y < best.y) {
                            best = cand;
                        }
                    }

                    if (dy < bestDy) {
                        bestAny = cand;
                        bestDy = dy;
                    }
                }
            }
        }
        if (best != null) {
            selectedTile.x = best.x;
            selectedTile.y = best.y;
            found = true;
        } else if (bestAny != null) {
            selectedTile.x = bestAny.x;
            selectedTile.y = bestAny.y;
            found = true;
        }

        return found;
    }

    /**
     * Picks the selectable target in the nearest row above (smaller y), then the nearest column,
     * then the smaller x. Example: cursor (4,6) with (3,5), (5,5), (4,3): row 5 wins, both
     * candidates are one column away, and (3,5) wins by its smaller x.
     */
    private boolean findNearestUp() {
        boolean found = false;
        GridPosition best = null;
        int bestDx = 30000;
        int bestDy = 30000;
        int size = moveTargets.size();

        for (int k = 0; k < size; k++) {
            GridPosition cand = (GridPosition) moveTargets.elementAt(k);
            int dx = Math.abs(selectedTile.x - cand.x);
            int dy = selectedTile.y - cand.y;
            if (!cand.equals(selectedTile) && logic.isSelectable(cand) && dy > 0) {
                if (dy < bestDy) {
                    best = cand;
                    bestDy = dy;
                    bestDx = dx;
                } else if (dy == bestDy) {
                    if (dx < bestDx) {
                        best = cand;
                        bestDx = dx;
                    } else if (dx == bestDx && cand.x < best.x) {
                        best = cand;
                    }
                }
            }
        }
        if (best != null) {
            selectedTile.x = best.x;
            selectedTile.y = best.y;
            found = true;
        }

        return found;
    }

    /**
     * The same search for rows below; ties on column distance go to the larger x.
     */
    private boolean findNearestDown() {
        boolean found = false;
        GridPosition best = null;
        int bestDx = 30000;
        int bestDy = 30000;
        int size = moveTargets.size();

        for (int k = 0; k < size; k++) {
            GridPosition cand = (GridPosition) moveTargets.elementAt(k);
            int dx = Math.abs(selectedTile.x - cand.x);
            int dy = cand.y - selectedTile.y;
            if (!cand.equals(selectedTile) && logic.isSelectable(cand) && dy > 0) {
                if (dy < bestDy) {
                    best = cand;
                    bestDy = dy;
                    bestDx = dx;
                } else if (dy == bestDy) {
                    Math.abs(best.x - selectedTile.y);
                    if (dx < bestDx) {
                        best = cand;
                        bestDx = dx;
                    } else if (dx == bestDx && cand.x > best.x) {
                        best = cand;
                    }
                }
            }
        }
        if (best != null) {
            selectedTile.x = best.x;
            selectedTile.y = best.y;
            found = true;
        }

        return found;
    }

    public void searchRight() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        // First the rest of the cursor's row, testing both unit layers of each cell; the first own
        // unit that can act takes the cursor.
        for (int x = selectedTile.x + 1; x < tiles.length; x++) {
            Unit unit = logic.unitAt(x, selectedTile.y, false);
            if (logic.isOwnUnit(unit) && unit.canAct()) {
                selectedOrigin.copyFrom(selectedTile);
                targetMoved = true;
                selectedTile.x = x;
                return;
            }

            Unit unit1 = logic.unitAt(x, selectedTile.y, true);
            if (logic.isOwnUnit(unit1) && unit1.canAct()) {
                selectedOrigin.copyFrom(selectedTile);
                targetMoved = true;
                selectedTile.x = x;
                return;
            }
        }

        // Then each later row from column 0, testing only the false layer. The search does not
        // wrap to the top, so without such a unit the cursor stays put.
        for (int y = selectedTile.y + 1; y < tiles[0].length; y++) {
            for (int x = 0; x < tiles.length; x++) {
                Unit unit = logic.unitAt(x, y, false);
                if (logic.isOwnUnit(unit) && unit.canAct()) {
                    selectedOrigin.copyFrom(selectedTile);
                    targetMoved = true;
                    selectedTile.x = x;
                    selectedTile.y = y;
                    return;
                }
            }
        }
    }

    /**
     * Mirror of searchRight: leftwards in the row first, then earlier rows scanned from the right
     * edge.
     */
    public void searchLeft() {
        for (int x = selectedTile.x - 1; x >= 0; x--) {
            Unit unit = logic.unitAt(x, selectedTile.y, false);
            if (logic.isOwnUnit(unit) && unit.canAct()) {
                selectedOrigin.copyFrom(selectedTile);
                targetMoved = true;
                selectedTile.x = x;
                return;
            }

            Unit unit1 = logic.unitAt(x, selectedTile.y, true);
            if (logic.isOwnUnit(unit1) && unit1.canAct()) {
                selectedOrigin.copyFrom(selectedTile);
                targetMoved = true;
                selectedTile.x = x;
                return;
            }
        }

        for (int y = selectedTile.y - 1; y >= 0; y--) {
            for (int x = tiles.length - 1; x >= 0; x--) {
                Unit unit = logic.unitAt(x, y, false);
                if (logic.isOwnUnit(unit) && unit.canAct()) {
                    selectedOrigin.copyFrom(selectedTile);
                    targetMoved = true;
                    selectedTile.x = x;
                    selectedTile.y = y;
                    return;
                }
            }
        }
    }

    public void showOverlay(byte type) {
        app.layout.redrawRequested = true;
        overlayActive = true;
        app.needsRepaint = true;
        this.overlayType = type;
        // 300 ms of slide-in; paintOverlay runs the phases from here.
        overlayTimer = 300;
        overlayPhase = 1;
        app.scrollOffset = 0;
        app.scrollOffsetX = 0;
        app.screenRenderer.refreshScroll = true;
        // Type 0 clears the pending flag that pendingKindA selects (0 for pendingFlagA, 1 for
        // pendingFlagB) and saves the map state through gameState.saveMap.
        if (this.overlayType == 0) {
            if (pendingKindA == 0) {
                pendingFlagA = false;
            } else if (pendingKindA == 1) {
                pendingFlagB = false;
            }

            app.gameState.saveMap(this);
        }
    }

    /**
     * Starts the slide-out only while an overlay is up, resetting input and ending the end
     * sequence.
     */
    public void stopOverlay() {
        if (overlayActive) {
            app.resetInput();
            overlayPhase = 2;
            endSequence = false;
        }
    }

    // фазы: 1 — выезд панели, 2 — уезд, 3 — панель открыта
    private void paintOverlay(Graphics graphics) {
        int offset = 0;
        if (overlayPhase != 1 && overlayPhase != 2) {
            paintOverlayText(graphics, 0, 0, overlayType);
            return;
        }
        if (overlayPhase == 1) {
            // Slide-in: the offset falls with the timer. Example: labelCount 120 and frameDelta 50
            // give offset 100 at timer 250 and 80 at 200; at 0 or below the panel rests at offset
            // 0 in phase 3.
            overlayTimer -= GameScreen.frameDelta;
            offset = 0 + overlayTimer * MapData.labelCount / 300;
            if (offset > 0) {
                dirty = true;
            } else {
                dirty = true;
                offset = 0;
                overlayTimer = 0;
                overlayPhase = 3;
            }
        } else if (overlayPhase == 2) {
            // Slide-out: the timer grows again, and once the offset reaches labelCount the panel
            // is gone.
            overlayTimer += GameScreen.frameDelta;
            offset = 0 + overlayTimer * MapData.labelCount / 300;
            if (offset < MapData.labelCount) {
                dirty = true;
            } else {
                overlayType = -1;
                overlayActive = false;
                // The next pending kind is picked: both flags take pendingKindB, only A gives 0,
                // and only B gives 1. With no flag the old value stays.
                if (pendingFlagA && pendingFlagB) {
                    pendingKindA = pendingKindB;
                } else if (pendingFlagA) {
                    pendingKindA = 0;
                } else if (pendingFlagB) {
                    pendingKindA = 1;
                }
            }
        }

        // Every animated frame sets dirty, so painting continues until the slide ends.
        if (overlayActive) {
            paintOverlayText(graphics, 0, offset, overlayType);
            return;
        }
        dirty = true;
    }

    private void paintOverlayText(Graphics graphics, int x, int offset, int type) {
        Sprite bottomFrame = app.owner.frames[111];
        // At offset 0, the panel's top sits labelCount plus the bottom frame's height above the
        // screen bottom. An offset of labelCount pushes the label area below the screen.
        int y = offset + (app.screenHeight - MapData.labelCount - bottomFrame.height);
        int textX = 0 - x + app.owner.frames[31].width;
        int textY = y + app.owner.frames[30].height;
        ScreenRenderer.tileFill(graphics, app.owner.panelPattern, 0 - x, y, app.screenWidth - app.owner.frameSide.width, MapData.labelCount + bottomFrame.height);
        paintHintLine(graphics, textX, textY);
        int panelBottom = MapData.labelCount + bottomFrame.height;
        String text;
        // The header is text 699 for kind 1 or 698 otherwise when alternateText is set, and text
        // 123 when it is not.
        if (alternateText) {
            if (pendingKindA == 1) {
                text = app.textTable.getText(699);
            } else {
                text = app.textTable.getText(698);
            }
        } else {
            text = app.textTable.getText(123);
        }

        app.layout.paintHeaderText(graphics, text, y, panelBottom);
        // Only the resting panel shows its two buttons. sideType 2 gets texts 226 and 391, and
        // line1 stays null in replay when alternateText is false.
        if (overlayPhase == 3) {
            String line1 = null;
            String line2 = sideType == 2 ? app.textTable.getText(226) : app.textTable.getText(391);
            if (alternateText) {
                if (pendingKindA == 1) {
                    line1 = sideType == 2 ? app.textTable.getText(391) : app.textTable.getText(696);
                } else {
                    line1 = sideType == 2 ? app.textTable.getText(391) : app.textTable.getText(697);
                }
            } else if (!replayMode) {
                line1 = sideType == 2 ? app.textTable.getText(391) : app.textTable.getText(243);
            }

            app.drawDialog(graphics, line2, line1, false);
        }
    }

    /**
     * Draws the dialog that showMessage set up on a cleared screen, and starts any overlay's
     * slide-out.
     */
    private void paintMessageScreen(Graphics graphics) {
        ((GameCanvas2) app).clearScreen(graphics);
        stopOverlay();
        app.drawMessageBox(graphics, app.titleText, app.headerText, app.subText, app.footerText, app.titleStyle);
    }

    public String buildUnitInfo() {
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(app.textTable.getText(690));
        GameScreen.logBuffer.append(' ');
        FrameData player = logic.getPlayer(app.playerId);
        // Example: requiredVersion 5 and a player version of 3 put 2 in place of # in text 691. At
        // or above the required version, text 692 follows instead.
        if (player.version < MapData.requiredVersion) {
            int remaining = MapData.requiredVersion - player.version;
            GameScreen.logBuffer.append(StringUtils.replace(app.textTable.getText(691), "#", String.valueOf(remaining)));
        } else {
            GameScreen.logBuffer.append(app.textTable.getText(692));
        }

        // GameScreen.logBuffer is shared scratch; the returned String does not change when the
        // buffer is reused.
        return GameScreen.logBuffer.toString();
    }

    public String buildSideInfo() {
        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(app.textTable.getText(412));
        byte side = logic.getSideOf(app.playerId);
        // A side index outside frames leaves only text 412. Otherwise the side's text (413 +
        // side), its race name in brackets, and text 421 with # replaced by the side's offset
        // follow.
        if (side >= 0 && side < frames.length) {
            GameScreen.logBuffer.append(' ');
            GameScreen.logBuffer.append(app.textTable.getText(413 + side));
            GameScreen.logBuffer.append(' ');
            GameScreen.logBuffer.append('(');
            GameScreen.logBuffer.append(app.textTable.getText(MapData.raceNameKey(frames[side].kind))).append(')');
            GameScreen.logBuffer.append('.');
            GameScreen.logBuffer.append(' ');
            GameScreen.logBuffer.append(StringUtils.replace(app.textTable.getText(421), "#", String.valueOf(frames[side].offset)));
        }

        return GameScreen.logBuffer.toString();
    }

    public String buildCityInfo(short side) {
        Object dummy = null;
        if (GameCanvas.checkHash9()) {
            return null;
        }

        GameScreen.logBuffer.setLength(0);
        GameScreen.logBuffer.append(app.textTable.getText(320));
        // Serves as the top-bar banner for a replayed side; an out-of-range side gives just text
        // 320.
        if (side >= 0 && side < frames.length) {
            GameScreen.logBuffer.append(' ');
            GameScreen.logBuffer.append('-');
            GameScreen.logBuffer.append(' ');
            GameScreen.logBuffer.append(app.textTable.getText(320));
            GameScreen.logBuffer.append(':');
            GameScreen.logBuffer.append(' ');
            GameScreen.logBuffer.append(frames[side].image.name);
        }

        return GameScreen.logBuffer.toString();
    }

    public void paintReady() {
        endSession(true);
    }

    public void endSession(boolean z) {
        // Once the active unit has no actions left, the turn's actions are committed. Otherwise
        // the unit stays selected and the action popup opens again.
        logic.finishAction(z);
        if (logic.actionCount == 0) {
            logic.commitActions();
            return;
        }
        logic.selectUnit(logic.activeUnit);
        openMenu();
    }

    /**
     * Maps an action code to its text id for the popup labels; codes not listed, such as 0 or 6,
     * give -1. Example: code 4 gives 90, and code 101 gives 92.
     */
    public static int messageIdFor(int i) {
        int id = -1;
        switch (i) {
            case -1:
                id = 101;
                break;
            case 1:
                id = 87;
                break;
            case 2:
                id = 88;
                break;
            case 3:
                id = 89;
                break;
            case 4:
                id = 90;
                break;
            case 5:
                id = 91;
                break;
            case 7:
                id = 95;
                break;
            case 8:
                id = 96;
                break;
            case 9:
                id = 97;
                break;
            case 10:
                id = 98;
                break;
            case 11:
                id = 99;
                break;
            case 12:
                id = 100;
                break;
            case 100:
                id = 93;
                break;
            case 101:
                id = 92;
                break;
            case 102:
                id = 94;
                break;
            case 103:
                id = 102;
                break;
            case 104:
                id = 103;
                break;
            default:
                break;
        }

        return id;
    }

    /**
     * Skips the entries fillCommandLabels may insert at the top. Example: gameMode 1 with a bonus
     * and an active player unit gives extra 3, so i = 1 selects item 4.
     */
    public void scrollMenu(int i) {
        int extra = app.hasBonus ? 1 : 0;
        if (logic.isPlayerUnitActive()) {
            ++extra;
        }

        if (app.gameMode == 1) {
            ++extra;
        }

        commandMenu.select(i + extra);
    }

    public void openMenu() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        // Shows the action popup for logic.actionCodes: screenState 1, then the popup layout.
        setState((byte) 1);
        buildMenuLayout();
    }

    public void paintBackdrop(Graphics graphics) {
        Object dummy = null;
        if (GameCanvas.checkHash9()) {
            return;
        }

        // Fills the parts of the screen the TileLayer does not cover in dark grey (0x28282F):
        // below its last row and right of its last column.
        graphics.setColor(2631727);
        int bottom = mapView.getRows() * tileHeight;
        if (bottom < app.screenHeight) {
            GameCanvas2.fillRect(graphics, 0, bottom, app.screenWidth, app.screenHeight - bottom);
        }

        int right = mapView.getColumns() * tileWidth;
        if (right < app.screenWidth) {
            GameCanvas2.fillRect(graphics, right, 0, app.screenWidth - right, app.screenHeight);
        }
    }

    public void paint(Graphics graphics) {
        // Nothing is drawn before onLoad sets created.
        if (created) {
            // Full-screen pages are drawn by app.layout and end the frame.
            if (screenState == 2 || screenState == 3 || screenState == 5 || screenState == 6 || screenState == 10) {
                app.layout.paintResultScreen(graphics);
                return;
            }
            if (screenState == 4) {
                app.layout.paintChoiceScreen(graphics, messageType != 3);
                return;
            }
            if (screenState == 7) {
                app.layout.paintAnnouncement(graphics);
                return;
            }
            if (screenState == 8) {
                app.layout.paintSummaryScreen(graphics);
                return;
            }
            if (screenState == 9) {
                app.layout.paintProfileScreen(graphics);
                return;
            }
            if (screenState == 11) {
                app.layout.paintIntroScreen(graphics);
                return;
            }
            // Map frame order: tiles and units, then the coin hint (or, in multiplayer, the stage
            // dialog), then the overlay or buttons, the popup, and finally the top bar.
            if (!subScreenOpen) {
                paintTiles(graphics);
                if (!multiplayer) {
                    // The coin panel needs a clear map: no overlay, message, alert, dialog or
                    // hidden overlay, and when online, not waiting for the opponent.
                    if (!overlayActive && !messageOpen && !showAlert && !app.inDialog && !hideOverlay && (!online || (online && !waitingForOpponent))) {
                        paintMenuHint(graphics);
                    }
                } else {
                    ((GameCanvas2) app).setSprites(buttonSprites);
                    String s1 = null;
                    if (app.screenId != 52 && app.screenId != 59 && app.screenId != 51) {
                        s1 = MapData.stageNamesA[9];
                    }

                    String s2 = MapData.stageNamesA[5];
                    app.drawDialog(graphics, s1, s2, false);
                }

                // Both flags are cleared once the map is painted, so they only report changes
                // since the last paint.
                targetMoved = false;
                dirty = false;
                if (!subScreenOpen && !multiplayer) {
                    if (overlayActive) {
                        paintOverlay(graphics);
                    } else if (!messageOpen && !showAlert && !app.inDialog && !hideOverlay) {
                        // Online while waiting for the opponent, and whenever the buttons are
                        // hidden, all four key flags drop, so no side button reacts.
                        if (online && (!online || waitingForOpponent)) {
                            keyA = false;
                            keyB = false;
                            keyC = false;
                            keyD = false;
                        } else {
                            paintButtons(graphics);
                        }
                    } else {
                        keyA = false;
                        keyB = false;
                        keyC = false;
                        keyD = false;
                    }
                }

                // After a screen change the popup is laid out again before it is drawn.
                if (isAttackMode() && infoMenu.initialized) {
                    if (app.needsLayout) {
                        buildMenuLayout();
                    }

                    paintPanel(graphics);
                    infoMenu.paint(graphics);
                }

                paintTopBar(graphics);
            } else {
                subScreen.paint(graphics);
            }
            // A message is drawn over everything, including the sub screen.
            if (messageOpen) {
                if (app.needsLayout) {
                    app.layoutDialog();
                }

                paintMessageScreen(graphics);
            }
        }
    }

    private void paintMenuHint(Graphics graphics) {
        ((GameCanvas2) app).setSprites(app.owner.fontNormal);
        FrameData player = frames[logic.getSideOf(app.playerId)];
        // Shown only for a side whose account has no alliance, and only when idle: no dialog, no
        // pending confirm, no popup, no move targets, and not sideType 2.
        if (player.image != null && !player.image.hasAlliance()) {
            GameScreen.logBuffer.setLength(0);
            if (dialogKind == 0 && moveDelay <= 0 && !isAttackMode() && moveTargets.size() <= 0 && sideType != 2) {
                GameCanvas2.formatCount(GameScreen.logBuffer, player.offset);
                int midX = app.screenWidth >> 1;
                int bottom = app.screenHeight;
                app.owner.coinPanel.draw(graphics, midX, bottom, 0);
                app.owner.coinPanel.draw(graphics, midX, bottom, 2);
                ((GameCanvas2) app).drawSpriteFrame(graphics, app.owner.frames, app.owner.coinFrame, midX, bottom, 0);
                // The gold text is centred on the coin frame, 31 px above the screen bottom.
                int textY = bottom - 31 + (app.owner.frames[103].height - ((GameCanvas2) app).getFontHeight() >> 1);
                ((GameCanvas2) app).drawText(graphics, GameScreen.logBuffer, midX, textY, 1);
            }
        }

        ((GameCanvas2) app).setSprites(buttonSprites);
    }

    public void showTileHint() {
        // Builds the top-bar text for the cursor tile during the player's turn. A plain text wins
        // when one is set; otherwise logBuffer's content is shown.
        if (logic.isPlayerUnitActive() && !logic.isGameOver()) {
            String text = null;
            GameScreen.logBuffer.setLength(0);
            Unit unit = null;
            if (!logic.hasVision()) {
                text = app.textTable.getText(674);
            } else {
                if (selectedTile != null) {
                    unit = logic.getCellAt(selectedTile).unitB;
                }

                Unit shown = logic.getUnitAt(selectedTile);
                if (shown == null && unit != null) {
                    shown = unit;
                }

                // Target-picking modes show fixed prompts: 358 for mode 3, 359 for 7, and 240 for
                // 4.
                if (logic.actionMode == 3) {
                    text = app.textTable.getText(358);
                } else if (logic.actionMode == 7) {
                    text = app.textTable.getText(359);
                } else if (logic.actionMode == 4) {
                    text = app.textTable.getText(240);
                } else if (logic.actionMode == 4) {
                    switch (shown.type.category) {
                        case 1:
                            {
                                app.textTable.getText(361);
                            }
                        case 3:
                            {
                                app.textTable.getText(362);
                                text = app.textTable.getText(363);
                                break;
                            }
                        case 2:
                            text = app.textTable.getText(363);
                            break;
                        default:
                            break;
                    }
                } else if (shown != null && shown.visible) {
                    if (shown.isSilenced2()) {
                        GameScreen.logBuffer.append(shown.type.description);
                        GameScreen.logBuffer.append(' ');
                        GameScreen.logBuffer.append(app.textTable.getText(314));
                    } else {
                        // Foreign units name their owner, or show text 183 when the owner's
                        // account has an alliance; alternateText adds the side flag in brackets.
                        if (shown.level != logic.getSideOf(app.playerId)) {
                            if (frames[shown.level].image.hasAlliance()) {
                                GameScreen.logBuffer.append(app.textTable.getText(183));
                            } else {
                                if (alternateText) {
                                    GameScreen.logBuffer.append('(');
                                    GameScreen.logBuffer.append(app.textTable.getText(635));
                                    GameScreen.logBuffer.append(' ');
                                    GameScreen.logBuffer.append(getUnitSideFlag(shown));
                                    GameScreen.logBuffer.append(')');
                                    GameScreen.logBuffer.append(' ');
                                }

                                GameScreen.logBuffer.append(frames[shown.level].image.name);
                            }

                            GameScreen.logBuffer.append(' ');
                            GameScreen.logBuffer.append(shown.type.description);
                        } else {
                            if (alternateText) {
                                GameScreen.logBuffer.append('(');
                                GameScreen.logBuffer.append(app.textTable.getText(635));
                                GameScreen.logBuffer.append(' ');
                                GameScreen.logBuffer.append(getUnitSideFlag(shown));
                                GameScreen.logBuffer.append(')');
                                GameScreen.logBuffer.append(' ');
                            }

                            GameScreen.logBuffer.append(app.textTable.getText(184));
                            GameScreen.logBuffer.append(' ');
                            GameScreen.logBuffer.append(shown.type.description);
                        }

                        // Only the first matching status is shown, in this order: silenced,
                        // blinded, stunned, slowed, highlighted. An own unit with none of them
                        // shows its moves left.
                        if (shown.isSilenced()) {
                            appendStatus(GameScreen.logBuffer, shown.silenceTurns, app.textTable.getText(319), app.textTable.getText(206));
                        } else if (shown.isBlinded()) {
                            appendStatus(GameScreen.logBuffer, shown.blindTurns, app.textTable.getText(319), app.textTable.getText(207));
                        } else if (shown.isStunned()) {
                            GameScreen.logBuffer.append(' ');
                            appendStatus(GameScreen.logBuffer, shown.stunTurns, app.textTable.getText(316), null);
                        } else if (shown.isSlowed()) {
                            appendStatus(GameScreen.logBuffer, shown.slowTurns, app.textTable.getText(317), null);
                        } else if (shown.highlighted) {
                            GameScreen.logBuffer.append(' ');
                            GameScreen.logBuffer.append(app.textTable.getText(318));
                        } else if (shown.level == logic.getSideOf(app.playerId)) {
                            GameScreen.logBuffer.append(' ');
                            GameScreen.logBuffer.append('-');
                            GameScreen.logBuffer.append(' ');
                            GameScreen.logBuffer.append(app.textTable.getText(315));
                            GameScreen.logBuffer.append(':');
                            GameScreen.logBuffer.append(' ');
                            GameScreen.logBuffer.append(shown.moves);
                        }
                    }
                } else if (selectedTile != null && logic.isVisible(selectedTile)) {
                    Cell cell = logic.getCellAt(selectedTile);
                    if (cell.terrain.kind == 2) {
                        if (cell.owner == -1) {
                            text = app.textTable.getText(185);
                        } else if (cell.owner == logic.getSideOf(app.playerId)) {
                            text = app.textTable.getText(186);
                        } else if (cell.owner != logic.getSideOf(app.playerId)) {
                            text = app.textTable.getText(185);
                        }
                    } else {
                        GameScreen.logBuffer.append(app.textTable.getText(308));
                        GameScreen.logBuffer.append(':');
                        GameScreen.logBuffer.append(' ');
                        GameScreen.logBuffer.append(cell.terrain.description);
                    }
                } else if (selectedTile != null && !logic.isVisible(selectedTile)) {
                    text = app.textTable.getText(187);
                }
            }

            if (text == null) {
                setHintBuffer(GameScreen.logBuffer);
                return;
            }
            setHintText(text);
        }
    }

    /**
     * Appends ' label suffix (value T)', where T is text 320. Example: label L, suffix S and value
     * 3 give ' L S (3 T)'; a null suffix leaves out ' S'.
     */
    private void appendStatus(StringBuffer buffer, short value, String label, String suffix) {
        buffer.append(' ');
        buffer.append(label);
        if (suffix != null) {
            buffer.append(' ');
            buffer.append(suffix);
        }

        buffer.append(' ');
        buffer.append('(');
        buffer.append(value);
        buffer.append(' ');
        buffer.append(app.textTable.getText(320));
        buffer.append(')');
    }

    public void setHintText(String text) {
        // A null text shows as empty. The text is copied into messageText and shown unfixed, with
        // no blinking.
        if (text == null) {
            text = "";
        }

        messageText.setLength(0);
        messageText.append(text);
        messageFixed = false;
        if (messageText == null || text == null) {
            messageScroll = 100000;
            messageReset = true;
        }
    }

    /**
     * Copies the buffer's content into messageText, so the caller may reuse the buffer at once.
     */
    public void setHintBuffer(StringBuffer buffer) {
        messageText.setLength(0);
        messageText.append((Object) buffer);
        messageFixed = false;
        if (messageText == null || buffer == null) {
            messageScroll = 100000;
            messageReset = true;
        }
    }

    /**
     * Fixed texts blink in the highlight font in paintTopBar.
     */
    public void setFixedHintText(String text) {
        setHintText(text);
        messageFixed = true;
    }

    public void setFixedHintBuffer(StringBuffer buffer) {
        setHintBuffer(buffer);
        messageFixed = true;
    }

    private void paintTopBar(Graphics graphics) {
        int width = app.screenWidth;
        ((GameCanvas2) app).setClip(graphics, 0, 0, width, topBar.height);
        ScreenRenderer.stretchSprite(graphics, topBar, 0, 0, width, topBar.height);
        ((GameCanvas2) app).setSprites(app.owner.fontNormal);
        // sideGap is how far the bars are inset from the screen edges.
        int sideGap = frameRight.width - frameLeft.width;
        int barY = (topBar.height - frameLeft.height) / 2;
        // The shift applies to the difference: a bar height of 30 and a font height of 14 give (30
        // - 14) >> 1 = 8, and one less makes 7.
        int textBaseY = topBar.height - ((GameCanvas2) app).getFontHeight() >> 1;
        --textBaseY;
        int timerWidth = 0;
        // The timer box fits its text, rounded up to whole frameRight widths, plus both end
        // pieces. Example: text width 50, frameRight 16 and frameLeft 4: 50 rounds up to 64,
        // giving 72.
        if (app.gameMode == 1 && !multiplayer) {
            int timeW = ((GameCanvas2) app).getTextWidth(MapData.timeNames[2]);
            int remainder = timeW % frameRight.width;
            if (remainder > 0) {
                timeW += frameRight.width - remainder;
            }

            timerWidth = timeW + (frameLeft.width << 1);
        }

        int barWidth;
        if (app.gameMode == 1 && !multiplayer) {
            // With a timer, the hint bar ends before it; its width is also rounded to frameRight
            // widths.
            int rightBase = app.screenWidth - (sideGap << 2) - timerWidth;
            int rem = rightBase % frameRight.width;
            if (rem > 0) {
                rightBase += frameRight.width - rem;
            }

            barWidth = rightBase + (frameLeft.width << 1);
        } else {
            barWidth = app.screenWidth - (sideGap << 1) - timerWidth;
        }

        short frameLeftW = frameLeft.width;
        short frameRightW = frameRight.width;
        int span = barWidth - frameRight.width;
        ScreenRenderer.paintHorizontalBar(graphics, frameLeft, frameRight, frameMid, sideGap + frameRightW, barY, span, frameLeftW);
        int hintLeft = sideGap + frameLeft.width + frameRightW;
        int hintRight = sideGap + span - frameMid.width + frameRightW;
        boolean showTimer = true;
        if (app.gameMode == 1 && !multiplayer) {
            int barX = app.screenWidth - timerWidth - sideGap;
            ScreenRenderer.paintHorizontalBar(graphics, frameLeft, frameRight, frameMid, barX, barY, timerWidth, frameLeftW);
            // During the player's turn, a running timer blinks from 300 to 295 s and from 60 to 55
            // s. An expired timer blinks timeNames[2] instead of digits.
            if (timerMs >= 0L) {
                MapData.formatTime(GameScreen.logBuffer, timerMs, true);
                if (logic.isPlayerUnitActive()) {
                    int sec = (int) timerMs / 1000;
                    if ((sec >= 295 && sec <= 300) || (sec >= 55 && sec <= 60)) {
                        showTimer = app.blinkOn;
                    }
                }
            } else {
                showTimer = app.blinkOn;
                GameScreen.logBuffer.setLength(0);
                GameScreen.logBuffer.append(MapData.timeNames[2]);
            }

            if (showTimer && sideType != 2) {
                int timeX = app.screenWidth - timerWidth - sideGap + (timerWidth >> 1);
                ((GameCanvas2) app).drawText(graphics, GameScreen.logBuffer, timeX, textBaseY, 1);
            }
        }

        if (!messageOpen && !app.inDialog) {
            if (messageText != null) {
                int textWidth = ((GameCanvas2) app).getStringWidth(messageText);
                boolean showText = true;
                if (messageFixed) {
                    ((GameCanvas2) app).setSprites(app.owner.fontHighlight);
                    showText = app.blinkOn;
                } else {
                    ((GameCanvas2) app).setSprites(app.owner.fontNormal);
                }

                // A hint that fits is drawn at the left of its box; a wider one becomes a marquee.
                if (textWidth < hintRight - hintLeft) {
                    if (showText) {
                        ((GameCanvas2) app).drawText(graphics, messageText, hintLeft, textBaseY, 4);
                    }
                } else {
                    // длинная подсказка прокручивается бегущей строкой
                    if (messageReset) {
                        // A reset starts the text halfway into the box. Once its right end passes
                        // hintLeft, the text enters again at hintRight.
                        scrollOffset = (short) (hintRight / 2);
                        scrollStart = 0;
                        messageReset = false;
                    } else if (!scrollPaused && scrollOffset + ((GameCanvas2) app).getStringWidth(messageText) < hintLeft) {
                        scrollOffset = (short) hintRight;
                    }

                    if (!scrollPaused) {
                        // The step is in hundredths of a pixel, and the text crosses the box in
                        // about five seconds. Example: width 200 and frameDelta 50 give 200, that
                        // is 2 px this frame or 40 px per second.
                        long step = GameScreen.frameDelta * 100L * ((hintRight - hintLeft) * 100L) / 500000L;
                        scrollAccum += step;
                        if (scrollAccum >= 100L) {
                            scrollAmount = (int) scrollAccum / 100;
                            scrollAccum %= 100L;
                        } else {
                            scrollAmount = 0;
                        }

                        scrollOffset -= scrollAmount;
                        if (textWidth > 0) {
                            messageScroll += GameScreen.frameDelta;
                        }
                    }

                    ((GameCanvas2) app).setClip(graphics, hintLeft, 0, hintRight - hintLeft, topBar.height);
                    // The drawing is clipped to the box, and scrollSpeed adds the live drag from
                    // updateScroll.
                    if (showText) {
                        ((GameCanvas2) app).drawText(graphics, messageText, scrollOffset + scrollSpeed, textBaseY, 4);
                    }
                }
            }

            ((GameCanvas2) app).setSprites(buttonSprites);
        }
    }

    private void paintTiles(Graphics graphics) {
        beginFrame(graphics);
        mapView.paint(graphics);
        paintBackdrop(graphics);
        // The source and target of a playing action get their highlight sprites.
        if (actionFrom != null && logic.isOnScreen(actionFrom)) {
            int px = logic.screenX(actionFrom.x, actionFrom.y);
            int py = logic.screenY(actionFrom.x, actionFrom.y);
            mapSprites[13].draw(graphics, px, py, 0);
        }

        if (actionTo != null && logic.isOnScreen(actionTo)) {
            int px = logic.screenX(actionTo.x, actionTo.y);
            int py = logic.screenY(actionTo.x, actionTo.y);
            mapSprites[14].draw(graphics, px, py, 0);
        }

        selectedHasHighlight = logic.isVisible(selectedTile);
        paintUnitsOnTiles(graphics);
        boolean showRange = canShowMoves();
        Sprite rangeSprite = getHudSprite();
        Sprite highlightSprite = mapSprites[14];
        // The painted range runs from one cell before the screen's top-left tile to two after its
        // bottom-right tile, clamped to the map.
        logic.pixelToTile(0, 0, cursorPos);
        int startX = cursorPos.x - 1 < 0 ? 0 : cursorPos.x - 1;
        int startY = cursorPos.y - 1 < 0 ? 0 : cursorPos.y - 1;
        logic.pixelToTile(app.screenWidth, app.screenHeight, cursorPos);
        int endX = cursorPos.x + 2 > tiles.length ? tiles.length : cursorPos.x + 2;
        int endY = cursorPos.y + 2 > tiles[0].length ? tiles[0].length : cursorPos.y + 2;
        // Hex rows overlap, so each row lies 3/4 of a tile lower: 30 px for 40 px tiles.
        int stepY = tileHeight * 3 >> 2;
        int baseYpx = logic.screenY(startX, startY) - stepY;
        int rowY = baseYpx;

        // First pass, per cell: building status and waypoint, target marks, the scenario focus
        // ring, the cursor when its tile is visible, and whatever units draw below themselves.
        for (int row = startY; row < endY; ++row) {
            rowY += stepY;
            int px = logic.screenX(startX, row) - tileWidth;

            for (int col = startX; col < endX; ++col) {
                px += tileWidth;
                Cell cell = tiles[col][row];
                if (cell != null) {
                    paintCellExtras(graphics, cell, px, rowY);
                    cursorPos.x = col;
                    cursorPos.y = row;
                    if (cell.targeted) {
                        highlightSprite.draw(graphics, px, rowY, 0);
                    } else if (cell.targetFlag && logic.specialActionFlag) {
                        mapSprites[15].draw(graphics, px, rowY, 0);
                    }

                    if (canShowHighlight()) {
                        GridPosition tile = MapData.getScenario().targetTile();
                        if (tile == null) {
                            Unit unit = MapData.getScenario().targetUnit();
                            if (unit != null) {
                                tile = unit.getPosition();
                            }
                        }

                        if (tile != null && tile.x == col && tile.y == row) {
                            paintSelectionRing(graphics, tile);
                        }
                    }

                    if (selectedHasHighlight && selectedTile.x == col && selectedTile.y == row) {
                        paintCursor(selectedTile, graphics);
                    }

                    paintCellLayers(graphics, cell, px, rowY);
                }
            }
        }

        ((GameCanvas2) app).setSprites(frameSpritesA);
        // Second pass: units go over every cell of the first pass, unitB before unitA so unitA
        // lies on top. Only own unitA get health bars, and never in replay.
        rowY = baseYpx;

        for (int row = startY; row < endY; ++row) {
            rowY += stepY;
            int px = logic.screenX(startX, row) - tileWidth;

            for (int col = startX; col < endX; ++col) {
                px += tileWidth;
                Cell cell = tiles[col][row];
                if (cell != null) {
                    Unit unitB = cell.unitB;
                    if (unitB != null) {
                        unitB.drawBase(graphics, tileHeight, tileWidth, px, rowY);
                        unitB.draw(graphics, px, rowY);
                        unitB.drawEffects(graphics, tileHeight, tileWidth, px, rowY);
                    }

                    Unit unitA = cell.unitA;
                    if (unitA != null) {
                        unitA.drawBase(graphics, tileHeight, tileWidth, px, rowY);
                        unitA.draw(graphics, px, rowY);
                        if (!replayMode && unitA.level == logic.getPlayer(app.playerId).width) {
                            unitA.drawHealthBar(graphics, tileHeight, tileWidth, px, rowY);
                        }

                        unitA.drawEffects(graphics, tileHeight, tileWidth, px, rowY);
                    }

                    // While move targets show, unreachable cells get the shade sprite.
                    if (showRange && !cell.reachable) {
                        rangeSprite.draw(graphics, px, rowY, 0);
                    }
                }
            }
        }

        // A cursor on a hidden tile is drawn last, over the units.
        if (!selectedHasHighlight) {
            paintCursor(selectedTile, graphics);
        }

        if (showPendingMove) {
            paintPendingMove(graphics);
        }
    }

    /**
     * The scenario's focus ring shows only online with hints on, and with no message, no action
     * playing, no replay and no popup.
     */
    private boolean canShowHighlight() {
        if (online && hintEnabled && !messageOpen && actionTimer <= 0 && !replayMode && !isAttackMode()) {
            return true;
        } else {
            return false;
        }
    }

    private void paintSelectionRing(Graphics graphics, GridPosition tile) {
        if (tile != null) {
            ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, WarMenuScreen.focusAnim, logic.screenXOf(tile), logic.screenYOf(tile), 0);
            ((GameCanvas2) app).drawSprite(WarMenuScreen.focusAnim, GameScreen.frameDelta);
        }
    }

    /**
     * Draws the attack arrow at the attacker's start before the hit (frame picked by endKind) and
     * at the target after it (frame picked by startKind). A kind of 1 picks arrowAnim, any other
     * arrowAltAnim. Nothing shows with animations off.
     */
    private void paintPendingMove(Graphics graphics) {
        if (app.animationsEnabled) {
            int index = 0;
            int drawn = 0;
            if (moveStep == 0) {
                logic.tileToPixel(unitStartPos.x, unitStartPos.y, cursorPos);
                if (endKind == 1) {
                    index = WarMenuScreen.arrowAnim;
                } else {
                    index = WarMenuScreen.arrowAltAnim;
                }

                drawn = 1;
            } else if (moveStep == 1) {
                logic.tileToPixel(lastMoveTarget.x, lastMoveTarget.y, cursorPos);
                if (startKind == 1) {
                    index = WarMenuScreen.arrowAnim;
                } else {
                    index = WarMenuScreen.arrowAltAnim;
                }

                drawn = 1;
            }

            if (drawn != 0) {
                ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, index, cursorPos.x, cursorPos.y, 0);
            }
        }
    }

    /**
     * Draws logic.markers with markerAnim on the tiles that are visible.
     */
    private void paintUnitsOnTiles(Graphics graphics) {
        Object dummy = null;
        if (GameCanvas.checkHash9()) {
            return;
        }

        int size = logic.markers.size();

        for (int k = 0; k < size; k++) {
            GridPosition tile = (GridPosition) logic.markers.elementAt(k);
            if (logic.isVisible(tile)) {
                logic.tileToPixel(tile.x, tile.y, cursorPos);
                ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, WarMenuScreen.markerAnim, cursorPos.x, cursorPos.y, 0);
            }
        }
    }

    /**
     * The view covers the whole screen and is cleared before the layer paints.
     */
    private void beginFrame(Graphics graphics) {
        viewX = 0;
        viewY = 0;
        viewWidth = app.screenWidth;
        viewHeight = app.screenHeight;
        ((GameCanvas2) app).clearScreen(graphics);
    }

    /**
     * -1 leaves a slot empty. Spectators (sideType 2) get back and cancel in gameMode 1 only.
     * During play, the set depends on the popup, the targets and a pending confirm; during an
     * action animation only skip shows.
     */
    private void paintButtons(Graphics graphics) {
        int leftIcon = -1;
        int rightIcon = -1;
        int middleIcon = -1;
        int optionIcon = -1;
        int extraIcon = -1;
        int surrenderIcon = -1;
        if (sideType == 2) {
            if (app.gameMode == 1) {
                leftIcon = app.owner.iconBack;
                rightIcon = app.owner.iconCancel;
            }
        } else if (!logic.isGameOver() && (actionTimer <= 0 || actionKind == 6) && !replayMode) {
            if (isAttackMode()) {
                if (logic.cancelable) {
                    rightIcon = app.owner.iconCancel;
                }
            } else if (moveTargets.size() > 0) {
                rightIcon = app.owner.iconCancel;
            } else if (moveDelay > 0) {
                leftIcon = app.owner.iconConfirm;
                rightIcon = app.owner.iconCancel;
            } else {
                if (logic.repeatMode) {
                    leftIcon = app.owner.iconNextUnitActive;
                } else {
                    leftIcon = app.owner.iconNextUnit;
                }

                rightIcon = app.owner.iconMenu;
                if (app.gameMode == 1) {
                    if (logic.isPlayerUnitActive()) {
                        if (app.hasBonus) {
                            extraIcon = app.owner.iconEndTurnBonus;
                        } else {
                            extraIcon = app.owner.iconEndTurn;
                        }

                        // Surrender shows only to the host player with no commands applied this
                        // turn. It is hidden once that player has moved in round 1.
                        if (logic.getHostPlayer() == app.playerId && commandHistory.size() == 0 && (!logic.hasMoved(app.playerId) || roundCount != 1)) {
                            surrenderIcon = app.owner.iconSurrender;
                        }
                    }

                    optionIcon = app.owner.iconOptions;
                } else if (!logic.isHost()) {
                    optionIcon = app.owner.iconEndTurn;
                }

                if (app.gameMode == 1) {
                    middleIcon = app.owner.iconBack;
                } else {
                    middleIcon = app.owner.iconOptions;
                }
            }
        } else if (app.animationsEnabled) {
            leftIcon = app.owner.iconSkip;
            app.drawButtons(graphics, leftIcon, -1, -1, -1, -1, -1);
        }

        app.drawButtons(graphics, leftIcon, middleIcon, optionIcon, rightIcon, extraIcon, surrenderIcon);
    }

    private void paintCellLayers(Graphics graphics, Cell cell, int x, int y) {
        // unitB first, so unitA's lower part lands above it.
        Unit unitB = cell.unitB;
        if (unitB != null) {
            unitB.drawBelow(graphics, tileHeight, tileWidth, viewWidth, viewHeight, x, y);
        }

        Unit unitA = cell.unitA;
        if (unitA != null) {
            unitA.drawBelow(graphics, tileHeight, tileWidth, viewWidth, viewHeight, x, y);
        }
    }

    private void paintCellExtras(Graphics graphics, Cell cell, int x, int y) {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        // Buildings show ownership only where the tile is revealed.
        if (cell.terrain.isBuilding) {
            cursorPos.x = cell.x;
            cursorPos.y = cell.y;
            if (logic.isRevealed(cursorPos)) {
                paintCellStatus(graphics, cell, x, y);
            }
        }

        // An empty kind 9 tile under the visible cursor shows the waypoint marker.
        if (cell.terrain.kind == 9 && selectedTile != null && cell.x == selectedTile.x && cell.y == selectedTile.y && logic.isVisible(selectedTile) && cell.unitA == null) {
            ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, WarMenuScreen.waypointAnim, x, y, 0);
        }
    }

    private void paintCellStatus(Graphics graphics, Cell cell, int x, int y) {
        int cellX = cell.x;
        int cellY = cell.y;
        // The frame comes from MapData.rowTable[kind][state], where kind is the owner side's kind.
        // While a unit stands on the cell in state 1, its category and side are used instead. A
        // kind 8 tile in state 0 uses rowSizes. A cell with no valid owner, such as -1, shows the
        // unit's frame when state is not 0 and the neutral frame otherwise.
        byte state = logic.captureState(cell);
        byte kind = 0;
        Unit unit = logic.unitAt(cell.x, cell.y, false);
        short owner = cell.owner;
        if (owner >= 0 && owner < frames.length) {
            if (cell.owner != -1) {
                kind = frames[cell.owner].kind;
                if (unit != null && state == 1) {
                    kind = unit.type.category;
                    owner = unit.level;
                }
            }

            int frame;
            if (cell.terrain.kind == 8 && state == 0) {
                frame = MapData.rowSizes[kind];
            } else {
                frame = MapData.rowTable[kind][state];
            }

            ((GameCanvas2) app).drawSpriteFrame(graphics, getSpriteSet(owner), frame, x, y, 0);
            // In mode 2 the capture overlays of checkAutoMove are painted. On the cursor's own
            // empty tile, activeSideKind follows the owner's kind.
            if (mode == 2) {
                if (logic.isPlayerUnitActive() && logic.getUnitAt(selectedTile) == null && logic.isCellOwnedByMe(cell) && selectedTile != null && selectedTile.x == cellX && selectedTile.y == cellY) {
                    if (cell.terrain.kind == 8) {
                        int captureFrame = WarMenuScreen.captureAnim;
                        ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, captureFrame, x, y, 0);
                        return;
                    }

                    short side = owner;
                    if (activeSideKind != frames[side].kind) {
                        activeSideKind = frames[side].kind;
                    }

                    if (activeSideKind == 1) {
                        int flagFrame = MapData.rowTable[activeSideKind][3];
                        ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, flagFrame, x, y, 0);
                        return;
                    }

                    int flagFrame;
                    if (specialUsed) {
                        flagFrame = MapData.rowTable[activeSideKind][4];
                    } else {
                        flagFrame = MapData.rowTable[activeSideKind][3];
                    }

                    ((GameCanvas2) app).drawSpriteFrame(graphics, getSpriteSet(owner), flagFrame, x, y, 0);
                    // Kinds 2 and 3 switch to the special frame after their flag animation counted
                    // 3 or more, which sets specialReady for checkAutoMove.
                    if (!specialUsed) {
                        if (activeSideKind == 2) {
                            if (((GameCanvas2) app).countSprite(flagFrame) >= 3) {
                                specialReady = true;
                                specialUsed = true;
                                return;
                            }
                        } else if (activeSideKind == 3 && ((GameCanvas2) app).countSprite(flagFrame) >= 3) {
                            specialReady = true;
                            specialUsed = true;
                            return;
                        }
                    }
                } else if (logic.getUnitAt(lastMoveOrigin) == null && logic.isCapturableTile(lastMoveOrigin) && lastMoveOrigin != null && lastMoveOrigin.x == cellX && lastMoveOrigin.y == cellY) {
                    if (cell.terrain.kind == 8) {
                        int releaseFrame = WarMenuScreen.releaseAnim;
                        ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, releaseFrame, x, y, 0);
                        return;
                    }

                    int lostFrame = MapData.rowTable[activeSideKind][5];
                    if (activeSideKind == 1) {
                        ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, lostFrame, x, y, 0);
                        return;
                    }

                    ((GameCanvas2) app).drawSpriteFrame(graphics, getSpriteSet(owner), lostFrame, x, y, 0);
                    return;
                }
            }
        } else {
            if (unit != null && state != 0) {
                byte category = unit.type.category;
                short level = unit.level;
                int unitFrame = MapData.rowTable[category][state];
                ((GameCanvas2) app).drawSpriteFrame(graphics, getSpriteSet(level), unitFrame, x, y, 0);
                return;
            }
            int neutralFrame = WarMenuScreen.neutralAnim;
            ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, neutralFrame, x, y, 0);
        }
    }

    /**
     * The move range shows only when targets exist, outside attack and transfer modes (4, 6, 12),
     * and not while an action animates, unless it is the bonus countdown.
     */
    private boolean canShowMoves() {
        if (actionTimer > 0 && actionKind != 6 || moveTargets.size() <= 0 || logic.actionMode == 4 || logic.actionMode == 6 || logic.actionMode == 12) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The cursor shows only in mode 2: the attack sprite for modes 4 (not in replay), 6 and 12,
     * the target sprite for 3 and 7, and the plain one otherwise. It is hidden while an action
     * plays, except during the bonus countdown.
     */
    public void paintCursor(GridPosition tile, Graphics graphics) {
        if (mode == 2) {
            int index;
            if ((logic.actionMode == 4 && !replayMode) || logic.actionMode == 6 || logic.actionMode == 12) {
                index = app.owner.attackCursorAnim;
            } else if (logic.actionMode == 3 || logic.actionMode == 7) {
                index = app.owner.targetCursorAnim;
            } else {
                index = app.owner.cursorAnim;
            }

            if ((actionTimer <= 0 || actionKind == 6) && index >= 0) {
                paintTileSprite(graphics, tile, index);
            }
        }
    }

    public void paintTileSprite(Graphics graphics, GridPosition tile, int index) {
        if (tile != null) {
            int px = logic.screenX(tile.x, tile.y);
            int py = logic.screenY(tile.x, tile.y);
            ((GameCanvas2) app).drawSpriteFrame(graphics, mapSprites, index, px, py, 0);
        }
    }

    public void updateCamera() {
        int curX = mapView.getScrollX();
        int curY = mapView.getScrollY();
        // scrollStep is the ease speed, frameDelta / 5 px and at least 1; 33 ms gives 6 px.
        scrollStep = GameScreen.frameDelta / 5;
        if (scrollStep == 0) {
            scrollStep = 1;
        }

        // A drag's amounts apply in full at once and are then zeroed.
        if (scrollDirty) {
            if (edgeRight > 0) {
                curX += edgeRight;
                edgeRight = 0;
            }

            if (edgeLeft > 0) {
                curX -= edgeLeft;
                edgeLeft = 0;
            }

            if (edgeDown > 0) {
                curY += edgeDown;
                edgeDown = 0;
            }

            if (edgeUp > 0) {
                curY -= edgeUp;
                edgeUp = 0;
            }
        }

        // Outside mode 2, and not during a move or attack animation (actionKind 3 or 4), the
        // direction keys scroll by scrollStep.
        if (mode != 2 && (actionTimer <= 0 || actionKind != 3 && actionKind != 4)) {
            if (app.isLeftHeld()) {
                curX -= scrollStep;
            } else if (app.isRightHeld()) {
                curX += scrollStep;
            }

            if (app.isUpHeld()) {
                curY -= scrollStep;
            } else if (app.isDownHeld()) {
                curY += scrollStep;
            }
        } else {
            // Following: pending amounts ease off by scrollStep per frame. A remainder smaller
            // than the step leaves a negative value, which the > 0 tests ignore.
            if (edgeRight > 0) {
                curX += scrollStep;
                edgeRight -= scrollStep;
            }

            if (edgeLeft > 0) {
                curX -= scrollStep;
                edgeLeft -= scrollStep;
            }

            if (edgeDown > 0) {
                curY += scrollStep;
                edgeDown -= scrollStep;
            }

            if (edgeUp > 0) {
                curY -= scrollStep;
                edgeUp -= scrollStep;
            }

            int px = 0;
            int py = 0;
            boolean hasTarget = false;
            if (actionFrom != null) {
                // An action source off screen ends the call before the clamp, leaving the scroll
                // and scrollDirty as they are.
                if (!logic.isOnScreen(actionFrom)) {
                    return;
                }

                px = logic.screenXOf(actionFrom);
                py = logic.screenYOf(actionFrom);
                hasTarget = true;
            } else if (selectedTile != null) {
                px = logic.screenXOf(selectedTile);
                py = logic.screenYOf(selectedTile);
                // After a drag on the plain map, a cursor pushed off screen is walked back on: off
                // the left edge it goes right, off the top it goes down, and so on.
                if (scrollDirty && screenState == 0 && logic.actionMode == 0) {
                    if (px < 0) {
                        scrollRight();
                    } else if (px + tileWidth > app.screenWidth) {
                        scrollLeft();
                    }

                    if (py < tileHeight) {
                        scrollUpLeft();
                    } else if (py + tileHeight > app.screenHeight - tileHeight) {
                        scrollDown();
                    }
                }

                hasTarget = true;
            }

            // While no pending scroll moves the view, logic's edge tests push it by scrollStep and
            // set cameraMoved, which this method never clears.
            if (!isScrolling()) {
                if (logic.isEdgeLeft()) {
                    curX -= scrollStep;
                    cameraMoved = true;
                } else if (logic.isEdgeRight()) {
                    curX += scrollStep;
                    cameraMoved = true;
                }

                if (logic.isEdgeTop()) {
                    curY -= scrollStep;
                    cameraMoved = true;
                } else if (logic.isEdgeBottom()) {
                    curY += scrollStep;
                    cameraMoved = true;
                }
            }

            // Otherwise, pending amounts are set to keep the target 1.5 tiles from the right and
            // bottom and half a tile from the left and top. Example: screen 240, tile 32 and px
            // 200 give a threshold of 192, so edgeRight becomes 8.
            if (hasTarget && !cameraMoved) {
                if (px > app.screenWidth - tileWidth * 3 / 2) {
                    edgeRight = px - (app.screenWidth - tileWidth * 3 / 2);
                } else if (px < tileWidth / 2) {
                    edgeLeft = tileWidth / 2 - px;
                }

                if (py > app.screenHeight - tileHeight * 3 / 2) {
                    edgeDown = py - (app.screenHeight - tileHeight * 3 / 2);
                } else if (py < tileHeight / 2) {
                    edgeUp = tileHeight / 2 - py;
                }
            }
        }

        // The scroll is clamped to the layer: the maximum x is mapCols * tileWidth - screenWidth,
        // or 0 for a narrower map. Example: 10 columns of 32 px on 240 px allow 80, so 95 becomes
        // 80 and -5 becomes 0.
        int clampX;
        if (mapCols * tileWidth - app.screenWidth < 0) {
            clampX = 0;
        } else {
            clampX = Math.min(curX < 0 ? 0 : curX, mapCols * tileWidth - app.screenWidth);
        }

        int clampY;
        if (mapRows * tileHeight - app.screenHeight < 0) {
            clampY = 0;
        } else {
            clampY = Math.min(curY < 0 ? 0 : curY, mapRows * tileHeight - app.screenHeight);
        }

        // scrollMoved records whether the view really moved, and dirty is raised only then.
        if (mapView.getScrollX() == clampX && mapView.getScrollY() == clampY) {
            scrollMoved = false;
        } else {
            dirty = true;
            mapView.setScroll(clampX, clampY);
            scrollMoved = true;
        }

        scrollDirty = false;
    }

    public void buildMap() {
        int curX = 0;
        int curY = 0;
        boolean scrollToBottom = false;
        // For maps 2109 and 2110 in multiplayer, the first build starts scrolled to the bottom;
        // later builds keep the current scroll.
        if (mapView == null && multiplayer && (mapId == 2109 || mapId == 2110)) {
            scrollToBottom = true;
        }

        if (mapView != null) {
            curX = mapView.getScrollX();
            curY = mapView.getScrollY();
        }

        mapView = null;
        mapCols = tiles.length;
        // TileLayer rows cover the hex rows at 3/4 height, plus one. Example: 10 hex rows give 11
        // * 3 / 4 = 8, then 9.
        int rowCount = (tiles[0].length + 1) * 3 / 4;
        ++rowCount;
        mapRows = rowCount;
        Image tileImage = app.owner.tileImage;
        tileWidth = tileImage.getWidth();
        tileHeight = tileImage.getHeight();
        baseY = app.owner.frames[0].height;
        // A map shorter than the screen is centred: baseY becomes half a tile plus half the free
        // space, and padRows empty rows fill the layer.
        if (mapRows * tileHeight < app.screenHeight - app.owner.frames[0].height) {
            baseY = tileHeight / 2;
            padRows = (app.screenHeight / tileHeight - mapRows) / 2 + 1;
            baseY += (app.screenHeight - mapRows * tileHeight) / 2;
        }

        baseX = 0;
        // A map as wide as the screen or wider gets a 60 px left margin when column 0 has a cell
        // in its first rowCount - 1 entries. A narrower map is centred with padCols.
        if (mapCols * tileWidth >= app.screenWidth) {
            for (int k = 0; k < rowCount - 1; k++) {
                if (tiles[0][k] != null) {
                    baseX = 60;
                    break;
                }
            }
        } else {
            padCols = (app.screenWidth / tileWidth - mapCols) / 2 + 1;
            baseX += (app.screenWidth - mapCols * tileWidth) / 2;
        }

        // The layer is never larger than the screen. Each of its tiles is set to index 1, and
        // cells are added as sprites by buildTiles.
        mapView = TileLayer.create((mapCols + padCols) * tileWidth < app.screenWidth ? (mapCols + padCols) * tileWidth : app.screenWidth, (mapRows + padRows) * tileHeight < app.screenHeight ? (mapRows + padRows) * tileHeight : app.screenHeight);
        mapView.setTileSheet(mapCols + padCols, mapRows + padRows, tileImage, tileWidth, tileHeight);

        for (int col = 0; col < mapCols + padCols; col++) {
            for (int row = 0; row < mapRows + padRows; row++) {
                setTile(col, row, 1);
            }
        }

        // countOwned must run before buildTiles, which sizes its sprite list from ownedCount.
        countOwned();
        buildTiles();
        // topBar must already be loaded, since layoutMenus reads its height.
        buildStartMenu();
        layoutMenus();
        if (scrollToBottom) {
            curY = (mapRows + padRows) * tileHeight - app.screenHeight;
        }

        mapView.setScroll(curX, curY);
    }

    /**
     * Counts every non-null cell, whoever owns it.
     */
    public void countOwned() {
        ownedCount = 0;
        int cols = tiles.length;
        int rows = tiles[0].length;

        for (int x = 0; x < cols; ++x) {
            for (int y = 0; y < rows; ++y) {
                if (tiles[x][y] != null) {
                    ++ownedCount;
                }
            }
        }
    }

    public void buildTiles() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        // The layer's sprite list is reset, then sized for ownedCount cells.
        mapView.initSprites(0, true);
        mapView.initSprites(ownedCount, true);
        cursorPos.flagged = false;
        int cols = tiles.length;
        int rows = tiles[0].length;

        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                Cell cell = tiles[x][y];
                if (cell != null) {
                    int typeIndex = cell.terrain.getSpriteIndex();
                    cursorPos.x = x;
                    cursorPos.y = y;
                    Sprite sprite;
                    // Revealed cells use terrainSprites and others terrainSprites2, both indexed
                    // by the terrain's sprite index.
                    if (logic.isRevealed(cursorPos)) {
                        sprite = terrainSprites[typeIndex];
                    } else {
                        sprite = terrainSprites2[typeIndex];
                    }

                    // нечётные ряды гексов сдвинуты на полклетки
                    int offsetX = 0;
                    if (y % 2 > 0) {
                        offsetX = tileWidth >> 1;
                    }

                    // Example: with 48 x 40 tiles, cell (3,5) lands at x = 144 + 24 + baseX and y
                    // = (5 * 40 * 3 >> 2) + baseY = 150 + baseY.
                    mapView.addSprite(sprite, x * tileWidth + offsetX + baseX, (y * tileHeight * 3 >> 2) + baseY, 0);
                }
            }
        }
    }

    public void setTile(int x, int y, int value) {
        mapView.setTile(x, y, value);
    }

    public boolean isAttackMode() {
        if (screenState == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * In the open overlay, the list area's size is measured. An empty info group marks the list
     * invalid, and a height change asks for a new layout before paintHeaderLine draws it.
     */
    private void paintHintLine(Graphics graphics, int x, int y) {
        if (overlayPhase == 3) {
            int width = app.screenWidth - x - app.owner.frames[31].width * 2 - app.owner.frames[26].width - 2;
            int height = app.screenHeight - y - app.owner.frameBottom.height;
            if (app.infoGroup.isEmpty()) {
                app.gameState.listValid = false;
            }

            if (app.listHeight != height) {
                app.gameState.layoutChanged = true;
            }

            app.layout.paintHeaderLine(graphics, x + 1, y + 1, width, height, buttonSprites, buttonSpritesHi, saveName);
        }
    }

    /**
     * Leaves cursor mode (mode 1), sets moveDelay to 4999 so confirm and cancel show, ends repeat
     * and hold, and slides any overlay out.
     */
    public void expandHint() {
        if (logic.repeatMode) {
            logic.repeatMode = false;
        }

        moveDelay = 4999;
        if (logic.holdTicks != 0) {
            logic.holdTicks = 0;
        }

        mode = 1;
        dirty = true;
        stopOverlay();
    }

    public void leaveTurn() {
        Object dummy = null;
        if (GameCanvas.checkHash9()) {
            return;
        }

        if (logic.repeatMode) {
            logic.repeatMode = false;
        }

        // activeSlot is kept in sideBackup, and the cursor in logic.savedTile unless the game is
        // over.
        tileSelected = false;
        sideBackup = activeSlot;
        boolean z = false;
        // The new side's tile hint shows in gameMode 1, after the game has ended, or when hints
        // are not skipped.
        if (app.gameMode == 1 || logic.isGameOver() || !app.skipHints) {
            z = true;
        }

        if (!logic.isGameOver()) {
            logic.savedTile = selectedTile;
        }

        logic.updateCapture();
        // gameMode 0 hands the turn to the next local side. Online, a queued end turn is synced
        // and marked for saving; otherwise the turn's commands are dropped and the protocol is
        // told.
        if (app.gameMode == 0) {
            resetTurnState(z);
        } else if (logic.endTurnQueued) {
            FrameData player = logic.getPlayer(app.playerId);
            app.protocol.startCourseSync(false);
            player.count = 0;
            saveQueued = true;
            logic.endTurnQueued = false;
        } else {
            pendingMoves.removeAllElements();
            app.protocol.handleUnsyncedMode();
        }

        // This turn's markers never carry into the next.
        logic.markers.removeAllElements();
    }

    private void resetTurnState(boolean z) {
        mode = 1;
        // prepareSide advances the side before the view is locked and visibility is recomputed for
        // it.
        prepareSide();
        logic.setLocked(true);
        dirty = true;
        logic.lastFromTile = null;
        logic.lastToTile = null;
        logic.resetSelection();
        logic.recalcVisibility();
        // A side whose account has an alliance plays without the cursor (mode 1); all others get
        // mode 2.
        if (frames[activeSlot].image.hasAlliance()) {
            mode = 1;
        } else {
            mode = 2;
        }

        if (z) {
            showTileHint();
        }

        logic.repeatMode = false;
        commandHistory.removeAllElements();
        // With two sides and neither account in an alliance, both share one device, so the
        // pass-device page (state 8) shows.
        if (frames.length == 2) {
            UserAccount first = frames[0].image;
            UserAccount second = frames[1].image;
            if (!first.hasAlliance() && !second.hasAlliance()) {
                app.passDevice = true;
                setState((byte) 8);
            }
        }

        System.gc();
    }

    /**
     * Resets and heals every unit; in gameMode 1, all of them may act again.
     */
    public void refreshUnits() {
        int size = unitList.size();

        for (int k = 0; k < size; ++k) {
            Unit unit = (Unit) unitList.elementAt(k);
            logic.resetUnit(unit);
            logic.healUnit(unit);
            if (app.gameMode == 1) {
                unit.setActed(false);
            }
        }
    }

    public void setCurrentSide(short side) {
        // A lower index means the order wrapped: with three sides, going from 2 to 0 adds a round.
        if (side < this.activeSlot) {
            ++roundCount;
        }

        this.activeSlot = side;
        // Units of the new side that need a refresh are gathered in app.tempUnits first, so the
        // scan of unitList ends before any applyTerrain call runs.
        app.tempUnits.removeAllElements();
        int size = unitList.size();

        for (int k = 0; k < size; ++k) {
            Unit unit = (Unit) unitList.elementAt(k);
            if (unit.level == side && logic.needsRefresh(unit)) {
                app.tempUnits.addElement(unit);
            }
        }

        int size1 = app.tempUnits.size();

        for (int k = 0; k < size1; ++k) {
            Unit unit = (Unit) app.tempUnits.elementAt(k);
            logic.applyTerrain(unit);
        }

        // Every unit's status and cooldown then advance for this side, before logic.beginTurn.
        int size2 = unitList.size();

        for (int k = 0; k < size2; ++k) {
            Unit unit = (Unit) unitList.elementAt(k);
            logic.updateStatus(unit, side);
            logic.updateCooldown(unit, side);
        }

        logic.beginTurn(side);
    }

    private void prepareSide() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        // Order matters: units reset, the next side starts, and then income, eliminations and
        // effects are worked out for it.
        refreshUnits();
        setCurrentSide(logic.nextSide());
        logic.updateIncome();
        logic.eliminatePlayers();
        logic.updateEffects();
        // A single remaining player becomes active. Otherwise app.playerId follows the active
        // side's account, and online the scenario may give control to the first player before the
        // AI is prepared.
        if (logic.players.size() == 1) {
            FrameData player = (FrameData) logic.players.elementAt(0);
            logic.setActivePlayer(player);
        } else {
            app.playerId = frames[activeSlot].image.id;
            if (online && MapData.getScenario().shouldControl(this)) {
                FrameData player = (FrameData) logic.players.elementAt(0);
                logic.setActivePlayer(player);
            }

            logic.prepareAi();
        }

        suppressActions = false;
    }

    /**
     * Replays a received queue without animation, checking each command first. On a rejected
     * command, the ones before it stay applied, false is returned and commandHistory is cleared, not
     * replaced.
     */
    public boolean processQueue(Vector queue) {
        for (int k = 0; k < queue.size(); ++k) {
            MapCommand action = (MapCommand) queue.elementAt(k);
            if (!logic.canApply(action)) {
                // недопустимый ход в очереди: партия прерывается
                app.protocol.banned = true;
                app.screenId = 4;
                logic.setActive(false);
                this.commandHistory.removeAllElements();
                app.gameState.finishMap(id);
                app.setScreen((byte) 4);
                logic.setActive(false);
                return false;
            }

            // Each command other than kind 1 restarts its unit, except a follow-up step. That is a
            // kind 3 after a kind 4 from the same tile by a unit with hasXp, or a kind 4, 10, 11
            // or 12 from the tile where the previous kind 3 or 9 ended. Example: a move to (2,2)
            // followed by an attack from (2,2) restarts the unit once.
            if (action.kind != 1) {
                Unit unit = logic.getUnitAt(action.position);
                if (action.kind != 4 && action.kind != 10 && action.kind != 12 && action.kind != 11 && action.kind != 3 || k == 0) {
                    unit.onTurnStart();
                } else {
                    MapCommand prev = (MapCommand) queue.elementAt(k - 1);
                    if (action.kind != 4 && action.kind != 10 && action.kind != 12 && action.kind != 11) {
                        if (prev.kind == 4) {
                            if (!unit.hasXp() || !prev.position.equals(action.position)) {
                                unit.onTurnStart();
                            }
                        } else {
                            unit.onTurnStart();
                        }
                    } else if (prev.kind != 3 && prev.kind != 9 || !prev.targetPosition.equals(action.position)) {
                        unit.onTurnStart();
                    }
                }
            }

            // The command is applied without animation or sound through executeAction.
            executeAction(action);
        }

        // On success the passed Vector itself becomes commandHistory.
        this.commandHistory = queue;
        return true;
    }

    public void startStepMove() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        // Switches the attack arrow to its second step once actionTimer falls to the limit: 400 ms
        // for startKind 1, 800 for 2, and 0 otherwise.
        if (moveStep == 0) {
            int limit = 0;
            if (startKind == 1) {
                limit = 400;
            } else if (startKind == 2) {
                limit = 800;
            }

            if (actionTimer <= limit) {
                ((GameCanvas2) app).setSpriteVisible(WarMenuScreen.arrowAnim, 0);
                ((GameCanvas2) app).setSpriteVisible(WarMenuScreen.arrowAltAnim, 0);
                moveStep = 1;
                Unit unit = logic.getUnitAt(lastMoveTarget);
                // A defender whose hp does not exceed logic.defenderDamage is hidden at the hit.
                if (unit != null && unit.getHp() <= logic.defenderDamage) {
                    unit.visible = false;
                }

                // endKind 2 leaves a marker at the attacker's start; addUnique adds it only once.
                if (endKind == 2) {
                    MapData.addUnique(logic.markers, unitStartPos.copy());
                }

                app.owner.playSound(MapData.hitSound);
            }
        }
    }

    /**
     * Stores a copy of the commands and resets the player, so applyPendingQueue starts from the
     * first command.
     */
    public void setPendingQueue(Vector vector) {
        savedQueue = MapData.copyVector(vector);
        currentAction = null;
        actionTimer = 0;
    }

    public void applyPendingQueue() {
        processActions(savedQueue);
    }

    /**
     * Returns false for kinds 16, 17 and 21 and for flagged kind 2 or 3 commands; processActions
     * runs those on the next tick without the 1300 ms highlight. Every other command, such as an
     * unflagged kind 3, returns true.
     */
    private boolean isInstantAction(MapCommand action) {
        if (action.kind == 16) {
            return false;
        }
        if (action.kind == 21) {
            return false;
        }
        if (action.kind == 17) {
            return false;
        }
        if (action.kind != 3 && action.kind != 2 || !action.position.flagged) {
            return true;
        }
        return false;
    }

    public void processActions(Vector vector) {
        // Each call sets selectedTile to null, so no cursor shows while commands play.
        selectedTile = null;
        // Idle: the head command starts. In replay, a new side (amount) updates the banner first.
        if (actionTimer <= 0) {
            if (vector != null && vector.size() > 0) {
                currentAction = (MapCommand) vector.elementAt(0);
                if (replayMode && currentAction.amount != lastAmount) {
                    lastAmount = currentAction.amount;
                    setFixedHintText(buildCityInfo(lastAmount));
                }

                // Without animation, or for a command that is not instant, the timer is set to 1
                // ms, so it runs on the next call with no highlight.
                if (suppressActions) {
                    actionTimer = 1;
                } else if (!isInstantAction(currentAction)) {
                    actionTimer = 1;
                } else {
                    actionFrom = currentAction.position;
                    // An attack resolves now. The attacker strikes, and if the target survives and
                    // has the attacker within its own attack targets, it strikes back.
                    if (currentAction.kind == 4) {
                        Unit unit = logic.getUnitAt(currentAction.position);
                        unit.setActionState((byte) 2);
                        app.owner.playSound(unit.type.attackSound());
                        Unit target = logic.getUnitAt(currentAction.targetPosition);
                        logic.resolveAttack(unit, target);
                        logic.collectAttackTargets(target, app.tempUnits);
                        if (app.tempUnits.contains(unit.getPosition()) && !target.isDestroyed()) {
                            target.setActionState((byte) 2);
                            logic.resolveAttack(target, unit);
                        }

                        actionTo = target.getPosition();
                    } else if (currentAction.kind == 6) {
                        actionTo = logic.getUnitAt(currentAction.targetPosition).getPosition();
                    }

                    // 1300 ms of highlight pass before the command executes.
                    actionTimer = 1300;
                }

                actionKind = 3;
                dirty = true;
                return;
            }
        } else {
            // Running: when the timer runs out, the unit restarts its animation. The exceptions
            // are a kind 3 or 9 followed by an attack from its end tile, a kind 1, and replay.
            actionTimer -= GameScreen.frameDelta;
            if (actionTimer <= 0) {
                if (vector != null && vector.size() > 0 && currentAction != null) {
                    int finish = 1;
                    MapCommand next = null;
                    if (vector.size() > 1) {
                        next = (MapCommand) vector.elementAt(1);
                    }

                    Unit unit = logic.getUnitAt(currentAction.position);
                    if ((currentAction.kind == 3 || currentAction.kind == 9) && next != null && next.kind == 4 && currentAction.targetPosition.equals(next.position)) {
                        finish = 0;
                    }

                    if (currentAction.kind == 1) {
                        finish = 0;
                    }

                    if (finish != 0 && !replayMode) {
                        unit.onTurnStart();
                    }
                }

                // End of phase 3: the command executes with animation. Kinds 3 and 7 then hold 500
                // ms on the destination (the source if flagged), kind 1 holds 500 ms on its tile,
                // kind 4 moves to phase 4, and all others end.
                if (actionKind == 3) {
                    if (!suppressActions) {
                        if (currentAction.kind != 3 && currentAction.kind != 7) {
                            if (currentAction.kind == 1) {
                                actionTimer = 500;
                                actionFrom = currentAction.position;
                                actionKind = 4;
                            } else if (currentAction.kind == 4) {
                                actionKind = 4;
                            } else {
                                actionTimer = 0;
                                actionFrom = null;
                            }
                        } else {
                            actionTimer = 500;
                            if (!currentAction.position.flagged) {
                                actionFrom = currentAction.targetPosition;
                            }

                            actionKind = 4;
                        }
                    } else {
                        actionTimer = 0;
                        actionFrom = null;
                    }

                    logic.execute(currentAction, true, false);
                    // An attack stays current for finishAttack. The head is dropped from the
                    // vector either way, so the caller's Vector shrinks.
                    if (currentAction.kind != 4) {
                        currentAction = null;
                    }

                    if (vector.size() > 0) {
                        vector.removeElementAt(0);
                    }

                    dirty = true;
                    actionTo = null;
                    return;
                }

                // End of phase 4: the highlight is cleared, and a pending attack is finished.
                if (actionKind == 4) {
                    actionTimer = 0;
                    actionFrom = null;
                    if (currentAction != null && currentAction.kind == 4) {
                        logic.finishAttack(currentAction);
                    }

                    dirty = true;
                    return;
                }
            } else if (actionKind == 4 && currentAction != null && currentAction.kind == 4) {
                startStepMove();
            }
        }
    }

    // ход применяется без анимаций и звука
    private void executeAction(MapCommand action) {
        // The animation and sound settings are saved and put back afterwards, and suppressActions
        // is true only while execute runs.
        boolean savedAnimations = app.animationsEnabled;
        app.animationsEnabled = false;
        boolean soundOn = false;
        if (app.soundSupported) {
            soundOn = ((GameCanvas2) app).isSoundOn();
            ((GameCanvas2) app).setSoundOn(false);
        }

        suppressActions = true;
        logic.execute(action, false, true);
        suppressActions = false;
        app.animationsEnabled = savedAnimations;
        if (app.soundSupported) {
            ((GameCanvas2) app).setSoundOn(soundOn);
        }
    }

    public void onLoad() {
        System.gc();
        logic.endTurnQueued = false;
        pendingKindA = 0;
        pendingKindB = 0;
        activeSideKind = -1;
        // HUD sprites load once per app, guarded by extraResourcesLoaded.
        if (!app.resources.extraResourcesLoaded) {
            app.owner.loadHudSprites();
            app.resources.extraResourcesLoaded = true;
        }

        mapSprites = app.owner.mapSprites;
        if (hudSprites == null) {
            hudSprites = app.owner.hudSprites;
            hudIcon2 = app.owner.hudIcon;
        }

        // One Vector per spriteCache slot.
        typeLists = new Vector[spriteCache.length];
        int length = spriteCache.length;

        for (int k = 0; k < length; ++k) {
            typeLists[k] = new Vector();
        }

        if (terrainSprites == null) {
            terrainSprites = app.owner.terrainSprites;
        }

        terrainSprites2 = app.owner.terrainSprites2;
        // loadSprites runs before buildMap because layoutMenus needs topBar's height, and
        // loadFrames needs frames already set by the caller.
        loadSprites();
        app.owner.frameSide = app.owner.frames[31];
        app.owner.frameTop = app.owner.frames[29];
        app.owner.frameBottom = app.owner.frames[33];
        app.owner.frameCorner = app.owner.frames[32];
        frameRight = app.owner.frames[3];
        frameLeft = app.owner.frames[1];
        frameMid = app.owner.frames[4];
        MoveAdvisor.loadTables();
        loadFrames();
        buildMap();
        iconLeft = app.owner.frames[16];
        iconRight = app.owner.frames[15];
        iconCenter = app.owner.frames[27];
        if (frameSpritesA == null) {
            frameSpritesA = app.owner.frameSpritesA;
        }

        if (frameSpritesB == null) {
            frameSpritesB = app.owner.frameSpritesB;
        }

        if (frameSpritesC == null) {
            frameSpritesC = app.owner.frameSpritesC;
        }

        if (frameSpritesD == null) {
            frameSpritesD = app.owner.frameSpritesD;
        }

        if (buttonSprites == null) {
            buttonSprites = app.owner.buttonSprites;
        }

        if (buttonSpritesHi == null) {
            buttonSpritesHi = app.owner.buttonSpritesHi;
        }

        if (fontSprites == null) {
            // Font sprites are created once and shared through app.owner.
            if (app.owner.fontSprites == null) {
                app.owner.fontSprites = ResourceLoader.createSprites(6149, ResourceLoader.readBytes(6169));
            }

            fontSprites = app.owner.fontSprites;
        }

        ResourceLoader.releaseData((byte[]) null);
        // The objectives are wrapped to the list width, which is laid out here for a battle that
        // starts before any list page was shown.
        app.computeListLayout();
        // The objective texts, then infoMenu, are created last, and created true lets paint draw
        // the map.
        buildOptionMenu(true);
        infoMenu = new ListMenu(null);
        endSequence = false;
        created = true;
    }

    /**
     * Loads the top bar and HUD panels, with the online panels only in gameMode 1. The menuCorner
     * sprites replace the frames that disposeResources later restores.
     */
    private void loadSprites() {
        topBar = app.owner.loadSprite(0, 190);
        app.owner.hudPanelLeft = app.owner.loadSprite(96, 190);
        app.owner.hudPanelRight = app.owner.loadSprite(97, 190);
        if (app.gameMode == 1) {
            app.owner.hudPanelLeftOnline = app.owner.loadSprite(98, 190);
            app.owner.hudPanelRightOnline = app.owner.loadSprite(99, 190);
        }

        app.owner.coinPanel = app.owner.loadSprite(100, 190);
        app.owner.menuCorner = app.owner.loadSprite(36, 160);
        app.owner.menuCornerAlt = app.owner.loadSprite(38, 160);
    }

    private void loadFrames() {
        for (int k = 0; k < spriteCache.length; k++) {
            spriteCache[k] = null;
        }

        // The first side's kind becomes activeSideKind when none is set.
        for (byte side = 0; side < frames.length; side++) {
            if (activeSideKind == -1) {
                activeSideKind = frames[side].kind;
            }

            // Each set loads once into app.owner's per-kind arrays and is shared with later maps;
            // the slot points at its side's set.
            switch (frames[side].kind) {
                case 1:
                    {
                        if (app.owner.kindOneSprites[side] == null) {
                            app.owner.loadTileSet(1, side);
                        }

                        Sprite[] sprites = app.owner.kindOneSprites[side];
                        spriteCache[side] = sprites;
                        break;
                    }
                case 2:
                    {
                        if (app.owner.kindTwoSprites[side] == null) {
                            app.owner.loadTileSet(2, side);
                        }

                        Sprite[] sprites = app.owner.kindTwoSprites[side];
                        spriteCache[side] = sprites;
                        break;
                    }
                case 3:
                    {
                        if (app.owner.kindThreeSprites[side] == null) {
                            app.owner.loadTileSet(3, side);
                        }

                        Sprite[] sprites = app.owner.kindThreeSprites[side];
                        spriteCache[side] = sprites;
                        break;
                    }
                default:
                    spriteCache[side] = null;
                    break;
            }
        }

        ResourceLoader.releaseData((byte[]) null);
        System.gc();
    }

    /**
     * Returns null when the side has no set, that is when its kind is not 1, 2 or 3.
     */
    public Sprite getSprite(short code, short side) {
        int index = MapData.spriteIndexFor(code, (byte) 5);
        Sprite[] sprites = getSpriteSet(side);
        if (sprites != null) {
            return sprites[index];
        }

        return null;
    }

    /**
     * There is no range check, so side must be a valid index below eight.
     */
    public Sprite[] getSpriteSet(short side) {
        return spriteCache[side];
    }

    public void endTurnAction() {
        openSubScreen((byte) 0);
    }

    /**
     * Opens an ItemListScreen over the map, and kind 0 online gets the scenario's hint data. The
     * popup is marked uninitialised and commandMenu dropped so both are rebuilt later, and the map
     * buttons are cleared.
     */
    public void openSubScreen(byte kind) {
        infoMenu.initialized = false;
        commandMenu = null;
        if (online && kind == 0) {
            subScreen = new ItemListScreen(this, kind, MapData.getScenario().hintData);
        } else {
            subScreen = new ItemListScreen(this, kind, null);
        }

        subScreenOpen = true;
        app.owner.playSound(MapData.menuSound);
        app.infoButtons.clear();
    }

    /**
     * Closes the sub screen, clears the list groups, restores the map buttons when the map exists,
     * and raises exitRequested.
     */
    public void sendEndTurn() {
        cameraMoved = false;
        app.resetInput();
        if (app.resources.menuEnabled) {
            app.owner.stopMusic();
        }

        subScreenOpen = false;
        dirty = true;
        app.extraGroup.clear();
        app.infoGroup.clear();
        if (mapView != null) {
            buildStartMenu();
            layoutMenus();
        }

        exitRequested = true;
    }

    public String toString() {
        return description;
    }

    /**
     * Mode 1 hides the cursor while the save request for this map and side is sent.
     */
    public void beginSave() {
        mode = 1;
        app.protocol.startSaveRequest(id, logic.getSideOf(app.playerId));
    }

    private void paintPanel(Graphics graphics) {
        app.owner.paintPopup(graphics, MapData.timeNames[0], panelX, panelY, panelWidth, panelHeight, popupLeft, popupTop, popupInnerHeight, popupInnerWidth, popupCenterX, popupWide);
    }

    public void buildMenuLayout() {
        menuLabels.removeAllElements();
        ((GameCanvas2) app).setSprites(app.owner.fontNormal);
        popupLeft = 0;
        popupInnerWidth = 0;
        popupTop = 0;
        popupInnerHeight = 0;
        panelWidth = 0;

        // The widest label is measured here, but the width is then set from the frame pieces and
        // only widened further below.
        for (int k = 0; k < logic.actionCount; ++k) {
            String label = app.textTable.getText(messageIdFor(logic.actionCodes[k]));
            menuLabels.addElement(label);
            int w = ((GameCanvas2) app).getTextWidth(label);
            if (w > panelWidth) {
                panelWidth = w;
            }
        }

        // Precedence makes this (menuCorner.width + frameSide.width) << 1. Example: 10 and 6 give
        // 32, an inner width of 20.
        panelWidth = app.owner.menuCorner.width + app.owner.frameSide.width << 1;
        infoMenu.setItems(menuLabels);
        // Rows step 1.5 font heights apart: a 12 px font gives rowGap 18, and a height of (12 +
        // 18) per action plus 2 and the frame edges.
        infoMenu.rowGap = (byte) (((GameCanvas2) app).getFontHeight() + (((GameCanvas2) app).getFontHeight() >> 1));
        panelHeight = (((GameCanvas2) app).getFontHeight() + infoMenu.rowGap) * logic.actionCount + 2 + (app.owner.frameTop.height + app.owner.frameBottom.height);
        popupInnerWidth = panelWidth - (app.owner.frameSide.width << 1);
        Vector items = infoMenu.getItems();
        int count = items.size();

        // Any label wider than the inner width minus 4 widens the panel: a 60 px label makes the
        // inner width 64 and the panel 76 with 6 px sides.
        for (int k = 0; k < count; ++k) {
            int w = ((GameCanvas2) app).getTextWidth(items.elementAt(k).toString());
            if (w + 4 > popupInnerWidth) {
                popupInnerWidth = w + 4;
                panelWidth = popupInnerWidth + (app.owner.frameSide.width << 1);
                popupWide = true;
            }
        }

        // placeMenu needs the final size, and the inner rectangle is derived from where it put the
        // panel.
        placeMenu();
        infoMenu.autoSize = true;
        popupLeft = panelX + app.owner.frameSide.width;
        popupTop = panelY + app.owner.frameTop.height;
        popupInnerHeight = panelHeight - (app.owner.frameTop.height + app.owner.frameBottom.height);
        infoMenu.setFonts(app.owner.fontNormal, app.owner.fontHighlight);
        popupCenterX = panelX + (panelWidth >> 1);
        infoMenu.itemY = popupTop + (infoMenu.rowGap >> 1);
        infoMenu.leftTextAnchor = panelX + (app.owner.frameSide.width << 1);
        infoMenu.setBounds(panelX, panelY, panelWidth, panelHeight);
        infoMenu.centeredText = true;
        infoMenu.forceRedraw = true;
        dirty = true;
        infoMenu.layout();
        ((GameCanvas2) app).setSprites(buttonSprites);
    }

    // меню ставится в тот угол, где оно закрывает меньше выделенных клеток
    private void placeMenu() {
        // Tries top-left, top-right, bottom-left and bottom-right in that order, the bottom ones
        // 60 px above the screen edge. It stops at the first corner that covers nothing; otherwise
        // the corner covering the fewest tiles wins, and ties keep the earlier one.
        this.panelX = 0;
        this.panelY = topBar.height;
        int x = this.panelX;
        int y = this.panelY;
        int c1 = countCovered(x, y, panelWidth, panelHeight);
        if (c1 == 0) {
            return;
        }
        int best = c1;
        int rightX = app.screenWidth - panelWidth;
        this.panelY = topBar.height;
        int c2 = countCovered(rightX, y, panelWidth, panelHeight);
        if (c2 < best) {
            best = c2;
            this.panelX = rightX;
            this.panelY = y;
        }

        if (c2 == 0) {
            return;
        }
        int bottomY = app.screenHeight - panelHeight - 60;
        int c3 = countCovered(0, bottomY, panelWidth, panelHeight);
        if (c3 < best) {
            best = c3;
            this.panelX = 0;
            this.panelY = bottomY;
        }

        if (c3 == 0) {
            return;
        }
        int rightX2 = app.screenWidth - panelWidth;
        int bottomY2 = app.screenHeight - panelHeight - 60;
        if (countCovered(rightX2, bottomY2, panelWidth, panelHeight) < best) {
            this.panelX = rightX2;
            this.panelY = bottomY2;
        }
    }

    /**
     * Counts the attackTargets tiles, plus the cursor tile, whose tile rectangles overlap the
     * panel.
     */
    private int countCovered(int x, int y, int w, int h) {
        int count = 0;
        int size = attackTargets.size();

        for (int k = 0; k < size; ++k) {
            GridPosition tile = (GridPosition) attackTargets.elementAt(k);
            if (TurnController.rectsOverlap(x, y, w, h, logic.screenXOf(tile), logic.screenYOf(tile), tileWidth, tileHeight)) {
                ++count;
            }
        }

        if (TurnController.rectsOverlap(x, y, w, h, logic.screenXOf(selectedTile), logic.screenYOf(selectedTile), tileWidth, tileHeight)) {
            ++count;
        }

        return count;
    }

    public void buildCommandMenu() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        fillCommandLabels();
        // Created once with the menu font; later calls only swap its labels.
        if (commandMenu == null) {
            commandMenu = new ListMenu(menuLabels);
            commandMenu.draw = false;
            commandMenu.autoSize = true;
            commandMenu.showLabels = true;
            commandMenu.setFonts(app.owner.menuFont, app.owner.menuFontHighlight);
            byte spacing = (byte) (((GameCanvas2) app).getFontHeight() / 3);
            commandMenu.rowGap = spacing;
            commandMenu.leftMargin = (byte) topBar.height;
        } else {
            commandMenu.updateItems(menuLabels);
        }

        // The host cannot pick the first entry.
        if (logic.isHost()) {
            commandMenu.setItemDisabled(0, true);
        }

        commandMenu.layout();
    }

    /**
     * Example: gameMode 0 gives 231, 188, 711, 230, 228, 114. gameMode 1 with an active player
     * unit and a bonus gives '231 & 405', 231, 226, 188, 393, 711, 229, 114.
     */
    private void fillCommandLabels() {
        menuLabels.removeAllElements();
        if (app.gameMode == 0) {
            menuLabels.addElement(app.textTable.getText(231));
        } else if (app.gameMode == 1) {
            if (logic.isPlayerUnitActive()) {
                String suffix = null;
                if (app.hasBonus) {
                    suffix = new StringBuffer(" & ").append(app.textTable.getText(405)).toString();
                }

                menuLabels.addElement(new StringBuffer(String.valueOf(app.textTable.getText(231))).append(suffix != null ? suffix : "").toString());
                if (app.hasBonus) {
                    menuLabels.addElement(app.textTable.getText(231));
                }
            } else if (app.hasBonus) {
                menuLabels.addElement(app.textTable.getText(405));
            }
        }

        if (app.gameMode == 1) {
            menuLabels.addElement(app.textTable.getText(226));
        }

        menuLabels.addElement(app.textTable.getText(188));
        if (app.gameMode == 1) {
            menuLabels.addElement(app.textTable.getText(393));
        }

        menuLabels.addElement(app.textTable.getText(711));
        if (app.gameMode == 0) {
            menuLabels.addElement(app.textTable.getText(230));
        }

        if (app.gameMode == 0) {
            menuLabels.addElement(app.textTable.getText(228));
        } else {
            menuLabels.addElement(app.textTable.getText(229));
        }

        menuLabels.addElement(app.textTable.getText(114));
    }

    public void buildOptionMenu(boolean z) {
        app.prepareText();
        ((GameCanvas2) app).setSprites(buttonSprites);
        // Texts wrap to the list width minus two frame-16 widths.
        int width = app.listWidth - (app.owner.frames[16].width << 1);
        textLayouts.removeAllElements();
        // Online: one layout per scenario step. With z set, the current step is wrapped with the
        // highlight sprites, unless spectating (sideType 2).
        if (online) {
            int length = MapData.getScenario().stepTexts().length;

            for (int k = 0; k < length; ++k) {
                if (z) {
                    if (MapData.getScenario().currentStep() == k && sideType != 2) {
                        ((GameCanvas2) app).setSprites(buttonSpritesHi);
                    } else {
                        ((GameCanvas2) app).setSprites(buttonSprites);
                    }
                }

                TextLayout layout = new TextLayout(app);
                layout.wrap(app.textTable.getText(MapData.getScenario().stepTexts()[k]), width);
                textLayouts.addElement(layout);
            }
            return;
        }
        // Offline: objectiveType 0 gives text 381, 1 gives 380, and 2 gives both; any other type
        // leaves the list empty.
        switch (objectiveType) {
            case 0:
                {
                    TextLayout layout = new TextLayout(app);
                    layout.wrap(app.textTable.getText(381), width);
                    textLayouts.addElement(layout);
                    return;
                }
            case 1:
                {
                    TextLayout layout = new TextLayout(app);
                    layout.wrap(app.textTable.getText(380), width);
                    textLayouts.addElement(layout);
                    break;
                }
            case 2:
                {
                    TextLayout layout = new TextLayout(app);
                    layout.wrap(app.textTable.getText(381), width);
                    textLayouts.addElement(layout);
                    TextLayout layout1 = new TextLayout(app);
                    layout1.wrap(app.textTable.getText(380), width);
                    textLayouts.addElement(layout1);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Shows the current step's text and hint as message type 1; a negative step shows nothing.
     */
    public void showStepHint() {
        QuestState scenario = MapData.currentItem();
        byte step = scenario.currentStep();
        if (step >= 0) {
            int hintKey = scenario.stepHints()[step];
            showMessageDialog((byte) 1, 518, scenario.stepTexts()[step], scenario.stepHints()[step]);
        }
    }

    public void showMessageDialog(byte messageType, int titleKey, int bodyKey, int extraKey) {
        this.messageType = messageType;
        app.prepareText();
        popupTitle = app.textTable.getText(titleKey);
        // Builds HTML-like text: the body, two breaks, and the optional formatted extra. Type 0
        // then adds two more breaks and text 511, and type 3 one break. app.showHtml lays it out,
        // and state 7 shows it.
        htmlBuffer.setLength(0);
        htmlBuffer.append(app.textTable.getText(bodyKey));
        htmlBuffer.append("<br>");
        htmlBuffer.append("<br>");
        if (extraKey >= 0) {
            htmlBuffer.append(formatMessage(extraKey));
        }

        if (messageType == 0) {
            htmlBuffer.append("<br>");
            htmlBuffer.append("<br>");
            htmlBuffer.append(app.textTable.getText(511));
        } else if (messageType == 3) {
            htmlBuffer.append("<br>");
        }

        app.showHtml(htmlBuffer, app.listWidth);
        setState((byte) 7);
    }

    /**
     * Fills the formatTokens placeholders of three texts with unit type numbers: 555 with
     * unitTypes[1].ammo and bonusTwo, 605 with unitTypes[17] level and attackRange, and 610 with
     * unitTypes[9] moveType, targetType and bonusOne.
     */
    private String formatMessage(int key) {
        String text = app.textTable.getText(key);
        String result = app.owner.expandKeysFor(text, key);
        switch (key) {
            case 555:
                result = StringUtils.replace(StringUtils.replace(result, MapData.formatTokens[0], String.valueOf(MapData.unitTypes[1].ammo)), MapData.formatTokens[1], String.valueOf(MapData.bonusTwo));
                break;
            case 605:
                result = StringUtils.replace(StringUtils.replace(result, MapData.formatTokens[0], String.valueOf(MapData.unitTypes[17].level)), MapData.formatTokens[1], String.valueOf(MapData.unitTypes[17].attackRange));
                break;
            case 610:
                result = StringUtils.replace(StringUtils.replace(StringUtils.replace(result, MapData.formatTokens[0], String.valueOf(MapData.unitTypes[9].moveType)), MapData.formatTokens[1], String.valueOf(MapData.unitTypes[9].targetType)), MapData.formatTokens[2], String.valueOf(MapData.bonusOne));
                break;
            default:
                break;
        }

        return result;
    }

    public void showIntro() {
        showMessageDialog((byte) 0, 515, MapData.getScenario().startTime, MapData.getScenario().timeLimit);
    }

    public void showOutro() {
        // Without an end text, the next level loads at once.
        if (MapData.getScenario().endTime >= 0) {
            showMessageDialog((byte) 2, 515, MapData.getScenario().startTime, MapData.getScenario().endTime);
            return;
        }
        nextLevel();
    }

    public void showStatus(int i) {
        showMessageDialog((byte) 3, 188, MapData.getScenario().startTime, i);
        buildOptionMenu(false);
    }

    public void nextLevel() {
        // Past the last level, logic stops and the dialog closes.
        int length = MapData.levels.length;
        if (MapData.currentIndex + 1 < length) {
            ++MapData.currentIndex;
            logic.loadNextLevel();
            return;
        }
        logic.setActive(false);
        resetSelection();
    }

    public void paintPointer(Graphics graphics, int x, int y) {
        iconCenter.draw(graphics, x, y, 0);
    }

    /**
     * Draws two copies, 3 px apart.
     */
    public void paintPointerDouble(Graphics graphics, int x, int y) {
        iconCenter.draw(graphics, x, y, 0);
        iconCenter.draw(graphics, x, y + 3, 0);
    }

    /**
     * Shade sprite for cells outside the move range.
     */
    public Sprite getHudSprite() {
        Object dummy = null;
        if (GameCanvas.checkHash9()) {
            return null;
        }

        return hudSprites[0];
    }

    public Sprite getSelectedHudSprite() {
        return hudSprites[2];
    }

    public Sprite[] getTerrainSprites() {
        return terrainSprites;
    }

    public byte getState() {
        return screenState;
    }

    public void setState(byte screenState) {
        dirty = true;
        // Returning to the map clears the dialog items and list groups.
        if (screenState == 0) {
            app.dialogItems.clear();
            app.infoGroup.clear();
            app.extraGroup.clear();
        }

        app.touchX = 0;
        app.touchDown = false;
        // Read before screenState changes, so a move into an interactive state can be detected.
        boolean wasMenu = canAct();
        this.screenState = screenState;
        if (commandMenu != null) {
            commandMenu.needsRepaint = true;
        }

        if (screenState == 0) {
            // On the map, the music restarts with track 2 when an item is pending; any other state
            // resets input.
            if (app.resources.menuEnabled && app.pendingItem != -1) {
                app.owner.stopMusic();
                app.owner.playMusic(2);
            }
        } else {
            app.resetInput();
        }

        // Buttons go away when the map stops taking input, unless an overlay is up. They are
        // rebuilt on re-entry if the list is empty.
        if (!canAct() && !overlayActive) {
            app.infoButtons.clear();
        } else if (!wasMenu && app.infoButtons.isEmpty()) {
            buildStartMenu();
            layoutMenus();
        }

        // Result pages play the jingle at most once per map (sfxPlayed). States 3, 5 and 6 use
        // commandMenu, so buildCommandMenu must have run first; entering state 2 runs it.
        if (screenState == 3) {
            if (app.resources.menuEnabled && !sfxPlayed) {
                app.owner.playJingle(MapData.musicJingle);
                sfxPlayed = true;
            }

            commandMenu.select(0);
        } else if (screenState == 5) {
            if (app.resources.menuEnabled && !sfxPlayed) {
                sfxPlayed = true;
                app.owner.playJingle(MapData.musicJingle);
            }

            if (app.dialogItems.isEmpty()) {
                commandMenu.layout();
            }
        } else if (screenState == 6) {
            // The highlighted entry follows GameScreen.turnCounter: 0 gives 0, 10000 gives 4,
            // 20000 gives 3, 40000 gives 2, and 60000 or any other value gives 1.
            switch (GameScreen.turnCounter) {
                case 0:
                    commandMenu.select(0);
                    break;
                case 10000:
                    commandMenu.select(4);
                    break;
                case 20000:
                    commandMenu.select(3);
                    break;
                case 40000:
                    commandMenu.select(2);
                    break;
                case 60000:
                    commandMenu.select(1);
                    break;
                default:
                    commandMenu.select(1);
                    break;
            }
        } else if (screenState == 2) {
            if (app.resources.menuEnabled && (app.gameMode != 1 || sideType != 2) && !sfxPlayed) {
                sfxPlayed = true;
                app.owner.playJingle(MapData.musicJingle);
            }

            // statusKind is 0 in gameMode 0. Otherwise it is 1 for an active player unit with a
            // bonus, 2 for an active one without, 3 for an inactive one with a bonus, and 4 for
            // one without.
            if (app.gameMode == 0) {
                statusKind = 0;
            } else if (logic.isPlayerUnitActive() && app.hasBonus) {
                statusKind = 1;
            } else if (logic.isPlayerUnitActive() && !app.hasBonus) {
                statusKind = 2;
            } else if (!logic.isPlayerUnitActive() && app.hasBonus) {
                statusKind = 3;
            } else if (!logic.isPlayerUnitActive() && !app.hasBonus) {
                statusKind = 4;
            }

            buildCommandMenu();
            commandMenu.select(0);
        } else if (screenState == 4) {
            // The choice page can be skipped, except online after menuChoice 1.
            if (menuChoice == 1 && online) {
                app.layout.allowSkip = false;
            } else {
                app.layout.allowSkip = true;
            }

            boolean showFlag = menuChoice == 2 || menuChoice == 3 || menuChoice == 4;
            if (app.gameMode == 1 && sideType == 2) {
                showFlag = false;
            }

            if (app.resources.menuEnabled && showFlag && !sfxPlayed) {
                sfxPlayed = true;
                app.owner.playJingle(MapData.musicJingle);
            }

            app.scrollOffset = 0;
            app.needsRepaint = true;
            if (app.gameMode == 1) {
                // gameMode 1 pages through all sides but one, starting at page 0, and marks the
                // session as unsaved.
                app.pageCount = (byte) (frames.length - 1);
                app.setPage((byte) 0);
                app.gameState.sessionSaved = false;
            }

            if (app.infoGroup.isEmpty()) {
                app.buildList();
            }

            app.layoutList();
        } else if (screenState == 9) {
            if (app.resources.menuEnabled && (app.gameMode != 1 || sideType != 2) && !sfxPlayed) {
                sfxPlayed = true;
                app.owner.playJingle(MapData.musicJingle);
            }

            app.scrollOffset = 0;
            if (app.infoGroup.isEmpty()) {
                app.buildList();
            }

            app.layoutList();
        } else if (screenState == 7) {
            boolean showFlag = menuChoice == 2 || menuChoice == 3 || menuChoice == 4;
            if (app.gameMode == 1 && sideType == 2) {
                showFlag = false;
            }

            if (app.resources.menuEnabled && showFlag && !sfxPlayed) {
                sfxPlayed = true;
                app.owner.playJingle(MapData.musicJingle);
            }

            app.scrollOffset = 0;
            if (app.infoGroup.isEmpty()) {
                app.buildList();
            }

            app.layoutList();
        } else if (screenState == 8) {
            // Pass-device text: # becomes 2 when activeSlot is 0, and 1 otherwise.
            String count = String.valueOf((short) (activeSlot == 0 ? 2 : 1));
            String text = StringUtils.replace(app.textTable.getText(649), "#", count);
            app.scrollOffset = 0;
            ((GameCanvas2) app).setSprites(buttonSprites);
            app.showText(text, app.listWidth);
            app.passDevice = true;
        } else if (screenState == 11) {
            app.scrollOffset = 0;
        }

        // Each page state sets its own top-bar hint; state 11 rebuilds its list instead.
        redrawRequested = true;
        if (screenState == 2) {
            hint = app.textTable.getText(212);
            return;
        }
        if (this.screenState == 3) {
            hint = app.textTable.getText(711);
            return;
        }
        if (this.screenState == 5) {
            hint = app.textTable.getText(393);
            return;
        }
        if (this.screenState == 6) {
            hint = app.textTable.getText(394);
            return;
        }
        if (this.screenState == 8) {
            hint = app.textTable.getText(231);
            return;
        }
        if (this.screenState == 9) {
            hint = app.textTable.getText(300);
            return;
        }
        if (this.screenState == 4) {
            hint = app.textTable.getText(188);
            return;
        }
        if (this.screenState == 10) {
            hint = app.textTable.getText(112);
            return;
        }
        if (this.screenState == 11) {
            app.dialogItems.clear();
            if (app.infoGroup.isEmpty()) {
                app.buildList();
            }

            app.layoutList();
        }
    }

    /**
     * Locks logic and opens dialog 65. Setting timerMs to 0 makes the next updateTimer park it at
     * -1, so the timer shows as expired.
     */
    public void showEndMessage(String text) {
        logic.setLocked(true);
        showMessage((byte) 65, text, app.textTable.getText(356), null, null, (byte) 0);
        timerMs = 0L;
    }

    /**
     * Records the result. An aborted game shows its abort text; otherwise text 663 shows only when
     * no side has format 1.
     */
    public void showVictory2() {
        app.gameState.recordResult(app.resultCode);
        if (app.gameAborted) {
            showEndMessage(app.abortMessage);
            return;
        }
        int length = frames.length;
        boolean ok = true;

        for (int i = 0; i < length; ++i) {
            if (frames[i].format == 1) {
                ok = false;
            }
        }

        if (ok) {
            showEndMessage(app.textTable.getText(663));
        }
    }

    /**
     * A 1600 ms countdown of kind 6, during which the cursor, the move range and the buttons stay
     * visible.
     */
    public void startBonusTimer() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return;
        }

        actionTimer = 1600;
        actionKind = 6;
        logic.enemyFled = false;
    }

    /**
     * Spectators (sideType 2) only count as host in multiplayer.
     */
    public boolean isHost() {
        if (host && (sideType != 2 || multiplayer)) {
            return true;
        } else {
            return false;
        }
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    /**
     * Returns the offset of the side whose account id matches, or 0 when none does.
     */
    public int getSideGold(int accountId) {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return 0;
        }

        int length = frames.length;

        for (int k = 0; k < length; ++k) {
            FrameData player = frames[k];
            if (player.image.id == accountId) {
                return player.offset;
            }
        }

        return 0;
    }

    public byte getMessageType() {
        Object dummy = null;
        if (GameCanvas.checkHash17()) {
            return 0;
        }

        return messageType;
    }

    public void setBounds(int x, int y, int w, int h) {
        boundsX = x;
        boundsY = y;
        boundsW = w;
        boundsH = h;
    }

    /**
     * Map input is accepted only with the app in state 1, mode 1 or 2, no overlay, message or sub
     * screen, and screenState 0 or 1.
     */
    public boolean canAct() {
        if (app.getState() == 1 && (mode == 2 || mode == 1) && !overlayActive && !messageOpen && !subScreenOpen && (screenState == 1 || screenState == 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -1 when frames is missing or the index is past its end.
     */
    public byte getSideFlag() {
        return frames != null && activeSlot < frames.length ? frames[activeSlot].depth : -1;
    }

    public byte getUnitSideFlag(Unit unit) {
        short level = unit.level;
        return frames != null && level < frames.length ? frames[level].depth : -1;
    }

    /**
     * Bit k sets side k's online flag. Example: 5 (binary 101) marks sides 0 and 2 online and side
     * 1 offline.
     */
    public void applyFlags(int flags) {
        if (frames != null) {
            int bit = 1;
            int length = frames.length;

            for (int k = 0; k < length; ++k) {
                FrameData player = frames[k];
                if (player != null && player.image != null) {
                    player.image.online = (flags & bit) != 0;
                }

                bit <<= 1;
            }
        }
    }

    /**
     * Bits 1 and 2 only add to pendingFlagA and pendingFlagB; nothing here clears them. The stored
     * map is removed and saved again with the new flags. Example: flags 3 set both.
     */
    public void grantFlags(int flags) {
        app.gameState.removeMap(this);
        int bit1 = 1;
        pendingFlagA = pendingFlagA || (flags & bit1) != 0;
        int bit2 = 2;
        pendingFlagB = pendingFlagB || (flags & bit2) != 0;
        app.gameState.saveMap(this);
    }

    /**
     * True when every side with an account is online; sides without one are ignored, and an empty
     * frames array gives true.
     */
    public boolean allFlagsSet() {
        int length = frames.length;

        for (int k = 0; k < length; ++k) {
            FrameData player = frames[k];
            if (player != null && player.image != null && !player.image.online) {
                return false;
            }
        }

        return true;
    }

    /**
     * The limit also becomes MapData.seed.
     */
    public void setFrameLimit(int frameLimit) {
        this.frameLimit = frameLimit;
        MapData.seed = frameLimit;
    }

    /**
     * A unit changed state: the map is painted again.
     */
    public void refresh() {
        dirty = true;
    }

    /**
     * A unit was healed; its floating number shows from the next paint.
     */
    public void playHealEffect() {
        dirty = true;
    }

    public boolean hasFog() {
        return fogEnabled;
    }

    /**
     * True while the map itself is on screen: loaded, in screenState 0 or 1, and no sub screen.
     */
    public boolean isMapVisible() {
        return created && !subScreenOpen && (screenState == 0 || screenState == 1);
    }

    /**
     * True while a full-screen page (any screenState but 0 and 1) or the sub screen hides the map.
     */
    public boolean coversScreen() {
        return created && (subScreenOpen || screenState != 0 && screenState != 1);
    }

    /**
     * A local move has been placed. The moved unit restarts its animation, and the cursor counts
     * as moved, so the tile hint and capture flags follow it and the camera eases toward it.
     */
    public void startMoveAnimation() {
        if (selectedTile != null) {
            Unit unit = logic.getUnitAt(selectedTile);
            if (unit != null) {
                unit.setFrameIndex((byte) 0);
            }
        }

        targetMoved = true;
        cameraMoved = false;
        dirty = true;
        // the unit stands on its new cell at once: its follow-up actions are offered now
        paintReady();
    }

    /**
     * Runs after the cursor or the camera moved. Only a cursor move replays the capture flag
     * animations of the cells entered and left.
     */
    public void refreshSidePanel() {
        if (targetMoved && selectedTile != null) {
            checkAutoMove();
        }

        dirty = true;
    }

    /**
     * Back from a help text to the topic list: the command menu is laid out again.
     */
    public void resetMenu() {
        if (commandMenu != null) {
            commandMenu.resetLayout();
            commandMenu.initScrollList();
        }
    }

    /**
     * The battle is left: the turn's queues, targets and running action are dropped, then the
     * map's sprites are released.
     */
    public void resetGame() {
        pendingMoves.removeAllElements();
        if (commandHistory != null) {
            commandHistory.removeAllElements();
        }

        moveTargets.removeAllElements();
        attackTargets.removeAllElements();
        currentAction = null;
        actionFrom = null;
        actionTo = null;
        actionTimer = 0;
        selectedTile = null;
        disposeResources();
    }

    /**
     * Left key on the objectives page (screenState 4) of a campaign map: back to the map. Coming
     * from the intro (menuChoice 0), the current step's hint follows.
     */
    public void confirmResult() {
        setState((byte) 0);
        if (menuChoice == 0) {
            showStepHint();
        }
    }

    /**
     * A side marker in a replayed command list: the top bar names that side.
     */
    public void replay(int side) {
        setFixedHintText(buildCityInfo((short) side));
        dirty = true;
    }

    /**
     * A battle loaded while the app was busy is entered: the map music starts and everything is
     * painted again.
     */
    public void enterBattle() {
        if (app.resources.menuEnabled) {
            app.resources.setSelection(2);
        }

        cameraMoved = false;
        redrawRequested = true;
        dirty = true;
    }

    public void nextTarget() {
        stepTarget(1);
    }

    public void previousTarget() {
        stepTarget(-1);
    }

    /**
     * Moves the cursor step entries along moveTargets, wrapping at both ends. A cursor on no
     * target starts from the first (or last) entry.
     */
    private void stepTarget(int step) {
        int size = moveTargets.size();
        if (size > 0) {
            int k = moveTargets.indexOf(selectedTile);
            if (k < 0 && step < 0) {
                k = 0;
            }

            // Example with four targets: index 3 and step 1 give 0. A cursor on no target with
            // step -1 starts from 0 and gives 3.
            k = (k + step + size) % size;
            if (selectedTile == null) {
                selectedTile = new GridPosition();
            }

            selectedOrigin.copyFrom(selectedTile);
            selectedTile.copyFrom((GridPosition) moveTargets.elementAt(k));
            targetMoved = true;
            dirty = true;
        }
    }

    /**
     * After a screen size change: the objective texts are wrapped again for the new width (z as in
     * buildOptionMenu), and an open mission message is laid out again.
     */
    public void setActive(boolean z) {
        if (created) {
            buildOptionMenu(z);
            if (screenState == 7) {
                app.setBufferText(htmlBuffer, app.listWidth);
            }
        }
    }


    // The names other files call these members by.
    public void closeMessage() { resetSelection(); }
    public void setStatusText(String text) { setHintText(text); }
    public void showBuffer(StringBuffer buffer) { setHintBuffer(buffer); }
    public void showHintBuffer(StringBuffer buffer) { setFixedHintBuffer(buffer); }
    public void showNotice(String text) { setFixedHintText(text); }
    /**
     * scrollDown lowers the row number, which moves the cursor up on screen; scrollUpLeft raises
     * it.
     */
    public void moveCursorUp() { scrollDown(); }
    public void moveCursorDown() { scrollUpLeft(); }
    public void moveCursorLeft() { scrollLeft(); }
    public void moveCursorRight() { scrollRight(); }
    /**
     * nextUnit and previousUnit run the searches for own units that can act, not a walk of the
     * target list.
     */
    public void nextUnit() { searchRight(); }
    public void previousUnit() { searchLeft(); }
    public void handleInput() { updateInput(); }
    public boolean isPopupOpen() { return isAttackMode(); }
    public void showActionMenu() { openMenu(); }
    /**
     * openMenu(boolean) finishes the unit's action and may reopen the popup, while endSession()
     * ends the whole turn through leaveTurn.
     */
    public void openMenu(boolean z) { endSession(z); }
    public void endSession() { leaveTurn(); }
    public void openBuildMenu() { endTurnAction(); }
    public void showUnitInfo(byte kind) { openSubScreen(kind); }
    public void showChat(byte type) { showOverlay(type); }
    public void showPanel(byte type) { showOverlay(type); }
    public void closeChat() { stopOverlay(); }
    public void openPage(int i) { scrollMenu(i); }
    public void setPage(int i) { scrollMenu(i); }
    public void showDefeat() { showIntro(); }
    public void showEndScreen(int i) { showStatus(i); }
    public void showMessage(int i) { showStatus(i); }
    public void restartMission() { showOutro(); }
    public void saveAndQuit() { nextLevel(); }
    public void surrender() { beginSave(); }
    /**
     * replay(Vector) advances a command queue one step per call, unlike replay(int), which only
     * sets the side banner.
     */
    public void replay(Vector vector) { processActions(vector); }
    public void playPending() { applyPendingQueue(); }
    public void updateCombat() { startStepMove(); }
    public void startCombat() { startBonusTimer(); }
    public void processCommand(MapCommand command) { handleMove(command); }
    public void refreshPanel() { buildTiles(); }
    public byte getFaction() { return getSideFlag(); }
    public String getBannerText() { return buildSideInfo(); }
    public String getHintText() { return buildUnitInfo(); }
    public void updateHud() { paintMap(); }
    public void promptEndTurn() { expandHint(); }
    public void resume() { expandHint(); }
    public void showResult(String text) { showEndMessage(text); }
    public boolean applyOrders(Vector queue) { return processQueue(queue); }
    public void onExit() { sendEndTurn(); }
    public void applyDrag(short side) { setCurrentSide(side); }
    public byte getSubState() { return getState(); }
    public void setSubState(byte state) { setState(state); }
    public void showConfirm(byte kind, String header, String title, String subText, String footer, byte style) { showMessage(kind, header, title, subText, footer, style); }
    public void setMenuBounds(int x, int y, int w, int h) { setBounds(x, y, w, h); }
    public boolean isHighlighted() { return allFlagsSet(); }
    public void showPopup(boolean z) { buildOptionMenu(z); }
    public void submitCommands(Vector vector) { setPendingQueue(vector); }
    public Sprite getUnitSprite(short code, byte side) { return getSprite(code, side); }
    public Sprite[] getFactionIcons(byte side) { return getSpriteSet(side); }
    public Sprite getUnitSprite(short code, short side) { return getSprite(code, side); }

    public void applyTimer(int frameLimit) { setFrameLimit(frameLimit); }
}
