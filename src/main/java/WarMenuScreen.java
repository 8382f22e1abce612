/*
 * Loads and keeps the sprite frame sets, fonts and text table used by the menu, HUD and battle
 * screens. It binds numbered layer slots to entries of resource groups and drives the selection
 * state of a menu widget. Most loaders fill a field only while it is null, and the once-only
 * loaders also set a loaded flag. enterLoadingScreen fills imageSprites and the label, panel and
 * digit sprites that loadMenuResources, drawPanel and the slot measurements read later, so it has
 * to run first. assignAllLayers and its helpers take consecutive slot numbers from slotCounter,
 * and assignNamedSlots then copies them into named fields. assignCommandLayers gives each unit a
 * five-entry slot set and reuses sets kept on layerStack.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps its loaded sprites in public fields, and many fields share one array under several names.
 * Changing an element through one name therefore changes it for all of them, for example
 * normalFont and fontList after loadMenuResources.
 */
public class WarMenuScreen extends ResourceManager {
    private GameScreen game;
    /**
     * Holds the next free slot number. Each binding in the assign methods records the current
     * value and then adds one, so the slots come out as one consecutive run. No method here sets
     * it back to zero.
     */
    int slotCounter = 0;

    // Slot indices handed out by the layer assignment methods
    static int unitSlotA, unitSlotB, unitSlotC, unitSlotD, unitSlotE, unitSlotF, unitSlotG,
             unitSlotH, unitSlotI, unitSlotJ, unitSlotK, unitSlotL, unitSlotM;
    /**
     * Set by assignAllLayers to the slot bound to entry 15 of group 1024.
     */
    public int mapSlot;
    /**
     * Set by assignAllLayers to the slots bound to entries 9, 10 and 11 of group 1024, in that
     * order.
     */
    int terrainSlotA, terrainSlotB, terrainSlotC;
    int cursorSlotA, cursorSlotB;
    int iconSlotA, iconSlotB, iconSlotC, iconSlotD;
    /**
     * Filled by assignLayers. Each field gets the slot bound by the bindSlot call just before its
     * assignment, so panelSlotA is the slot of entry 40 and panelSlotB the slot of entry 25, both
     * in group 1025.
     */
    public int panelSlotA, panelSlotB, panelSlotC, panelSlotD, panelSlotE, panelSlotF, panelSlotG, panelSlotH, panelSlotI, panelSlotJ, panelSlotK, panelSlotL,
             panelSlotM, panelSlotN, panelSlotO, panelSlotP, panelSlotQ, panelSlotR, panelSlotS, panelSlotT,
             panelSlotU, panelSlotV, panelSlotW, panelSlotX, panelSlotY, panelSlotZ, panelSlotAa, panelSlotAb,
             panelSlotAc, panelSlotAd, panelSlotAe, panelSlotAf, panelSlotAg, panelSlotAh, panelSlotAi, panelSlotAj,
             panelSlotAk, panelSlotAl, panelSlotAm;
    /**
     * Filled by assignExtraLayers. statSlotA to statSlotG are group 1025 slots. statSlotI,
     * statSlotJ and statSlotH are the entry 0 slots of groups 4096, 5120 and 3072.
     */
    public int statSlotA, statSlotB, statSlotC, statSlotD, statSlotE, statSlotF, statSlotG,
             statSlotH, statSlotI, statSlotJ, statSlotK, statSlotL;

    public Sprite[] unitSpritesA, unitSpritesB;
    public int spriteCount;
    /**
     * Each loader that checks a flag sets it once its loads are done, so its body runs only once.
     * No method here sets a flag back to false.
     */
    public boolean extraResourcesLoaded = false, resourcesLoaded = false, battleResourcesLoaded = false, digitsLoaded = false, fontLoaded = false;

    public Sprite[] hudSprites; public Sprite hudSpriteSingle;
    public Sprite[] sharedSpritesA, sharedSpritesB;
    public Sprite[] frameSpritesA, frameSpritesB, frameSpritesC, frameSpritesD;
    public Sprite[] barSpritesA, barSpritesB;
    public Sprite[] baseSprites, imageSprites;
    public Sprite[] sharedImageA, sharedImageB;
    public Sprite[] battleSpritesA, battleSpritesB;
    public Sprite[] fieldSpritesA, fieldSpritesB, fieldSpritesC;
    public Sprite[] bannerSprites;
    public Sprite[] dialogSprites, headerSprites;
    public Sprite[] iconSprites;
    public Sprite[] cursorImages;
    public Sprite[] iconSpritesA, iconSpritesB;
    public Sprite   panelLeftSprite, panelRightSprite, panelTopSprite, panelBottomSprite,
                     panelCornerSprite, panelFillSprite;
    Sprite panelHeaderSprite;
    public Image backgroundImage;
    Sprite[] digitSpritesA, digitSpritesB;

    /**
     * Holds one frame set for each slot 0 to 7 of loadTerrainSet, and each stays null until that
     * slot is loaded. badgeFrames refers to this same array.
     */
    public Sprite[][] terrainSets = new Sprite[8][];

    public Sprite buttonSpriteA, buttonSpriteB, buttonSpriteC, buttonSpriteD,
                   buttonSpriteE, buttonSpriteF, buttonSpriteG,
                   labelSpriteA, labelSpriteB, labelSpriteC, labelSpriteD,
                   labelSpriteE, labelSpriteF, labelSpriteG, labelSpriteH,
                   labelSpriteI, labelSpriteJ, labelSpriteK, labelSpriteL, labelSpriteM;

    /**
     * Indexed by tile type 0 to 7 and filled by loadTileSet for group 3. tileSetsB is filled for
     * group 2 and tileSetsC for group 1.
     */
    public Sprite[][] tileSetsA = new Sprite[8][];
    public Sprite[][] tileSetsB = new Sprite[8][];
    public Sprite[][] tileSetsC = new Sprite[8][];
    // Second names of the slot-indexed sets above
    public Sprite[][] badgeFrames = terrainSets;
    /**
     * Field initialisers run from top to bottom, so the three tile set arrays already exist here
     * and these names refer to the same array objects. A set loaded later by loadTileSet can be
     * seen through every name.
     */
    public Sprite[][] firstRankSprites = tileSetsC, secondRankSprites = tileSetsB, thirdRankSprites = tileSetsA;
    public Sprite[][] kindOneSprites = tileSetsC, kindTwoSprites = tileSetsB, kindThreeSprites = tileSetsA;
    public Sprite[] frames, images, fontSprites;
    public Sprite hudIcon;
    public Image tileImage;
    AudioPlayer audio;
    Sprite[] sideSpritesA, sideSpritesB;

    // Cached transformed sprites, each followed by its index key
    public Vector spriteCache = new Vector();
    Widget menuList;
    public boolean menuEnabled;
    public int menuState;

    // Released slot sets that can be reused by later units
    public Vector layerStack = new Vector();
    /**
     * Scratch space shared by measureSpriteWith and measureSpriteHeight. It always holds the
     * bounds of the frame measured last, whichever method measured it.
     */
    int[] measureBuffer = new int[4];

    // Loading screen: font, logo and spinner frame sets with their slots
    public Sprite[] fontMenu, logoFrames, loadingFrames;
    public int logoFrame, loadingFrame, loadingStep;

    // Fonts, set by loadMenuResources from the frame sets loaded above
    public Sprite[] normalFont, highlightFont, defaultFont, disabledFont, fontText, fontTextFocus, fontMenuFocus,
                     fontTitle, fontList, headerFont, titleFont, popupFont, popupHighlightFont, popupTitleFont,
                     fontNormal, fontHighlight, menuFont, menuFontHighlight;
    // A system font for selectFont: face, style and size bits
    public int mainFont = Font.FACE_PROPORTIONAL | Font.SIZE_SMALL;
    public Sprite[] activeIcons, inactiveIcons, bannerBackgrounds, bannerLines, cursorSprites,
                     tileIconsLarge, tileIconsSmall;
    public Sprite[] mapSprites, terrainSprites, terrainSprites2, buttonSprites, buttonSpritesHi;
    public Sprite   softKeyBg, softKeyBgPressed, softKeyBar, sideButton, sideButtonPressed,
                     sideButtonVertical, sideButtonVerticalPressed, choiceButton, backgroundTile, panelPattern;
    // Battle panel pieces, set by MapScreen
    public Sprite   coinPanel, frameBottom, frameCorner, frameSide, frameTop, hudPanelLeft, hudPanelLeftOnline,
                     hudPanelRight, hudPanelRightOnline, menuCorner, menuCornerAlt;

