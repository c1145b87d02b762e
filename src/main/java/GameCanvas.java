import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Layout, Runnable {
    private static String currentText;
    private static boolean needsRedraw;
    private static int flashTimer;
    private static short[] glyphWidths;
    private static int frameLimit;
    private static boolean introShown;
    private static long frameTime;
    private static long frameStamp;
    private static String lastMessage;
    private static int animFrame5;
    private static int level;
    private static int frame;
    private static int frame2;
    private static int animTick;
    private static int keyState;
    private static int lapCount;
    private static int mode;
    private static int bonus;
    private static long elapsedTime;
    private static int[] cumulativeWeights;
    private static int pageIndex2;
    private static int pickIndex;
    private static int rowIndex;
    private static int cursor2;
    private static int cursorCol;
    private static int cursorX2;
    private static int modeDelay;
    private static int width;
    private static int[] bestTimes;
    private static int xOffset;
    private static int clipY;
    private static int[] barColors2;
    private static int cursor;
    private static int[] highScores;
    private static int[] frameTable;
    private static int[] itemStarts;
    private static int[] barHeights;
    private static int[] menuFlags;
    private static int selectedIndex;
    private static int entryCount;
    private static int goldCount;
    private static int animStep;
    private static boolean editFlag;
    private static long delayMillis;
    private static boolean paused2;
    private static boolean gameOverFlag;
    private static boolean flashOn;
    private static boolean active2;
    private static long effectDelayMs;
    private static boolean gameOver;
    private static int cellCount;
    private static long lastActionMillis;
    private static boolean kicking;
    private static boolean hintShown;
    private static int[] gradientColors;
    private static long gateDelayMillis;
    private static long cycleDelay;
    private static int bonusIndex;
    private static int bonusCount;
    private static int[] bonusCodes;
    private static int cursorSlot;
    private static int boardLeft;
    private static int boardTop;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean mirrored;
    private static int barX;
    private static int menuRow;
    private static boolean dirtyFlagN;
    private static boolean dirtyFlagO;
    private static boolean dirtyFlagP;
    private static boolean dirtyFlagQ;
    private static int[] keyCodes;
    private static int[] powersOfTen;
    private static int itemCount2;
    private static int columnIndex;
    private static int ballCount;
    private static int[][] pairTable;
    private static int compareValue;
    private static int digitPos;
    private static int numberWidth;
    private static int digitCount;
    private static int rewardCount;
    private static boolean boardShown;
    private static boolean hurried;
    private static boolean advanceNext;
    private static int animFrame;
    private static boolean isLocked;
    private static int barWidth;
    private static int barHeight;
    private static int flatCount;
    private static int[][] gridB;
    private static int activeIndex2;
    private static int delayCounter;
    private static int fastMode;
    private static int cooldown;
    private static boolean isMuted;
    private static int difficulty2;
    private static int animFrame2;
    private static int stageIndex;
    private static int itemLimit;
    private static boolean firstRun;
    private static boolean alertFlag;
    private static boolean finishFlag;
    private static int bestItemTime;
    private static int fieldY;
    private static int[] frameX;
    private static int[] frameY;
    private static int fieldW;
    private static int fieldH;
    private static int[] barWidths;
    private static int[] columnState;
    private static int boardX;
    private static int barStartX;
    private static int barY;
    private static int cursorDepth;
    private static int[][] gridCells;
    private static int codeMode;
    private static int dialogY;
    private static int bestC;
    private static int cancelY;
    private static int cellMarginB;
    private static int counterC;
    private static int ballYOffset;
    private static int ballTimer;
    private static boolean ballsLaunched;
    private static int ballSpeed;
    private static int actionCode;
    private static Animator cardA;
    private static Animator centerBall;
    private static Animator ballPaddle;
    private static Animator textTable;
    private static int bonusTimer;
    private static int[][] buttonMap;
    private static int animFrame3;
    private static int bonusTarget;
    private static int bonusStep;
    private static int bgMode;
    private static int bonusDelay;
    private static int actionDelay;
    private static boolean bonusCollected;
    private static int commandId;
    private static int[] keyMap;
    private static int dialogIndex;
    private static int actionTarget;
    private static int counter;
    private static int lastDisplayed;
    private static int bestStreak;
    private static int[] playerScores;
    private static int phase;
    private static long phaseTimer;
    private static boolean ctrlHeld;
    private static boolean flagAlt;
    private static int blinkState;
    private static String statusText;
    private static String nextMessage;
    private static int hintState;
    private static int boxWidth;
    private static int idleState;
    private static int dialogHeight;
    private static boolean dialogOpen;
    private static char[][] charTable;
    private static int blinkCount;
    private static boolean endingFlag;
    private static int hitCount;
    private static int bounceTick;
    private static boolean initialized;
    private static boolean needsRebuild;
    private static byte[] inputState;
    private static byte[] keyPressed;
    public static Sprite[] sprites;
    private static int[][] loadQueue;
    private static int[][] extraLoadQueue;
    private static int[][] unloadQueue;
    private static int[][] extraUnloadQueue;
    private static int loadIndex;
    private static int loadCount;
    private static int gameMode;
    private static int activeTab;
    private static int baseY;
    private static int extraIndex;
    private static boolean hasSecondChance;
    private static boolean hasBonus2;
    private static boolean hasNewUnlock;
    private static int dailyFlag;
    private static int defaultScore;
    private static boolean bossFlag;
    private static long lastFrameTime2;
    private static int bossStage;
    private static int[][] choiceRows;
    private static int activeSlot;
    private static boolean active;
    private static int screenId;
    private static int previousKey;
    private static int[] frameCounters;
    private static int scoreIndex;
    private static int hintTicks;
    private static int lastKeyCode;
    private static int dayBucket;
    private static String messageA;
    private static int labelCount;
    private static byte[] saveData2;
    private static boolean cheatEnabled;
    private static boolean allUnlocked;
    private static int shakeOffset;
    private static boolean busyFlag;
    private static boolean hasBonus3;
    private static boolean dropPending;
    private static int activeQuestId;
    private static int animOffset;
    private static int holdCount2;
    private static int animFrame4;
    private static boolean forceRepaint;
    private static int frameDelta;

    // Runs one frame: applies queued key events, then updates the current screen.
    private static void tick() {
        // Frames are ignored until initialization has finished.
        if (!initialized) {
            return;
        }
        try {
            int idx;
            // This counts frames on the current score slot; case 1 waits for it to reach 50.
            frameCounters[scoreIndex]++;
            // The return value is unused; the call runs once every frame before any screen logic.
            randomRange(0, 10000);

            // input handling
            for (idx = 0; idx < 19; ++idx) {
                if (inputState[idx] == 1) {
                    setInputBit(1 << idx);
                    inputState[idx] = 0;
                } else if (inputState[idx] == -1) {
                    clearInputBit(1 << idx);
                    inputState[idx] = 0;
                }
            }
            // This runs after the release loop and only sets bits. A key that was both pressed and
            // released since the last frame therefore still counts as pressed for this tick.
            for (idx = 0; idx < 19; ++idx) {
                if (keyPressed[idx] == 1) {
                    setInputBit(1 << idx);
                    keyPressed[idx] = 0;
                }
            }

            // When hintTicks is 0, a negative shakeOffset climbs back by 15 per frame and is
            // clamped at 0, so -30 reaches 0 after two frames. This does not happen on screen 0 or
            // when cursor is 3 or 5.
            if (((hintTicks == 0 && shakeOffset < 0) ? true : false) || (isActionKey() && shakeOffset < 0 && hintTicks == 0)) {
                if (screenId != 0 && cursor != 3 && cursor != 5 && (shakeOffset += 15) > 0) {
                    shakeOffset = 0;
                }
            }
            previousKey = screenId;

            screenUpdate: {
                // This gate applies to in-session screens only; screens 0, 8, 9, 10, 11 and 87 are
                // exempt. Until bossFlag is set, input is discarded for 2000 ms after
                // lastFrameTime2. After that, confirm keys 11 or 5 set it. Every screen update is
                // skipped until this happens.
                if (active && screenId != 8 && screenId != 9 && screenId != 10 && screenId != 11 && screenId != 87 && screenId != 0) {
                    if (!bossFlag) {
                        if (System.currentTimeMillis() - lastFrameTime2 < 2000L) {
                            clearInput();
                        }
                        if (isPressed(11) || isPressed(5)) {
                            bossFlag = true;
                            busyFlag = true;
                            clearInput();
                        }
                        break screenUpdate;
                    }
                    // If the board has not been shown and the round is not hurried, the screen
                    // update is replaced by hideMessage(8) on every frame. Game mode 3 and screens
                    // 68, 85 and 58 are excluded from this.
                    if (!boardShown && !hurried && gameMode != 3 && screenId != 68 && screenId != 85 && screenId != 58) {
                        hideMessage(8);
                        break screenUpdate;
                    }
                    // isMuted is raised when a result is recorded on screen 10. On the next frame,
                    // modes 4, 0, 2 and 5 with the bonus not yet collected reset and call
                    // hideMessage(87). In every other case, introShown is set so updateState runs
                    // at the end of the frame.
                    if (isMuted) {
                        if (!bonusCollected && (gameMode == 4 || gameMode == 0 || gameMode == 2 || gameMode == 5)) {
                            resetResource();
                            hideMessage(87);
                        } else {
                            introShown = true;
                            isMuted = false;
                        }
                        break screenUpdate;
                    }
                }
                // activeIndex2 goes back to -1 once its track has stopped, so later checks can
                // rely on -1 meaning no track.
                if (active && activeIndex2 >= 0 && !isPlayingTrack(activeIndex2)) {
                    activeIndex2 = -1;
                }

                // While dropPending is set, the screen is frozen until a confirm key is pressed
                // with holdCount2 above 1. On screens other than 87 and 10, or when no quest is
                // available and the completion attempt fails, the prompt closes. Otherwise
                // animOffset steps up to a cap of 3, so the status text id stays within 429 to
                // 432.
                if (dropPending) {
                    boolean resume = false;
                    if ((isPressed(11) || isPressed(5)) && holdCount2 > 1) {
                        if (screenId != 87 && screenId != 10 || !hasAvailableQuest() && !tryCompleteQuest(indexOfMenuItem(bonusIndex))) {
                            dropPending = false;
                            activeQuestId = -1;
                            animOffset = 0;
                            if (screenId == 62) {
                                gameOver = true;
                                setPendingAction(2);
                            }
                            if (screenId == 87) {
                                bonusCollected = true;
                            }
                            // Screen 62 stays frozen for the rest of this frame even after the
                            // prompt closes; it sets gameOver and queues pending action 2 instead.
                            resume = screenId != 62;
                        } else {
                            // holdCount2 is reset to 1 so the next confirm needs it to grow past 1
                            // again before it counts.
                            holdCount2 = 1;
                            if (++animOffset > 3) {
                                animOffset = 3;
                            }
                            if (screenId == 87) {
                                drawStatusBox(429 + animOffset, 0, 15);
                            }
                        }
                    }
                    // The screen is not updated until the pending prompt is confirmed
                    if (!resume) {
                        break screenUpdate;
                    }
                }

                // Main screen state machine
                switch (screenId) {
                    case 0: {
                        // Loading runs as a small state machine. -2 waits one frame and becomes
                        // -1. At -1 the sprites are released and loadIndex becomes 0. From 0
                        // upward, one queued resource is loaded per frame, and only while
                        // shakeOffset is 0.
                        if (loadIndex == -2) {
                            loadIndex = -1;
                            break;
                        }
                        if (loadIndex == -1) {
                            loadIndex = 0;
                            if (unloadQueue != null) {
                                for (int j = 0; j < unloadQueue.length; j++) {
                                    // Queue entries are {flag, spriteIndex}. Only entries with
                                    // flag 0 are released, and the slot is nulled so the check
                                    // guards against a double release.
                                    if (unloadQueue[j][0] == 0 && sprites[unloadQueue[j][1]] != null) {
                                        sprites[unloadQueue[j][1]].release();
                                        sprites[unloadQueue[j][1]] = null;
                                    }
                                }
                            }
                            if (extraUnloadQueue != null) {
                                for (int j = 0; j < extraUnloadQueue.length; j++) {
                                    if (extraUnloadQueue[j][0] == 0 && sprites[extraUnloadQueue[j][1]] != null) {
                                        sprites[extraUnloadQueue[j][1]].release();
                                        sprites[extraUnloadQueue[j][1]] = null;
                                    }
                                }
                            }
                            break;
                        }
                        try {
                            if (shakeOffset == 0) {
                                // loadCount spans both queues. Indices past the end of loadQueue
                                // are mapped into extraLoadQueue. For example, with
                                // loadQueue.length 4, loadIndex 6 loads extraLoadQueue[2]. The
                                // extra branch reads loadQueue.length, so loadQueue must be
                                // non-null whenever extraLoadQueue is used.
                                if (loadQueue != null && loadIndex < loadQueue.length) {
                                    loadResource(loadQueue[loadIndex][0], loadQueue[loadIndex][1]);
                                } else if (extraLoadQueue != null && loadIndex >= loadQueue.length && loadIndex < loadCount) {
                                    loadResource(extraLoadQueue[loadIndex - loadQueue.length][0], extraLoadQueue[loadIndex - loadQueue.length][1]);
                                }
                                // The index only advances when loadResource returns normally. If
                                // it throws, the catch below skips this line, so the same entry is
                                // retried on the next frame rather than skipped.
                                if (++loadIndex >= loadCount) {
                                    finishLoading();
                                    introShown = true;
                                }
                            }
                        } catch (Exception e) {
                            // ignore load errors
                        }
                        break;
                    }
                    case 1: {
                        if (frameCounters[scoreIndex] >= 50) {
                            resumeTimers();
                            unloadResource(0, 6);
                        }
                        break;
                    }
                    case 2: {
                        if (busyFlag) {
                            advanceStage();
                        }
                        if (hintShown) {
                            // Each entry takes 18 cells, so 4 entries give cellCount 72.
                            cellCount = 18 * entryCount;
                            hintShown = false;
                            needsRebuild = true;
                        } else if (kicking) {
                            cellCount = 18 * entryCount;
                            kicking = false;
                            needsRebuild = true;
                        }
                        handleKeyNav();
                        if (keyState == 0 && isFirstLaunch() && dialogOpen) {
                            keyState = 1;
                            showMessageId(225, true);
                            needsRedraw = true;
                        }
                        if (dayBucket != -1 && dialogOpen) {
                            // dayBucket values 0 to 15 show string ids 542 to 557, and 16 to 26
                            // show 531 to 541. Any other value shows no text but still refreshes
                            // lastActionMillis. dialogHeight keeps the chosen string id.
                            if (dayBucket >= 0 && dayBucket <= 15) {
                                String text = readString(542 + dayBucket);
                                addMessage(text != null ? text : "null");
                                dialogHeight = 542 + dayBucket;
                            } else if (dayBucket >= 16 && dayBucket < 27) {
                                String text = readString(531 + dayBucket - 16);
                                addMessage(text != null ? text : "null");
                                dialogHeight = 531 + dayBucket - 16;
                            }
                            lastActionMillis = System.currentTimeMillis();
                            if (messageA != null) {
                                showMessage(messageA, true);
                                --labelCount;
                            }
                        }
                        if (keyState == 4 && shakeOffset == 0) {
                            keyState = 5;
                            showMessageId(230, true);
                        }
                        int heldKey = firstHeldKey();
                        if (heldKey == 3 || heldKey == 4 || heldKey == 1 || heldKey == 2 || !gameOverFlag || !active2) {
                            // In menuFlags, the top bit 0x80000000 marks an entry that cannot be
                            // confirmed. The low 28 bits (mask 0xfffffff) hold the item code
                            // compared against below.
                            if (shakeOffset == 0 && (animStep == 0 && (menuFlags[selectedIndex] & 0x80000000) == 0 || animStep == 1 && paused2 || animStep == 2 && !isFirstLaunch() && flashOn)) {
                                setViewOffset(4, -1);
                            } else {
                                setViewOffset(-1, -1);
                            }
                        }
                        // The confirm condition must stay identical to the one at the
                        // setViewOffset call above, so the shown offset matches what a press will
                        // actually do.
                        if ((isPressed(5) || isPressed(18)) && shakeOffset == 0 && (animStep == 0 && (menuFlags[selectedIndex] & 0x80000000) == 0 || animStep == 1 && paused2 || animStep == 2 && !isFirstLaunch() && flashOn)) {
                            // A confirm is ignored on the frame where a rebuild was requested by
                            // kicking or hintShown.
                            if (kicking || hintShown) {
                                break;
                            }
                            editFlag = true;
                            if (animStep == 1 && paused2) {
                                cheatEnabled = false;
                                gameMode = 1;
                                if (isFirstLaunch()) {
                                    showMessageId(74, false);
                                } else {
                                    hideMessage(63);
                                }
                            } else if (animStep == 2 && !isFirstLaunch() && flashOn) {
                                playEffect(26);
                                gameMode = 3;
                                baseY = -1;
                                setMenuState(5);
                                setPendingAction(0);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 23) {
                                openMenu(32, keyMap);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 49) {
                                gameMode = 0;
                                hideMessage(5);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 20) {
                                // The random tab-and-slot draw repeats until the save byte for
                                // that pair equals 2, the same test case 4 uses to allow a
                                // selection. At least one such slot must exist or the loop never
                                // exits. Tab 2 draws from three slots and the other tabs from two.
                                int randB;
                                activeTab = randomRange(0, 4);
                                // This first slot draw is discarded; only the draws inside the
                                // loop are used.
                                randomRange(0, activeTab == 2 ? 3 : 2);
                                do {
                                    activeTab = randomRange(0, 4);
                                    randB = randomRange(0, activeTab == 2 ? 3 : 2);
                                } while (saveData2[302 + (activeTab << 1) + (activeTab == 3 ? 1 : 0) + randB] != 2);
                                // choiceRows rows hold pairs, and the id sits at the odd position
                                // 2 * slot + 1.
                                bonusIndex = choiceRows[activeTab][(randB << 1) + 1];
                                cursorSlot = randomRange(0, 2);
                                setMenuState(3);
                                setPendingAction(0);
                                gameMode = 4;
                                shakeOffset = 0;
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 11) {
                                hideMessage(92);
                                shakeOffset = -30;
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 18) {
                                hideMessage(93);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 19) {
                                if (Progress.canClaimFirst()) {
                                    hideMessage(76);
                                    // The claim flags at 676 and 677 are written and saved
                                    // straight away, so a claim persists even if the session ends
                                    // right after.
                                    saveData2[676] = 1;
                                    saveGame(true);
                                }
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 397) {
                                if (Progress.canClaimSecond()) {
                                    hideMessage(78);
                                    saveData2[677] = 1;
                                    saveGame(true);
                                }
                            }
                            playEffect(26);
                            shakeOffset = -30;
                        }
                        // After 15 seconds without an action, or once a day message has been
                        // queued, the dialog opens. dayBucket is then cleared so the message is
                        // shown only once.
                        if (System.currentTimeMillis() - lastActionMillis > 15000L || dayBucket != -1) {
                            dialogOpen = true;
                            if (dayBucket != -1) {
                                dayBucket = -1;
                            }
                        }
                        needsRedraw = true;
                        break;
                    }
                    case 3: {
                        if (isPressed(11) || isPressed(5)) {
                            resumeTimers();
                            playEffect(26);
                        }
                        break;
                    }
                    case 4: {
                        if (busyFlag) {
                            resetScroll();
                        }
                        // The row offset into the save flags uses the same layout as in case 2:
                        // tabs 0 to 3 give offsets 0, 2, 4 and 7.
                        int rowOff = (activeTab << 1) + (activeTab == 3 ? 1 : 0);
                        if (shakeOffset == 0) {
                            String text;
                            // Only slots whose flag equals 2 show their own templated text and can
                            // be confirmed. Other slots show string 615.
                            if (saveData2[rowOff + 302 + selectedIndex] == 2) {
                                String raw = readString(606 + choiceRows[activeTab][(selectedIndex << 1) + 1]);
                                text = expandTemplate(raw != null ? raw : "null");
                            } else {
                                String raw = readString(615);
                                text = raw != null ? raw : "null";
                            }
                            showSubtitle(text, 37, 77, 75, 40, 0, 3);
                        }
                        int pressed = firstPressedKey();
                        if (pressed == 1) {
                            if (selectedIndex > 0) {
                                --selectedIndex;
                                playEffect(14);
                                updatePosition();
                            }
                        } else if (pressed == 2) {
                            // selectedIndex stays within 0 to bonusCount - 1.
                            if (selectedIndex < bonusCount - 1) {
                                ++selectedIndex;
                                playEffect(14);
                                updatePosition();
                            }
                        } else if ((pressed == 5 || pressed == 18) && shakeOffset == 0 && saveData2[rowOff + 302 + selectedIndex] == 2) {
                            playEffect(26);
                            bonusIndex = choiceRows[activeTab][(selectedIndex << 1) + 1];
                            extraIndex = selectedIndex;
                            resumeTimers();
                        }
                        if (isPressed(19)) {
                            if (gameMode == 2) {
                                setPendingAction(2);
                            } else {
                                setPendingAction(5);
                            }
                        }
                        if (animFrame4 > 0) {
                            animFrame4--;
                        }
                        break;
                    }
                    case 5: {
                        if (firstHeldKey() != -1) {
                            flashTimer = 2;
                        }
                        if (busyFlag) {
                            resetCounters();
                        }
                        activeSlot = 0;
                        if (!hasNewUnlock) {
                            boolean allMax = true;
                            // Text 120 is chosen only when every player score is exactly 100;
                            // otherwise text 119 is shown. An empty playerScores also yields 120.
                            for (int a = 0; a < playerScores.length; a++) {
                                if (playerScores[a] != 100) {
                                    allMax = false;
                                    break;
                                }
                            }
                            if (allMax) {
                                drawStatusBox(120, 0, 0);
                            } else {
                                drawStatusBox(119, 0, 0);
                            }
                        } else {
                            drawStatusBox(530, 0, 0);
                        }
                        int pressed = firstPressedKey();
                        // The four choices form a 2x2 grid with indices 0 to 3. Left and right
                        // move by 1; up and down move by 2, so index 1 going down becomes 3.
                        if (pressed == 3 && shakeOffset == 0) {
                            if (selectedIndex > 0) {
                                --selectedIndex;
                                playEffect(14);
                            }
                        } else if (pressed == 4 && shakeOffset == 0) {
                            if (selectedIndex < 3) {
                                ++selectedIndex;
                                playEffect(14);
                            }
                        } else if (pressed == 1 && shakeOffset == 0) {
                            if (selectedIndex > 1) {
                                selectedIndex -= 2;
                                playEffect(14);
                            }
                        } else if (pressed == 2 && shakeOffset == 0) {
                            if (selectedIndex < 2) {
                                selectedIndex += 2;
                                playEffect(14);
                            }
                        } else if ((pressed == 5 || pressed == 18) && shakeOffset == 0) {
                            activeTab = selectedIndex;
                            hideMessage(4);
                            playEffect(26);
                        }
                        if (pressed == 19) {
                            // With baseY from 0 to 6, dayBucket becomes 20 to 26, which case 2
                            // maps to string ids 535 to 541.
                            if (gameMode == 0 && dailyFlag > 5) {
                                dayBucket = baseY + 20;
                            }
                            queueState(2);
                        }
                        break;
                    }
                    case 6: {
                        int pressed = firstPressedKey();
                        handleKeyNav();
                        if (pressed == 5 || pressed == 18) {
                            playEffect(26);
                            cursorSlot = selectedIndex;
                            resumeTimers();
                        }
                        if (pressed == 19 && shakeOffset == 0) {
                            if (gameMode == 4) {
                                setPendingAction(2);
                            } else {
                                setPendingAction(4);
                            }
                        }
                        break;
                    }
                    case 8: {
                        // When the screen counter reaches 10, animation frames 1 to 3 advance to
                        // the next frame. Frame 4 ends the sequence: it sets the board as shown
                        // and requests a rebuild.
                        if (getCurrentCounter() == 10 && 1 == animFrame || getCurrentCounter() == 10 && 2 == animFrame || getCurrentCounter() == 10 && 3 == animFrame) {
                            advanceNext = true;
                        }
                        if (getCurrentCounter() == 10 && 4 == animFrame) {
                            advanceNext = true;
                        }
                        // On the first counter tick, frame 4 plays effect 15. Every earlier frame
                        // stops the music and plays effect 16.
                        if (getCurrentCounter() == 1) {
                            if (4 == animFrame) {
                                playEffect(15);
                            } else {
                                stopMusic();
                                playEffect(16);
                            }
                        }
                        if (advanceNext) {
                            if (4 == animFrame) {
                                setPendingRedraw();
                                boardShown = true;
                                needsRebuild = true;
                                hurried = false;
                                if (flagAlt && !ctrlHeld) {
                                    playTrackIfEnabled(-1);
                                }
                                break;
                            }
                            ++animFrame;
                            advanceNext = false;
                            resetCurrentCounter();
                        }
                        break;
                    }
                    case 9: {
                        popValue();
                        // frameStamp counts down by frameDelta only on frames shorter than
                        // frameLimit, so long stalls do not eat the countdown. It is clamped at 0.
                        if (frameDelta < frameLimit) {
                            frameStamp -= (long) frameDelta;
                        }
                        if (frameStamp <= 0L) {
                            frameStamp = 0L;
                        }
                        // delayCounter is 2 after a success (bonus 1) and 3 otherwise.
                        delayCounter = bonus == 1 ? 2 : 3;
                        if (getCurrentCounter() >= cooldown) {
                            setPendingRedraw();
                            bonus = 0;
                            isLocked = true;
                        }
                        break;
                    }
                    case 10: {
                        if (gameMode == 1) {
                            if (!isFirstLaunch()) {
                                // Input is discarded for the first 20 counter ticks.
                                if (getCurrentCounter() < 20) {
                                    clearInput();
                                }
                                if (!isPressed(11) && !isPressed(5) || getCurrentCounter() < 20) {
                                    break;
                                }
                                // Before 3800 ms have passed, a confirm only moves lastFrameTime2
                                // 4000 ms back, so the next confirm always passes this check.
                                if (System.currentTimeMillis() - lastFrameTime2 >= 3800L) {
                                    if (!hasAvailableQuest() && !tryCompleteQuest(indexOfMenuItem(bonusIndex))) {
                                        isMuted = true;
                                        playEffect(26);
                                        setSaveShort(bossStage, actionDelay);
                                        setPendingRedraw();
                                    }
                                    break;
                                }
                                lastFrameTime2 = System.currentTimeMillis() - 4000L;
                                break;
                            }
                            if (getCurrentCounter() >= 20) {
                                isMuted = true;
                                setSaveShort(bossStage, actionDelay);
                                setPendingRedraw();
                            }
                            break;
                        }
                        if (getCurrentCounter() >= 20) {
                            isMuted = true;
                            if (gameMode != 0 && gameMode != 4 && gameMode != 5) {
                                if (gameMode == 2) {
                                    int slotIdx = 0;
                                    // This searches row 4 for the slot whose id matches
                                    // bonusIndex. An unlisted id falls back to slot 0.
                                    while (slotIdx < choiceRows[4].length / 2 && bonusIndex != choiceRows[4][(slotIdx << 1) + 1]) {
                                        ++slotIdx;
                                    }
                                    // fall back to the first slot when the choice is not listed
                                    if (slotIdx >= choiceRows[4].length / 2) {
                                        slotIdx = 0;
                                    }
                                    // Best values are stored as shorts at 190 + slot * 6 +
                                    // cursorSlot * 2, giving three values per slot. For example,
                                    // slot 2 with cursorSlot 1 uses offset 204. The stored value
                                    // is replaced only by a larger actionDelay.
                                    if (actionDelay > readShort(saveData2, 190 + slotIdx * 6 + (cursorSlot << 1))) {
                                        writeShort(saveData2, 190 + slotIdx * 6 + (cursorSlot << 1), (short) actionDelay);
                                    }
                                }
                            } else if (actionDelay > readShort(saveData2, 118 + bonusIndex * 6 + (cursorSlot << 1))) {
                                writeShort(saveData2, 118 + bonusIndex * 6 + (cursorSlot << 1), (short) actionDelay);
                            }
                            saveGame(true);
                            setPendingRedraw();
                        }
                        break;
                    }
                    case 11: {
                        if (busyFlag) {
                            clearInputTimers();
                        }
                        if (isPressed(5) || isPressed(18)) {
                            // menuFlags holds a second block of entryCount items after the first.
                            // Music keeps playing only when the paired item's code is 140.
                            if ((menuFlags[selectedIndex + entryCount] & 0xfffffff) != 140) {
                                stopMusic();
                            }
                            if ((menuFlags[selectedIndex] & 0xfffffff) == 9) {
                                flashTimer = 2;
                                playEffect(26);
                                setPendingRedraw();
                                clearInput();
                                dirtyFlagN = true;
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 14) {
                                playEffect(26);
                                openMenu(31, keyMap);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 13) {
                                playEffect(26);
                                openMenu(33, keyMap);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 140) {
                                playEffect(26);
                                hideMessage(85);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 21) {
                                playEffect(26);
                                hideMessage(58);
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 10) {
                                playEffect(26);
                                openMenu(37, keyMap);
                                prepareRound();
                            } else if ((menuFlags[selectedIndex] & 0xfffffff) == 23) {
                                playEffect(26);
                                openMenu(32, keyMap);
                            }
                        }
                        handleKeyNav();
                        break;
                    }
                    case 12: {
                        if (ballsLaunched) {
                            Animator.setDirection(2);
                        } else if (Animator.isLocked() && frameTime % 10L == 0L) {
                            Animator.setDirection(randomRange(0, 2));
                        } else if (frameTime % ballYOffset == 0L && !Animator.bounced) {
                            Animator.setDirection(randomRange(0, 3));
                        }
                        if (isTimeUp()) {
                            hideMessage(10);
                        }
                        accumulateTime();
                        if (busyFlag) {
                            resetCoords();
                        }
                        if (isLocked) {
                            resetMinigame();
                            isLocked = false;
                            resetCounters2();
                            resetCoords();
                        }
                        if (!ballsLaunched && (isHeldPrev(12) || isHeldPrev(4) || isHeldPrev(10) || isHeldPrev(3))) {
                            if (isHeldPrev(12) || isHeldPrev(4)) {
                                cardA.stepRight();
                            }
                            if (isHeldPrev(10) || isHeldPrev(3)) {
                                cardA.stepLeft();
                            }
                        }
                        // hasBonus3 tracks whether a steering key is held while the Animator is
                        // not locked, and is recomputed every frame.
                        if (!Animator.isLocked() && (isHeldPrev(12) || isHeldPrev(4) || isHeldPrev(10) || isHeldPrev(3))) {
                            hasBonus3 = true;
                        } else {
                            hasBonus3 = false;
                        }
                        // The bounced flag clears after 20 frames.
                        if (Animator.bounced && ++counterC > 20) {
                            Animator.bounced = false;
                            counterC = 0;
                        }
                        cardA.update();
                        centerBall.update();
                        ballPaddle.update();
                        ballTimer = -cardA.angle;
                        if (!ballsLaunched) {
                            // The paddle copies the center ball's pose once it comes within 2 *
                            // ballSpeed - 5 pixels of it.
                            if (ballPaddle.posX - centerBall.posX < (ballSpeed << 1) - 5) {
                                ballPaddle.pose = centerBall.pose;
                            }
                            int[] hitA = new int[4];
                            int[] hitB = new int[4];
                            int[] hitC = new int[4];
                            // Each draw call fills a hit rectangle relative to the sprite. Adding
                            // the object's position converts it to screen coordinates before the
                            // overlap tests.
                            sprites[24].draw(cardA.animId, cardA.frame, 0, hitA, 0, true);
                            sprites[24].draw(centerBall.animId, centerBall.frame, 0, hitB, 0, true);
                            sprites[24].draw(ballPaddle.animId, ballPaddle.frame, 0, hitC, 0, true);
                            hitA[0] += cardA.posX;
                            hitA[1] += cardA.posY;
                            hitB[0] += centerBall.posX;
                            hitB[1] += centerBall.posY;
                            hitC[0] += ballPaddle.posX;
                            hitC[1] += ballPaddle.posY;
                            if (rectsIntersect(hitA, hitB)) {
                                ballsLaunched = true;
                                if (hitA[0] > hitB[0]) {
                                    if (Animator.getDirection() == 0) {
                                        textTable = cardA;
                                        textTable.setAnimation(8);
                                        textTable.stop();
                                    } else if (Animator.getDirection() == 1) {
                                        textTable = cardA;
                                        textTable.setAnimation(9);
                                        textTable.stop();
                                    }
                                }
                            }
                            if (rectsIntersect(hitA, hitC)) {
                                ballsLaunched = true;
                                if (hitC[0] > hitA[0]) {
                                    if (Animator.getDirection() == 1) {
                                        textTable = cardA;
                                        textTable.setAnimation(9);
                                        textTable.stop();
                                    } else if (Animator.getDirection() == 0) {
                                        textTable = cardA;
                                        textTable.setAnimation(8);
                                        textTable.stop();
                                    }
                                }
                            }
                        } else if (textTable != null && textTable.isFinished()) {
                            bonus = -1;
                        }
                        // The time allowed shrinks by 500 ms for every 33 steps of animTick. For
                        // example, animTick 66 gives 4000 - 1000 = 3000 ms.
                        if (!ballsLaunched && elapsedTime >= 4000L - animTick / 33 * 500) {
                            bonus = 1;
                            int dx = ballPaddle.posX - centerBall.posX;
                            // actionCode is the card's offset from the center ball as a percentage
                            // of the paddle-to-ball distance. For example, 30 out of 60 gives 50.
                            // A distance of 0 throws, and the outer catch ends the frame.
                            actionCode = (cardA.posX - centerBall.posX) * 100 / dx;
                        }
                        // Only a decided round, with bonus 1 or -1, continues past this point to
                        // hideMessage(9).
                        if (bonus != 1 && bonus != -1) {
                            break;
                        }
                        Animator.setDirection(2);
                        hideMessage(9);
                        delayCounter = bonus == 1 ? 2 : 3;
                        hasBonus3 = false;
                        break;
                    }
                    case 13: {
                        if (isTimeUp()) {
                            hideMessage(10);
                        }
                        accumulateTime();
                        if (busyFlag) {
                            drawPlayers();
                        }
                        if (isLocked) {
                            resetMinigame();
                            isLocked = false;
                            resetStage();
                            drawPlayers();
                        }
                        if (busyFlag) {
                            busyFlag = false;
                        }
                        if (isLocked) {
                            resumeTimers();
                            break;
                        }
                        accumulateTime();
                        if (previousKey == 7) {
                            decrementTimer();
                        }
                        if (frameStamp <= 0L) {
                            if (previousKey == 7) {
                                setPendingAction(10);
                                break;
                            }
                            hideMessage(10);
                            break;
                        }
                        int pressed = firstPressedKey();
                        int pk = -1;
                        // Keys 6 to 15 enter digits 0 to 9. Keys 1, 3, 5, 4 and 2 also enter 2, 4,
                        // 5, 6 and 8.
                        if (pressed == 6) {
                            pk = 0;
                        } else if (pressed == 7) {
                            pk = 1;
                        } else if (pressed == 8 || pressed == 1) {
                            pk = 2;
                        } else if (pressed == 9) {
                            pk = 3;
                        } else if (pressed == 10 || pressed == 3) {
                            pk = 4;
                        } else if (pressed == 11 || pressed == 5) {
                            pk = 5;
                        } else if (pressed == 12 || pressed == 4) {
                            pk = 6;
                        } else if (pressed == 13) {
                            pk = 7;
                        } else if (pressed == 14 || pressed == 2) {
                            pk = 8;
                        } else if (pressed == 15) {
                            pk = 9;
                        }
                        if (pk != -1) {
                            // Digits are appended in decimal, so entering 4 and then 7 gives 47.
                            // The check runs once numberWidth digits have been entered.
                            digitPos = digitPos * 10 + pk;
                            ++digitCount;
                        }
                        // rewardCount counts down by frameDelta and is clamped at 0.
                        if ((rewardCount -= frameDelta) <= 0) {
                            rewardCount = 0;
                        }
                        if (digitCount >= numberWidth) {
                            if (compareValue == digitPos) {
                                bonus = 1;
                            } else {
                                bonus = -1;
                            }
                            hideMessage(9);
                        }
                        break;
                    }
                    case 23: {
                        if (busyFlag) {
                            drawFlags();
                        }
                        if (isLocked) {
                            resetMinigame();
                            startLevel(animTick);
                            isLocked = false;
                        }
                        decayTimers();
                        if (mode == 1) {
                            animFrame2 -= frameDelta;
                            if (stageIndex == 0 && animFrame2 < itemLimit) {
                                firstRun = false;
                            }
                            accumulateTime();
                            if (bonus != 0) {
                                hideMessage(9);
                            } else {
                                // A press records the current countdown value as the stop value,
                                // and finishFlag allows only one press per round.
                                if (isPressed(5) && animFrame2 > 0 && !finishFlag) {
                                    stageIndex = animFrame2;
                                    alertFlag = true;
                                    needsRebuild = true;
                                    finishFlag = true;
                                }
                                // The result is decided only once the countdown has moved 1000
                                // past the stop value. A stop value from 1 to 1000 wins, and
                                // bestItemTime keeps the smallest winning value. Without a press,
                                // the round is lost once the countdown goes below 0.
                                if (alertFlag && Math.abs(animFrame2 - stageIndex) > 1000) {
                                    if (stageIndex <= 1000 && stageIndex > 0) {
                                        if (bestItemTime == 0 || bestItemTime > 0 && stageIndex < bestItemTime) {
                                            bestItemTime = stageIndex;
                                        }
                                        bonus = 1;
                                        needsRebuild = true;
                                    } else {
                                        bonus = -1;
                                        needsRebuild = true;
                                    }
                                } else if (!alertFlag && animFrame2 < 0) {
                                    bonus = -1;
                                    needsRebuild = true;
                                }
                            }
                        }
                        if (isTimeUp()) {
                            hideMessage(10);
                        }
                        break;
                    }
                    case 30: {
                        handleGridInput();
                        break;
                    }
                    case 31: {
                        if (busyFlag) {
                            drawFrameCounts();
                        }
                        if (isLocked) {
                            resetMinigame();
                            loadLevel(animTick);
                            isLocked = false;
                        }
                        decayTimers();
                        if (mode == 1) {
                            accumulateTime();
                            if (bonus != 0) {
                                hideMessage(9);
                            } else {
                                int pressed = firstPressedKey();
                                if (pressed == 3) {
                                    // Moving left skips columns whose state is 0, and stays put if
                                    // none remain to the left.
                                    int k = pickIndex - 1;
                                    while (k >= 0 && columnState[k] == 0) {
                                        --k;
                                    }
                                    if (k >= 0) {
                                        playEffect(14);
                                        pickIndex = k;
                                    }
                                } else if (pressed == 4) {
                                    pickIndex = findNextUnsolved();
                                } else if (pressed == 5 && columnState[pickIndex] != 0) {
                                    rowIndex = pickIndex;
                                    // The picked column's value is appended to frameY, and the
                                    // column is marked used with 0.
                                    frameY[fieldH] = barWidths[rowIndex];
                                    columnState[rowIndex] = 0;
                                    ++fieldH;
                                    pickIndex = 0;
                                    if (columnState[pickIndex] == 0) {
                                        pickIndex = findNextUnsolved();
                                    }
                                    needsRebuild = true;
                                }
                                // When all picks are made, only the first three entries of frameX
                                // and frameY are summed. Equal sums win.
                                if (fieldH == fieldW) {
                                    int sumA = 0;
                                    int sumB = 0;
                                    for (int k = 0; k < 3; k++) {
                                        sumA += frameX[k];
                                        sumB += frameY[k];
                                    }
                                    if (sumA == sumB) {
                                        bonus = 1;
                                    } else {
                                        bonus = -1;
                                    }
                                }
                            }
                        }
                        if (isTimeUp()) {
                            hideMessage(10);
                        }
                        break;
                    }
                    case 39: {
                        drawMenuSelect();
                        break;
                    }
                    case 47: {
                        updateGame();
                        break;
                    }
                    case 48: {
                        updateGame2();
                        break;
                    }
                    case 51: {
                        handleInput();
                        break;
                    }
                    case 58: {
                        updateCursor();
                        break;
                    }
                    case 59: {
                        updateMessage2();
                        break;
                    }
                    case 60: {
                        handleNameInput();
                        break;
                    }
                    case 61: {
                        handleOptionsInput();
                        break;
                    }
                    case 62: {
                        updateSettings();
                        break;
                    }
                    case 63: {
                        updateMenuSelect();
                        break;
                    }
                    case 64: {
                        handleMenuAction();
                        break;
                    }
                    case 65: {
                        updateTimedScreen();
                        break;
                    }
                    case 66: {
                        if (isPressed(11) || isPressed(5)) {
                            stopMusic();
                            playEffect(26);
                            if (gameMode == 3) {
                                setPendingAction(69);
                            } else {
                                setPendingAction(highScores[bonusIndex]);
                                prepareRound();
                            }
                            resetLevel();
                            bossFlag = true;
                        }
                        break;
                    }
                    case 67: {
                        if (blinkCount > 2 && (isPressed(11) || isPressed(5))) {
                            playEffect(26);
                            cursor = 3;
                            setPendingAction(0);
                        }
                        break;
                    }
                    case 68: {
                        if (isPressed(5)) {
                            if (commandId == 664) {
                                playEffect(26);
                                setPendingAction(76);
                                break;
                            }
                            if (commandId == 666) {
                                playEffect(26);
                                setPendingAction(2);
                                break;
                            }
                        }
                        if (commandId != 664 && commandId != 666) {
                            moveMenuCursor();
                            if (isPressed(5) || isPressed(18)) {
                                if (dialogIndex != 0 || commandId != 31) {
                                    playEffect(26);
                                }
                                handleCommand();
                            }
                        }
                        break;
                    }
                    case 69: {
                        if (busyFlag) {
                            drawTitleText();
                            busyFlag = false;
                        }
                        if (dirtyFlagN) {
                            String text = readString(2050 + boardTop * 6);
                            drawStringBox(text != null ? text : "null", 0, 2, 21, 118, 20, 1, 2);
                            dirtyFlagN = false;
                        }
                        if (firstHeldKey() != -1) {
                            flashTimer = 2;
                        }
                        if (mode == 16 && (isPressed(11) || isPressed(5))) {
                            actionTarget = defaultScore;
                            // Each confirm while in mode 16 steps the flags Q to P to O and
                            // consumes the press. Step O resets the counter at 681.
                            if (dirtyFlagQ) {
                                dirtyFlagP = true;
                                dirtyFlagQ = false;
                                break;
                            }
                            if (dirtyFlagP) {
                                dirtyFlagO = true;
                                dirtyFlagP = false;
                                break;
                            }
                            if (dirtyFlagO) {
                                saveData2[681] = 0;
                                dirtyFlagO = false;
                            }
                            // While the counter at 681 is 8 or more, a confirm only arms Q instead
                            // of starting anything.
                            if (saveData2[681] >= 8) {
                                dirtyFlagQ = true;
                                break;
                            }
                            if (tryStartQuestByType(11)) {
                                String text = readString(429);
                                showTitle(text != null ? text : "null");
                            } else {
                                playEffect(26);
                                hasBonus2 = true;
                                setMenuState(2);
                                setPendingAction(0);
                                mode = -1;
                            }
                        }
                        if (mode == 11 && (isPressed(11) || isPressed(5))) {
                            mode = 15;
                        } else if (mode == 15 && (isPressed(11) || isPressed(5))) {
                            playEffect(26);
                            // The first confirm fast-forwards phaseTimer to 12 and seeds counter
                            // at ten times the average score. Later confirms advance phase, and
                            // phase 3 without a completed quest returns to mode 16.
                            if (phaseTimer < 12L) {
                                phaseTimer = 12L;
                                phase = 1;
                                counter = getAverageScore() * 10;
                                stopMusicFrom(11);
                            } else if (phase == 2) {
                                phase = 3;
                            } else if (phase >= 3 && !isQuestComplete()) {
                                mode = 16;
                                dirtyFlagQ = false;
                                dirtyFlagO = false;
                                dirtyFlagP = false;
                                phase = 0;
                                phaseTimer = 0L;
                                lastFrameTime2 = System.currentTimeMillis();
                                playEffect(15);
                            }
                        }
                        if (mode == 10) {
                            if (isPressed(8) || isPressed(1)) {
                                // menuRow is clamped to 0 through keyCodes.length - 1. A sound
                                // plays only when the move stays in range.
                                if (--menuRow >= 0) {
                                    playEffect(14);
                                }
                                if (menuRow < 0) {
                                    menuRow = 0;
                                }
                            } else if (isPressed(14) || isPressed(2)) {
                                if (++menuRow < keyCodes.length) {
                                    playEffect(14);
                                }
                                if (menuRow >= keyCodes.length) {
                                    menuRow = keyCodes.length - 1;
                                }
                            }
                            // columnIndex is the top of the visible window. It follows menuRow one
                            // row behind and never moves back while scrolling down.
                            if (menuRow > 1) {
                                itemCount2 = menuRow - 1;
                                if (columnIndex != 0 && itemCount2 < columnIndex) {
                                    itemCount2 = columnIndex;
                                }
                                columnIndex = itemCount2;
                            }
                            if (menuRow < columnIndex) {
                                itemCount2--;
                                columnIndex--;
                            }
                            if (isPressed(5) && nextMessage == null) {
                                mode = 14;
                                modeDelay = 5;
                                cellHeight = menuRow;
                                hasSecondChance = true;
                                dirtyFlagN = true;
                                if (mirrored) {
                                    setViewOffset(2, -1);
                                }
                                playEffect(13);
                                cellWidth++;
                                // Each pick adds a power of ten chosen by keyCodes, so every pick
                                // increments one decimal digit of boardLeft. For example, picks
                                // worth 100, 100 and 1 give 201.
                                boardLeft += powersOfTen[keyCodes[cellHeight]];
                                // A round lasts 8 picks, or 30 when everything is unlocked. Each
                                // pick reshuffles keyCodes to a new order of 0 to 4.
                                if (cellWidth < (allUnlocked ? 30 : 8)) {
                                    setViewOffset(2, -1);
                                    if (allUnlocked) {
                                        boardTop++;
                                    } else {
                                        boardTop = bestTimes[cellWidth];
                                    }
                                    mode = 10;
                                    dirtyFlagN = true;
                                    modeDelay = 5;
                                    columnIndex = 0;
                                    itemCount2 = 0;
                                    menuRow = 0;
                                    keyCodes = pickUniqueIndices(0, 5, 5);
                                    break;
                                }
                                setViewOffset(-1, -1);
                                barX = 0;
                                // The five digits are read least significant first. For example,
                                // 201 gives [1, 0, 2, 0, 0].
                                int[] digits = new int[5];
                                int rest = boardLeft;
                                int maxDigit = 0;
                                for (int digitIdx = 0; digitIdx < digits.length; digitIdx++) {
                                    digits[digitIdx] = rest % 10;
                                    rest /= 10;
                                    if (digits[digitIdx] > maxDigit) {
                                        maxDigit = digits[digitIdx];
                                    }
                                }
                                // counts[0] holds the number of digits tied for the maximum, and
                                // counts[1] onward list their positions. barX takes the lowest
                                // such position, which is 2 for 201 and 0 when every digit is 0.
                                int[] counts = new int[5];
                                for (int ci = 0; ci < counts.length; ci++) {
                                    counts[ci] = -1;
                                }
                                counts[0] = 0;
                                int countIdx = 1;
                                for (int ci = 0; ci < digits.length; ci++) {
                                    if (digits[ci] == maxDigit) {
                                        counts[0]++;
                                        counts[countIdx++] = ci;
                                    }
                                }
                                barX = counts[1];
                                // The play counter is a single byte, so it wraps after 127.
                                byte plays = saveData2[545];
                                writeByte(saveData2, 545, (byte) (plays + 1));
                                stampClock(1);
                                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                                // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH.
                                // MONTH is zero-based, hence the + 1.
                                short year = (short) cal.get(1);
                                int month = cal.get(2) + 1;
                                int day = cal.get(5);
                                // shift the history of past results one slot back
                                for (int ci = 8; ci > 0; ci--) {
                                    writeShort(saveData2, 624 + (ci << 1), readShort(saveData2, 624 + (ci - 1 << 1)));
                                    saveData2[ci + 642] = saveData2[ci + 642 - 1];
                                    saveData2[ci + 651] = saveData2[ci + 651 - 1];
                                    saveData2[ci + 660] = saveData2[ci + 660 - 1];
                                }
                                writeShort(saveData2, 624, year);
                                saveData2[642] = (byte) month;
                                saveData2[651] = (byte) day;
                                saveData2[660] = (byte) barX;
                                // The counter at 681 runs from 1 to 8. It restarts from 0 after
                                // reaching 8, so every eighth result triggers a summary.
                                if (saveData2[681] >= 8) {
                                    saveData2[681] = 0;
                                }
                                saveData2[681]++;
                                if (saveData2[681] >= 8) {
                                    int[][] tally = new int[5][2];
                                    for (int ti = 0; ti < 5; ti++) {
                                        tally[ti][0] = 0;
                                    }
                                    // This tallies how often each result value 0 to 4 appears
                                    // among the 8 newest entries at 660 to 667.
                                    for (int ti = 0; ti < 8; ti++) {
                                        for (int tj = 0; tj < 5; tj++) {
                                            if (saveData2[ti + 660] == tj) {
                                                tally[tj][0]++;
                                                tally[tj][1] = tj;
                                            }
                                        }
                                    }
                                    // A bubble sort orders the tallies by descending count. The
                                    // strict < keeps the lower result first on ties, and results
                                    // never seen keep id 0 with count 0.
                                    for (int si = 4; si >= 0; si--) {
                                        for (int sj = 0; sj < si; sj++) {
                                            if (tally[sj][0] < tally[sj + 1][0]) {
                                                int swapA = tally[sj][0];
                                                tally[sj][0] = tally[sj + 1][0];
                                                tally[sj + 1][0] = swapA;
                                                int swapB = tally[sj][1];
                                                tally[sj][1] = tally[sj + 1][1];
                                                tally[sj + 1][1] = swapB;
                                            }
                                        }
                                    }
                                    int bucket;
                                    // If two results occurred, the unordered pair is looked up in
                                    // pairTable, giving bucket pair index + 5, or 4 when the pair
                                    // is not found. With a single result, the bucket is that
                                    // result (0 to 4).
                                    if (tally[1][0] != 0) {
                                        int first = tally[0][1];
                                        int second = tally[1][1];
                                        int pa = first;
                                        int pi = 0;
                                        int pairIdx;
                                        for (;;) {
                                            if (pi < pairTable.length) {
                                                if ((pairTable[pi][0] != pa || pairTable[pi][1] != second) && (pairTable[pi][0] != second || pairTable[pi][1] != pa)) {
                                                    pi++;
                                                } else {
                                                    pairIdx = pi;
                                                    break;
                                                }
                                            } else {
                                                pairIdx = -1;
                                                break;
                                            }
                                        }
                                        bucket = pairIdx + 5;
                                    } else {
                                        bucket = tally[0][1];
                                    }
                                    int bucketIdx = bucket;
                                    Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
                                    short year2 = (short) cal2.get(1);
                                    int month2 = cal2.get(2) + 1;
                                    int day2 = cal2.get(5);
                                    writeShort(saveData2, 683, year2);
                                    saveData2[685] = (byte) month2;
                                    saveData2[686] = (byte) day2;
                                    // The summary bucket is stored plus 10, together with the date
                                    // it was computed.
                                    saveData2[682] = (byte) (bucketIdx + 10);
                                }
                                saveGame(true);
                                hitCount = 0;
                                statusText = null;
                                nextMessage = null;
                                mode = 11;
                                modeDelay = 15;
                                stopMusicFrom(1);
                            }
                            break;
                        }
                        if (mode == 13) {
                            // Modes 13 and 14 wait for modeDelay frames before returning to mode
                            // 10.
                            if (modeDelay == 0) {
                                mode = 10;
                                break;
                            }
                            modeDelay--;
                            break;
                        }
                        if (mode == 14) {
                            if (modeDelay == 0) {
                                mode = 10;
                                if (mirrored) {
                                    setViewOffset(-1, -1);
                                }
                                break;
                            }
                            modeDelay--;
                        }
                        break;
                    }
                    case 70: {
                        handleMenuInput2();
                        break;
                    }
                    case 73: {
                        handleMenuInput();
                        break;
                    }
                    case 74: {
                        handleStartInput();
                        break;
                    }
                    case 75: {
                        processHoldInput();
                        break;
                    }
                    case 76: {
                        if (Progress.handleSlot(mapKeyToSlot())) {
                            gameOver = true;
                            queueState(2);
                        }
                        break;
                    }
                    case 78: {
                        handleFireKey();
                        break;
                    }
                    case 84: {
                        handleMenuInput3Alt();
                        break;
                    }
                    case 85: {
                        handleOptionInput();
                        break;
                    }
                    case 86: {
                        handleMenuInput3();
                        break;
                    }
                    case 87: {
                        if (isPressed(11) || isPressed(5)) {
                            if (System.currentTimeMillis() - lastFrameTime2 < 3400L) {
                                bonusCollected = true;
                                lastFrameTime2 = System.currentTimeMillis() - 3400L;
                            } else if (!hasAvailableQuest() && !tryCompleteQuest(indexOfMenuItem(bonusIndex)) && !tryCompleteQuestByCode()) {
                                bonusCollected = true;
                                setPendingRedraw();
                                playEffect(26);
                            } else if (activeQuestId >= 3000) {
                                if (activeQuestId - 3000 < 11) {
                                    drawStringById(573, 0, 37, 77, 75, 62, 0, 5);
                                } else {
                                    drawStringById(574, 0, 37, 77, 75, 62, 0, 5);
                                }
                            } else if (activeQuestId >= 2000) {
                                drawStringById(433, 0, 37, 77, 75, 62, 0, 5);
                            } else if (activeQuestId >= 1000) {
                                drawStringById(434, 0, 37, 77, 75, 62, 0, 5);
                            } else {
                                drawStringById(429 + animOffset, 0, 37, 77, 75, 62, 0, 5);
                            }
                        }
                        break;
                    }
                    case 88: {
                        updateMenuState();
                        break;
                    }
                    case 89: {
                        updateMenuFlags();
                        break;
                    }
                    case 90: {
                        navigateMenu();
                        break;
                    }
                    case 91: {
                        navigateMenu();
                        break;
                    }
                    case 92: {
                        handleFireKey2();
                        break;
                    }
                    case 93: {
                        handleSelectKey();
                        break;
                    }
                    default:
                        break;
                }

                // paused2 and flashOn are recomputed from the time limits only while their own
                // timers are not running.
                if (!gameOverFlag) {
                    paused2 = isTimeLimitReached(0);
                }
                if (!active2) {
                    flashOn = isTimeLimitReached(1);
                }
                if (gameOverFlag) {
                    delayMillis -= (long) frameDelta;
                }
                // When delayMillis runs out, or when everything is unlocked, the gameOverFlag
                // timer ends and a rebuild is requested. effectDelayMs below works the same way
                // for active2.
                if (delayMillis < 0L || allUnlocked) {
                    gameOverFlag = false;
                    delayMillis = 0L;
                    needsRebuild = true;
                }
                if (flashOn && screenId == 73 && !endingFlag) {
                    busyFlag = true;
                }
                if (active2) {
                    effectDelayMs -= (long) frameDelta;
                }
                if (effectDelayMs < 0L || allUnlocked) {
                    active2 = false;
                    effectDelayMs = 0L;
                    needsRebuild = true;
                }
            }

            // Loop control
            if (!introShown || forceRepaint) {
                drawSelection();
            }
            // Key 18, or a forced repaint, calls hideMessage(11). This only happens once the
            // session gate has passed and no result phase (mode 11, 15 or 16) is running.
            if (isValidKey() && bossFlag && !isMuted && !introShown && mode != 15 && mode != 11 && mode != 16) {
                if (busyFlag) {
                    setViewOffset(2, -1);
                    busyFlag = false;
                }
                if (isPressed(18) || forceRepaint) {
                    hideMessage(11);
                }
            }
            // updateState runs at most once per frame, and only after the screen update, because
            // introShown is cleared right afterwards.
            if (introShown) {
                updateState();
                introShown = false;
            }
            if (canAct() && lastKeyCode != 59 && lastKeyCode != 66) {
                // While canAct holds, shakeOffset drops by 15 per frame down to a floor of -30.
                // Many branches also set it to -30 after an action. Because so much input is gated
                // on shakeOffset == 0, this acts as a short input cooldown.
                if ((shakeOffset -= 15) < -30) {
                    shakeOffset = -30;
                }
                blinkState = 2;
                if ((bounceTick += 10) >= 30) {
                    bounceTick = 30;
                }
            } else {
                pollInput();
            }
            // Held input is released at the end of every frame, including frames where the screen
            // update was skipped by the session gates or the pending prompt.
            releaseInputs();
            frameTime += 1L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
    }
}
