import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: level pages, lists, soft keys and in-game objects.
public final class GameScreen extends BaseCanvas implements Runnable {
    public static boolean allLevelsOpen;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean touchEnabled;
    public static byte language;
    public static byte titleFontStyle;
    public static byte fontIndex;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static final int[] lightColors;
    public static final int[] darkColors;
    public static final int[] greenColors;
    public static final int[] accentColors;
    public static String siteUrl;
    public static int levelsPerPage;
    public static int gridColumns;
    public static int gridRows;
    public static int gridSpacing;
    private int objectCount;
    public static int score;
    public static int arrowWidth;
    public static int arrowHeight;
    public static int arrowColor;
    public static boolean levelFinished;
    private boolean levelFailed;
    public static boolean paused;
    private boolean listScrollable;
    public static boolean loaded;
    public static boolean showPageDots;
    public static boolean levelWon;
    public static boolean alphaSupported;
    public static boolean softKeysHidden;
    private int footerOffset;
    public static int coinFrame;
    public static int coinTick;
    public static int selectionBlink;
    private int[][] levelData;
    private int[][] digitWidths;
    private int[] digitHeights;
    private Image[] digitImages;
    private int[] digitSpacing;
    public static int currentLevel;
    private int emptyTextHeight;
    public static TextFont[] fonts;
    private static boolean suspended;
    private static int screenHeight;
    private static int halfScreenHeight;
    private int[] phaseFrameCounts;
    public static int currentStage;
    public int[] levelScores;
    private int phaseProgress;
    private int phaseLength;
    private int stepCount;
    private int phaseType;
    private int titleGap;
    private int bottomGap;
    public static int pendingAction;
    private boolean[] levelCompleted;
    private boolean[] levelUnlocked;
    public static String[] infoLines;
    public static int[] textIds;
    private int headerHeight;
    public static int levelCount;
    public static int pageCount;
    public static boolean active;
    public static int dragOffset;
    private int messageIndex;
    private Image footerImage;
    private int headerY;
    public static byte screenId;
    private Image[] headerImages;
    private int[] cellFrames;
    private int shakeX;
    private int shakeY;
    private int cameraX;
    private int cameraY;
    public static int cellHeight;
    public static int cellWidth;
    public static int[][] cellX;
    public static int[][] cellY;
    private Image[] cellImages;
    public static int cellPadX;
    public static int cellPadY;
    private int pressTimer;
    private int cellMargin;
    public static int currentPage;
    public static int dotsHeight;
    public static Image[] pageDotImages;
    public static int dotWidth;
    public static int dotsY;
    public static int gridOffsetY;
    public static Image[] starImages;
    public static int starHeight;
    public static int starWidth;
    private int coinFrameCount;
    private int[] coinFrames;
    private Image coinImage;
    private int coinWidth;
    public static int selectedCell;
    public static int titleHeight;
    public static int titleY;
    public static int coins;
    public static int counterOffset;
    public static int angle;
    private Image[] softKeyImages;
    public int softKeyHeight;
    private int softKeyMargin;
    public int softKeyWidth;
    public static int softKeySlideX;
    public static int softKeySlideY;
    public static String[][] texts;
    private int loadProgress;
    private int barHeight;
    private int barWidth;
    private Image[] progressImages;
    public static Thread gameThread;
    private int[][] objects;
    private int[][] objectFrames;
    private Image[] objectAnimImages;
    private Image[] objectImages;
    private int[] objectOrder;
    public static boolean touchHandled;
    private int listHeight;
    private byte firstRow;
    private byte dialogType;
    private byte selectedRow;
    private byte visibleRows;
    private int rowGap;
    private int rowHeight;
    private int rowWidth;
    private int arrowOffsetX;
    private int listX;
    private int listY;
    public static int infoWidth;
    private static int screenWidth;
    private static int halfScreenWidth;
    public static int pointerY;
    public static int pointerStartY;