    // Named slots, given the slots bound by the layer assignment methods (assignNamedSlots)
    static int captureAnim, releaseAnim, arrowAnim, arrowAltAnim, flagAnim, focusAnim, markerAnim, neutralAnim,
             waypointAnim, attackerLayer, defenderLayer, bindColor, blessColor, silenceColor;
    public int footerFrame, cursorAnim, attackCursorAnim, targetCursorAnim, selectionAnim, alertAnim, endAnim, resourceId;
    public int badgeFrame, firstRankFrame, secondRankFrame, thirdRankFrame, lockIconFrame, rankedIconFrame,
             coinFrame, endTurnFrame, unitAlertFrame, unitMarkFrame, selectFrame, unitFrame;
    public int iconBack, iconCancel, iconConfirm, iconEndTurn, iconEndTurnBonus, iconMenu, iconNextUnit,
             iconNextUnitActive, iconOptions, iconSkip, iconSurrender;
    public int upArrowFrame, downArrowFrame, upArrowPressedFrame, downArrowPressedFrame, leftArrowFrame, rightArrowFrame;
    public int ARROW_PRESSED, CHOICE_BACKGROUND, CHOICE_BACKGROUND_WIDE, STATENS_ART1, STATENS_ART2, STATENS_ART3,
             WORLD_ART0, WORLD_ART1, WORLD_ART2, WORLD_ART3;

    /**
     * Several methods cast gc to MainCanvas, so passing a GameScreen that is not a MainCanvas
     * leads to a ClassCastException on the first such call.
     */
    public WarMenuScreen(GameScreen gc) {
        game = gc;
    }

    /**
     * Loads group 1031 and the art picked out of it, registers and enables layer group 1025, then
     * sizes the bottom bar and passes header and panel heights to MapData.computeLayout.
     */
    public void enterLoadingScreen() {
        Object mgr = null;
        // Returns before any loading when GameCanvas.checkLoadGuard() is true, and every field
        // below then keeps its previous value.
        if (GameCanvas.checkLoadGuard()) return;
        System.gc();

        // Sprites, frames and images all refer to this single array, so all three names see the
        // same frames.
        imageSprites = ScreenRenderer.loadFrameSet(1031);
        frames = images = imageSprites;
        backgroundImage = ScreenRenderer.getImage(1037);
        tileImage = backgroundImage;

        ((MainCanvas) game).loadLayerGroup(1025);
        ((MainCanvas) game).enableLayerGroup(1025, true);

        // Only the header takes a transformed copy made with 190. The label and panel sprites
        // below are the loaded frames themselves.
        panelHeaderSprite = imageSprites[47].createTransformed(190);
        labelSpriteA = imageSprites[34];
        labelSpriteB = imageSprites[35];
        labelSpriteE = imageSprites[40];
        labelSpriteF = imageSprites[28];
        labelSpriteG = imageSprites[37];
        labelSpriteH = imageSprites[39];
        labelSpriteI = imageSprites[31];
        labelSpriteJ = imageSprites[29];
        labelSpriteK = imageSprites[33];
        labelSpriteL = imageSprites[30];
        labelSpriteM = imageSprites[32];
        labelSpriteC = imageSprites[36];
        labelSpriteD = imageSprites[38];

        iconSprites = ScreenRenderer.loadFrameSet(6150);
        // These icon sets are loaded only when missing, but iconSprites on the line above is
        // reloaded on every call.
        if (iconSpritesA == null) iconSpritesA = ScreenRenderer.loadFrameSet(6148);
        if (iconSpritesB == null) iconSpritesB = ScreenRenderer.loadFrames(6148, ScreenRenderer.readBytes(6166));

        // Odd-indexed frames
        digitSpritesA = new Sprite[8];
        // digitSpritesA[i] is imageSprites[49 + 2i], so i = 3 gives frame 55 and i = 7 gives frame
        // 63.
        digitSpritesA[0] = imageSprites[49]; digitSpritesA[1] = imageSprites[51]; digitSpritesA[2] = imageSprites[53]; digitSpritesA[3] = imageSprites[55]; digitSpritesA[4] = imageSprites[57]; digitSpritesA[5] = imageSprites[59]; digitSpritesA[6] = imageSprites[61]; digitSpritesA[7] = imageSprites[63];
        // Even-indexed frames
        digitSpritesB = new Sprite[8];
        // digitSpritesB[i] is imageSprites[48 + 2i], the frame just before the matching
        // digitSpritesA entry.
        digitSpritesB[0] = imageSprites[48]; digitSpritesB[1] = imageSprites[50]; digitSpritesB[2] = imageSprites[52]; digitSpritesB[3] = imageSprites[54]; digitSpritesB[4] = imageSprites[56]; digitSpritesB[5] = imageSprites[58]; digitSpritesB[6] = imageSprites[60]; digitSpritesB[7] = imageSprites[62];

        buttonSpriteC = imageSprites[111];
        buttonSpriteE = imageSprites[112];

        // drawPanel does not read these six sprites. loadMenuResources reuses panelFillSprite as
        // backgroundTile.
        panelLeftSprite = imageSprites[108]; panelTopSprite = imageSprites[110]; panelRightSprite = imageSprites[109];
        panelBottomSprite = imageSprites[105]; panelFillSprite = imageSprites[107]; panelCornerSprite = imageSprites[106];

        // The bar starts at 55 and grows by one only when the space above it would be odd. With a
        // 320 pixel screen, 320 - 55 = 265 is odd, so the bar becomes 56 and 264 pixels remain.
        game.layout.bottomBarHeight = 55;
        // Keep the remaining screen height even
        if (((game.screenHeight - game.layout.bottomBarHeight) & 1) == 1) game.layout.bottomBarHeight++;
        if (headerSprites == null) headerSprites = ScreenRenderer.loadFrameSet(7168);
        // headerSprites has to be loaded before this line, since its frame 0 height (plus 3) is
        // the first argument. The panel right edge height (plus 4) is the third.
        MapData.computeLayout(headerSprites[0].height + 3, imageSprites[0].height, panelRightSprite.height + 4);
        ScreenRenderer.decodeFlag(null);
    }

    /**
     * Loads the field, shared image, dialog and header frame sets. The resourcesLoaded flag limits
     * this to one pass, and each null check keeps a set that another loader has already filled.
     */
    public void loadResourcesOnce() {
        System.gc();
        if (!resourcesLoaded) {
            collectGarbage();
            if (fieldSpritesC == null) fieldSpritesC = ScreenRenderer.loadFrameSet(6152);
            if (fieldSpritesA == null) fieldSpritesA = ScreenRenderer.loadFrameSet(6151);
            // fieldSpritesB is not loaded on its own; it is the same array as fieldSpritesA.
            if (fieldSpritesB == null) fieldSpritesB = fieldSpritesA;
            if (sharedImageA == null) sharedImageA = ScreenRenderer.loadFrameSet(6149);
            // Uses the same frames as sharedImageA, read again with the bytes of 6166, which gives
            // a second set instead of a copy.
            if (sharedImageB == null) sharedImageB = ScreenRenderer.loadFrames(6149, ScreenRenderer.readBytes(6166));
            if (dialogSprites == null) dialogSprites = ScreenRenderer.loadFrameSet(7169);
            if (headerSprites == null) headerSprites = ScreenRenderer.loadFrameSet(7168);
            ScreenRenderer.decodeFlag(null);
            resourcesLoaded = true;
        }
    }

