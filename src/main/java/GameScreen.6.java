import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	public static boolean isPaused;
	public static boolean allLevelsOpen;
	public static boolean isGameOver;
	public static boolean busy2;
	public static boolean dummyFlag;
	public static byte currentFontIndex;
	public static byte dirY;
	public static byte currentLevel;
	public static int scrollX2;
	public static int scrollY2;
	public static int cursorX2;
	public static int cursorY2;
	public static boolean isFirstRun;
	public static boolean isRunning = true;
	public static boolean isDemo;
	public static final int[] pageSizes;
	public static final int[] colorTable1;
	public static final int[] colorTable7;
	private static int mmResourceId;
	private static int slashResourceId;
	public static int cellCount;
	private int hazardCount;
	public static int selectedCount;
	public static int itemCount;
	private int lockedFromIndex;
	private int markerCount;
	public static int cursorMode;
	private int objectCount;
	public static boolean isDirty;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxStep;
	public static int[] damageTable;
	public static int tickCount;
	public static int tickRate;
	public static Image[] arrowImages;
	public static int[][] boardData;
	public static int bulletCount;
	public static int[] levelOrder;
	public static boolean busy;
	public static boolean autoScroll;
	public static boolean isSelecting;
	public static boolean gameStarted;
	public static boolean isLoadingLevel;
	public static boolean isLocked;
	public static boolean gameOver;
	public static boolean hasArrows;
	public static boolean isCompact;
	private boolean isTileMode;
	private boolean isExpanded;
	private boolean gameHeapLogged;
	private boolean hasPlayerB;
	private boolean hasPlayerC;
	public static int[] blinkState;
	public static int coinCount2;
	public static boolean transitioning;
	public static int currentIndex;
	private int currentIndex2;
	public static int spacingBase;
	private int moveSpeed;
	private int marginX;
	private int listHeight;
	private int panelWidth3;
	private String[] lines2;
	private int footerRows;
	public static boolean canPreload;
	public static BitmapFont[] fonts;
	private Image backdrop;
	private static boolean isWaiting;
	public static boolean isSlowFrame;
	private static int screenHeight;
	private static int canvasHalfH;
	private int bodyHeight;
	private int offsetX;
	private int offsetY;
	public static int lastScore;
	private int currentScore;
	private int lastX;
	private int lastY;
	public int hitXs[];
	public int hitYs[];
	private int directionX;
	private int animFrame3;
	private int pointerX;
	private int pointerY;
	private int[] helpOrder;
	private int helpTotal;
	private int colState;
	private int cellState;
	private int tileIndex;
	private int gameHeapIter;
	private int menuHeapIter;
	private int playerCPos;
	private int blinkFrame;
	private int blinkCount;
	private int selectedSlot;
	private int rowCount2;
	private int gravity;
	private int cameraLimit;
	private int distanceParam;
	private int defaultHeight;
	private int fadeValue;
	public static int gcCounter;
	private boolean[] cellFilled;
	public static boolean[] flags;
	public static long startTimeMillis;
	private int[][] enemyTable;
	private int blinkMax;
	private Image[] cursorImages;
	private int[] fallbackHeights;
	private Image[] loadedImages;
	private int blinkPeriod;
	private int cellWidth2;
	private int cellGap;
	private int[] activeWidths;
	private int bufferedRows;
	public static int levelTotal;
	public static int columnCount;
	private int bufferedCols;
	private int bufferedCells;
	public static boolean canPlay;
	public static boolean isDemoMode;
	private int messageId;
	private int lineStep;
	private int rowOffset;
	private int colOffset;
	private int rowLimit;
	public static byte difficulty;
	public static byte screenState;
	public static byte menuMode;
	private int[][] enemyTable2;
	private Image[] arrowImages2;
	private int[] columnHeights;
	public static int animTick2;
	private int[][] hitBoxes;
	public static int menuRows;
	public static int footerHeight;
	public static int rowHeight;
	public static int padX;
	public static int contentHeight;
	public static int contentWidth;
	public static int cursorX;
	public static int cursorY;
	public static int[] itemCooldowns;
	public static int fadeStep;
	public static int rotHeight;
	public static int rotAngle;
	public static int rotLimit;
	public static int rotDuration;
	public static int orientation;
	private int contentTop;
	private int contentLeft;
	public static int cellHeight;
	public static int cellHeight2;
	public static int[][] cellX;
	public static int[][] cellY;
	private Image[] cellImages2;
	public static int cellPadW;
	public static int cellPadH;
	private int hasCursor;
	public static int currentPage;
	public static int gridHeight;
	public static int gridWidth;
	public static int gridLeftPos;
	public static int dragOffset2;
	public int bannerHeightLimit;
	private int hintTimer2;
	public static int hideCount;
	private Image[] soundImages;
	private int extraTop;
	private int extraBottom;
	public static String[][] textTable;
	private static long clockStart;
	private int[][] effectRects;
	private int[] columnOffsets;
	private byte[][] nodeTable;
	private boolean inOptions;
	private byte rootIndex;
	private String[] labelTexts;
	private static int screenWidth;
	private static int centerX;
	private static int canvasThirdW;

	private int resolveState(int state) {
		int result = 0;
		switch (state) {
			case 0:
				result = 0;
				break;
			case 1:
				result = 1;
				break;
			case 2:
				if (isCompact) {
					result = 2;
					// Guards the look-ahead so the last level never reads past cellFilled.
					if (currentIndex + 1 < levelTotal) {
						if (cellFilled[currentIndex + 1]) {
							result = 3;
						}
					}
				} else {
					result = 4;
				}

				break;
			case 3:
				result = 2;
				break;
		}
		// Non-compact state 2 ends up the same as a compact state 2 whose next cell is filled.
		// Results stay in 0 to 3, since layoutMenu uses them to index textTable[6].
		if (result == 4) {
			result = 3;
		}
		return result;
	}

	private final int mapAction(int index) {
		// The code comes from the child slots of the current node, which start at byte 4. Any code
		// not listed below maps to -1.
		byte code = nodeTable[rootIndex][4 + index];
		if (inOptions) {
			switch (rootIndex) {
				case 0:
					switch (code) {
						case 2:
							return 3;
						case 7:
							return 0;
						case 11:
							return 2;
						case 22:
							return 1;
					}
					break;
			}
		} else {
			switch (rootIndex) {
				case 0:
					switch (code) {
						case 27:
							return 10;
						case 7:
							return 4;
						case 5:
							return 3;
						case 28:
							return 11;
						case 18:
							return 2;
						case 20:
							return 8;
						case 38:
							return 12;
						case 12:
							return 1;
						case 13:
							return 0;
					}
					break;
				case 1:
					switch (code) {
						case 8:
							return 5;
						case 25:
							return 7;
						case 9:
							return 6;
						case 32:
							return 1;
						case 4:
							return 4;
					}
					break;
			}
		}
		return -1;
	}

	// Packs the image's alpha channel into a 1-bit-per-pixel mask, most significant bit first.
	private static byte[] imageToBitmap(Image image) {
		int width, height;
		width = image.getWidth();
		height = image.getHeight();
		int count, numByte;
		// Rounds the byte count up, so a 10x3 image (30 pixels) gives 30 >> 3 = 3, and 3 << 3 = 24
		// < 30 makes it 4 bytes.
		numByte = (count = width * height) >> 3;
		if (numByte << 3 < count) {
			++numByte;
		}

		int p, b, q;
		p = 0;
		b = 0;
		int bitVal;
		int[] argb = new int[count];
		byte[] bits = new byte[numByte];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		while (p < count) {
			// Each byte restarts at its top bit; the unused low bits of the last byte stay zero.
			bitVal = 0x80;
			for (q = 0; q < 8 && p < count; q++, p++) {
				// Any non-zero alpha sets the bit, so partly transparent pixels count as solid.
				if (((argb[p] >> 24 & 0xff) != 0)) {
					bits[b] |= bitVal & 0xff;
				}

				bitVal >>= 1;
			}

			++b;
		}
		return bits;
	}

	private final int getBarWidth(int index) {
		if (this.hitYs[index] == 0) {
			return 0;
		} else {
			// Multiplies before dividing so only one truncation happens: itemCount 3, score 40 of
			// 100 gives 1. Zero totals return 0 to avoid division by zero.
			return itemCount * this.hitXs[index] / this.hitYs[index];
		}
	}

	private final int findOverlap(int mask, int skip) {
		if (mask < 0) {
			return -1;
		} else {
			for (int index = 0; index < this.objectCount; ++index) {
				// A zero mask never matches, and the skipped index is never returned.
				if ((this.effectRects[index][11] & mask) != 0 && index != skip) {
					return index;
				}
			}

			return -1;
		}
	}

	public static int findPrevLoaded(int index) {
		// Stops at index 0 without checking it, so 0 is returned even when that font has no
		// glyphs.
		while (index > 0 && fonts[index].glyphs == null) {
			--index;
		}

		return index;
	}

	private final int countSelected() {
		int count = 0;
		for (int i = levelTotal - 1; i >= 0; --i) {
			if (cellFilled[i]) {
				++count;
			}
		}
		return count;
	}

	// Shifts right, rounding toward zero for negative values.
	private static int shiftSigned(int value, int shift) {
		if (value >= 0) {
			return value >> shift;
		} else {
			// Negates around the shift so the result rounds toward zero: -5 >> 1 gives 2, negated
			// to -2, where -5 >> 1 alone gives -3.
			return -(-value >> shift);
		}
	}

	// Converts 24.8 fixed point to an integer, rounding toward zero.
	public static int divSigned8(int value) {
		if (value >= 0) {
			return value >> 8;
		} else {
			// For example -384 gives -1 here, where -384 >> 8 alone gives -2.
			return -(-value >> 8);
		}
	}

	private final int[] getButtonSize(int index) {
		int size[] = new int[2];
		if (this.cellImages2 != null) {
			if (this.cellImages2[index] != null) {
				if (index == 1) {
					boolean border = false;
					if (hasCursor > 0) {
						border = false;
					} else {
						border = true;
					}

					if (!border) {
						size[0] = cellImages2[0].getWidth();
						size[1] = cellImages2[0].getHeight();
						// Adds half the gap, so the result lies midway between the image size and
						// the content size: width 20 with contentLeft 40 gives 30.
						size[0] += contentLeft - size[0] >> 1;
						size[1] += contentTop - size[1] >> 1;
					} else {
						size[0] = contentLeft;
						size[1] = contentTop;
					}
				} else {
					size[0] = this.cellImages2[index].getWidth();
					size[1] = this.cellImages2[index].getHeight();
				}
			}
		}
		// Falls back to the cell size when no image size was found. cellHeight2 serves as the
		// width here.
		if (size[0] == 0) {
			size[0] = cellHeight2;
			size[1] = cellHeight;
		}
		return size;
	}

	private static int totalWidth() {
		int total = 0;
		// Same as currentPage * cellCount. A negative page adds nothing.
		for (int i = 0; i < currentPage; i++) {
			total += cellCount;
		}
		int sum;
		return sum = total + dragOffset2;
	}

	private String getLabel(int index) {
		// Levels from lockedFromIndex on show the locked label unless all levels are open. Numbers
		// are shown 1-based.
		return (index >= this.lockedFromIndex && !allLevelsOpen) ? this.labelTexts[47] : (this.labelTexts[46] + " " + (index + 1));
	}

	// Walks a counter back and forth between 0 and 2, one step per coinCount2 units of the blink state.
	private static int countSteps(int index) {
		int steps = blinkState[index];
		int dir = 1;
		int count = 0;

		// coinCount2 must be positive, or this loop never ends for a positive state. A blink state
		// of 0 or less returns 0, and a partial unit still counts as one step.
		while (steps > 0) {
			steps -= coinCount2;
			count += dir;
			if (count >= 3) {
				dir = -dir;
				// On reaching 3 the direction flips and the count drops back by two: with a state
				// of 3 * coinCount2 the steps go 1, 2, then 3 folds to 1.
				count += dir << 1;
			}
		}
		return count;
	}

	private final void beginPlay() {
		refreshMenu();
		canPlay = true;
		isWaiting = false;
		saveState((byte) 3);
		clearImages();
	}

	public final void hideNotify() {
		isDemoMode = true;
		hideCount = 1;
		resumeSounds();
		if (isWaiting && !gameOver) {
			clockStart = 0L;
			if (!DeviceInfo.supportsPause()) {
				transitioning = true;
				isWaiting = false;
			}
		}
	}

	public static final String getBlank() {
		return "";
	}

	public static final int getCurrentIndex() {
		return animTick2;
	}

	private void updateScreenSize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Halves use shifts, so odd sizes round down: 177 gives 88.
		centerX = screenWidth >> 1;
		canvasHalfH = screenHeight >> 1;
		canvasThirdW = screenWidth / 3;
		FrameTimer.setScreenSize(this, screenWidth, screenHeight);
		loadSprites();
	}

	private final void layoutText() {
		if (!this.isActionMode()) {
			return;
		}
		this.computeScroll();
		int style = 0;
		if (this.inOptions) {
			switch (this.rootIndex) {
				case 6:
					style = 1;
					break;
				case 8:
					style = 2;
					break;
				case 21:
					style = 3;
					break;
			}
		} else {
			switch (this.rootIndex) {
				case 3:
					style = 2;
					break;
				case 23:
					style = 4;
					break;
			}
		}
		int fontIndex = findPrevLoaded(dirY);
		int side;
		// Leaves an eighth of the shorter side as margin: on 240x320 the width is 240 - 30 = 210.
		int maxWidth = (side = screenWidth < screenHeight ? screenWidth : screenHeight) - (side >> 3);
		String s1 = textTable[5][style] ;
		lines2 = FrameTimer.resources.wrapText(s1, fonts[fontIndex], maxWidth, true);
		int textHeight = fonts[fontIndex].lineHeight();
		int spacing = fonts[fontIndex].spacing;
		// Spacing falls only between lines: 3 lines of height 12 with spacing 2 give 40.
		int totalTextHeight = lines2.length * (textHeight + spacing) - spacing;
		this.panelWidth3 = maxWidth;
		this.marginX = fonts[fontIndex].stringWidth("00") ;
		this.listHeight = totalTextHeight + (this.marginX << 1);
	}

	private static void resetFontSizes() {
		if (fonts == null) {
			return;
		}
		// Only the first two fonts are adjusted. A difficulty outside 0 to 6 leaves their baseline
		// unchanged.
		for (int i = 0; i < 2; ++i) {
			if (fonts[i] != null) {
				switch (difficulty) {
					case 0:
						fonts[i].baseline = -3;
						break;
					case 1:
					case 2:
						fonts[i].baseline = 0;
						break;
					case 3:
					case 4:
					case 5:
					case 6:
						fonts[i].baseline = -5;
						break;
				}
			}
		}
	}

	/**
	 * Keeps each id once in a fixed 200-slot list, and bufferedRows one past the largest id seen.
	 * A 201st distinct id overflows the array.
	 */
	private void recordId(int id) {
		if (this.helpOrder == null) {
			this.helpOrder = new int[200];
		}

		for (int i = 0; i < this.helpTotal; ++i) {
			if (this.helpOrder[i] == id) {
				return;
			}
		}

		this.helpOrder[this.helpTotal++] = id;
		if (this.bufferedRows <= id) {
			this.bufferedRows = id + 1;
		}

	}

	private final void measureButtons() {
		this.cellWidth2 = 0;
		this.blinkPeriod = 0;
		this.cellGap = 0;
		if (this.cursorImages != null && this.cursorImages[2] != null) {
			this.cellWidth2 = this.cursorImages[2].getWidth();
			this.blinkPeriod = this.cursorImages[2].getHeight();
		} else if (this.loadedImages != null && this.loadedImages[0] != null) {
			this.cellWidth2 = this.activeWidths[0];
			this.blinkPeriod = this.fallbackHeights[0];
		}

		// cellGap is always zero here, so the step equals the button width.
		this.moveSpeed = this.cellWidth2 + this.cellGap;
	}

	private final void resetCursor() {
		this.footerRows = 1;
		this.blinkFrame = 0;
		this.blinkCount = 0;

	}

	private final void setDimensions(int distance, int gravityValue) {
		this.distanceParam = defaultHeight;
		this.gravity = this.cameraLimit;
		// Zero or negative arguments keep the defaults.
		if (distance > 0) {
			this.distanceParam = distance;
		}

		if (gravityValue > 0) {
			this.gravity = gravityValue;
		}
	}

	private final void showMessage(int message) {
		this.fadeValue = 0;
		loadBackground(false);
		loadCursorImage(1);
		applyState(false, true);
		loadPopupImages();
		preloadFrames(5, false);
		GameScreen.screenState = 5;
		int lineHeight = fonts[GameScreen.currentLevel].lineHeight();
		int half = screenWidth >> 1;
		// Centres a half-width box: width 240 gives 120 wide at x 60.
		int left = screenWidth - half >> 1;
		int top = canvasHalfH;
		if (this.cursorImages != null)
			if (this.cursorImages[2] != null) {
				top += this.cursorImages[2].getHeight() >> 1;
			}

		setLevelParams(message, left, top, half, lineHeight, textTable[0][6]);
	}

	private static void loadMidiFlag() {
		mmResourceId = countLevelFiles("/mm") ;
		slashResourceId = countLevelFiles("/" );
		isFirstRun = mmResourceId != 0;
		if ( FrameTimer.resources.length("/mm.mid") > 0 || slashResourceId != 0
					|| mmResourceId != 0) {
				isRunning = true;
			} else {

				isRunning = false;
			}
	}

	private final void computeScroll() {
		rowOffset = 0;
		colOffset = 0;
		// One sixteenth of the height, at least 1: 320 gives 20.
		lineStep = screenHeight >> 4;
		if (lineStep < 1) {
			lineStep = 1;
		}
		rowLimit = lineStep * (blinkMax + 1);
	}

	/**
	 * Same scheme as recordId, tracking bufferedCols.
	 */
	private void addIndex(int id) {
		if (this.columnHeights == null) {
			this.columnHeights = new int[200];
		}

		for (int i = 0; i < this.colState; ++i) {
			if (this.columnHeights[i] == id) {
				return;
			}
		}

		this.columnHeights[this.colState++] = id;
		if (this.bufferedCols <= id) {
			this.bufferedCols = id + 1;
		}

	}

	private static void initDirection(int limit) {
		orientation = FrameTimer.randomInt(0, 3);
		switch (orientation) {
			case 0:
				rotAngle = 270;
				rotHeight = screenHeight;
				break;
			case 1:
				rotAngle = 90;
				rotHeight = screenHeight;
				break;
			case 2:
				rotAngle = 90;
				rotHeight = screenWidth;
				break;
			case 3:
				rotAngle = 270;
				rotHeight = screenWidth;
				break;
		}
		computeSpeedOffsets();
		rotDuration = 500;
		fadeStep = 0;
		rotLimit = limit;
	}

	private final void initBuffers() {
		if (!this.isTileMode) {
			return;
		}
		this.hitBoxes = new int[1000][3];
		this.tileIndex = 0;
	}

	private final void layoutMenu() {
		this.hitXs[currentIndex] = lastScore;
		this.hitYs[currentIndex] = currentScore;
		this.selectedCount = this.getBarWidth(currentIndex);
		updateBestScore();
		gameOver = true;
		if (isCompact) {
			;
		}

		this.selectedSlot = 2;
		initDirection(3);
		byte levelIndex = currentLevel;
		int textHeight;

		this.menuRows = (textHeight = fonts[levelIndex].lineHeight()) >> 1;
		rowHeight = textHeight;

		padX = fonts[levelIndex].stringWidth("00") ;
		this.contentWidth = 0;
		this.itemCooldowns = new int[itemCount];
		int cooldown = 4;
		// Cooldowns are staggered at 4, 8, 12 and so on, one per item.
		for (int i = 0; i < itemCount; ++i) {
			this.itemCooldowns[i] = cooldown;
			cooldown += 4;
		}

		int w;
		for (int t = 0; t < textTable[3].length; ++t) {
			if (this.contentWidth < (w = fonts[levelIndex].stringWidth(textTable[3][t]))) {
				contentWidth = w;
			}
		}

		this.rowCount2 = isCompact ? 3 : 4;
		int a1;
		int h1;
		int maxH = 0;

		for (int i = (h1 = this.rowCount2) - 1; i >= 0; --i) {
			if (GameScreen.this.isSplitView()) {
				maxH +=   this.cellWidth2 + 0;
			} else {
				h1 = resolveState(i);
				a1 = fonts[levelIndex].stringWidth(textTable[6][h1]);
				if (maxH < a1) {
					maxH = a1;
				}
			}
		}

		this.contentHeight = maxH;
		// The content is at least as wide as the tallest row sum or widest label.
		w = this.contentHeight - 0;
		if (this.contentWidth < w) {
			this.contentWidth = w;
		}


		this.contentWidth += padX << 1;
		boolean hasBanner = true;

		computeRows();
		// Shrink the padding, then the row gaps, until the menu fits on screen.
		if (GameScreen.footerHeight > GameScreen.screenHeight - this.bannerHeightLimit) {
			padX >>= 1;
			h1 = computeRows();
			if (GameScreen.footerHeight > GameScreen.screenHeight) {
				hasBanner = false;
				// a1 is the menu height without the row gaps, so the leftover height is shared out
				// evenly as the new gap.
				a1 = GameScreen.footerHeight - h1 * this.menuRows;
				if (GameScreen.screenHeight - a1 - 0 > 0) {
					this.menuRows = (GameScreen.screenHeight  - this.bannerHeightLimit - a1) / h1;
				} else {
					this.menuRows = 0;
				}

				h1 = computeRows();
			}
		}

		cursorX = screenWidth - contentWidth >> 1;
		// Space for the banner is kept only if the menu still fitted with it. Clamped below so a
		// tall menu starts at the top.
		cursorY = screenHeight - footerHeight  - ( hasBanner ? this.bannerHeightLimit : 0) >> 1;
		if (cursorY < 0) {
			cursorY = 0;
		}

	}

	private int computeRows() {
		int rows = 0;
		// Starts with one text row plus padding above and below. Call after rowHeight, padX and
		// menuRows are set, since all three feed the total.
		footerHeight = (rowHeight * 1) + (padX << 1);
		if (this.soundImages != null) {
			footerHeight += this.extraBottom + this.extraTop;
			++rows;
		}

		if (GameScreen.this.isSplitView()) {
			footerHeight += blinkPeriod;

			int extra;
			extra = 0;
			if (arrowImages2 != null ) {
				if ( arrowImages2[1] != null ) {
					extra = arrowImages2[1].getHeight();
				}
			}
			footerHeight += extra + rowHeight;
			rows +=   2;
		} else {
			footerHeight += rowHeight * rowCount2;
			rows += rowCount2;
		}
		// Each counted row also adds one gap of menuRows.
		footerHeight += rows * menuRows;
		return rows;
	}

	private final void layoutGrid() {
		int textHeight;
		int lineH = textHeight = fonts[currentLevel].lineHeight();

		cellX = new int[columnCount][];
		cellY = new int[columnCount][];
		this.cellPadW = 0;
		this.cellPadH = cellHeight / 6;
		switch (difficulty) {
			case 1:
			case 2:
				this.cellPadH = 0;
				break;
		}

		if (isSlowFrame) {
			this.cellPadH = 0;
		}

		// Three cells and two gaps: cells 30 wide with no gap give 90.
		gridWidth = (cellHeight2 + this.cellPadW) * 3 - this.cellPadW;
		gridHeight = (cellHeight + this.cellPadH) * 3 - this.cellPadH;
		if (gridWidth > screenWidth) {
			// Shrinks the gap so the row fits the screen. If three cells alone are wider, the gap
			// goes negative and the cells overlap.
			this.cellPadW = (screenWidth - cellHeight2 * 3) / 2;
			gridWidth = (cellHeight2 + this.cellPadW) * 3 - this.cellPadW;
		}

		if (gridHeight > screenHeight - bannerHeightLimit - textHeight) {
			this.cellPadH = (screenHeight - bannerHeightLimit - textHeight - cellHeight * 3) / 2;
			gridHeight = (cellHeight + this.cellPadH) * 3 - this.cellPadH;
		}

		gridLeftPos = screenWidth - gridWidth >> 1;
		int x0 = gridLeftPos + (cellHeight2 >> 1);
		int y0 = cellHeight >> 1;
		// Every page holds a 3x3 grid of cell centres.
		for (int col = 0; col < columnCount; ++col) {
			cellX[col] = new int[cellCount];
			this.cellY[col] = new int[cellCount];
			int y = y0;
			int cell = 0;
			for (int row = 0; row < 3; ++row) {
				int x = x0;
				for (int c2 = 0; c2 < 3; ++c2) {
					cellX[col][cell] = x;
					this.cellY[col][cell] = y;
					++cell;
					x += cellHeight2 + this.cellPadW;
				}

				y += cellHeight + this.cellPadH;
			}
		}

	}

	private void updateSelection() {
		this.messageId = this.currentIndex2;
		// At least the first level stays open, even with nothing unlocked.
		this.lockedFromIndex = 1;
		int unlocked = this.countUnlocked();
		if (this.lockedFromIndex < unlocked) {
			this.lockedFromIndex = unlocked;
		}

	}

	// Appends six child nodes under the node at index, once.
	private byte[][] expandTable(byte[][] tables, int index) {
		// Only the first call grows the table; later calls return the argument unchanged, whatever
		// index they pass.
		if (this.isExpanded) {
			return tables;
		}
		byte[][] grown = new byte[tables.length + 6][];

		for (int i = 0; i < tables.length; ++i) {
			grown[i] = new byte[tables[i].length];
			System.arraycopy(tables[i], 0, grown[i], 0, tables[i].length);
		}

		// Replaces the row at index, so its old bytes are dropped. Rows index+1 to index+6 are
		// overwritten with the new children, so index should be the last row to keep the others.
		grown[index] = new byte[10];

		for (int i = 0; i < 6; ++i) {
			// Child slots 4 to 9 hold the indices of the new rows, which mapAction reads back as
			// codes.
			grown[index][4 + i] = (byte) (index + i + 1);
			grown[index + i + 1] = new byte[4];
			grown[index + i + 1][0] = 3;
			grown[index + i + 1][3] = 1;
		}

		grown[index][2] = 6;
		this.isExpanded = true;
		return grown;
	}

	private final void drawMarkers() {
		if (this.enemyTable == null) {
			return;
		}
		for (int i = 0; i < this.markerCount; ++i) {
			markObjectHit(this.enemyTable[i][0], this.enemyTable[i][1], this.enemyTable[i][2]);
		}

	}

	// Probes one numbered image per call and records the indices that exist.
	private void loadImages(int level) {
		if (!canPreload) {
			return;
		}
		// Levels below 10 do nothing. Level 10 must come first, since it creates levelOrder.
		if ( level < 10 ) {
			return;
		}
		if (level == 10 ) {
			cursorMode = 0;
			spacingBase = 0;
			levelOrder = new int[10] ;
		}
		// A single probe per call, so callers step the level to scan all ten images.
		int count = 1;
		int idx = (level - 10) * 1;

		for (; idx < 10 ; ++idx) {
			if (count == 0) {
				return;
			}
			try {
				backdrop = FrameTimer.loadImage(FrameTimer.toPath(pageSizes) + idx + ".jpg");
			} catch (Exception ex) {
			} catch (OutOfMemoryError ox) {
			}

			boolean found = backdrop != null;
			backdrop = null;
			if (found) {
				levelOrder[cursorMode] = idx;
				cursorMode++;
			}
			--count;

		}

	}

	/**
	 * Same scheme as recordId, tracking bufferedCells.
	 */
	private void addLevel(int id) {
		if (this.columnOffsets == null) {
			this.columnOffsets = new int[200];
		}

		for (int i = 0; i < this.cellState; ++i) {
			if (this.columnOffsets[i] == id) {
				return;
			}
		}

		this.columnOffsets[this.cellState++] = id;
		if (this.bufferedCells <= id) {
			this.bufferedCells = id + 1;
		}

	}

	private final boolean hasSelection() {
		// Each mode counts only when its flag is set and its position is within 0 to gcCounter.
		if (menuMode == 2 && this.gameHeapLogged && this.gameHeapIter >= 0 && this.gameHeapIter <= gcCounter) {
			return true;
		} else if (menuMode == 1 && this.hasPlayerB && this.menuHeapIter >= 0 && this.menuHeapIter <= gcCounter) {
			return true;
		} else {
			return menuMode == 6 && this.hasPlayerC && this.playerCPos >= 0 && this.playerCPos <= gcCounter;
		}
	}

	private final boolean hitsRect(int[] rect) {
		int px = divSigned8(this.pointerX + this.offsetX);
		int py = divSigned8(this.pointerY + this.offsetY);
		int lastPy = divSigned8(this.lastY);
		// Positions are 24.8 fixed point, converted to pixels first. Rect slots 1 to 4 are x, y,
		// width and height, with inclusive edges.
		if (px >= rect[1] && px <= rect[1] + rect[3] && py >= rect[2] && py - this.bodyHeight <= rect[2] + rect[4]) {
			// Reports only the frame that enters the rect: if the last y was already inside, it is
			// not a new hit.
			if (lastPy > rect[2] && lastPy - this.bodyHeight < rect[2] + rect[4]) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private final boolean hitsRectX(int[] rect) {
		int px = divSigned8(this.pointerX + this.offsetX);
		int py = divSigned8(this.pointerY + this.offsetY);
		int lastPy = divSigned8(this.lastY);
		// True only when the body's top crossed the rect's bottom edge between the last frame and
		// this one.
		return px >= rect[1] && px <= rect[1] + rect[3] && py - this.bodyHeight <= rect[2] + rect[4] && lastPy - this.bodyHeight >= rect[2] + rect[4];
	}

	private final int findCollision(int index) {
		int[] entry;
		int y = (entry = this.effectRects[index])[2];
		int top = entry[4] + divSigned8(entry[10]);
		int low = y - (entry[5] >> 1);
		int high = y + (entry[5] >> 1);
		int bottom = top - entry[6];
		int tip = top;

		for (int k = 0; k < this.hazardCount; ++k) {
			int[] other;
			// Hazards of kind 3 or 4 are skipped. Strict comparisons mean edges that only touch do
			// not collide. The first match wins.
			if ((other = this.enemyTable2[k])[5] != 3 && other[5] != 4 && high > other[1] && low < other[1] + other[3] && tip > other[2] && bottom < other[2] + other[4]) {
				return k;
			}
		}

		return -1;
	}

	private final boolean isActionMode() {
		if (this.inOptions) {
			switch (this.rootIndex) {
				case 6:
				case 8:
				case 21:
					return true;
				default:
					break;
			}
		} else {
			switch (this.rootIndex) {
				case 3:
				case 23:
					return true;
				default:
					break;
			}
		}

		return false;
	}

	private final boolean inRange(int target) {
		int from = divSigned8(this.lastX);
		int to = divSigned8(this.pointerX + this.offsetX);
		boolean hit = false;
		// A directionX of zero is handled as leftward movement.
		if (this.directionX > 0) {
			if (from <= target && to >= target) {
				hit = true;
			}
		} else if (from >= target && to <= target) {
			hit = true;
		}

		return hit;
	}

	private final boolean isStateDone() {
		return this.animFrame3 == 0 || this.animFrame3 == 3 || this.animFrame3 == 6 || this.animFrame3 == 9;
	}

	private final boolean isMenuMode() {
		if (!this.isSplitView()) {
			return false;
		} else if (this.inOptions) {
			if (this.rootIndex == 0) {
				return true;
			}
		} else if (this.rootIndex == 0 || this.rootIndex == 1) {
			return true;
		}

		return false;
	}
}
