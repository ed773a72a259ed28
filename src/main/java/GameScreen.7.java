import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
    extends BaseCanvas
    implements Runnable {

  public static int cellHeight;
  public static boolean settingOn;
  public static boolean allLevelsOpen;
  public static boolean displayReady;
  public static boolean inputLocked;
  public static byte currentFontIndex;
  public static byte dirY;
  public static byte currentLevel;
  public static int frameCounter;
  public static int cursorY2;
  public static boolean stateChanged;
  public static boolean firstRun = true;
  public static boolean redrawNeeded;
  public static final int[] colorTable;
  public static final int[] offsetTable;
  private int columnCount;
  private int displayCount;
  public static int keyState;
  public static int cursorMode;
  public static int boxX;
  public static int boxY;
  public static int imageHeight;
  public static int[] damageTable;
  public static int viewOffset;
  public static int tickRate;
  public static Image[] arrowImages;
  public static int bulletCount;
  public static boolean busy;
  private boolean onGround;
  private boolean scrollingOut;
  public static boolean isSelecting;
  public static boolean gameStarted;
  public static boolean gameOver;
  public static boolean introShown;
  public static boolean isGameOver;
  public static boolean isMenuReady;
  private boolean ended;
  public static boolean slideInPanel;
  public static boolean menuVisible;
  public static boolean levelWon;
  public static boolean optionSelected;
  public static boolean paintPending;
  public static boolean isDrawReady;
  public static boolean resumePending;
  public static boolean levelLoaded;
  public static int drawFlags;
  public static int isUpdateDue;
  public static int isDrawDone;
  public static boolean pauseRequested;
  private int[][] charWidths;
  private int[] charHeights;
  private Image[] charImages;
  private int[] charSpacing;
  public static int currentIndex;
  public static int spacingBase;
  private int[] expStep;
  private int[] expW;
  private int[] expFrames;
  private int[][] expData;
  private int[] expH2;
  private Image[] expImages;
  private int[] expW0;
  public static BitmapFont[] fonts;
  private Image backdrop;
  private static boolean showLevelSelect;
  public static String statusText;
  private static int screenHeight;
  private int dragDirection;
  private int angle2;
  private int jumpVelocity;
  private int animFrame3;
  private int animLoop;
  private int animStep;
  private int mode;
  private int selectedSlot;
  private int rowCount2;
  public static int bonusTimer;
  public static int[] bonusTable;
  public static boolean actionDone;
  public static boolean cancelPending;
  public static long lastInputTime;
  private boolean[] levelUnlocked;
  public static boolean isSoundLoaded;
  public static int soundVolume;
  public static boolean[] flags;
  public static boolean boolFlag;
  private int scrollY;
  private int scrollStep;
  private int scrollTarget;
  public static int elapsedTicks;
  public static int[] frameDurations;
  public static long startTimeMillis;
  public static int minX;
  public static boolean hasPlayed;
  public static int hintIndex;
  public static String[] labels;
  public static int[] labelIds;
  public static int scoreTotal;
  public static int bestScore;
  public static int bonusMode;
  public static int lineSpacing;
  public static int scrollDelta;
  public static int areaWidth;
  public static int textHeight;
  public static int labelY;
  public static int textX;
  public static int textY;
  public static int originX;
  public static int originY;
  public static int scrollMax;
  public static int scrollMin;
  public static int padTop;
  public static int itemSize;
  public static int itemSpacing;
  public static int padHalf;
  private Image[] thumbCursor;
  public static int levelTotal;
  public static boolean canPlay;
  public static int cellSize;
  public static int fontHeight;
  public static byte difficulty;
  public static byte screenState;
  public static boolean isEnding;
  public static int animTick2;
  public static int menuState;
  public static int cursorOffsetX;
  public static int cursorOffsetY;
  public static Image scrollBody;
  private int camTargetX;
  public static int markerY;
  public static int markerHeight;
  public static int markerWidth;
  public static int markerTrack;
  public static int markerX;
  public static int markerBaseY;
  private Image[] starImages;
  private int starStep;
  private int starHeight;
  private int starWidth;
  private int pauseTimer;
  private static long idleTime;
  public static boolean scrollLocked;
  private byte[][] actionTable;
  private byte menuRow;
  private static int screenWidth;
  public static int pointerStart;
  public static int pointerEnd;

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
      // pauseTimer blocks a new jump for 70 ticks after this one.
      if(pauseTimer <= 0) {
        // Advances the frame state: animLoop goes to 0, animLoop+1 to animLoop, below animLoop to
        // animLoop+2, and animLoop+2 to animLoop+3. Higher values are left unchanged.
        if(animFrame3 == animLoop) {
          animFrame3 = 0;
        } else if(animFrame3 == (animLoop + 1)) {
          animFrame3 = animLoop;
        } else if(animFrame3 < animLoop) {
          animFrame3 = animLoop + 2;
        }
        else if(animFrame3 == (animLoop + 2)) {
          animFrame3 = animLoop + 3;
        }
        // Upward jump speed of 1.5 cells, negative because y grows downward.
        jumpVelocity = -toFixed(cellHeight + (cellHeight >> 1));
        animStep = 0;
        pauseTimer = 70;
      }
    }
    onGround = (false);
    setDimensions(x, y);
    angle2 = 0;
  }

  private final void handleAction() {
    actionDone = true;
    // Each case pairs a negative device key code with a number-pad key; 48 to 57 are '0' to '9',
    // 42 is '*' and 35 is '#'. Clearing bonusTimer consumes the key. Cases that leave it set run
    // again on the next call while the key is held.
    switch(bonusTimer) {
      case -7:
      case 35:
        updateKeyHold(bonusTimer);
        if(gameOver) {
          closeMenu();
          if(isGameOver == false) {
            gameOver = false;
            canPlay = false;
            showLevelSelect = true;
            currentIndex = lastOpenLevel();
            resetLevel();
          }
          bonusTimer = 0;
          return;
        }
        idleTime = 0L;
        pauseRequested = true;
        showLevelSelect = false;
        bonusTimer = 0;
        return;
      case -6:
      case 42:
        // Outside the game-over menu this key does nothing; inside it, it acts like select.
        if(gameOver == false) {
          bonusTimer = 0;
          return;
        }
        // falls through to the select key
      case -5:
      case 53:
        if(gameOver) {
          if(menuState == 0) {
            bonusTimer = 0;
            return;
          }
          updateKeyHold(bonusTimer);
          gameOver = false;
          boolean failed = false;
          switch(selectedSlot) {
            case 0: beginPlay(); break;
            case 1: restoreGame(false); break;
            case 2:
              if(levelWon) {
                // The next level opens only if it exists and is unlocked; otherwise this is
                // treated like quit.
                if(currentIndex + 1 < levelTotal && levelUnlocked[currentIndex + 1]) {
                  currentIndex = currentIndex + 1;
                  resetLevel();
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
              resetLevel();
            }
          }
          bonusTimer = 0;
          return;
        }
        tryJump(-1, -1, false);
        // In mode 2 the key is consumed, so the direction flips once per press instead of every
        // call.
        if(mode == 2) {
          bonusTimer = 0;
        }
        break;
      case -4:
      case 54:
        if(gameOver) {
          if(selectedSlot < (rowCount2 - 1) ) {
            selectedSlot++;
            resetCursor();
          }
          bonusTimer = 0;
          return;
        }
        else {
          if(ended) {
            camTargetX += screenWidth;
            // Pages the camera by one screen width, clamped to the range 0 to cursorY2 -
            // screenWidth.
            if(camTargetX > (cursorY2 - screenWidth)) {
              camTargetX = cursorY2 - screenWidth;
            }
          }
          bonusTimer = 0;
        }
        return;
      case -3:
      case 52:
        if(gameOver) {
          if(selectedSlot > 0) {
            selectedSlot--;
            resetCursor();
          }
          bonusTimer = 0;
          return;
        }
        else {
          if(ended) {
            camTargetX -= screenWidth;
            if(camTargetX < 0) {
              camTargetX = 0;
            }
          }
          bonusTimer = 0;
        }
        return;
      case -2:
      case 56:
        if(gameOver) {
          if( (selectedSlot < (rowCount2 - 1) ) ) {
            selectedSlot++;
            resetCursor();
          }
          bonusTimer = 0;
          return;
        }
        bonusTimer = 0;
        return;
      case -1:
      case 50:
        if(gameOver) {
          if( (selectedSlot > 0) ) {
            selectedSlot--;
            resetCursor();
          }
          bonusTimer = 0;
          return;
        }
        bonusTimer = 0;
        return;
      case 48:
        bonusTimer = 0;
        return;
      case 49:
        // Keys 1, 3, 7 and 9 act only when allLevelsOpen.
        if(allLevelsOpen) {
          ended = !ended;
        }
        bonusTimer = 0;
        return;
      case 51:
        if(allLevelsOpen) {
          levelWon = true;
          layoutMenu();
        }
        bonusTimer = 0;
        return;
      case 55:
        if(allLevelsOpen && currentIndex > 0) {
          currentIndex = currentIndex - 1;
          resetLevel();
        }
        bonusTimer = 0;
        return;
      case 57:
        if(allLevelsOpen && currentIndex < (levelTotal - 1) ) {
          currentIndex = currentIndex + 1;
          resetLevel();
        }
        bonusTimer = 0;
        return;
      default:
        break;
    }
  }

  private static boolean checkRepeat() {
    // Key-repeat gate; keyPressed resets it. The first call after a press returns true and calls 2
    // to 6 return false. From call 7 onward it returns true on every call.
    isDrawDone++;

    if( (isDrawReady) ) {
      isDrawReady = false;
      return true;
    }
    if(isDrawDone > 6) {
      return true;
    }
    return false;
  }

  public final void keyPressed(int keyCode) {
    // Gets the raw code before PseudoKeyEvent remaps it.
    handleKeyScroll(keyCode);
    isDrawDone = 0;
    isDrawReady = true;

    try {
      // If remapping throws, the raw key code is kept.
      keyCode = PseudoKeyEvent(keyCode);
    }
    catch(Exception e) {
    }

    onUserInput();

    // DeviceInfo and GameState get the key first. When either consumes it, bonusTimer is not set.
    if(DeviceInfo.handleKeyPressed(keyCode) == true) {
      return;
    }

    if(GameState.handleKeyPressed(keyCode) == true) {
      return;
    }

    switch(screenState) {
      case 10:
        if(busy) {
          long now;
          // Keys count toward cheat detection only when more than 1000 ms have passed since
          // startTimeMillis. The buffer shifts left, so the newest key is always last.
          if( ( (now = System.currentTimeMillis() ) - startTimeMillis) >
             1000) {
            // keep the most recent keys for cheat code detection
            for(int i = 0; i < (bonusTable.length - 1); i++) {
               bonusTable[i] = bonusTable[i + 1];
             }

             bonusTable[bonusTable.length - 1] = keyCode;
          }

          checkCheatCode();
        }
        break;
      default:
        break;
    }

    bonusTimer = keyCode;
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
      bonusTimer = 0;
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
    bonusTimer = 0;
    scrollY = 0;
    scrollDelta = 0;

    hintIndex = dirY;
    itemSize = (cellSize + fontHeight);
    // With the marker enabled, the right column is 4 px wider than the padding.
    itemSpacing = (useClassicEffect ? itemSize + 2 + 2 : itemSize);
    padTop = padHalf = itemSize >> 1;

    originX = myposx;
    originY = myposy;
    areaWidth = dx2;
    elapsedTicks = dy1;
    textX = myposx + itemSize;
    textY = myposy + padHalf;
    // labelY holds the text column width. It leaves itemSize on the left and an itemSpacing column
    // on the right for the scroll marker.
    labelY = dx2 - itemSize - itemSpacing;
    textHeight = dy1 - padHalf - padTop;
    hasPlayed = useEncode;
    boolFlag = setPosCenter;
    // Order matters here. Labels must be split before computeLineHeights sums them. scoreTotal
    // must exist before the gameStarted branch and setScrollRange use it.
    setTextLines(resID, boolFlag);
    computeLineHeights();
    lineSpacing = toFixed(fonts[hintIndex].getHeight() +
                          (fonts[hintIndex].getHeight() >> 1) );
    if(gameStarted == true) {
      initDirection(3);
      // In game the box shrinks to the text height and is centred vertically on the screen.
      textHeight = scoreTotal;
      textY = (screenHeight - textHeight) >> 1;
      originY = textY - padHalf;
      elapsedTicks = textHeight + padHalf + padTop;
    }

    isSoundLoaded = hasIcon;
    soundVolume = iconType;
    setScrollRange(isSoundLoaded);

    isSelecting = useClassicEffect;
    if(isSelecting) {
      loadScrollBody();
      markerHeight = textHeight >> 3;
      if(scrollBody != null) {
        markerHeight = scrollBody.getHeight();
      }
      markerWidth = 4;
      // Centres the 4-px marker in the right column; for example, itemSpacing 20 puts it 8 px in.
      markerX = textX + labelY + ( (itemSpacing - markerWidth) >> 1);
      markerBaseY = textY;
      markerTrack = textHeight;
      // Restarts the marker's grow-in animation in drawMarker.
      isUpdateDue = 0;
    }

    boolean[] initialFlags;
    flags = initialFlags = (new boolean[] {
        false, false, false, false});
  }

  private static void computeLineHeights() {
    int i;
    int colCount;

    if(labels == null) {
      return;
    }

    labelIds = new int[labels.length];

    colCount = boxX;
    frameDurations = new int[colCount];
    for(i = colCount - 1; i >= 0; i--) {
      frameDurations[i] = -1;
    }

    for(i = 0; i < labels.length; i++) {
      // Lines starting with the "00000" marker are measured with the currentFontIndex font instead
      // of the text font.
      if(labels[i].startsWith("00000") == true) {
        labelIds[i] = fonts[currentFontIndex].getHeight();
      }
      else {
        labelIds[i] = fonts[hintIndex].getHeight();
      }
    }

    scoreTotal = 0;

    // The first line is left out of the scrollable height unless hasPlayed. drawText skips it in
    // the same way, and drawScene draws labels[0] separately as a title.
    for(i = hasPlayed ? 0 : 1; i < labelIds.length; i++) {
      scoreTotal += labelIds[i];
    }
  }

  private static void setTextLines(String resID, boolean centered) {

    labels = (null);

    if(centered == true) {
      resID = FrameTimer.textUtil.getString(resID);
    }
    if(gameStarted == true) {
      // replace the status placeholder with the current counter value
      int ls = resID.indexOf(statusText);
      int sl = statusText.length();

      StringBuffer buf = new StringBuffer();
      buf.append(resID.substring(0, ls) );
      buf.append(animTick2);
      buf.append(resID.substring(ls + sl, resID.length() ) );
      resID = buf.toString();
    }
    if(gameStarted == true) {
      // A leading line break pushes the text down by one line when gameStarted.
      resID = new StringBuffer().append("\r\n").append(resID).toString();
    }
    labels = FrameTimer.textUtil.splitLines(resID, fonts[hintIndex], labelY, true);

    // minX is the number of split lines and bounds the loop in drawText.
    minX = labels.length;
  }

  private final void drawText(Graphics g) {
    int i, j, k;

    int dx = cursorOffsetX;
    int dy = cursorOffsetY - scrollY;
    if(slideInPanel) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if(drawSlidingFrames(g, originX + (areaWidth >> 1), originY +
                          (elapsedTicks >> 1), 3) == true) {
        return;
      }
    }

    drawScene(g, dx, dy);

    drawMarker(g, dx, dy);

    j = textX + dx;
    // The first line's top is the box bottom minus the scroll position. In manual mode scrollMin
    // equals textHeight, so the first line starts at the top edge. In auto mode scrollMin is 0, so
    // the text starts just below the box.
    k = textY + dy + textHeight - ( (bestScore + bonusMode) >> 8);
    i = hasPlayed ? 0 : 1;
    int num = minX;

    g.setClip(textX + dx, textY + dy, labelY, textHeight);

    String str = (null);

    for(; i < num; i++) {
      // Only lines overlapping the visible box are drawn. k still advances for skipped lines, so
      // later lines keep their position.
      if(labelIds != null && i < labelIds.length && labels != null && i < labels.length &&
         (k >= ( (textY + dy) - labelIds[i]) ) && (k <= (textY + dy + textHeight) ) &&
          (labels[i] != null) )
      {

        str = labels[i];

        int curx = j;
        // lines ending in the marker get the counter value appended
        if(str.endsWith("00000") ) {

          // Drops the 5-character marker, then draws the counter right after the remaining text.
          str = str.substring(0, str.length() - 5);

          fonts[hintIndex].drawString(g, str, curx,
                                            k + (labelIds[i] >> 1), Graphics.VCENTER | Graphics.LEFT);

          curx += fonts[currentFontIndex].stringWidth(str);

          str = new StringBuffer().append(animTick2).append("").toString();
          fonts[hintIndex].drawString(g, str, curx,
                                            k + (labelIds[i] >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
        else {
          fonts[hintIndex].drawString(g, str, curx,
                                            k + (labelIds[i] >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
      }
      k += labelIds[i];
    }

  }

  private final int runScrollLoop() {
    int action = 0;
    final long frameDelay = 33L;
    boolean scrolling = true;
    long last;
    bonusTimer = 0;
    renderFrame();
    last = System.currentTimeMillis();
    while(scrolling) {
      long now = System.currentTimeMillis();
      long elapsed = now - last;
      last = now;
      drawFlags++;
      scanCheatKeys();
      tickRotation((int) elapsed);

      lineSpacing = approachValue(lineSpacing, 2, 0);

      markerY = markerBaseY;
      if(scrollMax - scrollMin != 0) {
        // Maps the scroll position onto the marker track. With min 0, max 200, position 100, track
        // 120 and marker 20, the marker sits 50 px below markerBaseY. The guard avoids dividing by
        // zero when the range is empty.
        markerY +=
            ( ( (bestScore >> 8) - scrollMin) * (markerTrack - markerHeight) ) /
            (scrollMax - scrollMin);
      }
      FrameTimer.processEvents();
      action = bonusTimer;
      boolean stopTracking = false;
      switch(bonusTimer) {
        case 35:
          if(busy) {
            break;
          }
        case -7:
        case -6:
        case -5:
        case 42:
        case 53:
          updateKeyHold(bonusTimer);
          if(!busy || bonusTimer != 35) {
            if(gameStarted == true) {
              if(bonusTimer != (-7) && bonusTimer != 35) {
                isMenuReady = true;
              }
              else {
                isMenuReady = false;
              }
            }
            bonusTimer = 0;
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
          bulletCount = (2);
          if(isSelecting) {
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
          bulletCount = (-2);
          if(isSelecting) {
            scrollDelta -= 256;
            // The lower cap is widened by soundVolume so that upward momentum can still cancel the
            // automatic scroll speed.
            if( (scrollDelta < -1280 - soundVolume) ) {
              scrollDelta = -1280 - soundVolume;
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
      if( (isSoundLoaded) ) {
        speed = soundVolume;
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

      // bestScore is the scroll position in 8.8 fixed point (pixels << 8). scrollDelta adds
      // momentum on top of the auto speed. For example, a speed of 128 moves half a pixel per
      // frame.
      bestScore += (speed + scrollDelta);
      if( (bestScore >> 8) > maxy) {
        bestScore = (resetHigh << 8);
      }
      if( (bestScore >> 8) < miny) {
        bestScore = (resetLow << 8);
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
        bonusTimer = 0;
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
    if(isSelecting) {
      boolean ready = true;
      if(isUpdateDue < markerTrack) {
        ready = false;
        // The marker clip grows by 1/16 of the track per frame, so the grow-in takes about 16
        // frames. It is centred vertically, and the marker itself appears only once fully grown,
        // or at once when canPlay.
        isUpdateDue += (markerTrack >> 4);
        if(isUpdateDue > markerTrack) {
          isUpdateDue = markerTrack;
        }
      }
      int h;
      if(isUpdateDue < (markerTrack) ) {
        h = isUpdateDue;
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
      scrollMax = textHeight + scoreTotal;
    }
    else {
      // Manual mode starts with the first line at the top of the box. It stops when the last line
      // (one font height) reaches the top. Auto mode runs from fully below the box to fully above
      // it.
      scrollMin = textHeight;
      scrollMax = textHeight + scoreTotal -
                  fonts[hintIndex].getHeight();
    }
    // The scroll position is stored in 8.8 fixed point.
    bestScore = (scrollMin << 8);
  }

  private final void drawScene(Graphics g, int nx, int ny) {

    if(slideInPanel) {
      g.setClip(0, 0, screenWidth, screenHeight);
      drawPanel(g, originX + nx, originY + ny, areaWidth,
                         elapsedTicks);
      drawArrows(g, 0, (-1) );
    }
    else {
      if(gameStarted) {
        drawFrame(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, originX + nx, originY + ny, areaWidth,
                           elapsedTicks);
        drawArrows(g, 0, (1) );
      }
      else {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xE2C46A);
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintBackground(g);

        int fontId = findPrevLoaded( (int) currentLevel);
        int x2 = screenWidth >> 1;
        int y2;
        y2 = fonts[fontId].getHeight() + (fonts[fontId].getHeight() >> 1);
        {
          y2 >>= 1;
        }

        drawPanel(g, originX, originY, areaWidth, elapsedTicks);

        fonts[fontId].drawString(g, labels[0], x2,
                                          y2 - divSigned8(lineSpacing),
                                          Graphics.VCENTER | Graphics.HCENTER);
        drawArrows(g, (-1), 3);
      }
    }

    if(isTapInside(originX, originY, areaWidth,
                                         elapsedTicks) ) {
      // A tap inside the box is turned into key code -7, which runScrollLoop treats as a closing
      // key.
      bonusTimer = (-7);
    }

    if(isSelecting == true) {
      if(isPointerInside(originX, originY, areaWidth, elapsedTicks) ) {
        // Drag distance in fixed point, applied once to the scroll position and then cleared.
        bonusMode = (pointerEnd - pointerStart) << 8;
      }
      if(isEnding) {
        bestScore += bonusMode;
        bonusMode = 0;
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
        if(arrowImages[i_ii] != null && damageTable == null) {
          damageTable = getTileSize(arrowImages[i_ii], imageHeight, boxY);
          tickRate = damageTable[1];
        }
      }
    }
  }

  private void loadStarImages() {
    int ii;

    if(hasSelection() == true) {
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
  }

  private final void loadDigitImages() {
    if(hasSelection() == true) {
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
    if(hasSelection() == true) {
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
            expData[i_ii] = getTileSize(expImages[i_ii],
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

    if(hasSelection() == true) {
      return;
    }

    if(cursorMode == 0) {
      return;
    }

    // Picks a backdrop index from 0 to cursorMode - 1; the check below keeps it in range.
    spacingBase = FrameTimer.randomInt(0, cursorMode - 1);
    if(spacingBase >= cursorMode) {
         spacingBase = cursorMode - 1;
    }
    path = new StringBuffer().append(FrameTimer.decodeString(colorTable) ).append(
        spacingBase).append(".jpg").toString();
    try {
      backdrop = FrameTimer.loadJpeg(path);
      backdrop = cloneImage(backdrop);
    }
    catch(Exception e) {
    }
    catch(OutOfMemoryError e) {
      logHeapUsage();
    }
  }

  private void loadFonts(boolean loadPrimary, boolean loadSecondary) {

    if(hasSelection() == true) {
      return;
    }

    if(loadPrimary) {
      // A font whose index equals currentLevel is not reloaded.
      if(currentFontIndex != currentLevel) {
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
      if(dirY != currentLevel) {
        try {
          fonts[dirY].image = FrameTimer.loadImage("fnt" + dirY);
        }
        catch(OutOfMemoryError e) {
          logHeapUsage();
        }
      }
    }
  }

}
