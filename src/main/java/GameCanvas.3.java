import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {
    private static int idleTicks;
    private static String currentText;
    private static boolean needsRedraw;
    private static int playPhase;
    private static short[] glyphWidths;
    private static boolean inputLocked;
    private static int textScroll;
    private static int textLine;
    private static int menuTop;
    private static int progress;
    private static int blinkTimer;
    private static int rawScore;
    private static int runMode;
    private static int hitResult;
    private static int lastHitResult;
    private static long elapsedTime;
    private static int popupId;
    private static int noteIndex;
    private static int noteTimer;
    private static int beatTime;
    private static int beatCount;
    private static int reserveCount;
    private static int hoverIndex;
    private static int[] bestTimes;
    private static int markerX;
    private static int markerY;
    private static int[] noteTimes;
    private static int cursor;
    private static int[] noteTypes;
    private static int focusIndex;
    private static int fadeLevel;
    private static boolean screenReady;
    private static int menuScroll;
    private static boolean soundReady;
    private static boolean musicPlaying;
    private static long gateDelayMillis;
    private static int stageIndex;
    private static int stageCount;
    private static int[][] levelData;
    private static int pageIndex;
    private static int[] helpItems;
    private static int pickTimer;
    private static int currentPick;
    private static int pickIndex;
    private static boolean mirrored;
    private static boolean dirtyFlagN;
    private static int[] shuffledOrder;
    private static int meterX;
    private static int meterY;
    private static int meterWidth;
    private static int meterHeight;
    private static int needleX;
    private static int needleY;
    private static boolean bonusShown;
    private static boolean hurried;
    private static boolean advanceNext;
    private static int direction;
    private static int displayScore;
    private static int earlyCount;
    private static int onTimeCount;
    private static int lateCount;
    private static int bestCombo;
    private static int timing;
    private static boolean blinkOn;
    private static int combo;
    private static byte[] rankHistory;
    private static int meterValue;
    private static int titleStep;
    private static int titleTimer;
    private static int resultTimer;
    private static int rankX;
    private static int rankY;
    private static int popupTimer;
    private static int resultStep;
    private static int gaugeValue;
    private static DataStore dataStore;
    private static int iconWidth;
    private static int cursorX;
    private static int animPhase;
    private static int flashPhase;
    private static int hitCount;
    private static int missCount;
    private static int accuracy;
    private static int gradeLevel;
    private static int loadIndex;
    private static int performancePoints;
    private static boolean effectActive;
    private static boolean overlayActive;
    private static int commandId;
    private static int[] keyMap;
    private static int defaultChoice;
    private static boolean exitFlag;
    private static int messageId;
    private static int scrollX;
    private static boolean finishFlag;
    private static boolean replayFlag;
    private static int baseSpeed;
    private static int speedTenths;
    private static int menuTimer;
    private static int menuFrame;
    private static int[] skillRatings;
    private static int tickCount;
    private static long phaseTimer;
    private static int[] iconIds;
    private static String statusText;
    private static String nextMessage;
    private static int statusTimer;
    private static int statusLine;
    private static int pendingCommand;
    private static String nameText;
    private static int entryRow;
    private static int entryCol;
    private static int keyboardLeft;
    private static int keyWidth;
    private static int keyHeight;
    private static int keyRows;
    private static int keyCols;
    private static int wideKeyLeft;
    private static int wideKeyWidth;
    private static int iconOffsetX;
    private static int iconOffsetY;
    private static char[][] charTable;
    private static boolean debugFlag;
    private static int optionIndex;
    private static int[] digits;
    private static int editPosition;
    private static int[] cursorPath;
    private static int previousTipId;
    private static int tipScroll;
    private static int pageNumber;
    private static int pageTotal;
    private static int tipTimer;
    private static int tipTextId;
    private static int loadStep;
    private static int cameraY;
    private static int cameraOffset;
    private static long cameraTick;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridLeft;
    private static int gridWidth;
    private static int gridHeight;
    private static boolean endingFlag;
    private static int dataStep;
    private static int pageCount;
    private static boolean confirmFlag2;
    private static int screenTicks;
    private static int actionDelay;
    private static int[][] pointTable;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;
    private static boolean needsRebuild;
    public static Sprite[] sprites;
    private static int[][] timingWindows;
    private static int[][] layoutB;
    private static int[][] layoutC;
    private static int[][] layoutD;
    private static int[][] gridTiles;
    private static int[][] layoutF;
    private static int[][] layoutG;
    private static int[][] layoutH;
    private static int[][] layoutI;
    private static int[][] layoutJ;
    private static int[][][] itemLayouts;
    private static int[][] helpLayouts;
    private static int menuSelection;
    private static int menuItemCount;
    private static int gameMode;
    private static int activeTab;
    private static int baseY;
    private static int extraIndex;
    private static boolean hasBonus2;
    private static boolean autoplay;
    private static boolean menuLocked;
    private static int dailyFlag;
    private static boolean roundActive;
    private static long stageStartTime;
    private static int stageSlot;
    private static int[][] choiceRows;
    private static int worstTab;
    private static int worstPoints;
    private static int bestPoints;
    private static int bestTab;
    private static int[] slotRanks;
    private static int flashCount;
    private static int activeSlot;
    private static boolean active;
    private static int screenId;
    private static int returnScreenId;
    private static int[] itemTypes;
    private static int scoreIndex;
    private static int dayBucket;
    private static byte[] saveData;
    private static boolean allUnlocked;
    private static int shakeOffset;
    private static boolean busyFlag;
    private static int fadeStep;
    private static int returnTab;
    private static int returnStage;
    private static int returnEntry;
    private static int returnValid;
    private static int returnActiveTab;
    private static int returnScroll;
    private static int[] returnMenuItems;
    private static int[] altLayout;
    private static int[] alertIds;
    public static Graphics currentGraphics = null;
    private static MIDlet midlet;

    // Sets up the state of the screen given by screenId when it is entered.
    private static void updateState2() {
        needsRebuild = true;
        screenTicks = 0;
        // statusText and nextMessage survive only when re-entering screen 11 right after an item
        // of type 69; every other entry, including other screen-11 entries, clears both. The left
        // operand reads itemTypes[scoreIndex - 1], so entering screen 11 with scoreIndex at 0
        // throws before the clear.
        if ((screenId == 11 && itemTypes[scoreIndex - 1] != 69) || screenId != 11) {
            statusText = null;
            nextMessage = null;
        }
        switch (screenId) {
            // Screens without a case (7, 14 to 22, 24 to 29 and others) only get the rebuild flag,
            // the tick reset and the text clearing done above.
            default -> {
            }
            case 0 -> {
                menuScroll = 0;
                stopMusic();
                active = false;
                setViewOffset(-1, -1);
                shakeOffset = 0;
                // The cursor value picks which layout tables the menu shows; layoutC is non-null
                // only in the cursor 3 branch, which is the only case where the item count below
                // combines two tables.
                if (cursor == 1) {
                    layoutB = layoutF;
                    layoutC = null;
                } else if (cursor == 6) {
                    stopMusic();
                    layoutB = layoutG;
                    layoutC = null;
                } else if (cursor == 3) {
                    computeDifficulty();
                    if (gameMode == 1) {
                        unloadResource(0, 15);
                        unloadResource(0, 16);
                    } else {
                        try {
                            // sprites[14] is loaded only when absent, so re-entering this menu
                            // does not reload it; a failed load is swallowed and the menu still
                            // opens.
                            if (sprites[14] == null) {
                                loadResource(0, 14);
                            }
                        } catch (Exception exception) {
                        }
                    }
                    layoutD = layoutI;
                    layoutB = itemLayouts[stageIndex];
                    layoutC = layoutJ;
                    bonusShown = false;
                    actionDelay = 0;
                    stopMusicFrom(getAnimIndex());
                } else if (cursor == 2) {
                    if (gameMode == 3) {
                        releaseSlot(1);
                        if (hasBonus2) {
                            dayBucket = 27;
                        }
                        layoutD = helpLayouts;
                    } else {
                        // This condition reduces to gameMode == 0 && autoplay, because gameMode 0
                        // is never 1. It records the current tab in baseY, which screen 87 later
                        // compares against activeTab to grow dailyFlag.
                        if (gameMode != 1 && gameMode == 0 && autoplay) {
                            baseY = activeTab;
                        }
                        unloadResource(0, 16);
                        unloadResource(0, 15);
                        unloadResource(0, 7);
                        layoutD = layoutJ;
                        // With exitFlag set the grid shows the current stage's item layout;
                        // otherwise no grid tiles are drawn.
                        if (exitFlag) {
                            gridTiles = itemLayouts[stageIndex];
                        } else {
                            gridTiles = null;
                        }
                    }
                    layoutB = layoutH;
                    layoutC = null;
                    extraIndex = -1;
                    menuLocked = false;
                } else if (cursor == 5) {
                    layoutD = layoutI;
                    layoutB = helpLayouts;
                    layoutC = null;
                    actionDelay = 0;
                }
                // The count must be recomputed after layoutB and layoutC are chosen above. When
                // cursor matched none of the branches, the tables from the previous visit are
                // reused.
                menuItemCount = 0;
                if (layoutB != null && layoutC == null) {
                    menuItemCount = layoutB.length;
                } else if (layoutB != null && layoutC != null) {
                    menuItemCount = layoutB.length + layoutC.length;
                }
                // A selection of -2 means no item is selected yet on entry.
                menuSelection = -2;
                computeDifficulty();
            }
            case 1 -> {
            }
            case 2 -> updateGameplay();
            case 3 -> {
                gateDelayMillis = System.currentTimeMillis();
                stopMusic();
                playTrackOnce(9);
            }
            case 4 -> {
                resetLevel();
                stageIndex = 0;
                // levelData rows can differ in length per tab, so the stage count is read again
                // every time this screen opens.
                stageCount = levelData[activeTab].length;
                // choiceRows[activeTab][1] is added to 277, so each tab shows its own text entry.
                drawStringById(277 + choiceRows[activeTab][1], 35, 37, 77, 75, 40, 0, 3);
                focusIndex = 0;
                refreshSelection();
            }
            case 5 -> {
                unloadResource(0, 16);
                unloadResource(0, 15);
                gameMode = 0;
                focusIndex = 0;
                resetRound();
                hoverIndex = -1;
                fadeStep = 0;
            }
            case 6 -> {
                applyPalette(10, helpItems, 7);
                pageIndex = 0;
                clearInput();
                drawStringById(124, 0, 37, 77, 75, 40, 0, 3);
                setViewOffset(4, 0);
                busyFlag = false;
                needsRebuild = true;
                focusIndex = 0;
            }
            case 8 -> {
                unloadResource(0, 14);
                computeDifficulty();
                // direction is set to -1 and then overwritten with 1, so it always leaves this
                // case as 1.
                direction = -1;
                hurried = true;
                direction = 1;
                resetCurrentCounter();
                advanceNext = false;
            }
            case 9 -> {
                blinkOn = false;
                lastHitResult = hitResult;
                // Both bounds are interpolated by progress as a percentage. Example: with columns
                // 0 and 2 at 300 and 500 and progress 50, targetX is 300 + 200 * 50 / 100 = 400.
                // Columns 1 and 3 give targetY the same way.
                int targetX = timingWindows[stageIndex][0] + (timingWindows[stageIndex][2] - timingWindows[stageIndex][0]) * progress / 100;
                int targetY = timingWindows[stageIndex][1] + (timingWindows[stageIndex][3] - timingWindows[stageIndex][1]) * progress / 100;
                needsRebuild = true;
                switch (gameMode) {
                    // Mode 2 uses columns 4 to 7 instead. The case ends in the default's break, so
                    // it never falls through to change the result.
                    case 2: {
                        targetX = timingWindows[stageIndex][4] + (timingWindows[stageIndex][6] - timingWindows[stageIndex][4]) * progress / 100;
                        targetY = timingWindows[stageIndex][5] + (timingWindows[stageIndex][7] - timingWindows[stageIndex][5]) * progress / 100;
                    }
                    default: {
                        break;
                    }
                }
                // The save counters sit at offsets 442 (attempts), 446 (hits) and 438 (total
                // elapsed time), each read by readInt before writing. Attempts always grow by one,
                // hits only on a hit, and the time is cast to int after adding.
                int prevA = readInt(saveData, 442);
                int prevB = readInt(saveData, 446);
                int prevC = readInt(saveData, 438);
                writeInt(saveData, 438, (int) (prevC + elapsedTime));
                if (hitResult == 1) {
                    writeInt(saveData, 446, prevB + 1);
                }
                writeInt(saveData, 442, prevA + 1);
                timing = 0;
                // Finishing under targetX counts as early (1) and over targetY as late (-1); in
                // between is 0. If targetX is greater than targetY, the late test runs last and
                // wins.
                if (elapsedTime < targetX) {
                    timing = 1;
                }
                if (elapsedTime > targetY) {
                    timing = -1;
                }
                // Stages 0 and 1 ignore the time window and judge by meterValue and gaugeValue
                // instead. On stage 0, values outside both ranges (0 or below, 401 to 700, or
                // above 1000) keep the time-based result.
                if (stageIndex == 0) {
                    if (meterValue <= 1000 && meterValue > 700) {
                        timing = -1;
                    } else if (meterValue <= 400 && meterValue > 0) {
                        timing = 1;
                    }
                } else if (stageIndex == 1) {
                    if (gaugeValue >= 45 && gaugeValue <= 55) {
                        timing = 1;
                    } else if (gaugeValue < 30 || gaugeValue > 70) {
                        timing = -1;
                    } else {
                        timing = 0;
                    }
                }
                if (hitResult == 1) {
                    // A negative score is reset to zero only when progress is 0. At higher
                    // progress, misses can leave the score below zero.
                    if (rawScore < 0 && progress == 0) {
                        rawScore = 0;
                    }
                    ++combo;
                    int step = 0;
                    if (timing == 1) {
                        ++earlyCount;
                        step = 120;
                    } else if (timing == -1) {
                        ++lateCount;
                        step = 80;
                    } else {
                        ++onTimeCount;
                        step = 100;
                    }
                    int bonusPct = 100;
                    // The combo multiplier steps at 5, 10 and 15 consecutive hits, to 105, 115 and
                    // 130 percent.
                    bonusPct = combo >= 15 ? 130 : (combo >= 10 ? 115 : (combo >= 5 ? 105 : 100));
                    // Example: tile index 50, early step 120 and a combo of 10 give 50 * 120 * 115
                    // / 100 / 100 = 69 added to rawScore. displayScore is rawScore / 10, and the
                    // integer divisions truncate at each step.
                    displayScore = (rawScore += getTileIndex() * step * bonusPct / 100 / 100) / 10;
                    if (stageIndex == 15 && displayScore > 1) {
                        // On stage 15 only the shown score gets a random offset; rawScore is left
                        // as it is.
                        displayScore += randomRange(-1, 3);
                    }
                    ++hitCount;
                    int delta = 0;
                    switch (gameMode) {
                        case 2: {
                            // Performance points use the same progress interpolation as the timing
                            // window, from pointTable columns 2 and 3 in mode 2 and columns 0 and
                            // 1 otherwise.
                            delta = pointTable[stageIndex][2] + (pointTable[stageIndex][3] - pointTable[stageIndex][2]) * progress / 100;
                            break;
                        }
                        default: {
                            delta = pointTable[stageIndex][0] + (pointTable[stageIndex][1] - pointTable[stageIndex][0]) * progress / 100;
                        }
                    }
                    // An early result earns 15% more points and a late result 15% fewer; on-time
                    // keeps the base amount.
                    if (timing == 1) {
                        delta = delta * 115 / 100;
                    }
                    if (timing == -1) {
                        delta = delta * 85 / 100;
                    }
                    performancePoints += delta;
                } else if (hitResult == -1) {
                    // bestCombo is updated before the combo is cleared so the streak just broken
                    // still counts. Screen 10 does the same for a streak still running at the end.
                    if (combo > bestCombo) {
                        bestCombo = combo;
                    }
                    combo = 0;
                    // A miss takes the raw tile value off with no multiplier, and the shown score
                    // follows rawScore / 10.
                    displayScore = (rawScore -= getTileIndex()) / 10;
                    ++missCount;
                    timing = 0;
                }
                setViewOffset(2, -1);
            }
            case 10 -> {
                setViewOffset(-1, -1);
                effectActive = false;
                overlayActive = false;
                try {
                    unloadResource(0, 18);
                    loadResource(0, 12);
                    loadResource(0, 10);
                    if (gameMode == 1 && !isFirstLaunch()) {
                        loadResource(0, 15);
                        loadResource(0, 16);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Accuracy is a whole percentage, guarded against having no hits. For example, 7
                // hits and 3 misses give 70.
                accuracy = hitCount == 0 ? 0 : hitCount * 100 / (hitCount + missCount);
                if (combo > bestCombo) {
                    bestCombo = combo;
                }
                computeTrend();
                computeRatings();
                if (gameMode == 1) {
                    updateTileState();
                }
                if (rankHistory == null) {
                    rankHistory = new byte[6];
                }
                // rankHistory is created lazily with six entries, so stageSlot must be in the
                // range 0 to 5.
                rankHistory[stageSlot] = (byte) gradeLevel;
                int actionCount = performancePoints;
                if (gameMode == 1) {
                    if (isFirstLaunch()) {
                        // On first launch the rating grows directly with progress: progress 30
                        // adds 100.
                        skillRatings[activeTab] += progress * 10 / 3;
                    } else {
                        if (actionCount > 1000) {
                            skillRatings[activeTab] += 60;
                        } else {
                            // The expected points rise from 200 at rating 0 to 500 at rating 1000.
                            // For example, with a rating of 500 the expected value is 350, so 200
                            // points give (200 - 350) * 30 / 350 = -12, and 600 points give 250 *
                            // 60 / 650 = 23. More than 1000 points adds a flat 60.
                            int expected = 200 + skillRatings[activeTab] * 300 / 1000;
                            if (actionCount != expected) {
                                int change = 0;
                                if (actionCount < expected) {
                                    change = (actionCount - expected) * 30 / expected;
                                }
                                if (actionCount > expected) {
                                    // This divisor stays positive only while expected is below
                                    // 1000, which holds for ratings up to 1000 because of the
                                    // clamp below.
                                    change = (actionCount - expected) * 60 / (1000 - expected);
                                }
                                skillRatings[activeTab] += change;
                            }
                        }
                        // Ratings are kept within 0 to 1000 after every update so the
                        // expected-points formula stays in range.
                        if (skillRatings[activeTab] > 1000) {
                            skillRatings[activeTab] = 1000;
                        }
                        if (skillRatings[activeTab] < 0) {
                            skillRatings[activeTab] = 0;
                        }
                    }
                }
                stopMusicFrom(getAnimIndex());
                playEffect(15);
                if (gameMode == 1) {
                    slotRanks[stageSlot] = gradeLevel;
                    // worstPoints and bestPoints track the extremes across rounds; worstTab is
                    // saved to offset 398 on screen 70.
                    if (performancePoints < worstPoints) {
                        worstPoints = performancePoints;
                        worstTab = activeTab;
                    }
                    if (performancePoints > bestPoints) {
                        bestPoints = performancePoints;
                        bestTab = activeTab;
                    }
                }
                phaseTimer = 0L;
            }
            case 11 -> {
                if (returnScreenId != 85) {
                    stopMusic();
                }
                initMenu();
            }
            case 12 -> {
                screenReady = false;
                resultStep = 0;
                setupSlots();
                resetTitleScreen();
            }
            case 13 -> {
                // Example: with iconWidth 20, cursorX is 10 - 31 = -21, which centres a row of 3
                // icons with 2 pixels between them. animPhase does the same for 5 icons with 4
                // pixels between.
                cursorX = ((iconWidth = sprites[25].frameWidth(0)) >> 1) - (3 * iconWidth + 2 >> 1);
                animPhase = (iconWidth >> 1) - (5 * iconWidth + 4 >> 1);
                screenReady = false;
                generatePattern();
                elapsedTime = 0L;
                resetResultScreen();
            }
            case 23 -> {
                screenReady = false;
                startLevel(progress);
            }
            case 30 -> {
                screenReady = false;
                setupGrid(progress);
            }
            case 31 -> {
                screenReady = false;
                loadLevel(progress);
            }
            case 39 -> {
                screenReady = false;
                setupCodes(progress);
            }
            case 47 -> {
                screenReady = false;
                initRound();
                resetMenuScreen();
            }
            case 48 -> {
                screenReady = false;
                resetSelection();
                initRound2();
            }
            case 51 -> {
                screenReady = false;
                // Each board is 3 cells plus 4 pixels of spacing, and gridLeft centres it within
                // the width of frame 29.
                gridWidth = (cellWidth = sprites[27].frameWidth(28)) * 3 + 4;
                gridLeft = sprites[27].frameWidth(29) - gridWidth >> 1;
                gridHeight = (cellHeight = sprites[27].frameWidth(26)) * 3 + 4;
                layoutBoard();
                prepareBoard();
            }
            case 58 -> {
                // Type 92 entries return to the start; all others remember the current stage and
                // find its entry in choiceRows, whose rows hold pairs with the stage in the odd
                // slot.
                if (itemTypes[scoreIndex - 1] != 92) {
                    returnStage = stageIndex;
                    returnActiveTab = activeTab;
                    returnTab = -1;
                    for (int i2 = 0; i2 < choiceRows[activeTab].length; i2 += 2) {
                        if (choiceRows[activeTab][i2 + 1] != stageIndex) continue;
                        returnTab = activeTab;
                        returnEntry = i2 >> 1;
                        break;
                    }
                    if (returnTab == -1) {
                        returnTab = 0;
                    }
                    returnValid = 1;
                    if (gameMode == 3) {
                        // In mode 3 the return tab is placed past the last real tab.
                        returnTab = choiceRows.length + 1;
                    }
                } else {
                    returnTab = 0;
                    returnEntry = 0;
                    returnValid = 0;
                    returnActiveTab = 0;
                }
                returnScroll = 0;
                applyPalette(8, returnMenuItems, 5);
                setViewOffset(-1, 0);
            }
            case 59 -> {
                gateDelayMillis = System.currentTimeMillis();
                if (pendingCommand == 663) {
                    stampClock(0);
                }
                setViewOffset(-1, -1);
            }
            case 60 -> {
                nameText = "";
                entryRow = -1;
                entryCol = -1;
                initPlayers();
                drawStatusBox(83, 0, 15);
                try {
                    loadResource(0, 13);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                keyRows = charTable.length;
                keyCols = charTable[0].length;
                keyWidth = sprites[13].frameWidth(4);
                keyHeight = sprites[13].frameHeight(4);
                // The keyboard is centred on a 128-pixel width with 3-pixel gaps. For example, 10
                // columns of 10 pixels give (128 - 127) >> 1 = 0.
                keyboardLeft = 128 - (keyCols * keyWidth + (keyCols - 1) * 3) >> 1;
                wideKeyWidth = sprites[13].frameWidth(6);
                // The wide key sits to the right of the last row, whose length may be shorter than
                // keyCols.
                wideKeyLeft = keyboardLeft + charTable[keyRows - 1].length * (keyWidth + 3) + 3;
                int boxW = sprites[13].frameWidth(8);
                int boxH = sprites[13].frameHeight(8);
                iconOffsetX = wideKeyWidth - boxW >> 1;
                iconOffsetY = keyHeight - boxH >> 1;
                if (saveData[547] == 1) {
                    setViewOffset(4, 0);
                } else {
                    setViewOffset(4, -1);
                }
                entryRow = 0;
                entryCol = 0;
                debugFlag = false;
                needsRebuild = true;
            }
            case 61 -> {
                unloadResource(0, 13);
                optionIndex = -1;
                // The optionIndex computed from the save data is overwritten with 0 a few lines
                // below.
                if ((saveData[392] & 2) == 2) {
                    optionIndex = saveData[380] != 0 ? 1 : 0;
                }
                drawStatusBox(88, 0, 15);
                setViewOffset(4, 0);
                optionIndex = 0;
                needsRebuild = true;
            }
            case 62 -> {
                setViewOffset(4, 0);
                drawStatusBox(89, 0, 15);
                // When byte 547 is 0, the digits are reset to the built-in default every time this
                // screen opens.
                if (saveData[547] == 0) {
                    digits = null;
                }
                if (digits == null) {
                    digits = new int[]{
                            0, 1, 46, 0, 1, 46, 1, 9, 8, 0
                    };
                }
                // Bit 4 of byte 392 marks saved digits at offsets 381 to 390; they are copied as
                // raw byte values.
                if ((saveData[392] & 4) == 4) {
                    for (int i2 = 0; i2 < 10; ++i2) {
                        digits[i2] = (char) saveData[i2 + 381];
                    }
                }
                // Pairs of digits become two-digit numbers, and digits 6 to 9 a four-digit number;
                // slots 2 and 5 are not read.
                cursorPath[0] = digits[3] * 10 + digits[4];
                cursorPath[1] = digits[0] * 10 + digits[1];
                cursorPath[2] = digits[6] * 1000 + digits[7] * 100 + digits[8] * 10 + digits[9];
                editPosition = 0;
                needsRebuild = true;
            }
            case 63 -> {
                tipScroll = 0;
                pageNumber = 0;
                tipTimer = 0;
                // Tip ids are 93 plus an even offset, taken from randomRange(0, 10) and doubled.
                // The loop rerolls until the id differs from the last tip shown, so it only ends
                // when randomRange can return more than one value.
                tipTextId = 93 + (randomRange(0, 10) << 1);
                while (previousTipId == tipTextId) {
                    tipTextId = 93 + (randomRange(0, 10) << 1);
                }
                previousTipId = tipTextId;
                defaultChoice = 0;
                drawStringById(90, 0, 42, 26, 77, 60, 0, 7);
                setViewOffset(-1, -1);
            }
            case 64 -> {
                pageNumber = 0;
                drawStringById(92, 0, 42, 26, 77, 60, 0, 5);
                setViewOffset(-1, -1);
            }
            case 65 -> {
                phaseTimer = 0L;
                drawStringById(79, 0, 37, 72, 75, 62, 0, 7);
                loadStep = 1;
                setViewOffset(-1, -1);
            }
            case 66 -> {
                computeDifficulty();
                stageStartTime = System.currentTimeMillis();
                clearInput();
                setViewOffset(-1, -1);
                int textId = 409;
                if (cursor != 5) {
                    textId = 192 + stageIndex;
                }
                drawStringById(textId, 0, 42, 40, 75, 62, 1, 5);
                playTrackOnce(getAnimIndex());
            }
            case 67 -> {
                try {
                    unloadResource(0, 15);
                    unloadResource(0, 18);
                    unloadResource(0, 16);
                    unloadResource(0, 10);
                    if (sprites[14] == null) {
                        loadResource(0, 14);
                    }
                    cameraY = -60;
                    if (activeTab != 0) {
                        cameraY = 0;
                    }
                    cameraOffset = 0;
                    cameraTick = 0L;
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                resetBoardScreen();
                setViewOffset(-1, -1);
            }
            case 68 -> {
                defaultChoice = commandId == 34 ? 0 : 1;
                computeDifficulty();
                applyPalette(4, keyMap, 2);
                int viewX = 4;
                if (commandId == 664 || commandId == 666 || pageNumber == pageTotal) {
                    viewX = -1;
                }
                setViewOffset(viewX, -1);
                focusIndex = defaultChoice;
                needsRedraw = true;
            }
            case 69 -> {
                playPhase = 2;
                roundActive = true;
                screenReady = false;
                hasBonus2 = false;
                tickCount = 0;
                phaseTimer = 0L;
                runMode = 10;
                prepareScreen();
                reserveCount = 5;
                // speedTenths keeps the speed in tenths, so the average score is multiplied by 10.
                speedTenths = getAverageScore() * 10;
                bestTimes = new int[9];
                // This replaces the array allocated on the line above. The nine unique picks drive
                // currentPick unless everything is unlocked.
                bestTimes = pickUniqueIndices(0, 30, 9);
                pickTimer = 0;
                pickIndex = 0;
                mirrored = true;
                if (allUnlocked) {
                    currentPick = 0;
                } else {
                    currentPick = bestTimes[pickIndex];
                }
                dirtyFlagN = true;
                shuffledOrder = pickUniqueIndices(0, 5, 5);
            }
            case 70 -> {
                try {
                    // Dropping the image and both Graphics references lets the back buffer be
                    // reclaimed before the stage resources are swapped.
                    if (backgroundImage != null) {
                        bufferGraphics = null;
                        backBuffer = null;
                        backgroundImage = null;
                    }
                    for (int i2 = 0; i2 < itemLayouts[stageIndex].length; ++i2) {
                        unloadResource(itemLayouts[stageIndex][i2][0], itemLayouts[stageIndex][i2][1]);
                    }
                    unloadResource(14, 2);
                    unloadResource(14, 0);
                    unloadResource(0, 15);
                    unloadResource(0, 16);
                    unloadResource(0, 17);
                    loadResource(0, 9);
                    loadResource(0, 12);
                    loadResource(0, 7);
                } catch (Exception e5) {
                }
                scrollX = -240;
                tickCount = 0;
                phaseTimer = 0L;
                runMode = 1;
                speedTenths = baseSpeed * 10;
                stageStartTime = System.currentTimeMillis();
                activeTab = 0;
                finishFlag = false;
                replayFlag = false;
                drawStatusBox(161 + getAverageScore() / 20, 0, 78);
                stopMusic();
                saveData[398] = (byte) worstTab;
                updateRank();
                // Byte 401 holds the best value of the average score divided by 6 and is only
                // raised. It is stored as a byte, so values above 127 wrap.
                if (saveData[401] < getAverageScore() / 6) {
                    saveData[401] = (byte) (getAverageScore() / 6);
                }
                saveData[393] = (byte) flashCount;
                // Progress is written only after the first launch.
                if (!isFirstLaunch()) {
                    saveGame(true);
                }
            }
            case 73 -> {
                drawStringById(672, 0, 37, 77, 75, 40, 0, 3);
                activeSlot = 0;
                onEnterMenu();
                setViewOffset(4, -1);
                endingFlag = false;
            }
            case 74 -> {
                runMode = 0;
                updateRank();
                drawStringById(messageId, 0, 42, 26, 77, 60, 0, 5);
                resetBoardScreen();
                setViewOffset(-1, -1);
            }
            case 75 -> {
                statusText = null;
                String text = readString(570);
                String template = text == null ? "null" : text;
                String version = midlet.getAppProperty("MIDlet-Version");
                String[] args = {version};
                String result = "";
                String formatted;
                // replaces each "%s<digit>" with the argument of that index
                if (template.indexOf('%') < 0) {
                    formatted = template;
                } else {
                    int start = 0;
                    int pos = 0;
                    do {
                        // The loop stops once no '%' remains or the '%' is the last character; the
                        // tail after the last replacement is then appended.
                        if ((pos = template.indexOf('%', pos)) >= 0 && pos != template.length() - 1) {
                            if (template.charAt(pos + 1) == 's') {
                                int argIndex = -1;
                                if (pos + 2 < template.length()) {
                                    // Only one digit after "%s" is read, and a non-digit is copied
                                    // through unchanged. args has a single element, so any digit
                                    // other than 0 throws an index error.
                                    argIndex = template.charAt(pos + 2) - '0';
                                }
                                if (argIndex >= 0 && argIndex <= 9) {
                                    String head = new StringBuffer().append(result).append(template.substring(start, pos))
                                            .toString();
                                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                                    // Scanning continues after the three-character placeholder so
                                    // the inserted text is never scanned again.
                                    pos = start = pos + 3;
                                } else {
                                    pos++;
                                }
                            } else {
                                pos++;
                            }
                        } else {
                            result = new StringBuffer().append(result).append(template.substring(start)).toString();
                            pos = -1;
                        }
                    } while (pos >= 0);
                    formatted = result;
                }
                currentText = formatted;
                glyphWidths = sprites[0].load(currentText, 120, false);
                dataStep = 0;
                // The first entry of the returned widths array is divided by 7 to give the page
                // count.
                pageCount = glyphWidths[0] / 7;
                if (confirmFlag2) {
                    setViewOffset(-1, -1);
                } else {
                    setViewOffset(-1, 0);
                }
                playTrackOnce(9);
            }
            case 76 -> {
                releaseImages();
                String text = readString(342);
                Progress.setText(text == null ? "null" : text);
                // When no save exists yet, byte 1 is set and saved at once so that later launches
                // find a save.
                if (!hasSaveData()) {
                    saveData[1] = 1;
                    saveGame(true);
                }
                int width = sprites[20].frameWidth(0);
                int height = sprites[20].frameHeight(0);
                int offsetX = sprites[20].originX();
                int offsetY = sprites[20].originY();
                // The image is drawn with the sprite origin subtracted so frame 0 fills it from
                // the corner. It is never stored after this case.
                Image image = Image.createImage(width, height);
                Graphics graphics = image.getGraphics();
                sprites[20].drawPart(graphics, 0, -offsetX, -offsetY, 0, 0, 0);
                setViewOffset(-1, -1);
            }
            case 78 -> {
                releaseImages();
                Progress.reset();
                clearInput();
            }
            case 84 -> initMenuScreen();
            case 85 -> {
                applyPalette(3, iconIds, 7);
                removeMenuItem(632, true);
                setViewOffset(4, 0);
                needsRedraw = true;
            }
            case 86 -> buildMenu();
            case 87 -> {
                effectActive = false;
                overlayActive = false;
                try {
                    unloadResource(0, 18);
                    unloadResource(0, 17);
                    unloadResource(14, 0);
                    loadResource(0, 12);
                    loadResource(0, 10);
                    loadResource(0, 11);
                    loadResource(0, 16);
                    loadResource(0, 15);
                } catch (Exception e6) {
                    e6.printStackTrace();
                }
                computeTrend();
                computeRatings();
                updateTileState();
                if (gradeLevel == 0) {
                    drawStringById(167, 0, 37, 77, 75, 62, 0, 5);
                } else {
                    // Each grade above 0 has three message variants chosen at random, starting
                    // from 168.
                    drawStringById(168 + (gradeLevel - 1) * 3 + randomRange(0, 3), 0, 37, 77, 75, 62, 0, 5);
                }
                if (gameMode == 0) {
                    autoplay = true;
                    // dailyFlag counts consecutive rounds on the same tab and restarts at 1 when
                    // the tab changes.
                    if (baseY == activeTab) {
                        dailyFlag++;
                    } else {
                        dailyFlag = 1;
                    }
                }
                computeDifficulty();
                phaseTimer = 0L;
                if (backgroundImage == null) {
                    loadImages();
                }
                needsRebuild = true;
            }
            case 88 -> initStats();
            case 89 -> {
                applyPalette(9, altLayout, 7);
                removeMenuItem(632, true);
                setViewOffset(4, 0);
            }
            case 90 -> resetMenuState();
            case 91 -> resetMenuState();
            case 92 -> closeMenu();
            case 93 -> {
                applyPalette(1, alertIds, 5);
                busyFlag = false;
                setViewOffset(4, 0);
            }
        }
    }
}
