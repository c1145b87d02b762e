import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Runnable {

	private static long frameTimeMillis;
	private static String lastMessage;
	private static int level;
	private static int channelIndex;
	private static int buffer;
	private static int animTick;
	private static int lapCount;
	private static int keyState;
	private static int mode;
	private static int bonus;
	private static long elapsedTime;
	private static int cursor2;
	private static int highlightedCell;
	private static int ballTimer;
	private static int bgMode;
	private static int animFrame3;
	private static int cursor;
	private static int[] frameTable;
	private static int[] menuFlags;
	private static int selectedIndex;
	private static int itemCount;
	private static boolean editFlag;
	private static boolean flashOn;
	private static boolean gameOver;
	private static long lastFrameTime;
	private static int[] gradientColors;
	private static int[] slotTable;
	private static int[][] buttonMap;
	private static boolean boardShown;
	private static boolean isLocked;
	private static int bonusCount2;
	private static int delayCounter;
	private static byte[] saveData;
	private static int cursorCol;
	private static int cursorY;
	private static int cellMarginB;
	private static int animFrame2;
	private static int width2;
	private static int curtainCount;
	private static int dropletCount;
	private static int bufferState;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int highlightIndex;
	private static int xOffset;
	private static Animator cardA;
	private static Animator cardB;
	private static int[][] frameRects;
	private static int animFrame5;
	private static int tickCount;
	private static int stateTimer;
	private static int[] keyMap;
	private static int holdMax;
	private static int iconB;
	private static long lastActionMillis;
	private static String statusText;
	private static String nextMessage;
	private static int boxX;
	private static int boxY;
	private static int textLoadId;
	private static int boxWidth;
	private static int boxHeight;
	private static int alignFlags;
	private static int cellOffsetX;
	private static int rowOriginX;
	private static int rowGap;
	private static int rowCount;
	private static int pickSlot;
	private static int activeRow;
	private static int[] heightTable;
	private static int cellWidth3;
	private static int cellInset;
	private static int offsetX;
	private static int cellSpacing;
	private static int cellPitch;
	private static int height;
	private static int panelWidth;
	private static int gridRows;
	private static int gridCols;
	private static int gridLeft;
	private static int gridTop;
	private static int[][] cellOwners;
	private static int[][] gridB2;
	private static boolean[] flags;
	private static int[][] animTable;
	private static int pairCount;
	private static int hoverCell;
	private static int retryCount;
	private static int cellCount3;
	private static int cellIndex;
	private static int[] itemTextIds;
	private static boolean endingFlag;
	private static int currentRound;
	private static int dataStep;
	private static boolean confirmFlag2;
	private static Image backgroundImage;
	private static Graphics bufferGraphics;
	private static Graphics backBuffer;
	private static boolean needsRebuild;
	public static Sprite[] sprites;
	private static int gameMode;
	private static int baseY;
	private static int screenId;
	private static int resultTimer;
	private static byte[] saveData2;
	private static int shakeOffset;
	private static boolean busyFlag;
	private static int[] menuTable;
	public static Graphics graphics = null;

	private static void drawHeader(int i, int j) {

		String s = "";

		String labels[] = {
				readString(423),
				readString(416 + pickSlot)};

		for (int k = 0; k < labels.length; k++)
			s = s + (labels[k] != null ? labels[k] : "null");

		drawTextBox(s, 64, i + 116 - 23, 4112, 108);

	}

	private static void drawRow(int i) {
		for (int j = 0; j < rowCount; j++) {
			if (activeRow == j) {
				drawTile(heightTable[j], rowOriginX + (cellOffsetX + rowGap + (animTick >= 66 ? 9 : 0)) * j, i + 116, true);
				if (j > 0)
					sprites[30].drawFrame(graphics, 9, rowOriginX + (cellOffsetX + rowGap + (animTick >= 66 ? 9 : 0)) * j, i + 116, 0, 0, 0);
				if (j < rowCount - 1)
					sprites[30].drawFrame(graphics, 10, rowOriginX + (cellOffsetX + rowGap + (animTick >= 66 ? 9 : 0)) * j, i + 116, 0, 0, 0);
				continue;
			}
			drawTile(heightTable[j], rowOriginX + (cellOffsetX + rowGap + (animTick >= 66 ? 9 : 0)) * j, i + 116, false);
		}

	}

	private static void drawTile(int i, int j, int k, boolean flag) {
		if (flag)
			sprites[30].drawFrame(graphics, i + 4, j, k, 0, 0, 0);
		else
			sprites[30].drawFrame(graphics, i, j, k, 0, 0, 0);
	}

	private static void resetRound() {
		busyFlag = false;
		cursor2 = 0;
		needsRebuild = true;
		if (boardShown)
			unloadResource(0, 18);
		setViewOffset(2, -1);
	}

	private static void handleInput() {

		if (busyFlag)
			resetRound();

		if (isLocked) {
			updatePosition();
			layoutBoard();
			resetRound();
			isLocked = false;
		}

		if (isTimeUp())
			hideMessage(10);

		accumulateTime();

		int cellTotal = gridRows * gridCols;

		// Left is allowed unless the cursor is already in the first column: two columns for a 2x2
		// board, three otherwise.
		if (isPressed(3) && ((cursor2 % 2 != 0 && cellTotal == 4) || (cursor2 % 3 != 0 && cellTotal > 4))) {
			playEffect(14);
			cursor2--;
			needsRebuild = true;
		}

		if (isPressed(4) && ((cursor2 % 2 == 0 && cellTotal == 4) || (cursor2 % 3 != 2 && cellTotal > 4))) {
			playEffect(14);
			cursor2++;
			needsRebuild = true;
		}

		if (isPressed(1)) {

			if (cursor2 != 0 && cursor2 != 1 && cellTotal == 4) {
				playEffect(14);
				cursor2 -= 2;
				needsRebuild = true;
			}

			if (cursor2 != 0 && cursor2 != 1 && cursor2 != 2 && cellTotal > 4) {
				playEffect(14);
				cursor2 -= 3;
				needsRebuild = true;
			}

		}

		if (isPressed(2)) {
			if ((cursor2 != 2 && cursor2 != 3 && cellTotal == 4)) {
				playEffect(14);
				cursor2 += 2;
				needsRebuild = true;
			}
			// Down is checked separately per size because the last row starts at 3 on a 2x3 board
			// and at 6 on a 3x3 board.
			if ((cursor2 != 3 && cursor2 != 4 && cursor2 != 5 && cellTotal == 6) ||
					(cursor2 != 6 && cursor2 != 7 && cursor2 != 8 && cellTotal == 9)) {
				playEffect(14);
				cursor2 += 3;
				needsRebuild = true;
			}
		}

		if (isPressed(5)) {
			// flags is rebuilt by layoutBoard; this assumes it has run, since cursor2 indexes into
			// it.
			flags[cursor2] = !flags[cursor2];
			needsRebuild = true;
		}

		boolean dropping = false;

		if (flags != null) {

			int counter = 0;

			for (int j = 0; j < flags.length; j++) {
				if (flags[j])
					counter++;
			}

			if (counter >= 2)
				dropping = true;
		}

		// Two picks settle the round; the pick is judged as soon as the second cell is selected.
		if (dropping) {

			// the pick is right only if exactly two selected cells show pattern row 0
			boolean f1 = false;

			int counter = 0, j = 0;

			for (;;) {

				// Stops at the first selected cell that is not from pattern 0, which leaves f1
				// false.
				if (j < flags.length) {
					if (flags[j]) {
						if (animTable[j][1] == 0)
							counter++;
						else
							break;
					}
					j++;
					continue;
				}
				if (counter == 2)
					f1 = true;
				break;
			}

			if (f1)
				bonus = 1;
			else
				bonus = -1;
		}

		if (bonus == 1 || bonus == -1) {
			hideMessage(9);
			// A wrong pick holds the result for 3 steps, a right one for 2.
			delayCounter = bonus != 1 ? 3 : 2;
			resultTimer = 0;
		}

	}

	private static void renderBoard() {

		int cellTotal = gridRows * gridCols;

		int i1 = (height) + cellSpacing;
		int j1 = (height) + cellSpacing;
		int k1 = (height) + cellPitch;
		cellCount3 = gridLeft + (cursor2 % gridCols) * k1;
		// Three-row boards are raised 10 pixels, two-row boards 4; the same offset is used when
		// cells are drawn below.
		cellIndex = gridTop + i1 + (cursor2 / gridCols) * j1 - (gridRows != 2 ? 10 : 4);

		if (needsRebuild) {
			renderScreen();
			drawHud();
		}

		// needsRebuild is cleared only here, so with the board hidden it stays set and the screen
		// is redrawn every frame.
		if (boardShown && needsRebuild) {
			needsRebuild = false;
			for (int i5 = 0; i5 < 9; i5++)
				drawCellBox(2 + (i5 % 3) * (cellInset + 2), 73 + (i5 / 3) * (cellInset + 2), true);
			for (int i5 = 0; i5 < cellTotal; i5++)
				drawCellPiece(animTable[i5], gridLeft + (i5 % gridCols) * k1, gridTop + i1 + (i5 / gridCols) * j1 - (gridRows != 2 ? 10 : 4), flags[i5]);
		}

		graphics = backBuffer;

		graphics.drawImage(backgroundImage, 0, 0, 0);

		if (boardShown)
			sprites[1].drawFrame(graphics, 2, cellCount3 + 10, cellIndex + 15, 0, 0, 0);

		if (boardShown) {
			String temp = null;

			drawScrollingText(((temp = readString(331)) != null ? temp : "null"));

			if (hoverCell >= 0 && hoverCell < cellTotal)
				drawCellPiece(animTable[hoverCell], gridLeft + (hoverCell % gridCols) * k1, gridTop + i1 + (hoverCell / gridCols) * j1, true);
		}

		drawTimer(-1);

	}

	private static void layoutBoard() {
		if (animTick < 33) {
			gridRows = 2;
			gridCols = 2;
			cellSpacing = 4;
			cellPitch = 5;
		} else if (animTick < 66) {
			gridRows = 2;
			gridCols = 3;
			cellSpacing = 4;
			cellPitch = 5;
		} else {
			gridRows = 3;
			gridCols = 3;
			cellSpacing = 4;
			cellPitch = 5;
		}
		int cellTotal = gridRows * gridCols;
		flags = new boolean[cellTotal];
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;

		pairCount = (cellTotal + 1) / 2;

		// Shift binds looser than + and -, so the whole width expression is halved; this centres
		// the grid inside the panel to the right of x = 128.
		gridLeft = 128 + (panelWidth + 4) - (height * gridCols + (cellPitch) * (gridCols - 1)) >> 1;
		gridTop = (132 - (cellSpacing + (gridRows * height + cellSpacing * (gridRows - 1))) >> 1) + 9;

		cellOwners = new int[pairCount][9];
		gridB2 = new int[pairCount][4];

		label0:
		for (int i = 0; i < pairCount; i++) {

			if (i < 2)
				gridB2[i] = randomSeedPair();

			cellOwners[i] = buildCellOwners(gridB2[i], i);

			retryCount = 0;

			// regenerate the newest pattern until it neither repeats nor clashes with an earlier one
			while (i > 0) {
				int k = i;
				boolean flag = false;
				label2:
				for (int l = 0; l < k; l++) {
					int j2 = countValue(0, cellOwners[l]);
					int k2 = countValue(1, cellOwners[l]);
					int l2 = countValue(0, cellOwners[k]);
					int i3 = countValue(1, cellOwners[k]);
					// Only the newest pattern (index k) is compared with each earlier one; counts
					// of 0-cells and 1-cells must match in some pairing before the cell-by-cell
					// check can find a repeat or mirror, so unequal counts skip straight on.
					if ((j2 != l2) && (k2 != i3) && (j2 != i3) && (k2 != l2))
						continue;
					if (j2 == l2) {
						// Reaching index 8 means every cell passed the test, so the newest pattern
						// repeats the earlier one under this 0/1 pairing and must be regenerated.
						for (int l3 = 0; l3 < 9 && (cellOwners[l][l3] != 0 || cellOwners[k][l3] == 0); l3++)
							if (l3 == 8) {
								flag = true;
								break label2;
							}
					}
					if (k2 == i3) {
						for (int k3 = 0; k3 < 9 && (cellOwners[l][k3] != 1 || cellOwners[k][k3] == 1); k3++)
							if (k3 == 8) {
								flag = true;
								break label2;
							}
					}
					if (j2 == i3) {
						// This pairing and the next compare with 0 and 1 swapped, catching a
						// pattern that is the other one's inverse.
						for (int j3 = 0; j3 < 9 && (cellOwners[l][j3] != 0 || cellOwners[k][j3] == 1); j3++)
							if (j3 == 8) {
								flag = true;
								break label2;
							}
					}
					if (k2 == l2) {
						for (int i4 = 0; i4 < 9 && (cellOwners[l][i4] != 1 || cellOwners[k][i4] == 0); i4++)
							if (i4 == 8) {
								flag = true;
								break label2;
							}
					}
				}

				if (!flag) {
					boolean flag2 = false;
					label4:
					for (int j = 0; j < k; j++) {
						// Every pair up to and including the newest pattern is checked, not just
						// pairs involving it, so a clash between two earlier patterns also forces
						// a retry.
						for (int l = j + 1; l <= k; l++)
							if (conflictsAt(j, l, 0, 0) || conflictsAt(j, l, 1, 1) || conflictsAt(j, l, 0, 1) || conflictsAt(j, l, 1, 0)) {
								flag2 = true;
								break label4;
							}

					}

					if (!flag2)
						break;
				}
				// After more than 10 failed regenerations the whole set is rebuilt from index 0;
				// the loop's i++ does not run on this continue, so generation restarts at pattern
				// 0 with fresh seed pairs.
				if (++retryCount > 10) {
					i = 0;
					continue label0;
				}
				// Only the first two patterns come from a seed line; later ones keep their seed
				// and are reshuffled by buildCellOwners.
				if (i < 2)
					gridB2[i] = randomSeedPair();
				cellOwners[i] = buildCellOwners(gridB2[i], i);
			}
		}
		// Each cell shows one side (column 0, value i % 2) of pattern i / 2, so patterns are used
		// in pairs; with 9 cells the last pattern has only side 0, which is why pairCount rounds
		// up, e.g. (9 + 1) / 2 = 5.
		animTable = new int[cellTotal][2];
		for (int i = 0; i < cellTotal; i++) {
			animTable[i][0] = i % 2;
			animTable[i][1] = i / 2;
		}

		for (int i = 0; i < cellTotal; i++) {
			// Swaps with any index, including already-placed ones, so the shuffle is not uniform
			// but every pattern still appears on its cells.
			int j = randomRange(0, cellTotal);
			int j1 = animTable[i][0];
			int k1 = animTable[i][1];
			animTable[i][0] = animTable[j][0];
			animTable[i][1] = animTable[j][1];
			animTable[j][0] = j1;
			animTable[j][1] = k1;
		}

		elapsedTime = 0L;
		hoverCell = -1;
	}

	/**
	 * True only when at every one of the 9 cells exactly one of the two conditions holds (pattern
	 * i has value k or pattern j has value l, not both or neither).
	 */
	private static boolean conflictsAt(int i, int j, int k, int l) {
		for (int i1 = 0; i1 < 9; i1++)
			if ((cellOwners[i][i1] == k && cellOwners[j][i1] == l) || (cellOwners[i][i1] != k && cellOwners[j][i1] != l))
				return false;

		return true;
	}

	private static int countValue(int i, int j[]) {
		int k = 0;
		for (int l = 0; l < 9; l++)
			if (j[l] == i)
				k++;

		return k;
	}

	private static int[] randomSeedPair() {
		int i = randomRange(0, 3);
		int j = randomRange(0, 3);
		for (; i == 1 && j == 1; j = randomRange(0, 3))
			i = randomRange(0, 3);

		int k = randomRange(0, 3);
		int l = randomRange(0, 3);
		// Redraws the second point until it differs from the first, is not the centre (1,1), and
		// does not share the centre's row or column with the first point.
		for (; i == k && j == l || k == 1 && l == 1 || (i == k && i == 1) || (j == l && j == 1); l = randomRange(0, 3)) {
			k = randomRange(0, 3);
		}
		return (new int[]
				{
						i, j, k, l
				});
	}

	private static int[] buildCellOwners(int ai[], int i) {
		int i1 = ai[0];
		int j1 = ai[1];
		int k1 = ai[2];
		int l1 = ai[3];
		int ai1[] = new int[9];
		if (i < 2) {
			for (int i2 = 0; i2 < 9; i2++) {
				int j2 = i2 % 3;
				int k2 = i2 / 3;
				if (i1 != k1 && j1 != l1) {
					// Sign of the cross product places each cell on one side of the line through
					// (i1,j1) and (k1,l1); cells on or left of it get 1, e.g. seed (0,0)-(2,2)
					// marks the diagonal and everything on one side.
					if ((i1 - j2) * (l1 - k2) - (j1 - k2) * (k1 - j2) >= 0)
						ai1[i2] = 1;
					else
						ai1[i2] = 0;
				} else if ((i1 - j2) * (l1 - k2) - (j1 - k2) * (k1 - j2) == 0)
					ai1[i2] = 1;
			}

		}
		// Pattern 1 gets one of its two seed cells blanked to -1, which drawCellPiece never
		// matches against side 0 or 1.
		if (i == 1) {
			switch (randomRange(0, 2)) {
				case 0: // '\0'
					ai1[j1 * 3 + i1] = -1;
					break;

				case 1: // '\001'
					ai1[l1 * 3 + k1] = -1;
					break;

			}
		} else if (i >= 2) {
			// Later patterns are random: 1 to 4 blanks and 1 to 4 ones, the rest zeros, then
			// shuffled; randomRange's upper bound is treated as exclusive here, since 4 + 4 stays
			// within 9 cells.
			int l2 = randomRange(1, 5);
			int i3 = randomRange(1, 5);
			for (int j3 = 0; j3 < l2; j3++)
				ai1[j3] = -1;

			for (int k3 = l2; k3 < l2 + i3; k3++)
				ai1[k3] = 1;

			for (int l3 = l2 + i3; l3 < 9; l3++)
				ai1[l3] = 0;

			for (int i4 = 0; i4 < 9; i4++) {
				int j4 = randomRange(0, 9);
				int k4 = ai1[i4];
				ai1[i4] = ai1[j4];
				ai1[j4] = k4;
			}
		}
		return ai1;
	}

	private static void drawCellPiece(int ai[], int i, int j, boolean flag) {
		int frameX = i - offsetX;
		int frameY = j - offsetX;
		if (flag)
			sprites[27].drawFrame(graphics, 30, frameX, frameY, 0, 0, 0);
		else
			sprites[27].drawFrame(graphics, 29, frameX, frameY, 0, 0, 0);
		int ai1[];
		int l = (ai1 = cellOwners[ai[1]]).length;
		for (int i1 = 0; i1 < l; i1++) {
			int j1 = i + (i1 % 3) * (cellWidth3 + 2);
			int k1 = j + (i1 / 3) * (cellWidth3 + 2);
			if (ai1[i1] == ai[0])
				drawCellBox(j1, k1, false);
		}

	}

	private static void drawCellBox(int i, int j, boolean flag) {
		int k = 28;
		if (flag)
			k = 26;
		sprites[27].drawFrame(graphics, k, i, j, 0, 0, 0);
	}

	private static void stampClock(int i) {
		switch (i) {
			case 0: // '\0'
				if (saveData2[232] >= 1) {
					Calendar calendar;
					// Calendar fields are year, month, day of month, hour (12-hour), AM/PM, minute
					// and second; year takes two bytes, the others one each.
					short word0 = (short) (calendar = Calendar.getInstance(TimeZone.getDefault())).get(1);
					int i1 = calendar.get(2);
					int j1 = calendar.get(5);
					int k1 = computeDayIndex(calendar.get(10), calendar.get(9));
					int l1 = calendar.get(12);
					int i2 = calendar.get(13);
					writeShort(saveData2, 293, word0);
					saveData2[295] = (byte) i1;
					saveData2[296] = (byte) j1;
					saveData2[297] = (byte) k1;
					saveData2[298] = (byte) l1;
					saveData2[299] = (byte) i2;
				}
				break;

			case 1: // '\001'
				if (saveData2[545] >= 1) {
					Calendar calendar1;
					short word1 = (short) (calendar1 = Calendar.getInstance(TimeZone.getDefault())).get(1);
					int j2 = calendar1.get(2);
					int k2 = calendar1.get(5);
					int l2 = computeDayIndex(calendar1.get(10), calendar1.get(9));
					int i3 = calendar1.get(12);
					int j3 = calendar1.get(13);
					writeShort(saveData2, 669, word1);
					saveData2[671] = (byte) j2;
					saveData2[672] = (byte) k2;
					saveData2[673] = (byte) l2;
					saveData2[674] = (byte) i3;
					saveData2[675] = (byte) j3;
				}
				break;

		}
	}

	private static void onEnterMenu() {
		applyPalette(5, itemTextIds, 3);
		if (!flashOn)
			removeMenuItem(410, false);
		busyFlag = false;
		if (flashOn)
			endingFlag = true;
	}

	private static void handleMenuInput() {
		if (busyFlag)
			onEnterMenu();
		handleKeyNav();

		if (isHeld(1) || isHeld(2))
			updateSelection();

		if (isHeld(5) || isHeld(18)) {
			// The top four bits of each menu flag are masked off; the low 28 bits identify the
			// item.
			if ((menuFlags[selectedIndex] & 0xfffffff) == 72) {
				hideMessage(90);
				playEffect(26);
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 14) {
				gameOver = true;
				queueState(2);
				shakeOffset = -30;
				playEffect(26);
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 410 && flashOn) {
				gameMode = 3;
				baseY = -1;
				cursor = 5;
				setPendingAction(0);
				playEffect(26);
			}
		}
		if ((menuFlags[selectedIndex] & 0xfffffff) == 410 && !flashOn)
			setViewOffset(-1, -1);
		else setViewOffset(4, -1);
	}

	private static void renderMenu() {
		drawIcon(0);
		drawTitleBar(true, -1);
		for (int i = 0; i < itemCount; i++) {
			drawButton(graphics, getItemStatus(i), gradientColors, 64, 20 + i * 20, 72, selectedIndex == i);
			String label;
			drawText((label = readString(itemTextIds[i])) != null ? label : "null", 95, 20 + i * 20 + 2, 16);
		}

		updateMessage();
	}

	private static void handleStartInput() {

		if (isPressed(11) || isPressed(5)) {
			playEffect(26);

			if (mode == 0) {
				// Picks mode 2 on a roll of 0..50, roughly half the time, otherwise mode 1.
				mode = randomRange(0, 100) <= 50 ? 2 : 1;
				int m = holdMax;
				if (mode == 2)
					m = iconB;

				drawStringById(m, 0, 42, 26, 77, 60, 0, 5);
			} else {
				setPendingAction(64);
			}
		}

	}


	private static void processHoldInput() {
		if (!isPlayingTrack(9))
			playTrackOnce(9);

		if (isHeld(19)) {
			if (!confirmFlag2) {
				setPendingRedraw();
				shakeOffset = -30;
			}
		} else if (isHeld(4) || isHeld(12)) {
			if (currentRound < dataStep)
				currentRound++;
			else {
				if (confirmFlag2) {
					if (Progress.isActive())
						openMenu(664, keyMap);
					else
						openMenu(666, keyMap);

					confirmFlag2 = false;
				} else {
					currentRound = 0;
				}
				if (screenId == 75) {
					addSaveItem();
					return;
				}
			}
		} else if (isHeld(10) || isHeld(3)) {

			if (currentRound > 0)
				currentRound--;
			else if (!confirmFlag2)
				currentRound = dataStep;
		}
	}

	private static void addSaveItem() {
		int j = -1;
		// Each menu entry takes 12 ints; the last matching unfinished entry wins.
		for (int i = 0; i < menuTable.length; i += 12)
			if (menuTable[i + 2] == 22 && !isQuestDone(menuTable[i]))
				j = menuTable[i];

		if (j >= 0) {
			// store the id in the first free slot
			for (int l = 313; l < 373; l += 2)
				if (readShort(saveData2, l) == 0) {
					writeShort(saveData2, l, (short) j);
					break;
				}

			saveGame(true);
			return;
		}
	}

	private static void releaseImages() {
		bufferGraphics = null;
		backBuffer = null;
		backgroundImage = null;
		unloadResource(0, 1);
		unloadResource(0, 8);
		unloadResource(0, 10);
		unloadResource(0, 3);
		unloadResource(0, 21);
		unloadResource(0, 5);
		stopMusic();
	}

	private static boolean hasSaveData() {
		return saveData2[1] == 1;
	}

	private static int mapKeyToSlot() {
		int i = firstHeldKey();
		int j = 0;
		switch (i) {
			case 14: // '\016'
			case 2: // '\002'
				j = 32;
				break;

			case 8: // '\b'
			case 1: // '\001'
				j = 21;
				break;

			case 10: // '\n'
			case 3: // '\003'
				j = 23;
				break;

			case 12: // '\f'
			case 4: // '\004'
				j = 24;
				break;

			case 5: // '\005'
			case 11: // '\013'
			case 18: // '\022'
				j = 25;
				break;

			case 19: // '\023'
				j = 26;
				break;
		}
		return j;
	}

	private static void checkAndOpenSlot() {
		if (Progress.matchesKey(mapKeyToSlot())) {
			gameOver = true;
			queueState(2);
		}
	}

	private static void drawOverlay(int i) {
		drawLayerAt(1, 0, 0, i + 160);
	}

	private static void showTitle(String s) {
		String titleString = null;
		// texts may start with "&&" and two digits, which are skipped
		if ((titleString = expandTemplate(s)) != null && titleString.substring(0, 2).compareTo("&&") == 0) {
			Integer.parseInt(titleString.substring(2, 4));
			titleString = titleString.substring(4, titleString.length());
		}

		// Skips redrawing when the same text is already shown.
		if (statusText != null && statusText.equals(titleString))
			return;

		statusText = null;
		nextMessage = null;
		drawString(titleString, (boxX), (boxY), (boxWidth), (boxHeight), (alignFlags),
				(textLoadId));
	}

	private static void showSubtitle(String string, int i, int j, int w, int h, int alignment, int loadId) {
		if (string != null && string.substring(0, 2).compareTo("&&") == 0) {
			Integer.parseInt(string.substring(2, 4));
			string = string.substring(4, string.length());
		}

		if (statusText != null && statusText.equals(string))
			return;

		statusText = null;
		nextMessage = null;


		drawString(string, i, j, w, h, alignment, loadId);
	}


}
