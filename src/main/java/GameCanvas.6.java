import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Runnable
{
    private static int frame;
    private static String currentText;
    private static boolean needsRedraw;
    private static int flashTimer;
    private static short[] glyphWidths;
    private static int frameCounter;
    private static boolean introShown;
    private static long frameTime;
    private static String lastMessage;
    private static int frame2;
    private static int frameLimit;
    private static int level;
    private static int animTick;
    private static int mode;
    private static int bonus;
    private static int rowIndex;
    private static long elapsedTime;
    private static int selectedColumn;
    private static int ballCount;
    private static int cursor2;
    private static int width;
    private static int xOffset;
    private static int[] menuState;
    private static int[] itemStarts;
    private static int[] menuFlags;
    private static int selectedIndex;
    private static int cursorSlot;
    private static int itemCount;
    private static int boardLeft;
    private static int boardTop;
    private static int cellWidth;
    private static int[] cellSizes;
    private static int[] gradientColors;
    private static int bonusIndex;
    private static int difficulty;
    private static int holdCount;
    private static int goldCount;
    private static int entryCount;
    private static int optionIndex;
    private static int queueSize;
    private static int highlightIndex;
    private static boolean dirtyFlag;
    private static boolean defaultValue;
    private static boolean defaultValue2;
    private static int[] keyCodes;
    private static int itemCount2;
    private static int ballSpeed;
    private static boolean boardShown;
    private static boolean isLocked;
    private static int barHeight;
    private static int[][] gridB;
    private static int[] menuCodes;
    private static int difficulty2;
    private static int animFrame2;
    private static int stageIndex;
    private static int itemLimit;
    private static boolean firstRun;
    private static boolean alertFlag;
    private static boolean finishFlag;
    private static int fieldY;
    private static int[][] puzzleRows;
    private static int[] frameX;
    private static int[] frameY;
    private static int fieldW;
    private static int fieldH;
    private static int[] barWidths;
    private static int[] columnState;
    private static int barOffset;
    private static int boardX;
    private static int barX2;
    private static int barStartX;
    private static int barY;
    private static int[] equationTerms;
    private static int cursorDepth;
    private static int scoreScale;
    private static int boxStartX;
    private static Animator textTable;
    private static int[][] bgTiles;
    private static int barX;
    private static int itemLimit2;
    private static boolean isCounting;
    private static boolean falling;
    private static int counter;
    private static int[] playerScores;
    private static int phase;
    private static long phaseTimer;
    private static String statusText;
    private static int boxX2;
    private static int boxY2;
    private static int boxW;
    private static int boxH;
    private static int boxLines;
    private static int lineTotal;
    private static int lineIndex;
    private static String lastLabel;
    private static boolean[] flags;
    private static int delayTicks;
    private static int drawDelay;
    private static boolean autoPlay;
    private static Image backgroundImage;
    private static Graphics backBuffer;
    private static boolean needsRebuild;
    public static Sprite[] sprites;
    private static int[][] levelData;
    private static int gameMode;
    private static int screenId;
    private static int keyCode;
    private static int[] frameCounters;
    private static int scoreIndex;
    private static byte[] saveData;
    private static boolean busyFlag;
    private static boolean dropPending;
    public static Graphics graphics = null;
    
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
                    if (GameCanvas.dirtyFlag || GameCanvas.defaultValue) {
                        drawText(String.valueOf(getString(576 + (getSpriteShift() << 1))), 64, 25, 0x10);
                    }
                    else {
                        drawText(String.valueOf(getString(576 + (GameCanvas.queueSize << 1))), 64, 25, 0x10);
                    }
                }
                if (GameCanvas.mode == 15) {
                    drawBar(13, 30);
                }
                if (GameCanvas.mode == 11) {
                    showSubtitle(String.valueOf(getString(577 + (GameCanvas.queueSize << 1))), 2, 60, 118, 60, 1, 2);
                    GameCanvas.delayTicks = GameCanvas.drawDelay + 1;
                }
                else if (GameCanvas.mode == 15) {
                    if (GameCanvas.phaseTimer <= 12L) {
                        drawWeightedSprite(8, 1, GameCanvas.frameCounters[GameCanvas.scoreIndex], 64, 80);
                        drawValue(GameCanvas.counter / 10, 114);
                        if (GameCanvas.phaseTimer % 20L < 10L) {
                            drawText(String.valueOf(getString(390)), 64, 20, 0x1010);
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
                        drawText(String.valueOf(getString(662)), 64, 20, 0x1010);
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
                        drawText(String.valueOf(getString(662)), 64, 20, 0x1010);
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
                    if (GameCanvas.dirtyFlag) {
                        showMessage(replaceFirst(String.valueOf(getString(568)), "?", String.valueOf(getString(576 + (getSpriteShift() << 1)))), 0, 2, 60, 118, 60, 1, 2);
                    }
                    else if (GameCanvas.defaultValue) {
                        showMessage(String.valueOf(getString(577 + (getSpriteShift() << 1))), 0, 2, 60, 118, 60, 1, 2);
                    }
                    else if (GameCanvas.defaultValue2) {
                        showMessage(getString(671) + " " + getString(576 + (getSpriteShift() << 1)), 0, 2, 60, 118, 60, 1, 2);
                    }
                    else {
                        showMessage(replaceFirst(String.valueOf(getString(568)), "?", String.valueOf(getString(576 + (GameCanvas.queueSize << 1)))), 0, 2, 60, 118, 60, 1, 2);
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
                drawText((GameCanvas.optionIndex < 8) ? (String.valueOf(GameCanvas.optionIndex + 1) + "/8") : String.valueOf(getString(2230)), 55, 2, 0);
                for (int j = 0; j < 2; ++j) {
                    // Shows at most two entries per page, starting at itemCount2, and stops at the
                    // end of keyCodes.
                    int index;
                    if ((index = j + GameCanvas.itemCount2) >= GameCanvas.keyCodes.length) {
                        break;
                    }
                    if (GameCanvas.highlightIndex == index && GameCanvas.mode != 12) {
                        GameCanvas.sprites[19].drawFrame(GameCanvas.graphics, 1, 1, 54 + j * 31, 0, 0, 0);
                    }
                    else {
                        GameCanvas.sprites[19].drawFrame(GameCanvas.graphics, 0, 1, 54 + j * 31, 0, 0, 0);
                    }
                    // The first character of the looked-up string is dropped; each entry set spans
                    // 6 string slots.
                    final String substring = String.valueOf(getString(2050 + GameCanvas.entryCount * 6 + 1 + GameCanvas.keyCodes[index])).substring(1);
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
                    GameCanvas.sprites[0].setStyle(1);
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
                drawText((GameCanvas.optionIndex < 8) ? (String.valueOf(GameCanvas.optionIndex + 1) + "/8") : String.valueOf(getString(2230)), 55, 2, 0);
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
        if (GameCanvas.keyCode != 68 && GameCanvas.keyCode != 85 && GameCanvas.keyCode != 58) {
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
            drawText(String.valueOf(getString(GameCanvas.menuFlags[i])), 64, GameCanvas.difficulty2 + i * 18 + 7, 0x30);
        }
    }
    
    private static void startLevel(final int level) {
        // Levels from 66 on start a second series, so the per-level term restarts at 0; level 67
        // with a base of 2 gives 2000 + 20.
        GameCanvas.itemLimit = GameCanvas.levelData[level][0] * 1000 + ((level > 65) ? ((level - 66) * 20) : (level * 20));
        GameCanvas.animFrame2 = 6000;
        GameCanvas.stageIndex = 0;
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
        if (GameCanvas.barHeight == level) {
            if (level < GameCanvas.level) {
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
        GameCanvas.fieldY = (array = GameCanvas.levelData[level])[0] + 1;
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
        GameCanvas.selectedColumn = 0;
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
        for (int i = GameCanvas.selectedColumn + 1; i < GameCanvas.barWidths.length; ++i) {
            if (GameCanvas.columnState[i] != 0) {
                playEffect(14);
                return i;
            }
        }
        return GameCanvas.selectedColumn;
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
                    // Falls through into case 4, so form 1 also sets right to the target itself.
                    rightOperand = randomRange(1, 11);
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
}
