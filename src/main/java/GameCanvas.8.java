import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
        implements Layout, Runnable {

    private static int frameCounter;
    private static boolean needsRedraw;
    private static long frameTime;
    private static long frameStamp;

    private static int level;
    private static int animTick;
    private static int keyState;
    private static int mode;
    private static int rowIndex;
    private static int cursor2;
    private static int cursorX2;
    private static int cursorY;
    private static int width;
    private static int xOffset;
    private static int[] barColors2;
    private static int cursor;
    private static int[] highScores;
    private static boolean soundOn;
    private static boolean paused2;
    private static boolean gameOver;
    private static int[] gradientColors;
    private static int bonusIndex;

    private static byte[][] mapData;
    private static int[] bonusCodes;
    private static int cursorSlot;
    private static int digitCount;
    private static int rewardCount;
    private static int animFrame;
    private static int barWidth;
    private static int barHeight;
    private static int comboCount2;
    private static int flatCount;
    private static int colCount;
    private static int bestItemTime;

    private static int[][] gridCells;
    private static int actionCode;
    private static Animator textTable;
    private static int cellSize;
    private static int cursorX;
    private static int animPhase;

    private static int[][] buttonMap;

    private static int bonusTimer;
    private static int bonusCount2;
    private static int frameB;
    private static int animFrame3;
    private static int bonusTarget;
    private static int bonusStep;
    private static int bgMode;

    private static int[] ratings;
    private static int[] labelKeys;
    private static byte[] byteBuffer;
    private static boolean hasBonus;
    private static int commandId;
    private static int[] menuLabels;
    private static int dialogIndex;
    private static boolean exitFlag;

    private static int actionTarget;
    private static int holdCount;
    private static int holdMax;
    private static int iconB;
    private static int baseSpeed;
    private static int counter;
    private static int brightness;
    private static int roundTimer;
    private static int phase;
    private static long phaseTimer;

    private static boolean ctrlHeld;
    private static boolean flagAlt;
    private static String statusText;
    private static boolean confirmFlag;
    private static boolean cancelFlag;
    private static boolean confirmFlag2;

    private static int[][] ratingTable;
    private static boolean initialized;
    public static Sprite[] sprites;

    private static int gameMode;
    private static int activeTab;
    private static int extraIndex;
    private static boolean hasSecondChance;
    private static boolean hasRetry;
    private static boolean autoplay;
    private static boolean canContinue;
    private static boolean hasNewUnlock;
    private static int defaultScore;
    private static boolean bossFlag;
    private static long lastFrameTime2;
    private static int[][] choiceRows;
    private static int anchorY;
    private static int anchorX;

    private static int activeSlot;
    private static int dayBucket;
    private static byte[] saveData2;
    private static boolean allUnlocked;
    private static boolean busyFlag;
    private static int[] menuTable;
    private static int[] hitMarks;
    private static int[] rewardBuffer;

    // Draws the 5x3 grid of cells, either animated or as plain frames.
    private static void drawGridCells(int first, int second, int third, boolean useSprite) {
        int frame = 0;
        int originX = 64 + cursorX;
        int originY = 86 + animPhase;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                // Cells with codes 5 or 7 and above, other than those listed here, keep the frame
                // from the previous cell.
                if (buttonMap[row][col] == 1 || buttonMap[row][col] == 2) {
                    frame = 0;
                } else if (buttonMap[row][col] == 0 || buttonMap[row][col] == 3) {
                    frame = 1;
                } else if (buttonMap[row][col] == 4) {
                    frame = 2;
                } else if (buttonMap[row][col] == 7 || buttonMap[row][col] == 6) {
                    frame = 3;
                } else if (buttonMap[row][col] == 8) {
                    frame = 6;
                }
                if (useSprite) {
                    // Each cell's time is offset by twice its index, so the animation ripples
                    // across the grid.
                    drawWeightedSprite(25, frame, frameTime + ((row * 3 + col) << 1), originX + col * (1 + cellSize),
                            originY + row * (1 + cellSize));
                    continue;
                }
                int shift = 0;
                int variant = frame;
                // Codes 7 and 6 share frame 3 when animated but use frames 1 and 2 when drawn
                // still.
                if (buttonMap[row][col] == 7) {
                    variant = 1;
                } else if (buttonMap[row][col] == 6) {
                    variant = 2;
                }
                if (frame == 0) {
                    shift = 18;
                }
                sprites[25].drawFrame(graphics, variant, shift, originX + col * (1 + cellSize), originY + row * (1 + cellSize), 0,
                        0);
            }
        }
    }

    private static void computeTrend() {
        bonusTarget = colCount;
        // A zero timer gives -1, which the stats screen shows as "-", and it also avoids a
        // division by zero.
        if (bonusTimer == 0) {
            bonusStep = -1;
            return;
        }
        // The ratio is scaled by 256; for example combos 3, flats 2 and timer 4 give (6+2)*256/4 =
        // 512, which is step 2.
        bonusStep = (((comboCount2 << 1) + flatCount) << 8) / bonusTimer;
        if (bonusStep < 128) {
            bonusStep = 0;
            return;
        }
        // Values in [384, 640) map to step 2; every other value of 128 or more maps to step 1.
        if (bonusStep - 256 >= 128 && bonusStep - 512 < 128) {
            bonusStep = 2;
            return;
        }
        bonusStep = 1;
    }

    private static void computeRatings() {
        ratings = new int[4];
        int total = bonusTimer + bonusCount2;
        int offset = 1;
        // Type-3 entries pick one of three threshold triples by animTick in bands of 33, so offset
        // is 1, 4 or 7.
        if (ratingTable[bonusIndex][0] == 3)
            if (animTick < 33) {
                offset = 1;
            } else if (animTick >= 33 && animTick < 66) {
                offset = 4;
            } else {
                offset = 7;
            }
        // Thresholds are read from offset..offset+2 in ascending order as low, mid and high.
        int high = computeChecksum(ratingTable[bonusIndex][offset + 3 - 1], bgMode, 50);
        int mid = computeChecksum(ratingTable[bonusIndex][offset + 2 - 1], bgMode, 50);
        int low = computeChecksum(ratingTable[bonusIndex][offset + 1 - 1], bgMode, 50);
        // A high total alone is not enough; the hit rate frameB must also pass 90, 75 or 50 to
        // earn the top ratings.
        if (total >= high && frameB >= 90) {
            ratings[0] = 3;
        } else if (total >= mid && frameB >= 75 || total < high && total >= mid && frameB >= 90) {
            ratings[0] = 2;
        } else if (total >= low && frameB >= 50 || total < mid && total >= low && frameB >= 65) {
            ratings[0] = 1;
        } else {
            ratings[0] = 0;
        }
        if (frameB >= 90) {
            ratings[1] = 3;
        } else if (frameB >= 75) {
            ratings[1] = 2;
        } else if (frameB >= 50) {
            ratings[1] = 1;
        } else {
            ratings[1] = 0;
        }
        // Ratings 1 and 3 are held below the top value when the total misses the mid threshold.
        if (total < mid && ratings[1] == 3) {
            ratings[1] = 2;
        }
        // A target of 10 or more always gets the top rating.
        if (bonusTarget < 10 && (bonusTarget != bonusTimer || bonusTarget < high)) {
            if (bonusTarget >= 5) {
                ratings[2] = 2;
            } else if (bonusTarget <= 1) {
                ratings[2] = 0;
            } else if (bonusTarget < 5) {
                ratings[2] = 1;
            }
        } else {
            ratings[2] = 3;
        }
        if (bonusStep == 2) {
            ratings[3] = 3;
        } else if (bonusStep == 1) {
            ratings[3] = 1;
        } else if (bonusStep <= 0) {
            ratings[3] = 0;
        }
        if (total < mid && ratings[3] == 3) {
            ratings[3] = 2;
        }
    }

    private static void updateTileState() {
        int sum = 0;
        int count2 = 0;
        int count0 = 0;
        int count3 = 0;
        int count1 = 0;
        for (int idx = 0; idx < ratings.length; idx++) {
            // With the bonus flag set, the fourth rating always counts toward count1 whatever its
            // value, so it never adds to the 3, 2 or 0 counts.
            if (hasBonus && idx == 3) {
                if (ratings[idx] == 3)
                    count1++;
                else if (ratings[idx] == 2)
                    count1++;
                else if (ratings[idx] == 1)
                    count1++;
                else if (ratings[idx] == 0)
                    count1++;
            } else if (ratings[idx] == 3) {
                count2++;
            } else if (ratings[idx] == 2) {
                count3++;
            } else if (ratings[idx] == 1) {
                count1++;
            } else if (ratings[idx] == 0) {
                count0++;
            }
            sum += ratings[idx] * byteBuffer[idx];
        }
        // The weighted sum is scaled by 256 and divided by 5, so each 256 is one tier step; for
        // example a sum of 10 gives 512, which falls in the tier 2 band.
        int scaled = (sum << 8) / 5;
        int tier;
        // Bands are centred on multiples of 256 with a half-step (128) margin: below 128 is tier
        // 0, [384, 640) is tier 2 and [640, 896) is tier 3; everything else lands in tier 1.
        if (scaled < 128) {
            tier = 0;
        } else if (scaled - 256 >= 128) {
            if (scaled - 512 < 128) {
                tier = 2;
            } else {
                if (scaled - 768 < 128) {
                    tier = 3;
                } else {
                    tier = 1;
                }
            }
        } else {
            tier = 1;
        }
        // Frame 0 needs all four ratings at 3; the checks after the chain push 0 back to 1 if that
        // is not met, and push 0 or 1 to 2 when no rating is 3.
        if (count2 == 4) {
            animFrame3 = 0;
        } else if (tier == 3) {
            animFrame3 = 1;
        } else if (tier == 2 || count3 >= 3) {
            if (count2 > 0) {
                if (count2 == 1 && count0 == 0 || count2 > 1) {
                    animFrame3 = 1;
                } else {
                    animFrame3 = 2;
                }
            } else {
                animFrame3 = 2;
            }
        } else if (tier != 1 && count1 < 3) {
            if (tier == 0) {
                if (count0 == 2) {
                    animFrame3 = 5;
                } else {
                    animFrame3 = 6;
                }
            }
        } else if (count0 > 0) {
            animFrame3 = 4;
        } else if (count3 >= 2) {
            animFrame3 = 2;
        } else {
            animFrame3 = 3;
        }
        if (animFrame3 == 0 && count2 < 4) {
            animFrame3 = 1;
        }
        if ((animFrame3 == 1 || animFrame3 == 0) && count2 == 0) {
            animFrame3 = 2;
        }
        // Mode 4 only computes the frame and never touches the save data.
        if (gameMode == 4) {
            return;
        }
        int tabIndex = 0;
        boolean extraFlag = (gameMode == 2) ? true : false;
        boolean secondChanceFlag = (gameMode == 5) ? true : false;
        activeSlot = activeTab;
        if (extraFlag || gameMode == 3) {
            tabIndex = 7;
            activeSlot = 2;
        } else if (secondChanceFlag) {
            tabIndex = 8;
        } else {
            tabIndex = activeTab;
        }
        int cell = indexOfMenuItem(bonusIndex);
        // The stored best frame per item and slot only moves downward, since a lower frame is kept
        // as the better result; mode 1 never records it.
        if (gameMode != 1 &&
                saveData2[402 + cell * 3 +
                        cursorSlot] > animFrame3) {
            saveData2[402 + cell * 3 + cursorSlot] = (byte) animFrame3;
        }
        if (gameMode == 2)
            saveData2[233] = (byte) (saveData2[233] + 1);
        // The play count for the item is read before it is incremented, so the check below sees
        // the value before this play.
        int oldScore = readInt(saveData2, 450 + (cell << 2));
        byte firstTime = saveData2[cell + 555];
        writeInt(saveData2, 450 + (cell << 2), oldScore + 1);
        int tabScore = readInt(saveData2, 498 + (tabIndex << 2));
        writeInt(saveData2, 498 + (tabIndex << 2), tabScore + 1);
        byte bestSlot = saveData2[679];
        int bestIndex = -1;
        // With no stored best (a negative byte) the search starts at 9, so an item needs more than
        // 9 plays to be recorded; a strict greater-than keeps the earlier index on ties.
        int bestValue = (bestSlot >= 0) ? readInt(saveData2, 450 + (bestSlot << 2)) : 9;
        for (int slot = 450; slot < 498; slot += 4) {
            if (bestValue < readInt(saveData2, slot)) {
                bestIndex = (slot - 450) / 4;
                bestValue = readInt(saveData2, slot);
            }
        }
        if (bestIndex >= 0)
            saveData2[679] = (byte) bestIndex;
        byte bestTab = saveData2[680];
        // The same scan covers the eight tab counters, with a starting threshold of 19 when none
        // is stored.
        int bestTabValue = (bestTab >= 0) ? readInt(saveData2, 498 + (bestTab << 2)) : 19;
        int bestTabIndex = -1;
        for (int candidate = 498; candidate < 530; candidate += 4) {
            if (bestTabValue < readInt(saveData2, candidate)) {
                bestTabIndex = (candidate - 498) / 4;
                bestTabValue = readInt(saveData2, candidate);
            }
        }
        if (bestTabIndex >= 0)
            saveData2[680] = (byte) bestTabIndex;
        // When an item's count reaches exactly 25 for the first time, the current values at
        // 287..290 are copied into that item's slots and a one-time marker is set so this never
        // repeats.
        if (oldScore + 1 == 25 && firstTime == 0) {
            writeShort(saveData2, 567 + (cell << 1),
                    readShort(saveData2, 287));
            writeByte(saveData2, cell + 591, saveData2[289]);
            writeByte(saveData2, cell + 603, saveData2[290]);
            writeByte(saveData2, cell + 555, (byte) 1);
        }
        if (animFrame3 <= 1 && (gameMode == 0 || gameMode == 2)) {
            int itemIndex = (gameMode == 2) ? (9 + extraIndex) : bonusIndex;
            // An unlock happens only when both the saved byte and the in-memory map are still 0,
            // which keeps the two copies matched and stops the unlock from firing twice.
            if (saveData2[235 + itemIndex * 3 + cursorSlot] == 0 &&
                    mapData[itemIndex][
                            cursorSlot] == 0) {
                mapData[itemIndex][cursorSlot] = 1;
                writeByte(saveData2, 235 + itemIndex * 3 + cursorSlot, mapData[itemIndex][cursorSlot]);
                if (!canContinue) {
                    canContinue = true;
                }
            }
            if (saveData2[548] == 0) {
                writeByte(saveData2, 548, (byte) 1);
            }
            if (saveData2[271 + activeTab] == 0) {
                int tabCopy = activeTab;
                boolean isComplete = true;
                // choiceRows rows hold pairs, so each entry is two ints with the map index second;
                // tab 7 uses map rows 9 onward instead.
                for (int entry = 0; entry < choiceRows[tabCopy].length / 2; entry++) {
                    int mapIndex = (tabCopy == 7) ? (9 + entry) : choiceRows[tabCopy][(entry << 1) + 1];
                    for (int sub = 0; sub < 3; sub++) {
                        if (mapData[mapIndex][sub] == 0) {
                            isComplete = false;
                            break;
                        }
                    }
                    if (!isComplete)
                        break;
                }
                // A tab is marked complete only when every one of its items has all three slots
                // unlocked, and the mark is written once.
                if (isComplete) {
                    hasNewUnlock = true;
                    writeByte(saveData2, 271 + activeTab, (byte) 1);
                }
            }
        }
        if (bonusIndex == 0) {
            int menuItem = indexOfMenuItem(bonusIndex);
            int found = -1;
            // menuTable is laid out in 12-int records: the item is at +1, a zero flag at +2 and
            // the reward triple at +3..+5.
            for (int pos = 0; pos < menuTable.length; pos += 12) {
                if (menuTable[pos + 1] == menuItem && menuTable[pos + 2] == 0) {
                    found = pos;
                    break;
                }
            }
            int[] rewards;
            if (found == -1) {
                rewards = null;
            } else {
                // One shared buffer holds the reward triple of the found entry.
                if (rewardBuffer == null) {
                    rewardBuffer = new int[3];
                }
                rewardBuffer[0] = menuTable[found + 3];
                rewardBuffer[1] = menuTable[found + 4];
                rewardBuffer[2] = menuTable[found + 5];
                rewards = rewardBuffer;
            }
            // A hit mark is set only when the best time is positive and within the first reward
            // value of a matching record.
            if (hitMarks[indexOfMenuItem(bonusIndex)] == 0 && bestItemTime > 0 &&
                    rewards != null &&
                    bestItemTime <= rewards[0]) {
                int itemSlot = indexOfMenuItem(bonusIndex);
                hitMarks[itemSlot] = 1;
            }
        }
        // Every path past the mode 4 return ends with a forced save.
        saveGame(true);
    }

    private static void drawStats(boolean flag, int index) {
        sprites[15].drawLayer(graphics, 0, 0, 0, 0, 0, 0);
        sprites[15].drawLayer(graphics, 1, 0, 0, 0, 0, 0);
        sprites[15].drawLayer(graphics, 2, 0, 0, 0, 0, 0);
        sprites[15].drawLayer(graphics, 3, 0, 0, 0, 0, 0);
        drawText(String.valueOf(readString(617)), 64, 10, 4113);
        // The stats rows appear one by one, timed from lastFrameTime2, with the labels first and
        // each rating shown a few hundred milliseconds later.
        if (System.currentTimeMillis() - lastFrameTime2 >= 200L) {
            drawText(String.valueOf(readString(353)), 3, 20, 1);
            drawText(String.valueOf(bonusTimer) + "/" + String.valueOf(bonusCount2 + bonusTimer), 88, 20, 33);

        }
        if (System.currentTimeMillis() - lastFrameTime2 >= 800L) {
            drawText(String.valueOf(readString(292)), 3, 30, 1);
            drawText(replaceFirst(String.valueOf(readString(401)), "[V]", String.valueOf(frameB)), 88, 30, 33);

        }
        if (System.currentTimeMillis() - lastFrameTime2 >= 1400L) {
            drawText(String.valueOf(readString(354)), 3, 40, 1);
            drawText(String.valueOf(bonusTarget), 88, 40, 33);
        }
        if (System.currentTimeMillis() - lastFrameTime2 >= 2000L) {
            drawText(String.valueOf(readString(355)), 3, 50, 1);
            if (bonusStep == 2) {
                drawText(String.valueOf(readString(339)), 88, 50, 33);
            } else if (bonusStep == 1) {
                drawText(String.valueOf(readString(29)), 88, 50, 33);
            } else if (bonusStep == 0) {
                drawText(String.valueOf(readString(340)), 88, 50, 33);
            } else {
                drawText("-", 88, 50, 33);
            }
        }
        if (System.currentTimeMillis() - lastFrameTime2 >= 500L) {
            // Ratings index labelKeys directly, so labelKeys must have at least four entries.
            drawText(String.valueOf(readString(labelKeys[ratings[0]])), 90, 20, 1);

        }
        if (System.currentTimeMillis() - lastFrameTime2 >= 1100L) {
            drawText(String.valueOf(readString(labelKeys[ratings[1]])), 90, 30, 1);

        }
        if (System.currentTimeMillis() - lastFrameTime2 >= 1700L) {
            drawText(String.valueOf(readString(labelKeys[ratings[2]])), 90, 40, 1);
        }
        if (System.currentTimeMillis() - lastFrameTime2 >= 2300L) {
            drawText(String.valueOf(readString(labelKeys[ratings[3]])), 90, 50, 1);
        }
    }

    private static void openMenu(int menuId, int[] items) {
        commandId = menuId;
        menuLabels = items;
        hideMessage(68);
    }

    private static void handleCommand() {
        if (commandId == 31) {
            if (dialogIndex == 0) {
                loadRecentScores();
                if (gameMode == 1) {
                    if (hasRetry) {
                        dayBucket = 18;
                    } else {
                        dayBucket = 19;
                    }
                } else if (gameMode == 3) {
                    if (hasSecondChance) {
                        dayBucket = 16;
                    } else {
                        dayBucket = 17;
                    }
                } else if (gameMode == 0) {
                    autoplay = false;
                }
                exitFlag = false;
                cursor = 2;
                queueState(0);
            }
            // Choice 1 here, and in the other branches that fall through, only asks for a redraw.
            if (dialogIndex != 1)
                return;
        } else if (commandId == 34) {
            if (dialogIndex == 0) {
                flagAlt = true;
                ctrlHeld = true;
            }
            if (dialogIndex == 1) {
                flagAlt = false;
                ctrlHeld = false;
            }
            cursor = 6;
            setPendingAction(0);
            clearInput();
            return;
        } else if (commandId == 37) {
            if (dialogIndex == 0) {
                if (gameMode == 3) {
                    queueState(69);
                } else {
                    queueState(highScores[bonusIndex]);
                }
                soundOn = true;
                resetLevel();
                bossFlag = true;
                busyFlag = true;
                if (flagAlt && !ctrlHeld) {
                    playTrackIfEnabled(-1);
                }
            }
            if (dialogIndex == 1) {
                setPendingRedraw();
                soundOn = false;
                return;
            }
            return;
        } else if (commandId == 33) {
            if (dialogIndex == 0) {
                exitFlag = true;
                actionTarget = defaultScore;
                if (gameMode == 0) {
                    autoplay = false;
                }
                cursor = 2;
                queueState(0);
            }
            if (dialogIndex != 1)
                return;
        } else if (commandId == 32) {
            if (dialogIndex == 0) {
                // Choosing to quit clears the initialised flag and saves before giving up the
                // active index.
                initialized = false;
                saveGame(true);
                activeIndex = -1;
            }
            if (dialogIndex != 1)
                return;
        } else if (commandId == 38) {
            if (dialogIndex == 0) {
                showMessageId(667, false);
                return;
            }
            setPendingRedraw();
            return;
        } else {
            if (commandId != 276)
                return;
            if (dialogIndex == 0) {
                hideMessage(60);
                return;
            }
        }
        setPendingRedraw();
    }

    private static void moveMenuCursor() {
        int length = menuLabels.length;
        int key;
        if ((key = firstHeldKey()) == 1) {
            if (dialogIndex > 0) {
                // The cursor stops at the ends because of the bounds check, so the modulo never
                // actually wraps.
                dialogIndex = (dialogIndex - 1 + length) % length;
                resetCurrentCounter();
            }
            needsRedraw = true;
        }
        if (key == 2) {
            if (dialogIndex < length - 1) {
                dialogIndex = (dialogIndex + 1) % length;
                resetCurrentCounter();
            }
            needsRedraw = true;
        }
    }

    private static void drawMenu(int x, int y) {
        int length = menuLabels.length;
        for (int idx = 0; idx < length; idx++) {
            // Items are 18 pixels apart, and each button is drawn 7 pixels above the text row
            // baseline.
            int itemY = y + idx * 18 - 5;
            drawButton(graphics, (dialogIndex == idx) ? 1 : 0, gradientColors, x - 24,
                    itemY + 5 - 7, 48, (dialogIndex == idx));
            drawText(String.valueOf(readString(menuLabels[idx])), x, itemY, 4112);
        }
    }

    private static void updateRank() {
        int rnd = randomRange(0, 100);
        if (baseSpeed == getAverageScore()) {
            holdCount = 257;
        } else if (baseSpeed < getAverageScore()) {
            // A below-average speed adds 0..2 to the rank and an above-average speed adds 0..3,
            // since rnd goes up to 100 and is divided by 50 or 33.
            holdCount = 258 + rnd / 50;
        } else {
            holdCount = 260 + rnd / 33;
        }
        if (isFirstLaunch() && holdCount == 258) {
            holdCount = 259;
        }
        holdMax = 263 + anchorX;
        iconB = 268 + anchorY;
    }

    private static void updateGameplay() {
        roundTimer++;
        if (isPressed(11) || isPressed(5)) {
            if (mode == 1) {
                // The first press skips the intro by forcing phaseTimer to 12; later presses move
                // the phase forward, and the third returns to mode 0 with a restarted clock.
                if (phaseTimer < 12L) {
                    phaseTimer = 12L;
                    phase = 1;
                    counter = getAverageScore() * 10;
                    stopMusicFrom(11);
                    return;
                }
                if (phase == 2) {
                    phase = 3;
                    return;
                }
                if (phase >= 3) {
                    mode = 0;
                    brightness = 0;
                    roundTimer = 0;
                    phase = 0;
                    phaseTimer = 0L;
                    lastFrameTime2 = System.currentTimeMillis();
                    stopMusic();
                    playEffect(26);
                    return;
                }
            } else if (phase >= 3) {
                // The exit is held off for one second after the last timestamp; when a quest
                // completes, the clock is reset instead.
                if (!tryCompleteLevelQuest() && System.currentTimeMillis() - lastFrameTime2 > 1000L) {
                    playEffect(26);
                    cursor = 2;
                    setPendingAction(0);
                    keyState = 1;
                    cancelFlag = false;
                    if (isFirstLaunch()) {
                        confirmFlag = true;
                    }
                    if (gameMode == 1 && !isFirstLaunch()) {
                        cancelFlag = true;
                    }
                    int average = getAverageScore();
                    if (allUnlocked) {
                        average = 100;
                    }
                    boolean firstRank = (saveData2[678] == 1);
                    // The full-rank notice is shown and saved only once, guarded by byte 678; with
                    // everything unlocked the average counts as 100.
                    if (average >= 100 && !firstRank) {
                        confirmFlag2 = true;
                        saveData2[678] = 1;
                        saveGame(true);
                    }
                } else {
                    lastFrameTime2 = System.currentTimeMillis();
                }
            }
        }
    }

    // Groups the digits in threes with a separator that depends on the current style index.
    private static String formatNumber(int value) {
        int style = frameCounter;
        String space = " ";
        int amount = value;
        if (value < 1000) {
            return String.valueOf(amount);
        }
        String groupSep = "";
        switch (style) {
        case 0:
        case 7:
        case 8:
        case 9:
        case 15:
        case 17:
            groupSep = ",";
            break;
        case 1:
        case 3:
        case 5:
        case 16:
            groupSep = ".";
            break;
        case 2:
        case 4:
        case 6:
        case 10:
            // In these styles a four-digit value gets an empty separator, so 1234 prints as "1234"
            // while 12345 prints as "12 345".
            if (amount >= 10000) {
                groupSep = space;
            }
            break;
        case 11:
        case 14:
            if (amount >= 10000) {
                groupSep = ".";
            }
            break;
        case 12:
        case 13:
            groupSep = space;
            break;
        // Unknown style indices fall back to plain digits with no grouping.
        default:
            return String.valueOf(amount);
        }
        // Only values of 1000 or more get here, so groups are built from the low end; the absolute
        // value of the low three digits is taken so a negative remainder still prints as digits.
        String result = "";
        int part = (amount % 1000 < 0) ? - (amount % 1000) : amount % 1000;
        int rest = amount / 1000;
        // Each pass emits one three-digit group, zero-padded, so 1005 becomes "1" + sep + "005"
        // rather than "1" + sep + "5".
        while (part != 0 || rest != 0) {
            if (part < 10) {
                result = new StringBuffer().append("00").append((part < 0) ? - part : part).append(result).toString();
            } else if (part < 100) {
                result = new StringBuffer().append("0").append((part < 0) ? - part : part).append(result).toString();
            } else {
                result = new StringBuffer().append((part < 0) ? - part : part).append(result).toString();
            }
            part = rest % 1000;
            if ((rest /= 1000) != 0) {
                result = new StringBuffer().append(groupSep).append(result).toString();
                continue;
            }
            // The last, most significant group is written without padding; for 1234567 with style
            // 0 the passes give "567", then ",567", then "1,234,567".
            if (part != 0) {
                result = new StringBuffer().append(part).append(groupSep).append(result).toString();
                part = 0;
            }
        }
        return result;
    }

    public static Graphics graphics = null;
    static int activeIndex;
}
