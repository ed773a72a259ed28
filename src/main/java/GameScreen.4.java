import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the loading, title, dialog, option, message and page screens; most layout and dialog state
 * is static and shared across the class.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int boxHeight;
    public static int boxWidth;
    public static boolean activeFlag;
    public static boolean pendingFlag;
    public static boolean visibleFlag;
    public static boolean readyFlag;
    public static byte messageFont;
    public static byte dialogFontId;
    public static byte fontIndex;
    private int sceneTileCount;
    public static boolean dragging;
    public static boolean dialogBlocked;
    public static boolean dialogVisible;
    public static boolean optionFlag;
    public static boolean confirmQuestion;
    public static boolean dialogDimmed;
    private boolean debugDraw;
    private int stripScroll;
    public static int messageTimer;
    private int logoBob;
    public static int levelIndex;
    private int iconLift;
    private int iconAnimTicks;
    public static BitmapFont[] fonts;
    private int backgroundScroll;
    private static int screenHeight;
    private int iconFrame;
    private int selectedOption;
    private int optionCount;
    public static int pendingKey;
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
    private int iconHeight;
    private Image[] iconImages;
    private int[][] overlayFrameInfo;
    private int[] buttonHeights;
    private Image[] iconOverlays;
    private int iconCellHeight;
    private int iconCellWidth;
    private int[] buttonWidths;
    public static int pageCount;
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
    private Image[] tileImages;
    private int[] tileOrder;
    public Image[] buttonImages;
    public int buttonSliceHeight;
    public int buttonSliceWidth;
    private int[][] debugRects;
    public static int dialogSpacing;
    public static int dialogHeight;
    public static int dialogRowHeight;
    public static int dialogPadding;
    public static int dialogLabelWidth;
    public static int dialogWidth;
    public static int dialogX;
    public static int dialogY;
    public static int dialogOffsetX;
    public static int dialogOffsetY;
    private int cameraFineX;
    private int cameraFineY;
    private int cameraX;
    private int cameraY;
    public static int currentPage;
    public static int pageAreaHeight;
    public static int pageAreaY;
    private int swipeDirection;
    private int pageWidth;
    private int swipeOffset;
    private int pageState;
    public static String[][] texts;
    public static boolean optionTapped;
    private static int screenWidth;
    private static int screenCenterX;
    public static int dragStartX;
    public static int dragX;

    /**
     * overlayFrame picks the overlay frame; a negative value draws no overlay. Image icons are
     * centred on y, while the fallback box sits with its bottom edge on y.
     */
    private final void drawOptionIcon(Graphics graphics, int overlayFrame, int x, int y, boolean selected) {
        int overlay = selected ? 3 : 2;
        if (iconOverlays[overlay] == null) {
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
        fonts[fontIndex].drawString(graphics, new StringBuffer().append(texts[0][4]).append(" ").append(levelIndex + 1).toString(), labelX, labelY - offset, 3);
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
        int spare = 0;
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
            drawFrame(graphics, iconImages[1], animFrameInfo, loadFrame, screenCenterX, y + lift - offset, 33);
        } else if (iconImages != null && iconImages[2] != null) {
            height = iconImages[2].getHeight();
            graphics.drawImage(iconImages[2], screenCenterX, y - offset, 33);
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
        fonts[fontIndex].drawString(graphics, text, screenCenterX - (textWidth >> 1), y + lift - offset - (height >> 1), 6);
        int stripHeight = drawTiledStrip(graphics, 0, y - offset, screenWidth, offset);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The footer line sits below the strip, using the height the strip call returned.
        fonts[fontIndex].drawString(graphics, texts[0][6], screenCenterX, y + offset + stripHeight + lineHeight, 3);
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
            if (clipToIntersection(graphics, x, y, frameWidth, frameHeight, clipX, clipY, clipWidth, clipHeight)) {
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
            if (clipToIntersection(graphics, x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
                int tileWidth = tileImages[1].getWidth();
                tileImages[1].getHeight();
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
        drawLogo(graphics, screenCenterX, logoY, 17);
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
        for (int k = 0; k < sceneTileCount; k++) {
            // tileOrder sets the draw order. A tile def holds the image index, then the world x
            // and y.
            int[] tile = tileDefs[tileOrder[k]];
            // The camera position is the whole part plus the fine part, which is converted with
            // fromFixed.
            int tileX = tile[1] - (cameraX + fromFixed(cameraFineX));
            int tileY = tile[2] - (cameraY + fromFixed(cameraFineY));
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
            if (clipToIntersection(graphics, left, top, sliceWidth, sliceHeight, clipX, clipY, clipWidth, clipHeight)) {
                graphics.drawImage(image, left, top, 20);
            }
            int middleStart = left + sliceWidth;
            int middleEnd = right - sliceWidth;
            if (clipToIntersection(graphics, middleEnd, top, sliceWidth, sliceHeight, clipX, clipY, clipWidth, clipHeight)) {
                // The right cap is the third slice, so the image is shifted two slices left to
                // show it.
                graphics.drawImage(image, middleEnd - (sliceWidth << 1), top, 20);
            }
            for (int sliceX = middleStart; sliceX < middleEnd; sliceX += sliceWidth) {
                // The last middle slice is clipped at middleEnd so it does not cover the right
                // cap.
                if (clipToIntersection(graphics, sliceX, top, middleEnd - sliceX < sliceWidth ? middleEnd - sliceX : sliceWidth, sliceHeight, clipX, clipY, clipWidth, clipHeight)) {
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
            int font = fontForId((int) dialogFontId);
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
            fonts[font].drawString(graphics, texts[3][confirmQuestion ? 0 : 1], textX, textY, 3);
            // Options start below the message, at the y returned by drawDialogMessage plus the
            // spacing.
            drawOptions(graphics, textX, drawDialogMessage(graphics, textX, textY + (dialogRowHeight >> 1)) + dialogSpacing, dialogSpacing);
        }
    }

    private final void drawOptions(Graphics graphics, int centerX, int y, int margin) {
        byte font = fontIndex;
        int lineHeight = fonts[font].getHeight();
        int rowWidth = 0;
        int count = this.optionCount;
        int spare = 0;
        int selectedText = 0;
        if (!iconMenuMode()) {
            // Text layout: one button per row
            int rowY = y + dialogSpacing;
            int x = screenCenterX;
            for (int k = 0; k < count; k++) {
                int textIndex = optionTextIndex(k);
                int buttonWidth;
                // Buttons are never wider than the dialog.
                if ((buttonWidth = dialogLabelWidth + (dialogPadding << 1)) > dialogWidth) {
                    buttonWidth = dialogWidth;
                }
                drawButton(graphics, x, rowY, buttonWidth, dialogRowHeight, k == selectedOption);
                fonts[font].drawString(graphics, texts[6][textIndex], x, rowY, 3);
                rowY += dialogRowHeight + dialogSpacing;
            }
            return;
        }
        // Icon layout: all options side by side, label of the selected one below
        int iconY = y + iconCellHeight;
        for (int k = count - 1; k >= 0; k--) {
            rowWidth += iconCellWidth + 0;
        }
        // The row is centred on centerX, e.g. 3 cells of 40 give rowWidth 120 and a first centre
        // at centerX - 40.
        int iconX = centerX - (rowWidth - iconCellWidth >> 1);
        for (int k = 0; k < count; k++) {
            int textIndex = optionTextIndex(k);
            if (k == selectedOption) {
                selectedText = textIndex;
            }
            // The hit area reaches margin beyond the cell above and below. A tap selects the
            // option and queues key -6, and it applies to the icon drawn in this same frame.
            if (isTapInArea(iconX - (iconCellWidth + 0 >> 1), iconY - (iconCellHeight >> 1) - margin, iconCellWidth + 0, iconCellHeight + (margin << 1))) {
                selectedOption = k;
                pendingKey = -6;
                optionTapped = true;
            }
            // The option's text index also selects the overlay frame.
            drawOptionIcon(graphics, textIndex, iconX, iconY, k == selectedOption);
            iconX += iconCellWidth + 0;
        }
        int stripBottom = iconY + drawScrollingStrip(graphics, 0, iconY, screenWidth, false);
        int labelY = stripBottom + (dialogSpacing + (lineHeight >> 1));
        // With no option selected, the label falls back to text 0.
        fonts[font].drawString(graphics, texts[6][selectedText], screenCenterX, labelY, 3);
    }

    private final void drawPages(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int drag = 0;
        if (isDragInArea(0, pageAreaY, screenWidth, pageAreaHeight)) {
            // Drags are only counted while no page turn is still sliding.
            if (this.swipeOffset <= 0) {
                drag = dragX - dragStartX;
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
        if (MathUtil.abs(drag) > pageWidth >> 2) {
            // The slide continues over the remaining distance, e.g. a 240 px page dragged 80 px
            // leaves 160. dragging is cleared so the same drag cannot turn a second page.
            this.swipeOffset = pageWidth - MathUtil.abs(drag);
            int spare = 0;
            if (drag > 0) {
                this.swipeDirection = -1;
                currentPage++;
            } else {
                this.swipeDirection = 1;
                currentPage--;
            }
            drag = 0;
            dragging = false;
        }
        int spare = 0;
        int threshold = screenWidth >> 5;
        int offset;
        int direction;
        // Drags within a 32nd of the screen width are ignored in favour of any running slide, e.g.
        // 7 px on a 240 px screen.
        if (drag <= threshold && drag >= -threshold) {
            offset = this.swipeOffset;
            direction = this.swipeDirection;
        } else {
            offset = MathUtil.abs(drag);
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
                drawPage(graphics, currentPage, offset);
                drawPage(graphics, currentPage - 1, offset - pageWidth);
                return;
            }
            drawPage(graphics, currentPage, -offset);
            drawPage(graphics, currentPage + 1, -offset + pageWidth);
        } else {
            drawPage(graphics, currentPage, 0);
        }
    }
}
