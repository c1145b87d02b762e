import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Runnable {

    private static long currentTick;
    private static int frame;
    private static int frame2;
    private static int animTick;
    private static int level;
    private static int keyState;
    private static int mode;
    private static int bonus;
    private static long elapsedTime;
    private static int[] itemColors;
    private static int[] cumulativeWeights;
    private static int round;
    private static int round2;
    private static int turnCycleSec;
    private static int[] bestTimes;
    private static int[] barColors2;
    private static int stageType;
    private static int[] highScores;
    private static long delayMillis;
    private static boolean paused2;
    private static boolean active2;
    private static int[] dayCounter;
    private static int[] gradientColors;
    private static int stageIndex;
    private static int[][] levelData;
    private static byte[][] mapData;
    private static int[] bonusCodes;
    private static boolean soundEnabled;
    private static boolean isLocked;
    private static int eventCount;
    private static int delayCounter;
    private static int bgHeight2;
    private static int barHeight;
    private static int animFrame2;
    private static int barPrevTarget;
    private static int activeBtn2;
    private static int fieldW;
    private static int fieldH;
    private static int itemCount;
    private static int barOffset;
    private static int borderWidth;
    private static int boardX;
    private static int barX2;
    private static int barStartX;
    private static int[][] effectTable;
    private static int barY;
    private static int cursorDepth;
    private static int sliderX;
    private static int codeCount;
    private static int comboCount;
    private static Animator textTable;
    private static int anchorX;
    private static int anchorY;
    private static int[][] buttonMap;
    private static int bonusCount2;
    private static int[] menuLabels;
    private static int[] directionMap;
    private static int[] effectIds;
    private static int dialogIndex;
    private static int rColor;
    private static int upValue;
    private static int bonusIndex;
    private static long frameTimeMillis;
    private static long phaseTimer;
    private static String statusText;
    private static String nameText;
    private static int charRow;
    private static int charCol;
    private static int gridLeft2;
    private static int cellSize3;
    private static int cellGap;
    private static int gridRows2;
    private static int gridEndX;
    private static int boxOffsetX;
    private static int boxOffsetY;
    private static char[][] charTable;
    private static int hintIndex;
    private static int[] digits;
    private static int dateField;
    private static int[] cursorPath;
    private static int phase2;
    private static int cameraTick;
    private static int pathMiddle;
    private static int pathLimit;
    private static int expectedValue;
    private static int choiceIndex;
    private static int altChoice;
    private static int[] beatPattern;
    private static int rewardStage;
    private static int[] targetTable;
    private static int[] routeIcons;
    private static int slideOffset;
    private static int blinkCount;
    private static long blinkStartTick;
    private static int cellOffsetX;
    private static int cellOffsetY;
    private static int rowStartX;
    private static int rowOriginX;
    private static int rowGap;
    private static int rowTotal;
    private static int rowCount;
    private static int rowTicks;
    private static int pickSlot;
    private static int pickValue;
    private static int activeRow;
    private static int[] slotValues;
    private static int[] heightTable;
    private static boolean pickShown;
    private static boolean[] flags;
    private static boolean confirmFlag2;
    private static int animStage;
    private static int timing;
    private static int overlayIndex;
    private static Image backgroundImage;
    private static Graphics backBuffer;
    private static boolean needsRebuild;
    public static Sprite[] sprites;
    private static int routeMode;
    private static int routeStep;
    private static int[][] altTierTable;
    private static int stageLevel;
    private static int[] frameCounters;
    private static int channelIndex;
    private static int scoreIndex;
    private static byte[] saveData2;
    private static int[] hitSlots;
    private static int[] hitRows;
    private static int hitTotal;
    private static int[][] gridTable;
    private static boolean cheatEnabled;
    private static int resumeDelay;
    private static boolean busyFlag;
    private static boolean dropPending;
    private static int rewardCode;
    private static int animOffset;
    public static Graphics graphics = null;
    private static Random random;
    private static int fullAngle = 256;
    private static int angle90 = 90 * fullAngle / 360;

    private static void paintNameEntry() {
        if (needsRebuild) {
            renderScreen();
            drawHeader(82);
            drawGauge(0xFF1358FF, 16777215, 39, 15, 50, 13, true);
            needsRebuild = false;
        }
        (graphics = backBuffer).drawImage(backgroundImage, 0, 0, 0);
        for (int i = 0; i < nameText.length(); i++) {
            // Each character takes 7 pixels, starting at x = 46.
            GameCanvas.drawText("" + nameText.charAt(i), 43 + i * 7 + 3, 16, 0x1010);
        }
        int arrowPos;
        // From six characters on, the arrow stays under the last character and does not move past
        // it.
        if ((arrowPos = nameText.length()) >= 6) {
            arrowPos = nameText.length() - 1;
        }
        GameCanvas.drawWeightedSprite(2, 4, frameCounters[scoreIndex], 43 + arrowPos * 7 + 3 + 2, 24);
        for (int row = 0; row < gridRows2; row++) {
            int slop;
            for (int col = 0; col < (slop = charTable[row].length); col++) {
                char c = charTable[row][col];
                int cellLeft = (gridLeft2 + col * (cellSize3 + 3)) + 0;
                int cellTop = (30 + row * (cellGap + 1)) + 0;
                if (row == charRow && col == charCol) {
                    sprites[13].drawFrame(graphics, 1, cellLeft, cellTop, 0, 0, 0);
                } else {
                    sprites[13].drawFrame(graphics, 4, cellLeft, cellTop, 0, 0, 0);
                }
                GameCanvas.drawText("" + c, cellLeft + (cellSize3 >> 1), cellTop + 1, 0x1011);
                // After the last cell of the last row comes the confirm box. It counts as selected
                // when charCol is one past the last column of that row.
                if (row == gridRows2 - 1 && col == slop - 1) {
                    if (row == charRow && charCol == slop) {
                        sprites[13].drawFrame(graphics, 3, gridEndX, cellTop, 0, 0, 0);
                        sprites[13].drawFrame(graphics, 9, gridEndX + boxOffsetX, cellTop + boxOffsetY, 0, 0, 0);
                    } else {
                        sprites[13].drawFrame(graphics, 6, gridEndX, cellTop, 0, 0, 0);
                        sprites[13].drawFrame(graphics, 8, gridEndX + boxOffsetX, cellTop + boxOffsetY, 0, 0, 0);
                    }
                }
            }
        }
        paintRotatingRingHC();
    }

    private static void handleOptionsInput() {
        int pad;
        if ((pad = GameCanvas.getKeyPad()) == 3 || pad == 4) {
            // There are two choices, and left and right both toggle between them.
            hintIndex = ++hintIndex % 2;
            playEffect(14);
        }
        if (pad == 5 || pad == 18) {
            playEffect(26);
            // Bit 2 of byte 392 records that the options have been set, and byte 380 holds the
            // chosen hint setting.
            saveData2[392] |= 2;
            saveData2[380] = (byte) hintIndex;
            // The save is written straight away only when this is not the first launch.
            if (!isFirstLaunch()) {
                saveGame(true);
            }
            setPendingAction(62);
        }
        if (GameCanvas.isTouchKeyPress(19)) {
            setPendingAction(60);
        }
    }

    private static void paintOptions() {
        if (needsRebuild) {
            renderScreen();
            drawHeader(84);
            drawOverlay(overlayIndex);
            needsRebuild = false;
        }
        (graphics = backBuffer).drawImage(backgroundImage, 0, 0, 0);
        for (int offx = 0; offx < 2; offx++) {
            // The two option buttons sit at x = 5 and x = 75.
            int x = 5 + offx * 70;
            GameCanvas.drawButton(graphics, offx == hintIndex ? 1 : 0, gradientColors, x, 40, 48, hintIndex == offx);
            String drawText;
            GameCanvas.drawText((drawText = getString(offx + 86)) == null ? "null" : drawText, x + 24, 41, 0x10);
        }
        paintRotatingRingHC();
    }

    private static void controlDate() {
        int year = GameCanvas.getYear();
        int month = GameCanvas.getMonth() + 1;
        int day = GameCanvas.getDayOfMonth();
        if (GameCanvas.isKeyPress(14) || GameCanvas.isKeyPress(2)) {
            dateField = ++dateField % 3;
            playEffect(14);
        }
        if (GameCanvas.isKeyPress(8) || GameCanvas.isKeyPress(1)) {
            // Adding 2 modulo 3 moves the field back by one, so 0 wraps round to 2.
            dateField = ((dateField += 2) >= 3 ? dateField - 3 : dateField);
            playEffect(14);
        }
        if ((GameCanvas.isKeyPress(10) || GameCanvas.isKeyPress(3)) && dateField < 3
                && dateField >= 0 && (dateField != 2 || cursorPath[2] > year - 100)) {
            cursorPath[dateField]--;
            playEffect(14);
        }
        if ((GameCanvas.isKeyPress(12) || GameCanvas.isKeyPress(4)) && dateField < 3
                && dateField >= 0 && (dateField != 2 || cursorPath[2] < year)) {
            cursorPath[dateField]++;
            playEffect(14);
        }
        if (GameCanvas.isTouchKeyPress(18)) {
            playEffect(26);
            if (isFirstLaunch()) {
                pushHistory();
                incrementLaunchCount();
            }
            keyState = 4;
            // Bit 4 of byte 392 marks that a date has been stored before. A second save sets
            // keyState to 5 instead of 4.
            if ((saveData2[392] & 4) == 4) {
                keyState = 5;
            }
            saveData2[392] |= 4;
            // The ten date digits are stored in bytes 381 to 390, in the same order as the digits
            // array.
            for (int i = 0; i < 10; i++) {
                saveData2[i + 381] = (byte) digits[i];
            }
            if (saveData2[547] == 0) {
                writeByte(saveData2, 547, (byte) 1);
            }
            saveGame(true);
            if (!tryStartQuestByType(13)) {
                setPendingAction(84);
            } else {
                drawStatusBox(429, 0, 15);
                setViewOffset(-1, -1);
            }
        }
        if (GameCanvas.isTouchKeyPress(19)) {
            setPendingAction(61);
        }
        // keep day, month and year inside the last hundred years and not past today
        int day2 = cursorPath[0];
        int month2 = cursorPath[1];
        int year2;
        // The year is clamped to the range [year-100, year], while month and day wrap round. The
        // latest month is the current month when the year is the current year.
        if ((year2 = cursorPath[2]) < year - 100) {
            year2 = year - 100;
        } else if (year2 > year) {
            year2 = year;
        }
        int m = 12;
        if (year2 == year) {
            m = month;
        }
        // Stepping past the last allowed month goes back to 1, and stepping below 1 goes to the
        // last allowed month. For example, in the current year with today in March, month 4
        // becomes 1.
        if (month2 > m) {
            month2 = 1;
        }
        if (month2 < 1) {
            month2 = m;
        }
        int d = daysInMonth(year2, month2);
        // In the current month, the last allowed day is today.
        if (year2 == year && month2 == month) {
            d = day;
        }
        if (day2 > d) {
            day2 = 1;
        }
        if (day2 < 1) {
            day2 = d;
        }
        cursorPath[0] = day2;
        cursorPath[1] = month2;
        cursorPath[2] = year2;
        // The digit layout is month in positions 0 and 1, day in 3 and 4, and year in 6 to 9.
        // Positions 2 and 5 are not written here. For example, 7 March 1990 gives
        // 0,3,_,0,7,_,1,9,9,0.
        digits[3] = day2 / 10;
        digits[4] = day2 % 10;
        digits[0] = month2 / 10;
        digits[1] = month2 % 10;
        digits[6] = year2 / 1000;
        digits[7] = year2 % 1000 / 100;
        digits[8] = year2 % 100 / 10;
        digits[9] = year2 % 10;
    }

    private static boolean isLeapYear(int year) {
        // A year is a leap year if it divides by 400, or by 4 but not by 100. So 2000 is a leap
        // year and 1900 is not.
        if (year % 400 != 0 && (year % 4 != 0 || year % 100 == 0)) {
            return false;
        }
        return true;
    }

    private static int daysInMonth(int year, int month) {
        // Up to July, odd months have 31 days. From August on, even months have 31, so September
        // gives 30 and August gives 31. February is handled separately.
        int ret = month % 2 == 1 ? 31 : 30;
        if (month >= 8) {
            ret = month % 2 == 0 ? 31 : 30;
        }
        if (month == 2) {
            ret = isLeapYear(year) ? 29 : 28;
        }
        return ret;
    }

    private static void drawMenuItem(int y, boolean bool) {
        if (bool) {
            drawGauge(0xFF1358FF, 16777215, 37, y + 2, 80, 13, true);
        } else {
            drawGauge(0xFF1358FF, 16777215, 42, y + 2, 70, 13, true);
        }
    }

    private static void paintDateSetup() {
        if (needsRebuild) {
            drawIcon(0);
            drawHeader(85);
            drawOverlay(overlayIndex);
            needsRebuild = false;
        }
        (graphics = backBuffer).drawImage(backgroundImage, 0, 0, 0);
        for (int idx = 0; idx < 3; idx++) {
            drawMenuItem(idx * 17 + 17, false);
            if (dateField == idx) {
                drawMenuItem(idx * 17 + 17, true);
            }
            String str = "" + cursorPath[idx];
            if (idx == 1) {
                String drawText;
                // Months are 1-based, while the month strings start at id 55.
                str = (drawText = getString(55 + cursorPath[1] - 1)) == null ? "null" : drawText;
            }
            String drawText2;
            GameCanvas.drawText((drawText2 = getString(idx + 393)) == null ? "null" : drawText2, 46, idx * 17 + 17 + 3, 0);
            GameCanvas.drawText(str, 94, idx * 17 + 17 + 3, 0x1010);
            if (dateField == idx) {
                int y = 24 + idx * 17;
                int year = GameCanvas.getYear();
                int month = GameCanvas.getMonth() + 1;
                int day = GameCanvas.getDayOfMonth();
                // arrows are hidden where only one value can be chosen
                if ((dateField != 2 || cursorPath[2] != year - 100) && (dateField != 1 || cursorPath[2] != year || month != 1) && (dateField != 0 || cursorPath[2] != year || cursorPath[1] != month || day != 1)) {
                    drawWeightedSprite(2, 2, 0L, 32, y);
                }
                // The right arrow is hidden when the year is the current year, or when the month
                // field is in the current year and today is in January. In both cases the value
                // cannot go any higher.
                if ((dateField == 2 && cursorPath[2] == year) || (dateField == 1 && cursorPath[2] == year && month == 1)) {
                    continue;
                }
                if (dateField != 0 || cursorPath[2] != year || cursorPath[1] != month || day != 1) {
                    drawWeightedSprite(2, 3, 0L, 122, y);
                }
            }
        }
        paintRotatingRingHC();
        if (dropPending) {
            handleDrop();
        }
    }

    private static void updateMenuSelect() {
        updateProgress();
        if (GameCanvas.getKeyPad() == 5) {
            // cameraTick works as a small state machine. From 0, a key press goes to pathLimit;
            // from pathLimit it goes to pathMiddle; from pathMiddle the round starts. A press
            // counts only after animStage >= 2 and timing > 2.
            if (cameraTick == 0 && animStage >= 2 && timing > 2) {
                drawStringById(choiceIndex, 0, 42, 26, 77, 60, 0, 5);
                cameraTick = pathLimit;
                playEffect(26);
            } else if (cameraTick == pathMiddle && animStage >= 2 && timing > 2) {
                bonusIndex = getAnimIndex();
                resetSelection();
                initRound3();
                playEffect(26);
            } else if (cameraTick == pathLimit && animStage >= 2 && timing > 2) {
                cameraTick = pathMiddle;
                busyFlag = true;
                drawStringById(91, 0, 42, 26, 77, 60, 0, 5);
                playEffect(26);
            }
        }
        if (cameraTick == pathLimit) {
            phase2++;
            // The shown labels depend on whether the beat pattern entry after the current choice
            // is zero.
            menuLabels = ((beatPattern[choiceIndex - 93 + 1] == 0 ? 1 : 0) != 0) ? effectIds : directionMap;
            moveMenuCursor();
            expectedValue = dialogIndex;
        }
    }

    private static void handleMenuAction() {
        if (GameCanvas.isKeyPress(11) || GameCanvas.isKeyPress(5)) {
            if (cameraTick == 0 && animStage >= 2 && timing > 2) {
                cameraTick = altChoice;
                drawStringById(choiceIndex, 0, 42, 26, 77, 60, 0, 5);
            } else if (cameraTick == altChoice && animStage == 2 && timing > 2) {
                cameraTick = pathMiddle;
                String subtitle;
                showSubtitle((subtitle = getString(choiceIndex + 1)) == null ? "null" : subtitle, 42, 26, 77, 60, 0, 5);
                // The answer is correct when the beat pattern entry for this choice equals the
                // value captured while the cursor was moving.
                boolean bool = (beatPattern[choiceIndex - 93] == expectedValue
                        ? true
                        : false);
                if (bool) {
                    playEffect(12);
                } else {
                    playEffect(17);
                }
            } else if (cameraTick == pathMiddle && animStage >= 2 && timing > 2) {
                // cheatEnabled makes the block below run only once per pass through this state, so
                // the unlock, clock stamp and save are not repeated.
                if (!cheatEnabled) {
                    cheatEnabled = true;
                    if (saveData2[232] < 25) {
                        for (int i = 0; i < 2; i++) {
                            for (int j = 0; j < 4; j++) {
                                // Slot flags sit at bytes 302 + 2j + i + 1, two per row of
                                // gridTable. A flag is set to 1 only if it is still below 1.
                                if (gridTable[j][i] == saveData2[232]
                                        && (saveData2[302 + (j << 1) + i + 1] >= 1
                                                ? 1
                                                : 0) == 0) {
                                    saveData2[302 + (j << 1) + i + 1] = 1;
                                }
                            }
                        }
                    }
                    incrementLaunchCount();
                    stampClock(0);
                    pushHistory();
                    saveGame(true);
                }
                if (!tryStartQuestByType(12)) {
                    compareSaveDate();
                    hitTotal = 0;
                    for (int i = 0; i < 9; i++) {
                        // A flag of 1 means newly earned. It is changed to 2 so it is reported
                        // only once, and is queued in hitSlots and hitRows.
                        if (saveData2[i + 302] == 1) {
                            saveData2[i + 302] = 2;
                            if (i < 12) {
                                // Index 6 maps to row 2, column 2, and index 8 to row 3, column 1.
                                // All other indexes map to row i/2, column i%2.
                                if (i == 6) {
                                    hitSlots[hitTotal] = altTierTable[2][2];
                                    hitRows[hitTotal] = 2;
                                } else if (i == 8) {
                                    hitSlots[hitTotal] = altTierTable[3][1];
                                    hitRows[hitTotal] = 3;
                                } else {
                                    hitSlots[hitTotal] = altTierTable[i / 2][i% 2];
                                    hitRows[hitTotal] = i / 2;
                                }
                            } else {
                                hitSlots[hitTotal] = altTierTable[2+(i - 12) / 2][(i - 12) % 2];
                                hitRows[hitTotal] = 2 + (i - 12) / 2;
                            }
                            hitTotal++;
                        }
                    }
                    saveGame(true);
                    if (hitTotal > 0) {
                        setPendingAction(65);
                    } else {
                        playEffect(26);
                        if (confirmFlag2) {
                            showMessageId(663, false);
                        } else {
                            setPendingAction(73);
                        }
                    }
                } else {
                    drawStringById(429 + animOffset, 0,
                                            37, 77, 75, 40,
                                            0, 3);
                }
            }
        }
    }

    private static void updateRewardScreen() {
        phaseTimer += 1L;
        if (rewardStage == 0) {
            updateProgress();
            // Input is ignored for the first 50 ticks so the reward screen is not skipped by
            // accident.
            if (phaseTimer > 50L && (GameCanvas.isTouchKeyPress(11) || GameCanvas.isTouchKeyPress(5))) {
                if (hitTotal > 0) {
                    phaseTimer = 0L;
                    drawStatusBox(79, 0, 15);
                    rewardStage = 1;
                    return;
                }
                if (confirmFlag2) {
                    showMessageId(663, false);
                    return;
                }
                setPendingAction(73);
                return;
            }
            updateRewardAnim();
            return;
        }
        if (!hasRewardMessage()) {
            if (GameCanvas.isTouchKeyPress(11) || GameCanvas.isTouchKeyPress(5)) {
                playEffect(26);
                if (!isFirstLaunch()) {
                    if (confirmFlag2) {
                        showMessageId(663, false);
                    } else {
                        setPendingAction(73);
                    }
                    // The negative resumeDelay holds things back for 30 ticks after leaving this
                    // screen.
                    resumeDelay = -30;
                    return;
                }
            }
        } else {
            if (rewardCode > 3000) {
                // Reward codes from 3001 to 3010 show message 573, and higher codes show message
                // 574.
                if (rewardCode - 3000 < 11) {
                    drawStringById(573, 0, 37, 72, 75, 40, 0, 3);
                    return;
                }
                drawStringById(574, 0, 37, 72, 75, 40, 0, 3);
                return;
            }
            drawStringById(429 + animOffset, 0, 37, 72, 75, 40, 0, 3);
        }
    }

    private static int getRouteTarget() {
        // Route modes 0, 1 and 4 take their target from targetTable, mode 2 always gives 8, and
        // any other mode gives -1.
        if (routeMode != 0 && routeMode != 4 && routeMode != 1) {
            if (routeMode == 2) {
                return 8;
            }
            return -1;
        }
        return targetTable[routeStep];
    }

    private static void paintStageHeader() {
        int variant;
        // Stage levels above 6 all use the frame of level 6.
        if ((variant = stageLevel) > 6) {
            variant = 6;
        }
        if (stageType != 5) {
            drawSprite(14, 0, 1, 1, variant);
            // The shift is applied after the subtraction, so this centres the inner frame inside
            // the frame of sprite 14.
            int offsetX = sprites[14].getFrameWidth(0) - sprites[21].getFrameWidth(routeStep) >> 1;
            int offsetY = sprites[14].getFrameHeight(0) - sprites[21].getFrameHeight(routeStep) >> 1;
            drawSpriteAt(21, routeStep, offsetX + 1, offsetY + 1);
            String title;
            GameCanvas.drawText((title = getString(361 + stageIndex)) == null ? "null" : title, 40, 13, 0);
        } else {
            drawPanel(5, 25);
            String title;
            drawTextBox((title = getString(stageType != 5 ? 0 + stageIndex : 528)) == null ? "null" : title,
                    stageType != 5 ? 40 : 64, 13, 124, 11, stageType != 5 ? 4097 : 4112);
        }
        paintFooter();
        if (stageType == 5) {
            return;
        }
    }

    private static void paintRouteMap() {
        int[] icons = routeIcons;
        int iconW = sprites[14].getFrameWidth(0);
        int iconH = sprites[14].getFrameHeight(0);
        int centerX = 64 - (iconW >> 1);
        // The first icon starts at 180°. The angle drops by 90° each step, giving the positions
        // 180, 90, 0, -90.
        int angle = 180;
        drawGauge(0xFF1358FF, 16777215, 88, 12, 40, 2, false);
        for (int i = 0; i < icons.length; i++) {
            int shade = i > routeStep ? 1 : 0;
            int iconFrame = i > routeStep ? 4 : i;
            int scaled = angle * fullAngle / 360;
            // icons sit on a circle: x from the cosine, y from the sine of the angle
            int x = centerX + ((int) ((long) 8192 * fixedSin(angle90 - scaled) + 128 >> 8) + 128 >> 8);
            // The two "+128 >> 8" steps together divide the product by 65536 with rounding. The
            // vertical centre is fixed at 62, and each icon is 90° further round than the one
            // before.
            int y = 62 + ((int) ((long) 8192 * fixedSin(angle * fullAngle / 360) + 128 >> 8) + 128 >> 8);
            int dx = iconW - sprites[21].getFrameWidth(i) >> 1;
            int dy = iconH - sprites[21].getFrameHeight(i) >> 1;
            if (routeStep > i) {
                // ROUTE_LINES holds four entries per segment (x1, y1, x2, y2). A segment is drawn
                // only once its step has been passed.
                int x1 = Layout.ROUTE_LINES[i << 2];
                int y1 = Layout.ROUTE_LINES[(i << 2) + 1];
                int x2 = Layout.ROUTE_LINES[(i << 2) + 2];
                int y2 = Layout.ROUTE_LINES[(i << 2) + 3];
                graphics.setColor(1350156);
                // The line is drawn three times, one pixel apart horizontally, to make it three
                // pixels thick.
                graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
                graphics.drawLine(x1, y1, x2, y2);
                graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
            }
            if (i == routeStep) {
                // blinkStartTick stays 0 until the slide-in has finished, so 0 is used to mean
                // "blink not started yet".
                long elapsed = currentTick - blinkStartTick;
                // The current icon shows for 5 ticks out of every 10. After three completed blinks
                // it stays shown all the time.
                if (blinkCount > 2 || elapsed % 10L < 5L) {
                    drawSprite(14, 0, x, y, iconFrame);
                    drawSprite(21, routeStep, x + dx, y + dy, shade);
                }
                // A blink is counted on the last visible tick of each 10-tick period, so each
                // blink is counted only once.
                if (blinkCount <= 2 && elapsed % 10L == 4L) {
                    blinkCount++;
                }
            } else {
                drawSprite(14, 0, x, y, iconFrame);
                drawSprite(21, i % icons.length, x + dx, y + dy, shade);
            }
            angle -= 90;
        }
        String label;
        GameCanvas.drawText((label = getString(42 + routeStep)) == null ? "null" : label, 125, 2, 4128);
        // The slide advances 25 per frame and stops at 97. The blink clock starts only on the
        // first frame that reaches the stop.
        if ((slideOffset += 25) > 97) {
            slideOffset = 97;
            if (blinkStartTick == 0L) {
                blinkStartTick = currentTick;
            }
        }
    }

    private static void prepareRound() {
        busyFlag = false;
        pickShown = false;
        needsRebuild = true;
        cellOffsetX = sprites[30].getFrameWidth(0);
        cellOffsetY = sprites[30].getFrameHeight(0);
        if (soundEnabled) {
            playTrack(0, 18);
        }
        setViewOffset(2, -1);
    }

    private static void updateGame2() {
        if (busyFlag) {
            prepareRound();
        }
        if (isLocked) {
            updatePosition();
            initRound2();
            isLocked = false;
        }
        switch (mode) {
        default:
            break;
        case 1:
            // Mode 1 shows the slots for rowTicks ticks, then mode 3 lasts 4 ticks, and then mode
            // 2 takes input.
            if (++channelIndex >= rowTicks) {
                mode = 3;
                channelIndex = 0;
                needsRebuild = true;
                activeRow = 0;
            }
            elapsedTime = 0L;
            break;
        case 2:
            if (isTimeUp()) {
                hideMessage(10);
            }
            if (bonus == 0) {
                accumulateTime();
            }
            if (isKeyPress(3)) {
                if (activeRow > 0) {
                    playEffect(14);
                    activeRow--;
                }
                needsRebuild = true;
            }
            if (isKeyPress(4)) {
                if (activeRow < rowCount - 1) {
                    playEffect(14);
                    activeRow++;
                }
                needsRebuild = true;
            }
            if (isKeyPress(5)) {
                // The guess is checked against the highlighted choice. A wrong guess also reveals
                // the picked slot.
                if (pickValue == heightTable[activeRow]) {
                    bonus = 1;
                } else {
                    bonus = -1;
                    pickShown = true;
                }
            }
            break;
        case 3:
            if (isTimeUp()) {
                hideMessage(10);
            }
            if (++channelIndex >= 4) {
                mode = 2;
                needsRebuild = true;
            }
            break;
        }
        // Once the round has a result, delayCounter is 2 for a right answer and 3 for a wrong one.
        if (bonus == 1 || bonus == -1) {
            hideMessage(9);
            delayCounter = (bonus == 1 ? 2 : 3);
            channelIndex = 0;
        }
    }

    private static void initRound2() {
        // Difficulty depends on level. Below 33 there are 3 slots spaced 30 apart; below 66 there
        // are 4 slots spaced 15 apart; otherwise 5 slots spaced 6 apart.
        if (level < 33) {
            rowTotal = 3;
            rowTicks = 30;
            rowGap = 30;
        } else if (level < 66) {
            rowTotal = 4;
            rowTicks = 30;
            rowGap = 15;
        } else {
            rowTotal = 5;
            rowTicks = 30;
            rowGap = 6;
        }
        // At most four answer choices are offered, even when five slots are shown.
        rowCount = (rowTotal > 4 ? 4 : rowTotal);
        slotValues = new int[rowTotal];
        heightTable = new int[rowTotal];
        // neighbouring slots never repeat a value
        for (int k = 0; k < rowTotal; k++) {
            // Slot values are taken modulo 4, so they always fall in 0 to 3.
            slotValues[k] = randomRange(0, rowTotal) % 4;
            if (k - 1 >= 0) {
                while (slotValues[k] == slotValues[k - 1]) {
                    slotValues[k] = randomRange(0, rowTotal) % 4;
                }
            }
        }
        pickSlot = randomRange(0, rowTotal);
        pickValue = slotValues[pickSlot];
        // The answer choices start as 0 to rowCount-1. With three choices, a pick value of 3 would
        // be missing, which the check below handles.
        for (int k = 0; k < rowCount; k++) {
            heightTable[k] = k;
        }
        // make sure the right answer is among the choices
        boolean ans = false;
        for (int item : heightTable) {
            if (item == pickValue) {
                ans = true;
                break;
            }
        }
        if (!ans) {
            // A random choice is overwritten with the pick value so that at least one choice is
            // correct.
            int swapIndex = randomRange(0, rowCount);
            heightTable[swapIndex] = pickValue;
        }
        // Each choice is swapped with a random position to mix up the order.
        for (int k = 0; k < rowCount; k++) {
            int swapIndex = randomRange(0, rowCount);
            int tmp = heightTable[k];
            heightTable[k] = heightTable[swapIndex];
            heightTable[swapIndex] = tmp;
        }
        // This centres the row in a 128-pixel width. For example, with 3 slots, a cell width of 16
        // and a gap of 30, the result is (128 - 48 - 60) / 2 = 10.
        rowStartX = (128 - cellOffsetX * rowTotal - rowGap * (rowTotal - 1) >> 1);
        // At level 66 and above, the choices get 9 extra pixels of spacing.
        rowOriginX = 128 - cellOffsetX * rowCount - (rowGap + (level >= 66 ? 9 : 0)) * (rowCount - 1) >> 1;
        mode = 1;
        // -1 means no choice is selected while the slots are being shown.
        activeRow = -1;
        random.nextInt();
        elapsedTime = 0L;
        channelIndex = 0;
    }

    private static void drawChoices(boolean showAnswer, int targetY) {
        for (int i = 0; i < rowTotal; i++) {
            int x = rowStartX + (cellOffsetX + rowGap) * i;
            int y = targetY + 40;
            // While the answer is hidden, every slot shows the cover frame 8. The exception is the
            // picked slot once a wrong guess has revealed it.
            if (showAnswer && (!pickShown || i != pickSlot)) {
                sprites[30].drawFrame(graphics, 8, x, y, 0, 0, 0);
            } else {
                drawSymbol(slotValues[i], x, y, false);
            }
        }
    }

    private static void paintChoiceIcons() {
        for (int i = 0; i < rowTotal; i++) {
            int frameW = cellOffsetX;
            int x = rowStartX + (frameW + rowGap) * i;
            int y = cellOffsetY + 2;
            // Each icon is centred horizontally within the cell width.
            int xShift = (frameW - sprites[28].getFrameWidth(i + 1)) >> 1;
            sprites[28].drawFrame(graphics, i + 1, x + xShift, y
                    + 40,
                    0, 0,
                    0);
        }
    }
}
