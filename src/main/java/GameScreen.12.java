import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	public static int cellHeight3;
	public static int col0Width;
	public static boolean initialized;
	public static boolean paused;
	public static boolean running;
	public static boolean active;
	public static byte currentFontIndex;
	public static byte currentLevel;
	public static int tickCount;
	public static boolean firstRun = true;
	public static boolean showIntro = true;
	public static boolean keyLocked;
	public static final int[] columnOffsets;
	public static final int[] rowOffsets;
	public static final int[] colorTable;
	public static final int[] scoreTable;
	public static int levelButtonCount;
	public static int selectedOption;
	private int objectCount;
	public static boolean isDirty;
	public static int score;
	public static int bestScore;
	public static int lives;
	public static int frameCount;
	public static int elapsedTime;
	public static int[] levelScores;
	public static int totalScore;
	public static boolean gameOver;
	private boolean animationActive;
	public static boolean menuActive;
	public static boolean gameStarted;
	public static boolean isLoadingLevel;
	private boolean dragging;
	public static boolean isLocked;
	public static boolean needsRedraw;
	public static boolean resumeRequested;
	private boolean gameHeapLogged;
	private boolean hasPlayerB;
	private boolean hasPlayerC;
	public static int menuIndex;
	public static int cellWidthBase;
	private int listHeight;
	public static boolean inputBlocked;
	public static BitmapFont[] fonts;
	public static Font systemFont;
	public static boolean isSlowFrame;
	private static int screenHeight;
	private int targetTypes;
	private int initialDirection;
	private int velX;
	private int velY;
	private int prevX;
	private int prevY;
	private int currentTarget;
	private int animCounter;
	private int heightAccum;
	private int currentState;
	private int posX;
	private int posY;
	private int gameHeapIter;
	private int menuHeapIter;
	private int playerCPos;
	private int powerY;
	private int distance;
	private int powerX;
	private int columnHeight;
	public static int bonusTimer;
	public static int[] bonusTable;
	public int[] cellXs;
	public static int gameTime;
	public int[] splashData;
	public static int gcCounter;
	public static long startTime;
	private boolean[] cellFilled;
	public static boolean demoFinished;
	public static int loadStep;
	public static byte difficulty;
	public static boolean[] unlockedLevels;
	public static boolean levelCompleted;
	public static int levelIndex;
	public static int[] highScores;
	public static long lastFrameTime;
	public static int frameDelay;
	public static boolean exitRequested;
	public static int keyCode;
	public static String[] menuItems;
	public static int[] menuValues;
	public static int menuCursor;
	public static int menuTop;
	public static int menuCount;
	public Image splashImage;
	public short barSegments = -1;
	public static int levelTotal;
	public static int levelCount;
	private Image backgroundImage;
	public static boolean isDemoMode;
	private int lastVolumeStep;
	public static boolean isDragging;
	private Image cachedImage;
	public static byte screenState;
	public static byte menuMode;
	public static boolean isTouchEnabled;
	public static boolean isDragEnabled;
	public static boolean isEnding;
	public Image[] backgroundImages;
	public static boolean isTapping;
	public static int currentAccel;
	public static int rotAngle;
	public static int orientation;
	public static int cursorOffsetX;
	public static int cursorOffsetY;
	private int hasCursor;
	public static int currentPage;
	public static int selectedSlot;
	public static int countValue;
	private int scrollDirection;
	private int scrollUnit;
	private int scrollRemaining;
	public static int viewOffset;
	private Image[] markerImages;
	private int markerCount;
	public static boolean hasScrollbar;
	public static int hideCount;
	public static String[][] textTable;
	public static long pressTime;
	public static long releaseTime;
	public int fontKind;
	public int alphaSupport;
	private int[][] effectRects;
	private Image[] buttonBackgrounds;
	public static boolean exitRequested2;
	public static boolean pendingPopupB;
	public static boolean hasSelectionChange;
	public static boolean pendingPopupD;
	public static boolean hasMusic;
	private byte[][] actionTable;
	private int footerHeight2;
	private byte firstVisibleIndex;
	private int menuViewHeight;
	private byte menuRow;
	private byte currentStep;
	private byte menuVisibleCount;
	private byte menuVisibleRows;
	private int menuItemGap;
	private int menuItemHeight;
	private String[] labelTexts;
	private int itemX;
	private int halfHeight;
	private int listX;
	private int listY;
	private int cameraY;
	private static int screenWidth;
	private static int cheatCellWidth;
	public static int rowCount;
	public static int columnCount2;
	public static int pointerStart;
	public static int pointerEnd;

	private void showLoadingScreen() {
		barSegments = 0;

		try {
			splashImage = FrameTimer.createImage(FrameTimer.decodeData(splashData));
		} catch (Exception ignored) {
		}

		long lastTime = System.currentTimeMillis();
		// This spreads about 4000 ms over screenWidth/4 bar steps. For example, a width of 240
		// gives 60 steps of 66 ms each.
		int frameTime = 4000 / ((screenWidth >> 2) - barSegments);

		while (barSegments < screenWidth >> 2) {
			runStage(barSegments);
			renderFrame();

			try {
				Thread.sleep(7L);
			} catch (Exception ignored) {
			}

			barSegments++;
			long now;
			if ((now = System.currentTimeMillis()) - lastTime < frameTime) {
				try {
					// This pads each step up to frameTime, measured from the previous step's
					// timestamp.
					Thread.sleep(frameTime - (now - lastTime));
				} catch (Exception ignored) {
				}
			}

			lastTime = now;
		}

		// This marks the bar as full once the loop finishes.
		barSegments = (short) screenWidth;
		splashImage = null;
	}

	public final void renderFrame() {
		// Sounds queued since the last frame play before the repaint, and serviceRepaints blocks
		// until painting finishes.
		updateSounds();
		// Landscape screens are flagged as slow frames.
		isSlowFrame = screenWidth > screenHeight;
		repaint();
		serviceRepaints();
	}

	private static boolean containsText(String text, String pattern, boolean ignoreCase) {
		if (text != null && pattern != null) {
			// A pattern longer than the text cannot match. Null for either argument returns false.
			if (text.length() < pattern.length()) {
				return false;
			}

			int matched = 0;

			for (int pos = 0; pos < text.length() && matched < pattern.length(); pos++) {
				if (charsMatch(text.charAt(pos), pattern.charAt(matched), ignoreCase)) {
					matched++;
					if (matched >= pattern.length()) {
						return true;
					}
				} else {
					// restart the comparison one character after the previous attempt began
					pos -= matched;
					matched = 0;
				}
			}

			return false;
		}

		return false;
	}

	private final void adjustScroll(int dx, int dy) {
		// Input is ignored while a page slide is still in progress.
		if (scrollRemaining > 0) {
			return;
		}

		if (dy < 0) {
			// The grid is three slots wide. Vertical moves step by 3 and stop at the top row
			// (slots 0-2) and the bottom row (slots 6-8).
			if (selectedSlot >= 3) {
				selectedSlot += 3 * dy;
			}
		} else if (dy > 0 && selectedSlot <= 5) {
			selectedSlot += 3 * dy;
		}

		if (dx != 0) {
			// Left moves test the slot itself and right moves test slot - 2, so columns 0 and 2 of
			// each three-slot row trigger a page flip. For slots 0 and 1, slot - 2 gives -2 and
			// -1, and Java's % of those is non-zero.
			int column = dx < 0 ? selectedSlot : selectedSlot - 2;
			boolean moved = true;
			// stepping past the first or last column flips to the neighbouring page
			if (column % 3 == 0) {
				moved = tryScroll(dx);
			}

			if (moved) {
				selectedSlot += dx;
			}
		}

		// This clamps the cursor to the last level on the current page. For example, with 20
		// levels, page 2 and 9 buttons per page, the maximum slot is 1.
		int pageStart = currentPage * levelButtonCount;
		if (selectedSlot >= levelTotal - pageStart) {
			selectedSlot = levelTotal - pageStart - 1;
		}

		hasCursor = 100;
	}

	private final boolean tryScroll(int direction) {
		// There is no flip before the first page or after the last.
		if (direction < 0 && currentPage <= 0) {
			return false;
		}

		if (direction > 0 && currentPage >= levelCount - 1) {
			return false;
		}

		currentPage += direction;
		// This lands the cursor on the same row in the opposite column once the caller adds dx.
		// For example, slot 5 moving right becomes 2 here and then 3.
		selectedSlot -= 3 * direction;
		scrollRemaining = scrollUnit;
		scrollDirection = -direction;
		return true;
	}

	private void loadScreen() {
		// Images and fonts are released before the new screen loads its own.
		cachedImage = null;
		backgroundImage = null;
		backgroundImages = null;
		markerImages = null;
		releaseFonts();
		isLoadingLevel = true;
		// Mode 6 during loading is the one logHeapUsage reports as the level selector.
		menuMode = 6;
		screenState = 5;

		setLevelParams(9, 0, screenHeight - 2, screenWidth, 2, textTable[0][6]);
		addLoadProgress(1);
		loadSelectorBackground();
		addLoadProgress(1);
		layoutScreen();
		addLoadProgress(1);
		loadBackground(true);
		addLoadProgress(1);
		loadOptions(true, true);
		addLoadProgress(1);
		loadSoftKeys();
		addLoadProgress(1);
		preloadFrames(6, false);
		addLoadProgress(1);
		refreshState();
		addLoadProgress(1);
		// A page slide covers exactly one screen width.
		scrollUnit = screenWidth;
		countValue = totalHeight();
		addLoadProgress(1);
		screenState = 6;
		menuMode = -1;
		clearTitle();
		isLoadingLevel = false;
	}

	private final void showHelpText() {
		byte previousState = screenState;
		gameStarted = true;
		screenState = 10;
		int width = screenWidth - 0;
		int height = screenHeight >> 1;
		// The subtraction binds before the shift, so this centres the box. For example, a height
		// of 320 gives a box of 160 placed at 80.
		int top = screenHeight - height >> 1;
		int lineCount = textTable[8].length;
		String text = "";

		for (int line = 0; line < lineCount; line++) {
			String prefix = new StringBuffer().append(text).append(line == 0 ? "" : "\r\n").toString();
			text = new StringBuffer().append(prefix).append(textTable[8][line]).toString();
		}

		showText(text, 0, top, width, height, false, true, false, 128, false);
		countDirty();
		clearStrings();
		// The state saved on entry is restored here.
		screenState = previousState;
		gameStarted = false;
	}

	private boolean startMoveTo(int y) {
		initialDirection = 90;
		posY = toFixed(y);
		heightAccum = 0;

		updateAnimState();
		if (!animationActive) {
			posX += velX;
			velY = 0;
			velX = 0;
		}

		return true;
	}

	private final void setTargetIndex(int target) {
		if (target == 0) {
			// Target 0 maps to 1.75 column widths in fixed point. For example, col0Width 40 gives
			// 70.
			currentTarget = toFixed(col0Width + (col0Width >> 1) + (col0Width >> 2));
			return;
		}

		currentTarget = target;
	}

	private final void setState(int state, int types) {
		currentState = state;
		animCounter = 0;
		initialDirection = 90;
		int low = 512 - scaleOf(196608);
		int high = 512 + scaleOf(196608);
		int base = 3 * col0Width;
		// Shifting left by 8 and back keeps fractional precision in base*low/high. Since low <
		// high whenever scaleOf is positive, the added part is less than base.
		int scaled = (base * low << 8) / high;
		columnHeight = base + (scaled >> 8);
		distance = cellHeight3 * 2;

		switch (state) {
		case 2:
			targetTypes = types;
			break;
		default:
			break;
		}
	}

	private final void setStateDefault(int state) {
		setState(state, 1);
	}

	private static int resolveSpriteIndex(int index) {
		// A font slot that is not loaded falls back to currentLevel.
		if ((index == currentFontIndex || index == currentLevel) && fonts[index] == null) {
			index = currentLevel;
		}

		return index;
	}

	private static void computeSpeedOffsets() {
		// waveTable is scaled by 2^16, so the shift returns the product in pixels. Orientations
		// 0-1 offset vertically and 2-3 horizontally. Any other value leaves the offsets
		// unchanged.
		int offset = currentAccel * FrameTimer.waveTable[rotAngle] >> 16;

		switch (orientation) {
		case 0:
		case 1:
			cursorOffsetX = 0;
			cursorOffsetY = offset;
			return;
		case 2:
		case 3:
			cursorOffsetX = offset;
			cursorOffsetY = 0;
			break;
		default:
			break;
		}
	}

	private final void logHeapUsage() {
		if (menuMode == 2) {
			gameHeapLogged = true;
			gameHeapIter = gcCounter;
			System.out.println(new StringBuffer().append("small_heap_game iter=").append(gameHeapIter).toString());
		}

		if (menuMode == 1) {
			hasPlayerB = true;
			menuHeapIter = gcCounter;
			System.out.println(new StringBuffer().append("small_heap_menu iter=").append(menuHeapIter).toString());
		}

		if (menuMode == 6) {
			hasPlayerC = true;
			playerCPos = gcCounter;
			System.out.println(new StringBuffer().append("small_heap_sellev iter=").append(playerCPos).toString());
		}
	}

	private static void setSoundVolume(int level) {
		SoundPlayer.volume = level;
		SoundPlayer.applyVolume();
	}

	private final void updateObjects() {
		for (int index = 0; index < objectCount; index++) {
			int[] rect = effectRects[index];
			if (buttonBackgrounds[rect[0]] != null) {
				rect[5] = buttonBackgrounds[rect[0]].getWidth();
				rect[6] = buttonBackgrounds[rect[0]].getHeight();
				// rect[2] becomes the horizontal centre of the cell and rect[4] the bottom edge of
				// the image. Rects whose image is not loaded keep their previous geometry.
				rect[2] = rect[1] * col0Width + (rect[5] >> 1);
				rect[4] = rect[3] * cellHeight3 + rect[6];
			}
		}

		drawMarkers();
	}

	public final void showNotify() {
		isDemoMode = false;
		// The hide count is bumped from 1 to 2 only once. Later shows leave it alone.
		if (hideCount == 1) {
			hideCount++;
		}

		try {
			renderFrame();
		} catch (Exception ignored) {
		}
	}

	private void selectLevel(int level) {
		// Values at or above gameTime are ignored.
		if (level >= gameTime) {
			return;
		}

		sendSoundCommand(level, false);
	}

	private static void stopSounds() {
		SoundPlayer.stopAll();
	}

	private static void resumeSounds() {
		SoundPlayer.resumeAll();
	}

	private final void setVolumeStep(int step) {
		if (isLocked) {
			return;
		}

		if (hasScrollbar) {
			// The previous sound is stopped only when stepping down, and only while the scrollbar
			// is shown.
			if (step < lastVolumeStep) {
				SoundPlayer.stop(lastVolumeStep);
			}

			lastVolumeStep = step;
		}

		selectLevel(step);
	}

	private final void resetPointer() {
		initialDirection = 90;
		animationActive = false;
		setDimensions(-1, -1);
		// The horizontal speed is half of powerX and takes the sign of currentTarget.
		velX = toFixed(powerX) >> 1;
		if (currentTarget < 0) {
			velX = -velX;
		}

		velY = -(powerY * FrameTimer.sine(initialDirection) >> 8);
		// Position steps back one velocity, while prev keeps the position from before the call.
		posX -= velX;
		posY -= velY;
		prevX = posX + velX;
		prevY = posY + velY;
	}

	/**
	 * This returns true when translucent drawing works. alphaSupport caches the result, and a
	 * negative value means it has not been tested yet.
	 */
	private boolean isAlphaBroken() {
		if (alphaSupport < 0) {
			alphaSupport = 0;

			try {
				// draw a translucent pixel over white and check that it was blended
				Image image;
				Graphics graphics;
				(graphics = (image = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
				graphics.fillRect(0, 0, 1, 1);
				BaseCanvas.fillTranslucentRect(graphics, 0, 0, 1, 1, 0, 127);
				int[] pixel = new int[1];
				image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
				int blue;
				// White blended with black at alpha 127 gives a blue channel near 128. Anything
				// between 97 and 159 counts as blended.
				if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
					alphaSupport = 1;
				}

				// The display must also report more than two alpha levels. A single blended pixel
				// alone is not enough.
				if (alphaSupport > 0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
					alphaSupport = 1;
				} else {
					alphaSupport = 0;
				}
			} catch (Exception ignored) {
				alphaSupport = 0;
			}
		}

		if (alphaSupport > 0) {
			return true;
		}

		return false;
	}

	private boolean hasFlyDevice() {
		if (fontKind < 0) {
			fontKind = 0;

			if (containsText("Nokia_S40.2_240x320", "Fly", false)) {
				fontKind = 1;
			}
		}

		if (fontKind > 0) {
			return true;
		}

		return false;
	}

	public static final boolean isPointerInside(int x, int y, int width, int height) {
		if (isDirty && rowCount >= x && rowCount < x + width && pointerStart >= y && pointerStart < y + height) {
			return true;
		}

		return false;
	}

	public static final boolean isTapInside(int x, int y, int width, int height) {
		// A tap needs both the press point (columnCount2, pointerEnd) and the latest point
		// (rowCount, pointerStart) inside the box, at most 10 px of movement on each axis and at
		// most 410 ms between press and release.
		if (isEnding && columnCount2 >= x && columnCount2 < x + width && pointerEnd >= y && pointerEnd < y + height
				&& rowCount >= x && rowCount < x + width && pointerStart >= y && pointerStart < y + height
				&& Math.abs(rowCount - columnCount2) <= 10 && Math.abs(pointerStart - pointerEnd) <= 10
				&& releaseTime - pressTime <= 410L) {
			return true;
		}

		return false;
	}

	public static final boolean isReleaseInside(int x, int y, int width, int height) {
		if (isDirty && isDragEnabled && columnCount2 >= x && columnCount2 < x + width && pointerEnd >= y
				&& pointerEnd < y + height) {
			return true;
		}

		return false;
	}

	private static final void onPointerPressed(int x, int y, boolean pressed, boolean released, boolean dragged) {
		// A drag that arrives before any press is treated as the press.
		if (dragged && !isTouchEnabled) {
			pressed = true;
		}

		rowCount = x;
		// viewOffset is nudged so the stored y stays within 0..screenHeight-1. For example, y = -5
		// with offset 0 moves the offset to 5 and stores 0.
		pointerStart = y + viewOffset;
		if (pointerStart < 0) {
			viewOffset += -pointerStart;
			pointerStart = y + viewOffset;
		}

		try {
			int maxY;
			if ((maxY = screenHeight - 1) > 0 && pointerStart > maxY) {
				viewOffset -= pointerStart - maxY;
				pointerStart = y + viewOffset;
			}
		} catch (Exception ignored) {
		}

		if (pressed || dragged) {
			isTouchEnabled = true;
			if (pressed) {
				isDirty = true;
				isDragging = false;
				isTapping = false;
				isDragEnabled = true;
			}

			if (pressed) {
				columnCount2 = rowCount;
				pointerEnd = pointerStart;
				pressTime = System.currentTimeMillis();
			}

			if (pressed) {
				try {
					hasSelectionChange = true;
				} catch (Exception ignored) {
				}

				isDemoMode = false;
				resetBonus();
			}
		}

		if (released) {
			isEnding = true;
			releaseTime = System.currentTimeMillis();
			// When a drag is released, the press is ended without being counted as a tap.
			if (isDragging) {
				isDirty = false;
				return;
			}

			isTapping = true;
		}
	}

	private void scanCheatKeys() {
		// Code entry is only read while gameOver is set.
		if (!gameOver) {
			return;
		}

		// the screen is split into a 3x4 keypad grid for entering cheat codes
		int cellWidth = cheatCellWidth;
		int cellHeight = screenHeight >> 2;
		int key = 0;
		boolean keyEntered = false;

		for (int row = 0, top = 0; row < 4; row++, top += cellHeight) {
			for (int column = 0, left = 0; column < 3; column++, left += cellWidth) {
				if (isReleaseInside(left, top, cellWidth, cellHeight)) {
					// bonusTable acts as a sliding window holding the most recent keys. The oldest
					// key drops off the front.
					for (int index = 0; index < bonusTable.length - 1; index++) {
						bonusTable[index] = bonusTable[index + 1];
					}

					// The key index is row*3 + column, and cellXs maps that cell to the stored
					// value.
					bonusTable[bonusTable.length - 1] = cellXs[key];
					keyEntered = true;
					System.out.println(new StringBuffer().append("cheat_key=").append(cellXs[key]).toString());
				}

				key++;
			}
		}

		if (keyEntered && checkCheatCode()) {
			bonusTimer = 53;
		}
	}

	private final void fillGridCells() {
		// This fills the first empty cell and also the one after it, once per call.
		if (countSelected() - countUnlocked() <= 1) {
			for (int index = 0; index < levelTotal; index++) {
				if (!cellFilled[index]) {
					cellFilled[index] = true;
					if (index + 1 < levelTotal) {
						cellFilled[index + 1] = true;
						return;
					}

					return;
				}
			}
		}
	}

	private void updateSounds() {
		// fontKind caches this test, and a negative value means it has not been run yet.
		if (hasFlyDevice()) {
			return;
		}

		if (hasSelectionChange || pendingPopupB || exitRequested2 || pendingPopupD) {
			int sound = 36;
			// pendingPopupD takes priority over exitRequested2, and both take priority over the
			// default sound.
			if (exitRequested2) {
				sound = 77;
			}

			if (pendingPopupD) {
				sound = 130;
			}

			if (hasMusic) {
				try {
					SoundPlayer.play(sound);
				} catch (Exception ignored) {
				}
			}

			// Flags are cleared even when music is off, so requests never pile up.
			pendingPopupD = false;
			exitRequested2 = false;
			pendingPopupB = false;
			hasSelectionChange = false;
		}
	}

	private static void flushSounds() {
		if (hasMusic) {
			SoundPlayer.flush();
		}
	}

	private final void computeMenuLayout() {
		menuVisibleRows = 0;
		firstVisibleIndex = 0;
		// Starting at -gap makes n rows take n*height + (n-1)*gap. For example, with height 20,
		// gap 4 and view 100, this fits 4 rows using 92 px, and listY becomes cameraY + 4.
		int usedHeight = -menuItemGap;
		int step = menuItemHeight + menuItemGap;
		byte itemCount = actionTable[menuRow][2];
		int available = menuViewHeight;
		int shown = 0;

		while (usedHeight + step <= available && shown < itemCount) {
			shown++;
			usedHeight += step;
			menuVisibleRows++;
		}

		menuVisibleCount = menuVisibleRows;
		listY = cameraY + (available - usedHeight >> 1);
		footerHeight2 = usedHeight;
		if (isActionMode()) {
			// In action mode, the list plus listHeight is centred on the whole screen.
			listY = screenHeight - (footerHeight2 + listHeight) >> 1;
		} else {
			listHeight = 0;
		}

		if (currentStep >= menuVisibleCount) {
			// This keeps the current item on the last visible row when it lies below the window.
			firstVisibleIndex = (byte) (currentStep - menuVisibleCount + 1);
		}

		// Scrolling is needed only when there are more items than fit.
		if (itemCount > menuVisibleCount) {
			dragging = true;
			return;
		}

		dragging = false;
	}

	private final void drawMenuItem(Graphics graphics, int x, int y, int width, byte step, boolean selected) {
		byte textIndex;
		String text;
		if (menuRow == 45) {
			textIndex = 0;
			text = getLabel(step);
		} else {
			textIndex = getMenuItemIcon(step);
			text = labelTexts[textIndex];
		}

		int fontIndex = findPrevLoaded(currentFontIndex);
		int spacing = cellWidthBase;
		int maxWidth = itemX;
		int boxWidth;
		// The box is the text width plus spacing on both sides, capped at itemX.
		if ((boxWidth = fonts[fontIndex].stringWidth(text) + (spacing << 1)) > maxWidth) {
			boxWidth = maxWidth;
		}

		int itemHeight = menuItemHeight;
		drawButton(graphics, listX + halfHeight, y + (menuItemHeight >> 1), boxWidth, itemHeight, selected);
		if (textIndex >= 0) {
			FrameTimer.drawTextBox(graphics, fonts[fontIndex], text, screenWidth - boxWidth >> 1, y, boxWidth, menuItemHeight,
					selected, listX + halfHeight, y + (menuItemHeight >> 1), 3);
		}

		if (isTapInside(x, y, width, menuItemHeight)) {
			currentStep = step;
			if (isItemEnabled(currentStep)) {
				// A tap right of listX + halfHeight always gives code 54, whatever the scrollbar
				// state.
				if (columnCount2 >= listX + halfHeight) {
					bonusTimer = 54;
					exitRequested2 = true;
					return;
				}

				if (hasScrollbar) {
					bonusTimer = 52;
				} else {
					bonusTimer = 54;
				}

				exitRequested2 = true;
			} else {
				bonusTimer = 53;
				exitRequested2 = true;
			}
		}
	}

	private final byte getMenuItemIcon(byte index) {
		// Bytes from index 4 onward of an action row hold action indices, and index 2 holds the
		// count used by computeMenuLayout.
		byte action = actionTable[menuRow][index + 4];
		byte icon = -1;
		if (actionTable.length <= action) {
			// Indices beyond the table are returned negated instead of being looked up.
			return (byte) -action;
		}

		switch (actionTable[action][0]) {
		case 1:
			icon = actionTable[action][1];
			break;
		case 2:
			// Type 2 uses its own byte at index 2 as an offset past the four header bytes. Unknown
			// types give -1.
			icon = actionTable[action][actionTable[action][2] + 4];
			break;
		case 3:
			icon = actionTable[action][1];
			break;
		default:
			break;
		}

		return icon;
	}
}