    // Draws the level cells of one page, shifted horizontally by shiftX.
    private final void drawLevelPage(Graphics graphics, int page, int shiftX) {
        int cellCount = cellX[page].length;
        int level = 0;
        // The first level on the page is page * levelsPerPage. For example, page 2 with 12 per
        // page starts at level 24.
        for (int p = 0; p < page; p++) {
            level += levelsPerPage;
        }
        int cell = 0;
        // The last page may be only partly filled, since drawing also stops at levelCount.
        for (; cell < cellCount && level < levelCount; level++, cell++) {
            int baseX = cellX[currentPage][cell];
            int y = cellY[currentPage][cell] + gridOffsetY;
            int x = baseX + shiftX;
            // allLevelsOpen overrides the per-level lock.
            int locked = !allLevelsOpen && !levelUnlocked[level] ? 1 : 0;
            int selected = cell == selectedCell ? 1 : 0;
            int style = locked != 0 ? 2 : 0;
            // Styles are 0 normal, 1 selected and 2 locked. The selected style shows only while
            // selectionBlink is 0, so the selected cell blinks.
            if (selected != 0 && selectionBlink == 0) {
                style = 1;
            }
            int[] size = getCellSize(style);
            int digitHeight;
            int contentHeight = (digitHeight = getDigitHeight(0)) + starHeight;
            int freeSpace;
            // The inset is freeSpace/4 + freeSpace/16, the vertical space left after the number,
            // the stars and both margins. For example, freeSpace 32 gives 8 + 2 = 10 px.
            int inset = ((freeSpace = size[1] - contentHeight - (cellMargin << 1)) >> 2) + (freeSpace >> 4);
            if (cellImages != null && cellImages[style] != null) {
                if (style == 1) {
                    int frame = pressTimer > 0 ? 0 : 1;
                    drawFrame(graphics, cellImages[style], cellFrames, frame, x, y, 3);
                } else {
                    graphics.drawImage(cellImages[style], x, y, 3);
                }
            } else {
                drawLevelCell(graphics, x, y, cellWidth, cellHeight, style == 1);
            }
            // The number sits inset + margin below the cell top, and the stars sit the same
            // distance above its bottom.
            int numberY = y - ((size[1] >> 1) - inset - cellMargin) + (digitHeight >> 1);
            drawDigits(graphics, 0, new StringBuffer().append(level + 1).append("").toString(), x, numberY, 3);
            // Taps are tested only on the unshifted page, so cells still sliding during a page
            // change do not react. The hit box is centered on the cell and enlarged by the
            // padding.
            if (shiftX == 0 && isTapped(x - (cellWidth + cellPadX >> 1), y - (cellHeight + cellPadY >> 1), cellWidth + cellPadX, cellHeight + cellPadY)) {
                pendingAction = 53;
                touchHandled = true;
                selectedCell = cell;
            }
            int starsY = y + ((size[1] >> 1) - inset - cellMargin) - (starHeight >> 1);
            if (locked != 0) {
                if (cellImages != null && cellImages[3] != null) {
                    // Anchor 10 is right and vertical center, so the lock's right edge is at the
                    // inner right margin.
                    int lockX = x + (size[0] >> 1) - inset - cellMargin;
                    graphics.drawImage(cellImages[3], lockX, starsY, 10);
                }
            } else {
                drawStars(graphics, x, starsY, getLevelStars(level), size[0]);
            }
        }
    }

