import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas whose screens each run their own loop. A screen sets currentScreen, polls
 * the static keyCode, and returns once currentScreen changes. Most state is static and shared by
 * every instance.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
  public static int headerMode;
  public static int startMode;
  public static int pendingScreen;
  public static boolean levelsUnlocked;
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
  // Resource names packed into ints; decoded at runtime by Util.decodeString().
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
  private int cursorX;
  private int cursorY;
  public static int levelsPerPage;
  private int iconSpacing;
  private int iconWidth;
  private int iconHeight;
  public static int scoreTotal;
  public static int startLives;
  private int marginX;
  private int marginY;
  public static int bonusCount;
  private int panelWidth;
  private int panelHeight;
  public static int difficulty;
  public static boolean cheatsEnabled;
  public static int baseSpeed;
  public static int minSpeed;
  public static int speedStep;
  public static int shadowColor;
  public static int textColor;
  public static int[] scoreTable;
  public static int maxItems;
  public static int itemCount;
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
  private boolean menuVisible;
  public static boolean hintShown;
  public static boolean tutorialDone;
  public static boolean bonusActive;
  public static boolean levelSelectCancelled;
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
  private boolean dragging;
  private boolean touchActive;
  private boolean pointerPressed;
  private boolean pointerDragged;
  private boolean pointerReleased;
  public static boolean exitRequested;
  public static boolean menuFromGame;
  public static int timeLeft;
  public static int timeLimit;
  private int timerTicks;
  public static int messageFrame;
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
  private static byte[][] tutorialScript;
  public static boolean scriptRunning;
  private int scriptStep;
  private int[][] tileMap;
  private int[] tileFlags;
  private Image[] tileImages;
  private int[] tileTypes;
  public static int currentLevel;
  private int levelWidth;
  public static int levelCount;
  private int levelHeight;
  public static int lives;
  public static boolean continueGame;
  private int playerX;
  private int playerY;
  private int playerDir;
  private String[] menuItems;
  private int menuIndex;
  private int menuTop;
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
  public static int soundVolume;
  public static boolean debugMode;
  public static String valueMarker;
  private static int screenHeight;
  private static int fullHeight;
  private int[] bulletX;
  private int[] bulletY;
  private int[][] bulletData;
  private int bulletCount;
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
  private int scrollX;
  private int scrollDirection;
  private int scrollY;
  private int targetX;
  private int targetY;
  private int velocityX;
  private int velocityY;
  private int gravity;
  private int jumpPower;
  private int jumpTimer;
  private int[] digits;
  private int stepCounter;
  public static long levelStartTime;
  private int pauseStart;
  private int bonusTimer;
  private int bonusX;
  private int[][] itemData;
  private int[] itemX;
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
  private int dragStartX;
  private int dragStartY;
  private int dragDeltaX;
  private int dragDeltaY;
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  private int cameraX;
  private int cameraY;
  private int cameraSpeed;
  private int shakeTimer;
  public static int keyCode;
  public static int[] keyBuffer;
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
  public static int lastScore;
  public static int levelScore;
  public static int timeBonus;
  public static int lifeBonus;
  private int countX;
  private int countY;
  private int countValue;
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
  private int bannerY;
  private int bannerTimer;
  public static int menuCursor;
  public static int[] menuPositions;
  public static long menuTime;
  public static int menuItemCount;
  public static boolean menuChanged;
  public static int textScrollOffset;
  public static String[] wrappedLines;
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
  private static Image splashImage;
  private static int splashHeight;
  private static int splashWidth;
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
  private int gridRows;
  private int gridColumns;
  private int gridCells;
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
  private int tickCount;
  private int sunX;
  private int sunY;
  private int sunFrame;
  public static boolean nightMode;
  private Image sunImage;
  public static int weather;
  private static byte[][] levelScript;
  public static int scriptIndex;
  public static boolean scriptDone;
  private static Random random;
  private int randomSeed;
  private Image frameImage;
  private int frameColor;
  public static boolean shakeScreen;
  private int frameX;
  private int frameY;
  private int frameWidth;
  private int frameHeight;
  private Image headerImage;
  private Image footerImage;
  private int headerHeight;
  public static int softKeyLeft;
  public static int softKeyRight;
  public static byte previousScreen;
  public static byte currentScreen;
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
  public static int pageLevel;
  public static int slotX;
  public static int slotY;
  public static int slotSize;
  private int slideX;
  private int slideY;
  private int pageSlide;
  private static int slideSpeed;
  private static int slideDirection;
  private int rowStep;
  private int rowCount;
  private int[] rowOffsets;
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
  public static String[][] texts;
  private int textX;
  private int textY;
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
    soundVolume = 1;
    continueGame = false;
    pendingText = null;
    exitRequested = false;
    keyCode = 0;
    promptType = 0;
    bonusScore = 0;
    pauseRequested = false;
    // Up to 5 key codes are buffered.
    keyBuffer = new int[5];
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
    levelsPerPage = 9;
    pageCount = 3;
    // levelSlots sizes the per-level arrays built in each instance.
    levelSlots = 20;
    levelColumns = 6;
    promptVisible = false;
    int[] menuOrder = {1, 23, 13, 17, 5, 9};
    // Script records: kind, argument, count, flag, then entries.
    levelScript = new byte[][]{{0, -1, 6, 0, 18, 5, 20, 12, 13, 7}, {0, 6, 4, 0, 8, 9, 32, 4},
        {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 44}, {3, 1, 0, 1}, {3, 6, 1, 1},
        {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
        {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1}, {1, 4, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1},
        {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35}, {1, 3, 1}, {0, 3, 2, 0, 10, 16}, {3, 18, 45, 1},
        {2, 2, 0, 1, 17, 18}, {1, 16, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
        {1, 39, 1}, {1, 40, 1}, {1, 15, 1}, {0, 15, 3, 0, 15, 31, 4}, {1, 31, 1}, {2, 2, 0, 1, 42, 43},
        {2, 2, 0, 1, 44, 45}, {1, 47, 1}, {1, 49, 1}, {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 41, 1}, {1, 32, 1},
        {0, 3, 1, 0, 4}, {1, 17, 1}, {1, 18, 1}, {1, 34, 1}, {3, 17, 0, 1}, {0, 3, 0, 0}};
    // The tutorial uses the same record layout as levelScript.
    tutorialScript = new byte[][]{{0, -1, 4, 0, 2, 22, 11, 7}, {2, 2, 0, 1, 32, 33}, {1, 0, 1}, {1, 8, 1}, {1, 8, 1}, {1, 8, 1},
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
    gravity = 4;
    velocityY = 6;
    frameColor = 0;
    textVisible = true;
    firstFrame = true;
    touchActive = false;
    rowCount = 3;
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
    levelCompleted = new boolean[levelSlots];
    pendingKey = -1;
    tutorialDelay = 5;
    gridColumns = 3;
    gridRows = 1;
    gridCells = gridColumns * gridRows;
    // Key codes of the keypad: '1'..'9', '*', '0', '#'.
    numberKeys = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
    unitSize = scale(1);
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
    currentScreen = 3;
    prepareScreen(3, true);
    if (headerImage == null) {
      loadHeaderImage(true);
    }
    // When the header image still could not be loaded, headerMode drops to 0 so the screen runs
    // without it.
    if (headerImage == null) {
      headerMode = 0;
    }
    // The text area leaves one "0" width of margin on each side. On a 240-pixel screen with an
    // 8-pixel digit, lines wrap at 224.
    int textWidth = screenWidth - (fonts[fontIndex].stringWidth("0") << 1);
    wrappedLines = Util.wrapper.wrapText(texts[0][0], fonts[fontIndex], textWidth, true);
    resetTextView();
    // keyCode is cleared before the loop, so a key still pending from the previous screen cannot
    // answer the prompt.
    keyCode = 0;
    promptOffset = scale(promptOffsetBase);
    // The prompt runs until something changes currentScreen away from 3. Exceptions inside a pass
    // are swallowed and the loop goes on.
    while (currentScreen == 3) {
      try {
        redraw();
        promptSlide = approach(promptSlide, 2, 0);
        // Right soft key, right, '#' and '6' answer no. Left soft key, fire, left, '4' and '5'
        // answer yes.
        switch (keyCode) {
          case -7:
          case -4:
          case 35:
          case 54:
            keyFeedback(keyCode);
            answerPrompt(false);
            break;
          case -6:
          case -5:
          case -3:
          case 52:
          case 53:
            keyFeedback(keyCode);
            answerPrompt(true);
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
    currentScreen = 13;
    try {
      Image image = Util.loadImage(new StringBuffer().append(Util.decodeString(encodedSplashName))
          .append(Util.decodeString(encodedSplashSuffix)).toString());
      int maxWidth = screenWidth;
      if (image.getWidth() > maxWidth) {
        // The splash is scaled down to the screen width, keeping its proportions with integer
        // division. A 480x320 image on a 240-wide screen becomes 240x160. Images no wider than the
        // screen keep their size.
        image = Util.scaleImage(image, 0, 0, image.getWidth(), image.getHeight(), maxWidth,
            image.getHeight() * maxWidth / image.getWidth(), 0, false, true);
      }
      splashImage = image;
      splashWidth = splashImage.getWidth();
      splashHeight = splashImage.getHeight();
      // The width and height are clamped to the screen for drawing. A height above the screen is
      // cut here, not scaled.
      splashWidth = splashWidth > screenWidth ? screenWidth : splashWidth;
      splashHeight = splashHeight > screenHeight ? screenHeight : splashHeight;
      fade(10);
      splashLoop();
      fade(-10);
      // The image reference is dropped before switching state, so the splash is not kept after the
      // fades.
      splashImage = null;
      switchState((byte) 0);
      return;
    } catch (Exception e) {
      NET_Lizard.reportError();
      splashFailed = true;
      return;
    }
  }

  private final void runMessageScreen() {
    messageFrame = 0;
    // The screen id is set before prepareScreen so that drawing during preparation already sees
    // this screen.
    currentScreen = 8;
    prepareScreen(8, true);
    int textWidth = screenWidth - (fonts[fontIndex].stringWidth("0") << 1);
    String message;
    // A finished game shows text 12. Any other case shows text 9.
    if (gameFinished) {
      message = texts[0][12];
    } else {
      message = texts[0][9];
    }
    wrappedLines = Util.wrapper.wrapText(message, fonts[fontIndex], textWidth, true);
    resetTextView();
    keyCode = 0;
    while (currentScreen == 8) {
      messageFrame++;
      redraw();
      promptSlide = approach(promptSlide, 2, 0);
      // Right soft key, left soft key, fire, '#' and '5' close the message. Other keys are ignored
      // and left in keyCode.
      switch (keyCode) {
        case -7:
        case -6:
        case -5:
        case 35:
        case 53:
          // messageFrame is set to -1 for one final redraw before the screen is left. On every
          // other pass it counts frames upward from 1.
          messageFrame = -1;
          redraw();
          // Leaving the message screen sets currentScreen to 0, which ends the loop. keyCode is
          // cleared so the same press does not reach the next screen.
          currentScreen = 0;
          keyCode = 0;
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
    byte savedScreen = currentScreen;
    resetTextView();
    int levelIndex = currentLevel;
    // Walks whole pages off the current level to find its page and slot. With 9 levels per page,
    // level 20 gives page 2, slot 2 (20 - 9 - 9). When the level is beyond pageCount *
    // levelsPerPage (27 with the defaults), no page matches and currentPage and pageLevel keep
    // their previous values.
    for (int page = 0; page < pageCount; page++) {
      if (levelIndex < levelsPerPage) {
        currentPage = page;
        pageLevel = levelIndex;
        break;
      }
      levelIndex -= levelsPerPage;
    }
    loadLevelSelect();
    // Input is held back for 5 frames after the screen opens. It counts down once per pass.
    inputDelay = 5;
    // The title starts a quarter of the screen height away, scaled, and eases back each frame. A
    // 320-pixel-high screen starts it at scale(80).
    titleOffset = scale(screenHeight >> 2);
    // This is used as a flag: the loop ends once it becomes 0.
    int running = 1;
    keyCode = 0;
    long lastTime = System.currentTimeMillis();
    while (running != 0) {
      long now;
      long elapsed = (now = System.currentTimeMillis()) - lastTime;
      lastTime = now;
      try {
        animateLevelSelect();
        if (pageSlide > 0) {
          int step;
          // The page slide shrinks by an eighth of the screen width per frame, at least 1 pixel,
          // so narrow screens still finish. On a 240-pixel screen that is 30 per frame. pageSlide
          // may end below zero, which the "> 0" checks treat as finished.
          if ((step = screenWidth >> 3) < 1) {
            step = 1;
          }
          pageSlide -= step;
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
        titleOffset = approach(titleOffset, 2, 0);
        redraw();
        int handled = 0;
        // Right soft key and '#' cancel. Left soft key, fire, '*' and '5' select. The arrow keys
        // and '4', '6', '8', '2' move the cursor one cell.
        switch (keyCode) {
          case -7:
          case 35:
            keyFeedback(keyCode);
            levelSelectCancelled = true;
            running = 0;
            keyCode = 0;
            break;
          case -6:
          case -5:
          case 42:
          case 53:
            {
              // No selection while the page is still sliding or the level is locked.
              if (pageSlide > 0) {
                keyCode = 0;
                break;
              }
              // A selection is only checked once the slide has stopped, so the slot read here is
              // the one shown at rest.
              int slot = getSelectedSlot();
              // levelUnlocked is sized by levelSlots in the constructor, so the slot returned must
              // stay below levelSlots. The levelsUnlocked flag overrides the per-slot lock for
              // every slot.
              if (!levelUnlocked[slot] && !levelsUnlocked) {
                keyCode = 0;
                break;
              }
              playTone(4);
              keyFeedback(keyCode);
              levelSelectCancelled = false;
              running = 0;
              keyCode = 0;
              break;
            }
          case -4:
          case 54:
            moveCursor(1, 0);
            keyCode = 0;
            break;
          case -3:
          case 52:
            moveCursor(-1, 0);
            keyCode = 0;
            break;
          case -2:
          case 56:
            moveCursor(0, 1);
            keyCode = 0;
            break;
          case -1:
          case 50:
            moveCursor(0, -1);
            keyCode = 0;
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
    releaseLevelSelect();
    if (levelSelectCancelled) {
      leaveLevelSelect();
    }
    currentScreen = savedScreen;
  }
}
