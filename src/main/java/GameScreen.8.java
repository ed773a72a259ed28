import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that loads level data and images and lays out the play and selector screens. Most of
 * its state is held in static fields.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
  public static int cellHeight3;
  public static int cellWidth;
  public static boolean isPaused;
  public static boolean allLevelsOpen;
  public static boolean isGameOver;
  public static boolean busy2;
  public static byte currentFontIndex;
  public static byte currentLevel;
  public static int cursorY2;
  public static int mapHeight;
  public static int cursorX2;
  public static int mapWidth;
  public static boolean isFirstRun;
  public static final int[] colorTable;
  public static final int[] colorTable1;
  public static final int[] anchorPoints;
  public static final int[] colorTable4;
  public static final int[] colorTable6;
  public static final int[] colorTable7;
  public static final int[] colorTable8;
  public static int boxY;
  public static int boxStep;
  public static int[] damageTable;
  public static int[][] boardData;
  public static boolean busy;
  public static boolean gameStarted;
  public static boolean hasArrows;
  public static boolean hasMenu;
  public static boolean animating;
  public static boolean isDrawReady;
  public static boolean isMenuReady;
  public static boolean hidden;
  public static int drawFlags;
  public static int frameCount;
  public static int fadeTimer;
  public static int isUpdateDue;
  public static int isDrawDone;
  private int flashTimer;
  private int animFrame2;
  public static int animFrame;
  public static int animTick;
  public static int focusState;
  public static int[] blinkState;
  public static int coinCount2;
  public static boolean transitioning;
  public static int currentIndex;
  private int currentIndex2;
  public static int spacingBase;
  public static int cellWidthBase;
  public static boolean isTrialMode;
  public static boolean canPreload;
  public static TextFont[] fonts;
  public static Font defaultFont;

  public Graphics bufferGraphics;

  public static int charCount;
  public static String statusText;
  private static int screenHeight;
  private int[] unitFrameH;
  private int[] rowLengths;
  private int[][] frameOffsets;
  private int bodyHeight;
  private Image[] frameImages;
  private Image[] frameImagesAlt;
  public static int lastScore;
  private int[] levelParams;
  private int bodyWidth;
  private int[] helpH;
  private int[] helpSlotsW;
  private int[] helpW;
  private int[][] helpFrames;
  private int[] helpFrameH;
  private Image[] helpImages;
  private int[] helpFrameW;
  private Image[] helpSprites;
  private int[] helpOrder;
  private int helpOrderCount;
  private int colState;
  public static int gcCounter;
  public static int clipWidthLimit;
  public static int barTotalWidth;
  public static String message;
  private int[] backdropFrames;
  private int backdropH;
  private Image backdropImage;
  private int backdropW;
  public static boolean boolFlag;
  public static int elapsedTicks;
  public static long startTimeMillis;
  private int[] resultFrameH;
  private int[] resultFrameW;
  private int mainHeight;
  private int mainWidth;
  private int[] frameRegions;
  private int defaultHeight2;
  private Image[] cursorImages;
  private int[][] cursorFrames;
  private int[] fallbackHeights;
  private Image[] loadedImages;
  private int[] activeWidths;
  private int collisionCapacity;
  private int helpTotal;
  public static int levelTotal;
  private int cursorTotal;
  private int spikeCapacity;
  private int levelSpan;
  private Image backgroundImage;
  private Image bannerImage;
  private Image backImage;
  private Image cachedImage;
  private int bannerY2;
  public static int cellSize;
  public static int fontHeight;
  public static byte difficulty;
  public static byte screenState;
  public static byte menuMode;
  private Image[] arrowImages2;
  private int[] columnHeights;
  public Image[] backgroundImages;
  public int imageHeight;
  public int panelWidth;
  private int selectorW;
  private int selectorH;
  private int[] arrowInsets;
  private int contentTop;
  private int contentLeft;
  public static Image scrollBody;
  public static int cellHeight;
  public static int cellHeight2;
  private Image[] cellImages2;
  public static int rowGap;
  private int difficultyIndex;
  public static int bannerWidth;
  public static Image[] bannerImages;
  public static int selectorMaxH;
  public static int bannerHeight;
  public static int bannerY;
  public static int gridHeight;
  public static int cellOffsetY;
  public static Image[] iconImagesAlt;
  public static int starsMaxH;
  public static int starsMaxW;
  private int starsW;
  private int starsH;
  private int[] frameDelays;
  private int starsFrameH;
  private Image overlayImage;
  private int spinnerWidth;
  public static int hudHeight;
  public static int rowOneY;
  private int skinW;
  private int skinH;
  private int[] skinSize;
  private Image[][] cellImages3;
  private Image[] selectedCellImages;
  private Image[] markerImages;
  public int bannerHeightLimit;
  private int hintTimer2;
  public int buttonWidth;
  public static boolean drawDone;
  public static short[] difficultyTable;
  public static Image[] spriteSet;
  private int cursorSlots;
  private static int screenWidth;

  private final void loadAll() {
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
      spriteSet = null;
      cachedImage = null;
      markerImages = null;
      backgroundImage = null;
      loadedImages = null;
      if (cursorImages != null) {
        cursorImages[0] = null;
      }

      backgroundImages = null;
      cellImages3 = null;
      selectedCellImages = null;
      releaseFonts();
      showMessage(19);
      // menuMode is 2 while loading and -1 once done. Each step adds one unit of load progress.
      menuMode = 2;
      releaseFonts();
      loadLevel();
      addLoadProgress(1);
      loadUnitImages2();
      addLoadProgress(1);
      loadCursorImages();
      addLoadProgress(1);
      loadUnitImages();
      addLoadProgress(1);
      loadHelpSprites();
      addLoadProgress(1);
      loadSoftKeys();
      addLoadProgress(1);
      reloadUnitImages();
      updateObjects();
      addLoadProgress(1);
      loadHelpImages();
      addLoadProgress(1);
      loadExtraImages();
      addLoadProgress(1);
      preloadFrames(2, true);
      addLoadProgress(1);
      loadEffects(true, true);
      addLoadProgress(1);
      loadStatusIcons();
      addLoadProgress(1);
      loadScrollImages();
      addLoadProgress(1);
      loadPopupImages();
      addLoadProgress(1);
      loadResultImages(true);
      addLoadProgress(1);
      loadMainImages();
      measureButtons();
      addLoadProgress(1);
      preloadFrames(2, false);
      addLoadProgress(1);
      showHelp();
      loadStarImage();
      addLoadProgress(1);
      loadBackground(true);
      hasMenu = !drawDone;
      addLoadProgress(1);
      clearTitle();
      resumeSounds();
      screenState = 2;
      menuMode = -1;
      long ms = System.currentTimeMillis();
      // This passes a deadline 100 ms after the current time.
      sleepRemaining(ms + 100L, ms);
      return;
    }
  }

  private final void loadUnitImages2() {
    frameImages = new Image[7];
    frameImagesAlt = new Image[7];
    frameOffsets = new int[7][];
    rowLengths = new int[7];
    unitFrameH = new int[7];
    int[] sizes = {4, 8, 1, 5, 1, 3, 4};
    // Index 0 uses plain names such as "u3"; other indices add a suffix, for example "u3_2".
    String suffix = (currentIndex2 == 0 ? "" : ("_" + currentIndex2));

    for (int i = 0; i < 7; i++) {
      try {
        // Load failures are swallowed, leaving the slot null, and that unit gets no frame data.
        frameImages[i] = FrameTimer.loadImage("u" + i + suffix);

      } catch (OutOfMemoryError memErr) {
      } catch (Exception ignored) {
      }

      if (frameImages[i] != null && frameOffsets[i] == null) {
        rowLengths[i] = sizes[i];
        unitFrameH[i] = 1;
        frameOffsets[i] = getTileSize(frameImages[i], rowLengths[i], unitFrameH[i]);
      }

      if (frameImages[i] != null) {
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

              data = FrameTimer.getPixels(frameImages[i], 0, 0, w = frameImages[i].getWidth(),
                  h = frameImages[i].getHeight(), 2, true);

              frameImagesAlt[i] = Image.createRGBImage(data, w, h, true);
            } catch (Exception e) {
            } catch (OutOfMemoryError memErr) {
            }

            break;
        }

      }

      if (i == 0) {
        if (frameImages[0] != null) {
          // Body size comes from one frame of unit 0, or falls back to one cell when that sheet is
          // missing.
          bodyWidth = frameOffsets[0][0];
          bodyHeight = frameOffsets[0][1];
        } else {
          bodyWidth = cellWidth;
          bodyHeight = cellHeight3;
        }
      }
    }
  }

  private final boolean loadHelpImage(int nn) {
    if (helpImages == null) {
      helpImages = new Image[helpTotal];
      helpFrames = new int[helpTotal][];
      helpFrameW = new int[helpTotal];
      helpFrameH = new int[helpTotal];
      helpSlotsW = new int[helpTotal];
      helpH = new int[helpTotal];
      helpW = new int[helpTotal];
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
      helpSlotsW[nn] = helpImages[nn].getWidth() / helpSprites[nn].getWidth();
      helpH[nn] = 1;
      helpW[nn] = helpSlotsW[nn] * helpH[nn];
      helpFrames[nn] = getTileSize(helpImages[nn], helpSlotsW[nn], helpH[nn]);
      helpFrameW[nn] = helpFrames[nn][0];
      helpFrameH[nn] = helpFrames[nn][1];
    }

    return true;
  }

  private final void loadHelpImages() {
    if (hasSelection()) {
      return;
    }

    for (int j = 0; j < helpTotal; j++) {
      boolean ok;

      // Only help entries whose sprite loaded get a frame sheet.
      if (helpSprites[j] != null && !(ok = loadHelpImage(j))) {
        logHeapUsage();
      }
    }
  }

  private final void loadHelpSprites() {
    if (hasSelection()) {
      return;
    }

    if (helpTotal == 0) {
      return;
    }

    helpSprites = new Image[helpTotal];

    // Only ids listed in helpOrder are loaded; the rest stay null and are skipped by
    // loadHelpImages.
    for (int j = 0; j < helpOrderCount; j++) {
      int nn;

      nn = helpOrder[j];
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
    map = FrameTimer.resources.readBytes(FrameTimer.decodeString(colorTable4) + (currentIndex + 1), -1);
    pos = 0;
    // Bytes are masked with 0xff so sizes read as 0..255, not as negative values. For example, 10
    // by 8 cells with a 16-pixel cell gives a 160 by 128 map.
    mapX = map[pos++] & 0xff;
    mapY = map[pos++] & 0xff;
    cursorX2 = mapX;
    cursorY2 = mapY;
    mapWidth = mapX * cellWidth;
    mapHeight = mapY * cellHeight3;
    // tile data starts after the 15-byte header
    pos = 15;
    resetColumns();

    for (int j = 0; j < cursorY2; j++) {
      for (int j0 = 0; j0 < cursorX2; j0++) {
        byte type;

        // Tile bytes are read signed, so only types 1..127 add a hazard. Zero and negative bytes
        // leave the cell empty.
        if ((type = map[pos++]) > 0) {
          GameScreen.this.addHazard(j0, j, type);
          GameScreen.this.addIndex(type);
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
        levelSpan = count - 1;
        resetRows();
      } else if (j == 1) {
        collisionCapacity = count;
        resetBuffers();
      } else if (j == 2) {
        spikeCapacity = count;
      }

      for (int j0 = 0; j0 < count; j0++) {
        int tx, ty, type;

        tx = map[offset] & 0xff;
        ty = map[offset + 1] & 0xff;
        type = map[offset + 2] & 0xff;
        if (j == 0) {
          // First-layer types below 20 mark the start position, which is kept in levelParams. The
          // last such entry wins. Types of 20 and above are object types offset by 20, so 23 adds
          // object type 3.
          if (type < 20) {
            GameScreen.this.resetLevelAt(tx, ty, type, 0, 1);
            levelParams[0] = tx;
            levelParams[1] = ty;
            levelParams[2] = type;
          } else {
            type -= 20;
            GameScreen.this.addObject(tx, ty, type);
            GameScreen.this.addLevel(type);
          }
        } else if (j == 1) {
          GameScreen.this.addObjectEntry(tx, ty, type);
          GameScreen.this.recordId(type);
        } else if (j == 2) {
          GameScreen.this.addEnemyEntry(tx, ty, type);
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
      backdropFrames = getTileSize(backdropImage, 8, 1);
      backdropW = backdropFrames[0];
      backdropH = backdropFrames[1];
    }
  }

  private final void loadBackground(boolean preview) {
    if (preview && hasSelection()) {
      return;
    }
    if (backgroundImage != null) {
      return;
    }

    try {
      backgroundImage = FrameTimer.loadRawImage("bg_m");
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
    if (hasSelection()) {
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
        frameRegions = getTileSize(cursorImages[nn], mainWidth, mainHeight);
        defaultHeight2 = frameRegions[1];
      }
    }
  }

  private final void loadResultImages(boolean bonus) {
    if (hasSelection()) {
      return;
    }

    loadedImages = new Image[4];
    cursorFrames = new int[4][];
    activeWidths = new int[4];
    fallbackHeights = new int[4];

    resultFrameW = new int[4];
    resultFrameH = new int[4];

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
        resultFrameW[nn] = bonus ? 4 : 13;
        resultFrameH[nn] = 1;

        cursorFrames[nn] = getTileSize(loadedImages[nn], resultFrameW[nn], resultFrameH[nn]);
        activeWidths[nn] = cursorFrames[nn][0];
        fallbackHeights[nn] = cursorFrames[nn][1];
      }
    }
  }

  private final void loadStatusBar() {
    if (hasSelection()) {
      return;
    }

    if (bannerImage == null) {
      try {
        bannerImage = FrameTimer.loadImage(FrameTimer.decodeString(colorTable6));
      } catch (OutOfMemoryError e) {
        logHeapUsage();
      }
    }

    if (bannerImage != null) {
      // bannerHeightLimit is set by loadSoftKeys, so soft keys must load before this for a
      // non-zero height.
      flashTimer = GameScreen.this.addLoadProgress2(bannerHeightLimit);
    }
  }

  private final void loadTitleImage(boolean y) {
    if (hasSelection()) {
      return;
    }
    try {
      cachedImage = FrameTimer.loadImage(FrameTimer.decodeString(colorTable8));
    } catch (OutOfMemoryError memErr) {
      logHeapUsage();
      cachedImage = null;
    }

    if (cachedImage != null) {
      if (cachedImage != null) {
        // scale down to the screen width, keeping the aspect ratio
        if (cachedImage.getWidth() > screenWidth) {
          try {
            cachedImage = FrameTimer.scaleImage(cachedImage, 0, 0, cachedImage.getWidth(), cachedImage.getHeight(),
                screenWidth, cachedImage.getHeight() * screenWidth / cachedImage.getWidth(), 0, true, true);
          } catch (OutOfMemoryError e) {
            logHeapUsage();
          }
        }
      }

      // This is a quarter of the final height, 14 for a 58-pixel image. Progress is added only
      // when y is true.
      bannerY2 = cachedImage.getHeight() >> 2;

      animFrame2 = y ? GameScreen.this.addLoadProgress2(cachedImage.getHeight() + bannerY2) : 0;
    }
  }

  private final void applyDifficulty() {
    // Only entry 1 of the table is used. Cases 3 and 6 share the same sizes, and any unlisted
    // value falls to the default. Cells are always square because cellWidth copies cellHeight3.
    difficulty = (byte) difficultyTable[1];

    switch (difficulty) {
      case 5:
        cellWidthBase = 70;
        cellHeight3 = 96;
        cellWidth = cellHeight3;
        fontHeight = GameScreen.this.fonts[currentLevel].stringWidth("0");
        cellSize = 6;
        difficultyIndex = 4;
        break;
      case 4:
        cellWidthBase = 55;
        cellHeight3 = 59;
        cellWidth = cellHeight3;
        fontHeight = GameScreen.this.fonts[currentLevel].stringWidth("0");
        cellSize = 6;
        difficultyIndex = 3;
        break;
      case 3:
        cellWidthBase = 45;
        cellHeight3 = 45;
        cellWidth = cellHeight3;
        fontHeight = GameScreen.this.fonts[currentLevel].stringWidth("0");
        cellSize = 5;
        difficultyIndex = 2;
        break;
      case 6:
        cellWidthBase = 45;
        cellHeight3 = 45;
        cellWidth = cellHeight3;
        fontHeight = GameScreen.this.fonts[currentLevel].stringWidth("0");
        cellSize = 5;
        difficultyIndex = 2;
        break;
      case 2:
        cellWidthBase = 14;
        cellHeight3 = 16;
        cellWidth = cellHeight3;
        fontHeight = GameScreen.this.fonts[currentLevel].stringWidth("0");
        cellSize = 1;
        difficultyIndex = 0;
        break;
      case 1:
        cellWidthBase = 20;
        cellHeight3 = 21;
        cellWidth = cellHeight3;
        fontHeight = GameScreen.this.fonts[currentLevel].stringWidth("0");
        cellSize = 2;
        difficultyIndex = 1;
        break;
      default:
        cellWidthBase = 32;
        cellHeight3 = 20;
        cellWidth = cellHeight3;
        fontHeight = GameScreen.this.fonts[currentLevel].stringWidth("0");
        cellSize = 3;
        difficultyIndex = 2;
        break;
    }

    // This runs after all sizes above are set.
    GameScreen.this.resetFontSizes();
  }

  private final boolean loadCursorImage(int nn) {
    if (hasSelection()) {
      return false;
    }
    // Whichever of this method or loadCursorImages runs first fixes the array length, cursorSlots
    // or cursorTotal.
    if (arrowImages2 == null) {
      arrowImages2 = new Image[cursorSlots];
    }

    try {
      try {
        arrowImages2[nn] = FrameTimer.loadImage("c" + nn);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }
    } catch (Exception e) {
    }

    if (arrowImages2[nn] != null) {
      return true;
    } else {
      return false;
    }
  }

  private final void loadCursorImages() {
    if (cursorTotal == 0) {
      return;
    }

    if (arrowImages2 == null) {
      arrowImages2 = new Image[cursorTotal];
    }

    // Only the ids listed in the first colState entries of columnHeights are loaded.
    for (int j = 0; j < colState; j++) {
      loadCursorImage(columnHeights[j]);
    }
  }

  private final void loadPopupImages() {
    if (hasSelection()) {
      return;
    }

    backgroundImages = new Image[2];

    String nn = "/pu";

    for (int j = 0; j < 2; j++) {
      try {
        backgroundImages[j] = FrameTimer.loadImage(nn + j);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      // Both popup images are required; if either is missing the whole set is dropped.
      if (backgroundImages[j] == null) {
        backgroundImages = null;
        return;
      }

      switch (j) {
        case 1:
          // The second popup image is split into three equal panels, so 90 pixels wide gives 30.
          panelWidth = backgroundImages[j].getWidth() / 3;
          imageHeight = backgroundImages[j].getHeight();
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

  private final void loadSelectorBackground() {
    int lineHeight;
    // The default selector cell is three text lines tall, so a 14-pixel font gives 42. It is set
    // before the early return, so it holds even when no images load.
    cellHeight2 = ((lineHeight = GameScreen.this.fonts[currentLevel].getHeight()) << 1) + lineHeight;
    cellHeight = cellHeight2;
    if (hasSelection()) {
      return;
    }

    cellImages2 = new Image[4];
    for (int j = 0; j < 4; j++) {
      try {
        try {
          cellImages2[j] = FrameTimer.loadImage("selb" + j);

        } catch (Exception e) {
        }
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      if (cellImages2[j] != null) {

        switch (j) {
          case 1:
            // When the second selector image is present, its frame size replaces the text-based
            // default.
            arrowInsets = getTileSize(cellImages2[j], selectorH, selectorW);
            contentLeft = arrowInsets[0];
            contentTop = arrowInsets[1];
            cellHeight2 = contentLeft;
            cellHeight = contentTop;
            break;
        }
      }
    }
  }

  private void loadSelectorPressed() {
    if (hasSelection()) {
      return;
    }
    String nn = "selp";

    bannerImages = new Image[2];
    for (int j = 0; j < 2; j++) {
      try {
        bannerImages[j] = FrameTimer.loadImage(nn + j);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      if (bannerImages[j] != null) {
        // These maxima only grow and are never reset here, so sizes from earlier calls persist.
        if (bannerHeight < bannerImages[j].getWidth()) {
          bannerHeight = bannerImages[j].getWidth();
        }
        if (selectorMaxH < bannerImages[j].getHeight()) {
          selectorMaxH = bannerImages[j].getHeight();
        }
      }
    }
    bannerWidth = selectorMaxH;
  }

  private void loadSelectorSelected() {
    if (hasSelection()) {
      return;
    }
    String nn = "sels";

    iconImagesAlt = new Image[2];
    for (int j = 0; j < 2; j++) {
      try {
        iconImagesAlt[j] = FrameTimer.loadImage(nn + j);
      } catch (OutOfMemoryError memErr) {
        logHeapUsage();
      }

      if (iconImagesAlt[j] != null) {
        if (starsMaxW < iconImagesAlt[j].getWidth()) {
          starsMaxW = iconImagesAlt[j].getWidth();
        }
        if (starsMaxH < iconImagesAlt[j].getHeight()) {
          starsMaxH = iconImagesAlt[j].getHeight();
        }
      }
    }
  }

  private final void loadSelectorStars() {
    if (hasSelection()) {
      return;
    }
    String nn = "sel_stars";

    try {
      overlayImage = FrameTimer.loadImage(nn);
    } catch (OutOfMemoryError memErr) {
      logHeapUsage();
    }

    if (overlayImage != null && frameDelays == null) {
      frameDelays = getTileSize(overlayImage, starsH, starsW);
      spinnerWidth = frameDelays[0];
      starsFrameH = frameDelays[1];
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

    // This must run before the free space is computed, because it sets bannerWidth.
    loadSelectorPressed();
    int freeSpace;
    int gaps = 4;
    int showBanner = 1;

    // The screen height is split into soft keys, HUD, grid, the pressed-selector row and four
    // equal gaps: above the HUD, between HUD and grid, between grid and selector row, and below
    // it. For example, 320 - 20 - 24 - 200 - 36 leaves 40, so each gap is 10, the grid starts at
    // 44 and the row at 254.
    freeSpace = screenHeight - bannerHeightLimit - hudHeight - gridHeight - bannerWidth;
    if (freeSpace < 0) {
      // not enough room: drop the banner row and one gap
      freeSpace = screenHeight - bannerHeightLimit - hudHeight - gridHeight;
      showBanner = 0;
      gaps--;
    }

    rowGap = freeSpace / gaps;
    rowOneY = rowGap;
    cellOffsetY = rowOneY + hudHeight + rowGap;
    if (showBanner != 0) {
      bannerY = cellOffsetY + gridHeight + rowGap;
    } else {
      // Without room for a gap, the selector row is centered on the middle of the soft-key strip
      // at the bottom of the screen.
      bannerY = screenHeight - (bannerHeightLimit >> 1) - (bannerWidth >> 1);
    }

    loadSelectorSelected();
    loadSelectorStars();
  }

  private final void loadSkins() {
    if (hasSelection()) {
      return;
    }

    cellImages3 = new Image[6][3];
    selectedCellImages = new Image[3];

    int[] nns = new int[] { 2, 0, 1 };

    // Six skins of three parts each, named like "skin2_3". Running out of memory drops every skin.
    for (int j0 = 0; j0 < 6; j0++) {
      for (int j1 = 0; j1 < 3; j1++) {
        int nn0;

        nn0 = nns[j1];
        try {
          try {
            cellImages3[j0][nn0] = FrameTimer.loadImage("skin" + (j0 + 1) + "_" + (nn0 + 1));
          } catch (Exception ignored) {
          }
        } catch (OutOfMemoryError memErr) {
          logHeapUsage();
          cellImages3 = null;
          return;
        }

        // Skin frame size comes from the first part-2 image found and is kept across later calls.
        if (cellImages3[j0][nn0] != null && nn0 == 1 && skinSize == null) {
          skinSize = getTileSize(cellImages3[j0][nn0], skinH, skinW);
        }
      }
    }

    for (int j = 0; j < 3; j++) {
      int nn = nns[j];
      try {
        try {
          selectedCellImages[nn] = FrameTimer.loadImage("skin_lock_" + (nn + 1));
        } catch (Exception ignored) {
        }
      } catch (OutOfMemoryError e) {
        // A missing lock image 0 or 2 drops the lock set; slot 1 may stay null.
        if (nn == 0 || nn == 2) {
          selectedCellImages = null;
          return;
        }
      }
    }

  }

  private final void loadSoftKeys() {
    if (hasSelection()) {
      return;
    }

    if (markerImages == null) {
      markerImages = new Image[3];
    }

    for (int j0 = 0; j0 < 3; j0++) {
      // Only empty slots are loaded, so a call cut short by low memory resumes with the missing
      // keys next time. Sizes come from the last key loaded, and the limit is a quarter of its
      // height, so 64 gives 16.
      if (markerImages[j0] == null) {
        try {
          try {
            markerImages[j0] = FrameTimer.loadImage("soft" + j0);
          } catch (Exception ignored) {
          }
        } catch (OutOfMemoryError memErr) {
          logHeapUsage();
          return;
        }

        if (markerImages[j0] != null) {
          buttonWidth = markerImages[j0].getWidth();
          bannerHeightLimit = markerImages[j0].getHeight() / 4;
        }
      }
    }
  }

  private final void loadFooterImage(boolean y) {
    // The footer image is loaded once; later calls only add the title when y is true.
    if (backImage == null) {
      try {
        try {

          backImage = FrameTimer.loadImageDirect(FrameTimer.decodeString(colorTable7));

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
    // isKeyHeld.
    int n0 = required ? l0 : l1;

    frames = required ? frames0 : frames1;

    for (int j = 0; j < n0; j++) {
      // Ids of 20 or more, and ids already cached, are skipped.
      if (frames[j] < spriteSet.length) {
        if (spriteSet[frames[j]] == null) {
          if (required) {
            preloadSprite(frames[j]);
          } else {
            isKeyHeld(level, frames[j]);
          }
        }
      }
    }
  }

}
