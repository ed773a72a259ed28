import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * runLoadStep builds the level in numbered stages and update advances one frame; the static fields
 * hold shared game state.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int tileHeight;
    public static int tileWidth;
    public static boolean debugOutput;
    public static boolean flagOn;
    public static boolean enabledFlag;
    public static byte currentLevel;
    public static int mapRows;
    public static int maxY;
    public static int mapColumns;
    public static int maxX;
    public static boolean activeFlag;
    public static final int[] frameDataName;
    public static final int[] resourceName2;
    public static final int[] resourceName3;
    public static final int[] resourceName4;
    public static final int[] resourceName5;
    public static final int[] resourceName6;
    public static final int[] resourceName7;
    public static final int[] resourceName8;
    public static final int[] strSrc;
    public static String message;
    private int blockCount;
    private int visibleBlockCount;
    public static int tally;
    private int objectCount;
    private int visibleObjectCount;
    public static int counterCount;
    private int spriteCount;
    private int visibleSpriteCount;
    public static int slotCount;
    public static int selection;
    public static int option;
    public static int stage;
    public static int mode;
    public static Image[] images;
    public static int amount;
    private boolean isLeft;
    private boolean isRight;
    private static boolean stopped;
    public static boolean actionEnabled;
    private boolean screenTapped;
    private boolean flyMode;
    private boolean stunned;
    private boolean pausedOnce;
    public static boolean initialized;
    public static boolean cutscene;
    private boolean gameClear;
    public static boolean hasMenu;
    public static boolean running;
    public static boolean visible;
    private boolean hasAltSprite;
    public static int tickCount;
    public static int offset;
    private int overlayOffset;
    public static int index;
    public static int[] effectTimers;
    public static int startValue;
    public static boolean paused;
    private int flashLevel;
    private int flashState;
    private int[] stunParams;
    public static GameFont[] fonts;
    private Image backgroundImage;
    private int backgroundOffset;
    private int cutsceneOffset;
    public static Font font;
    public static long startTime;
    public Graphics graphics;
    public static int total;
    public static boolean ready;
    public static String title;
    private static int screenHeight;
    private static int textBoxHeight;
    private int slopeRate;
    private int stunTimer;
    private int angle;
    private int dX;
    private int dY;
    private int offsetX;
    private int offsetY;
    public static int limit;
    private int lastPosX;
    private int lastPosY;
    public int[] entryValues;
    public int[] entryStates;
    private int targetState;
    private int state;
    private int fallSpeed;
    private int frame;
    private int frameAngle;
    private int frameCount;
    private int runFrames;
    private int rollFrames;
    private int frameTimer;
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
    public static int keyCode;
    public static int[] values;
    public static boolean loaded;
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
    public static int loadTotal;
    private int introStep;
    private int introProgress;
    private int introLength;
    public static int loadDone;
    public static int loadBarWidth;
    public static int loadScaled;
    public static int loadPercent;
    public static int loadScale;
    private boolean[] layerVisible;
    public static boolean[] flags;
    public static boolean done;
    private int transitionStep;
    private int transitionHeight;
    private int flashFrames;
    private int flashBase;
    public static int entryCount;
    private int wallSize;
    public static boolean inMenu;
    private Image cutsceneImage;
    public static int menuW;
    private Image overlayImage;
    private Image pauseBackdrop;
    public static byte screenState;
    /**
     * Each object: [1] x, [2] y, [3] width, [4] height, [5] state (3 falling, 4 past the map
     * bottom).
     */
    private int[][] objects;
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
    private int lastX1;
    private int lastY1;
    private int lastCameraX;
    private int cameraX;
    private int cameraY;
    private static int hudSize;
    public static int lineGap;
    public int softKeyHeight;
    private int touchMargin;
    public int softkeyBarLeft;
    public static int dragX;
    public static int dragY;
    public static int levelId;
    public static boolean ignoreLoad;
    public static short[] frameHeight;
    public static short[] frameWidth;
    public static short[] frameX;
    public static short[] frameY;
    public static byte[] frameFlags;
    public static short[] frameOffsetX;
    public static short[] frameOffsetY;
    private Image starfall;
    private int starfallH;
    private int starfallW;
    private int[] starfallRec;
    public static String[][] textTable;
    private int moveDelay;
    private int arrowH;
    private int arrowW;
    private Image[] arrowImages;
    private static long milliTime;
    /**
     * Each sprite: [2] centre x, [4] bottom y, [5] width, [6] height, [10] y offset scaled by
     * divSigned8.
     */
    private int[][] sprites;
    private int[] wallH;
    private int[] wallW;
    private int[] wallTime;
    private int[][] wallRec;
    private int[] wallY;
    private Image[] walls;
    private int[] wallX;
    private Image[] items;
    private int[] enemyW;
    private byte[][] itemMasks;
    private int[] visibleSprites;
    private static int screenWidth;
    private static int cameraLead;

    private static void loadFrameTable() {
        int pos = 0;
        byte[] table;
        int count;
        // each record is seven bytes long
        frameX = new short[count = (table = Resources.loader.readBytes(Resources.resourceName(frameDataName), -1)).length / 7];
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
            frameOffsetX[a] = (short) table[pos++];
            frameOffsetY[a] = (short) table[pos++];
            frameFlags[a] = table[pos++];
        }
    }

    private void loadStarfall() {
        if (hasSelection()) {
            return;
        }
        // A missing image is ignored; only out of memory logs heap use. The tile rectangle is
        // computed once.
        try {
            try {
                starfall = Resources.loadImage("star_exp");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            logHeapUsage();
        }
        if (starfall != null && starfallRec == null) {
            starfallRec = getTileSize(starfall, starfallW, starfallH);
        }
    }

    private final void loadArrowImages() {
        // Defaults are set before the early return so arrowW and arrowH always hold a size.
        arrowW = screenWidth >> 1;
        arrowH = tileHeight >> 1;
        if (hasSelection()) {
            return;
        }
        arrowImages = new Image[2];
        for (int i = 0; i < arrowImages.length; i++) {
            try {
                try {
                    arrowImages[i] = Resources.loadImage(new StringBuffer().append("mp").append(i).toString());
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
        textTable = Resources.loader.readStrings(Resources.resourceName(strSrc));
        // Without a string table the record store is destroyed and the stopped flag set.
        if (textTable == null) {
            NET_Lizard.destroyRecordStore();
            stopped = true;
            return;
        }
        // menuW becomes the widest string of row 1 in the current font; the table needs rows 1 and
        // 2.
        for (int i = 1; i <= 2; i++) {
            int maxWidth = 0;
            int testWidth = 0;
            String[] arr = textTable[i];
            for (int j = 0; j < arr.length; j++) {
                testWidth = fonts[currentLevel].measureWidth(arr[j]);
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
    private final boolean loadEW(int i) {
        if (walls == null) {
            walls = new Image[wallSize];
            wallRec = new int[wallSize][];
            wallX = new int[wallSize];
            wallY = new int[wallSize];
            wallW = new int[wallSize];
            wallH = new int[wallSize];
            wallTime = new int[wallSize];
        }
        try {
            try {
                walls[i] = Resources.loadImage(new StringBuffer().append("u").append(20 + i).append("_1").toString());
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            // Out of memory drops the whole walls array; the next call reallocates every wall
            // array, so earlier walls have to be loaded again.
            walls = null;
            return false;
        }
        if (walls[i] != null && wallRec[i] == null) {
            // Frames sit in one row, each as wide as the item image: a 96 px strip over a 32 px
            // item gives 3 frames and wallTime 3; items[i] must be loaded.
            wallW[i] = walls[i].getWidth() / items[i].getWidth();
            wallH[i] = 1;
            wallTime[i] = wallW[i] * wallH[i];
            wallRec[i] = getTileSize(walls[i], wallW[i], wallH[i]);
            wallX[i] = wallRec[i][0];
            wallY[i] = wallRec[i][1];
        }
        return true;
    }

    private final void reloadEW() {
        if (hasSelection()) {
            return;
        }
        for (int i = 0; i < wallSize; i++) {
            boolean boo = true;
            // Only indices with a loaded item; a failure logs heap use and the loop goes on.
            if (items[i] != null && (boo = loadEW(i)) == false) {
                logHeapUsage();
            }
        }
    }

    private final void loadE() {
        if (wallSize == 0) {
            return;
        }
        items = new Image[wallSize];
        itemMasks = new byte[wallSize][];
        for (int i = 0; i < enemyWCnt; i++) {
            // Items are stored at the id from enemyW, not at i, so every id must be below
            // wallSize.
            int j = enemyW[i];
            try {
                try {
                    items[j] = Resources.loadImage(new StringBuffer().append("u").append(20 + j).toString());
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
                slotImages[i] = Resources.loadImage("c1");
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
        redrawProgress();
        if (debugOutput) {
            System.out.println(loadDone);
        }
    }

    /**
     * Steps 0 to 9 are fixed; any other number goes to loadExtraStep.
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
                    tileWidth = (image = Resources.loadImage("c1")).getWidth();
                    tileHeight = image.getHeight();
                    hasAltSprite = Resources.loadImage("u1_1") != null;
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
                    lineGap = fonts[currentLevel].getHeight() >> 2;
                    int fontIndex = secondaryFont(currentLevel);
                    smallFontHeight = fonts[fontIndex].getHeight();
                    smallFontHalf = smallFontHeight >> 1;
                    return;
                }
            case 4:
                {
                    if (Session.current == null) {
                        // A session is created only if none exists, before section 0 loads.
                        Session.start(NET_Lizard.instance);
                    }
                    loadSection((byte) 0);
                    return;
                }
            case 5:
                {
                    int fontHeight = fonts[currentLevel].getHeight();
                    softkeyBarLeft = screenWidth / 3;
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
                    loadSection((byte) 1);
                    return;
                }
            case 8:
                loadLevel(levelId);
                return;
            case 9:
                resetLevel();
                return;
            default:
                loadExtraStep(step);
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
            decayEffects(dt);
            // Cutscenes skip all player and world updates.
            if (cutscene) {
                scrollCutscene();
                decrementCounters();
                updateShake(dt);
                updateFlash();
                return;
            }
            int elapsed = (int) elapsedTime();
            updateActors(elapsed);
            updateFallingObjects(elapsed);
            animateBlocks(elapsed);
            updatePlayer(elapsed);
            updateStun();
            checkPosition(divSigned8(baseX + offsetX), divSigned8(baseY + offsetY));
            // The camera moves after the player, and culling follows so it uses the new camera.
            updateCamera();
            findVisibleSprites();
            findVisibleObjects();
            findVisibleBlocks();
            updateEffects();
            pauseMain();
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
            keyCode = 0;
            screenTapped = false;
        }
        int zoneTop = screenHeight - softKeyHeight - touchMargin;
        // Touches held on either soft key zone (two thirds of the width each, two key heights
        // tall) end here so they never become a tap.
        if (isTouchHeld(screenWidth - (softkeyBarLeft << 1), zoneTop - softKeyHeight, softkeyBarLeft << 1, softKeyHeight << 1)) {
            return;
        }
        if (isTouchHeld(0, zoneTop - softKeyHeight, softkeyBarLeft << 1, softKeyHeight << 1)) {
            return;
        }
        if (isTapped(0, 0, screenWidth, screenHeight)) {
            // 53 is the key code of '5'
            keyCode = 53;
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
        // The player moves only while the camera lag lastX1/lastY1 is within one tile width on
        // both axes.
        if (Resources.absValue(lastX1) <= factor && Resources.absValue(lastY1) <= factor) {
            state = changeTo(state, 3, targetState);
            int move = state << 5;
            // A stun zeroes movement only; animation, collisions and item pickup still run.
            if (stunned) {
                move = 0;
            }
            int deltaAngle = 0;
            if (flyMode) {
                baseX += divSigned8(move);
            } else {
                offsetX += divSigned8(move);
                int distance = Resources.absValue(move);
                // 180 degrees per arcLength of travel, made positive and capped at 180 so the arc
                // ends instead of repeating.
                angle = Resources.absValue(180 * offsetX / arcLength >> 8);
                if (angle > 180) {
                    angle = 180;
                }
                deltaAngle = 180 * distance / toFixed(arcLength);
                switch (moveMode) {
                    case 0:
                        // follow an arc, then keep the last slope
                        if (angle < 180) {
                            // Negated so the path rises up the screen as the angle runs from 0 to
                            // 180.
                            int arcY = -(arcRadius * Resources.sine(angle) >> 8);
                            dX = divSigned8(distance);
                            dY = arcY - offsetY;
                            offsetY = arcY;
                            break;
                        }
                        // Past 180 degrees the arc is over and offsetY keeps the last arc step's
                        // dY/dX slope, scaled by this step's distance.
                        offsetY += divSigned8(distance) * dY / dX;
                        break;
                    case 2:
                        offsetY += slopeRate * divSigned8(distance);
                        break;
                    case 4:
                        {
                            int gravity = tileHeight + (tileHeight >> 1);
                            int travel = fallSpeed * dt;
                            // Fall distance is speed*dt plus gravity*dt*dt/2, then speed gains
                            // gravity*dt; with tileHeight 16, gravity is 24.
                            offsetY += divSigned8(travel + (gravity * dt * dt >> 1));
                            fallSpeed += gravity * dt;
                            break;
                        }
                    default:
                        break;
                }
            }
            animatePlayer(deltaAngle, dt);
            moveWithCollisions(!isLeft && !isRight);
            pickItemsConditional();
            int posX = divSigned8(baseX + offsetX);
            int posY = divSigned8(baseY + offsetY);
            // Both edges are tested, so one call can run leaveMap twice.
            if (posX > maxX) {
                leaveMap(true);
            }
            if (posY > maxY) {
                leaveMap(false);
            }
            lastPosX = baseX + offsetX;
            lastPosY = baseY + offsetY;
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
            frameAngle += deltaAngle;
            // One frame per 30 degrees rolled, in the direction of state's sign; state 0 keeps the
            // frame, and a larger roll still moves only one frame.
            if (frameAngle > toFixed(30)) {
                frameAngle -= toFixed(30);
                if (state > 0) {
                    frame++;
                    if (frame >= rollFrames) {
                        frame = 0;
                    }
                    return;
                }
                if (state < 0) {
                    frame--;
                    if (frame < 0) {
                        frame = rollFrames - 1;
                    }
                }
            }
            return;
        }
        if (moveMode == 4) {
            // Frames runFrames + 3, then runFrames + 2, then 0, 150 ms each.
            if (frame != runFrames + 2 && frame != runFrames + 3) {
                // Run frames step every 100 ms and stop at runFrames; after 300 ms it moves to
                // runFrames + 1 and stays there.
                if (frame < runFrames) {
                    frameTimer += dt;
                    if (frameTimer > 100) {
                        frameTimer -= 100;
                        frame++;
                        if (frame >= runFrames) {
                            frame = runFrames;
                        }
                    }
                } else {
                    frameTimer += dt;
                    if (frameTimer > 300) {
                        frameTimer -= 300;
                        frame = runFrames + 1;
                    }
                }
            } else {
                frameTimer += dt;
                if (frameTimer > 150) {
                    frameTimer -= 150;
                    if (frame == runFrames + 3) {
                        frame = runFrames + 2;
                    } else {
                        frame = 0;
                    }
                }
            }
            // Flying never shows frames past the run cycle.
            if (flyMode && frame >= runFrames) {
                frame = 0;
            }
            return;
        }
        if (moveMode == 2) {
            frameTimer += dt;
            if (frameTimer > 100) {
                frameTimer -= 100;
                frame++;
                if (frame >= frameCount) {
                    frame = 0;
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
        int fadeStep;
        // From flashBase 72: third 24, fade step 6, ramp level 4; each has a floor of 1.
        if ((fadeStep = (third = flashBase / 3) >> 2) < 1) {
            fadeStep = 1;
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
            flashLevel -= fadeStep;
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
                overlayOffset = changeTo(overlayOffset, 2, 0);
            }
            return;
        }
    }

    private final void updateFallingObjects(int dt) {
        for (int i = 0; i < objectCount; i++) {
            int[] object;
            // State 3 falls; past maxY it becomes 4 and stops moving.
            if ((object = objects[i])[5] == 3) {
                object[2] += divSigned8(tileHeight * dt);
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
                int smaller;
                // The first swing uses a sixteenth of the shorter side, at least 1: on 240x320
                // that is 15, then halved to 7, 3, 1.
                shakeAmplitude = (smaller = screenWidth < screenHeight ? screenWidth : screenHeight) >> 4;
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
        lastX1 = changeTo(lastX1, 3, 0);
        lastY1 = changeTo(lastY1, 3, 0);
        cameraX = divSigned8(baseX + offsetX) - cameraLead;
        // Moving left puts the player cameraLead from the right edge instead of the left.
        if (state < 0) {
            cameraX = divSigned8(baseX + offsetX) - (screenWidth - cameraLead);
        }
        // Height minus half its height keeps the player centred, rounding up on odd heights.
        cameraY = divSigned8(baseY + offsetY) - (screenHeight - (screenHeight >> 1));
        int maxCameraX = mapColumns * tileWidth - screenWidth;
        int maxCameraY = mapRows * tileHeight - screenHeight;
        // Clamps apply to camera plus lag so the visible area stays on the map; on a map narrower
        // than the screen the upper clamp wins and the result is negative.
        if (cameraX + divSigned8(lastX1) < 0) {
            cameraX = -divSigned8(lastX1);
        }
        if (cameraX + divSigned8(lastX1) > maxCameraX) {
            cameraX = maxCameraX - divSigned8(lastX1);
        }
        if (cameraY + divSigned8(lastY1) < 0) {
            cameraY = -divSigned8(lastY1);
        }
        if (cameraY + divSigned8(lastY1) > maxCameraY) {
            cameraY = maxCameraY - divSigned8(lastY1);
        }
        // The background moves half the camera shift; this must read lastCameraX before the next
        // line overwrites it.
        scrollBackground(toFixed(lastCameraX - (cameraX + divSigned8(lastX1)) >> 1));
        lastCameraX = cameraX + divSigned8(lastX1);
    }

    private static void decayEffects(int dt) {
        for (int i = effectTimers.length - 1; i >= 0; i--) {
            if (effectTimers[i] > 0) {
                effectTimers[i] -= dt;
            }
            // Timers count down in ms and stop at 0.
            if (effectTimers[i] < 0) {
                effectTimers[i] = 0;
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
        int cx1 = cameraX + divSigned8(lastX1);
        int cy1 = cameraY + divSigned8(lastY1);
        int cx2 = cameraX + divSigned8(lastX1) + screenWidth;
        int cy2 = cameraY + divSigned8(lastY1) + screenHeight;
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
            visibleObjects = new int[objectCount];
        }
        int cx1 = cameraX + divSigned8(lastX1);
        int cy1 = cameraY + divSigned8(lastY1);
        int cx2 = cameraX + divSigned8(lastX1) + screenWidth;
        int cy2 = cameraY + divSigned8(lastY1) + screenHeight;
        for (int i = 0; i < objectCount; i++) {
            int[] object;
            if ((object = objects[i])[1] <= cx2 && object[1] + object[3] >= cx1 && object[2] <= cy2 && object[2] + object[4] >= cy1) {
                visibleObjects[visibleObjectCount++] = i;
            }
        }
    }

    private final void findVisibleSprites() {
        visibleSpriteCount = 0;
        if (visibleSprites == null) {
            visibleSprites = new int[spriteCount];
        }
        int cx1 = cameraX + divSigned8(lastX1);
        int cy1 = cameraY + divSigned8(lastY1);
        int cx2 = cameraX + divSigned8(lastX1) + screenWidth;
        int cy2 = cameraY + divSigned8(lastY1) + screenHeight;
        for (int i = 0; i < spriteCount; i++) {
            int[] sprite;
            int sx = (sprite = sprites[i])[2];
            int sy = sprite[4] + divSigned8(sprite[10]);
            // x is the horizontal centre, y the bottom edge
            if (sx - (sprite[5] >> 1) <= cx2 && sx + (sprite[5] >> 1) >= cx1 && sy - sprite[6] <= cy2 && sy >= cy1) {
                visibleSprites[visibleSpriteCount++] = i;
            }
        }
    }

    /**
     * Runs once per hasMenu request and clears it.
     */
    private final void pauseMain() {
        if (!hasMenu) {
            return;
        }
        setVolumeStep(5);
        pausedOnce = true;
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
            String line = new StringBuffer().append(strPause).append("\r\n").toString();
            strPause = new StringBuffer().append(line).append(textTable[16][i]).toString();
        }
        showText(strPause, left, top, maxW, boxHeight, true, true, true, 128, false);
        refreshDirty();
        clean();
        pauseBackdrop = null;
        screenState = 2;
        ignoreLoad = true;
        hasMenu = false;
    }
}
