import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.util.Random;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;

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
	// --------------------主菜单环境--------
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
    private static boolean dailyTestOpen;
    private static boolean dailyTestWaiting;
    private static boolean quizOpen;
    private static boolean quizWaiting;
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
    // Game 23: the countdown value at which the player stopped it, 0 before the stop (stageIndex is
    // the chosen game, which the loader, screen 9 and the leave switch read).
    private static int stopTime;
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
    private static boolean effectsOn;
    private static boolean musicOn;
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
                        if (heldKey == 3 || heldKey == 4 || heldKey == 1 || heldKey == 2 || !dailyTestWaiting || !quizWaiting) {
                            // In menuFlags, the top bit 0x80000000 marks an entry that cannot be
                            // confirmed. The low 28 bits (mask 0xfffffff) hold the item code
                            // compared against below.
                            if (shakeOffset == 0 && (animStep == 0 && (menuFlags[selectedIndex] & 0x80000000) == 0 || animStep == 1 && dailyTestOpen || animStep == 2 && !isFirstLaunch() && quizOpen)) {
                                setViewOffset(4, -1);
                            } else {
                                setViewOffset(-1, -1);
                            }
                        }
                        // The confirm condition must stay identical to the one at the
                        // setViewOffset call above, so the shown offset matches what a press will
                        // actually do.
                        if ((isPressed(5) || isPressed(18)) && shakeOffset == 0 && (animStep == 0 && (menuFlags[selectedIndex] & 0x80000000) == 0 || animStep == 1 && dailyTestOpen || animStep == 2 && !isFirstLaunch() && quizOpen)) {
                            // A confirm is ignored on the frame where a rebuild was requested by
                            // kicking or hintShown.
                            if (kicking || hintShown) {
                                break;
                            }
                            editFlag = true;
                            if (animStep == 1 && dailyTestOpen) {
                                cheatEnabled = false;
                                gameMode = 1;
                                if (isFirstLaunch()) {
                                    showMessageId(74, false);
                                } else {
                                    hideMessage(63);
                                }
                            } else if (animStep == 2 && !isFirstLaunch() && quizOpen) {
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
                            refreshSelection();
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
                                resetStage();
                            }
                        } else if (pressed == 2) {
                            // selectedIndex stays within 0 to bonusCount - 1.
                            if (selectedIndex < bonusCount - 1) {
                                ++selectedIndex;
                                playEffect(14);
                                resetStage();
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
                                if (musicOn && !effectsOn) {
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
                            initMenu();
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
                            resetTitleScreen();
                        }
                        if (isLocked) {
                            updatePosition();
                            isLocked = false;
                            setupSlots();
                            resetTitleScreen();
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
                            resetResultScreen();
                        }
                        if (isLocked) {
                            updatePosition();
                            isLocked = false;
                            generatePattern();
                            resetResultScreen();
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
                            resetScreen();
                        }
                        if (isLocked) {
                            updatePosition();
                            startLevel(animTick);
                            isLocked = false;
                        }
                        // The stop value is stopTime; this round's code works on it under the name
                        // stageIndex, and it is stored back at the end of the case.
                        int stageIndex = stopTime;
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
                        stopTime = stageIndex;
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
                            resetTimers();
                        }
                        if (isLocked) {
                            updatePosition();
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
                        handleCodeInput();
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
                        // The update and the paint name the help state differently: the paint
                        // counts the wrapped lines, the update turns the pages.
                        deathCount = helpLineCount;
                        updateCursor();
                        helpPage = branchSlot;
                        helpPageOffset = bonusLevel;
                        helpTopic = branchLevel;
                        helpMode = branchFlag;
                        helpScroll = branchCol;
                        break;
                    }
                    case 59: {
                        updateMessage2();
                        break;
                    }
                    case 60: {
                        updateNameEntry();
                        break;
                    }
                    case 61: {
                        handleOptionsInput();
                        break;
                    }
                    case 62: {
                        controlDate();
                        break;
                    }
                    case 63: {
                        copyQuestionState(true);
                        updateMenuSelect();
                        copyQuestionState(false);
                        break;
                    }
                    case 64: {
                        copyQuestionState(true);
                        handleMenuAction();
                        copyQuestionState(false);
                        break;
                    }
                    case 65: {
                        updateRewardScreen();
                        introStep = rewardStage;
                        break;
                    }
                    case 66: {
                        if (isPressed(11) || isPressed(5)) {
                            stopMusic();
                            playEffect(26);
                            if (gameMode == 3) {
                                setPendingAction(69);
                            } else {
                                // Each game sets its first round up when entered (screen 48's
                                // prepareRound reads the card sheet only that game loads).
                                setPendingAction(highScores[bonusIndex]);
                            }
                            resetLevel();
                            bossFlag = true;
                            // The game is active from here on: the switch must not wait, or the
                            // session gate pushes the ready countdown over this screen instead.
                            shakeOffset = -30;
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
                            prepareScreen();
                            busyFlag = false;
                        }
                        if (dirtyFlagN) {
                            String text = readString(2050 + boardTop * 6);
                            showMessage(text != null ? text : "null", 0, 2, 21, 118, 20, 1, 2);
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
                            } else if (phase >= 3 && !tryCompleteLevelQuest()) {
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
                                int[] counts = new int[6];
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
                                bonusTimer = 0;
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
                        updateGameplay();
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
                        checkAndOpenSlot();
                        break;
                    }
                    case 84: {
                        updateMenu();
                        break;
                    }
                    case 85: {
                        updateSettings();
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
                        handleFireKey();
                        break;
                    }
                    case 93: {
                        handleSelectKey();
                        break;
                    }
                    default:
                        break;
                }

                // dailyTestOpen and quizOpen are recomputed from the time limits only while their own
                // timers are not running.
                if (!dailyTestWaiting) {
                    dailyTestOpen = isTimeLimitReached(0);
                }
                if (!quizWaiting) {
                    quizOpen = isTimeLimitReached(1);
                }
                if (dailyTestWaiting) {
                    delayMillis -= (long) frameDelta;
                }
                // When delayMillis runs out, or when everything is unlocked, the dailyTestWaiting
                // timer ends and a rebuild is requested. effectDelayMs below works the same way
                // for quizWaiting.
                if (delayMillis < 0L || allUnlocked) {
                    dailyTestWaiting = false;
                    delayMillis = 0L;
                    needsRebuild = true;
                }
                if (quizOpen && screenId == 73 && !endingFlag) {
                    busyFlag = true;
                }
                if (quizWaiting) {
                    effectDelayMs -= (long) frameDelta;
                }
                if (effectDelayMs < 0L || allUnlocked) {
                    quizWaiting = false;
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

    private static short[] shortTable;
    private static boolean paused;
    private static int scrollX1;
    private static int scrollX2;
    private static int targetTick;
    private static int moveStep;
    private static int moveDelay;
    private static int optionIndex;
    private static int[] itemColors;
    private static int stage;
    private static int round;
    private static int answerValue;
    private static int resultValue;
    private static boolean firstLaunch;
    private static boolean infoReady;
    private static int titleIndex;
    private static int difficulty;
    private static boolean overlayActive;
    private static Animator controller;
    private static int roundNumber;
    private static int missCount;
    private static boolean actionSaved;
    private static int action;
    private static String inputText;
    private static Image popupImage;
    private static int lastPosition;
    private static int[] prefixIndices;
    private static int[] suffixIndices;
    /** Records of 12 ints: [0] = id, [7] = popup argument. */
    private static int[] itemTable;
    private static boolean infoVisible;
    private static int selectedId;
    public static Graphics graphics = null;

    private static void drawSelection() {
        if (active && overlayActive && screenId != 87 && screenId != 0) {
            return;
        }
        paintScreen();
        if (dropPending) {
            int id = activeQuestId;
            int found = -1;
            if (activeQuestId >= 0) {
                // ids below 1000 are looked up in the item table, higher ranges map to fixed popups
                if (id < 1000) {
                    // Records are 12 ints long; the first record whose id matches wins. An id that
                    // isn't found draws nothing more.
                    for (int index = 0; index < menuTable.length; index += 12) {
                        if (menuTable[index] == id) {
                            found = index;
                            break;
                        }
                    }
                    if (found >= 0) {
                        openPopup(16, menuTable[found + 7]);
                        return;
                    }
                    return;
                }
                if (id < 2000) {
                    // Ids 1000..1999 map to popup arguments 504..1503, and ids 2000..2999 map to
                    // 512..1511.
                    openPopup(17, id + 504 - 1000);
                    return;
                }
                if (id < 3000) {
                    openPopup(17, id + 513 - 1 - 2000);
                    return;
                }
                String label = readString(0 + prefixIndices[0]) + " " + readString(80) + " "
                        + readString(42 + suffixIndices[0]);
                if (advanceMessage()) {
                    drawText(label, 64, 60, 16);
                }
            }
        }
    }

    private static void updateState() {
        if (active && screenId != 8 && screenId != 9 && screenId != 10 && screenId != 11) {
            if (gameMode != 0 && gameMode != 2 && gameMode != 5 && gameMode != 4) {
                if (gameMode == 1) {
                    advanceRound();
                }
            } else {
                if (gameMode != 4) {
                    actionSaved = true;
                    action = defaultScore;
                }
                cursor = 2;
                setPendingAction(0);
            }
        }

        if (!active) {
            leaveScreen();
        }
    }

    // Ends the current screen: the end of tick() then runs updateState().
    private static void resumeTimers() {
        introShown = true;
    }

    private static void drawHint() {
        // blinking hint
        if (frameTime % 10L < 5L) {
            String t = readString(219);
            drawText(t == null ? "null" : t, 64, screenId == 3 ? 132 : screenId != 87 && screenId != 10 ? 150 : 150, 17);
        }
    }

    private static void decrementTimer() {
        if (frameDelta < frameLimit) {
            // Frames whose delta is at frameLimit or above are not deducted from the remaining
            // time.
            frameStamp -= (long) frameDelta;
        }
    }

    private static boolean isTimeUp() {
        // Campaign mode: no timer
        if (isFirstLaunch() && gameMode == 1) {
            return false;
        }
        boolean expired = false;
        decrementTimer();
        // The remaining time is clamped to 0 so the clock never shows a negative value.
        if (frameStamp <= 0L) {
            frameStamp = 0L;
            expired = true;
        }
        return expired;
    }

    private static void drawDefault(int offset) {
        // Campaign mode: no timer
        if (isFirstLaunch() && gameMode == 1) {
            return;
        }

        if (frameStamp > 10000L || frameStamp > 5000L && frameStamp <= 10000L || frameStamp < 5000L) {
            // the clock blinks faster as the remaining time shrinks
            if (frameStamp > 5000L && frameStamp <= 10000L && frameTime % 20L < 10L || frameStamp < 5000L && frameTime % 10L < 5L) {
                sprites[22].drawFrame(graphics, 0, 112, 0, 0, 0, 0);
            } else {
                sprites[22].drawFrame(graphics, 1, 112, 0, 0, 0, 0);
            }

            // Shown as whole seconds, truncated: 4999 ms reads 4.
            drawText(new StringBuffer().append("").append(frameStamp / 1000L).toString(), 119, 2, 19);
        }
    }

    private static void drawHeader() {
        drawGauge(16777215, 16777215, 0, 12, 40, 1, false);
        String t;
        drawText((t = readString(0 + bonusIndex)) == null ? "null" : t, 1, 1, 0);
    }

    /**
     * Draws a message bar; text too wide for the bar scrolls as two copies following each other.
     */
    private static void drawScrollingText(String text) {
        String var4 = text;

        // Scroll state resets only when the message changes, so redrawing the same text every
        // frame keeps scrolling smoothly.
        if (!text.equals(lastMessage)) {
            paused = false;
            lastMessage = var4;
            // Text at least 126 pixels wide scrolls. The measured width is kept in level, which
            // the wrap bounds and resetScroll reuse.
            if ((level = measureText(var4, 0)) >= 126) {
                paused = true;
                resetScroll();
            }
        }

        drawGauge(-15509249, 16777215, -2, 16, 132, 13, true);

        if (boardShown) {
            if (paused) {
                // Each copy moves 2 pixels per frame. Once it is fully off the left edge it jumps
                // forward by twice (width + 32), landing behind the other copy, so the two keep
                // alternating with a 32-pixel gap.
                if ((scrollX1 -= 2) < -(level + 32 + 64)) {
                    scrollX1 += (level + 32) << 1;
                }
                if ((scrollX2 -= 2) < -(level + 32 + 64)) {
                    scrollX2 += (level + 32) << 1;
                }
                drawText(var4, 128 + scrollX1, 17, 16);
                drawText(var4, 128 + scrollX2, 17, 16);
                return;
            }
            drawText(var4, 64, 17, 16);
        }
    }

    private static void resetScroll() {
        scrollX1 = 0;
        // The second copy starts one text width plus a 32-pixel gap behind the first.
        scrollX2 = 0 + level + 32;
    }

    private static void updatePosition() {
        if (isFirstLaunch() && gameMode == 1) {
            // A right answer in the last round (screen 9's hitResult) moves the initial test's progress on.
            if (hitResult == 1) {
                if (difficulty == 1) {
                    animTick += 10;
                } else if (difficulty == 0) {
                    animTick += 8;
                } else {
                    animTick += 5;
                }
            } else {
                // Outside option 1, the position eases halfway back toward the previous bar height
                // each frame. For example, 40 moving toward 20 becomes 30.
                animTick = barHeight + (animTick - barHeight) / 2;
            }

            barHeight = animTick;

            // The message is hidden after three attempts, counting hits and misses together.
            if (bonusTimer + bonusCount2 >= 3) {
                hideMessage(10);
                return;
            }
            return;
        }
        frame2 = 98;

        if (gameMode != 0 && gameMode != 4 && gameMode != 2 && gameMode != 5 && gameMode != 2) {
            animTick = frame + barWidth;
        } else if ((animTick = barWidth + cursorSlot * 33) < cursorSlot * 33) {
            animTick = cursorSlot * 33;
            lapCount = 0;
        }

        if (animTick < 0) {
            animTick = 0;
        }
        // The position is kept within 0..98, and in mode 1 it is further kept within -10..+45 of
        // lastPosition.
        if (animTick > frame2) {
            animTick = frame2;
        }

        if (gameMode == 1) {
            if (animTick < lastPosition - 10) {
                animTick = lastPosition - 10;
            }
            if (animTick > lastPosition + 45) {
                animTick = lastPosition + 45;
            }
        }
    }

    private static void accumulateTime() {
        if (!boardShown) {
            return;
        }
        elapsedTime += (long) frameDelta;
    }

    /**
     * a * b / 50, rounded half up.
     */
    private static int computeChecksum(int a, int b, int c) {
        int result = (a * b) / 50;
        // Rounds half up from the remainder. For a=7, b=9: 63/50 is 1 with remainder 13, so the
        // result is 1. For a=5, b=5: 25/50 is 0 with remainder 25, so the result is 1. The
        // parameter c is not used.
        if (((a * b) - (result * 50)) >= 25) {
            result++;
        }
        return result;
    }

    /**
     * Operator symbol for a type: 0="+", 1="-", 2="*", 3="/".
     */
    private static String operatorSymbol(int type) {
        return (type == 0) ? "+" : ((type == 1) ? "-" : ((type == 2) ? "*" : ((type == 3) ? "/" : "")));
    }

    /**
     * Applies the operator of the given type to two ints.
     */
    private static int applyOperator(int left, int type, int right) {
        // Type 3 is integer division, truncating toward zero, and throws when right is 0. Unknown
        // types yield 0.
        return (type == 0) ? (left + right) : (type == 1) ? (left - right) : (type == 2) ? (left * right) : (type == 3) ? (left / right) : 0;
    }

    private static void allocateWeights(int size) {
        itemColors = new int[size];
        cumulativeWeights = new int[size];
        pageIndex2 = 0;
    }

    private static void addWeight(int item, int weight) {
        // There is no bound check: adding more items than allocateWeights was sized for throws.
        itemColors[pageIndex2] = item;
        if (pageIndex2 == 0) {
            cumulativeWeights[pageIndex2] = weight;
        } else {
            // Each slot stores the running total of all weights added so far, so the last slot
            // holds the sum that pickWeighted rolls against.
            cumulativeWeights[pageIndex2] = weight + cumulativeWeights[pageIndex2 - 1];
        }
        pageIndex2++;
    }

    /** Picks one added item at random, proportionally to its weight. */
    private static int pickWeighted() {
        // With nothing added, 0 is returned as the item.
        if (pageIndex2 == 0) {
            return 0;
        }
        int roll = randomRange(0, cumulativeWeights[pageIndex2 - 1]);
        int cursor = 0;
        // Finds the first entry whose running total is above the roll. With weights 3 and 5 the
        // totals are 3 and 8, so rolls 0 to 2 give the first item and 3 to 7 the second.
        // The loop relies on the roll staying below the last total.
        for (; roll >= cumulativeWeights[cursor]; cursor++) { }
        return itemColors[cursor];
    }

    private static void releaseWeights() {
        itemColors = null;
        cumulativeWeights = null;
        pageIndex2 = 0;
    }

    /** Returns differ distinct random indices taken from 0..bounds-1. */
    private static int[] pickUniqueIndices(int appNumber, int bounds, int differ) {
        int[] result = new int[differ];
        int total = bounds;
        int[] available = new int[bounds];
        for (int arrayIndex = 0; arrayIndex < total; arrayIndex++) {
            available[arrayIndex] = arrayIndex;
        }
        // Taken slots are marked -1 and rerolled until a free one is hit, so differ must not
        // exceed bounds or the loop never ends. It also slows as the free slots run out.
        for (int arrayIndex = 0; arrayIndex < differ; arrayIndex++) {
            int slot;
            do {
                slot = randomRange(0, total);
            } while (available[slot] == -1);
            result[arrayIndex] = available[slot];
            available[slot] = -1;
        }
        return result;
    }

    private static void drawGauge(int gaugetype, int color, int y, int x1, int y1, int x2, boolean extendedDepth) {
        graphics.setColor(gaugetype);
        graphics.fillRect(y, x1, y1, x2);
        if (extendedDepth) {
            graphics.setColor(color);
            // The outline is drawn one pixel outside the filled area on every side.
            graphics.drawRect(y - 1, x1 - 1, y1 + 1, x2 + 1);
        }
    }

    private static void drawPanel(int titleColor, int menuColor, int ticketColor, int x, boolean tooltipActive) {
        if (tooltipActive) {
            graphics.setColor(ticketColor);
            // The tooltip variant draws a frame 1 pixel larger on each side, then the same 46x29
            // inner fill as the plain variant.
            graphics.fillRect(x - 1, 19, 50, 33);
            graphics.setColor(menuColor);
            graphics.fillRect(x + 1, 21, 46, 29);
            return;
        }
        graphics.setColor(titleColor);
        graphics.fillRect(x, 20, 48, 31);
        graphics.setColor(menuColor);
        graphics.fillRect(x + 1, 21, 46, 29);
    }
    private static int idleTicks;
    private static int playPhase;
    private static boolean inputLocked;
    private static int textScroll;
    private static int textLine;
    private static int menuTop;
    private static int blinkTimer;
    private static int rawScore;
    private static int runMode;
    private static int hitResult;
    private static int lastHitResult;
    private static int popupId;
    private static int noteIndex;
    private static int noteTimer;
    private static int beatTime;
    private static int beatCount;
    private static int reserveCount;
    private static int hoverIndex;
    private static int markerX;
    private static int markerY;
    private static int[] noteTimes;
    private static int[] noteTypes;
    private static int focusIndex;
    private static int fadeLevel;
    private static boolean screenReady;
    private static int menuScroll;
    private static boolean soundReady;
    private static boolean musicPlaying;
    private static int stageCount;
    private static int[][] levelData;
    private static int pageIndex;
    private static int[] helpItems;
    private static int pickTimer;
    private static int currentPick;
    private static int[] shuffledOrder;
    private static int meterX;
    private static int meterY;
    private static int meterWidth;
    private static int meterHeight;
    private static int needleX;
    private static int needleY;
    private static boolean bonusShown;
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
    private static RecordStore dataStore;
    private static int iconWidth;
    private static int cursorX;
    private static int animPhase;
    private static int flashPhase;
    private static int accuracy;
    private static int gradeLevel;
    private static int performancePoints;
    private static boolean effectActive;
    private static int defaultChoice;
    private static boolean exitFlag;
    private static int messageId;
    private static int scrollX;
    private static boolean replayFlag;
    private static int baseSpeed;
    private static int speedTenths;
    private static int menuTimer;
    private static int menuFrame;
    private static int[] skillRatings;
    private static int tickCount;
    private static int[] iconIds;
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
    private static boolean debugFlag;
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
    private static int gridLeft;
    private static int gridWidth;
    private static int gridHeight;
    private static int dataStep;
    private static int pageCount;
    private static boolean confirmFlag2;
    private static int screenTicks;
    private static int[][] pointTable;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;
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
    private static boolean autoplay;
    private static boolean menuLocked;
    private static boolean roundActive;
    private static long stageStartTime;
    private static int stageSlot;
    private static int worstTab;
    private static int worstPoints;
    private static int bestPoints;
    private static int bestTab;
    private static int[] slotRanks;
    private static int flashCount;
    private static int returnScreenId;
    private static int[] itemTypes;
    private static byte[] saveData;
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
    private static void enterScreen() {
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
            default: {
            }
                break;
            case 0: {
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
                    // This switch names the chosen game stageIndex (the menus set bonusIndex).
                    stageIndex = bonusIndex;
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
                // The update of screen 0 reads the queues, the count and the index under its own
                // names, and its paint reads the variant as cellCount.
                loadQueue = layoutB;
                extraLoadQueue = layoutC;
                unloadQueue = layoutD;
                extraUnloadQueue = gridTiles;
                loadCount = menuItemCount;
                loadIndex = menuSelection;
                cellCount = cursor;
                // paintTitle (variants 3 and 5 here, and screen 66) reads the variant as stageType,
                // and getAnimIndex reads the game mode as routeMode (no track in the questionnaire's mode 3).
                stageType = cursor;
                routeMode = gameMode;
                // paintTitle (this loader and screen 66) and getAnimIndex read the category and
                // its palette slot under their own names.
                routeStep = activeTab;
                stageLevel = activeSlot;
            }
                break;
            case 1: {
            }
                break;
            case 2: resetGame(); break;
            case 3: {
                gateDelayMillis = System.currentTimeMillis();
                stopMusic();
                playTrackOnce(9);
            }
                break;
            case 4: {
                computeDifficulty();
                stageIndex = 0;
                // levelData rows can differ in length per tab, so the stage count is read again
                // every time this screen opens.
                bonusCount = optionCount = levelData[activeTab].length;
                // choiceRows[activeTab][1] is added to 277, so each tab shows its own text entry.
                drawStringById(277 + choiceRows[activeTab][1], 35, 37, 77, 75, 40, 0, 3);
                selectedIndex = 0;
                refreshSelection();
            }
                break;
            case 5: {
                unloadResource(0, 16);
                unloadResource(0, 15);
                gameMode = 0;
                selectedIndex = 0;
                resetCounters();
                hoverIndex = -1;
                fadeStep = 0;
            }
                break;
            case 6: {
                applyPalette(10, helpItems, 7);
                pageIndex = 0;
                clearInput();
                drawStringById(124, 0, 37, 77, 75, 40, 0, 3);
                setViewOffset(4, 0);
                busyFlag = false;
                needsRebuild = true;
                focusIndex = 0;
            }
                break;
            case 8: {
                unloadResource(0, 14);
                computeDifficulty();
                // direction is set to -1 and then overwritten with 1, so it always leaves this
                // case as 1.
                direction = -1;
                hurried = true;
                direction = 1;
                // Update 8 and paint 8 step the countdown frames 1..4 as animFrame.
                animFrame = direction;
                resetCurrentCounter();
                advanceNext = false;
            }
                break;
            case 9: {
                // The games leave the round's result (1 right, -1 wrong) in bonus.
                hitResult = bonus;
                blinkOn = false;
                lastHitResult = hitResult;
                // Both bounds are interpolated by progress as a percentage. Example: with columns
                // 0 and 2 at 300 and 500 and progress 50, targetX is 300 + 200 * 50 / 100 = 400.
                // Columns 1 and 3 give targetY the same way.
                int targetX = timingWindows[stageIndex][0] + (timingWindows[stageIndex][2] - timingWindows[stageIndex][0]) * animTick / 100;
                int targetY = timingWindows[stageIndex][1] + (timingWindows[stageIndex][3] - timingWindows[stageIndex][1]) * animTick / 100;
                needsRebuild = true;
                switch (gameMode) {
                    // Mode 2 uses columns 4 to 7 instead. The case ends in the default's break, so
                    // it never falls through to change the result.
                    case 2: {
                        targetX = timingWindows[stageIndex][4] + (timingWindows[stageIndex][6] - timingWindows[stageIndex][4]) * animTick / 100;
                        targetY = timingWindows[stageIndex][5] + (timingWindows[stageIndex][7] - timingWindows[stageIndex][5]) * animTick / 100;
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
                    if (rawScore < 0 && animTick == 0) {
                        rawScore = 0;
                    }
                    ++combo;
                    int step = 0;
                    if (timing == 1) {
                        ++comboCount2;
                        step = 120;
                    } else if (timing == -1) {
                        ++lateCount;
                        step = 80;
                    } else {
                        ++flatCount;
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
                    ++bonusTimer;
                    int delta = 0;
                    switch (gameMode) {
                        case 2: {
                            // Performance points use the same progress interpolation as the timing
                            // window, from pointTable columns 2 and 3 in mode 2 and columns 0 and
                            // 1 otherwise.
                            delta = pointTable[stageIndex][2] + (pointTable[stageIndex][3] - pointTable[stageIndex][2]) * animTick / 100;
                            break;
                        }
                        default: {
                            delta = pointTable[stageIndex][0] + (pointTable[stageIndex][1] - pointTable[stageIndex][0]) * animTick / 100;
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
                    ++bonusCount2;
                    timing = 0;
                }
                // The feedback paint reads the timing band and the streak, screen 10 the score,
                // under their own names.
                difficulty = timing;
                fastMode = combo;
                actionDelay = displayScore;
                setViewOffset(2, -1);
            }
                break;
            case 10: {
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
                frameB = bonusTimer == 0 ? 0 : bonusTimer * 100 / (bonusTimer + bonusCount2);
                if (combo > bestCombo) {
                    bestCombo = combo;
                }
                // computeTrend and computeRatings read the best streak as colCount.
                colCount = bestCombo;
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
                        skillRatings[activeTab] += animTick * 10 / 3;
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
                break;
            case 11: {
                if (previousKey != 85) {
                    stopMusic();
                }
                initMenu();
            }
                break;
            case 12: {
                screenReady = false;
                resultStep = 0;
                setupSlots();
                resetTitleScreen();
            }
                break;
            case 13: {
                // Example: with iconWidth 20, cursorX is 10 - 31 = -21, which centres a row of 3
                // icons with 2 pixels between them. animPhase does the same for 5 icons with 4
                // pixels between.
                // drawGridCells spaces the cells by cellSize + 1.
                cursorX = ((iconWidth = cellSize = sprites[25].getFrameWidth(0)) >> 1) - (3 * iconWidth + 2 >> 1);
                animPhase = (iconWidth >> 1) - (5 * iconWidth + 4 >> 1);
                screenReady = false;
                generatePattern();
                elapsedTime = 0L;
                resetResultScreen();
            }
                break;
            case 23: {
                screenReady = false;
                startLevel(animTick);
            }
                break;
            case 30: {
                screenReady = false;
                setupGrid(animTick);
            }
                break;
            case 31: {
                screenReady = false;
                loadLevel(animTick);
            }
                break;
            case 39: {
                screenReady = false;
                setupCodes(animTick);
            }
                break;
            case 47: {
                screenReady = false;
                initRound();
                resetMenuScreen();
            }
                break;
            case 48: {
                screenReady = false;
                prepareRound();
                initRound2();
            }
                break;
            case 51: {
                screenReady = false;
                // Each board is 3 cells plus 4 pixels of spacing, and gridLeft centres it within
                // the width of frame 29.
                gridWidth = (cellWidth = sprites[27].getFrameWidth(28)) * 3 + 4;
                gridLeft = sprites[27].getFrameWidth(29) - gridWidth >> 1;
                gridHeight = (cellHeight = sprites[27].getFrameWidth(26)) * 3 + 4;
                // The board's code reads these under other names: a card's cells and their grid
                // (cellWidth3, height), the card's margin (offsetX), the whole pattern's cells and
                // panel at the left (cellInset, panelWidth).
                cellWidth3 = cellWidth;
                height = gridWidth;
                offsetX = gridLeft;
                cellInset = cellHeight;
                panelWidth = gridHeight;
                layoutBoard();
                resetRound();
            }
                break;
            case 58: {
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
                // The help update (updateCursor) keeps the page under its own names.
                branchSlot = returnTab;
                bonusLevel = returnEntry;
                branchLevel = returnStage;
                branchFlag = returnValid;
                branchCol = returnScroll;
                applyPalette(8, returnMenuItems, 5);
                setViewOffset(-1, 0);
            }
                break;
            case 59: {
                gateDelayMillis = System.currentTimeMillis();
                if (pendingCommand == 663) {
                    stampClock(0);
                }
                setViewOffset(-1, -1);
            }
                break;
            case 60: {
                playerName = "";
                cursorRow = -1;
                cursorColumn = -1;
                loadPlayerName();
                drawStatusBox(83, 0, 15);
                try {
                    loadResource(0, 13);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                gridRows2 = charTable.length;
                columnCount = charTable[0].length;
                cellSize3 = sprites[13].getFrameWidth(4);
                cellGap = sprites[13].getFrameHeight(4);
                // The keyboard is centred on a 128-pixel width with 3-pixel gaps. For example, 10
                // columns of 10 pixels give (128 - 127) >> 1 = 0.
                gridLeft2 = 128 - (columnCount * cellSize3 + (columnCount - 1) * 3) >> 1;
                wideKeyWidth = sprites[13].getFrameWidth(6);
                // The wide key sits to the right of the last row, whose length may be shorter than
                // keyCols.
                gridEndX = gridLeft2 + charTable[gridRows2 - 1].length * (cellSize3 + 3) + 3;
                int boxW = sprites[13].getFrameWidth(8);
                int boxH = sprites[13].getFrameHeight(8);
                boxOffsetX = wideKeyWidth - boxW >> 1;
                boxOffsetY = cellGap - boxH >> 1;
                if (saveData[547] == 1) {
                    setViewOffset(4, 0);
                } else {
                    setViewOffset(4, -1);
                }
                cursorRow = 0;
                cursorColumn = 0;
                // Typing is open again (a confirmed name closed it; 61 and settings come back here).
                nameConfirmed = false;
                needsRebuild = true;
            }
                break;
            case 61: {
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
                break;
            case 62: {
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
                dateField = 0;
                needsRebuild = true;
            }
                break;
            case 63: {
                tipScroll = 0;
                pageNumber = 0;
                tipTimer = 0;
                // Tip ids are 93 plus an even offset, taken from randomRange(0, 10) and doubled.
                // The loop rerolls until the id differs from the last tip shown, so it only ends
                // when randomRange can return more than one value.
                choiceIndex = 93 + (randomRange(0, 10) << 1);
                while (previousTipId == choiceIndex) {
                    choiceIndex = 93 + (randomRange(0, 10) << 1);
                }
                previousTipId = choiceIndex;
                defaultChoice = 0;
                // The update reads the step, the frame count and the answer menu's row under its own names.
                cameraTick = pageNumber;
                beatTimer = tipTimer;
                dialogIndex = defaultChoice;
                drawStringById(90, 0, 42, 26, 77, 60, 0, 7);
                setViewOffset(-1, -1);
            }
                break;
            case 64: {
                pageNumber = 0;
                // The update reads the step as cameraTick.
                cameraTick = pageNumber;
                drawStringById(92, 0, 42, 26, 77, 60, 0, 5);
                setViewOffset(-1, -1);
            }
                break;
            case 65: {
                phaseTimer = 0L;
                drawStringById(79, 0, 37, 72, 75, 62, 0, 7);
                loadStep = 1;
                // The update starts at its first stage (the paint reads the stage as introStep).
                rewardStage = 0;
                setViewOffset(-1, -1);
            }
                break;
            case 66: {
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
                break;
            case 67: {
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
                    // paintRouteMap reads its blink clock (0: the slide-in runs), the slide, the blink
                    // count and the current category under its own names.
                    blinkStartTick = 0L;
                    slideOffset = cameraY;
                    blinkCount = cameraOffset;
                    routeStep = activeTab;
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                resetBoardScreen();
                setViewOffset(-1, -1);
            }
                break;
            case 68: {
                defaultChoice = commandId == 34 ? 0 : 1;
                computeDifficulty();
                applyPalette(4, keyMap, 2);
                int viewX = 4;
                if (commandId == 664 || commandId == 666 || pageNumber == pageTotal) {
                    viewX = -1;
                }
                setViewOffset(viewX, -1);
                focusIndex = defaultChoice;
                // The dialog's update and paint keep the choice in dialogIndex.
                dialogIndex = defaultChoice;
                needsRedraw = true;
            }
                break;
            case 69: {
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
                // The update and paint of screen 69 read this state under their own names: the mode,
                // the frames left to draw the answers, the count-up value, the number of answers
                // given, the question and the answer order. The first question opens on its first
                // answer, with an empty tally.
                mode = runMode;
                flashTimer = playPhase;
                counter = speedTenths;
                cellWidth = pickIndex;
                boardTop = currentPick;
                keyCodes = shuffledOrder;
                menuRow = itemCount2 = boardLeft = 0;
            }
                break;
            case 70: {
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
                // drawHud and updateGameplay read the phase, the count and the bar chart's slide-in
                // under their own names.
                mode = runMode;
                counter = speedTenths;
                horizonY = scrollX;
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
                break;
            case 73: {
                drawStringById(672, 0, 37, 77, 75, 40, 0, 3);
                activeSlot = 0;
                onEnterMenu();
                setViewOffset(4, -1);
                endingFlag = false;
            }
                break;
            case 74: {
                runMode = 0;
                // handleStartInput reads the phase as mode; updateRank's second comments are those of the
                // test's weakest and best category (screen 10 sets them).
                mode = runMode;
                anchorX = worstTab;
                anchorY = bestTab;
                updateRank();
                drawStringById(holdCount, 0, 42, 26, 77, 60, 0, 5);
                resetBoardScreen();
                setViewOffset(-1, -1);
            }
                break;
            case 75: {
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
                glyphWidths = sprites[0].wrapText(currentText, 120, false);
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
                break;
            case 76: {
                releaseImages();
                String text = readString(342);
                Progress.setText(text == null ? "null" : text);
                // When no save exists yet, byte 1 is set and saved at once so that later launches
                // find a save.
                if (!hasSaveData()) {
                    saveData[1] = 1;
                    saveGame(true);
                }
                int width = sprites[20].getFrameWidth(0);
                int height = sprites[20].getFrameHeight(0);
                int offsetX = sprites[20].getFirstX();
                int offsetY = sprites[20].getFirstY();
                // The image is drawn with the sprite origin subtracted so frame 0 fills it from
                // the corner. It is never stored after this case.
                Image image = Image.createImage(width, height);
                Graphics graphics = image.getGraphics();
                sprites[20].drawFrame(graphics, 0, -offsetX, -offsetY, 0, 0, 0);
                setViewOffset(-1, -1);
            }
                break;
            case 78: {
                releaseImages();
                Progress.reset();
                clearInput();
            }
                break;
            case 84: setupMenu(); break;
            case 85: {
                applyPalette(3, iconIds, 7);
                removeMenuItem(632, true);
                setViewOffset(4, 0);
                needsRedraw = true;
            }
                break;
            case 86: buildMenu(); break;
            case 87: {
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
                // The comment box below is drawn only at shakeOffset 0; the game start left it at
                // -30, and while cursor is 3 it does not climb back by itself.
                shakeOffset = 0;
                if (animFrame3 == 0) {
                    drawStringById(167, 0, 37, 77, 75, 62, 0, 5);
                } else {
                    // Each grade above 0 has three message variants chosen at random, starting
                    // from 168.
                    drawStringById(168 + (animFrame3 - 1) * 3 + randomRange(0, 3), 0, 37, 77, 75, 62, 0, 5);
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
                break;
            case 88: initStats(); break;
            case 89: {
                applyPalette(9, altLayout, 7);
                removeMenuItem(632, true);
                setViewOffset(4, 0);
            }
                break;
            case 90: resetMenuState(); break;
            case 91: resetMenuState(); break;
            case 92: closeMenu(); break;
            case 93: {
                applyPalette(1, alertIds, 5);
                busyFlag = false;
                setViewOffset(4, 0);
            }
                break;
        }
    }
    private static int pauseCounter;
    private static int yOffset;
    private static int bannerY;
    private static int queueSize;
    private static int cursorDir;
    private static int[] menuItems;
    private static int itemCount;
    private static int listScrollY;
    private static int[] buttonColors;
    private static int animSpeed;
    private static int barOffset;
    private static int barX2;
    private static int codeCount;
    private static int dialogWidth;
    private static int[] equationTerms;
    private static int[][] codeRows;
    private static int bonusCount2;
    private static int cellWidth2;
    private static int brightness;
    private static int buttonState;
    private static int boxX;
    private static int frameCount;
    private static int bannerY2;
    private static int colorIndex;
    private static boolean bonusDone;
    private static int actionType;
    private static int actionParam;
    private static int branchSlot;
    private static int bonusLevel;
    private static boolean overlayMode;
    private static int promptMode;
    private static int branchFlag;
    private static int beatTimer;
    private static int phase2;
    private static int targetPhase;
    private static int altChoice;
    private static int expectedBeat;
    private static int choiceIndex;
    private static int[] beatPattern;
    private static int introStep;
    private static int cellOffsetY;
    private static boolean[] flags;
    private static int currentRound;
    private static int delayTicks;
    private static int bestScore;
    private static int lastDirection;
    private static int bottomHintId;
    private static int levelPos;
    private static int levelLength;
    private static int[][] helpEntries;
    private static int channelIndex;
    private static int lastTextHeight;
    private static boolean drawEnabled;
    private static int infoPage;
    private static int infoParam;
    private static int helpPage;
    private static int helpTopic;
    private static int helpPageOffset;
    private static int helpMode;
    private static int helpTextColor;
    private static int helpScroll;
    private static int helpLineCount;

    private static void paintScreen() {

        // These screens are first drawn into the off-screen buffer
        if (screenId >= 12 && screenId <= 52 || screenId == 2 || screenId == 5 || screenId == 4 || screenId == 6 || screenId == 84 || screenId == 60 || screenId == 62 || screenId == 61 || screenId == 69 || screenId == 87) {
            // Swap the screen target to the off-screen buffer: the block below draws into
            // bufferGraphics, and backBuffer keeps the real screen Graphics so each case can
            // switch back before blitting backgroundImage.
            backBuffer = graphics;
            graphics = bufferGraphics;
        }

        switch (screenId) {
            case 12: {
                // The static board is only rebuilt while needsRebuild is set; later frames reuse
                // the buffered image and only redraw the moving parts.
                if (needsRebuild) {
                    renderScreen();
                    drawHeader();
                }

                // needsRebuild is cleared only once boardShown is true, so the board keeps being
                // rebuilt every frame until it is shown.
                if (boardShown && needsRebuild) {
                    sprites[24].drawFrame(graphics, 24, bannerY2, 118, 0, 0, 0);
                    sprites[24].drawFrame(graphics, 24, 128 + bannerY2, 118, 0, 0, 0);
                    needsRebuild = false;
                }
                // Restore the screen Graphics and copy the buffered background to it; everything
                // drawn after this point is redrawn each frame on top of that copy.
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if (boardShown) {

                    drawScrollingText(String.valueOf(readString(308)));

                    int var1 = 25;
                    int var3 = 27;
                    if (hasBonus3) {
                        // With hasBonus3 set, a held key 3 swaps the left frame from 25 to 26, or
                        // else a held key 4 swaps the right frame from 27 to 28; only one of them
                        // can be swapped in a frame.
                        if (isHeldPrev(3)) {
                            var1 = 26;
                        } else if (isHeldPrev(4)) {
                            var3 = 28;
                        }
                    }

                    sprites[24].drawFrame(graphics, var1, 32, 150, 0, 0, 0);
                    sprites[24].drawFrame(graphics, var3, 96, 150, 0, 0, 0);
                    // Each piece is drawn while it is still moving, or while textTable is missing
                    // or unfinished; once it has stopped and textTable has finished it is no
                    // longer drawn.
                    if (!centerBall.isStopped() || textTable == null || !textTable.isFinished()) {
                        // While Animator is locked, only frame 0 of the animation is drawn at the
                        // current position instead of advancing it through draw().
                        if (Animator.isLocked()) {
                            sprites[24].drawAnimFrame(graphics, centerBall.animId, 0, centerBall.posX, centerBall.posY, 0, 0);
                        } else {
                            centerBall.draw();
                        }
                    }

                    if (!ballPaddle.isStopped() || textTable == null || !textTable.isFinished()) {
                        if (Animator.isLocked()) {
                            sprites[24].drawAnimFrame(graphics, ballPaddle.animId, 0, ballPaddle.posX, ballPaddle.posY, 0, 0);
                        } else {
                            ballPaddle.draw();
                        }
                    }

                    // After the launch the finished text animation stays on its last frame;
                    // getFrameCount minus one gives that index, so a 6-frame animation holds on
                    // frame 5.
                    if (ballsLaunched && textTable.isFinished()) {
                        int lastFrame = sprites[24].getFrameCount(textTable.animId) - 1;
                        sprites[24].drawAnimFrame(graphics, textTable.animId, lastFrame, textTable.posX, textTable.posY, 0, 0);
                    }

                    if (!cardA.isStopped() || textTable == null || !textTable.isFinished()) {
                        // Without hasBonus3 a moving card shows only its first frame; draw() is
                        // used once it has stopped or when hasBonus3 is set.
                        if (!cardA.isStopped() && !hasBonus3) {
                            sprites[24].drawAnimFrame(graphics, cardA.animId, 0, cardA.posX, cardA.posY, 0, 0);
                        } else {
                            cardA.draw();
                        }
                    }
                }
                drawDefault(-1);
                break;
            }
            case 13:
                if (needsRebuild) {
                    renderScreen();
                    drawHeader();
                }
                if (boardShown && needsRebuild) {
                    needsRebuild = false;
                }
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawDefault(-1);
                if (boardShown) {
                    drawScrollingText(String.valueOf(readString(305)));
                    // drawGridCells gets false when previousKey is 9 and true otherwise.
                    if (previousKey == 9) {
                        drawGridCells(colorIndex, 64, 86, false);
                    } else {
                        drawGridCells(colorIndex, 64, 86, true);
                    }
                }
                break;
            case 23:
                if (needsRebuild) {
                    renderScreen();
                    drawHeader();
                }
                if (boardShown && needsRebuild) {
                    needsRebuild = false;
                    // Layer 25 goes into the buffer only while animFrame2 is negative and no alert
                    // is shown; it is baked into the board, so it stays until the next rebuild.
                    drawLayerAt(23, 22, 0, 0);
                    if (animFrame2 < 0 && !alertFlag) {
                        drawLayerAt(23, 25, 0, 0);
                    }
                }

                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);

                drawDefault(-1);
                if (boardShown) {
                    drawScrollingText(String.valueOf(readString(317)));
                    if (finishFlag) {
                        drawLayerAt(23, 24, 0, 0);
                    } else if (animFrame2 <= 5000) {
                        drawLayerAt(23, 23, 0, 0);
                    }

                    if (alertFlag) {
                        drawScore(stopTime);
                    }

                    // An alert shows stageIndex; otherwise animFrame2 is shown only on the first
                    // run or while it is negative.
                    if ((firstRun || animFrame2 < 0) && !alertFlag) {
                        drawScore(animFrame2);
                    }

                    if (animFrame2 > 5000) {
                        drawWeightedSprite(9, 1, (long) frameCounters[scoreIndex], 39, 31);
                        drawWeightedSprite(23, 0, (long) frameCounters[scoreIndex], 0, 0);
                    }
                    // Ranges are exclusive at the ends: 1..1000 uses frame 1 and 1001..2999 uses
                    // frame 2; exactly 3000 or more uses neither, and this is skipped when
                    // previousKey is 9.
                    if (previousKey != 9 && animFrame2 > 0) {
                        if (animFrame2 > 1000 && animFrame2 < 3000) {
                            drawWeightedSprite(23, 2, (long) frameCounters[scoreIndex], 0, 0);
                        } else if (animFrame2 > 0 && animFrame2 <= 1000) {
                            drawWeightedSprite(23, 1, (long) frameCounters[scoreIndex], 0, 0);
                        }
                    }
                }
                break;
            case 31:
                if (needsRebuild) {
                    renderScreen();
                    drawHeader();
                }
                if (boardShown && needsRebuild) {
                    needsRebuild = false;
                    drawBoard();
                    drawTimeline();
                }
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if (boardShown) {
                    // Step between bar slots: the width left after both margins is split over
                    // length minus 1 gaps. For example, barStartX 14 and 5 bars give (128-28)/4 =
                    // 25, so slot 2 is at x 64. This throws when barWidths has only one entry.
                    int var1 = (128 - 2 * barStartX) / (barWidths.length - 1);
                    drawWeightedSprite(1, 3, 0L, barStartX + pickIndex * var1, barY);
                }

                if (boardShown) {
                    drawScrollingText(String.valueOf(readString(294)));
                }

                drawDefault(-1);
                break;
            case 30:
                paintGame();
                break;
            case 39:
                if (needsRebuild) {
                    renderScreen();
                    drawHeader();
                }
                if (boardShown && needsRebuild) {
                    needsRebuild = false;
                    drawLayerAt(29, 5, 0, 0);
                    drawCodeRows();
                    // The cursor moves on a 2-column grid: cursor2 % 2 picks the column (x 35 or
                    // 77) and cursor2 / 2 picks the row (y 45, 89, ...).
                    drawWeightedSprite(1, 3, 3L, 35 + 42 * (cursor2 % 2), 45 + 44 * (cursor2 / 2));
                }

                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if (boardShown) {
                    if (codeMode != 2) {
                        drawScrollingText(readString(322) + " " + readString(323));
                    } else {
                        String var1 = String.valueOf(readString(322));
                        String var2 = String.valueOf(readString(324));
                        // Which sprite frame is shown after the label comes from the first column
                        // of the codeRows row picked by cellWidth2.
                        int var3 = 0 + codeRows[cellWidth2][0];
                        int var4 = measureText(var1, 16);
                        int var5 = measureText(var2, 16);
                        // The gap after the first text is 2 pixels, or 4 when there is a second
                        // text; together with the fixed 9 it sets where the second string starts.
                        int var6 = 2;
                        if (var2.length() > 0) {
                            var6 += 2;
                        }

                        int var7 = var4 + var5 + 9 + var6;
                        drawGauge(-15509249, 16777215, -2, 15, 132, 14, true);
                        // Centre the line on the 128-pixel screen. For example, total width 100
                        // gives (128-100)>>1 = 14.
                        int var8 = 128 - var7 >> 1;
                        // Text wider than the screen scrolls with the frame time
                        if (var7 > 128) {
                            // The start position wraps with period var4 + 128 + var5. The whole
                            // text enters from the right edge and leaves before it comes back;
                            // var6 and the 9-pixel gap are not part of that period.
                            var8 = (int) (128L - frameTime % (var4 + 128 + var5));
                        }

                        drawText(var1, var8, 17, 0);
                        drawText(var2, var8 + var4 + 9 + var6, 17, 0);
                        // The icon sits just past the first string; screens 21 and 37 move it one
                        // more pixel. This block only runs while screenId is 39, so that check
                        // never passes here.
                        int var9 = var8 + var4 + 2;
                        if (screenId == 21 || screenId == 37) {
                            ++var9;
                        }

                        drawWeightedSprite(29, var3, (long) frameCounters[scoreIndex], var9 + 4, 22);
                    }
                }
                drawDefault(-1);
                break;
            case 47:
                if (needsRebuild) {
                    renderScreen();
                    drawHeader();
                }
                if (boardShown && needsRebuild) {
                    needsRebuild = false;
                    // Build the equation text as term, operator, term, relation, term, and
                    // optionally a second operator and term. A relation code outside 0..3 adds no
                    // relation text, and operator code 4 in slot 5 means there is no trailing
                    // part.
                    String var1 = equationTerms[0] + operatorSymbol(equationTerms[1]) + equationTerms[2];
                    switch (equationTerms[3]) {
                        case 0:
                            var1 = var1 + " = ";
                            break;
                        case 1:
                            var1 = var1 + " > ";
                            break;
                        case 2:
                            var1 = var1 + " < ";
                            break;
                        case 3:
                            var1 = var1 + " ! ";
                    }

                    var1 = var1 + equationTerms[4];
                    // equationTerms must hold at least 7 entries whenever slot 5 is not 4.
                    if (equationTerms[5] != 4) {
                        String var2 = var1 + operatorSymbol(equationTerms[5]);
                        var1 = var2 + equationTerms[6];
                    }

                    drawGlyphs(var1.getBytes(), 64, 39, 2);
                    drawGauge(16738641, 16777215, 26, 80, 36, 22, cursor2 == 0);
                    drawGauge(16738641, 16777215, 67, 80, 36, 22, cursor2 == 1);
                    drawText(String.valueOf(readString(336)), 44, 85, 4112 | activeSlot);
                    drawText(String.valueOf(readString(337)), 85, 85, 4112 | activeSlot);
                }

                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if (boardShown) {
                    drawScrollingText(String.valueOf(readString(325)));
                    if (cursor2 == 0) {
                        drawWeightedSprite(1, 3, 3L, 37, 91);
                    } else {
                        drawWeightedSprite(1, 3, 3L, 78, 91);
                    }
                }

                drawDefault(-1);
                break;
            case 48:
                if (needsRebuild) {
                    renderScreen();
                    drawHeader();
                }

                if (boardShown && needsRebuild) {
                    needsRebuild = false;
                    paintChoiceIcons();
                    switch (mode) {
                        case 1:
                            drawChoices(false, 0);
                            break;
                        case 2:
                            drawChoiceHeader(0, 0);
                            drawChoices(true, 0);
                            drawRow(0);
                            break;
                    }
                }
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if (boardShown) {
                    switch (mode) {
                        case 1:
                            drawScrollingText(String.valueOf(readString(329)));
                            break;
                        case 3: {
                            drawScrollingText(String.valueOf(readString(329)));
                            // Mode 3 slides the rows by a quarter of the clip height per step.
                            // var1 is negative, so a smaller channelIndex moves them further;
                            // channelIndex 4 gives no offset.
                            int var1 = -cellOffsetY / 4;
                            int var2 = (4 - channelIndex) * var1;
                            // Each part is drawn under its own clip, and the full 128x160 clip is
                            // set again before leaving so later drawing is not cut off.
                            graphics.setClip(0, 40, 128, cellOffsetY);
                            drawChoices(false, 0);
                            drawChoices(true, var2);
                            graphics.setClip(0, 116, 128, cellOffsetY);
                            drawRow(var2);
                            graphics.setClip(0, 93, 128, 30);
                            drawChoiceHeader(var2, 0);
                            graphics.setClip(0, 0, 128, 160);
                            break;
                        }
                        case 2:
                            drawScrollingText(String.valueOf(readString(330)));
                            break;
                    }
                }

                drawDefault(-1);
                break;
            case 51:
                renderBoard();
                break;
            case 58: {
                if (helpMode == 0) {
                    drawIcon(0);
                    drawTitleBar(false, 21);
                } else {
                    drawIcon(0);
                }
                drawLayerAt(12, 39, 0, 36);
                if (helpMode == 1) {
                    drawText(String.valueOf(readString(21)), 64, 3, 4112 + helpTextColor);
                }
                if (helpPage <= 3) {
                    drawText(String.valueOf(readString(42 + helpPage)), 64, 29, 4112 + helpTextColor);
                }
                // The last three help pages come after the topic entries: length is the first
                // extra page, length+1 the second, length+2 the third. Any lower page uses its
                // topic string.
                String var1 = helpPage == helpEntries.length ? readString(16)
                        : helpPage == helpEntries.length + 1 ? readString(561)
                        : helpPage == helpEntries.length + 2 ? readString(49)
                        : readString(0 + helpTopic);
                drawText(String.valueOf(var1), 64, 17 + (helpPage > 3 ? 5 : 0), 4112 + helpTextColor);
                if (helpMode == 0) {
                    sprites[2].drawFrame(graphics, 3, 16, 28, 0, 0, 0);
                    sprites[2].drawFrame(graphics, 2, 112, 28, 0, 0, 0);
                }
                sprites[0].setFrame(0);
                // "\\1" and "\\0" are markup switches read by the text layout; each body follows a
                // heading from string 25 or 26 and uses the same three extra pages as the title.
                currentText = "\\1" + readString(25) + "\n\\0"
                        + (helpPage == helpEntries.length + 2 ? readString(677)
                        : helpPage == helpEntries.length + 1 ? readString(201)
                        : helpPage == helpEntries.length ? readString(679)
                        : readString(192 + helpTopic))
                        + "\n" + "\\1" + readString(26) + "\n\\0"
                        + (helpPage == helpEntries.length + 2 ? readString(678)
                        : helpPage == helpEntries.length + 1 ? readString(211)
                        : helpPage == helpEntries.length ? readString(680)
                        : readString(202 + helpTopic));
                // layoutText returns a table whose first entry is the wrapped line count; the
                // table is kept in glyphWidths for drawWrapped.
                helpLineCount = (glyphWidths = sprites[0].wrapText(currentText, 120, false))[0];
                sprites[0].drawWrapped(graphics, currentText, glyphWidths, 4, 48, helpScroll, 5, 20, -1);
                // Five lines are visible, so the down arrow shows only while more than five lines
                // remain below helpScroll.
                if (helpLineCount - helpScroll - 5 > 0) {
                    sprites[2].drawFrame(graphics, 1, 64, 118, 0, 0, 0);
                }
                if (helpScroll > 0) {
                    sprites[2].drawFrame(graphics, 0, 64, 46, 0, 0, 0);
                }
                if (helpMode == 0) {
                    // Page number out of 12
                    sprites[0].drawString(graphics,
                            "" + ((helpPage << 1) + (helpPage == 3 ? 1 : 0) + (helpPage == 4 ? 1 : 0) + (helpPage == 6 ? -1 : 0)
                            + (helpPage == 7 ? -2 : 0) + (helpPage == 8 ? -3 : 0) + helpPageOffset + 1) + "/" + 12,
                            1, 1);
                }
                break;
            }
            case 59:
                if (!messageActive) {
                    renderScreen();
                    drawLayerAt(3, 0, 64, 8);
                } else {
                    popValueChecked();
                }
                if (!messageActive) {
                    drawOverlay(bestScore);
                }
                if (messageState == 1) {
                    updateMessage();
                    // The prompt blinks with a 10-frame period: it is shown for frame times 0..4
                    // of every 10.
                    if (frameTime % 10L < 5L) {
                        // screenId is 59 inside this case, so the y of 150 is always used.
                        drawText(String.valueOf(readString(665)), 64, screenId == 3 ? 120 : 150, 17);
                    }
                }
                break;
            case 60:
                paintNameEntry();
                break;
            case 61:
                paintOptions();
                break;
            case 62:
                paintDateSetup();
                break;
            case 64: {
                renderScreen();
                drawTitleBar(true, 15);
                drawOverlay(0);
                updateMessage();
                // The result shows only once the phase reaches its target, two hits are in and
                // more than two delay ticks have passed. The first frame also clears busyFlag.
                if (phase2 == targetPhase && hitCount == 2 && delayTicks > 2) {
                    if (busyFlag) {
                        busyFlag = false;
                    }
                    boolean var1 = false;
                    // choiceIndex is offset by 93 to index beatPattern, so it must be 93 or more
                    // here.
                    if (beatPattern[choiceIndex - 93] == expectedBeat) {
                        var1 = true;
                    }
                    if (!dropPending) {
                        drawWeightedSprite(5, var1 ? 2 : 3, (long) frameCounters[scoreIndex], 106, 120);
                        drawText(String.valueOf(readString(var1 ? 223 : 224)), 88, 95, 4129);
                    }
                    drawHint();
                } else if (hitCount == 2 && delayTicks > 2) {
                    drawHint();
                }
                break;
            }
            case 63:
                drawIcon(0);
                drawTitleBar(true, 15);
                drawOverlay(0);
                updateMessage();
                if (busyFlag && phase2 != altChoice) {
                    busyFlag = false;
                }

                if (phase2 == altChoice && beatTimer > 10 && hitCount == 2
                        && delayTicks > 2) {
                    // The menu x moves left as shakeOffset grows; it is 65 at rest.
                    drawMenu(32 - shakeOffset + 33, 100);
                }

                if (phase2 != altChoice && hitCount == 2 && delayTicks > 2) {
                    drawHint();
                }
                break;
            case 66:
                renderScreen();
                paintTitle();
                drawHint();
                break;
            case 65:
                renderScreen();
                if (introStep == 0) {
                    drawTitleBar(true, 399);
                    if (phaseTimer >= 50L) {
                        updateMessage();
                    }
                    if (phaseTimer > 10L) {
                        drawText(String.valueOf(readString(77)), 64, 15, 4113);
                    }
                    if (phaseTimer > 20L) {
                        drawText(String.valueOf(readString(78)), 64, 24, 4112);
                    }
                    // The two styled lines are first drawn with drawEnabled off, which only
                    // updates lastTextHeight. The second draw places line two 5 pixels below the
                    // real height of line one.
                    if (phaseTimer > 40L) {
                        drawEnabled = false;
                        drawStyledText(String.valueOf(readString(347)), 64, 113, 4112, 230);
                        drawStyledText(String.valueOf(readString(348)), 64, 121, 4112, 230);
                        drawEnabled = true;
                        drawStyledText(String.valueOf(readString(347)), 64, 113, 4112, 230);
                        drawStyledText(String.valueOf(readString(348)), 64, 113 + lastTextHeight + 5, 4112, 230);
                    }
                    if (phaseTimer > 70L) {
                        drawHint();
                    }
                } else {
                    drawTitleBar(true, dropPending ? 76 : -1);
                    updateMessage();
                    drawHint();
                }
                break;
            case 66 + 1:
                drawIcon(activeTab + 1);
                paintRouteMap();
                // The hint waits for paintRouteMap's three blinks.
                fadeStep = blinkCount;
                if (fadeStep > 2) {
                    drawHint();
                }
                break;
            case 69:
                drawScreen();
                break;
            case 70:
                drawHud();
                break;
            case 68: {
                // This screen is redrawn only when a redraw is requested or forced; otherwise the
                // frame is skipped.
                if (!needsRedraw && !forceRepaint) {
                    break;
                }
                // Commands 664 and 666 show a plain message with a hint and no menu, and they
                // leave needsRedraw set.
                if (commandId == 664 || commandId == 666) {
                    drawIcon(0);
                    drawStyledText(String.valueOf(readString(commandId)), 64, 9, 4112, 124);
                    drawHint();
                    break;
                }
                int var1 = activeSlot;
                if (!active) {
                    var1 = 0;
                    drawIcon(0);
                } else {
                    renderScreen();
                }

                drawStyledText(String.valueOf(readString(commandId)), 64, 7, 4112 | var1, 124);
                drawMenu(64, 60);
                needsRedraw = false;
                break;
            }
            case 73:
                renderMenu();
                break;
            case 74:
                renderScreen();
                drawTitleBar(true, 15);
                drawOverlay(0);
                updateMessage();
                drawHint();
                break;
            case 75:
                drawIcon(0);
                drawTitleBar(true, 22);
                drawBar(18, 127);
                sprites[0].drawString(graphics, "" + (currentRound + 1) + "/" + (dataStep + 1), 152, 3);
                sprites[2].drawFrame(graphics, 3, 49, 152, 0, 0, 0);
                sprites[2].drawFrame(graphics, 2, 79, 152, 0, 0, 0);
                sprites[0].drawWrapped(graphics, currentText, glyphWidths, 64, 80, currentRound * 7, 7, 3, -1);
                break;
            case 76:
                Progress.draw(graphics);
                break;
            case 78:
                Progress.draw(graphics);
                break;
            case 84:
                if (needsRebuild) {
                    drawIcon(0);
                    drawTitleBar(true, 11);
                    drawOverlay(0);
                    needsRebuild = false;
                }
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawMenuItems2();
                needsRedraw = false;
                break;
            case 85:
                if (!needsRedraw && !forceRepaint) {
                    break;
                }
                renderScreen();
                drawTitleBar(true, 140);
                drawSettings();
                needsRedraw = false;
                break;
            case 86:
                drawCredits();
                break;
            case 87: {
                int var1 = 0;
                if (needsRebuild) {
                    renderScreen();
                    drawStats(false, 0);
                    // Delays count from lastFrameTime2: the bonus icon appears at 2.8 s,
                    // phaseTimer starts counting at 3.8 s, and the buffered image freezes at 4.2
                    // s.
                    if (System.currentTimeMillis() - lastFrameTime2 >= 2800L) {
                        if (!bonusShown) {
                            bonusShown = true;
                            // var1 marks the frame where bonusShown first turns true, so the sound
                            // and rewards below start one frame later, and only once because
                            // bonusDone is set.
                            var1 = 1;
                        }
                        int var2 = animFrame3;
                        sprites[16].drawFrame(graphics, var2, 64, 80, 0, 0, 0);
                    }
                    if (System.currentTimeMillis() - lastFrameTime2 >= 3800L) {
                        phaseTimer += 1L;
                    }
                    if (System.currentTimeMillis() - lastFrameTime2 >= 4200L) {
                        needsRebuild = false;
                    }
                }
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                if (System.currentTimeMillis() - lastFrameTime2 >= 4200L) {
                    renderMessageFrame();
                    drawHint();
                }
                if (bonusShown && !bonusDone && var1 == 0) {
                    bonusDone = true;
                    playEffect(24);
                    phaseTimer = 3L;
                    bonusCollected = true;
                }
                break;
            }
            case 88:
                drawIcon(0);
                switch (actionType) {
                    case 0:
                        drawInfo();
                        break;
                    case 1:
                        drawTable();
                        break;
                    case 2:
                        drawScrollList(infoParam);
                        break;
                    default:
                        break;
                }
                renderMessageFrame();
                break;
            case 89:
                drawIcon(0);
                drawTitleBar(true, 140);
                drawMenuItems3();
                needsRedraw = false;
                break;
            case 90:
                drawRankingScreen();
                break;
            case 91:
                drawRankingScreen();
                break;
            case 92:
                drawIcon(0);
                drawTitleBar(true, 11);
                drawMenuItems2();
                drawOverlay(0);
                needsRedraw = false;
                break;
            case 93:
                drawIcon(0);
                drawTitleBar(true, 18);
                drawMenuItems2();
                drawOverlay(0);
                needsRedraw = false;
                break;
            case 0: {
                // The progress bar reads the loader's index and count as levelPos and levelLength.
                levelPos = loadIndex;
                levelLength = loadCount;
                int var1 = activeSlot;
                // activeSlot is capped at 6 before picking the icon.
                if (var1 > 6) {
                    var1 = 6;
                }
                if (cellCount == 3 || cellCount == 5) {
                    drawIcon(var1 + 1);
                    paintTitle();
                    if (shakeOffset == 0) {
                        fillRectColored(graphics, 47, 150, 34, 5, 16777215);
                        drawFrameOutline(graphics, 16777215);
                        if (levelPos > -1) {
                            // The progress bar is 30 pixels wide at full length. For example,
                            // levelPos 5 of levelLength 10 fills 15 pixels. levelLength must not
                            // be 0.
                            int var2 = levelPos * 30 / levelLength;
                            fillRectColored(graphics, 49, 152, var2, 1, gradientColors[0]);
                        }
                    }
                } else if (cellCount == 2) {
                    drawIcon(var1);
                    drawWeightedSprite(8, 0, frameTime, 64, 80);
                    fillRectColored(graphics, 47, 150, 34, 5, 16777215);
                    drawFrameOutline(graphics, 16777215);
                    int var2 = levelPos * 30 / levelLength;
                    fillRectColored(graphics, 49, 152, var2, 1, gradientColors[0]);
                } else if (cellCount == 1) {
                    drawBackground(562935);
                    drawWeightedSprite(6, 1, (long) frameCounters[scoreIndex], 64, 80);
                }
                break;
            }
            case 1:
                drawBackground(0);
                drawWeightedSprite(6, 1, (long) frameCounters[scoreIndex], 64, 80);
                break;
            case 2: {
                if (needsRebuild) {
                    drawIcon(0);
                    drawOverlay(0);
                    drawTitleBar(true, 14);
                    // The list scrolls by the offset the update keeps in cellCount (18 px a row).
                    listScrollY = cellCount;
                    int var1 = 65 - listScrollY;
                    graphics.setClip(0, 64, 128, 52);
                    // Both sides of the min are itemCount, so every item is laid out; the rows
                    // outside y 64..115 are hidden by the clip.
                    for (int var2 = 0; var2 < Math.min(itemCount, itemCount); ++var2) {
                        int var3;
                        if ((var3 = var2 % itemCount) >= 0) {
                            String var4;
                            if (menuSource != null) {
                                // The top 4 bits of a menu flag hold state; masking with
                                // 0x0FFFFFFF leaves the string id.
                                if ((var4 = readString(menuFlags[var3] & 268435455)) == null) {
                                    var4 = "null";
                                }
                            } else {
                                String var5;
                                if ((var5 = readString(0)) == null) {
                                    var5 = "null";
                                }
                                var4 = var5 + " " + (var3 + 1);
                            }
                            int var5 = getItemStatus(var3);
                            drawButton(graphics, var5, buttonColors, 56, var1, 72, selectedIndex == var3 && animStep == 0);
                            // Flags 19 and 397 are compared without the mask, so they match only
                            // when no state bits are set.
                            if (menuFlags[var3] != 19 && menuFlags[var3] != 397) {
                                // An entry with a running countdown, effect 410 or average 16, has
                                // its label hidden until the matching flag (quizOpen or dailyTestOpen)
                                // turns on.
                                if ((quizOpen || (menuFlags[var3] & 268435455) != 410 || effectDelayMs <= 0L) && (dailyTestOpen || (menuFlags[var3] & 268435455) != 16 || delayMillis <= 0L)) {
                                    if ((menuFlags[var3] & 268435455) == 16) {
                                        var4 = var4 + " - " + replaceFirst(String.valueOf(readString(401)), "[V]", getAverageScore() + "");
                                    }

                                    drawText(var4, 92 - (selectedIndex == var3 ? 3 : 0), var1 + 7, 4144);
                                }
                            } else {
                                drawText(var4, 92, var1 + 7, 51);
                            }
                        }
                        var1 += 18;
                    }

                    graphics.setClip(0, 0, 128, 160);
                    // Scroll arrows when not all items fit
                    if (itemCount > goldCount) {
                        if (entryCount > 0) {
                            fillTriangleWhite(graphics, 92, 55, 87, 60, 97, 60);
                        }

                        if (entryCount < itemCount - goldCount) {
                            fillTriangleWhite(graphics, 87, 120, 97, 120, 92, 125);
                        }
                    }
                    needsRebuild = false;
                }
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawPanel(1346585, dailyTestOpen ? 842820 : 6908265, 16777215, 27, animStep == 1);
                drawPanel(8093696, quizOpen && !isFirstLaunch() ? 16187136 : 6908265, 16777215, 78, animStep == 2);
                if (saveData2[232] > 1 && !dailyTestOpen) {
                    drawText(formatTime(delayMillis), 51, 42, 48);
                }

                if (saveData2[545] >= 1 && !quizOpen) {
                    drawText(formatTime(effectDelayMs), 102, 42, 48);
                }

                String var1;
                if ((var1 = readString(16)) == null) {
                    var1 = "null";
                }

                String var2;
                if ((var2 = readString(401)) == null) {
                    var2 = "null";
                }
                String var3 = var1 + " - " + replaceFirst(var2, "[V]", "" + getAverageScore());
                drawScrollingText(var3, 50, 35 - (dailyTestOpen ? 4 : 8), 46, 14, 16);
                drawScrollingText((var2 = readString(410)) == null ? "null" : var2, 101, 35 - (quizOpen ? 4 : 8), 46, 14, 16);
                if (!dailyTestOpen || !quizOpen || Progress.isReady()) {
                    drawItems(65);
                }
                needsRedraw = false;
                break;
            }
            case 3:
                fillGradient(graphics, 0, 0, 128, 160, 32, 14554372, 16373157, 0);
                drawLayerAt(3, 1, 64, 80);
                drawText(String.valueOf(readString(681)), 64, 148, 16);
                drawHint();
                break;
            case 4:
                if (needsRebuild) {
                    drawIcon(activeTab + 1);
                    drawTitleBar(true, 42 + activeTab);
                    drawOverlay(bestScore);
                    needsRebuild = false;
                }

                graphics = backBuffer;

                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawOptions();

                renderMessageFrame();
                needsRedraw = false;
                break;
            case 5:
                if (needsRebuild) {
                    drawIcon(0);
                    drawTitleBar(true, 408);
                    drawOverlay(0);
                    needsRebuild = false;
                }

                graphics = backBuffer;
                // With no flash the clip starts at y 94, so the blit only refreshes the lower
                // part; the clip is set back to full size after the switch.
                if (flashTimer <= 0) {
                    graphics.setClip(0, 94, 128, 160);
                }
                graphics.drawImage(backgroundImage, 0, 0, 0);
                needsRedraw = false;
                renderMessageFrame();
                if (flashTimer > 0) {
                    drawGrid();
                }
                break;
            case 6:
                if (needsRebuild) {
                    drawIcon(activeSlot + 1);
                    drawTitleBar(true, 50);
                    drawOverlay(0);
                    needsRebuild = false;
                }
                graphics = backBuffer;
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawList();
                renderMessageFrame();
                break;
            case 8:
                if (!boardShown) {
                    popValueChecked();
                    sprites[18].setFrame(0);
                    drawWeightedSprite(18, animFrame, (long) frameCounters[scoreIndex], 64, 58);
                    String var1;
                    if ((var1 = readString(bonusIndex + 277)) == null) {
                        var1 = "null";
                    }
                    drawBar(88, measureTextBounded(var1, 4112, 124) + 4);
                    sprites[0].setFrame(0);
                    if ((var1 = readString(bonusIndex + 277)) == null) {
                        var1 = "null";
                    }
                    drawStyledText(var1, 64, 91, 4112, 124);
                }
                break;
            case 9:
                popValueChecked();
                if (!blinkOn) {
                    blinkOn = true;
                    if (bonus == 1) {
                        // Sound 12 plays unless fastMode is a nonzero multiple of 5 no larger than
                        // 15. In that case it is skipped here and the streak banner below shows
                        // instead.
                        if (fastMode == 0 || fastMode % 5 != 0 || fastMode > 15) {
                            if (difficulty != 0) {
                                playEffect(12);
                            } else {
                                playEffect(12);
                            }
                        }
                    } else {
                        playEffect(17);
                    }
                }
                if (bonus != 0) {
                    drawWeightedSprite(5, delayCounter, (long) frameCounters[scoreIndex], 64, 80);
                    if (difficulty == 1) {
                        drawLayerAt(4, 0, 64, 83);
                        String var1;
                        if ((var1 = readString(668)) == null) {
                            var1 = "null";
                        }
                        drawText(var1, 64, 88, 8208);
                    } else if (difficulty == -1) {
                        drawLayerAt(4, 0, 64, 83);
                        String var1;
                        if ((var1 = readString(670)) == null) {
                            var1 = "null";
                        }
                        drawText(var1, 64, 88, 8208);
                    } else if (bonus == 1) {
                        drawLayerAt(4, 0, 64, 83);
                        String var1;
                        if ((var1 = readString(669)) == null) {
                            var1 = "null";
                        }

                        drawText(var1, 64, 88, 8208);
                    }

                    if (fastMode != 0 && fastMode % 5 == 0 && fastMode <= 15) {
                        drawLayerAt(4, 4, 64, 106);
                        String var1;
                        // A streak of 5, 10 or 15 picks strings 405, 406 or 407.
                        if ((var1 = readString(405 + (fastMode / 5 - 1))) == null) {
                            var1 = "null";
                        }

                        drawText(var1, 64, 111, 8208);
                    }
                }

                break;
            case 10: {
                if (gameMode != 1 || isFirstLaunch()) {
                    renderScreen();
                    drawWeightedSprite(17, 0, (long) frameCounters[scoreIndex], 64, 80);
                    break;
                }
                renderScreen();
                // The intro sprite plays until frame counter 20; lastFrameTime2 is refreshed every
                // frame until then, so the 3.8 s delay counts from the hand-over.
                if (frameCounters[scoreIndex] < 20) {
                    drawWeightedSprite(17, 0, (long) frameCounters[scoreIndex], 64, 71);
                    lastFrameTime2 = System.currentTimeMillis();
                } else if (frameCounters[scoreIndex] >= 20) {
                    drawWeightedSprite(17, 0, 55L, 64, 43);
                    drawStats(false, 45);

                    int var1 = 0;
                    if (System.currentTimeMillis() - lastFrameTime2 >= 3800L) {
                        if (!bonusShown) {
                            bonusShown = true;
                            var1 = 1;
                        }
                        int var2 = animFrame3;

                        sprites[16].drawFrame(graphics, var2, 64, 71, 0, 0, 0);
                    }
                    if (bonusShown && !bonusDone && var1 == 0) {
                        bonusDone = true;
                        playEffect(24);
                        phaseTimer = 3L;
                        bonusCollected = true;
                    }
                    if (System.currentTimeMillis() - lastFrameTime2 >= 3800L) {
                        drawHint();
                    }
                }

                break;
            }
            case 11:
                if (!needsRedraw && !forceRepaint) {
                    break;
                }
                renderScreen();
                drawMenuItems();
                needsRedraw = false;
                break;
            default:
                break;
        }
        try {
            // On screen 76 the bottom hints are left out while Progress is on frame 0. Any
            // exception while drawing the hints is caught and dropped, so a failure here never
            // breaks the paint.
            if (screenId != 76 || Progress.getFrame() != 0) {
                setClipRect(graphics, 0, 0, 128, 160);
                // On the name entry screen (60) the left hint is hidden while the name is empty.
                if (lastDirection != -1 && (screenId != 60 || playerName.length() != 0)) {
                    drawLayerAt(20, lastDirection, 1, 160);
                }
                if (bottomHintId != -1) {
                    drawLayerAt(20, bottomHintId, 127, 160);
                }
            }
        } catch (Exception var8) {
        }
    }
    private static int intCounter;
    private static int stateTimer;
    private static int stateStep;
    private static int subScreen;
    private static int scoreValue;
    private static int levelIndex;
    private static int lineCount;
    private static int scrollY;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    private static int[] menuSource;
    private static boolean soundOn;
    private static int[] mainMenuIds;
    private static int optionCount;
    private static int[][] optionLabelIds;
    private static int[] palette;
    // The title bar's colours (palette is game 30's lit cells).
    private static int[] titleColors;
    private static int listPage;
    private static int subIndex;
    private static int[][] layoutTable;
    private static int[][] panelGrid;
    private static int[] panelX;
    private static int[] panelY;
    private static int[] panelFlags;
    private static int[] panelData;
    private static int[] pieceData;
    private static int[][] boardGrid;
    private static int[][] boardMarks;
    private static int[] boardValues;
    private static int[] boardFlags;
    private static int[] boardOrder;
    private static int[][] boardCells;
    private static int[] rankValues;
    private static int rankCount;
    private static int rankOffset;
    private static int[] rankIndices;
    private static int rankTimer;
    private static Animator loadedAsset1;
    private static Animator loadedAsset2;
    private static Animator loadedAsset3;
    private static Animator loadedAsset4;
    private static int[][] stageGrid;
    private static int pendingDelay;
    private static boolean messageActive;
    private static String lastLabel;
    private static int inputDelay;
    private static boolean confirmFlag;
    private static boolean cancelFlag;
    private static int[] slotValues;
    private static int[] heightTable;
    private static int[][] puzzleGrid;
    private static int[][] puzzleTargets;
    private static boolean[] puzzleSolved;
    private static int[][] puzzleMoves;
    private static int idleTimer;
    private static boolean autoPlay;
    private static int[][] bgTiles;
    private static int[][] fgTiles;
    private static int[][] tempGrid2;
    private static int[][] tempGrid3;
    private static int[][] tempGrid1;
    private static int[][] tempGrid4;
    private static boolean hasRetry;
    private static int keyCode;
    private static String fallbackText;
    private static int[][] dateTable;
    private static int[] optionIds;
    private static String[] optionLabels;
    private static GameCanvas instance;

    private static void leaveScreen() {
        switch (screenId) {
            case 0:
                if (cursor == 1) {
                    // The first menu entry acts only once the current frame counter has reached
                    // 50.
                    if (frameCounters[scoreIndex] >= 50) {
                        loadImages();
                        unloadResource(0, 6);
                        musicOn = false;
                        effectsOn = false;
                        openMenu(34, keyMap);
                        shakeOffset = -30;
                    }
                } else if (cursor == 6) {
                    setPendingAction(3);
                } else if (cursor == 2) {
                    loadImages();
                    // The chained assignment resets slot, tab and mode to 0 together before the
                    // branches below may set them again.
                    activeSlot = (activeTab = (gameMode = 0));
                    statusText = (lastLabel = null);
                    if (exitFlag) {
                        if (actionTarget == 7) {
                            gameMode = 2;
                            activeTab = 7;
                            hideMessage(4);
                        } else {
                            hideMessage(5);
                        }
                    } else if (confirmFlag) {
                        showMessageId(656, false);
                        confirmFlag = (cancelFlag = false);
                    } else if (cancelFlag) {
                        queueState(74);
                        cancelFlag = false;
                    } else {
                        if (gameMode == 0 && dailyFlag > 6) {
                            dayBucket = baseY + 20;
                        }
                        gameOver = true;
                        queueState(2);
                        shakeOffset = -30;
                        dialogOpen = true;
                    }
                    shakeOffset = -30;
                    // Tab 7 is kept only for target 7, which set it above; every other path
                    // returns to tab 0.
                    if (actionTarget != 7) {
                        activeTab = 0;
                    }
                } else if (cursor == 3 || cursor == 5) {
                    if (cursor == 3) {
                        if (pageIndex <= 38) {
                            loadImages();
                        }
                    } else if (cursor == 5) {
                        gameMode = 3;
                    }
                    setPendingAction(66);
                }
                // The temporary grids are dropped on every exit from screen 0, whichever entry was
                // chosen.
                tempGrid1 = null;
                tempGrid2 = null;
                tempGrid3 = null;
                tempGrid4 = null;
                break;
            case 1:
                setPendingAction(3);
                break;
            case 3:
                if (keyState == 0 && isFirstLaunch()) {
                    showMessageId(73, false);
                } else {
                    labelCount = 0;
                    messageA = null;
                    fallbackText = null;
                    if (dayBucket != -1) {
                        // Buckets 0..15 map to strings 542..557 and buckets 16..26 to 531..541;
                        // any other value other than -1 adds nothing but still records the time.
                        if (dayBucket >= 0 && dayBucket <= 15) {
                            String s;
                            addMessage((s = readString(542 + dayBucket)) == null ? "null" : s);
                        } else if (dayBucket >= 16 && dayBucket < 27) {
                            String s;
                            addMessage((s = readString(531 + dayBucket - 16)) == null ? "null" : s);
                        }
                        lastActionMillis = System.currentTimeMillis();
                    }
                    // Each later source is tried only while no message has been queued yet, so the
                    // first source that adds one wins.
                    if (labelCount <= 0) {
                        final Calendar src;
                        final int year = (src = Calendar.getInstance(TimeZone.getDefault())).get(1);
                        final int month = src.get(2);
                        final int day = src.get(5);
                        int n = -1;
                        for (int j = 0; j < dateTable.length; ++j) {
                            if (dateTable[j][0] == month && dateTable[j][1] == day) {
                                n = j;
                                break;
                            }
                        }
                        if (n == -1) {
                            // With no matching dateTable entry today, the shown-once flag at 396
                            // is cleared so the next matching day can show its message again.
                            saveData2[396] = 0;
                        }
                        // saved date is kept as single digits from offset 381, '.' as separator
                        boolean b = false;
                        // Calendar month is zero-based, so the stored month digits are compared
                        // against month + 1; e.g. bytes 1,2 at 381–382 match December (month 11).
                        if ((saveData2[381] * 10) + saveData2[382] == month + 1 && (saveData2[384] * 10) + saveData2[385] == day) {
                            b = true;
                        }
                        if (!b) {
                            // The flag at 397 is reset whenever today differs from the saved date,
                            // so the saved-date message appears at most once per matching day.
                            saveData2[397] = 0;
                        }
                        // The dateTable message is shown only while flag 396 is 0, and setting it
                        // to 1 stops it from repeating on later calls the same day.
                        if (n >= 0 && saveData2[396] == 0) {
                            saveData2[396] = 1;
                            String s;
                            addMessage((s = readString(n + 251)) == null ? "null" : s);
                        }
                        if (b && saveData2[397] == 0) {
                            saveData2[397] = 1;
                            String string = "";
                            // Ten bytes from offset 381 are rebuilt as text: byte 46 is the '.'
                            // separator copied as is, and other bytes are single digits shifted by
                            // 48 to their ASCII character.
                            for (int k = 0; k < 10; ++k) {
                                if (saveData2[k + 381] == 46) {
                                    string = new StringBuffer().append(string).append((char) saveData2[k + 381]).toString();
                                } else {
                                    string = new StringBuffer().append(string).append((char) (saveData2[k + 381] + 48)).toString();
                                }
                            }
                            String s;
                            String s2;
                            String s3;
                            // The rebuilt date string is not used here; the message only joins
                            // string 249 with either 250 or 240, each picked about half the time.
                            addMessage(new StringBuffer().append((s = readString(249)) == null ? "null" : s).append(" ").append(randomRange(0, 100) < 50 ? (s2 = readString(250)) == null ? "null" : s2 : (s3 = readString(240)) == null ? "null" : s3).toString());
                        }
                        if (labelCount <= 0) {
                            final int computeDayIndex = computeDayIndex(src.get(10), src.get(9));
                            int n3;
                            // One roll of 0..100 picks the branch: 20 or less tries a time-of-day
                            // greeting and 21 to 30 tries an elapsed-time message; either may add
                            // nothing, leaving the generic pick below to fill in.
                            if ((n3 = randomRange(0, 100)) <= 20) {
                                if (computeDayIndex >= 6 && computeDayIndex < 11) {
                                    String s4;
                                    addMessage((s4 = readString(245)) == null ? "null" : s4);
                                } else if (computeDayIndex >= 13 && computeDayIndex < 17) {
                                    String s5;
                                    addMessage((s5 = readString(246)) == null ? "null" : s5);
                                } else if (computeDayIndex >= 18 && computeDayIndex <= 23) {
                                    String s6;
                                    addMessage((s6 = readString(247)) == null ? "null" : s6);
                                }
                            } else if (n3 <= 30) {
                                final int minute = src.get(12);
                                final short savedYear = readShort(saveData2, 287);
                                final byte savedMonth = saveData2[289];
                                // Elapsed-time messages are built only when the saved year equals
                                // the current year, so a year change never produces one.
                                if (year == savedYear) {
                                    final String s15;
                                    String s7 = (s15 = readString(241)) == null ? "null" : s15;
                                    int hoursPassed;
                                    // Elapsed hours are estimated with every month counted as 30
                                    // days, so month ends give rough numbers; e.g. month 2 day 5
                                    // hour 10 against saved month 2 day 4 hour 22 gives 12.
                                    if ((hoursPassed = month * 30 * 24 + day * 24 + computeDayIndex - (savedMonth * 30 * 24 + saveData2[290] * 24 + saveData2[291])) == 0) {
                                        int minutesPassed;
                                        // Within the same hour the minute count is shown only
                                        // above 1, and a negative result (minute wrapped past the
                                        // saved one) shows nothing.
                                        if ((minutesPassed = minute - saveData2[292]) > 1) {
                                            s7 = new StringBuffer().append(s7).append("").append(minutesPassed).toString();
                                            String s8;
                                            String s9;
                                            addMessage(new StringBuffer().append(s7).append((s8 = readString(243)) == null ? "null" : s8).append("^").append((s9 = readString(244)) == null ? "null" : s9).toString());
                                        }
                                    } else if (hoursPassed < 24 && hoursPassed > 1) {
                                        s7 = new StringBuffer().append(s7).append("").append(hoursPassed).toString();
                                        String s10;
                                        String s11;
                                        addMessage(new StringBuffer().append(s7).append((s10 = readString(242)) == null ? "null" : s10).append("^").append((s11 = readString(244)) == null ? "null" : s11).toString());
                                    }
                                }
                            }
                            if (labelCount <= 0) {
                                // The fallback is a fresh roll spread across six strings in bands
                                // of about 16.
                                if ((n3 = randomRange(0, 100)) <= 16) {
                                    String s13;
                                    addMessage((s13 = readString(235)) == null ? "null" : s13);
                                } else if (n3 < 32) {
                                    String s12;
                                    addMessage((s12 = readString(236)) == null ? "null" : s12);
                                } else if (n3 < 48) {
                                    String s14;
                                    addMessage((s14 = readString(237)) == null ? "null" : s14);
                                } else if (n3 < 64) {
                                    String s16;
                                    addMessage((s16 = readString(238)) == null ? "null" : s16);
                                } else if (n3 < 80) {
                                    String s17;
                                    addMessage((s17 = readString(248)) == null ? "null" : s17);
                                } else {
                                    String s19;
                                    addMessage((s19 = readString(239)) == null ? "null" : s19);
                                }
                            }
                        }
                    }
                    saveGame(true);
                    showMessage(messageA, false);
                    // One queued message is consumed by the dialog just shown.
                    labelCount--;
                }
                shakeOffset = -30;
                if (dayBucket != -1) {
                    // The day bucket is consumed after one use so the same bucket message is not
                    // repeated.
                    dayBucket = -1;
                }
                activeTab = 0;
                dialogOpen = true;
                break;
            case 4:
                hideMessage(6);
                break;
            case 6:
                cursor = 3;
                setPendingAction(0);
                shakeOffset = 0;
                break;
            case 11:
                stopMusic();
                break;
            case 12:
                loadedAsset1 = null;
                loadedAsset2 = null;
                loadedAsset3 = null;
                loadedAsset4 = null;
                if (!soundOn) {
                    unloadResource(14, 2);
                }
                break;
            case 13:
                if (!soundOn) {
                    unloadResource(14, 3);
                }
                stageGrid = null;
                break;
            case 23:
                if (!soundOn) {
                    unloadResource(14, 1);
                }
                break;
            case 30:
                rankValues = null;
                rankIndices = null;
                rankCount = 0;
                rankOffset = 0;
                rankTimer = 0;
                if (!soundOn) {
                    unloadResource(0, 27);
                }
                break;
            case 31:
                panelData = null;
                panelGrid = null;
                panelX = null;
                panelY = null;
                panelFlags = null;
                if (!soundOn) {
                    unloadResource(14, 4);
                    unloadResource(14, 7);
                }
                break;
            case 39:
                boardValues = null;
                boardFlags = null;
                boardGrid = null;
                boardMarks = null;
                boardOrder = null;
                boardCells = null;
                if (!soundOn) {
                    unloadResource(0, 29);
                }
                break;
            case 47:
                pieceData = null;
                if (!soundOn) {
                    unloadResource(14, 6);
                }
                break;
            case 48:
                if (!soundOn) {
                    unloadResource(14, 8);
                    unloadResource(14, 6);
                }
                slotValues = null;
                heightTable = null;
                break;
            case 51:
                if (!soundOn) {
                    unloadResource(0, 27);
                }
                puzzleGrid = null;
                puzzleTargets = null;
                puzzleSolved = null;
                puzzleMoves = null;
                break;
            case 60:
                unloadResource(0, 13);
                break;
            case 69:
                idleTimer = 0;
                if (!soundOn) {
                    unloadResource(0, 19);
                }
                subScreen = -1;
                break;
            // 78 frees the same images on entry as 76.
            case 78:
            case 76:
                loadImages();
                try {
                    loadResource(0, 1);
                    loadResource(0, 8);
                    loadResource(0, 10);
                    loadResource(0, 3);
                    loadResource(0, 21);
                    loadResource(0, 5);
                } catch (Exception ignored) {
                }
                break;
            case 88:
                optionIds = null;
                optionLabels = null;
                break;
            default:
                break;
        }
        // With sound off, leaving screens 12 through 52 also drops the tile layers and back
        // buffers; loadImages rebuilds the buffer before later use.
        if (!soundOn && screenId >= 12 && screenId <= 52) {
            fgTiles = null;
            bgTiles = null;
            bufferGraphics = null;
            backBuffer = null;
            backgroundImage = null;
        }
        if (screenId == 84 || screenId == 5) {
            needsRebuild = true;
        }
    }

    private static void setMenuState(final int screen) {
        cursor = screen;
    }

    /**
     * Falls back to a blank 128x160 image and its graphics when the cache has no entry, so
     * bufferGraphics is never left null after this call.
     */
    private static void loadImages() {
        SpriteBuffers.initBuffers();
        try {
            bufferGraphics = SpriteBuffers.buffer_graphics[0][0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            backgroundImage = SpriteBuffers.buffer_collections[1][0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(128, 160);
        }
        if (bufferGraphics == null) {
            bufferGraphics = backgroundImage.getGraphics();
        }
    }

    /**
     * Copies the item ids into menuFlags, which must be at least as long as items. The selection
     * starts at itemStarts[start], or at 0 when start is negative, and the list is scrolled so the
     * selection falls inside the visible rows.
     */
    private static void applyPalette(final int start, final int[] items, final int visibleRows) {
        menuSource = items;
        itemCount = items.length;
        for (int j = 0; j < itemCount; ++j) {
            menuFlags[j] = items[j];
        }
        entryCount = 0;
        goldCount = visibleRows;
        if ((selectedIndex = (start < 0) ? 0 : itemStarts[start]) > itemCount) {
            selectedIndex = 0;
        }
        if (selectedIndex > goldCount - 1) {
            // E.g. 3 visible rows with selection 5 scrolls by 3, putting rows 3..5 on screen.
            entryCount = selectedIndex - (goldCount - 1);
        }
    }

    /**
     * Marks every entry equal to n as disabled. With compact set, the first match and all later
     * slots are shifted down by one and the count shrinks.
     */
    private static void removeMenuItem(final int n, final boolean compact) {
        boolean removed = false;
        for (int i = 0; i < itemCount; ++i) {
            if (menuFlags[i] == n) {
                // the high bit marks a disabled entry
                menuFlags[i] |= 0x80000000;
                if (compact) {
                    removed = true;
                }
            }
            if (removed) {
                // Each slot takes its right neighbour; the modulo wraps the last slot to slot 0,
                // whose value is then dropped because itemCount is decreased.
                menuFlags[i] = menuFlags[(i + 1) % itemCount];
            }
        }
        if (removed) {
            --itemCount;
            if (selectedIndex > itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > goldCount - 1) {
                entryCount = selectedIndex - (goldCount - 1);
            }
        }
    }

    private static void handleKeyNav() {
        final int navKey;
        // Up and down are ignored while their own latch (kicking, hintShown) is set, so a scroll
        // step can happen only once until the latch is cleared elsewhere.
        if ((navKey = firstHeldKey()) == 1 && !kicking) {
            if (selectedIndex > 0) {
                --selectedIndex;
                playEffect(14);
            } else if (screenId == 2 && animStep == 0) {
                animStep = 2;
                playEffect(14);
            }
            // Moving above the first visible row scrolls the window up to the selection.
            if (selectedIndex < entryCount && selectedIndex >= 0) {
                entryCount = selectedIndex;
                kicking = true;
            }
            needsRebuild = true;
            needsRedraw = true;
        } else if (navKey == 2 && !hintShown) {
            // On screen 2 a non-zero animStep means focus is outside the list, so down returns
            // focus to the first item instead of moving it.
            if (screenId == 2 && animStep != 0) {
                selectedIndex = (animStep = 0);
                playEffect(14);
            } else if (selectedIndex < itemCount - 1) {
                ++selectedIndex;
                playEffect(14);
            }
            // Moving past the last visible row scrolls the window down by one.
            if (selectedIndex > entryCount + goldCount - 1) {
                ++entryCount;
                hintShown = true;
            }
            needsRebuild = true;
            needsRedraw = true;
        } else if (navKey == 3) {
            // Left and right only move between animStep 1 and 2, and do nothing when focus is on
            // the list (0).
            if (animStep == 2) {
                animStep = 1;
                playEffect(14);
            }
        } else if (navKey == 4 && animStep == 1) {
            animStep = 2;
            playEffect(14);
        }
    }

    private static void resetGame() {
        needsRebuild = true;
        loadRecentScores();
        exitFlag = false;
        messageActive = false;
        hasSecondChance = false;
        autoplay = false;
        hasRetry = false;
        activeSlot = 0;
        activeTab = 0;
        gameMode = 0;
        autoPlay = true;
        if (gameOver) {
            if (musicOn) {
                playTrackOnce(9);
            }
            gameOver = false;
        } else if (!musicOn) {
            stopMusic();
        }
        clearInputState();
        editFlag = false;
        advanceStage();
        needsRedraw = true;
        idleTimer = 0;
        shakeOffset = -30;
    }

    /**
     * Rebuilds the main menu with 3 visible rows, then hides entries that the saved progress and
     * first-launch state do not allow.
     */
    private static void advanceStage() {
        needsRebuild = true;
        applyPalette(0, mainMenuIds, 3);
        entryCount = 0;
        cellCount = 0;
        Progress.load(sprites[0], GloftBRC4.instance, instance);
        if (!Progress.isReady()) {
            // A compacting removal shifts later items down, so the order of removals changes which
            // slots hold which ids.
            removeMenuItem(19, true);
        }
        if (!Progress.isDone()) {
            removeMenuItem(397, true);
        }
        if (isFirstLaunch()) {
            removeMenuItem(410, false);
            removeMenuItem(18, true);
            removeMenuItem(49, false);
            removeMenuItem(47, false);
        }
        busyFlag = false;
        dialogOpen = true;
        messageActive = false;
        if ((dayBucket != -1 && shakeOffset != 0 || editFlag) && (previousKey != 84 || editFlag) && previousKey != 68
                && previousKey != 2 && previousKey != 58 && previousKey != 75 && previousKey != 90
                && previousKey != 91 || !dailyTestOpen) {
            setViewOffset(-1, -1);
        } else {
            setViewOffset(4, -1);
        }
        clearInputState();
        // A negative itemStarts entry falls back to selecting item 0.
        selectedIndex = itemStarts[0] > -1 ? itemStarts[0] : 0;
        editFlag = false;
        animStep = 1;
    }

    private static void drawIcon(final int n) {
        // frameTable holds two values per icon, so icon n reads entries 2n and 2n+1.
        fillGradient(graphics, 0, 0, 128, 160, 32, frameTable[n << 1], frameTable[(n << 1) + 1], 0);
    }

    /**
     * The selected button is widened by 6 and moved left by 3 so it stays centred, and it gets a
     * second outline one pixel outside.
     */
    private static void drawButton(final Graphics graphics, final int n, final int[] array, int n2, final int n3, final int n4, final boolean b) {
        if (b) {
            n2 -= 3;
        }
        graphics.setColor(array[n * 3 + 1]);
        graphics.fillRect(n2, n3, n4 + (b ? 6 : 0), 14);
        graphics.setColor(array[n * 3 + 2]);
        graphics.fillRect(n2, n3 + 7, n4 + (b ? 6 : 0), 7);
        graphics.setColor(array[n * 3]);
        graphics.drawRect(n2, n3, n4 + (b ? 6 : 0), 13);
        if (b) {
            graphics.drawRect(n2 - 1, n3 - 1, n4 + 2 + (b ? 6 : 0), 15);
        }
    }

    /**
     * Returns 4 for a disabled selected item, 3 for a disabled item, 1 for the focused selection
     * and 0 otherwise.
     */
    private static int getItemStatus(final int itemIndex) {
        int status = 0;
        // Integer.MIN_VALUE is the same high bit that removeMenuItem sets for disabled entries.
        if ((menuFlags[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            if (selectedIndex == itemIndex) {
                status = 4;
            } else {
                status = 3;
            }
        } else if (itemIndex == selectedIndex && animStep == 0) {
            status = 1;
        }
        return status;
    }

    private static void drawItems(final int n) {
        int n2 = 65 - cellCount;
        graphics.setClip(0, 64, 128, 52);
        for (int i = 0; i < Math.min(itemCount, itemCount); ++i) {
            final int index;
            if ((index = i % itemCount) >= 0 && menuFlags[index] == 19 && !hasSaveData()) {
                drawWeightedSprite(9, 4, frameTime, 36, n2 + 7 - 3);
            }
            n2 += 18;
        }
        graphics.setClip(0, 0, 128, 160);
    }

    private static void resetStage() {
        // Each tab takes two save bytes except that tab 3 is shifted by one more; e.g. tab 3
        // starts at 7, giving byte 309 + selection.
        final int n = (activeTab << 1) + ((activeTab == 3) ? 1 : 0);
        // A saved value of 2 for the chosen entry selects the other view offset.
        if (saveData2[n + 302 + selectedIndex] == 2) {
            setViewOffset(4, 0);
        } else {
            setViewOffset(-1, 0);
        }
    }

    private static void refreshSelection() {
        setViewOffset(4, 0);
        resetStage();
        busyFlag = false;
        needsRebuild = true;
    }

    private static void drawOptions() {
        for (int i = 0; i < optionCount; ++i) {
            // Mode 2 always reads from save offset 9 whatever the tab, matching the colour choice
            // below.
            final int n = (gameMode != 2) ? ((activeTab << 1) + ((activeTab == 3 ? 1 : 0))) : 9;
            // Rows repeat every 3 items at 18 pixels apart, and the selected row is drawn wider,
            // 78 pixels against 62.
            drawGauge(barColors2[(saveData2[n + 302 + i] == 2) ? ((gameMode == 2) ? 2 : activeTab) : 4], 16777215, -2, 19 + 18 * (i % 3) + 4, (i == selectedIndex) ? 78 : 62, 14, i == selectedIndex);
            String s;
            drawText((s = readString(optionLabelIds[activeTab][i])) == null ? "null" : s, -4 + ((i == selectedIndex) ? 78 : 62), 19 + 18 * (i % 3) + 1 + 4, 32);
        }
    }

    private static void resetCounters() {
        intCounter = 2;
        setViewOffset(4, 0);
        busyFlag = false;
        pageIndex = 0;
        needsRebuild = true;
    }

    private static void drawHeader(final int n) {
        drawTitleBar(false, n);
        String s;
        drawText(replaceFirst((s = readString(401)) == null ? "null" : s, "[V]", new StringBuffer().append("").append(getAverageScore()).toString()), 117, 2, 4128);
    }

    private static void drawTitleBar(final boolean b, final int n) {
        graphics.setColor(titleColors[1]);
        graphics.fillRect(0, 0, 128, 14);
        graphics.setColor(titleColors[0]);
        graphics.drawLine(0, 14, 128, 14);
        if (b) {
            drawText(playerName, 125, 2, 32);
        }
        if (n != -1) {
            String s = (s = readString(n)) == null ? "null" : s;
            if (n == 14) {
                // Month and day are zero-padded to two digits before being put into the [D], [M]
                // and [Y] placeholders; e.g. 5 March becomes 05 and 03.
                final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                String s2 = String.valueOf(calendar.get(1));
                String s3 = String.valueOf(calendar.get(2) + 1);
                String s4 = String.valueOf(calendar.get(5));
                if (s3.length() < 2) {
                    s3 = new StringBuffer().append("0").append(s3).toString();
                }
                if (s4.length() < 2) {
                    s4 = new StringBuffer().append("0").append(s4).toString();
                }
                String s5;
                s = replaceFirst(replaceFirst(replaceFirst((s5 = readString(379)) == null ? "null" : s5, "[D]", s4), "[M]", s3), "[Y]", s2);
            }
            drawText(s, 2, 2, 4096);
        }
    }

    private static void drawGrid() {
        for (int i = 0; i < 4; ++i) {
            // The icon is centred inside the frame sprite by halving the size difference.
            final int n = sprites[10].getFrameWidth(0) - sprites[21].getFrameWidth(i) >> 1;
            final int n2 = sprites[10].getFrameHeight(0) - sprites[21].getFrameHeight(i) >> 1;
            sprites[10].setFrame(i);
            if (i == selectedIndex) {
                // Four cells form a 2x2 grid with 43-pixel columns and 39-pixel rows starting at
                // 43,19.
                drawLayerAt(10, 1, 43 + 43 * (i % 2), 19 + 39 * (i / 2));
                drawLayerAt(21, i, 43 + n + 43 * (i % 2) + 2, n2 + 19 + 39 * (i / 2) + 5);
                String s;
                drawScrollingText((s = readString(i + 42)) == null ? "null" : s, 43 + 43 * (i % 2) + 18 + 2, 19 + 39 * (i / 2) + 2, 36, 11, 16);
            } else {
                drawLayerAt(10, 0, 43 + 43 * (i % 2), 19 + 39 * (i / 2));
                drawLayerAt(21, i, 43 + n + 43 * (i % 2), n2 + 19 + 39 * (i / 2) + 4);
                String s2;
                drawScrollingText((s2 = readString(i + 42)) == null ? "null" : s2, 43 + 43 * (i % 2) + 19, 19 + 39 * (i / 2) + 1, 36, 11, 16);
            }
        }
    }

    private static void drawList() {
        for (int i = 0; i < helpItems.length; ++i) {
            drawButton(graphics, (i == selectedIndex) ? 1 : 0, buttonColors, 40, 20 + i * 20, 48, selectedIndex == i);
            String s;
            drawText((s = readString(i + 28)) == null ? "null" : s, 64, 20 + i * 20 + 2, 16);
        }
    }

    private static void prepareScreen() {
        if (subScreen == 15 || subScreen == 11 || subScreen == 16) {
            setViewOffset(-1, -1);
        } else {
            setViewOffset(2, -1);
        }
        shakeOffset = 0;
        // Returning from keyCode 11 keeps the current list page and column, and any other origin
        // resets them.
        if (previousKey != 11) {
            listPage = 0;
        }
        busyFlag = false;
        if (previousKey != 11) {
            columnIndex = (subIndex = 0);
        }
        playTrackIfEnabled(1);
        needsRebuild = true;
    }
    private static int frameCounter;
    private static int selectedColumn;
    private static int[] cellSizes;
    private static int holdCount;
    private static int highlightIndex;
    private static boolean dirtyFlag;
    private static boolean defaultValue;
    private static boolean defaultValue2;
    private static int[] menuCodes;
    private static int[][] puzzleRows;
    private static int scoreScale;
    private static int boxStartX;
    private static int itemLimit2;
    private static boolean isCounting;
    private static boolean falling;
    private static int boxX2;
    private static int boxY2;
    private static int boxW;
    private static int boxH;
    private static int boxLines;
    private static int lineTotal;
    private static int lineIndex;
    private static int drawDelay;
    
    private static void drawScreen() {
        // Rebuilding the background first keeps the back-buffer image current before it is copied
        // below.
        if (GameCanvas.needsRebuild) {
            renderScreen();
            drawTitleBar(false, 561);
            GameCanvas.needsRebuild = false;
        }
        GameCanvas.graphics = GameCanvas.backBuffer;
        // Outside the flash period in mode 10 only the top 41 px strip is repainted.
        if (GameCanvas.flashTimer <= 0 && GameCanvas.mode == 10) {
            GameCanvas.graphics.setClip(0, 0, 128, 41);
        }
        GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
        if (GameCanvas.mode != 10 && GameCanvas.mode != 12) {
            if (GameCanvas.mode == 11 || GameCanvas.mode == 15 || GameCanvas.mode == 16) {
                if (GameCanvas.mode != 15) {
                    drawGauge(-2651, -166651, 16, 23, 96, 14, true);
                    if (GameCanvas.dirtyFlagQ || GameCanvas.dirtyFlagP) {
                        drawText(String.valueOf(readString(576 + (getSpriteShift() << 1))), 64, 25, 0x10);
                    }
                    else {
                        drawText(String.valueOf(readString(576 + (GameCanvas.barX << 1))), 64, 25, 0x10);
                    }
                }
                if (GameCanvas.mode == 15) {
                    drawBar(13, 30);
                }
                if (GameCanvas.mode == 11) {
                    showSubtitle(String.valueOf(readString(577 + (GameCanvas.barX << 1))), 2, 60, 118, 60, 1, 2);
                    GameCanvas.delayTicks = GameCanvas.drawDelay + 1;
                }
                else if (GameCanvas.mode == 15) {
                    if (GameCanvas.phaseTimer <= 12L) {
                        drawWeightedSprite(8, 1, GameCanvas.frameCounters[GameCanvas.scoreIndex], 64, 80);
                        drawValue(GameCanvas.counter / 10, 114);
                        if (GameCanvas.phaseTimer % 20L < 10L) {
                            drawText(String.valueOf(readString(390)), 64, 20, 0x1010);
                        }
                        GameCanvas.isCounting = true;
                        GameCanvas.falling = false;
                        if (GameCanvas.phaseTimer >= 12L) {
                            GameCanvas.phase = 1;
                            GameCanvas.ballSpeed = randomRange(1, 4);
                            // Scores at or above 990 are left unchanged; the rest rise by 10..30
                            // and are clamped to 0..990.
                            for (int i = 0; i < GameCanvas.playerScores.length; ++i) {
                                if (GameCanvas.playerScores[i] < 990) {
                                    GameCanvas.playerScores[i] += GameCanvas.ballSpeed * 10;
                                    if (GameCanvas.playerScores[i] > 990) {
                                        GameCanvas.playerScores[i] = 990;
                                    }
                                    if (GameCanvas.playerScores[i] < 0) {
                                        GameCanvas.playerScores[i] = 0;
                                    }
                                }
                            }
                        }
                    }
                    else if (GameCanvas.phase == 1) {
                        drawText(String.valueOf(readString(662)), 64, 20, 0x1010);
                        final int average = getAverageScore() * 10;
                        final int raised = average + 100;
                        int target = 0;
                        // The count-up target sits 100 above the average, capped at 990, or at
                        // 1000 once the average itself reaches 990.
                        if (average < 990) {
                            if (raised > 990) {
                                target = 990;
                            }
                            else {
                                target = raised;
                            }
                        }
                        else if (raised > 1000) {
                            target = 1000;
                        }
                        else {
                            target = raised;
                        }
                        // the displayed counter first climbs past the average, then falls back to it
                        if (GameCanvas.isCounting) {
                            // The counter climbs by 50 up to the average, then by 10 to the
                            // target; it then falls by 60 and snaps exactly to the average.
                            if (average > GameCanvas.counter) {
                                GameCanvas.counter += 50;
                                if (!isPlayingTrack(11)) {
                                    playEffect(11);
                                }
                            }
                            else if (target > GameCanvas.counter) {
                                GameCanvas.counter += 10;
                                if (!isPlayingTrack(11)) {
                                    playEffect(11);
                                }
                            }
                            else {
                                GameCanvas.isCounting = false;
                                GameCanvas.falling = true;
                                stopMusicFrom(11);
                                playEffect(27);
                            }
                        }
                        else if (GameCanvas.falling) {
                            if (average < GameCanvas.counter) {
                                GameCanvas.counter -= 60;
                            }
                            else {
                                GameCanvas.counter = average;
                                // Setting 75 lets phase 2 advance to phase 3 on its next check.
                                GameCanvas.phaseTimer = 75L;
                                stopMusicFrom(27);
                                GameCanvas.falling = false;
                            }
                        }
                        else {
                            GameCanvas.phase = 2;
                            pushHistory();
                            saveGame(true);
                        }
                        drawWeightedSprite(8, 1, GameCanvas.frameCounters[GameCanvas.scoreIndex], 64, 80);
                        drawValue(GameCanvas.counter / 10, 114);
                    }
                    else if (GameCanvas.phase >= 2) {
                        drawText(String.valueOf(readString(662)), 64, 20, 0x1010);
                        GameCanvas.sprites[8].drawFrame(GameCanvas.graphics, 7, 64, 80, 0, 0, 0);
                        drawValue(GameCanvas.counter / 10, 114);
                        if (GameCanvas.phaseTimer >= 75L) {
                            GameCanvas.phase = 3;
                        }
                    }
                    ++GameCanvas.phaseTimer;
                    if (GameCanvas.phase >= 3) {
                        drawHint();
                    }
                }
                else if (!GameCanvas.dropPending) {
                    if (GameCanvas.dirtyFlagQ) {
                        showMessage(replaceFirst(String.valueOf(readString(568)), "?", String.valueOf(readString(576 + (getSpriteShift() << 1)))), 0, 2, 60, 118, 60, 1, 2);
                    }
                    else if (GameCanvas.dirtyFlagP) {
                        showMessage(String.valueOf(readString(577 + (getSpriteShift() << 1))), 0, 2, 60, 118, 60, 1, 2);
                    }
                    else if (GameCanvas.dirtyFlagO) {
                        showMessage(readString(671) + " " + readString(576 + (getSpriteShift() << 1)), 0, 2, 60, 118, 60, 1, 2);
                    }
                    else {
                        showMessage(replaceFirst(String.valueOf(readString(568)), "?", String.valueOf(readString(576 + (GameCanvas.barX << 1)))), 0, 2, 60, 118, 60, 1, 2);
                    }
                }
                if (GameCanvas.statusText != null && GameCanvas.mode != 15) {
                    updateMessage();
                }
                if (GameCanvas.mode != 15) {
                    drawHint();
                }
            }
        }
        else {
            if (GameCanvas.flashTimer > 0) {
                // Shows a "n/8" page indicator for the first eight options and a fixed label after
                // that.
                drawText((GameCanvas.cellWidth < 8) ? (String.valueOf(GameCanvas.cellWidth + 1) + "/8") : String.valueOf(readString(2230)), 55, 2, 0);
                for (int j = 0; j < 2; ++j) {
                    // Shows at most two entries per page, starting at itemCount2, and stops at the
                    // end of keyCodes.
                    int index;
                    if ((index = j + GameCanvas.itemCount2) >= GameCanvas.keyCodes.length) {
                        break;
                    }
                    if (GameCanvas.menuRow == index && GameCanvas.mode != 12) {
                        GameCanvas.sprites[19].drawFrame(GameCanvas.graphics, 1, 1, 54 + j * 31, 0, 0, 0);
                    }
                    else {
                        GameCanvas.sprites[19].drawFrame(GameCanvas.graphics, 0, 1, 54 + j * 31, 0, 0, 0);
                    }
                    // The first character of the looked-up string is dropped; each entry set spans
                    // 6 string slots.
                    final String substring = String.valueOf(readString(2050 + GameCanvas.boardTop * 6 + 1 + GameCanvas.keyCodes[index])).substring(1);
                    final int rowY = 54 + j * 31;
                    final String expanded;
                    GameCanvas.lastLabel = expanded = expandTemplate(substring);
                    GameCanvas.boxLines = 2;
                    final int textTop = rowY + 18 - 28;
                    int boxHeight = 28;
                    final int textHeight = measureTextBounded(expanded, 16, 118);
                    GameCanvas.currentText = expanded;
                    GameCanvas.glyphWidths = GameCanvas.sprites[0].wrapText(GameCanvas.currentText, 118, false);
                    final int lineCount = GameCanvas.glyphWidths[0];
                    int textY;
                    if (textHeight < boxHeight) {
                        // Short text is centred vertically in the 28 px box; longer text is
                        // centred as two 14 px lines.
                        textY = textTop + (boxHeight - textHeight >> 1);
                        boxHeight = textHeight;
                    }
                    else {
                        textY = textTop + (boxHeight - GameCanvas.boxLines * 14 >> 1);
                    }
                    // Rounds the page count up: 5 lines at 2 per page give 3 pages.
                    GameCanvas.lineTotal = lineCount / GameCanvas.boxLines;
                    GameCanvas.boxX2 = 25;
                    GameCanvas.boxY2 = textY;
                    GameCanvas.boxW = 118;
                    GameCanvas.boxH = boxHeight;
                    if (lineCount % GameCanvas.boxLines != 0) {
                        ++GameCanvas.lineTotal;
                    }
                    GameCanvas.lineIndex = 0;
                    GameCanvas.graphics.setClip(GameCanvas.boxX2 - 21, GameCanvas.boxY2 + 11, GameCanvas.boxW + 2, GameCanvas.boxLines * 14);
                    final int scrollOffset = GameCanvas.lineIndex * GameCanvas.boxLines * 14;
                    GameCanvas.sprites[0].setFrame(1);
                    drawStyledText(GameCanvas.lastLabel, GameCanvas.boxX2 - 21, GameCanvas.boxY2 - scrollOffset + 11, 1, GameCanvas.boxW);
                    resetClip();
                }
                // Arrows appear only when the list scrolls further up or down.
                if (GameCanvas.itemCount2 >= 1) {
                    GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 0, 60, 52, 0, 0, 0);
                }
                if (GameCanvas.itemCount2 < GameCanvas.keyCodes.length - 2) {
                    GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 1, 60, 118, 0, 0, 0);
                }
                GameCanvas.autoPlay = false;
            }
            else {
                resetClip();
                drawText((GameCanvas.cellWidth < 8) ? (String.valueOf(GameCanvas.cellWidth + 1) + "/8") : String.valueOf(readString(2230)), 55, 2, 0);
            }
            if (GameCanvas.statusText != null) {
                updateMessage();
            }
        }
    }
    
    /**
     * Subtracts 10 so a stored value of 10 yields shift 0; callers double the result to step
     * through paired string slots (576 + 2n, 577 + 2n).
     */
    private static int getSpriteShift() {
        return GameCanvas.saveData[682] - 10;
    }
    
    private static int getTileIndex() {
        int band;
        // animTick is split into bands of 33 ticks and capped at 2; gameMode 2 reads columns 3..5
        // instead of 0..2.
        if ((band = GameCanvas.animTick / 33) >= 3) {
            band = 2;
        }
        if (GameCanvas.gameMode == 2) {
            return GameCanvas.gridB[GameCanvas.bonusIndex][band + 3];
        }
        return GameCanvas.gridB[GameCanvas.bonusIndex][band];
    }
    
    private static boolean isValidKey() {
        for (int i = 0; i < GameCanvas.menuCodes.length; ++i) {
            if (GameCanvas.screenId == GameCanvas.menuCodes[i]) {
                if (GameCanvas.screenId == 69 && GameCanvas.mode != 10 && GameCanvas.mode != 12) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    private static void initMenu() {
        if (GameCanvas.previousKey != 68 && GameCanvas.previousKey != 85 && GameCanvas.previousKey != 58) {
            playEffect(26);
        }
        applyPalette(2, GameCanvas.cellSizes, 7);
        if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 4) {
            removeMenuItem(13, true);
        }
        // Centres the menu vertically on a 160 px height with 18 px rows; 4 items give a top of
        // 44.
        GameCanvas.difficulty2 = 160 - GameCanvas.itemCount * 18 >> 1;
        GameCanvas.busyFlag = false;
        setViewOffset(4, -1);
        // Starts on the stored selection when one exists (value above -1), otherwise on item 0.
        GameCanvas.selectedIndex = ((GameCanvas.itemStarts[2] > -1) ? GameCanvas.itemStarts[2] : 0);
        GameCanvas.needsRedraw = true;
    }
    
    private static void drawMenuItems() {
        for (int i = 0; i < GameCanvas.itemCount; ++i) {
            drawButton(GameCanvas.graphics, (i == GameCanvas.selectedIndex) ? 1 : 0, GameCanvas.gradientColors, 28, GameCanvas.difficulty2 + i * 18, 72, GameCanvas.selectedIndex == i);
            drawText(String.valueOf(readString(GameCanvas.menuFlags[i])), 64, GameCanvas.difficulty2 + i * 18 + 7, 0x30);
        }
    }
    
    private static void startLevel(final int level) {
        // Levels from 66 on start a second series, so the per-level term restarts at 0; level 67
        // with a base of 2 gives 2000 + 20.
        // The base is the first value of the level's board in the "/3" entry 0 table (fgTiles;
        // levelData is the table of games per category).
        GameCanvas.itemLimit = GameCanvas.fgTiles[level][0] * 1000 + ((level > 65) ? ((level - 66) * 20) : (level * 20));
        GameCanvas.animFrame2 = 6000;
        GameCanvas.stopTime = 0;
        GameCanvas.firstRun = true;
        GameCanvas.alertFlag = false;
        GameCanvas.finishFlag = false;
        GameCanvas.mode = 1;
        GameCanvas.elapsedTime = 0L;
        resetScreen();
    }
    
    private static void resetScreen() {
        if (GameCanvas.boardShown) {
            unloadResource(0, 18);
        }
        setViewOffset(2, -1);
        GameCanvas.busyFlag = false;
        GameCanvas.needsRebuild = true;
    }
    
    private static void drawScore(int n) {
        if (n < 0) {
            n = 0;
        }
        final int thousands = n / 1000;
        final int hundreds = n / 100 % 10;
        final int tens = n / 10 % 10;
        // A value of 10 in the thousands place (10000-10999) is drawn as the two digits 1 and 0;
        // below 4000 a second glyph set offset by 11 is used.
        if (thousands == 10) {
            drawLayerAt(23, 1 + ((n < 4000) ? 11 : 0), 26, 64);
            drawLayerAt(23, (n < 4000) ? 11 : 0, 44, 64);
        }
        else {
            drawLayerAt(23, (n < 4000) ? 11 : 0, 26, 64);
            drawLayerAt(23, thousands + ((n < 4000) ? 11 : 0), 44, 64);
        }
        drawLayerAt(23, (n < 4000) ? 21 : 10, 26 + ((n < 4000) ? 37 : 36), 80);
        drawLayerAt(23, hundreds + ((n < 4000) ? 11 : 0), 26 + ((n < 4000) ? 38 : 36) + 9, 64);
        drawLayerAt(23, tens + ((n < 4000) ? 11 : 0), 26 + ((n < 4000) ? 39 : 36) + 9 + 18, 64);
    }
    
    private static void loadLevel(int level) {
        // avoid loading the same level twice in a row
        // (up from the lower half of the boards, down from the upper half)
        if (GameCanvas.barHeight == level) {
            if (level < GameCanvas.fgTiles.length / 2) {
                level += randomRange(1, 6);
            }
            else {
                level -= randomRange(1, 10);
            }
        }
        GameCanvas.barHeight = level;
        final int[] array;
        // Level data layout: [rowCount - 1, rows x 7 cells, then bar values]; fieldY is the row
        // count and the bar array takes whatever remains.
        GameCanvas.fieldY = (array = GameCanvas.fgTiles[level])[0] + 1;
        GameCanvas.puzzleRows = new int[GameCanvas.fieldY][7];
        GameCanvas.frameX = new int[3];
        GameCanvas.frameY = new int[3];
        GameCanvas.columnState = new int[(GameCanvas.barWidths = new int[array.length - 1 - GameCanvas.fieldY * 7]).length];
        for (int i = 0; i < GameCanvas.fieldY; ++i) {
            for (int j = 0; j < 7; ++j) {
                GameCanvas.puzzleRows[i][j] = array[j + 1 + i * 7];
            }
        }
        for (int k = 0; k < GameCanvas.barWidths.length; ++k) {
            GameCanvas.barWidths[k] = array[1 + 7 * GameCanvas.fieldY + k];
        }
        // randomly mirror the values below 5
        if (randomRange(0, 100) > 50) {
            for (int row = 0; row < GameCanvas.fieldY; ++row) {
                for (int column = 0; column < 7; ++column) {
                    if (GameCanvas.puzzleRows[row][column] != -1 && GameCanvas.puzzleRows[row][column] < 5) {
                        GameCanvas.puzzleRows[row][column] = 4 - GameCanvas.puzzleRows[row][column];
                    }
                }
            }
            for (int k = 0; k < GameCanvas.barWidths.length; ++k) {
                if (GameCanvas.barWidths[k] != -1 && GameCanvas.barWidths[k] < 5) {
                    GameCanvas.barWidths[k] = 4 - GameCanvas.barWidths[k];
                }
            }
        }
        if (level < 66) {
            // Vertical centring: each row is 15 px tall, so with 3 rows the offset is 36 + 0 and
            // with 1 row 36 + 15.
            GameCanvas.barX2 = 36 + (45 - 15 * GameCanvas.fieldY >> 1);
        }
        else {
            GameCanvas.barX2 = 36 + (67 - 15 * GameCanvas.fieldY >> 1);
        }
        GameCanvas.fieldW = 0;
        GameCanvas.fieldH = 0;
        for (int slot = 0; slot < 3; ++slot) {
            // The last row's cells 4..6 hold the answer slots; fieldW counts how many of them are
            // used (not -1).
            GameCanvas.frameX[slot] = GameCanvas.puzzleRows[GameCanvas.fieldY - 1][slot + 4];
            GameCanvas.frameY[slot] = -1;
            if (GameCanvas.frameX[slot] != -1) {
                ++GameCanvas.fieldW;
            }
        }
        for (int k = 0; k < GameCanvas.columnState.length; ++k) {
            GameCanvas.columnState[k] = -1;
        }
        GameCanvas.mode = 1;
        resetTimers();
        GameCanvas.pickIndex = 0;
    }
    
    private static void resetTimers() {
        if (GameCanvas.boardShown) {
            unloadResource(0, 18);
        }
        setViewOffset(2, -1);
        GameCanvas.busyFlag = false;
        GameCanvas.needsRebuild = true;
        GameCanvas.elapsedTime = 0L;
    }
    
    private static int findNextUnsolved() {
        // Searches only to the right of the current column; if nothing there is unsolved it stays
        // put and plays no sound.
        for (int i = GameCanvas.pickIndex + 1; i < GameCanvas.barWidths.length; ++i) {
            if (GameCanvas.columnState[i] != 0) {
                playEffect(14);
                return i;
            }
        }
        return GameCanvas.pickIndex;
    }
    
    private static void drawBoard() {
        for (int i = 0; i < GameCanvas.fieldY; ++i) {
            for (int j = 0; j < 7; ++j) {
                // On the last row only the first 4 + fieldW cells are drawn; slots that are empty
                // while unfilled answers remain show a placeholder.
                if (GameCanvas.puzzleRows[i][j] != -1 && (i != GameCanvas.fieldY - 1 || j <= 3 + GameCanvas.fieldW)) {
                    if (i == GameCanvas.fieldY - 1 && j >= 4) {
                        if (GameCanvas.fieldH < GameCanvas.fieldW && j <= 3 + GameCanvas.fieldW && GameCanvas.frameY[j - 4] == -1) {
                            drawLayerAt(26, 9, GameCanvas.boardX + GameCanvas.barOffset * j, GameCanvas.barX2 + i * 15);
                        }
                        else {
                            drawLayerAt(29, 0 + GameCanvas.frameY[j - 4], GameCanvas.boardX + GameCanvas.barOffset * j + 9, GameCanvas.barX2 + i * 15 + 5);
                        }
                    }
                    else if (GameCanvas.puzzleRows[i][j] == 5) {
                        drawLayerAt(26, 8, GameCanvas.boardX + GameCanvas.barOffset * j, GameCanvas.barX2 + i * 15);
                    }
                    else {
                        drawLayerAt(29, 0 + GameCanvas.puzzleRows[i][j], GameCanvas.boardX + GameCanvas.barOffset * j + 9, GameCanvas.barX2 + i * 15 + 5);
                    }
                }
            }
        }
    }
    
    private static void drawTimeline() {
        // Spreads the bars evenly across 128 px between equal margins; a single bar divides by
        // zero.
        final int step = (128 - 2 * GameCanvas.barStartX) / (GameCanvas.barWidths.length - 1);
        for (int i = 0; i < GameCanvas.barWidths.length; ++i) {
            final int frameIndex = 0 + GameCanvas.barWidths[i];
            if (GameCanvas.columnState[i] == -1) {
                drawLayerAt(29, frameIndex, GameCanvas.barStartX + i * step, GameCanvas.barY);
            }
        }
    }
    
    private static void initRound() {
        GameCanvas.cursor2 = 0;
        // Difficulty follows the same 33-tick bands as getTileIndex: 0, 1 or 2.
        if (GameCanvas.animTick < 33) {
            GameCanvas.cursorDepth = 0;
        }
        else if (GameCanvas.animTick < 66) {
            GameCanvas.cursorDepth = 1;
        }
        else {
            GameCanvas.cursorDepth = 2;
        }
        // The result is discarded; the call only advances the random sequence.
        randomRange(0, 10);
        GameCanvas.width = 0;
        GameCanvas.xOffset = 0;
        GameCanvas.equationTerms = new int[7];
        // Higher difficulty adds more operators, less lopsided relations and more right-hand
        // forms.
        if (GameCanvas.cursorDepth == 0) {
            generatePuzzle(new int[] { 0, 25, 1, 25 }, new int[] { 0, 85, 1, 5, 2, 5, 3, 5 }, new int[] { 4, 100 });
        }
        else if (GameCanvas.cursorDepth == 1) {
            generatePuzzle(new int[] { 0, 50, 1, 25, 2, 25 }, new int[] { 0, 55, 1, 15, 2, 15, 3, 15 }, new int[] { 0, 20, 1, 20, 2, 20, 4, 20 });
        }
        else {
            generatePuzzle(new int[] { 0, 25, 1, 25, 2, 25, 3, 25 }, new int[] { 0, 30, 1, 30, 2, 30, 3, 30 }, new int[] { 0, 20, 1, 20, 2, 20, 3, 20, 4, 20 });
        }
        GameCanvas.elapsedTime = 0L;
    }
    
    // each array holds (value, weight) pairs for the left operator, the relation and the right-hand form
    private static void generatePuzzle(final int[] operatorWeights, final int[] relationWeights, final int[] rightFormWeights) {
        // Rerolls until the right operand is non-negative, operands differ on each side, and the
        // right term lies in 1..99.
        int left = 0;
        int leftOperand = 0;
        int right = 0;
        int rightOperand = 0;
        final int operatorPairs;
        allocateWeights(operatorPairs = operatorWeights.length / 2);
        for (int i = 0; i < operatorPairs; ++i) {
            addWeight(operatorWeights[i << 1], operatorWeights[(i << 1) + 1]);
        }
        final int leftOperator = pickWeighted();
        releaseWeights();
        final int relationPairs;
        allocateWeights(relationPairs = relationWeights.length / 2);
        for (int j = 0; j < relationPairs; ++j) {
            addWeight(relationWeights[j << 1], relationWeights[(j << 1) + 1]);
        }
        final int relation = pickWeighted();
        releaseWeights();
        final int rightFormPairs;
        allocateWeights(rightFormPairs = rightFormWeights.length / 2);
        for (int k = 0; k < rightFormPairs; ++k) {
            addWeight(rightFormWeights[k << 1], rightFormWeights[(k << 1) + 1]);
        }
        final int rightForm = pickWeighted();
        releaseWeights();
        boolean done = false;
        while (!done) {
            rightOperand = 0;
            right = 0;
            left = randomRange(1, 10);
            leftOperand = randomRange(1, 10);
            // With operator 3 the left term is first made a multiple of the operand, e.g. 7 and 3
            // give 21 and 3.
            if (leftOperator == 3) {
                left *= leftOperand;
            }
            final int leftValue = applyOperator(left, leftOperator, leftOperand);
            allocateWeights(3);
            if (relation == 0) {
                addWeight(randomRange(-10, 0), 25);
                addWeight(0, 50);
                addWeight(randomRange(1, 11), 25);
            }
            else if (relation == 1) {
                addWeight(randomRange(-10, 0), 50);
                addWeight(0, 25);
                addWeight(randomRange(1, 11), 25);
            }
            else if (relation == 2) {
                addWeight(randomRange(-10, 0), 25);
                addWeight(0, 25);
                addWeight(randomRange(1, 11), 50);
            }
            else if (relation == 3) {
                addWeight(randomRange(-10, 0), 25);
                addWeight(0, 50);
                addWeight(randomRange(1, 11), 25);
            }
            // The target is the left value shifted by a weighted offset (negative, zero or
            // positive), so each relation ends up true in about half the puzzles or less.
            final int target = pickWeighted() + leftValue;
            releaseWeights();
            switch (rightForm) {
                case 0: {
                    rightOperand = randomRange(1, 11);
                    right = target - rightOperand;
                    break;
                }
                case 1: {
                    rightOperand = randomRange(1, 11);
                    right = target + rightOperand;
                    break;
                }
                case 4: {
                    right = target;
                    break;
                }
                case 2: {
                    final int sign = (target > 0) ? 1 : -1;
                    final int magnitude = Math.abs(target);
                    final int limit = magnitude / 2;
                    // Only divisors from 2 up to half the magnitude are collected; a target of 12
                    // gives limit 6 and divisors 2, 3, 4.
                    final int[] divisors = new int[limit];
                    int divisorCount = 0;
                    for (int d = 2; d < limit; ++d) {
                        if (magnitude % d == 0) {
                            divisors[divisorCount++] = d;
                        }
                    }
                    int[] found;
                    // Fewer than two divisors counts as none, so a value such as 4, with divisor 2
                    // only, forces a reroll.
                    if (divisorCount != 0 && divisorCount != 1) {
                        found = new int[divisorCount];
                        for (int d = 0; d < divisorCount; ++d) {
                            found[d] = divisors[d];
                        }
                    }
                    else {
                        found = null;
                    }
                    if (found != null) {
                        // The right operand is signed through target / divisor while the right
                        // term carries the sign; negative targets make right negative, which the
                        // final check rejects.
                        final int divisor = found[randomRange(0, found.length)];
                        rightOperand = target / divisor;
                        right = sign * divisor;
                        break;
                    }
                    // no usable divisors: roll a new puzzle
                    continue;
                }
                case 3: {
                    rightOperand = randomRange(1, 11);
                    right = target * rightOperand;
                    break;
                }
                default:
                    break;
            }
            if (rightOperand >= 0 && left != leftOperand && right != rightOperand && right > 0 && right <= 99) {
                done = true;
            }
        }
        GameCanvas.equationTerms[0] = left;
        GameCanvas.equationTerms[1] = leftOperator;
        GameCanvas.equationTerms[2] = leftOperand;
        GameCanvas.equationTerms[3] = relation;
        GameCanvas.equationTerms[4] = right;
        GameCanvas.equationTerms[5] = rightForm;
        GameCanvas.equationTerms[6] = rightOperand;
    }
    
    private static void updateGame() {
        if (GameCanvas.busyFlag) {
            resetMenuScreen();
        }
        if (GameCanvas.isLocked) {
            updatePosition();
            initRound();
            resetMenuScreen();
            GameCanvas.isLocked = false;
        }
        if (GameCanvas.bonus != 0) {
            hideMessage(9);
        }
        else {
            accumulateTime();
            if (isPressed(3) && GameCanvas.cursor2 == 1) {
                playEffect(14);
                GameCanvas.cursor2 = 0;
                GameCanvas.needsRebuild = true;
            }
            if (isPressed(4) && GameCanvas.cursor2 == 0) {
                playEffect(14);
                GameCanvas.cursor2 = 1;
                GameCanvas.needsRebuild = true;
            }
            // Key 11 acts as a confirm only while no answer is pending, since xOffset is reset to
            // 0 by initRound.
            if (isPressed(5) || (isPressed(11) && GameCanvas.xOffset == 0)) {
                GameCanvas.width = GameCanvas.cursor2 + 1;
                GameCanvas.xOffset = (int)GameCanvas.frameTime + 10;
                final int leftValue = applyOperator(GameCanvas.equationTerms[0], GameCanvas.equationTerms[1], GameCanvas.equationTerms[2]);
                final int relation = GameCanvas.equationTerms[3];
                int rightValue = GameCanvas.equationTerms[4];
                if (GameCanvas.equationTerms[5] != 4) {
                    rightValue = applyOperator(GameCanvas.equationTerms[4], GameCanvas.equationTerms[5], GameCanvas.equationTerms[6]);
                }
                // Relation codes: 0 equal, 1 greater, 2 less, 3 not equal; any other code counts
                // as false.
                final boolean holds = (relation == 0) ? (leftValue == rightValue) : ((relation == 1) ? (leftValue > rightValue) : ((relation == 2) ? (leftValue < rightValue) : (relation == 3 && leftValue != rightValue)));
                // choice 1 claims the statement holds, choice 2 that it does not
                if ((holds && GameCanvas.width == 1) || (!holds && GameCanvas.width == 2)) {
                    GameCanvas.bonus = 1;
                }
                else {
                    GameCanvas.bonus = -1;
                }
            }
        }
        if (isTimeUp()) {
            hideMessage(10);
        }
    }
    
    private static int getSlotWidth(final int n) {
        // Negative indices mean a blank slot with a fixed width of 4.
        if (n < 0) {
            return 4;
        }
        return GameCanvas.sprites[28].getFrameWidth(n);
    }
    
    // maps a digit or operator character to its glyph index
    private static int symbolIndex(final byte b) {
        if (b >= 48 && b <= 57) {
            return 0 + (b - 48);
        }
        if (b == 60) {
            return 16;
        }
        if (b == 61) {
            return 14;
        }
        if (b == 62) {
            return 17;
        }
        if (b == 33) {
            return 15;
        }
        if (b == 43) {
            return 10;
        }
        if (b == 45) {
            return 11;
        }
        if (b == 42) {
            return 12;
        }
        if (b == 47) {
            return 13;
        }
        return -1;
    }
  private static int dialogX2;
  private static int dialogY2;
  private static int bestD;
  private static int inputNumber;
  private static int[] timingTable;
  private static int[][] guessColors;
  private static int comboCount;
  private static int[] playerOrder;
  private static int[] pickedOrder;
  private static int[] slotFree;
  private static int[] pegPositions;
  private static int[][] effectTable;
  private static int cellHeight2;
  private static int cellCount2;
  private static int dialogFlags2Y2;
  private static int timeLimit2;
  private static int bestA;
  private static int bestB;
  private static int[] dialogFlags;
  private static int dialogX;
  private static int counterA;
  private static int counterB;
  private static int hintMode;

  private static void drawGlyphs(byte[] bytes, int y, int extra1, int extra2) {
    int totalWidth = 0;
    for (int i = 0; i < bytes.length; i++) {
      totalWidth += getSlotWidth(symbolIndex(bytes[i])) + 1;
    }
    // Glyphs are centred on x 64, with one pixel of spacing counted after each glyph. Negative
    // indices take up width but are not drawn.
    int penX = 64 - totalWidth / 2;
    for (int i = 0; i < bytes.length; i++) {
      int index = symbolIndex(bytes[i]);
      int width = getSlotWidth(index);
      if (index >= 0) {
        sprites[28].drawFrame(graphics, index, penX, 39, 0, 0, 0);
      }
      penX += width + 1;
    }
  }

  private static void resetMenuScreen() {
    if (boardShown) unloadResource(0, 18);
    setViewOffset(2, -1);
    busyFlag = false;
    needsRebuild = true;
  }

  /**
   * Difficulty picks the puzzle kind: below 33 one row in mode 0, below 66 two rows in mode 2,
   * otherwise two rows in mode 1. Only mode 1 draws cellWidth2 here; mode 2 uses whatever value
   * cellWidth2 already holds.
   */
  private static void setupCodes(int difficulty) {
    cursor2 = 0;
    if (difficulty < 33) {
      codeMode = 0;
      codeCount = 1;
    } else if (difficulty < 66) {
      codeMode = 2;
      codeCount = 2;
    } else {
      codeMode = 1;
      codeCount = 2;
      cellWidth2 = randomRange(0, 2);
    }
    cellHeight2 = 0;
    comboCount = randomRange(0, 1);
    codeRows = new int[codeCount][5];
    gridCells = new int[4][12];
    guessColors = new int[4][12];
    playerOrder = new int[4];
    pickedOrder = new int[4];
    slotFree = new int[4];
    for (int i = 0; i < 4; i++) {
      playerOrder[i] = i;
      slotFree[i] = 1;
      for (int j = 0; j < gridCells[i].length; j++) gridCells[i][j] = 0;
    }
    pegPositions = new int[24];
    effectTable = new int[4][12];
    // This replaces the array allocated on the line above, so peg coordinates come from sprite 29
    // as x,y pairs read at index n*2 and n*2+1.
    pegPositions = sprites[29].getPolylinePoints(5, null, 0, -1);
    for (int i = 0; i < codeCount; i++) {
      for (int j = 0; j < codeRows[i].length; j++) {
        // Column 0 of each row holds its colour and columns 1 to 4 hold peg counts. The ranges
        // depend on the mode, and in mode 2 only row cellWidth2 may reach 7.
        if (j == 0) codeRows[i][j] = randomRange(0, 5); else if (codeMode == 0) codeRows[i][j] = randomRange(1, 10); else if (codeMode == 1) codeRows[i][j] = randomRange(2, 8); else if (i == cellWidth2) codeRows[i][j] = randomRange(2, 7); else codeRows[i][j] = randomRange(1, 6);
      }
    }
    // With more than one row, every row needs its own colour. Otherwise guessColors could not tell
    // the rows apart when pegs are drawn.
    if (codeMode != 0) {
      for (int i = 0; i < codeCount; i++) {
        while (true) {
          codeRows[i][0] = randomRange(0, 5);
          boolean same = false;
          for (int j = 0; j < codeCount; j++) {
            if (i != j && codeRows[i][0] == codeRows[j][0]) {
              same = true;
              break;
            }
          }
          if (!same) break;
        }
      }
    }
    for (int i = 0; i < codeCount; i++) {
      // In mode 2 only the row at cellWidth2 is re-rolled for uniqueness. The other row keeps the
      // counts from the first pass.
      if (codeMode == 2 && i != cellWidth2) continue;
      for (int j = 1; j < codeRows[i].length; j++) {
        while (true) {
          if (codeMode == 0) codeRows[i][j] = randomRange(1, 10); else if (codeMode == 1) codeRows[i][j] = randomRange(2, 7); else {
            if (i == cellWidth2) codeRows[i][j] = randomRange(2, 7); else codeRows[i][j] = randomRange(1, 6);
          }
          // Mode 1 checks the summed counts across rows rather than a single row, because the
          // player later orders the columns by those totals.
          if (codeMode == 1) {
            // column totals over all rows must differ from each other
            int currentControl = j;
            int[] sums = new int[4];
            for (int k = 1; k < codeRows[0].length; k++) {
              for (int l = 0; l < codeCount; l++) sums[k - 1] += codeRows[l][k];
            }
            boolean dup2 = false;
            for (int k = 1; k < codeRows[0].length; k++) {
              if (currentControl != k && sums[currentControl - 1] == sums[k - 1]) {
                dup2 = true;
                break;
              }
            }
            if (dup2) continue;
            break;
          }
          // values within the checked row must differ from each other
          int currentControl = j;
          int row = i;
          if (codeMode == 2) row = cellWidth2;
          boolean dup = false;
          for (int k = 1; k < codeRows[row].length; k++) {
            if (currentControl != k && codeRows[row][currentControl] == codeRows[row][k]) {
              dup = true;
              break;
            }
          }
          if (!dup) break;
        }
      }
    }
    // Each column places every row's pegs at distinct positions on a 12-slot board. The total
    // count in one column must stay at or below 12, or this retry loop never ends.
    for (int i = 0; i < 4; i++) {
      int index = 0;
      for (int j = 0; j < codeCount; j++) {
        for (int k = 0; k < codeRows[j][i + 1]; k++) {
          while (true) {
            int pos = randomRange(0, 12);
            if (effectTable[i][pos] != 1) {
              gridCells[i][index] = pos;
              guessColors[i][pos] = codeRows[j][0];
              effectTable[i][pos] = 1;
              index++;
              break;
            }
          }
        }
      }
    }
    // The totals decide the answer order. In mode 2 only the row at cellWidth2 counts; in the
    // other modes all rows add up.
    int[] sums;
    sums = new int[4];
    if (codeMode == 2) {
      for (int j = 1; j < codeRows[0].length; j++) {
        sums[j - 1] += codeRows[cellWidth2][j];
      }
    } else {
      for (int j = 1; j < codeRows[0].length; j++) {
        for (int i = 0; i < codeCount; i++) sums[j - 1] += codeRows[i][j];
      }
    }
    // This exchange sort brings the totals to ascending order and moves playerOrder with them. For
    // example, sums {5,3,8,4} leave playerOrder as {1,3,0,2}, the columns from fewest pegs to
    // most.
    for (int i = 0; i < sums.length; i++) {
      for (int j = 0; j < sums.length; j++) {
        if (i != j && sums[i] > sums[j] && i < j) {
          int tempOrder = playerOrder[i];
          playerOrder[i] = playerOrder[j];
          playerOrder[j] = tempOrder;
          int tempScore = sums[i];
          sums[i] = sums[j];
          sums[j] = tempScore;
        }
      }
    }

    // Mode 1 starts the answering phase, and elapsedTime restarts so the time limit is counted
    // from here.
    mode = 1;
    resetBoardScreen();
    elapsedTime = 0;
  }

  private static void resetBoardScreen() {
    if (boardShown) unloadResource(0, 18);
    setViewOffset(2, -1);
    busyFlag = false;
    needsRebuild = true;
  }

  private static void handleCodeInput() {
    if (busyFlag) resetBoardScreen();
    // isLocked marks a fresh round. The puzzle is built on the first update after it is set, using
    // the current animTick as the difficulty.
    if (isLocked) {
      updatePosition();
      setupCodes(animTick);
      isLocked = false;
    }
    decayTimers();

    if (mode == 1) {
      accumulateTime();
      if (bonus != 0) {
        hideMessage(9);
      } else {
        // The four choices sit in a 2x2 grid laid out as 0 1 over 2 3. Left and right only move
        // within a row, and up and down only move within a column.
        if (isPressed(3) && cursor2 % 2 != 0) {
          playEffect(14);
          cursor2--;
          needsRebuild = true;
        }
        if (isPressed(4) && cursor2 % 2 == 0) {
          playEffect(14);
          cursor2++;
          needsRebuild = true;
        }
        if (isPressed(1) && cursor2 != 0 && cursor2 != 1) {
          playEffect(14);
          cursor2 -= 2;
          needsRebuild = true;
        }
        if (isPressed(2) && cursor2 != 2 && cursor2 != 3) {
          playEffect(14);
          cursor2 += 2;
          needsRebuild = true;
        }
        // A column can be picked only once. The pick must match playerOrder read forwards when
        // comboCount is 0, and backwards when it is 1.
        if (isPressed(5) || isPressed(11)) {
          if (slotFree[cursor2] == 1) {
            int current = cursor2;
            pickedOrder[cellHeight2] = current;
            slotFree[current] = 0;
            if (comboCount == 0) {
              if (current != playerOrder[cellHeight2]) {
                bonus = -1;
                cellHeight2 = 0;
              }
            } else {
              if (current != playerOrder[3 - cellHeight2]) {
                bonus = -1;
                cellHeight2 = 0;
              }
            }
            cellHeight2++;
            needsRebuild = true;
          }
        }
        // Once four picks are made, the whole sequence is checked again in the same direction
        // before the round counts as won.
        if (cellHeight2 == playerOrder.length) {
          boolean won = true;
          for (int i = 0; i < playerOrder.length; i++) {
            if ((comboCount != 0 || pickedOrder[i] != playerOrder[i]) && (comboCount != 1 || pickedOrder[i] != playerOrder[3 - i])) {
              won = false;
              break;
            }
          }
          if (won) {
            bonus = 1;
            cellHeight2 = 0;
          } else {
            bonus = -1;
            cellHeight2 = 0;
          }
        }
      }
    }

    if (isTimeUp()) {
      hideMessage(10);
    }
  }

  /**
   * The totals in sums are computed here but not read when drawing.
   */
  private static void drawCodeRows() {
    int[] sums = new int[4];
    for (int col = 0; col < 4; col++) {
      for (int i = 0; i < codeCount; i++) {
        sums[col] += codeRows[i][col + 1];
      }
    }

    for (int col = 0; col < 4; col++) {
      // In mode 2, pegs stay visible after their column is picked, except those of the row at
      // cellWidth2.
      if (codeMode == 2 || slotFree[col] != 0) {
        for (int n = 0; n < gridCells[col].length; n++) {
          if (effectTable[col][n] == 1) {
            if (codeMode == 2) {
              if (slotFree[col] != 0 || (slotFree[col] == 0 && guessColors[col][n] != codeRows[cellWidth2][0])) {
                drawLayerAt(29, 0 + guessColors[col][n], pegPositions[(n << 1)] + xOffsets[col], pegPositions[(n << 1) + 1] + yOffsets[col]);
              }
            } else {
              drawLayerAt(29, 0 + guessColors[col][n], pegPositions[(n << 1)] + xOffsets[col], pegPositions[(n << 1) + 1] + yOffsets[col]);
            }
          }
        }
      }
    }
  }

  /**
   * Difficulty/33 selects the frame set, so 0 to 32, 33 to 65 and 66 and up each get their own
   * board art and grid size: 3x3, 4x4 or 5x5.
   */
  private static void setupGrid(int difficulty) {
    // The cell frame that paintGame draws: the 5x5 board uses tier one's.
    int cellFrame = 3 + (((difficulty / 33) >= 2) ? 1 : (difficulty / 33)) * 11;
    dialogX = (128 - sprites[27].getFrameWidth(0 + difficulty / 33)) >> 1;
    dialogY = 52 + ((60 - sprites[27].getFrameHeight(0 + difficulty / 33)) >> 1);
    dialogWidth = dialogX + ((20 - sprites[27].getFrameWidth(cellFrame)) >> 1);

    if (difficulty >= 33 && difficulty < 66) {
      dialogFlags2Y2 = dialogY + 18 - sprites[27].getFrameHeight(cellFrame);
    } else {
      dialogY -= 3;
      dialogFlags2Y2 = dialogY + 15 - sprites[27].getFrameHeight(cellFrame) + (level == 0 ? 4 : 0);
    }

    counterA = 0;
    if (difficulty < 33) {
      cellCount2 = 9;
    } else if (difficulty < 66) {
      cellCount2 = 16;
    } else {
      cellCount2 = 25;
    }

    bestA = 0;
    palette = new int[cellCount2];
    dialogFlags = new int[cellCount2];

    if (difficulty >= 66) {
      // This is the time to memorize the lit cells before they hide. The hardest tier gets 3000,
      // and the others get 1000 or 1500 according to difficulty/33.
      timeLimit2 = 500 * 6;
      for (int i = 0; i < cellCount2; i++) {
        dialogFlags[i] = 0;
        palette[i] = 0;
      }
      placeTargets();
    } else {
      timeLimit2 = 1000 + 500 * (difficulty / 33);
      for (int i = 0; i < cellCount2; i++) {
        dialogFlags[i] = 0;
        palette[i] = 0;
      }
      placeTargets();
    }

    mode = 0;
    counterB = 0;
    resetView();
}

/**
 * cursorCol and cursorX2 bound how many targets are lit. For example, animTick 10 gives 2 and 3,
 * so bestA is drawn from randomRange(2, 4) on a 9-cell grid.
 */
private static void placeTargets() {
    if (animTick >= 66) {
        cursorCol = 8 + (animTick - 66) / 6;
        cursorX2 = 8 + (animTick - 66) / 6 + 1;
    } else if (animTick < 33) {
        cursorCol = 2 + (animTick / 12);
        cursorX2 = 2 + (animTick / 12) + 1;
    } else {
        cursorCol = 6 + (animTick - 33) / 15;
        cursorX2 = 6 + (animTick - 33) / 15 + 1;
      }
  bestA = (randomRange(cursorCol, cursorX2 + 1));
    // one target inside each equal-sized stretch of cells
    for (int i = 0, interval = cellCount2 / bestA ; i < bestA ; i++) {
        int index = randomRange(interval * i, interval * i + interval);
        palette[index] = 1;
    }
}

private static void resetView() {
    if (boardShown) unloadResource(0, 18);
    setViewOffset(2, -1);
    busyFlag = false;
    needsRebuild = true;
}

private static void handleGridInput() {
    if (busyFlag) resetView();
    if (isLocked) {
        updatePosition();
        setupGrid(animTick);
        isLocked = false;
    }

    decayTimers();

    counterA++;

    if (mode == 0) {
        // During mode 0 the countdown uses real frame time. When it runs out the lit cells hide
        // and the recall phase starts with no picks made.
        timeLimit2 -= frameDelta;

        if (timeLimit2 <= 0) {
            mode = 1;
            bestB = 0;
            needsRebuild = true;
            elapsedTime = 0;
        }
    }

    if (mode == 1) {
        accumulateTime();
        if (bonus != 0) {
            hideMessage(9);
        } else {
            // The row width matches the grid chosen in setupGrid: 3, 4 or 5 cells for the three
            // difficulty tiers. Every move keeps counterB inside the grid and inside its row.
            final int itemsPerRow = 3 + animTick / 33;
            if (isPressed(1)) {
                if (counterB >= itemsPerRow) {
                    playEffect(14);
                    counterB -= itemsPerRow;
                }
            } else if (isPressed(2)) {
                if (counterB < (cellCount2 - itemsPerRow)) {
                    playEffect(14);
                    counterB += itemsPerRow;
                }
            } else if (isPressed(3)) {
                if (counterB % itemsPerRow != 0) {
                    playEffect(14);
                    counterB--;
                }
            } else if (isPressed(4)) {
                if (counterB % itemsPerRow < itemsPerRow - 1) {
                    playEffect(14);
                    counterB++;
                }
            } else if (isPressed(7)) {
                if (counterB >= itemsPerRow + 1) {
                    if (counterB % itemsPerRow != 0) {
                        playEffect(14);
                        counterB -= itemsPerRow + 1;
                    }
                }
            } else if (isPressed(9)) {
                if (0 <= counterB - (itemsPerRow - 1)) {
                    if (counterB % itemsPerRow < itemsPerRow - 1) {
                        playEffect(14);
                        counterB -= itemsPerRow - 1;
                    }
                }
            } else if (isPressed(13)) {
                if (counterB < (cellCount2 - itemsPerRow + 1)) {
                    if (counterB % itemsPerRow != 0) {
                        playEffect(14);
                        counterB += itemsPerRow - 1;
                    }
                }
            } else if (isPressed(15)) {
                if (counterB < cellCount2 - itemsPerRow - 1) {
                    if (counterB % itemsPerRow < itemsPerRow - 1) {
                        playEffect(14);
                        counterB += itemsPerRow + 1;
                    }
                }
            }

            if (isPressed(11) || isPressed(5)) {
                int index = -1;
                // Picking a cell twice is ignored. Any pick outside the lit set ends the round as
                // lost at once.
                if (dialogFlags[counterB] != 1) {
                    index = counterB;
                }
                if (index != -1) {
                    dialogFlags[index] = 1;
                    bestB++;
                    if (dialogFlags[index] != palette[index]) {
                        bonus = -1;
                        bestB = 0;
                    }
                    needsRebuild = true;
                }
            }

            // The round is judged when as many cells are picked as there were targets. It is won
            // only if the picks match the lit pattern exactly.
            if (bestB == bestA) {
                boolean won = true;
                for (int i = 0; i < cellCount2; i++) {
                    if (dialogFlags[i] != palette[i]) {
                        won = false;
                        break;
                    }
                }
                if (won) {
                    bonus = 1;
                    bestB = 0;
                } else {
                    bonus = -1;
                    bestB = 0;
                }
            }
        }
    }

    if (isTimeUp()) {
        hideMessage(10);
    }
}

  private static void paintGame() {
    // This row width must match handleGridInput, or the highlighted cell and the drawn cursor
    // would disagree.
    int ttlitemsPerRow = 3 + animTick / 33;

    // Static board art is redrawn into the background only when needsRebuild is set. The animated
    // cells below are drawn every frame on top of it.
    if (needsRebuild) {
      renderScreen();
      drawHeader();
    }
    if (boardShown) {
      if (needsRebuild) {
        needsRebuild = false;
        drawLayerAt(27, 0 + animTick / 33, dialogX, dialogY);
        if (mode == 0) {
          for (int i = 0; i < cellCount2; i++) {
            if (palette[i] != 1) {
              drawLayerAt(27, 3 + (((animTick / 33) >= 2) ? 1 : (animTick / 33)) * 11, dialogWidth + 0 + cancelY * (i % ttlitemsPerRow), dialogFlags2Y2 + cellMarginB * (i / ttlitemsPerRow));
            }
          }
        } else if (mode == 1) {
          for (int i = 0; i < cellCount2; i++) {
            if (dialogFlags[i] != 1) {
              drawLayerAt(27, 3 + (((animTick / 33) >= 2) ? 1 : (animTick / 33)) * 11, dialogWidth + cancelY * (i % ttlitemsPerRow),
                dialogFlags2Y2 + cellMarginB * (i / ttlitemsPerRow));
            }
          }
        }
      }
    }

    graphics = backBuffer;
    graphics.drawImage(backgroundImage, 0, 0, 0);
    drawDefault(-1);
    if (boardShown) {
      if (mode == 0) {
        drawScrollingText(String.valueOf(readString(318)));
      } else if (mode == 1) {
        drawScrollingText(String.valueOf(readString(319)));
      }
      if (mode == 0) {
        for (int i = 0; i < cellCount2; i++) {
          if (palette[i] == 1) {
            // Each lit cell takes an animation frame offset by its index, so neighbouring cells
            // flicker out of step.
            drawLayerAt(27, 4 + Math.abs(counterA - i) % 10 + (((animTick / 33) >= 2) ? 1 : (animTick / 33)) * 11, dialogWidth + cancelY * (i % ttlitemsPerRow),
              dialogFlags2Y2 + cellMarginB * (i / ttlitemsPerRow));
          }
        }
      } else if (mode == 1) {
        for (int i = 0; i < cellCount2; i++) {
          if (dialogFlags[i] == 1) {
            drawLayerAt(27, 4 + Math.abs(counterA - bestB) % 10 + (((animTick / 33) >= 2) ? 1 : (animTick / 33)) * 11, dialogWidth + cancelY * (i % ttlitemsPerRow),
              dialogFlags2Y2 + cellMarginB * (i / ttlitemsPerRow));
          }
        }
        drawWeightedSprite(1, 3, 3L, dialogWidth + (counterB % ttlitemsPerRow) * cancelY, dialogFlags2Y2 + cellMarginB * (counterB / ttlitemsPerRow) + 7);
      }
    }
  }

  /**
   * Rectangles are {x, y, width, height}. The last test uses >=, so a box touching the other's top
   * edge already counts as overlapping.
   */
  private static boolean rectsIntersect(int[] a, int[] b) {
    if (a[0] < b[0] + b[2] && a[0] + a[2] > b[0] && a[1] < b[1] + b[3] && a[1] + a[3] >= b[1]) return true;
    return false;
  }

  private static void resetTitleScreen() {
    busyFlag = false;
    needsRebuild = true;
    if (boardShown) unloadResource(0, 18);
    setViewOffset(2, -1);
  }

  /**
   * ballSpeed sets how far the side balls start from the centre at x 64. For example, animTick 20
   * gives 40 - 10 = 30, so they start at x 34 and 94.
   */
  private static void setupSlots() {
    if (animTick < 33) {
      ballSpeed = (40 - (animTick >> 1));
      ballYOffset = (30 - animTick / 10);
    } else if (animTick < 66) {
      ballSpeed = (35 - ((animTick - 33) >> 1));
      ballYOffset = (20 - (animTick - 33) / 10);
    } else {
      ballSpeed = (30 - ((animTick - 66) >> 1));
      ballYOffset = (15 - (animTick - 66) / 10);
    }
    Animator.setDirection(randomRange(0, 2));
    cardA = new Animator();
    cardA.reset(13, 64, 92, 1);
    centerBall = new Animator();
    centerBall.reset(13, 64 - ballSpeed, 92, 3);
    ballPaddle = new Animator();
    ballPaddle.reset(13, 64 + ballSpeed, 92, 2);
    ballTimer = 0;
    ballsLaunched = false;
    elapsedTime = 0;
  }

  private static void resetResultScreen() {
    busyFlag = false;
    needsRebuild = true;
    if (boardShown) unloadResource(0, 18);
    setViewOffset(2, -1);
  }

  private static void generatePattern() {
      // compareValue keeps the chosen layout number, and numberWidth below is its digit count.
      // Here gameMode is a local: the layout number 0..9, not the play mode field.
      int gameMode;
      compareValue = gameMode = randomRange(0, 10);

    if (buttonMap == null) buttonMap = new int[5][3];
    for (int i = 0; i < 5; i++) {
      // The layout is copied into a fresh 5x3 map so the markings below leave bgTiles unchanged.
      for (int j = 0; j < 3; j++) buttonMap[i][j] = bgTiles[gameMode][i * 3 + j];
    }
      int[][] arr = new int[15][2];
    int fff = 0;

    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 3; j++) {
        if (buttonMap[i][j] == 2 || buttonMap[i][j] == 3) {
          arr[fff][0] = i;
          arr[fff][1] = j;
          fff++;
        }
      }
    }
    // On the easiest tier, or on a first launch with hintMode 1, every cell valued 1 or 2 except
    // one random cell is changed to 4.
    if (animTick == 0 || (isFirstLaunch() && hintMode == 1)) {
      fff = 0;
      for (int i = 0; i < 5; i++) {
        for (int j = 0; j < 3; j++) {
          if (buttonMap[i][j] == 2 || buttonMap[i][j] == 1) {
            arr[fff][0] = i;
            arr[fff][1] = j;
            fff++;
          }
        }
      }
        int rr = randomRange(0, fff);

      for (int i = 0; i < fff; i++) {
        if (i != rr) {
          buttonMap[arr[i][0]][arr[i][1]] = 4;
        }
      }
    } else {
      if (animTick < 33) {
        int ff = (randomRange(3, 5));
        for (int i = 0; i < ff; i++) {
          // These loops retry with --i until they hit a cell of the wanted value. The layout must
          // contain such a cell, or the loop never ends.
          int rr = (randomRange(0, fff));
          if (buttonMap[arr[rr][0]][arr[rr][1]] == 2) {
            buttonMap[arr[rr][0]][arr[rr][1]] = 4;
          } else {
            --i;
          }
        }
      } else if (animTick < 66) {
        int ff = (randomRange(1, 3));
        for (int i = 0; i < ff; i++) {
          int rr = (randomRange(0, fff));
          if (buttonMap[arr[rr][0]][arr[rr][1]] == 2) {
            buttonMap[arr[rr][0]][arr[rr][1]] = 6;
          } else if (buttonMap[arr[rr][0]][arr[rr][1]] == 3) {
            buttonMap[arr[rr][0]][arr[rr][1]] = 7;
          } else {
            --i;
          }
        }
      } else {
          int ff = (randomRange(3, 5));
        for (int i = 0; i < ff; i++) {
          int rr = (randomRange(0, fff));
          if (buttonMap[arr[rr][0]][arr[rr][1]] == 2) {
            buttonMap[arr[rr][0]][arr[rr][1]] = 6;
          } else if (buttonMap[arr[rr][0]][arr[rr][1]] == 3) {
            buttonMap[arr[rr][0]][arr[rr][1]] = 7;
          } else {
            --i;
          }
        }
          // This pass has no retry, so fewer than ff cells may become 8.
          ff = (randomRange(2, 5));
        for (int i = 0; i < ff; i++) {
          int rr = (randomRange(0, fff));
          if (buttonMap[arr[rr][0]][arr[rr][1]] == 2) {
            buttonMap[arr[rr][0]][arr[rr][1]] = 8;
          } else if (buttonMap[arr[rr][0]][arr[rr][1]] == 1) {
            buttonMap[arr[rr][0]][arr[rr][1]] = 8;
          }
        }
      }
    }

    digitPos = 0;
    digitCount = 0;
      // numberWidth is the number of decimal digits in compareValue; for example, 7 gives 1.
      numberWidth = new StringBuffer().append("").append(compareValue).toString().length();
      rewardCount = timingTable[level];
      elapsedTime = 0;
      elapsedTime = 0;
  }



    private static byte[][] mapData;
    private static int comboCount2;
    private static int colCount;

    private static int cellSize;


    private static int frameB;

    private static int[] ratings;
    private static int[] labelKeys;
    private static byte[] byteBuffer;
    private static boolean hasBonus;
    private static int[] menuLabels;

    private static int holdMax;
    private static int iconB;
    private static int roundTimer;


    private static int[][] ratingTable;

    private static boolean canContinue;
    private static int anchorY;
    private static int anchorX;

   // Quest table: 12 ints per quest (id, item, condition type, threshold, extra, ..., text ids)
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
                sprites[25].drawAnimFrame(graphics, variant, shift, originX + col * (1 + cellSize), originY + row * (1 + cellSize), 0,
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
        sprites[15].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        sprites[15].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
        sprites[15].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
        sprites[15].drawFrame(graphics, 3, 0, 0, 0, 0, 0);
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
                musicOn = true;
                effectsOn = true;
            }
            if (dialogIndex == 1) {
                musicOn = false;
                effectsOn = false;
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
                if (musicOn && !effectsOn) {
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

    static int activeIndex;

	private static boolean settingsChanged;
	private static long startTime;
	private static long pauseStartTime;
	private static String pendingText;
	private static int gameState;
	private static int previousState;
	private static int stageProgress;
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
	private static int[] itemCounts;
	private static int menuIndex;
	private static boolean soundLoaded;
	private static long lastUpdateTime;
	private static long lastRevealTime;
	private static long revealDelay;
	private static int sceneId;
	private static byte[][] resourceData;
	private static int gridX;
	private static int gridY;
	private static int tileSize;
	private static int tileCount;
	private static int animationFrame;
	private static int animationTimer;
	private static int effectTimer;
	private static int effectFrame;
	private static int loadingStep;
	private static int touchX;
	private static int touchY;
	private static int[][] levelLayout;
	private static int musicTrack;
	private static int backgroundColor;
	private static int[] dialogButtons;
	private static int loadingProgress;
	private static int horizonY;
	private static int averageScore;
	private static long sessionStart;
	private static int[] mainMenuItems;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static int messageState;
	private static int[] bandColors;
	private static String scrollText;
	private static String queuedScrollText;
	private static int linesPerPage;
	private static int scrollWidth;
	private static int scrollHeight;
	private static int scrollOffset;
	private static int scrollAnchor;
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
	private static int boxY;
	// Width and height of the showMessage box (75 x 62).
	private static int msgWidth;
	private static int msgHeight;
	// Key bits read by pollKeys while a wait-for-key message is shown; bit 0 steps the text back.
	private static int polledKeys;
	private static String playerName;
	private static int cursorRow;
	private static int cursorColumn;
	private static int rowCount;
	private static int columnCount;
	private static boolean deletePressed;
	private static boolean nameConfirmed;
	private static boolean showEndDialog;
	private static int pageDelay;
	private static boolean menuReady;
	private static int subMode;
	private static int[] roundResults;
	private static String repeatMessage;
	private static int repeatCount;
	private static int menuOffset;
	private static boolean menuNeedsSetup;
	private static int fixedPointScale = 256;

	// Both phases lie on a background of drawIcon's (drawBackground fills with a colour, black for 0).
	private static void drawHud() {
		if (mode == 0) {
			drawIcon(activeTab);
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
			drawIcon(0);
			drawBar(1, 30);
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

	private static int getYear() {
		return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.YEAR);
	}

	private static int getMonth() {
		return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MONTH);
	}

	private static int getDayOfMonth() {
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
			days1 += isLeapYear(year) ? 366 : 365;
		}
		for (int month = 0; month < month1; month++) {
			days1 += daysInMonth(year1, month + 1);
		}
		int total1 = days1 + day1;
		int days2 = 0;
		for (int year = firstYear; year < year2; year++) {
			days2 += isLeapYear(year) ? 366 : 365;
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
	private static String formatFixed(int value) {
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
		if ((menuFlags[selectedIndex] & 0x80000000) == 0) {
			setViewOffset(4, 0);
			return;
		}
		setViewOffset(-1, 0);
	}

	// Greys the entry n (the disabled bit, as removeMenuItem(n, false) sets it) or takes that bit off.
	private static void setMenuItemEnabled(int n, boolean enabled) {
		if (!enabled) {
			removeMenuItem(n, false);
			return;
		}
		for (int i = 0; i < itemCount; ++i) {
			if ((menuFlags[i] & 0xFFFFFFF) == n) {
				menuFlags[i] &= 0xFFFFFFF;
			}
		}
	}

	private static void setupMenu() {
		applyPalette(1, mainMenuItems, 5);
		if (isFirstLaunch()) {
			setMenuItemEnabled(141, false);
			setMenuItemEnabled(142, false);
		} else if (saveData2[547] != 1) {
			setMenuItemEnabled(141, false);
		}
		setMenuItemEnabled(143, true);
		busyFlag = false;
		setViewOffset(4, 0);
		menuReady = true;
	}

	private static void updateMenu() {
		if (busyFlag) {
			setupMenu();
		}
		handleKeyNav();
		if (isHeld(1) || isHeld(2)) {
			updateSoftKeys();
		}
		if (isPressed(5) || isPressed(18)) {
			// the low 28 bits of a menu entry hold its string id
			if ((menuFlags[selectedIndex] & 0xfffffff) == 140) {
				playEffect(26);
				hideMessage(89);
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 141) {
				if (saveData2[547] == 1) {
					playEffect(26);
					openMenu(276, dialogButtons);
				}
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 143) {
				// Toggling also writes 2 to save bytes 302 to 310 and 1 to byte 232, then saves at
				// once.
				allUnlocked = !allUnlocked;
				for (int slot = 0; slot < 9; slot++) {
					saveData2[slot + 302] = 2;
				}
				saveData2[232] = 1;
				saveGame(true);
				playEffect(26);
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 22) {
				hideMessage(75);
				playEffect(26);
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 142 && !isFirstLaunch()) {
				openMenu(38, dialogButtons);
				playEffect(26);
			}
		}
		if (isPressed(19)) {
			setPendingAction(92);
			menuOffset = -30;
		}
	}

	private static void drawMenuItems2() {
		for (int item = 0; item < itemCount; item++) {
			drawButton(graphics, getItemStatus(item), buttonColors, 61, 20 + item * 20, 72, selectedIndex == item);
			drawText(String.valueOf(readString(menuFlags[item] & 0xfffffff)), 95, 20 + item * 20 + 2, 16);
		}
	}

	private static void updateSettings() {
		handleKeyNav();
		if (isPressed(11) || isPressed(5) || isPressed(18)) {
			if ((menuFlags[selectedIndex] & 0xfffffff) == 139) {
				if (musicOn) {
					musicOn = false;
					stopMusic();
				} else {
					musicOn = true;
					playTrackIfEnabled(4);
				}
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 618) {
				if (effectsOn) {
					effectsOn = false;
				} else {
					effectsOn = true;
					stopMusic();
					playEffect(26);
				}
			}
			needsRedraw = true;
		}
		if (isHeld(19)) {
			setPendingRedraw();
		}
	}

	private static void drawSettings() {
		for (int item = 0; item < itemCount; item++) {
			drawButton(graphics, item == selectedIndex ? 1 : 0, buttonColors, 32, 48 + item * 20, 64, selectedIndex == item);
			String label = String.valueOf(readString(menuFlags[item])) + ": ";
			if (menuFlags[item] == 618) {
				label = label + String.valueOf(readString(effectsOn ? 144 : 145));
			}
			if (menuFlags[item] == 139) {
				label = label + String.valueOf(readString(musicOn ? 144 : 145));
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
			msgWidth = 75;
			msgHeight = 62;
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

	private static void updateMessage2() {
		// messageState 0 is opening, 1 is shown and 2 is closing. Steps of 32 against a range of
		// 30 finish each transition in a single update.
		if (messageState == 0) {
			if ((bounceTick -= 32) <= 0) {
				showMessage(lastLabel, 0, boxX2, boxW + 3, msgWidth, msgHeight, 0, 5);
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
				if (74 == messageId && isFirstLaunch()) {
					averageScore = getAverageScore();
					initRound3();
					advanceRound();
					return;
				}
				if (656 == messageId) {
					queueState(60);
					return;
				}
				if (225 == messageId || messageId >= 465 && messageId <= 527) {
					setPendingRedraw();
					return;
				}
				if (667 == messageId) {
					initSaveData();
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
					queueState(2);
					return;
				}
				if (messageId == 663) {
					hideMessage(75);
					return;
				}
				queueState(2);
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
		if ((polledKeys & 1) != 0 && --lineIndex <= 0) {
			lineIndex = 0;
		}
	}

	// A message shown with waitForKey closes on a confirm key.
	private static void pollKeys() {
		if (isPressed(11) || isPressed(5)) {
			messageState = 2;
		}
	}

	private static void drawBar(int y, int height) {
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

	private static void drawString(String text, int x, int y, int width, int height, int anchor, int lines) {
		// text may start with "&&" and a two-digit code
		if (text != null && text.substring(0, 2).compareTo("&&") == 0) {
			Integer.parseInt(text.substring(2, 4));
			text = text.substring(4, text.length());
		}
		// Setting the text already showing or already queued does nothing. While text is active,
		// new text is queued, but the position and size fields below are still overwritten.
		if (statusText != null && statusText.equals(text)) {
			return;
		}
		if (statusText != null && nextMessage != null && nextMessage.equals(text)) {
			return;
		}
		if (statusText != null) {
			nextMessage = text;
			queuedX = x;
			queuedY = y;
			queuedWidth = width;
			queuedHeight = height;
			queuedLines = lines;
			queuedAnchor = anchor;
		} else {
			statusText = text;
		}
		alignMode = anchor;
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;
		// -1 lines means continuous scrolling
		if (lines == -1) {
			scrollOffset = 0;
			isScrolling = true;
			scrollAccum = 0L;
			// Continuous scrolling starts the text 33 pixels above the bottom of the area and
			// moves it upward.
			scrollOffset = baseScroll = -(boxHeight - 33);
			maxScroll = measureTextBounded(statusText, anchor, boxWidth);
			boxY = y;
			return;
		}
		scrollAccum = 0L;
		scrollOffset = 0;
		isScrolling = true;
		// Bits 12 to 15 of anchor pick the font, reduced mod 2 to sprite 0 or 1.
		int font = ((anchor & 0xf000) >> 12) % 2;
		measureTextBounded(statusText, anchor, width);
		linesPerPage = lines;
		int lineHeight = sprites[font].getFontHeight() + sprites[font].lineGap;
		currentText = statusText;
		short lineCount = (glyphWidths = sprites[font].wrapText(currentText, width, false))[0];
		scrollOffset = baseScroll = -boxHeight;
		// The lines argument is replaced by the number of whole lines that fit in scrollHeight,
		// limited to the text's own line count.
		linesPerPage = boxHeight / lineHeight;
		if (lineCount < linesPerPage) {
			linesPerPage = lineCount;
		}
		// pageCount rounds up, so 11 lines at 5 per page give 3 pages. With more than one page the
		// delay is a flat 30.
		pageCount = lineCount / linesPerPage;
		maxScroll = measureTextBounded(statusText, anchor, boxWidth);
		if (lineCount % linesPerPage != 0) {
			pageCount++;
		}
		pagedTextReady = true;
		pageIndex = 0;
		drawDelay = linesPerPage * 20;
		if (pageCount > 1) {
			drawDelay = 30;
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
					if (Progress.isActive()) {
						openMenu(664, dialogButtons);
					} else {
						openMenu(666, dialogButtons);
					}
					showEndDialog = false;
				}
				if (screenId == 75) {
					addSaveItem();
				}
				scrollStart = -scrollHeight;
				scrollElapsed = 0L;
				return;
			}
		} else {
			if ((isPressed(12) || isPressed(4)) && ++pageIndex >= pageCount) {
				pageIndex = pageCount - 1;
			}
			if ((isPressed(10) || isPressed(3)) && --pageIndex < 0) {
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
		if (!isFirstLaunch()) {
			saveGame(true);
		}
	}

	private static void updateNameEntry() {
		deletePressed = false;
		// The keyboard's row count; the rowCount field is the answer count of the choice rounds.
		int rowCount = gridRows2;
		if (isPressed(1) && cursorRow > 0) {
			playEffect(14);
			cursorRow--;
		}
		if (isPressed(2)) {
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
		if (isPressed(3) && cursorColumn > 0) {
			playEffect(14);
			cursorColumn--;
		}
		if (isPressed(4) && cursorColumn < columnCount - 1
				&& (cursorRow != rowCount - 1 || cursorColumn != charTable[rowCount - 1].length)) {
			playEffect(14);
			cursorColumn++;
		}
		if (isPressed(5) && !nameConfirmed) {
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
		} else if (isHeld(18) && playerName.length() > 0) {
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
		if (isPressed(19) && editingAllowed == 1) {
			loadPlayerName();
			setPendingAction(84);
		}
	}

    private static long currentTick;
    private static int round2;
    private static int turnCycleSec;
    private static int stageType;
    private static int[] dayCounter;
    private static int eventCount;
    private static int bgHeight2;
    private static int barPrevTarget;
    private static int activeBtn2;
    private static int borderWidth;
    private static int sliderX;
    private static int[] directionMap;
    private static int[] effectIds;
    private static int rColor;
    private static int upValue;
    private static long frameTimeMillis;
    private static int charRow;
    private static int charCol;
    private static int gridLeft2;
    private static int cellSize3;
    private static int cellGap;
    private static int gridRows2;
    private static int gridEndX;
    private static int boxOffsetX;
    private static int boxOffsetY;
    private static int hintIndex;
    private static int dateField;
    private static int cameraTick;
    private static int pathMiddle;
    private static int pathLimit;
    private static int expectedValue;
    private static int rewardStage;
    private static int[] targetTable;
    private static int[] routeIcons;
    private static int slideOffset;
    private static long blinkStartTick;
    private static int cellOffsetX;
    private static int rowStartX;
    private static int rowOriginX;
    private static int rowGap;
    private static int rowTotal;
    private static int rowTicks;
    private static int pickSlot;
    private static int pickValue;
    private static int activeRow;
    private static boolean pickShown;
    private static int animStage;
    private static int overlayIndex;
    private static int routeMode;
    private static int routeStep;
    private static int[][] altTierTable;
    private static int stageLevel;
    private static int[] hitSlots;
    private static int[] hitRows;
    private static int hitTotal;
    private static int[][] gridTable;
    private static int resumeDelay;
    private static int rewardCode;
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
        for (int i = 0; i < playerName.length(); i++) {
            // Each character takes 7 pixels, starting at x = 46.
            GameCanvas.drawText("" + playerName.charAt(i), 43 + i * 7 + 3, 16, 0x1010);
        }
        int arrowPos;
        // From six characters on, the arrow stays under the last character and does not move past
        // it.
        if ((arrowPos = playerName.length()) >= 6) {
            arrowPos = playerName.length() - 1;
        }
        GameCanvas.drawWeightedSprite(2, 4, frameCounters[scoreIndex], 43 + arrowPos * 7 + 3 + 2, 24);
        for (int row = 0; row < gridRows2; row++) {
            int slop;
            for (int col = 0; col < (slop = charTable[row].length); col++) {
                char c = charTable[row][col];
                int cellLeft = (gridLeft2 + col * (cellSize3 + 3)) + 0;
                int cellTop = (30 + row * (cellGap + 1)) + 0;
                if (row == cursorRow && col == cursorColumn) {
                    sprites[13].drawFrame(graphics, 1, cellLeft, cellTop, 0, 0, 0);
                } else {
                    sprites[13].drawFrame(graphics, 4, cellLeft, cellTop, 0, 0, 0);
                }
                GameCanvas.drawText("" + c, cellLeft + (cellSize3 >> 1), cellTop + 1, 0x1011);
                // After the last cell of the last row comes the confirm box. It counts as selected
                // when charCol is one past the last column of that row.
                if (row == gridRows2 - 1 && col == slop - 1) {
                    if (row == cursorRow && cursorColumn == slop) {
                        sprites[13].drawFrame(graphics, 3, gridEndX, cellTop, 0, 0, 0);
                        sprites[13].drawFrame(graphics, 9, gridEndX + boxOffsetX, cellTop + boxOffsetY, 0, 0, 0);
                    } else {
                        sprites[13].drawFrame(graphics, 6, gridEndX, cellTop, 0, 0, 0);
                        sprites[13].drawFrame(graphics, 8, gridEndX + boxOffsetX, cellTop + boxOffsetY, 0, 0, 0);
                    }
                }
            }
        }
        renderMessageFrame();
    }

    private static void handleOptionsInput() {
        int pad;
        if ((pad = GameCanvas.firstPressedKey()) == 3 || pad == 4) {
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
        if (GameCanvas.isHeld(19)) {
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
            GameCanvas.drawText((drawText = readString(offx + 86)) == null ? "null" : drawText, x + 24, 41, 0x10);
        }
        renderMessageFrame();
    }

    private static void controlDate() {
        int year = GameCanvas.getYear();
        int month = GameCanvas.getMonth() + 1;
        int day = GameCanvas.getDayOfMonth();
        if (GameCanvas.isPressed(14) || GameCanvas.isPressed(2)) {
            dateField = ++dateField % 3;
            playEffect(14);
        }
        if (GameCanvas.isPressed(8) || GameCanvas.isPressed(1)) {
            // Adding 2 modulo 3 moves the field back by one, so 0 wraps round to 2.
            dateField = ((dateField += 2) >= 3 ? dateField - 3 : dateField);
            playEffect(14);
        }
        if ((GameCanvas.isPressed(10) || GameCanvas.isPressed(3)) && dateField < 3
                && dateField >= 0 && (dateField != 2 || cursorPath[2] > year - 100)) {
            cursorPath[dateField]--;
            playEffect(14);
        }
        if ((GameCanvas.isPressed(12) || GameCanvas.isPressed(4)) && dateField < 3
                && dateField >= 0 && (dateField != 2 || cursorPath[2] < year)) {
            cursorPath[dateField]++;
            playEffect(14);
        }
        if (GameCanvas.isHeld(18)) {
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
        if (GameCanvas.isHeld(19)) {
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
                str = (drawText = readString(55 + cursorPath[1] - 1)) == null ? "null" : drawText;
            }
            String drawText2;
            GameCanvas.drawText((drawText2 = readString(idx + 393)) == null ? "null" : drawText2, 46, idx * 17 + 17 + 3, 0);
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
        renderMessageFrame();
        if (dropPending) {
            handleDrop();
        }
    }

    // The pending quest popup is drawn over every screen by drawSelection, so screen 62 draws
    // nothing more for it.
    private static void handleDrop() {
    }

    private static void updateMenuSelect() {
        updateProgress();
        if (GameCanvas.firstPressedKey() == 5) {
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
                // The test's first game: its category on the progress map (67), then its loader.
                advanceRound();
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

    // Screens 63 and 64 (the pre-test question, its answer): their updates read the message box's
    // state and hold ticks as animStage and timing, their paints read the step, the box's state and
    // the chosen answer as phase2, hitCount and expectedBeat.
    private static void copyQuestionState(boolean beforeUpdate) {
        if (beforeUpdate) {
            animStage = hitCount2;
            timing = delayTicks;
        } else {
            phase2 = cameraTick;
            hitCount = hitCount2;
            expectedBeat = expectedValue;
        }
    }

    // Counts the frames of screen 63; paint 63 shows the answer menu once beatTimer is above 10.
    private static void updateProgress() {
        beatTimer++;
    }

    // Called before initRound3 when screen 63 is confirmed a third time. prepareRound, which the
    // same name means on entering screen 48, needs sprite 30, which is not loaded here; nothing
    // is reset.
    private static void resetSelection() {
    }

    private static void handleMenuAction() {
        if (GameCanvas.isPressed(11) || GameCanvas.isPressed(5)) {
            if (cameraTick == 0 && animStage >= 2 && timing > 2) {
                cameraTick = altChoice;
                drawStringById(choiceIndex, 0, 42, 26, 77, 60, 0, 5);
            } else if (cameraTick == altChoice && animStage == 2 && timing > 2) {
                cameraTick = pathMiddle;
                String subtitle;
                showSubtitle((subtitle = readString(choiceIndex + 1)) == null ? "null" : subtitle, 42, 26, 77, 60, 0, 5);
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
            if (phaseTimer > 50L && (GameCanvas.isHeld(11) || GameCanvas.isHeld(5))) {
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
        if (!tryCompleteQuestByCode()) {
            if (GameCanvas.isHeld(11) || GameCanvas.isHeld(5)) {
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
            if (activeQuestId > 3000) {
                // Reward codes from 3001 to 3010 show message 573, and higher codes show message
                // 574.
                if (activeQuestId - 3000 < 11) {
                    drawStringById(573, 0, 37, 72, 75, 40, 0, 3);
                    return;
                }
                drawStringById(574, 0, 37, 72, 75, 40, 0, 3);
                return;
            }
            drawStringById(429 + animOffset, 0, 37, 72, 75, 40, 0, 3);
        }
    }

    // Stage 0 of screen 65 is drawn from phaseTimer alone, which updateRewardScreen advances, so
    // there is nothing more to step here.
    private static void updateRewardAnim() {
    }

    private static int getAnimIndex() {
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

    private static void paintTitle() {
        int variant;
        // Stage levels above 6 all use the frame of level 6.
        if ((variant = stageLevel) > 6) {
            variant = 6;
        }
        if (stageType != 5) {
            drawLayer(14, 0, 1, 1, variant);
            // The shift is applied after the subtraction, so this centres the inner frame inside
            // the frame of sprite 14.
            int offsetX = sprites[14].getFrameWidth(0) - sprites[21].getFrameWidth(routeStep) >> 1;
            int offsetY = sprites[14].getFrameHeight(0) - sprites[21].getFrameHeight(routeStep) >> 1;
            drawLayerAt(21, routeStep, offsetX + 1, offsetY + 1);
            String title;
            GameCanvas.drawText((title = readString(361 + stageIndex)) == null ? "null" : title, 40, 13, 0);
        } else {
            drawBar(5, 25);
            String title;
            drawScrollingText((title = readString(stageType != 5 ? 0 + stageIndex : 528)) == null ? "null" : title,
                    stageType != 5 ? 40 : 64, 13, 124, 11, stageType != 5 ? 4097 : 4112);
        }
        updateMessage();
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
            int x = centerX + ((int) ((long) 8192 * sinLookup(angle90 - scaled) + 128 >> 8) + 128 >> 8);
            // The two "+128 >> 8" steps together divide the product by 65536 with rounding. The
            // vertical centre is fixed at 62, and each icon is 90° further round than the one
            // before.
            int y = 62 + ((int) ((long) 8192 * sinLookup(angle * fullAngle / 360) + 128 >> 8) + 128 >> 8);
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
                long elapsed = frameTime - blinkStartTick;
                // The current icon shows for 5 ticks out of every 10. After three completed blinks
                // it stays shown all the time.
                if (blinkCount > 2 || elapsed % 10L < 5L) {
                    drawLayer(14, 0, x, y, iconFrame);
                    drawLayer(21, routeStep, x + dx, y + dy, shade);
                }
                // A blink is counted on the last visible tick of each 10-tick period, so each
                // blink is counted only once.
                if (blinkCount <= 2 && elapsed % 10L == 4L) {
                    blinkCount++;
                }
            } else {
                drawLayer(14, 0, x, y, iconFrame);
                drawLayer(21, i % icons.length, x + dx, y + dy, shade);
            }
            angle -= 90;
        }
        String label;
        GameCanvas.drawText((label = readString(42 + routeStep)) == null ? "null" : label, 125, 2, 4128);
        // The slide advances 25 per frame and stops at 97. The blink clock starts only on the
        // first frame that reaches the stop.
        if ((slideOffset += 25) > 97) {
            slideOffset = 97;
            if (blinkStartTick == 0L) {
                blinkStartTick = frameTime;
            }
        }
    }

    private static void prepareRound() {
        busyFlag = false;
        pickShown = false;
        needsRebuild = true;
        cellOffsetX = sprites[30].getFrameWidth(0);
        cellOffsetY = sprites[30].getFrameHeight(0);
        if (effectsOn) {
            playMusic(0, 18);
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
            if (isPressed(3)) {
                if (activeRow > 0) {
                    playEffect(14);
                    activeRow--;
                }
                needsRebuild = true;
            }
            if (isPressed(4)) {
                if (activeRow < rowCount - 1) {
                    playEffect(14);
                    activeRow++;
                }
                needsRebuild = true;
            }
            if (isPressed(5)) {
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
        // Difficulty depends on animTick. Below 33 there are 3 slots spaced 30 apart; below 66 there
        // are 4 slots spaced 15 apart; otherwise 5 slots spaced 6 apart.
        if (animTick < 33) {
            rowTotal = 3;
            rowTicks = 30;
            rowGap = 30;
        } else if (animTick < 66) {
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
        // At animTick 66 and above, the choices get 9 extra pixels of spacing.
        rowOriginX = 128 - cellOffsetX * rowCount - (rowGap + (animTick >= 66 ? 9 : 0)) * (rowCount - 1) >> 1;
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
                drawTile(slotValues[i], x, y, false);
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

	private static int buffer;
	private static int highlightedCell;
	private static long lastFrameTime;
	private static int[] slotTable;
	private static int width2;
	private static int curtainCount;
	private static int dropletCount;
	private static int bufferState;
	private static Animator cardB;
	private static int[][] frameRects;
	private static int textLoadId;
	private static int boxHeight;
	private static int alignFlags;
	private static int cellWidth3;
	private static int cellInset;
	private static int cellSpacing;
	private static int cellPitch;
	private static int height;
	private static int panelWidth;
	private static int gridRows;
	private static int gridCols;
	private static int gridTop;
	private static int[][] cellOwners;
	private static int[][] gridB2;
	private static int[][] animTable;
	private static int pairCount;
	private static int hoverCell;
	private static int retryCount;
	private static int cellCount3;
	private static int cellIndex;
	private static int[] itemTextIds;

	private static void drawChoiceHeader(int i, int j) {

		String s = "";

		String labels[] = {
				readString(423),
				readString(416 + pickSlot)};

		for (int k = 0; k < labels.length; k++)
			s = s + (labels[k] != null ? labels[k] : "null");

		drawStyledText(s, 64, i + 116 - 23, 4112, 108);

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
			drawHeader();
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

		drawDefault(-1);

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
				// After more than 10 failed regenerations the whole set is rebuilt: the loop's i++
				// runs on this continue, so generation restarts at pattern 0 with fresh seed pairs.
				if (++retryCount > 10) {
					i = -1;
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
		if (!quizOpen)
			removeMenuItem(410, false);
		busyFlag = false;
		if (quizOpen)
			endingFlag = true;
	}

	private static void handleMenuInput() {
		if (busyFlag)
			onEnterMenu();
		handleKeyNav();

		if (isHeld(1) || isHeld(2))
			updateSoftKeys();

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
			} else if ((menuFlags[selectedIndex] & 0xfffffff) == 410 && quizOpen) {
				gameMode = 3;
				baseY = -1;
				cursor = 5;
				setPendingAction(0);
				playEffect(26);
			}
		}
		if ((menuFlags[selectedIndex] & 0xfffffff) == 410 && !quizOpen)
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
		drawString(titleString, boxX, boxY, boxWidth, boxHeight, alignMode, linesPerPage);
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


	private static int levelTick;
	private static int frame4;
	private static int[] hurryFrameCounter;
	private static int level2;
	private static int ticks;
	private static int frame5;
	private static int hitCount3;
	private static int frameOffset2;
	private static int hitMark;
	private static int itemTotal;
	private static int bAState;
	private static int bDState;
	private static int alignMode;
	private static int bIState;
	private static long scrollAccum;
	private static int baseScroll;
	private static int maxScroll;
	private static int charIndex;
	private static int nextMode;
	private static int nextFlags;
	private static int nextSpeed;
	private static int nextDelay;
	private static boolean isBottomAligned;
	private static boolean[] enabledFlags;
	private static int hitCount2;
	private static boolean isMessageSticky;
	private static int flashMask;
	private static boolean isPaused;
	private static int roundOrder[];
	private static int defaultTier[];
	private static int startScore;
	private static int fadeMillis;
	private static int fadeTarget;
	private static int damageHistory[];
	private static int[] frameOffsets;
	private static RecordStore recordStore;
	private static RecordEnumeration recordEnum;
	private static int maxPages;
	private static int[] itemStock;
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
				messageState = 0;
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
		if (messageState == 0) {
			bounceTick -= 48;
			if (bounceTick <= 0)
				bounceTick = 0;
		}
		if (messageState == 2) {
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
					if (pageCount > 1 || isScrolling) {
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

					sprites[0].drawWrapped(graphics, currentText, glyphWidths, x - shakeOffset + 3,
							boxY - scrollOffset + ((boxHeight - (bDState * sprites[0].lineHeight
									+ (bDState - 1) * sprites[0].lineGap)) >> 1),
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
									- sprites[2].getFrameWidth(1) / 2, height0);

						if (isBottomAligned)
							drawWeightedSprite(2, 1, frameCounters[scoreIndex], boxX + boxWidth - shakeOffset
									- sprites[2].getFrameWidth(1) / 2, height1);
					}
				}
			}
		}

		// 消息结束
		if (hitCount2 == 3) {
			if (screenId == 59) {
				playEffect(26);
				messageState = 2;
			}
			// statusText is cleared first so showMessage does not reject the queued text as a
			// duplicate or as blocked by a pending message.
			if (nextMessage != null) {
				statusText = null;
				String text = nextMessage;
				nextMessage = null;
				charIndex = 0;
				showMessage(text, 0, queuedX, queuedY, queuedWidth, queuedHeight, queuedAnchor, queuedLines);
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

	private static void drawFrameOutline(Graphics g, int color) {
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
			sprites[index].drawFrame(graphics, x, y, anchor, 0, 0, 0);
	}

	private static void drawWeightedSprite(int id, int frameIdx, long param, int posX, int posY) {
		if (sprites[id] != null) {
			int duration = 0;
			for (int i = 0; i < sprites[id].getFrameCount(frameIdx); i++)
				duration += sprites[id].frameWeight(frameIdx, i);
			// Time is folded into one cycle of the summed frame weights. Example: weights 2, 3, 5
			// give duration 10, so param 23 maps to time 3, which lands in the second frame (slots
			// 0-1, 2-4, 5-9). A frame group of total weight 0 divides by zero here.
			int time = (int) (param % duration);

			// find the frame whose time slot contains the current time
			int f = 0;
			// The loop body is empty; t is the start of frame f's slot, and the loop stops at the
			// first frame whose slot holds time.
			for (int t = 0; f < sprites[id].getFrameCount(frameIdx)
					&& (time < t || time >= t + sprites[id].frameWeight(frameIdx, f)); t += sprites[id]
							.frameWeight(frameIdx, f), f++) {
			}
			sprites[id].drawAnimFrame(graphics, frameIdx, f, posX, posY, 0, 0);
		}
	}

	public static Sprite createSprite(int p, int paramA, boolean paramB, boolean paramC) {
		Sprite sprite = new Sprite();
		sprite.load(readResourceBytesAt(p), 0);

		// -1 means all sheets: the mask gets one set bit per bitCount. Example: bitCount 3 gives
		// 0b111.
		if (paramA == -1) {
			paramA = 0;
			for (int i = 0; i < sprite.pageCount; i++)
				paramA += (1 << i);
		}

		// Each set bit of the mask adds the sheet with that index.
		for (int i = 0; (paramA >> i) != 0; i++)
			if (((paramA >> i) & 1) != 0)
				sprite.buildPage(i, 0, -1, -1);

		if (paramC)
			sprite.clearPalettes();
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
		// The keys the screens test are the ones paint() latched.
		clearInputState();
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
						sprites[0].loadCharMap(glyphs);
					}
				}
				break;

			case 1:
				if (id == 0) {
					releaseSlot(id);

					if (textPageSlots == null) {
						textPageSlots = new int[32];

						for (int i = 0; i < 32; i++)
							textPageSlots[i] = -1;

						sampleData = new byte[32][];
						sampleOffsets = new int[32][];
						sampleIds = new int[32];
					}

					selectResource("/EN");

					InputStream tmp = new ByteArrayInputStream(readResourceBytesAt(id));
					int l = readStringTable(tmp);
					textPageSlots[id] = l;

					resetResource();
				} else {
					if (textPageSlots == null || sampleData == null)
						return;

					selectResource("/EN");
					InputStream tmp = new ByteArrayInputStream(readResourceBytesAt(id));
					int l = readStringTable(tmp);
					textPageSlots[id] = l;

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
				sprites[id].release();
				sprites[id] = null;
			} else if (type == 14) {
				sprites[id + 22].release();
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
		// Screens 10, 70 and 74 read the start of the test's lowest and highest points (its weakest
		// and best category), the average at its start and the grades of its games under their own names.
		worstPoints = fadeMillis;
		bestPoints = lastPosition;
		baseSpeed = startScore;
		slotRanks = damageHistory;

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
				frameStamp = timeLimit * 1000;
			else
				frameStamp = timeLimit * 1000;
			bgMode = timeLimit;
		} else if (gameMode == 1) {
			frameStamp = timeLimit * 1000;
			bgMode = timeLimit;
		}

		bonusCollected = false;
		actionDelay = frame2 = itemTotal = bonusCount = 0;
		// The answer counts, the streaks and the score that screen 9 adds up start again too.
		bonusTimer = bonusCount2 = combo = bestCombo = rawScore = displayScore = performancePoints = 0;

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
	private static String secondaryText;
	private static int mainState;
	private static int subState;
	private static int scrollStep;
	private static int tickLimit;
	private static int areaWidth;
	private static int areaHeight;
	private static int drawOffsetX;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipHeight;
	private static int savedClipWidth;
	private static int[] listValues;
	private static int[] listOffsets;
	private static int[] listLimits;
	private static boolean isLoading;
	private static boolean needsRepaint;
	private static int[] levelValues;
	private static byte[][] aModArray;
	private static int[][] tileMap;
	private static int[][] tileFlags;
	private static Animator animator;
	private static int panelHeight;
	private static int panelFrame;
	private static int panelTimer;
	private static int panelState;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuState;
	private static int moveToNext2;
	private static int msgY;
	private static int msgX;
	private static int moveToNext;
	private static int mTime2;
	private static boolean currentTrackIsPlaying;
	private static int resourceState;
	private static Player midiPlayer;
	private static int currentTrack;
	private static byte[][] trackData;
	private static boolean firstTrackPlayed;
	private static int[] musicInFightScreen;
	private static int originScreen;
	private static long[] channelStarts;
	private static boolean[] channelActive;
	private static int lastTextWidth;
	private static String[] modeLabels;
	private static RecordEnumeration recordEnumeration;
	public static Graphics screenGraphics = null;

	public static void fillGradient(Graphics g, int pX, int pY, int width, int pH, int length, int color1, int color2, int segment)
	{
	    int r0 = (color1>>16)&0xff;
	    int g0 = (color1>>8)&0xff;
	    int b0 = color1&0xff;
	    int r1 = (color2>>16)&0xff;
	    int g1 = (color2>>8)&0xff;
	    int b1 = color2&0xff;
	    int dr = (r1 - r0)<<12;
	    int dg = (g1 - g0)<<12;
	    int db = (b1 - b0)<<12;
	    int outDR = dr / 32;
	    int outDG = dg / 32;
	    int outDB = db / 32;
	    int recordedY0 = 0;
	    // Always 32 bands of 5 pixels (20480 in 12-bit fixed point), 128 pixels wide
	    for (int i = 0; i < 32; i ++)
	    {
	        // Colours are interpolated in 12-bit fixed point so the 32 steps keep fractional
	        // precision; for a 0 to 255 red channel the step is (255<<12)/32 = 32640, about 7.97
	        // per band.
	        int newR = (r0<<12) + outDR * i;
	        int newG = (g0<<12) + outDG * i;
	        int newB = (b0<<12) + outDB * i;
	        g.setColor((ceilFixed12(newR) & 0xff) << 16 | (ceilFixed12(newG) & 0xff) << 8 | ceilFixed12(newB) & 0xff);
	        // Each band runs from the previous band's end to 20480*(i+1), so band heights come out
	        // of the same fixed-point grid with no gaps; pX, pY, width, pH, length and segment do
	        // not affect what is drawn.
	        g.fillRect(ceilFixed12(0), ceilFixed12(recordedY0), 128, ceilFixed12(0 + 20480 * (i + 1) - recordedY0));
	        recordedY0 = 0 + 20480 * (i + 1);
	    }
	}

	private static void renderScreen()
	{
        // The tab index is shifted by one so activeTab -1 maps to case 1; tab -1 falls through to
        // frame 0 only when gameMode is 3, and any tab outside -1..3 also draws frame 0.
        switch (activeTab+1)
        {
        case 0x01:
                if (gameMode!=0x3)
                {
                    drawSpriteFrame(graphics, 0, 0x1);
                    return;
                }
            break;
        case 0x02:
                drawSpriteFrame(graphics, 0, 0x2);
            return;
        case 0x03:
                drawSpriteFrame(graphics, 0, 0x3);
            return;
        case 0x04:
                drawSpriteFrame(graphics, 0, 0x4);
            return;
        default:
            break;
        }
        drawSpriteFrame(graphics, 0, 0x0);
    }

	private static void loadResources()
	{
		try
		{
	        // Exactly 28 tracks are read in order from resource "/1"; if any read throws, later
	        // entries stay null and playMusic on them fails inside its own catch.
	        trackData = new byte [28][];
	        selectResource("/1");
	        for (int i = 0; i < 28; i++)
	        {
	        	trackData[i] = readResourceBytesAt(i);
	        }
	        resetResource();
	    }
		catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return ;
	}

	private static boolean isPlayingTrack(int theTrack)
	{
	    if (midiPlayer == null) { return false; }
	    // If respective track is playing
	    boolean mTmp0 = ((currentTrack == theTrack)&&(midiPlayer.getState()==400));
	    if (mTmp0) { return true; }
	    return false;
	}

	private static void playMusic(int theTrack, int theBGM)
	{
		// With both flags off no music is ever started.
		if (!effectsOn && !musicOn) { return ; }
		boolean keyAmount = false;
		for (int i = 0; i < musicInFightScreen.length; i++)
		{
			if (musicInFightScreen[i] == theTrack)
			{
				keyAmount = true;
				break;
			}
		}
		if (!keyAmount) { return ; } // Specified track not available
		if (!musicOn)
		{
			// When currentTrackIsPlaying is off, the first request of any listed track is let
			// through once; after that, tracks 1..9 are refused.
			if (!firstTrackPlayed) {firstTrackPlayed=true;}
			else
			{
				boolean first = (theTrack>=0x1);
				boolean second = (theTrack<=0x9);
				if (first && second) {return ;}
			}
		}
		boolean trackGE10fil = (theTrack>=0xA);
		boolean trackLT28 = (theTrack<=0x1B);
		// Tracks 10..27 need effectsOn; currentTrackIsPlaying alone is not enough for them.
		if (!effectsOn && trackGE10fil && trackLT28) {return ;}
		boolean cAnd = (currentTrack>=0x1)&&(currentTrack<=0x9);
		// Do not interrupt another playing track in the 1..9 range
		if (theTrack!=currentTrack && cAnd && midiPlayer!=null && midiPlayer.getState()==400) {return ;}
		// Asking again for the current track restarts it only if its player has stopped; a
		// still-running one is left alone.
		if (theTrack==currentTrack && midiPlayer != null)
		{
			if (midiPlayer.getState()==400) { return ; }
			stopMusic();
		}
		else if (currentTrack>=0) { stopMusic(); }
	    try
	    {
	        midiPlayer = Manager.createPlayer(new ByteArrayInputStream(trackData[theTrack]), "audio/midi");
	        midiPlayer.realize();
	        midiPlayer.setLoopCount(0x1);
	        midiPlayer.start();
	        // currentTrack is only updated after start succeeds, so a failed start leaves the old
	        // number with midiPlayer possibly pointing at the new, unstarted player.
	        currentTrack = theTrack;
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }
	}

	private static void stopMusicFrom(int theTrack)
	{
		if (theTrack < 0) { return ; }
		stopMusic();
	}

	private static void stopMusic()
	{
		try
		{
			if (midiPlayer==null) {return ;}
			midiPlayer.close();
	        // Clearing the reference lets isPlayingTrack and playMusic treat a closed player as
	        // absent.
	        midiPlayer = null;
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	    }
	}

	private static void playEffect(int theTrack)
	{
		if (!effectsOn) { return ; }
		playMusic(theTrack, 0x1);
	}

	private static void playTrackOnce(int theTrack)
	{
		if (!musicOn && theTrack!=0x0009) { return ; }
		playMusic(theTrack, 0x1);
	}

	private static void playTrackIfEnabled(int theTrack)
	{
		if (musicOn && theTrack>=0)
		{
			playMusic(theTrack, 0x1);
		}
	}

	private static void decayTimers()
	{
		int i = 0;
		while (i<channelStarts.length)
		{
			if (channelActive[i])
			{
				// Channel timers count down by the last frame's elapsed time and are clamped at
				// zero, so an inactive channel keeps its value untouched.
				channelStarts[i] = channelStarts[i] - (long)frameDelta;
				if (channelStarts[i]<0)
				{channelStarts[i] = 0;}
			}
			i = i + 1;
		}
	}

	private static int getCurrentCounter()
	{
		return frameCounters[scoreIndex];
	}

	private static void resetCurrentCounter()
	{
		frameCounters[scoreIndex] = 0;
	}

	/**
	 * The screen change is only recorded here; pollInput applies it, so stack changes happen at
	 * one point per frame instead of in the middle of input handling.
	 */
	private static void setPendingAction(int code)
	{
		hintTicks= 1;
		lastKeyCode = code;
		busyFlag = true;
	}

	private static void hideMessage(int code)
	{
		hintTicks = 2;
		lastKeyCode = code;
		// hasBonus is only recomputed on entry to screen 10, and only when arriving from another
		// screen; it becomes true when the previous screen was 12, 25 or 33.
		if (10==lastKeyCode)
		{
			if (originScreen!=10)
			{
				hasBonus = false;
			}
			if (originScreen!=10)
			{
				hasBonus = originScreen==12||originScreen==25||originScreen==33;
			}
		}
		busyFlag = true;
	}

	private static void setPendingRedraw()
	{
		hintTicks = 3;
		busyFlag = true;
	}

	private static void queueState(int code)
	{
		hintTicks = 4;
		lastKeyCode = code;
	}

	private static void pollInput()
	{
		// Pending input is cleared before any pending screen change is applied, so keys held
		// during the switch do not act on the new screen.
		if (hintTicks!=0)
		{
			clearInput();
		}
		if (hintTicks==1) {
			pushScreen(lastKeyCode);
		}
		if (hintTicks==2) {
			pushScreenKeep(lastKeyCode);
		}
		if (hintTicks==3) {
			popScreen();
		}
		if (hintTicks==4) {
			resetStack(lastKeyCode);
		}
		if (hintTicks==5) {
			resetStack(((int[]) null)[0]);
			if (((Object[]) null).length>0) {
				int i = 1;
				while (i<((Object[]) null).length) {
					pushScreenKeep(((int[]) null)[i]);
					i = i + 1;
				}
			}
		}
		// Resetting to 0 makes each queued request apply once; a later request before the poll
		// overwrites an earlier one.
		hintTicks = 0;
	}

	// True while a queued screen change still waits for the slide-out (shakeOffset down to -30);
	// pollInput applies the change on the first frame this is false.
	private static boolean canAct()
	{
		return hintTicks != 0 && shakeOffset > -30;
	}

	private static void pushScreen(int screen)
	{
		// pushScreen replaces the top entry in place, while pushScreenKeep below adds a new entry;
		// both reset the new top's frame counter.
		previousKey = screenId;
		screenId = screen;
		itemTypes[scoreIndex] = screenId;
		frameCounters[scoreIndex] = 0;
		enterScreen();
		lastFrameTime2 = System.currentTimeMillis();
	}

	private static void pushScreenKeep(int screen)
	{
		previousKey = screenId;
		screenId = screen;
		// No bound is checked: itemTypes and frameCounters must be sized for the deepest stack
		// used.
		scoreIndex = scoreIndex + 1;
		itemTypes[scoreIndex] = screenId;
		frameCounters[scoreIndex] = 0;
		enterScreen();
		lastFrameTime2 = System.currentTimeMillis();
	}

	private static void popScreen()
	{
		previousKey = screenId;
		// Popping with scoreIndex already 0 would index -1, so callers must keep at least one
		// entry below the top.
		scoreIndex = scoreIndex-1;
		screenId = itemTypes[scoreIndex];
		busyFlag = true;
	}

	private static void resetStack(int screen)
	{
		// Every entry down to the bottom gets leaveScreen, and the bottom one is then overwritten
		// by pushScreen rather than popped.
		while (scoreIndex>=0)
		{
			leaveScreen();
			if (scoreIndex==0)
			{break ;}
			popScreen();
		}
		pushScreen(screen);
	}

	// Returns the screen below the top of the stack
	private static int popValue()
	{
		scoreIndex = scoreIndex-1;
		// screenId is set to the lower entry only briefly and restored from the top entry before
		// returning, so callers see the stack unchanged.
		int value = screenId = itemTypes[scoreIndex];
		scoreIndex = scoreIndex+1;
		screenId = itemTypes[scoreIndex];
		return value;
	}

	private static int popValueChecked()
	{
		scoreIndex = scoreIndex-1;
		int value = screenId = itemTypes[scoreIndex];
		// The lower screen is painted while screenId points to it, letting the top screen draw
		// over the screen beneath it.
		paintScreen();
		scoreIndex = scoreIndex+1;
		screenId = itemTypes[scoreIndex];
		return value;

	}

	private static void drawScrollingText(String str, int theX, int theY, int strWidth, int wdTop, int flags)
	{
		sprites[0].measureText(str, null);
		int strHorBrokenSpanAmount = Sprite.textWidth;
		int textLocUpEdge = flags&0xf0;
		// The first drawText call runs with drawing off, only to go through the alignment logic;
		// the width comes from measureString.
		drawEnabled = false;
		drawText(str, theX, theY, flags);
		drawEnabled = true;
		int strHorLeftEdge = theX-strHorBrokenSpanAmount;
		int strHorRightEdge = theX+strWidth;
		// Check whether need scrolling
		if (strHorBrokenSpanAmount<=strWidth)
		{
			drawText(str, theX, theY, flags);
			return;
		}
		// Scrolling text on edge left and right
		int strHorWidthLeftOver = strHorRightEdge - (int)(frameTime%(strHorRightEdge - strHorLeftEdge));
		// Save Original
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipHeight = graphics.getClipHeight();
		savedClipWidth = graphics.getClipWidth();
		int btnX = theX;
		if (textLocUpEdge ==0x10)
		{
			// With centred vertical flag 0x10 the clip box is shifted half its width left so it
			// stays centred on theX.
			btnX = theX-strWidth/0x2; // 居中
		}
		setClipRect(graphics, btnX, theY-5, strWidth, wdTop+5);
		drawText(str, strHorWidthLeftOver, theY, flags);
		setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	private static String replaceFirst(String toReplace, String toFind, String replaceBy)
	{
		int indexHead = toReplace.indexOf(toFind);
		if (indexHead<0) {return toReplace;}
		// Remove
		String strL = toReplace.substring(0, indexHead);
		String strR = "";
		// When the match ends the string, the right part stays empty instead of calling substring
		// at the end index.
		if (indexHead + toFind.length()<toReplace.length())
			strR = toReplace.substring(indexHead+toFind.length(), toReplace.length());
		String result = new StringBuffer().append(strL).append(replaceBy).append(strR).toString();
		return result;
	}

	private static String expandTemplate(String toReplace)
	{
		String textTemplate = toReplace;
		String strPlayerName = playerName;
		textTemplate = replaceFirst(textTemplate, modeLabels[0], strPlayerName);
		// Find the lowest score
		int index = -1;
		// Starts at Integer.MAX_VALUE so the first score always becomes the lowest; for equal
		// scores the earliest index wins, and an empty array leaves index -1, reading string 41.
		int lowest = 2147483647;
		for (int i=0; i<playerScores.length; i++)
		{
			int score = playerScores[i];
			boolean mmc = (lowest>score);
			if (mmc)
			{
				index = i;
				lowest = score;
			}
		}
		int indexName0 = saveData2[399];
		int indexName1 = saveData2[400];
		String strScoreMax = readString(index+42);
		if (strScoreMax==null)
		{
			// Missing strings are inserted as the literal word "null" so the placeholder is still
			// replaced.
			strScoreMax = "null";
		}
		String supreme = modeLabels[1];
		textTemplate = replaceFirst(textTemplate, supreme, strScoreMax);
		String mFind = modeLabels[2];
		String mCut = readString(indexName0);
		if (mCut == null)
		{
			mCut = "null";
		}
		textTemplate = replaceFirst(textTemplate, mFind, mCut);
		String mFindA = modeLabels[3];
		String mCutB =readString(indexName1);
	     if (mCutB == null)
	     {
	         mCutB = "null";
	     }
	     textTemplate = replaceFirst(textTemplate, mFindA, mCutB);
	     return textTemplate;
	}

	private static void drawText(String str, int X, int Y, int flags)
	{

		int horLoc = flags&0xf;
		int vertLoc = flags&0xf0;
		int theAlignment = 4;
		// drawText maps vertical flag 0x20 to BOTTOM (8), 0x10 to TOP (1), 0x30 to 3, and anything
		// else to 4; horizontal 1 and 2 become 0 and 3 becomes 1.
		if (vertLoc==0x20)
			theAlignment=8;
		else if (vertLoc==0x10)
			theAlignment=1;
		else if (vertLoc==0x30)
			theAlignment=3;
		if (!drawEnabled)
			return ;
		boolean first = (horLoc!=1);
		boolean second = (horLoc!=2);
		if (first&&second)
		{
			boolean third = (horLoc==3);
			if (third) {horLoc=1;}
		}
		else {horLoc=0;}
		sprites[0].setFrame(horLoc);
		sprites[0].drawStringAligned(graphics, str, X, Y, theAlignment);
	}

	private static int measureText(String textToMeasure, int flags)
	{
		drawEnabled = false;
		drawStyledText(textToMeasure, 0, 0, flags, 0x7FFFFFFF);
		drawEnabled = true;
		return lastTextWidth;
	}

	private static int measureTextBounded(String textToMeasure, int flags, int maxWidthAvail)
	{
		drawEnabled = false;
		drawStyledText(textToMeasure, 0, 0, flags, maxWidthAvail);
		drawEnabled = true;
		return lastTextHeight;
	}

	private static void drawStyledText(String str, int theX, int theY, int flags, int maxWidthAvail)
	{
		if(str==null){return;}
		int horAlignment = flags&0xf;
		int vertAlignment = flags&0xf0;
		int theAlignment = 4;
		if (vertAlignment ==0x20)
			theAlignment=8;
		else if (vertAlignment == 0x10)
			theAlignment=1;
		if (horAlignment!=1&&horAlignment!=2)
		{
			if (horAlignment == 0x3)
			{
				horAlignment = 1;
			}
		}
		else
		{
			horAlignment = 0;
		}
		sprites[0].setFrame(horAlignment);
		String str0 = str;
		currentText = str0;
		// A 4-pixel margin is kept from the wrap width; wrapLines returns the line count in
		// element 0 and the widest line in element 2.
		int widthLimits = maxWidthAvail-4;
		glyphWidths = sprites[0].wrapText(currentText, widthLimits, false);
	     // Height is lines times line height plus the gaps between them, e.g. 3 lines of 12 with
	     // spacing 2 give 36 + 4 = 40.
	     lastTextHeight = (glyphWidths[0]*sprites[0].lineHeight)+((glyphWidths[0]-1)*sprites[0].lineGap);
	     lastTextWidth = glyphWidths[2];
	     if (drawEnabled)
	     {
	    	 String str1 = currentText;
	    	 short [] arrWidths = glyphWidths;
	    	 sprites[0].drawWrapped(graphics, str1, arrWidths, theX, theY, 0, 999, 0x10|theAlignment,-1);
	     }
	     return;
	}

	private static void addMessage(String msg)
	{
		// Only the first two messages are kept separately; every later one overwrites
		// fallbackText.
		if (labelCount == 0)
		{
			messageA = msg;
		}
		else
		{
			fallbackText = msg;
		}
        labelCount++;
	}

	private static void initSaveData()
	{
		byte kept396 = 0;
		byte kept397 = 0;
		boolean savedBefore = hasSaveData();
		lastFrameTime = 0;
		frameTimeMillis = System.currentTimeMillis();
		mTime2 = 0;
		if (saveData2!=null)
		{
			// Bytes 396, 397 and 676 are copied out before the buffer is recreated so they survive
			// a reset of save data.
			kept396 = saveData2[396];
			kept397 = saveData2[397];
		}
		byte kept676 = 0;
		if (saveData2!=null)
		{
			kept676 = saveData2[676];
		}
		playerName = "";
		dailyTestWaiting = false;
		quizWaiting = false;
		// The save record is always 3000 bytes; getRecord in saveGame reads into this buffer, so a
		// stored record larger than it would fail.
		saveData2 = new byte[3000];
		// saveData is this same record (same offsets): part of the code reads and writes it under
		// that name.
		saveData = saveData2;
		if (savedBefore)
		{
			saveData2[1] = 1;
		}
		saveData2[302] = 2;
		saveData2[304] = 2;
		saveData2[306] = 2;
		saveData2[309] = 2;
		saveData2[312] = 2;
		saveData2[102] = 70;
		saveData2[110] = 100;
		saveData2[393] = 0;
		saveData2[396] = kept396;
		saveData2[397] = kept397;
		saveData2[676] = kept676;
		saveData2[679] = -1;
		saveData2[680] = -1;
		int i = 0;
		// 27 bytes starting at 402 (402..428) are set to 7.
		while (i<0x1b){
			saveData2[i+402] = 7;
			i = i+1;
		}
		updateClock();
		loadRecentScores();
	}

	private static void updateClock()
	{
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		// Calendar fields 1, 2, 5, 10, 9 and 12 are YEAR, MONTH (0-based), DAY_OF_MONTH, HOUR,
		// AM_PM and MINUTE.
		short yr = (short)c.get(1);
		int mo = c.get(2);
		int da = c.get(5);
		int knb = c.get(0xa);
		int ap = c.get(0x9);
		int knbNxt = computeDayIndex(knb, ap);
		int mi = c.get(0xc);
		// The date is compared before the new one is written, so byte 312 reflects the stored date
		// against today.
		compareSaveDate();
		writeShort(saveData2, 287, yr);
		saveData2[289] = (byte)mo;
		saveData2[290] = (byte)da;
		saveData2[291] = (byte)knbNxt;
		saveData2[292] = (byte)mi;
		return;
	}

	// Converts a 12-hour clock hour and AM/PM flag to a 24-hour clock hour
	private static int computeDayIndex(int knb, int ap)
	{
		// 12 PM stays 12 and 12 AM becomes 0; e.g. 3 PM gives 15.
		if (knb==12&&ap==1)
			{return knb;}
		else if (knb==12&&ap==0x0)
			{return 0x0;}
		else if (ap == 1)
			{return knb+12;}
		return knb;
	}

	private static int compareSaveDate()
	{
		int nowDay = 30;
		int nowYear = 365;
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		int yr = c.get(1);
		int mo = c.get(2);
		int da = c.get(5);
		// Day count approximates months as 30 and years as 365 days; it is only used to order
		// dates, so the values do not need to be exact.
		int totalDays = yr*nowYear+mo*nowDay+da;
		// Get Saved Date of Saved
		int yr1 = readShort(saveData2, 287);
		int mo1 = saveData2[289];
		int da1 = saveData2[290];
		int totalDays1 = yr1*nowYear+mo1*nowDay+da1;
		if (totalDays<totalDays1)
		{
			saveData2[312] = 0;
			return 0;
		}
		else if (totalDays>totalDays1)
		{
			saveData2[312] = 2;
			return 2;
		}
		else
			return saveData2[312];
	}

	private static boolean isTimeLimitReached(int mode)
	{
		int nowDay = 30;
		int nowHour = 60;
		int nowMinute = 60;
		int nowYear = 365;
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		int yrNow = c.get(1);
		int moNow = c.get(2);
		int daNow = c.get(5);
		int knbNow = c.get(10);
		int apNow = c.get(9);
		int knbNxtNow = computeDayIndex(knbNow, apNow);
		int miNow = c.get(12);
		int seNow = c.get(13);
		int totalDaysNow = yrNow*nowYear+moNow*nowDay+daNow;
		// Seconds since midnight, e.g. 14:05:09 gives (14*60+5)*60+9 = 50709.
		int totalSecElapsedToday = (knbNxtNow*nowHour+miNow)*nowMinute+seNow;
		short yr2 = readShort(saveData2, 293);
		byte mo2 = saveData2[295];
		byte da2 = saveData2[296];
		byte hr2 = saveData2[297];
		byte min2 = saveData2[298];
		byte sec2 = saveData2[299];
		if (mode==1)
		{
			yr2 = readShort(saveData2, 669);
			mo2 = saveData2[671];
			da2 = saveData2[672];
			hr2 = saveData2[673];
			min2 = saveData2[674];
			sec2 = saveData2[675];
		}
		int totalSecElapsedSaved = (hr2*nowHour+min2)*nowMinute+sec2;
		int totalDaysSaved = yr2*nowYear+mo2*nowDay+da2;
		// An unset year 0 or allUnlocked skips every check, clears the cooldown flag and allows
		// the action.
		boolean booleanTmp = (yr2!=0&&!allUnlocked);
		if (booleanTmp)
		{
			if (yrNow==yr2&&moNow==mo2&&daNow== da2)
			{
				// On the same calendar day, an hour difference over 6 allows the action right
				// away, before the seconds are compared.
				if (knbNxtNow-hr2>6)
				{
					return true;
				}
			}
			if (totalDaysNow<totalDaysSaved)
			{
				return true;
			}
			else if (totalDaysNow==totalDaysSaved)
			{
				if (totalSecElapsedToday<totalSecElapsedSaved)
				{
					return true;
				}
				else if (totalSecElapsedToday-totalSecElapsedSaved>=21600)
				{
					return true;
				}
				else if (totalSecElapsedToday-totalSecElapsedSaved>=0&&totalSecElapsedToday-totalSecElapsedSaved<21600)
				{
						if(mode==1){
							// The remaining wait is kept in milliseconds, e.g. 1000 seconds passed
							// gives (21600-1000)*1000 = 20600000.
							effectDelayMs=(21600-(totalSecElapsedToday-totalSecElapsedSaved))*1000;
							quizWaiting = true;
						}
						else{
							delayMillis=(21600-(totalSecElapsedToday-totalSecElapsedSaved))*1000;
							dailyTestWaiting = true;
						}
					return false;
				}
			}
			else if (totalDaysNow>totalDaysSaved)
			{
				// Only a day number exactly one higher adds 86400 seconds; any larger jump, or a
				// change of month, allows the action.
				if (daNow-da2!= 1)
				{
					return true;
				}
				else if (totalSecElapsedToday+86400<totalSecElapsedSaved)
				{
				}
				else if (totalSecElapsedToday+86400-totalSecElapsedSaved>=21600)
				{
					return true;
				}
				else
				{
					if(mode==1){
						effectDelayMs=(21600-(totalSecElapsedToday+86400-totalSecElapsedSaved))*1000;
						quizWaiting = true;
					}
					else{
						delayMillis=(21600-(totalSecElapsedToday+86400-totalSecElapsedSaved))*1000;
						dailyTestWaiting=true;
					}
					return false;

				}
			}
			return false;
		}
		if (mode == 1)
		{quizWaiting = false;}
		else
		{dailyTestWaiting = false;}
		return true;
	}

	private static void setSaveShort(int index, int value)
	{
		// Slot n is a 16-bit value at byte 224+2n, so slot 3 is at bytes 230..231.
		writeShort(saveData2, 224 + (index<<1), (short)value);
	}

	private static int getSaveShort(int index)
	{
		return readShort(saveData2, 224 + (index<<1));
	}

	private static void pushHistory()
	{
		int MAX_HISTORY = 0x8;
		int offsetAnchor = 0x3;
		int pkLen = 0x4;
		int entryLen = 0xc;
		// On screen 0x45 the newest history entry is overwritten in place instead of adding a new
		// one.
		int boolInHistory = (screenId == 0x45)?1:0;
		if (boolInHistory == 1)
		{
			// Save score
			int i = 0;
			while (i<pkLen)
			{
				if (saveData2[99]==0)
				{
					// Entries are 12 bytes starting at byte 3, each holding four 16-bit scores in
					// its first 8 bytes; byte 99 counts the entries stored.
					writeShort(saveData2, offsetAnchor+(saveData2[99]*entryLen+(i<<1)), (short)playerScores[i]);
				}
				else
				{
					writeShort(saveData2, offsetAnchor+((saveData2[99]-1)*entryLen+(i<<1)), (short)playerScores[i]);
				}
				i = i+1;
			}
		}
		else if (saveData2[99]>=MAX_HISTORY)
		{
			// When full, the count is pinned at 8, the entries are shifted down by one and the new
			// scores go in the last slot, so the oldest entry is dropped.
			saveData2[99] = (byte)MAX_HISTORY;
			int i = 0;
			// Move Existing ones to older position
			while (i<MAX_HISTORY-1)
			{
				// Entries 1..7 move into 0..6.
				System.arraycopy(saveData2, offsetAnchor+((i+1)*entryLen), saveData2, offsetAnchor+(i*entryLen), entryLen);
				i = i+1;
			}
			// Save Score
			i = 0;
			while (i<pkLen)
			{
				writeShort(saveData2, offsetAnchor+((saveData2[99]-1)*entryLen+(i<<1)), (short)playerScores[i]);
				i = i+1;
			}
		}
		else
		{
			// Save Score
			int i = 0;
			while (i<pkLen)
			{
				writeShort(saveData2, offsetAnchor+(saveData2[99]*entryLen+(i<<1)), (short)playerScores[i]);
				i = i+1;
			}
			saveData2[99]++;
		}
	}

	private static void incrementLaunchCount()
	{
		saveData2[232]++;
	}

	private static boolean isFirstLaunch()
	{
		if (saveData2[232]==0)
		{
			return true;
		}
		return false;
	}

	private static void loadRecentScores()
	{
		int pkLen = 0x4;
		int entryLen = 0xc;
		int offsetAnchor = 0x3;
		playerScores = new int[pkLen];
		// skillRatings is this same table: the result screen updates the category rating there.
		skillRatings = playerScores;
		int i = 0;
		while (i<pkLen)
		{
			if (saveData2[99]==0)
			{
				// With no history stored, entry 0 is read, which is zero in fresh data.
				playerScores[i] = readShort(saveData2, offsetAnchor+(saveData2[99]*entryLen+(i<<1)));
			}
			else
			{
				playerScores[i] = readShort(saveData2, offsetAnchor+((saveData2[99]-1)*entryLen+(i<<1)));
			}
			i = i+1;
		}
	}

	private static void loadMatrix()
	{
		int tempX = 0x3;
		int tempY = 0xc;
		int baseOffset = 0xeb;
		// A 12 by 3 table is read row by row from bytes 235..270.
		aModArray = new byte[tempY][tempX];
		// mapData is this same table: updateTileState reads and sets it under that name.
		mapData = aModArray;
		int i = 0;
		while (i<tempY)
		{
			int j = 0;
			while (j<tempX)
			{
				aModArray[i][j] = saveData2[baseOffset+(i*tempX+j)];
				j = j+1;
			}
			i = i+1;
		}
	}

	static  void saveGame(boolean processMode)
	{
		// Open Local Storage
	    try
	    {
	        recordStore = RecordStore.openRecordStore("BC4", true);
	        recordEnumeration = recordStore.enumerateRecords(null, null, false);
	        // If no record
	        if (recordEnumeration.hasNextElement()==false)
	        {
	        	// Then initialize record
	            initSaveData();
	            recordStore.addRecord(saveData2, 0, saveData2.length);
	        }
	        if (processMode==true)
	        {
	        	updateClock();
	            long delayMs = lastFrameTime+System.currentTimeMillis()-frameTimeMillis;
	            // The play time is stored little-endian over eight bytes, 530..537.
	            saveData2[530] = (byte)(delayMs&0xFF);
	            saveData2[531] = (byte)(delayMs>>>8&0xFF);
	            saveData2[532] = (byte)(delayMs>>>16&0xFF);
	            saveData2[533] = (byte)(delayMs>>>24&0xFF);
	            saveData2[534] = (byte)((int)(delayMs>>>32 & 0xFF));
	            saveData2[535] = (byte)((int)(delayMs >>> 40 & 0xFF));
	            saveData2[536] = (byte)((int)(delayMs >>> 48 & 0xFF));
	            saveData2[537] = (byte)((int)(delayMs >>> 56 & 0xFF));

	            if (recordEnumeration.hasNextElement())
	            {
	            	// Write saveData2 into the record
	                int recordID = recordEnumeration.nextRecordId();
	                recordStore.setRecord(recordID, saveData2, 0, saveData2.length);
	            }
	        }
	        else
	        {
	        	// Load the stored record
	            if (recordEnumeration.hasNextElement())
	            {
	            	// Read into saveData2
	                int recordID = recordEnumeration.nextRecordId();
	                recordStore.getRecord(recordID, saveData2, 0);
	                msgY = readShort(saveData2, 287);
	                msgX = saveData2[289];
	                moveToNext = saveData2[290];
	                moveToNext2 = readShort(saveData2,279);
	                mTime2 = readShort(saveData2, 300);
	                // No saved date yet: use today
	                if (msgY==0)
	                {
	                	Calendar c = Calendar.getInstance(TimeZone.getDefault());
				        msgY = c.get(1);
				        msgX = c.get(2);
				        moveToNext = c.get(5);

	                }
	                if (moveToNext2==0)
	                {
	                	// The first-run date at bytes 279..282 is only filled the first time, and
	                	// from the last saved date.
	                	moveToNext2 = msgY;
					    writeShort(saveData2, 279, (short)msgY);
					    saveData2[281] = (byte)msgX;
					    saveData2[282] = (byte)moveToNext;
	                }
	                updateClock();
	                loadRecentScores();
	                loadMatrix();
	                // The name of the profile, for the title bars and the [N] of the text templates.
	                loadPlayerName();
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	    }
	    finally
	    {
	        // Close and destroy
	        try
	        {
	            recordStore.closeRecordStore();
	            recordEnumeration.destroy();
	        }
	        catch (Exception e)
	        {
	        }
	        recordEnumeration = null;
	        recordStore = null;
	    }
	    return ;
	}

   private static int tick;
   private static int pendingValue;
   private static int[] keyStates;
   private static boolean vibrationOn;
   private static boolean running;
   private static boolean loaded;
   private static int[] layerOffsets;
   private static long pauseTime;
   private static int[][] spriteFrames;
   private static Animator cursorAnimator;
   private static Animator effectAnimator;
   private static int[][] collisionMap;
   private static int musicId;
   private static int menuPhase;
   private static long lastInputTime;
   private static int reputation;
   public static Animator[] actors;
   private static int[] menuLabels2;
   private static int modeFlag;
   private static int dragX;

   private static boolean hasAvailableQuest() {
      if (gameMode == 4 && isDemoMode()) {
         return false;
      }

      for(int row = 0; row < menuTable.length; row += 12) {
         if ((menuTable[row + 1] == -1 || menuTable[row + 1] == indexOfMenuItem(bonusIndex)) && !isQuestDone(menuTable[row]) && checkQuestCondition(row)) {
            startQuest(menuTable[row]);
            return true;
         }
      }

      return false;
   }

   // Quests are not blocked in game mode 4.
   private static boolean isDemoMode() {
      return false;
   }

   private static boolean tryStartQuestByType(int conditionType) {
      for(int row = 0; row < menuTable.length; row += 12) {
         if (menuTable[row + 2] == conditionType && !isQuestDone(menuTable[row]) && checkQuestCondition(row)) {
            startQuest(menuTable[row]);
            return true;
         }
      }

      return false;
   }

   private static boolean checkQuestCondition(int questIdx) {
      int type = menuTable[questIdx + 2];
      int threshold = menuTable[questIdx + 3];
      int extra = menuTable[questIdx + 4];
      boolean met = false;
      int count = 0;
      switch(type) {
      case 0:
         if (hitMarks[menuTable[questIdx + 1]] > 0) {
            met = true;
         }
         break;
      case 1:
         if (itemStock[menuTable[questIdx + 1]] > 0) {
            met = true;
         }
         break;
      case 2:
         for(int offset = 450; offset < 498; offset += 4) {
            if (readInt(saveData2, offset) > 0) {
               ++count;
            }
         }

         if (count >= threshold) {
            met = true;
         }
         break;
      case 3:
         for(int offset = 450; offset < 498; offset += 4) {
            if (readInt(saveData2, offset) >= threshold) {
               met = true;
               break;
            }
         }
         break;
      case 4:
         if (getAverageScore() > threshold) {
            met = true;
         }
         break;
      case 5:
         if (readLong(saveData2) / 1000L / 3600L >= (long)threshold) {
            met = true;
         }
         break;
      case 6:
         if (threshold < 0) {
            met = reputation <= threshold;
         } else {
            met = reputation >= threshold;
         }
         break;
      case 8:
         met = countCompletedQuests() >= threshold;
         break;
      case 9:
         if (saveData2[233] >= threshold) {
            met = true;
         }
         break;
      case 10:
         boolean countFirst = extra == 0 || extra == 1;
         boolean countSecond = extra == 0 || extra == 2;
         boolean countThird = extra == 0 || extra == 3;

         for(int offset = 235; offset < 271; offset += 3) {
            if (countFirst) {
               count += saveData2[offset];
            }

            if (countSecond) {
               count += saveData2[offset + 1];
            }

            if (countThird) {
               count += saveData2[offset + 2];
            }
         }

         if (count >= threshold) {
            met = true;
         }
         break;
      case 11:
         if (saveData2[545] >= threshold) {
            met = true;
         }
         break;
      case 12:
         if (screenId == 74 || screenId == 64) {
            if (saveData2[232] >= threshold) {
               met = true;
            }
         }
         break;
      case 13:
         if (saveData2[547] > 0) {
            met = true;
         }
         break;
      case 14:
         for(int offset = 235; offset < 271; offset += 3) {
            if (saveData2[offset] > 0) {
               if (saveData2[offset + 1] > 0) {
                  if (saveData2[offset + 2] > 0) {
                     ++count;
                  }
               }
            }
         }

         if (count >= threshold) {
            met = true;
         }
         break;
      case 15:
         int hour = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY);
         met = hour >= threshold && hour <= extra;
         break;
      case 16:
         if (saveData2[threshold + 271] > 0) {
            met = true;
         }
         break;
      case 17:
         if (saveData2[679] == menuTable[questIdx + 1]) {
            met = true;
         }
         break;
      case 18:
         met = saveData2[680] == threshold;
         break;
      case 21:
         int offset = 235 + menuTable[questIdx + 1] * 3;
         met = saveData2[offset] > 0 && saveData2[offset + 1] > 0 && saveData2[offset + 2] > 0;
         break;
      default:
         break;
      }

      return met;
   }

   private static void startQuest(int questId) {
      dropPending = true;
      activeQuestId = questId;
      holdCount2 = 0;

      // Completed quest ids are stored as shorts in the first free slot
      for(int offset = 313; offset < 373; offset += 2) {
         if (readShort(saveData2, offset) == 0) {
            writeShort(saveData2, offset, (short)questId);
            break;
         }
      }

      saveGame(true);
      stopMusic();
      playEffect(10);
   }

   private static boolean isQuestDone(int questId) {
      if (allUnlocked) {
         return true;
      } else {
         for(int offset = 313; offset < 373; offset += 2) {
            if (readShort(saveData2, offset) == questId) {
               return true;
            }
         }

         return false;
      }
   }

   private static boolean openPopup(int questId, int textId) {
      if (advanceMessage()) {
         String text;
         drawText((text = readString(textId)) == null ? "null" : text, 64, 60, 16);
         return true;
      } else {
         return false;
      }
   }

   private static boolean advanceMessage() {
      drawGauge(7682308, 13730830, -2, 54, 130, 20, true);
      if (holdCount2 == 0) {
         ++holdCount2;
         return false;
      } else if (holdCount2 == 1) {
         ++holdCount2;
         return true;
      } else {
         return true;
      }
   }

   private static int countCompletedQuests() {
      int count = 0;

      for(int offset = 313; offset < 373; offset += 2) {
         short questId;
         if ((questId = readShort(saveData2, offset)) != 0 && questId < 1000) {
            ++count;
         }
      }

      return count;
   }

   private static boolean tryCompleteQuest(int index) {
      if (gameMode == 4 && isDemoMode() || gameMode == 2) {
         return false;
      } else {
         int value = readInt(saveData2, 450 + (index << 2));
         if (!isQuestDone(index + 1000) && value >= 25) {
            startQuest(index + 1000);
            return true;
         } else {
            return false;
         }
      }
   }

   private static boolean tryCompleteQuestByCode() {
      if (gameMode == 4 && isDemoMode()) {
         return false;
      } else if (screenId == 65 && !isQuestDone(3000 + saveData2[232] - 1)) {
         int codeIndex = saveData2[232] - 1;
         int slot = 0;
         if (codeIndex < 25) {
            search:
            for(int col = 0; col < 2; ++col) {
               for(int row = 0; row < 4; ++row) {
                  if (gridTable[row][col] == codeIndex) {
                     slot = (row << 1) + col + 1;
                     break search;
                  }
               }
            }
         }

         if (saveData2[302 + slot] == 2) {
            startQuest(3000 + saveData2[232] - 1);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private static boolean tryCompleteLevelQuest() {
      int average = getAverageScore();
      int level = average / 20;
      if (!isQuestDone(level + 2000) && average >= 20) {
         startQuest(level + 2000);
         return true;
      } else {
         return false;
      }
   }

   private static int indexOfMenuItem(int itemId) {
      int count = 0;
      boolean found = false;
      boolean lastRowOnly = gameMode == 2;

      for(int row = 0; row < choiceRows.length; ++row) {
         for(int col = 0; col < choiceRows[row].length; col += 2) {
            ++count;
            if (choiceRows[row][col + 1] == itemId && (!lastRowOnly || row == choiceRows.length - 1)) {
               found = true;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      return count - 1;
   }

   private static void buildMenu() {
      try {
         selectResource("/2");
         resetResource();
      } catch (Exception e) {
         e.printStackTrace();
      }

      int savedIndex = selectedIndex;
      applyPalette(6, menuLabels2, 5);
      busyFlag = false;
      actionParam = 1;
      modeFlag = maxPages / 5 + (maxPages % 5 == 0 ? 0 : 1);
      selectedIndex = savedIndex;
      if (actionType == 1) {
         dragX = 0;
         modeFlag = 0;
      }

      if (actionType == 2) {
         modeFlag = 4;
      }

      statusText = null;
      if (actionType == 0) {
         dragX = 0;
         int textId;
         if (menuTable[10] <= 0 || isQuestDone(menuTable[0])) {
            textId = menuTable[8];
         } else {
            textId = menuTable[11];
         }

         lastLabel = null;
         String title;
         showTitle((title = readString(textId)) == null ? "null" : title);
      }

      if (actionType == 1) {
         dragX = 0;
         int highest = 0;

         for(int level = 5; level >= 1; --level) {
            if (isQuestDone(level + 2000)) {
               highest = level;
               break;
            }
         }

         int baseTextId = highest <= dragX ? 518 : 523;
         String title;
         showTitle((title = readString(baseTextId + dragX)) == null ? "null" : title);
      }

      if (actionType == 2) {
         dragX = 0;
         String title;
         showTitle((title = readString(494 + dragX)) == null ? "null" : title);
      }

      setViewOffset(-1, 0);
      animFrame4 = 0;
   }

   private static void handleMenuInput3() {
      if (busyFlag) {
         buildMenu();
      }

      int cursor = dragX;
      boolean moved = false;
      int page = actionParam - 1;
      boolean changed = false;
      boolean pagePrev = false;
      boolean pageNext = false;
      switch(actionType) {
      case 0:
         if (isPressed(1)) {
            --cursor;
            if (cursor < 0) {
               if (actionParam * 5 > maxPages) {
                  cursor = 5 - (actionParam * 5 - maxPages) - 1;
               } else {
                  cursor = 4;
               }
            }

            selectedIndex = actionType;
            changed = true;
            moved = true;
         } else if (isPressed(2)) {
            ++cursor;
            if (actionParam * 5 > maxPages) {
               if (cursor >= 5 - (actionParam * 5 - maxPages)) {
                  cursor = 0;
               }
            } else if (cursor >= 5) {
               cursor = 0;
            }

            selectedIndex = actionType;
            changed = true;
            moved = true;
         }
         break;
      case 1:
         if (isPressed(1)) {
            --cursor;
            if (cursor < 0) {
               cursor = 4;
            }

            selectedIndex = actionType;
            changed = true;
            moved = true;
         } else if (isPressed(2)) {
            ++cursor;
            if (cursor >= 5) {
               cursor = 0;
            }

            selectedIndex = actionType;
            changed = true;
            moved = true;
         }
         break;
      case 2:
         if (isPressed(1)) {
            --cursor;
            if (cursor < (page << 1) + (page == 3 ? 1 : 0)) {
               cursor = (page << 1) + (page == 3 ? 1 : 0) + levelData[page].length - 1;
            } else if (cursor >= (page << 1) + levelData[page].length + (page == 3 ? 1 : 0)) {
               cursor = (page << 1) + (page == 3 ? 1 : 0);
            }

            changed = true;
            selectedIndex = actionType;
            moved = true;
         } else if (isPressed(2)) {
            ++cursor;
            if (cursor < (page << 1) + (page == 3 ? 1 : 0)) {
               cursor = (page << 1) + (page == 3 ? 1 : 0);
            } else if (cursor >= (page << 1) + levelData[page].length + (page == 3 ? 1 : 0)) {
               cursor = (page << 1) + (page == 3 ? 1 : 0);
            }

            changed = true;
            selectedIndex = actionType;
            moved = true;
         }
         break;
      default:
         break;
      }

      if (modeFlag > 0) {
         if (actionType == 0) {
            if (isPressed(3)) {
               pagePrev = true;
               changed = true;
               selectedIndex = actionType;
            } else if (isPressed(4)) {
               pageNext = true;
               changed = true;
               selectedIndex = actionType;
            }
         }

         if (actionType == 2) {
            if (isPressed(3)) {
               pagePrev = true;
               changed = true;
               selectedIndex = actionType;
            } else if (isPressed(4)) {
               pageNext = true;
               changed = true;
               selectedIndex = actionType;
            }
         }
      }

      if ((isPressed(11) || isPressed(5) || changed) && selectedIndex >= 0) {
         if ((menuFlags[selectedIndex] & 268435455) == 0) {
            if (actionType != 0) {
               actionType = 0;
               actionParam = 1;
               modeFlag = maxPages / 5 + (maxPages % 5 == 0 ? 0 : 1);
               applyPalette(6, menuLabels2, 5);
               selectedIndex = 0;
               dragX = -1;
               cursor = -1;
               dragX = -1;
               String title;
               showTitle((title = readString(435)) == null ? "null" : title);
               playEffect(26);
            }
         } else if ((menuFlags[selectedIndex] & 268435455) == 1) {
            if (actionType != 1) {
               actionType = 1;
               modeFlag = 0;
               actionParam = 1;
               dragX = -1;
               cursor = -1;
               String title;
               showTitle((title = readString(435)) == null ? "null" : title);
               playEffect(26);
            }
         } else if ((menuFlags[selectedIndex] & 268435455) == 2 && actionType != 2) {
            actionType = 2;
            actionParam = 1;
            modeFlag = 4;
            dragX = -1;
            cursor = -1;
            applyPalette(6, menuLabels2, 5);
            selectedIndex = 2;
            String title;
            showTitle((title = readString(435)) == null ? "null" : title);
            playEffect(26);
         }

         if (pagePrev && modeFlag > 0) {
            if (actionParam > 1) {
               --actionParam;
            } else {
               actionParam = modeFlag;
            }

            playEffect(14);
            selectedIndex = actionType;
            dragX = 0;
            if (actionType == 2) {
               dragX = actionParam - 1 == 3 ? (actionParam - 1 << 1) + 1 : actionParam - 1 << 1;
            }

            moved = true;
            cursor = dragX;
         }

         if (pageNext && modeFlag > 0) {
            if (actionParam < modeFlag) {
               ++actionParam;
            } else {
               actionParam = 1;
            }

            selectedIndex = actionType;
            dragX = 0;
            if (actionType == 2) {
               dragX = actionParam - 1 == 3 ? (actionParam - 1 << 1) + 1 : actionParam - 1 << 1;
            }

            moved = true;
            cursor = dragX;
            playEffect(14);
         }

         if (moved) {
            boolean done = false;
            if (actionType == 2) {
               if (levelData[actionParam - 1].length > cursor - (actionParam - 1 != 3 ? actionParam - 1 << 1 : (actionParam - 1 << 1) + 1)) {
                  dragX = cursor;
                  String title;
                  showTitle((title = readString(494 + dragX)) == null ? "null" : title);
                  if (isQuestDone(1000 + dragX)) {
                     done = true;
                  }
               }
            } else if (actionType == 1) {
               dragX = cursor;
               int selected = cursor;
               int highest = 0;
               boolean unlocked = false;

               for(int level = 5; level >= 1; --level) {
                  if (isQuestDone(level + 2000)) {
                     highest = level;
                     break;
                  }
               }

               if (highest > selected) {
                  unlocked = true;
               }

               int baseTextId;
               if (unlocked) {
                  baseTextId = 523;
                  done = true;
               } else {
                  baseTextId = 518;
               }

               String title;
               showTitle((title = readString(baseTextId + dragX)) == null ? "null" : title);
            } else if (actionType == 0 && (actionParam - 1) * 5 + cursor < maxPages) {
               dragX = cursor;
               int row = ((actionParam - 1) * 5 + dragX) * 12;
               int textId;
               if (menuTable[row + 10] <= 0 || isQuestDone(menuTable[row])) {
                  textId = menuTable[row + 8];
               } else {
                  textId = menuTable[row + 11];
               }

               lastLabel = null;
               String title;
               showTitle((title = readString(textId)) == null ? "null" : title);
               if (isQuestDone(menuTable[row])) {
                  done = true;
               }
            }

            if (!pagePrev && !pageNext && done) {
               playEffect(26);
            }
         }
      }

      if (animFrame4 > 0) {
         --animFrame4;
      }

      if (isHeld(19)) {
         setPendingAction(91);
         shakeOffset = -30;
      }

   }

   private static void drawCredits() {
      drawIcon(0);
      switch(actionType) {
      case 0:
         for(int line = 0; line < 5 && (actionParam - 1) * 5 + line < maxPages; ++line) {
            int row = ((actionParam - 1) * 5 + line) * 12;
            boolean done = isQuestDone(menuTable[row]);
            int hintId = menuTable[row + 10];
            if (line == dragX) {
               drawLayer(12, 6, -1, -33 + line * 15, 0);
            }

            if (!done && hintId > 0) {
               drawLayer(12, 14, -1, -33 + line * 15, 1);
               String hint;
               drawText((hint = readString(hintId)) == null ? "null" : hint, 4, 5 + line * 15, 1);
            } else {
               drawLayer(12, done ? 12 : 13, -1, -33 + line * 15, done ? 0 : 1);
               String name;
               String locked;
               drawScrollingText(done ? (name = readString(menuTable[row + 7])) == null ? "null" : name : (locked = readString(81)) == null ? "null" : locked, 4, 5 + line * 15, 116, 11, 0);
            }
         }

         if (modeFlag > 0) {
            drawWeightedSprite(9, 2, (long)frameCounters[scoreIndex], 39, 73);
            drawWeightedSprite(9, 3, (long)frameCounters[scoreIndex], 64, 73);
            drawText(formatPageLabel(), 64, 80, 17);
         }
         break;
      case 1:
         for(int line = 0; line < 5; ++line) {
            boolean done = isQuestDone(2000 + (line + 1));
            if (dragX == line) {
               drawLayer(12, 6, -1, -33 + 15 * (line % 5), 0);
            }

            drawLayer(12, done ? 12 : 13, -1, -33 + 15 * (line % 5), 0);
            String name;
            drawText((name = readString(line + 513)) == null ? "null" : name, 4, 5 + 15 * (line % 5), 1);
         }
         break;
      case 2:
         int length = levelData[actionParam - 1].length;

         for(int line = 0; line < length; ++line) {
            int index = actionParam - 1 == 3 ? (actionParam - 1 << 1) + 1 + line : (actionParam - 1 << 1) + line;
            boolean done = isQuestDone(index + 1000);
            if (index == dragX) {
               drawLayer(12, 6, -1, -33 + 15 * (line % 3), 0);
            }

            drawLayer(12, done ? 12 : 13, -1, -33 + 15 * (line % 3), 0);
            String name;
            drawText((name = readString(index + 504)) == null ? "null" : name, 4, 5 + 15 * (line % 3), 1);
            if (done) {
               // Completion date stored as year, month and day
               int year = readShort(saveData2, 567 + (index << 1)) % 100;
               int month = saveData2[index + 591] + 1;
               byte day = saveData2[index + 603];
               drawText(month + "/" + day + "/" + year, 118, 5 + 15 * (line % 3), 32);
            }
         }

         if (modeFlag > 0) {
            drawWeightedSprite(9, 2, (long)frameCounters[scoreIndex], 39, 48);
            drawWeightedSprite(9, 3, (long)frameCounters[scoreIndex], 64, 48);
            drawText(formatPageLabel(), 64, 55, 17);
         }
         break;
      default:
         break;
      }

      renderMessageFrame();
   }

   private static String formatQuestProgress() {
      int count = 0;

      for(int index = 0; index < 12; ++index) {
         if (isQuestDone(index + 1000)) {
            ++count;
         }
      }

      return count + "/9";
   }

   private static String formatPageLabel() {
      if (screenId == 86) {
         if (modeFlag > 0) {
            return actionParam + "/" + modeFlag;
         }
      } else if (screenId == 58) {
         if (branchSlot >= choiceRows.length) {
            return 12 + (branchSlot - choiceRows.length + 1) + "/" + 16;
         }

         int position = 0;

         for(int row = branchSlot - 1; row >= 0; --row) {
            position += choiceRows[row].length / 2;
         }

         return position + bonusLevel + 1 + "/" + 16;
      }

      return null;
   }

   private static void resetMenuState() {
      setViewOffset(4, 0);
      busyFlag = false;
      cursor = 0;
      if (screenId == 91) {
         drawStringById(435, 0, 28, 115, 76, 24, 0, 2);
      }

      if (screenId == 90) {
         drawStringById(563, 0, 28, 115, 76, 24, 0, 2);
      }

   }

	private static int state;
	private static long lastTick;

	private static int[] values;
	private static int[] menuColors;
	private static int[][] tables;
	private static int messageTimer;
	private static int[][] grid;
	private static int bgIndex;
	private static int posX;
	private static int posY;
	private static String titleText;
	private static int[][][] frameData;
	private static int angleStep;
	private static int[] levelCache;
	private static String[] labels;
	private static int fireCount;
	private static int firstEntry;
	private static int[] galleryIds;
	private static int[] keyCodesB;
	private static int hintCount;
	private static int branchLevel;
	private static int branchCol;
	private static int deathCount;
	public static Graphics g = null;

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

	private static void drawRankingScreen() {
		drawIcon(0);
		sprites[10].setFrame(2);
		int i = 0;
		for (; i < 3; i++) {
			drawButton(g, i == cursor ? 1 : 0, menuColors, 36, 20 + i * 20,
					100, cursor == i);
			String s = "";
			if (i == 0) {
				s = screenId == 91 ? (readString(674) + " " + countCompletedQuests()
						+ "/" + maxPages) : String.valueOf(readString(560));
			} else if (i == 1) {
				s = screenId == 91 ? (readString(675) + " " + replaceFirst(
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

	private static void initStats() {
		try {
			loadResource(0, 7);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// applyPalette may move the cursor, so it is saved before the call and put back after.
		int menuCursor = cursor;
		applyPalette(7, galleryIds, 5);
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
		setViewOffset(-1, 0);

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

		labels[6] = saveData[679] < 0 ? null : String.valueOf(readString(0 + getTierValue(saveData[679])));
		// Play time is the stored elapsed time plus the wall-clock time since frameTimeMillis was
		// taken.
		long playTime = lastFrameTime + System.currentTimeMillis() - frameTimeMillis;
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
		labels[3] = replaceFirst(String.valueOf(readString(401)), "[V]", "" + formatFixed(percent));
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
			initStats();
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
				int barValue = getSaveShort(i) / 10;

				if (barValue > 400) {
					// Bars are compressed piecewise: linear up to 100, a third of the excess up to
					// 400 (reaching 200), then a tenth above that. Example: 700 becomes 200 + 30 =
					// 230.
					barValue = 100 + (barValue - 400) / 10 + 100;
				} else if (barValue > 100) {
					barValue = 100 + (barValue - 100) / 3;
				}

				int tierValue = getSaveShort(i);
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

			int[] clipRect = sprites[7].getPolylinePoints(3, null, 0, -1);

			for (int i = 0; i < clipRect.length; i += 2) {
				if (i < 10) {
					drawText(replaceFirst(String.valueOf(readString(401)), "[V]",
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
				text = replaceFirst(replaceFirst(replaceFirst(String.valueOf(readString(379)),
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
    private static int targetFps;
    private static boolean pausedFlag;
    private static boolean painting;
    private static long frameStartTime;
    private static int accumulatedDelta;
    private static int keyMask;
    private static int prevHeldKeys;
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedMask;
    private static int pressedMask;
    private static int keyCount;
    private static InputStream inputStream;
    private static String resourceName;
    private static int resourceIndex;
    private static int resourceChunk;
    private static int[] resourceOffsets;
    private static int resourcePos;
    private static int[] paletteData;
    private static int resourceMode;
    private static int bytesRead;
    private static String charsetName;
    private static Animator primaryEntity;
    private static Animator secondaryEntity;
    private static int score;
    private static long saveTimestamp;
    private static long playTime;
    private static int scrollLimit;
    private static int[][] scoreTable;
    private static Player player;
    private static Display display;
    private long lastTickTime;
    private static long startTimeMillis;
    private static int frameCounter2;
    private static int shakeTimer;
    private static Hashtable keyCodeMap;
    private static Hashtable keyMapSecondary;
    // maps a slot to the text page loaded for it, -1 when empty
    private static int[] textPageSlots;

    static {
        graphics = null;
        targetFps = 62;

        keyCount = 25;

        // Angles are in table steps, not degrees; angle360 is used as a bit mask in sinLookup, so
        // fullAngle must be a power of two.
        angle90 = 90 * fullAngle / 360;
        angle180 = 180 * fullAngle / 360;
        angle270 = 270 * fullAngle / 360;
        angle360 = 360 * fullAngle / 360;

        bytesRead = 0;
        charsetName = "UTF-8";
    }

    private static void updateMenuFlags() {
        handleKeyNav();
        if (isPressed(5) || isPressed(18)) {
            // Only the low 28 bits of a menu entry name the item; the top bits are kept apart from
            // the id.
            if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 139) {
                if (musicOn) {
                    musicOn = false;
                    stopMusic();
                } else {
                    musicOn = true;
                    playTrackOnce(9);

                }
            } else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 618) {
                if (effectsOn) {
                    effectsOn = false;
                } else {
                    effectsOn = true;
                    stopMusic();
                    playEffect(26);

                }
            }
        }
        if (isHeld(19)) {
            setPendingRedraw();
        }
    }

    private static void drawMenuItems3() {
        for (int i = 0; i < itemCount; ++i) {

            drawButton(graphics, (i == selectedIndex) ? 1 : 0, gradientColors, 28, 48 + i * 20, 72, selectedIndex == i);
            String text = readString(menuFlags[i]) + ": ";
            // Unlike the checks in updateMenuFlags, this compares the full entry, so items with
            // high bits set show no on or off text.
            if (menuFlags[i] == 618) {
                text += readString(effectsOn ? 144 : 145);

            }

            if (menuFlags[i] == 139) {
                text += readString(musicOn ? 144 : 145);

            }

            drawText(text, 64, 48 + i * 20 + 2, 16);
        }
    }

    private static void closeMenu() {
        applyPalette(1, paletteData, 5);
        busyFlag = false;
        setViewOffset(4, 0);
    }

    private static void handleFireKey() {
        if (busyFlag) closeMenu();
        int key = firstPressedKey();
        handleKeyNav();
        if (isPressed(5) || isPressed(18)) {
            playEffect(26);

            if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 682) {
                hideMessage(84);
                shakeOffset = -30;
            } else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 22) hideMessage(75);
            else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 21) hideMessage(58);
        }

        // Action 19 leaves the menu for a new main menu stack (a switch would leave the main
        // menu that pushed this one underneath, one more on every visit).
        if (key == 19) {
            queueState(2);
            shakeOffset = -30;
        }

    }

    private static void handleSelectKey() {
        if (busyFlag) { applyPalette(1, alertIds, 5); busyFlag = false; setViewOffset(4, 0); }
        int key = firstPressedKey();
        handleKeyNav();
        if (isPressed(5) || isPressed(18)) {
            playEffect(26);

            if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 438) setPendingAction(90);
            else if ((menuFlags[selectedIndex] & 0xFFFFFFF) == 437) setPendingAction(91);
        }

        // As on the options: back to a new main menu stack.
        if (key == 19) {
            queueState(2);
            shakeOffset = -30;
        }

    }

    GameCanvas(MIDlet midlet, Display display) {
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
        instance = this;
        // A negative activeIndex lets startThread start the game loop.
        activeIndex = -1;

        // Key codes to action ids: 1..4 up, down, left, right, 5 fire, 6..15 the digits 0..9,
        // 16 '*', 17 '#', 18 and 19 the left and right soft keys. The standard keypad codes come
        // first, the phone's own codes (arrows, fire, soft keys) second.
        keyCodeMap = new Hashtable();
        for (int i = 0; i < 10; i++) keyCodeMap.put(new Integer(Canvas.KEY_NUM0 + i), new Integer(6 + i));
        keyCodeMap.put(new Integer(Canvas.KEY_STAR), new Integer(16));
        keyCodeMap.put(new Integer(Canvas.KEY_POUND), new Integer(17));
        keyMapSecondary = new Hashtable();
        keyMapSecondary.put(new Integer(-1), new Integer(1));
        keyMapSecondary.put(new Integer(-2), new Integer(2));
        keyMapSecondary.put(new Integer(-3), new Integer(3));
        keyMapSecondary.put(new Integer(-4), new Integer(4));
        keyMapSecondary.put(new Integer(-5), new Integer(5));
        keyMapSecondary.put(new Integer(-6), new Integer(18));
        keyMapSecondary.put(new Integer(-7), new Integer(19));

        // Type-14 sprites sit at id + 22, so the highest slot is 30.
        sprites = new Sprite[31];
        // The screen stack and its per-entry frame counters and channel timers; 10 entries is
        // deeper than any chain of pushed screens.
        itemTypes = new int[10];
        frameCounters = new int[10];
        channelStarts = new long[10];
        channelActive = new boolean[10];
        // Room for the longest menu; one start row per menu id passed to applyPalette (0..10).
        menuFlags = new int[32];
        itemStarts = new int[11];
        inputState = new byte[19];
        keyPressed = new byte[19];
        // saveGame(false) reads a stored record into this buffer; saveData is the same record (initSaveData
        // sets both only when there is no stored record yet).
        saveData2 = new byte[3000];
        saveData = saveData2;

        // Load queues of screen 0, {type, id}: layoutF while the logo shows (the soft-key icons
        // of the sound question, the sine table, the award table), layoutG after the sound
        // question (the title and menu sprites; 12 = the list rows of the award and statistics lists).
        layoutF = new int[][] { { 0, 20 }, { 2, 0 }, { 13, 0 } };
        layoutG = new int[][] { { 0, 3 }, { 0, 1 }, { 0, 2 }, { 0, 5 }, { 0, 8 }, { 0, 9 }, { 0, 10 }, { 0, 21 }, { 0, 12 } };
        // Yes / No.
        keyMap = new int[] { 35, 36 };
        // Every track of "/1" may play.
        musicInFightScreen = new int[28];
        for (int i = 0; i < 28; i++) musicInFightScreen[i] = i;
        // Template keys of expandTemplate: player name, weakest category, the strings named by
        // save bytes 399 and 400.
        modeLabels = new String[] { "[N]", "[C]", "[A]", "[B]" };
        // Screens where the left soft key opens the pause menu: the game screens and 69.
        menuCodes = new int[] { 12, 13, 23, 30, 31, 39, 47, 48, 51, 69 };
        // Main menu: practice, random game, options, records, the two promotions, quit.
        mainMenuIds = new int[] { 49, 20, 11, 18, 19, 397, 23 };
        // Background gradients, top and bottom colour: 0 menus, 1..4 the categories, 5..7 others.
        frameTable = new int[] { 0xE8F4FF, 0x9CC8F0, 0xF0E0FF, 0xC8A0E8, 0xFFF0D8, 0xF0B870,
                                 0xE0FFE0, 0xA0D8A8, 0xFFE0F0, 0xE8A0C8, 0xE8F4FF, 0x9CC8F0,
                                 0xF0F0F0, 0xB8B8B8, 0xFFF8D0, 0xE8D070 };
        // The screen backgrounds of renderScreen (drawSpriteFrame), in the same order.
        frameOffsets = frameTable;
        // Buttons, three colours per state (outline, upper half, lower half): 0 plain,
        // 1 selected, 2 plain, 3 disabled, 4 disabled and selected.
        gradientColors = new int[] { 0x1F4FA0, 0xE8F0FF, 0xC0D4F0, 0x1F4FA0, 0xFFD080, 0xFFA030,
                                     0x1F4FA0, 0xE8F0FF, 0xC0D4F0, 0x909090, 0xE0E0E0, 0xC8C8C8,
                                     0x606060, 0xD0D0D0, 0xB0B0B0 };
        buttonColors = gradientColors;
        // Title bar: line, fill.
        titleColors = new int[] { 0x1F4FA0, 0xC8DCF8 };
        // Special dates {month (0 = January), day} for greetings 251..256.
        dateTable = new int[][] { { 0, 1 }, { 1, 14 }, { 3, 1 }, { 9, 31 }, { 11, 25 }, { 11, 31 } };
        // Keyboard of the name entry (60), in the font's upper case; the slot after the last row's
        // letters is the delete key.
        charTable = new char[][] { "ABCDEFGHIJ".toCharArray(), "KLMNOPQRST".toCharArray(), "UVWXYZ".toCharArray() };
        // Day, month and year edited on the date of birth (62).
        cursorPath = new int[3];
        // Load queue of the questionnaire (loader variant 5, unloaded again by variant 2 in gameMode 3):
        // text page 1 (questions and answers) and the answer rows, sprite 19.
        helpLayouts = new int[][] { { 1, 1 }, { 0, 19 } };
        // Questionnaire tally: answer k (tag letter A + k) of a question adds 10^k, one decimal digit per
        // answer type; the most frequent type k gives the result k (title 576 + 2k).
        powersOfTen = new int[] { 1, 10, 100, 1000, 10000 };
        // Every eighth questionnaire result: the two most frequent results, as an unordered pair, give
        // the summary 5 + pair index (title 586 + 2i, text 587 + 2i).
        pairTable = new int[][] { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 0, 4 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 2, 3 }, { 2, 4 }, { 3, 4 } };
        // Menu of screen 73 after the daily test: statistics, main menu, the questionnaire.
        itemTextIds = new int[] { 72, 14, 410 };
        // Options (92): settings, help, about.
        paletteData = new int[] { 682, 21, 22 };
        // Settings (84): sound, profile, reset data, unlock all (setupMenu takes it out), about.
        mainMenuItems = new int[] { 140, 141, 142, 143, 22 };
        // Sound from the settings (89) and from the pause menu (85): music, effects, vibration
        // (both take vibration out).
        altLayout = new int[] { 139, 618, 632 };
        iconIds = altLayout;
        // Pause menu (11): continue, main menu, change game, restart, sound, help, quit.
        cellSizes = new int[] { 9, 14, 13, 10, 140, 21, 23 };
        // Records (93): statistics, awards.
        alertIds = new int[] { 438, 437 };
        // Help (58) shows no list.
        returnMenuItems = new int[0];
        // Yes / No of the profile, reset and promotion dialogs.
        dialogButtons = keyMap;
        // The games 0..8 by category, as {game, game} pairs (the game sits at the odd position);
        // help (58) has one page per category (helpEntries) before its three extra pages.
        choiceRows = new int[][] { { 0, 0, 1, 1 }, { 2, 2, 3, 3 }, { 4, 4, 5, 5, 6, 6 }, { 7, 7, 8, 8 } };
        helpEntries = choiceRows;
        // The games of each category: screen 4 counts its rows from these, the awards list too.
        levelData = new int[][] { { 0, 1 }, { 2, 3 }, { 4, 5, 6 }, { 7, 8 } };
        // The game rows of screen 4 are labelled with the game names (strings 0..8).
        optionLabelIds = levelData;
        // Game -> its screen.
        highScores = new int[] { 30, 48, 12, 23, 31, 39, 47, 13, 51 };
        // Difficulty buttons of screen 6 (Easy, Normal, Hard).
        helpItems = new int[] { 28, 29, 30 };
        // Game rows of screen 4 and the score bars: categories 0..3, 4 a locked game.
        barColors2 = new int[] { 0x3060C0, 0xC03060, 0x30A060, 0xC09030, 0x909090 };
        // Bands behind texts (drawBar) by category 0..3, 4..6 others, 7 the menus; light, as the
        // text on them is dark.
        bandColors = new int[] { 0xB8D0F8, 0xF8C0D4, 0xB8E8C8, 0xF8E0A8, 0xE0E0E0, 0xE0E0E0, 0xE0E0E0, 0xC8DCF8 };
        // Points of a right answer per game, by difficulty band (animTick / 33): three columns,
        // then the same three for game mode 2. rawScore is ten times the shown score.
        gridB = new int[9][];
        // Timing windows in ms per game {early, late} at difficulty 0, then at 100, then the same
        // for mode 2: an answer before "early" is fast, after "late" slow.
        timingWindows = new int[9][];
        // Rating points of a right answer per game (daily test): at difficulty 0, at 100, mode 2.
        pointTable = new int[9][];
        // The rating thresholds per game: {type, low, mid, high} answers in the 50 s of a game.
        ratingTable = new int[9][];
        for (int i = 0; i < 9; i++) {
            gridB[i] = new int[] { 100, 150, 200, 100, 150, 200 };
            timingWindows[i] = new int[] { 2000, 4000, 1000, 2500, 2000, 4000, 1000, 2500 };
            pointTable[i] = new int[] { 10, 30, 10, 30 };
            ratingTable[i] = new int[] { 1, 5, 10, 15 };
        }
        // The weights of the four ratings in the grade; they add up to 5.
        byteBuffer = new byte[] { 2, 1, 1, 1 };
        // Rating labels Poor, Fair, Good, Great.
        labelKeys = new int[] { 356, 357, 358, 359 };
        // Difficulty per chosen slot: the first round plays at levelTimes[slot], later rounds at
        // slot * 33 + levelTimes[slot + 1] - 1.
        levelTimes = new int[] { 0, 33, 17, 17 };
        // Tune of each category's games.
        targetTable = new int[] { 1, 2, 3, 4 };
        // Unlocks by the daily tests (screen 64): entry [j][i] opens save byte 302 + 2j + i + 1 when the
        // tests done so far (byte 232) equal it; -1 where that byte is a game open from the start.
        gridTable = new int[][] { { 1, -1 }, { 2, -1 }, { 3, 4 }, { -1, 5 } };
        // Load lists {type, id} of screen 0 per game: the sheets its enter/update/paint draw and its
        // leave unloads (pack /2 (0), pack /6 (14, into slot id + 22)), the tables of pack /3 (7).
        itemLayouts = new int[][][] { { { 0, 27 } }, { { 14, 8 }, { 14, 6 } }, { { 14, 2 } }, { { 14, 1 }, { 7, 0 } },
                                      { { 14, 4 }, { 14, 7 }, { 7, 0 } }, { { 0, 29 } }, { { 14, 6 } },
                                      { { 14, 3 }, { 7, 1 } }, { { 0, 27 } } };
        // What every game uses: the clock, the ready countdown, time up, the result banners.
        layoutJ = new int[][] { { 14, 0 }, { 0, 18 }, { 0, 17 }, { 0, 4 } };
        // Unloaded for a game and loaded again back at the menu: the title picture.
        layoutI = new int[][] { { 0, 3 } };
        // Loaded back at the menus after a game, which a quit may have left unloaded (the progress map unloads
        // sprite 10, which only the end screens 10 and 87 load again): the title picture, the menus' sprite 10.
        layoutH = new int[][] { { 0, 3 }, { 0, 10 } };
        // Frames longer than this (a stall) are not taken off the game clock.
        frameLimit = 1000;
        // Tab numbers of the award lists (86) and of the statistics (88): list, score levels or quiz, mastery or totals.
        menuLabels2 = new int[] { 0, 1, 2 };
        galleryIds = menuLabels2;
        // Row labels of the statistics list (88, tab 2), in the order of initStats' labels.
        keyCodesB = new int[] { 146, 147, 148, 149, 150, 151, 152, 153 };
        // The buttons of screens 90 and 91 look like the other menus'.
        menuColors = buttonColors;
        // Popup of the test-count awards (3000+n, a game unlocked by the test): strings 0+465, 80
        // and 42+424 read "A new game is ready in Practice!".
        prefixIndices = new int[] { 465 };
        suffixIndices = new int[] { 424 };
        // The statistics curve's tip (sprite 7, frame 17 + direction): one frame per 1/16 turn.
        angleStep = fullAngle / 16;
        // Game 13 (generatePattern) starts rewardCount, which only counts down, at timingTable[level];
        // level is the width in pixels of the last scrolling instruction bar, so one entry per width.
        timingTable = new int[512];
        for (int i = 0; i < 512; i++) timingTable[i] = 5000;
        // Game 30 (screen 30): the pitch in pixels of the memory grid's columns and rows (cells of
        // sprite 27 frame 3 are 18 wide on boards 64, 84 and 104 wide).
        cancelY = 20;
        cellMarginB = 20;
        // Game 31 (screen 31): the board's seven columns, 16 apart from x 7, and the row of candidate
        // tiles at y 116, spread between margins of 24.
        boardX = 7;
        barOffset = 16;
        barStartX = 24;
        barY = 116;
        // The daily test (initRound3): the first one plays the games open from the start, one per
        // category; the second one the second game of each category (column 1). Screen 64 names the
        // games a test unlocked from the same table, by their unlock byte.
        defaultTier = new int[] { 0, 2, 4, 7 };
        altTierTable = levelData;
        // advanceRound finds a game's category by the even entry of its pair (the game, as in
        // choiceRows); nothing reads the odd one.
        itemTable = new int[18];
        for (int i = 0; i < 9; i++) itemTable[i << 1] = i;
        // The games a test unlocked (screen 64) and their categories.
        hitSlots = new int[9];
        hitRows = new int[9];
        // Pre-test question k (string 93 + 2k): its right answer's row, then its answer menu (0 Yes /
        // No, effectIds; 1 Easy / Normal / Hard, directionMap).
        beatPattern = new int[] { 0, 0, 1, 1, 1, 0, 2, 1, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 2, 1 };
        effectIds = keyMap;
        directionMap = helpItems;
        // The steps of screens 63 (question, answer menu, answered) and 64 (question again, answer, unlocks).
        pathLimit = altChoice = 1;
        pathMiddle = targetPhase = 2;
        // paintRouteMap draws one icon per category.
        routeIcons = new int[] { 0, 1, 2, 3 };

        // -1: no day message queued, no track being watched.
        dayBucket = -1;
        activeIndex2 = -1;
        drawEnabled = true;

        saveGame(false);
        // Play time: the stored total (saveGame(true) adds the time since frameTimeMillis to it).
        lastFrameTime = readLong(saveData2);
        frameTimeMillis = System.currentTimeMillis();
        // The font, text page 0 and the logo, which the loader draws from its first frame.
        loadResource(0, 0);
        loadResource(1, 0);
        loadResource(0, 6);
        loadResources();

        // The loader in its boot variant.
        setMenuState(1);
        pushScreen(0);
        initialized = true;
    }

    protected final void startThread() {
        // A non-negative activeIndex means the loop thread is already running, so a second call
        // starts no new thread.
        if (activeIndex >= 0) return;
        long seed = System.currentTimeMillis();
        if (random == null) random = new Random(seed);
        else random.setSeed(seed);
        activeIndex = 0;
        (new Thread(this)).start();
    }

    protected static void pauseGame() {
        if (!pausedFlag) {
            pausedFlag = true;
        }
    }

    protected final void resumeGame() {
        if (pausedFlag) {
            // All frame clocks restart at resume so the first frame after a pause has a delta near
            // zero and not the whole paused time.
            frameStartTime = System.currentTimeMillis();
            startTimeMillis = frameStartTime;
            lastTickTime = frameStartTime;
            pausedFlag = false;
            enterFullScreen();
            forceRepaint = true;
            // Keys held when the pause began would stay latched without this reset.
            clearInputState();
        }
    }

    public final void sizeChanged(int w, int h) {
    }

    private void enterFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) display.setCurrent(this);
    }

    public final void run() {
        try {
            enterFullScreen();
            painting = false;
            // The loop runs until activeIndex goes negative; any exception here or in tick sets it
            // to -1, which ends the loop and destroys the MIDlet.
            while (activeIndex >= 0) {
                if (!pausedFlag) {
                    repaint();
                    serviceRepaints();
                    forceRepaint = false;
                    long now = System.currentTimeMillis();
                    // Clamps lastTickTime to now so a backwards clock step cannot make the elapsed
                    // time negative.
                    lastTickTime = Math.min(lastTickTime, now);
                    // Sleeps for what is left of the frame budget in ms, at least 1 ms; e.g.
                    // targetFps 62 with 20 ms spent sleeps 42 ms, so targetFps acts as a frame
                    // period, not a rate.
                    Thread.sleep(Math.max(1L, (long) targetFps - (now - lastTickTime)));
                    lastTickTime = System.currentTimeMillis();
                } else {
                    lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            activeIndex = -1;
        }
        midlet.notifyDestroyed();

    }

    public final void paint(Graphics g) {
        // The painting flag keeps a nested paint call from running tick twice in one frame.
        if (pausedFlag || painting) return;
        painting = true;
        // Input is latched once per frame: key events since the last paint become this frame's
        // pressed and released sets, then the event masks restart at zero.
        pressedKeys = pressedMask;
        heldKeys = releasedMask;
        prevHeldKeys = keyMask;
        pressedMask = 0;
        releasedMask = 0;
        // While shakeTimer is positive all input is dropped; the value Integer.MAX_VALUE never
        // counts down, so it blocks input until something else clears it.
        if (shakeTimer > 0) {
            if (shakeTimer != 2147483647) shakeTimer -= frameDelta;
            clearInputState();
        }

        // Frame delta is clamped to 0..1000 ms, so a clock step backwards gives 0 and a long stall
        // advances logic by at most one second.
        if ((frameDelta = (int) ((frameStartTime = System.currentTimeMillis()) - startTimeMillis)) < 0) frameDelta = 0;
        if (frameDelta > 1000) frameDelta = 1000;
        startTimeMillis = frameStartTime;
        accumulatedDelta += frameDelta;
        frameCounter2++;

        try {
            graphics = g;
            // The ranking, info and table screens (88, 90, 91) draw on the field g, which is this
            // same screen Graphics; those screens are not drawn through the off-screen buffer.
            GameCanvas.g = g;
            tick();
        } catch (Exception e) {

            activeIndex = -1;
        }

        painting = false;
    }

    protected final void keyPressed(int keyCode) {
        // Each key code maps to an action bit; unmapped codes map to action 0, so they share bit
        // 0.
        int bit = 1 << keyToAction(keyCode);
        pressedMask |= bit;
        keyMask |= bit;
    }

    protected final void keyReleased(int keyCode) {
        int bit = 1 << keyToAction(keyCode);
        releasedMask |= bit;
        keyMask &= ~bit;
    }

    private static byte keyToAction(int keyCode) {
        Integer key = new Integer(keyCode);
        // Before the key maps are loaded every key counts as action 0.
        if (keyCodeMap == null) return 0;
        Integer value;
        if ((value = (Integer) keyCodeMap.get(key)) != null) return value.byteValue();
        if ((value = (Integer) keyMapSecondary.get(key)) != null) return value.byteValue();

        return 0;
    }

    private static void clearInputState() {
        pressedKeys = 0;
        heldKeys = 0;
        prevHeldKeys = 0;
        keyMask = 0;
        pressedMask = 0;
        releasedMask = 0;
    }

    private static boolean isHeldPrev(int id) {
        return (prevHeldKeys & (1 << id)) != 0;
    }

    private static int firstPressedKey() {
        if (pressedKeys == 0) return -1;
        // Scans from the highest action id down, so when several keys are pressed the highest id
        // wins.
        for (int i = keyCount; --i >= 0; ) {
            if ((pressedKeys & (1 << i)) != 0) return i;
        }
        return -1;
    }

    private static int firstHeldKey() {
        if (heldKeys == 0) return -1;
        for (int i = keyCount; --i >= 0; ) {
            if ((heldKeys & (1 << i)) != 0) return i;
        }
        return -1;
    }

    private static boolean isPressed(int id) {
        return (pressedKeys & (1 << id)) != 0;
    }

    private static boolean isHeld(int id) {
        return (heldKeys & (1 << id)) != 0;
    }

    // True while any key is down.
    private static boolean isActionKey() {
        return prevHeldKeys != 0;
    }

    private static int randomRange(int min, int max) {
        if (max != min) {
            int r = random.nextInt();
            // r may be Integer.MIN_VALUE, whose negation stays negative; the result then falls
            // below min.
            if (r < 0) r = -r;
            // The result lies in [min, max) and never reaches max; when min equals max, max is
            // returned.
            return min + (r % (max - min));
        }
        return max;
    }

    // the table holds one quarter wave; the other quadrants are mirrored from it
    private static int sinLookup(int angle) {
        if (angle < 0) angle = -angle;
        // Negative angles are folded to positive first, which is right for the sine magnitude
        // lookup only because later quadrants restore the sign.
        int idx = angle & (angle360 - 1);
        if (idx <= angle90) return sceneOffsets[idx];
        if (idx < angle180) return -sceneOffsets[(angle180 - idx)];
        if (idx <= angle270) return -sceneOffsets[(idx - angle180)];
        return sceneOffsets[angle360 - idx];
    }

    private static int tanLookup(int angle) {
        int sin = sinLookup(angle);
        if (sin == 0) return Integer.MAX_VALUE;
        // The result is cos/sin in 8.8 fixed point, which makes it a cotangent despite the name; a
        // zero sine returns Integer.MAX_VALUE so no division by zero occurs.
        return (sinLookup(angle90 - angle) << 8) / sin;
    }

    private static void selectResource(String name) {
        // Reopening is skipped only if a stream is still open on the same name.
        if (inputStream != null && name != null && name.compareTo(resourceName) == 0) return;
        resourceMode = 1;
        openResource(name, 0, null, 0);
    }

    private static InputStream openResource(String name, int index, byte[] data, int size) {
        if (inputStream != null) {
            if (name != null && name.compareTo(resourceName) == 0) {
                if (resourceIndex == index) return inputStream;
                closeResource();
            } else resetResource();

        }
        if (inputStream == null) {
            try {
                // Index 0 is the base file holding the offset table; later chunks are named
                // base.1, base.2 and so on.
                if (index > 0) name += "." + index;
                InputStream remaining = null;
                if (resourceMode == 3)
                    remaining = new ByteArrayInputStream(data, 0, data.length);
                else if (resourceMode == 1) {
                    remaining = (new String()).getClass().getResourceAsStream(name);
                }
                resourceIndex = index;
                remaining.markSupported();
                if (index == 0) {
                    resourceName = name;

                    // The size of the base file is taken as the fixed size of every chunk, which
                    // readResourceOffset uses to find the chunk an offset falls in.
                    resourceChunk = remaining.available();
                    // Header: little-endian 16-bit entry count, then that many little-endian
                    // 32-bit absolute offsets.
                    int offsetCount = (remaining.read() & 0xFF) + ((remaining.read() & 0xFF) << 8);
                    remaining.available();
                    resourceOffsets = new int[offsetCount];

                    int value;
                    for (int c = 0; c < offsetCount; ++c) {
                        value = (remaining.read() & 0xFF) + ((remaining.read() & 0xFF) << 8) + ((remaining.read() & 0xFF) << 16) + ((remaining.read() & 0xFF) << 24);
                        resourceOffsets[c] = value;
                    }
                    // The read position starts at the first entry's offset and is kept in
                    // resourcePos because the stream is read forward only.
                    resourcePos = resourceOffsets[0];
                } else resourcePos = 0;
                inputStream = remaining;
            } catch (Throwable t) {
                return null;
            }
        }
        return inputStream;
    }

    private static void closeResource() {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
                inputStream = null;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void resetResource() {
        closeResource();
        resourceName = null;
        resourceOffsets = null;
    }

    // The load queue of screen 0 is done: the resource pack left open by loadResource is closed.
    private static void finishLoading() {
        resetResource();
    }

    private static int readResourceOffset(int index) {
        int offset = resourceOffsets[index];
        // Entry size is the gap to the next offset minus one leading byte, which is skipped below;
        // so the last table entry cannot be read this way.
        int size = resourceOffsets[(index + 1)] - offset - 1;
        int chunk = 0;
        try {
            // offsets at or beyond one file's size continue in the next numbered resource file
            for (; offset >= resourceChunk; offset -= resourceChunk) ++chunk;
            InputStream stream;
            (stream = openResource(resourceName, chunk, null, 0)).available();
            // Streams only skip forward, so reading an earlier position reopens the chunk from its
            // start.
            if (resourcePos > offset) {
                closeResource();
                stream = openResource(resourceName, chunk, null, 0);
            }
            stream.skip(offset - resourcePos);
            // Consumes the one leading byte of the entry that the size excludes.
            stream.read();
            resourcePos = offset + 1;
        } catch (Throwable t) {
        }
        return size;
    }

    private static byte[] readResourceBytes(String name, int index, boolean fullRead) {
        byte[] bytes = null;
        selectResource(name);
        try {
            int size = readResourceOffset(index);
            InputStream stream = inputStream;
            int available = stream.available();
            int offset = 0;
            bytes = new byte[size];
            while (size > 0) {
                // Each read is capped at what the current chunk reports available; a shortfall
                // continues in the next numbered chunk.
                int read = readFully(stream, bytes, offset, Math.min(size, available));
                offset += read;
                resourcePos += read;
                if ((size -= read) == 0) break;

                // A failed read gives -1, which ends the loop and returns the partly filled array.
                if (read == -1) break;

                stream = openResource(name, resourceIndex + 1, null, 0);
                available = stream.available();
            }
        } catch (Throwable ignored) {
        }
        return bytes;
    }

    private static int readFully(InputStream is, byte[] buffer, int offset, int length) {
        try {
            return is.read(buffer, offset, length);
        } catch (Exception e) {
            return -1;
        }
    }

    static final void selectResourceName(String name) {
        selectResource(name);
    }

    static final void resetResourceName() {
        resetResource();
    }

    private static byte[] readResourceBytesAt(int index) {
        return readResourceBytes(resourceName, index, false);
    }

    private static Object readObjectAt(int index) {
        return deserializeObject(new ByteArrayInputStream(readResourceBytesAt(index)));
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static final void fillRectangle(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static final void drawRectangle(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static final void fillArcShape(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    static final void drawArcShape(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.drawArc(x, y, w, h, start, arc);
    }

    private static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    private static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        // Arithmetic shift is fine here since only the low 8 bits of the top byte are kept.
        buffer[offset++] = (byte) (value >> 24);
        return offset;
    }

    private static short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xFF | (buffer[offset] & 0xFF) << 8);
    }

    private static int readInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xFF | (buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24;
    }

    private static long readLong(byte[] buffer) {
        // Reads a little-endian long from the fixed bytes 530..537 of the buffer, so the buffer
        // must be at least 538 bytes.
        return (long) (buffer[530] & 255) | ((long) (buffer[531] & 255) << 8) | ((long) (buffer[532] & 255) << 16) | ((long) (buffer[533] & 255) << 24) | ((long) (buffer[534] & 255) << 32) | ((long) (buffer[535] & 255) << 40) | ((long) (buffer[536] & 255) << 48) | ((long) (buffer[537] & 255) << 56);
    }

    // header byte: high nibble = element width, bit 3 = 16-bit length, low bits = array kind
    private static Object deserializeObject(InputStream is) {
        Object value = null;
        try {
            int header = readUnsignedByte(is);
            // Element width: 0 reads signed bytes, 1 reads 16-bit values, any other value reads
            // 32-bit values for int arrays.
            int type = header >> 4;
            int elem = header & 0x7;
            // Bit 3 selects a 16-bit length (up to 65535) over an 8-bit one (up to 255).
            int length = ((header & 0x8) != 0) ? readUnsignedShort(is) : readUnsignedByte(is);

            switch (elem) {
                case 0:
                    value = new byte[length];
                    for (int i = 0; i < length; ++i) ((byte[]) value)[i] = (byte) readUnsignedByte(is);
                    break;
                case 1:
                    value = new short[length];
                    if (type == 0)
                        for (int i = 0; i < length; ++i) ((short[]) value)[i] = (byte) readUnsignedByte(is);
                    else
                        for (int i = 0; i < length; ++i) ((short[]) value)[i] = (short) readUnsignedShort(is);
                    break;
                case 2:
                    value = new int[length];
                    if (type == 0)
                        for (int i = 0; i < length; ++i) ((int[]) value)[i] = (byte) readUnsignedByte(is);
                    else if (type == 1)
                        for (int i = 0; i < length; ++i) ((int[]) value)[i] = (short) readUnsignedShort(is);
                    else
                        for (int i = 0; i < length; ++i) ((int[]) value)[i] = readIntStream(is);
                    break;
                default:
                    Object[] array;
                    // Kinds 3..7 build nested arrays; the low two bits pick byte, short or int
                    // elements, and type 2 means one level of nesting, any other two.
                    switch (elem & 0x3) {
                        case 0:
                            if (type == 2) array = new byte[length][];
                            else array = new byte[length][][];

                            break;
                        case 1:
                            if (type == 2) array = new short[length][];
                            else array = new short[length][][];
                            break;
                        default:
                            if (type == 2) array = new int[length][];
                            else array = new int[length][][];
                            break;
                    }
                    // Each element is its own header-prefixed object read recursively; a failing
                    // child yields null in that slot.
                    for (int i = 0; i < length; ++i) array[i] = deserializeObject(is);
                    value = array;
            }

        } catch (Exception e) {
            return null;
        }

        return value;
    }

    private static int readUnsignedByte(InputStream is) throws IOException {
        int b = is.read();
        // Only successful reads are counted; -1 at end of stream is returned unchanged and ends up
        // as 0xFF once masked by callers.
        if (b >= 0) ++bytesRead;
        return b;
    }

    private static int readUnsignedShort(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xFF | (readUnsignedByte(is) & 0xFF) << 8;
    }

    private static int readIntStream(InputStream is) throws IOException {
        return readUnsignedByte(is) & 0xFF | (readUnsignedByte(is) & 0xFF) << 8 | (readUnsignedByte(is) & 0xFF) << 16 | (readUnsignedByte(is) & 0xFF) << 24;
    }

    private static int readBytesFully(InputStream is, byte[] buffer, int offset, int remaining) {
        int off = offset;
        int r = remaining;
        try {
            while (r > 0) {
                int read = is.read(buffer, off, r);
                // A -1 from read would move the counters backwards and loop without end on a
                // closed stream.
                r -= read;
                off += read;
            }
        } catch (Exception e) {
        }
        // The requested count is added and returned even if the read stopped early.
        bytesRead += remaining;
        return remaining;
    }

    private static int readStringTable(InputStream is) {
        int i = 0;
        try {
            // Format: a page byte, a 32-bit string count, count 32-bit end offsets, then the
            // string bytes; offset 0 is implied zero.
            sampleIds[i = readUnsignedByte(is)] = readIntStream(is);
            // Caps the count at 2048 because readString keeps only 11 bits for the index within a
            // page.
            if (sampleIds[i] > 2048) sampleIds[i] = 2048;
            sampleOffsets[i] = new int[sampleIds[i] + 1];
            for (int idx = 1; idx < sampleIds[i] + 1; ++idx)
                sampleOffsets[i][idx] = readIntStream(is);
            sampleData[i] = new byte[sampleOffsets[i][sampleIds[i]]];
            readBytesFully(is, sampleData[i], 0, sampleData[i].length);
        } catch (Exception e) {
        }

        return i;
    }

    private static String readString(int index) {
        // A text id packs page in the high bits and string number in the low 11; e.g. 2050 is page
        // 1, string 2.
        int page = index >> 11;
        int offset = index & 0x7FF;
        try {
            int len;
            // An empty string reads as null, as does any id whose page is not loaded.
            if ((len = sampleOffsets[page][offset + 1] - sampleOffsets[page][offset]) == 0) return null;
            return new String(sampleData[page], sampleOffsets[page][offset], len, charsetName);
        } catch (Exception e) {
        }

        return null;
    }

    private static void releaseSlot(int code) {
        if (textPageSlots != null) {
            int page;
            // A slot with -1 holds no page, so releasing it twice does nothing.
            if ((page = textPageSlots[code]) == -1) return;
            sampleOffsets[page] = null;
            sampleData[page] = null;
            sampleIds[page] = 0;
            textPageSlots[code] = -1;
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }
}
