import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Layout, Runnable {

	private static int state;
	private static boolean needsRedraw;
	private static long frameTime;
	private static long startTime;
	private static boolean active;
	private static int tick;
	private static long lastTick;
	private static int stage;
	private static int level;
	private static int lastDisplayed;
	private static int[] barColors2;
	private static int mode;
	private static int[] menuFlags;

	// --------------------主菜单环境--------
	private static int cursor;
	private static long pauseTime;
	private static int[] values;
	private static int[] menuColors;
	private static int[][] levelData;
	private static int[][] tables;
	private static int messageTimer;
	private static Animator textTable;
	private static int[][] grid;
	private static int bgIndex;
	private static int brightness;
	private static int offsetX;
	private static long elapsedTime;
	private static long frameTimeMillis;
	private static int posX;
	private static int posY;
	private static int areaWidth;
	private static int areaHeight;
	private static int scrollX;
	private static int scrollY;
	private static String titleText;
	public static Sprite[] sprites;
	private static int[][][] frameData;
	private static int[][] choiceRows;
	private static int screenId;
	private static int[] frameCounters;
	private static int scoreIndex;
	private static byte[] saveData;
	private static int shakeOffset;
	private static boolean busyFlag;
	private static int maxPages;
	private static int actionType;
	private static int actionParam;
	private static int modeFlag;
	private static int dragX;
	private static int animFrame4;
	private static int angleStep;
	private static int[] levelCache;
	private static String[] labels;
	private static int fireCount;
	private static int firstEntry;
	private static int[] galleryIds;
	private static int[] keyCodesB;
	private static int hintCount;
	private static int branchSlot;
	private static int branchLevel;
	private static int bonusLevel;
	private static int branchFlag;
	private static int branchCol;
	private static int deathCount;
	public static Graphics g = null;

	private static int angle90 = fullAngle * 90 / 360;
	private static int angle180 = fullAngle * 180 / 360;
	private static int angle270 = fullAngle * 270 / 360;
	private static int angle360 = fullAngle * 360 / 360;

	private static final int ACTION_PROFILE = 0;
	private static final int ACTION_EXTRA = 1;
	private static final int ACTION_STATS = 2;

	private static void navigateMenu() {
		int keyPressed;
		boolean upPressed = (keyPressed = firstPressedKey()) == 1;
		if (upPressed) {
			if (cursor > 0) {
				cursor--;
				playEffect(14);
			}
		} else if (keyPressed == 2) {
			if (cursor < 2) {
				cursor++;
				playEffect(14);
			}
		} else if (keyPressed == 5 || keyPressed == 18) {
			playEffect(26);

			if (screenId == 91) {
				switch (cursor) {
				case 0:
					actionType = 0;
					break;
				case 1:
					actionType = 1;
					break;
				case 2:
					actionType = 2;
					break;
				}
				setPendingAction(86);
			}
			if (screenId == 90) {
				switch (cursor) {
				case 0:
					actionType = 0;
					break;
				case 1:
					actionType = 1;
					break;
				case 2:
					actionType = 2;
					break;
				}
				setPendingAction(88);
			}
		}
		if (keyPressed == 19) {
			setPendingAction(93);
		}
	}

	private static void drawMenu2() {
		drawIcon(0);
		sprites[10].setAnimation(2);
		int i = 0;
		for (; i < 3; i++) {
			drawButton(g, i == cursor ? 1 : 0, menuColors, 36, 20 + i * 20,
					100, cursor == i);
			String s = "";
			if (i == 0) {
				s = screenId == 91 ? (readString(674) + " " + countCompletedQuests()
						+ "/" + maxPages) : String.valueOf(readString(560));
			} else if (i == 1) {
				s = screenId == 91 ? (readString(675) + " " + replaceText(
						String.valueOf(readString(401)), "[V]", "" + getAverageScore()))
						: String.valueOf(readString(561));
			} else {
				s = screenId == 91 ? (readString(676) + " " + formatQuestProgress())
						: String.valueOf(readString(562));
			}
			drawText(s, 81, 20 + i * 20 + 2, 16);
		}

		if (screenId == 90) {
			drawTitleBar(true, 438);
		}
		if (screenId == 91) {
			drawTitleBar(true, 437);
		}
		updateMessage();
		needsRedraw = false;
	}

	private static void initSaveData() {
		try {
			loadResource(0, 7);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// updateGallery may move the cursor, so it is saved before the call and put back after.
		int menuCursor = cursor;
		updateGallery(7, galleryIds, 5);
		busyFlag = false;
		cursor = menuCursor;
		actionParam = 1;
		modeFlag = 0;
		hintCount = 1;
		dragX = 4;
		fireCount = 0;
		firstEntry = 1;
		titleText = null;
		dragX = 4;
		brightness = 0;

		drawStringById(563, 0, 28, 115, 76, 24, 0, 2);
		setSubtitle(-1, 0);

		levelCache = new int[8];
		for (int i = 0; i < levelCache.length; i++) {
			levelCache[i] = -1;
		}
		labels = new String[keyCodesB.length];
		boolean collected = false;
		int count = 0;
		int index = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < levelData[i].length; j++) {
				// Flags sit one byte per entry from offset 302, walked in the same order as the
				// rows of levelData; only a value of 2 counts as collected.
				if (saveData[index + 302] == 2) {
					collected = true;
				} else {
					collected = false;
				}
				if (collected) {
					count++;
				}
				index++;
			}
		}
		labels[0] = "" + count;
		// A negative stored index means nothing is recorded, so the row label is null and
		// drawScrollList skips that row.
		labels[5] = saveData[680] < 0 ? null : String.valueOf(readString(42 + saveData[680]));

		labels[6] = saveData[679] < 0 ? null : String.valueOf(readString(0 + getNameIndex(saveData[679])));
		// Play time is the stored elapsed time plus the wall-clock time since frameTimeMillis was
		// taken.
		long playTime = elapsedTime + System.currentTimeMillis() - frameTimeMillis;
		labels[1] = formatTime(playTime);

		int total = readInt(saveData, 442);
		int cleared = readInt(saveData, 446);
		int distance = readInt(saveData, 438);
		labels[2] = formatNumber(total);
		// 四舍五入的百分比
		int percent = 0;
		// A zero total leaves the percentage at 0 instead of dividing by zero.
		if (total != 0) {
			// Percentage of cleared over total, in fixed point with 8 fraction bits, rounded to
			// nearest: shifting by 9, dividing, adding 1 and shifting back by 1 rounds half up.
			// Example: cleared 1, total 3 gives (25600<<1)/3 = 17066, plus 1 is 17067, shifted
			// right gives 8533, about 33.33 * 256.
			percent = (int) (((long) (cleared * 100) << 8 << 1) / total + 1L) >> 1;
		}
		labels[3] = replaceText(String.valueOf(readString(401)), "[V]", "" + formatFixed(percent));
		int average = 0;
		if (total != 0) {
			// Same rounded fixed-point division as the percentage, giving the average distance per
			// total with 8 fraction bits; the label then divides by 1000 before formatting.
			average = (int) (((long) distance << 8 << 1) / total + 1L) >> 1;
		}
		labels[4] = formatFixed(average / 1000) + " " + readString(134);
		labels[7] = formatNumber(saveData[545] & 255);

		animFrame4 = 0;
		lastDisplayed = -1;
	}

	private static void updateMenuState() {
		if (busyFlag) {
			initSaveData();
		}
		int newDragX = dragX;
		boolean changed = false;
		switch (actionType) {
		case ACTION_PROFILE:
			if (isPressed(3)) {
				if (dragX > 0) {
					dragX--;
				} else {
					dragX = 4;
				}
			} else if (isPressed(4)) {
				if (dragX < 4) {
					dragX++;
				} else {
					dragX = 0;
				}
			}
			if (dragX == 4) {
				showTitle(String.valueOf(readString(563)));
			} else {
				showTitle(String.valueOf(readString(564 + dragX)));
			}
			break;
		case ACTION_EXTRA:
			if (isPressed(1)) {
				if (fireCount > 0) {
					fireCount--;
				}
				changed = true;
			} else if (isPressed(2)) {
				// Page 2 has only four entries (slots 5 to 8), so fireCount stops at 3 there and
				// at 4 on page 1.
				if (fireCount < (hintCount == 2 ? 3 : 4)) {
					fireCount++;
				}
				changed = true;
			} else if (isPressed(3)) {
				if (hintCount > 1) {
					hintCount--;
				} else {
					hintCount = 2;
				}
				changed = true;
				fireCount = 0;
			} else if (isPressed(4)) {
				if (hintCount < 2) {
					hintCount++;
				} else {
					hintCount = 1;
				}
				changed = true;
				fireCount = 0;
			}
			if (changed || firstEntry == 1) {
				// Entries are paged five at a time: page 1 holds slots 0 to 4, page 2 holds slots
				// 5 to 8. Example: hintCount 2 and fireCount 3 give slot 8.
				newDragX = (hintCount - 1) * 5 + fireCount;
				cursor = 1;

				// Each slot has a two-byte value from offset 624 and single bytes at 642, 651 and
				// 660; nine slots per field.
				short year = readShort(saveData, 624 + (newDragX << 1));
				byte month = saveData[newDragX + 642];
				byte day = saveData[newDragX + 651];
				byte rank = saveData[newDragX + 660];

				// Slot 9 lies past the nine stored entries; here the title comes from
				// getSpriteShift, and a negative result picks the fallback text.
				if ((hintCount - 1) * 5 + fireCount == 9) {
					int shift = getSpriteShift();

					if (shift < 0) {
						showTitle(String.valueOf(readString(673)));
					} else {
						playEffect(26);
						showTitle(String.valueOf(readString(577 + (shift << 1))));
					}
				} else {
					// An all-zero record marks an empty slot.
					if (year == 0 && month == 0 && day == 0 && rank == 0) {
						showTitle(String.valueOf(readString(661)));
					} else {
						// On the first entry the title is set without a sound, so opening the page
						// stays silent.
						if (firstEntry != 1) {
							playEffect(26);
						}
						showTitle(String.valueOf(readString(577 + (rank << 1))));
					}
				}

				firstEntry = 0;
			}

			break;
		case ACTION_STATS:
			break;
		}
		if ((isHeld(11) || isHeld(5)) && cursor >= 0) {
			// Only the low 28 bits of the flag word select the tab; the upper bits are ignored
			// here.
			if ((menuFlags[cursor] & 0xfffffff) == 0) {
				if (actionType != 0) {
					actionType = 0;
					cursor = 0;
					dragX = 4;
					newDragX = 4;
					showTitle(String.valueOf(readString(563)));
					animFrame4 = 0;
					lastDisplayed = -1;
					playEffect(26);

				}
			} else if ((menuFlags[cursor] & 0xfffffff) == 1) {
				if (actionType != 1) {
					actionType = 1;
					cursor = 1;
					dragX = -1;
					newDragX = -1;
					brightness = 0;
					showTitle(String.valueOf(readString(563)));
					animFrame4 = 0;
					lastDisplayed = -1;
					playEffect(26);

				}
			} else if ((menuFlags[cursor] & 0xfffffff) == 2) {
				if (actionType != 2) {
					actionType = 2;
					cursor = 2;
					dragX = -1;
					newDragX = -1;
					brightness = 0;
					actionParam = 0;
					showTitle(String.valueOf(readString(563)));
					animFrame4 = 0;
					lastDisplayed = -1;
					playEffect(26);

				}
			}
			// On tab 1 dragX follows newDragX without resetting brightness; on other tabs a change
			// restarts the animation and plays a sound.
			if (cursor == 1) {
				dragX = newDragX;
			} else if (newDragX != dragX) {
				dragX = newDragX;
				brightness = 0;
				playEffect(26);
			}
		}
		if (isPressed(19)) {
			setPendingAction(90);
			shakeOffset = -30;
		}
	}

	private static void drawInfo() {
		for (int i = 0; i < 5; i++) {
			if (i == 0) {
				drawGauge(0x0C9BFF, 16777215, 2, 74, 15, 21, dragX == 4);
				sprites[8].drawFrame(g, 26, 2 + i * 26, 75, 0, 0, 0);
			} else {
				int offset = 25 - sprites[21].getFrameWidth(i - 1) >> 1;

				drawGauge(0x0C9BFF, 16777215, 19 + (i - 1) * 27, 74, 25, 21,
						dragX == i - 1);
				sprites[21].drawFrame(g, i - 1, 19 + (i - 1) * 27 + offset, 75,
						0, 0, 0);
			}
		}
		// 棒状图
		switch (dragX) {
		case 4:
			sprites[7].drawFrame(g, 40, 64, 63, 0, 0, 0);

			for (int i = 0; i < 4; i++) {
				int barValue = getTierValue(i) / 10;

				if (barValue > 400) {
					// Bars are compressed piecewise: linear up to 100, a third of the excess up to
					// 400 (reaching 200), then a tenth above that. Example: 700 becomes 200 + 30 =
					// 230.
					barValue = 100 + (barValue - 400) / 10 + 100;
				} else if (barValue > 100) {
					barValue = 100 + (barValue - 100) / 3;
				}

				int tierValue = getTierValue(i);
				int barTop = 119 - (barValue * 3) / 16;

				// The clip keeps bars below y 61 from drawing, so only the part above the baseline
				// shows.
				g.setClip(0, 0, 128, 61);
				g.setColor(barColors2[i]);
				g.fillRect(11 + i * 30, barTop - 60, 12, 60);
				g.setClip(0, 0, 128, 160);
				drawText(formatNumber(tierValue), 11 + i * 30, barTop - 56 - 15 - 5,
						0);
			}

			if (++brightness > 4) {
				brightness = 4;
			}
			break;
		default:
			sprites[7].drawFrame(g, 3, 64, 61, 0, 0, 0);
			sprites[7].drawFrame(g, 7, 64, 61, 0, 0, 0);

			int[] clipRect = sprites[7].getFramePoints(3, null, 0, -1);

			for (int i = 0; i < clipRect.length; i += 2) {
				if (i < 10) {
					drawText(replaceText(String.valueOf(readString(401)), "[V]",
									"" + formatNumber(100 - i * 10)),
							clipRect[i] + 64, clipRect[i + 1] + 61,
							33);
				} else if (i == clipRect.length - 2) {
					drawText(String.valueOf(readString(631)), clipRect[i] + 64,
							clipRect[i + 1] + 61, 17);
				} else {
					drawText(formatNumber(i / 2 - 5), clipRect[i] + 64,
							clipRect[i + 1] + 61, 17);
				}
			}

			int[] levelValues = getLevelValues(dragX);

			int lastIndex = 0;
			if (saveData[99] > 0) {
				lastIndex = saveData[99] - 1;
			}
			int prevY = 0;

			int[] xs = Layout.frameSizes;

			int pointY = 0;

			// 曲线
			final int j;
			// brightness is the x extent revealed so far; each segment is 11 pixels wide, so j =
			// lastIndex * 11 is the full width. When fully revealed, the clip widens by 3 so the
			// last 3-pixel point is not cut off.
			if (brightness == ((j = lastIndex * 11))) {
				g.setClip(xs[0] - 1, 0, brightness + 3, 160);
			} else {
				g.setClip(xs[0] - 1, 0, brightness, 160);

			}
			// 设置clip后，根据范围绘制，这个范围以下的就不会被绘制出来
			for (int i = 0; i <= lastIndex; i++) {

				// Values are scaled so 1000 maps to 39 pixels above the baseline at y 60.
				pointY = (39 * levelValues[i]) / 1000;
				if (i > 0) {
					g.setColor(0);
					g.drawLine(xs[i - 1], 60 - prevY, xs[i], 60 - pointY);
					g.drawLine(xs[i - 1], 60 - prevY - 1, xs[i],
							60 - pointY - 1);
				}

				g.setColor(0);

				g.fillRect(xs[i] - 1, 60 - pointY, 3, 3);
				prevY = pointY;
			}
			g.setClip(0, 0, 128, 160);

			// While still revealing, a marker sprite is drawn at the growing tip. Its frame is
			// chosen from the slope of the current segment.
			if (brightness < j) {
				int segment = (brightness / 11);
				int y = (levelValues[segment] - levelValues[segment + 1]);

				int x = (y * 39 / 1000);

				int sign = 0;
				if (x < 0) {
					x = -x;
					sign = 1;
				}
				// The slope rise over 11 pixels, in 8-bit fixed point, is turned back into an
				// angle by searching the tangent table.
				int ratio = (x << 8) / 11;
				int index = findIndex(ratio);
				int degree = index;
				if (sign != 0) {
					degree = -index;
					// For negative slopes the angle is mirrored below 0, then wrapped into 0 to
					// angle360. Stepping down one when the match is not exact rounds the same way
					// as for positive slopes.
					if (ratio != tanLookup(index)) {
						degree--;
					}
					degree += angle360;
				}

				// 根据角度选取精灵帧
				boolean up = true;
				if (degree >= angle90 + (angleStep >> 1)
						& degree < angle270 - (angleStep >> 1)) {
					up = false;
				}

				int rate = 0;
				if (up) {
					if (degree > angle90) {
						degree -= angle360;
					}
					// The angle is rounded to the nearest angleStep. Angles in the upper half are
					// first wrapped to negative so that frames are centred on 0.
					rate = (degree + ((degree > 0 ? angleStep >> 1
							: -(angleStep >> 1)))) / angleStep;
				} else {
					degree = degree - angle180;
					rate = -((degree + ((degree > 0 ? angleStep >> 1
							: -(angleStep >> 1)))) / angleStep);
				}

				int diff = (brightness + xs[0] - xs[segment]) * (-y * 39 / 1000) / 11;

				sprites[7]
						.drawFrame(g, rate + 17, xs[0] + brightness,
								60
										- levelValues[segment] * 39 / 1000
										- diff,
								0, 0, 0);
				// The tip advances a tenth of the full width per frame, so the reveal takes about
				// ten frames.
				brightness += j / 10;
			} else {
				brightness = j;
			}

			break;
		}
	}

	private static int[] getLevelValues(int tabLevel) {
		// Only the first saveData[99] entries are refreshed; the rest keep -1 from initSaveData.
		// Each entry holds 12 bytes starting at offset 3, with one two-byte value for each of four
		// tabs.
		for (int i = 0; i < saveData[99]; i++) {
			for (int j = 0; j < 4; j++) {
				if (j == tabLevel) {
					levelCache[i] = readShort(saveData,
							3 + i * 12 + (j << 1));
					break;
				}
			}
		}
		return levelCache;
	}

	private static void drawTable() {
		for (int i = 0; i < 5; i++) {
			// Page 2 stops after slot 8, so only four rows are drawn there.
			if (i + (hintCount - 1) * 5 >= 9) {
				break;
			}
			// Only the last two digits of the stored year are shown.
			short year = (short) (readShort(saveData, 624 + ((hintCount - 1) * 5 + i << 1)) % 100);
			byte month = saveData[642 + (i + (hintCount - 1) * 5)];
			byte day = saveData[651 + (i + (hintCount - 1) * 5)];
			byte rank = saveData[660 + (i + (hintCount - 1) * 5)];
			boolean empty = year == 0 && month == 0 && day == 0;
			if (i == (fireCount)) {
				drawLayer(12, 6, -1, -33 + i * 15, 0);
			}
			drawLayer(12, empty || rank < 0 ? 13 : 12, -1, -33 + i * 15, 0);

			String text = empty || rank < 0 ? String.valueOf(readString(81))
					: String.valueOf(readString(576 + (rank << 1)));
			drawText(text, 4, 5 + i * 15, 1);

			if (!empty) {
				text = replaceText(replaceText(replaceText(String.valueOf(readString(379)),
						"[D]", "" + day), "[M]", "" + month), "[Y]", "" + year);

				drawText(text, 118, 5 + i * 15, 32);
			}
		}
		drawWeightedSprite(9, 2, (long) frameCounters[scoreIndex], 39, 73);
		drawWeightedSprite(9, 3, (long) frameCounters[scoreIndex], 64, 73);
		drawText(hintCount + "/2", 64, 80, 17);
	}

	/**
	 * 根据二分法读取数组
	 */
	private static int findIndex(int ratio) {
		int lo = 0;
		int hi = angle90;
		int mid;
		// Binary search on the tangent table over 0 to angle90. It assumes tanLookup increases; it
		// returns the largest index whose value does not exceed ratio, checking hi first.
		while ((lo + 1) < hi) {
			mid = (lo + hi) >> 1;
			if (ratio > tanLookup(mid)) {
				lo = mid;

			} else {

				hi = mid;
			}
		}
		if (ratio >= tanLookup(hi)) {
			return hi;
		} else {
			return lo;
		}
	}

	private static void drawScrollList(int position) {

		int start = position % keyCodesB.length;
		int count = 8;
		int y = 2;
		for (int i = 0; i < count; i++) {
			// Adding the length before the modulo keeps the index in range when start is negative.
			int index = ((start + i + keyCodesB.length) % keyCodesB.length);
			if (labels[index] == null) {
				continue;
			}
			String name = String.valueOf(readString(keyCodesB[index]));
			int nameWidth = measureText(name, 0);
			int valueWidth = measureText(labels[index], 0) + 2;

			// 文字过长时滚动显示
			if (nameWidth + valueWidth > 118) {
				int clipWidth = 118 - valueWidth;

				setClipRect(g, 3, 0, clipWidth, 160);

				// Long names scroll leftward through the clip, wrapping every clipWidth +
				// nameWidth frames.
				int scroll = (int) (clipWidth - (frameTime % (clipWidth + nameWidth)));

				drawText(name, 2 + scroll, y - brightness, 1);
			} else {
				drawText(name, 2, y - brightness, 1);
			}

			setClipRect(g, 0, 0, 128, 160);

			drawText(labels[index], 120, y - brightness, 33);
			y += 10;
		}
		// A nonzero brightness here is a scroll offset. The incoming row is drawn below or above
		// the list while the offset eases back to zero in steps of 5.
		if (brightness > 0) {
			int index = (start + 8 + keyCodesB.length) % keyCodesB.length;
			drawText(String.valueOf(readString(keyCodesB[index])), 2, 82 - brightness, 1);

			drawText(labels[index], 120, 82 - brightness, 33);

			if ((brightness -= 5) <= 0) {
				brightness = 0;
			}
		} else if (brightness < 0) {
			int index = (start - 1 + keyCodesB.length) % keyCodesB.length;
			drawText(String.valueOf(readString(keyCodesB[index])), 2, -8 - brightness, 1);

			drawText(labels[index], 120, -8 - brightness, 33);
			if ((brightness += 5) >= 0) {
				brightness = 0;
			}
		}
	}

	private static void updateCursor() {

		int oldLevel = 0;
		if (isHeld(19)) {
			setPendingRedraw();
			shakeOffset = -30;
		} else {
			if (branchFlag != 1) {
				if (isPressed(10) || isPressed(3) || isPressed(12) || isPressed(4)) {
					cursor = 0;
				}
				if (isPressed(10) || isPressed(3) || isPressed(12) || isPressed(4)) {
					if (isPressed(10) || isPressed(3)) {
						if (bonusLevel > 0) {
							bonusLevel--;
						} else {
							// Going back from slot 0 wraps to choiceRows.length + 2. Slots at
							// choiceRows.length and above are the extra items past the rows.
							oldLevel = choiceRows.length;
							if (branchSlot == 0) {
								branchSlot = oldLevel + 2;
							} else {
								branchSlot--;
							}
							if (branchSlot < choiceRows.length) {
								oldLevel = choiceRows[branchSlot].length / 2;
								// Entering a row from the end puts the column on its last pair.
								// Each row stores pairs, so the count is length / 2.
								bonusLevel = (bonusLevel + oldLevel - 1)
										% oldLevel;
							}
						}
						playEffect(14);
						branchCol = 0;
					} else {
						if (isPressed(12) || isPressed(4)) {
							if (branchSlot == choiceRows.length + 2) {
								branchSlot = 0;
							} else if (branchSlot >= choiceRows.length) {
								bonusLevel = 0;
								branchSlot++;
							} else {
								int num = choiceRows[branchSlot].length / 2;
								if (bonusLevel >= num - 1) {
									oldLevel = choiceRows.length;
									bonusLevel = 0;
									// Moving past the last row leads to the extra slot
									// choiceRows.length, not back to row 0.
									if ((branchSlot + 1) % oldLevel == 0) {
										branchSlot = oldLevel;
									} else {
										branchSlot = (branchSlot + 1)
												% oldLevel;
									}
								} else {
									bonusLevel++;
								}
							}
						}
						playEffect(14);
						branchCol = 0;
					}
				}
			}
			// Scrolling down is allowed only while deathCount - 5 exceeds branchCol, so at most
			// deathCount - 5 steps.
			if ((isPressed(14) || isPressed(2))
					&& (deathCount - 5 - branchCol) > 0) {
				playEffect(14);
				branchCol++;
			}
			if ((isPressed(8) || isPressed(1)) && branchCol > 0) {
				playEffect(14);
				branchCol--;
			}
			if (branchSlot < choiceRows.length) {
				// The second value of each pair is the level id for the selected choice.
				branchLevel = choiceRows[branchSlot][bonusLevel * 2 + 1];
			}
		}

	}
}
