import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas whose screens each run their own loop. A screen sets screenState, polls
 * the static lastKey, and returns once screenState changes. Most state is static and shared by
 * every instance.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
  public static int headerMode;
  public static int startMode;
  public static int pendingScreen;
  public static boolean allLevelsOpen;
  public static boolean soundEnabled;
  public static boolean vibrationEnabled;
  public static boolean musicEnabled;
  public static boolean paused;
  public static boolean gameOver;
  public static byte fontIndex;
  public static byte smallFontIndex;
  public static byte largeFontIndex;
  public static int menuX;
  public static int menuY;
  public static int menuWidth;
  public static int menuHeight;
  public static boolean firstLaunch;
  public static boolean showIntro = true;
  public static boolean showHints;
  public static boolean autoSave = true;
  public static boolean demoMode;

  //
  // Resource names packed into ints; decoded at runtime by FrameTimer.decodeString().
  //
  public static final int[] encodedText;
  public static final int[] encodedLabel;
  public static final int[] encodedWord;
  public static final int[] encodedPhrase;
  public static final int[] encodedChar;
  public static final int[] encodedSplashName;
  public static final int[] encodedToken;
  public static final int[] encodedTerm;
  public static final int[] encodedEntry;
  public static final int[] encodedSplashSuffix;
  public static final int[] encodedKey;
  public static String pendingText;
  private int scrollSpeed;
  private int scrollStep;
  private static int screenOffsetX;
  private static int screenOffsetY;
  public static int levelButtonCount;
  private int iconSpacing;
  private int iconWidth;
  private int iconHeight;
  public static int textLinesHeight;
  public static int startLives;
  private int marginX;
  private int marginY;
  public static int bonusCount;
  private int panelWidth;
  private int panelHeight;
  public static boolean cheatsEnabled;
  public static int baseSpeed;
  public static int minSpeed;
  public static int speedStep;
  public static int shadowColor;
  public static int textColor;
  public static int[] scoreTable;
  public static int maxItems;
  public static int itemCount = 3;
  public static Image[] itemImages;
  public static int[][] offsetPairs;
  public static int frameIndex;
  public static int[] frameOrder;
  private boolean needsRepaint;
  private boolean loadingDone;
  public static boolean gameStarted;
  private static boolean splashFailed;
  public static boolean inGame;
  private boolean keyUpHeld;
  private boolean keyDownHeld;
  private boolean keyLeftHeld;
  private boolean drawBackground;
  private boolean keyFireHeld;
  public static boolean levelComplete;
  public static boolean levelFailed;
  public static boolean timeOver;
  public static boolean hintShown;
  public static boolean tutorialDone;
  public static boolean bonusActive;
  public static boolean cancelled;
  public static boolean resumeAvailable;
  private boolean blinkOn;
  public static boolean recordBeaten;
  public static boolean gameFinished;
  private boolean scoreChanged;
  public static boolean saveRequested;
  public static boolean soundAvailable;
  private boolean firstFrame;
  private boolean fullRedraw;
  public static boolean inputLocked;
  public static boolean pauseRequested;
  private boolean touchActive;
  private boolean pointerPressed;
  private boolean pointerDragged;
  private boolean pointerReleased;
  public static boolean exitRequested;
  public static boolean menuFromGame;
  public static int timeLeft;
  public static int timeLimit;
  private int timerTicks;
  public static int messageTimer;
  public static int animFrame;
  public static int bonusScore;
  private int flashTimer;
  private int promptSlide;
  public static int worldX;
  public static int worldY;
  public static int inputDelay;
  public static int[] bestScores;
  public static int coins;
  private int[][] particles;
  private static byte[][] pauseMenuTable;
  public static boolean scriptRunning;
  private int scriptStep;
  private int[][] tileMap;
  private int[] tileFlags;
  private Image[] tileImages;
  private int[] tileTypes;
  private int levelWidth;
  public static int levelCount;
  private int levelHeight;
  public static int lives;
  public static boolean continueGame;
  private int playerX;
  private int playerY;
  private int playerDir;
  private int[] enemyX;
  private int[] enemyY;
  private int[] enemyType;
  private int[][] enemyPaths;
  private int[] enemyState;
  private Image[] enemyImages;
  private int[] enemyFrame;
  private int enemyCount;
  public static boolean bossStage;
  private int unitSize;
  public static TextFont[] fonts;
  private Image backgroundImage;
  private int backgroundX;
  private int backgroundY;
  public static Font systemFont;
  public static long lastFrameTime;
  public Graphics graphics;
  private static boolean interrupted;
  public static int autoScrollSpeed;
  public static boolean debugMode;
  public static String valueMarker;
  private static int screenHeight;
  private static int fullHeight;
  private int[] bulletX;
  private int[] bulletY;
  private int[][] bulletData;
  private int shotDelay;
  private int fireTimer;
  private int reloadTime;
  private Image[] bulletImages;
  private Image[] explosionImages;
  private int explosionX;
  private int explosionY;
  private int explosionFrame;
  private int explosionCount;
  public static int comboCount;
  private int hudX;
  private int hudY;
  private int hudWidth;
  public int[] keyMap;
  public int[] keyStates;
  private int targetX;
  private int targetY;
  private int velocityX;
  private int velocityY;
  private int arcHeight;
  private int jumpPower;
  private int jumpTimer;
  private int[] digits;
  private int stepCounter;
  public static long levelStartTime;
  private int pauseStart;
  private int bonusX;
  private int[][] itemData;
  private int[] itemY;
  private int[] itemKind;
  private int[][] platformData;
  private int[] platformX;
  private Image[] platformImages;
  private int[] platformY;
  private Image[] decorImages;
  private int[] decorX;
  private int[] decorY;
  private int decorCount;
  private int platformCount;
  private int itemTotal;
  private int itemsCollected;
  private int pointerX;
  private int pointerY;
  private int pointerTarget;
  private int dragStartY;
  private int dragDeltaX;
  private int dragDeltaY;
  private int viewX;
  private int viewY;
  private int cameraX;
  private int cameraY;
  private int cameraSpeed;
  private int shakeTimer;
  public static int lastKey;
  public static int[] keyHistory;
  public static boolean keyRepeat;
  public static boolean anyKeyPressed;
  public int[] numberKeys;
  public static int starCount;
  public int[] encodedTail;
  private int starX;
  private int starY;
  public static Image[] starImages;
  public static int bestTime;
  public static int maxDigits;
  public static int highScore;
  public static int starsTaken;
  public static int levelScore;
  public static int timeBonus;
  public static int lifeBonus;
  private int countX;
  private int countY;
  public static int totalScore;
  public static int rankIndex;
  public static int rankPoints;
  public static int attempts;
  public static int deaths;
  public static String playerName;
  public static long playTime;
  public static int recordLevel;
  public static int recordScore;
  public static int recordTime;
  private boolean[] levelCompleted;
  private boolean[] levelUnlocked;
  public static boolean recordSaved;
  public static int storeSize;
  public static byte language;
  public static boolean[] achievements;
  private int[] achievementTimes;
  private int achievementIndex;
  private Image achievementImage;
  private int achievementTimer;
  public static boolean achievementShown;
  private int bannerX;
  private int bannerTimer;
  public static int menuCursor;
  public static int[] menuPositions;
  public static long menuTime;
  public static int menuItemCount;
  public static boolean menuChanged;
  public static int textScrollOffset;
  public static String[] labels;
  public static int[] lineWidths;
  public static int textAreaX;
  public static int textAreaY;
  public static int textAreaWidth;
  public static int textAreaHeight;
  public static int lineHeight;
  public static int visibleLines;
  public static int softKeyLeftX;
  public static int softKeyRightX;
  public static int softKeyY;
  public static int titleY;
  public static int titleHeight;
  public static int footerY;
  public Image bufferImage;
  private static Image vignetteImage;
  private static int vignetteHeight;
  private static int vignetteWidth;
  public static int arrowX;
  public static int arrowY;
  public static int arrowSize;
  public static int arrowFrame;
  public static int arrowTimer;
  public static int arrowColor;
  private int[][] stripeData;
  public short lastSound = -1;
  private int[] stripeX;
  private int[] stripeY;
  private int[] gridValues;
  private int gridIndex;
  private Image[] cloudImages;
  private int[][] cloudData;
  private int[] cloudX;
  private Image[] birdImages;
  private int birdX;
  private int birdY;
  private int birdFrame;
  private int[] birdPath;
  private int birdCount;
  private int birdTimer;
  public static int levelSlots;
  public static int levelColumns;
  public static int pageCount;
  private int tickInterval;
  private int sunX;
  private int sunY;
  private int sunFrame;
  public static boolean nightMode;
  private Image sunImage;
  public static int weather;
  private static byte[][] mainMenuTable;
  public static int scriptIndex;
  public static boolean scriptDone;
  private static Random random;
  private int randomSeed;
  private Image frameImage;
  private int frameColor;
  public static boolean shakeScreen;
  private Image backImage;
  private Image footerImage;
  private int headerHeight;
  public static int softKeyLeft;
  public static int softKeyRight;
  public static byte previousScreen;
  public static byte screenState;
  public static byte nextScreen;
  private int[][] fishData;
  private Image[] fishImages;
  private int[] fishX;
  private int[] fishY;
  public static boolean fishingActive;
  public static boolean fishCaught;
  public static boolean lineBroken;
  public Image[] iconImages;
  public int iconSize;
  public int iconGap;
  public static int iconCount;
  private int[][] iconRects;
  public static int pageX;
  public static int pageY;
  public static int pageWidth;
  public static int pageHeight;
  public static int thumbWidth;
  public static int thumbHeight;
  public static int thumbGap;
  public static int thumbColumns;
  public static int[] thumbOrder;
  public static boolean thumbsLoaded;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int buttonWidth;
  public static int buttonHeight;
  public static int buttonGap;
  public static int dialogTitleY;
  public String[] dialogLines;
  private int dialogRows;
  private int dialogColumns;
  private int[] dialogChoices;
  private int dialogChoice;
  private int dialogTimer;
  public static Image cursorImage;
  private int cursorImageX;
  private int cursorImageY;
  private int cursorFrame;
  private int cursorSpeed;
  private int cursorTimer;
  public Image overlayImage;
  public int overlayIndex;
  public static int mapX;
  public static int mapY;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapColumns;
  public static int mapRows;
  public static int tileWidth;
  public static int tileHeight;
  public static int[][] mapLayerBack;
  public static int[][] mapLayerFront;
  private Image[] mapImages;
  public static int spawnX;
  public static int spawnY;
  public static int exitX;
  private int selectCooldown;
  private int exitTimer;
  public static int currentPage;
  public static int pageTarget;
  public static Image[] pageImages;
  public static int lockX;
  public static int lockY;
  public static int lockSize;
  public static int badgeX;
  public static int badgeY;
  public static int badgeSize;
  public static int badgeFrame;
  public static Image[] badgeImages;
  public static int badgeCount;
  public static int lockCount;
  private int tableRows;
  private int tableColumns;
  private int tableCells;
  private int[] tableValues;
  private int tableIndex;
  private Image tableImage;
  private int tableFrame;
  public static int selectedSlot;
  public static int slotX;
  public static int slotY;
  public static int slotSize;
  private int slideX;
  private int slideY;
  private int scrollRemaining;
  private static int slideSpeed;
  private static int slideDirection;
  private int rowStep;
  private Image[][] animationFrames;
  private Image[] animationImages;
  public static int titleOffset;
  private static long frameDelay;
  public static int particleX;
  public static int particleY;
  public static int particleCount;
  public static int particleSize;
  private Image[] particleImages;
  public int particleTimer;
  private int particleIndex;
  public int promptOffsetBase;
  public static int promptOffset;
  public static int promptTimer;
  public static boolean promptAnswer;
  public static int promptIndex;
  public static int promptType;
  public static boolean promptVisible;
  public static short[] spriteX;
  public static short[] spriteY;
  public static short[] spriteWidth;
  public static short[] spriteHeight;
  public static Image[] spriteImages;
  public static byte[] spriteFlags;
  public static short[] spriteOffsetX;
  public static short[] spriteOffsetY;
  private Image[] effectImages;
  private int effectX;
  private int effectY;
  private int effectFrame;
  private Image effectImage;
  private int effectRows;
  private int effectColumns;
  private int effectCells;
  private int[] effectOrder;
  private int effectDuration;
  public boolean effectsEnabled;
  public static String[][] textTable;
  private int textWidth;
  private int textDelay;
  public boolean textVisible;
  private int scrollerX;
  private int scrollerY;
  private int scrollerWidth;
  private int scrollerSpeed;
  private Image[] scrollerImages;
  public static Thread gameThread;
  private static long frameStartTime;
  private static long frameEndTime;
  private static long frameDuration;
  public static long updateTime;
  public static long paintTime;
  private static long sleepTime;
  private static long idleTime;
  private static long loadTime;
  private static long saveTime;
  private static long resumeTime;
  private static long pauseTime;
  public static long totalTime;
  public int pendingKey;
  public static boolean keyReleased;
  public static int touchX;
  public static int touchY;
  public int touchedItem;
  private int[][] enemyWaves;
  private int[] waveTimers;
  private int[] waveCounts;
  private int[] waveTypes;
  private int[][] bonusData;
  private int[] bonusKinds;
  private Image[] bonusImages;
  private int[] bonusFrames;
  private Image[] heroImages;
  private int[] heroFrames;
  private byte[][] heroAnimations;
  private int[] heroTimings;
  public static boolean leftPressed;
  public static boolean rightPressed;
  public static boolean upPressed;
  public static boolean downPressed;
  public static boolean firePressed;
  private byte[][] activeScript;
  private boolean scriptPaused;
  private int scriptLine;
  private byte scriptCommand;
  private int scriptWait;
  private byte scriptTarget;
  private byte scriptAction;
  private byte scriptValue;
  private byte scriptFlag;
  private int tutorialX;
  private int tutorialY;
  private int tutorialStep;
  private String[] tutorialLines;
  private int tutorialDelay;
  private int arrowTargetX;
  private int arrowTargetY;
  private int highlightX;
  private int highlightY;
  private int highlightSize;
  public static int statusFlags;
  private static int screenWidth;
  private static int halfWidth;
  private static int halfHeight;
  public static int loadStep;
  public static int loadTotal;
  public static int loadProgress;
  public static int loadStage;

  static {
    showHints = true;
    firstLaunch = true;
    demoMode = false;
    // Delay in milliseconds between level select frames.
    frameDelay = 30L;
    lives = 5;
    soundAvailable = true;
    menuFromGame = false;
    autoScrollSpeed = 1;
    continueGame = false;
    pendingText = null;
    exitRequested = false;
    lastKey = 0;
    promptType = 0;
    bonusScore = 0;
    pauseRequested = false;
    // Up to 5 key codes are buffered.
    keyHistory = new int[5];
    inputLocked = false;
    cheatsEnabled = false;
    shakeScreen = false;
    thumbsLoaded = false;
    fishCaught = false;
    lineBroken = false;
    fishingActive = false;
    debugMode = false;
    bestScores = new int[2];
    startLives = 3;
    // With 9 levels per page and 3 pages, the pages span 27 positions.
    levelButtonCount = 9;
    pageCount = 3;
    // levelSlots sizes the per-level arrays built in each instance.
    levelSlots = 20;
    levelColumns = 6;
    promptVisible = false;
    int[] menuOrder = {1, 23, 13, 17, 5, 9};
    // Menu rows: kind, argument, count, flag, then entries.
    mainMenuTable = new byte[][]{{0, -1, 6, 0, 18, 5, 20, 12, 13, 7}, {0, 6, 4, 0, 8, 9, 32, 4},
        {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 44}, {3, 1, 0, 1}, {3, 6, 1, 1},
        {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
        {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1}, {1, 4, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1},
        {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35}, {1, 3, 1}, {0, 3, 2, 0, 10, 16}, {3, 18, 45, 1},
        {2, 2, 0, 1, 17, 18}, {1, 16, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
        {1, 39, 1}, {1, 40, 1}, {1, 15, 1}, {0, 15, 3, 0, 15, 31, 4}, {1, 31, 1}, {2, 2, 0, 1, 42, 43},
        {2, 2, 0, 1, 44, 45}, {1, 47, 1}, {1, 49, 1}, {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 41, 1}, {1, 32, 1},
        {0, 3, 1, 0, 4}, {1, 17, 1}, {1, 18, 1}, {1, 34, 1}, {3, 17, 0, 1}, {0, 3, 0, 0}};
    // The pause menu uses the same record layout as mainMenuTable.
    pauseMenuTable = new byte[][]{{0, -1, 4, 0, 2, 22, 11, 7}, {2, 2, 0, 1, 32, 33}, {1, 0, 1}, {1, 8, 1}, {1, 8, 1}, {1, 8, 1},
        {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10}, {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1},
        {3, 22, 13, 1}, {0, 22, 3, 0, 1, 18, 10}, {1, 23, 1}, {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27},
        {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28}, {0, 5, 2, 0, 3, 10}, {3, 5, 21, 1}};
    gameFinished = false;
    // Only entry 1 holds a pair, {-1, 1}; the other eight entries are empty arrays.
    offsetPairs = new int[][]{new int[0], {-1, 1}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
        new int[0]};
    slideSpeed = 2;
    particleSize = 4;
    starCount = 6;
    (new int[1])[0] = 796160768;
    encodedWord = new int[]{795042560};
    (new int[1])[0] = 794914304;
    (new int[1])[0] = 1836409088;
    (new int[1])[0] = 2003398144;
    encodedLabel = new int[]{795017216};
    (new int[1])[0] = 796157952;
    encodedPhrase = new int[]{795046446, 1886283520};
    (new int[1])[0] = 795344896;
    int[] spareCodes = {795356784, 1852243968};
    encodedKey = new int[]{796161070, 1886283520};
    (new int[1])[0] = 1668638208;
    (new int[1])[0] = 1936486144;
    encodedEntry = new int[]{1869766502};
    (new int[1])[0] = 1795162112;
    encodedTerm = new int[]{1869742080};
    (new int[1])[0] = 1986134016;
    int[] sparePathCodes = {796143662, 1886283520};
    encodedSplashName = new int[]{795638272};
    encodedSplashSuffix = new int[]{779120231};
    (new int[1])[0] = 1912602624;
    encodedText = new int[]{795242350};
    (new int[1])[0] = 778727527;
    (new int[1])[0] = 778922340;
    (new int[1])[0] = 778136946;
    int[] spareIconCodes = {794914350, 1886283520};
    int[] spareFileCodes = {796225070, 1886283520};
    (new int[1])[0] = 1936684544;
    encodedChar = new int[]{1811939328};
    int[] spareLongCodes = {1852142687, 1818851937, 1919156224};
    encodedToken = new int[]{1852571648};
    (new int[1])[0] = 1818652526;
    (new int[1])[0] = 1818386802;
    (new int[1])[0] = 1936680564;
    random = new Random();
    largeFontIndex = 0;
    fontIndex = 0;
    smallFontIndex = 1;
    maxItems = 7;
    // Shadow color 0x3C3C3C (dark gray) and text color 0xFFFFFF (white), as RGB ints.
    shadowColor = 3947580;
    textColor = 16777215;
    speedStep = 1;
    minSpeed = 2;
    baseSpeed = 10;
    storeSize = 256;
    valueMarker = "#0#";
    difficulty = 2;
    maxDigits = 9;
  }

  public GameScreen() {
    // Each instance gets its own copy of this packed value.
    encodedTail = new int[]{1818492928};
    fullRedraw = true;
    touchedItem = -1;
    effectsEnabled = true;
    overlayIndex = -1;
    overlayImage = null;
    graphics = null;
    scriptStep = 0;
    particleIndex = 0;
    pointerPressed = false;
    pointerX = -1;
    pointerDragged = false;
    pointerY = -1;
    pointerReleased = false;
    pointerTarget = -1;
    effectColumns = 4;
    effectRows = 1;
    // The cell counts are products fixed here: 4 effect cells, 3 grid cells, 1 table cell.
    // Changing the column or row counts afterwards does not update them.
    effectCells = effectColumns * effectRows;
    tickInterval = 1000;
    iconSpacing = 6;
    effectDuration = 14;
    // Room for 100 particles of 6 ints each.
    particles = new int[100][6];
    drawBackground = true;
    scrollDirection = 1;
    digits = new int[3];
    textDelay = 700;
    dragging = false;
    jumpPower = 12;
    arcHeight = 4;
    velocityY = 6;
    frameColor = 0;
    textVisible = true;
    firstFrame = true;
    touchActive = false;
    latestTouchX = 3;
    rowStep = 1;
    scrollStep = 1;
    scrollSpeed = 10;
    dialogColumns = 2;
    dialogRows = 1;
    tableColumns = 1;
    tableRows = 1;
    tableCells = tableColumns * tableRows;
    // These arrays take their size from the static levelSlots (20), so levelSlots must be set
    // before the first instance is built. Changing it later does not resize them.
    levelUnlocked = new boolean[levelSlots];
    levelOpen = new boolean[levelSlots];
    levelCompleted = new boolean[levelSlots];
    levelStarsTaken = new int[levelSlots];
    levelStarTotals = new int[levelSlots];
    levelScores = new int[levelSlots];
    pendingKey = -1;
    tutorialDelay = 5;
    gridColumns = 3;
    gridRows = 1;
    // Key codes of the keypad: '1'..'9', '*', '0', '#'.
    numberKeys = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
    unitSize = toFixed(1);
    // The thread is only created here; passing this runs this object's run() once the thread is
    // started.
    gameThread = new Thread(this);
    // Font.getFont(0, 0, 8) is the system face, plain style, small size.
    systemFont = Font.getFont(0, 0, 8);
  }

  //
  // Yes/no prompt: confirm keys answer true, cancel keys answer false.
  //
  private final void runConfirmScreen() {
    // The screen id is set before prepareScreen so that drawing during preparation already sees
    // this screen.
    screenState = 3;
    preloadFrames(3, true);
    if (backImage == null) {
      loadFooterImage(true);
    }
    // When the header image still could not be loaded, headerMode drops to 0 so the screen runs
    // without it.
    if (backImage == null) {
      headerMode = 0;
    }
    // The text area leaves one "0" width of margin on each side. On a 240-pixel screen with an
    // 8-pixel digit, lines wrap at 224.
    int textWidth = screenWidth - (fonts[fontIndex].stringWidth("0") << 1);
    labels = FrameTimer.resources.wrapText(textTable[0][0], fonts[fontIndex], textWidth, true);
    resetTextView();
    // lastKey is cleared before the loop, so a key still pending from the previous screen cannot
    // answer the prompt.
    lastKey = 0;
    promptOffset = toFixed(promptOffsetBase);
    // The prompt runs until something changes screenState away from 3. Exceptions inside a pass
    // are swallowed and the loop goes on.
    while (screenState == 3) {
      try {
        renderFrame();
        promptSlide = approachValue(promptSlide, 2, 0);
        // Right soft key, right, '#' and '6' answer no. Left soft key, fire, left, '4' and '5'
        // answer yes.
        switch (lastKey) {
          case -7:
          case -4:
          case 35:
          case 54:
            highlightSoftKey(lastKey);
            setSoundOn(false);
            break;
          case -6:
          case -5:
          case -3:
          case 52:
          case 53:
            highlightSoftKey(lastKey);
            setSoundOn(true);
            break;
          default:
            break;
        }
        Thread.sleep(50L);
      } catch (Exception e) {}
    }
  }

  //
  // Splash image, scaled down to the screen width when it is wider.
  //
  private final void runSplash() {
    screenState = 13;
    try {
      Image image = FrameTimer.loadImage(new StringBuffer().append(FrameTimer.decodeString(encodedSplashName))
          .append(FrameTimer.decodeString(encodedSplashSuffix)).toString());
      int maxWidth = screenWidth;
      if (image.getWidth() > maxWidth) {
        // The splash is scaled down to the screen width, keeping its proportions with integer
        // division. A 480x320 image on a 240-wide screen becomes 240x160. Images no wider than the
        // screen keep their size.
        image = FrameTimer.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), maxWidth,
            image.getHeight() * maxWidth / image.getWidth(), 0, false, true);
      }
      vignetteImage = image;
      vignetteWidth = vignetteImage.getWidth();
      vignetteHeight = vignetteImage.getHeight();
      // The width and height are clamped to the screen for drawing. A height above the screen is
      // cut here, not scaled.
      vignetteWidth = vignetteWidth > screenWidth ? screenWidth : vignetteWidth;
      vignetteHeight = vignetteHeight > screenHeight ? screenHeight : vignetteHeight;
      fadeScreen(10);
      showLoadingScreen();
      fadeScreen(-10);
      // The image reference is dropped before switching state, so the splash is not kept after the
      // fades.
      vignetteImage = null;
      saveState((byte) 0);
      return;
    } catch (Exception e) {
      NET_Lizard.reportError();
      splashFailed = true;
      return;
    }
  }

  private final void runMessageScreen() {
    messageTimer = 0;
    // The screen id is set before prepareScreen so that drawing during preparation already sees
    // this screen.
    screenState = 8;
    preloadFrames(8, true);
    int textWidth = screenWidth - (fonts[fontIndex].stringWidth("0") << 1);
    String message;
    // A finished game shows text 12. Any other case shows text 9.
    if (gameFinished) {
      message = textTable[0][12];
    } else {
      message = textTable[0][9];
    }
    // screen 8 draws these lines with drawMessageBox
    messageLines = FrameTimer.resources.wrapText(message, fonts[fontIndex], textWidth, true);
    resetTextView();
    lastKey = 0;
    while (screenState == 8) {
      messageTimer++;
      renderFrame();
      promptSlide = approachValue(promptSlide, 2, 0);
      // Right soft key, left soft key, fire, '#' and '5' close the message. Other keys are ignored
      // and left in lastKey.
      switch (lastKey) {
        case -7:
        case -6:
        case -5:
        case 35:
        case 53:
          // messageTimer is set to -1 for one final redraw before the screen is left. On every
          // other pass it counts frames upward from 1.
          messageTimer = -1;
          renderFrame();
          // Leaving the message screen sets screenState to 0, which ends the loop. lastKey is
          // cleared so the same press does not reach the next screen.
          screenState = 0;
          lastKey = 0;
          break;
        default:
          break;
      }
      try {
        Thread.sleep(50L);
      } catch (Exception e) {}
    }
  }

  //
  // Level selection: opens on the page that holds the current level.
  //
  private void runLevelSelect() {
    // The screen that was active on entry is kept so it can be restored on exit.
    byte savedScreen = screenState;
    resetTextView();
    int levelIndex = currentIndex;
    // Walks whole pages off the current level to find its page and slot. With 9 levels per page,
    // level 20 gives page 2, slot 2 (20 - 9 - 9). When the level is beyond pageCount *
    // levelButtonCount (27 with the defaults), no page matches and currentPage and selectedSlot keep
    // their previous values.
    for (int page = 0; page < pageCount; page++) {
      if (levelIndex < levelButtonCount) {
        currentPage = page;
        selectedSlot = levelIndex;
        break;
      }
      levelIndex -= levelButtonCount;
    }
    loadLevelSelector();
    // Input is held back for 5 frames after the screen opens. It counts down once per pass.
    inputDelay = 5;
    // The title starts a quarter of the screen height away, scaled, and eases back each frame. A
    // 320-pixel-high screen starts it at toFixed(80).
    titleOffset = toFixed(screenHeight >> 2);
    // This is used as a flag: the loop ends once it becomes 0.
    int running = 1;
    lastKey = 0;
    long lastTime = System.currentTimeMillis();
    while (running != 0) {
      long now;
      long elapsed = (now = System.currentTimeMillis()) - lastTime;
      lastTime = now;
      try {
        animateLevelSelect();
        if (swipeOffset > 0) {
          int step;
          // The page slide shrinks by an eighth of the screen width per frame, at least 1 pixel,
          // so narrow screens still finish. On a 240-pixel screen that is 30 per frame. swipeOffset
          // may end below zero, which the "> 0" checks treat as finished.
          if ((step = screenWidth >> 3) < 1) {
            step = 1;
          }
          swipeOffset -= step;
        }
        if (inputDelay > 0) {
          inputDelay--;
        }
        if (selectCooldown > 0) {
          // selectCooldown is counted in milliseconds from the measured frame time, unlike
          // inputDelay, which counts frames. The elapsed time can overshoot, so the next check
          // clamps it back to zero.
          selectCooldown = (int) (selectCooldown - elapsed);
        }
        if (selectCooldown < 0) {
          selectCooldown = 0;
        }
        titleOffset = approachValue(titleOffset, 2, 0);
        renderFrame();
        // Right soft key and '#' cancel. Left soft key, fire, '*' and '5' select. The arrow keys
        // and '4', '6', '8', '2' move the cursor one cell.
        switch (lastKey) {
          case -7:
          case 35:
            highlightSoftKey(lastKey);
            cancelled = true;
            running = 0;
            lastKey = 0;
            break;
          case -6:
          case -5:
          case 42:
          case 53:
            {
              // No selection while the page is still sliding or the level is locked.
              if (swipeOffset > 0) {
                lastKey = 0;
                break;
              }
              // A selection is only checked once the slide has stopped, so the slot read here is
              // the one shown at rest.
              int slot = getSelectedLevel();
              // levelOpen is sized by levelSlots in the constructor, so the slot returned must
              // stay below levelSlots. The allLevelsOpen flag overrides the per-slot lock for
              // every slot.
              if (!levelOpen[slot] && !allLevelsOpen) {
                lastKey = 0;
                break;
              }
              playEffect(4);
              highlightSoftKey(lastKey);
              cancelled = false;
              running = 0;
              lastKey = 0;
              break;
            }
          case -4:
          case 54:
            moveLevelCursor(1, 0);
            lastKey = 0;
            break;
          case -3:
          case 52:
            moveLevelCursor(-1, 0);
            lastKey = 0;
            break;
          case -2:
          case 56:
            moveLevelCursor(0, 1);
            lastKey = 0;
            break;
          case -1:
          case 50:
            moveLevelCursor(0, -1);
            lastKey = 0;
            break;
          default:
            break;
        }
        // Each pass sleeps frameDelay, 30 ms by default.
        Thread.sleep(frameDelay);
      } catch (Exception e) {}
    }
    // The level select resources are released before the cancel path runs. The screen that was
    // active on entry is then restored, whichever way the loop ended.
    clearIcons();
    if (cancelled) {
      leaveLevelSelect();
    }
    screenState = savedScreen;
  }

  // After a cancelled selection: loads again what loadLevelSelector released and did not load itself (the
  // title image and the menu's popup images), and leaves the running level as it was.
  private void leaveLevelSelect() {
    loadTitleImage(true);
    loadPopupImages();
  }


    public static boolean isDemo;
    public static boolean gameOver2;
    public static int[] cellStates;
    public static final int[] encodedBackImageName;
    private int dragDirection;
    private int arcAngle;

    private int bodyHeight;

    public static byte baseFontIndex;

    private int lastX;
    private int lastY;

    public int[] levelStarsTaken;
    private int dragOffset3;

    public static int volume;
    public static boolean isPaused;
    public static boolean isLocked;
    public static boolean canMove;
    public static boolean autoScroll;
    public static boolean transitioning;
    public static boolean dirty;
    public static int mapCellHeight;
    public static int mapCellWidth;

    private int baseValue;
    private int directionX;

    private int bodyWidth;

    private int[][] blockTable;

    private int trailIndex;
    public static boolean actionDone;
    public static boolean cancelPending;
    public static int barBoxHeight;
    public static int loadDone;
    public static String message;
    public static int barBoxWidth;

    public static boolean[] cheatFlags;
    public static long startTimeMillis;

    public static String pendingUrl;

    public static int textScrollPos;
    private int[][] markerTable;
    private int blockCapacity;
    private int hazardCapacity;
    private int markerCapacity;
    private int objectCapacity;
    public static boolean canPlay;
    private int skinCursor;
    public static boolean isEnding;
    public static int bestTotalScore;
    private int[][] trailBuffer;
    public static boolean soundActive;
    private int tickCounter;
    private static long fadeStamp;
    private static long startTime;
    private int[][] levelObjects;
    private byte[][] collisionMasks;
    public static boolean vibrationActive;
    private byte[][] actionTable;
    private boolean inOptions;
    private byte menuRow;
    private byte currentStep;

    public static byte secondaryFontIndex;
    public static byte difficulty;
    public static int mapRowCount;
    public static int fallLimitY;
    public static int mapColumnCount;
    private int objectIndex;
    private int hazardFieldCount;
    private int hazardCount;
    private int markerCount;
    public static int jumpCount;
    private int objectCount;
    public static int selectedLevel;
    public static int progress;
    public static int maxProgress;
    public static int menuIndex;
    public static int frameCount;
    public static int timerValue;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean onGround;
    private boolean hasSound;
    public static boolean isCompact;
    private boolean trailEnabled;
    private int titleSlideOffset;
    private int[][] starTable;
    private int cellStep;
    private int rowSlideOffset;
    private int starTotal;
    private int phaseProgress;
    public static byte cheatState;
    public static int barFillWidth;
    public static int barTotalWidth;
    public static int totalAttempts;
    private int[][] hazardTable;
    private int itemOffset;
    private int focusIndex;

    private final void runSkinSelect() {
        screenState = 14;
        resetFrameFlags();
        lastKey = 0;
        while (screenState == 14) {
            try {
                FrameTimer.startFrame();
                updateBlink();
                scrollHudBand();
                renderFrame();
                // lastKey holds the last key code. '#', '5', '4' and '6' arrive as 35, 53, 52
                // and 54.
                switch (lastKey) {
                    case -7:
                    case 35:
                        // Exit keys are cleared after use, so one press is not handled again next
                        // frame.
                        highlightSoftKey(lastKey);
                        screenState = 0;
                        lastKey = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        highlightSoftKey(lastKey);
                        if (trySelectSkin())
                            screenState = 0;
                        lastKey = 0;
                        break;
                    case -4:
                    case 54:
                        // The left/right cases do not clear lastKey. The step repeats every
                        // frame while it is set, limited to skinCursor 0..5. focusIndex is taken
                        // only when a move starts from zero cooldown.
                        if (checkRepeat() && skinCursor < 5) {
                            if (rowSlideOffset == 0)
                                focusIndex = skinCursor;
                            ++skinCursor;
                            rowSlideOffset += toFixed(cellStep);
                        }
                        break;
                    case -3:
                    case 52:
                        if (checkRepeat() && skinCursor > 0) {
                            if (rowSlideOffset == 0)
                                focusIndex = skinCursor;
                            --skinCursor;
                            rowSlideOffset -= toFixed(cellStep);
                        }
                        break;
                    default:
                        break;
                }
                actionDone = true;
                if (cancelPending) {
                    lastKey = 0;
                    cancelPending = false;
                }
                // cancelPending and isEnding both drop any pending key before the frame is paced.
                if (isEnding)
                    lastKey = 0;
                FrameTimer.waitFrame(43L);
            } catch (Exception e) {

            }

        }

        screenState = 1;
    }

    private final boolean showIntro() {
        screenState = 4;
        loadFooterImage(true);
        preloadFrames(4, true);
        fadeScreen(10);
        // Without a back image the intro is skipped at once. Otherwise it animates for about one
        // second at 50 ms per frame.
        if (backImage != null) {
            startTime = System.currentTimeMillis();
            do {
                renderFrame();
                titleSlideOffset = approachValue(titleSlideOffset, 2, 0);
                fadeStamp = System.currentTimeMillis();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            } while (fadeStamp - startTime < 1000L);

            return true;
        }

        return false;
    }

    private final void checkPointerSupport() {
        // isDemo can only be cleared here, never set; dirty always ends equal to it.
        if (isDemo)
            isDemo = hasPointerEvents();

        dirty = isDemo;
    }

    private void setSoundOn(boolean soundOn) {
        soundActive = soundOn;
        if (soundOn) {
            volume = 100;
        } else {
            volume = 0;
        }

        setSoundVolume(volume);
        needsRedraw = false;
        renderFrame();
        screenState = 0;
    }

    private final void resetLevelAt(int col, int row, int state, int target, int mode) {
        setState(state, mode);
        setJumpArc(-1, -1);
        setTargetSpeed(target);
        // The pointer starts at the horizontal centre and bottom edge of the cell. With mapCellWidth
        // 16 and col 3, x is 3*16 + 8 = 56 before toFixed.
        pointerX = toFixed(col * mapCellWidth + (mapCellWidth >> 1));
        pointerY = toFixed(row * mapCellHeight + mapCellHeight);
        startFall();
    }

    private final void addBlock(int x, int y, int kind) {
        if (blockTable == null) {
            blockTable = new int[blockCapacity][9];
            objectIndex = 0;
        }

        // Layout: 0 kind, 1 column, 3 row, 2 and 4 pixel position, 5 and 6 cell size. At most
        // blockCapacity entries fit before the table is rebuilt.
        blockTable[objectIndex][0] = kind;
        blockTable[objectIndex][1] = x;
        blockTable[objectIndex][3] = y;
        blockTable[objectIndex][2] = x * mapCellWidth;
        blockTable[objectIndex][4] = y * mapCellHeight;
        blockTable[objectIndex][5] = mapCellWidth;
        blockTable[objectIndex][6] = mapCellHeight;
        ++objectIndex;
        // the blocks that findVisibleBlocks culls and animateBlocks animates
        blocks = blockTable;
        blockCount = objectIndex;
    }

    private final void addMarker(int x, int y, int kind) {
        if (markerTable == null) {
            markerTable = new int[markerCapacity][3];
            markerCount = 0;
        }

        // At most markerCapacity entries fit into the table allocated here.
        markerTable[markerCount][0] = x;
        markerTable[markerCount][1] = y;
        markerTable[markerCount][2] = kind;
        ++markerCount;
    }

    // Inserts the code after the last of the given codes already present (data starts at index 4).
    private static byte[] insertMenuItem(byte[] tiles, int code, int[] codes) {
        // Returns the same array when the code is already present, so a repeated call neither
        // grows the array nor bumps the count in byte 2.
        for (int i = 4; i < tiles.length; ++i) {
            if (tiles[i] == code) {
                return tiles;
            }
        }

        // pos starts at 4, so the four header bytes are always copied unchanged. With codes[0] ==
        // -1, or no listed code present, the new code goes first at index 4. Otherwise it goes
        // right after the right-most listed code: for tiles {h,h,2,h,7,9} and codes {9}, pos
        // becomes 6 and the code is appended.
        int pos = 4;
        if (codes[0] != -1) {
            for (int c = 0; c < codes.length; ++c) {
                for (int i = 4; i < tiles.length; ++i) {
                    if (tiles[i] == codes[c] && pos < i + 1) {
                        pos = i + 1;
                    }
                }
            }
        }

        byte[] grown = new byte[tiles.length + 1];
        System.arraycopy(tiles, 0, grown, 0, pos);
        // Byte 2 counts the codes after the header, so it grows by one with each insert.
        ++grown[2];
        grown[pos] = (byte) code;
        System.arraycopy(tiles, pos, grown, pos + 1, tiles.length - pos);

        return grown;
    }

    private final void addHazard(int x, int y, int type) {
        if (hazardTable == null) {
            // Capacity is one entry per grid cell, mapColumnCount * mapRowCount, fixed when the table is
            // first built.
            hazardCapacity = mapColumnCount * mapRowCount;
            hazardTable = new int[hazardCapacity][hazardFieldCount];
            hazardCount = 0;
        }

        hazardTable[hazardCount][0] = type;
        hazardTable[hazardCount][1] = x * mapCellWidth;
        // Field 1 is pixel x and field 2 pixel y; fields 3 and 4 are the size. Types 6 and 8 to 11
        // are half a cell tall, and types 7, 12 and 13 span 4x4 cells.
        hazardTable[hazardCount][2] = y * mapCellHeight;
        switch (hazardTable[hazardCount][0]) {
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                hazardTable[hazardCount][3] = mapCellWidth;
                hazardTable[hazardCount][4] = mapCellHeight >> 1;
                break;
            case 7:
            case 12:
            case 13:
                hazardTable[hazardCount][3] = 4 * mapCellWidth;
                hazardTable[hazardCount][4] = 4 * mapCellHeight;
                break;
            default:
                hazardTable[hazardCount][3] = mapCellWidth;
                hazardTable[hazardCount][4] = mapCellHeight;
        }

        switch (hazardTable[hazardCount][0]) {
            case 8:
            case 10:
                hazardTable[hazardCount][5] = 1;
                break;
            default:
        }

        ++hazardCount;
    }

    private final void addTrailPoint(int x, int y) {
        if (trailEnabled) {
            trailBuffer[trailIndex][0] = x;
            trailBuffer[trailIndex][1] = y;
            // The colour is a random 0xRRGGBB value, one byte for each channel.
            trailBuffer[trailIndex][2] = (FrameTimer.randomInt(0, 255) << 16) + (FrameTimer.randomInt(0, 255) << 8) + (FrameTimer.randomInt(0, 255));
            ++trailIndex;
            // trailBuffer is a ring buffer; once full, the oldest point is overwritten.
            if (trailIndex >= trailBuffer.length) {
                trailIndex = 0;
            }
        }
    }

    private final void markObjectHit(int x, int y, int bit) {
        int x1 = (x * mapCellWidth) + (mapCellWidth >> 1);
        int y1 = y * mapCellHeight + (mapCellHeight >> 1);

        for (int i = 0; i < objectCount; ++i) {
            int[] item;
            // Only portal kinds 184 and 185 take bits. The box tested is centred on field 2, with
            // its bottom edge at field 4. Only the first portal containing the cell centre is
            // marked.
            if ((item = levelObjects[i])[0] == 184 || item[0] == 185) {
                int x2 = item[2] - (item[5] >> 1);
                int x3 = item[2] + (item[5] >> 1);
                int y2 = item[4] - item[6];
                int y3 = item[4];
                if (x1 >= x2 && x1 <= x3 && y1 >= y2 && y1 <= y3) {
                    // findOverlap later reads this bit field to pick the linked portal.
                    item[11] |= 1 << bit;
                    return;
                }
            }
        }
    }

    private final void addObject(int x, int y, int kind) {
        if (levelObjects == null) {
            levelObjects = new int[objectCapacity][14];
            objectCount = 0;
            // One row per kind-0 object, and one past the last for the look-ups after all are taken.
            starTable = new int[objectCapacity + 1][6];
        }

        levelObjects[objectCount][0] = kind;
        levelObjects[objectCount][1] = x;
        levelObjects[objectCount][3] = y;
        if (kind == 106) {
            levelObjects[objectCount][9] = 1;
        } else if (kind == 0) {
            // Each kind-0 object gets the next starTable row, and the row keeps its object index
            // in field 5. touchObjects uses that index to enforce the collection order.
            starTable[starTotal][0] = x;
            starTable[starTotal][1] = y;
            starTable[starTotal][5] = objectCount;
            ++starTotal;
        }

        ++objectCount;
    }

    private final boolean adjustMenuItem(boolean forward) {
        boolean handled = false;
        // The current step is saved in the menu row's field 3 before the selected child id is read
        // from field step + 4.
        actionTable[menuRow][3] = currentStep;
        byte itemId = actionTable[menuRow][currentStep + 4];
        switch (actionTable[itemId][0]) {
            case 2: {

                // Items whose field 3 is 0 are left unchanged and report not handled.
                if (actionTable[itemId][3] == 0) {
                    break;
                }
                int oldVolume = volume;
                if (itemId == 8 && !inOptions) {

                    if (forward) {
                        if (actionTable[itemId][2] == 0)
                            refreshAsMenu();

                        if (actionTable[itemId][2] < actionTable[itemId][1] - 1) {
                            ++actionTable[itemId][2];
                        }
                        // Item 8 outside the options menu is a volume slider in steps of 10, held
                        // within 0..100. Going past 100 with '5' (53) as the last key wraps to 0.
                        volume += 10;
                        if (volume > 100) {
                            if (lastKey == 53) {
                                volume = 0;
                                actionTable[itemId][2] = 0;
                            } else {
                                volume = 100;
                            }
                        }
                    } else {
                        if (actionTable[itemId][2] > 0) {
                            --actionTable[itemId][2];
                        }
                        volume -= 10;
                        if (volume < 0) {
                            volume = 0;
                        }
                    }
                    setSoundVolume(volume);
                    // Sound is switched on or off only when the volume crosses zero, not on every
                    // step.
                    if (oldVolume == 0 && volume > 0) {
                        soundActive = true;
                        if (SoundPlayer.owner == null)
                            refreshAsMenu();
                        if (canPlay) {
                            playRandomMusic();
                        }
                    }

                    if (oldVolume != 0 && volume == 0) {
                        soundActive = false;
                        stopMusicTrack();
                    }
                    // The slider returns here, so none of the toggle items below are checked for
                    // it.
                    return true;
                } else {
                    // Other items cycle their option index and wrap to 0 after the last of the
                    // count in field 1.
                    if (actionTable[itemId][2] < actionTable[itemId][1] - 1) {
                        ++actionTable[itemId][2];
                    } else {
                        actionTable[itemId][2] = 0;
                    }
                }
                if (itemId == 1 && inOptions) {
                    handled = true;
                    // For items 1, 9/18 and 32, option 0 means on. For item 33, option 0 clears
                    // isLocked.
                    if (actionTable[itemId][2] == 0) {
                        soundActive = true;
                        volume = 100;
                        if (SoundPlayer.owner == null)
                            refreshAsMenu();
                    } else {
                        soundActive = false;
                        volume = 0;
                    }
                    setSoundVolume(volume);
                }

                if ((itemId == 9 && canPlay) || (itemId == 18 && transitioning)) {
                    handled = true;
                    if (actionTable[itemId][2] == 0) {
                        vibrationActive = true;
                        previewVibration();
                    } else {
                        vibrationActive = false;
                    }
                }


                if (itemId == 33 && canPlay) {
                    handled = true;
                    if (actionTable[itemId][2] == 0) {
                        isLocked = false;
                        stopMusicTrack();
                    } else {
                        isLocked = true;
                        playRandomMusic();
                    }
                }


                if (itemId == 32 && canPlay) {
                    handled = true;
                    hasSound = (actionTable[itemId][2] == 0);
                }

                // Item 37 shows altControls (showMainMenu); option 0 means on.
                if (itemId == 37) {
                    handled = true;
                    altControls = (actionTable[itemId][2] == 0);
                }
            }

        }

        return handled;
    }


    // Key sequence: '#', then '2', '7', '8' or '9', then '5' on the fifth key.
    private static boolean checkCheatCode() {
        int i = 0;
        // Codes are only checked while the about dialog is up. cheatState is cleared on every call,
        // so no partial match survives between calls.
        if (!showingDialog) {
            return false;
        }

        // Only index 1 chooses the digit. After a match cheatState is no longer 1, so indices 2
        // and 3 are ignored. The chosen digit picks cheatFlags[0..3] through cheatState - 10.
        cheatState = (byte) 0;
        for (i = 0; i < keyHistory.length; ++i) {
            switch (i) {
                case 0:
                    if (keyHistory[i] == 35)
                        cheatState = (byte) 1;
                    break;
                case 1:
                case 2:
                case 3:
                    if (cheatState == (byte) 1) {
                        switch (keyHistory[i]) {
                            case 50:
                                cheatState = (byte) 10;
                                break;
                            case 55:
                                cheatState = (byte) 11;
                                break;
                            case 56:
                                cheatState = (byte) 12;
                                break;
                            case 57:
                                cheatState = (byte) 13;
                                break;
                            default:
                                cheatState = (byte) 0;
                        }
                    }

                    break;
                case 4:
                    if (cheatState >= (byte) 10) {
                        if (keyHistory[i] != 53)
                            break;
                        cheatFlags[cheatState - 10] = true;
                        cheatState = (byte) 0;
                        System.out.println("cheat activate");
                        return true;
                    }
            }
        }
        return false;
    }

    // Tests the 1-bit mask of a width x height sprite at (x, y) against the given bounds.
    private static boolean rectOverlapsMask(byte[] mask, int x, int y, int width, int height, int minX, int maxX, int minY, int maxY) {
        // A null mask counts as a full hit, so the bounding-box test alone decides.
        if (mask == null) {
            return true;
        }

        int idx = 0;
        int col = 0;
        int row = 0;
        int total = width * height;
        int count = 0;

        while (count < total) {
            for (int bit = 7; bit >= 0; --bit) {
                // Mask bits are read high bit first and row-major. Rows are not padded to a byte,
                // so a 3x2 sprite uses bits 7..2 of one byte, and bit 4 is column 0 of row 1.
                if ((mask[idx] >> bit & 1) != 0
                        && x + col >= minX && x + col <= maxX
                        && y + row >= minY && y + row <= maxY) {
                    return true;
                }

                ++count;
                if (++col >= width) {
                    col = 0;
                    ++row;
                }
            }

            ++idx;
        }

        return false;
    }

    private final void updateBestScore() {
        if (isCompact) {
            FrameTimer.createRecord("NLGDASH_rec");
            ++tickCounter;
            // Scores are summed only on every third call, and a total is kept only when it beats
            // the stored one.
            if (tickCounter % 3 == 0) {
                int total = sumLevelScores();
                if (bestTotalScore < total) {
                    bestTotalScore = total;
                    if (gameOver2) {
                        showHelpText();
                        if (canMove)
                            do {
                                waitOverlayFrame();
                            } while (GameState.state == 1);
                    }
                }
            }
        }
    }

    private static boolean setClipRect(Graphics graphics, int x, int y, int width, int height, int clipX, int clipY, int clipW, int clipH) {
        // An all-off-screen rectangle is rejected before clipping. The rest is intersected with
        // the clip area: x=-5, width=20, clip 0..10 gives x=0, width=10. An empty result sets no
        // clip and returns false.
        if (x < screenWidth && y < screenHeight && x + width >= 0 && y + height >= 0) {
            if (x < clipX) {
                width -= clipX - x;
                x = clipX;
            }

            if (y < clipY) {
                height -= clipY - y;
                y = clipY;
            }

            if (x + width > clipX + clipW) {
                width = clipX + clipW - x;
            }

            if (y + height > clipY + clipH) {
                height = clipY + clipH - y;
            }

            if (width > 0 && height > 0) {
                graphics.setClip(x, y, width, height);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private final void moveWithCollisions(boolean collide) {
        if (autoScroll)
            return;
        boolean landed = false;
        // px and py are the body's horizontal centre and its feet in pixels; the top is py -
        // bodyHeight.
        int px = fromFixed(pointerX + offsetX);
        int py = fromFixed(pointerY + offsetY);
        int lastPy = fromFixed(lastY);
        for (int k = 0; k < hazardCount; ++k) {
            int[] box;
            // Field 5 is a platform state. 1 becomes 2 when landed on, and 2 becomes 3 once the
            // body no longer overlaps. Boxes in state 3 or 4 are skipped here, so types 8 and 10
            // (set to 1 in addHazard) hold only until stepped off. The lethal pass below does not
            // look at this state.
            if ((box = hazardTable[k])[5] != 3 && box[5] != 4) {
                if ((px - (bodyWidth >> 1) <= box[1] + box[3] && px + (bodyWidth >> 1) >= box[1])
                        && (py >= box[2] && py - bodyHeight <= box[2] + box[4])) {
                    int newPy = py;
                    switch (mode) {
                        case 2:
                            // In mode 2 the sign of dragDirection picks the landing side. Positive
                            // lands on top of the box; negative lands against its underside.
                            if (dragDirection > 0 && hitsRect(box)) {
                                newPy = box[2];
                                landed = landAt(newPy);
                            } else if (dragDirection < 0 && hitsUnderside(box)) {
                                newPy = box[2] + box[4] + bodyHeight;
                                landed = landAt(newPy);
                            }

                            py = newPy;
                            break;
                        default:
                            if (arcAngle >= 90 && hitsRect(box)) {
                                if (box[5] == 1) {
                                    box[5] = 2;
                                }

                                newPy = box[2];
                                // If the previous frame's top was already at or below the box
                                // bottom, the body came from underneath. It is pushed under the
                                // box instead of being put on top.
                                if (lastPy - bodyHeight >= box[2] + box[4]) {
                                    newPy = box[2] + box[4] + bodyHeight;
                                } else {
                                    landed = landAt(newPy);
                                }

                                py = newPy;
                            } else if (arcAngle < 90 && hitsUnderside(box)) {
                                // Hitting an underside while arcAngle < 90 forces arcAngle to 90 and
                                // places the feet just below the box.
                                arcAngle = 90;
                                py = box[2] + box[4] + bodyHeight;
                            }
                    }
                } else if (box[5] == 2) {
                    box[5] = 3;
                }
            }
        }

        if (py - bodyHeight < 0) {
            py = bodyHeight;
        }

        if (py > fallLimitY) {
            py = fallLimitY;
        }

        // startFall runs only on the frame the body leaves the ground, not on every airborne
        // frame.
        if (onGround && !landed) {
            startFall();
        }

        onGround = landed;
        if (collide) {
            for (int k = 0; k < hazardCount; ++k) {
                int[] box = hazardTable[k];
                // The lethal test only counts a box while the body is still on the approaching
                // side of its centre. Moving right needs px at or left of the centre, and moving
                // left needs it at or right of the centre. A box already passed beyond its
                // midpoint cannot end the run. With playerSpeed 0, both sides count.
                if ((px <= box[1] + (box[3] >> 1) || playerSpeed <= 0) && (px >= box[1] + (box[3] >> 1) || playerSpeed >= 0)
                        && px - (bodyWidth >> 1) < box[1] + box[3]
                        && px + (bodyWidth >> 1) > box[1]
                        && py > box[2]
                        && py - bodyHeight < box[2] + box[4]) {
                    finishLevel(false);
                }
            }
        }

        // Only the vertical position is written back. pointerX is never changed by this method.
        pointerY = this.toFixed(py) - offsetY;
    }

    private final void touchObjects() {
        int left = fromFixed(pointerX + offsetX) - (bodyWidth >> 1);
        int right = fromFixed(pointerX + offsetX) + (bodyWidth >> 1);
        int top = fromFixed(pointerY + offsetY) - bodyHeight;
        int bottom = fromFixed(pointerY + offsetY);
        moveRight = false;
        moveLeft = false;

        for (int i = 0; i < objectCount; ++i) {
            int[] obj;
            // Field 13 == 1 marks an object already collected; it is ignored for the rest of the
            // level.
            if ((obj = levelObjects[i])[13] != 1) {
                int type = obj[0];
                int cx = obj[2];
                int y = obj[4] + fromFixed(obj[10]);
                int hitLeft = cx - (obj[5] >> 1);
                int hitRight = cx + (obj[5] >> 1);
                int hitTop = y - obj[6];
                if (right > hitLeft && left < hitRight && bottom > hitTop && top < y) {
                    if (rectOverlapsMask(collisionMasks[type], hitLeft, hitTop, obj[5], obj[6], left, right, top, bottom)) {
                        // Field 12 makes every effect edge-triggered. It fires once when overlap
                        // starts and is cleared only when the bounding boxes stop overlapping. A
                        // bounding-box overlap that misses the mask leaves it set.
                        boolean fire = obj[12] == 0;
                        if (type >= 180 && type <= 186) {
                            if (!crossesX(obj[2])) {
                                fire = false;
                            }

                            moveLeft = true;
                        }

                        if (type >= 160 && type <= 165) {
                            moveRight = true;
                        }

                        if (fire) {
                            obj[12] = 1;
                            switch (obj[0]) {
                                case 0:
                                    // Kind-0 objects are only collected in the order addObject
                                    // recorded them, since starTable[starsTaken][5] must equal
                                    // this index. Touching a later one first has no effect, but
                                    // still sets field 12.
                                    if (starTable[starsTaken][5] == i) {
                                        starTable[starsTaken][2] = mode;
                                        starTable[starsTaken][3] = dragOffset3;
                                        starTable[starsTaken][4] = dragDirection;
                                        ++starsTaken;
                                        obj[13] = 1;
                                        playEffect(2);
                                    }
                                    break;
                                case 160:
                                case 161:
                                case 162:
                                case 163:
                                case 164:
                                case 165:
                                    landAt(fromFixed(pointerY + offsetY));
                                    tryJump(mapCellHeight * 6, mapCellHeight * 3, true);
                                    break;
                                case 180:
                                    playEffect(3);
                                    setStateDefault(4);
                                    pointerX = this.toFixed(cx);
                                    pointerY = this.toFixed(y - (obj[6] >> 1) + (bodyHeight >> 1));
                                    offsetY = 0;
                                    offsetX = 0;
                                    break;
                                case 181:
                                    playEffect(3);
                                    // Only the sign of dragOffset3 is flipped. The body stays
                                    // where it is vertically, and only its horizontal position
                                    // snaps to the object centre.
                                    dragOffset3 = -dragOffset3;
                                    playerSpeed = baseValue;
                                    pointerX = toFixed(cx);
                                    pointerY += offsetY;
                                    offsetY = 0;
                                    offsetX = 0;
                                    startFall();
                                    break;
                                case 182:
                                    playEffect(3);
                                    setStateDefault(0);
                                    pointerX = toFixed(cx);
                                    pointerY = toFixed(y - (obj[6] >> 1) + (bodyHeight >> 1));
                                    offsetY = 0;
                                    offsetX = 0;
                                    startFall();
                                    break;
                                case 183:
                                    playEffect(3);
                                    setStateDefault(2);
                                    pointerX = toFixed(cx);
                                    pointerY = toFixed(y - (obj[6] >> 1) + (bodyHeight >> 1));
                                    offsetY = 0;
                                    offsetX = 0;
                                    break;
                                case 184:
                                case 185:
                                    // teleport to the linked portal
                                    playEffect(3);
                                    int idx;
                                    if ((idx = findOverlap(obj[11], i)) >= 0) {
                                        // camX/camY keep the jump between the old position and the
                                        // target portal. lastX/lastY are reset to the new spot, so
                                        // the old position is not carried across the jump.
                                        camX = pointerX + offsetX - toFixed(levelObjects[idx][2]);
                                        camY = pointerY + offsetY - toFixed(levelObjects[idx][4]);
                                        pointerX = toFixed(levelObjects[idx][2]);
                                        int half = toFixed(levelObjects[idx][5]) >> 1;
                                        // The body is pushed half the target's width in the travel
                                        // direction, so it comes out beside the portal.
                                        pointerX += playerSpeed > 0 ? half : -half;
                                        pointerY = this.toFixed(levelObjects[idx][4] - (levelObjects[idx][6] >> 1) + (bodyHeight >> 1));
                                        offsetY = 0;
                                        offsetX = 0;
                                        lastX = pointerX + offsetX;
                                        lastY = pointerY + offsetY;
                                        startFall();
                                        // Marking the target as already touched stops it from
                                        // firing straight back on arrival.
                                        levelObjects[idx][12] = 1;
                                        // The body box is recomputed so the remaining objects this
                                        // frame are tested at the new position.
                                        left = this.fromFixed(pointerX + offsetX) - (bodyWidth >> 1);
                                        right = fromFixed(pointerX + offsetX) + (bodyWidth >> 1);
                                        top = this.fromFixed(pointerY + offsetY) - bodyHeight;
                                        bottom = this.fromFixed(pointerY + offsetY);
                                    }
                                    break;
                                case 186:
                                    finishLevel(true);
                                    break;
                                case 200:
                                case 201:
                                    break;
                                default:
                                    // Every kind not listed above ends the run, unless
                                    // allLevelsOpen is set.
                                    if (!allLevelsOpen) {
                                        finishLevel(false);
                                    }

                                    break;
                            }
                        }
                    }
                } else {
                    obj[12] = 0;
                }
            }
        }

    }

    private final void updateAnimState() {
        switch (mode) {
            case 0:
                // Loops until the state reports done, moving transitional frames to rest frames: 1
                // and 11 to 0, 2 and 4 to 3, 5 and 7 to 6, 8 and 10 to 9. Only mode 0 is handled.
                while (!isStateDone()) {
                    switch (phaseProgress) {
                        case 1:
                        case 11:
                            phaseProgress = 0;
                            break;
                        case 2:
                        case 4:
                            phaseProgress = 3;
                            break;
                        case 3:
                        case 6:
                        case 9:
                        default:
                            break;
                        case 5:
                        case 7:
                            phaseProgress = 6;
                            break;
                        case 8:
                        case 10:
                            phaseProgress = 9;
                            break;
                    }
                }
            default:
        }
    }

    private static boolean charsEqualIgnoreCase(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        } else {
            if (ignoreCase) {
                if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 'A' == second - 'a') {
                    return true;
                }

                if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 'a' == second - 'A') {
                    return true;
                }

                // Case folding covers only ASCII letters and the contiguous Cyrillic block
                // А–Я/а–я. Letters outside these ranges, such as Ё/ё, only match exactly.
                if (first >= 'А' && first <= 'Я' && second >= 'а' && second <= 'я' && first - 'А' == second - 'а') {
                    return true;
                }

                if (first >= 'а' && first <= 'я' && second >= 'А' && second <= 'Я' && first - 'а' == second - 'А') {
                    return true;
                }
            }

            return false;
        }
    }

    private static void createFonts() {
        fonts = new TextFont[2];

        for (int i = 0; i < 2; ++i) {
            int small = i;
            int large = i;
            switch (i) {
                case 1:
                    large = 0;
                    break;
                default:
            }

            fonts[i] = TextFont.load(Integer.toString(small), Integer.toString(large));
            // A failed load of font 1 resets secondaryFontIndex to 0. Font 1 takes its second resource name from
            // font 0.
            if (fonts == null || fonts[i].image == null || fonts[i].metrics == null) {
                switch (i) {
                    case 1:
                        secondaryFontIndex = 0;
                    default:
                }
            }
        }
    }

    private static void startLoadingBar(int bgMode, int barX, int barY, int boxW, int boxH, String text) {
        loadTotal = bgMode;
        barFillWidth = 0;
        loadDone = 0;
        message = text;
        barBoxX = barX;
        barBoxY = barY;
        barBoxWidth = boxW;
        barBoxHeight = boxH;
        barFillWidth = 0;
        barTotalWidth = 0;
        initCellImages();
    }


    public static boolean isGameOver;
    public static byte currentFontIndex;
    public static boolean isVisible = true;
    public static final int[] encodedBackdropPrefix;
    public static final int[] encodedSpritePrefix;
    public static int[] bgColors;
    public static int[] anchorPoints;
    public static final int[] encodedLevelFilePrefix;
    public static final int[] encodedBannerName;
    public static final int[] encodedSpriteSuffix;
    private int visibleSpriteCount;
    public static int earnedStars;
    private int lockedFromIndex;
    public static int gap;
    public static int itemSpacing;
    public static int boxHeight;
    public static int[] arrowFrameInfo;
    public static int tickCount;
    public static Image[] arrowImages;
    public static int arrowNudge;
    private boolean cleared;
    private boolean debugView;
    public static boolean firstPlayTextPending;
    public static int arrowBobTicks;
    private int[][] charWidths;
    private int[] charHeights;
    private Image[] charImages;
    private int[] charSpacing;
    private int skinIndex;
    private int textPanelHeight;
    private int textPanelWidth;
    private String[] textPanelLines;
    private int footerOffset;
    private int footerRows;
    private int[][] frameData;
    private Image[] previewImages;
    private Image backdrop;
    private int backdropOffset;
    private int[][] unitFrameInfo;
    private Image[] unitImages;
    private Image[] unitImagesFlipped;
    private int[][] helpFrames;
    private Image[] helpImages;
    private Image[] helpSprites;
    private int[] colSums;
    private int blinkFrame;
    private int jumpLimit;
    private int gridStep;
    private int bottomPadding;
    public static Image[] cellImages;
    private int fadeStep2;
    private int fadeValue;
    private int fadeTarget;
    public static int barBoxY;
    private boolean[] itemChecked;
    private boolean[] levelOpen;
    public static boolean textFromResource;
    public static int wrapWidth;
    private int[] frameRegions;
    private Image[] cursorImages;
    private int[][] cursorFrames;
    private int[] fallbackHeights;
    private Image[] buttonImages;
    private int menuCellHeight;
    private int menuCellWidth;
    private int menuCellGap;
    private int[] fallbackWidths;
    public static int levelTotal;
    private static byte[][] menuData;
    private Image menuTitleImage;
    private Image[] tileImageCache;
    public static int[] itemCooldowns;
    private int camX;
    private int camY;
    private int camTargetX;
    private int camTargetY;
    private Image[] levelButtonImages;
    public static Image[] pageDotImages;
    public static Image[] levelStarImages;
    private Image[][] skinImages;
    private Image[] lockedSkinImages;
    public int softKeyImageHeight;
    public static boolean firstPlayTextShown;
    public static Image[] spriteSet;
    private Image[] tokenImages;
    private int tokenTopGap;
    private int tokenHeight;
    private int tokenWidth;
    private Image starImage;
    private int overlayCount;
    private int[] overlayFrames;
    private int lineOffset;
    private Image[] extraImages;
    private Image[] bannerImages2;
    private Image[] levelObjectImages;
    public static boolean tapVibrationPending;
    public static boolean pressVibrationPending;
    private String[] labelTexts;
    private static int centerX;

    // Frame width, frame height, columns and rows of a sprite sheet split into a grid.
    public static int[] createFrameInfo(Image image, int cols, int rows) {
        // Returns null for a missing image or fewer than one column or row.
        if (image != null && cols >= 1 && rows >= 1) {
            int[] info = new int[4];
            // Integer division drops remainders. A 100x30 image split into 3 by 2 gives frames of
            // 33x15.
            info[0] = image.getWidth() / cols;
            info[1] = image.getHeight() / rows;
            info[2] = cols;
            info[3] = rows;
            return info;
        }
        return null;
    }

    private boolean tryLoadSprite(int group, int index) {
        // Returns false without loading while a selection is active.
        if (this.isHeapLow()) {
            return false;
        }
        if (spriteSet == null) {
            spriteSet = new Image[20];
        }
        String prefix = FrameTimer.decodeString(encodedSpritePrefix);
        try {
            spriteSet[index] = FrameTimer.loadImage(prefix + index + FrameTimer.decodeString(encodedSpriteSuffix));
            // Sprites 7 and 12 are passed through transformImage after loading.
            switch (index) {
                case 7:
                case 12:
                    spriteSet[index] = FrameTimer.transformImage(spriteSet[index]);
                    break;
                default:
            }
            if (GameScreen.isGameOver) {
                System.out.println("spr_f_" + index);
            }
        } catch (OutOfMemoryError e) {
            this.logHeapUsage();
            return false;
        }
        // True only when the slot now holds an image.
        if (spriteSet[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * index must be below 20, the size of the lazily created sprite array.
     */
    private static void preloadSprite(int index) {
        if (spriteSet == null) {
            spriteSet = new Image[20];
        }
        String prefix = FrameTimer.decodeString(encodedSpritePrefix);
        try {
            spriteSet[index] = FrameTimer.loadImage(prefix + index + FrameTimer.decodeString(encodedSpriteSuffix));
            switch (index) {
                case 7:
                case 12:
                    spriteSet[index] = FrameTimer.transformImage(spriteSet[index]);
                    break;
                default:
            }
            if (GameScreen.isGameOver) {
                System.out.println("spr_n_" + index);
            }
        } catch (Exception e) {
        }
    }

    // Removes the last occurrence of value (searched from index 4) and decrements the count byte at index 2.
    private static byte[] removeByteValue(byte[] array, int value) {
        int found = -1;
        for (int i = 4; i < array.length; i++) {
            if (array[i] == value) {
                found = i;
            }
        }
        // With no match, the same array object is returned and the count is left unchanged.
        if (found == -1) {
            return array;
        }
        byte[] result = new byte[array.length - 1];
        System.arraycopy(array, 0, result, 0, found);
        // found is always at least 4, so the count byte at index 2 has already been copied and can
        // be adjusted in place. The byte cast wraps a count of 0 to -1.
        result[2] = (byte) (result[2] - 1);
        // Copies the tail after the removed byte. result.length - found equals array.length - 1 -
        // found, so exactly the remaining bytes shift left by one.
        System.arraycopy(array, found + 1, result, found, result.length - found);
        return result;
    }

    private static void sleepRemaining(long target, long now) {
        // Sleeps only when target is still ahead. An interrupted sleep simply returns early.
        if (now < target) {
            try {
                Thread.sleep(target - now);
            } catch (Exception e) {
            }
        }
    }

    private final void resetProgress() {
        GameScreen.bestTotalScore = 0;
        // levelStarsTaken, levelOpen and levelCompleted must hold at least levelTotal entries, and levelOpen
        // at least 3.
        for (int i = 0; i < GameScreen.levelTotal; i++) {
            this.levelStarsTaken[i] = 0;
            this.levelOpen[i] = false;
            this.levelCompleted[i] = false;
        }
        // Must follow the clearing loop, so the first three cells always end up filled.
        for (int i = 0; i < 3; i++) {
            this.levelOpen[i] = true;
        }
        GameScreen.firstPlayTextShown = false;
    }

    private final void eraseSaveData() {
        FrameTimer.deleteStore("NLGDASH_con");
        FrameTimer.deleteStore("NLGDASH_rec");
        this.resetProgress();
        MenuParams.reset();
        // removeByteValue may return a new, shorter array, so the result must be stored back into
        // mainMenuTable[0].
        mainMenuTable[0] = removeByteValue(mainMenuTable[0], 11);
        saveState((byte) 0);
    }

    private static void releaseFonts() {
        // Drops glyph caches of the fonts at currentFontIndex and secondaryFontIndex, but never of the font at
        // baseFontIndex.
        if (GameScreen.currentFontIndex != GameScreen.baseFontIndex) {
            GameScreen.fonts[GameScreen.currentFontIndex].image = null;
        }
        if (GameScreen.secondaryFontIndex != GameScreen.baseFontIndex) {
            GameScreen.fonts[GameScreen.secondaryFontIndex].image = null;
        }
    }

    private final void clearImages() {
        this.previewImages = null;
        this.extraImages = null;
        this.unitImages = null;
        this.unitImagesFlipped = null;
        this.tileImageCache = null;
        this.levelObjectImages = null;
        this.bannerImages2 = null;
        this.helpSprites = null;
        this.helpImages = null;
        GameScreen.firstPlayTextPending = false;
        this.backdrop = null;
        this.tokenImages = null;
        this.starImage = null;
    }

    private static void clearStrings() {
        GameScreen.labels = null;
        GameScreen.cheatFlags = null;
    }

    private static void clearTitle() {
        GameScreen.message = null;
        GameScreen.loadDone = 0;
        GameScreen.loadTotal = 0;
        GameScreen.cellImages = null;
    }

    private final void clearIcons() {
        GameScreen.pageDotImages = null;
        GameScreen.levelStarImages = null;
        this.overlayImage = null;
        this.levelButtonImages = null;
        this.charImages = null;
    }

    private boolean trySelectSkin() {
        // Returns true and records the index when skinCursor is below lockedFromIndex or all levels
        // are open. Otherwise it flags a selection change.
        if (this.skinCursor < this.lockedFromIndex || GameScreen.allLevelsOpen) {
            this.skinIndex = this.skinCursor;
            return true;
        }
        GameScreen.pressVibrationPending = true;
        return false;
    }

    private final void drawMenu(final Graphics graphics, final boolean drawBox) {
        final byte fontIdx = GameScreen.currentFontIndex;
        this.drawTitleBackground(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 36303);
        final TextFont font = GameScreen.fonts[fontIdx];
        final int lineH = font.getHeight();
        final int halfLine = lineH >> 1;
        int total = halfLine;
        final int count = GameScreen.labels.length;
        // Height is half a line plus, per label, a line and half a line. With lineH 12 and 3
        // labels that is 6 + 3 * 18 = 60, centered by top.
        for (int i = 0; i < count; ++i) {
            total += lineH + halfLine;
        }
        final int top = (GameScreen.screenHeight >> 1) - (total >> 1);
        if (drawBox) {
            fillTranslucentRect(graphics, 0, top, GameScreen.screenWidth, total, 0, 192);
            int y = top + (halfLine + (lineH >> 1));
            for (int j = 0; j < count; ++j) {
                font.drawString(graphics, GameScreen.labels[j], GameScreen.screenWidth >> 1, y, 3);
                y += lineH + halfLine;
            }
        }
        // A tap anywhere sets the exit request, even when drawBox is false.
        if (this.isTapInside(0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
            GameScreen.lastKey = 53;
            GameScreen.tapVibrationPending = true;
        }
        this.drawSoftKeys(graphics, 0, 1);
    }

    // Draws an arrow pointing in the given direction, as an image when one is loaded, otherwise as shrinking lines.
    private static void drawArrowLines(final Graphics graphics, final int direction, int x, int y, final int colorA, final int colorB, final boolean useOffset, final int length) {
        // While the low 4 bits of arrowBobTicks are 9..15, the arrow is pushed 2 pixels in its own
        // direction. That is 7 of every 16 counts.
        if (useOffset && (GameScreen.arrowBobTicks & 0xF) > 8) {
            switch (direction) {
                case 0:
                    y += -2;
                    break;
                case 1:
                    y += 2;
                    break;
                case 2:
                    x += -2;
                    break;
                case 3:
                    x += 2;
                    break;
            }
        }
        int imageIdx = 0;
        // arrowNudge is a one-shot vertical shift. It applies to the up arrow when negative or
        // the down arrow when positive, and is cleared by the first matching call.
        if (GameScreen.arrowNudge != 0 && ((GameScreen.arrowNudge < 0 && direction == 0) || (GameScreen.arrowNudge > 0 && direction == 1))) {
            y += GameScreen.arrowNudge;
            imageIdx = 1;
            GameScreen.arrowNudge = 0;
        }
        if (arrowImages != null && arrowImages[imageIdx] == null) {
            imageIdx = 0;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Only directions 0 and 1 have images. Directions 2 and 3 always fall through to line
        // drawing.
        if (GameScreen.arrowImages != null) {
            switch (direction) {
                case 0:
                    if (GameScreen.arrowImages[imageIdx] != null) {
                        // Anchor 33 is BOTTOM|HCENTER, so the up arrow extends upward from (x, y).
                        drawFrame(graphics, GameScreen.arrowImages[imageIdx], GameScreen.arrowFrameInfo, 0, x, y, 33);
                        return;
                    }
                    break;
                case 1:
                    if (GameScreen.arrowImages[imageIdx] != null) {
                        // Anchor 17 is TOP|HCENTER, so the down arrow extends downward from (x,
                        // y).
                        drawFrame(graphics, GameScreen.arrowImages[imageIdx], GameScreen.arrowFrameInfo, 1, x, y, 17);
                        return;
                    }
                    break;
            }
        }
        int startDx = 0;
        int startDy = 0;
        int endDx = 0;
        int endDy = 0;
        for (int span = length; span > 0; span -= 2) {
            switch (direction) {
                case 0:
                    endDx = -(startDx = -(span >> 1));
                    startDy = endDy = -(length - span >> 1);
                    break;
                case 1:
                    endDx = -(startDx = -(span >> 1));
                    startDy = endDy = length - span >> 1;
                    break;
                case 2:
                    startDx = endDx = -(length - span >> 1);
                    endDy = -(startDy = -(span >> 1));
                    break;
                case 3:
                    startDx = endDx = length - span >> 1;
                    endDy = -(startDy = -(span >> 1));
                    break;
            }
            graphics.setColor(colorA);
            graphics.drawLine(x + startDx, y + startDy, x + endDx, y + endDy);
            // After the first row, each row is redrawn in colorB, inset by one pixel at both ends.
            // That gives a colorA outline with a colorB fill, and the first row stays solid
            // colorA.
            if (span != length) {
                switch (direction) {
                    case 0:
                    case 1:
                        // An inset would leave nothing once the row has shrunk to a single point,
                        // so drawing stops there. For odd lengths this is the row where span is 1.
                        if (startDx == 0) {
                            return;
                        }
                        ++startDx;
                        --endDx;
                        break;
                    case 2:
                    case 3:
                        if (startDy == 0) {
                            return;
                        }
                        ++startDy;
                        --endDy;
                        break;
                }
                graphics.setColor(colorB);
                graphics.drawLine(x + startDx, y + startDy, x + endDx, y + endDy);
            }
        }
    }

    private int drawTokens(final Graphics graphics, int x, int y) {
        // Returns y unchanged when either token image is missing, so callers lay out as if the row
        // were empty.
        if (this.tokenImages == null || this.tokenImages[0] == null || this.tokenImages[1] == null) {
            return y;
        }
        final int spacing = this.tokenWidth >> 3;
        // Total width is itemCount tokens plus itemCount - 1 gaps. With tokenWidth 16 and a gap of
        // 2, three tokens give 52, and the first is placed 18 left of x, so the row is centered on
        // x.
        int total = -spacing;
        for (int i = 0; i < GameScreen.itemCount; ++i) {
            total += this.tokenWidth + spacing;
        }
        x -= total - this.tokenWidth >> 1;
        final int rowY = y + (this.tokenTopGap + (this.tokenHeight >> 1));
        for (int j = 0; j < GameScreen.itemCount; ++j) {
            // Tokens below earnedStars use image 1, the rest image 0.
            final int imgIdx = (j < GameScreen.earnedStars) ? 1 : 0;
            final boolean isSelected = imgIdx == 1;
            // Tokens with a positive cooldown are not drawn. A non-positive cooldown, negated,
            // selects the star overlay frame, shown only while it is below overlayCount.
            if (GameScreen.itemCooldowns[j] <= 0) {
                graphics.drawImage(this.tokenImages[imgIdx], x, rowY, 3);
                if (this.starImage != null && GameScreen.itemCooldowns[j] <= 0 && isSelected) {
                    final int cnt = -GameScreen.itemCooldowns[j];
                    if (cnt < this.overlayCount) {
                        drawFrame(graphics, this.starImage, this.overlayFrames, cnt, x, rowY, 3);
                    }
                }
            }
            x += this.tokenWidth + spacing;
        }
        y = rowY + (this.tokenHeight >> 1);
        return y;
    }

    private final void drawNumber(final Graphics graphics, final int fontIndex, final String text, int x, int y, final int align) {
        if (text == null) {
            return;
        }
        // Without digit images, the font for baseFontIndex draws the text instead.
        if (this.charImages == null || this.charImages[fontIndex] == null) {
            GameScreen.fonts[GameScreen.baseFontIndex].drawString(graphics, text, x, y, align);
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int length = text.length();
        final int textW = this.getDigitStringWidth(text, fontIndex);
        final int charH = this.charHeights[fontIndex];
        // Alignment bits follow Graphics anchors: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM.
        if ((align & 0x1) > 0) {
            x -= textW >> 1;
        }
        if ((align & 0x8) > 0) {
            x -= textW;
        }
        if ((align & 0x2) > 0) {
            y -= charH >> 1;
        }
        if ((align & 0x20) > 0) {
            y -= charH;
        }
        // Glyphs are cells in one horizontal strip. Only digits, ':', '/' and 'm' map to cells,
        // with ':' and 'm' sharing cell 10.
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            int glyph;
            if (ch == ':') {
                glyph = 10;
            }
            else if (ch == '/') {
                glyph = 11;
            }
            else if (ch == 'm') {
                glyph = 10;
            }
            else {
                glyph = ch - '0';
            }
            final int spacing = this.charWidths[fontIndex][glyph];
            int offset = 0;
            // The strip is shifted left by glyph * charSpacing and clipped to one cell. For glyph
            // 3 with spacing 8, it is drawn at x - 24 and shows x..x+8.
            for (int k = 0; k < glyph; ++k) {
                offset += this.charSpacing[fontIndex];
            }
            graphics.setClip(x, y, this.charSpacing[fontIndex], this.charHeights[fontIndex]);
            graphics.drawImage(this.charImages[fontIndex], x - offset, y, 20);
            x += this.charSpacing[fontIndex] + spacing;
        }
        // Restores the caller's clip, which the per-glyph clipping overwrote.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private final void showSplash() {
        final byte savedState = GameScreen.screenState;
        // State 11 holds for a single render and is then restored. The 1-second sleep then blocks
        // the calling thread.
        GameScreen.screenState = 11;
        GameScreen.wrapWidth = GameScreen.screenWidth - (GameScreen.fonts[GameScreen.baseFontIndex].getHeight() << 2);
        this.setTextLines(GameScreen.textTable[1][53], false);
        this.renderFrame();
        GameScreen.screenState = savedState;
        try {
            Thread.sleep(1000L);
        }
        catch (Exception e) {}
    }

    private final void drawLabelList(final Graphics graphics, int y) {
        if (this.textPanelLines == null) {
            return;
        }
        final int fontIdx = findPrevLoaded(GameScreen.secondaryFontIndex);
        final int lineH = GameScreen.fonts[fontIdx].getHeight();
        final int lineSpacing = GameScreen.fonts[fontIdx].lineGap;
        final int x = GameScreen.screenWidth - this.textPanelWidth >> 1;
        // When the sliding frames draw anything, the panel and text are skipped for this frame.
        if (this.drawIntroAnimation(graphics, x + (this.textPanelWidth >> 1), y + (this.textPanelHeight >> 1), 3)) {
            return;
        }
        this.drawPanel(graphics, x, y, this.textPanelWidth, this.textPanelHeight);
        // The block spans n * (lineH + spacing) - spacing. Lines are drawn centered, so half a
        // line is added back. With 3 lines, lineH 10 and spacing 2, centers fall at c - 12, c and
        // c + 12.
        y = y + (this.textPanelHeight >> 1) - (-lineSpacing + this.textPanelLines.length * (lineH + lineSpacing) >> 1) + (lineH >> 1);
        for (int i = 0; i < this.textPanelLines.length; ++i) {
            GameScreen.fonts[fontIdx].drawString(graphics, this.textPanelLines[i], GameScreen.centerX, y, 3);
            y += lineH + lineSpacing;
        }
    }

    private final void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The solid fill covers the screen even when no backdrop is loaded.
        graphics.setColor(439011);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        final int width = screenWidth;
        if (backdrop == null) {
            return;
        }
        final int w = backdrop.getWidth();
        final int h = backdrop.getHeight();
        int oy = fromFixed(camTargetY);
        // Reduces the vertical offset below one tile height, so the tiling loop starts at most one
        // tile above the screen.
        while (oy >= h) {
            oy -= h;
        }
        for (int rowY = -oy; rowY < screenHeight; rowY += h) {
            for (int colX = fromFixed(backdropOffset); colX < width; colX += w) {
                graphics.drawImage(backdrop, colX, rowY, 20);
            }
        }
    }

    private final void drawGameScene(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Until introProgress reaches introLength, only the level counter is drawn, advancing by
        // introStep each frame.
        if (this.introProgress < this.introLength) {
            this.drawLoadingScreen(graphics, GameScreen.centerX, GameScreen.barBoxY, 100, this.introProgress, true);
            this.introProgress += this.introStep;
            return;
        }
        // Layers are drawn back to front, so this order sets what covers what.
        this.drawBackdrop(graphics);
        this.drawSceneTiles(graphics);
        this.drawObjects(graphics);
        this.drawSprites(graphics);
        this.drawProgressBar(graphics);
        this.drawPlayer(graphics);
        this.drawCursor2(graphics);
        this.drawDebugRects(graphics);
        if (this.debugView) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
        }
        // No arrows are drawn during a transition or while a menu is shown. After game over, a
        // different arrow set is drawn.
        if (GameScreen.transitioning) {
            return;
        }
        if (GameScreen.firstPlayTextPending) {
            return;
        }
        if (GameScreen.gameOver) {
            this.drawSoftKeys(graphics, 0, 3);
            return;
        }
        this.drawSoftKeys(graphics, -1, 2);
    }

    private final void drawPlayer(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (GameScreen.gameOver) {
            return;
        }
        // Screen position is world position minus the camera. The fallback box has its bottom edge
        // at y, centered on x.
        final int x = fromFixed(pointerX + offsetX) - (cameraX + fromFixed(cameraLagX));
        final int y = fromFixed(pointerY + offsetY) - (cameraY + fromFixed(cameraLagY)) - (bodyHeight >> 1);
        // In the cleared state, only the preview frame is drawn.
        if (cleared) {
            if (previewImages != null && previewImages[0] != null) {
                drawFrame(graphics, previewImages[0], frameData[0], frameIndex, x, y, 3);
            }
            return;
        }
        if (unitImages != null) {
            final int idx = getPhaseFrame();
            // In mode 4 with a negative dragOffset3, the alternate frame set is drawn.
            final boolean flip = mode == 4 && dragOffset3 < 0;
            if (unitImages[idx] != null) {
                Image image = unitImages[idx];
                if (flip) {
                    image = unitImagesFlipped[idx];
                }
                drawFrame(graphics, image, unitFrameInfo[idx], getPhaseStep(flip), x, y, 3);
            }
        }
        else {
            graphics.setColor(16711680);
            graphics.fillRect(x - (bodyWidth >> 1), y - bodyHeight, bodyWidth, bodyHeight);
        }
    }

    private void drawSprites(final Graphics graphics) {
        if (!this.hasSound) {
            return;
        }
        if (this.helpSprites == null) {
            return;
        }
        for (int i = 0; i < this.visibleBlockCount; ++i) {
            // The first visibleBlockCount entries of visibleBlocks are indices into blockTable.
            final int[] cell = this.blockTable[this.visibleBlocks[i]];
            final int x = cell[2] - (cameraX + fromFixed(cameraLagX));
            final int y = cell[4] - (cameraY + fromFixed(cameraLagY));
            final int idx = cell[0];
            // cell[7] of 0 means a static image. Otherwise cell[7] - 1 is the animation frame.
            if (cell[7] == 0) {
                if (this.helpSprites[idx] != null) {
                    graphics.drawImage(this.helpSprites[idx], x, y, 20);
                }
            }
            else if (this.helpImages[idx] != null) {
                drawFrame(graphics, this.helpImages[idx], this.helpFrames[idx], cell[7] - 1, x, y, 20);
            }
        }
    }

    private final boolean drawButtons(final Graphics graphics, final int selected, final int count) {
        // rowSlideOffset steps toward 0 and calls resetCursor once when it arrives. While idle,
        // focusIndex is -1 and focus follows the current selection.
        if (this.rowSlideOffset != 0) {
            this.rowSlideOffset = this.approachValue(this.rowSlideOffset, 1, 0);
            if (this.rowSlideOffset == 0) {
                this.resetCursor();
            }
        }
        else {
            this.focusIndex = -1;
        }
        int current = this.scrollTo(this.cellStep, selected, count);
        // On screen state 14 the selection is kept in skinCursor, otherwise in currentStep. The
        // same split repeats after a tap.
        if (GameScreen.screenState == 14) {
            this.skinCursor = current;
        }
        else {
            this.currentStep = (byte)current;
        }
        final int sprite = this.resolveFontIndex(GameScreen.baseFontIndex);
        int totalWidth = -this.menuCellGap;
        for (int i = 0; i < count; ++i) {
            // Only cells before the current one count, so the row is shifted left by the width
            // they occupy. lineOffset and the sliding rowSlideOffset offset are added on top.
            if (i < current) {
                totalWidth += this.menuCellWidth + this.menuCellGap;
            }
        }
        final int rowH = this.computeHeight();
        int y = 0;
        if (this.menuTitleImage != null) {
            y += this.menuTitleImage.getHeight() + this.gridStep;
        }
        // Rows start below the cached header image, if one is present. During a transition they
        // are instead centered vertically against softKeyImageHeight.
        final int startY = y + this.gridStep + (rowH >> 1);
        if (GameScreen.transitioning) {
            y = GameScreen.screenHeight - this.softKeyImageHeight >> 1;
        }
        else {
            y = startY;
        }
        y = y - (rowH >> 1) + this.menuCellHeight;
        int x = GameScreen.centerX - totalWidth + this.lineOffset + fromFixed(this.rowSlideOffset);
        final int focus = (this.focusIndex >= 0) ? this.focusIndex : current;
        final int hoverH = this.menuCellHeight << 1;
        for (int slot = 0; slot < count; ++slot) {
            // Tapping the cell band just above y selects this slot. The band above it sets
            // lastKey to -1 and the band below y sets it to -2.
            if (this.isTapInside(x - (this.menuCellWidth >> 1), y - this.menuCellHeight, this.menuCellWidth, this.menuCellHeight)) {
                current = this.scrollBy(this.cellStep, slot, current);
                if (GameScreen.screenState == 14) {
                    this.skinCursor = current;
                }
                else {
                    this.currentStep = (byte)current;
                }
            }
            if (this.isTapInside(x - (this.menuCellWidth >> 1), y - this.menuCellHeight - hoverH, this.menuCellWidth, hoverH)) {
                GameScreen.lastKey = -1;
            }
            if (this.isTapInside(x - (this.menuCellWidth >> 1), y, this.menuCellWidth, hoverH)) {
                GameScreen.lastKey = -2;
            }
            final int imgSlot = (focus == slot) ? 2 : 0;
            int btnIdx;
            if (GameScreen.canPlay) {
                btnIdx = ((focus == slot) ? 0 : 1);
                if (this.buttonImages[btnIdx] == null) {
                    btnIdx = 1;
                }
            }
            else {
                btnIdx = ((focus == slot) ? 3 : 2);
                if (this.buttonImages[btnIdx] == null) {
                    btnIdx = 2;
                }
            }
            int anim;
            if (GameScreen.screenState == 14) {
                // Slots at or past lockedFromIndex use frame 9 and the lockedSkinImages set
                // unless allLevelsOpen is set, otherwise frame 8.
                anim = ((slot >= this.lockedFromIndex && !GameScreen.allLevelsOpen) ? 9 : 8);
            }
            else {
                anim = this.mapAction(slot);
            }
            int cursorH = 0;
            if (this.cursorImages != null && this.cursorImages[imgSlot] != null) {
                cursorH = this.cursorImages[imgSlot].getHeight();
            }
            // Adds 1 for odd heights, so the truncating shift below still centers on the true
            // middle. For height 15: y - 1 - 7 = y - 8.
            int offset = cursorH & 0x1;
            boolean hasImg = false;
            boolean hasImg2 = false;
            Image image = null;
            Image image2 = null;
            if (GameScreen.screenState == 14) {
                if (slot >= this.lockedFromIndex && !GameScreen.allLevelsOpen) {
                    if (this.lockedSkinImages != null) {
                        if (hasImg = (this.lockedSkinImages[imgSlot] != null)) {
                            image = this.lockedSkinImages[imgSlot];
                        }
                        if (hasImg2 = (this.lockedSkinImages[1] != null)) {
                            image2 = this.lockedSkinImages[1];
                        }
                    }
                }
                else if (this.skinImages != null && this.skinImages[slot] != null) {
                    if (hasImg = (this.skinImages[slot][imgSlot] != null)) {
                        image = this.skinImages[slot][imgSlot];
                    }
                    if (hasImg2 = (this.skinImages[slot][1] != null)) {
                        image2 = this.skinImages[slot][1];
                    }
                }
            }
            else {
                if (hasImg = (this.cursorImages != null && this.cursorImages[imgSlot] != null)) {
                    image = this.cursorImages[imgSlot];
                }
                if (hasImg2 = (this.cursorImages != null && this.cursorImages[1] != null)) {
                    image2 = this.cursorImages[1];
                }
            }
            final boolean hasBtn = this.buttonImages[btnIdx] != null;
            final Image btnImage = this.buttonImages[btnIdx];
            if (imgSlot == 2 && this.footerRows > 0 && hasImg2) {
                offset += this.footerOffset;
                drawFrame(graphics, image2, this.frameRegions, this.blinkFrame, x, y - offset - (cursorH >> 1), 3);
            }
            else if (hasImg) {
                if (imgSlot == 2) {
                    offset += this.footerOffset;
                }
                graphics.drawImage(image, x, y - offset - (cursorH >> 1), 3);
            }
            else {
                // Without images, a plain box is drawn. The selected slot uses menuCellHeight and
                // menuCellWidth, and other slots use entry 1 of the fallback arrays.
                cursorH = (current == slot) ? this.menuCellHeight : this.fallbackHeights[1];
                final int boxW = (current == slot) ? this.menuCellWidth : this.fallbackWidths[1];
                graphics.setColor((current == slot) ? 13793025 : 2860288);
                graphics.fillRect(x - (boxW >> 1), y - cursorH, boxW, cursorH);
                graphics.setColor(268394496);
                graphics.drawRect(x - (boxW >> 1), y - cursorH, boxW - 1, cursorH - 1);
            }
            if (hasBtn && anim >= 0) {
                drawFrame(graphics, btnImage, this.cursorFrames[btnIdx], anim, x, y - (cursorH >> 1) - offset, 3);
            }
            x += this.cellStep;
        }
        // The label sits below the tiles drawn by drawScrollingStrip, plus jumpLimit and half of
        // bottomPadding.
        final int textY = y
                + this.drawScrollingStrip(graphics, 0, y, screenWidth, true)
                + (this.jumpLimit + (this.bottomPadding >> 1));
        String text;
        if (GameScreen.screenState == 14) {
            text = this.getLabel((byte)current);
        }
        else {
            final byte icon = this.getMenuItemIcon((byte)current);
            text = icon < 0 ? "" : this.labelTexts[icon];
        }
        GameScreen.fonts[sprite].drawString(graphics, text, GameScreen.centerX, textY, 3);
        return true;
    }


    public static int boxWidth;
    public static boolean activeFlag;
    public static boolean pendingFlag;
    public static boolean visibleFlag;
    public static boolean readyFlag;
    public static byte messageFont;
    public static byte dialogFontId;
    private int sceneTileCount;
    public static boolean dragging;
    public static boolean dialogBlocked;
    public static boolean dialogVisible;
    public static boolean optionFlag;
    public static boolean confirmQuestion;
    public static boolean dialogDimmed;
    private boolean debugDraw;
    private int stripScroll;
    private int logoBob;
    public static int currentIndex;
    private int iconLift;
    private int iconAnimTicks;
    private int backgroundScroll;
    private int iconFrame;
    private int optionCount;
    private int loadFrame;
    private int loadFrameTicks;
    public static int stripClipWidth;
    private int[] panelFrameInfo;
    private int panelTileHeight;
    private Image panelImage;
    private int panelTileWidth;
    public static String[] messageLines;
    private int animFrameCount;
    private int[] animFrameInfo;
    private int[][] overlayFrameInfo;
    private int[] buttonHeights;
    private Image[] iconOverlays;
    private int iconCellHeight;
    private int iconCellWidth;
    private int[] buttonWidths;
    private Image backgroundTile;
    private int introStep;
    private int introFrame;
    private int introTicks;
    private int introOffset;
    private Image titleImage;
    private Image logoImage;
    private int logoY;
    public static byte deviceType;
    private int[][] tileDefs;
    private int[] tileOrder;
    public int buttonSliceHeight;
    public int buttonSliceWidth;
    private int[][] debugRects;
    public static int dialogSpacing;
    public static int dialogRowHeight;
    public static int dialogPadding;
    public static int dialogLabelWidth;
    public static int dialogOffsetX;
    public static int dialogOffsetY;
    private int cameraFineX;
    private int cameraFineY;
    public static int pageAreaHeight;
    public static int pageAreaY;
    private int swipeDirection;
    private int swipeOffset;
    private int pageState;
    public static boolean optionTapped;
    public static int dragStartX;
    public static int dragX;

    /**
     * overlayFrame picks the overlay frame; a negative value draws no overlay. Image icons are
     * centred on y, while the fallback box sits with its bottom edge on y.
     */
    private final void drawOptionIcon(Graphics graphics, int overlayFrame, int x, int y, boolean selected) {
        int overlay = selected ? 3 : 2;
        if (iconOverlays != null && iconOverlays[overlay] == null) {
            // If the selected overlay image is missing, the unselected one is used instead.
            overlay = 2;
        }
        int base = selected ? 2 : 0;
        int height = this.iconHeight;
        if (iconImages != null && iconImages[base] != null) {
            height = iconImages[base].getHeight();
        }
        // Odd icon heights are lifted one extra pixel, e.g. height 7 gives a top at y - 1 - 3.
        int lift = height & 1;
        // While a selected icon's animation ticks run, the animated sheet replaces the still
        // selected image.
        if (base == 2 && iconAnimTicks > 0 && iconImages != null && iconImages[1] != null) {
            lift = iconLift;
            drawFrame(graphics, iconImages[1], animFrameInfo, iconFrame, x, y - lift - (height >> 1), 3);
        } else if (iconImages != null && iconImages[base] != null) {
            if (base == 2) {
                lift += iconLift;
            }
            graphics.drawImage(iconImages[base], x, y - lift - (height >> 1), 3);
        } else {
            // No icon images: draw a plain framed box instead
            int boxW = selected ? iconCellWidth : buttonWidths[1];
            int boxH = selected ? iconCellHeight : buttonHeights[1];
            graphics.setColor(2860288);
            graphics.fillRect(x - (boxW >> 1), y - boxH, boxW, boxH);
            graphics.setColor(16774656);
            graphics.drawRect(x - (boxW >> 1), y - boxH, boxW - 1, boxH - 1);
        }
        if (iconOverlays != null && iconOverlays[overlay] != null && overlayFrame >= 0) {
            drawFrame(graphics, iconOverlays[overlay], overlayFrameInfo[overlay], overlayFrame, x, y - (height >> 1) - lift, 3);
        }
    }

    private final void drawLoadingScreen(Graphics graphics, int labelX, int y, int percent, int offset, boolean waitForStart) {
        int lineHeight = fonts[fontIndex].getHeight();
        graphics.setColor(36303);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFullBackground(graphics);
        int labelY = screenHeight >> 3;
        fonts[fontIndex].drawString(graphics, new StringBuffer().append(textTable[0][4]).append(" ").append(currentIndex + 1).toString(), labelX, labelY - offset, 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // When waitForStart is set and the animation has ended, loadFrame stays at -1 until it is
        // reset elsewhere.
        if (!waitForStart || loadFrame != -1) {
            loadFrameTicks++;
            // Each frame is held for two calls; after the last frame loadFrame becomes -1 and the
            // still icon is drawn.
            if (loadFrameTicks >= 2) {
                loadFrameTicks = 0;
                loadFrame++;
            }
            if (loadFrame >= animFrameCount) {
                loadFrame = -1;
            }
        }
        int lift = 0;
        int halfHeight = 0;
        if (iconImages != null && iconImages[2] != null) {
            halfHeight = iconImages[2].getHeight() >> 1;
        }
        int height;
        if (loadFrame >= 0 && iconImages != null && iconImages[1] != null) {
            // Frames 0 and 2 rise a quarter of the icon height and frame 1 rises half, e.g. a 40
            // px icon gives lifts of -10 and -20.
            if (loadFrame == 0 || loadFrame == 2) {
                lift = -halfHeight >> 1;
            }
            if (loadFrame == 1) {
                lift = -halfHeight;
            }
            height = this.iconHeight;
            drawFrame(graphics, iconImages[1], animFrameInfo, loadFrame, centerX, y + lift - offset, 33);
        } else if (iconImages != null && iconImages[2] != null) {
            height = iconImages[2].getHeight();
            graphics.drawImage(iconImages[2], centerX, y - offset, 33);
        } else {
            height = lineHeight << 1;
        }
        String text = new StringBuffer().append(percent).append("").toString();
        boolean showPercentSign = true;
        // The percent sign is left off on device type 6, and on type 3 only in portrait.
        switch (deviceType) {
            case 3:
                if (screenWidth < screenHeight) {
                    showPercentSign = false;
                }
                break;
            case 6:
                showPercentSign = false;
                break;
            default:
                break;
        }
        if (showPercentSign) {
            text = new StringBuffer().append(text).append("%").toString();
        }
        // The trailing character spacing is subtracted so the digits, not the spacing, are
        // centred.
        int textWidth = fonts[fontIndex].stringWidth(text) - fonts[fontIndex].charSpacing;
        // Anchor 6 is LEFT | VCENTER, so x is the left edge computed above.
        fonts[fontIndex].drawString(graphics, text, centerX - (textWidth >> 1), y + lift - offset - (height >> 1), 6);
        int stripHeight = drawTiledStrip(graphics, 0, y - offset, screenWidth, offset);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The footer line sits below the strip, using the height the strip call returned.
        fonts[fontIndex].drawString(graphics, textTable[0][6], centerX, y + offset + stripHeight + lineHeight, 3);
    }

    // Tiles the strip image outwards from the centre, stepping down towards the given depth.
    private final int drawTiledStrip(Graphics graphics, int x, int y, int width, int depth) {
        // Returns the strip tile height, or 0 with no strip image. The clip is left narrowed to
        // stripClipWidth, so callers reset it.
        if (tileImages != null && tileImages[1] != null) {
            int height = tileImages[1].getHeight();
            int tileWidth = tileImages[1].getWidth();
            int tileHeight = tileImages[1].getHeight();
            int drop = 0;
            graphics.setClip(screenWidth - stripClipWidth >> 1, 0, stripClipWidth, screenHeight);
            // dx = 0 draws the centre tile twice. Each further pair steps down by half a tile
            // until depth is reached, e.g. tileHeight 16 and depth 20 give drops 0, 8, 16, 20, 20.
            for (int dx = 0; dx <= (width >> 1) + tileWidth; dx += tileWidth) {
                graphics.drawImage(tileImages[1], x + (width >> 1) + dx, y + drop, 17);
                graphics.drawImage(tileImages[1], x + (width >> 1) - dx, y + drop, 17);
                if (drop != depth) {
                    if (depth > drop + (tileHeight >> 1)) {
                        drop += tileHeight >> 1;
                    } else {
                        drop = depth;
                    }
                }
            }
            return height;
        }
        return 0;
    }

    // Draws one frame of a sprite sheet; frameInfo holds frame width, frame height, columns and rows.
    public static void drawFrame(Graphics graphics, Image image, int[] frameInfo, int frame, int x, int y, int anchor) {
        if (image != null && frameInfo != null && frame >= 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int frameWidth = frameInfo[0];
            int frameHeight = frameInfo[1];
            int columns = frameInfo[2];
            int rows = frameInfo[3];
            // Anchor bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre
            if ((anchor & 8) > 0) {
                x -= frameWidth;
            }
            if ((anchor & 1) > 0) {
                x -= frameWidth >> 1;
            }
            if ((anchor & 0x20) > 0) {
                y -= frameHeight;
            }
            if ((anchor & 2) > 0) {
                y -= frameHeight >> 1;
            }
            int sourceX = 0;
            int sourceY = 0;
            int index = 0;
            boolean found = false;
            // Frames are counted row by row, e.g. with 3 columns frame 4 is at source (frameWidth,
            // frameHeight).
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    if (index >= frame) {
                        found = true;
                        break;
                    }
                    sourceX += frameWidth;
                    index++;
                }
                if (found) {
                    break;
                }
                sourceX = 0;
                sourceY += frameHeight;
            }
            if (setClipRect(graphics, x, y, frameWidth, frameHeight, clipX, clipY, clipWidth, clipHeight)) {
                // The whole sheet is drawn shifted by the source offset, and the clip leaves only
                // the chosen cell visible.
                graphics.drawImage(image, x - sourceX, y - sourceY, 20);
            }
            // The caller's clip is restored, so the narrowed clip does not leak out of this
            // method.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private final void drawBackground(Graphics graphics, int x, int y, int width, int height) {
        // The clip is left set to this area on return.
        graphics.setClip(x, y, width, height);
        graphics.setColor(36303);
        graphics.fillRect(x, y, width, height);
        int bottom = y + height;
        if (backgroundTile != null) {
            int tileWidth = backgroundTile.getWidth();
            int tileHeight = backgroundTile.getHeight();
            // Columns continue to screenWidth whatever width is; the clip keeps the drawing inside
            // the area.
            for (; x < screenWidth; x += tileWidth) {
                for (int tileY = y + fromFixed(backgroundScroll); tileY < bottom; tileY += tileHeight) {
                    graphics.drawImage(backgroundTile, x, tileY, 20);
                }
            }
        }
    }

    public final void drawFullBackground(Graphics graphics) {
        drawBackground(graphics, 0, 0, screenWidth, screenHeight);
    }

    private final int drawScrollingStrip(Graphics graphics, int x, int y, int width, boolean scroll) {
        if (tileImages != null && tileImages[1] != null) {
            int height = tileImages[1].getHeight();
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if (setClipRect(graphics, x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
                int tileWidth = tileImages[1].getWidth();
                // The scroll moves an eighth of a tile per call and wraps after a full tile, so it
                // stays within one tile width to the left. It advances even when scroll is false.
                stripScroll -= toFixed(tileWidth) >> 3;
                if (stripScroll <= -toFixed(tileWidth)) {
                    stripScroll += toFixed(tileWidth);
                }
                int tileX = x;
                if (scroll) {
                    tileX += fromFixed(stripScroll);
                }
                for (; tileX < width; tileX += tileWidth) {
                    graphics.drawImage(tileImages[1], tileX, y, 20);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                // The height is returned even when the strip is fully clipped, so layout below it
                // stays the same.
                return height;
            }
            return height;
        }
        return 0;
    }

    private final void drawTitleBackground(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (titleImage != null) {
            graphics.drawImage(titleImage, 0, 0, 20);
        }
        drawLogo(graphics, centerX, logoY, 17);
    }

    private final void drawLogo(Graphics graphics, int x, int y, int anchor) {
        if (logoImage != null) {
            graphics.drawImage(logoImage, x, y - fromFixed(logoBob), anchor);
        }
    }

    private final boolean drawIntroAnimation(Graphics graphics, int x, int y, int anchor) {
        // Returns false once every frame has played or there is no sheet. Each frame is held for
        // two calls and moves the drawing up by introStep.
        if (introFrame >= animFrameCount) {
            return false;
        }
        if (iconImages != null && iconImages[1] != null) {
            drawFrame(graphics, iconImages[1], animFrameInfo, introFrame, x, y + introOffset, anchor);
            introTicks++;
            if (introTicks >= 2) {
                introTicks = 0;
                introFrame++;
                introOffset -= introStep;
            }
            return true;
        }
        return false;
    }

    private void drawSceneTiles(Graphics graphics) {
        if (tileImages == null) {
            return;
        }
        for (int k = 0; k < visibleObjectCount; k++) {
            // visibleObjects sets the draw order. A hazard entry holds the image index, then the world x
            // and y.
            int[] tile = hazardTable[visibleObjects[k]];
            // The camera position is the whole part plus the fine part, which is converted with
            // fromFixed.
            int tileX = tile[1] - (cameraX + fromFixed(cameraLagX));
            int tileY = tile[2] - (cameraY + fromFixed(cameraLagY));
            if (tileImages[tile[0]] != null) {
                graphics.drawImage(tileImages[tile[0]], tileX, tileY, 20);
            }
        }
    }

    // Draws a framed panel from the nine frames of the panel image (corners, edges, centre).
    public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        if (panelImage != null) {
            int tileWidth = this.panelTileWidth;
            int tileHeight = this.panelTileHeight;
            // Top pieces are clipped to the upper half and bottom pieces to the lower half, so
            // corners cannot overlap on short panels. For example, with height 10 and 8 px tiles
            // the top corner keeps rows 0 to 4 and the bottom corner rows 5 to 9.
            graphics.setClip(x, y, width, height >> 1);
            drawFrame(graphics, panelImage, panelFrameInfo, 0, x, y, 20);
            drawFrame(graphics, panelImage, panelFrameInfo, 2, x + width - tileWidth, y, 20);
            graphics.setClip(x, y + (height >> 1), width, height - (height >> 1));
            drawFrame(graphics, panelImage, panelFrameInfo, 5, x, y + height - tileHeight, 20);
            drawFrame(graphics, panelImage, panelFrameInfo, 7, x + width - tileWidth, y + height - tileHeight, 20);
            graphics.setClip(x + tileWidth, y, width - (tileWidth << 1), height >> 1);
            for (int edgeX = x + tileWidth; edgeX < x + width - tileWidth; edgeX += tileWidth) {
                drawFrame(graphics, panelImage, panelFrameInfo, 1, edgeX, y, 20);
            }
            graphics.setClip(x + tileWidth, y + (height >> 1), width - (tileWidth << 1), height - (height >> 1));
            for (int edgeX = x + tileWidth; edgeX < x + width - tileWidth; edgeX += tileWidth) {
                drawFrame(graphics, panelImage, panelFrameInfo, 6, edgeX, y + height - tileHeight, 20);
            }
            graphics.setClip(x, y + tileHeight, width, height - (tileHeight << 1));
            for (int edgeY = y + tileHeight; edgeY < y + height - tileHeight; edgeY += tileHeight) {
                drawFrame(graphics, panelImage, panelFrameInfo, 3, x, edgeY, 20);
                drawFrame(graphics, panelImage, panelFrameInfo, 4, x + width - tileWidth, edgeY, 20);
            }
            // The centre is a solid fill, not a panel frame.
            graphics.setClip(x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));
            graphics.setColor(2860288);
            graphics.fillRect(x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));
        } else {
            graphics.setColor(2860288);
            graphics.fillRect(x, y, width, height);
        }
        // The clip is always reset to the full screen on return.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawMessageBox(Graphics graphics) {
        // A negative timer hides the box.
        if (messageTimer < 0) {
            return;
        }
        byte font = messageFont;
        int lineHeight;
        int gap;
        // Half a line of padding comes first, then a line plus a gap per line, e.g. 3 lines of 12
        // px give 6 + 3 * 18 = 60.
        int totalHeight = gap = (lineHeight = fonts[font].getHeight()) >> 1;
        int lineCount = messageLines.length;
        for (int k = 0; k < lineCount; k++) {
            totalHeight += lineHeight + gap;
        }
        int top = (screenHeight >> 1) - (totalHeight >> 1);
        fillTranslucentRect(graphics, 0, top, screenWidth, totalHeight, 0, 192);
        // The text blinks: shown only during the later part of each timer cycle
        if (messageTimer > 5) {
            int lineY = top + (gap + (lineHeight >> 1));
            for (int k = 0; k < lineCount; k++) {
                fonts[font].drawString(graphics, messageLines[k], screenWidth >> 1, lineY, 3);
                lineY += lineHeight + gap;
            }
        }
        // Once past 20 the timer returns to 0, starting the blink cycle again.
        if (messageTimer > 20) {
            messageTimer = 0;
        }
    }

    public final boolean drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        int color = selected ? 13793025 : 2860288;
        // Slice 0 is the selected button image and slice 1 the normal one.
        int slice = selected ? 0 : 1;
        return drawButtonImage(graphics, buttonImages != null ? buttonImages[slice] : null, color, x, y, width, height, buttonSliceWidth, buttonSliceHeight);
    }

    // The button image holds the left, middle and right slices side by side.
    private static boolean drawButtonImage(Graphics graphics, Image image, int color, int centerX, int centerY, int width, int height, int sliceWidth, int sliceHeight) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Odd sizes lose a pixel in the halving, e.g. width 41 spans 40 px.
        int left = centerX - (width >> 1);
        int right = centerX + (width >> 1);
        int top = centerY - (height >> 1);
        int bottom = centerY + (height >> 1);
        if (image != null) {
            if (setClipRect(graphics, left, top, sliceWidth, sliceHeight, clipX, clipY, clipWidth, clipHeight)) {
                graphics.drawImage(image, left, top, 20);
            }
            int middleStart = left + sliceWidth;
            int middleEnd = right - sliceWidth;
            if (setClipRect(graphics, middleEnd, top, sliceWidth, sliceHeight, clipX, clipY, clipWidth, clipHeight)) {
                // The right cap is the third slice, so the image is shifted two slices left to
                // show it.
                graphics.drawImage(image, middleEnd - (sliceWidth << 1), top, 20);
            }
            for (int sliceX = middleStart; sliceX < middleEnd; sliceX += sliceWidth) {
                // The last middle slice is clipped at middleEnd so it does not cover the right
                // cap.
                if (setClipRect(graphics, sliceX, top, middleEnd - sliceX < sliceWidth ? middleEnd - sliceX : sliceWidth, sliceHeight, clipX, clipY, clipWidth, clipHeight)) {
                    graphics.drawImage(image, sliceX - sliceWidth, top, 20);
                }
            }
        } else {
            graphics.setColor(color);
            graphics.fillRect(left, top, right - left, bottom - top);
            graphics.setColor(268394496);
            graphics.drawRect(left, top, right - left - 1, bottom - top - 1);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Always returns true.
        return true;
    }

    private final void drawDebugRects(Graphics graphics) {
        if (!debugDraw) {
            return;
        }
        graphics.setColor(16711680);
        int offsetX = -(cameraX + fromFixed(cameraFineX));
        int offsetY = -(cameraY + fromFixed(cameraFineY));
        for (int k = 0; k < debugRects.length; k++) {
            // Entries at (0, 0) are treated as empty. Each rectangle is centred horizontally on
            // its point with its bottom edge on it, and drawn in the colour from index 2.
            if (debugRects[k][0] != 0 || debugRects[k][1] != 0) {
                graphics.setColor(debugRects[k][2]);
                graphics.drawRect(debugRects[k][0] + offsetX - (boxWidth >> 1), debugRects[k][1] + offsetY - boxHeight, boxWidth - 1, boxHeight - 1);
            }
        }
    }

    private final void drawConfirmDialog(Graphics graphics) {
        if (dialogVisible && !dialogBlocked) {
            int font = findPrevLoaded(dialogFontId);
            int left = dialogX + dialogOffsetX;
            int top = dialogY + dialogOffsetY;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (dialogDimmed) {
                fillTranslucentRect(graphics, 0, 0, screenWidth, screenHeight, 0, 128);
            }
            drawBackground(graphics, 0, top, screenWidth, dialogHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16774656);
            int lineWidth;
            // Border thickness is a 128th of the screen height, at least 1, e.g. 320 px gives 2.
            if ((lineWidth = screenHeight >> 7) < 1) {
                lineWidth = 1;
            }
            graphics.fillRect(0, top, screenWidth, lineWidth);
            graphics.fillRect(0, top - lineWidth + dialogHeight, screenWidth, lineWidth);
            int textX = left + (dialogWidth >> 1);
            int textY = top + dialogPadding + (dialogRowHeight >> 1);
            fonts[font].drawString(graphics, textTable[3][confirmQuestion ? 0 : 1], textX, textY, 3);
            // Options start below the message, at the y returned by drawTokens plus the
            // spacing.
            drawOptions(graphics, textX, drawTokens(graphics, textX, textY + (dialogRowHeight >> 1)) + dialogSpacing, dialogSpacing);
        }
    }

    private final void drawOptions(Graphics graphics, int centerX, int y, int margin) {
        byte font = fontIndex;
        int lineHeight = fonts[font].getHeight();
        int rowWidth = 0;
        int count = this.optionCount;
        int selectedText = 0;
        if (!isSplitView()) {
            // Text layout: one button per row
            int rowY = y + dialogSpacing;
            int x = centerX;
            for (int k = 0; k < count; k++) {
                int textIndex = resolveState(k);
                int buttonWidth;
                // Buttons are never wider than the dialog.
                if ((buttonWidth = dialogLabelWidth + (dialogPadding << 1)) > dialogWidth) {
                    buttonWidth = dialogWidth;
                }
                drawButton(graphics, x, rowY, buttonWidth, dialogRowHeight, k == selectedOption);
                fonts[font].drawString(graphics, textTable[6][textIndex], x, rowY, 3);
                rowY += dialogRowHeight + dialogSpacing;
            }
            return;
        }
        // Icon layout: all options side by side, label of the selected one below
        int iconY = y + iconCellHeight;
        for (int k = count - 1; k >= 0; k--) {
            rowWidth += iconCellWidth;
        }
        // The row is centred on centerX, e.g. 3 cells of 40 give rowWidth 120 and a first centre
        // at centerX - 40.
        int iconX = centerX - (rowWidth - iconCellWidth >> 1);
        for (int k = 0; k < count; k++) {
            int textIndex = resolveState(k);
            if (k == selectedOption) {
                selectedText = textIndex;
            }
            // The hit area reaches margin beyond the cell above and below. A tap selects the
            // option and queues key -6, and it applies to the icon drawn in this same frame.
            if (isTapInside(iconX - (iconCellWidth >> 1), iconY - (iconCellHeight >> 1) - margin, iconCellWidth, iconCellHeight + (margin << 1))) {
                selectedOption = k;
                lastKey = -6;
                optionTapped = true;
            }
            // The option's text index also selects the overlay frame.
            drawOptionIcon(graphics, textIndex, iconX, iconY, k == selectedOption);
            iconX += iconCellWidth;
        }
        int stripBottom = iconY + drawScrollingStrip(graphics, 0, iconY, screenWidth, false);
        int labelY = stripBottom + (dialogSpacing + (lineHeight >> 1));
        // With no option selected, the label falls back to text 0.
        fonts[font].drawString(graphics, textTable[6][selectedText], centerX, labelY, 3);
    }

    private final void drawPages(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int drag = 0;
        if (isPointerInside(0, cellOffsetY, screenWidth, gridHeight)) {
            // Drags are only counted while no page turn is still sliding.
            if (this.swipeOffset <= 0) {
                drag = pressX - latestTouchX;
            }
            // A positive drag moves to the next page, so it is blocked on the last page; a
            // negative one is blocked on the first.
            if (drag > 0 && currentPage >= pageCount - 1) {
                drag = 0;
            }
            if (drag < 0 && currentPage <= 0) {
                drag = 0;
            }
        }
        // A drag beyond a quarter of the page width turns the page
        if (FrameTimer.abs(drag) > pageWidth >> 2) {
            // The slide continues over the remaining distance, e.g. a 240 px page dragged 80 px
            // leaves 160. isDirty is cleared so the same drag cannot turn a second page.
            this.swipeOffset = pageWidth - FrameTimer.abs(drag);
            if (drag > 0) {
                this.swipeDirection = -1;
                currentPage++;
            } else {
                this.swipeDirection = 1;
                currentPage--;
            }
            drag = 0;
            isDirty = false;
        }
        int threshold = screenWidth >> 5;
        int offset;
        int direction;
        // Drags within a 32nd of the screen width are ignored in favour of any running slide, e.g.
        // 7 px on a 240 px screen.
        if (drag <= threshold && drag >= -threshold) {
            offset = this.swipeOffset;
            direction = this.swipeDirection;
        } else {
            offset = FrameTimer.abs(drag);
            if (drag > 0) {
                direction = 1;
            } else {
                direction = -1;
            }
        }
        if (offset > 0) {
            // With direction at or below zero, the current page is shifted right and the previous
            // one sits a page to its left; otherwise the current page is shifted left and the next
            // one sits to its right.
            if (direction <= 0) {
                drawLevelPage(graphics, currentPage, offset);
                drawLevelPage(graphics, currentPage - 1, offset - pageWidth);
                return;
            }
            drawLevelPage(graphics, currentPage, -offset);
            drawLevelPage(graphics, currentPage + 1, -offset + pageWidth);
        } else {
            drawLevelPage(graphics, currentPage, 0);
        }
    }


    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean touchEnabled;
    public static byte titleFontStyle;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] lightColors;
    public static int[] darkColors;
    public static int[] greenColors;
    public static int[] accentColors;
    public static String siteUrl;
    public static int levelsPerPage;
    public static int gridColumns;
    public static int gridRows;
    public static int gridSpacing;
    public static int score;
    public static int arrowWidth;
    public static int arrowHeight;
    public static boolean levelFinished;
    public static boolean loaded;
    public static boolean showPageDots;
    public static boolean levelWon;
    public static boolean alphaSupported;
    public static boolean softKeysHidden;
    public static int coinFrame;
    public static int coinTick;
    public static int selectionBlink;
    private int[][] digitWidths;
    private int[] digitHeights;
    private Image[] digitImages;
    private int[] digitSpacing;
    private static boolean suspended;
    private static int canvasHalfH;
    private int[] phaseFrameCounts;
    public static int currentStage;
    private int phaseLength;
    private int titleGap;
    private int bottomGap;
    public static String[] infoLines;
    public static int[] textIds;
    public static boolean active;
    public static int dragOffset;
    private int messageIndex;
    private int headerY;
    private Image[] headerImages;
    private int[] cellFrames;
    public static int levelCellHeight;
    public static int[][] cellX;
    public static int[][] cellY;
    public static int cellPadX;
    public static int cellPadY;
    private int pressTimer;
    private int cellMargin;
    public static int dotsHeight;
    public static int dotWidth;
    public static int dotsY;
    public static int gridOffsetY;
    public static int starHeight;
    public static int starWidth;
    private int coinFrameCount;
    private int[] coinFrames;
    private Image coinImage;
    private int coinWidth;
    public static int selectedCell;
    public static int counterOffset;
    public static int angle;
    private Image[] softKeyImages;
    public int softKeyHeight;
    private int softKeyMargin;
    public int softKeyWidth;
    public static int softKeySlideX;
    public static int softKeySlideY;
    private int barHeight;
    private int barWidth;
    private Image[] progressImages;
    private int[][] objects;
    private int[][] objectFrames;
    private Image[] objectAnimImages;
    private Image[] objectImages;
    private int[] objectOrder;
    public static boolean touchHandled;
    private int listViewHeight;
    private byte firstVisibleIndex;
    private byte dialogType;
    private byte menuVisibleCount;
    private int menuItemGap;
    private int menuItemHeight;
    private int listWidth;
    private int arrowOffsetX;
    private int listX;
    private int listY;
    public static int infoWidth;
    public static int latestTouchY;
    public static int pressY;

    // Draws the level cells of one page, shifted horizontally by shiftX.
    private final void drawLevelPage(Graphics graphics, int page, int shiftX) {
        int cellCount = cellX[page].length;
        int level = 0;
        // The first level on the page is page * levelButtonCount. For example, page 2 with 12 per
        // page starts at level 24.
        for (int p = 0; p < page; p++) {
            level += levelButtonCount;
        }
        int cell = 0;
        // The last page may be only partly filled, since drawing also stops at levelTotal.
        for (; cell < cellCount && level < levelTotal; level++, cell++) {
            int y = cellY[page][cell] + cellOffsetY;
            int x = cellX[page][cell] + shiftX;
            // allLevelsOpen overrides the per-level lock.
            int locked = !allLevelsOpen && !levelOpen[level] ? 1 : 0;
            int selected = cell == selectedSlot ? 1 : 0;
            int style = locked != 0 ? 2 : 0;
            // Styles are 0 normal, 1 selected and 2 locked. The selected style shows only while
            // selectionBlink is 0, so the selected cell blinks.
            if (selected != 0 && selectionBlink == 0) {
                style = 1;
            }
            int[] size = getButtonSize(style);
            int digitHeight;
            int contentHeight = (digitHeight = getDigitHeight(0)) + starsMaxH;
            int freeSpace;
            // The inset is freeSpace/4 + freeSpace/16, the vertical space left after the number,
            // the stars and both margins. For example, freeSpace 32 gives 8 + 2 = 10 px.
            int inset = ((freeSpace = size[1] - contentHeight - (cellMargin << 1)) >> 2) + (freeSpace >> 4);
            if (levelButtonImages != null && levelButtonImages[style] != null) {
                if (style == 1) {
                    int frame = pressTimer > 0 ? 0 : 1;
                    drawFrame(graphics, levelButtonImages[style], levelButtonFrameInfo, frame, x, y, 3);
                } else {
                    graphics.drawImage(levelButtonImages[style], x, y, 3);
                }
            } else {
                drawButton(graphics, x, y, levelCellWidth, levelCellHeight, style == 1);
            }
            // The number sits inset + margin below the cell top, and the stars sit the same
            // distance above its bottom.
            int numberY = y - ((size[1] >> 1) - inset - cellMargin) + (digitHeight >> 1);
            drawNumber(graphics, 0, new StringBuffer().append(level + 1).append("").toString(), x, numberY, 3);
            // Taps are tested only on the unshifted page, so cells still sliding during a page
            // change do not react. The hit box is centered on the cell and enlarged by the
            // padding.
            if (shiftX == 0 && isTapInside(x - (levelCellWidth + cellPadW >> 1), y - (levelCellHeight + cellPadH >> 1), levelCellWidth + cellPadW, levelCellHeight + cellPadH)) {
                lastKey = 53;
                touchHandled = true;
                selectedSlot = cell;
            }
            int starsY = y + ((size[1] >> 1) - inset - cellMargin) - (starsMaxH >> 1);
            if (locked != 0) {
                if (levelButtonImages != null && levelButtonImages[3] != null) {
                    // Anchor 10 is right and vertical center, so the lock's right edge is at the
                    // inner right margin.
                    int lockX = x + (size[0] >> 1) - inset - cellMargin;
                    graphics.drawImage(levelButtonImages[3], lockX, starsY, 10);
                }
            } else {
                drawStars(graphics, x, starsY, getLevelStars(level), size[0]);
            }
        }
    }

    private static void drawPageDots(Graphics graphics) {
        if (!hasArrows) {
            return;
        }
        if (pageDotImages != null && pageDotImages[0] != null && pageDotImages[1] != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int y = pageDotRowY + (pageDotRowHeight >> 1);
            int gap;
            // The dot row is pageCount * (pageDotWidth + gap) - gap wide. For example, pageDotWidth 8
            // gives gap 2, and 3 pages span 28 px. The first dot is centered 10 px left of
            // mid-screen, so the row is centered.
            int totalWidth = -(gap = pageDotWidth >> 2);
            for (int page = pageCount - 1; page >= 0; page--) {
                totalWidth += pageDotWidth + gap;
            }
            int x = centerX - (totalWidth - pageDotWidth >> 1);
            for (int page = 0; page < pageCount; page++) {
                int image = 0;
                if (page == currentPage) {
                    image = 1;
                }
                graphics.drawImage(pageDotImages[image], x, y, 3);
                x += pageDotWidth + gap;
            }
            return;
        }
    }

    private final void drawCoinCounter(Graphics graphics) {
        int iconWidth = coinImage != null ? coinWidth : starWidth;
        String text = new StringBuffer().append("").append(coins).toString();
        int textWidth = fonts[fontIndex].stringWidth(text);
        // The icon and number are centered together, and the counter sits in the middle of the
        // soft key band, offset by counterOffset.
        int x = centerX - (iconWidth + textWidth >> 1);
        int y = screenHeight - (softKeyHeight >> 1) + fromFixed(counterOffset);
        int halfDigit = fonts[fontIndex].stringWidth("0") >> 1;
        if (coinImage == null) {
            if (starImages != null && starImages[1] != null) {
                graphics.drawImage(starImages[1], x, y, 6);
                x += starWidth;
            }
        } else {
            coinTick++;
            // The coin animation advances one frame every second paint and wraps to frame 0 after
            // the last frame.
            if (coinTick >= 2) {
                coinTick = 0;
                coinFrame++;
                if (coinFrame >= coinFrameCount) {
                    coinFrame = 0;
                }
            }
            drawFrame(graphics, coinImage, coinFrames, coinFrame, x, y, 6);
            x += coinWidth;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fonts[fontIndex].drawString(graphics, new StringBuffer().append("").append(coins).toString(), x + halfDigit, y, 6);
    }

    // Draws three stars centered at x, the first count of them filled.
    private final void drawStars(Graphics graphics, int x, int y, int count, int width) {
        int starsWidth = 0;
        for (int n = 2; n >= 0; n--) {
            starsWidth += starsMaxW;
        }
        int gap;
        // Shift binds looser than minus, so the gap is a quarter of what the cell width leaves
        // after three stars and both margins. For example, width 60, stars of 12 (starsWidth 36) and margin 4
        // give gap 4, total 44, and a first star center at x - 16.
        int totalWidth = -(gap = width - starsWidth - (cellMargin << 1) >> 2);
        for (int n = 2; n >= 0; n--) {
            totalWidth += starsMaxW + gap;
        }
        int starX = x - (totalWidth >> 1) + (starsMaxW >> 1);
        if (levelStarImages != null && levelStarImages[0] != null && levelStarImages[1] != null) {
            for (int star = 0; star < 3; star++) {
                // Star images are indexed by state: 0 for the first count stars, 1 for the rest. A
                // count of 3 or more uses image 0 for all three.
                int image = star < count ? 0 : 1;
                graphics.drawImage(levelStarImages[image], starX, y, 3);
                starX += starsMaxW + gap;
            }
            return;
        }
    }

    private static void drawTitle(Graphics graphics) {
        int font = findPrevLoaded(titleFontStyle);
        int x = centerX;
        int y = hudTop + (hudHeight >> 1);
        fonts[font].drawString(graphics, textTable[13][0], x, y, 3);
    }

    private final void paintLevelSelect(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(36303);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFullBackground(graphics);
        drawTitle(graphics);
        drawPages(graphics);
        drawPageDots(graphics);
        drawCoinCounter(graphics);
        // Soft keys are drawn last so they sit on top, and their tap action overwrites any cell
        // tap from the same paint.
        drawSoftKeys(graphics, 0, 3);
    }

    private final void paintMessage(Graphics graphics) {
        drawBackdrop(graphics);
        if (footerImage != null) {
            int height = footerImage.getHeight();
            // The footer is centered in the soft key band, or by its own height when it is taller
            // than the band.
            int y = softKeyHeight > height ? screenHeight - (softKeyHeight >> 1) : screenHeight - (height >> 1);
            graphics.drawImage(footerImage, screenWidth >> 1, y + fromFixed(footerOffset), 3);
        }
        drawLogo(graphics, screenWidth >> 1, headerY, 17);
        drawButtons(graphics, messageIndex, 6);
        drawSoftKeys(graphics, 0, dialogType == 0 ? 1 : 3);
    }

    // Draws the left and right soft keys; a negative index hides that key.
    public final void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        if (softKeysHidden) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        softKeySlideY = approachValue(softKeySlideY, 2, 0);
        softKeySlideX = approachValue(softKeySlideX, 2, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int keyY = screenHeight - softKeyHeight - softKeyMargin;
        if (leftKey >= 0) {
            int imageIndex = getSoftKeyImageIndex(0);
            if (softKeyImages != null && softKeyImages[imageIndex] != null) {
                int frameOffset = 0;
                // The soft key image is a vertical strip of keys, each softKeyHeight tall. The
                // image is drawn shifted up by index * height and clipped to one key. For example,
                // index 2 with height 20 draws 40 px higher.
                for (int n = 0; n < leftKey; n++) {
                    frameOffset += softKeyHeight;
                }
                int x = softKeyMargin - fromFixed(softKeySlideX);
                int y = keyY + fromFixed(softKeySlideY);
                graphics.setClip(x, y, softKeyWidth, softKeyHeight);
                graphics.drawImage(softKeyImages[imageIndex], x, y - frameOffset, 20);
            } else {
                int width = fonts[fontIndex].stringWidth(textTable[14][leftKey]) + 10;
                int height = fonts[fontIndex].getHeight() + 10;
                int x = softKeyMargin - fromFixed(softKeySlideX);
                int y = screenHeight - height + fromFixed(softKeySlideY);
                graphics.setColor(2860288);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(0);
                graphics.drawRect(x, y, width - 1, height - 1);
                fonts[fontIndex].drawString(graphics, textTable[14][leftKey], width >> 1, screenHeight - (height >> 1), 3);
            }
            // The tap area is two keys wide and two key heights tall, starting one key height
            // above the key.
            if (isTapInside(0, keyY - softKeyHeight, softKeyWidth << 1, softKeyHeight << 1)) {
                lastKey = -6;
                touchHandled = true;
                resetFrameFlags();
            }
        }
        if (rightKey >= 0) {
            int imageIndex = getSoftKeyImageIndex(1);
            if (softKeyImages != null && softKeyImages[imageIndex] != null) {
                int frameOffset = 0;
                for (int n = 0; n < rightKey; n++) {
                    frameOffset += softKeyHeight;
                }
                int x = screenWidth - softKeyWidth - softKeyMargin + fromFixed(softKeySlideX);
                int y = keyY + fromFixed(softKeySlideY);
                graphics.setClip(x, y, softKeyWidth, softKeyHeight);
                graphics.drawImage(softKeyImages[imageIndex], x, y - frameOffset, 20);
            } else {
                int width = fonts[fontIndex].stringWidth(textTable[14][rightKey]) + 10;
                int height = fonts[fontIndex].getHeight() + 10;
                graphics.setColor(2860288);
                graphics.fillRect(screenWidth - width, screenHeight - height, width, height);
                graphics.setColor(0);
                graphics.drawRect(screenWidth - width, screenHeight - height, width - 1, height - 1);
                fonts[fontIndex].drawString(graphics, textTable[14][rightKey], screenWidth - (width >> 1), screenHeight - (height >> 1), 3);
            }
            if (isTapInside(screenWidth - (softKeyWidth << 1), keyY - softKeyHeight, softKeyWidth << 1, softKeyHeight << 1)) {
                lastKey = -7;
                touchHandled = true;
                resetFrameFlags();
            }
        }
        // The caller's clip is restored, since this method changes it several times.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private final void drawProgressBar(Graphics graphics) {
        int x = screenWidth - barWidth >> 1;
        int y = barHeight >> 3;
        int filled = fromFixed(loadProgress);
        if (progressImages != null && progressImages[0] != null && progressImages[1] != null) {
            graphics.drawImage(progressImages[0], x, y, 20);
            // The filled part is the full second image clipped to the loaded width, drawn over the
            // first.
            graphics.setClip(x, y, filled, barHeight);
            graphics.drawImage(progressImages[1], x, y, 20);
            return;
        }
        int darkColor = 2727424;
        int lightColor = 16774912;
        int barY = barHeight >> 1;
        graphics.setColor(lightColor);
        graphics.fillRect(x - 2, barY - 2, barWidth + 4, barHeight + 4);
        graphics.setColor(darkColor);
        graphics.fillRect(x - 1, barY - 1, barWidth + 2, barHeight + 2);
        graphics.setColor(lightColor);
        graphics.fillRect(x, barY, filled, barHeight);
    }

    // Draws a scrollable list; list[2] holds the number of rows.
    private final void drawList(Graphics graphics, byte[] list) {
        int step = menuItemHeight + menuItemGap;
        int listY = this.listY;
        if (isListHidden()) {
            // Empty-list text is centered in the area above the soft keys.
            drawLabelList(graphics, screenHeight - softKeyHeight - textPanelHeight >> 1);
            return;
        }
        if (dragging) {
            if (isPointerInside(0, 0, screenWidth, listY)) {
                lastKey = 50;
            }
            if (isPressInside(0, listY, screenWidth, listViewHeight)) {
                if (dragOffset == 0) {
                    // The row is picked only on the first dragged frame, from where the press
                    // began. For example, step 20, a press 45 px below the list top and firstVisibleIndex 3
                    // give row 3 + 45/20 = 5.
                    currentStep = (byte) (this.firstVisibleIndex + (pressY - listY) / step);
                }
                dragOffset = latestTouchY - pressY;
                // The drag is clamped so row 0 can move at most about one row below the list top,
                // and the last row can rise no higher than the list bottom.
                int maxOffset = this.firstVisibleIndex * step + step - menuItemGap;
                int contentBelow = (list[2] - this.firstVisibleIndex) * step + step - menuItemGap - menuItemGap;
                if (dragOffset > maxOffset) {
                    dragOffset = maxOffset;
                }
                if (dragOffset < -contentBelow + listViewHeight) {
                    dragOffset = -contentBelow + listViewHeight;
                }
            } else {
                if (dragOffset != 0) {
                    // On release, whole rows dragged become the new first row. Integer division
                    // drops a partial row, so a drag of less than one step leaves firstVisibleIndex
                    // unchanged. The result is then kept within 0..rows-menuVisibleCount.
                    this.firstVisibleIndex += -dragOffset / step;
                    if (this.firstVisibleIndex < 0) {
                        this.firstVisibleIndex = 0;
                    }
                    if (this.firstVisibleIndex > list[2] - this.menuVisibleCount) {
                        this.firstVisibleIndex = (byte) (list[2] - this.menuVisibleCount);
                    }
                }
                dragOffset = 0;
            }
        } else {
            dragOffset = 0;
        }
        byte menuVisibleCount = this.menuVisibleCount;
        byte row = this.firstVisibleIndex;
        if (dragging) {
            drawArrowLines(graphics, 0, listX + arrowOffsetX, listY - 2, arrowWidth, arrowHeight, true, arrowColor);
        }
        graphics.setClip(0, listY - 1, screenWidth, listViewHeight + 2);
        if (dragOffset == 0) {
            int n = 0;
            while (n < menuVisibleCount) {
                drawMenuItem(graphics, listX, listY, listWidth, row, row == currentStep);
                n++;
                row++;
                listY += step;
            }
        } else {
            // While dragging, rows are laid out from row 0 and the clip hides those above the
            // list. Drawing stops once a row starts below the list or the row count runs out.
            int rowY = listY + dragOffset - this.firstVisibleIndex * step;
            for (byte index = 0; rowY < this.listY + listViewHeight && index < list[2]; index++, rowY += step) {
                drawMenuItem(graphics, listX, rowY, listWidth, index, index == currentStep);
            }
            // listY is moved past the list in both branches, so the bottom arrow and the lower
            // hold area sit just under it.
            listY += listViewHeight + menuItemGap;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bottomY = listY - menuItemGap;
        if (dragging) {
            drawArrowLines(graphics, 1, listX + arrowOffsetX, bottomY + 2, arrowWidth, arrowHeight, true, arrowColor);
            if (isPointerInside(0, bottomY, screenWidth, screenHeight - bottomY)) {
                lastKey = 56;
            }
        }
    }

    private void drawObjects(Graphics graphics) {
        if (objectImages == null) {
            return;
        }
        for (int n = 0; n < visibleSpriteCount; n++) {
            int[] object = levelObjects[visibleSprites[n]];
            int id = visibleSprites[n];
            // An object is drawn if its type is non-zero or it is the object named by the current
            // stage's entry 5. It is skipped when object[13] is 1.
            if ((object[0] != 0 || starTable[starsTaken][5] == id) && object[13] != 1) {
                int x = object[2] - (cameraX + fromFixed(shakeX));
                int y = object[4] + fromFixed(object[10]) - (object[6] >> 1) - (cameraY + fromFixed(shakeY));
                int type = object[0];
                // A zero object[7] draws the still image; otherwise object[7]-1 is the animation
                // frame index.
                if (object[7] == 0) {
                    if (objectImages[type] != null) {
                        graphics.drawImage(objectImages[type], x, y, 3);
                    }
                } else if (objectAnimImages[type] != null) {
                    drawFrame(graphics, objectAnimImages[type], objectFrames[type], object[7] - 1, x, y, 3);
                }
            }
        }
    }

    // Refreshes with screen 12 set for the duration of the call.
    private final void refreshAsMenu() {
        byte savedScreen = screenState;
        screenState = 12;
        renderFrame();
        // The previous screen is restored after the refresh.
        screenState = savedScreen;
    }

    private static void drawBanner(Graphics graphics, String text) {
        int fontHeight;
        // Padding is half the font height, so the banner is twice the font height. For example, a
        // 16 px font gives a 32 px banner.
        int padding = (fontHeight = fonts[fontIndex].getHeight()) >> 1;
        int bannerHeight = fontHeight + (padding << 1);
        int y = canvasHalfH - (bannerHeight >> 1);
        fillTranslucentRect(graphics, 0, y, screenWidth, bannerHeight, 0, 192);
        fonts[fontIndex].drawString(graphics, text, centerX, y + fonts[fontIndex].getHeight() + padding, 33);
    }

    private final void paintInfo(Graphics graphics) {
        drawBackdrop(graphics);
        int boxWidth = infoWidth;
        int lineGap = fonts[fontIndex].lineGap;
        int fontHeight;
        int lineStep = (fontHeight = fonts[fontIndex].getHeight()) + lineGap;
        // The panel margin is a quarter of the side space. For example, a 240 px screen and a 200
        // px box give a 10 px margin and a 220 px panel.
        int margin = screenWidth - boxWidth >> 2;
        int textHeight = 0;
        int length = infoLines.length;
        for (int n = 0; n < length; n++) {
            textHeight += lineStep;
        }
        // The last line needs no gap below it, so one lineGap is removed.
        int boxHeight = textHeight - lineGap;
        int x = screenWidth - boxWidth >> 1;
        int y = screenHeight - softKeyHeight - boxHeight >> 1;
        drawPanel(graphics, x - margin, y - margin, boxWidth + (margin << 1), boxHeight + (margin << 1));
        int lineY = y + (fontHeight >> 1);
        for (int n = 0; n < length; n++) {
            fonts[fontIndex].drawString(graphics, infoLines[n], x, lineY, 6);
            lineY += lineStep;
        }
        // A tap anywhere on the screen triggers the same action as the confirm key.
        if (isTapInside(0, 0, screenWidth, screenHeight)) {
            lastKey = 53;
            touchHandled = true;
        }
        drawSoftKeys(graphics, 0, 1);
    }

    // Fills a rectangle, blended with the given alpha where supported.
    private static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        if (alphaSupported) {
            BaseCanvas.fillAlphaRect(graphics, x, y, width, height, color, alpha);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setColor(color);
        // Without alpha the rectangle is filled opaque, with the clip narrowed to it and then
        // restored.
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Turns the angle by delta degrees, keeping it within 0..359.
    private static void rotate(int delta, int extra) {
        angle += delta;
        // This wraps either way, e.g. 350 + 30 gives 20, and 0 - 10 gives 350.
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
    }

    private static void suspend() {
        // Clearing active before stopping sounds stops the loop from starting new ones.
        active = false;
        suspended = true;
        SoundPlayer.stopAll();
    }

    private static void closeMenu() {
        Menu.setArea(0, screenHeight);
        Menu.setItems(null);
        resetFrameFlags();
        // This clears any action queued before the menu closed.
        lastKey = 0;
    }

    private static void openSite() {
        try {
            // If the platform request fails, the URL is shown in a message instead. A failure
            // there too is ignored.
            NET_Lizard.instance.platformRequest(siteUrl);
            return;
        } catch (Exception e) {
            try {
                Menu.showMessage(null, new StringBuffer().append(textTable[9][0]).append(siteUrl).toString());
                return;
            } catch (Exception e2) {
                return;
            }
        }
    }

    private final void returnToMenu() {
        // The loop is stopped before the screen switch, so nothing paints the game over the menu.
        setRunning(false);
        switchScreen(6, false);
        Menu.setArea(0, screenHeight);
        Menu.setBackground((Image) null);
        resetFrameFlags();
        lastKey = 0;
    }

    private final void finishLevel(boolean won) {
        // The result is shown only once until cleared is reset. A win marks the level
        // completed before saving, so the save includes it.
        if (cleared) {
            return;
        }
        cleared = true;
        levelWon = won;
        showResult(levelWon ? 0 : 1);
        if (levelWon) {
            levelCompleted[currentIndex] = true;
            // The levels the win opens (openNextLevels) are saved with it.
            openNextLevels();
            saveState((byte) 0);
            return;
        }
        levelFailed = true;
    }

    public final void start() {
        // The canvas is made current before the game thread starts, so the loop paints onto the
        // visible screen. A second call throws, since a Thread can be started only once.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }

    private final int countTotalStars() {
        int total = 0;
        for (int level = 0; level < levelTotal; level++) {
            total += getLevelStars(level);
        }
        return total;
    }

    // Counts the numbered sound files with the given prefix, in any supported format.
    private static int countSoundFiles(String prefix) {
        int count;
        // Indices are probed from 0 in four formats and counting stops at the first index with
        // none of them. For example, files 0, 1 and 3 give 2.
        for (count = 0; FrameTimer.resources.length(new StringBuffer().append(prefix).append(count).append(".mid").toString()) > 0
                || FrameTimer.resources.length(new StringBuffer().append(prefix).append(count).append(".amr").toString()) > 0
                || FrameTimer.resources.length(new StringBuffer().append(prefix).append(count).append(".mp3").toString()) > 0
                || FrameTimer.resources.length(new StringBuffer().append(prefix).append(count).append(".wav").toString()) > 0; count++) {}
        return count;
    }

    private final int getDigitHeight(int font) {
        if (digitImages != null && digitImages[font] != null) {
            return digitHeights[font];
        }
        return fonts[fontIndex].getHeight();
    }

    // Width of a string of digits drawn with the given digit font, or with the text font as fallback.
    private final int getDigitStringWidth(String text, int font) {
        if (text == null) {
            return 0;
        }
        int length;
        if ((length = text.length()) <= 0) {
            return 0;
        }
        if (digitImages != null && digitImages[font] != null) {
            int width = 0;
            int charWidth = 0;
            for (int n = 0; n < length; n++) {
                char ch;
                int glyph;
                // ':' and 'm' share glyph 10 and '/' uses 11. Digits map by subtracting '0' (48).
                // An index past the width table keeps the previous character's width.
                if ((ch = text.charAt(n)) == ':') {
                    glyph = 10;
                } else if (ch == '/') {
                    glyph = 11;
                } else if (ch == 'm') {
                    glyph = 10;
                } else {
                    glyph = ch - 48;
                }
                if (glyph < digitWidths[font].length) {
                    charWidth = digitWidths[font][glyph];
                }
                width += digitSpacing[font] + charWidth;
            }
            return width;
        }
        return fonts[fontIndex].stringWidth(text);
    }

    private final int countCompletedLevels() {
        int count = 0;
        for (int level = levelTotal - 1; level >= 0; level--) {
            if (levelCompleted[level]) {
                count++;
            }
        }
        return count;
    }

    // Converts an integer to 8-bit fixed point.
    public static int toFixed(int value) {
        // Eight fractional bits: 3 becomes 768, and -3 becomes -768.
        if (value >= 0) {
            return value << 8;
        }
        return -(-value << 8);
    }

    private final int sumLevelScores() {
        int total = 0;
        for (int level = 0; level < levelTotal; level++) {
            total += levelScores[level];
        }
        return total;
    }

    private final int getPhaseFrame() {
        switch (mode) {
            case 0:
                if (isStateDone()) {
                    return 0;
                }
                return 1;
            case 2:
                if (phaseProgress == 0) {
                    return 2;
                }
                return 3;
            case 4:
                // Frames 4, 5 and 6 stand for before, during and after the phase.
                if (phaseProgress >= phaseLength) {
                    return 6;
                }
                if (phaseProgress > 0) {
                    return 5;
                }
                return 4;
            default:
                return 0;
        }
    }

    private final int getPhaseStep(boolean reversed) {
        int step = 0;
        int result;
        switch (mode) {
            case 0:
                if (isStateDone()) {
                    // With the alternate layout, a step is counted for each n = 0, 3, 6, ... below
                    // phaseProgress. For example, progress 4 gives 2.
                    for (int n = 0; n < stepCount; n += 3) {
                        if (n >= phaseProgress) {
                            return step;
                        }
                        step++;
                    }
                    return step;
                }
                // Otherwise only positions that are not multiples of 3 are counted: 1, 2, 4, 5, 7,
                // ... For example, progress 5 counts 1, 2 and 4, giving 3.
                for (int n = 1; n < stepCount; n += 3) {
                    for (int k = 0; k < 2; k++) {
                        if (n + k >= phaseProgress) {
                            return step;
                        }
                        step++;
                    }
                }
                return step;
            case 2:
                if (phaseProgress > 0) {
                    result = phaseProgress - 1;
                    break;
                }
                result = 0;
                break;
            case 4:
                if (phaseProgress == 0) {
                    result = 0;
                    break;
                }
                // Inside the phase the step runs from 0 to phaseLength-2. Reversed mirrors it, so
                // with phaseLength 5, progress 2 gives 1, or 2 when reversed.
                if (phaseProgress < phaseLength) {
                    step = phaseProgress - 1;
                    if (reversed) {
                        step = phaseLength - 2 - step;
                    }
                    return step;
                }
                // Past the phase length the step counts on from 0. Reversed counts down from the
                // frame count of the frame getPhaseFrame reports, which is 6 here.
                step = phaseProgress - phaseLength;
                if (reversed) {
                    int frame = getPhaseFrame();
                    step = phaseFrameCounts[frame] - 1 - step;
                }
                return step;
            default:
                return step;
        }
        step = result;
        return step;
    }

    private final int getHeaderHeight() {
        int imageHeight = 0;
        if (headerImages != null && headerImages[1] != null) {
            imageHeight = headerImages[1].getHeight();
        }
        int height = headerHeight + titleGap + bottomGap;
        // Image height is added only when the header image is loaded.
        if (imageHeight > 0) {
            height += imageHeight;
        }
        return height;
    }


	public static boolean busy2;
	public static boolean dummyFlag;
	public static int scrollX2;
	public static final int[] pageSizes;
	private static int musicTrackCount;
	public static int cellCount;
	public static int backdropCount;
	public static boolean isDirty;
	public static int boxX;
	public static int boxY;
	public static int boxStep;
	public static int tickRate;
	public static int[][] boardData;
	public static int[] backdropIds;
	public static boolean busy;
	public static boolean isScrollable;
	public static boolean isLoadingLevel;
	public static boolean hasArrows;
	private boolean isExpanded;
	private boolean gameHeapLogged;
	private boolean menuHeapLogged;
	private boolean selectHeapLogged;
	public static int[] blinkState;
	public static int blinkStepLength;
	public static int backdropIndex;
	public static boolean canPreload;
	private static boolean isWaiting;
	public static boolean isLandscape;
	public int levelStarTotals[];
	private int[] helpIds;
	private int helpIdCount;
	private int tileTypeCount;
	private int objectTypeCount;
	private int gameHeapIter;
	private int menuHeapIter;
	private int selectHeapIter;
	private int blinkCount;
	private int resultRowCount;
	private int defaultArcHeight;
	private int jumpArcLength;
	private int defaultArcLength;
	private int blinkMax;
	private Image[] loadedImages;
	private int helpSlotCount;
	private int tileSlotCount;
	private int objectSlotCount;
	public static boolean isDemoMode;
	private int lineStep;
	private int rowOffset;
	private int colOffset;
	private int rowLimit;
	public static byte loadingMode;
	private int[] tileTypeIds;
	public static int resultRowGap;
	public static int resultHeight;
	public static int resultRowHeight;
	public static int resultPadding;
	public static int resultLabelWidth;
	public static int resultWidth;
	public static int resultX;
	public static int resultY;
	public static int slideElapsed;
	public static int slideDistance;
	public static int slideAngle;
	public static int rotLimit;
	public static int slideDuration;
	public static int slideEdge;
	private int contentTop;
	private int contentLeft;
	public static int levelCellWidth;
	public static int cellPadW;
	public static int cellPadH;
	private int moveHighlight;
	public static int gridHeight;
	public static int gridWidth;
	public static int gridLeftPos;
	public static int dragOffset2;
	public static int hideCount;
	private static long clockStart;
	private byte[][] nodeTable;
	private byte rootIndex;
	private static int canvasThirdW;

	private int resolveState(int state) {
		int result = 0;
		switch (state) {
			case 0:
				result = 0;
				break;
			case 1:
				result = 1;
				break;
			case 2:
				if (isCompact) {
					result = 2;
					// Guards the look-ahead so the last level never reads past levelOpen.
					if (currentIndex + 1 < levelTotal) {
						if (levelOpen[currentIndex + 1]) {
							result = 3;
						}
					}
				} else {
					result = 4;
				}

				break;
			case 3:
				result = 2;
				break;
		}
		// Non-compact state 2 ends up the same as a compact state 2 whose next cell is filled.
		// Results stay in 0 to 3, since layoutMenu uses them to index textTable[6].
		if (result == 4) {
			result = 3;
		}
		return result;
	}

	private final int mapAction(int index) {
		// The code comes from the child slots of the current node, which start at byte 4. Any code
		// not listed below maps to -1.
		byte code = nodeTable[rootIndex][4 + index];
		if (inOptions) {
			switch (rootIndex) {
				case 0:
					switch (code) {
						case 2:
							return 3;
						case 7:
							return 0;
						case 11:
							return 2;
						case 22:
							return 1;
					}
					break;
			}
		} else {
			switch (rootIndex) {
				case 0:
					switch (code) {
						case 27:
							return 10;
						case 7:
							return 4;
						case 5:
							return 3;
						case 28:
							return 11;
						case 18:
							return 2;
						case 20:
							return 8;
						case 38:
							return 12;
						case 12:
							return 1;
						case 13:
							return 0;
					}
					break;
				case 1:
					switch (code) {
						case 8:
							return 5;
						case 25:
							return 7;
						case 9:
							return 6;
						case 32:
							return 1;
						case 4:
							return 4;
					}
					break;
			}
		}
		return -1;
	}

	// Packs the image's alpha channel into a 1-bit-per-pixel mask, most significant bit first.
	private static byte[] imageToBitmap(Image image) {
		int width, height;
		width = image.getWidth();
		height = image.getHeight();
		int count, numByte;
		// Rounds the byte count up, so a 10x3 image (30 pixels) gives 30 >> 3 = 3, and 3 << 3 = 24
		// < 30 makes it 4 bytes.
		numByte = (count = width * height) >> 3;
		if (numByte << 3 < count) {
			++numByte;
		}

		int p, b, q;
		p = 0;
		b = 0;
		int bitVal;
		int[] argb = new int[count];
		byte[] bits = new byte[numByte];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		while (p < count) {
			// Each byte restarts at its top bit; the unused low bits of the last byte stay zero.
			bitVal = 0x80;
			for (q = 0; q < 8 && p < count; q++, p++) {
				// Any non-zero alpha sets the bit, so partly transparent pixels count as solid.
				if (((argb[p] >> 24 & 0xff) != 0)) {
					bits[b] |= bitVal & 0xff;
				}

				bitVal >>= 1;
			}

			++b;
		}
		return bits;
	}

	private final int getLevelStars(int index) {
		if (this.levelStarTotals[index] == 0) {
			return 0;
		} else {
			// Multiplies before dividing so only one truncation happens: itemCount 3, score 40 of
			// 100 gives 1. Zero totals return 0 to avoid division by zero.
			return itemCount * this.levelStarsTaken[index] / this.levelStarTotals[index];
		}
	}

	private final int findOverlap(int mask, int skip) {
		if (mask < 0) {
			return -1;
		} else {
			for (int index = 0; index < this.objectCount; ++index) {
				// A zero mask never matches, and the skipped index is never returned.
				if ((this.levelObjects[index][11] & mask) != 0 && index != skip) {
					return index;
				}
			}

			return -1;
		}
	}

	public static int findPrevLoaded(int index) {
		// Stops at index 0 without checking it, so 0 is returned even when that font has no
		// glyphs.
		while (index > 0 && fonts[index].image == null) {
			--index;
		}

		return index;
	}

	private final int countOpenLevels() {
		int count = 0;
		for (int i = levelTotal - 1; i >= 0; --i) {
			if (levelOpen[i]) {
				++count;
			}
		}
		return count;
	}

	// Shifts right, rounding toward zero for negative values.
	private static int shiftSigned(int value, int shift) {
		if (value >= 0) {
			return value >> shift;
		} else {
			// Negates around the shift so the result rounds toward zero: -5 >> 1 gives 2, negated
			// to -2, where -5 >> 1 alone gives -3.
			return -(-value >> shift);
		}
	}

	// Converts 24.8 fixed point to an integer, rounding toward zero (the inverse of toFixed).
	public static int fromFixed(int value) {
		if (value >= 0) {
			return value >> 8;
		} else {
			// For example -384 gives -1 here, where -384 >> 8 alone gives -2.
			return -(-value >> 8);
		}
	}

	private final int[] getButtonSize(int index) {
		int size[] = new int[2];
		if (this.levelButtonImages != null) {
			if (this.levelButtonImages[index] != null) {
				if (index == 1) {
					if (moveHighlight > 0) {
						size[0] = levelButtonImages[0].getWidth();
						size[1] = levelButtonImages[0].getHeight();
						// Adds half the gap, so the result lies midway between the image size and
						// the content size: width 20 with contentLeft 40 gives 30.
						size[0] += contentLeft - size[0] >> 1;
						size[1] += contentTop - size[1] >> 1;
					} else {
						size[0] = contentLeft;
						size[1] = contentTop;
					}
				} else {
					size[0] = this.levelButtonImages[index].getWidth();
					size[1] = this.levelButtonImages[index].getHeight();
				}
			}
		}
		// Falls back to the cell size when no image size was found.
		if (size[0] == 0) {
			size[0] = levelCellWidth;
			size[1] = levelCellHeight;
		}
		return size;
	}

	private static int getSelectedLevel() {
		int total = 0;
		// Same as currentPage * cellCount. A negative page adds nothing.
		for (int i = 0; i < currentPage; i++) {
			total += levelButtonCount;
		}
		return total + selectedSlot;
	}

	private String getLabel(int index) {
		// Levels from lockedFromIndex on show the locked label unless all levels are open. Numbers
		// are shown 1-based.
		return (index >= this.lockedFromIndex && !allLevelsOpen) ? this.labelTexts[47] : (this.labelTexts[46] + " " + (index + 1));
	}

	// Walks a counter back and forth between 0 and 2, one step per blinkStepLength units of the blink state.
	private static int countSteps(int index) {
		int steps = blinkState[index];
		int dir = 1;
		int count = 0;

		// blinkStepLength must be positive, or this loop never ends for a positive state. A blink state
		// of 0 or less returns 0, and a partial unit still counts as one step.
		while (steps > 0) {
			steps -= blinkStepLength;
			count += dir;
			if (count >= 3 || count < 0) {
				dir = -dir;
				// On reaching 3 or -1 the direction flips and the count goes back by two: with a
				// state of 3 * blinkStepLength the steps go 1, 2, then 3 folds to 1, and -1 folds to 1.
				count += dir << 1;
			}
		}
		return count;
	}

	private final void beginPlay() {
		initGame();
		canPlay = true;
		isPlaying = false;
		// canPlay lets the main menu's options act; the run loop stays in the menu on inMainMenu.
		inMainMenu = true;
		saveState((byte) 3);
		clearImages();
	}

	public final void hideNotify() {
		isDemoMode = true;
		hideCount = 1;
		stopMusicTrack();
		if (isPlaying && !gameOver) {
			clockStart = 0L;
			if (!DeviceInfo.supportsPause()) {
				transitioning = true;
				isPlaying = false;
			}
		}
	}

	public static final String getBlank() {
		return "";
	}

	public static final int getCurrentIndex() {
		return bestTotalScore;
	}

	private void updateScreenSize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Halves use shifts, so odd sizes round down: 177 gives 88.
		centerX = screenWidth >> 1;
		canvasHalfH = screenHeight >> 1;
		canvasThirdW = screenWidth / 3;
		FrameTimer.setScreenSize(this, screenWidth, screenHeight);
		loadSprites();
	}

	private final void layoutText() {
		if (!this.isActionMode()) {
			return;
		}
		this.computeScroll();
		int style = 0;
		if (this.inOptions) {
			switch (this.rootIndex) {
				case 6:
					style = 1;
					break;
				case 8:
					style = 2;
					break;
				case 21:
					style = 3;
					break;
			}
		} else {
			switch (this.rootIndex) {
				case 3:
					style = 2;
					break;
				case 23:
					style = 4;
					break;
			}
		}
		int fontIndex = findPrevLoaded(secondaryFontIndex);
		int side;
		// Leaves an eighth of the shorter side as margin: on 240x320 the width is 240 - 30 = 210.
		int maxWidth = (side = screenWidth < screenHeight ? screenWidth : screenHeight) - (side >> 3);
		textPanelLines = FrameTimer.resources.wrapText(textTable[5][style], fonts[fontIndex], maxWidth, true);
		int textHeight = fonts[fontIndex].getHeight();
		int spacing = fonts[fontIndex].lineGap;
		// Spacing falls only between lines: 3 lines of height 12 with spacing 2 give 40.
		int totalTextHeight = textPanelLines.length * (textHeight + spacing) - spacing;
		this.textPanelWidth = maxWidth;
		this.marginX = fonts[fontIndex].stringWidth("00") ;
		this.textPanelHeight = totalTextHeight + (this.marginX << 1);
	}

	private static void resetFontSizes() {
		if (fonts == null) {
			return;
		}
		// Only the first two fonts are adjusted. A difficulty outside 0 to 6 leaves their baseline
		// unchanged.
		for (int i = 0; i < 2; ++i) {
			if (fonts[i] != null) {
				switch (difficulty) {
					case 0:
						fonts[i].baseline = -3;
						break;
					case 1:
					case 2:
						fonts[i].baseline = 0;
						break;
					case 3:
					case 4:
					case 5:
					case 6:
						fonts[i].baseline = -5;
						break;
				}
			}
		}
	}

	/**
	 * Keeps each id once in a fixed 200-slot list, and helpSlotCount one past the largest id seen.
	 * A 201st distinct id overflows the array.
	 */
	private void addHelpId(int id) {
		if (this.helpIds == null) {
			this.helpIds = new int[200];
		}

		for (int i = 0; i < this.helpIdCount; ++i) {
			if (this.helpIds[i] == id) {
				return;
			}
		}

		this.helpIds[this.helpIdCount++] = id;
		if (this.helpSlotCount <= id) {
			this.helpSlotCount = id + 1;
		}

	}

	private final void measureButtons() {
		this.menuCellWidth = 0;
		this.menuCellHeight = 0;
		this.menuCellGap = 0;
		if (this.cursorImages != null && this.cursorImages[2] != null) {
			this.menuCellWidth = this.cursorImages[2].getWidth();
			this.menuCellHeight = this.cursorImages[2].getHeight();
		} else if (this.loadedImages != null && this.loadedImages[0] != null) {
			this.menuCellWidth = this.fallbackWidths[0];
			this.menuCellHeight = this.fallbackHeights[0];
		}

		// menuCellGap is always zero here, so the step equals the button width.
		this.cellStep = this.menuCellWidth + this.menuCellGap;
	}

	private final void resetCursor() {
		this.footerRows = 1;
		this.blinkFrame = 0;
		this.blinkCount = 0;

	}

	private final void setJumpArc(int distance, int gravityValue) {
		this.jumpArcLength = defaultArcLength;
		this.arcHeight = this.defaultArcHeight;
		// Zero or negative arguments keep the defaults.
		if (distance > 0) {
			this.jumpArcLength = distance;
		}

		if (gravityValue > 0) {
			this.arcHeight = gravityValue;
		}
	}

	private final void showMessage(int message) {
		this.introProgress = 0;
		loadBackground(false);
		loadTileImage(1);
		loadFonts(false, true);
		loadPopupImages();
		preloadFrames(5, false);
		GameScreen.screenState = 5;
		int lineHeight = fonts[GameScreen.baseFontIndex].getHeight();
		int half = screenWidth >> 1;
		// Centres a half-width box: width 240 gives 120 wide at x 60.
		int left = screenWidth - half >> 1;
		int top = canvasHalfH;
		if (this.cursorImages != null)
			if (this.cursorImages[2] != null) {
				top += this.cursorImages[2].getHeight() >> 1;
			}

		startLoadingBar(message, left, top, half, lineHeight, textTable[0][6]);
	}

	// soundEffectCount counts the effects "/0", "/1", ...; hasMusicTracks tells that music tracks "/mm0", ... are
	// there (it shows the music item 33); soundSupported that any sound file is.
	private static void detectSounds() {
		musicTrackCount = countSoundFiles("/mm") ;
		soundEffectCount = countSoundFiles("/" );
		hasMusicTracks = musicTrackCount != 0;
		if ( FrameTimer.resources.length("/mm.mid") > 0 || soundEffectCount != 0
					|| musicTrackCount != 0) {
				soundSupported = true;
			} else {

				soundSupported = false;
			}
	}

	private final void computeScroll() {
		rowOffset = 0;
		colOffset = 0;
		// One sixteenth of the height, at least 1: 320 gives 20.
		lineStep = screenHeight >> 4;
		if (lineStep < 1) {
			lineStep = 1;
		}
		rowLimit = lineStep * (blinkMax + 1);
	}

	/**
	 * Same scheme as addHelpId, tracking tileSlotCount.
	 */
	private void addTileType(int id) {
		if (this.tileTypeIds == null) {
			this.tileTypeIds = new int[200];
		}

		for (int i = 0; i < this.tileTypeCount; ++i) {
			if (this.tileTypeIds[i] == id) {
				return;
			}
		}

		this.tileTypeIds[this.tileTypeCount++] = id;
		if (this.tileSlotCount <= id) {
			this.tileSlotCount = id + 1;
		}

	}

	private static void startSlide(int limit) {
		slideEdge = FrameTimer.randomInt(0, 3);
		switch (slideEdge) {
			case 0:
				slideAngle = 270;
				slideDistance = screenHeight;
				break;
			case 1:
				slideAngle = 90;
				slideDistance = screenHeight;
				break;
			case 2:
				slideAngle = 90;
				slideDistance = screenWidth;
				break;
			case 3:
				slideAngle = 270;
				slideDistance = screenWidth;
				break;
		}
		computeSlideOffsets();
		slideDuration = 500;
		slideElapsed = 0;
		rotLimit = limit;
	}

	private final void initBuffers() {
		if (!this.trailEnabled) {
			return;
		}
		this.trailBuffer = new int[1000][3];
		this.trailIndex = 0;
	}

	private final void layoutMenu() {
		this.levelStarsTaken[currentIndex] = starsTaken;
		this.levelStarTotals[currentIndex] = starTotal;
		this.earnedStars = this.getLevelStars(currentIndex);
		updateBestScore();
		gameOver = true;
		this.selectedSlot = 2;
		startSlide(3);
		byte levelIndex = baseFontIndex;
		int textHeight;

		this.resultRowGap = (textHeight = fonts[levelIndex].getHeight()) >> 1;
		resultRowHeight = textHeight;

		resultPadding = fonts[levelIndex].stringWidth("00") ;
		this.resultWidth = 0;
		this.itemCooldowns = new int[itemCount];
		int cooldown = 4;
		// Cooldowns are staggered at 4, 8, 12 and so on, one per item.
		for (int i = 0; i < itemCount; ++i) {
			this.itemCooldowns[i] = cooldown;
			cooldown += 4;
		}

		int w;
		for (int t = 0; t < textTable[3].length; ++t) {
			if (this.resultWidth < (w = fonts[levelIndex].stringWidth(textTable[3][t]))) {
				resultWidth = w;
			}
		}

		this.resultRowCount = isCompact ? 3 : 4;
		int a1;
		int h1;
		int maxLabelWidth = 0;

		for (int i = (h1 = this.resultRowCount) - 1; i >= 0; --i) {
			if (GameScreen.this.isSplitView()) {
				maxLabelWidth += this.menuCellWidth;
			} else {
				h1 = resolveState(i);
				a1 = fonts[levelIndex].stringWidth(textTable[6][h1]);
				if (maxLabelWidth < a1) {
					maxLabelWidth = a1;
				}
			}
		}

		this.resultLabelWidth = maxLabelWidth;
		// The content is at least as wide as the tallest row sum or widest label.
		w = this.resultLabelWidth;
		if (this.resultWidth < w) {
			this.resultWidth = w;
		}


		this.resultWidth += resultPadding << 1;
		boolean hasBanner = true;

		computeRows();
		// Shrink the padding, then the row gaps, until the menu fits on screen.
		if (GameScreen.resultHeight > GameScreen.screenHeight - this.softKeyImageHeight) {
			resultPadding >>= 1;
			h1 = computeRows();
			if (GameScreen.resultHeight > GameScreen.screenHeight) {
				hasBanner = false;
				// a1 is the menu height without the row gaps, so the leftover height is shared out
				// evenly as the new gap.
				a1 = GameScreen.resultHeight - h1 * this.resultRowGap;
				if (GameScreen.screenHeight - a1 > 0) {
					this.resultRowGap = (GameScreen.screenHeight - a1) / h1;
				} else {
					this.resultRowGap = 0;
				}

				h1 = computeRows();
			}
		}

		resultX = screenWidth - resultWidth >> 1;
		// Space for the banner is kept only if the menu still fitted with it. Clamped below so a
		// tall menu starts at the top.
		resultY = screenHeight - resultHeight  - ( hasBanner ? this.softKeyImageHeight : 0) >> 1;
		if (resultY < 0) {
			resultY = 0;
		}

	}

	private int computeRows() {
		int rows = 0;
		// Starts with one text row plus padding above and below. Call after resultRowHeight, resultPadding and
		// resultRowGap are set, since all three feed the total.
		resultHeight = resultRowHeight + (resultPadding << 1);
		if (this.tokenImages != null) {
			resultHeight += this.tokenHeight + this.tokenTopGap;
			++rows;
		}

		if (GameScreen.this.isSplitView()) {
			resultHeight += menuCellHeight;

			int extra;
			extra = 0;
			if (tileImageCache != null ) {
				if ( tileImageCache[1] != null ) {
					extra = tileImageCache[1].getHeight();
				}
			}
			resultHeight += extra + resultRowHeight;
			rows +=   2;
		} else {
			resultHeight += resultRowHeight * resultRowCount;
			rows += resultRowCount;
		}
		// Each counted row also adds one gap of resultRowGap.
		resultHeight += rows * resultRowGap;
		return rows;
	}

	private final void layoutGrid() {
		int textHeight = fonts[baseFontIndex].getHeight();

		cellX = new int[pageCount][];
		cellY = new int[pageCount][];
		this.cellPadW = 0;
		this.cellPadH = levelCellHeight / 6;
		switch (difficulty) {
			case 1:
			case 2:
				this.cellPadH = 0;
				break;
		}

		if (isLandscape) {
			this.cellPadH = 0;
		}

		// Three cells and two gaps: cells 30 wide with no gap give 90.
		gridWidth = (levelCellWidth + this.cellPadW) * 3 - this.cellPadW;
		gridHeight = (levelCellHeight + this.cellPadH) * 3 - this.cellPadH;
		if (gridWidth > screenWidth) {
			// Shrinks the gap so the row fits the screen. If three cells alone are wider, the gap
			// goes negative and the cells overlap.
			this.cellPadW = (screenWidth - levelCellWidth * 3) / 2;
			gridWidth = (levelCellWidth + this.cellPadW) * 3 - this.cellPadW;
		}

		if (gridHeight > screenHeight - softKeyImageHeight - textHeight) {
			this.cellPadH = (screenHeight - softKeyImageHeight - textHeight - levelCellHeight * 3) / 2;
			gridHeight = (levelCellHeight + this.cellPadH) * 3 - this.cellPadH;
		}

		gridLeftPos = screenWidth - gridWidth >> 1;
		int x0 = gridLeftPos + (levelCellWidth >> 1);
		int y0 = levelCellHeight >> 1;
		// Every page holds a 3x3 grid of cell centres.
		for (int col = 0; col < pageCount; ++col) {
			cellX[col] = new int[levelButtonCount];
			this.cellY[col] = new int[levelButtonCount];
			int y = y0;
			int cell = 0;
			for (int row = 0; row < 3; ++row) {
				int x = x0;
				for (int c2 = 0; c2 < 3; ++c2) {
					cellX[col][cell] = x;
					this.cellY[col][cell] = y;
					++cell;
					x += levelCellWidth + this.cellPadW;
				}

				y += levelCellHeight + this.cellPadH;
			}
		}

	}

	private void updateSelection() {
		this.skinCursor = this.skinIndex;
		// At least the first level stays open, even with nothing unlocked.
		this.lockedFromIndex = 1;
		int unlocked = this.countCompletedLevels();
		if (this.lockedFromIndex < unlocked) {
			this.lockedFromIndex = unlocked;
		}

	}

	// Appends six child nodes under the node at index, once.
	private byte[][] expandTable(byte[][] tables, int index) {
		// Only the first call grows the table; later calls return the argument unchanged, whatever
		// index they pass.
		if (this.isExpanded) {
			return tables;
		}
		byte[][] grown = new byte[tables.length + 6][];

		for (int i = 0; i < tables.length; ++i) {
			grown[i] = new byte[tables[i].length];
			System.arraycopy(tables[i], 0, grown[i], 0, tables[i].length);
		}

		// Replaces the row at index, so its old bytes are dropped. Rows index+1 to index+6 are
		// overwritten with the new children, so index should be the last row to keep the others.
		grown[index] = new byte[10];

		for (int i = 0; i < 6; ++i) {
			// Child slots 4 to 9 hold the indices of the new rows, which mapAction reads back as
			// codes.
			grown[index][4 + i] = (byte) (index + i + 1);
			grown[index + i + 1] = new byte[4];
			grown[index + i + 1][0] = 3;
			grown[index + i + 1][3] = 1;
		}

		grown[index][2] = 6;
		this.isExpanded = true;
		return grown;
	}

	private final void drawMarkers() {
		if (this.markerTable == null) {
			return;
		}
		for (int i = 0; i < this.markerCount; ++i) {
			markObjectHit(this.markerTable[i][0], this.markerTable[i][1], this.markerTable[i][2]);
		}

	}

	// Probes one numbered image per call and records the indices that exist.
	private void probeBackdrop(int level) {
		if (!canPreload) {
			return;
		}
		// Levels below 10 do nothing. Level 10 must come first, since it creates backdropIds.
		if ( level < 10 ) {
			return;
		}
		if (level == 10 ) {
			backdropCount = 0;
			backdropIndex = 0;
			backdropIds = new int[10] ;
		}
		// A single probe per call, so callers step the level to scan all ten images.
		int count = 1;
		int idx = level - 10;

		for (; idx < 10 ; ++idx) {
			if (count == 0) {
				return;
			}
			try {
				backdrop = FrameTimer.loadImage(FrameTimer.decodeString(pageSizes) + idx + ".jpg");
			} catch (Exception ex) {
			} catch (OutOfMemoryError ox) {
			}

			boolean found = backdrop != null;
			backdrop = null;
			if (found) {
				backdropIds[backdropCount] = idx;
				backdropCount++;
			}
			--count;

		}

	}

	/**
	 * Same scheme as addHelpId, tracking objectSlotCount.
	 */
	private void addObjectType(int id) {
		if (this.objectTypeIds == null) {
			this.objectTypeIds = new int[200];
		}

		for (int i = 0; i < this.objectTypeCount; ++i) {
			if (this.objectTypeIds[i] == id) {
				return;
			}
		}

		this.objectTypeIds[this.objectTypeCount++] = id;
		if (this.objectSlotCount <= id) {
			this.objectSlotCount = id + 1;
		}

	}

	private final boolean isHeapLow() {
		// Each mode counts only when its flag is set and its position is within 0 to loadDone.
		if (loadingMode == 2 && this.gameHeapLogged && this.gameHeapIter >= 0 && this.gameHeapIter <= loadDone) {
			return true;
		} else if (loadingMode == 1 && this.menuHeapLogged && this.menuHeapIter >= 0 && this.menuHeapIter <= loadDone) {
			return true;
		} else {
			return loadingMode == 6 && this.selectHeapLogged && this.selectHeapIter >= 0 && this.selectHeapIter <= loadDone;
		}
	}

	private final boolean hitsRect(int[] rect) {
		int px = fromFixed(this.pointerX + this.offsetX);
		int py = fromFixed(this.pointerY + this.offsetY);
		int lastPy = fromFixed(this.lastY);
		// Positions are 24.8 fixed point, converted to pixels first. Rect slots 1 to 4 are x, y,
		// width and height, with inclusive edges.
		if (px >= rect[1] && px <= rect[1] + rect[3] && py >= rect[2] && py - this.bodyHeight <= rect[2] + rect[4]) {
			// Reports only the frame that enters the rect: if the last y was already inside, it is
			// not a new hit.
			if (lastPy > rect[2] && lastPy - this.bodyHeight < rect[2] + rect[4]) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private final boolean hitsUnderside(int[] rect) {
		int px = fromFixed(this.pointerX + this.offsetX);
		int py = fromFixed(this.pointerY + this.offsetY);
		int lastPy = fromFixed(this.lastY);
		// True only when the body's top crossed the rect's bottom edge between the last frame and
		// this one.
		return px >= rect[1] && px <= rect[1] + rect[3] && py - this.bodyHeight <= rect[2] + rect[4] && lastPy - this.bodyHeight >= rect[2] + rect[4];
	}

	private final int findCollision(int index) {
		int[] entry;
		int y = (entry = this.levelObjects[index])[2];
		int top = entry[4] + fromFixed(entry[10]);
		int low = y - (entry[5] >> 1);
		int high = y + (entry[5] >> 1);
		int bottom = top - entry[6];

		for (int k = 0; k < this.hazardCount; ++k) {
			int[] other;
			// Hazards of kind 3 or 4 are skipped. Strict comparisons mean edges that only touch do
			// not collide. The first match wins.
			if ((other = this.hazardTable[k])[5] != 3 && other[5] != 4 && high > other[1] && low < other[1] + other[3] && top > other[2] && bottom < other[2] + other[4]) {
				return k;
			}
		}

		return -1;
	}

	private final boolean isActionMode() {
		if (this.inOptions) {
			switch (this.rootIndex) {
				case 6:
				case 8:
				case 21:
					return true;
				default:
					break;
			}
		} else {
			switch (this.rootIndex) {
				case 3:
				case 23:
					return true;
				default:
					break;
			}
		}

		return false;
	}

	private final boolean crossesX(int target) {
		int from = fromFixed(this.lastX);
		int to = fromFixed(this.pointerX + this.offsetX);
		boolean hit = false;
		// A playerSpeed of zero is handled as leftward movement.
		if (this.playerSpeed > 0) {
			if (from <= target && to >= target) {
				hit = true;
			}
		} else if (from >= target && to <= target) {
			hit = true;
		}

		return hit;
	}

	private final boolean isStateDone() {
		return this.phaseProgress == 0 || this.phaseProgress == 3 || this.phaseProgress == 6 || this.phaseProgress == 9;
	}

	private final boolean isMenuMode() {
		if (!this.isSplitView()) {
			return false;
		} else if (this.inOptions) {
			if (this.rootIndex == 0) {
				return true;
			}
		} else if (this.rootIndex == 0 || this.rootIndex == 1) {
			return true;
		}

		return false;
	}


  public static boolean settingOn;
  public static boolean displayReady;
  public static int frameCounter;
  public static boolean stateChanged;
  public static boolean firstRun = true;
  public static boolean redrawNeeded;
  public static int[] offsetTable;
  private int columnCount;
  private int displayCount;
  public static int keyState;
  public static int imageHeight;
  public static int viewOffset;
  private boolean scrollingOut;
  public static boolean introShown;
  public static boolean isMenuReady;
  public static boolean slideInPanel;
  public static boolean menuVisible;
  public static boolean optionSelected;
  public static boolean paintPending;
  public static boolean keyJustPressed;
  public static boolean resumePending;
  public static boolean levelLoaded;
  public static int markerGrowHeight;
  public static int keyRepeatCount;
  private int[] expStep;
  private int[] expW;
  private int[] expFrames;
  private int[][] expData;
  private int[] expH2;
  private Image[] expImages;
  private int[] expW0;
  private static boolean showLevelSelect;
  private int jumpVelocity;
  private int animLoop;
  private int animStep;
  public static long lastInputTime;
  public static boolean isAutoScroll;
  private int scrollTarget;
  public static int areaHeight;
  public static int[] frameDurations;
  public static int textLineCount;
  public static boolean showFirstLine;
  public static int textFontIndex;
  public static int[] lineHeights;
  public static int dragScroll;
  public static int titleOffsetY;
  public static int scrollDelta;
  public static int areaWidth;
  public static int textHeight;
  public static int textX;
  public static int textY;
  public static int originX;
  public static int originY;
  public static int scrollMax;
  public static int scrollMin;
  public static int padBottom;
  public static int textMargin;
  public static int padTop;
  private Image[] thumbCursor;
  public static int cellSize;
  public static int zeroWidth;
  public static int menuState;
  public static int slideOffsetX;
  public static int slideOffsetY;
  public static Image scrollBody;
  public static int markerY;
  public static int markerHeight;
  public static int markerWidth;
  public static int markerTrack;
  public static int markerX;
  public static int markerBaseY;
  private int starStep;
  private int jumpCooldown;
  public static boolean scrollLocked;

  private boolean isSplitView() {
    if(thumbCursor == null) {
      return false;
    }
    else {
      if(canPlay) {
        // With canPlay, the view counts as split if cursor image 0 or 1 is loaded; otherwise image
        // 2 or 3 is checked.
        if(thumbCursor[0] == null && thumbCursor[1] == null) {
          return false;
        }
        return true;
      }
      else {
        if(thumbCursor[3] == null && thumbCursor[2] == null) {
          return false;
        }
      }
    }
    return true;
  }

  private final boolean isBlockedAt(final int index) {
    // The entries from column 4 onward of the current row are row indexes into actionTable. A
    // target row whose first byte is 2 counts as blocked.
    byte actionCodeAtValue = actionTable[menuRow][index + 4];
    if(actionTable[actionCodeAtValue][0] == 2) {
      return true;
    }
    return false;
  }

  // Integer square root, computed two bits at a time.
  private static int isqrt(int n) {
    // Starts from the highest power of four an int holds. For example, n = 10 gives bit 4, then
    // root 4 with n = 6, then root 3 with n = 1, returning 3.
    int bit = 1073741824;
    int root = 0;

    while (bit > n) {
      bit >>= 2;
    }

    while (bit != 0) {
      if (n >= (root + bit)) {
        n -= (root + bit);
        root = (root >> 1) + bit;
      }
      else {
        root >>= 1;
      }
      bit >>= 2;
    }

    return root;
  }

  private final void tryJump(int x, int y, boolean check) {
    // In modes 0 and 2 a jump is ignored in mid-air unless check is set.
    if(check == false && ( (mode == 0) || (mode == 2) ) && onGround == false) {
      return;
    }
    if(mode == 2) {
      dragDirection = -dragDirection;
    }
    if(mode == 4) {
      // jumpCooldown blocks a new jump for 70 ticks after this one.
      if(jumpCooldown <= 0) {
        // Advances the frame state: animLoop goes to 0, animLoop+1 to animLoop, below animLoop to
        // animLoop+2, and animLoop+2 to animLoop+3. Higher values are left unchanged.
        if(phaseProgress == animLoop) {
          phaseProgress = 0;
        } else if(phaseProgress == (animLoop + 1)) {
          phaseProgress = animLoop;
        } else if(phaseProgress < animLoop) {
          phaseProgress = animLoop + 2;
        }
        else if(phaseProgress == (animLoop + 2)) {
          phaseProgress = animLoop + 3;
        }
        // Upward jump speed of 1.5 cells, negative because y grows downward.
        jumpVelocity = -toFixed(levelCellHeight + (levelCellHeight >> 1));
        animStep = 0;
        jumpCooldown = 70;
      }
    }
    onGround = (false);
    setJumpArc(x, y);
    arcAngle = 0;
  }

  private final void handleAction() {
    actionDone = true;
    // Each case pairs a negative device key code with a number-pad key; 48 to 57 are '0' to '9',
    // 42 is '*' and 35 is '#'. Clearing lastKey consumes the key. Cases that leave it set run
    // again on the next call while the key is held.
    switch(lastKey) {
      case -7:
      case 35:
        highlightSoftKey(lastKey);
        if(gameOver) {
          closeMenu();
          if(isGameOver == false) {
            gameOver = false;
            canPlay = false;
            showLevelSelect = true;
            currentIndex = lastOpenLevel();
            loadAll();
          }
          lastKey = 0;
          return;
        }
        idleTime = 0L;
        transitioning = true;
        isPlaying = false;
        showLevelSelect = false;
        lastKey = 0;
        return;
      case -6:
      case 42:
        // Outside the game-over menu this key does nothing; inside it, it acts like select.
        if(gameOver == false) {
          lastKey = 0;
          return;
        }
        // falls through to the select key
      case -5:
      case 53:
        if(gameOver) {
          if(menuState == 0) {
            lastKey = 0;
            return;
          }
          highlightSoftKey(lastKey);
          gameOver = false;
          boolean failed = false;
          switch(selectedSlot) {
            case 0: beginPlay(); break;
            case 1: restoreGame(false); break;
            case 2:
              if(levelWon) {
                // The next level opens only if it exists and is unlocked; otherwise this is
                // treated like quit.
                if(currentIndex + 1 < levelTotal && levelOpen[currentIndex + 1]) {
                  currentIndex = currentIndex + 1;
                  loadAll();
                  break;
                }
                failed = (true);
                break;
              }
              restoreGame(true);
              break;
            case 3: failed = true; break;
            default: break;
          }
          // Quitting either keeps the game-over menu (isGameOver) or returns to level select at
          // the last open level.
          if(failed == true) {
            closeMenu();
            if(isGameOver == true) {
              gameOver = true;
            }
            else {
              canPlay = false;
              showLevelSelect = true;
              currentIndex = lastOpenLevel();
              loadAll();
            }
          }
          lastKey = 0;
          return;
        }
        tryJump(-1, -1, false);
        // In mode 2 the key is consumed, so the direction flips once per press instead of every
        // call.
        if(mode == 2) {
          lastKey = 0;
        }
        break;
      case -4:
      case 54:
        if(gameOver) {
          if(selectedSlot < (resultRowCount - 1) ) {
            selectedSlot++;
            resetCursor();
          }
          lastKey = 0;
          return;
        }
        else {
          if(debugView) {
            camTargetX += screenWidth;
            // Pages the camera by one screen width, clamped to the range 0 to mapRowCount -
            // screenWidth.
            if(camTargetX > (mapRowCount - screenWidth)) {
              camTargetX = mapRowCount - screenWidth;
            }
          }
          lastKey = 0;
        }
        return;
      case -3:
      case 52:
        if(gameOver) {
          if(selectedSlot > 0) {
            selectedSlot--;
            resetCursor();
          }
          lastKey = 0;
          return;
        }
        else {
          if(debugView) {
            camTargetX -= screenWidth;
            if(camTargetX < 0) {
              camTargetX = 0;
            }
          }
          lastKey = 0;
        }
        return;
      case -2:
      case 56:
        if(gameOver) {
          if( (selectedSlot < (resultRowCount - 1) ) ) {
            selectedSlot++;
            resetCursor();
          }
          lastKey = 0;
          return;
        }
        lastKey = 0;
        return;
      case -1:
      case 50:
        if(gameOver) {
          if( (selectedSlot > 0) ) {
            selectedSlot--;
            resetCursor();
          }
          lastKey = 0;
          return;
        }
        lastKey = 0;
        return;
      case 48:
        lastKey = 0;
        return;
      case 49:
        // Keys 1, 3, 7 and 9 act only when allLevelsOpen.
        if(allLevelsOpen) {
          debugView = !debugView;
        }
        lastKey = 0;
        return;
      case 51:
        if(allLevelsOpen) {
          levelWon = true;
          layoutMenu();
        }
        lastKey = 0;
        return;
      case 55:
        if(allLevelsOpen && currentIndex > 0) {
          currentIndex = currentIndex - 1;
          loadAll();
        }
        lastKey = 0;
        return;
      case 57:
        if(allLevelsOpen && currentIndex < (levelTotal - 1) ) {
          currentIndex = currentIndex + 1;
          loadAll();
        }
        lastKey = 0;
        return;
      default:
        break;
    }
  }

  private static boolean checkRepeat() {
    // Key-repeat gate; keyPressed resets it. The first call after a press returns true and calls 2
    // to 6 return false. From call 7 onward it returns true on every call.
    keyRepeatCount++;

    if( (keyJustPressed) ) {
      keyJustPressed = false;
      return true;
    }
    if(keyRepeatCount > 6) {
      return true;
    }
    return false;
  }

  public final void keyPressed(int keyCode) {
    // Gets the raw code before mapKeyCode remaps it.
    handleKeyScroll(keyCode);
    keyRepeatCount = 0;
    keyJustPressed = true;

    try {
      // If remapping throws, the raw key code is kept.
      keyCode = mapKeyCode(keyCode);
    }
    catch(Exception e) {
    }

    resumeMenuMusic();

    // DeviceInfo and GameState get the key first. When either consumes it, lastKey is not set.
    if(DeviceInfo.handleKeyPressed(keyCode) == true) {
      return;
    }

    if(GameState.handleKeyPressed(keyCode) == true) {
      return;
    }

    switch(screenState) {
      case 10:
        if(showingDialog) {
          // Keys count toward cheat detection only when more than 1000 ms have passed since
          // startTimeMillis. The buffer shifts left, so the newest key is always last.
          if( (System.currentTimeMillis() - startTimeMillis) >
             1000) {
            // keep the most recent keys for cheat code detection
            for(int i = 0; i < (keyHistory.length - 1); i++) {
               keyHistory[i] = keyHistory[i + 1];
             }

             keyHistory[keyHistory.length - 1] = keyCode;
          }

          checkCheatCode();
        }
        break;
      default:
        break;
    }

    lastKey = keyCode;
    // Marks the key as not yet handled so keyReleased defers clearing it.
    actionDone = false;
  }

  public final void keyReleased(int keyCode) {
    scrollLocked = (false);

    if(DeviceInfo.handleKeyReleased() == true) {
      return;
    }
    if(GameState.handleKeyReleased() == true) {
      return;
    }

    // A key released before handleAction ran is cleared later by the loop. Otherwise it is cleared
    // now.
    if(actionDone == false) {
      cancelPending = true;
    }
    else {
      lastKey = 0;
    }
  }

  public final static int getModeId() {
    return 1;
  }

  private final void setupTextArea(final String resID, final int myposx, final int myposy, final int dx2,
                                   final int dy1,
                                   final boolean useClassicEffect,
                                   final boolean useEncode,
                                   final boolean hasIcon, final int iconType, final boolean setPosCenter) {

    resetFrameFlags();
    lastKey = 0;
    scrollY = 0;
    scrollDelta = 0;

    textFontIndex = secondaryFontIndex;
    textMargin = (cellSize + zeroWidth);
    // With the marker enabled, the right column is 4 px wider than the padding.
    itemSpacing = (useClassicEffect ? textMargin + 2 + 2 : textMargin);
    padBottom = padTop = textMargin >> 1;

    originX = myposx;
    originY = myposy;
    areaWidth = dx2;
    areaHeight = dy1;
    textX = myposx + textMargin;
    textY = myposy + padTop;
    // wrapWidth holds the text column width. It leaves textMargin on the left and an itemSpacing column
    // on the right for the scroll marker.
    wrapWidth = dx2 - textMargin - itemSpacing;
    textHeight = dy1 - padTop - padBottom;
    showFirstLine = useEncode;
    textFromResource = setPosCenter;
    // Order matters here. Labels must be split before computeLineHeights sums them. textLinesHeight
    // must exist before the gameStarted branch and setScrollRange use it.
    setTextLines(resID, textFromResource);
    computeLineHeights();
    titleOffsetY = toFixed(fonts[textFontIndex].getHeight() +
                          (fonts[textFontIndex].getHeight() >> 1) );
    if(gameStarted == true) {
      startSlide(3);
      // In game the box shrinks to the text height and is centred vertically on the screen.
      textHeight = textLinesHeight;
      textY = (screenHeight - textHeight) >> 1;
      originY = textY - padTop;
      areaHeight = textHeight + padTop + padBottom;
    }

    isAutoScroll = hasIcon;
    autoScrollSpeed = iconType;
    setScrollRange(isAutoScroll);

    isScrollable = useClassicEffect;
    if(isScrollable) {
      loadScrollBody();
      markerHeight = textHeight >> 3;
      if(scrollBody != null) {
        markerHeight = scrollBody.getHeight();
      }
      markerWidth = 4;
      // Centres the 4-px marker in the right column; for example, itemSpacing 20 puts it 8 px in.
      markerX = textX + wrapWidth + ( (itemSpacing - markerWidth) >> 1);
      markerBaseY = textY;
      markerTrack = textHeight;
      // Restarts the marker's grow-in animation in drawMarker.
      markerGrowHeight = 0;
    }

    cheatFlags = (new boolean[] {
        false, false, false, false});
  }

  private static void computeLineHeights() {
    int i;
    int colCount;

    if(labels == null) {
      return;
    }

    lineHeights = new int[labels.length];

    colCount = boxX;
    frameDurations = new int[colCount];
    for(i = colCount - 1; i >= 0; i--) {
      frameDurations[i] = -1;
    }

    for(i = 0; i < labels.length; i++) {
      // Lines starting with the "00000" marker are measured with the currentFontIndex font instead
      // of the text font.
      if(labels[i].startsWith("00000") == true) {
        lineHeights[i] = fonts[currentFontIndex].getHeight();
      }
      else {
        lineHeights[i] = fonts[textFontIndex].getHeight();
      }
    }

    textLinesHeight = 0;

    // The first line is left out of the scrollable height unless showFirstLine. drawText skips it in
    // the same way, and drawTextPanel draws labels[0] separately as a title.
    for(i = showFirstLine ? 0 : 1; i < lineHeights.length; i++) {
      textLinesHeight += lineHeights[i];
    }
  }

  private static void setTextLines(String resID, boolean centered) {

    labels = (null);

    if(centered == true) {
      resID = FrameTimer.resources.getText(resID);
    }
    if(gameStarted == true) {
      // replace the status placeholder with the current counter value
      int ls = resID.indexOf(valueMarker);
      int sl = valueMarker.length();

      StringBuffer buf = new StringBuffer();
      buf.append(resID.substring(0, ls) );
      buf.append(bestTotalScore);
      buf.append(resID.substring(ls + sl, resID.length() ) );
      resID = buf.toString();
    }
    if(gameStarted == true) {
      // A leading line break pushes the text down by one line when gameStarted.
      resID = new StringBuffer().append("\r\n").append(resID).toString();
    }
    labels = FrameTimer.resources.wrapText(resID, fonts[textFontIndex], wrapWidth, true);

    // textLineCount is the number of split lines and bounds the loop in drawText.
    textLineCount = labels.length;
  }

  private final void drawText(Graphics g) {
    int i, j, k;

    int dx = slideOffsetX;
    int dy = slideOffsetY - scrollY;
    if(slideInPanel) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if(drawIntroAnimation(g, originX + (areaWidth >> 1), originY +
                          (areaHeight >> 1), 3) == true) {
        return;
      }
    }

    drawTextPanel(g, dx, dy);

    drawMarker(g, dx, dy);

    j = textX + dx;
    // The first line's top is the box bottom minus the scroll position. In manual mode scrollMin
    // equals textHeight, so the first line starts at the top edge. In auto mode scrollMin is 0, so
    // the text starts just below the box.
    k = textY + dy + textHeight - ( (textScrollPos + dragScroll) >> 8);
    i = showFirstLine ? 0 : 1;
    int num = textLineCount;

    g.setClip(textX + dx, textY + dy, wrapWidth, textHeight);

    String str = (null);

    for(; i < num; i++) {
      // Only lines overlapping the visible box are drawn. k still advances for skipped lines, so
      // later lines keep their position.
      if(lineHeights != null && i < lineHeights.length && labels != null && i < labels.length &&
         (k >= ( (textY + dy) - lineHeights[i]) ) && (k <= (textY + dy + textHeight) ) &&
          (labels[i] != null) )
      {

        str = labels[i];

        int curx = j;
        // lines ending in the marker get the counter value appended
        if(str.endsWith("00000") ) {

          // Drops the 5-character marker, then draws the counter right after the remaining text.
          str = str.substring(0, str.length() - 5);

          fonts[textFontIndex].drawString(g, str, curx,
                                            k + (lineHeights[i] >> 1), Graphics.VCENTER | Graphics.LEFT);

          curx += fonts[textFontIndex].stringWidth(str);

          str = new StringBuffer().append(bestTotalScore).append("").toString();
          fonts[textFontIndex].drawString(g, str, curx,
                                            k + (lineHeights[i] >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
        else {
          fonts[textFontIndex].drawString(g, str, curx,
                                            k + (lineHeights[i] >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
      }
      k += lineHeights[i];
    }

  }

  private final int runScrollLoop() {
    int action = 0;
    final long frameDelay = 33L;
    boolean scrolling = true;
    long last;
    lastKey = 0;
    renderFrame();
    last = System.currentTimeMillis();
    while(scrolling) {
      long now = System.currentTimeMillis();
      long elapsed = now - last;
      last = now;
      arrowBobTicks++;
      scanCheatKeys();
      tickSlide((int) elapsed);

      titleOffsetY = approachValue(titleOffsetY, 2, 0);

      markerY = markerBaseY;
      if(scrollMax - scrollMin != 0) {
        // Maps the scroll position onto the marker track. With min 0, max 200, position 100, track
        // 120 and marker 20, the marker sits 50 px below markerBaseY. The guard avoids dividing by
        // zero when the range is empty.
        markerY +=
            ( ( (textScrollPos >> 8) - scrollMin) * (markerTrack - markerHeight) ) /
            (scrollMax - scrollMin);
      }
      FrameTimer.processEvents();
      action = lastKey;
      boolean stopTracking = false;
      switch(lastKey) {
        case 35:
          if(showingDialog) {
            break;
          }
        case -7:
        case -6:
        case -5:
        case 42:
        case 53:
          highlightSoftKey(lastKey);
          if(!showingDialog || lastKey != 35) {
            if(gameStarted == true) {
              if(lastKey != (-7) && lastKey != 35) {
                isMenuReady = true;
              }
              else {
                isMenuReady = false;
              }
            }
            lastKey = 0;
            scrolling = false;
          }
          break;
        case -4:
        case 54:
          stopTracking = true;
          break;
        case -3:
        case 52:
          stopTracking = true;
          break;
        case -2:
        case 56:
          arrowNudge = (2);
          if(isScrollable) {
            // Each press adds one pixel per frame of momentum, capped at 5 px/frame (1280). The
            // decay below removes 128 per frame, so a full 1280 dies out in 10 frames.
            scrollDelta += 256;
            if(scrollDelta > 1280) {
              scrollDelta = 1280;
            }
          }
          break;
        case -1:
        case 50:
          arrowNudge = (-2);
          if(isScrollable) {
            scrollDelta -= 256;
            // The lower cap is widened by autoScrollSpeed so that upward momentum can still cancel the
            // automatic scroll speed.
            if( (scrollDelta < -1280 - autoScrollSpeed) ) {
              scrollDelta = -1280 - autoScrollSpeed;
            }
          }
          break;
        default:
          break;
      }

      final int maxy = scrollMax;
      final int miny = scrollMin;
      int speed;
      int resetHigh;
      int resetLow;
      // auto-scrolling text wraps around, manual text stops at the ends
      if( (isAutoScroll) ) {
        speed = autoScrollSpeed;
        resetHigh = 0;
        resetLow = 0;
      }
      else {
        speed = 0;
        resetHigh = maxy;
        resetLow = miny;
      }

      if(stopTracking) {
        speed = 0;
      }

      // textScrollPos is the scroll position in 8.8 fixed point (pixels << 8). scrollDelta adds
      // momentum on top of the auto speed. For example, a speed of 128 moves half a pixel per
      // frame.
      textScrollPos += (speed + scrollDelta);
      if( (textScrollPos >> 8) > maxy) {
        textScrollPos = (resetHigh << 8);
      }
      if( (textScrollPos >> 8) < miny) {
        textScrollPos = (resetLow << 8);
      }

      if(scrollDelta != 0) {
        if(scrollDelta < 0) {
          scrollDelta += 128;
        }
        else {
          scrollDelta -= 128;
        }
      }
      actionDone = true;
      // A key released before this frame handled it is kept for exactly one frame, so a short tap
      // still takes effect once.
      if(cancelPending) {
        lastKey = 0;
        cancelPending = (false);
      }
      renderFrame();
      FrameTimer.sleep(frameDelay);
    }

    // After the loop exits, the text slides out in scrollStep increments until scrollTarget is
    // reached.
    while(scrollingOut) {
      scrollY += scrollStep;
      if(scrollY >= scrollTarget) {
        scrollingOut = false;
      }
      renderFrame();
      FrameTimer.sleep(frameDelay);
    }

    // Returns the key code seen in the last iteration, which is the key that ended the loop.
    return action;

  }

  private static void drawMarker(Graphics g, int x, int y) {
    if(isScrollable) {
      boolean ready = true;
      if(markerGrowHeight < markerTrack) {
        ready = false;
        // The marker clip grows by 1/16 of the track per frame, so the grow-in takes about 16
        // frames. It is centred vertically, and the marker itself appears only once fully grown,
        // or at once when canPlay.
        markerGrowHeight += (markerTrack >> 4);
        if(markerGrowHeight > markerTrack) {
          markerGrowHeight = markerTrack;
        }
      }
      int h;
      if(markerGrowHeight < (markerTrack) ) {
        h = markerGrowHeight;
      }
      else {
        h = markerTrack;
      }
      if(canPlay == true) {
        h = markerTrack;
        ready = true;
      }
      final int dy = (markerTrack - h) >> 1;
      final int x2 = markerX + x;
      final int y1 = markerBaseY + y;
      final int y2 = markerY + y;
      g.setClip(originX, y1 + dy, areaWidth, h);
      if(ready) {
        if(scrollBody != null) {
          g.drawImage(scrollBody, x2 + (markerWidth >> 1), y2,
                        Graphics.TOP | Graphics.HCENTER);
        }
        else {
          g.setColor(0x636DCE);
          // Fallback marker: a 4-px bar whose outer columns are one pixel shorter at each end,
          // which rounds the corners.
          g.fillRect(x2, y2 + 1, 1, markerHeight - 2);
          g.fillRect(x2 + 1, y2, 1, markerHeight);
          g.fillRect(x2 + 2, y2, 1, markerHeight);
          g.fillRect(x2 + 3, y2 + 1, 1, markerHeight - 2);
        }
      }
    }
  }

  private static void setScrollRange(boolean hasMoreTextOnScreen) {
    if(hasMoreTextOnScreen) {
      scrollMin = 0;
      scrollMax = textHeight + textLinesHeight;
    }
    else {
      // Manual mode starts with the first line at the top of the box. It stops when the last line
      // (one font height) reaches the top. Auto mode runs from fully below the box to fully above
      // it.
      scrollMin = textHeight;
      scrollMax = textHeight + textLinesHeight -
                  fonts[textFontIndex].getHeight();
    }
    // The scroll position is stored in 8.8 fixed point.
    textScrollPos = (scrollMin << 8);
  }

  private final void drawTextPanel(Graphics g, int nx, int ny) {

    if(slideInPanel) {
      g.setClip(0, 0, screenWidth, screenHeight);
      drawPanel(g, originX + nx, originY + ny, areaWidth,
                         areaHeight);
      drawSoftKeys(g, 0, (-1) );
    }
    else {
      if(gameStarted) {
        drawGameScene(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, originX + nx, originY + ny, areaWidth,
                           areaHeight);
        drawSoftKeys(g, 0, (1) );
      }
      else {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xE2C46A);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFullBackground(g);

        int fontId = findPrevLoaded(baseFontIndex);
        int x2 = screenWidth >> 1;
        int y2;
        y2 = fonts[fontId].getHeight() + (fonts[fontId].getHeight() >> 1);
        {
          y2 >>= 1;
        }

        drawPanel(g, originX, originY, areaWidth, areaHeight);

        fonts[fontId].drawString(g, labels[0], x2,
                                          y2 - fromFixed(titleOffsetY),
                                          Graphics.VCENTER | Graphics.HCENTER);
        drawSoftKeys(g, (-1), 3);
      }
    }

    if(isTapInside(originX, originY, areaWidth,
                                         areaHeight) ) {
      // A tap inside the box is turned into key code -7, which runScrollLoop treats as a closing
      // key.
      lastKey = (-7);
    }

    if(isScrollable == true) {
      if(isPointerInside(originX, originY, areaWidth, areaHeight) ) {
        // Drag distance in fixed point, applied once to the scroll position and then cleared.
        dragScroll = (pressY - latestTouchY) << 8;
      }
      if(isEnding) {
        textScrollPos += dragScroll;
        dragScroll = 0;
      }
    }

  }

  private static void loadArrowImages() {
    int i_ii;

    arrowImages = new Image[2];
    {
      String prefix = "arr";
      for(i_ii = 0; i_ii < 2; i_ii++) {
        final String k = prefix;
        final int i2 = i_ii;
        try {
          arrowImages[i_ii] = FrameTimer.loadImage(new StringBuffer().append(k).append(i2 + 1).toString());
        }
        catch(Exception e) {}
        catch(OutOfMemoryError e) {}
        // Only the first arrow image that loads fixes the tile size and tickRate.
        if(arrowImages[i_ii] != null && arrowFrameInfo == null) {
          arrowFrameInfo = createFrameInfo(arrowImages[i_ii], imageHeight, boxY);
          tickRate = arrowFrameInfo[1];
        }
      }
    }
  }

  private void loadStarImages() {
    int ii;

    if(isHeapLow() == true) {
      return;
    }

    {
      String prefix = "/star";
      starImages = new Image[2];
      for(ii = 0; ii < 2; ii++) {
        try {
          starImages[ii] = FrameTimer.loadImage(new StringBuffer().append(prefix).append(ii).toString());
        }
        catch(OutOfMemoryError e) {
          logHeapUsage();
          if(ii < 2) {
            // Running out of memory drops both star images together.
            starImages = null;
            return;
          }
        }
        if(starImages[ii] != null) {
          if(starWidth < starImages[ii].getWidth() ) {
            starWidth = starImages[ii].getWidth();
          }
          if(starHeight < starImages[ii].getHeight() ) {
            starHeight = starImages[ii].getHeight();
          }
          // starStep is a quarter of the tallest star loaded so far.
          starStep = starHeight >> 2;
        }
      }
    }
    // The token row of the results (drawTokens, computeRows) shows these stars.
    tokenImages = starImages;
    tokenWidth = starWidth;
    tokenTopGap = starStep;
    tokenHeight = starHeight;
  }

  private final void loadDigitImages() {
    if(isHeapLow() == true) {
      return;
    }
    charImages = new Image[displayCount];
    charSpacing = new int[displayCount];
    charHeights = new int[displayCount];
    charWidths = new int[displayCount][columnCount];
    {
      for(int i = 0; i < displayCount; i++) {
        String suffix = Integer.toString(i + 1);
        if(i == 0) {
          // The first digit sheet has no suffix; later ones are numbered from 2.
          suffix = "";
        }
        try {
          charImages[i] = FrameTimer.loadImage(new StringBuffer().append("\u0063\u0069\u0066\u0072\u0069").append(suffix).
                                    toString());
        }
        catch(Exception e) {}
        catch(OutOfMemoryError e) {
          logHeapUsage();
          charImages[i] = null;
        }
        if(charImages[i] != null) {
          // Glyph cell width is the sheet width divided by columnCount.
          charSpacing[i] = charImages[i].getWidth() / columnCount;
          charHeights[i] = charImages[i].getHeight();
          for(int j = 0; j < columnCount; j++) {
            switch(i) {
              case 0:
                switch(difficulty) {
                  case 0:
                    charWidths[i][j] = -3;
                    break;
                  default:
                    charWidths[i][j] = -3;
                }
                break;
              default:
                break;
            }
          }
        }
      }
    }
  }

  private final void loadExpImages() {
    int i_ii;
    if(isHeapLow() == true) {
      return;
    }
    expImages = new Image[1];
    expData = new int[1][];
    expW0 = new int[1];
    expH2 = new int[1];
    expW = new int[1];
    expStep = new int[1];
    expFrames = new int[1];

    for(i_ii = 0; i_ii < 1; i_ii++) {
      expW[i_ii] = 6;
      expStep[i_ii] = 1;
      // Six frames per explosion sheet.
      expFrames[i_ii] = expW[i_ii] * expStep[i_ii];
      {
        final String k = "\u0065\u0078\u0070";
        final int i2 = i_ii;
        try {
          expImages[i_ii] = FrameTimer.loadImage(new StringBuffer().append(k).append(i2).toString());
        }
        catch(Exception e) {}
        catch(OutOfMemoryError e) {
          logHeapUsage();
        }
        if(expImages[i_ii] != null) {
          if(expData[i_ii] == null) {
            expData[i_ii] = createFrameInfo(expImages[i_ii],
                                        expW[i_ii],
                                        expStep[i_ii]);
            expW0[i_ii] = expData[i_ii][0];
            expH2[i_ii] = expData[i_ii][1];
          }
        }
      }
    }
  }

  private void loadPhoto() {
    String path;

    if(isHeapLow() == true) {
      return;
    }

    if(backdropCount == 0) {
      return;
    }

    // Picks a backdrop index from 0 to backdropCount - 1; the check below keeps it in range.
    backdropIndex = FrameTimer.randomInt(0, backdropCount - 1);
    if(backdropIndex >= backdropCount) {
         backdropIndex = backdropCount - 1;
    }
    path = new StringBuffer().append(FrameTimer.decodeString(encodedBackdropPrefix) ).append(
        backdropIndex).append(".jpg").toString();
    try {
      backdrop = FrameTimer.loadImage(path);
      backdrop = cloneImage(backdrop);
    }
    catch(Exception e) {
    }
    catch(OutOfMemoryError e) {
      logHeapUsage();
    }
  }

  private void loadFonts(boolean loadPrimary, boolean loadSecondary) {

    if(isHeapLow() == true) {
      return;
    }

    if(loadPrimary) {
      // A font whose index equals baseFontIndex is not reloaded.
      if(currentFontIndex != baseFontIndex) {
        try {
          fonts[currentFontIndex].image = FrameTimer.loadImage("fnt" +
              currentFontIndex);
        }
        catch(OutOfMemoryError e) {
          logHeapUsage();
        }
      }
    }
    if(loadSecondary) {
      if(secondaryFontIndex != baseFontIndex) {
        try {
          fonts[secondaryFontIndex].image = FrameTimer.loadImage("fnt" + secondaryFontIndex);
        }
        catch(OutOfMemoryError e) {
          logHeapUsage();
        }
      }
    }
  }



  public static final int[] encodedMenuTitleName;
  public static boolean animating;
  public static boolean hidden;
  public static int fadeTimer;
  public static int animTick;
  public static int focusState;
  public static int menuItemPadding;
  public static boolean isTrialMode;

  public Graphics bufferGraphics;

  public static int charCount;
  public static String statusText;
  private int[] unitFrameRows;
  private int[] unitFrameCols;
  private int[] levelStart;
  private int[] helpFrameRows;
  private int[] helpFrameCols;
  private int[] helpFrameCount;
  private int[] helpFrameH;
  private int[] helpFrameW;
  public static int clipWidthLimit;
  private int[] backdropFrames;
  private int backdropH;
  private Image backdropImage;
  private int backdropW;
  private int[] resultFrameRows;
  private int[] resultFrameCols;
  private int mainFrameRows;
  private int mainFrameCols;
  private int mainFrameHeight;
  private Image bannerImage;
  private int bannerY2;
  public Image[] popupImages;
  private int levelButtonFrameRows;
  private int levelButtonFrameCols;
  private int[] levelButtonFrameInfo;
  public static int rowGap;
  private int difficultyIndex;
  public static int pageDotRowHeight;
  public static int pageDotHeight;
  public static int pageDotWidth;
  public static int pageDotRowY;
  public static int cellOffsetY;
  public static int starsMaxH;
  public static int starsMaxW;
  private int starsFrameRows;
  private int starsFrameCols;
  private int[] starsFrameInfo;
  private int starsFrameH;
  private int starsFrameW;
  public static int hudHeight;
  public static int hudTop;
  private int skinFrameRows;
  private int skinFrameCols;
  private int[] skinFrameInfo;
  private Image[] loadedSoftKeyImages;
  public static short[] difficultyTable;

  private final void loadAll() {
    // The results' quit path (showLevelSelect) first opens level select on currentIndex and loads
    // the level picked there; cancelling leaves as the results' main menu does.
    if (showLevelSelect) {
      showLevelSelect = false;
      runLevelSelect();
      if (cancelled) {
        beginPlay();
        return;
      }
      currentIndex = getSelectedLevel();
    }
    // An index past the last level is clamped to the last one and play begins. In trial mode
    // levels from index 3 on are not loaded.
    if (currentIndex >= levelTotal) {
      currentIndex = levelTotal - 1;
      beginPlay();
      return;
    } else if (isTrialMode && currentIndex >= 3) {
      startGame();
      return;
    } else {
      saveState((byte) 0);
      clearImages();
      resetGame();
      clearSession();
      spriteSet = null;
      menuTitleImage = null;
      loadedSoftKeyImages = null;
      backgroundImage = null;
      loadedImages = null;
      if (cursorImages != null) {
        cursorImages[0] = null;
      }

      popupImages = null;
      skinImages = null;
      lockedSkinImages = null;
      releaseFonts();
      showMessage(19);
      // loadingMode is 2 while loading and -1 once done. Each step adds one unit of load progress.
      loadingMode = 2;
      releaseFonts();
      loadLevel();
      advanceLoading(1);
      loadUnitImages();
      advanceLoading(1);
      loadTileImages();
      advanceLoading(1);
      loadObjectImages();
      advanceLoading(1);
      loadHelpSprites();
      advanceLoading(1);
      loadSoftKeys();
      advanceLoading(1);
      loadObjectStrips();
      updateObjects();
      advanceLoading(1);
      loadHelpImages();
      advanceLoading(1);
      loadExpImages();
      advanceLoading(1);
      preloadFrames(2, true);
      advanceLoading(1);
      loadFonts(true, true);
      advanceLoading(1);
      loadDigitImages();
      advanceLoading(1);
      loadArrowImages();
      advanceLoading(1);
      loadPopupImages();
      advanceLoading(1);
      loadResultImages(true);
      advanceLoading(1);
      loadMainImages();
      measureButtons();
      advanceLoading(1);
      preloadFrames(2, false);
      advanceLoading(1);
      loadStarfall();
      loadStarImages();
      advanceLoading(1);
      loadBackground(true);
      firstPlayTextPending = !firstPlayTextShown;
      advanceLoading(1);
      clearTitle();
      stopMusicTrack();
      screenState = 2;
      loadingMode = -1;
      long ms = System.currentTimeMillis();
      // This passes a deadline 100 ms after the current time.
      sleepRemaining(ms + 100L, ms);
      return;
    }
  }

  private final void loadUnitImages() {
    unitImages = new Image[7];
    unitImagesFlipped = new Image[7];
    unitFrameInfo = new int[7][];
    unitFrameCols = new int[7];
    unitFrameRows = new int[7];
    int[] sizes = {4, 8, 1, 5, 1, 3, 4};
    // Index 0 uses plain names such as "u3"; other indices add a suffix, for example "u3_2".
    String suffix = (skinIndex == 0 ? "" : ("_" + skinIndex));

    for (int i = 0; i < 7; i++) {
      try {
        // Load failures are swallowed, leaving the slot null, and that unit gets no frame data.
        unitImages[i] = FrameTimer.loadImage("u" + i + suffix);

      } catch (OutOfMemoryError memErr) {
      } catch (Exception ignored) {
      }

      if (unitImages[i] != null && unitFrameInfo[i] == null) {
        unitFrameCols[i] = sizes[i];
        unitFrameRows[i] = 1;
        unitFrameInfo[i] = createFrameInfo(unitImages[i], unitFrameCols[i], unitFrameRows[i]);
      }

      if (unitImages[i] != null) {
        // Units 4 to 6 also keep an RGB copy with alpha. If the copy fails, the alternate slot
        // stays null.
        switch (i) {
          case 6:
          case 5:
          case 4:
            // processed RGB copies of units 4 to 6
            try {
              int w, h;
              int[] data;

              data = FrameTimer.getPixels(unitImages[i], 0, 0, w = unitImages[i].getWidth(),
                  h = unitImages[i].getHeight(), 2, true);

              unitImagesFlipped[i] = Image.createRGBImage(data, w, h, true);
            } catch (Exception e) {
            } catch (OutOfMemoryError memErr) {
            }

            break;
        }

      }

      if (i == 0) {
        if (unitImages[0] != null) {
          // Body size comes from one frame of unit 0, or falls back to one cell when that sheet is
          // missing.
          bodyWidth = unitFrameInfo[0][0];
          bodyHeight = unitFrameInfo[0][1];
        } else {
          bodyWidth = mapCellWidth;
          bodyHeight = mapCellHeight;
        }
      }
    }
  }

  private final boolean loadHelpImage(int nn) {
    if (helpImages == null) {
      helpImages = new Image[helpSlotCount];
      helpFrames = new int[helpSlotCount][];
      helpFrameW = new int[helpSlotCount];
      helpFrameH = new int[helpSlotCount];
      helpFrameCols = new int[helpSlotCount];
      helpFrameRows = new int[helpSlotCount];
      helpFrameCount = new int[helpSlotCount];
    }

    try {
      try {
        helpImages[nn] = FrameTimer.loadImage("hlp" + nn + "_1");
      } catch (Exception ignored) {
      }
    } catch (OutOfMemoryError memErr) {
      // Running out of memory discards every help image and returns false. Other exceptions leave
      // just this slot null and still return true.
      helpImages = null;
      return false;
    }

    if (helpImages[nn] != null && helpFrames[nn] == null) {
      // The frame count is the sheet width divided by the width of the matching sprite, so 120 /
      // 30 gives 4 frames in one row. The sprite must already be loaded, which is why
      // loadHelpSprites runs earlier in loadAll.
      helpFrameCols[nn] = helpImages[nn].getWidth() / helpSprites[nn].getWidth();
      helpFrameRows[nn] = 1;
      helpFrameCount[nn] = helpFrameCols[nn] * helpFrameRows[nn];
      helpFrames[nn] = createFrameInfo(helpImages[nn], helpFrameCols[nn], helpFrameRows[nn]);
      helpFrameW[nn] = helpFrames[nn][0];
      helpFrameH[nn] = helpFrames[nn][1];
    }

    return true;
  }

  private final void loadHelpImages() {
    if (isHeapLow()) {
      return;
    }

    for (int j = 0; j < helpSlotCount; j++) {
      // Only help entries whose sprite loaded get a frame sheet.
      if (helpSprites[j] != null && !loadHelpImage(j)) {
        logHeapUsage();
      }
    }
  }

  private final void loadHelpSprites() {
    if (isHeapLow()) {
      return;
    }

    if (helpSlotCount == 0) {
      return;
    }

    helpSprites = new Image[helpSlotCount];

    // Only ids listed in helpIds are loaded; the rest stay null and are skipped by
    // loadHelpImages.
    for (int j = 0; j < helpIdCount; j++) {
      int nn;

      nn = helpIds[j];
      try {
        try {
          helpSprites[nn] = FrameTimer.loadImage("hlp" + nn);
        } catch (OutOfMemoryError memErr) {
          logHeapUsage();
        }
      } catch (Exception ignored) {
      }
    }
  }

  private final void loadLevel() {
    int mapX, mapY;
    byte[] map;
    int pos;
    int[] layerOffset;
    int[] layerCount;

    // The level file begins with a 15-byte header: byte 0 is the map width and byte 1 the map
    // height, both counted in cells. A cell grid follows, then three object layers.
    map = FrameTimer.resources.readBytes(FrameTimer.decodeString(encodedLevelFilePrefix) + (currentIndex + 1), -1);
    pos = 0;
    // Bytes are masked with 0xff so sizes read as 0..255, not as negative values. For example, 10
    // by 8 cells with a 16-pixel cell gives a 160 by 128 map.
    mapX = map[pos++] & 0xff;
    mapY = map[pos++] & 0xff;
    mapColumnCount = mapX;
    mapRowCount = mapY;
    mapWidth = mapX * mapCellWidth;
    mapHeight = mapY * mapCellHeight;
    loadMapData();
    // tile data starts after the 15-byte header
    pos = 15;
    resetLevelData();
    resetColumns();

    for (int j = 0; j < mapRowCount; j++) {
      for (int j0 = 0; j0 < mapColumnCount; j0++) {
        byte type;

        // Tile bytes are read signed, so only types 1..127 add a hazard. Zero and negative bytes
        // leave the cell empty.
        if ((type = map[pos++]) > 0) {
          GameScreen.this.addHazard(j0, j, type);
          GameScreen.this.addTileType(type);
        }
      }
    }

    layerOffset = new int[3];
    layerCount = new int[3];

    // three object layers, each a list of 3-byte entries ended by three zero bytes
    for (int j = 0; j < 3; j++) {
      // Each layer starts 6 bytes past the current position. For the first layer this skips 6
      // bytes after the grid. For later layers it skips the previous layer's three-byte terminator
      // and 3 more bytes.
      pos += 6;
      layerOffset[j] = pos;

      while (pos < map.length && (map[pos] != 0 || map[pos + 1] != 0 || map[pos + 2] != 0)) {
        pos += 3;
        layerCount[j]++;
      }
    }

    for (int j = 0; j < 3; j++) {
      int count, offset;

      count = layerCount[j];
      offset = layerOffset[j];
      if (j == 0) {
        // This is one less than the entry count, so an empty first layer gives -1.
        objectCapacity = count - 1;
        resetRows();
      } else if (j == 1) {
        blockCapacity = count;
        resetBuffers();
      } else if (j == 2) {
        markerCapacity = count;
      }

      for (int j0 = 0; j0 < count; j0++) {
        int tx, ty, type;

        tx = map[offset] & 0xff;
        ty = map[offset + 1] & 0xff;
        type = map[offset + 2] & 0xff;
        if (j == 0) {
          // First-layer types below 20 mark the start position, which is kept in levelStart. The
          // last such entry wins. Types of 20 and above are object types offset by 20, so 23 adds
          // object type 3.
          if (type < 20) {
            GameScreen.this.resetLevelAt(tx, ty, type, 0, 1);
            levelStart[0] = tx;
            levelStart[1] = ty;
            levelStart[2] = type;
          } else {
            type -= 20;
            GameScreen.this.addObject(tx, ty, type);
            GameScreen.this.addObjectType(type);
          }
        } else if (j == 1) {
          GameScreen.this.addBlock(tx, ty, type);
          GameScreen.this.addHelpId(type);
        } else if (j == 2) {
          GameScreen.this.addMarker(tx, ty, type);
        }

        offset += 3;
      }
    }
  }

  private void loadBackdrop() {
    try {
      try {
        backdropImage = FrameTimer.loadImage("podlozhka");
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError ignored) {
    }

    if (backdropImage != null && backdropFrames == null) {
      // The backdrop sheet is split into 8 frames in one row.
      backdropFrames = createFrameInfo(backdropImage, 8, 1);
      backdropW = backdropFrames[0];
      backdropH = backdropFrames[1];
    }
  }

  private final void loadBackground(boolean preview) {
    if (preview && isHeapLow()) {
      return;
    }
    if (backgroundImage != null) {
      return;
    }

    try {
      backgroundImage = FrameTimer.loadImage("bg_m");
      backgroundImage = FrameTimer.prepareImage(backgroundImage);
    } catch (Exception e) {
    } catch (OutOfMemoryError memErr) {
      // Low memory is logged only for the preview load.
      if (preview) {
        logHeapUsage();
      }
    }

  }

  private final void loadMainImages() {
    if (isHeapLow()) {
      return;
    }

    cursorImages = new Image[3];

    // Slots load in the order 2, 0, 1. Running out of memory on slot 0 or 2 drops the whole set,
    // while a missing slot 1 is tolerated. Only slot 1 supplies frame regions.
    int[] nns = new int[] { 2, 0, 1 };

    for (int j = 0; j < 3; j++) {
      int nn = nns[j];

      try {
        try {
          cursorImages[nn] = FrameTimer.loadImage("main" + (nn + 1));
        } catch (Exception ignored) {
        }
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
        if (nn == 0 || nn == 2) {
          cursorImages = null;
          return;
        }
      }

      if (cursorImages[nn] != null && nn == 1) {
        frameRegions = createFrameInfo(cursorImages[nn], mainFrameCols, mainFrameRows);
        mainFrameHeight = frameRegions[1];
      }
    }
  }

  private final void loadResultImages(boolean bonus) {
    if (isHeapLow()) {
      return;
    }

    loadedImages = new Image[4];
    cursorFrames = new int[4][];
    fallbackWidths = new int[4];
    fallbackHeights = new int[4];

    resultFrameCols = new int[4];
    resultFrameRows = new int[4];

    // Bonus mode fills slots 2 and 3 from "winlose1" and "winlose2" with 4 frames each. Otherwise
    // slots 1 and 0 come from "main_c2" and "main_c1" with 13 frames each.
    int[] nns = new int[] { bonus ? 2 : 1, bonus ? 3 : 0 };

    for (int j = 0; j < nns.length; j++) {
      int nn = nns[j];
      String imgName;

      imgName = "main_c" + (nn + 1);
      if (bonus) {
        imgName = "winlose" + (nn - 1);
      }

      try {
        try {
          loadedImages[nn] = FrameTimer.loadImage(imgName);
        } catch (Exception ignored) {
        }
      } catch (OutOfMemoryError memErr) {
        // Running out of memory discards all result images, including any loaded in this call.
        logHeapUsage();
        loadedImages = null;
        return;
      }

      if (loadedImages[nn] != null && cursorFrames[nn] == null) {
        resultFrameCols[nn] = bonus ? 4 : 13;
        resultFrameRows[nn] = 1;

        cursorFrames[nn] = createFrameInfo(loadedImages[nn], resultFrameCols[nn], resultFrameRows[nn]);
        fallbackWidths[nn] = cursorFrames[nn][0];
        fallbackHeights[nn] = cursorFrames[nn][1];
      }
    }
  }

  private final void loadStatusBar() {
    if (isHeapLow()) {
      return;
    }

    if (bannerImage == null) {
      try {
        bannerImage = FrameTimer.loadImage(FrameTimer.decodeString(encodedBannerName));
      } catch (OutOfMemoryError e) {
        logHeapUsage();
      }
    }

    if (bannerImage != null) {
      // softKeyImageHeight is set by loadSoftKeys, so soft keys must load before this for a
      // non-zero height.
      flashTimer = GameScreen.this.toFixed(softKeyImageHeight);
    }
  }

  private final void loadTitleImage(boolean y) {
    if (isHeapLow()) {
      return;
    }
    try {
      menuTitleImage = FrameTimer.loadImage(FrameTimer.decodeString(encodedMenuTitleName));
    } catch (OutOfMemoryError memErr) {
      logHeapUsage();
      menuTitleImage = null;
    }

    if (menuTitleImage != null) {
      if (menuTitleImage != null) {
        // scale down to the screen width, keeping the aspect ratio
        if (menuTitleImage.getWidth() > screenWidth) {
          try {
            menuTitleImage = FrameTimer.scaleImage(menuTitleImage, 0, 0, menuTitleImage.getWidth(), menuTitleImage.getHeight(),
                screenWidth, menuTitleImage.getHeight() * screenWidth / menuTitleImage.getWidth(), 0, true, true);
          } catch (OutOfMemoryError e) {
            logHeapUsage();
          }
        }
      }

      // This is a quarter of the final height, 14 for a 58-pixel image. Progress is added only
      // when y is true.
      bannerY2 = menuTitleImage.getHeight() >> 2;

      titleSlideOffset = y ? GameScreen.this.toFixed(menuTitleImage.getHeight() + bannerY2) : 0;
    }
  }

  private final void applyDifficulty() {
    // Only entry 1 of the table is used. Cases 3 and 6 share the same sizes, and any unlisted
    // value falls to the default. Cells are always square because mapCellWidth copies mapCellHeight.
    difficulty = (byte) difficultyTable[1];

    switch (difficulty) {
      case 5:
        menuItemPadding = 70;
        mapCellHeight = 96;
        mapCellWidth = mapCellHeight;
        zeroWidth = GameScreen.this.fonts[baseFontIndex].stringWidth("0");
        cellSize = 6;
        difficultyIndex = 4;
        break;
      case 4:
        menuItemPadding = 55;
        mapCellHeight = 59;
        mapCellWidth = mapCellHeight;
        zeroWidth = GameScreen.this.fonts[baseFontIndex].stringWidth("0");
        cellSize = 6;
        difficultyIndex = 3;
        break;
      case 3:
        menuItemPadding = 45;
        mapCellHeight = 45;
        mapCellWidth = mapCellHeight;
        zeroWidth = GameScreen.this.fonts[baseFontIndex].stringWidth("0");
        cellSize = 5;
        difficultyIndex = 2;
        break;
      case 6:
        menuItemPadding = 45;
        mapCellHeight = 45;
        mapCellWidth = mapCellHeight;
        zeroWidth = GameScreen.this.fonts[baseFontIndex].stringWidth("0");
        cellSize = 5;
        difficultyIndex = 2;
        break;
      case 2:
        menuItemPadding = 14;
        mapCellHeight = 16;
        mapCellWidth = mapCellHeight;
        zeroWidth = GameScreen.this.fonts[baseFontIndex].stringWidth("0");
        cellSize = 1;
        difficultyIndex = 0;
        break;
      case 1:
        menuItemPadding = 20;
        mapCellHeight = 21;
        mapCellWidth = mapCellHeight;
        zeroWidth = GameScreen.this.fonts[baseFontIndex].stringWidth("0");
        cellSize = 2;
        difficultyIndex = 1;
        break;
      default:
        menuItemPadding = 32;
        mapCellHeight = 20;
        mapCellWidth = mapCellHeight;
        zeroWidth = GameScreen.this.fonts[baseFontIndex].stringWidth("0");
        cellSize = 3;
        difficultyIndex = 2;
        break;
    }

    // This runs after all sizes above are set.
    GameScreen.this.resetFontSizes();
  }

  private final boolean loadTileImage(int nn) {
    if (isHeapLow()) {
      return false;
    }
    // Whichever of this method or loadTileImages runs first fixes the array length.
    if (tileImageCache == null) {
      tileImageCache = new Image[tileSlotCount];
      // the "c" tile images that drawSceneTiles and drawScrollingStrip draw
      tileImages = tileImageCache;
    }

    try {
      try {
        tileImageCache[nn] = FrameTimer.loadImage("c" + nn);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }
    } catch (Exception e) {
    }

    if (tileImageCache[nn] != null) {
      return true;
    } else {
      return false;
    }
  }

  private final void loadTileImages() {
    if (tileSlotCount == 0) {
      return;
    }

    if (tileImageCache == null) {
      tileImageCache = new Image[tileSlotCount];
      tileImages = tileImageCache;
    }

    // Only the ids listed in the first tileTypeCount entries of tileTypeIds are loaded.
    for (int j = 0; j < tileTypeCount; j++) {
      loadTileImage(tileTypeIds[j]);
    }
  }

  private final void loadPopupImages() {
    if (isHeapLow()) {
      return;
    }

    popupImages = new Image[2];

    String nn = "/pu";

    for (int j = 0; j < 2; j++) {
      try {
        popupImages[j] = FrameTimer.loadImage(nn + j);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      // Both popup images are required; if either is missing the whole set is dropped.
      if (popupImages[j] == null) {
        popupImages = null;
        return;
      }

      switch (j) {
        case 1:
          // The second popup image is split into three equal panels, so 90 pixels wide gives 30.
          panelWidth = popupImages[j].getWidth() / 3;
          imageHeight = popupImages[j].getHeight();
          break;
      }
    }
  }

  private static void loadScrollBody() {
    // The image is loaded once. Running out of memory leaves it null, so the next call tries
    // again.
    if (scrollBody != null) {
      return;
    }
    try {
      scrollBody = FrameTimer.loadImage("scroll_body");
    } catch (OutOfMemoryError e) {

    }
  }

  private final void loadLevelButtons() {
    int lineHeight;
    // The default selector cell is three text lines tall, so a 14-pixel font gives 42. It is set
    // before the early return, so it holds even when no images load.
    levelCellWidth = ((lineHeight = GameScreen.this.fonts[baseFontIndex].getHeight()) << 1) + lineHeight;
    levelCellHeight = levelCellWidth;
    if (isHeapLow()) {
      return;
    }

    levelButtonImages = new Image[4];
    for (int j = 0; j < 4; j++) {
      try {
        try {
          levelButtonImages[j] = FrameTimer.loadImage("selb" + j);

        } catch (Exception e) {
        }
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      if (levelButtonImages[j] != null) {

        switch (j) {
          case 1:
            // When the second selector image is present, its frame size replaces the text-based
            // default.
            levelButtonFrameInfo = createFrameInfo(levelButtonImages[j], levelButtonFrameCols, levelButtonFrameRows);
            contentLeft = levelButtonFrameInfo[0];
            contentTop = levelButtonFrameInfo[1];
            levelCellWidth = contentLeft;
            levelCellHeight = contentTop;
            break;
        }
      }
    }
  }

  private void loadPageDots() {
    if (isHeapLow()) {
      return;
    }
    String nn = "selp";

    pageDotImages = new Image[2];
    for (int j = 0; j < 2; j++) {
      try {
        pageDotImages[j] = FrameTimer.loadImage(nn + j);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      if (pageDotImages[j] != null) {
        // These maxima only grow and are never reset here, so sizes from earlier calls persist.
        if (pageDotWidth < pageDotImages[j].getWidth()) {
          pageDotWidth = pageDotImages[j].getWidth();
        }
        if (pageDotHeight < pageDotImages[j].getHeight()) {
          pageDotHeight = pageDotImages[j].getHeight();
        }
      }
    }
    pageDotRowHeight = pageDotHeight;
  }

  private void loadLevelStarImages() {
    if (isHeapLow()) {
      return;
    }
    String nn = "sels";

    levelStarImages = new Image[2];
    for (int j = 0; j < 2; j++) {
      try {
        levelStarImages[j] = FrameTimer.loadImage(nn + j);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      if (levelStarImages[j] != null) {
        if (starsMaxW < levelStarImages[j].getWidth()) {
          starsMaxW = levelStarImages[j].getWidth();
        }
        if (starsMaxH < levelStarImages[j].getHeight()) {
          starsMaxH = levelStarImages[j].getHeight();
        }
      }
    }
  }

  private final void loadSelectorStars() {
    if (isHeapLow()) {
      return;
    }
    String nn = "sel_stars";

    try {
      overlayImage = FrameTimer.loadImage(nn);
    } catch (OutOfMemoryError memErr) {
      logHeapUsage();
    }

    if (overlayImage != null && starsFrameInfo == null) {
      starsFrameInfo = createFrameInfo(overlayImage, starsFrameCols, starsFrameRows);
      starsFrameW = starsFrameInfo[0];
      starsFrameH = starsFrameInfo[1];
    }
  }

  private final void layoutScreen() {
    hasArrows = true;
    layoutGrid();
    hudHeight = GameScreen.this.fonts[currentFontIndex].getHeight() + 4;
    // The HUD is at least as tall as the popup strip, so the popup images should be loaded before
    // layout.
    if (hudHeight < imageHeight) {
      hudHeight = imageHeight;
    }

    // This must run before the free space is computed, because it sets pageDotRowHeight.
    loadPageDots();
    int freeSpace;
    int gaps = 4;
    int showBanner = 1;

    // The screen height is split into soft keys, HUD, grid, the page-dot row and four
    // equal gaps: above the HUD, between HUD and grid, between grid and page-dot row, and below
    // it. For example, 320 - 20 - 24 - 200 - 36 leaves 40, so each gap is 10, the grid starts at
    // 44 and the row at 254.
    freeSpace = screenHeight - softKeyImageHeight - hudHeight - gridHeight - pageDotRowHeight;
    if (freeSpace < 0) {
      // not enough room: drop the page-dot row and one gap
      freeSpace = screenHeight - softKeyImageHeight - hudHeight - gridHeight;
      showBanner = 0;
      gaps--;
    }

    rowGap = freeSpace / gaps;
    hudTop = rowGap;
    cellOffsetY = hudTop + hudHeight + rowGap;
    if (showBanner != 0) {
      pageDotRowY = cellOffsetY + gridHeight + rowGap;
    } else {
      // Without room for a gap, the page-dot row is centered on the middle of the soft-key strip
      // at the bottom of the screen.
      pageDotRowY = screenHeight - (softKeyImageHeight >> 1) - (pageDotRowHeight >> 1);
    }

    loadLevelStarImages();
    loadSelectorStars();
  }

  private final void loadSkins() {
    if (isHeapLow()) {
      return;
    }

    skinImages = new Image[6][3];
    lockedSkinImages = new Image[3];

    int[] nns = new int[] { 2, 0, 1 };

    // Six skins of three parts each, named like "skin2_3". Running out of memory drops every skin.
    for (int j0 = 0; j0 < 6; j0++) {
      for (int j1 = 0; j1 < 3; j1++) {
        int nn0;

        nn0 = nns[j1];
        try {
          try {
            skinImages[j0][nn0] = FrameTimer.loadImage("skin" + (j0 + 1) + "_" + (nn0 + 1));
          } catch (Exception ignored) {
          }
        } catch (OutOfMemoryError memErr) {
          logHeapUsage();
          skinImages = null;
          return;
        }

        // Skin frame size comes from the first part-2 image found and is kept across later calls.
        if (skinImages[j0][nn0] != null && nn0 == 1 && skinFrameInfo == null) {
          skinFrameInfo = createFrameInfo(skinImages[j0][nn0], skinFrameCols, skinFrameRows);
        }
      }
    }

    for (int j = 0; j < 3; j++) {
      int nn = nns[j];
      try {
        try {
          lockedSkinImages[nn] = FrameTimer.loadImage("skin_lock_" + (nn + 1));
        } catch (Exception ignored) {
        }
      } catch (OutOfMemoryError e) {
        // A missing lock image 0 or 2 drops the lock set; slot 1 may stay null.
        if (nn == 0 || nn == 2) {
          lockedSkinImages = null;
          return;
        }
      }
    }

  }

  private final void loadSoftKeys() {
    if (isHeapLow()) {
      return;
    }

    if (loadedSoftKeyImages == null) {
      loadedSoftKeyImages = new Image[3];
    }

    for (int j0 = 0; j0 < 3; j0++) {
      // Only empty slots are loaded, so a call cut short by low memory resumes with the missing
      // keys next time. Sizes come from the last key loaded, and the limit is a quarter of its
      // height, so 64 gives 16.
      if (loadedSoftKeyImages[j0] == null) {
        try {
          try {
            loadedSoftKeyImages[j0] = FrameTimer.loadImage("soft" + j0);
          } catch (Exception ignored) {
          }
        } catch (OutOfMemoryError memErr) {
          logHeapUsage();
          return;
        }

        if (loadedSoftKeyImages[j0] != null) {
          softKeyWidth = loadedSoftKeyImages[j0].getWidth();
          softKeyImageHeight = loadedSoftKeyImages[j0].getHeight() / 4;
        }
      }
    }
  }

  private final void loadFooterImage(boolean y) {
    // The footer image is loaded once; later calls only add the title when y is true.
    if (backImage == null) {
      try {
        try {

          backImage = FrameTimer.loadImage(FrameTimer.decodeString(encodedBackImageName));

        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        backImage = null;
      }
    }

    if (y) {
      loadTitleImage(true);
    }
  }

  private void preloadFrames(int level, boolean required) {
    int n, l0, l1, h;
    int[] frames;

    // When required is true the sprite cache is always replaced, dropping every sprite loaded
    // before. A later call with required false keeps the cache.
    if (spriteSet == null || required) {
      spriteSet = new Image[20];
    }
    // Each boardData row holds two sprite id lists separated by a negative value. For example, {3,
    // 5, -1, 7} gives a first list {3, 5} and a second list {7}.
    if ((n = (frames = boardData[level]).length) <= 0) {
      return;
    }

    l0 = l1 = 0;
    h = 1;

    // entries before the first negative value belong to the first list, the rest to the second
    for (int j = 0; j < n; j++) {
      if (frames[j] < 0) {
        h = 0;
      } else if (h != 0) {
        l0++;
      } else {
        l1++;
      }
    }

    int[] frames0 = null;
    int[] frames1 = null;

    if (l0 > 0) {
      frames0 = new int[l0];
      System.arraycopy(frames, 0, frames0, 0, l0);
    }
    if (l1 > 0) {
      frames1 = new int[l1];
      System.arraycopy(frames, l0 + 1, frames1, 0, l1);
    }

    // Required loads the first list through preloadSprite; otherwise the second list goes through
    // tryLoadSprite.
    int n0 = required ? l0 : l1;

    frames = required ? frames0 : frames1;

    for (int j = 0; j < n0; j++) {
      // Ids of 20 or more, and ids already cached, are skipped.
      if (frames[j] < spriteSet.length) {
        if (spriteSet[frames[j]] == null) {
          if (required) {
            preloadSprite(frames[j]);
          } else {
            tryLoadSprite(level, frames[j]);
          }
        }
      }
    }
  }



    public static boolean debugOutput;
    public static boolean flagOn;
    public static boolean enabledFlag;
    public static int maxY;
    public static int maxX;
    public static final int[] encodedFrameTableName;
    public static int[] resourceName2;
    public static int[] resourceName3;
    public static int[] resourceName4;
    public static int[] resourceName5;
    public static int[] resourceName6;
    public static int[] resourceName7;
    public static int[] resourceName8;
    public static final int[] encodedStringsName;
    private int blockCount;
    private int visibleBlockCount;
    public static int tally;
    private int visibleObjectCount;
    public static int counterCount;
    private int spriteCount;
    public static int slotCount;
    public static int selection;
    public static int option;
    public static int stage;
    public static int mode;
    public static Image[] images;
    public static int amount;
    private boolean isLeft;
    private boolean isRight;
    public static boolean actionEnabled;
    private boolean screenTapped;
    private boolean flyMode;
    private boolean stunned;
    private boolean pausedOnce;
    public static boolean initialized;
    public static boolean cutscene;
    private boolean gameClear;
    public static boolean running;
    public static boolean visible;
    public static int offset;
    private int overlayOffset;
    public static int index;
    public static int[] softKeyTimers;
    public static int startValue;
    private int flashLevel;
    private int flashState;
    private int[] stunParams;
    private int backgroundOffset;
    private int cutsceneOffset;
    public static Font font;
    public static int total;
    public static boolean ready;
    public static String title;
    private static int textBoxHeight;
    private int slopeRate;
    private int stunTimer;
    private int arcStepX;
    private int arcStepY;
    public static int limit;
    private int lastPosX;
    private int lastPosY;
    public int[] entryValues;
    public int[] entryStates;
    private int targetState;
    private int playerSpeed;
    private int fallSpeed;
    private int playerFrame;
    private int rollAngle;
    private int runFrames;
    private int rollFrames;
    private int playerFrameTime;
    private int moveMode;
    public static long lastTick;
    private int baseX;
    private int baseY;
    /**
     * Each block: [0] image id, [2] x, [4] y, [5] width, [6] height, [7] frame, [8] ms timer.
     */
    private int[][] blocks;
    private int[] blockFrames;
    private Image[] blockImages;
    private int[] visibleBlocks;
    private int enemyWCnt;
    private int flashFrame;
    private int flashTick;
    private int smallFontHalf;
    private int smallFontHeight;
    private int flashRamp;
    private int arcRadius;
    private int arcLength;
    public static int[] values;
    public static boolean started;
    public int[] buffer;
    public static int size;
    public int[] data;
    public static Image[] slotImages;
    public static int slotRowHeight;
    public static int slotsPerRow;
    public static int slotGap;
    public static int slotHeight;
    public static int slotWidth;
    public static int slotRowWidth;
    private int introProgress;
    private int introLength;
    public static int loadBarWidth;
    public static int loadScaled;
    public static int loadPercent;
    public static int loadScale;
    private boolean[] layerVisible;
    public static boolean done;
    private int transitionStep;
    private int transitionHeight;
    private int flashFrames;
    private int flashBase;
    public static int entryCount;
    public static boolean inMenu;
    private Image cutsceneImage;
    public static int menuW;
    private Image pauseBackdrop;
    private int[] visibleObjects;
    public static boolean keyHeld;
    public static int[] counters;
    public static int shakeCount;
    public static int shakeAmplitude;
    public static int shakePhase;
    public static int shakeRepeats;
    public static int shakeSpeed;
    public static int shakeX;
    public static int shakeY;
    private int cameraLagX;
    private int cameraLagY;
    private int lastCameraX;
    private static int hudSize;
    public static int lineGap;
    private int touchMargin;
    public int softKeyZoneHalfWidth;
    public static int dragY;
    public static boolean ignoreLoad;
    public static short[] frameHeight;
    public static short[] frameWidth;
    public static short[] frameX;
    public static short[] frameY;
    public static byte[] frameFlags;
    public static short[] frameOffsetX;
    public static short[] frameOffsetY;
    private Image starfall;
    private int starfallFrameRows;
    private int starfallFrameCols;
    private int[] starfallFrameInfo;
    private int moveDelay;
    private int arrowH;
    private int arrowW;
    private static long milliTime;
    /**
     * Each sprite: [2] centre x, [4] bottom y, [5] width, [6] height, [10] y offset scaled by
     * fromFixed.
     */
    private int[][] sprites;
    private int[] objectStripRows;
    private int[] objectStripCols;
    private int[] objectStripFrameCount;
    private int[][] objectStripFrameInfo;
    private int[] objectStripFrameH;
    private Image[] objectStrips;
    private int[] objectStripFrameW;
    private Image[] items;
    private int[] enemyW;
    private byte[][] itemMasks;
    private int[] visibleSprites;
    private static int cameraLead;

    private static void loadFrameTable() {
        int pos = 0;
        byte[] table;
        int count;
        // each record is seven bytes long
        frameX = new short[count = (table = FrameTimer.resources.readBytes(FrameTimer.decodeString(encodedFrameTableName), -1)).length / 7];
        frameY = new short[count];
        frameWidth = new short[count];
        frameHeight = new short[count];
        frameOffsetX = new short[count];
        frameOffsetY = new short[count];
        frameFlags = new byte[count];
        // Trailing bytes short of a full record are ignored.
        for (int a = 0; a < count; a++) {
            // Position and size are read unsigned, 0..255; a raw byte of 200 would otherwise
            // become -56.
            frameX[a] = (short) (table[pos++] & 0xff);
            frameY[a] = (short) (table[pos++] & 0xff);
            frameWidth[a] = (short) (table[pos++] & 0xff);
            frameHeight[a] = (short) (table[pos++] & 0xff);
            // Offsets stay signed, -128..127.
            frameOffsetX[a] = table[pos++];
            frameOffsetY[a] = table[pos++];
            frameFlags[a] = table[pos++];
        }
    }

    private void loadStarfall() {
        if (isHeapLow()) {
            return;
        }
        // A missing image is ignored; only out of memory logs heap use. The tile rectangle is
        // computed once.
        try {
            try {
                starfall = FrameTimer.loadImage("star_exp");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            logHeapUsage();
        }
        if (starfall != null && starfallFrameInfo == null) {
            starfallFrameInfo = createFrameInfo(starfall, starfallFrameCols, starfallFrameRows);
        }
    }

    private final void loadPointerImages() {
        // Defaults are set before the early return so arrowW and arrowH always hold a size.
        arrowW = screenWidth >> 1;
        arrowH = tileHeight >> 1;
        if (isHeapLow()) {
            return;
        }
        arrowImages = new Image[2];
        for (int i = 0; i < arrowImages.length; i++) {
            try {
                try {
                    arrowImages[i] = FrameTimer.loadImage(new StringBuffer().append("mp").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                logHeapUsage();
                // Out of memory drops all arrows; the sizes then keep their defaults.
                arrowImages = null;
                break;
            }
        }
        if (arrowImages != null && arrowImages[0] != null) {
            arrowW = arrowImages[0].getWidth();
            arrowH = arrowImages[0].getHeight();
        }
    }

    private static void loadStrings() {
        textTable = FrameTimer.resources.readStrings(FrameTimer.decodeString(encodedStringsName));
        // Without a string table the app quits and the exitRequested flag is set.
        if (textTable == null) {
            NET_Lizard.reportMissingStrings();
            exitRequested = true;
            return;
        }
        // menuW becomes the widest string of row 1 in the current font; the table needs rows 1 and
        // 2.
        for (int i = 1; i <= 2; i++) {
            int maxWidth = 0;
            int testWidth = 0;
            String[] arr = textTable[i];
            for (int j = 0; j < arr.length; j++) {
                testWidth = fonts[baseFontIndex].stringWidth(arr[j]);
                if (testWidth > maxWidth) {
                    maxWidth = testWidth;
                }
            }
            switch (i) {
                case 1:
                    menuW = maxWidth;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads wall strip "u" + (20 + i) + "_1" for index i; returns false only when memory runs out.
     */
    private final boolean loadObjectStrip(int i) {
        if (objectStrips == null) {
            objectStrips = new Image[objectSlotCount];
            objectStripFrameInfo = new int[objectSlotCount][];
            objectStripFrameW = new int[objectSlotCount];
            objectStripFrameH = new int[objectSlotCount];
            objectStripCols = new int[objectSlotCount];
            objectStripRows = new int[objectSlotCount];
            objectStripFrameCount = new int[objectSlotCount];
        }
        try {
            try {
                objectStrips[i] = FrameTimer.loadImage(new StringBuffer().append("u").append(20 + i).append("_1").toString());
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            // Out of memory drops the whole objectStrips array; the next call reallocates every strip
            // slot, so earlier objectStrips have to be loaded again.
            objectStrips = null;
            return false;
        }
        if (objectStrips[i] != null && objectStripFrameInfo[i] == null) {
            // Frames sit in one row, each as wide as the item image: a 96 px strip over a 32 px
            // item gives 3 frames and objectStripFrameCount 3; items[i] must be loaded.
            objectStripCols[i] = objectStrips[i].getWidth() / items[i].getWidth();
            objectStripRows[i] = 1;
            objectStripFrameCount[i] = objectStripCols[i] * objectStripRows[i];
            objectStripFrameInfo[i] = createFrameInfo(objectStrips[i], objectStripCols[i], objectStripRows[i]);
            objectStripFrameW[i] = objectStripFrameInfo[i][0];
            objectStripFrameH[i] = objectStripFrameInfo[i][1];
        }
        return true;
    }

    private final void loadObjectStrips() {
        if (isHeapLow()) {
            return;
        }
        for (int i = 0; i < objectSlotCount; i++) {
            // Only indices with a loaded item; a failure logs heap use and the loop goes on.
            if (items[i] != null && !loadObjectStrip(i)) {
                logHeapUsage();
            }
        }
    }

    private final void loadObjectImages() {
        if (objectSlotCount == 0) {
            return;
        }
        items = new Image[objectSlotCount];
        itemMasks = new byte[objectSlotCount][];
        objectImages = levelObjectImages = items;
        collisionMasks = itemMasks;
        for (int i = 0; i < objectTypeCount; i++) {
            // Items are stored at the id from objectTypeIds, not at i, so every id must be below
            // objectSlotCount.
            int j = objectTypeIds[i];
            try {
                try {
                    items[j] = FrameTimer.loadImage(new StringBuffer().append("u").append(20 + j).toString());
                } catch (OutOfMemoryError localOutOfMemoryError) {
                }
            } catch (Exception localException) {
            }
            // A failed load leaves a null item and no mask.
            if (items[j] == null) {
                continue;
            }
            itemMasks[j] = imageToBitmap(items[j]);
        }
    }

    private static void loadSlots() {
        // Every slot loads the same c1 image; slot size is the largest loaded, and a failed load
        // leaves a null slot.
        slotImages = new Image[slotCount];
        for (int i = 0; i < slotCount; i++) {
            try {
                slotImages[i] = FrameTimer.loadImage("c1");
            } catch (OutOfMemoryError e) {
            }
            if (slotImages[i] != null) {
                if (slotWidth < slotImages[i].getWidth()) {
                    slotWidth = slotImages[i].getWidth();
                }
                if (slotHeight < slotImages[i].getHeight()) {
                    slotHeight = slotImages[i].getHeight();
                }
            }
        }
        if (slotWidth != 0) {
            // The gap is a sixteenth of slot width, at least 1; slot width 40 on a 240 screen
            // gives gap 2, fit 5, row width 208, row height slotHeight + 4.
            slotGap = slotWidth >> 4;
            if (slotGap < 1) {
                slotGap = 1;
            }
            int fit = screenWidth / (slotWidth + slotGap);
            // slotsPerRow is only lowered to what fits, never raised.
            if (slotsPerRow > fit) {
                slotsPerRow = fit;
            }
            slotRowWidth = (slotWidth + slotGap) * slotsPerRow - slotGap;
            slotRowHeight = slotHeight + (slotGap << 1);
        }
    }

    private final void advanceLoading(int step) {
        // A zero total would divide by zero; progress is capped at the total. With 3 of 12 done on
        // a 240 screen: 25 percent, bar 60 px.
        if (loadTotal == 0) {
            return;
        }
        if ((loadDone += step) > loadTotal) {
            loadDone = loadTotal;
        }
        loadPercent = loadDone * 100 / loadTotal;
        loadBarWidth = loadDone * screenWidth / loadTotal;
        loadScaled = loadDone * loadScale / loadTotal;
        renderFrame();
        if (debugOutput) {
            System.out.println(loadDone);
        }
    }

    /**
     * Steps 0 to 9 are fixed; any other number goes to probeBackdrop.
     */
    private final void runLoadStep(int step) {
        switch (step) {
            case 0:
                loadFrameTable();
                return;
            case 1:
                loadResources();
                return;
            case 2:
                loadMapData();
                return;
            case 3:
                {
                    Image image;
                    tileWidth = (image = FrameTimer.loadImage("c1")).getWidth();
                    tileHeight = image.getHeight();
                    hasSkins = FrameTimer.loadImage("u1_1") != null;
                    entryValues = new int[entryCount];
                    entryStates = new int[entryCount];
                    startValue = 70;
                    for (int layer = 0; layer < 3; layer++) {
                        layerVisible[layer] = true;
                    }
                    introLength = screenWidth < screenHeight ? screenHeight : screenWidth;
                    // The intro grows by a sixty-fourth of the longer side per step, at least 1:
                    // 320 gives 5.
                    introStep = introLength >> 6;
                    if (introStep < 1) {
                        introStep = 1;
                    }
                    transitionHeight = screenHeight;
                    // Transition steps are a sixteenth of the height, at least 1.
                    transitionStep = transitionHeight >> 4;
                    if (transitionStep < 1) {
                        transitionStep = 1;
                    }
                    // 28 plus two per entry.
                    hudSize = 28 + (entryCount << 1);
                    lineGap = fonts[baseFontIndex].getHeight() >> 2;
                    int fontIndex = secondaryFont(baseFontIndex);
                    smallFontHeight = fonts[fontIndex].getHeight();
                    smallFontHalf = smallFontHeight >> 1;
                    return;
                }
            case 4:
                {
                    if (SoundPlayer.owner == null) {
                        // A session is created only if none exists, before section 0 loads.
                        SoundPlayer.open(NET_Lizard.instance);
                    }
                    loadRecord((byte) 0);
                    return;
                }
            case 5:
                {
                    int fontHeight = fonts[baseFontIndex].getHeight();
                    softKeyZoneHalfWidth = screenWidth / 3;
                    // One and a half font heights: a 12 px font gives 18.
                    softKeyHeight = fontHeight + (fontHeight >> 1);
                    loadSoftKeys();
                    return;
                }
            case 6:
                initObjects();
                return;
            case 7:
                {
                    loadRecord((byte) 1);
                    return;
                }
            case 8:
                loadLevel();
                return;
            case 9:
                resetGame();
                return;
            default:
                probeBackdrop(step);
                return;
        }
    }

    private final void update(int dt) {
        // Nothing advances in a menu or pause, nor before the intro reaches introLength; tickCount
        // counts only running frames.
        if (!inMenu && !paused) {
            if (introProgress < introLength) {
                return;
            }
            tickCount++;
            decaySoftKeyTimers(dt);
            // Cutscenes skip all player and world updates.
            if (cutscene) {
                scrollCutscene();
                decrementCounters();
                updateShake(dt);
                updateFlash();
                return;
            }
            int elapsed = (int) advanceGameClock();
            updateAnimations(elapsed);
            updateFallingObjects(elapsed);
            animateBlocks(elapsed);
            updatePlayer(elapsed);
            updateStun();
            checkPosition(fromFixed(baseX + offsetX), fromFixed(baseY + offsetY));
            // The camera moves after the player, and culling follows so it uses the new camera.
            updateCamera();
            findVisibleSprites();
            findVisibleObjects();
            findVisibleBlocks();
            updateEffects();
            showFirstPlayText();
            checkAction();
            handleTouch();
            return;
        }
    }

    private final void scrollBackground(int delta) {
        if (backgroundImage == null) {
            return;
        }
        int width = backgroundImage.getWidth();
        backgroundOffset += delta;
        // One wrap per call keeps the offset in (-toFixed(width), 0] only while delta is under one
        // width.
        if (backgroundOffset > 0) {
            backgroundOffset -= toFixed(width);
        }
        if (backgroundOffset <= -toFixed(width)) {
            backgroundOffset += toFixed(width);
        }
    }

    private void handleTouch() {
        // A tap stands in for key 5 for one update and is cleared once no key is held.
        if (!keyHeld && screenTapped) {
            lastKey = 0;
            screenTapped = false;
        }
        int zoneTop = screenHeight - softKeyHeight - touchMargin;
        // Touches held on either soft key zone (two thirds of the width each, two key heights
        // tall) end here so they never become a tap.
        if (isPointerInside(screenWidth - (softKeyZoneHalfWidth << 1), zoneTop - softKeyHeight, softKeyZoneHalfWidth << 1, softKeyHeight << 1)) {
            return;
        }
        if (isPointerInside(0, zoneTop - softKeyHeight, softKeyZoneHalfWidth << 1, softKeyHeight << 1)) {
            return;
        }
        if (isTapInside(0, 0, screenWidth, screenHeight)) {
            // 53 is the key code of '5'
            lastKey = 53;
            screenTapped = true;
        }
    }

    private final void updatePlayer(int dt) {
        if (moveDelay > 0) {
            return;
        }
        if (dt == 0) {
            return;
        }
        if (gameClear) {
            return;
        }
        int factor = toFixed(tileWidth);
        // The player moves only while the camera lag cameraLagX/cameraLagY is within one tile width on
        // both axes.
        if (FrameTimer.abs(cameraLagX) <= factor && FrameTimer.abs(cameraLagY) <= factor) {
            playerSpeed = approachValue(playerSpeed, 3, targetSpeed);
            int move = playerSpeed << 5;
            // A stun zeroes movement only; animation, collisions and item pickup still run.
            if (stunned) {
                move = 0;
            }
            int deltaAngle = 0;
            if (flyMode) {
                baseX += fromFixed(move);
            } else {
                offsetX += fromFixed(move);
                int distance = FrameTimer.abs(move);
                // 180 degrees per jumpArcLength of travel, made positive and capped at 180 so the arc
                // ends instead of repeating.
                arcAngle = FrameTimer.abs(180 * offsetX / jumpArcLength >> 8);
                if (arcAngle > 180) {
                    arcAngle = 180;
                }
                deltaAngle = 180 * distance / toFixed(jumpArcLength);
                switch (moveMode) {
                    case 0:
                        // follow an arc, then keep the last slope
                        if (arcAngle < 180) {
                            // Negated so the path rises up the screen as the angle runs from 0 to
                            // 180.
                            int arcY = -(arcHeight * FrameTimer.sine(arcAngle) >> 8);
                            arcStepX = fromFixed(distance);
                            arcStepY = arcY - offsetY;
                            offsetY = arcY;
                            break;
                        }
                        // Past 180 degrees the arc is over and offsetY keeps the last arc step's
                        // arcStepY/arcStepX slope, scaled by this step's distance; a last arc step that moved
                        // less than one unit (arcStepX 0) leaves no slope.
                        if (arcStepX != 0) {
                            offsetY += fromFixed(distance) * arcStepY / arcStepX;
                        }
                        break;
                    case 2:
                        offsetY += slopeRate * fromFixed(distance);
                        break;
                    case 4:
                        {
                            int fallGravity = tileHeight + (tileHeight >> 1);
                            int travel = fallSpeed * dt;
                            // Fall distance is speed*dt plus fallGravity*dt*dt/2, then speed gains
                            // fallGravity*dt; with tileHeight 16, fallGravity is 24.
                            offsetY += fromFixed(travel + (fallGravity * dt * dt >> 1));
                            fallSpeed += fallGravity * dt;
                            break;
                        }
                    default:
                        break;
                }
            }
            animatePlayer(deltaAngle, dt);
            moveWithCollisions(!isLeft && !isRight);
            touchObjects();
            int posX = fromFixed(pointerX + offsetX);
            int posY = fromFixed(pointerY + offsetY);
            // Both edges are tested, so one call can run finishLevel twice.
            if (posX > maxX) {
                finishLevel(true);
            }
            if (posY > maxY) {
                finishLevel(false);
            }
            lastX = pointerX + offsetX;
            lastY = pointerY + offsetY;
            return;
        }
    }

    private void updateStun() {
        if (stunned) {
            stunTimer++;
            // Counts calls, not ms; with no stunParams the stun ends on the first call.
            if (stunParams == null || stunTimer >= stunParams[0]) {
                stunned = false;
                stunTimer = 0;
            }
        }
    }

    private final void animatePlayer(int deltaAngle, int dt) {
        if (moveMode == 0) {
            rollAngle += deltaAngle;
            // One frame per 30 degrees rolled, in the direction of state's sign; state 0 keeps the
            // frame, and a larger roll still moves only one frame.
            if (rollAngle > toFixed(30)) {
                rollAngle -= toFixed(30);
                if (playerSpeed > 0) {
                    playerFrame++;
                    if (playerFrame >= rollFrames) {
                        playerFrame = 0;
                    }
                    return;
                }
                if (playerSpeed < 0) {
                    playerFrame--;
                    if (playerFrame < 0) {
                        playerFrame = rollFrames - 1;
                    }
                }
            }
            return;
        }
        if (moveMode == 4) {
            // Frames runFrames + 3, then runFrames + 2, then 0, 150 ms each.
            if (playerFrame != runFrames + 2 && playerFrame != runFrames + 3) {
                // Run frames step every 100 ms and stop at runFrames; after 300 ms it moves to
                // runFrames + 1 and stays there.
                if (playerFrame < runFrames) {
                    playerFrameTime += dt;
                    if (playerFrameTime > 100) {
                        playerFrameTime -= 100;
                        playerFrame++;
                        if (playerFrame >= runFrames) {
                            playerFrame = runFrames;
                        }
                    }
                } else {
                    playerFrameTime += dt;
                    if (playerFrameTime > 300) {
                        playerFrameTime -= 300;
                        playerFrame = runFrames + 1;
                    }
                }
            } else {
                playerFrameTime += dt;
                if (playerFrameTime > 150) {
                    playerFrameTime -= 150;
                    if (playerFrame == runFrames + 3) {
                        playerFrame = runFrames + 2;
                    } else {
                        playerFrame = 0;
                    }
                }
            }
            // Flying never shows frames past the run cycle.
            if (flyMode && playerFrame >= runFrames) {
                playerFrame = 0;
            }
            return;
        }
        if (moveMode == 2) {
            playerFrameTime += dt;
            if (playerFrameTime > 100) {
                playerFrameTime -= 100;
                playerFrame++;
                if (playerFrame >= frameCount) {
                    playerFrame = 0;
                }
            }
        }
    }

    private final void animateBlocks(int dt) {
        if (dt == 0) {
            return;
        }
        for (int i = 0; i < blockCount; i++) {
            int[] block;
            int imageId = (block = blocks[i])[0];
            if (blockImages != null && blockImages[imageId] != null) {
                block[8] += dt;
                // Loops so a long dt catches up several 50 ms frames at once; the remainder stays
                // in block[8].
                while (block[8] >= 50) {
                    block[8] -= 50;
                    block[7]++;
                    // blockFrames holds the last frame index, so frames run 0..blockFrames and
                    // wrap by blockFrames + 1; with blockFrames 3, frame 3 steps to 4 and wraps to
                    // 0.
                    while (block[7] > blockFrames[imageId]) {
                        block[7] -= blockFrames[imageId] + 1;
                    }
                }
            }
        }
    }

    /**
     * state > 0 flashes for flashFrames frames, state < 0 fades out, state 0 holds a low level for
     * three calls and then goes dark.
     */
    private final void updateFlash() {
        int third;
        int flashFadeStep;
        // From flashBase 72: third 24, fade step 6, ramp level 4; each has a floor of 1.
        if ((flashFadeStep = (third = flashBase / 3) >> 2) < 1) {
            flashFadeStep = 1;
        }
        int rampLevel;
        if ((rampLevel = third / 6) < 1) {
            rampLevel = 1;
        }
        if (flashState > 0) {
            flashTick++;
            // The frame advances every second call; frame 0 shows half the level.
            if (flashTick >= 2) {
                flashTick = 0;
                flashFrame++;
            }
            if (flashFrame == 0) {
                flashLevel = third >> 1;
            } else {
                flashLevel = third;
            }
            if (flashFrame >= flashFrames) {
                flashFrame = 0;
                flashState = -1;
            }
            return;
        }
        if (flashState < 0) {
            flashLevel -= flashFadeStep;
            if (flashLevel <= 0) {
                flashState = 0;
                flashLevel = 0;
            }
            return;
        }
        // flashRamp is never reset here, so the low level shows only for the first three idle
        // calls.
        if (flashRamp < 3) {
            flashRamp++;
            flashLevel = rampLevel;
            return;
        }
        flashLevel = 0;
    }

    private final void scrollCutscene() {
        if (cutsceneImage == null) {
            return;
        }
        int height;
        int step = (height = cutsceneImage.getHeight()) << 1;
        cutsceneOffset -= step;
        // Java % keeps the sign, so the offset stays between -toFixed(height) and 0 when it starts
        // at or below 0.
        cutsceneOffset %= toFixed(height);
    }

    private final void updateOverlay() {
        // The overlay eases back to 0 only while there is no drag.
        if (dragX == 0 && dragY == 0) {
            if (overlayImage != null) {
                overlayOffset = approachValue(overlayOffset, 2, 0);
            }
            return;
        }
    }

    private final void updateFallingObjects(int dt) {
        for (int i = 0; i < hazardCount; i++) {
            int[] object;
            // State 3 falls; past maxY it becomes 4 and stops moving.
            if ((object = hazardTable[i])[5] == 3) {
                object[2] += fromFixed(tileHeight * dt);
                if (object[2] > maxY) {
                    object[5] = 4;
                }
            }
        }
    }

    /**
     * Returns true when there is no shake or shakeRepeats swings have passed; amplitude and
     * offsets are then zeroed.
     */
    private static boolean updateShake(int dt) {
        if (shakeAmplitude == 0) {
            shakeX = 0;
            shakeY = 0;
            return true;
        }
        int wrapped = 0;
        // Applied before the phase moves, so the offsets follow the previous phase.
        applyShake();
        int previousPhase = shakePhase;
        // The phase advances speed*dt/1024 degrees.
        shakePhase += shakeSpeed * dt >> 10;
        while (shakePhase >= 360) {
            shakePhase -= 360;
            wrapped = 1;
        }
        // Crossing 180 also counts, so the amplitude changes every half swing, not only on a full
        // turn.
        if (previousPhase <= 180 && shakePhase > 180) {
            wrapped = 1;
        }
        if (wrapped != 0) {
            if (shakeCount == 0) {
                // The first swing uses a sixteenth of the shorter side, at least 1: on 240x320
                // that is 15, then halved to 7, 3, 1.
                shakeAmplitude = (screenWidth < screenHeight ? screenWidth : screenHeight) >> 4;
                if (shakeAmplitude < 1) {
                    shakeAmplitude = 1;
                }
            } else {
                // Halving can reach 0, and the check at the top then ends the shake before
                // shakeRepeats is reached.
                shakeAmplitude >>= 1;
            }
            shakeCount++;
        }
        if (shakeCount >= shakeRepeats) {
            shakeAmplitude = 0;
            shakeX = 0;
            shakeY = 0;
        }
        if (shakeCount >= shakeRepeats) {
            return true;
        }
        return false;
    }

    private static void decrementCounters() {
        if (shakeCount < 1) {
            return;
        }
        // Counters fall once the shake has counted a swing and have no lower bound.
        for (int i = 0; i < counterCount; i++) {
            counters[i]--;
        }
    }

    /**
     * No action during a cutscene, while disabled, or while stunned.
     */
    private final void checkAction() {
        if (cutscene) {
            return;
        }
        if (!actionEnabled) {
            return;
        }
        if (stunned) {
            return;
        }
        performAction();
    }

    private final void updateCamera() {
        if (gameClear) {
            return;
        }
        cameraLagX = approachValue(cameraLagX, 3, 0);
        cameraLagY = approachValue(cameraLagY, 3, 0);
        cameraX = fromFixed(pointerX + offsetX) - cameraLead;
        // Moving left puts the player cameraLead from the right edge instead of the left.
        if (playerSpeed < 0) {
            cameraX = fromFixed(pointerX + offsetX) - (screenWidth - cameraLead);
        }
        // Height minus half its height keeps the player centred, rounding up on odd heights.
        cameraY = fromFixed(pointerY + offsetY) - (screenHeight - (screenHeight >> 1));
        int maxCameraX = mapColumnCount * tileWidth - screenWidth;
        int maxCameraY = mapRowCount * tileHeight - screenHeight;
        // Clamps apply to camera plus lag so the visible area stays on the map; on a map narrower
        // than the screen the upper clamp wins and the result is negative.
        if (cameraX + fromFixed(cameraLagX) < 0) {
            cameraX = -fromFixed(cameraLagX);
        }
        if (cameraX + fromFixed(cameraLagX) > maxCameraX) {
            cameraX = maxCameraX - fromFixed(cameraLagX);
        }
        if (cameraY + fromFixed(cameraLagY) < 0) {
            cameraY = -fromFixed(cameraLagY);
        }
        if (cameraY + fromFixed(cameraLagY) > maxCameraY) {
            cameraY = maxCameraY - fromFixed(cameraLagY);
        }
        // The background moves half the camera shift; this must read lastCameraX before the next
        // line overwrites it.
        scrollBackground(toFixed(lastCameraX - (cameraX + fromFixed(cameraLagX)) >> 1));
        lastCameraX = cameraX + fromFixed(cameraLagX);
    }

    private static void decaySoftKeyTimers(int dt) {
        for (int i = softKeyTimers.length - 1; i >= 0; i--) {
            if (softKeyTimers[i] > 0) {
                softKeyTimers[i] -= dt;
            }
            // Timers count down in ms and stop at 0.
            if (softKeyTimers[i] < 0) {
                softKeyTimers[i] = 0;
            }
        }
    }

    private final void findVisibleBlocks() {
        visibleBlockCount = 0;
        if (blocks == null) {
            return;
        }
        if (visibleBlocks == null) {
            // Sized to blockCount on the first call.
            visibleBlocks = new int[blockCount];
        }
        int cx1 = cameraX + fromFixed(cameraLagX);
        int cy1 = cameraY + fromFixed(cameraLagY);
        int cx2 = cameraX + fromFixed(cameraLagX) + screenWidth;
        int cy2 = cameraY + fromFixed(cameraLagY) + screenHeight;
        for (int i = 0; i < blockCount; i++) {
            int[] block;
            int bx = (block = blocks[i])[2];
            int by = block[4];
            // Edges are inclusive, so a block touching the screen edge counts as visible.
            if (bx <= cx2 && bx + block[5] >= cx1 && by <= cy2 && by + block[6] >= cy1) {
                visibleBlocks[visibleBlockCount++] = i;
            }
        }
    }

    private final void findVisibleObjects() {
        visibleObjectCount = 0;
        if (visibleObjects == null) {
            visibleObjects = new int[hazardCount];
        }
        int cx1 = cameraX + fromFixed(cameraLagX);
        int cy1 = cameraY + fromFixed(cameraLagY);
        int cx2 = cameraX + fromFixed(cameraLagX) + screenWidth;
        int cy2 = cameraY + fromFixed(cameraLagY) + screenHeight;
        for (int i = 0; i < hazardCount; i++) {
            int[] object;
            if ((object = hazardTable[i])[1] <= cx2 && object[1] + object[3] >= cx1 && object[2] <= cy2 && object[2] + object[4] >= cy1) {
                visibleObjects[visibleObjectCount++] = i;
            }
        }
    }

    private final void findVisibleSprites() {
        visibleSpriteCount = 0;
        if (visibleSprites == null) {
            visibleSprites = new int[objectCount];
        }
        int cx1 = cameraX + fromFixed(cameraLagX);
        int cy1 = cameraY + fromFixed(cameraLagY);
        int cx2 = cameraX + fromFixed(cameraLagX) + screenWidth;
        int cy2 = cameraY + fromFixed(cameraLagY) + screenHeight;
        for (int i = 0; i < objectCount; i++) {
            int[] sprite;
            int sx = (sprite = levelObjects[i])[2];
            int sy = sprite[4] + fromFixed(sprite[10]);
            // x is the horizontal centre, y the bottom edge
            if (sx - (sprite[5] >> 1) <= cx2 && sx + (sprite[5] >> 1) >= cx1 && sy - sprite[6] <= cy2 && sy >= cy1) {
                visibleSprites[visibleSpriteCount++] = i;
            }
        }
    }

    /**
     * Runs once per firstPlayTextPending request and clears it.
     */
    private final void showFirstPlayText() {
        if (!firstPlayTextPending) {
            return;
        }
        playEffect(5);
        firstPlayTextShown = true;
        computeScroll();
        milliTime = 0L;
        screenState = 10;
        // The box is as wide as the shorter side and centred.
        int maxW = screenWidth < screenHeight ? screenWidth : screenHeight;
        int left = screenWidth - maxW >> 1;
        int boxHeight = textBoxHeight;
        int top = screenHeight - boxHeight >> 1;
        String strPause = textTable[16][0];
        for (int i = 1; i < textTable[16].length; i++) {
            // Text rows are joined with CRLF.
            strPause = new StringBuffer().append(strPause).append("\r\n").append(textTable[16][i]).toString();
        }
        setupTextArea(strPause, left, top, maxW, boxHeight, true, true, true, 128, false);
        runScrollLoop();
        clearStrings();
        pauseBackdrop = null;
        screenState = 2;
        ignoreLoad = true;
        firstPlayTextPending = false;
    }


    public static int fadeLevel;
    public static byte menuFont;
    public static byte defaultFont;
    public static boolean mirrorGame;
    public static boolean isFirstRun = true;
    public static int[] sizeTable;
    public static int cellW;
    public static int cellAreaW;
    public static int scrollDirection;
    public static boolean isTouchMode;
    private boolean hasImage;
    public static boolean dimMenuBackground;
    public static boolean changed;
    private int titleWave;
    private int snapTolerance;
    public static long freeMemory;
    public static long elapsedNanos;
    public static int[] coinTable;
    public static int soundEffectCount;
    public static int coinCount;
    public static int screenMode;
    public static int loadingSteps;
    public static long lastLoadingFrame;
    public static int barBoxX;
    public static int hudMode;
    public static String[] popupLines;
    public static int scoreValue;
    public Image splashImage;
    public short barSegments = -1;
    public static boolean isDragging;
    private Image hintTimer2;
    public static boolean pointerHeld;
    public static boolean pressedThisFrame;
    public static boolean isTapping;
    public Image offscreenBuffer;
    public int bufferMode;
    public static int latestTouchX;
    private int effectCount;
    public static int clockB;
    public boolean isDestroyed;
    private int hintTimer;
    private int healthValue;
    private int healthBarValue;
    private int healthMax;
    private static long frameWork;
    private static long frameRest;
    public static long totalMemory;
    public static int scrollX;
    public static int scrollY;
    private int[] effectHs;
    private int menuViewHeight;

    private final void updateProgressBar()
    {
        // The score is capped at starTotal, so the bar value never exceeds healthMax.
        // starTotal must be nonzero. For example, healthMax 100, starsTaken 30 and starTotal
        // 60 give 50 before toFixed.
        int score = starsTaken > starTotal? starTotal: starsTaken;
        healthBarValue = toFixed(healthMax * score / starTotal);
        // healthValue eases toward the bar target on each call instead of jumping to it.
        healthValue = approachValue(healthValue, 2, healthBarValue);
    }

    private final long advanceGameClock()
    {
        if(gameOver)
            return 0L;

        long delta = 0L;

        // The first call only seeds clockStart and returns 0, so no frame gets a delta measured
        // from zero. While gameOver is set clockStart is not advanced, so the first call after it
        // clears counts the whole gap.
        if(clockStart == 0L)
            clockStart = System.currentTimeMillis();
        else
        {
            long now = System.currentTimeMillis();
            delta = now - clockStart;
            // Equivalent to clockStart = now.
            clockStart += delta;
        }

        elapsedNanos -= delta;

        // hintTimer and jumpCooldown are decremented only while positive and may end below zero.
        // Only elapsedNanos is clamped at 0, and it is reduced by a millisecond delta.
        if(hintTimer > 0)
            hintTimer = (int)(hintTimer - delta);

        if(elapsedNanos < 0L)
            elapsedNanos = 0L;

        if(jumpCooldown > 0)
            jumpCooldown = (int)(jumpCooldown - delta);

        return delta;
    }

    private final void updateAnimations(int elapsed)
    {
        if(elapsed == 0)
            return;

        for(int i = 0; i < objectCount; ++i)
        {
            int[] obj = levelObjects[i];
            int type = obj[0];

            if(bannerImages2 != null && bannerImages2[type] != null)
            {
                obj[8] += elapsed;

                // obj[8] accumulates milliseconds. Each full 50 ms advances frame obj[7] by one,
                // and the loop catches up several frames after a long delta.
                while(obj[8] >= 50)
                {
                    obj[8] -= 50;
                    ++obj[7];

                    // Frames run from 0 to effectHs[type] inclusive. For example, with effectHs 3,
                    // frame 4 wraps to 0.
                    while(obj[7] > effectHs[type])
                        obj[7] -= effectHs[type] + 1;
                }
            }

            if(type == 106)
            {
                // The speed factor is difficulty >> 2, so a difficulty below 4 leaves type 106
                // objects still. Difficulty 8 moves obj[10] by 2 * obj[9] per millisecond.
                obj[10] += obj[9] * (difficulty >> 2) * elapsed;

                int part = findCollision(i);

                // On a hit, the object is placed against the enemy edge it was moving toward and
                // obj[9] changes sign, so it bounces.
                if(part >= 0)
                {
                    int[] enemy = hazardTable[part];

                    if(obj[9] > 0)
                        obj[10] = toFixed(enemy[2] - obj[4]);
                    else
                        obj[10] = toFixed(enemy[2] + enemy[4] - obj[4] + obj[6]);

                    obj[9] = -obj[9];
                }
            }
        }
    }

    private final void setupMenu(byte[][] actionTable, String[] labelTexts, int listX, int listY, int listWidth, int menuViewHeight, int menuItemHeight, int menuItemGap, boolean inOptions)
    {
        resetFrameFlags();
        lastKey = 0;
        this.actionTable = actionTable;
        this.labelTexts = labelTexts;
        this.listX = listX;
        this.listY = listY;
        cameraY = listY;
        this.listWidth = listWidth;
        halfHeight = listWidth >> 1;
        this.menuViewHeight = menuViewHeight;
        this.menuItemHeight = menuItemHeight;
        this.menuItemGap = menuItemGap;
        menuRow = 0;
        // The list opens on row 0 at the position stored in its column 3.
        currentStep = this.actionTable[menuRow][3];
        this.inOptions = inOptions;
        computeMenuLayout();
    }

    private final void clearMenu()
    {
        menuViewHeight = 0;
        listWidth = 0;
        actionTable = null;
        labelTexts = null;
        hintTimer2 = null;
    }

    private final void paintMenuScreen(Graphics g)
    {
        // clearMenu nulls actionTable, which stops this method from drawing.
        if(actionTable == null)
            return;

        g.setClip(0, 0, screenWidth, screenHeight);

        if(inOptions)
        {
            if(dimMenuBackground)
                fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 6385100, 128);

            g.setClip(0, 0, screenWidth, screenHeight);
        } else
        {
            drawFullBackground(g);

            if(titleImage != null)
            {
                int height = titleImage.getHeight();
                // The title is centred at half of softKeyImageHeight or half its own height above
                // the bottom edge, whichever is larger. Anchor 3 is HCENTER|VCENTER.
                int titleY = softKeyImageHeight > height? screenHeight - (softKeyImageHeight >> 1): screenHeight - (height >> 1);
                g.drawImage(titleImage, screenWidth >> 1, titleY + fromFixed(titleWave), 3);
            }

            if(hasImage)
                drawLogo(g, screenWidth >> 1, logoY, 17);
        }

        if(isMenuMode())
            drawButtons(g, currentStep, actionTable[menuRow][2]);
        else
            drawList(g, actionTable[menuRow]);

        if(inOptions)
            drawSoftKeys(g, 0, 3);
        else
            drawSoftKeys(g, 0, menuRow == 0? 1: 3);
    }

    private final byte runMenuLoop()
    {
        while(true)
        {
            FrameTimer.startFrame();
            ++frameCounter;
            titleSlideOffset = approachValue(titleSlideOffset, 2, 0);
            updateBlink();
            scrollHudBand();
            updateOverlay();
            handleTouch(latestTouchX, latestTouchY);

            // lastKey holds the pending key code. The positive codes are the MIDP Canvas keypad
            // codes: 35 is pound, 42 is star, and 50, 52, 53, 54 and 56 are the digits 2, 4, 5, 6
            // and 8. Each is paired with a negative code that gets the same handling.
            switch(lastKey)
            {
            case -7:
            case 35:
                highlightSoftKey(lastKey);
                lastKey = 0;

                // In an options list, back returns to row 0 only from rows 6, 8, 13 and 21. From
                // any other row the loop ends and returns -1.
                if(inOptions)
                {
                    switch(menuRow)
                    {
                    case 6:
                    case 8:
                    case 13:
                    case 21:
                        menuRow = 0;
                        break;

                    default:
                        return -1;
                    }
                } else
                {
                    switch(menuRow)
                    {
                    // From the root row, back opens row 3. Rows not listed here keep menuRow
                    // unchanged.
                    case 0:
                        menuRow = 3;
                        break;

                    case 1:
                    case 3:
                    case 17:
                    case 19:
                    case 30:
                    case 45:
                        menuRow = 0;
                        break;

                    case 23:
                        menuRow = 1;
                        break;
                    }
                }

                currentStep = actionTable[menuRow][3];
                layoutText();
                computeMenuLayout();
                break;

            case -6:
            case -5:
            case 42:
            case 53:
                highlightSoftKey(lastKey);

                // In menu mode, while rowSlideOffset is nonzero, lastKey is left set so the
                // select is taken on a later frame.
                if(isMenuMode() && rowSlideOffset != 0)
                    break;

                lastKey = 0;
                actionTable[menuRow][3] = currentStep;
                // Column 3 of a row holds its remembered cursor position and columns from 4 on
                // hold one target per item. A target at or beyond actionTable.length is not a row
                // but an action code handed back to the caller.
                byte targetMenu = actionTable[menuRow][currentStep + 4];

                if(targetMenu >= actionTable.length)
                    return targetMenu;

                switch(actionTable[targetMenu][0])
                {
                case 2:
                    if(actionTable[targetMenu][3] == 0)
                        break;

                    adjustMenuItem(true);
                    break;

                case 1:
                    if(actionTable[targetMenu][2] != 0)
                        return targetMenu;

                    break;

                case 3:
                    if(actionTable[targetMenu][3] == 0)
                        break;

                    if(actionTable[targetMenu][2] == 45)
                    {
                        updateSelection();

                        if(isSplitView())
                        {
                            runSkinSelect();
                            break;
                        }
                    }

                    // Targets 46 to 51 are entered only when trySelectSkin() returns true.
                    // skinCursor keeps the chosen item either way.
                    if(targetMenu > 45 && targetMenu <= 51)
                    {
                        skinCursor = currentStep;

                        if(!trySelectSkin())
                            break;
                    }

                    // Leaving a non-root row resets its stored position, so it reopens at item 0.
                    // The root row keeps its position.
                    if(menuRow > 0)
                        actionTable[menuRow][3] = 0;

                    menuRow = actionTable[targetMenu][2];

                    // A stored position below zero on a non-root row is reset to 0 here.
                    if(menuRow == 0 || actionTable[menuRow][3] > 0)
                        currentStep = actionTable[menuRow][3];
                    else
                    {
                        actionTable[menuRow][3] = 0;
                        currentStep = 0;
                    }

                    layoutText();
                    computeMenuLayout();
                    break;
                }

                break;

            case -4:
            case 54:
                if(isActionMode())
                    break;

                if(!isMenuMode() && adjustMenuItem(true))
                {
                    lastKey = 0;
                    break;
                }
                // otherwise handled as a move down

            case -2:
            case 56:
                if(isActionMode())
                    break;

                // Left and right fall through into here with lastKey still -4/54 or -3/52, so
                // this test fails for them. In menu mode, up and down change the value while left
                // and right move the cursor.
                if(isMenuMode() && (lastKey == -2 || lastKey == 56))
                {
                    adjustMenuItem(false);
                    lastKey = 0;
                    break;
                }

                if(!checkRepeat())
                    break;

                scrollDirection = 2;

                // focusIndex records where a move started only while rowSlideOffset is zero, so
                // presses made before it returns to zero keep the first start.
                if(rowSlideOffset == 0)
                    focusIndex = currentStep;

                ++currentStep;

                // Past the last item, a plain list wraps to item 0 and scrolls its window to the
                // top, while a menu list stays on the last item.
                if(currentStep >= actionTable[menuRow][2])
                {
                    if(isMenuMode())
                    {
                        --currentStep;

                        if(rowSlideOffset == 0)
                            focusIndex = -1;
                    } else
                    {
                        currentStep -= actionTable[menuRow][2];
                        firstVisibleIndex = currentStep;
                    }
                } else
                {
                    // rowSlideOffset grows by one step per move down and shrinks by one per move up.
                    // Select in menu mode waits while it is nonzero.
                    rowSlideOffset += toFixed(cellStep);

                    if(currentStep - firstVisibleIndex >= menuVisibleCount)
                        ++firstVisibleIndex;
                }

                if(transitioning)
                    playEffect(4);
                break;

            case -3:
            case 52:
                if(isActionMode())
                    break;

                if(!isMenuMode() && adjustMenuItem(false))
                {
                    lastKey = 0;
                    break;
                }
                // otherwise handled as a move up

            case -1:
            case 50:
                if(isActionMode())
                    break;

                if(isMenuMode() && (lastKey == -1 || lastKey == 50))
                {
                    adjustMenuItem(true);
                    lastKey = 0;
                    break;
                }

                if(!checkRepeat())
                    break;

                scrollDirection = -2;

                if(rowSlideOffset == 0)
                    focusIndex = currentStep;

                --currentStep;

                if(currentStep < 0)
                {
                    if(isMenuMode())
                    {
                        ++currentStep;

                        if(rowSlideOffset == 0)
                            focusIndex = -1;
                    } else
                    {
                        currentStep += actionTable[menuRow][2];
                        // Wrapping up lands on the last item with the window ending on it. For
                        // example, 10 items and 4 visible rows give currentStep 9 and
                        // firstVisibleIndex 6. When there are fewer items than visible rows, the
                        // index is clamped to 0.
                        firstVisibleIndex = (byte)(currentStep - menuVisibleCount + 1);

                        if(firstVisibleIndex < 0)
                            firstVisibleIndex = 0;
                    }
                } else
                {
                    rowSlideOffset -= toFixed(cellStep);

                    if(currentStep < firstVisibleIndex)
                        --firstVisibleIndex;
                }

                if(transitioning)
                    playEffect(4);
                break;

            default:
                break;
            }

            actionDone = true;

            if(cancelPending)
            {
                lastKey = 0;
                cancelPending = false;
            }

            if(isEnding)
                lastKey = 0;

            renderFrame();
            FrameTimer.waitFrame(43L);
        }
    }

    private void initGame()
    {
        releaseResources();
        buttonImages = null;
        cursorImages = null;
        loadedSoftKeyImages = null;
        resetLevelData();
        resetScores();
        lineOffset = 0;
        focusIndex = -1;
        isLoadingLevel = true;
        loadingMode = 1;
        // screenState 5 shows the loading bar while the loads run. State 1 is set only after the
        // last one.
        screenState = 5;
        // There are eleven advanceLoading(1) calls below, the same count as the first argument
        // here.
        startLoadingBar(11, 0, screenHeight - 2, screenWidth, 2, textTable[0][6]);
        advanceLoading(1);
        loadResultImages(false);
        advanceLoading(1);
        loadBackground(true);
        advanceLoading(1);
        loadSkins();
        advanceLoading(1);
        loadMainImages();
        measureButtons();
        advanceLoading(1);
        loadFonts(true, true);
        advanceLoading(1);
        loadPopupImages();
        advanceLoading(1);
        loadSoftKeys();
        clockB = toFixed(softKeyImageHeight);
        loadTitleImage(true);
        advanceLoading(1);
        loadStatusBar();
        advanceLoading(1);
        loadTileImage(1);
        preloadFrames(1, false);
        advanceLoading(1);
        playRandomMusic();
        advanceLoading(1);
        screenState = 1;
        loadingMode = -1;
        clearTitle();
        isLoadingLevel = false;
    }

    private static void playRandomMusic()
    {
        if(isDemo || hideCount != 0)
            return;

        // nextInt() % 4 keeps the sign of nextInt(), so the remainder is in -3..3. Math.abs folds
        // it to a track index 0..3 and cannot overflow on a value that small.
        playMusicTrack(Math.abs(random.nextInt() % 4));
    }

    private static Image cloneImage(Image image)
    {
        if(image == null)
            return null;

        // Filling with black first gives transparent source pixels a black background in the copy.
        // Anchor 20 is TOP|LEFT.
        Image copy = Image.createImage(image.getWidth(), image.getHeight());
        Graphics g = copy.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, 20);
        return copy;
    }

    private void handleKeyScroll(int code)
    {
        if (busy2)
        {
            // Only a key arriving while scrollLocked is false has any effect, and this method
            // never clears the flag.
            if (!scrollLocked)
            {
                scrollLocked = true;

                switch (code)
                {
                    // Codes 100, 97, 119 and 115 are the characters d, a, w and s. Each moves one
                    // view, with scrollX kept within getWidth() - screenWidth..0 and scrollY kept
                    // within getHeight() - screenHeight..0.
                    case 100:
                        scrollX -= getWidth();

                        if (scrollX < getWidth() - screenWidth)
                            scrollX = getWidth() - screenWidth;
                        break;

                    case 97:
                        scrollX += getWidth();

                        if (scrollX > 0)
                            scrollX = 0;
                        break;

                    case 119:
                        scrollY += getHeight();

                        if (scrollY > 0)
                            scrollY = 0;
                        break;

                    case 115:
                        scrollY -= getHeight();

                        if (scrollY < getHeight() - screenHeight)
                            scrollY = getHeight() - screenHeight;
                        break;
                }
            }
        }
    }

    public static String levelLabel(int i) {
        // i is zero-based, and the label shows i + 1.
        return textTable[0][4] + " " + (i + 1);
    }

    public final void paint(Graphics g)
    {
        if(isDestroyed) {
            return;
        }

        try {
            if(busy2) {
                // The translation is applied to g, so with an offscreen buffer it shifts the
                // copied buffer, not what is drawn into it.
                g.translate(scrollX, scrollY);
            }

            // A bufferMode below zero means undecided. The first paint picks 1 (a private
            // offscreen image) only when hasFlyDevice() is true and the platform does not double
            // buffer.
            if(bufferMode < 0)
            {
                bufferMode = 0;

                if(hasFlyDevice() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }

            if(bufferMode > 0)
            {
                if(offscreenBuffer == null) {
                    offscreenBuffer = Image.createImage(screenWidth, screenHeight);
                }

                if(bufferGraphics == null) {
                    bufferGraphics = offscreenBuffer.getGraphics();
                }

                paintFrame(bufferGraphics);
                g.drawImage(offscreenBuffer, 0, 0, 20);
            }
            else
            {
                paintFrame(g);
            }
        }
        catch(Exception ex)
        {
        }
    }

    private void paintFrame(Graphics g)
    {
        if(isDestroyed) {
            return;
        }

        if(drawOrientationNotice(g, 0xffffff, fonts[0])) {
            return;
        }

        paintState(g);
        resetFrameFlags();
    }

    private void paintState(Graphics g)
    {
        try
        {
            if(DeviceInfo.draw(g)) {
                return;
            }

            if(GameState.draw(g)) {
                return;
            }

            // changed yields one plain white frame and is then cleared.
            if(changed)
            {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                changed = false;
                return;
            }

            switch(screenState)
            {
            case 2:
                drawGameScene(g);
                break;
            case 1:
            	if(transitioning) {
                    drawGameScene(g);
                }

                paintMenuScreen(g);
            	break;
            case 3:
            	// A fadeLevel of 255 or more skips drawing entirely. Values from 1 to 254 darken
            	// the drawn frame with BaseCanvas.fillAlphaRect.
            	if(fadeLevel >= 255) {
            		break;
            	}

                drawMenu(g, needsRedraw);

                if(fadeLevel > 0 && fadeLevel < 255) {
                    BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeLevel);
                }
            	break;
            case 4:
            	if(fadeLevel >= 255) {
            		break;
            	}

                drawTitleBackground(g, 0, 0, screenWidth, screenHeight, 0x8DCF);

                if(fadeLevel > 0 && fadeLevel < 255) {
                    BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, fadeLevel);
                }
            	break;
            case 5:
                g.setClip(0, 0, screenWidth, screenHeight);
                paintLoadingBar(g);
                break;
            case 6:
                paintLevelSelect(g);
                break;
            case 8:
                drawTitleBackground(g, 0, 0, screenWidth, screenHeight, 0x8DCF);
                drawMessageBox(g);

                // In state 8, a tap anywhere becomes the select key 53 and sets tapVibrationPending.
                if(isTapInside(0, 0, screenWidth, screenHeight))
                {
                    lastKey = 53;
                    tapVibrationPending = true;
                }
                break;
            case 14:
                paintMessage(g);
                break;
            case 12:
                if(textTable != null) {
                    drawBanner(g, textTable[0][8]);
                }
                break;
            case 13:
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // The gradient is drawn only for 1 to screenWidth - 1 segments, which also keeps
                // 640 / barSegments from dividing by zero.
                if(barSegments > 0 && barSegments < screenWidth)
                {
                    if(splashImage != null) {
                        g.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1), screenHeight - (screenHeight >> 3) - (splashImage.getHeight() >> 1), 20);
                    }

                    g.setColor(185, 185, 185);
                    g.fillRect(((screenWidth >> 1) - (barSegments >> 1)) - (barSegments >> 2), screenHeight - (screenHeight >> 4), barSegments + (barSegments >> 1), screenHeight > 320? 2: 1);
                    // Each column darkens by 640 / barSegments from 740, and the shift right by 2
                    // keeps the channels between 25 and 184. For example, barSegments 64 gives a
                    // step of 10, a first column of 182 and a last column of 25.
                    int stepA = 640 / barSegments;
                    int stepB = 640 / barSegments;
                    int stepC = 640 / barSegments;
                    int shadeR = 740;
                    int shadeG = 740;
                    int shadeB = 740;

                    for(short bar = 0; bar < barSegments; ++bar)
                    {
                        shadeR -= stepA;
                        shadeG -= stepB;
                        shadeB -= stepC;

                        g.setColor(shadeR >> 2, shadeG >> 2, shadeB >> 2);
                        // Columns run outward from both ends of the centre span, one pixel per
                        // segment. They are 2 px tall on screens taller than 320.
                        g.fillRect(((screenWidth >> 1) - (barSegments >> 1)) - bar - 1, screenHeight - (screenHeight >> 4), 1, screenHeight > 320? 2: 1);
                        g.fillRect((screenWidth >> 1) + (barSegments >> 1) + bar, screenHeight - (screenHeight >> 4), 1, screenHeight > 320? 2: 1);
                    }
                }

                if(fadeLevel >= 255) {
                    break;
                }

                if(vignetteImage != null) {
                    g.drawImage(vignetteImage, centerX, canvasHalfH, 3);
                }

                if(fadeLevel > 0 && fadeLevel < 255) {
                    BaseCanvas.fillAlphaRect(g, centerX - (vignetteWidth >> 1), canvasHalfH - (vignetteHeight >> 1), vignetteWidth, vignetteHeight, 0, fadeLevel);
                }
                break;
            case 16:
                drawScores(g);
                break;
            case 10:
                if(firstPlayTextPending) {
                    drawGameScene(g);
                }

                drawText(g);
                break;
            case 11:
                drawFullBackground(g);

                int fontIndex = resolveFontIndex(menuFont);
                int lineHeight = fonts[fontIndex].getHeight();
                int lineGap = fonts[fontIndex].lineGap;
                int lineCount = labels.length;
                int padding = lineHeight << 1;
                // Block height is lineCount rows plus the gaps between them. For example, 3 lines
                // of height 10 with gap 2 give 34. With padding of two line heights on each side,
                // the box is 74 tall before the minimum is applied.
                int blockHeight = -lineGap;

                for(int k = 0; k < lineCount; ++k) {
                    blockHeight += lineHeight + lineGap;
                }

                int boxWidth  = wrapWidth + (padding << 1);
                int boxHeight = blockHeight + (padding << 1);
                int minHeight = 0;

                if(backdropImage != null) {
                    minHeight = backdropH;
                }

                // The box is at least screenHeight / 8 tall, or the backdrop height when that is
                // larger.
                if(minHeight < (screenHeight >> 3)) {
                    minHeight = screenHeight >> 3;
                }

                if(boxHeight < minHeight) {
                    boxHeight = minHeight;
                }

                drawPanel(g, (screenWidth - boxWidth) >> 1, (screenHeight - boxHeight) >> 1, boxWidth, boxHeight);
            	// Text is drawn with VCENTER, so the first line's centre sits half a line below
            	// the top padding.
            	int textY = canvasHalfH - (boxHeight >> 1) + padding + (lineHeight >> 1);

				for(int index = 0; index < lineCount; ++index)
				{
                    fonts[fontIndex].drawString(g, labels[index], centerX, textY, Graphics.HCENTER | Graphics.VCENTER);
					textY += lineHeight + lineGap;
				}
				break;
            }

            if (debugLog) {
                g.setColor(0);
                int labelWidth = (centerX - (screenWidth >> 3));
                g.setClip(0, 0, labelWidth, 100);
                g.fillRect(0, 0, labelWidth, 100);
                g.setColor(0xff0000);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("P: " + GameScreen.frameRest, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawString("M: " + GameScreen.frameWork, 0, 20, Graphics.LEFT | Graphics.TOP);

                // While debugLog is set, every painted frame forces a gc before reading free
                // memory. Total memory is read once, on the first such frame, with isMenuReady as
                // the latch.
                Runtime.getRuntime().gc();
                freeMemory = Runtime.getRuntime().freeMemory();

                if(!isMenuReady) {
                    totalMemory = Runtime.getRuntime().totalMemory();
                    isMenuReady = true;
                }
                
                long usedMemory = totalMemory - freeMemory;

                System.out.println("Use: " + usedMemory + " = Total: " +  totalMemory);
                g.drawString("U=" + usedMemory+";T=" + totalMemory, 0, 40, 20);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        resetFrameFlags();
    }

    public static final void resetFrameFlags()
    {
        // A set isEnding clears pointerHeld before isEnding itself is reset. isDirty is cleared
        // only while isTapping is set.
        if(isEnding)
            pointerHeld = false;

        pressedThisFrame = false;
        isEnding = false;
        isDragging = true;

        if(isTapping) {
            isDirty = false;
        }
    }

    private final void paintLoadingBar(Graphics g)
    {
        // There are three displays: a message once loadingSteps is 0, a fill bar while a level
        // loads, and otherwise a counter paced to at most one frame per 150 ms.
        if(loadingSteps == 0 && message != null)
        {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fonts[defaultFont].drawString(g, message, screenWidth >> 1, (screenHeight - fonts[defaultFont].getHeight()) - fonts[defaultFont].getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if(isLoadingLevel)
        {
            g.setClip(barBoxX, barBoxY, barBoxWidth, barBoxHeight);
            g.setColor(0x299E00);
            g.fillRect(barBoxX, barBoxY, barBoxWidth, barBoxHeight);
            g.setColor(0xFFF700);
            g.fillRect(barBoxX, barBoxY, barFillWidth, barBoxHeight);
        } else
        {
            drawLoadingScreen(g, centerX, barBoxY, barTotalWidth, 0, false);

            try {
                Thread.sleep(7L);
            }
            catch(Exception ex)
            {
            }

            long now = System.currentTimeMillis();

            // keep at least 150 ms between loading frames
            if(now - lastLoadingFrame <= 150L)
                try {
                    // Sleeps out the rest of the 150 ms; for example, 40 ms since the last frame
                    // gives 110 ms. lastLoadingFrame takes the time read before this sleep.
                    Thread.sleep(150L - (now - lastLoadingFrame));
                }
                catch(Exception ex)
                {
                }

            lastLoadingFrame = now;
        }
    }

    public final int approachValue(int current, int rate, int target)
    {
        if(current != target)
        {
            int step = current - target;
            current -= shiftSigned(step, rate);

            // The result snaps to target once it is strictly within snapTolerance of it. With
            // snapTolerance 0 the condition always holds, and the eased value is returned
            // unchanged.
            if(current <= target - snapTolerance || current >= target + snapTolerance)
                return current;

            current = target;
        }

        return current;
    }

    private void sendSoundCommand(int command, boolean useSoundEffectCount)
    {
        if(!isDemo && hideCount == 0 && soundActive)
        {
            // The connection is opened the first time a sound is sent, after refreshAsMenu().
            if(SoundPlayer.owner == null)
            {
                refreshAsMenu();
                SoundPlayer.open(NET_Lizard.instance);
            }

            // With useSoundEffectCount set, the command argument is ignored and soundEffectCount is sent.
            if(useSoundEffectCount) command = soundEffectCount;
            SoundPlayer.playSound(command);
        }
    }

    private static void playMusicTrack(int track)
    {
        if(!isDemo && hideCount == 0)
        {
            // Music plays only outside demo mode, with hideCount 0 and soundActive set. Players
            // are loaded after opening if none exist.
            if(!soundActive) return;
            if(SoundPlayer.owner == null)
            {
                SoundPlayer.open(NET_Lizard.instance);
                if(SoundPlayer.musicPlayers == null) SoundPlayer.loadMusicPlayers();
            }

            SoundPlayer.playMusic(track);
        }
    }

    public final void pointerDragged( int x, int y )
    {
        dragHandler( x, y );
    }


    public static boolean debugLog;
    public static boolean extraMode;
    public static byte menuFontIndex;
    public static byte stateFontIndex;
    public static byte dialogFontIndex;
    public static boolean hasMusicTracks;
    public static boolean soundSupported = true;
    public static boolean musicSupported = true;
    public static boolean hasExtraMenu;
    public static int[] tableAlpha;
    public static int[] tableBeta;
    public static final int[] optionsText;
    public static int[] tableGamma;
    public static int[] tableDelta;
    public static int[] tableEpsilon;
    public static int[] tableZeta;
    public static int[] tableEta;
    public static int[] tableTheta;
    public static int[] tableIota;
    public static int stepCount;
    public static int gridX;
    public static int gridY;
    public static int gridSize;
    public static int margin;
    public static int[][] levelData;
    public static int[] bestTimes;
    public static boolean showingDialog;
    public static boolean isDying;
    public static boolean compactMode;
    public static boolean isDead;
    public static boolean autoPlay;
    private boolean isFlying;
    public static boolean singleButton;
    public static boolean altControls;
    public static boolean fadeEnabled;
    private boolean hasSkins;
    public static boolean optionsChanged;
    public static boolean isActive;
    public static int activeCount;
    private int pictureOffset;
    private int[][] checkpoints;
    public static boolean inPauseMenu;
    public static int padding;
    private int scrollOffset;
    private static boolean isPlaying;
    public static boolean isSuspended;
    private int speedFactor;
    private int rotationAngle;
    public static int checkpointIndex;
    private int attemptCount;
    private int currentSpeed;
    private int speedDelta;
    private int rotation;
    private int rotationSpeed;
    private int[][] triggerPoints;
    private int[] triggerStates;
    public static int boxLeft;
    public static int boxTop;
    public static int popupX;
    public static int popupColor;
    public static int boxRight;
    public static int boxBottom;
    public static int boxStyle;
    public static int boxFlags;
    public static String popupText;
    public static long popupTime;
    public static int popupHeight;
    public static int popupY;
    public static int popupWidth;
    private boolean[] collectedCoins;
    public static int selectedIndex;
    public static int[] selectedItems;
    public static boolean isRotated;
    public static int inputMode;
    private int[][] trailPoints;
    public static boolean inMainMenu;
    public static int menuTextWidth;
    private int pictureY;
    private int[][] effectPoints;
    private int[] effectTimers;
    public static boolean touchScroll;
    public String[] lines;
    private int viewShiftX;
    private int viewShiftY;
    private int viewTargetX;
    private int viewTargetY;
    private static int continueKey;
    private static int optionsKey;
    private static long minFrameTime;
    public int softKeyBarHeight;
    private int inputState;
    public static int menuMusicCounter;
    public boolean paintReady;
    private int movedBy;
    private int currentMode;
    private int defaultMode;
    public boolean dialogOpen;
    private int levelTicks;
    private int levelTimer;
    private static long updateDuration;
    private static long paintDuration;
    private static long deathTime;
    private static long paintStart;
    private static long paintEnd;
    private static long frameStart;
    private int[][] pickupPoints;
    private int[] pickupStates;
    private int menuListHeight;
    private byte lastMenuRow;
    private int itemIndex;

    /**
     * Press, release and this variant each call handlePointerEvent with exactly one of the last
     * three flags set.
     */
    private static void dragHandler(final int x, final int y) {
        handlePointerEvent(x, y, false, false, true);
    }

    /**
     * MIDP calls this on its event thread, not on the thread running run().
     */
    public final void pointerPressed(final int x, final int y) {
        pressHandler(x, y);
    }

    private static void pressHandler(final int x, final int y) {
        handlePointerEvent(x, y, true, false, false);
    }

    public final void pointerReleased(final int x, final int y) {
        releaseHandler(x, y);
    }

    private static void releaseHandler(final int x, final int y) {
        handlePointerEvent(x, y, false, true, false);
    }

    /**
     * Returns per-attempt state to its level-start values; resetCounters and resetPlayer run
     * first.
     */
    private void resetGame() {
        levelTimer = 0;
        levelTicks = 0;
        checkpointIndex = 0;
        attemptCount = 0;
        resetCounters();
        resetPlayer();
        bonusCount = 0;
        cleared = false;
        viewShiftY = 0;
        viewShiftX = 0;
        viewTargetY = 0;
        viewTargetX = 0;
        trailPoints = null;
        speedFactor = 1;
        rotationAngle = 90;
        currentSpeed = baseSpeed;
        speedDelta = 0;
        currentMode = defaultMode;
        isFlying = false;
        rotation = 0;
        rotationSpeed = 0;
        firstFrame = true;
        effectPoints = null;
        effectTimers = null;
        pickupPoints = null;
        pickupStates = null;
        effectCount = 0;
        triggerPoints = null;
        triggerStates = null;
        checkpointIndex = 0;
        levelStartTime = 0L;
        deathTime = 0L;
        isDying = false;
        isDead = false;
    }

    // highlights the pressed soft key for 210 ms as visual feedback
    private void highlightSoftKey(final int keyCode) {
        int keyIndex = 0;
        // 35, 42, 52, 53 and 54 are the MIDP key codes for '#', '*', '4', '5' and '6'. A code in
        // neither list keeps index 0.
        if ((keyCode == -7) || (keyCode == -4) || (keyCode == 35) || (keyCode == 54)) {
            keyIndex = 1;
        } else if ((keyCode == -6) || (keyCode == -5) || (keyCode == -3) || (keyCode == 42) || (keyCode == 52) || (keyCode == 53)) {
            switch (screenState) {
                case 10:
                    if (compactMode) {
                        keyIndex = 0;
                    } else {
                        keyIndex = 1;
                    }
                    break;
                default:
                    keyIndex = 0;
                    break;
            }
        }
        // A single-button dialog always highlights index 0, overriding the mapping above.
        switch (screenState) {
            case 10:
                if (singleButton) {
                    keyIndex = 0;
                }
                break;
        }
        softKeyTimers[keyIndex] = 210;
        // Blocks the caller for 210 ms, redrawing about every 7 ms and decaying cooldowns by the
        // real elapsed time, then clears the highlight. During play (state 2), the index-0 key
        // does not block unless the player is dead; its timer stays set and the method returns at
        // once.
        if ((screenState != 2) || (keyIndex != 0) || isDead) {
            final long startTime;
            long lastTime = (startTime = System.currentTimeMillis());
            long now;
            while (((now = System.currentTimeMillis()) - startTime) < 210L) {
                decaySoftKeyTimers((int) (now - lastTime));
                lastTime = now;
                renderFrame();
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {
                }
            }
            softKeyTimers[keyIndex] = 0;
        }
    }

    // turns a pointer drag into a change of the selected list index
    private final int scrollTo(final int step, int index, final int count) {

        // The drag is only measured while the pointer is above the soft-key bar. Otherwise the
        // previous movedBy is used.
        if (isPointerInside(0, 0, screenWidth, screenHeight - softKeyBarHeight)) {
            movedBy = latestTouchY - pressY;
        }

        if (touchScroll && (movedBy != 0)) {
            itemIndex = index;
            int i = step;
            boolean moving = true;
            // Moving one item uses up step pixels of drag, and at least half a step must remain
            // before the next move starts. With step 20 and a drag of +45, the index drops by one
            // (25 left), then again (5 left), then stops, and the 5 px remainder goes into
            // scrollOffset. The loop also stops at either end of the list, or once the remainder
            // changes sign: a drag of +12 moves one item and leaves -8.
            while ((FrameTimer.abs(movedBy) >= (i >> 1)) && moving) {
                if (movedBy > 0) {
                    if (index > 0) {
                        --index;
                        movedBy -= i;
                        if (movedBy < 0) {
                            moving = false;
                        }
                    } else {
                        moving = false;
                    }
                } else if (index < (count - 1)) {
                    ++index;
                    movedBy += i;
                    if (movedBy > 0) {
                        moving = false;
                    }
                } else {
                    moving = false;
                }
            }
            scrollOffset = toFixed(movedBy);
            // Cleared so the same drag is not applied again on the next call.
            movedBy = 0;
        }
        return index;
    }

    private final int scrollBy(final int step, final int from, final int to) {
        // Adds one step per item between from and to to scrollOffset, against the direction of
        // travel, and returns from unchanged. Going from 2 to 5 with step 10 adds toFixed(-10)
        // three times.
        final int distance = to - from;
        for (int i = FrameTimer.abs(distance) - 1; i >= 0; --i) {
            scrollOffset += toFixed((distance > 0) ? (-step) : step);
        }
        lastKey = 53;
        return from;
    }

    private void resetBuffers() {
        helpIdCount = 0;
        helpSlotCount = 0;
        helpIds = null;
    }

    private final void resetCounters() {
        footerOffset = 0;
        footerRows = 0;
        resultHeight = 0;
    }

    private void resetColumns() {
        tileTypeCount = 0;
        tileSlotCount = 0;
        tileTypeIds = null;
    }

    private void resetRows() {
        objectTypeCount = 0;
        objectSlotCount = 0;
        objectTypeIds = null;
    }

    // restarts the menu music every second call while the main menu is shown
    private static void resumeMenuMusic() {
        // The counter is reset even when the main menu is not shown or playback fails.
        if (hideCount < 2) {
            return;
        }
        hideCount = 0;
        try {
            if (inMainMenu) {
                playRandomMusic();
            }
        } catch (Exception ex) {
        }
    }

    // true: respawn at the last checkpoint, false: restart the whole level
    private final void restoreGame(final boolean toCheckpoint) {
        if (toCheckpoint) {
            if (checkpointIndex == 0) {
                // checkpointIndex counts reached checkpoints from 1, and 0 means none. With none,
                // the level start is used, with 0 and 1 as the last two arguments. Each checkpoint
                // entry holds the five values passed to resetLevelAt.
                resetLevelAt(levelStart[0], levelStart[1], levelStart[2], 0, 1);
            } else {
                final int[] checkpoint = checkpoints[checkpointIndex - 1];
                resetLevelAt(checkpoint[0], checkpoint[1], checkpoint[2], checkpoint[3], checkpoint[4]);
            }
            // This branch resets speed and mode and clears the death state. It leaves timers,
            // pickups and checkpointIndex alone.
            currentSpeed = baseSpeed;
            speedDelta = 0;
            currentMode = defaultMode;
            isDying = false;
            isDead = false;
            deathTime = 0L;
            cleared = false;
            return;
        }
        clearSession();
        resetGame();
        loadAll();
        clearEffects();
    }

    private final boolean loadState(final byte recordId) {
        boolean loaded = false;
        switch (recordId) {
            case 0: {             // options
                // If the options record cannot be opened, this counts as a first run. Defaults are
                // set, written at once with saveState(0), and the method returns false.
                if (!FrameTimer.openForRead("NLGDASH_opt", optionsKey)) {
                    isFirstRun = true;

                    if (musicSupported) {
                        vibrationActive = true;
                    } else {
                        vibrationActive = false;
                    }

                    isLocked = false;
                    volume = config.defaultVolume;
                    bestTimes = new int[0xA];
                    resetProgress();
                    saveState((byte) 0x00);
                } else {
                    // Fields are read in exactly the reverse of the order saveState writes them
                    // for record 0. Adding or moving a field means changing both lists in mirror
                    // order. Array lengths come from the call, so bestTimes holds 10 entries and
                    // both flag arrays hold levelTotal entries.
                    firstPlayTextShown = FrameTimer.readBoolean();
                    volume = FrameTimer.readInt(1);
                    hasSound = FrameTimer.readBoolean();
                    vibrationActive = FrameTimer.readBoolean();
                    isLocked = FrameTimer.readBoolean();
                    backdropCount = FrameTimer.readInt(1);
                    bestTimes = FrameTimer.readIntArray(0xA);
                    levelCompleted = FrameTimer.readBooleanArray(levelTotal);
                    levelOpen = FrameTimer.readBooleanArray(levelTotal);
                    FrameTimer.close();
                    loaded = true;
                }
                break;
            }
            case 1: {
                if (FrameTimer.exists("NLGDASH_rec")) {
                    FrameTimer.deleteStore("NLGDASH_rec");
                }
                loaded = true;
                break;
            }
            case 3: {             // continue
                // Returns true only when the continue record exists.
                if (FrameTimer.exists("NLGDASH_con")) {
                    FrameTimer.openForRead("NLGDASH_con", continueKey);
                    currentIndex = FrameTimer.readInt(1);
                    FrameTimer.close();
                    loaded = true;
                }
                break;
            }
            default:
                break;
        }
        return loaded;
    }

    private final void saveState(final byte recordId) {
        switch (recordId) {
            // The write order mirrors the read order in loadState case 0, and the two must
            // stay in step.
            case 0: {
                FrameTimer.beginWrite(optionsKey);
                FrameTimer.write(FrameTimer.boolsToBytes(levelOpen));
                FrameTimer.write(FrameTimer.boolsToBytes(levelCompleted));
                FrameTimer.write(FrameTimer.intsToBytes(bestTimes));
                FrameTimer.write(FrameTimer.intToBytes(backdropCount));
                FrameTimer.write(FrameTimer.boolToBytes(isLocked));
                FrameTimer.write(FrameTimer.boolToBytes(vibrationActive));
                FrameTimer.write(FrameTimer.boolToBytes(hasSound));
                FrameTimer.write(FrameTimer.intToBytes(volume));
                FrameTimer.write(FrameTimer.boolToBytes(firstPlayTextShown));
                FrameTimer.saveRecord("NLGDASH_opt");
                FrameTimer.close();
                return;
            }
            case 1: {
                // Creates record 1 empty; loadState(1) deletes it.
                FrameTimer.createRecord("NLGDASH_rec");
                return;
            }
            case 3: {
                FrameTimer.beginWrite(continueKey);
                FrameTimer.write(FrameTimer.intToBytes(currentIndex));
                FrameTimer.saveRecord("NLGDASH_con");
                FrameTimer.close();
                break;
            }
            default:
                break;
        }
    }

    // paints a notice when the device is held in an unsupported orientation
    private final boolean drawOrientationNotice(final Graphics graphics, final int color, final TextFont textFont) {
        final int canvasWidth = getWidth();
        final int canvasHeight = getHeight();
        // The screen counts as rotated only when each canvas side is strictly closer to the other
        // design side. For a 240x320 design on a 320x240 canvas, both differences are 0 against
        // 80, so the notice is shown. A canvas matching the design, or one equally near both, is
        // not treated as rotated.
        final boolean rotated = Math.abs(getDesignWidth() - canvasHeight) < Math.abs(getDesignWidth() - canvasWidth) && Math.abs(getDesignHeight() - canvasWidth) < Math.abs(getDesignHeight() - canvasHeight);
        if (rotated) {
            final int width = getDesignWidth();
            final int height = getDesignHeight();
            // The wrapped text is kept in lines and reused on later calls. The built-in sentence
            // is only used when the text lookup throws or yields no lines. Wrap width is three
            // quarters of the design width, e.g. 180 px for 240.
            if ((lines == null) || (lines.length <= 0)) {
                try {
                    lines = FrameTimer.resources.wrapText(FrameTimer.resources.getText("rot_scr_err"), textFont, width * 3 >> 2, true);
                } catch (Exception ex) {
                }
            }
            if ((lines == null) || (lines.length <= 0)) {
                try {
                    lines = FrameTimer.resources.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.", textFont, width * 3 >> 2, true);
                } catch (Exception ex2) {
                }
            }
            graphics.setClip(0, 0, width, height);
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
            if (lines != null) {
                final int lineStep = textFont.getHeight() * 2;
                // Centres the block vertically. Lines are two font heights apart, and the last one
                // only counts down to its baseline. With font height 16, descent 4 and 3 lines,
                // the block is 96 - (32 - 12) = 76 px tall, so on a 320 px screen y starts at 122.
                int y = height - (lineStep * lines.length - (lineStep - (textFont.getHeight() - textFont.descent))) >> 1;
                for (int i = 0; i < lines.length; ++i) {
                    // Anchor 0x14 is TOP | LEFT in MIDP Graphics, so x is (width - text width) /
                    // 2.
                    textFont.drawString(graphics, lines[i], width - textFont.stringWidth(lines[i]) >> 1, y, 0x14);
                    y += lineStep;
                }
            }
        }
        return rotated;
    }

    public final void run() {

        paintReady = false;
        exitRequested = false;
        initSession();

        DeviceInfo.init(this, fonts[0]);
        isTrialMode = DeviceInfo.isTrial();
        if (DeviceInfo.shouldExit()) {
            NET_Lizard.quit();
            return;
        }

        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception ex) {
            }
        }
        // MIDlet-Info-URL is the fallback for SiteURL. With neither, siteUrl stays null and item
        // 28 is never added to the menu.
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception ex2) {
            }
        }

        GameState.init(this, fonts[stateFontIndex]);

        if (fadeEnabled) {
            try {
                // Fading stays on only if isAlphaSupported returns true; any exception turns it off.
                fadeEnabled = isAlphaSupported();
            } catch (Exception ex4) {
                fadeEnabled = false;
            }
        }
        loadStrings();
        if (exitRequested) {
            return;
        }

        checkPointerSupport();

        if (dummyFlag) {
            for (int i = 0; i < 32; ++i) {
                runLoadStep(i);
            }
            saveState((byte) 0x00);
        } else {
            showIntro();
            if (exitRequested) {
                return;
            }
            if (shouldShowLogo()) {
                runSplash();
            }
        }

        if (soundSupported) {
            initSounds();
        }

        // From here on logoImage is null unless assigned again. The main-menu layout treats a null
        // logo as no logo.
        splashImage = null;
        logoImage = null;

        clearSession();
        inMainMenu = true;
        // Menus return with isPlaying set to start the inner loop. screenState is 1 in menus and 2
        // during play.
        while (!exitRequested) {
            if (inMainMenu) {
                screenState = 1;
                showMainMenu();
            } else if (transitioning) {
                screenState = 1;
                showPauseMenu();
            }

            screenState = 2;
            long lastTime = System.currentTimeMillis();

            // main game loop
            while (isPlaying) {

                // In trial mode, DeviceInfo may end play and send the player back to the main
                // menu.
                if (isTrialMode && DeviceInfo.onMenuState(inMainMenu)) {
                    resetFrameFlags();
                    lastKey = 0;
                    isPlaying = false;
                    inMainMenu = true;
                    break;
                }
                // While suspended, only repaints run; input and game updates wait.
                if (DeviceInfo.isSuspended()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                    } catch (Exception ex) {
                    }
                    continue;
                }

                frameStart = System.currentTimeMillis();
                handleAction();
                if (cancelPending) {
                    lastKey = 0;
                    cancelPending = false;
                }
                // Input handling may have ended play, so stop before updating or drawing another
                // frame.
                if (!isPlaying) {
                    break;
                }

                if (DeviceInfo.isBusy()) {
                    continue;
                }

                final long now = System.currentTimeMillis();
                // lastTime is not advanced on suspended or busy passes. The first update after one
                // of them therefore receives the whole skipped span as elapsed time.
                update((int) (now - lastTime));
                lastTime = now;
                paintStart = System.currentTimeMillis();
                updateDuration = paintStart - frameStart;
                renderFrame();
                paintEnd = System.currentTimeMillis();
                paintDuration = paintEnd - paintStart;
                frameDuration = paintEnd - frameStart;
                try {
                    Thread.sleep(7L);
                } catch (Exception ex5) {
                }
                // A short frame is padded up to minFrameTime on top of the fixed 7 ms sleep, which
                // frameDuration does not include. With minFrameTime 40 and a 25 ms frame, the
                // thread sleeps 7 + 15 ms, and frameDuration then reports 40 instead of the
                // measured time.
                if (frameDuration < minFrameTime) {
                    try {
                        Thread.sleep(minFrameTime - frameDuration);
                    } catch (Exception ex6) {
                    }
                    frameDuration = minFrameTime;
                }
            }
        }

        stopSounds();
        NET_Lizard.quit();

    }

    // in-game pause menu
    private void showPauseMenu() {
        lastKey = 0;
        isDirty = false;
        transitioning = true;
        // Row [id][2] holds the toggle state shown for item id: 0 when on, 1 when off.
        pauseMenuTable[1][2] = (byte) (soundActive ? 0 : 1);
        pauseMenuTable[18][2] = (byte) (altControls ? 0 : 1);

        // The arrays are static and reassigned here, so removed items stay removed for later
        // calls.
        if (!soundSupported) {
            pauseMenuTable[13] = removeByteValue(pauseMenuTable[13], 1);
        }

        if (!musicSupported) {
            pauseMenuTable[13] = removeByteValue(pauseMenuTable[13], 18);
        }

        pauseMenuTable[0] = removeByteValue(pauseMenuTable[0], 14);

        // calculate drawing parms
        final int lineHeight = fonts[dialogFontIndex].getHeight();
        final int rowHeight;
        if ((popupImages != null) && (popupImages[1] != null)) {
            rowHeight = this.imageHeight;
        } else {
            rowHeight = lineHeight << 1;
        }
        final int rowGap = rowHeight >> 2;
        int width;
        // Width is text width plus padding on both sides, clamped between centerX and the
        // full screen width. With screen 240, centerX 120, text 90 and padding 8, the 106 is
        // raised to 120 and the box starts at x 60.
        if ((width = menuTextWidth + (padding << 1)) > screenWidth) {
            width = screenWidth;
        } else if (width < centerX) {
            width = centerX;
        }

        final int left = centerX - (width >> 1);

        final int height = titleHeight + (screenHeight >> 3);
        // Centres the box in the area above the soft-key bar.
        final int top = screenHeight - height - softKeyBarHeight >> 1;

        setupMenu(pauseMenuTable, textTable[2], left, top, width, height, rowHeight, rowGap, true);

        boolean repeat = true;
        while (repeat) {
            final byte nextAction = runMenuLoop();

            repeat = false;
            switch (nextAction) {
                case 3: {
                    isPlaying = true;
                    restoreGame(false);
                    break;
                }
                case 4: {
                    quitToMainMenu();
                    break;
                }
                case 5: {
                    clearSession();
                    isPlaying = false;
                    exitRequested = true;
                    // Writes currentIndex to the continue record, then the options. exitRequested
                    // ends the outer loop in run.
                    saveState((byte) 0x03);
                    saveState((byte) 0x00);
                    clearImages();
                    break;
                }
                case 11: {
                    runLevelSelect();
                    // Cancelling level selection goes back to waiting for a pause-menu action
                    // instead of resuming.
                    if (cancelled) {
                        repeat = true;
                        break;
                    }
                    isPlaying = true;
                    currentIndex = getSelectedLevel();
                    loadAll();
                    break;
                }
                case 15: {
                    isPlaying = true;
                    break;
                }
                default: {
                    isPlaying = true;
                    break;
                }
            }
        }

        clearMenu();
        transitioning = false;
        lastKey = 0;
    }

    // shows the text dialog with check boxes and applies the checked options
    private final void showAbout() {
        showingDialog = true;
        screenState = 10;

        // calculate drawing parms
        final int lineHeight = fonts[dialogFontIndex].getHeight();
        final int top = lineHeight + (lineHeight >> 1);
        final int width = screenWidth;
        final int height = screenHeight - top - softKeyBarHeight;
        final int left = screenWidth - width >> 1;

        setupTextArea(FrameTimer.decodeString(optionsText),
                left, top, width, height, true, false, true, 256, true);

        runScrollLoop();
        // A checked box can only switch its flag on. An unchecked box leaves the flag as it was.
        if (cheatFlags[0]) {
            optionsChanged = true;
            isPaused = true;
        }
        if (cheatFlags[1]) {
            optionsChanged = true;
            debugLog = true;
        }
        if (cheatFlags[2]) {
            optionsChanged = true;
            allLevelsOpen = true;
        }

        clearStrings();
        screenState = 1;
        showingDialog = false;
    }

    // fades the screen in steps of 'step' (positive: from dark, negative: to dark)
    private final void fadeScreen(final int step) {
        if (!fadeEnabled) {
            return;
        }

        if (step > 0) {
            fadeLevel = 255;
        } else {
            fadeLevel = 0;
        }

        // The bound is checked before each step, so the last frame is drawn with fadeLevel one
        // step outside 0..255. For step 51 starting at 255 this gives 204, 153, 102, 51, 0, -51:
        // six frames of at least 50 ms each. step must not be 0, or the loop never ends.
        while ((fadeLevel >= 0) && (fadeLevel <= 255)) {
            fadeStamp = System.currentTimeMillis();
            fadeLevel -= step;
            renderFrame();
            final long elapsed = System.currentTimeMillis() - fadeStamp;
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (Exception ex) {
                }
            }
        }
    }

    private void showMainMenu() {
        inMainMenu = true;
        DeviceInfo.onMenuState(inMainMenu);
        lastKey = 0;
        isDirty = false;

        fadeLevel = fadeEnabled ? 255 : 0;

        initGame();
        // As in beginPlay: the main menu's own options (items 9, 32, 33) act only while canPlay.
        canPlay = true;

        // customize menu
        mainMenuTable[8][2] = (byte) ((soundActive) ? (volume / 10) : 0);
        mainMenuTable[9][2] = (byte) (vibrationActive ? 0 : 1);
        mainMenuTable[32][2] = (byte) (hasSound ? 0 : 1);
        mainMenuTable[33][2] = (byte) ((isLocked) ? 1 : 0);

        mainMenuTable[37][2] = (byte) (altControls ? 0 : 1);
        // No list holds row 37, the altControls option; it joins the options after item 32.
        mainMenuTable[1] = insertMenuItem(mainMenuTable[1], 37, new int[]{32});

        if (!soundSupported) {
            mainMenuTable[1] = removeByteValue(mainMenuTable[1], 8);
        }

        if (!musicSupported) {
            mainMenuTable[1] = removeByteValue(mainMenuTable[1], 9);
        }

        // When hasMusicTracks is false, item 33 is removed and isLocked is forced off, so a stored true
        // does not stay in effect.
        if (!hasMusicTracks) {
            isLocked = false;
            mainMenuTable[1] = removeByteValue(mainMenuTable[1], 33);
        }
        // With music tracks the music item follows the volume item (see item 25's list below).
        if (hasMusicTracks) {
            mainMenuTable[1] = insertMenuItem(mainMenuTable[1], 33, new int[]{8});
        }

        // build menu
        // The skins item 20 shows when the first skin's player image ("u1_1", load step 3) is there.
        if (!hasSkins) {
            mainMenuTable[0] = removeByteValue(mainMenuTable[0], 20);
        }

        if (isTrialMode) {
            final int[] insertAfter = new int[]{18, 43};
            mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 27, insertAfter);
        } else {
            mainMenuTable[0] = removeByteValue(mainMenuTable[0], 27);
        }

        if (siteUrl != null) {
            final int[] insertAfter = new int[]{18, 43, 27};
            mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 28, insertAfter);
        }
        if (DeviceInfo.hasExtraItem()) {
            final int[] insertAfter = new int[]{18, 43, 27, 28};
            mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 38, insertAfter);
        }

        final boolean hasContinue = FrameTimer.exists("NLGDASH_con");
        if (hasContinue && !isTrialMode) {
            final int[] insertAfter = new int[]{8, 33, 9, 21};
            mainMenuTable[1] = insertMenuItem(mainMenuTable[1], 25, insertAfter);
        }

        if (hasExtraMenu) {
            final int[] insertAfter = new int[]{11, 18, 43, 27, 28, 6};
            if (dialogOpen) {
                mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 29, insertAfter);
            } else {
                mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 15, insertAfter);
            }
        }

        mainMenuTable = expandTable(mainMenuTable, 45);

        // calculate drawing parms
        final int lineHeight = fonts[menuFontIndex].getHeight();
        final int rowHeight;
        if ((popupImages != null) && (popupImages[1] != null)) {
            rowHeight = this.imageHeight;
        } else {
            rowHeight = lineHeight << 1;
        }
        final int rowGap = rowHeight >> 2;
        // The menu spans the middle two thirds: left is screenWidth / 6, i.e. 40 px on each side
        // of a 240 px screen.
        final int left = screenWidth / 3 >> 1;
        final int width = screenWidth - (left << 1);
        int height = screenHeight - (softKeyBarHeight << 1);
        int top = screenHeight - height - softKeyBarHeight >> 1;
        int logoHeight = 0;
        if (logoImage != null) {
            logoHeight = logoImage.getHeight();
        }

        if (logoImage != null) {
            height = screenHeight - logoImage.getHeight() - (margin << 1) - softKeyBarHeight;
            top = logoImage.getHeight() + margin;
            // If there is no room under the logo for three rows plus margins, the logo height is
            // ignored and the menu uses the full height.
            if (height < ((rowHeight + rowGap) * 3 + (margin << 1))) {
                height = screenHeight - (margin << 1) - softKeyBarHeight;
                top = margin;
            }
        }
        if (isSplitView()) {
            final int menuHeight = computeHeight();

            final int freeSpace = screenHeight - softKeyBarHeight - menuHeight - logoHeight;

            hasImage = freeSpace >= 0;

            // With a picture, the free space is split into thirds and the picture sits one third
            // down, below the logo. Without one, the space is split in halves.
            if (hasImage) {
                gridStep = freeSpace / 3;
                pictureY = gridStep;
                pictureOffset = toFixed(pictureY + logoHeight);
            } else {
                gridStep = freeSpace / 2;
            }

        } else {
            hasImage = (logoImage != null);
        }
        setupMenu(mainMenuTable, textTable[1], left, top, width, height, rowHeight, rowGap, false);

        // if no room for lines and picture - remove picture
        if (!isSplitView()) {
            int freeSpace;
            if ((freeSpace = screenHeight - logoHeight - menuListHeight - (margin << 1) - softKeyBarHeight) < 0) {
                hasImage = false;
                freeSpace = screenHeight - menuListHeight - (margin << 1) - softKeyBarHeight;
            }
            if (hasImage) {
                gridStep = freeSpace / 3;
                pictureY = gridStep;
                pictureOffset = toFixed(pictureY + logoHeight);
            } else {
                gridStep = freeSpace / 2;
            }
        }

        while (inMainMenu) {
            switch (runMenuLoop()) {
                case 11:
                case 18: {
                    // currentIndex is filled from the continue record first. If none exists, it
                    // keeps its value.
                    loadState((byte) 3);
                    runLevelSelect();

                    // Cancelling lays the menu out again and stays in it.
                    if (cancelled) {
                        initGame();
                        break;
                    }

                    inMainMenu = false;
                    isPlaying = true;
                    currentIndex = getSelectedLevel();
                    loadAll();
                    break;
                }
                case 12: {
                    screenState = 10;
                    // The help text key is "h", or "h1" with the alternative controls.
                    String s = "h";
                    if (altControls) {
                        s = new StringBuffer().append(s).append("1").toString();
                    }
                    final int dialogLineHeight = fonts[dialogFontIndex].getHeight();
                    final int dialogTop = dialogLineHeight + (dialogLineHeight >> 1);
                    final int dialogWidth = screenWidth;
                    final int dialogHeight = screenHeight - dialogTop - softKeyBarHeight;
                    setupTextArea(s, screenWidth - dialogWidth >> 1, dialogTop, dialogWidth, dialogHeight, true, false, true, 256, true);
                    runScrollLoop();
                    clearStrings();
                    screenState = 1;
                    break;
                }
                case 13: {
                    showAbout();
                    break;
                }
                case 14: {
                    isPlaying = false;
                    inMainMenu = false;
                    exitRequested = true;
                    saveState((byte) 0);
                    break;
                }
                case 15: {
                    openOptions();
                    break;
                }
                case 22: {
                    showSplash();
                    // Item 25 leaves row 1 and item 18 is added to row 0, then the menu is laid
                    // out again.
                    mainMenuTable[1] = removeByteValue(mainMenuTable[1], 25);
                    final int[] insertAfter = new int[]{-1};
                    mainMenuTable[0] = insertMenuItem(mainMenuTable[0], 18, insertAfter);
                    menuRow = 1;
                    computeMenuLayout();
                    eraseSaveData();
                    break;
                }
                case 27: {
                    startGame();
                    break;
                }
                case 28: {
                    openSite();
                    break;
                }
                case 29: {
                    waitOverlayFrame();
                    break;
                }
                case 38: {
                    break;
                }
                case 43: {
                    // Unlike 11 and 18, this path neither reads the continue record nor calls
                    // pickLevel, so currentIndex is left as it was.
                    runLevelSelect();
                    if (!cancelled) {
                        inMainMenu = false;
                        isPlaying = true;
                        loadAll();
                    }
                    break;
                }
                // Any other action leaves the menu without starting play.
                default: {
                    isPlaying = false;
                    inMainMenu = false;
                    break;
                }
            }
        }
        // Play runs with canPlay off, as after the result menu's level select.
        canPlay = false;
        clearMenu();
    }


	public static int col0Width;
	public static boolean keyLocked;
	public static int[] objectTypeIds;
	public static int[] rowOffsets;
	public static int selectedOption;
	public static int elapsedTime;
	public static int[] levelScores;
	private boolean animationActive;
	public static boolean menuActive;
	public static boolean needsRedraw;
	public static boolean resumeRequested;
	public static boolean inputBlocked;
	private int targetTypes;
	private int arcStartAngle;
	private int velX;
	private int velY;
	private int prevX;
	private int prevY;
	private int targetSpeed;
	private int animCounter;
	private int heightAccum;
	private int currentState;
	private int posX;
	private int posY;
	private int powerY;
	private int distance;
	private int powerX;
	private int columnHeight;
	public int[] cellXs;
	public int[] splashData;
	public static boolean demoFinished;
	public static boolean[] unlockedLevels;
	public static int levelIndex;
	public static int[] highScores;
	public static int keyCode;
	public static String[] menuItems;
	public static int[] menuValues;
	public static int menuTop;
	public static int menuCount;
	private int lastEffect;
	public static int slideRemaining;
	public static int countValue;
	private int scrollUnit;
	public static long pressTime;
	public static long releaseTime;
	public int flyDeviceState;
	public int alphaSupport;
	public static boolean pendingPopupB;
	public static boolean pendingPopupD;
	private byte menuVisibleRows;
	private static int cheatCellWidth;
	public static int pressX;

	private void showLoadingScreen() {
		barSegments = 0;

		try {
			splashImage = FrameTimer.loadImage(FrameTimer.decodeString(splashData));
		} catch (Exception ignored) {
		}

		long lastTime = System.currentTimeMillis();
		// This spreads about 4000 ms over screenWidth/4 bar steps. For example, a width of 240
		// gives 60 steps of 66 ms each.
		int frameTime = 4000 / ((screenWidth >> 2) - barSegments);

		while (barSegments < screenWidth >> 2) {
			runLoadStep(barSegments);
			renderFrame();

			try {
				Thread.sleep(7L);
			} catch (Exception ignored) {
			}

			barSegments++;
			long now;
			if ((now = System.currentTimeMillis()) - lastTime < frameTime) {
				try {
					// This pads each step up to frameTime, measured from the previous step's
					// timestamp.
					Thread.sleep(frameTime - (now - lastTime));
				} catch (Exception ignored) {
				}
			}

			lastTime = now;
		}

		// This marks the bar as full once the loop finishes.
		barSegments = (short) screenWidth;
		splashImage = null;
	}

	public final void renderFrame() {
		// Sounds queued since the last frame play before the repaint, and serviceRepaints blocks
		// until painting finishes.
		updateVibration();
		// Landscape screens are flagged as slow frames.
		isLandscape = screenWidth > screenHeight;
		repaint();
		serviceRepaints();
	}

	private static boolean containsText(String text, String pattern, boolean ignoreCase) {
		if (text != null && pattern != null) {
			// A pattern longer than the text cannot match. Null for either argument returns false.
			if (text.length() < pattern.length()) {
				return false;
			}

			int matched = 0;

			for (int pos = 0; pos < text.length() && matched < pattern.length(); pos++) {
				if (charsEqualIgnoreCase(text.charAt(pos), pattern.charAt(matched), ignoreCase)) {
					matched++;
					if (matched >= pattern.length()) {
						return true;
					}
				} else {
					// restart the comparison one character after the previous attempt began
					pos -= matched;
					matched = 0;
				}
			}

			return false;
		}

		return false;
	}

	private final void moveLevelCursor(int dx, int dy) {
		// Input is ignored while a page slide is still in progress.
		if (swipeOffset > 0) {
			return;
		}

		if (dy < 0) {
			// The grid is three slots wide. Vertical moves step by 3 and stop at the top row
			// (slots 0-2) and the bottom row (slots 6-8).
			if (selectedSlot >= 3) {
				selectedSlot += 3 * dy;
			}
		} else if (dy > 0 && selectedSlot <= 5) {
			selectedSlot += 3 * dy;
		}

		if (dx != 0) {
			// Left moves test the slot itself and right moves test slot - 2, so columns 0 and 2 of
			// each three-slot row trigger a page flip. For slots 0 and 1, slot - 2 gives -2 and
			// -1, and Java's % of those is non-zero.
			int column = dx < 0 ? selectedSlot : selectedSlot - 2;
			boolean moved = true;
			// stepping past the first or last column flips to the neighbouring page
			if (column % 3 == 0) {
				moved = tryFlipPage(dx);
			}

			if (moved) {
				selectedSlot += dx;
			}
		}

		// This clamps the cursor to the last level on the current page. For example, with 20
		// levels, page 2 and 9 buttons per page, the maximum slot is 1.
		int pageStart = currentPage * levelButtonCount;
		if (selectedSlot >= levelTotal - pageStart) {
			selectedSlot = levelTotal - pageStart - 1;
		}

		moveHighlight = 100;
	}

	private final boolean tryFlipPage(int direction) {
		// There is no flip before the first page or after the last.
		if (direction < 0 && currentPage <= 0) {
			return false;
		}

		if (direction > 0 && currentPage >= pageCount - 1) {
			return false;
		}

		currentPage += direction;
		// This lands the cursor on the same row in the opposite column once the caller adds dx.
		// For example, slot 5 moving right becomes 2 here and then 3.
		selectedSlot -= 3 * direction;
		swipeOffset = pageWidth;
		swipeDirection = -direction;
		return true;
	}

	private void loadLevelSelector() {
		// Images and fonts are released before the new screen loads its own.
		menuTitleImage = null;
		backgroundImage = null;
		popupImages = null;
		loadedSoftKeyImages = null;
		releaseFonts();
		isLoadingLevel = true;
		// Mode 6 during loading is the one logHeapUsage reports as the level selector.
		loadingMode = 6;
		screenState = 5;

		startLoadingBar(9, 0, screenHeight - 2, screenWidth, 2, textTable[0][6]);
		advanceLoading(1);
		loadLevelButtons();
		advanceLoading(1);
		layoutScreen();
		advanceLoading(1);
		loadBackground(true);
		advanceLoading(1);
		loadFonts(true, true);
		advanceLoading(1);
		loadSoftKeys();
		advanceLoading(1);
		preloadFrames(6, false);
		advanceLoading(1);
		refreshState();
		advanceLoading(1);
		// A page slide covers exactly one screen width.
		pageWidth = screenWidth;
		countValue = totalHeight();
		advanceLoading(1);
		screenState = 6;
		loadingMode = -1;
		clearTitle();
		isLoadingLevel = false;
	}

	private final void showHelpText() {
		byte previousState = screenState;
		gameStarted = true;
		screenState = 10;
		int width = screenWidth;
		int height = screenHeight >> 1;
		// The subtraction binds before the shift, so this centres the box. For example, a height
		// of 320 gives a box of 160 placed at 80.
		int top = screenHeight - height >> 1;
		int lineCount = textTable[8].length;
		String text = "";

		for (int line = 0; line < lineCount; line++) {
			text = new StringBuffer().append(text).append(line == 0 ? "" : "\r\n").append(textTable[8][line]).toString();
		}

		setupTextArea(text, 0, top, width, height, false, true, false, 128, false);
		runScrollLoop();
		clearStrings();
		// The state saved on entry is restored here.
		screenState = previousState;
		gameStarted = false;
	}

	private boolean landAt(int y) {
		arcStartAngle = 90;
		posY = toFixed(y);
		arcHeight = 0;

		updateAnimState();
		if (!animationActive) {
			pointerX += offsetX;
			offsetY = 0;
			offsetX = 0;
		}

		return true;
	}

	private final void setTargetSpeed(int target) {
		if (target == 0) {
			// Target 0 maps to 1.75 column widths in fixed point. For example, mapCellWidth 40 gives
			// 70.
			targetSpeed = toFixed(mapCellWidth + (mapCellWidth >> 1) + (mapCellWidth >> 2));
			return;
		}

		targetSpeed = target;
	}

	private final void setState(int state, int types) {
		currentState = state;
		animCounter = 0;
		arcStartAngle = 90;
		int low = 512 - fromFixed(196608);
		int high = 512 + fromFixed(196608);
		int base = 3 * col0Width;
		// Shifting left by 8 and back keeps fractional precision in base*low/high. Since low <
		// high whenever fromFixed(196608) is positive, the added part is less than base.
		int scaled = (base * low << 8) / high;
		columnHeight = base + (scaled >> 8);
		distance = mapCellHeight * 2;

		switch (state) {
		case 2:
			targetTypes = types;
			break;
		default:
			break;
		}
	}

	private final void setStateDefault(int state) {
		setState(state, 1);
	}

	private static int resolveFontIndex(int index) {
		// A font slot that is not loaded falls back to baseFontIndex.
		if ((index == currentFontIndex || index == baseFontIndex) && fonts[index] == null) {
			index = baseFontIndex;
		}

		return index;
	}

	private static void computeSlideOffsets() {
		// sineTable is scaled by 2^16, so the shift returns the product in pixels. Edges
		// 0-1 offset vertically and 2-3 horizontally. Any other value leaves the offsets
		// unchanged.
		int offset = slideRemaining * FrameTimer.sineTable[slideAngle] >> 16;

		switch (slideEdge) {
		case 0:
		case 1:
			slideOffsetX = 0;
			slideOffsetY = offset;
			return;
		case 2:
		case 3:
			slideOffsetX = offset;
			slideOffsetY = 0;
			break;
		default:
			break;
		}
	}

	private final void logHeapUsage() {
		if (loadingMode == 2) {
			gameHeapLogged = true;
			gameHeapIter = loadDone;
			System.out.println(new StringBuffer().append("small_heap_game iter=").append(gameHeapIter).toString());
		}

		if (loadingMode == 1) {
			menuHeapLogged = true;
			menuHeapIter = loadDone;
			System.out.println(new StringBuffer().append("small_heap_menu iter=").append(menuHeapIter).toString());
		}

		if (loadingMode == 6) {
			selectHeapLogged = true;
			selectHeapIter = loadDone;
			System.out.println(new StringBuffer().append("small_heap_sellev iter=").append(selectHeapIter).toString());
		}
	}

	private static void setSoundVolume(int level) {
		SoundPlayer.volume = level;
		SoundPlayer.applyVolume();
	}

	private final void updateObjects() {
		for (int index = 0; index < objectCount; index++) {
			int[] rect = levelObjects[index];
			if (levelObjectImages != null && levelObjectImages[rect[0]] != null) {
				rect[5] = levelObjectImages[rect[0]].getWidth();
				rect[6] = levelObjectImages[rect[0]].getHeight();
				// rect[2] becomes the horizontal centre of the cell and rect[4] the bottom edge of
				// the image. Rects whose image is not loaded keep their previous geometry.
				rect[2] = rect[1] * mapCellWidth + (rect[5] >> 1);
				rect[4] = rect[3] * mapCellHeight + rect[6];
			}
		}

		drawMarkers();
	}

	public final void showNotify() {
		isDemoMode = false;
		// The hide count is bumped from 1 to 2 only once. Later shows leave it alone.
		if (hideCount == 1) {
			hideCount++;
		}

		try {
			renderFrame();
		} catch (Exception ignored) {
		}
	}

	private void sendEffect(int effect) {
		// Values at or above soundEffectCount are ignored.
		if (effect >= soundEffectCount) {
			return;
		}

		sendSoundCommand(effect, false);
	}

	private static void stopSounds() {
		SoundPlayer.stopAll();
	}

	private static void stopMusicTrack() {
		SoundPlayer.stopMusic();
	}

	private final void playEffect(int effect) {
		if (isLocked) {
			return;
		}

		if (soundActive) {
			// The previous sound is stopped only when a lower effect follows, and only while sound is on.
			if (effect < lastEffect) {
				SoundPlayer.stopSound(lastEffect);
			}

			lastEffect = effect;
		}

		sendEffect(effect);
	}

	private final void startFall() {
		arcStartAngle = 90;
		animationActive = false;
		setJumpArc(-1, -1);
		// The horizontal speed is half of defaultArcLength and takes the sign of targetSpeed.
		offsetX = toFixed(defaultArcLength) >> 1;
		if (targetSpeed < 0) {
			offsetX = -offsetX;
		}

		offsetY = -(defaultArcHeight * FrameTimer.sine(arcStartAngle) >> 8);
		// Position steps back one velocity, while prev keeps the position from before the call.
		pointerX -= offsetX;
		pointerY -= offsetY;
		prevX = posX + velX;
		prevY = posY + velY;
	}

	/**
	 * This returns true when translucent drawing works. alphaSupport caches the result, and a
	 * negative value means it has not been tested yet.
	 */
	private boolean isAlphaSupported() {
		if (alphaSupport < 0) {
			alphaSupport = 0;

			try {
				// draw a translucent pixel over white and check that it was blended
				Image image;
				Graphics graphics;
				(graphics = (image = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
				graphics.fillRect(0, 0, 1, 1);
				BaseCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
				int[] pixel = new int[1];
				image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
				int blue;
				// White blended with black at alpha 127 gives a blue channel near 128. Anything
				// between 97 and 159 counts as blended.
				if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
					alphaSupport = 1;
				}

				// The display must also report more than two alpha levels. A single blended pixel
				// alone is not enough.
				if (alphaSupport > 0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
					alphaSupport = 1;
				} else {
					alphaSupport = 0;
				}
			} catch (Exception ignored) {
				alphaSupport = 0;
			}
		}

		if (alphaSupport > 0) {
			return true;
		}

		return false;
	}

	private boolean hasFlyDevice() {
		if (flyDeviceState < 0) {
			flyDeviceState = 0;

			if (containsText("Nokia_S40.2_240x320", "Fly", false)) {
				flyDeviceState = 1;
			}
		}

		if (flyDeviceState > 0) {
			return true;
		}

		return false;
	}

	public static final boolean isPointerInside(int x, int y, int width, int height) {
		if (isDirty && latestTouchX >= x && latestTouchX < x + width && latestTouchY >= y && latestTouchY < y + height) {
			return true;
		}

		return false;
	}

	public static final boolean isTapInside(int x, int y, int width, int height) {
		// A tap needs both the press point (pressX, pressY) and the latest point
		// (latestTouchX, latestTouchY) inside the box, at most 10 px of movement on each axis and at
		// most 410 ms between press and release.
		if (isEnding && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height
				&& latestTouchX >= x && latestTouchX < x + width && latestTouchY >= y && latestTouchY < y + height
				&& Math.abs(latestTouchX - pressX) <= 10 && Math.abs(latestTouchY - pressY) <= 10
				&& releaseTime - pressTime <= 410L) {
			return true;
		}

		return false;
	}

	public static final boolean isPressInside(int x, int y, int width, int height) {
		if (isDirty && pressedThisFrame && pressX >= x && pressX < x + width && pressY >= y
				&& pressY < y + height) {
			return true;
		}

		return false;
	}

	private static final void handlePointerEvent(int x, int y, boolean pressed, boolean released, boolean dragged) {
		// A drag that arrives before any press is treated as the press.
		if (dragged && !pointerHeld) {
			pressed = true;
		}

		latestTouchX = x;
		// viewOffset is nudged so the stored y stays within 0..screenHeight-1. For example, y = -5
		// with offset 0 moves the offset to 5 and stores 0.
		latestTouchY = y + viewOffset;
		if (latestTouchY < 0) {
			viewOffset += -latestTouchY;
			latestTouchY = y + viewOffset;
		}

		try {
			int maxY;
			if ((maxY = screenHeight - 1) > 0 && latestTouchY > maxY) {
				viewOffset -= latestTouchY - maxY;
				latestTouchY = y + viewOffset;
			}
		} catch (Exception ignored) {
		}

		if (pressed || dragged) {
			pointerHeld = true;
			if (pressed) {
				isDirty = true;
				isDragging = false;
				isTapping = false;
				pressedThisFrame = true;
			}

			if (pressed) {
				pressX = latestTouchX;
				pressY = latestTouchY;
				pressTime = System.currentTimeMillis();
			}

			if (pressed) {
				try {
					pressVibrationPending = true;
				} catch (Exception ignored) {
				}

				isDemoMode = false;
				resumeMenuMusic();
			}
		}

		if (released) {
			isEnding = true;
			releaseTime = System.currentTimeMillis();
			// When a drag is released, the press is ended without being counted as a tap.
			if (isDragging) {
				isDirty = false;
				return;
			}

			isTapping = true;
		}
	}

	private void scanCheatKeys() {
		// Code entry is only read while the about dialog is up.
		if (!showingDialog) {
			return;
		}

		// the screen is split into a 3x4 keypad grid for entering cheat codes
		int keyWidth = canvasThirdW;
		int keyHeight = screenHeight >> 2;
		int key = 0;
		boolean keyEntered = false;

		for (int row = 0, top = 0; row < 4; row++, top += keyHeight) {
			for (int column = 0, left = 0; column < 3; column++, left += keyWidth) {
				if (isPressInside(left, top, keyWidth, keyHeight)) {
					// keyHistory acts as a sliding window holding the most recent keys. The oldest
					// key drops off the front.
					for (int index = 0; index < keyHistory.length - 1; index++) {
						keyHistory[index] = keyHistory[index + 1];
					}

					// The key index is row*3 + column, and numberKeys maps that cell to the stored
					// value.
					keyHistory[keyHistory.length - 1] = numberKeys[key];
					keyEntered = true;
					System.out.println(new StringBuffer().append("cheat_key=").append(numberKeys[key]).toString());
				}

				key++;
			}
		}

		if (keyEntered && checkCheatCode()) {
			lastKey = 53;
		}
	}

	private final void openNextLevels() {
		// This fills the first empty cell and also the one after it, once per call.
		if (countOpenLevels() - countCompletedLevels() <= 1) {
			for (int index = 0; index < levelTotal; index++) {
				if (!levelOpen[index]) {
					levelOpen[index] = true;
					if (index + 1 < levelTotal) {
						levelOpen[index + 1] = true;
						return;
					}

					return;
				}
			}
		}
	}

	private void updateVibration() {
		// flyDeviceState caches this test, and a negative value means it has not been run yet.
		if (hasFlyDevice()) {
			return;
		}

		if (pressVibrationPending || pendingPopupB || tapVibrationPending || pendingPopupD) {
			int vibrationMs = 36;
			// pendingPopupD takes priority over tapVibrationPending, and both take priority over the
			// default vibration.
			if (tapVibrationPending) {
				vibrationMs = 77;
			}

			if (pendingPopupD) {
				vibrationMs = 130;
			}

			if (vibrationActive) {
				try {
					SoundPlayer.vibrate(vibrationMs);
				} catch (Exception ignored) {
				}
			}

			// Flags are cleared even when vibration is off, so requests never pile up.
			pendingPopupD = false;
			tapVibrationPending = false;
			pendingPopupB = false;
			pressVibrationPending = false;
		}
	}

	private static void previewVibration() {
		if (vibrationActive) {
			SoundPlayer.vibrateSample();
		}
	}

	private final void computeMenuLayout() {
		menuVisibleRows = 0;
		firstVisibleIndex = 0;
		// Starting at -gap makes n rows take n*height + (n-1)*gap. For example, with height 20,
		// gap 4 and view 100, this fits 4 rows using 92 px, and listY becomes cameraY + 4.
		int usedHeight = -menuItemGap;
		int step = menuItemHeight + menuItemGap;
		byte itemCount = actionTable[menuRow][2];
		int available = menuViewHeight;
		int shown = 0;

		while (usedHeight + step <= available && shown < itemCount) {
			shown++;
			usedHeight += step;
			menuVisibleRows++;
		}

		menuVisibleCount = menuVisibleRows;
		listY = cameraY + (available - usedHeight >> 1);
		listViewHeight = usedHeight;
		if (isActionMode()) {
			// In action mode, the list plus textPanelHeight is centred on the whole screen.
			listY = screenHeight - (listViewHeight + textPanelHeight) >> 1;
		} else {
			textPanelHeight = 0;
		}

		if (currentStep >= menuVisibleCount) {
			// This keeps the current item on the last visible row when it lies below the window.
			firstVisibleIndex = (byte) (currentStep - menuVisibleCount + 1);
		}

		// Scrolling is needed only when there are more items than fit.
		if (itemCount > menuVisibleCount) {
			dragging = true;
			return;
		}

		dragging = false;
	}

	private final void drawMenuItem(Graphics graphics, int x, int y, int width, byte step, boolean selected) {
		byte textIndex;
		String text;
		if (menuRow == 45) {
			textIndex = 0;
			text = getLabel(step);
		} else {
			textIndex = getMenuItemIcon(step);
			text = textIndex < 0 ? "" : labelTexts[textIndex];
		}

		int fontIndex = findPrevLoaded(currentFontIndex);
		int spacing = menuItemPadding;
		int maxWidth = listWidth;
		int boxWidth;
		// The box is the text width plus spacing on both sides, capped at listWidth.
		if ((boxWidth = fonts[fontIndex].stringWidth(text) + (spacing << 1)) > maxWidth) {
			boxWidth = maxWidth;
		}

		drawButton(graphics, listX + halfHeight, y + (menuItemHeight >> 1), boxWidth, menuItemHeight, selected);
		if (textIndex >= 0) {
			FrameTimer.drawTextBox(graphics, fonts[fontIndex], text, screenWidth - boxWidth >> 1, y, boxWidth, menuItemHeight,
					selected, listX + halfHeight, y + (menuItemHeight >> 1), 3);
		}

		if (isTapInside(x, y, width, menuItemHeight)) {
			currentStep = step;
			if (isBlockedAt(currentStep)) {
				// A tap right of listX + halfHeight always gives code 54, whatever the scrollbar
				// state.
				if (pressX >= listX + halfHeight) {
					lastKey = 54;
					tapVibrationPending = true;
					return;
				}

				if (soundActive) {
					lastKey = 52;
				} else {
					lastKey = 54;
				}

				tapVibrationPending = true;
			} else {
				lastKey = 53;
				tapVibrationPending = true;
			}
		}
	}

	private final byte getMenuItemIcon(byte index) {
		// Bytes from index 4 onward of an action row hold action indices, and index 2 holds the
		// count used by computeMenuLayout.
		byte action = actionTable[menuRow][index + 4];
		byte icon = -1;
		if (actionTable.length <= action) {
			// Indices beyond the table are returned negated instead of being looked up.
			return (byte) -action;
		}

		switch (actionTable[action][0]) {
		case 1:
			icon = actionTable[action][1];
			break;
		case 2:
			// Type 2 uses its own byte at index 2 as an offset past the four header bytes. Unknown
			// types give -1.
			icon = actionTable[action][actionTable[action][2] + 4];
			break;
		case 3:
			icon = actionTable[action][1];
			break;
		default:
			break;
		}

		return icon;
	}

    // Default volume when there is no options record.
    private static final class config {
        static final int defaultVolume = 100;
    }

    // Screen size and fonts come first: run() hands fonts[0] to DeviceInfo right after.
    private void initSession() {
        createFonts();
        updateScreenSize();
    }

    private final void loadSprites() {
        applyDifficulty();
    }

    // Load stage 1. FrameTimer reads every resource straight from the jar, so there is no pack to open.
    private void loadResources() {
    }

    // The world's pixel bounds from the map size in cells (load stage 2, and each loadLevel).
    private void loadMapData() {
        maxX = mapColumnCount * mapCellWidth;
        maxY = mapRowCount * mapCellHeight;
        // The body is held one cell below the map, so a fall passes maxY and fails the level.
        fallLimitY = maxY + mapCellHeight;
        // The camera keeps the player a third of the screen from the edge it runs away from.
        cameraLead = screenWidth / 3;
        // Default arc of setJumpArc, the 6 by 3 cells of the jump pads: the length in pixels,
        // the height in fixed point, as updatePlayer scales the sine by it.
        defaultArcLength = mapCellWidth * 6;
        defaultArcHeight = toFixed(mapCellHeight * 3);
    }

    // Load stage 6.
    private void initObjects() {
        resetLevelData();
    }

    private void loadRecord(byte recordId) {
        loadState(recordId);
    }

    private boolean shouldShowLogo() {
        return !splashFailed;
    }

    // Probes the sound files, then asks whether to play sound (screen 3).
    private void initSounds() {
        detectSounds();
        if (soundSupported) {
            runConfirmScreen();
        }
    }

    private void resetTextView() {
        textScrollOffset = 0;
        needsRedraw = true;
    }

    private static int secondaryFont(byte index) {
        return fonts[secondaryFontIndex] != null && fonts[secondaryFontIndex].image != null ? secondaryFontIndex : index;
    }

    private static void initCellImages() {
        cellImages = null;
    }

    // The results (0 won, 1 lost): layoutMenu lays the panel out, and its measures are copied into
    // the dialog fields that drawConfirmDialog draws, over the stopped level (screen 16). The
    // play loop keeps running, and handleAction takes the keys while gameOver is set.
    private final void showResult(int result) {
        // Winning the last level first shows the game-finished message (screen 8).
        if (result == 0 && currentIndex == levelTotal - 1) {
            gameFinished = true;
            runMessageScreen();
        }
        layoutMenu();
        confirmQuestion = result == 0;
        dialogFontId = baseFontIndex;
        dialogX = resultX;
        dialogY = resultY;
        dialogOffsetX = slideOffsetX;
        dialogOffsetY = slideOffsetY;
        dialogWidth = resultWidth;
        dialogHeight = resultHeight;
        dialogPadding = resultPadding;
        dialogRowHeight = resultRowHeight;
        dialogSpacing = resultRowGap;
        dialogLabelWidth = resultLabelWidth;
        optionCount = resultRowCount;
        // The results menu takes the select key from now on.
        menuState = 1;
        screenState = 16;
    }

    private void setRunning(boolean running) {
        isPlaying = running;
    }

    private void switchScreen(int id, boolean required) {
        preloadFrames(id, required);
    }

    private int computeHeight() {
        computeRows();
        return resultHeight;
    }

    private int totalHeight() {
        return countTotalStars();
    }

    private int lastOpenLevel() {
        int count = countOpenLevels();
        return count > 0 ? count - 1 : 0;
    }

    private int getSoftKeyImageIndex(int side) {
        return softKeyTimers != null && softKeyTimers[side] > 0 ? 2 : side;
    }

    // Per-frame level-select counters: the move highlight, the selected-cell blink and the press.
    private void animateLevelSelect() {
        if (moveHighlight > 0) {
            moveHighlight -= 10;
        }
        if (selectionBlink > 0) {
            selectionBlink--;
        }
        if (pressTimer > 0) {
            pressTimer--;
        }
    }

    // Lock state of the level selector before its first paint: opens two more levels once at
    // most one open level is left uncompleted.
    private void refreshState() {
        openNextLevels();
    }

    private void updateBlink() {
        if (footerRows <= 0 || frameRegions == null) {
            return;
        }
        blinkCount++;
        if ((blinkCount & 1) == 0) {
            blinkFrame++;
            footerOffset = blinkFrame;
        }
        if (blinkFrame >= frameRegions[2] * frameRegions[3]) {
            footerRows = 0;
            footerOffset = 0;
        }
    }

    // The title band slides back in after toFixed(softKeyImageHeight).
    private void scrollHudBand() {
        titleWave = approachValue(titleWave, 2, 0);
    }

    // One pass of a modal wait for the GameState overlay.
    private void waitOverlayFrame() {
        renderFrame();
        FrameTimer.sleep(50L);
    }

    // The extra-options screen belongs to the overlay module; its menu item is only inserted
    // for it, so one pass of its screen is all the game does.
    private void openOptions() {
        waitOverlayFrame();
    }

    // The purchase of the full version (DeviceInfo's store), from the menu item 27 or from a level
    // load past the trial's levels (loadAll). Still unpaid, such a load goes back to the main menu,
    // laid out again as after a cancelled level select; paid, the level loads.
    private void startGame() {
        DeviceInfo.buy();
        isTrialMode = DeviceInfo.isTrial();
        if (isPlaying && isTrialMode) {
            isPlaying = false;
            inMainMenu = true;
            initGame();
        } else if (isPlaying) {
            loadAll();
        }
    }

    private void quitToMainMenu() {
        isPlaying = false;
        transitioning = false;
        inMainMenu = true;
        saveState((byte) 3);
        clearImages();
    }

    private void clearSession() {
        lastKey = 0;
        resetFrameFlags();
        resetLevelData();
        resetScores();
    }

    private void clearEffects() {
        shakeAmplitude = 0;
        shakeX = 0;
        shakeY = 0;
        flashState = 0;
    }

    private void resetPlayer() {
        velX = 0;
        velY = 0;
        onGround = false;
        stunned = false;
        stunTimer = 0;
    }

    private void resetLevelData() {
        hazardTable = null;
        hazardCount = 0;
        levelObjects = null;
        objectCount = 0;
        // The tile images are indexed by the level's tile ids, so the next load sizes them anew.
        tileImageCache = null;
        blockTable = null;
        objectIndex = 0;
        blocks = null;
        blockCount = 0;
        markerTable = null;
        markerCount = 0;
        // The culling lists are sized by the counts of the level that fills them.
        visibleObjects = null;
        visibleSprites = null;
        visibleBlocks = null;
        starTotal = 0;
        starsTaken = 0;
    }

    private void resetScores() {
        starsTaken = 0;
        starTotal = 0;
        healthValue = 0;
        healthBarValue = 0;
        lastKey = 0;
    }

    private void releaseResources() {
        clearImages();
    }

    private static void applyShake() {
        int offset = shakeAmplitude * FrameTimer.sine(shakePhase) >> 8;
        if (slideEdge < 2) {
            shakeY = toFixed(offset);
        } else {
            shakeX = toFixed(offset);
        }
    }

    private void tickSlide(int elapsed) {
        slideElapsed += elapsed;
        slideRemaining = slideElapsed >= slideDuration ? 0 : slideDistance * (slideDuration - slideElapsed) / slideDuration;
        computeSlideOffsets();
    }

    private void checkPosition(int x, int y) {
        addTrailPoint(x, y);
    }

    private void performAction() {
        tryJump(-1, -1, false);
    }

    private void updateEffects() {
        // updateProgressBar divides by starTotal, the count of kind-0 objects in the level.
        if (starTotal > 0) {
            updateProgressBar();
        }
        // The result stars come in one by one: drawTokens shows a star once its cooldown is
        // down to 0, then plays the overlay frames as it goes negative.
        if (gameOver && itemCooldowns != null) {
            for (int i = 0; i < itemCooldowns.length; i++) {
                itemCooldowns[i]--;
            }
        }
    }

    private void drawCursor2(Graphics graphics) {
    }

    private boolean isListHidden() {
        return actionTable != null && actionTable[menuRow][2] == 0;
    }

    private void drawScores(Graphics g) {
        drawGameScene(g);
        dialogVisible = gameOver;
        selectedOption = selectedSlot;
        drawConfirmDialog(g);
    }

    // Each of these packed resource names is an opaque value of its own, which
    // FrameTimer.decodeString turns into the key its data ships under.
    static {
        encodedStringsName = new int[]{-1};
        encodedFrameTableName = new int[]{-2};
        encodedLevelFilePrefix = new int[]{-3};
        optionsText = new int[]{-4};
        encodedBackdropPrefix = new int[]{-5};
        encodedSpritePrefix = new int[]{-6};
        encodedBannerName = new int[]{-7};
        encodedBackImageName = new int[]{-8};
        encodedMenuTitleName = new int[]{-9};
        encodedSpriteSuffix = new int[]{-10};
        pageSizes = new int[]{-11};
        levelTotal = levelSlots;
        softKeyTimers = new int[2];
        // No size table ships: entry 1 = 0 picks applyDifficulty's default sizes, which suit the
        // 240x320 design screen.
        difficultyTable = new short[2];
        // Per-screen sprite lists for preloadFrames: none ship, so no screen preloads sprites.
        boardData = new int[17][0];
    }

    // Menu taps are handled while the rows are painted (drawMenuItem).
    private void handleTouch(int x, int y) {
    }

    // Arrays and sizes set up with each instance.
    {
        layerVisible = new boolean[3];
        // type, x, y, width, height and the hold flag of addHazard
        hazardFieldCount = 6;
        // the start cell and state of the level
        levelStart = new int[3];
        // Frame grids (columns, rows) of the sheets as they ship.
        mainFrameCols = 4;
        mainFrameRows = 1;
        levelButtonFrameCols = 2;
        levelButtonFrameRows = 1;
        starsFrameCols = 4;
        starsFrameRows = 1;
        skinFrameCols = 4;
        skinFrameRows = 1;
        starfallFrameCols = 6;
        starfallFrameRows = 1;
        boxY = 1;
        // one digit sheet of 12 glyphs: 0-9, ':' and '/'
        displayCount = 1;
        columnCount = 12;
    }
}