    /**
     * Runs once loading is done, after enterLoadingScreen. Fonts: 6149 normal, 6149 with palette
     * 6166 highlighted, with 6167 disabled, 6150 titles, 6151 menu, 6152 menu focus. Icons: 6148
     * inactive, 6148 with 6166 active. 1032 and 1033 hold one map icon per terrain kind.
     */
    public void loadMenuResources() {
        // Collects garbage first so that space from dropped sprites can be reclaimed before the
        // sets below are allocated.
        System.gc();
        // Has to come first because fontMenu, the normal and highlight fonts and the banner fields
        // below read the sets this call fills.
        loadResourcesOnce();
        if (iconSprites == null) iconSprites = ScreenRenderer.loadFrameSet(6150);
        if (iconSpritesA == null) iconSpritesA = ScreenRenderer.loadFrameSet(6148);
        if (iconSpritesB == null) iconSpritesB = ScreenRenderer.loadFrames(6148, ScreenRenderer.readBytes(6166));
        if (battleSpritesA == null) battleSpritesA = ScreenRenderer.loadFrames(6149, ScreenRenderer.readBytes(6167));
        if (cursorSprites == null) cursorSprites = ScreenRenderer.loadFrameSet(6153);
        if (tileIconsLarge == null) tileIconsLarge = ScreenRenderer.loadFrameSet(1032);
        if (tileIconsSmall == null) tileIconsSmall = ScreenRenderer.loadFrameSet(1033);
        // fontMenu is only set here when no other code has set it yet.
        if (fontMenu == null) fontMenu = fieldSpritesA;

        // All six font names get the same array, so changing normalFont also changes popupFont and
        // the others.
        normalFont = defaultFont = fontText = fontList = popupFont = fontNormal = sharedImageA;
        highlightFont = fontTextFocus = popupHighlightFont = fontHighlight = sharedImageB;
        // The disabled font is the 6149 set read with the bytes of 6167, the set
        // loadBattleResources keeps in battleSpritesA.
        disabledFont = battleSpritesA;
        fontTitle = titleFont = headerFont = popupTitleFont = iconSprites;
        fontMenuFocus = fieldSpritesC;
        menuFont = fontMenu;
        menuFontHighlight = fontMenuFocus;
        inactiveIcons = iconSpritesA;
        activeIcons = iconSpritesB;
        bannerBackgrounds = headerSprites;
        bannerLines = dialogSprites;

        // Frames of imageSprites (1031) that nothing else takes
        softKeyBg = buttonSpriteC;
        // softKeyBg and softKeyBgPressed come from buttonSpriteC and buttonSpriteE, which only
        // enterLoadingScreen sets, so that method has to run before this one.
        softKeyBgPressed = buttonSpriteE;
        // the page painters add the soft key's overlap of the list to the content height
        buttonSpriteF = softKeyBg;
        // Reads imageSprites directly, which throws a NullPointerException if enterLoadingScreen
        // has not loaded group 1031.
        softKeyBar = imageSprites[104];
        sideButton = labelSpriteA;
        sideButtonPressed = labelSpriteB;
        sideButtonVertical = imageSprites[41];
        sideButtonVerticalPressed = imageSprites[42];
        choiceButton = imageSprites[43];
        backgroundTile = panelFillSprite;
        panelPattern = labelSpriteD;
        ScreenRenderer.decodeFlag(null);
    }

    /**
     * Collects garbage, unless GameCanvas.checkHash17() is true, in which case it returns at once.
     * It sets no field.
     */
    public void unloadResources() {
        Object mgr = null;
        if (GameCanvas.checkHash17()) return;
        System.gc();
    }

    /**
     * Loads the sets used in battle: the banner set, the 6149 font read with palettes 6166, 6167
     * and 6169, and the field sets. The battleResourcesLoaded flag limits this to one pass.
     */
    public void loadBattleResources() {
        System.gc();
        // The check also keeps this method from calling unloadResources a second time once the
        // battle sets have been loaded.
        if (!battleResourcesLoaded) {
            if (dialogSprites != null) unloadResources();
            if (battleSpritesA == null) battleSpritesA = ScreenRenderer.loadFrames(6149, ScreenRenderer.readBytes(6167));
            if (bannerSprites == null) bannerSprites = ScreenRenderer.loadFrameSet(6147);
            if (sharedImageA == null) sharedImageA = ScreenRenderer.loadFrameSet(6149);
            if (sharedImageB == null) sharedImageB = ScreenRenderer.loadFrames(6149, ScreenRenderer.readBytes(6166));
            if (battleSpritesB == null) battleSpritesB = ScreenRenderer.loadFrames(6149, ScreenRenderer.readBytes(6169));
            // fontSprites is the 6149 set read with the bytes of 6169, which is a different set
            // from the palette 6166 highlight font.
            fontSprites = battleSpritesB;
            if (fieldSpritesA == null) fieldSpritesA = ScreenRenderer.loadFrameSet(6151);
            if (fieldSpritesB == null) fieldSpritesB = fieldSpritesA;
            if (fieldSpritesC == null) fieldSpritesC = ScreenRenderer.loadFrameSet(6152);
            ScreenRenderer.decodeFlag(null);
            battleResourcesLoaded = true;
        }
    }

    /**
     * Only runs the garbage collector. loadResourcesOnce calls it before its loads.
     */
    public void collectGarbage() {
        System.gc();
    }

    /**
     * Loads the cursor set if needed and picks landscape and portrait backgrounds from turnState
     * and swipeDir, then stores transformed copies in game.layout.
     */
    public void selectCursorImages(byte turnState, byte swipeDir) {
        System.gc();
        if (cursorImages == null) cursorImages = ScreenRenderer.loadFrameSet(6153);
        // swipeDir 2 picks the 27648 and 28672 pair whatever turnState is.
        if (swipeDir == 2) {
            game.layout.landscapeBackground = ScreenRenderer.loadFrameSet(27648)[0];
            game.layout.portraitBackground = ScreenRenderer.loadFrameSet(28672)[0];
        } else {
            // For turnState 1, 2 and 3, swipeDir 0 picks the resource one above the id used for
            // any other swipeDir. For example, turnState 1 with swipeDir 0 gives 22529 and 25601;
            // with swipeDir 1 it gives 22528 and 25600.
            switch (turnState) {
                case 1:
                    if (swipeDir == 0) {
                        game.layout.landscapeBackground = ScreenRenderer.loadFrameSet(22529)[0];
                        game.layout.portraitBackground = ScreenRenderer.loadFrameSet(25601)[0];
                    } else {
                        game.layout.landscapeBackground = ScreenRenderer.loadFrameSet(22528)[0];
                        game.layout.portraitBackground = ScreenRenderer.loadFrameSet(25600)[0];
                    }
                    break;
                case 2:
                    if (swipeDir == 0) {
                        game.layout.landscapeBackground = ScreenRenderer.loadFrameSet(23553)[0];
                        game.layout.portraitBackground = ScreenRenderer.loadFrameSet(26625)[0];
                    } else {
                        game.layout.landscapeBackground = ScreenRenderer.loadFrameSet(23552)[0];
                        game.layout.portraitBackground = ScreenRenderer.loadFrameSet(26624)[0];
                    }
                    break;
                case 3:
                    if (swipeDir == 0) {
                        game.layout.landscapeBackground = ScreenRenderer.loadFrameSet(21505)[0];
                        game.layout.portraitBackground = ScreenRenderer.loadFrameSet(24577)[0];
                    } else {
                        game.layout.landscapeBackground = ScreenRenderer.loadFrameSet(21504)[0];
                        game.layout.portraitBackground = ScreenRenderer.loadFrameSet(24576)[0];
                    }
                    break;
            }
        }
        // The transform reads whatever background game.layout already holds. A turnState outside 1
        // to 3 with swipeDir other than 2 loads nothing new, so the earlier backgrounds are used,
        // or null after releaseCursorImages.
        game.layout.landscapeBackground = game.layout.landscapeBackground.createTransformed(255);
        game.layout.portraitBackground = game.layout.portraitBackground.createTransformed(255);
        ScreenRenderer.decodeFlag(null);
    }

    /**
     * Clears the references that selectCursorImages and the header set, and resets pageY to 0,
     * before running the garbage collector so the collector can reclaim the released images.
     */
    public void releaseCursorImages() {
        game.layout.landscapeBackground = null;
        game.layout.portraitBackground = null;
        cursorImages = null;
        game.gameState.pageY = 0;
        game.layout.headerTitle = null;
        System.gc();
    }

