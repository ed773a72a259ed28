import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static boolean isRunning = true;
    public static boolean isDemo;
    public static boolean gameOver2;
    public static byte screenState;
    public static final int[] cellStates;
    public static final int[] colorTable7;
    private int dragDirection;
    private int angle2;

    public static int lastScore;

    private int bodyHeight;

    public static byte currentLevel;

    private int lastX;
    private int lastY;

    public int[] hitXs;
    private int dragOffset3;

    public static boolean isFirstRun;

    public static int volume;
    public static boolean isPaused;
    public static boolean allLevelsOpen;
    public static boolean isLocked;
    public static boolean canMove;
    public static boolean levelFailed;
    public static boolean autoScroll;
    public static boolean transitioning;
    public static boolean dirty;
    public static int cellHeight3;
    public static int cellWidth;

    private int baseValue;
    private int directionX;

    private int mode;

    private int bodyWidth;

    private int[][] gridCells;

    private int tileIndex;

    public static int bonusTimer;
    public static int[] bonusTable;
    public static boolean actionDone;
    public static boolean cancelPending;

    public static TextFont[] fonts;

    public static int lastBgMode3;
    public static int barBoxHeight;
    public static int gcCounter;
    public static String message;
    public static int barBoxWidth;
    public static int barBoxX, barBoxY;

    public static boolean[] flags;
    public static long startTimeMillis;

    public static String pendingUrl;

    public static int bestScore;
    private int[][] enemyTable;
    private int collisionCapacity;
    private int hazardCapacity;
    private int spikeCapacity;
    private int levelSpan;
    public static boolean canPlay;
    private int messageId;
    private Image backImage;
    public static boolean isEnding;
    public static int animTick2;
    private int[][] hitBoxes;
    private int camX, camY;
    public static boolean hasScrollbar;
    private int tickCounter;
    private static long fadeStamp;
    private static long startTime;
    private int[][] effectRects;
    private byte[][] collisionMasks;
    public static boolean hasMusic;
    private byte[][] actionTable;
    private boolean inOptions;
    private byte menuRow;
    private byte currentStep;

    public static byte dirY;
    public static byte difficulty;
    public static int scrollX2;
    public static int scrollY2;
    public static int cursorX2;
    public static int levelCount;
    public static boolean levelCompleted;
    private int objectIndex;
    private int hazardFieldCount;
    private int hazardCount;
    public static int attempts;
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
    public static boolean gameOver;
    private boolean onGround;
    private boolean hasSound;
    public static boolean isCompact;
    private boolean needsRedraw;
    private boolean isTileMode;
    private int animFrame2;
    private int[][] levelLinks;
    private int moveSpeed;
    private int moveCooldown;
    private static int screenHeight;
    private int offsetX;
    private int offsetY;
    private int currentScore;
    private int animFrame3;
    private int pointerX;
    private int pointerY;
    public static byte cheatState;
    public static int barFillWidth;
    public static int barTotalWidth;
    public static int totalAttempts;
    private int[][] enemyTable2;
    private int itemOffset;
    private int focusIndex;
    private static int screenWidth;

    private final void runGameLoop3() {
        screenState = 14;
        resetFrameFlags();
        bonusTimer = 0;
        System.currentTimeMillis();
        while (screenState == 14) {
            try {
                FrameTimer.startFrame();
                System.currentTimeMillis();
                long frameDelay = 0L;
                updateBlink();
                scrollHudBand();
                renderFrame();
                // bonusTimer holds the last key code. '#', '5', '4' and '6' arrive as 35, 53, 52
                // and 54.
                switch (bonusTimer) {
                    case -7:
                    case 35:
                        // Exit keys are cleared after use, so one press is not handled again next
                        // frame.
                        updateKeyHold(bonusTimer);
                        screenState = 0;
                        bonusTimer = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        updateKeyHold(bonusTimer);
                        if (isLevelLocked())
                            screenState = 0;
                        bonusTimer = 0;
                        break;
                    case -4:
                    case 54:
                        // The left/right cases do not clear bonusTimer. The step repeats every
                        // frame while it is set, limited to messageId 0..5. focusIndex is taken
                        // only when a move starts from zero cooldown.
                        if (isMoveAllowed() && messageId < 5) {
                            if (moveCooldown == 0)
                                focusIndex = messageId;
                            ++messageId;
                            moveCooldown += toFixed(moveSpeed);
                        }
                        break;
                    case -3:
                    case 52:
                        if (isMoveAllowed() && messageId > 0) {
                            if (moveCooldown == 0)
                                focusIndex = messageId;
                            --messageId;
                            moveCooldown -= toFixed(moveSpeed);
                        }
                        break;
                    default:
                        break;
                }
                actionDone = true;
                if (cancelPending) {
                    bonusTimer = 0;
                    cancelPending = false;
                }
                // cancelPending and isEnding both drop any pending key before the frame is paced.
                if (isEnding)
                    bonusTimer = 0;
                FrameTimer.syncFrame(43L);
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
                animFrame2 = approachValue(animFrame2, 2, 0);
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
        hasScrollbar = soundOn;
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
        setDimensions(-1, -1);
        setTargetIndex(target);
        // The pointer starts at the horizontal centre and bottom edge of the cell. With cellWidth
        // 16 and col 3, x is 3*16 + 8 = 56 before toFixed.
        pointerX = toFixed(col * cellWidth + (cellWidth >> 1));
        pointerY = toFixed(row * cellHeight3 + cellHeight3);
        resetPointer();
    }

    private final void addObjectEntry(int x, int y, int kind) {
        if (gridCells == null) {
            gridCells = new int[collisionCapacity][9];
            objectIndex = 0;
        }

        // Layout: 0 kind, 1 column, 3 row, 2 and 4 pixel position, 5 and 6 cell size. At most
        // collisionCapacity entries fit before the table is rebuilt.
        gridCells[objectIndex][0] = kind;
        gridCells[objectIndex][1] = x;
        gridCells[objectIndex][3] = y;
        gridCells[objectIndex][2] = x * cellWidth;
        gridCells[objectIndex][4] = y * cellHeight3;
        gridCells[objectIndex][5] = cellWidth;
        gridCells[objectIndex][6] = cellHeight3;
        ++objectIndex;
    }

    private final void addEnemyEntry(int x, int y, int kind) {
        if (enemyTable == null) {
            enemyTable = new int[spikeCapacity][3];
            markerCount = 0;
        }

        // At most spikeCapacity entries fit into the table allocated here.
        enemyTable[markerCount][0] = x;
        enemyTable[markerCount][1] = y;
        enemyTable[markerCount][2] = kind;
        ++markerCount;
    }

    // Inserts the code after the last of the given codes already present (data starts at index 4).
    private static byte[] insertTileCode(byte[] tiles, int code, int[] codes) {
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
        if (enemyTable2 == null) {
            // Capacity is one entry per grid cell, cursorX2 * scrollX2, fixed when the table is
            // first built.
            hazardCapacity = cursorX2 * scrollX2;
            enemyTable2 = new int[hazardCapacity][hazardFieldCount];
            hazardCount = 0;
        }

        enemyTable2[hazardCount][0] = type;
        enemyTable2[hazardCount][1] = x * cellWidth;
        // Field 1 is pixel x and field 2 pixel y; fields 3 and 4 are the size. Types 6 and 8 to 11
        // are half a cell tall, and types 7, 12 and 13 span 4x4 cells.
        enemyTable2[hazardCount][2] = y * cellHeight3;
        switch (enemyTable2[hazardCount][0]) {
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
                enemyTable2[hazardCount][3] = cellWidth;
                enemyTable2[hazardCount][4] = cellHeight3 >> 1;
                break;
            case 7:
            case 12:
            case 13:
                enemyTable2[hazardCount][3] = 4 * cellWidth;
                enemyTable2[hazardCount][4] = 4 * cellHeight3;
                break;
            default:
                enemyTable2[hazardCount][3] = cellWidth;
                enemyTable2[hazardCount][4] = cellHeight3;
        }

        switch (enemyTable2[hazardCount][0]) {
            case 8:
            case 10:
                enemyTable2[hazardCount][5] = 1;
                break;
            default:
        }

        ++hazardCount;
    }

    private final void addTrailPoint(int x, int y) {
        if (isTileMode) {
            hitBoxes[tileIndex][0] = x;
            hitBoxes[tileIndex][1] = y;
            // The colour is a random 0xRRGGBB value, one byte for each channel.
            hitBoxes[tileIndex][2] = (FrameTimer.randomInt(0, 255) << 16) + (FrameTimer.randomInt(0, 255) << 8) + (FrameTimer.randomInt(0, 255));
            ++tileIndex;
            // hitBoxes is a ring buffer; once full, the oldest point is overwritten.
            if (tileIndex >= hitBoxes.length) {
                tileIndex = 0;
            }
        }
    }

    private final void markObjectHit(int x, int y, int bit) {
        int x1 = (x * cellWidth) + (cellWidth >> 1);
        int y1 = y * cellHeight3 + (cellHeight3 >> 1);

        for (int i = 0; i < objectCount; ++i) {
            int[] item;
            // Only portal kinds 184 and 185 take bits. The box tested is centred on field 2, with
            // its bottom edge at field 4. Only the first portal containing the cell centre is
            // marked.
            if ((item = effectRects[i])[0] == 184 || item[0] == 185) {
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
        if (effectRects == null) {
            effectRects = new int[levelSpan][14];
            objectCount = 0;
        }

        effectRects[objectCount][0] = kind;
        effectRects[objectCount][1] = x;
        effectRects[objectCount][3] = y;
        if (kind == 106) {
            effectRects[objectCount][9] = 1;
        } else if (kind == 0) {
            // Each kind-0 object gets the next levelLinks row, and the row keeps its object index
            // in field 5. updateObjects2 uses that index to enforce the collection order.
            levelLinks[currentScore][0] = x;
            levelLinks[currentScore][1] = y;
            levelLinks[currentScore][5] = objectCount;
            ++currentScore;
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
                            refreshMenu();

                        if (actionTable[itemId][2] < actionTable[itemId][1] - 1) {
                            ++actionTable[itemId][2];
                        }
                        // Item 8 outside the options menu is a volume slider in steps of 10, held
                        // within 0..100. Going past 100 with '5' (53) as the last key wraps to 0.
                        volume += 10;
                        if (volume > 100) {
                            if (bonusTimer == 53) {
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
                        hasScrollbar = true;
                        if (Connection.current == null)
                            refreshMenu();
                        if (canPlay) {
                            playRandomMusic();
                        }
                    }

                    if (oldVolume != 0 && volume == 0) {
                        hasScrollbar = false;
                        resumeSounds();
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
                        hasScrollbar = true;
                        volume = 100;
                        if (Connection.current == null)
                            refreshMenu();
                    } else {
                        hasScrollbar = false;
                        volume = 0;
                    }
                    setSoundVolume(volume);
                }

                if ((itemId == 9 && canPlay) || (itemId == 18 && transitioning)) {
                    handled = true;
                    if (actionTable[itemId][2] == 0) {
                        hasMusic = true;
                        flushSounds();
                    } else {
                        hasMusic = false;
                    }
                }


                if (itemId == 33 && canPlay) {
                    handled = true;
                    if (actionTable[itemId][2] == 0) {
                        isLocked = false;
                        resumeSounds();
                    } else {
                        isLocked = true;
                        playRandomMusic();
                    }
                }


                if (itemId == 32 && canPlay) {
                    handled = true;
                    hasSound = (actionTable[itemId][2] == 0);
                }
            }

        }

        return handled;
    }


    // Key sequence: '#', then '2', '7', '8' or '9', then '5' on the fifth key.
    private static boolean checkCheatCode() {
        int i = 0;
        // Codes are only checked while gameOver is set. cheatState is cleared on every call, so no
        // partial match survives between calls.
        if (!gameOver) {
            return false;
        }

        // Only index 1 chooses the digit. After a match cheatState is no longer 1, so indices 2
        // and 3 are ignored. The chosen digit picks flags[0..3] through cheatState - 10.
        cheatState = (byte) 0;
        for (i = 0; i < bonusTable.length; ++i) {
            switch (i) {
                case 0:
                    if (bonusTable[i] == 35)
                        cheatState = (byte) 1;
                    break;
                case 1:
                case 2:
                case 3:
                    if (cheatState == (byte) 1) {
                        switch (bonusTable[i]) {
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
                        if (bonusTable[i] != 53)
                            break;
                        flags[cheatState - 10] = true;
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
            FrameTimer.useRecordStore("NLGDASH_rec");
            ++tickCounter;
            // Scores are summed only on every third call, and a total is kept only when it beats
            // the stored one.
            if (tickCounter % 3 == 0) {
                int total = sumScores();
                if (animTick2 < total) {
                    animTick2 = total;
                    if (gameOver2) {
                        showHelpText();
                        if (canMove)
                            do {
                                exitToMenu();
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
        int px = divSigned8(pointerX + offsetX);
        int py = divSigned8(pointerY + offsetY);
        int lastPy = divSigned8(lastY);
        for (int k = 0; k < hazardCount; ++k) {
            int[] box;
            // Field 5 is a platform state. 1 becomes 2 when landed on, and 2 becomes 3 once the
            // body no longer overlaps. Boxes in state 3 or 4 are skipped here, so types 8 and 10
            // (set to 1 in addHazard) hold only until stepped off. The lethal pass below does not
            // look at this state.
            if ((box = enemyTable2[k])[5] != 3 && box[5] != 4) {
                if ((px - (bodyWidth >> 1) <= box[1] + box[3] && px + (bodyWidth >> 1) >= box[1])
                        && (py >= box[2] && py - bodyHeight <= box[2] + box[4])) {
                    int newPy = py;
                    switch (mode) {
                        case 2:
                            // In mode 2 the sign of dragDirection picks the landing side. Positive
                            // lands on top of the box; negative lands against its underside.
                            if (dragDirection > 0 && hitsRect(box)) {
                                newPy = box[2];
                                landed = startMoveTo(newPy);
                            } else if (dragDirection < 0 && hitsRectX(box)) {
                                newPy = box[2] + box[4] + bodyHeight;
                                landed = startMoveTo(newPy);
                            }

                            py = newPy;
                            break;
                        default:
                            if (angle2 >= 90 && hitsRect(box)) {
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
                                    landed = startMoveTo(newPy);
                                }

                                py = newPy;
                            } else if (angle2 < 90 && hitsRectX(box)) {
                                // Hitting an underside while angle2 < 90 forces angle2 to 90 and
                                // places the feet just below the box.
                                angle2 = 90;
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

        if (py > scrollY2) {
            py = scrollY2;
        }

        // resetPointer runs only on the frame the body leaves the ground, not on every airborne
        // frame.
        if (onGround && !landed) {
            resetPointer();
        }

        onGround = landed;
        if (collide) {
            for (int k = 0; k < hazardCount; ++k) {
                int[] box = enemyTable2[k];
                // The lethal test only counts a box while the body is still on the approaching
                // side of its centre. Moving right needs px at or left of the centre, and moving
                // left needs it at or right of the centre. A box already passed beyond its
                // midpoint cannot end the run. With directionX == 0, both sides count.
                if ((px <= box[1] + (box[3] >> 1) || directionX <= 0) && (px >= box[1] + (box[3] >> 1) || directionX >= 0)
                        && px - (bodyWidth >> 1) < box[1] + box[3]
                        && px + (bodyWidth >> 1) > box[1]
                        && py > box[2]
                        && py - bodyHeight < box[2] + box[4]) {
                    finish(false);
                }
            }
        }

        // Only the vertical position is written back. pointerX is never changed by this method.
        pointerY = this.toFixed(py) - offsetY;
    }

    private final void updateObjects2() {
        int left = divSigned8(pointerX + offsetX) - (bodyWidth >> 1);
        int right = divSigned8(pointerX + offsetX) + (bodyWidth >> 1);
        int top = divSigned8(pointerY + offsetY) - bodyHeight;
        int bottom = divSigned8(pointerY + offsetY);
        moveRight = false;
        moveLeft = false;

        for (int i = 0; i < objectCount; ++i) {
            int[] obj;
            // Field 13 == 1 marks an object already collected; it is ignored for the rest of the
            // level.
            if ((obj = effectRects[i])[13] != 1) {
                int type = obj[0];
                int cx = obj[2];
                int y = obj[4] + divSigned8(obj[10]);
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
                            if (!inRange(obj[2])) {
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
                                    // recorded them, since levelLinks[lastScore][5] must equal
                                    // this index. Touching a later one first has no effect, but
                                    // still sets field 12.
                                    if (levelLinks[lastScore][5] == i) {
                                        levelLinks[lastScore][2] = mode;
                                        levelLinks[lastScore][3] = dragOffset3;
                                        levelLinks[lastScore][4] = dragDirection;
                                        ++lastScore;
                                        obj[13] = 1;
                                        setVolumeStep(2);
                                    }
                                    break;
                                case 160:
                                case 161:
                                case 162:
                                case 163:
                                case 164:
                                case 165:
                                    startMoveTo(divSigned8(pointerY + offsetY));
                                    spawnBurst(cellHeight3 * 6, cellHeight3 * 3, true);
                                    break;
                                case 180:
                                    setVolumeStep(3);
                                    setPhase(4);
                                    pointerX = this.toFixed(cx);
                                    pointerY = this.toFixed(y - (obj[6] >> 1) + (bodyHeight >> 1));
                                    offsetY = 0;
                                    offsetX = 0;
                                    break;
                                case 181:
                                    setVolumeStep(3);
                                    // Only the sign of dragOffset3 is flipped. The body stays
                                    // where it is vertically, and only its horizontal position
                                    // snaps to the object centre.
                                    dragOffset3 = -dragOffset3;
                                    directionX = baseValue;
                                    pointerX = toFixed(cx);
                                    pointerY += offsetY;
                                    offsetY = 0;
                                    offsetX = 0;
                                    resetPointer();
                                    break;
                                case 182:
                                    setVolumeStep(3);
                                    setPhase(0);
                                    pointerX = toFixed(cx);
                                    pointerY = toFixed(y - (obj[6] >> 1) + (bodyHeight >> 1));
                                    offsetY = 0;
                                    offsetX = 0;
                                    resetPointer();
                                    break;
                                case 183:
                                    setVolumeStep(3);
                                    setPhase(2);
                                    pointerX = toFixed(cx);
                                    pointerY = toFixed(y - (obj[6] >> 1) + (bodyHeight >> 1));
                                    offsetY = 0;
                                    offsetX = 0;
                                    break;
                                case 184:
                                case 185:
                                    // teleport to the linked portal
                                    setVolumeStep(3);
                                    int idx;
                                    if ((idx = findOverlap(obj[11], i)) >= 0) {
                                        // camX/camY keep the jump between the old position and the
                                        // target portal. lastX/lastY are reset to the new spot, so
                                        // the old position is not carried across the jump.
                                        camX = pointerX + offsetX - toFixed(effectRects[idx][2]);
                                        camY = pointerY + offsetY - toFixed(effectRects[idx][4]);
                                        pointerX = toFixed(effectRects[idx][2]);
                                        int half = toFixed(effectRects[idx][5]) >> 1;
                                        // The body is pushed half the target's width in the travel
                                        // direction, so it comes out beside the portal.
                                        pointerX += directionX > 0 ? half : -half;
                                        pointerY = this.toFixed(effectRects[idx][4] - (effectRects[idx][6] >> 1) + (bodyHeight >> 1));
                                        offsetY = 0;
                                        offsetX = 0;
                                        lastX = pointerX + offsetX;
                                        lastY = pointerY + offsetY;
                                        resetPointer();
                                        // Marking the target as already touched stops it from
                                        // firing straight back on arrival.
                                        effectRects[idx][12] = 1;
                                        // The body box is recomputed so the remaining objects this
                                        // frame are tested at the new position.
                                        left = this.divSigned8(pointerX + offsetX) - (bodyWidth >> 1);
                                        right = divSigned8(pointerX + offsetX) + (bodyWidth >> 1);
                                        top = this.divSigned8(pointerY + offsetY) - bodyHeight;
                                        bottom = this.divSigned8(pointerY + offsetY);
                                    }
                                    break;
                                case 186:
                                    finish(true);
                                    break;
                                case 200:
                                case 201:
                                    break;
                                default:
                                    // Every kind not listed above ends the run, unless
                                    // allLevelsOpen is set.
                                    if (!allLevelsOpen) {
                                        finish(false);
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
                    switch (animFrame3) {
                        case 1:
                        case 11:
                            animFrame3 = 0;
                            break;
                        case 2:
                        case 4:
                            animFrame3 = 3;
                            break;
                        case 3:
                        case 6:
                        case 9:
                        default:
                            break;
                        case 5:
                        case 7:
                            animFrame3 = 6;
                            break;
                        case 8:
                        case 10:
                            animFrame3 = 9;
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

    private static void loadSkins() {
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
            // A failed load of font 1 resets dirY to 0. Font 1 takes its second resource name from
            // font 0.
            if (fonts == null || fonts[i].image == null || fonts[i].metrics == null) {
                switch (i) {
                    case 1:
                        dirY = 0;
                    default:
                }
            }
        }
    }

    private static void setLevelParams(int bgMode, int barX, int barY, int boxW, int boxH, String text) {
        lastBgMode3 = bgMode;
        barFillWidth = 0;
        gcCounter = 0;
        message = text;
        barBoxX = barX;
        barBoxY = barY;
        barBoxWidth = boxW;
        barBoxHeight = boxH;
        barFillWidth = 0;
        barTotalWidth = 0;
        initCellImages();
    }
}
