import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Renderable, Runnable {
    private static boolean needsRedraw;
    private static int intCounter;
    private static long frameTime;
    private static int tickCount;
    private static int stateTimer;
    private static int stateStep;
    private static int keyState;
    private static int subScreen;
    private static int scoreValue;
    private static int levelIndex;
    private static int lineCount;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] barColors2;
    private static int cursor;
    private static int[] frameTable;
    private static int[] itemStarts;
    private static int[] menuSource;
    private static int[] menuFlags;
    private static int selectedIndex;
    private static int entryCount;
    private static int itemCount;
    private static int goldCount;
    private static boolean soundOn;
    private static int animStep;
    private static boolean editFlag;
    private static boolean paused2;
    private static boolean gameOver;
    private static int cellCount;
    private static long lastActionMillis;
    private static int[] mainMenuIds;
    private static boolean kicking;
    private static boolean hintShown;
    private static int[] buttonColors;
    private static int pageIndex;
    private static int optionCount;
    private static int[][] optionLabelIds;
    private static int[] palette;
    private static int[] helpItems;
    private static int listPage;
    private static int subIndex;
    private static int columnIndex;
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
    private static Asset loadedAsset1;
    private static Asset loadedAsset2;
    private static Asset loadedAsset3;
    private static Asset loadedAsset4;
    private static int[][] stageGrid;
    private static int pendingDelay;
    private static int[] keyMap;
    private static boolean exitFlag;
    private static int actionTarget;
    private static int bonusCount;
    private static boolean ctrlHeld;
    private static boolean flagAlt;
    private static boolean messageActive;
    private static String lastLabel;
    private static int inputDelay;
    private static String statusText;
    private static boolean dialogOpen;
    private static String nameText;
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
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;
    private static boolean needsRebuild;
    public static Sprite[] sprites;
    private static int[][] bgTiles;
    private static int[][] fgTiles;
    private static int[][] tempGrid2;
    private static int[][] tempGrid3;
    private static int[][] tempGrid1;
    private static int[][] tempGrid4;
    private static int gameMode;
    private static int activeTab;
    private static int baseY;
    private static boolean hasSecondChance;
    private static boolean hasRetry;
    private static boolean autoplay;
    private static int dailyFlag;
    private static int activeSlot;
    private static int screenId;
    private static int keyCode;
    private static int[] frameCounters;
    private static int scoreIndex;
    private static int dayBucket;
    private static String messageA;
    private static String fallbackText;
    private static int labelCount;
    private static int[][] dateTable;
    private static byte[] saveData2;
    private static int shakeOffset;
    private static boolean busyFlag;
    private static int[] optionIds;
    private static String[] optionLabels;
    public static Graphics graphics = null;
    private static GameCanvas instance;

    private static void updateState3() {
        switch (screenId) {
            case 0:
                if (cursor == 1) {
                    // The first menu entry acts only once the current frame counter has reached
                    // 50.
                    if (frameCounters[scoreIndex] >= 50) {
                        loadImages();
                        unloadResource(0, 6);
                        flagAlt = false;
                        ctrlHeld = false;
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
                            startStage(4);
                        } else {
                            startStage(5);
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
                    prepareDialog(true);
                    showDialog(messageA, false);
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
                startStage(6);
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
        ResourceCache.load();
        try {
            bufferGraphics = ResourceCache.graphics[0][0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            backgroundImage = ResourceCache.images[1][0];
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
            if (flagAlt) {
                playTrackOnce(9);
            }
            gameOver = false;
        } else if (!flagAlt) {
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
        if ((dayBucket != -1 && shakeOffset != 0 || editFlag) && (keyCode != 84 || editFlag) && keyCode != 68
                && keyCode != 2 && keyCode != 58 && keyCode != 75 && keyCode != 90
                && keyCode != 91 || !paused2) {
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
        graphics.setColor(palette[1]);
        graphics.fillRect(0, 0, 128, 14);
        graphics.setColor(palette[0]);
        graphics.drawLine(0, 14, 128, 14);
        if (b) {
            drawText(nameText, 125, 2, 32);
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
            final int n = sprites[10].getWidth(0) - sprites[21].getWidth(i) >> 1;
            final int n2 = sprites[10].getHeight(0) - sprites[21].getHeight(i) >> 1;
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
        if (keyCode != 11) {
            listPage = 0;
        }
        busyFlag = false;
        if (keyCode != 11) {
            columnIndex = (subIndex = 0);
        }
        playTrackIfEnabled(1);
        needsRebuild = true;
    }
}