    /**
     * Loads group 1034 with the bytes of resource 1045 + slot into terrainSets[slot]. For example,
     * slot 3 reads 1048. Any slot outside 0 to 7 matches no case and loads nothing.
     */
    public void loadTerrainSet(int slot) {
        System.gc();
        switch (slot) {
            case 0: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1045)); break;
            case 1: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1046)); break;
            case 2: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1047)); break;
            case 3: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1048)); break;
            case 4: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1049)); break;
            case 5: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1050)); break;
            case 6: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1051)); break;
            case 7: terrainSets[slot] = ScreenRenderer.loadFrames(1034, ScreenRenderer.readBytes(1052)); break;
        }
    }

    /**
     * Loads the frame set for one group and tile type, then replaces a fixed range of its frames
     * with transformed copies. A groupId other than 1, 2 or 3 loads nothing. The set has to
     * contain every frame index named in that group's loops.
     */
    public void loadTileSet(int groupId, int type) {
        System.gc();
        if (groupId == 1) {
            tileSetsC[type] = ScreenRenderer.loadFrames(4097, tileDataBytes(groupId, type));
            // In group 1, frames 0 to 8 use transform 120 and frames 12 to 14 use 190, while
            // frames 9 to 11 stay as loaded.
            for (int dir = 0; dir <= 8; dir++) tileSetsC[type][dir] = tileSetsC[type][dir].createTransformed(120);
            for (int dir = 12; dir <= 14; dir++) tileSetsC[type][dir] = tileSetsC[type][dir].createTransformed(190);
        } else if (groupId == 2) {
            tileSetsB[type] = ScreenRenderer.loadFrames(5121, tileDataBytes(groupId, type));
            // In group 2, frames 0 to 10 use transform 120.
            for (int dir = 0; dir <= 10; dir++) tileSetsB[type][dir] = tileSetsB[type][dir].createTransformed(120);
        } else if (groupId == 3) {
            tileSetsA[type] = ScreenRenderer.loadFrames(3073, tileDataBytes(groupId, type));
            // In group 3, all frames from 0 to 91, 92 in all, use transform 120, so the loaded set
            // needs at least 92 frames.
            for (int dir = 0; dir <= 91; dir++) tileSetsA[type][dir] = tileSetsA[type][dir].createTransformed(120);
        }
        ScreenRenderer.decodeFlag(null);
    }

    /**
     * Maps a group and tile type to a data resource. Group 1 uses 4099 + type, group 2 uses 5123 +
     * type and group 3 uses 3075 + type. For example, group 2 type 5 reads 5128.
     */
    public byte[] tileDataBytes(int groupId, int type) {
        System.gc();
        byte[] data = null;
        if (groupId == 1) {
            switch (type) {
                case 0: data = ScreenRenderer.readBytes(4099); break;
                case 1: data = ScreenRenderer.readBytes(4100); break;
                case 2: data = ScreenRenderer.readBytes(4101); break;
                case 3: data = ScreenRenderer.readBytes(4102); break;
                case 4: data = ScreenRenderer.readBytes(4103); break;
                case 5: data = ScreenRenderer.readBytes(4104); break;
                case 6: data = ScreenRenderer.readBytes(4105); break;
                case 7: data = ScreenRenderer.readBytes(4106); break;
            }
        } else if (groupId == 2) {
            switch (type) {
                case 0: data = ScreenRenderer.readBytes(5123); break;
                case 1: data = ScreenRenderer.readBytes(5124); break;
                case 2: data = ScreenRenderer.readBytes(5125); break;
                case 3: data = ScreenRenderer.readBytes(5126); break;
                case 4: data = ScreenRenderer.readBytes(5127); break;
                case 5: data = ScreenRenderer.readBytes(5128); break;
                case 6: data = ScreenRenderer.readBytes(5129); break;
                case 7: data = ScreenRenderer.readBytes(5130); break;
            }
        } else if (groupId == 3) {
            switch (type) {
                case 0: data = ScreenRenderer.readBytes(3075); break;
                case 1: data = ScreenRenderer.readBytes(3076); break;
                case 2: data = ScreenRenderer.readBytes(3077); break;
                case 3: data = ScreenRenderer.readBytes(3078); break;
                case 4: data = ScreenRenderer.readBytes(3079); break;
                case 5: data = ScreenRenderer.readBytes(3080); break;
                case 6: data = ScreenRenderer.readBytes(3081); break;
                case 7: data = ScreenRenderer.readBytes(3082); break;
            }
        }

        // A type outside 0 to 7, or a group other than 1 to 3, returns null.
        return data;
    }

    // Returns imageSprites[x] transformed, creating and caching it on first use
    public Sprite getCachedSprite(int x, int transform) {
        // The key depends on x alone. A later call with the same x but another transform returns
        // the sprite made with the first transform.
        game.spriteCacheKey = new Integer(x);
        Sprite spr;
        // spriteCache stores pairs, each sprite followed by its key. contains compares with
        // Integer.equals, so a fresh Integer with the same value still matches.
        if (!spriteCache.contains(game.spriteCacheKey)) {
            spr = imageSprites[x].createTransformed(transform);
            spriteCache.addElement(spr);
            spriteCache.addElement(game.spriteCacheKey);
        } else {
            // For example, the first call with x = 5 appends the sprite at index 0 and the key at
            // index 1. A second call finds the key at index 1 and returns element 0.
            spr = (Sprite) spriteCache.elementAt(spriteCache.indexOf(game.spriteCacheKey) - 1);
        }

        return spr;
    }

    /**
     * Loads the HUD, bar, frame and shared sets that are still missing, then points the map,
     * terrain and button names at them.
     */
    public void loadWidgetResources() {
        System.gc();
        if (baseSprites == null) baseSprites = ScreenRenderer.loadFrameSet(1028);
        if (hudSprites == null) {
            // The transforms only run when hudSprites is first loaded, so frames 2 and 0 are never
            // transformed twice.
            hudSprites = ScreenRenderer.loadFrameSet(1027);
            hudSprites[2] = hudSprites[2].createTransformed(120);
            // Has to come before the next line. hudSpriteSingle is made from this already
            // transformed frame 0, so it has transform 160 and then 120.
            hudSprites[0] = hudSprites[0].createTransformed(160);
            if (hudSpriteSingle == null) hudSpriteSingle = hudSprites[0].createTransformed(120);
            hudIcon = hudSpriteSingle;
        }
        if (barSpritesA == null) barSpritesA = ScreenRenderer.loadFrameSet(1030);
        if (barSpritesB == null) barSpritesB = ScreenRenderer.loadFrames(1030, ScreenRenderer.readBytes(1044));
        if (frameSpritesA == null) frameSpritesA = ScreenRenderer.loadFrameSet(6144);
        if (frameSpritesB == null) frameSpritesB = ScreenRenderer.loadFrameSet(6146);
        if (frameSpritesC == null) frameSpritesC = ScreenRenderer.loadFrames(6145, ScreenRenderer.readBytes(6165));
        if (frameSpritesD == null) frameSpritesD = ScreenRenderer.loadFrames(6145, ScreenRenderer.readBytes(6164));
        // Loads sharedImageA only if no other loader has already done so, then shares that one
        // array.
        if (sharedSpritesA == null) { if (sharedImageA == null) sharedImageA = ScreenRenderer.loadFrameSet(6149); sharedSpritesA = sharedImageA; }
        if (sharedSpritesB == null) { if (sharedImageB == null) sharedImageB = ScreenRenderer.loadFrames(6149, ScreenRenderer.readBytes(6166)); sharedSpritesB = sharedImageB; }
        // Groups 1024 and 1026 draw with 1031
        mapSprites = imageSprites;
        terrainSprites = barSpritesA;
        terrainSprites2 = barSpritesB;
        buttonSprites = sharedSpritesA;
        buttonSpritesHi = sharedSpritesB;
    }

    // Registers one stage of entries per call and returns the next stage
    public byte advanceMenuStage(byte y) {
        Object mgr = null;
        // Returns stage 0 when GameCanvas.checkHash17() is true, and registers nothing.
        if (GameCanvas.checkHash17()) return 0;
        System.gc();
        // Each stage registers between one and five entries on menuList. Stages 0 to 2 pass -1 as
        // the third argument and stages 3 to 7 pass 1. A stage outside 0 to 7 registers nothing
        // but is still advanced.
        switch (y) {
            case 0:
                menuList.setBounds(MapData.sound14336, 14336, -1, 0);
                break;
            case 1:
                menuList.setBounds(MapData.sound10241, 10241, -1, 0);
                break;
            case 2:
                menuList.setBounds(MapData.sound33792, 33792, -1, 0);
                menuList.setBounds(MapData.sound32768, 32768, -1, 0);
                menuList.setBounds(MapData.sound34816, 34816, -1, 0);
                break;
            case 3:
                menuList.setBounds(MapData.sound18438, 18438, 1, 0);
                menuList.setBounds(MapData.sound18450, 18450, 1, 0);
                menuList.setBounds(MapData.sound18437, 18437, 1, 0);
                break;
            case 4:
                menuList.setBounds(MapData.sound18434, 18434, 1, 0);
                menuList.setBounds(MapData.sound18443, 18443, 1, 0);
                menuList.setBounds(MapData.sound18446, 18446, 1, 0);
                menuList.setBounds(MapData.sound18439, 18439, 1, 0);
                break;
            case 5:
                menuList.setBounds(MapData.sound18432, 18432, 1, 0);
                menuList.setBounds(MapData.sound18448, 18448, 1, 0);
                menuList.setBounds(MapData.sound18436, 18436, 1, 0);
                menuList.setBounds(MapData.sound18442, 18442, 1, 0);
                break;
            case 6:
                menuList.setBounds(MapData.sound18440, 18440, 1, 0);
                menuList.setBounds(MapData.sound18449, 18449, 1, 0);
                menuList.setBounds(MapData.sound18451, 18451, 1, 0);
                menuList.setBounds(MapData.sound18444, 18444, 1, 0);
                break;
            case 7:
                menuList.setBounds(MapData.sound18447, 18447, 1, 0);
                menuList.setBounds(MapData.sound18433, 18433, 1, 0);
                menuList.setBounds(MapData.sound18441, 18441, 1, 0);
                menuList.setBounds(MapData.sound18445, 18445, 1, 0);
                menuList.setBounds(MapData.sound18435, 18435, 1, 0);
                break;
        }

        // y is a byte, so adding one to 127 wraps it to -128.
        y += 1;
        // Once the new stage passes MapData.lastSoundStage, setMenuState(2) runs. For example,
        // calling with 7 returns 8, and if lastSoundStage is 7 the state is set to 2.
        if (y > MapData.lastSoundStage) {
            setMenuState(2);
            ScreenRenderer.decodeFlag(null);
        }
        return y;
    }

    /**
     * Moves the list to entry x, but only when x is not negative, the menu is enabled and
     * menuList.hasState(x) is false. It clears the list state before moving.
     */
    public void selectIndex(int x) {
        if (x >= 0 && menuEnabled && !menuList.hasState(x)) {
            menuList.setState(0);
            menuList.setPosition(0, x);
        }
    }

    /**
     * Unlike selectIndex, this does not check hasState and does not clear the list state. It moves
     * the list to x, drops side effects that belong to other entries and records x as
     * game.pendingItem.
     */
    public void setSelection(int x) {
        if (x >= 0 && menuEnabled) {
            menuList.setPosition(0, x);

            // The fade stays active only when x is the sound14336 entry.
            if (x != MapData.sound14336)
                game.gameState.fadeActive = false;
            // The battle view highlight stays only for the sound10241 entry, and it is checked
            // only when a battle view exists.
            if (x != MapData.sound10241 && game.battleView != null)
                game.battleView.highlighted = false;

            // Stores x only after the checks above, so a negative x or a disabled menu leaves
            // pendingItem as it was.
            game.pendingItem = x;
        }
    }

    /**
     * Does nothing while the menu is disabled. Otherwise it sets the list state to 0, drops the
     * battle view highlight and sets pendingItem to -1.
     */
    public void clearSelection() {
        if (menuEnabled) {
            menuList.setState(0);
            if (game.battleView != null)
                game.battleView.highlighted = false;
            game.pendingItem = -1;
        }
    }

    /**
     * Works whether or not the menu is enabled, which lets toggleEnabled call it after disabling.
     * It sets the list state to -1 instead of the 0 that clearSelection uses.
     */
    public void resetSelection() {
        menuList.setState(-1);
        game.gameState.fadeActive = false;
        if (game.battleView != null)
            game.battleView.highlighted = false;
        game.pendingItem = -1;
    }

    /**
     * Does nothing while the menu is disabled.
     */
    public void setMenuState(int x) {
        if (menuEnabled) {
            // Leaving state 1 first sets the list state back to 0.
            if (menuState == 1) {
                menuList.setState(0);
            }
            // The list is enabled for any nonzero state and disabled for 0.
            menuList.setEnabled(x != 0);
            menuState = x;
        }
    }

    /**
     * Loads and enables layer groups 3072, 4096, 5120, 1024 and 1026. Slots can only be bound to
     * these groups once they are loaded.
     */
    public void registerMenuLayers() {
        System.gc();

        ((MainCanvas) game).loadLayerGroup(3072);
        ((MainCanvas) game).enableLayerGroup(3072, true);
        ((MainCanvas) game).loadLayerGroup(4096);
        ((MainCanvas) game).enableLayerGroup(4096, true);
        ((MainCanvas) game).loadLayerGroup(5120);
        ((MainCanvas) game).enableLayerGroup(5120, true);
        ((MainCanvas) game).loadLayerGroup(1024);
        ((MainCanvas) game).enableLayerGroup(1024, true);
        ((MainCanvas) game).loadLayerGroup(1026);
        ((MainCanvas) game).enableLayerGroup(1026, true);
    }

    public void assignLayers() {
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 8);
        // Each line stores the slot that the previous bindSlot call bound, adds one, then binds
        // the next slot. So cursorSlotA and cursorSlotB are both group 1025 entry 8 slots, and
        // iconSlotC is the entry 5 slot.
        cursorSlotA = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 8);
        cursorSlotB = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 5);
        iconSlotC = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 4);
        iconSlotD = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 3);
        iconSlotA = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 2);
        iconSlotB = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 40);
        panelSlotA = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 25);
        panelSlotB = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 15);
        panelSlotC = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 9);
        panelSlotD = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 19);
        panelSlotE = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 14);
        panelSlotG = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 10);
        panelSlotF = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 22);
        panelSlotH = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 36);
        panelSlotI = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 31);
        panelSlotJ = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 32);
        panelSlotK = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 34);
        panelSlotL = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 23);
        panelSlotU = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 35);
        panelSlotX = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 37);
        panelSlotV = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 30);
        panelSlotW = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 33);
        panelSlotY = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 26);
        panelSlotZ = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 27);
        panelSlotAa = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 38);
        panelSlotAb = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 29);
        panelSlotAc = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 28);
        panelSlotAd = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 16);
        panelSlotAe = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 54);
        panelSlotAf = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 55);
        panelSlotAg = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 56);
        panelSlotAh = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 57);
        panelSlotAi = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 24);
        panelSlotM = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 13);
        panelSlotN = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 17);
        panelSlotO = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 11);
        panelSlotP = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 12);
        panelSlotQ = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 18);
        panelSlotR = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 59);
        panelSlotS = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 58);
        panelSlotT = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 52);
        panelSlotAj = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 51);
        panelSlotAk = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 3);
        panelSlotAl = slotCounter; slotCounter++; ((MainCanvas) game).bindSlot(slotCounter, 1025, 53);
        // The last group 1025 binding, entry 53, belongs to panelSlotAm. No bindSlot call follows
        // it, so the next free slot is still open for assignExtraLayers.
        panelSlotAm = slotCounter; slotCounter++;

        // Has to follow the panel slots, because it carries on from the same counter. It also
        // fills the game.stat sizes.
        assignExtraLayers();
        ((MainCanvas) game).getFrameBounds(imageSprites, panelSlotB, 0, 0, 0, game.layoutBounds);
    }

    /**
     * Binds the stat slots, then reads frame sizes from them. It returns before either step when
     * GameCanvas.checkHash17() is true, and the stat slots and sizes then keep their earlier
     * values.
     */
    public void assignExtraLayers() {
        Object mgr = null;
        if (GameCanvas.checkHash17()) return;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 45);
        statSlotA = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 43);
        statSlotB = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 49);
        statSlotC = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 47);
        statSlotD = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 41);
        statSlotE = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 42);
        statSlotF = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 50);
        statSlotG = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 4096, 0);
        statSlotI = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 5120, 0);
        statSlotJ = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 3072, 0);
        statSlotH = slotCounter; slotCounter++;

        // bounds[2] is the frame width, bounds[3] its height
        int[] bounds = new int[4];
        ((MainCanvas) game).getFrameBounds(imageSprites, statSlotE, 0, 0, 0, bounds);
        // The sizes come from the slots just bound, so statSlotE, the entry 41 slot, gives both
        // the icon width and the icon height.
        game.statIconWidth = bounds[2];
        game.statIconHeight = bounds[3];
        ((MainCanvas) game).getFrameBounds(imageSprites, statSlotA, 0, 0, 0, bounds);
        game.statLabelWidth = bounds[2];
        ((MainCanvas) game).getFrameBounds(imageSprites, statSlotC, 0, 0, 0, bounds);
        game.statValueWidth = bounds[2];
        ((MainCanvas) game).getFrameBounds(imageSprites, statSlotD, 0, 0, 0, bounds);
        game.statBarWidth = bounds[2];
        ((MainCanvas) game).getFrameBounds(imageSprites, statSlotG, 0, 0, 0, bounds);
        game.statRowHeight = bounds[3];
    }

    /**
     * Resets the layers, binds every slot in a fixed order and then names them. slotCounter is not
     * reset here, so the numbers carry on from wherever the counter stands.
     */
    public void assignAllLayers() {
        int m;

        // Passes 410 to resetLayers before any binding.
        m = 410;
        ((MainCanvas) game).resetLayers(m);
        // Binds the cursor, icon, panel and stat slots that the fields below and assignNamedSlots
        // read.
        assignLayers();
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 8);
        // These two bindings give cursorSlotA and cursorSlotB new group 1025 entry 8 slots, in
        // place of the ones assignLayers gave them. The earlier slots stay bound.
        cursorSlotA = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 8);
        cursorSlotB = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1025, 39);
        unitSlotM = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1024, 9);
        terrainSlotA = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 10);
        terrainSlotB = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 11);
        terrainSlotC = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 3);
        unitSlotA = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 6);
        unitSlotB = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 7);
        unitSlotC = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 8);
        unitSlotD = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 19);
        unitSlotE = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 18);
        unitSlotF = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 2);
        unitSlotG = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 16);
        unitSlotH = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 12);
        unitSlotI = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 13);
        unitSlotJ = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 14);
        unitSlotK = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 17);
        unitSlotL = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 1024, 15);
        // The binding before this line, group 1024 entry 15, is the map slot. unitSlotL gets entry
        // 17, the binding before that.
        mapSlot = slotCounter; slotCounter++;

        // Has to follow the group 1024 slots, because it carries on from the same counter and
        // fills MapData.rowTable and rowSizes.
        assignMapLayers();

        // Gives each unit type its own slot, in the order of MapData.unitTypes, and stores the
        // slot number in the type's points field.
        for (int i = 0; i < MapData.unitTypes.length; i++) {
            UnitType mt = MapData.unitTypes[i];
            // A category other than 1, 2 or 3 maps to group 0.
            int lc = layerTypeFor(mt.category);
            // The entry comes from MapData.lookupValue with the type id and the byte 0.
            int frame = MapData.lookupValue(mt.typeId, (byte) 0);
            ((MainCanvas) game).bindSlot(slotCounter, lc, frame); mt.points = slotCounter; slotCounter++;
        }
        // Has to come last, because it copies slot numbers that the calls above have just
        // assigned.
        assignNamedSlots();
    }

    /**
     * The static slots are group 1024 slots; captureAnim and releaseAnim are the ones MapScreen
     * rebinds to entries 6 and 7. The others are group 1025 slots, drawn with imageSprites; the
     * rank frames are the stat slots of groups 4096, 5120 and 3072, and resourceId is the slot of
     * entry 53.
     */
    void assignNamedSlots() {
        // Only copies numbers, so every field it reads has to be set before it runs, as
        // assignAllLayers does.
        captureAnim = unitSlotB; releaseAnim = unitSlotC;
        arrowAnim = unitSlotA; arrowAltAnim = unitSlotD; flagAnim = unitSlotE; focusAnim = unitSlotF;
        markerAnim = unitSlotG; neutralAnim = unitSlotH; waypointAnim = unitSlotI; attackerLayer = unitSlotJ;
        defenderLayer = unitSlotK; bindColor = unitSlotL; blessColor = terrainSlotA; silenceColor = terrainSlotB;
        statusFrame = terrainSlotC;

        footerFrame = cursorSlotA; cursorAnim = cursorSlotB;
        attackCursorAnim = iconSlotA; targetCursorAnim = iconSlotB; selectionAnim = iconSlotC; alertAnim = iconSlotD;
        endAnim = unitSlotM; resourceId = panelSlotAm;
        firstRankFrame = statSlotI; secondRankFrame = statSlotJ; thirdRankFrame = statSlotH;
        badgeFrame = statSlotA; lockIconFrame = statSlotB; rankedIconFrame = statSlotC; coinFrame = statSlotD;
        endTurnFrame = statSlotE; unitAlertFrame = statSlotF; unitMarkFrame = statSlotG;
        selectFrame = panelSlotB; unitFrame = panelSlotH;
        iconBack = panelSlotA; iconCancel = panelSlotC; iconConfirm = panelSlotD; iconEndTurn = panelSlotE;
        iconEndTurnBonus = panelSlotF; iconMenu = panelSlotG; iconNextUnit = panelSlotI; iconNextUnitActive = panelSlotJ;
        iconOptions = panelSlotK; iconSkip = panelSlotL; iconSurrender = panelSlotM;
        upArrowFrame = panelSlotN; downArrowFrame = panelSlotO; upArrowPressedFrame = panelSlotP;
        downArrowPressedFrame = panelSlotQ; leftArrowFrame = panelSlotR; rightArrowFrame = panelSlotS;
        ARROW_PRESSED = panelSlotT; CHOICE_BACKGROUND = panelSlotU; CHOICE_BACKGROUND_WIDE = panelSlotV;
        STATENS_ART1 = panelSlotW; STATENS_ART2 = panelSlotX; STATENS_ART3 = panelSlotY;
        WORLD_ART0 = panelSlotZ; WORLD_ART1 = panelSlotAa; WORLD_ART2 = panelSlotAb; WORLD_ART3 = panelSlotAc;
    }

    /**
     * Fills MapData.rowTable[g] and rowSizes[g] for g = 1 to 3, one new slot per entry.
     */
    public void assignMapLayers() {
        ((MainCanvas) game).bindSlot(slotCounter, 4096, 25);
        // Group 1 takes entries 25 to 27 of group 4096 for row slots 0 to 2.
        MapData.rowTable[1][0] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 4096, 26);
        MapData.rowTable[1][1] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 4096, 27);
        MapData.rowTable[1][2] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1024, 4);
        MapData.rowTable[1][3] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 1024, 5);
        // Row slots 3 and 5 of group 1 come from group 1024 entries 4 and 5. This method leaves
        // rowTable[1][4] unset.
        MapData.rowTable[1][5] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 4096, 28);
        // Each rowSizes slot is bound to the entry between the row runs of its group: 4096 entry
        // 28 here, 5120 entry 33 and 3072 entry 30 below.
        MapData.rowSizes[1] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 5120, 30);
        MapData.rowTable[2][0] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 5120, 31);
        MapData.rowTable[2][1] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 5120, 32);
        MapData.rowTable[2][2] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 5120, 34);
        MapData.rowTable[2][3] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 5120, 35);
        MapData.rowTable[2][4] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 5120, 36);
        MapData.rowTable[2][5] = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 5120, 33);
        // Group 2 has rows 0 to 2 on entries 30 to 32 and rows 3 to 5 on entries 34 to 36, so
        // entry 33 between them goes to rowSizes[2].
        MapData.rowSizes[2] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 3072, 27);
        MapData.rowTable[3][0] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 3072, 28);
        MapData.rowTable[3][1] = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 3072, 29);
        MapData.rowTable[3][2] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 3072, 31);
        MapData.rowTable[3][3] = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 3072, 32);
        MapData.rowTable[3][4] = slotCounter; slotCounter++;
        ((MainCanvas) game).bindSlot(slotCounter, 3072, 33);
        MapData.rowTable[3][5] = slotCounter; slotCounter++;

        ((MainCanvas) game).bindSlot(slotCounter, 3072, 30);
        MapData.rowSizes[3] = slotCounter; slotCounter++;
    }

    // Reuses a released slot set when one is available, otherwise allocates new slots
    public void assignCommandLayers(Unit rlm) {
        // Gives the unit an int[5] slot set, bound to entries of MapData.neighborTable for its
        // type. It then calls updateFrame so the unit uses the set.
        int i = layerStack.size();
        // The type index picks the neighborTable row. The category picks the layer group through
        // layerTypeFor.
        final byte type = UnitType.indexOf(rlm.type.typeId);
        int layerType = layerTypeFor(rlm.type.category);
        int[] stack = null;
        if (i > 0) {
            // Reuses the set on top of the stack, the one pushed last, and removes it so no other
            // unit gets it.
            stack = (int[]) layerStack.lastElement();
            rlm.frames = stack;
            layerStack.removeElementAt(i - 1);

            // On reuse the slot numbers stay the same and only their bindings change: entry 0 and
            // entry 2 always, entry 3 only for flying types, entry 4 only when upkeep is above 0.
            int pid = MapData.neighborTable[type][0];
            ((MainCanvas) game).bindSlot(stack[0], layerType, pid);

            pid = MapData.neighborTable[type][2];
            ((MainCanvas) game).bindSlot(stack[2], layerType, pid);

            if (rlm.type.flying) {
                pid = MapData.neighborTable[type][3];
                ((MainCanvas) game).bindSlot(stack[3], layerType, pid);
            }
            if (rlm.type.upkeep > 0) {
                pid = MapData.neighborTable[type][4];
                ((MainCanvas) game).bindSlot(stack[4], layerType, pid);
            }
        } else {
            int pid = MapData.neighborTable[type][0];
            ((MainCanvas) game).bindSlot(slotCounter, layerType, pid);
            // New sets start as int[5]. Index 1 is never assigned here and keeps the default 0.
            stack = new int[5];
            stack[0] = slotCounter; slotCounter++;
            pid = MapData.neighborTable[type][2];
            ((MainCanvas) game).bindSlot(slotCounter, layerType, pid);

            stack[2] = slotCounter; slotCounter++;

            if (rlm.type.flying) {
                pid = MapData.neighborTable[type][3];
                ((MainCanvas) game).bindSlot(slotCounter, layerType, pid);
            }
            // Index 3 gets a slot number even when the type is not flying and nothing was bound.
            // Every new set therefore has room for entry 3, and a later flying unit that reuses it
            // can bind there.
            stack[3] = slotCounter; slotCounter++;
            if (rlm.type.upkeep > 0) {
                pid = MapData.neighborTable[type][4];
                ((MainCanvas) game).bindSlot(slotCounter, layerType, pid);
            }

            // Index 4 is kept the same way whatever the upkeep, so each new set uses four slot
            // numbers.
            stack[4] = slotCounter; slotCounter++;
            rlm.frames = stack;
        }

        // Runs on both paths, after rlm.frames has been set to the new or reused set.
        rlm.updateFrame();
    }

    /**
     * Maps a unit category to its layer group: 1 gives 4096, 2 gives 5120 and 3 gives 3072.
     */
    public int layerTypeFor(int category) {
        switch (category) {
            case 1:
                return 4096;
            case 2:
                return 5120;
            case 3:
                return 3072;
        }
        // Any other category gives 0.
        return 0;
    }

    /**
     * Opens the text table for game.textSet, makes game.texts refer to the same table and loads
     * it.
     */
    public void loadFont() {
        System.gc();
        // Text set 1 opens 17408 and set 2 opens 35840. Set 0 and any other value open 16384.
        switch (game.textSet) {
            case 0:
                game.textTable = ScreenRenderer.openResource(16384);
                break;
            case 1:
                game.textTable = ScreenRenderer.openResource(17408);
                break;
            case 2:
                game.textTable = ScreenRenderer.openResource(35840);
                break;
            default:
                game.textTable = ScreenRenderer.openResource(16384);
                break;
        }

        // game.texts and game.textTable are the same object, so the load below fills both.
        game.texts = game.textTable;

        // The strings are available only after load, so callers of getString have to wait for this
        // call.
        game.textTable.load();
    }

    /**
     * Returns the text for 0 and for the four amounts 10000, 20000, 40000 and 60000, and null for
     * any other value.
     */
    public String getSpecialText(int x) {
        String text = null;
        switch (x) {
            case 0:
                text = game.textTable.getString(158);
                break;
            // Each amount shows its thousands as a number before string 395. For example, 20000
            // gives "20 " followed by that string.
            case 10000:
                text = "10 " + game.textTable.getString(395);
                break;
            case 20000:
                text = "20 " + game.textTable.getString(395);
                break;
            case 40000:
                text = "40 " + game.textTable.getString(395);
                break;
            case 60000:
                text = "60 " + game.textTable.getString(395);
                break;
        }

        return text;
    }

    /**
     * Turning the menu off clears the selection through resetSelection. Turning it on changes
     * nothing else. Returns the new state.
     */
    public boolean toggleEnabled() {
        menuEnabled = !menuEnabled;
        if (!menuEnabled)
            resetSelection();

        return menuEnabled;
    }

    /**
     * Builds two ten-entry sets from the frames of 1033 and 1032, in a fixed order. The
     * digitsLoaded flag limits this to one pass.
     */
    public void loadDigitSprites() {
        System.gc();
        if (!digitsLoaded) {
            if (sideSpritesA == null) {
                // Entry i takes source frame 2 for i = 5, frame 0 for i = 2, frame 3 for i = 1 and
                // frame 9 for i = 9. Entry 0 stays null and source frame 8 is not used.
                // sideSpritesB on the next line uses the same order.
                sideSpritesA = new Sprite[10]; Sprite[] die = ScreenRenderer.loadFrameSet(1033); sideSpritesA[4] = die[4]; sideSpritesA[7] = die[1]; sideSpritesA[8] = die[5]; sideSpritesA[1] = die[3]; sideSpritesA[6] = die[7]; sideSpritesA[2] = die[0]; sideSpritesA[3] = die[6]; sideSpritesA[5] = die[2]; sideSpritesA[9] = die[9]; }
            if (sideSpritesB == null) {
                sideSpritesB = new Sprite[10]; Sprite[] die = ScreenRenderer.loadFrameSet(1032); sideSpritesB[4] = die[4]; sideSpritesB[8] = die[5]; sideSpritesB[7] = die[1]; sideSpritesB[1] = die[3]; sideSpritesB[6] = die[7]; sideSpritesB[2] = die[0]; sideSpritesB[3] = die[6]; sideSpritesB[5] = die[2]; sideSpritesB[9] = die[9]; }
            ScreenRenderer.decodeFlag(null);
            digitsLoaded = true;
        }
    }

    /**
     * Regions 0 to 4 map to strings 370 to 374, region 5 to string 376 and region 6 to string 225.
     */
    public String getLabel(byte region) {
        String val = "";
        switch (region) {
            case 0:
                val = game.textTable.getString(370);
                break;
            case 1:
                val = game.textTable.getString(371);
                break;
            case 2:
                val = game.textTable.getString(372);
                break;
            case 3:
                val = game.textTable.getString(373);
                break;
            case 4:
                val = game.textTable.getString(374);
                break;
            case 5:
                val = game.textTable.getString(376);
                break;
            case 6:
                val = game.textTable.getString(225);
                break;
        }

        // An unknown region returns an empty string, not null.
        return val;
    }

    /**
     * Always measures again, so the result is the width of frame x itself.
     */
    public int measureSprite(Sprite[] scc, int x) {
        return measureSpriteWith(scc, x, true);
    }

    // Returns the width of frame x; remeasures only when y1 is set
    public int measureSpriteWith(Sprite[] scc, int x, boolean y1) {
        // With y1 false, no measuring is done and the width of the frame measured last is
        // returned, whichever frame and method that was.
        if (y1) {
            ((MainCanvas) game).getFrameBounds(scc, x, 0, 0, 0, measureBuffer);
        }
        // Index 2 of the buffer holds the width.
        return measureBuffer[2];
    }

    // Returns the height of frame x; remeasures only when y1 is set
    public int measureSpriteHeight(Sprite[] scc, int x, boolean y1) {
        // Works the same way as measureSpriteWith but returns index 3, the height. One
        // getFrameBounds call followed by a second call with y1 false gives both sizes of one
        // frame.
        if (y1) {
            ((MainCanvas) game).getFrameBounds(scc, x, 0, 0, 0, measureBuffer);
        }
        return measureBuffer[3];
    }

    /**
     * Maps 0 to string 678, 1 to 677 and 2 to 679.
     */
    public String getOptionText(byte b) {
        if (b == 0) return game.textTable.getString(678);
        else if (b == 1) return game.textTable.getString(677);
        else if (b == 2) return game.textTable.getString(679);

        // Any other value also falls back to string 677, the same text as 1.
        return game.textTable.getString(677);
    }

    /**
     * Replaces each bracketed key token in title with the key text for that action.
     */
    public String expandKeyTokens(String title) {
        String text;
        // Every token ends in a closing bracket, so [LEFT] cannot match inside [LEFT_NO_SCROLL],
        // where an underscore follows LEFT. The order of these passes therefore does not change
        // the result.
        text = StringUtils.replace(title, "[SELECT]", "OK/Center/Enter");
        text = StringUtils.replace(text, "[BACK]", "Clear");
        text = StringUtils.replace(text, "[LSK]", "Q");
        text = StringUtils.replace(text, "[RSK]", "P");
        text = StringUtils.replace(text, "[LEFT]", "Left/Q");
        text = StringUtils.replace(text, "[RIGHT]", "Right/E");
        text = StringUtils.replace(text, "[UP]", "Up/2");
        text = StringUtils.replace(text, "[DOWN]", "Down/S");
        text = StringUtils.replace(text, "[DPAD]", "the d-pad or 2/Q/S/E");
        text = StringUtils.replace(text, "[LEFT_NO_SCROLL]", "Left");
        text = StringUtils.replace(text, "[RIGHT_NO_SCROLL]", "Right");
        text = StringUtils.replace(text, "[UP_NO_SCROLL]", "Up");
        text = StringUtils.replace(text, "[DOWN_NO_SCROLL]", "Down");
        text = StringUtils.replace(text, "[DPAD_NO_SCROLL]", "the d-pad");
        text = StringUtils.replace(text, "[MAP_SCROLL]", "2/Q/S/E");
        text = StringUtils.replace(text, "[END_TURN]", "U");
        text = StringUtils.replace(text, "[WAR_REPORT]", "R");
        text = StringUtils.replace(text, "[NEXT_UNIT]", "Z");
        text = StringUtils.replace(text, "[PREV_UNIT]", "M");
        text = StringUtils.replace(text, "[CHAT]", "C");
        return text;
    }

    /**
     * Replaces only the tokens used on the given scene and leaves other tokens as they are.
     */
    public String expandKeysFor(String title, int scene) {
        Object mgr = null;
        // Returns null, not the title, when GameCanvas.checkHash17() is true.
        if (GameCanvas.checkHash17()) return null;
        // An unlisted scene returns the title unchanged. Scenes 521, 555 and 590 all replace
        // [SELECT] only.
        switch (scene) {
            case 520:
                title = StringUtils.replace(title, "[SELECT]", "OK/Center/Enter");
                title = StringUtils.replace(title, "[LEFT_NO_SCROLL]", "Left");
                title = StringUtils.replace(title, "[RIGHT_NO_SCROLL]", "Right");
                break;
            case 521:
                title = StringUtils.replace(title, "[SELECT]", "OK/Center/Enter");
                break;
            case 522:
                title = StringUtils.replace(title, "[DPAD_NO_SCROLL]", "the d-pad");
                title = StringUtils.replace(title, "[SELECT]", "OK/Center/Enter");
                break;
            case 528:
                title = StringUtils.replace(title, "[RSK]", "P");
                title = StringUtils.replace(title, "[END_TURN]", "U");
                break;
            case 555:
                title = StringUtils.replace(title, "[SELECT]", "OK/Center/Enter");
                break;
            case 578:
                title = StringUtils.replace(title, "[LSK]", "Q");
                break;
            case 590:
                title = StringUtils.replace(title, "[SELECT]", "OK/Center/Enter");
                break;
        }
        return title;
    }

    /**
     * Draws a framed panel inside a clip and centres the title in a 22 pixel row under the top
     * edge. For example, with a top bar 24 high and a font 14 high, the text sits at y + 1 + 2 + 4
     * = y + 7. The clip is reset at the end.
     */
    public void drawPanel(Graphics g, final String title, final int x, final int y, final int width, final int height,
            final int barX, final int barY, final int barHeight, final int barWidth, final int textX, boolean filled) {
        ((MainCanvas) game).clipTo(g, x, y, width, height);
        // A filled panel gets a tiled labelSpriteD background over the bar area and a top bar
        // between the two corner pieces. Its width is the panel width minus two corner widths.
        if (filled) {
            PanelPainter.tileFill(g, labelSpriteD, barX, barY, barWidth, barHeight);
            // For example, with corners 6 wide on a 100 pixel panel, the top bar starts at x + 6
            // and is 88 wide.
            PanelPainter.paintHorizontalBar(g, labelSpriteL, labelSpriteL, labelSpriteL, x + labelSpriteJ.width, y, width - (labelSpriteJ.width << 1), 0, 0, 0, 0);
        }
        // Only an unfilled panel gets the inner labelSpriteC bars at barX and at barX + barWidth.
        // They are made longer by the height of the bottom bar.
        if (!filled)
            PanelPainter.paintVerticalBar(g, labelSpriteC, labelSpriteC, labelSpriteC, barX, barY, barHeight + labelSpriteK.height, 0);

        // The outer side bars are drawn for both kinds of panel, at x and at x + width.
        PanelPainter.paintVerticalBar(g, labelSpriteJ, labelSpriteI, labelSpriteM, x, y, height, 0);

        if (!filled)
            PanelPainter.paintVerticalBar(g, labelSpriteC, labelSpriteC, labelSpriteC, barX + barWidth, barY, barHeight + labelSpriteK.height, 0, 2);

        // The right side passes the extra argument 2, which the left side leaves out, to
        // paintVerticalBar.
        PanelPainter.paintVerticalBar(g, labelSpriteJ, labelSpriteI, labelSpriteM, x + width, y, height, 0, 2);

        // The bottom bar spans the bar area and sits flush with the bottom of the panel, at y +
        // height minus its own height.
        PanelPainter.paintHorizontalBar(g, labelSpriteK, labelSpriteK, labelSpriteK, barX, y + height - labelSpriteK.height, barWidth, 0, 0, 0, 0);

        ((MainCanvas) game).setFont(iconSprites);
        // Centre the text vertically within a 22 pixel header row
        int textY = y + 1 + (labelSpriteL.height - 22) + ((22 - ((MainCanvas) game).getFontHeight()) >> 1);
        ((MainCanvas) game).drawString(g, title, textX, textY, 1);

        ((MainCanvas) game).resetClip(g);
    }

    // Second names of the methods of this class, as other classes call them
    public void playSound(int x) { selectIndex(x); }
    public void playMusic(int x) { setSelection(x); }
    public void playJingle(int x) { setSelection(x); }
    public void resumeSound(int x) { setSelection(x); }
    public void showScreen(int x) { setSelection(x); }
    public void stopMusic() { clearSelection(); }
    public void reset() { resetSelection(); }
    public void restoreResources() { resetSelection(); }
    public void release() { unloadResources(); }
    public void prepareMenu() { loadResourcesOnce(); }
    public void loadHudSprites() { loadWidgetResources(); }
    public void setMode(int x) { setMenuState(x); }
    public void loadUnit(Unit unit) { assignCommandLayers(unit); }
    public void loadBadgeFrames(int slot) { loadTerrainSet(slot); }
    public void loadRankSprites(int groupId, int type) { loadTileSet(groupId, type); }
    public Sprite loadSprite(int x, int transform) { return getCachedSprite(x, transform); }
    public String getTierName(byte b) { return getOptionText(b); }
    public String formatTime(int x) { return getSpecialText(x); }
    public int labelFrame(String key) { return mapKeyToIndex(key); }
    /**
     * frameWidth always measures again, because it goes through measureSprite. frameHeight passes
     * y1 on and can return a cached height.
     */
    public int frameWidth(Sprite[] scc, int x) { return measureSprite(scc, x); }
    public int frameHeight(Sprite[] scc, int x, boolean y1) { return measureSpriteHeight(scc, x, y1); }
    public void paintPanel(Graphics g, String title, int x, int y, int width, int height, int barX, int barY, int barHeight, int barWidth, int textX, boolean filled) { drawPanel(g, title, x, y, width, height, barX, barY, barHeight, barWidth, textX, filled); }
    public void paintPopup(Graphics g, String title, int x, int y, int width, int height, int barX, int barY, int barHeight, int barWidth, int textX, boolean filled) { drawPanel(g, title, x, y, width, height, barX, barY, barHeight, barWidth, textX, filled); }

    /**
     * Compares key with entries of MapData.stageNamesA in a fixed order and returns the panel slot
     * for the first match. When more than one entry matches, the earlier check decides.
     */
    public int mapKeyToIndex(String key) {
        // A null key throws a NullPointerException here. A key that matches no entry returns
        // panelSlotB, the same slot as stage names 0, 2, 6, 7, 9, 16, 25 and 30.
        if (key.equals(MapData.stageNamesA[0]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[2]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[6]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[16]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[30]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[9]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[7]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[25]))
            return panelSlotB;
        else if (key.equals(MapData.stageNamesA[1]))
            return panelSlotH;
        else if (key.equals(MapData.stageNamesA[3]))
            return panelSlotH;
        else if (key.equals(MapData.stageNamesA[22]))
            return panelSlotH;
        else if (key.equals(MapData.stageNamesA[4]))
            return panelSlotH;
        else if (key.equals(MapData.stageNamesA[38]))
            return panelSlotH;
        else if (key.equals(MapData.stageNamesA[14]))
            return panelSlotH;

        else if (key.equals(MapData.stageNamesA[21]))
            return panelSlotN;
        else if (key.equals(MapData.stageNamesA[20]))
            return panelSlotN;
        else if (key.equals(MapData.stageNamesA[5]))
            return panelSlotF;
        else if (key.equals(MapData.stageNamesA[13]))
            return panelSlotF;
        else if (key.equals(MapData.stageNamesA[29]))
            return panelSlotI;
        else if (key.equals(MapData.stageNamesA[15]))
            return panelSlotC;
        else if (key.equals(MapData.stageNamesA[27]))
            return panelSlotC;
        else if (key.equals(MapData.stageNamesA[17]))
            return panelSlotD;

        else if (key.equals(MapData.stageNamesA[8]))
            return panelSlotE;
        else if (key.equals(MapData.stageNamesA[28]))
            return panelSlotE;
        else if (key.equals(MapData.stageNamesA[12]))
            return panelSlotG;
        else if (key.equals(MapData.stageNamesA[26]))
            return panelSlotG;
        else if (key.equals(MapData.stageNamesA[18]))
            return panelSlotJ;
        else if (key.equals(MapData.stageNamesA[19]))
            return panelSlotK;
        else if (key.equals(MapData.stageNamesA[33]))
            return panelSlotL;

        else if (key.equals(MapData.stageNamesA[11]))
            return panelSlotM;
        else if (key.equals(MapData.stageNamesA[31]))
            return panelSlotP;
        else if (key.equals(MapData.stageNamesA[34]))
            return panelSlotU;

        else if (key.equals(MapData.stageNamesA[24]))
            return panelSlotX;
        else if (key.equals(MapData.stageNamesA[23]))
            return panelSlotV;

        else if (key.equals(MapData.stageNamesA[10]))
            return panelSlotW;

        else if (key.equals(MapData.stageNamesA[35]))
            return panelSlotQ;
        else if (key.equals(MapData.stageNamesA[36]))
            return panelSlotR;

        else if (key.equals(MapData.stageNamesA[37]))
            return panelSlotO;
        else
            return panelSlotB;
    }


}
