/*
 * Shared static tables and helpers for the game: map catalogues, unit slot and neighbour lookups,
 * text arrays read from game.textTable, keypad character sets, a seeded random generator, and
 * time, span and list formatting. At startup, game must be set and initArrays must run before
 * initTables, because initTables writes into slotTable, entryCodes and timingTable that initArrays
 * allocates, and it reads game.textTable through initStringsA. Several formatters build their text
 * in the shared GameScreen.logBuffer, so each result must be read or copied before the next such
 * call. The short methods near the end forward to the members above under other names.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

public class MapData {
   /**
    * Screen whose textTable every text lookup here goes through; it must be assigned before
    * initTables runs, or initStringsA and describeEntry fail.
    */
   public static GameScreen game;
   /**
    * resetDefaults puts this back to 1000.
    */
   public static int timeLimit = 1000;
   /**
    * Four state codes 0..3; resetDefaults writes the same values again.
    */
   public static byte stateNone = 0;
   public static byte stateReady = 1;
   public static byte stateActive = 2;
   public static byte stateDone = 3;
   public static byte modeTwo = 2;
   /**
    * resetDefaults moves these three from 4, 5, 6 to 25, 26, 27, so their value depends on whether
    * it has run.
    */
   public static byte slotFour = 4;
   public static byte slotFive = 5;
   public static byte slotSix = 6;
   public static byte listFour = 4;
   public static byte listFive = 5;
   public static byte rankTen = 10;
   public static byte rankEleven = 11;
   public static byte rankTwelve = 12;
   public static byte rankThirteen = 13;
   public static byte rankFourteen = 14;
   public static byte rankFifteen = 15;
   public static byte rankSixteen = 16;
   public static byte rankSeventeen = 17;
   public static byte rankEighteen = 18;
   public static byte rankNineteen = 19;
   public static byte rankTwenty = 20;
   public static byte rankTwentyOne = 21;
   public static byte rankTwentyTwo = 22;
   public static byte rankTwentyThree = 23;
   public static byte rankTwentyFour = 24;
   public static byte slotSixB = 6;
   public static byte slotSeven = 7;
   public static byte slotEight = 8;
   public static byte slotNine = 9;
   static byte sizeSeven = 7;
   static byte sizeSix = 6;
   /**
    * Left at 0 until resetDefaults sets it to sizeSeven + sizeSix + 1, which is 7 + 6 + 1 = 14.
    */
   static byte sizeTotal;
   /**
    * These start at 0; describeEntry prints bonusOne and bonusTwo into the texts of entries 9 and
    * 1.
    */
   static byte bonusZero;
   static byte bonusOne;
   static byte bonusTwo;
   static byte bonusThree;
   static byte bonusFour;
   static byte bonusFive;
   static byte bonusSix;
   static byte bonusSeven;
   static byte bonusEight = 2;
   /**
    * Keypad character sets, built in the static block; each holds a lowercase row, an uppercase
    * row and a digit row.
    */
   static final char[][] letterKeysA;
   static final char[][] symbolKeys;
   static final char[][] letterKeysB;
   static final char[][] letterKeysC;
   static final char[][] letterKeysD;
   static final char[][] letterKeysE;
   static final char[][] letterKeysF;
   static final char[][] letterKeysG;
   static final char[][] letterKeysH;
   static final char[][] letterKeysI;
   static final char[][] zeroKeys;
   static String[] codeNames;
   public static UnitType[] unitTypes;
   /**
    * Not assigned anywhere in this class.
    */
   static Record[][] unitGrid;
   static String[] labelNames;
   static int labelCount;
   static ItemKind[] stageTypes;
   static int[] codeIds;
   static byte[] codeKinds;
   static short[] timeSpans;
   static final String[] unitTagNames;
   static boolean[] mapFlags;
   /**
    * Six columns per unit slot, 24 rows, built by initTables; cells it never writes stay 0, which
    * is also what lookupValue returns for an unknown type.
    */
   public static int[][] neighborTable;
   /**
    * Text ids, one per unit slot, that describeEntry fetches from game.textTable.
    */
   public static int[] entryCodes;
   /**
    * Allocated with 21 entries by initArrays and filled by initItems; levels and cardSets are the
    * same array.
    */
   static QuestState[] itemList;
   /**
    * Loaded by initTables; initItems passes keyCodesA[i] to QuestState.load for item i, so both
    * arrays must have at least 21 entries.
    */
   static int[] keyCodesA;
   static int[] keyCodesB;
   /**
    * Returned by countItems until the game has started and itemList exists.
    */
   static byte levelIndex;
   static byte currentIndex;
   /**
    * Set once initItems has filled itemList, so later calls do nothing.
    */
   private static boolean itemsReady;
   /**
    * Maps a (row, column) pair to an index into unitTypes; initTables fills rows 1..7 and columns
    * 1..3 only, so row 0 and column 0 read as slot 0.
    */
   static byte[][] slotTable;
   static int[][] rowTable;
   static int[] rowSizes;
   /**
    * The 19-entry short map list, selected by listType 0; names and ids are parallel arrays.
    */
   static String[] mapNamesShort;
   static int[] mapIdsShort;
   /**
    * The 65-entry full map list: name, id and player count share an index.
    */
   private static String[] mapNames;
   private static int[] mapIds;
   private static byte[] mapSizes;
   /**
    * Picks 54 of the 65 full-list indexes; listType values other than 0 walk the full list in this
    * order.
    */
   private static short[] mapOrder;
   /**
    * Eight values set in the static block; nothing in this class reads them.
    */
   static final byte[] sizeCodes;
   /**
    * Supplies the first seed for nextRandom and the digits of generateMapCode.
    */
   static final Random randomSource;
   static byte kindZero;
   static byte kindOne;
   static byte kindTwo;
   static byte kindThree;
   static byte kindFour;
   static byte kindFive;
   static byte kindSix;
   static byte kindSeven;
   static byte typeZero;
   static byte typeOne;
   static byte typeTwo;
   static byte typeThree;
   static byte typeFour;
   static byte typeFive;
   static byte levelZero;
   static byte levelOne;
   static byte levelTwo;
   static byte levelThree;
   static byte levelFour;
   static byte phaseZero;
   static byte phaseOne;
   static byte phaseTwo;
   static byte phaseThree;
   static byte phaseFour;
   static byte phaseFive;
   static byte phaseSix;
   static byte phaseSeven;
   static byte phaseEight;
   static byte phaseNine;
   static byte phaseTen;
   static byte phaseEleven;
   static byte phaseTwelve;
   static byte modeZero;
   static byte modeOne;
   static byte flagZero;
   static byte flagOne;
   static byte flagTwo;
   static byte flagThree;
   static byte flagFour;
   static byte tierZero;
   static byte tierOne;
   static byte tierTwo;
   static byte tierThree;
   static byte tierFour;
   static byte tierFive;
   static String[] stageNamesA;
   static String[] dayNames;
   static String[] timeNames;
   /**
    * 63 values set in the static block; nothing in this class reads them.
    */
   static final int[] ratioTable;
   /**
    * Two values per short-list map (19 maps, 38 entries) read by lookupTiming; initTables sets
    * every one to 50.
    */
   static int[] timingTable;
   /**
    * The placeholders describeEntry replaces, in order, with unit values.
    */
   static final String[] formatTokens;
   /**
    * Maps a character code to its hex digit value or -1; allocated in the static block but filled
    * only by initTables.
    */
   private static final byte[] hexDecodeTable;
   /**
    * The 16 characters 0..9 and A..F, filled by initTables.
    */
   private static final char[] hexDigitChars;
   /**
    * 64-bit state of the xorshift generator; initTables seeds it from randomSource, and every
    * nextRandom call changes it.
    */
   public static long seed;
   /**
    * Results of computeLayout, each divided by its scale argument.
    */
   public static int layoutX;
   public static int layoutY;
   public static int layoutW;
   public static int layoutH;
   // Second names of stageNamesA, dayNames, unitTagNames, itemList, unitGrid and stageTypes
   static String[] softKeyLabels;
   /**
    * Same array as dayNames once initStringsB runs.
    */
   static String[] slotStateLabels;
   /**
    * Same array as unitTagNames, set in the static block.
    */
   static String[] optionShortNames;
   /**
    * Point at itemList once initArrays runs.
    */
   static Object[] levels;
   static Object[] cardSets;
   static Record[][] records;
   static Record[][] terrainTable;
   static ItemKind[] itemKinds;
   // AudioPlayer slots of the sounds advanceMenuStage registers, in resource id order: the five
   // looping tracks take 0..4, the effects 18432..18451 take 5..24.
   static int sound10241 = 0;
   static int sound14336 = 1;
   static int sound32768 = 2;
   static int sound33792 = 3;
   static int sound34816 = 4;
   static int sound18432 = 5;
   static int sound18433 = 6;
   static int sound18434 = 7;
   static int sound18435 = 8;
   static int sound18436 = 9;
   static int sound18437 = 10;
   static int sound18438 = 11;
   static int sound18439 = 12;
   static int sound18440 = 13;
   static int sound18441 = 14;
   static int sound18442 = 15;
   static int sound18443 = 16;
   static int sound18444 = 17;
   static int sound18445 = 18;
   static int sound18446 = 19;
   static int sound18447 = 20;
   static int sound18448 = 21;
   static int sound18449 = 22;
   static int sound18450 = 23;
   static int sound18451 = 24;
   // advanceMenuStage registers stages 0..7
   static int lastSoundStage = 7;
   // Tracks: the menu track (the one resume and setSelection keep fadeActive for), the battle
   // track 2 that MapScreen restarts, and the end jingle
   static int firstScreen = sound14336;
   static int menuSelection = sound14336;
   static int battleSelection = sound32768;
   static int musicJingle = sound33792;
   // Effects: the slots that UnitType.pickSprite and getIcon leave free
   static int captureSound = sound18432;
   static int hitSound = sound18436;
   static int menuSound = sound18438;
   static int bindSound = sound18441;
   static int silenceSound = sound18443;
   static int convertSound = sound18444;
   static int combatSound = sound18445;
   static byte infantryType3Sprite = (byte) sound18449;
   static byte infantryType4Sprite = (byte) sound18451;
   // Values of the server's static data (parseConfig)
   static byte configValue1;
   static byte configValue2;
   static byte configValue5;
   static byte configValue6;
   static byte serverConfigVersion;
   static int configValue16;
   static int configValue18;
   static int configValue29;
   // Rule numbers; rollCount divides the damage rolls, so it is at least 1
   static byte bindTurns = 2;
   static byte captureTurns = 1;
   static byte curseDamage = 1;
   static byte silenceTurns = 2;
   static byte rollCount = 1;
   static int purityBonus;
   static short carrierRange = 2;
   static int noviceLevel;
   static int requiredVersion;
   // Height of the bottom bar, as enterLoadingScreen sets it
   static int barHeight = 55;
   // Text ids of the labels read from GameScreen.messages, which holds text i at index i
   static int yesLabel = 159;
   static int noLabel = 160;
   static int levelLabel = 621;
   static int factionLabel = 275;
   static int timeLabel = 676;
   static int scoreLabel = 369;
   static int advancedLabel = 702;
   static int armyLabel = 703;
   static int bannedLabel = 707;
   static int connectionLostLabel = 710;
   static int deployLabel = 712;
   static int flagsLabel = 713;
   static int foodLabel = 714;
   static int goldLabel = 715;
   static int infoLabel = 716;
   static int joinedLabel = 717;
   static int limitLabel = 718;
   static int loadingLabel = 719;
   static int noteLabel = 720;
   static int openLabel = 721;
   static int pageLabel = 726;
   static int purseLabel = 727;
   static int readyLabel = 737;
   static int readyToStartLabel = 738;
   static int reconnectLabel = 742;
   static int rightInfoLabel = 745;
   static int turnLabel = 746;
   static int tutorialLabel = 747;
   static int tutorialTag = 748;
   static int unitsLabel = 750;
   static int waitingForLabel = 751;
   static int waitingPlayersLabel = 752;
   static int woodLabel = 753;
   static int yourTurnLabel = 754;
   static int messageIndex = 755;
   // Indexes in GameScreen.messages of two String[]: the units formatMinutes takes, and one
   // name per flagTypes entry. initMessages puts them after the texts.
   static int optionNames;
   static int flagNames;
   /**
    * Values 1, 2, 3, one per name in the array at flagNames.
    */
   static int[] flagTypes = new int[]{1, 2, 3};
   /**
    * Eight counters, all 0 here; nothing in this class writes them.
    */
   static int[] roundCosts = new int[8];

   /**
    * Allocates the arrays that initTables fills; calling it again replaces itemList with an empty
    * array while itemsReady stays true, so initItems would not refill it.
    */
   public static void initArrays() {
      entryCodes = new int[24];
      slotTable = new byte[8][4];
      rowTable = new int[4][6];
      rowSizes = new int[4];
      itemList = new QuestState[21];
      // Both fields share the itemList array object, so an entry written through any of the three
      // names is seen through the others.
      levels = cardSets = itemList;
      timingTable = new int[38];
   }

   /**
    * Restores the adjustable counts and codes; sizeTotal is only computed here, so it stays 0
    * until this runs.
    */
   public static void resetDefaults() {
      timeLimit = 1000;
      stateNone = 0;
      stateReady = 1;
      stateActive = 2;
      stateDone = 3;
      slotFour = 25;
      slotFive = 26;
      slotSix = 27;
      listFour = 4;
      listFive = 5;
      sizeSeven = 7;
      sizeTotal = (byte)(sizeSeven + sizeSix + 1);
   }

   /**
    * Fills the lookup tables in one pass, then loads the text arrays and seeds the generator. It
    * needs initArrays first and game.textTable ready, and it reallocates the map, code and flag
    * arrays each time it runs.
    */
   public static void initTables() {
      // Each row from 1 to 7 gets a slot index per column, and column c is 8 more than column c-1:
      // row 3 gives 3, 11 and 19.
      slotTable[1][1] = 0;
      slotTable[2][1] = 1;
      slotTable[3][1] = 3;
      slotTable[4][1] = 4;
      slotTable[5][1] = 5;
      slotTable[6][1] = 7;
      slotTable[7][1] = 6;
      slotTable[1][2] = 8;
      slotTable[2][2] = 9;
      slotTable[3][2] = 11;
      slotTable[4][2] = 12;
      slotTable[5][2] = 13;
      slotTable[6][2] = 15;
      slotTable[7][2] = 14;
      slotTable[1][3] = 16;
      slotTable[2][3] = 17;
      slotTable[3][3] = 19;
      slotTable[4][3] = 20;
      slotTable[5][3] = 21;
      slotTable[6][3] = 23;
      slotTable[7][3] = 22;
      // One row of six values per unit slot; rows are written out of numeric order, and unwritten
      // cells stay 0.
      neighborTable = new int[24][6];
      neighborTable[0][0] = 1;
      neighborTable[0][1] = 15;
      neighborTable[0][2] = 8;
      neighborTable[0][3] = 24;
      neighborTable[0][5] = 68;
      neighborTable[1][0] = 2;
      neighborTable[1][1] = 16;
      neighborTable[1][2] = 9;
      neighborTable[1][3] = 23;
      neighborTable[1][5] = 69;
      neighborTable[2][0] = 29;
      neighborTable[2][1] = 29;
      neighborTable[2][2] = 30;
      neighborTable[2][3] = 31;
      neighborTable[2][4] = 32;
      neighborTable[2][5] = 75;
      neighborTable[3][0] = 4;
      neighborTable[3][1] = 18;
      neighborTable[3][2] = 10;
      neighborTable[3][5] = 73;
      neighborTable[4][0] = 3;
      neighborTable[4][1] = 17;
      neighborTable[4][2] = 11;
      neighborTable[4][5] = 71;
      neighborTable[5][0] = 5;
      neighborTable[5][1] = 20;
      neighborTable[5][2] = 12;
      neighborTable[5][5] = 70;
      neighborTable[6][0] = 6;
      neighborTable[6][1] = 21;
      neighborTable[6][2] = 13;
      neighborTable[6][5] = 72;
      neighborTable[7][0] = 7;
      neighborTable[7][1] = 22;
      neighborTable[7][2] = 14;
      neighborTable[7][5] = 74;
      neighborTable[16][0] = 2;
      neighborTable[16][1] = 7;
      neighborTable[16][2] = 5;
      neighborTable[16][3] = 9;
      neighborTable[16][5] = 92;
      neighborTable[17][0] = 23;
      neighborTable[17][1] = 24;
      neighborTable[17][2] = 26;
      neighborTable[17][3] = 25;
      neighborTable[17][5] = 93;
      neighborTable[18][0] = 1;
      neighborTable[18][1] = 1;
      neighborTable[18][2] = 4;
      neighborTable[18][3] = 10;
      neighborTable[18][5] = 99;
      neighborTable[19][0] = 11;
      neighborTable[19][1] = 16;
      neighborTable[19][2] = 20;
      neighborTable[19][5] = 97;
      neighborTable[20][0] = 14;
      neighborTable[20][1] = 17;
      neighborTable[20][2] = 22;
      neighborTable[20][5] = 96;
      neighborTable[21][0] = 13;
      neighborTable[21][1] = 18;
      neighborTable[21][2] = 21;
      neighborTable[21][5] = 94;
      neighborTable[22][0] = 12;
      neighborTable[22][1] = 15;
      neighborTable[22][2] = 19;
      neighborTable[22][5] = 95;
      neighborTable[23][0] = 3;
      neighborTable[23][1] = 8;
      neighborTable[23][2] = 6;
      neighborTable[23][5] = 98;
      neighborTable[8][0] = 23;
      neighborTable[8][1] = 25;
      neighborTable[8][2] = 24;
      neighborTable[8][3] = 26;
      neighborTable[8][4] = 18;
      neighborTable[8][5] = 11;
      neighborTable[9][0] = 27;
      neighborTable[9][1] = 28;
      neighborTable[9][2] = 29;
      neighborTable[9][3] = 16;
      neighborTable[9][5] = 12;
      neighborTable[10][0] = 1;
      neighborTable[10][1] = 14;
      neighborTable[10][2] = 6;
      neighborTable[10][3] = 17;
      neighborTable[10][5] = 18;
      neighborTable[11][0] = 20;
      neighborTable[11][1] = 22;
      neighborTable[11][2] = 21;
      neighborTable[11][5] = 16;
      neighborTable[12][0] = 2;
      neighborTable[12][1] = 11;
      neighborTable[12][2] = 7;
      neighborTable[12][5] = 15;
      neighborTable[13][0] = 3;
      neighborTable[13][1] = 12;
      neighborTable[13][2] = 8;
      neighborTable[13][5] = 13;
      neighborTable[14][0] = 4;
      neighborTable[14][1] = 13;
      neighborTable[14][2] = 9;
      neighborTable[14][4] = 19;
      neighborTable[14][5] = 14;
      neighborTable[15][0] = 5;
      neighborTable[15][1] = 15;
      neighborTable[15][2] = 10;
      neighborTable[15][5] = 17;
      // Written in scrambled index order; every index from 0 to 23 gets a value.
      entryCodes[0] = 426;
      entryCodes[2] = 444;
      entryCodes[1] = 423;
      entryCodes[5] = 429;
      entryCodes[4] = 435;
      entryCodes[6] = 432;
      entryCodes[3] = 438;
      entryCodes[7] = 441;
      entryCodes[8] = 427;
      entryCodes[10] = 445;
      entryCodes[9] = 424;
      entryCodes[13] = 430;
      entryCodes[14] = 433;
      entryCodes[12] = 436;
      entryCodes[11] = 439;
      entryCodes[15] = 442;
      entryCodes[16] = 428;
      entryCodes[18] = 446;
      entryCodes[17] = 425;
      entryCodes[21] = 431;
      entryCodes[22] = 434;
      entryCodes[20] = 437;
      entryCodes[19] = 440;
      entryCodes[23] = 443;
      // The three parallel arrays describe 65 maps; some names occur twice with different ids, so
      // a name alone does not identify an entry.
      mapNames = new String[65];
      mapIds = new int[65];
      mapSizes = new byte[65];
      mapOrder = new short[54];
      mapNames[0] = "Desert Isle";
      mapIds[0] = 2058;
      mapSizes[0] = 2;
      mapNames[1] = "Jungle";
      mapIds[1] = 2076;
      mapSizes[1] = 2;
      mapNames[2] = "Chato Hill";
      mapIds[2] = 2053;
      mapSizes[2] = 2;
      mapNames[3] = "The Bog";
      mapIds[3] = 2102;
      mapSizes[3] = 2;
      mapNames[4] = "Harbor";
      mapIds[4] = 2072;
      mapSizes[4] = 2;
      mapNames[5] = "Green Valley";
      mapIds[5] = 2071;
      mapSizes[5] = 2;
      mapNames[6] = "Marshes";
      mapIds[6] = 2082;
      mapSizes[6] = 2;
      mapNames[7] = "Close Range";
      mapIds[7] = 2055;
      mapSizes[7] = 4;
      mapNames[8] = "Crossroads";
      mapIds[8] = 2056;
      mapSizes[8] = 3;
      mapNames[9] = "Fourquad";
      mapIds[9] = 2065;
      mapSizes[9] = 4;
      mapNames[10] = "X-Island";
      mapIds[10] = 2115;
      mapSizes[10] = 4;
      mapNames[11] = "Naval War";
      mapIds[11] = 2086;
      mapSizes[11] = 2;
      mapNames[12] = "Desolate";
      mapIds[12] = 2059;
      mapSizes[12] = 2;
      mapNames[13] = "Sand Castle";
      mapIds[13] = 2097;
      mapSizes[13] = 4;
      mapNames[14] = "Piriapolis";
      mapIds[14] = 2091;
      mapSizes[14] = 2;
      mapNames[15] = "Montevideo";
      mapIds[15] = 2084;
      mapSizes[15] = 2;
      mapNames[16] = "Peninsulas";
      mapIds[16] = 2090;
      mapSizes[16] = 6;
      mapNames[17] = "StarLake";
      mapIds[17] = 2100;
      mapSizes[17] = 6;
      mapNames[18] = "Forest Walk";
      mapIds[18] = 2061;
      mapSizes[18] = 2;
      mapNames[19] = "Four Neighbors";
      mapIds[19] = 2064;
      mapSizes[19] = 4;
      mapNames[20] = "Gold Rush";
      mapIds[20] = 2068;
      mapSizes[20] = 2;
      mapNames[21] = "Hurtgen Forest";
      mapIds[21] = 2075;
      mapSizes[21] = 2;
      mapNames[22] = "Peanut Isle";
      mapIds[22] = 2089;
      mapSizes[22] = 4;
      mapNames[23] = "Quatros Arenas";
      mapIds[23] = 2092;
      mapSizes[23] = 4;
      mapNames[24] = "Rubicon Crossing";
      mapIds[24] = 2096;
      mapSizes[24] = 2;
      mapNames[25] = "Thermopylae";
      mapIds[25] = 2105;
      mapSizes[25] = 2;
      mapNames[26] = "Traisle";
      mapIds[26] = 2108;
      mapSizes[26] = 3;
      mapNames[27] = "Land Bridge";
      mapIds[27] = 2079;
      mapSizes[27] = 2;
      mapNames[28] = "Butterfly";
      mapIds[28] = 2052;
      mapSizes[28] = 4;
      mapNames[29] = "A River Runs";
      mapIds[29] = 2048;
      mapSizes[29] = 2;
      mapNames[30] = "Bases Galore";
      mapIds[30] = 2050;
      mapSizes[30] = 6;
      mapNames[31] = "Four Keys";
      mapIds[31] = 2063;
      mapSizes[31] = 4;
      mapNames[32] = "Mercury";
      mapIds[32] = 2083;
      mapSizes[32] = 4;
      mapNames[33] = "Quintus";
      mapIds[33] = 2093;
      mapSizes[33] = 5;
      mapNames[34] = "Three Islands";
      mapIds[34] = 2106;
      mapSizes[34] = 3;
      mapNames[35] = "Octal War";
      mapIds[35] = 2088;
      mapSizes[35] = 8;
      mapNames[36] = "Volcano Isle";
      mapIds[36] = 2113;
      mapSizes[36] = 8;
      mapNames[37] = "Dead Monk";
      mapIds[37] = 2057;
      mapSizes[37] = 2;
      mapNames[38] = "Scramble";
      mapIds[38] = 2098;
      mapSizes[38] = 2;
      mapNames[39] = "Square Lake";
      mapIds[39] = 2099;
      mapSizes[39] = 4;
      mapNames[40] = "Triangles";
      mapIds[40] = 2109;
      mapSizes[40] = 3;
      mapNames[41] = "Triforce 2";
      mapIds[41] = 2110;
      mapSizes[41] = 3;
      mapNames[42] = "USA";
      mapIds[42] = 2112;
      mapSizes[42] = 3;
      mapNames[43] = "Green Isle";
      mapIds[43] = 2070;
      mapSizes[43] = 2;
      mapNames[44] = "Too Close";
      mapIds[44] = 2107;
      mapSizes[44] = 2;
      mapNames[45] = "Oasis";
      mapIds[45] = 2087;
      mapSizes[45] = 4;
      mapNames[46] = "Rocky";
      mapIds[46] = 2095;
      mapSizes[46] = 2;
      mapNames[47] = "Hourglass";
      mapIds[47] = 2074;
      mapSizes[47] = 3;
      mapNames[48] = "Clash";
      mapIds[48] = 2054;
      mapSizes[48] = 2;
      mapNames[49] = "Full Planet";
      mapIds[49] = 2066;
      mapSizes[49] = 8;
      mapNames[50] = "Kwai River Bridge";
      mapIds[50] = 2077;
      mapSizes[50] = 2;
      mapNames[51] = "Laguna Niguel";
      mapIds[51] = 2078;
      mapSizes[51] = 2;
      mapNames[52] = "Starvation";
      mapIds[52] = 2101;
      mapSizes[52] = 2;
      mapNames[53] = "WildPlains";
      mapIds[53] = 2114;
      mapSizes[53] = 2;
      mapNames[54] = "Montevideo";
      mapIds[54] = 2085;
      mapSizes[54] = 2;
      mapNames[55] = "Harbor";
      mapIds[55] = 2073;
      mapSizes[55] = 2;
      mapNames[56] = "The Great Wall";
      mapIds[56] = 2103;
      mapSizes[56] = 2;
      mapNames[57] = "Gold Rush";
      mapIds[57] = 2069;
      mapSizes[57] = 2;
      mapNames[58] = "Forest Walk";
      mapIds[58] = 2062;
      mapSizes[58] = 2;
      mapNames[59] = "Land Bridge";
      mapIds[59] = 2080;
      mapSizes[59] = 2;
      mapNames[60] = "Bases Galore";
      mapIds[60] = 2051;
      mapSizes[60] = 6;
      mapNames[61] = "Full Planet";
      mapIds[61] = 2067;
      mapSizes[61] = 8;
      mapNames[62] = "Desolate";
      mapIds[62] = 2060;
      mapSizes[62] = 2;
      mapNames[63] = "";
      // An id of -1 here makes getMapTime return the same value it uses for an out-of-range index.
      mapIds[63] = -1;
      mapSizes[63] = 2;
      mapNames[64] = "Quintus";
      mapIds[64] = 2094;
      mapSizes[64] = 5;
      // Each value indexes mapNames, mapIds and mapSizes; position 0 of the ordered list is
      // full-list entry 37.
      mapOrder[0] = 37;
      mapOrder[1] = 6;
      mapOrder[2] = 53;
      mapOrder[3] = 2;
      mapOrder[4] = 56;
      mapOrder[5] = 46;
      mapOrder[6] = 14;
      mapOrder[7] = 5;
      mapOrder[8] = 50;
      mapOrder[9] = 52;
      mapOrder[10] = 3;
      mapOrder[11] = 51;
      mapOrder[12] = 1;
      mapOrder[13] = 21;
      mapOrder[14] = 43;
      mapOrder[15] = 58;
      mapOrder[16] = 0;
      mapOrder[17] = 29;
      mapOrder[18] = 54;
      mapOrder[19] = 24;
      mapOrder[20] = 44;
      mapOrder[21] = 48;
      mapOrder[22] = 59;
      mapOrder[23] = 38;
      mapOrder[24] = 25;
      mapOrder[25] = 62;
      mapOrder[26] = 57;
      mapOrder[27] = 55;
      mapOrder[28] = 11;
      mapOrder[29] = 26;
      mapOrder[30] = 8;
      mapOrder[31] = 34;
      mapOrder[32] = 40;
      mapOrder[33] = 42;
      mapOrder[34] = 47;
      mapOrder[35] = 28;
      mapOrder[36] = 7;
      mapOrder[37] = 31;
      mapOrder[38] = 19;
      mapOrder[39] = 45;
      mapOrder[40] = 23;
      mapOrder[41] = 9;
      mapOrder[42] = 32;
      mapOrder[43] = 22;
      mapOrder[44] = 10;
      mapOrder[45] = 13;
      mapOrder[46] = 39;
      mapOrder[47] = 64;
      mapOrder[48] = 17;
      mapOrder[49] = 16;
      mapOrder[50] = 60;
      mapOrder[51] = 61;
      mapOrder[52] = 35;
      mapOrder[53] = 36;
      // Shorter list with its own names and ids, parallel by index; lookupTiming reads two
      // timingTable entries per position here.
      mapNamesShort = new String[19];
      mapIdsShort = new int[19];
      mapNamesShort[0] = "Dead Monk";
      mapIdsShort[0] = 2057;
      mapNamesShort[1] = "Marshes";
      mapIdsShort[1] = 2082;
      mapNamesShort[2] = "Four Neighbors";
      mapIdsShort[2] = 2064;
      mapNamesShort[3] = "Chato Hill";
      mapIdsShort[3] = 2053;
      mapNamesShort[4] = "Piriapolis";
      mapIdsShort[4] = 2091;
      mapNamesShort[5] = "Mercury";
      mapIdsShort[5] = 2083;
      mapNamesShort[6] = "The Bog";
      mapIdsShort[6] = 2102;
      mapNamesShort[7] = "Close Range";
      mapIdsShort[7] = 2055;
      mapNamesShort[8] = "Jungle";
      mapIdsShort[8] = 2076;
      mapNamesShort[9] = "Hurtgen Forest";
      mapIdsShort[9] = 2075;
      mapNamesShort[10] = "Green Isle";
      mapIdsShort[10] = 2070;
      mapNamesShort[11] = "Forest Walk";
      mapIdsShort[11] = 2062;
      mapNamesShort[12] = "Desert Isle";
      mapIdsShort[12] = 2058;
      mapNamesShort[13] = "Montevideo";
      mapIdsShort[13] = 2084;
      mapNamesShort[14] = "Rubicon Crossing";
      mapIdsShort[14] = 2096;
      mapNamesShort[15] = "Scramble";
      mapIdsShort[15] = 2098;
      mapNamesShort[16] = "Thermopylae";
      mapIdsShort[16] = 2105;
      mapNamesShort[17] = "Desolate";
      mapIdsShort[17] = 2059;
      mapNamesShort[18] = "Gold Rush";
      mapIdsShort[18] = 2069;
      // findIdByCode searches codeKinds and returns the id at the same index, so kind 2 yields
      // 140, not the middle value in id order.
      codeIds = new int[3];
      codeKinds = new byte[3];
      codeIds[0] = 138;
      codeKinds[0] = 1;
      codeIds[1] = 140;
      codeKinds[1] = 2;
      codeIds[2] = 139;
      codeKinds[2] = 3;
      // Parallel to codeIds and codeKinds.
      codeNames = new String[3];
      codeNames[0] = "EN";
      codeNames[1] = "SP";
      codeNames[2] = "FR";

      int i;
      // Clears indices 0 to 254 to -1 first so that characters that are not hex digits decode to
      // -1.
      for(i = 0; i < 255; ++i) {
         hexDecodeTable[i] = -1;
      }

      // Digit characters '0' to '9' (codes 48 to 57) map to 0 to 9.
      for(i = 57; i >= 48; --i) {
         hexDecodeTable[i] = (byte)(i - 48);
      }

      // Upper- and lowercase letters A to F map to 10 to 15; for example 'B' (66) gives 66 - 65 +
      // 10 = 11.
      for(i = 70; i >= 65; --i) {
         hexDecodeTable[i] = (byte)(i - 65 + 10);
      }

      for(i = 102; i >= 97; --i) {
         hexDecodeTable[i] = (byte)(i - 97 + 10);
      }

      i = 0;

      // The encode table is the reverse: 0 to 9 become '0' to '9', and 10 to 15 become 'A' to 'F'.
      while(i < 10) {
         hexDigitChars[i] = (char)(48 + i);
         ++i;
      }

      for(i = 10; i <= 15; ++i) {
         hexDigitChars[i] = (char)(65 + i - 10);
      }

      // Six span values; nothing in this class reads them.
      timeSpans = new short[6];
      timeSpans[0] = 1440;
      timeSpans[1] = 4320;
      timeSpans[2] = 3;
      timeSpans[3] = 10;
      timeSpans[4] = 60;
      timeSpans[5] = 720;
      // 35 flags; indices 0, 16, 31 and 33 are never written and stay false.
      mapFlags = new boolean[35];
      mapFlags[1] = false;
      mapFlags[2] = false;
      mapFlags[3] = false;
      mapFlags[4] = false;
      mapFlags[5] = true;
      mapFlags[6] = false;
      mapFlags[7] = false;
      mapFlags[8] = false;
      mapFlags[9] = false;
      mapFlags[10] = true;
      mapFlags[11] = true;
      mapFlags[12] = false;
      mapFlags[13] = false;
      mapFlags[14] = true;
      mapFlags[15] = true;
      mapFlags[17] = true;
      mapFlags[18] = true;
      mapFlags[19] = true;
      mapFlags[20] = true;
      mapFlags[21] = false;
      mapFlags[22] = true;
      mapFlags[23] = false;
      mapFlags[24] = false;
      mapFlags[25] = false;
      mapFlags[26] = true;
      mapFlags[27] = false;
      mapFlags[28] = false;
      mapFlags[29] = true;
      mapFlags[30] = false;
      mapFlags[32] = false;
      mapFlags[34] = false;
      // Every pair of entries starts at the same value, so lookupTiming gives 50 for any
      // short-list map until the table is changed.
      timingTable[0] = 50;
      timingTable[1] = 50;
      timingTable[2] = 50;
      timingTable[3] = 50;
      timingTable[4] = 50;
      timingTable[5] = 50;
      timingTable[6] = 50;
      timingTable[7] = 50;
      timingTable[8] = 50;
      timingTable[9] = 50;
      timingTable[10] = 50;
      timingTable[11] = 50;
      timingTable[12] = 50;
      timingTable[13] = 50;
      timingTable[14] = 50;
      timingTable[15] = 50;
      timingTable[16] = 50;
      timingTable[17] = 50;
      timingTable[18] = 50;
      timingTable[19] = 50;
      timingTable[20] = 50;
      timingTable[21] = 50;
      timingTable[22] = 50;
      timingTable[23] = 50;
      timingTable[24] = 50;
      timingTable[25] = 50;
      timingTable[26] = 50;
      timingTable[27] = 50;
      timingTable[28] = 50;
      timingTable[29] = 50;
      timingTable[30] = 50;
      timingTable[31] = 50;
      timingTable[32] = 50;
      timingTable[33] = 50;
      timingTable[34] = 50;
      timingTable[35] = 50;
      timingTable[36] = 50;
      timingTable[37] = 50;
      // Needs game.textTable; this also rebuilds GameScreen.messages from scratch.
      initStringsA();
      // nextInt gives an int, sign-extended into the 64-bit seed.
      seed = randomSource.nextInt();
      // Two 21-entry key tables for the 21 items; in each table the last 12 entries continue the
      // run of codes begun in the second through ninth entries.
      keyCodesA = new int[21];
      keyCodesA[0] = 62473;
      keyCodesA[1] = 62484;
      keyCodesA[2] = 62487;
      keyCodesA[3] = 62488;
      keyCodesA[4] = 62489;
      keyCodesA[5] = 62490;
      keyCodesA[6] = 62491;
      keyCodesA[7] = 62492;
      keyCodesA[8] = 62493;
      keyCodesA[9] = 62474;
      keyCodesA[10] = 62475;
      keyCodesA[11] = 62476;
      keyCodesA[12] = 62477;
      keyCodesA[13] = 62478;
      keyCodesA[14] = 62479;
      keyCodesA[15] = 62480;
      keyCodesA[16] = 62481;
      keyCodesA[17] = 62482;
      keyCodesA[18] = 62483;
      keyCodesA[19] = 62485;
      keyCodesA[20] = 62486;
      keyCodesB = new int[21];
      keyCodesB[0] = 62494;
      keyCodesB[1] = 62505;
      keyCodesB[2] = 62508;
      keyCodesB[3] = 62509;
      keyCodesB[4] = 62510;
      keyCodesB[5] = 62511;
      keyCodesB[6] = 62512;
      keyCodesB[7] = 62513;
      keyCodesB[8] = 62514;
      keyCodesB[9] = 62495;
      keyCodesB[10] = 62496;
      keyCodesB[11] = 62497;
      keyCodesB[12] = 62498;
      keyCodesB[13] = 62499;
      keyCodesB[14] = 62500;
      keyCodesB[15] = 62501;
      keyCodesB[16] = 62502;
      keyCodesB[17] = 62503;
      keyCodesB[18] = 62504;
      keyCodesB[19] = 62506;
      keyCodesB[20] = 62507;
   }

   /**
    * Returns the unit slot's text from game.textTable, with unit values substituted for slots 1, 9
    * and 17; it returns null when the index is outside entryCodes. The result is built in
    * GameScreen.logBuffer and GameScreen.textBuffer, which are cleared on each call.
    */
   public static String describeEntry(int index) {
      String text = null;
      if(index >= 0 && index < entryCodes.length) {
         // unitTypes must hold at least as many entries as entryCodes, or a valid index fails
         // here.
         UnitType unit = unitTypes[index];
         GameScreen.logBuffer.setLength(0);
         // Slots 1, 9 and 17 have placeholder texts; all others are returned unchanged.
         switch (index) {
            // Fills {1} with armor, {2} with bonusTwo and {3} with the unit level.
            case 1:
               GameScreen.logBuffer.append(game.textTable.getText(entryCodes[index]));
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(unit.armor);
               // textBuffer is reused for each value, so it is cleared before each append.
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[0], GameScreen.textBuffer.toString());
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(bonusTwo);
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[1], GameScreen.textBuffer.toString());
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(unit.level);
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[2], GameScreen.textBuffer.toString());
               text = GameScreen.logBuffer.toString();
               break;
            // Fills {1} with target type, {2} with move type, {3} with bonusOne and {4} with
            // level.
            case 9:
               GameScreen.logBuffer.append(game.textTable.getText(entryCodes[index]));
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(unit.targetType);
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[0], GameScreen.textBuffer.toString());
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(unit.moveType);
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[1], GameScreen.textBuffer.toString());
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(bonusOne);
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[2], GameScreen.textBuffer.toString());
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(unit.level);
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[3], GameScreen.textBuffer.toString());
               text = GameScreen.logBuffer.toString();
               break;
            // Only {1} is replaced, with the unit level; if a level of 3 is substituted, "{1}" in
            // the text becomes "3".
            case 17:
               GameScreen.logBuffer.append(game.textTable.getText(entryCodes[index]));
               GameScreen.textBuffer.setLength(0);
               GameScreen.textBuffer.append(unit.level);
               StringUtils.replaceAll(GameScreen.logBuffer, formatTokens[0], GameScreen.textBuffer.toString());
               text = GameScreen.logBuffer.toString();
               break;
            default:
               text = game.textTable.getText(entryCodes[index]);
         }
      }

      return text;
   }

   /**
    * Builds all 21 QuestState items once, each loaded with its matching keyCodesA value and tagged
    * with its own index as fileIndex.
    */
   public static void initItems() {
      if(!itemsReady) {
         byte count = 21;
         byte index = 0;

         while(index < count) {
            QuestState item = new QuestState();
            item.fileIndex = index;
            QuestState.load(item, keyCodesA[index]);
            itemList[index] = item;
            ++index;
         }

         itemsReady = true;
      }
   }

   /**
    * Returns the id that sits at the same index as the first codeKinds entry equal to kind, or -1
    * if none matches; for example kind 3 gives 139.
    */
   public static int findIdByCode(byte kind) {
      int id = -1;

      for(int i = 0; i < codeKinds.length; ++i) {
         if(codeKinds[i] == kind) {
            id = codeIds[i];
            break;
         }
      }

      return id;
   }

   /**
    * Adds entry only if no element already equals it (by equals), so the list keeps one copy of
    * each value; the check is a linear scan.
    */
   public static void addUnique(Vector list, Object entry) {
      int size = list.size();

      for(int i = 0; i < size; ++i) {
         if(list.elementAt(i).equals(entry)) {
            return;
         }
      }
      list.addElement(entry);
   }

   /**
    * Returns a new Vector holding the same element objects in the same order; the elements
    * themselves are shared, not cloned.
    */
   public static Vector copyVector(Vector source) {
      Vector copy = new Vector();
      int size = source.size();
      for(int i = 0; i < size; ++i) {
         copy.addElement(source.elementAt(i));
      }
      return copy;
   }

   /**
    * Makes target hold exactly the elements of source in order, after first removing target's old
    * contents.
    */
   public static void replaceContents(Vector target, Vector source) {
      if(target == null) {
         target = new Vector();
      } else {
         target.removeAllElements();
      }
      int size = source.size();
      for(int i = 0; i < size; ++i) {
         target.addElement(source.elementAt(i));
      }
   }

   /**
    * Gives the local wall-clock time as "HH:MM"; fields 11 and 12 are Calendar.HOUR_OF_DAY and
    * Calendar.MINUTE. The text is built in GameScreen.logBuffer.
    */
   public static String formatTime(long time) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(time));
      int hour = calendar.get(11);
      int minute = calendar.get(12);
      GameScreen.logBuffer.setLength(0);
      // Single digits get a leading zero, so 9 hours and 5 minutes print as "09:05".
      GameScreen.logBuffer.append(hour < 10?"0":"").append(hour).append(":").append(minute < 10?"0":"").append(minute);
      return GameScreen.logBuffer.toString();
   }

   /**
    * Writes a duration as "HH:MM" or "HH:MM:SS" into buf, replacing its old content; hours are not
    * capped at 24.
    */
   public static void formatDuration(StringBuffer buf, long ms, boolean withSeconds) {
      // For 3,725,000 ms this gives 3725 seconds, then 5 seconds and 62 minutes, which the next
      // step turns into 1 hour and 2 minutes, so the result is "01:02:05".
      int totalSeconds = (int)ms / 1000;
      int seconds = totalSeconds % 60;
      int minutes = totalSeconds / 60;
      int hours = 0;
      if(minutes >= 60) {
         hours = minutes / 60;
         minutes %= 60;
      }

      buf.setLength(0);
      if(hours < 10) {
         buf.append('0');
      }

      buf.append(hours);
      buf.append(':');
      if(minutes < 10) {
         buf.append('0');
      }

      buf.append(minutes);
      if(withSeconds) {
         buf.append(':');
         if(seconds < 10) {
            buf.append('0');
         }

         buf.append(seconds);
      }

   }

   /**
    * Returns the local date as year/month/day with zero-padded month and day, built in
    * GameScreen.logBuffer.
    */
   public static String formatDate(long time) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(time));
      int year = calendar.get(1);
      // Calendar months count from 0, so 1 is added; field 1 is YEAR and 5 is DAY_OF_MONTH.
      int month = calendar.get(2) + 1;
      int day = calendar.get(5);
      GameScreen.logBuffer.setLength(0);
      GameScreen.logBuffer.append(year < 10?"0":"").append(year).append('/').append(month < 10?"0":"").append(month).append('/').append(day < 10?"0":"").append(day);
      return GameScreen.logBuffer.toString();
   }

   /**
    * Joins the date and the time with a space. The two parts go through logBuffer one after the
    * other, and each is turned into a String before the next call clears the buffer.
    */
   public static String formatDateTime(long time) {
      StringBuffer buf = new StringBuffer(32);
      buf.append(formatDate(time)).append(' ').append(formatTime(time));
      return buf.toString();
   }

   /**
    * Leaves the span in GameScreen.logBuffer via appendSpan and returns a String copy of it.
    */
   public static String formatSpan(GameScreen screen, int minutes, String fallback) {
      appendSpan(screen, minutes, fallback);
      return GameScreen.logBuffer.toString();
   }

   /**
    * Writes minutes as up to three parts: days, hours and minutes. Each nonzero part starts with a
    * space and ends with unit text 258, 264 or 261; for 1505 minutes, 25 hours with 5 left become
    * 1 day, 1 hour and 5 minutes. A zero or negative value gives fallback alone.
    */
   public static void appendSpan(GameScreen screen, int minutes, String fallback) {
      StringBuffer buf = GameScreen.logBuffer;
      buf.setLength(0);
      if(minutes >= 0) {
         int mins = minutes;
         int totalHours = 0;
         // Below 60 minutes this is skipped, so totalHours stays 0 and mins keeps the whole value.
         if(minutes >= 60) {
            totalHours = minutes / 60;
            mins = minutes % 60;
         }

         int days = totalHours / 24;
         int hours = totalHours - days * 24;
         if(days > 0) {
            buf.append(' ').append(days).append(screen.textTable.getText(258));
         }

         if(hours > 0) {
            buf.append(' ').append(hours).append(screen.textTable.getText(264));
         }

         if(mins > 0) {
            buf.append(' ').append(mins).append(screen.textTable.getText(261));
         }

         if(days == 0 && hours == 0 && mins == 0) {
            buf.append(fallback);
         }
      } else {
         buf.append(fallback);
      }

   }

   /**
    * Like appendSpan but keeps only the largest nonzero unit, then adds a space and text 683; for
    * 1505 minutes only the day part is written. Zero or negative minutes give text 686. The result
    * is left in GameScreen.logBuffer, since the method returns nothing.
    */
   public static void formatRemaining(int minutes) {
      StringBuffer buf = GameScreen.logBuffer;
      buf.setLength(0);
      if(minutes >= 0) {
         int mins = minutes;
         int totalHours = 0;
         if(minutes >= 60) {
            totalHours = minutes / 60;
            mins = minutes % 60;
         }

         int days = totalHours / 24;
         int hours = totalHours - days * 24;
         // The else chain stops at the first nonzero unit, so 125 minutes shows only the 2 hours
         // and drops the 5 minutes.
         if(days > 0) {
            buf.append(' ').append(days).append(game.textTable.getText(258));
         } else if(hours > 0) {
            buf.append(' ').append(hours).append(game.textTable.getText(264));
         } else if(mins > 0) {
            buf.append(' ').append(mins).append(game.textTable.getText(261));
         }

         if(days == 0 && hours == 0 && mins == 0) {
            buf.append(game.textTable.getText(686));
         } else {
            buf.append(' ');
            buf.append(game.textTable.getText(683));
         }
      } else {
         buf.append(game.textTable.getText(686));
      }

   }

   /**
    * Uses text 265 as the fallback for zero or negative spans.
    */
   public static String formatSpanDefault(GameScreen screen, int minutes) {
      return formatSpan(screen, minutes, screen.textTable.getText(265));
   }

   public static Date toDate(long time) {
      Date date = new Date();
      date.setTime(time);
      return date;
   }

   /**
    * Inserts item into a list kept ascending by toString order, unless an equal element is already
    * there. It walks pairs (current, next) and inserts right after current as soon as item is no
    * greater than next or there is no next.
    */
   static void insertSorted(Object item, Vector list) {
      if(!list.contains(item)) {
         if(list.size() == 0) {
            list.addElement(item);
         } else {
            for(int i = 0; i < list.size(); ++i) {
               Object current = list.elementAt(i);
               Object next = list.size() <= i + 1?null:list.elementAt(i + 1);
               // Only an item smaller than the first element can reach this branch on a sorted
               // list, so it goes to the front; in [b, d], "a" goes to index 0.
               if(item.toString().compareTo(current.toString()) < 0) {
                  list.insertElementAt(item, 0);
                  break;
               }

               int cmp;
               if(next != null) {
                  cmp = item.toString().compareTo(next.toString());
               } else {
                  // At the last element, -1 forces insertion at the end; in [b, d], "e" passes
                  // index 0 because e > d, then goes after d.
                  cmp = -1;
               }

               // A tie with next still inserts before it; in [b, d], "c" is placed at index 1.
               if(cmp <= 0) {
                  list.insertElementAt(item, i + 1);
                  break;
               }
            }

         }
      }
   }

   /**
    * Bubble sort of the first count entries by ascending buildTime; the strict > comparison keeps
    * equal times in their old order.
    */
   static void sortUnitsByBuildTime(UnitType[] units, int count) {
      for(int i = 0; i < count; ++i) {
         for(int j = 1; j < count - i; ++j) {
            if(units[j - 1].buildTime > units[j].buildTime) {
               UnitType swap = units[j - 1];
               units[j - 1] = units[j];
               units[j] = swap;
            }
         }
      }
   }

   /**
    * Bubble sort of all entries by lastSeen, descending when newestFirst is true and ascending
    * otherwise; equal values keep their order.
    */
   static void sortByLastSeen(ServerEntry[] entries, boolean newestFirst) {
      for(int i = 0; i < entries.length; ++i) {
         for(int j = 1; j < entries.length - i; ++j) {
            if(newestFirst) {
               if(entries[j - 1].lastSeen < entries[j].lastSeen) {
                  ServerEntry swap = entries[j - 1];
                  entries[j - 1] = entries[j];
                  entries[j] = swap;
               }
            } else if(entries[j - 1].lastSeen > entries[j].lastSeen) {
               ServerEntry swap = entries[j - 1];
               entries[j - 1] = entries[j];
               entries[j] = swap;
            }
         }
      }
   }

   /**
    * Appends "(H:MM) " for the entry's creation time to buf and also returns the same text as a
    * new String. The hour is not padded, so 9:05 becomes "(9:05) ".
    */
   static String appendStartTime(StringBuffer buf, ServerEntry entry) {
      StringBuffer copy = new StringBuffer();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(entry.createdAt);
      int hour = calendar.get(11);
      buf.append('(');
      NumberText.append(buf, hour);
      buf.append(':');
      copy.append('(');
      NumberText.append(copy, hour);
      copy.append(':');
      int minute = calendar.get(12);
      // A single-digit minute gets a leading zero here, written to both buffers.
      if(minute < 10) {
         NumberText.append(buf, 0);
         NumberText.append(copy, 0);
      }

      NumberText.append(buf, minute);
      buf.append(") ");
      NumberText.append(copy, minute);
      copy.append(") ");
      return copy.toString();
   }

   /**
    * Writes a minute count into buf as days, hours and minutes, handling any remainder by
    * recursion, and leaves a single space for zero or negative input. Compact mode reads unit
    * suffixes units[0..2] for minute, hour and day. Full mode puts a space before the unit and
    * reads singular and plural pairs from units[0..5].
    */
   public static void formatMinutes(StringBuffer buf, int minutes, String[] units, boolean compact) {
      buf.setLength(0);
      if(minutes <= 0) {
         buf.append(' ');
      } else {
         int remainder;
         if(minutes < 60) {
            if(compact) {
               buf.append(minutes).append(units[0]);
            } else {
               buf.append(minutes).append(' ');
               buf.append(minutes == 1?units[0]:units[1]);
            }
         } else if(minutes < 1440) {
            remainder = minutes % 60;
            int hours = minutes / 60;
            if(compact) {
               // With units {"m","h","d"} in compact mode, 1505 minutes gives "1d" with 65 left,
               // which recurses to "1h 5m", so the result is "1d 1h 5m".
               buf.append(hours).append(units[1]);
            } else {
               buf.append(hours).append(' ');
               buf.append(hours == 1?units[2]:units[3]);
            }

            if(remainder > 0) {
               // A fresh buffer is needed because the recursive call clears the buffer it is
               // given, which would erase what buf already holds.
               StringBuffer rest = new StringBuffer();
               formatMinutes(rest, remainder, units, compact);
               buf.append(' ').append((Object)rest);
            }
         } else if(minutes >= 1440) {
            remainder = minutes % 1440;
            int days = minutes / 1440;
            if(compact) {
               buf.append(days).append(units[2]);
            } else {
               buf.append(days).append(' ');
               buf.append(days == 1?units[4]:units[5]);
            }

            if(remainder > 0) {
               StringBuffer rest = new StringBuffer();
               formatMinutes(rest, remainder, units, compact);
               buf.append(' ').append((Object)rest);
            }
         }
      }

   }

   /**
    * Looks up the unit type at slotTable[row][column] and returns its typeId; there is no bounds
    * check, so row must be 0..7 and column 0..3.
    */
   public static short lookupTypeId(short row, short column) {
      return unitTypes[slotTable[row][column]].typeId;
   }

   /**
    * Finds the unit's slot through UnitType.indexOf and returns that slot's value in the given
    * column of neighborTable, or 0 when the type is not found.
    */
   public static int lookupValue(short typeId, byte column) {
      byte index = UnitType.indexOf(typeId);
      return index != -1?neighborTable[index][column]:0;
   }

   /**
    * listType 0 reads the short list directly, and any other value goes through mapOrder into the
    * full list; for example index 0 with listType 1 returns mapIds[37], which is 2057.
    */
   public static int lookupScore(byte listType, int index) {
      return listType == 0?mapIdsShort[index]:mapIds[mapOrder[index]];
   }

   /**
    * Indexes the full list directly rather than through mapOrder, returning -1 when out of range.
    */
   public static int getMapTime(int index) {
      return index >= 0 && index < mapIds.length?mapIds[index]:-1;
   }

   public static String getMapName(int index) {
      return index >= 0 && index < mapNames.length?mapNames[index]:null;
   }

   /**
    * Gives 19 for listType 0 and 54 otherwise, which are the valid index ranges for lookupScore
    * and getMapNameByType.
    */
   public static int countMaps(byte listType) {
      return listType == 0?mapIdsShort.length:mapOrder.length;
   }

   public static String getMapNameByType(byte listType, int index) {
      return listType == 0?mapNamesShort[index]:mapNames[mapOrder[index]];
   }

   /**
    * Reads the player count of the map at this position in mapOrder, without a bounds check.
    */
   public static byte getMapType(short index) {
      return mapSizes[mapOrder[index]];
   }

   /**
    * Unlike getMapType, indexes mapSizes directly, with -1 for an out-of-range index.
    */
   public static byte getMapTypeSafe(short index) {
      return index >= 0 && index < mapSizes.length?mapSizes[index]:-1;
   }

   /**
    * Turns a position in the chosen list into a full-list index; short-list positions are returned
    * as they are.
    */
   public static short resolveIndex(byte listType, short index) {
      return listType == 0?index:mapOrder[index];
   }

   /**
    * Here only listType 1 selects the full list and every other value the short one, while
    * lookupScore sends every nonzero value to the full list. It returns the name of the first
    * matching id, or null.
    */
   public static String findMapName(byte listType, int mapId) {
      int[] ids;
      String[] names;
      if(listType == 1) {
         ids = mapIds;
         names = mapNames;
      } else {
         ids = mapIdsShort;
         names = mapNamesShort;
      }

      int length = ids.length;

      for(int i = 0; i < length; ++i) {
         if(ids[i] == mapId) {
            return names[i];
         }
      }

      return null;
   }

   /**
    * Returns the player count of the first full-list map with this id, or 2 when none matches.
    */
   public static byte findMapType(int mapId) {
      int length = mapIds.length;

      for(int i = 0; i < length; ++i) {
         if(mapIds[i] == mapId) {
            return mapSizes[i];
         }
      }

      return 2;
   }

   /**
    * Finds the map's position i in the short list and returns timingTable[2i] when first is true,
    * else timingTable[2i+1]; for example id 2082 at position 1 reads entry 2 or 3. Ids not in the
    * short list give 0.
    */
   public static int lookupTiming(int mapId, boolean first) {
      for(int i = 0; i < 19; ++i) {
         if(mapIdsShort[i] == mapId) {
            if(first) {
               return timingTable[i << 1];
            }

            return timingTable[(i << 1) + 1];
         }
      }

      return 0;
   }

   /**
    * Returns the item at currentIndex; initItems must have filled the array first, or the slot
    * holds null.
    */
   public static QuestState currentItem() {
      if(itemList == null) {
         initItems();
      }

      return itemList[currentIndex];
   }

   public static byte countItems() {
      // Once the game has started and itemList exists this is always 21, the array length; before
      // that it reports levelIndex.
      return game.started && itemList != null?(byte)itemList.length:levelIndex;
   }

   public static void setLevelIndex(byte index) {
      levelIndex = index;
   }

   /**
    * Prepends pad until text reaches width; longer text is returned unchanged. For example width
    * 5, pad '0' and "42" give "00042".
    */
   public static String padLeft(int width, char pad, String text) {
      String result = text;
      if(width > text.length()) {
         int missing = width - text.length();

         for(int i = 0; i < missing; ++i) {
            result = (new StringBuffer(String.valueOf(pad))).append(result).toString();
         }
      }

      return result;
   }

   /**
    * Builds a code from the map's name, cut to 10 characters, with spaces removed and upper-cased,
    * followed by five random digits. For example "Kwai River Bridge" becomes "KWAIRIVER" plus a
    * value such as "00042".
    */
   public static String generateMapCode(int index) {
      String name = mapNames[index];
      String code;
      if(name.length() > 10) {
         code = name.substring(0, 10);
      } else {
         code = name;
      }

      code = StringUtils.replace(code, " ", "").toUpperCase();
      // The remainder keeps the number at 0..99999, and padLeft makes it exactly five digits.
      return (new StringBuffer(String.valueOf(code))).append(padLeft(5, '0', String.valueOf(Math.abs(randomSource.nextInt()) % 100000))).toString();
   }

   /**
    * Loads the text arrays in a fixed order: stage labels, day labels, the message list, then
    * timeNames. Each reads game.textTable, so game must be ready first.
    */
   private static void initStringsA() {
      initStringsC();
      initStringsB();
      initMessages();
      timeNames = new String[10];
      timeNames[0] = game.textTable.getText(104);
      timeNames[1] = game.textTable.getText(106);
      // A fixed zero-time text rather than a text-table entry.
      timeNames[2] = "00:00:00";
      timeNames[3] = game.textTable.getText(232);
      timeNames[4] = game.textTable.getText(357);
      timeNames[5] = game.textTable.getText(320);
      timeNames[6] = game.textTable.getText(313);
      timeNames[7] = game.textTable.getText(110);
      timeNames[8] = game.textTable.getText(462);
      timeNames[9] = game.textTable.getText(695);
   }

   /**
    * Fills GameScreen.messages with every text of game.textTable, text i at index i, then the two
    * String[] that optionNames and flagNames index.
    */
   private static void initMessages() {
      Vector messages = GameScreen.messages;
      messages.removeAllElements();
      int count = game.textTable.size();

      for(int i = 0; i < count; ++i) {
         messages.addElement(game.textTable.getText(i));
      }

      // optionNames and flagNames are recorded as the positions where the two arrays land, right
      // after the count plain texts.
      optionNames = messages.size();
      messages.addElement(new String[]{game.textTable.getText(259), game.textTable.getText(260), game.textTable.getText(262), game.textTable.getText(263), game.textTable.getText(256), game.textTable.getText(257)});
      flagNames = messages.size();
      messages.addElement(new String[]{game.textTable.getText(756), game.textTable.getText(757), game.textTable.getText(758)});
   }

   /**
    * Seven labels; slotStateLabels is the same array, so a change shows through both names.
    */
   private static void initStringsB() {
      dayNames = new String[7];
      slotStateLabels = dayNames;
      dayNames[0] = game.textTable.getText(370);
      dayNames[1] = game.textTable.getText(371);
      dayNames[2] = game.textTable.getText(372);
      dayNames[3] = game.textTable.getText(373);
      dayNames[4] = game.textTable.getText(374);
      dayNames[5] = game.textTable.getText(376);
      dayNames[6] = game.textTable.getText(225);
   }

   /**
    * 39 labels shared with softKeyLabels; entry 32 is written after 33 and 34, yet every index
    * 0..38 gets a value.
    */
   private static void initStringsC() {
      stageNamesA = new String[39];
      softKeyLabels = stageNamesA;
      stageNamesA[0] = game.textTable.getText(155);
      stageNamesA[1] = game.textTable.getText(162);
      stageNamesA[2] = game.textTable.getText(159);
      stageNamesA[3] = game.textTable.getText(160);
      stageNamesA[4] = game.textTable.getText(114);
      stageNamesA[5] = game.textTable.getText(156);
      stageNamesA[6] = game.textTable.getText(278);
      stageNamesA[7] = game.textTable.getText(161);
      stageNamesA[8] = game.textTable.getText(273);
      stageNamesA[9] = game.textTable.getText(111);
      stageNamesA[10] = game.textTable.getText(356);
      stageNamesA[11] = game.textTable.getText(243);
      stageNamesA[12] = game.textTable.getText(407);
      stageNamesA[13] = game.textTable.getText(375);
      stageNamesA[14] = game.textTable.getText(130);
      stageNamesA[15] = game.textTable.getText(226);
      stageNamesA[16] = game.textTable.getText(270);
      stageNamesA[17] = game.textTable.getText(310);
      stageNamesA[18] = game.textTable.getText(267);
      stageNamesA[19] = game.textTable.getText(268);
      stageNamesA[20] = game.textTable.getText(390);
      stageNamesA[21] = game.textTable.getText(323);
      stageNamesA[22] = game.textTable.getText(452);
      stageNamesA[23] = game.textTable.getText(627);
      stageNamesA[24] = game.textTable.getText(453);
      stageNamesA[25] = game.textTable.getText(163);
      stageNamesA[26] = game.textTable.getText(624);
      stageNamesA[27] = game.textTable.getText(279);
      stageNamesA[28] = game.textTable.getText(614);
      stageNamesA[29] = game.textTable.getText(164);
      stageNamesA[30] = game.textTable.getText(109);
      stageNamesA[31] = game.textTable.getText(391);
      stageNamesA[33] = game.textTable.getText(368);
      stageNamesA[34] = game.textTable.getText(123);
      stageNamesA[32] = game.textTable.getText(451);
      stageNamesA[35] = game.textTable.getText(696);
      stageNamesA[36] = game.textTable.getText(697);
      stageNamesA[37] = game.textTable.getText(693);
      stageNamesA[38] = game.textTable.getText(741);
   }

   // xorshift step on the shared seed
   public static int nextRandom(int upperBound) {
      seed ^= seed << 21;
      seed ^= seed >>> 35;
      seed ^= seed << 4;
      // The remainder of a negative seed is negative, and Math.abs folds it back into the range.
      return (int)Math.abs(seed % upperBound);
   }

   /**
    * Derives layout cells for a fixed 320 by 240 screen, with x offset by 42 horizontally and 24
    * vertically. For x = 10, margin = 20 and scale = 2 this gives layoutX = 134, layoutY = 103,
    * layoutW = 150 and layoutH = 110; a scale of 0 throws.
    */
   public static void computeLayout(int x, int margin, int scale) {
      short screenWidth = 320;
      short screenHeight = 240;
      int offsetX = x + 42;
      x += 24;
      layoutX = (screenWidth - offsetX) / scale;
      layoutY = (screenHeight - x) / scale;
      layoutW = (screenWidth - margin) / scale;
      layoutH = (screenHeight - margin) / scale;
   }

   // Second names of the members above, as other classes call them
   public static QuestState getQuest() { return currentItem(); }
   public static QuestState getScenario() { return currentItem(); }
   public static int getUnlockedLevel() { return countItems(); }
   public static int lastItemIndex() { return countItems(); }
   public static int unlockedCount() { return countItems(); }
   public static int getSaveCount() { return countItems(); }
   public static void setUnlockedLevel(byte level) { setLevelIndex(level); }
   public static int getLevelCount(byte listType) { return countMaps(listType); }
   public static int mapCount(byte listType) { return countMaps(listType); }
   public static int mapId(byte listType, int index) { return lookupScore(listType, index); }
   public static String mapName(byte listType, short index) { return getMapNameByType(listType, index); }
   public static int mapNumber(short index) { return getMapType(index); }
   public static int mapIdFor(short code) { return getMapTime(code); }
   public static String sideNameFor(short code) { return getMapName(code); }
   public static byte sideIndexFor(short code) { return getMapTypeSafe(code); }
   /**
    * The short mapId widens to int for the search among the short-list ids.
    */
   public static int getHandicap(short mapId, boolean first) { return lookupTiming(mapId, first); }
   public static int random(int upperBound) { return nextRandom(upperBound); }
   public static void copyInto(Vector target, Vector source) { replaceContents(target, source); }
   public static Vector collectMessages(Vector source) { return copyVector(source); }
   public static void sortEntries(ServerEntry[] entries, boolean newestFirst) { sortByLastSeen(entries, newestFirst); }
   public static void sortMessages(ServerEntry[] entries, boolean newestFirst) { sortByLastSeen(entries, newestFirst); }
   public static void sortUnits(UnitType[] units, int count) { sortUnitsByBuildTime(units, count); }
   public static String appendMessagePrefix(StringBuffer buf, ServerEntry entry) { return appendStartTime(buf, entry); }
   /**
    * Overloads formatTime by argument types; this one formats a duration into the buffer, not a
    * clock time.
    */
   public static void formatTime(StringBuffer buf, long ms, boolean withSeconds) { formatDuration(buf, ms, withSeconds); }
   public static void appendOptions(StringBuffer buf, int minutes, String[] units, boolean compact) { formatMinutes(buf, minutes, units, compact); }
   public static String formatShips(GameScreen screen, int minutes) { return formatSpanDefault(screen, minutes); }
   public static int raceNameKey(byte kind) { return findIdByCode(kind); }
   public static int spriteIndexFor(short typeId, byte column) { return lookupValue(typeId, column); }

   static {
      // Multi-tap key layouts: row 0 is lowercase, row 1 uppercase and row 2 digits. The letter
      // key rows end with the key's own digit.
      letterKeysA = new char[][]{{'a', 'b', 'c'}, {'A', 'B', 'C'}, {'1', '2', '3'}};
      symbolKeys = new char[][]{{' ', '.', '@', '1', '?', '!'}, {' ', ':', '(', ')', '1'}, {'1'}};
      letterKeysB = new char[][]{{'a', 'b', 'c', '2'}, {'A', 'B', 'C', '2'}, {'2'}};
      letterKeysC = new char[][]{{'d', 'e', 'f', '3'}, {'D', 'E', 'F', '3'}, {'3'}};
      letterKeysD = new char[][]{{'g', 'h', 'i', '4'}, {'G', 'H', 'I', '4'}, {'4'}};
      letterKeysE = new char[][]{{'j', 'k', 'l', '5'}, {'J', 'K', 'L', '5'}, {'5'}};
      letterKeysF = new char[][]{{'m', 'n', 'o', '6'}, {'M', 'N', 'O', '6'}, {'6'}};
      letterKeysG = new char[][]{{'p', 'q', 'r', 's', '7'}, {'P', 'Q', 'R', 'S', '7'}, {'7'}};
      letterKeysH = new char[][]{{'t', 'u', 'v', '8'}, {'T', 'U', 'V', '8'}, {'8'}};
      letterKeysI = new char[][]{{'w', 'x', 'y', 'z', '9'}, {'W', 'X', 'Y', 'Z', '9'}, {'9'}};
      zeroKeys = new char[][]{{'0'}, {'0'}, {'0'}};
      // Single-letter unit suffixes, three of them, which suit the compact mode of formatMinutes.
      unitTagNames = new String[]{"m", "h", "d"};
      optionShortNames = unitTagNames;
      sizeCodes = new byte[]{1, 2, 2, 1, 2, 1, 1, 2};
      randomSource = new Random();
      kindZero = 0;
      kindOne = 1;
      kindTwo = 2;
      kindThree = 3;
      kindFour = 4;
      kindFive = 5;
      kindSix = 6;
      kindSeven = 7;
      typeZero = 0;
      typeOne = 1;
      typeTwo = 2;
      typeThree = 3;
      typeFour = 4;
      typeFive = 5;
      levelZero = 0;
      levelOne = 1;
      levelTwo = 2;
      levelThree = 3;
      levelFour = 4;
      phaseZero = 0;
      phaseOne = 1;
      phaseTwo = 2;
      phaseThree = 3;
      phaseFour = 4;
      phaseFive = 5;
      phaseSix = 6;
      phaseSeven = 7;
      phaseEight = 8;
      phaseNine = 9;
      phaseTen = 10;
      phaseEleven = 11;
      phaseTwelve = 12;
      modeZero = 0;
      modeOne = 1;
      flagZero = 0;
      flagOne = 1;
      flagTwo = 2;
      flagThree = 3;
      flagFour = 4;
      tierZero = 0;
      tierOne = 1;
      tierTwo = 2;
      tierThree = 3;
      tierFour = 4;
      tierFive = 5;
      ratioTable = new int[]{75, 50, 0, 75, 50, 0, 75, 50, 0, 50, 0, 0, 50, 50, 0, 50, 75, 25, 50, 25, 25, 75, 25, 25, 75, 0, 25, 50, 50, 0, 50, 50, 0, 50, 25, 0, 50, 100, 0, 50, 100, 0, 75, 0, 0, 50, 50, 0, 50, 50, 0, 50, 50, 0, 50, 25, 0, 50, 50, 0, 50, 100, 0};
      formatTokens = new String[]{"{1}", "{2}", "{3}", "{4}"};
      // Only allocated here; initTables fills it, so decoding before that sees zeros.
      hexDecodeTable = new byte[255];
      hexDigitChars = new char[16];
   }
}