    private static void drawPageDots(Graphics graphics) {
        if (!showPageDots) {
            return;
        }
        if (pageDotImages != null && pageDotImages[0] != null && pageDotImages[1] != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int y = dotsY + (dotsHeight >> 1);
            int gap;
            // The dot row is pageCount * (dotWidth + gap) - gap wide. For example, dotWidth 8
            // gives gap 2, and 3 pages span 28 px. The first dot is centered 10 px left of
            // mid-screen, so the row is centered.
            int totalWidth = -(gap = dotWidth >> 2);
            for (int page = pageCount - 1; page >= 0; page--) {
                totalWidth += dotWidth + gap;
            }
            int x = halfScreenWidth - (totalWidth - dotWidth >> 1);
            for (int page = 0; page < pageCount; page++) {
                int image = 0;
                if (page == currentPage) {
                    image = 1;
                }
                graphics.drawImage(pageDotImages[image], x, y, 3);
                x += dotWidth + gap;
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
        int x = halfScreenWidth - (iconWidth + textWidth >> 1);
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
            starsWidth += starWidth;
        }
        int gap;
        // Shift binds looser than minus, so the gap is a quarter of what the cell width leaves
        // after three stars and both margins. For example, width 60, starWidth 12 and margin 4
        // give gap 4, total 44, and a first star center at x - 16.
        int totalWidth = -(gap = width - starsWidth - (cellMargin << 1) >> 2);
        for (int n = 2; n >= 0; n--) {
            totalWidth += starWidth + gap;
        }
        int starX = x - (totalWidth >> 1) + (starWidth >> 1);
        int starY = y;
        if (starImages != null && starImages[0] != null && starImages[1] != null) {
            for (int star = 0; star < 3; star++) {
                // Star images are indexed by state: 0 for the first count stars, 1 for the rest. A
                // count of 3 or more uses image 0 for all three.
                int image = star < count ? 0 : 1;
                graphics.drawImage(starImages[image], starX, starY, 3);
                starX += starWidth + gap;
            }
            return;
        }
    }

    private static void drawTitle(Graphics graphics) {
        int font = getFontIndex((int) titleFontStyle);
        int x = halfScreenWidth;
        int y = titleY + (titleHeight >> 1);
        fonts[font].drawString(graphics, texts[13][0], x, y, 3);
    }

    private final void paintLevelSelect(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(36303);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        drawTitle(graphics);
        drawLevelGrid(graphics);
        drawPageDots(graphics);
        drawCoinCounter(graphics);
        // Soft keys are drawn last so they sit on top, and their tap action overwrites any cell
        // tap from the same paint.
        drawSoftKeys(graphics, 0, 3);
    }

    private final void paintMessage(Graphics graphics) {
        drawBackground(graphics);
        if (footerImage != null) {
            int height = footerImage.getHeight();
            // The footer is centered in the soft key band, or by its own height when it is taller
            // than the band.
            int y = softKeyHeight > height ? screenHeight - (softKeyHeight >> 1) : screenHeight - (height >> 1);
            graphics.drawImage(footerImage, screenWidth >> 1, y + fromFixed(footerOffset), 3);
        }
        drawHeader(graphics, screenWidth >> 1, headerY, 17);
        drawTextBlock(graphics, messageIndex, 6);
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
        softKeySlideY = approach(softKeySlideY, 2, 0);
        softKeySlideX = approach(softKeySlideX, 2, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int keyY = screenHeight - softKeyHeight - softKeyMargin;
        int left = leftKey;
        int spareX = 0;
        int spareY = 0;
        if (left >= 0) {
            int imageIndex = getSoftKeyImageIndex(0);
            if (softKeyImages != null && softKeyImages[imageIndex] != null) {
                int frameOffset = 0;
                // The soft key image is a vertical strip of keys, each softKeyHeight tall. The
                // image is drawn shifted up by index * height and clipped to one key. For example,
                // index 2 with height 20 draws 40 px higher.
                for (int n = 0; n < left; n++) {
                    frameOffset += softKeyHeight;
                }
                int x = softKeyMargin - fromFixed(softKeySlideX);
                int y = keyY + fromFixed(softKeySlideY);
                graphics.setClip(x, y, softKeyWidth, softKeyHeight);
                graphics.drawImage(softKeyImages[imageIndex], x, y - frameOffset, 20);
            } else {
                int width = fonts[fontIndex].stringWidth(texts[14][left]) + 10;
                int height = fonts[fontIndex].getHeight() + 10;
                int x = softKeyMargin - fromFixed(softKeySlideX);
                int y = screenHeight - height + fromFixed(softKeySlideY);
                graphics.setColor(2860288);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(0);
                graphics.drawRect(x, y, width - 1, height - 1);
                fonts[fontIndex].drawString(graphics, texts[14][left], width >> 1, screenHeight - (height >> 1), 3);
            }
            // The tap area is two keys wide and two key heights tall, starting one key height
            // above the key.
            if (isTapped(0, keyY - softKeyHeight, softKeyWidth << 1, softKeyHeight << 1)) {
                pendingAction = -6;
                touchHandled = true;
                resetInput();
            }
        }
        int right = rightKey;
        if (rightKey >= 0) {
            int imageIndex = getSoftKeyImageIndex(1);
            if (softKeyImages != null && softKeyImages[imageIndex] != null) {
                int frameOffset = 0;
                for (int n = 0; n < right; n++) {
                    frameOffset += softKeyHeight;
                }
                int x = screenWidth - softKeyWidth - softKeyMargin + fromFixed(softKeySlideX);
                int y = keyY + fromFixed(softKeySlideY);
                graphics.setClip(x, y, softKeyWidth, softKeyHeight);
                graphics.drawImage(softKeyImages[imageIndex], x, y - frameOffset, 20);
            } else {
                int width = fonts[fontIndex].stringWidth(texts[14][right]) + 10;
                int height = fonts[fontIndex].getHeight() + 10;
                graphics.setColor(2860288);
                graphics.fillRect(screenWidth - width, screenHeight - height, width, height);
                graphics.setColor(0);
                graphics.drawRect(screenWidth - width, screenHeight - height, width - 1, height - 1);
                fonts[fontIndex].drawString(graphics, texts[14][right], screenWidth - (width >> 1), screenHeight - (height >> 1), 3);
            }
            if (isTapped(screenWidth - (softKeyWidth << 1), keyY - softKeyHeight, softKeyWidth << 1, softKeyHeight << 1)) {
                pendingAction = -7;
                touchHandled = true;
                resetInput();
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
        int step = rowHeight + rowGap;
        int listY = this.listY;
        if (isListHidden()) {
            // Empty-list text is centered in the area above the soft keys.
            drawEmptyList(graphics, screenHeight - softKeyHeight - emptyTextHeight >> 1);
            return;
        }
        if (listScrollable) {
            if (isHeld(0, 0, screenWidth, listY)) {
                pendingAction = 50;
            }
            if (isDragged(0, listY, screenWidth, listHeight)) {
                if (dragOffset == 0) {
                    // The row is picked only on the first dragged frame, from where the press
                    // began. For example, step 20, a press 45 px below the list top and firstRow 3
                    // give row 3 + 45/20 = 5.
                    selectedRow = (byte) (this.firstRow + (pointerStartY - listY) / step);
                }
                dragOffset = pointerY - pointerStartY;
                // The drag is clamped so row 0 can move at most about one row below the list top,
                // and the last row can rise no higher than the list bottom.
                int maxOffset = this.firstRow * step + step - rowGap;
                int contentBelow = (list[2] - this.firstRow) * step + step - rowGap - rowGap;
                if (dragOffset > maxOffset) {
                    dragOffset = maxOffset;
                }
                if (dragOffset < -contentBelow + listHeight) {
                    dragOffset = -contentBelow + listHeight;
                }
            } else {
                if (dragOffset != 0) {
                    // On release, whole rows dragged become the new first row. Integer division
                    // drops a partial row, so a drag of less than one step leaves firstRow
                    // unchanged. The result is then kept within 0..rows-visibleRows.
                    this.firstRow += -dragOffset / step;
                    if (this.firstRow < 0) {
                        this.firstRow = 0;
                    }
                    if (this.firstRow > list[2] - this.visibleRows) {
                        this.firstRow = (byte) (list[2] - this.visibleRows);
                    }
                }
                dragOffset = 0;
            }
        } else {
            dragOffset = 0;
        }
        byte visibleRows = this.visibleRows;
        byte row = this.firstRow;
        if (listScrollable) {
            drawScrollArrow(graphics, 0, listX + arrowOffsetX, listY - 2, arrowWidth, arrowHeight, true, arrowColor);
        }
        graphics.setClip(0, listY - 1, screenWidth, listHeight + 2);
        if (dragOffset == 0) {
            int n = 0;
            while (n < visibleRows) {
                drawListRow(graphics, listX, listY, rowWidth, row, row == selectedRow);
                n++;
                row++;
                listY += step;
            }
        } else {
            // While dragging, rows are laid out from row 0 and the clip hides those above the
            // list. Drawing stops once a row starts below the list or the row count runs out.
            int rowY = listY + dragOffset - this.firstRow * step;
            for (byte index = 0; rowY < this.listY + listHeight && index < list[2]; index++, rowY += step) {
                drawListRow(graphics, listX, rowY, rowWidth, index, index == selectedRow);
            }
            // listY is moved past the list in both branches, so the bottom arrow and the lower
            // hold area sit just under it.
            listY += listHeight + rowGap;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bottomY = listY - rowGap;
        if (listScrollable) {
            drawScrollArrow(graphics, 1, listX + arrowOffsetX, bottomY + 2, arrowWidth, arrowHeight, true, arrowColor);
            if (isHeld(0, bottomY, screenWidth, screenHeight - bottomY)) {
                pendingAction = 56;
            }
        }
    }

    private void drawObjects(Graphics graphics) {
        if (objectImages == null) {
            return;
        }
        for (int n = 0; n < objectCount; n++) {
            int[] object = objects[objectOrder[n]];
            int id = objectOrder[n];
            // An object is drawn if its type is non-zero or it is the object named by the current
            // stage's entry 5. It is skipped when object[13] is 1.
            if ((object[0] != 0 || levelData[currentStage][5] == id) && object[13] != 1) {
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
        byte savedScreen = screenId;
        screenId = 12;
        refresh();
        // The previous screen is restored after the refresh.
        screenId = savedScreen;
    }

    private static void drawBanner(Graphics graphics, String text) {
        int fontHeight;
        // Padding is half the font height, so the banner is twice the font height. For example, a
        // 16 px font gives a 32 px banner.
        int padding = (fontHeight = fonts[fontIndex].getHeight()) >> 1;
        int bannerHeight = fontHeight + (padding << 1);
        int y = halfScreenHeight - (bannerHeight >> 1);
        fillTranslucentRect(graphics, 0, y, screenWidth, bannerHeight, 0, 192);
        fonts[fontIndex].drawString(graphics, text, halfScreenWidth, y + fonts[fontIndex].getHeight() + padding, 33);
    }

    private final void paintInfo(Graphics graphics) {
        drawBackground(graphics);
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
        if (isTapped(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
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
        Sound.stopAll();
    }

    private static void closeMenu() {
        Menu.setArea(0, screenHeight);
        Menu.setItems(null);
        resetInput();
        // This clears any action queued before the menu closed.
        pendingAction = 0;
    }

    private static void openSite() {
        try {
            // If the platform request fails, the URL is shown in a message instead. A failure
            // there too is ignored.
            NET_Lizard.instance.platformRequest(siteUrl);
            return;
        } catch (Exception e) {
            try {
                Menu.showMessage(null, new StringBuffer().append(Menu.texts[9][0]).append(siteUrl).toString());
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
        resetInput();
        pendingAction = 0;
    }

    private final void finishLevel(boolean won) {
        // The result is shown only once until levelFinished is cleared. A win marks the level
        // completed before saving, so the save includes it.
        if (levelFinished) {
            return;
        }
        levelFinished = true;
        levelWon = won;
        showResult(levelWon ? 0 : 1);
        if (levelWon) {
            levelCompleted[currentLevel] = true;
            saveProgress();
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
        for (int level = 0; level < levelCount; level++) {
            total += getLevelStars(level);
        }
        return total;
    }

    // Counts the numbered sound files with the given prefix, in any supported format.
    private static int countSoundFiles(String prefix) {
        int count;
        // Indices are probed from 0 in four formats and counting stops at the first index with
        // none of them. For example, files 0, 1 and 3 give 2.
        for (count = 0; Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".mid").toString()) > 0
                || Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".amr").toString()) > 0
                || Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".mp3").toString()) > 0
                || Resources.loader.getSize(new StringBuffer().append(prefix).append(count).append(".wav").toString()) > 0; count++) {}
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
                width += digitSpacing[font];
                if (n > 0) {
                    width += charWidth;
                }
            }
            return width;
        }
        return fonts[fontIndex].stringWidth(text);
    }

    private final int countCompletedLevels() {
        int count = 0;
        for (int level = levelCount - 1; level >= 0; level--) {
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
        for (int level = 0; level < levelCount; level++) {
            total += levelScores[level];
        }
        return total;
    }

    private final int getPhaseFrame() {
        switch (phaseType) {
            case 0:
                if (isAlternateLayout()) {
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
        switch (phaseType) {
            case 0:
                if (isAlternateLayout()) {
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
}
