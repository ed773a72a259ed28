import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    public static boolean paused;
    public static boolean allLevelsOpen;
    public static boolean isGameOver;
    public static byte currentFontIndex;
    public static byte dirY;
    public static byte currentLevel;
    public static int scrollY2;
    public static int cursorX2;
    public static boolean isVisible = true;
    public static boolean gameOver2;
    public static final int[] colorTable;
    public static final int[] colorTable1;
    public static final int[] bgColors;
    public static final int[] anchorPoints;
    public static final int[] colorTable4;
    public static final int[] cellStates;
    public static final int[] colorTable6;
    public static final int[] colorTable9;
    private int visibleSpriteCount;
    public static int selectedCount;
    public static int itemCount;
    private int lockedFromIndex;
    public static int gap;
    public static int itemSpacing;
    public static int boxHeight;
    public static int[] damageTable;
    public static int tickCount;
    public static Image[] arrowImages;
    public static int bulletCount;
    private boolean cleared;
    private boolean hasSound;
    public static boolean gameStarted;
    public static boolean gameOver;
    private boolean ended;
    public static boolean hasMenu;
    public static int drawFlags;
    public static boolean transitioning;
    private int[][] charWidths;
    private int[] charHeights;
    private Image[] charImages;
    private int[] charSpacing;
    private int currentIndex2;
    private int moveSpeed;
    private int totalHeight;
    private int panelWidth3;
    private String[] lines2;
    private int footerOffset;
    private int footerRows;
    private int[][] frameData;
    private Image[] previewImages;
    private int moveCooldown;
    public static TextFont[] fonts;
    private Image backdrop;
    private int backdropOffset;
    private static int screenHeight;
    private int[][] frameOffsets;
    private int frameIndex;
    private int bodyHeight;
    private Image[] frameImages;
    private Image[] frameImagesAlt;
    private int offsetX;
    private int offsetY;
    public int[] hitXs;
    private int dragOffset3;
    private int mode;
    private int bodyWidth;
    private int pointerX;
    private int pointerY;
    private int[][] gridCells;
    private int[][] helpFrames;
    private Image[] helpImages;
    private Image[] helpSprites;
    private int[] colSums;
    private int blinkFrame;
    private int jumpLimit;
    private int gridStep;
    private int bottomPadding;
    public static int bonusTimer;
    public static Image[] cellImages;
    public static int lastBgMode3;
    private int fadeStep2;
    private int fadeValue;
    private int fadeTarget;
    public static int gcCounter;
    public static String message;
    public static int barBoxY;
    private boolean[] itemChecked;
    private boolean[] cellFilled;
    public static boolean[] flags;
    public static boolean boolFlag;
    public static String[] labels;
    public static int labelY;
    private int[] frameRegions;
    private Image[] cursorImages;
    private int[][] cursorFrames;
    private int[] fallbackHeights;
    private Image[] buttonImages;
    private int blinkPeriod;
    private int cellWidth2;
    private int cellGap;
    private int[] activeWidths;
    public static int levelTotal;
    public static boolean canPlay;
    private static byte[][] menuData;
    private int messageId;
    private Image cachedImage;
    public static byte screenState;
    private Image[] arrowImages2;
    public static int animTick2;
    public static int[] itemCooldowns;
    private int camX;
    private int camY;
    private int camTargetX;
    private int camTargetY;
    private Image[] cellImages2;
    public static Image[] bannerImages;
    public static Image[] iconImagesAlt;
    private Image overlayImage;
    private Image[][] cellImages3;
    private Image[] selectedCellImages;
    public int bannerHeightLimit;
    private int hintTimer2;
    public static boolean drawDone;
    public static Image[] spriteSet;
    private Image[] soundImages;
    private int extraTop;
    private int extraBottom;
    private int tokenWidth;
    private Image starImage;
    private int overlayCount;
    private int[] overlayFrames;
    public static String[][] textTable;
    private int lineOffset;
    private Image[] extraImages;
    private Image[] bannerImages2;
    private Image[] buttonBackgrounds;
    public static boolean exitRequested2;
    public static boolean hasSelectionChange;
    private byte currentStep;
    private int focusIndex;
    private String[] labelTexts;
    private static int screenWidth;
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

    private boolean isKeyHeld(int group, int index) {
        // Returns false without loading while a selection is active.
        if (this.hasSelection()) {
            return false;
        }
        if (spriteSet == null) {
            spriteSet = new Image[20];
        }
        String prefix = FrameTimer.decodeText(colorTable1);
        try {
            spriteSet[index] = FrameTimer.loadImage(prefix + index + FrameTimer.decodeText(colorTable9));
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
        String prefix = FrameTimer.decodeText(colorTable1);
        try {
            spriteSet[index] = FrameTimer.loadImage(prefix + index + FrameTimer.decodeText(colorTable9));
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

    private final void resetState() {
        GameScreen.animTick2 = 0;
        // hitXs, cellFilled and itemChecked must hold at least levelTotal entries, and cellFilled
        // at least 3.
        for (int i = 0; i < GameScreen.levelTotal; i++) {
            this.hitXs[i] = 0;
            this.cellFilled[i] = false;
            this.itemChecked[i] = false;
        }
        // Must follow the clearing loop, so the first three cells always end up filled.
        for (int i = 0; i < 3; i++) {
            this.cellFilled[i] = true;
        }
        GameScreen.drawDone = false;
    }

    private final void startSession() {
        FrameTimer.deleteStore("NLGDASH_con");
        FrameTimer.deleteStore("NLGDASH_rec");
        this.resetState();
        MenuParams.reset();
        // removeByteValue may return a new, shorter array, so the result must be stored back into
        // menuData[0].
        menuData[0] = removeByteValue(menuData[0], 11);
        saveState((byte) 0);
    }

    private static void releaseFonts() {
        // Drops glyph caches of the fonts at currentFontIndex and dirY, but never of the font at
        // currentLevel.
        if (GameScreen.currentFontIndex != GameScreen.currentLevel) {
            GameScreen.fonts[GameScreen.currentFontIndex].glyphCache = null;
        }
        if (GameScreen.dirY != GameScreen.currentLevel) {
            GameScreen.fonts[GameScreen.dirY].glyphCache = null;
        }
    }

    private final void clearImages() {
        this.previewImages = null;
        this.extraImages = null;
        this.frameImages = null;
        this.frameImagesAlt = null;
        this.arrowImages2 = null;
        this.buttonBackgrounds = null;
        this.bannerImages2 = null;
        this.helpSprites = null;
        this.helpImages = null;
        GameScreen.hasMenu = false;
        this.backdrop = null;
        this.soundImages = null;
        this.starImage = null;
    }

    private static void clearStrings() {
        GameScreen.labels = null;
        GameScreen.flags = null;
    }

    private static void clearTitle() {
        GameScreen.message = null;
        GameScreen.gcCounter = 0;
        GameScreen.lastBgMode3 = 0;
        GameScreen.cellImages = null;
    }

    private final void clearIcons() {
        GameScreen.bannerImages = null;
        GameScreen.iconImagesAlt = null;
        this.overlayImage = null;
        this.cellImages2 = null;
        this.charImages = null;
    }

    private boolean isLevelLocked() {
        // Returns true and records the index when messageId is below lockedFromIndex or all levels
        // are open. Otherwise it flags a selection change.
        if (this.messageId < this.lockedFromIndex || GameScreen.allLevelsOpen) {
            this.currentIndex2 = this.messageId;
            return true;
        }
        GameScreen.hasSelectionChange = true;
        return false;
    }

    private final void drawMenu(final Graphics graphics, final boolean drawBox) {
        final byte fontIdx = GameScreen.currentFontIndex;
        this.drawColoredPanel(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 36303);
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
            fillRectClipped(graphics, 0, top, GameScreen.screenWidth, total, 0, 192);
            int y = top + (halfLine + (lineH >> 1));
            for (int j = 0; j < count; ++j) {
                font.drawText(graphics, GameScreen.labels[j], GameScreen.screenWidth >> 1, y, 3);
                y += lineH + halfLine;
            }
        }
        // A tap anywhere sets the exit request, even when drawBox is false.
        if (this.isTapInside(0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
            GameScreen.bonusTimer = 53;
            GameScreen.exitRequested2 = true;
        }
        this.drawArrows(graphics, 0, 1);
    }

    // Draws an arrow pointing in the given direction, as an image when one is loaded, otherwise as shrinking lines.
    private static void drawArrowLines(final Graphics graphics, final int direction, int x, int y, final int colorA, final int colorB, final boolean useOffset, final int length) {
        // While the low 4 bits of drawFlags are 9..15, the arrow is pushed 2 pixels in its own
        // direction. That is 7 of every 16 counts.
        if (useOffset && (GameScreen.drawFlags & 0xF) > 8) {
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
        // bulletCount is a one-shot vertical shift. It applies to the up arrow when negative or
        // the down arrow when positive, and is cleared by the first matching call.
        if (GameScreen.bulletCount != 0 && ((GameScreen.bulletCount < 0 && direction == 0) || (GameScreen.bulletCount > 0 && direction == 1))) {
            y += GameScreen.bulletCount;
            imageIdx = 1;
            GameScreen.bulletCount = 0;
        }
        if (arrowImages[imageIdx] == null) {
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
                        drawArrowImage(graphics, GameScreen.arrowImages[imageIdx], GameScreen.damageTable, 0, x, y, 33);
                        return;
                    }
                    break;
                case 1:
                    if (GameScreen.arrowImages[imageIdx] != null) {
                        // Anchor 17 is TOP|HCENTER, so the down arrow extends downward from (x,
                        // y).
                        drawArrowImage(graphics, GameScreen.arrowImages[imageIdx], GameScreen.damageTable, 1, x, y, 17);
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
        if (this.soundImages == null || this.soundImages[0] == null || this.soundImages[1] == null) {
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
        final int rowY = y + (this.extraTop + (this.extraBottom >> 1));
        for (int j = 0; j < GameScreen.itemCount; ++j) {
            // Tokens below selectedCount use image 1, the rest image 0.
            final int imgIdx = (j < GameScreen.selectedCount) ? 1 : 0;
            final boolean isSelected = imgIdx == 1;
            // Tokens with a positive cooldown are not drawn. A non-positive cooldown, negated,
            // selects the star overlay frame, shown only while it is below overlayCount.
            if (GameScreen.itemCooldowns[j] <= 0) {
                graphics.drawImage(this.soundImages[imgIdx], x, rowY, 3);
                if (this.starImage != null && GameScreen.itemCooldowns[j] <= 0 && isSelected) {
                    final int cnt = -GameScreen.itemCooldowns[j];
                    if (cnt < this.overlayCount) {
                        drawArrowImage(graphics, this.starImage, this.overlayFrames, cnt, x, rowY, 3);
                    }
                }
            }
            x += this.tokenWidth + spacing;
        }
        y = rowY + (this.extraBottom >> 1);
        return y;
    }

    private final void drawNumber(final Graphics graphics, final int fontIndex, final String text, int x, int y, final int align) {
        if (text == null) {
            return;
        }
        // Without digit images, the font for currentLevel draws the text instead.
        if (this.charImages == null || this.charImages[fontIndex] == null) {
            GameScreen.fonts[GameScreen.currentLevel].drawText(graphics, text, x, y, align);
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int length = text.length();
        final int textW = this.measureText(text, fontIndex);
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
        GameScreen.labelY = GameScreen.screenWidth - (GameScreen.fonts[GameScreen.currentLevel].getHeight() << 2);
        this.showText(GameScreen.textTable[1][53], false);
        this.renderFrame();
        GameScreen.screenState = savedState;
        try {
            Thread.sleep(1000L);
        }
        catch (Exception e) {}
    }

    private final void drawLabelList(final Graphics graphics, int y) {
        if (this.lines2 == null) {
            return;
        }
        final int fontIdx = findPrevLoaded((int) GameScreen.dirY);
        final int lineH = GameScreen.fonts[fontIdx].getHeight();
        final int lineSpacing = GameScreen.fonts[fontIdx].lineSpacing;
        final int x = GameScreen.screenWidth - this.panelWidth3 >> 1;
        // When the sliding frames draw anything, the panel and text are skipped for this frame.
        if (this.drawSlidingFrames(graphics, x + (this.panelWidth3 >> 1), y + (this.totalHeight >> 1), 3)) {
            return;
        }
        this.drawPanel(graphics, x, y, this.panelWidth3, this.totalHeight);
        // The block spans n * (lineH + spacing) - spacing. Lines are drawn centered, so half a
        // line is added back. With 3 lines, lineH 10 and spacing 2, centers fall at c - 12, c and
        // c + 12.
        y = y + (this.totalHeight >> 1) - (-lineSpacing + this.lines2.length * (lineH + lineSpacing) >> 1) + (lineH >> 1);
        for (int i = 0; i < this.lines2.length; ++i) {
            GameScreen.fonts[fontIdx].drawText(graphics, this.lines2[i], GameScreen.centerX, y, 3);
            y += lineH + lineSpacing;
        }
    }

    private final void drawBackground(Graphics graphics) {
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
        int oy = divSigned8(camTargetY);
        // Reduces the vertical offset below one tile height, so the tiling loop starts at most one
        // tile above the screen.
        while (oy >= h) {
            oy -= h;
        }
        for (int rowY = -oy; rowY < screenHeight; rowY += h) {
            for (int colX = divSigned8(backdropOffset); colX < width; colX += w) {
                graphics.drawImage(backdrop, colX, rowY, 20);
            }
        }
    }

    private final void drawFrame(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Until fadeValue reaches fadeTarget, only the level counter is drawn, advancing by
        // fadeStep2 each frame.
        if (this.fadeValue < this.fadeTarget) {
            this.drawLevelCounter(graphics, GameScreen.centerX, GameScreen.barBoxY, 100, this.fadeValue, true);
            this.fadeValue += this.fadeStep2;
            return;
        }
        // Layers are drawn back to front, so this order sets what covers what.
        this.drawBackground(graphics);
        this.drawItems(graphics);
        this.drawSpriteSheet(graphics);
        this.drawSprites(graphics);
        this.drawProgress(graphics);
        this.drawCursor(graphics);
        this.drawCursor2(graphics);
        this.drawHitBoxes(graphics);
        if (this.ended) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
        }
        // No arrows are drawn during a transition or while a menu is shown. After game over, a
        // different arrow set is drawn.
        if (GameScreen.transitioning) {
            return;
        }
        if (GameScreen.hasMenu) {
            return;
        }
        if (GameScreen.gameOver) {
            this.drawArrows(graphics, 0, 3);
            return;
        }
        this.drawArrows(graphics, -1, 2);
    }

    private final void drawCursor(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (GameScreen.gameOver) {
            return;
        }
        // Screen position is world position minus the camera. The fallback box has its bottom edge
        // at y, centered on x.
        final int x = divSigned8(pointerX + offsetX) - (camTargetX + divSigned8(camX));
        final int y = divSigned8(pointerY + offsetY) - (camTargetY + divSigned8(camY)) - (bodyHeight >> 1);
        // In the cleared state, only the preview frame is drawn.
        if (cleared) {
            if (previewImages != null && previewImages[0] != null) {
                drawArrowImage(graphics, previewImages[0], frameData[0], frameIndex, x, y, 3);
            }
            return;
        }
        if (frameImages != null) {
            final int idx = currentPhase();
            // In mode 4 with a negative dragOffset3, the alternate frame set is drawn.
            final boolean flip = mode == 4 && dragOffset3 < 0;
            if (frameImages[idx] != null) {
                Image image = frameImages[idx];
                if (flip) {
                    image = frameImagesAlt[idx];
                }
                drawArrowImage(graphics, image, frameOffsets[idx], visibleIndex(flip), x, y, 3);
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
        for (int i = 0; i < this.visibleSpriteCount; ++i) {
            // The first visibleSpriteCount entries of colSums are indices into gridCells.
            final int[] cell = this.gridCells[this.colSums[i]];
            final int x = cell[2] - (camTargetX + divSigned8(camX));
            final int y = cell[4] - (camTargetY + divSigned8(camY));
            final int idx = cell[0];
            // cell[7] of 0 means a static image. Otherwise cell[7] - 1 is the animation frame.
            if (cell[7] == 0) {
                if (this.helpSprites[idx] != null) {
                    graphics.drawImage(this.helpSprites[idx], x, y, 20);
                }
            }
            else if (this.helpImages[idx] != null) {
                drawArrowImage(graphics, this.helpImages[idx], this.helpFrames[idx], cell[7] - 1, x, y, 20);
            }
        }
    }

    private final boolean drawButtons(final Graphics graphics, final int selected, final int count) {
        // moveCooldown steps toward 0 and calls resetCursor once when it arrives. While idle,
        // focusIndex is -1 and focus follows the current selection.
        if (this.moveCooldown != 0) {
            this.moveCooldown = this.approachValue(this.moveCooldown, 1, 0);
            if (this.moveCooldown == 0) {
                this.resetCursor();
            }
        }
        else {
            this.focusIndex = -1;
        }
        int current = this.scrollTo(this.moveSpeed, selected, count);
        // On screen state 14 the selection is kept in messageId, otherwise in currentStep. The
        // same split repeats after a tap.
        if (GameScreen.screenState == 14) {
            this.messageId = current;
        }
        else {
            this.currentStep = (byte)current;
        }
        final int sprite = this.resolveSpriteIndex(GameScreen.currentLevel);
        int totalWidth = -this.cellGap;
        for (int i = 0; i < count; ++i) {
            // Only cells before the current one count, so the row is shifted left by the width
            // they occupy. lineOffset and the sliding moveCooldown offset are added on top.
            if (i < current) {
                totalWidth += this.cellWidth2 + this.cellGap;
            }
        }
        final int rowH = this.computeHeight();
        int y = 0;
        if (this.cachedImage != null) {
            y += this.cachedImage.getHeight() + this.gridStep;
        }
        // Rows start below the cached header image, if one is present. During a transition they
        // are instead centered vertically against bannerHeightLimit.
        final int startY = y + this.gridStep + (rowH >> 1);
        if (GameScreen.transitioning) {
            y = GameScreen.screenHeight - this.bannerHeightLimit >> 1;
        }
        else {
            y = startY;
        }
        y = y - (rowH >> 1) + this.blinkPeriod;
        int x = GameScreen.centerX - totalWidth + this.lineOffset + divSigned8(this.moveCooldown);
        final int focus = (this.focusIndex >= 0) ? this.focusIndex : current;
        final int hoverH = this.blinkPeriod << 1;
        for (int slot = 0; slot < count; ++slot) {
            // Tapping the cell band just above y selects this slot. The band above it sets
            // bonusTimer to -1 and the band below y sets it to -2.
            if (this.isTapInside(x - (this.cellWidth2 >> 1), y - this.blinkPeriod, this.cellWidth2, this.blinkPeriod)) {
                current = this.scrollBy(this.moveSpeed, slot, current);
                if (GameScreen.screenState == 14) {
                    this.messageId = current;
                }
                else {
                    this.currentStep = (byte)current;
                }
            }
            if (this.isTapInside(x - (this.cellWidth2 >> 1), y - this.blinkPeriod - hoverH, this.cellWidth2, hoverH)) {
                GameScreen.bonusTimer = -1;
            }
            if (this.isTapInside(x - (this.cellWidth2 >> 1), y, this.cellWidth2, hoverH)) {
                GameScreen.bonusTimer = -2;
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
                // Slots at or past lockedFromIndex use frame 9 and the selectedCellImages set
                // unless allLevelsOpen is set, otherwise frame 8.
                anim = ((slot >= this.lockedFromIndex && !GameScreen.allLevelsOpen) ? 9 : 8);
            }
            else {
                anim = this.mapAction(slot);
            }
            int cursorH = 0;
            if (this.cursorImages != null) {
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
                    if (this.selectedCellImages != null) {
                        if (hasImg = (this.selectedCellImages[imgSlot] != null)) {
                            image = this.selectedCellImages[imgSlot];
                        }
                        if (hasImg2 = (this.selectedCellImages[1] != null)) {
                            image2 = this.selectedCellImages[1];
                        }
                    }
                }
                else if (this.cellImages3 != null && this.cellImages3[slot] != null) {
                    if (hasImg = (this.cellImages3[slot][imgSlot] != null)) {
                        image = this.cellImages3[slot][imgSlot];
                    }
                    if (hasImg2 = (this.cellImages3[slot][1] != null)) {
                        image2 = this.cellImages3[slot][1];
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
                drawArrowImage(graphics, image2, this.frameRegions, this.blinkFrame, x, y - offset - (cursorH >> 1), 3);
            }
            else if (hasImg) {
                if (imgSlot == 2) {
                    offset += this.footerOffset;
                }
                graphics.drawImage(image, x, y - offset - (cursorH >> 1), 3);
            }
            else {
                // Without images, a plain box is drawn. The selected slot uses blinkPeriod and
                // cellWidth2, and other slots use entry 1 of the fallback arrays.
                cursorH = (current == slot) ? this.blinkPeriod : this.fallbackHeights[1];
                final int boxW = (current == slot) ? this.cellWidth2 : this.activeWidths[1];
                graphics.setColor((current == slot) ? 13793025 : 2860288);
                graphics.fillRect(x - (boxW >> 1), y - cursorH, boxW, cursorH);
                graphics.setColor(268394496);
                graphics.drawRect(x - (boxW >> 1), y - cursorH, boxW - 1, cursorH - 1);
            }
            if (hasBtn && anim >= 0) {
                drawArrowImage(graphics, btnImage, this.cursorFrames[btnIdx], anim, x, y - (cursorH >> 1) - offset, 3);
            }
            x += this.moveSpeed;
        }
        // The label sits below the tiles drawn by drawScrollingTiles, plus jumpLimit and half of
        // bottomPadding.
        final int textY = y
                + this.drawScrollingTiles(graphics, 0, y, screenWidth, true)
                + (this.jumpLimit + (this.bottomPadding >> 1));
        String text;
        if (GameScreen.screenState == 14) {
            text = this.getLabel((byte)current);
        }
        else {
            text = this.labelTexts[this.getMenuItemIcon((byte)current)];
        }
        GameScreen.fonts[sprite].drawText(graphics, text, GameScreen.centerX, textY, 3);
        return true;
    }
}
