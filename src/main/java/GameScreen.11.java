import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game on its own thread: run() shows the menus, then drives input, updates
 * and painting until an exit is requested. Most state is static and shared by the menu, dialog and
 * play code.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int fadeLevel;
    public static boolean isPaused;
    public static boolean debugLog;
    public static boolean allLevelsOpen;
    public static boolean isSlowFrame;
    public static boolean extraMode;
    public static boolean dummyFlag;
    public static byte menuFontIndex;
    public static byte stateFontIndex;
    public static byte dialogFontIndex;
    public static int tickCount;
    public static int frameCount;
    public static boolean hasBack;
    public static boolean soundSupported = true;
    public static boolean musicSupported = true;
    public static boolean hasExtraMenu;
    public static final int[] tableAlpha;
    public static final int[] tableBeta;
    public static final int[] optionsText;
    public static final int[] tableGamma;
    public static final int[] tableDelta;
    public static final int[] tableEpsilon;
    public static final int[] tableZeta;
    public static final int[] tableEta;
    public static final int[] tableTheta;
    public static final int[] tableIota;
    public static String siteUrl;
    private int effectCount;
    public static int cursorMode;
    public static int stepCount;
    public static boolean isDirty;
    public static int gridX;
    public static int gridY;
    public static int gridSize;
    public static int margin;
    public static int[][] levelData;
    public static int[] bestTimes;
    public static boolean showingDialog;
    private static boolean exitRequested;
    public static boolean isDying;
    private boolean firstFrame;
    private boolean cleared;
    private boolean hasSound;
    public static boolean compactMode;
    public static boolean isLocked;
    public static boolean isDead;
    public static boolean autoPlay;
    public static boolean cancelled;
    private boolean isFlying;
    public static boolean singleButton;
    public static boolean altControls;
    private boolean hasImage;
    public static boolean fadeEnabled;
    private boolean extraItemEnabled;
    public static boolean optionsChanged;
    public static boolean isActive;
    public static int activeCount;
    private int pictureOffset;
    /**
     * Two entries, index 0 and 1, holding highlight milliseconds; updateKeyHold sets them to 210.
     */
    public static int[] softKeyTimers;
    private int[][] checkpoints;
    private static byte[][] pauseMenu;
    public static boolean inPauseMenu;
    public static int savedLevel;
    public static int padding;
    public static boolean isTrialMode;
    private int footerOffset;
    private int footerRows;
    private int scrollOffset;
    public static boolean isFirstRun;
    public static TextFont[] fonts;
    private static boolean isPlaying;
    public static boolean isSuspended;
    private static int screenHeight;
    private static int titleHeight;
    private int speedFactor;
    private int bonusCount;
    private int rotationAngle;
    public static int checkpointIndex;
    private int attemptCount;
    private int baseSpeed;
    private int currentSpeed;
    private int speedDelta;
    private int rotation;
    private int rotationSpeed;
    private int[] startPosition;
    public static long levelStartTime;
    private int[][] triggerPoints;
    private int[] helpOrder;
    private int[] triggerStates;
    private int helpTotal;
    private int colState;
    private int cellState;
    private int gridStep;
    private int footerHeight;
    public static int keyRepeat;
    public static boolean cancelPending;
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
    private boolean[] completedLevels;
    public static boolean[] optionChecks;
    public static int selectedIndex;
    public static int[] selectedItems;
    public static boolean isRotated;
    public static int inputMode;
    private int[][] trailPoints;
    private int bufferedRows;
    public static int levelTotal;
    private int bufferedCols;
    private int bufferedCells;
    public static boolean inMainMenu;
    public static int menuTextWidth;
    private static byte[][] mainMenu;
    private Image splashImage;
    private Image logoImage;
    private int pictureY;
    public static byte screenState;
    private int[][] effectPoints;
    private int[] columnHeights;
    private int[] effectTimers;
    public static boolean touchScroll;
    public Image[] backgroundImages;
    public int imageHeight;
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
    public static boolean soundOn;
    public static int volume;
    public static int menuMusicCounter;
    public static boolean drawDone;
    public boolean paintReady;
    public static String[][] menuLabels;
    private int movedBy;
    private int currentMode;
    private int defaultMode;
    public boolean dialogOpen;
    private int levelTicks;
    private int levelTimer;
    private static long frameDuration;
    private static long updateDuration;
    private static long paintDuration;
    private static long deathTime;
    private static long fadeStamp;
    private static long paintStart;
    private static long paintEnd;
    private static long frameStart;
    private int[][] pickupPoints;
    private int[] columnOffsets;
    private int[] pickupStates;
    public static boolean hasMusic;
    private int menuListHeight;
    private byte lastMenuRow;
    private int itemIndex;
    private static int screenWidth;
    private static int screenCenterX;
    public static int pointerY;
    public static int pointerStartY;

    /**
     * Press, release and this variant each call onPointerPressed with exactly one of the last
     * three flags set.
     */
    private static void keyHandler(final int x, final int y) {
        onPointerPressed(x, y, false, false, true);
    }

    /**
     * MIDP calls this on its event thread, not on the thread running run().
     */
    public final void pointerPressed(final int x, final int y) {
        pressHandler(x, y);
    }

    private static void pressHandler(final int x, final int y) {
        onPointerPressed(x, y, true, false, false);
    }

    public final void pointerReleased(final int x, final int y) {
        releaseHandler(x, y);
    }

    private static void releaseHandler(final int x, final int y) {
        onPointerPressed(x, y, false, true, false);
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
    private void updateKeyHold(final int keyCode) {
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
                decayCooldowns((int) (now - lastTime));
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
            movedBy = pointerY - pointerStartY;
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
        keyRepeat = 53;
        return from;
    }

    private void resetBuffers() {
        helpTotal = 0;
        bufferedRows = 0;
        helpOrder = null;
    }

    private final void resetCounters() {
        footerOffset = 0;
        footerRows = 0;
        footerHeight = 0;
    }

    private void resetColumns() {
        colState = 0;
        bufferedCols = 0;
        columnHeights = null;
    }

    private void resetRows() {
        cellState = 0;
        bufferedCells = 0;
        columnOffsets = null;
    }

    // restarts the menu music every second call while the main menu is shown
    private static void resetBonus() {
        // The counter is reset even when the main menu is not shown or playback fails.
        if (menuMusicCounter < 2) {
            return;
        }
        menuMusicCounter = 0;
        final boolean inMenu = inMainMenu;
        try {
            if (inMenu) {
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
                resetLevelAt(startPosition[0], startPosition[1], startPosition[2], 0, 1);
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
        startSession();
        clearEffects();
    }

    private final boolean handleMenuKey(final byte recordId) {
        boolean loaded = false;
        switch (recordId) {
            case 0: {             // options
                // If the options record cannot be opened, this counts as a first run. Defaults are
                // set, written at once with saveState(0), and the method returns false.
                if (!FrameTimer.openForRead("NLGDASH_opt", optionsKey)) {
                    isFirstRun = true;

                    if (musicSupported) {
                        hasMusic = true;
                    } else {
                        hasMusic = false;
                    }

                    isLocked = false;
                    volume = config.defaultVolume;
                    bestTimes = new int[0xA];
                    saveState((byte) 0x00);
                } else {
                    // Fields are read in exactly the reverse of the order saveState writes them
                    // for record 0. Adding or moving a field means changing both lists in mirror
                    // order. Array lengths come from the call, so bestTimes holds 10 entries and
                    // both flag arrays hold levelTotal entries.
                    drawDone = FrameTimer.readBoolean();
                    volume = FrameTimer.readInt(1);
                    hasSound = FrameTimer.readBoolean();
                    hasMusic = FrameTimer.readBoolean();
                    isLocked = FrameTimer.readBoolean();
                    cursorMode = FrameTimer.readInt(1);
                    bestTimes = FrameTimer.readIntArray(0xA);
                    completedLevels = FrameTimer.readBooleanArray(levelTotal);
                    collectedCoins = FrameTimer.readBooleanArray(levelTotal);
                    FrameTimer.close();
                    loaded = true;
                }
                break;
            }
            case 1: {
                if (FrameTimer.exists("NLGDASH_rec")) {
                    FrameTimer.deleteRecord("NLGDASH_rec");
                }
                loaded = true;
                break;
            }
            case 3: {             // continue
                // Returns true only when the continue record exists.
                if (FrameTimer.exists("NLGDASH_con")) {
                    FrameTimer.openForRead("NLGDASH_con", continueKey);
                    savedLevel = FrameTimer.readInt(1);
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
            // The write order mirrors the read order in handleMenuKey case 0, and the two must
            // stay in step.
            case 0: {
                FrameTimer.beginWrite(optionsKey);
                FrameTimer.write(FrameTimer.boolsToBytes(collectedCoins));
                FrameTimer.write(FrameTimer.boolsToBytes(completedLevels));
                FrameTimer.write(FrameTimer.intsToBytes(bestTimes));
                FrameTimer.write(FrameTimer.intToBytes(cursorMode));
                FrameTimer.write(FrameTimer.boolToBytes(isLocked));
                FrameTimer.write(FrameTimer.boolToBytes(hasMusic));
                FrameTimer.write(FrameTimer.boolToBytes(hasSound));
                FrameTimer.write(FrameTimer.intToBytes(volume));
                FrameTimer.write(FrameTimer.boolToBytes(drawDone));
                FrameTimer.saveRecord("NLGDASH_opt");
                FrameTimer.close();
                return;
            }
            case 1: {
                // Creates record 1 empty; handleMenuKey(1) deletes it.
                FrameTimer.createRecord("NLGDASH_rec");
                return;
            }
            case 3: {
                FrameTimer.beginWrite(continueKey);
                FrameTimer.write(FrameTimer.intToBytes(savedLevel));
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
                    lines = FrameTimer.texts.wrapLines(FrameTimer.texts.getText("rot_scr_err"), textFont, width * 3 >> 2, true);
                } catch (Exception ex) {
                }
            }
            if ((lines == null) || (lines.length <= 0)) {
                try {
                    lines = FrameTimer.texts.wrapLines("This screen orientation is not supported.  Please adjust your screen position to continue.", textFont, width * 3 >> 2, true);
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
                siteUrl = NET_Lizard.instance.getujdAppProperty("SiteURL");
            } catch (Exception ex) {
            }
        }
        // MIDlet-Info-URL is the fallback for SiteURL. With neither, siteUrl stays null and item
        // 28 is never added to the menu.
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getujdAppProperty("MIDlet-Info-URL");
            } catch (Exception ex2) {
            }
        }

        GameState.init(this, fonts[stateFontIndex]);

        if (fadeEnabled) {
            try {
                // Fading stays on only if loadSettings returns true; any exception turns it off.
                fadeEnabled = loadSettings();
            } catch (Exception ex4) {
                fadeEnabled = false;
            }
        }
        loadAssets();
        if (exitRequested) {
            return;
        }

        checkPointerSupport();

        if (dummyFlag) {
            for (int i = 0; i < 32; ++i) {
                runStage(i);
            }
            saveState((byte) 0x00);
        } else {
            showIntro();
            if (exitRequested) {
                return;
            }
            final boolean showLogoCheck = shouldShowLogo();
            if (showLogoCheck) {
                showLogo();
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
            } else if (inPauseMenu) {
                screenState = 1;
                advanceTurn();
            }

            screenState = 2;
            long lastTime = System.currentTimeMillis();

            // main game loop
            while (isPlaying) {

                // In trial mode, DeviceInfo may end play and send the player back to the main
                // menu.
                if (isTrialMode && DeviceInfo.onMenuState(inMainMenu)) {
                    resetFrameFlags();
                    keyRepeat = 0;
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
                pollInput();
                if (cancelPending) {
                    keyRepeat = 0;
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
                updateTimers((int) (now - lastTime));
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
    private void advanceTurn() {
        keyRepeat = 0;
        isDirty = false;
        inPauseMenu = true;
        // Row [id][2] holds the toggle state shown for item id: 0 when on, 1 when off.
        pauseMenu[1][2] = (byte) (soundOn ? 0 : 1);
        pauseMenu[18][2] = (byte) (altControls ? 0 : 1);

        // The arrays are static and reassigned here, so removed items stay removed for later
        // calls.
        if (!soundSupported) {
            pauseMenu[13] = removeByteValue(pauseMenu[13], 1);
        }

        if (!musicSupported) {
            pauseMenu[13] = removeByteValue(pauseMenu[13], 18);
        }

        pauseMenu[0] = removeByteValue(pauseMenu[0], 14);

        // calculate drawing parms
        final int lineHeight = fonts[dialogFontIndex].getHeight();
        final int rowHeight;
        if ((backgroundImages != null) && (backgroundImages[1] != null)) {
            rowHeight = this.imageHeight;
        } else {
            rowHeight = lineHeight << 1;
        }
        final int rowGap = rowHeight >> 2;
        int width;
        // Width is text width plus padding on both sides, clamped between screenCenterX and the
        // full screen width. With screen 240, screenCenterX 120, text 90 and padding 8, the 106 is
        // raised to 120 and the box starts at x 60.
        if ((width = menuTextWidth + (padding << 1)) > screenWidth) {
            width = screenWidth;
        } else if (width < screenCenterX) {
            width = screenCenterX;
        }

        final int left = screenCenterX - (width >> 1);

        final int height = titleHeight + (screenHeight >> 3);
        // Centres the box in the area above the soft-key bar.
        final int top = screenHeight - height - softKeyBarHeight >> 1;

        drawLayout(pauseMenu, menuLabels[2], left, top, width, height, rowHeight, rowGap, true);

        boolean repeat = true;
        while (repeat) {
            final byte nextAction = nextAction();

            repeat = false;
            switch (nextAction) {
                case 3: {
                    isPlaying = true;
                    restoreGame(false);
                    break;
                }
                case 4: {
                    togglePause();
                    break;
                }
                case 5: {
                    clearSession();
                    isPlaying = false;
                    exitRequested = true;
                    // Writes savedLevel to the continue record, then the options. exitRequested
                    // ends the outer loop in run.
                    saveState((byte) 0x03);
                    saveState((byte) 0x00);
                    clearImages();
                    break;
                }
                case 11: {
                    selectLevel();
                    // Cancelling level selection goes back to waiting for a pause-menu action
                    // instead of resuming.
                    if (cancelled) {
                        repeat = true;
                        break;
                    }
                    isPlaying = true;
                    savedLevel = pickLevel();
                    enterLevel();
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

        leaveLevel();
        inPauseMenu = false;
        keyRepeat = 0;
    }

    // shows the text dialog with check boxes and applies the checked options
    private final void showCompleted() {
        showingDialog = true;
        screenState = 10;

        // calculate drawing parms
        final int lineHeight = fonts[dialogFontIndex].getHeight();
        final int top = lineHeight + (lineHeight >> 1);
        final int width = screenWidth;
        final int height = screenHeight - top - softKeyBarHeight;
        final int left = screenWidth - width >> 1;

        showTextDialog(FrameTimer.arrayToString(optionsText),
                left, top, width, height, true, false, true, 256, true);

        runDialog();
        // A checked box can only switch its flag on. An unchecked box leaves the flag as it was.
        if (optionChecks[0]) {
            optionsChanged = true;
            isPaused = true;
        }
        if (optionChecks[1]) {
            optionsChanged = true;
            debugLog = true;
        }
        if (optionChecks[2]) {
            optionsChanged = true;
            allLevelsOpen = true;
        }

        closeDialog();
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
            final long currentTimeMillis = System.currentTimeMillis();
            final long elapsed = currentTimeMillis - fadeStamp;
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
        keyRepeat = 0;
        isDirty = false;

        fadeLevel = fadeEnabled ? 255 : 0;

        resetBuffersAndLayout();

        // customize menu
        mainMenu[8][2] = (byte) ((soundOn) ? (volume / 10) : 0);
        mainMenu[9][2] = (byte) (hasMusic ? 0 : 1);
        mainMenu[32][2] = (byte) (hasSound ? 0 : 1);
        mainMenu[33][2] = (byte) ((isLocked) ? 1 : 0);

        mainMenu[37][2] = (byte) (altControls ? 0 : 1);

        if (!soundSupported) {
            mainMenu[1] = removeByteValue(mainMenu[1], 8);
        }

        if (!musicSupported) {
            mainMenu[1] = removeByteValue(mainMenu[1], 9);
        }

        // When hasBack is false, item 33 is removed and isLocked is forced off, so a stored true
        // does not stay in effect.
        if (!hasBack) {
            isLocked = false;
            mainMenu[1] = removeByteValue(mainMenu[1], 33);
        }

        // build menu
        if (!extraItemEnabled) {
            mainMenu[0] = removeByteValue(mainMenu[0], 20);
        }

        if (isTrialMode) {
            final int[] insertAfter = new int[]{18, 43};
            mainMenu[0] = insertTileCode(mainMenu[0], 27, insertAfter);
        } else {
            mainMenu[0] = removeByteValue(mainMenu[0], 27);
        }

        if (siteUrl != null) {
            final int[] insertAfter = new int[]{18, 43, 27};
            mainMenu[0] = insertTileCode(mainMenu[0], 28, insertAfter);
        }
        if (DeviceInfo.hasExtraItem()) {
            final int[] insertAfter = new int[]{18, 43, 27, 28};
            mainMenu[0] = insertTileCode(mainMenu[0], 38, insertAfter);
        }

        final boolean hasContinue = FrameTimer.exists("NLGDASH_con");
        if (hasContinue && !isTrialMode) {
            final int[] insertAfter = new int[]{8, 33, 9, 21};
            mainMenu[1] = insertTileCode(mainMenu[1], 25, insertAfter);
        }

        if (hasExtraMenu) {
            final int[] insertAfter = new int[]{11, 18, 43, 27, 28, 6};
            if (dialogOpen) {
                mainMenu[0] = insertTileCode(mainMenu[0], 29, insertAfter);
            } else {
                mainMenu[0] = insertTileCode(mainMenu[0], 15, insertAfter);
            }
        }

        mainMenu = expandTable(mainMenu, 45);

        // calculate drawing parms
        final int lineHeight = fonts[menuFontIndex].getHeight();
        final int rowHeight;
        if ((backgroundImages != null) && (backgroundImages[1] != null)) {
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
        drawLayout(mainMenu, menuLabels[1], left, top, width, height, rowHeight, rowGap, false);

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
            switch (nextAction()) {
                case 11:
                case 18: {
                    // savedLevel is filled from the continue record first. If none exists, it
                    // keeps its value.
                    handleMenuKey((byte) 3);
                    selectLevel();

                    // Cancelling lays the menu out again and stays in it.
                    if (cancelled) {
                        resetBuffersAndLayout();
                        break;
                    }

                    inMainMenu = false;
                    isPlaying = true;
                    savedLevel = pickLevel();
                    enterLevel();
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
                    showTextDialog(s, screenWidth - dialogWidth >> 1, dialogTop, dialogWidth, dialogHeight, true, false, true, 256, true);
                    runDialog();
                    closeDialog();
                    screenState = 1;
                    break;
                }
                case 13: {
                    showCompleted();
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
                    mainMenu[1] = removeByteValue(mainMenu[1], 25);
                    final int[] insertAfter = new int[]{-1};
                    mainMenu[0] = insertTileCode(mainMenu[0], 18, insertAfter);
                    lastMenuRow = 1;
                    computeMenuLayout();
                    refreshMenu();
                    break;
                }
                case 27: {
                    startGame();
                    break;
                }
                case 28: {
                    openUrl();
                    break;
                }
                case 29: {
                    exitToMenu();
                    break;
                }
                case 38: {
                    break;
                }
                case 43: {
                    // Unlike 11 and 18, this path neither reads the continue record nor calls
                    // pickLevel, so savedLevel is left as it was.
                    selectLevel();
                    if (!cancelled) {
                        inMainMenu = false;
                        isPlaying = true;
                        enterLevel();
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
        leaveLevel();
    }
}
