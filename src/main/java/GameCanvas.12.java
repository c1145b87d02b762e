import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Layout, Runnable {
	private static String currentText;
	private static short glyphWidths[];
	private static long progress;
	private static int width;
	private static int height;
	private static int frame;
	private static int barWidth;
	private static int animTick;
	private static int level;
	private static int mode;
	private static int levelTick;
	private static int anchorY;
	private static long elapsedTime;
	private static int pageIndex2;
	private static int ballYOffset;
	private static int colorIndex;
	private static int frame4;
	private static int[] hurryFrameCounter;
	private static int cursor;
	private static int fastMode;
	private static boolean bossFlag;
	private static boolean soundOn;
	private static int bonusIndex;
	private static int cursorSlot;
	private static boolean boardShown;
	private static boolean hurried;
	private static boolean isLocked;
	private static int level2;
	private static int barHeight;
	private static int flatCount;
	private static int comboCount2;
	private static int animSpeed;
	private static int colCount;
	private static int activeIndex2;
	private static int ticks;
	private static int cooldown;
	private static boolean isMuted;
	private static int bonusTimer;
	private static int frame5;
	private static int ballTimer;
	private static int hitCount3;
	private static Animator textTable;
	private static int frameOffset2;
	private static int lapCount;
	private static int cursor2;
	private static int[][] buttonMap;
	private static int hitMark;
	private static int frame2;
	private static int itemTotal;
	private static int bonusCount;
	private static int bgMode;
	private static int actionDelay;
	private static boolean bonusCollected;
	private static int[] playerScores;
	private static int bAState;
	private static String statusText;
	private static String nextMessage;
	private static int boxX;
	private static int boxY;
	private static int bDState;
	private static int boxWidth;
	private static int boxHeight;
	private static int scrollOffset;
	private static int alignMode;
	private static int bIState;
	private static boolean isScrolling;
	private static long scrollAccum;
	private static int baseScroll;
	private static int maxScroll;
	private static int charIndex;
	private static int tickCount;
	private static int targetX;
	private static int targetY;
	private static int nextMode;
	private static int nextFlags;
	private static int nextSpeed;
	private static int nextDelay;
	private static boolean isBottomAligned;
	private static boolean dialogOpen;
	private static char[][] charTable;
	private static boolean[] enabledFlags;
	private static int hitCount2;
	private static int delayTicks;
	private static int drawDelay;
	private static boolean isMessageSticky;
	private static int bestScore;
	private static int bounceTick;
	private static boolean autoPlay;
	private static int lastDirection;
	private static int bottomHintId;
	private static int flashMask;
	private static byte[] inputState;
	private static byte[] keyPressed;
	public static Sprite[] sprites;
	private static int[][] bgTiles;
	private static int[][] fgTiles;
	private static int gameMode;
	private static int activeTab;
	private static boolean hasRetry;
	private static int defaultScore;
	private static boolean isPaused;
	private static int bossStage;
	private static int roundOrder[];
	private static int choiceRows[][];
	private static int defaultTier[];
	private static int altTierTable[][];
	private static int[] itemTable;
	private static int startScore;
	private static int lastPosition;
	private static int fadeMillis;
	private static int fadeTarget;
	private static int damageHistory[];
	private static int flashCount;
	private static int activeSlot;
	private static boolean active;
	private static int[] frameOffsets;
	private static int screenId;
	private static int frameCounters[];
	private static int scoreIndex;
	private static int lastKeyCode;
	private static RecordStore recordStore;
	private static RecordEnumeration recordEnum;
	private static byte[] saveData2;
	private static int[] levelTimes;
	private static int shakeOffset;
	private static int menuTable[];
	private static int maxPages;
	private static int[] hitMarks;
	private static int[] itemStock;
	public static Graphics graphics = null;
	private static int frameDelta;
	private static int[] sceneOffsets;
	private static int[] sampleIds;
	private static byte[][] sampleData;
	private static int[] sampleLengths;
	private static int[][] sampleOffsets;

	private static void drawStatusBox(int param, int posX, int posY) {
		int height = 40;
		int size = 77;

		if (screenId == 5) {
			height = 26;
			size = 130;
		}
		if (screenId == 62) {
			size = 76;
		}

		drawStringById(param, screenId != 61 && screenId != 62 ? posY : posY + 5,
				screenId != 60 && screenId != 61 && screenId != 62 ? 32 : 32,
				screenId != 60 && screenId != 61 ? size : 86, 75, height, 0, 3);
	}

	private static void drawStringById(int id, int param, int posX, int posY, int width, int height, int fontId,
			int align) {
		String string;
		showMessage((string = readString(id)) == null ? "null" : string, param, posX, posY, width, height, fontId,
				align);
	}

	private static void showMessage(String text, int param, int posX, int posY, int width, int height, int fontId,
			int align) {
		if (screenId == 87) {
			posX = 2;
			width = 120;
			height = 46;
			align = 3;
		}
		text = expandTemplate(text);
		// A text equal to the one on show is ignored, and while a follow-up message is queued a
		// new one is dropped.
		if (statusText == null || !statusText.equals(text)) {
			if (statusText == null || nextMessage == null) {
				// If a message is still typing out (state 2), a non-sticky one is ended (state 3);
				// any other state restarts at 0.
				if (hitCount2 == 2) {
					if (!isMessageSticky)
						hitCount2 = 3;
				} else
					hitCount2 = 0;

				// Align -1 marks the message as sticky, so a later message does not cut it short.
				isMessageSticky = align == -1;

				measureTextBounded(text, fontId, width);
				drawString(text, posX, posY, width, height, fontId, align);

				bestScore = param;
				tickCount = 0;
				bounceTick = 30;
				bAState = 0;
				dialogOpen = false;

				computeDifficulty();
			}
		}
	}

	private static void renderMessageFrame() {
		autoPlay = false;
		updateMessage();
		autoPlay = true;
	}

	private static void updateMessage() {
		// State 0 slides the box in and state 2 slides it out; bounceTick stays within 0..30.
		if (bAState == 0) {
			bounceTick -= 48;
			if (bounceTick <= 0)
				bounceTick = 0;
		}
		if (bAState == 2) {
			bounceTick += 48;
			if (bounceTick >= 30)
				bounceTick = 30;
		}

		if (autoPlay)
			drawOverlay(bestScore);

		// hitCount2 is a message state: 0 idle, 1 starting, 2 typing out, 3 finished.
		if (shakeOffset == 0 && hitCount2 == 0 && statusText != null) {
			hitCount2 = 1;
		}

		if ((shakeOffset == 0 && hitCount2 != 3 && statusText != null) || (screenId == 69 && mode == 10)) {
			int y = boxY;
			int height = screenId == 69 || screenId == 87 ? 122 : 84;
			int h = 68;
			if (screenId == 69 && mode == 10) {
				h = 30;
			} else if (screenId == 86 || screenId == 88 || screenId == 91 || screenId == 90 || screenId == 5) {
				h = 30;
			} else if (screenId == 62 || screenId == 60 || screenId == 61 || screenId == 4 || screenId == 73
					|| screenId == 6) {
				h = 40;
			} else if (screenId == 65) {
				h = 48;
			}
			if (screenId == 87) {
				h = 46;
			}
			drawGauge(0xffffff, -15509249, boxX, y - (h - boxHeight) / 2, height, h, true);

		}

		if (shakeOffset != 0) {
			if (hitCount2 == 2)
				hitCount2 = 3;
		} else if (shakeOffset == 0) {
			if (hitCount2 == 1) {
				charIndex = 0;
				delayTicks = 0;
				hitCount2 = 2;
			} else if (hitCount2 == 2) {
				// Every third tick, charIndex moves past the next word and its space, so text
				// shows a word at a time.
				if (++tickCount % 3 == 0) {
					byte chars[] = statusText.getBytes();
					while (charIndex < statusText.length() && (chars[charIndex] != ' ')) {
						charIndex++;
					}
					charIndex++;
				}

				if (charIndex >= statusText.length())
					charIndex = statusText.length();

				if (maxScroll <= boxHeight) {
					scrollOffset = 0;
				} else if (isScrolling) {
					// The scroll offset grows by one pixel per 100 accumulated frameDelta units,
					// counted from baseScroll.
					scrollAccum += frameDelta;
					scrollOffset = baseScroll + (int) scrollAccum / 100;

					// The accumulator resets once the end is reached and the hold delay has
					// passed.
					if (scrollOffset >= maxScroll && delayTicks > drawDelay) {
						scrollAccum = 0;
					}
				}
				if (screenId == 59 && (isPressed(11) || isPressed(5))) {
					hitCount2 = 3;
					playEffect(26);
				} else {
					// delayTicks counts only while the last line is visible, so the hold time
					// starts when the end shows.
					if (scrollOffset + boxHeight >= maxScroll || maxScroll <= boxHeight) {
						delayTicks++;
					}

					if ((scrollOffset >= maxScroll || maxScroll <= boxHeight) && (delayTicks > drawDelay)) {
						// Screen 59 always ends the message after the hold; other screens end it
						// only when a follow-up is queued.
						if ((nextMessage != null && screenId != 59) || screenId == 59) {
							hitCount2 = 3;
						}
					}
				}

				if (hitCount2 == 2) {
					// clip region
					if (bIState > 1 || isScrolling) {
						graphics.setClip(boxX + 3, boxY + 1, boxWidth, boxHeight - 1);
					}

					int anchor, x;
					// The high nibble of alignMode picks the anchor: 16 centers, 32 aligns right,
					// anything else aligns left.
					if ((alignMode & 0xf0) == 16) {
						x = boxX + (boxWidth / 2);
						anchor = 1;
					} else if ((alignMode & 0xf0) == 32) {
						x = boxX + boxWidth;
						anchor = 8;
					} else {
						x = boxX;
						anchor = 4;
					}

					measureTextBounded(currentText = statusText, alignMode, boxWidth);
					sprites[0].setFrame(0);
					glyphWidths = sprites[0].wrapText(currentText, boxWidth - 4, false);

					// When the text fits, the line count is taken from the wrap result so it is
					// centered vertically below.
					if (maxScroll <= boxHeight)
						bDState = glyphWidths[0];

					sprites[0].renderText(graphics, currentText, glyphWidths, x - shakeOffset + 3,
							boxY - scrollOffset + ((boxHeight - (bDState * sprites[0].cellWidth
									+ (bDState - 1) * sprites[0].cellSpacing)) >> 1),
							0, 999, anchor, -1);

					// draw up/down arrows
					resetClip();
					sprites[0].setFrame(0);
					// Arrows show only when there are more lines than fit and no auto-scroll is
					// running.
					if (glyphWidths[0] > bDState && !isScrolling) {
						int height0 = boxY + 4;
						int height1 = boxY + boxHeight - 4;

						if (!isBottomAligned)
							drawWeightedSprite(2, 0, frameCounters[scoreIndex], boxX + boxWidth - shakeOffset
									- sprites[2].getWidth(1) / 2, height0);

						if (isBottomAligned)
							drawWeightedSprite(2, 1, frameCounters[scoreIndex], boxX + boxWidth - shakeOffset
									- sprites[2].getWidth(1) / 2, height1);
					}
				}
			}
		}

		// 消息结束
		if (hitCount2 == 3) {
			if (screenId == 59) {
				playEffect(26);
				bAState = 2;
			}
			// statusText is cleared first so showMessage does not reject the queued text as a
			// duplicate or as blocked by a pending message.
			if (nextMessage != null) {
				statusText = null;
				String text = nextMessage;
				nextMessage = null;
				charIndex = 0;
				showMessage(text, 0, targetX, targetY, nextFlags, nextSpeed, nextDelay, nextMode);
			}
			hitCount2 = 0;
		}
	}

	private static void drawBackground(int color) {
		fillRectColored(graphics, 0, 0, 128, 160, color);
	}

	private static void resetClip() {
		graphics.setClip(0, 0, 128, 160);
	}

	private static void fillRectColored(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	private static void drawBarOutline(Graphics g, int color) {
		g.setColor(color);
		g.drawRect(47, 150, 33, 4);
	}

	/**
	 * The sprite's current frame is restored after drawing, so other users of the sprite see no
	 * change.
	 */
	private static void drawLayer(int index, int x, int y, int anchor, int frame) {
		if (sprites[index] != null) {
			int oldFrame = sprites[index].getFrame();
			sprites[index].setFrame(frame);

			drawLayerAt(index, x, y, anchor);

			sprites[index].setFrame(oldFrame);
		}
	}

	private static void drawLayerAt(int index, int x, int y, int anchor) {
		if (sprites[index] != null)
			sprites[index].draw(graphics, x, y, anchor, 0, 0, 0);
	}

	private static void drawWeightedSprite(int id, int frameIdx, long param, int posX, int posY) {
		if (sprites[id] != null) {
			int duration = 0;
			for (int i = 0; i < sprites[id].frameCount(frameIdx); i++)
				duration += sprites[id].frameWeight(frameIdx, i);
			// Time is folded into one cycle of the summed frame weights. Example: weights 2, 3, 5
			// give duration 10, so param 23 maps to time 3, which lands in the second frame (slots
			// 0-1, 2-4, 5-9). A frame group of total weight 0 divides by zero here.
			int time = (int) (param % duration);

			// find the frame whose time slot contains the current time
			int f = 0;
			// The loop body is empty; t is the start of frame f's slot, and the loop stops at the
			// first frame whose slot holds time.
			for (int t = 0; f < sprites[id].frameCount(frameIdx)
					&& (time < t || time >= t + sprites[id].frameWeight(frameIdx, f)); t += sprites[id]
							.frameWeight(frameIdx, f), f++) {
			}
			sprites[id].drawFrame(graphics, frameIdx, f, posX, posY, 0, 0);
		}
	}

	public static Sprite createSprite(int p, int paramA, boolean paramB, boolean paramC) {
		Sprite sprite = new Sprite();
		sprite.load(readResourceBytesAt(p), 0);

		// -1 means all sheets: the mask gets one set bit per bitCount. Example: bitCount 3 gives
		// 0b111.
		if (paramA == -1) {
			paramA = 0;
			for (int i = 0; i < sprite.bitCount; i++)
				paramA += (1 << i);
		}

		// Each set bit of the mask adds the sheet with that index.
		for (int i = 0; (paramA >> i) != 0; i++)
			if (((paramA >> i) & 1) != 0)
				sprite.addSheet(i, 0, -1, -1);

		if (paramC)
			sprite.finish();
		return sprite;
	}

	private static void setViewOffset(int dx, int dy) {
		lastDirection = dx;
		bottomHintId = dy;
	}

	private static void fillTriangleWhite(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.setColor(0xffffff);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	private static void clearInput() {
		flashMask = 0;

		// Clears all 19 key slots in both arrays, along with the bit mask.
		for (int i = 0; i < 19; i++)
			keyPressed[i] = inputState[i] = 0;
	}

	private static void setInputBit(int mask) {
		flashMask |= mask;
	}

	private static void clearInputBit(int mask) {
		flashMask &= ~mask;
	}

	private static void releaseInputs() {
		for (int i = 0; i < 19; i++) {
			// A key marked -1 that is no longer held has its mask bit and pressed mark cleared.
			if (keyPressed[i] == -1 && inputState[i] != 1) {
				clearInputBit(1 << i);
				keyPressed[i] = 0;
			}
		}
	}

	private static void loadResource(int type, int id) {
		switch (type) {
			case 0:
				// Sprites already loaded are kept; nothing is read again.
				if (sprites[id] != null)
					return;

				selectResource("/2");

				// Cursor 3 and a few ids use the first branch's sheet choices; everything else
				// loads only sheet 0, except id 14 and higher ids, which also finish the sprite.
				if(cursor == 3 || id <= 1 || id == 7 || id == 9 || id == 10) {
					if(id == 18 || id == 17) {
						sprites[id] = createSprite(id, 1, true, false);
					} else if(id == 9) {
						sprites[id] = createSprite(id, -1, true, true);
					} else if(id <= 1) {
						if(id <= 0)
							sprites[id] = createSprite(id, -1, true, true);
						else
							sprites[id] = createSprite(id, 1, true, false);
					} else if(id == 7 || id == 11) {
						if(id == 7)
							sprites[id] = createSprite(id, -1, true, true);
						else
							sprites[id] = createSprite(id, 1, true, false);
					} else if(id == 12) {
						if(cursor == 3)
							sprites[id] = createSprite(id, 1, true, false);
						else
							sprites[id] = createSprite(id, -1, true, true);
					} else if(id == 14) {
						if(gameMode == 1)
							sprites[id] = createSprite(id, -1, true, true);
						else
							sprites[id] = createSprite(id, 1 << activeSlot, true, true);
					} else {
						sprites[id] = createSprite(id, -1, true, true);
					}
				} else {
					if((id >= 1 && id < 7) || id == 11) {
						sprites[id] = createSprite(id, 1, true, false);
					} else if(id == 14) {
						if(gameMode == 1)
							sprites[id] = createSprite(id, -1, true, true);
						else
							sprites[id] = createSprite(id, 1 << activeSlot, true, true);
					} else {
						sprites[id] = createSprite(id, 1, true, true);
					}
				}

				// Sprite 0 is the font; its glyph table is read from a separate resource.
				if (id == 0) {
					selectResource("/7");
					short glyphs[] = (short[]) readObjectAt(0);

					if (sprites[0] != null) {
						sprites[0].setGlyphs(glyphs);
					}
				}
				break;

			case 1:
				if (id == 0) {
					releaseSlot(id);

					if (sampleIds == null) {
						sampleIds = new int[32];

						for (int i = 0; i < 32; i++)
							sampleIds[i] = -1;

						sampleData = new byte[32][];
						sampleOffsets = new int[32][];
						sampleLengths = new int[32];
					}

					selectResource("/EN");

					InputStream tmp = new ByteArrayInputStream(readResourceBytesAt(id));
					int l = readStringTable(tmp);
					sampleIds[id] = l;

					resetResource();
				} else {
					if (sampleIds == null || sampleData == null)
						return;

					selectResource("/EN");
					InputStream tmp = new ByteArrayInputStream(readResourceBytesAt(id));
					int l = readStringTable(tmp);
					sampleIds[id] = l;

					resetResource();
				}
				break;

			case 2:
				selectResource("/4");
				sceneOffsets = (int[]) readObjectAt(0);
				readObjectAt(1);
				resetResource();
				break;

			case 7:
				selectResource("/3");

				if (id == 0)
					fgTiles = (int[][]) readObjectAt(id);
				else
					bgTiles = (int[][]) readObjectAt(id);

				resetResource();
				break;

			case 9:
				break;

			case 13:
				selectResource("/5");
				byte b[] = readResourceBytesAt(0);

				menuTable = null;
				// Room for 100 records of 12 ints each; more than 100 records in the resource
				// would overrun the table.
				menuTable = new int[100 * 12];

				// each record yields 12 table entries
				for (int p = 0, i = 0; p < b.length;) {
					menuTable[i + 0] = ((readShort(b, ++p) & 0xffff));
					p += 2;

					// Four bytes of each record are skipped and never stored.
					p += 4;

					// The pre-increment skips one more byte before this signed byte is read, so
					// this field takes two bytes of the record.
					menuTable[i + 1] = (b[++p]);
					p++;

					menuTable[i + 2] = (readShort(b, p));
					p += 2;

					menuTable[i + 3] = (readShort(b, p));
					p += 2;
					menuTable[i + 4] = (readShort(b, p));
					p += 2;
					menuTable[i + 5] = (readShort(b, p));
					p += 2;
					menuTable[i + 6] = (readShort(b, p));
					p += 2;
					menuTable[i + 7] = ((readShort(b, p)) & 0xffff);
					p += 2;
					menuTable[i + 8] = ((readShort(b, p)) & 0xffff);
					p += 2;
					menuTable[i + 9] = (readShort(b, p));
					p += 2;
					menuTable[i + 10] = (readShort(b, p));
					p += 2;
					menuTable[i + 11] = (readShort(b, p));
					p += 2;

					// maxPages counts records on top of its current value, so loading this
					// resource twice counts them twice.
					maxPages++;
					i += 12;
				}

				hitMarks = new int[40];
				itemStock = new int[4 * 10];

				break;

			case 14:
				selectResource("/6");
				// Type 14 sprites sit 22 slots above their id in the sprites array; unloadResource
				// uses the same offset.
				sprites[id + 22] = createSprite(id, -1, true, true);
				break;
		}
	}

	private static void unloadResource(int type, int id) {
		if ((type == 0 && sprites[id] != null) || (type == 14 && sprites[id + 22] != null)) {
			// Sprite 18 stays loaded during active play, except on screen 87.
			if (active && screenId != 87 && type == 0 && id == 18) {
				return;
			}

			if (type == 0) {
				sprites[id].dispose();
				sprites[id] = null;
			} else if (type == 14) {
				sprites[id + 22].dispose();
				sprites[id + 22] = null;
			}
		}
	}

	private static int getTierValue(int index) {
		int v = 0;

		for (int i = 0; i < choiceRows.length; i++) {
			// Each row holds (item id, tier value) pairs, so j steps by 2 and index counts pairs
			// across all rows in order; -1 means index is past the last pair.
			for (int j = 0; j < choiceRows[i].length; j += 2) {
				if (v == index)
					return choiceRows[i][j + 1];

				v++;
			}
		}

		return -1;
	}

	private static void initRound3() {
		lastPosition = 0;
		fadeMillis = 100000;
		bossStage = -1;
		fadeTarget = 1;
		startScore = getAverageScore();

		damageHistory = new int[4];
		flashCount = getAverageScore();
		roundOrder = new int[4];

		// saveData2[232] picks the tier source: 2 or more is random, 0 or less uses the defaults,
		// 1 uses column 1 of altTierTable. The chosen order is written back to bytes 220-223.
		if (saveData2[232] >= 2) {
			for (int i = 0; i < 4; i++) {
				// The random pick is reduced modulo the number of pairs in row i, then turned back
				// into the value position (2k + 1).
				roundOrder[i] = choiceRows[i][((randomRange(0, 4) % (choiceRows[i].length / 2)) << 1) + 1];
				saveData2[220 + i] = (byte) roundOrder[i];
			}
		} else {
			if (saveData2[232] <= 0) {
				for (int i = 0; i < 4; i++) {
					roundOrder[i] = defaultTier[i];
					saveData2[220 + i] = (byte) roundOrder[i];
				}
			} else {
				for (int i = 0; i < 4; i++) {
					roundOrder[i] = altTierTable[i][saveData2[232]];
					saveData2[220 + i] = (byte) roundOrder[i];
				}
			}
		}

		// Byte 544 is a once-only flag; the first run sets it and saves at once.
		if (saveData2[544] == 0) {
			writeByte(saveData2, 544, (byte) 1);
			saveGame(true);
		}

		cursorSlot = 0;
	}

	private static void advanceRound() {
		// bossStage runs from -1 after initRound3 up to 3, so at most four rounds index
		// roundOrder; after the fourth, action 70 is queued instead.
		if (bossStage < 3) {
			bossStage++;

			if (bossStage > 0)
				hasRetry = true;

			bonusIndex = roundOrder[bossStage];
			// itemTable holds two ints per entry; the even slot is matched against the ids in
			// choiceRows to find the tab.
			int itemId = itemTable[bonusIndex << 1];

			outer: for (int i = 0; i < 4; i++) {
				for (int j = 0; j < choiceRows[i].length / 2; j++) {
					if (itemId == (choiceRows[i][j << 1])) {
						activeTab = i;
						break outer;
					}
				}
			}

			active = false;
			gameMode = 1;
			setPendingAction(67);

		} else {
			setPendingAction(70);
		}
	}

	private static void computeDifficulty() {
		activeSlot = activeTab;
		defaultScore = activeTab;

		// Modes 2 and 3 force slot 2, mode 5 forces slot 6; otherwise the slot follows activeTab,
		// capped at 6.
		boolean stage2 = gameMode == 2;
		boolean stage5 = gameMode == 5;

		if (stage2 || gameMode == 3) {
			activeSlot = 2;
			defaultScore = 7;
		}

		if (stage5) {
			activeSlot = 6;
			defaultScore = 8;
		}

		if (activeSlot > 6)
			activeSlot = 6;
	}

	private static void resetLevel() {
		activeIndex2 = -1;

		computeDifficulty();
		levelTick = 0;

		if (gameMode == 1) {
			// Score is scaled by 8/100; the next checks clamp animTick to 0..98. Example: score
			// 500 gives 40.
			int s = (playerScores[activeTab] << 3) / 100;
			frame = s;
			animTick = s;

			if (s < 0) {
				animTick = 0;
			}
			if (animTick > 98)
				animTick = 98;

			frame = animTick;
		} else {
			frame = levelTimes[cursorSlot];
			animTick = frame;
		}

		// On first launch in mode 1, the bar starts empty whatever the stored score.
		if (isFirstLaunch() && gameMode == 1)
			animTick = 0;

		barHeight = animTick;
		// levelTimes holds pairs per slot, so cursorSlot + 1 must stay inside the array.
		barWidth = levelTimes[cursorSlot + 1] - 1;

		// Reset variables
		level2 = 0;
		ticks = flatCount = comboCount2 = animSpeed = colCount = level = 0;
		isMuted = boardShown = hurried = isLocked = isPaused = false;

		cooldown = 10;

		int timeLimit = 50;
		if (gameMode == 0 || gameMode == 4 || gameMode == 2 || gameMode == 5) {
			if (lastKeyCode == 27)
				progress = timeLimit * 1000;
			else
				progress = timeLimit * 1000;
			bgMode = timeLimit;
		} else if (gameMode == 1) {
			progress = timeLimit * 1000;
			bgMode = timeLimit;
		}

		bonusCollected = false;
		actionDelay = frame2 = itemTotal = bonusCount = 0;

		active = true;
	}

	private static int ceilFixed12(int value) {
		if (value > 0) {
			// Rounds a 20.12 fixed-point value up to a whole number, away from zero for negatives.
			// Example: 0x1001 gives 2, -0x1001 gives -2, 0x1000 gives 1.
			return ((value + 0x1000 - 1) >> 12);
		} else if (value < 0) {
			return -((-value + 0x1000 - 1) >> 12);
		} else {
			return 0;
		}
	}

	private static void drawSpriteFrame(Graphics g, int group, int frame) {
		// frameOffsets holds pairs per frame: the start and the height of the gradient.
		int y = frameOffsets[frame << 1];
		int height = frameOffsets[(frame << 1) + 1];
		fillGradient(g, 0, 0, 128, 160, 32, y, height, 0);
	}
}
