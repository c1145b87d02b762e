import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Layout, Runnable {

	private static String currentText;
	private static boolean settingsChanged;
	private static short[] glyphWidths;
	private static long startTime;
	private static long pauseStartTime;
	private static String pendingText;
	private static boolean paused;
	private static int gameState;
	private static int previousState;
	private static int stageProgress;
	private static int mode;
	private static int[] levelScores;
	private static int[] levelTimes;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int offsetX;
	private static int offsetY;
	private static int[] stateStack;
	private static int stateStackSize;
	private static int[] barColors2;
	private static int[] itemCounts;
	private static int[] menuItems;
	private static int menuIndex;
	private static int menuItemCount;
	private static boolean soundLoaded;
	private static long lastUpdateTime;
	private static int[] buttonColors;
	private static long lastRevealTime;
	private static long revealDelay;
	private static int sceneId;
	private static int[][] levelData;
	private static byte[][] resourceData;
	private static int gridX;
	private static int gridY;
	private static int gridWidth;
	private static int gridHeight;
	private static int tileSize;
	private static int tileCount;
	private static int animationFrame;
	private static int animationTimer;
	private static int effectTimer;
	private static int effectFrame;
	private static int bonusTimer;
	private static int bonusCount;
	private static int comboCount;
	private static int loadingStep;
	private static Animator textTable;
	private static int touchX;
	private static int touchY;
	private static int[][] levelLayout;
	private static int musicTrack;
	private static int backgroundColor;
	private static int[] dialogButtons;
	private static int loadingProgress;
	private static int horizonY;
	private static boolean isCounting;
	private static boolean falling;
	private static int averageScore;
	private static int counter;
	private static int brightness;
	private static int roundTimer;
	private static int lastDisplayed;
	private static long sessionStart;
	private static int[] playerScores;
	private static int phase;
	private static long phaseTimer;
	private static int[] mainMenuItems;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static boolean messageActive;
	private static int messageState;
	private static int[] bandColors;
	private static String scrollText;
	private static String queuedScrollText;
	private static int scrollX;
	private static int scrollY;
	private static int linesPerPage;
	private static int scrollWidth;
	private static int scrollHeight;
	private static int scrollOffset;
	private static int scrollAnchor;
	private static int pageCount;
	private static int pageIndex;
	private static boolean isScrolling;
	private static long scrollElapsed;
	private static int scrollStart;
	private static int scrollTextHeight;
	private static int queuedX;
	private static int queuedY;
	private static int queuedLines;
	private static int queuedWidth;
	private static int queuedHeight;
	private static int queuedAnchor;
	private static boolean pagedTextReady;
	private static int messageId;
	private static int boxX2;
	private static int boxW;
	private static int boxX;
	private static int boxY;
	private static int boxLines;
	private static int lineTotal;
	private static int lineIndex;
	private static String lastLabel;
	private static boolean dialogOpen;
	private static String playerName;
	private static int cursorRow;
	private static int cursorColumn;
	private static int rowCount;
	private static int columnCount;
	private static boolean deletePressed;
	private static char[][] charTable;
	private static boolean nameConfirmed;
	private static boolean showEndDialog;
	private static int pageDelay;
	private static int bounceTick;
	private static boolean menuReady;
	private static int keyState;
	public static Sprite[] sprites;
	private static int subMode;
	private static int activeTab;
	private static long lastFrameTime2;
	private static int screenId;
	private static int[] roundResults;
	private static int[] frameCounters;
	private static int scoreIndex;
	private static boolean drawEnabled;
	private static String repeatMessage;
	private static int repeatCount;
	private static byte[] saveData2;
	private static boolean allUnlocked;
	private static int menuOffset;
	private static boolean menuNeedsSetup;
	public static Graphics graphics = null;
	private static int frameDelta;
	private static int fixedPointScale = 256;

	private static void drawHud() {
		if (mode == 0) {
			drawBackground(activeTab);
			drawHeader(438);
			sprites[7].drawFrame(graphics, 0, 64, 112, 0, 0, 0);
			if (phase == 0) {
				phase = 1;
			}
			sprites[8].drawFrame(graphics, 7, 64, 33, 0, 0, 0);
			if (horizonY >= 0) {
				for (int bar = 0; bar < 4; bar++) {
					// compress tall bars so they fit on screen
					int barHeight;
					// Bar heights are compressed in two steps so large values still fit. A value
					// of v gives h = v/10. Above 400, h becomes 200 + (h-400)/10, so 500 gives
					// 210. Between 100 and 400, h becomes 100 + (h-100)/3, so 400 gives 200. Both
					// pieces meet at 200 when h is 400, so the curve has no jump.
					if ((barHeight = getSaveShort(bar) / 10) > 400) {
						barHeight = 100 + (barHeight - 400) / 10 + 100;
					} else if (barHeight > 100) {
						barHeight = 100 + (barHeight - 100) / 3;
					}
					int shownHeight;
					int shownValue;
					if (bar > brightness) {
						shownHeight = 0;
						shownValue = 0;
					} else {
						shownHeight = barHeight;
						shownValue = getSaveShort(bar);
						// Bars reveal one at a time; brightness is the index of the bar being
						// revealed. Bars after it draw as empty, bars before it draw at full
						// height.
						if (bar == brightness) {
							// For the first 15 ticks of roundTimer the current bar and its number
							// grow in proportion. From 25 ticks on, the next bar starts and the
							// sound plays only while a bar remains. This method never advances
							// roundTimer itself.
							if (roundTimer < 15) {
								shownHeight = barHeight * roundTimer / 15;
								shownValue = getSaveShort(bar) * roundTimer / 15;
								phase = 0;
							} else if (roundTimer >= 25) {
								brightness++;
								roundTimer = 0;
								if (brightness < 4) {
									playEffect(11);
								}
							}
						}
					}
					// The bar rectangle is 60 pixels tall with its bottom edge at barTop. The clip
					// set just below cuts everything under y 110.
					int barTop = 168 - shownHeight * 3 / 16 - 1;
					graphics.setClip(0, 0, 128, 110);
					graphics.setColor(barColors2[bar]);
					graphics.fillRect(15 + bar * 30, barTop - 60, 12, 60);
					drawText(formatNumber(shownValue), 15 + bar * 30, 112 - barHeight * 3 / 16 - 1 - 15, 0);
				}
			}
			if (brightness >= 4) {
				phase = 3;
			}
			graphics.setClip(0, 114, 128, 46);
			if (brightness >= 0 && brightness < 4) {
				drawText(String.valueOf(readString(42 + brightness)), 64, 145, 4113);
			}
			graphics.setClip(0, 0, 128, 160);
			if (phaseTimer < 250L && System.currentTimeMillis() - lastFrameTime2 > 1000L) {
				phaseTimer += 1L;
			}
			// horizonY climbs 20 per frame from a negative start. On reaching 0 it is clamped, and
			// the first bar's timer and sound begin.
			if (horizonY < 0 && (horizonY += 20) >= 0) {
				horizonY = 0;
				roundTimer = 0;
				playEffect(11);
			}
		} else {
			drawBackground(0);
			drawBand(1, 30);
			if (phaseTimer <= 12L) {
				drawWeightedSprite(8, 1, (long) frameCounters[scoreIndex], 64, 70);
				drawValue(counter / 10, 110);
				// blink the caption
				if (phaseTimer % 20L < 10L) {
					drawText(String.valueOf(readString(390)), 64, 8, 4112);
				}
				isCounting = true;
				falling = false;
				if (phaseTimer >= 12L) {
					phase = 1;
				}
			} else if (phase == 1) {
				drawText(String.valueOf(readString(662)), 64, 8, 4112);
				// counter works in tenths of the displayed value, because drawValue shows
				// counter/10. Both the target and the overshoot of 100 (10 shown units) are capped
				// at 1000, so the display never exceeds 100.
				int target = getAverageScore() * 10;
				int overshoot = target + 100;
				int cappedTarget = target > 1000 ? 1000 : target;
				int cappedOvershoot = overshoot > 1000 ? 1000 : overshoot;
				// count up past the target, then settle back down onto it
				if (isCounting) {
					if (cappedTarget > counter) {
						counter += 50;
						if (!isPlayingTrack(11)) {
							playEffect(11);
						}
					} else if (cappedOvershoot > counter) {
						counter += 10;
						if (!isPlayingTrack(11)) {
							playEffect(11);
						}
					} else {
						isCounting = false;
						falling = true;
						stopMusicFrom(11);
						playEffect(27);
					}
				} else if (falling) {
					if (cappedTarget < counter) {
						counter -= 60;
					} else {
						counter = cappedTarget;
						phaseTimer = 75L;
						stopMusicFrom(27);
						falling = false;
					}
				} else {
					phase = 2;
				}
				drawWeightedSprite(8, 1, (long) frameCounters[scoreIndex], 64, 70);
				drawValue(counter / 10, 110);
			} else if (phase >= 2) {
				drawText(String.valueOf(readString(662)), 64, 8, 4112);
				sprites[8].drawFrame(graphics, 7, 64, 70, 0, 0, 0);
				drawValue(counter / 10, 110);
				if (phaseTimer >= 75L) {
					phase = 3;
				}
			}
			phaseTimer += 1L;
		}
		if (phase >= 3) {
			drawHint();
		}
	}

	private static void drawValue(int value, int y) {
		drawEnabled = false;
		drawText(replaceFirst(String.valueOf(readString(401)), "[V]", "" + value), 0, 0, 8192);
		drawEnabled = true;
		if (lastDisplayed == value) {
			drawText(replaceFirst(String.valueOf(readString(401)), "[V]", "" + value), 64, y, 8208);
		} else {
			drawText(replaceFirst(String.valueOf(readString(401)), "[V]", "" + value), 64, y, 8208);
		}
		lastDisplayed = value;
	}

	private static int getCurrentYear() {
		return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.YEAR);
	}

	private static int getCurrentMonth() {
		return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH);
	}

	private static int getCurrentDay() {
		return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * This returns the first date minus the second, in days. Months are zero-based, as
	 * Calendar.MONTH returns them, so month n adds the lengths of months 1 to n.
	 */
	private static int daysBetween(int year1, int month1, int day1, int year2, int month2, int day2) {
		int firstYear = Math.min(year1, year2);
		int days1 = 0;
		for (int year = firstYear; year < year1; year++) {
			days1 += isLeapYear(firstYear) ? 366 : 365;
		}
		for (int month = 0; month < month1; month++) {
			days1 += daysInMonth(year1, month + 1);
		}
		int total1 = days1 + day1;
		int days2 = 0;
		for (int year = firstYear; year < year2; year++) {
			days2 += isLeapYear(firstYear) ? 366 : 365;
		}
		for (int month = 0; month < month2; month++) {
			days2 += daysInMonth(year2, month + 1);
		}
		return total1 - (days2 + day2);
	}

	/**
	 * 3,725,000 ms formats as "01:02:05". Hours are not wrapped at 24 and can take more than two
	 * digits.
	 */
	private static String formatTime(long millis) {
		long totalSeconds = millis / 1000L;
		long seconds = totalSeconds % 60L;
		long totalMinutes = totalSeconds / 60L;
		long minutes = totalMinutes % 60L;
		long hours = totalMinutes / 60L;
		return "" + (hours < 10L ? "0" : "") + hours + ":" + (minutes < 10L ? "0" : "") + minutes + ":"
				+ (seconds < 10L ? "0" : "") + seconds;
	}

	// value is fixed point, fixedPointScale standing for one
	private static String formatDecimal(int value) {
		int whole = value / fixedPointScale;
		// value is fixed point, so 640 with a scale of 256 gives whole 2 and hundredths
		// 128*100/256 = 50. Hundredths under 10 get a leading zero, so 0.05 shows as "05".
		int hundredths = value % fixedPointScale * 100 / fixedPointScale;
		String pad = "";
		if (hundredths < 10) {
			pad = "0";
		}
		return replaceFirst(replaceFirst(String.valueOf(readString(392)), "[I]", "" + whole), "[D]", pad + hundredths);
	}

	private static int getAverageScore() {
		// The sum of the four scores over 40 is a quarter of the mean over 10, for example 100,
		// 200, 300, 400 giving 25. Integer division truncates.
		return (playerScores[0] + playerScores[1] + playerScores[2] + playerScores[3]) / 40;
	}

	private static void updateSoftKeys() {
		// An entry with the top bit set gets soft key -1 instead of 4. The low 28 bits are the
		// string id, so the flag never reaches readString.
		if ((menuItems[menuIndex] & 0x80000000) == 0) {
			setSoftKeys(4, 0);
			return;
		}
		setSoftKeys(-1, 0);
	}

	private static void setupMenu() {
		initMenu(1, mainMenuItems, 5);
		if (isRestrictedMode()) {
			setMenuItemEnabled(141, false);
			setMenuItemEnabled(142, false);
		} else if (saveData2[547] != 1) {
			setMenuItemEnabled(141, false);
		}
		setMenuItemEnabled(143, true);
		menuNeedsSetup = false;
		setSoftKeys(4, 0);
		menuReady = true;
	}

	private static void updateMenu() {
		if (menuNeedsSetup) {
			setupMenu();
		}
		updateCursor();
		if (isKeyReleased(1) || isKeyReleased(2)) {
			updateSoftKeys();
		}
		if (isKeyPressed(5) || isKeyPressed(18)) {
			// the low 28 bits of a menu entry hold its string id
			if ((menuItems[menuIndex] & 0xfffffff) == 140) {
				playEffect(26);
				hideMessage(89);
			} else if ((menuItems[menuIndex] & 0xfffffff) == 141) {
				if (saveData2[547] == 1) {
					playEffect(26);
					openDialog(276, dialogButtons);
				}
			} else if ((menuItems[menuIndex] & 0xfffffff) == 143) {
				// Toggling also writes 2 to save bytes 302 to 310 and 1 to byte 232, then saves at
				// once.
				allUnlocked = !allUnlocked;
				for (int slot = 0; slot < 9; slot++) {
					saveData2[slot + 302] = 2;
				}
				saveData2[232] = 1;
				saveGame(true);
				playEffect(26);
			} else if ((menuItems[menuIndex] & 0xfffffff) == 22) {
				hideMessage(75);
				playEffect(26);
			} else if ((menuItems[menuIndex] & 0xfffffff) == 142 && !isRestrictedMode()) {
				openDialog(38, dialogButtons);
				playEffect(26);
			}
		}
		if (isKeyPressed(19)) {
			setPendingAction(92);
			menuOffset = -30;
		}
	}

	private static void drawMenu() {
		for (int item = 0; item < menuItemCount; item++) {
			drawButton(graphics, getItemStatus(item), buttonColors, 61, 20 + item * 20, 72, menuIndex == item);
			drawText(String.valueOf(readString(menuItems[item] & 0xfffffff)), 95, 20 + item * 20 + 2, 16);
		}
	}

	private static void updateSettings() {
		updateCursor();
		if (isKeyPressed(11) || isKeyPressed(5) || isKeyPressed(18)) {
			if ((menuItems[menuIndex] & 0xfffffff) == 139) {
				if (musicEnabled) {
					musicEnabled = false;
					stopMusic();
				} else {
					musicEnabled = true;
					playMusic(4);
				}
			} else if ((menuItems[menuIndex] & 0xfffffff) == 618) {
				if (soundEnabled) {
					soundEnabled = false;
				} else {
					soundEnabled = true;
					stopMusic();
					playEffect(26);
				}
			}
			settingsChanged = true;
		}
		if (isKeyReleased(19)) {
			goBack();
		}
	}

	private static void drawSettings() {
		for (int item = 0; item < menuItemCount; item++) {
			drawButton(graphics, item == menuIndex ? 1 : 0, buttonColors, 32, 48 + item * 20, 64, menuIndex == item);
			String label = String.valueOf(readString(menuItems[item])) + ": ";
			if (menuItems[item] == 618) {
				label = label + String.valueOf(readString(soundEnabled ? 144 : 145));
			}
			if (menuItems[item] == 139) {
				label = label + String.valueOf(readString(musicEnabled ? 144 : 145));
			}
			drawText(label, 64, 48 + item * 20 + 2, 16);
		}
	}

	private static void showMessageId(int id, boolean waitForKey) {
		messageId = id;
		showMessage(String.valueOf(readString(id)), waitForKey);
	}

	private static void showMessage(String message, boolean waitForKey) {
		messageState = 0;
		bounceTick = 30;
		// The message box uses 2 lines on screen 69 in mode 10 and 5 lines elsewhere.
		int lines = screenId == 69 && mode == 10 ? 2 : 5;
		String text = expandTemplate(message);
		// The same text is not wrapped again, so repeating a message keeps its reveal position.
		if (lastLabel == null || !lastLabel.equals(text)) {
			lastLabel = text;
			boxLines = lines;
			currentText = text;
			// Element 0 of the wrapText result is the number of wrapped lines. The whole array is
			// kept in glyphWidths for drawing.
			lineTotal = (glyphWidths = sprites[0].wrapText(currentText, 75, false))[0];
			boxX2 = 42;
			boxW = 40;
			boxX = 75;
			boxY = 62;
			lineIndex = 0;
		}
		messageActive = waitForKey;
		if (waitForKey) {
			hideMessage(59);
		} else {
			setPendingAction(59);
		}
		dialogOpen = false;
	}

	private static void updateMessage() {
		// messageState 0 is opening, 1 is shown and 2 is closing. Steps of 32 against a range of
		// 30 finish each transition in a single update.
		if (messageState == 0) {
			if ((bounceTick -= 32) <= 0) {
				layoutMessageBox(lastLabel, 0, boxX2, boxW + 3, boxX, boxY, 0, 5);
				bounceTick = 0;
				messageState = 1;
			}
			return;
		}
		if (messageState == 2) {
			// Once fully closed, messageId decides what follows. A repeat message (id -1) is shown
			// again until repeatCount reaches zero.
			if ((bounceTick += 32) >= 30) {
				bounceTick = 30;
				lastLabel = null;
				if (74 == messageId && isRestrictedMode()) {
					averageScore = getAverageScore();
					prepareResults();
					showResults();
					return;
				}
				if (656 == messageId) {
					switchState(60);
					return;
				}
				if (225 == messageId || messageId >= 465 && messageId <= 527) {
					goBack();
					return;
				}
				if (667 == messageId) {
					clearProgress();
					resetGame();
					stageProgress = 0;
					showMessageId(73, false);
					saveGame(true);
					return;
				}
				if (-1 == messageId) {
					if (repeatCount > 0) {
						showMessage(repeatMessage, false);
						repeatCount--;
						return;
					}
					switchState(2);
					return;
				}
				if (messageId == 663) {
					hideMessage(75);
					return;
				}
				switchState(2);
			}
			return;
		}
		if (messageActive) {
			pollKeys();
		}
		// reveal the text line by line
		if (System.currentTimeMillis() - lastRevealTime > revealDelay / 2L && lineIndex < lineTotal - 1) {
			if (++lineIndex >= lineTotal) {
				lineIndex = lineTotal - 1;
			}
			lastRevealTime = System.currentTimeMillis();
		}
		if ((keyState & 1) != 0 && --lineIndex <= 0) {
			lineIndex = 0;
		}
	}

	private static void drawBand(int y, int height) {
		graphics.setColor(16777215);
		graphics.drawLine(0, y - 1, 128, y - 1);
		if (activeTab == 0 && (sceneId == 11 || sceneId == 17 || sceneId == 29 || screenId == 4)) {
			graphics.setColor(bandColors[7]);
		} else {
			graphics.setColor(bandColors[activeTab]);
		}
		if (activeTab == 7 && subMode == 2 && (sceneId == 11 || sceneId == 5 || sceneId == 15)) {
			graphics.setColor(bandColors[0]);
		}
		if (screenId == 68 && scoreIndex > 0 && roundResults[scoreIndex - 1] == 2 || screenId == 75) {
			graphics.setColor(bandColors[0]);
		}
		graphics.fillRect(0, y, 128, height);
		graphics.setColor(16777215);
		graphics.drawLine(0, y + height, 128, y + height);
	}

	private static void setScrollText(String text, int x, int y, int width, int height, int anchor, int lines) {
		// text may start with "&&" and a two-digit code
		if (text != null && text.substring(0, 2).compareTo("&&") == 0) {
			Integer.parseInt(text.substring(2, 4));
			text = text.substring(4, text.length());
		}
		// Setting the text already showing or already queued does nothing. While text is active,
		// new text is queued, but the position and size fields below are still overwritten.
		if (scrollText != null && scrollText.equals(text)) {
			return;
		}
		if (scrollText != null && queuedScrollText != null && queuedScrollText.equals(text)) {
			return;
		}
		if (scrollText != null) {
			queuedScrollText = text;
			queuedX = x;
			queuedY = y;
			queuedWidth = width;
			queuedHeight = height;
			queuedLines = lines;
			queuedAnchor = anchor;
		} else {
			scrollText = text;
		}
		scrollAnchor = anchor;
		scrollX = x;
		scrollY = y;
		scrollWidth = width;
		scrollHeight = height;
		// -1 lines means continuous scrolling
		if (lines == -1) {
			scrollOffset = 0;
			isScrolling = true;
			scrollElapsed = 0L;
			// Continuous scrolling starts the text 33 pixels above the bottom of the area and
			// moves it upward.
			scrollOffset = scrollStart = -(scrollHeight - 33);
			scrollTextHeight = getTextHeight(scrollText, anchor, scrollWidth);
			scrollY = y;
			return;
		}
		scrollElapsed = 0L;
		scrollOffset = 0;
		isScrolling = true;
		// Bits 12 to 15 of anchor pick the font, reduced mod 2 to sprite 0 or 1.
		int font = ((anchor & 0xf000) >> 12) % 2;
		getTextHeight(scrollText, anchor, width);
		linesPerPage = lines;
		int lineHeight = sprites[font].getFontHeight() + sprites[font].lineGap;
		currentText = scrollText;
		short lineCount = (glyphWidths = sprites[font].wrapText(currentText, width, false))[0];
		scrollOffset = scrollStart = -scrollHeight;
		// The lines argument is replaced by the number of whole lines that fit in scrollHeight,
		// limited to the text's own line count.
		linesPerPage = scrollHeight / lineHeight;
		if (lineCount < linesPerPage) {
			linesPerPage = lineCount;
		}
		// pageCount rounds up, so 11 lines at 5 per page give 3 pages. With more than one page the
		// delay is a flat 30.
		pageCount = lineCount / linesPerPage;
		scrollTextHeight = getTextHeight(scrollText, anchor, scrollWidth);
		if (lineCount % linesPerPage != 0) {
			pageCount++;
		}
		pagedTextReady = true;
		pageIndex = 0;
		pageDelay = linesPerPage * 20;
		if (pageCount > 1) {
			pageDelay = 30;
		}
	}

	private static void updateScrollText() {
		int delta = frameDelta;
		// Text that fits the area never scrolls or pages.
		if (scrollTextHeight <= scrollHeight) {
			scrollOffset = 0;
			return;
		}
		if (isScrolling) {
			scrollElapsed += (long) delta;
			// The offset advances one pixel per 100 ms of frame time. Past the end it restarts
			// from -scrollHeight, and the end dialog opens only once.
			if ((scrollOffset = scrollStart + (int) scrollElapsed / 100) >= scrollTextHeight) {
				if (showEndDialog) {
					if (Platform.isSupported()) {
						openDialog(664, dialogButtons);
					} else {
						openDialog(666, dialogButtons);
					}
					showEndDialog = false;
				}
				if (screenId == 75) {
					onScrollFinished();
				}
				scrollStart = -scrollHeight;
				scrollElapsed = 0L;
				return;
			}
		} else {
			if ((isKeyPressed(12) || isKeyPressed(4)) && ++pageIndex >= pageCount) {
				pageIndex = pageCount - 1;
			}
			if ((isKeyPressed(10) || isKeyPressed(3)) && --pageIndex < 0) {
				pageIndex = 0;
			}
			int font = ((scrollAnchor & 0xf000) >> 12) % 2;
			// A page offset is the line height times lines per page times the page index.
			scrollOffset = (sprites[font].getFontHeight() + sprites[font].lineGap) * linesPerPage * pageIndex;
		}
	}

	private static void loadPlayerName() {
		playerName = "";
		// Bit 0 of byte 392 marks a stored name. The name is at most 6 bytes from offset 373 and
		// ends at the first -1.
		if ((saveData2[392] & 1) == 1) {
			for (int pos = 0; pos < 6 && saveData2[pos + 373] != -1; pos++) {
				playerName = playerName + (char) saveData2[pos + 373];
			}
		}
	}

	private static void removeLastChar() {
		String shortened = "";
		for (int pos = 0; pos < playerName.length() - 1; pos++) {
			shortened = shortened + playerName.charAt(pos);
		}
		playerName = shortened;
	}

	private static void savePlayerName() {
		saveData2[392] |= 1;
		// unused slots are marked with -1
		for (int pos = 0; pos < 6; pos++) {
			if (pos < playerName.length()) {
				// Each character is stored as one byte, so only its low 8 bits survive.
				saveData2[pos + 373] = (byte) playerName.charAt(pos);
			} else {
				saveData2[pos + 373] = -1;
			}
		}
		if (!isRestrictedMode()) {
			saveGame(true);
		}
	}

	private static void updateNameEntry() {
		deletePressed = false;
		if (isKeyPressed(1) && cursorRow > 0) {
			playEffect(14);
			cursorRow--;
		}
		if (isKeyPressed(2)) {
			if (cursorRow < rowCount - 1) {
				playEffect(14);
				cursorRow++;
			}
			// The last row can be shorter than the others. Moving down clamps the column to its
			// length, which is the delete slot.
			if (cursorRow == rowCount - 1 && cursorColumn > charTable[rowCount - 1].length) {
				playEffect(14);
				cursorColumn = charTable[rowCount - 1].length;
			}
		}
		if (isKeyPressed(3) && cursorColumn > 0) {
			playEffect(14);
			cursorColumn--;
		}
		if (isKeyPressed(4) && cursorColumn < columnCount - 1
				&& (cursorRow != rowCount - 1 || cursorColumn != charTable[rowCount - 1].length)) {
			playEffect(14);
			cursorColumn++;
		}
		if (isKeyPressed(5) && !nameConfirmed) {
			// the slot after the last row's characters is the delete key
			if (cursorRow == rowCount - 1 && cursorColumn == charTable[rowCount - 1].length) {
				deletePressed = true;
			}
			if (!deletePressed) {
				// When the name is full at 6 characters, a new character replaces the last one.
				if (playerName.length() >= 6) {
					removeLastChar();
				}
				playerName = playerName + charTable[cursorRow][cursorColumn];
				playEffect(26);
			}
		} else if (isKeyReleased(18) && playerName.length() > 0) {
			nameConfirmed = true;
			savePlayerName();
			playEffect(26);
			setPendingAction(61);
		}
		if (deletePressed) {
			deletePressed = false;
			playEffect(26);
			removeLastChar();
		}
		byte editingAllowed = saveData2[547];
		// Leaving restores the saved name, discarding edits, but only when save byte 547 is 1.
		if (isKeyPressed(19) && editingAllowed == 1) {
			loadPlayerName();
			setPendingAction(84);
		}
	}
}
