import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
    public static int fadeLevel;
    public static int difficulty;
    public static boolean paused;
    public static boolean allLevelsOpen;
    public static boolean isGameOver;
    public static boolean busy2;
    public static byte menuFont;
    public static byte defaultFont;
    public static int scrollX2;
    public static int cursorY2;
    public static boolean mirrorGame;
    public static boolean isFirstRun = true;
    public static boolean hasArrows;
    public static boolean isVisible = true;
    public static boolean autoScroll;
    public static final int[] colorTable;
    public static final int[] accentColors;
    public static final int[] anchorPoints;
    public static final int[] offsetTable;
    public static final int[] sizeTable;
    public static int drawFlags;
    public static int animFrame;
    public static int cellW;
    public static int cellAreaW;
    private int objectCount;
    public static boolean isDirty;
    public static int selectedCount;
    public static int[] damageTable;
    public static int tickCount;
    public static int scrollDirection;
    public static boolean levelComplete;
    public static boolean isLoadingLevel;
    public static boolean gameOver;
    public static boolean animating;
    public static boolean isTouchMode;
    public static boolean hasMenu;
    private boolean hasImage;
    public static boolean dimMenuBackground;
    private boolean needsRedraw;
    public static boolean changed;
    public static boolean isMenuReady;
    public static int frameCounter;
    private int titleWave;
    private int animFrame2;
    public static int cursorMode;
    public static int itemCount;
    public static int bulletCount;
    public static boolean transitioning;
    private int moveSpeed;
    private int moveCooldown;
    private int snapTolerance;
    public static TextFont[] fonts;
    public static Font systemFont;
    public static long freeMemory;
    public Graphics bufferGraphics;
    private static int screenHeight;
    private static int canvasHalfH;
    public static int lastScore;
    private int currentScore;
    public static long elapsedNanos;
    private int[][] gridCells;
    public static int bonusTimer;
    public static int[] coinTable;
    public static boolean actionDone;
    public static boolean cancelPending;
    public static int gameTime;
    public static int cellCount;
    public static int animTick;
    public static int coinCount;
    public static int screenMode;
    public static int loadingSteps;
    public static int barBoxHeight;
    public static int barFillWidth;
    public static int barTotalWidth;
    public static String message;
    public static long lastLoadingFrame;
    public static int barBoxWidth;
    public static int barBoxX;
    public static int barBoxY;
    private int backdropH;
    private Image backdropImage;
    public static int hudMode;
    public static String[] popupLines;
    public static int scoreValue;
    public static int labelY;
    public Image splashImage;
    private static Image vignetteImage;
    private static int vignetteHeight;
    private static int vignetteWidth;
    public short barSegments = -1;
    private Image[] cursorImages;
    private Image[] buttonImages;
    public static boolean isDemo;
    private static Random randomSource;
    private int messageId;
    private Image titleImage;
    public static boolean isDragging;
    private Image hintTimer2;
    private int logoY;
    public static byte screenState;
    public static byte menuMode;
    private int[][] enemyTable2;
    public static boolean isTouchEnabled;
    public static boolean isDragEnabled;
    public static boolean isEnding;
    public static boolean isTapping;
    public Image offscreenBuffer;
    public int bufferMode;
    public static int touchY;
    public static int touchX;
    private Image[] markerImages;
    public int bannerHeightLimit;
    private int effectCount;
    public static int clockB;
    public static boolean hasScrollbar;
    public static int hideCount;
    public boolean isDestroyed;
    public static String[][] textTable;
    private int pauseTimer;
    private int lineOffset;
    private int hintTimer;
    private int healthValue;
    private int healthBarValue;
    private int healthMax;
    private static long frameWork;
    private static long frameRest;
    private static long clockStart;
    public static long totalMemory;
    public static boolean scrollLocked;
    public static int scrollX;
    public static int scrollY;
    private int[][] effectRects;
    private int[] effectHs;
    private Image[] bannerImages2;
    public static boolean exitRequested2;
    private byte[][] actionTable;
    private boolean inOptions;
    private byte firstVisibleIndex;
    private int menuViewHeight;
    private byte menuRow;
    private byte currentStep;
    private byte menuVisibleCount;
    private int menuItemGap;
    private int menuItemHeight;
    private int focusIndex;
    private String[] labelTexts;
    private int itemX;
    private int halfHeight;
    private int listX;
    private int listY;
    private int cameraY;
    private static int screenWidth;
    private static int centerX;

    private final void updateProgressBar()
    {
        // The score is capped at currentScore, so the bar value never exceeds healthMax.
        // currentScore must be nonzero. For example, healthMax 100, lastScore 30 and currentScore
        // 60 give 50 before toFixed.
        int score = lastScore > currentScore? currentScore: lastScore;
        healthBarValue = toFixed(healthMax * score / currentScore);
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

        // hintTimer and pauseTimer are decremented only while positive and may end below zero.
        // Only elapsedNanos is clamped at 0, and it is reduced by a millisecond delta.
        if(hintTimer > 0)
            hintTimer = (int)(hintTimer - delta);

        if(elapsedNanos < 0L)
            elapsedNanos = 0L;

        if(pauseTimer > 0)
            pauseTimer = (int)(pauseTimer - delta);

        return delta;
    }

    private final void updateAnimations(int elapsed)
    {
        if(elapsed == 0)
            return;

        for(int i = 0; i < objectCount; ++i)
        {
            int[] obj = effectRects[i];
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
                    int[] enemy = enemyTable2[part];

                    if(obj[9] > 0)
                        obj[10] = toFixed(enemy[2] - obj[4]);
                    else
                        obj[10] = toFixed(enemy[2] + enemy[4] - obj[4] + obj[6]);

                    obj[9] = -obj[9];
                }
            }
        }
    }

    private final void loadLevel(byte[][] actionTable, String[] labelTexts, int listX, int listY, int itemX, int menuViewHeight, int menuItemHeight, int menuItemGap, boolean inOptions)
    {
        resetFrameFlags();
        bonusTimer = 0;
        this.actionTable = actionTable;
        this.labelTexts = labelTexts;
        this.listX = listX;
        this.listY = listY;
        cameraY = listY;
        this.itemX = itemX;
        halfHeight = itemX >> 1;
        this.menuViewHeight = menuViewHeight;
        this.menuItemHeight = menuItemHeight;
        this.menuItemGap = menuItemGap;
        menuRow = 0;
        // The list opens on row 0 at the position stored in its column 3.
        currentStep = this.actionTable[menuRow][3];
        this.inOptions = inOptions;
        computeMenuLayout();
    }

    private final void clearLevel()
    {
        menuViewHeight = 0;
        itemX = 0;
        actionTable = null;
        labelTexts = null;
        hintTimer2 = null;
    }

    private final void paintLevel(Graphics g)
    {
        // clearLevel nulls actionTable, which stops this method from drawing.
        if(actionTable == null)
            return;

        g.setClip(0, 0, screenWidth, screenHeight);

        if(inOptions)
        {
            if(dimMenuBackground)
                fillTranslucent(g, 0, 0, screenWidth, screenHeight, 6385100, 128);

            g.setClip(0, 0, screenWidth, screenHeight);
        } else
        {
            paintBackground(g);

            if(titleImage != null)
            {
                int height = titleImage.getHeight();
                // The title is centred at half of bannerHeightLimit or half its own height above
                // the bottom edge, whichever is larger. Anchor 3 is HCENTER|VCENTER.
                int titleY = bannerHeightLimit > height? screenHeight - (bannerHeightLimit >> 1): screenHeight - (height >> 1);
                g.drawImage(titleImage, screenWidth >> 1, titleY + waveOffset(titleWave), 3);
            }

            if(hasImage)
                drawLogo(g, screenWidth >> 1, logoY, 17);
        }

        if(isMenuMode())
            drawOptionList(g, currentStep, actionTable[menuRow][2]);
        else
            drawMenuItems(g, actionTable[menuRow]);

        if(inOptions)
            drawSoftKeys(g, 0, 3);
        else
            drawSoftKeys(g, 0, menuRow == 0? 1: 3);
    }

    private final byte runGameLoop()
    {
        long lastSpin = System.currentTimeMillis();

        while(true)
        {
            FrameTimer.startFrame();
            lastSpin = System.currentTimeMillis();
            ++frameCounter;
            animFrame2 = approachValue(animFrame2, 2, 0);
            updateBlink();
            scrollHudBand();
            updateOverlay();
            handleTouch(touchX, touchY);

            // bonusTimer holds the pending key code. The positive codes are the MIDP Canvas keypad
            // codes: 35 is pound, 42 is star, and 50, 52, 53, 54 and 56 are the digits 2, 4, 5, 6
            // and 8. Each is paired with a negative code that gets the same handling.
            switch(bonusTimer)
            {
            case -7:
            case 35:
                updateKeyHold(bonusTimer);
                bonusTimer = 0;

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
                updateKeyHold(bonusTimer);

                // In menu mode, while moveCooldown is nonzero, bonusTimer is left set so the
                // select is taken on a later frame.
                if(isMenuMode() && moveCooldown != 0)
                    break;

                bonusTimer = 0;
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
                            runGameLoop3();
                            break;
                        }
                    }

                    // Targets 46 to 51 are entered only when isLevelLocked() returns true.
                    // messageId keeps the chosen item either way.
                    if(targetMenu > 45 && targetMenu <= 51)
                    {
                        messageId = currentStep;

                        if(!isLevelLocked())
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
                    bonusTimer = 0;
                    break;
                }
                // otherwise handled as a move down

            case -2:
            case 56:
                if(isActionMode())
                    break;

                // Left and right fall through into here with bonusTimer still -4/54 or -3/52, so
                // this test fails for them. In menu mode, up and down change the value while left
                // and right move the cursor.
                if(isMenuMode() && (bonusTimer == -2 || bonusTimer == 56))
                {
                    adjustMenuItem(false);
                    bonusTimer = 0;
                    break;
                }

                if(!canMove())
                    break;

                scrollDirection = 2;

                // focusIndex records where a move started only while moveCooldown is zero, so
                // presses made before it returns to zero keep the first start.
                if(moveCooldown == 0)
                    focusIndex = currentStep;

                ++currentStep;

                // Past the last item, a plain list wraps to item 0 and scrolls its window to the
                // top, while a menu list stays on the last item.
                if(currentStep >= actionTable[menuRow][2])
                {
                    if(isMenuMode())
                    {
                        --currentStep;

                        if(moveCooldown == 0)
                            focusIndex = -1;
                    } else
                    {
                        currentStep -= actionTable[menuRow][2];
                        firstVisibleIndex = currentStep;
                    }
                } else
                {
                    // moveCooldown grows by one step per move down and shrinks by one per move up.
                    // Select in menu mode waits while it is nonzero.
                    moveCooldown += toFixed(moveSpeed);

                    if(currentStep - firstVisibleIndex >= menuVisibleCount)
                        ++firstVisibleIndex;
                }

                if(transitioning)
                    setVolumeStep(4);
                break;

            case -3:
            case 52:
                if(isActionMode())
                    break;

                if(!isMenuMode() && adjustMenuItem(false))
                {
                    bonusTimer = 0;
                    break;
                }
                // otherwise handled as a move up

            case -1:
            case 50:
                if(isActionMode())
                    break;

                if(isMenuMode() && (bonusTimer == -1 || bonusTimer == 50))
                {
                    adjustMenuItem(true);
                    bonusTimer = 0;
                    break;
                }

                if(!canMove())
                    break;

                scrollDirection = -2;

                if(moveCooldown == 0)
                    focusIndex = currentStep;

                --currentStep;

                if(currentStep < 0)
                {
                    if(isMenuMode())
                    {
                        ++currentStep;

                        if(moveCooldown == 0)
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
                    moveCooldown -= toFixed(moveSpeed);

                    if(currentStep < firstVisibleIndex)
                        --firstVisibleIndex;
                }

                if(transitioning)
                    setVolumeStep(4);
                break;

            default:
                break;
            }

            actionDone = true;

            if(cancelPending)
            {
                bonusTimer = 0;
                cancelPending = false;
            }

            if(isEnding)
                bonusTimer = 0;

            renderFrame();
            FrameTimer.waitFrame(43L);
        }
    }

    private void initGame()
    {
        releaseResources();
        buttonImages = null;
        cursorImages = null;
        markerImages = null;
        resetLevelData();
        resetScores();
        lineOffset = 0;
        focusIndex = -1;
        isLoadingLevel = true;
        menuMode = 1;
        // screenState 5 shows the loading bar while the loads run. State 1 is set only after the
        // last one.
        screenState = 5;
        // There are eleven addLoadProgress(1) calls below, the same count as the first argument
        // here.
        setLevelParams(11, 0, screenHeight - 2, screenWidth, 2, textTable[0][6]);
        addLoadProgress(1);
        loadResultImages(false);
        addLoadProgress(1);
        loadBackground(true);
        addLoadProgress(1);
        loadSkins();
        addLoadProgress(1);
        loadMainImages();
        measureButtons();
        addLoadProgress(1);
        loadFonts(true, true);
        addLoadProgress(1);
        loadPopupImages();
        addLoadProgress(1);
        loadSoftKeys();
        clockB = toFixed(bannerHeightLimit);
        loadTitleImage(true);
        addLoadProgress(1);
        loadStatusBar();
        addLoadProgress(1);
        loadCursorImage(1);
        preloadFrames(1, false);
        addLoadProgress(1);
        playRandomMusic();
        addLoadProgress(1);
        screenState = 1;
        menuMode = -1;
        clearTitle();
        isLoadingLevel = false;
    }

    private static void playRandomMusic()
    {
        if(isDemo || hideCount != 0)
            return;

        // nextInt() % 4 keeps the sign of nextInt(), so the remainder is in -3..3. Math.abs folds
        // it to a track index 0..3 and cannot overflow on a value that small.
        playMusicTrack(Math.abs(randomSource.nextInt() % 4));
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
                    // view, with scrollX kept within viewWidth() - screenWidth..0 and scrollY kept
                    // within viewHeight() - screenHeight..0.
                    case 100:
                        scrollX -= viewWidth();

                        if (scrollX < viewWidth() - screenWidth)
                            scrollX = viewWidth() - screenWidth;
                        break;

                    case 97:
                        scrollX += viewWidth();

                        if (scrollX > 0)
                            scrollX = 0;
                        break;

                    case 119:
                        scrollY += viewHeight();

                        if (scrollY > 0)
                            scrollY = 0;
                        break;

                    case 115:
                        scrollY -= viewHeight();

                        if (scrollY < viewHeight() - screenHeight)
                            scrollY = viewHeight() - screenHeight;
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
                drawFrame(g);
                break;
            case 1:
            	if(transitioning) {
                    drawFrame(g);
                }

                paintLevel(g);
            	break;
            case 3:
            	// A fadeLevel of 255 or more skips drawing entirely. Values from 1 to 254 darken
            	// the drawn frame with shadeRect.
            	if(fadeLevel >= 255) {
            		break;
            	}

                drawMenu(g, needsRedraw);

                if(fadeLevel > 0 && fadeLevel < 255) {
                    BaseCanvas.shadeRect(g, 0, 0, screenWidth, screenHeight, 0, fadeLevel);
                }
            	break;
            case 4:
            	if(fadeLevel >= 255) {
            		break;
            	}

                drawColoredPanel(g, 0, 0, screenWidth, screenHeight, 0x8DCF);

                if(fadeLevel > 0 && fadeLevel < 255) {
                    BaseCanvas.shadeRect(g, 0, 0, screenWidth, screenHeight, 0, fadeLevel);
                }
            	break;
            case 5:
                g.setClip(0, 0, screenWidth, screenHeight);
                paintLoadingBar(g);
                break;
            case 6:
                drawFrame2(g);
                break;
            case 8:
                drawColoredPanel(g, 0, 0, screenWidth, screenHeight, 0x8DCF);
                drawMenuList(g);

                // In state 8, a tap anywhere becomes the select key 53 and sets exitRequested2.
                if(isTapInside(0, 0, screenWidth, screenHeight))
                {
                    bonusTimer = 53;
                    exitRequested2 = true;
                }
                break;
            case 14:
                drawMessagePanel(g);
                break;
            case 12:
                if(textTable != null) {
                    drawFooter(g, textTable[0][8]);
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
                    BaseCanvas.shadeRect(g, centerX - (vignetteWidth >> 1), canvasHalfH - (vignetteHeight >> 1), vignetteWidth, vignetteHeight, 0, fadeLevel);
                }
                break;
            case 16:
                drawScores(g);
                break;
            case 10:
                if(hasMenu) {
                    drawFrame(g);
                }

                drawPauseMenu(g);
                break;
            case 11:
                paintBackground(g);

                int fontIndex = resolveSpriteIndex(menuFont);
                int lineHeight = fonts[fontIndex].lineHeight();
                int lineGap = fonts[fontIndex].lineGap;
                int lineCount = popupLines.length;
                int padding = lineHeight << 1;
                // Block height is lineCount rows plus the gaps between them. For example, 3 lines
                // of height 10 with gap 2 give 34. With padding of two line heights on each side,
                // the box is 74 tall before the minimum is applied.
                int blockHeight = -lineGap;

                for(int k = 0; k < lineCount; ++k) {
                    blockHeight += lineHeight + lineGap;
                }

                int boxWidth  = labelY + (padding << 1);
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
                    fonts[fontIndex].drawString(g, popupLines[index], centerX, textY, Graphics.HCENTER | Graphics.VCENTER);
					textY += lineHeight + lineGap;
				}
				break;
            }

            if (isGameOver) {
                g.setColor(0);
                int labelWidth = (centerX - (screenWidth >> 3));
                g.setClip(0, 0, labelWidth, 100);
                g.fillRect(0, 0, labelWidth, 100);
                g.setColor(0xff0000);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("P: " + GameScreen.frameRest, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawString("M: " + GameScreen.frameWork, 0, 20, Graphics.LEFT | Graphics.TOP);

                // While isGameOver is set, every painted frame forces a gc before reading free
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
        // A set isEnding clears isTouchEnabled before isEnding itself is reset. isDirty is cleared
        // only while isTapping is set.
        if(isEnding)
            isTouchEnabled = false;

        isDragEnabled = false;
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
            fonts[defaultFont].drawString(g, message, screenWidth >> 1, (screenHeight - fonts[defaultFont].lineHeight()) - fonts[defaultFont].lineHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if(isLoadingLevel)
        {
            g.setClip(barBoxX, barBoxY, barBoxWidth, barBoxHeight);
            g.setColor(0x299E00);
            g.fillRect(barBoxX, barBoxY, barBoxWidth, barBoxHeight);
            g.setColor(0xFFF700);
            g.fillRect(barBoxX, barBoxY, barFillWidth, barBoxHeight);
        } else
        {
            drawLevelCounter(g, centerX, barBoxY, barTotalWidth, 0, false);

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

    private void sendSoundCommand(int command, boolean useGameTime)
    {
        if(!isDemo && hideCount == 0 && hasScrollbar)
        {
            // The connection is opened the first time a sound is sent, after refreshMenu().
            if(Connection.owner == null)
            {
                refreshMenu();
                Connection.open(NET_Lizard.instance);
            }

            // With useGameTime set, the command argument is ignored and gameTime is sent.
            if(useGameTime) command = gameTime;
            Connection.playSound(command);
        }
    }

    private static void playMusicTrack(int track)
    {
        if(!isDemo && hideCount == 0)
        {
            // Music plays only outside demo mode, with hideCount 0 and hasScrollbar set. Players
            // are loaded after opening if none exist.
            if(!hasScrollbar) return;
            if(Connection.owner == null)
            {
                Connection.open(NET_Lizard.instance);
                if(Connection.players == null) Connection.loadPlayers();
            }

            Connection.playMusic(track);
        }
    }

    public final void pointerDragged( int x, int y )
    {
        keyHandler( x, y );
    }
}
