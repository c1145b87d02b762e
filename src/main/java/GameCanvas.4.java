import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Runnable {
    private static String currentText;
    private static boolean needsRedraw;
    private static int flashTimer;
    private static short[] glyphWidths;
    private static long frameTime;
    private static int pauseCounter;
    private static int level;
    private static int keyState;
    private static int lapCount;
    private static int optionIndex;
    private static int yOffset;
    private static int mode;
    private static int bonus;
    private static int bannerY;
    private static int queueSize;
    private static int cursor2;
    private static int cursorDir;
    private static int cellHeight;
    private static int columnIndex;
    private static int[] barColors2;
    private static int cellCount;
    private static int[] menuItems;
    private static int[] menuFlags;
    private static int selectedIndex;
    private static int entryCount;
    private static int itemCount;
    private static int goldCount;
    private static int animStep;
    private static long delayMillis;
    private static boolean paused2;
    private static boolean flashOn;
    private static long effectDelayMs;
    private static int listScrollY;
    private static int[] buttonColors;
    private static long cycleDelay;
    private static int bonusIndex;
    private static int animSpeed;
    private static int fieldW;
    private static boolean boardShown;
    private static int animFrame;
    private static int barOffset;
    private static int difficulty;
    private static boolean blinkOn;
    private static int delayCounter;
    private static int fastMode;
    private static int barX2;
    private static int animFrame2;
    private static int stageIndex;
    private static boolean firstRun;
    private static boolean alertFlag;
    private static boolean finishFlag;
    private static int codeCount;
    private static int[] barWidths;
    private static int dialogWidth;
    private static int ballYOffset;
    private static int barStartX;
    private static int barY;
    private static int[] equationTerms;
    private static int[][] codeRows;
    private static int ballTimer;
    private static int bonusCount2;
    private static int cellWidth2;
    private static int codeMode;
    private static int brightness;
    private static int buttonState;
    private static int boxX;
    private static int frameCount;
    private static int bannerY2;
    private static boolean ballsLaunched;
    private static Animator cardA;
    private static Animator centerBall;
    private static Animator ballPaddle;
    private static Animator textTable;
    private static int colorIndex;
    private static int blinkCount;
    private static int animFrame3;
    private static boolean bonusCollected;
    private static boolean bonusShown;
    private static boolean bonusDone;
    private static int commandId;
    private static int actionType;
    private static int actionParam;
    private static int branchSlot;
    private static int bonusLevel;
    private static long phaseTimer;
    private static boolean overlayMode;
    private static int promptMode;
    private static int[] gradientColors;
    private static int branchFlag;
    private static String nameText;
    private static int beatTimer;
    private static int phase2;
    private static int targetPhase;
    private static int altChoice;
    private static int expectedBeat;
    private static int choiceIndex;
    private static int[] beatPattern;
    private static int introStep;
    private static int fadeStep;
    private static int cellOffsetY;
    private static boolean[] flags;
    private static int currentRound;
    private static int dataStep;
    private static int hitCount;
    private static int delayTicks;
    private static int bestScore;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;
    private static boolean needsRebuild;
    private static int lastDirection;
    private static int bottomHintId;
    public static Sprite[] sprites;
    private static int levelPos;
    private static int levelLength;
    private static int gameMode;
    private static int activeTab;
    private static long lastFrameTime2;
    private static int[][] helpEntries;
    private static int activeSlot;
    private static boolean active;
    private static int screenId;
    private static int previousKey;
    private static int[] frameCounters;
    private static int channelIndex;
    private static int scoreIndex;
    private static int lastTextHeight;
    private static boolean drawEnabled;
    private static byte[] saveData2;
    private static int shakeOffset;
    private static boolean busyFlag;
    private static boolean hasBonus3;
    private static boolean dropPending;
    private static int infoPage;
    private static int infoParam;
    private static int helpPage;
    private static int helpTopic;
    private static int helpPageOffset;
    private static int helpMode;
    private static int helpTextColor;
    private static int helpScroll;
    private static int helpLineCount;
    public static Graphics graphics = null;
    private static boolean forceRepaint;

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
                        drawScore(stageIndex);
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
                    drawWeightedSprite(1, 3, 0L, barStartX + queueSize * var1, barY);
                }

                if (boardShown) {
                    drawScrollingText(String.valueOf(readString(294)));
                }

                drawDefault(-1);
                break;
            case 30:
                drawSummary();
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
                helpLineCount = (glyphWidths = sprites[0].layoutText(currentText, 120, false))[0];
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
                if (!overlayMode) {
                    renderScreen();
                    drawLayerAt(3, 0, 64, 8);
                } else {
                    popValueChecked();
                }
                if (!overlayMode) {
                    drawOverlay(bestScore);
                }
                if (promptMode == 1) {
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
                drawNameEntry();
                break;
            case 61:
                drawNameConfirm();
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
                drawTransition();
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
                drawRecordScreen();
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
                drawStoreList();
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
                switch (infoPage) {
                    case 0:
                        drawInfoSummary();
                        break;
                    case 1:
                        drawInfoList();
                        break;
                    case 2:
                        drawInfoDetail(infoParam);
                        break;
                    default:
                        break;
                }
                renderMessageFrame();
                break;
            case 89:
                drawIcon(0);
                drawTitleBar(true, 140);
                drawExtrasMenu();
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
                    int var1 = 65 - listScrollY;
                    graphics.setClip(0, 64, 128, 52);
                    // Both sides of the min are itemCount, so every item is laid out; the rows
                    // outside y 64..115 are hidden by the clip.
                    for (int var2 = 0; var2 < Math.min(itemCount, itemCount); ++var2) {
                        int var3;
                        if ((var3 = var2 % itemCount) >= 0) {
                            String var4;
                            if (menuItems != null) {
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
                                // its label hidden until the matching flag (flashOn or paused2)
                                // turns on.
                                if ((flashOn || (menuFlags[var3] & 268435455) != 410 || effectDelayMs <= 0L) && (paused2 || (menuFlags[var3] & 268435455) != 16 || delayMillis <= 0L)) {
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
                drawPanel(1346585, paused2 ? 842820 : 6908265, 16777215, 27, animStep == 1);
                drawPanel(8093696, flashOn && !isFirstLaunch() ? 16187136 : 6908265, 16777215, 78, animStep == 2);
                if (saveData2[232] > 1 && !paused2) {
                    drawText(formatTime(delayMillis), 51, 42, 48);
                }

                if (saveData2[545] >= 1 && !flashOn) {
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
                drawTextBox(var3, 50, 35 - (paused2 ? 4 : 8), 46, 14, 16);
                drawTextBox((var2 = readString(410)) == null ? "null" : var2, 101, 35 - (flashOn ? 4 : 8), 46, 14, 16);
                if (!paused2 || !flashOn || Progress.isReady()) {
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
                drawStatusPanel();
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
                if (lastDirection != -1 && (screenId != 60 || nameText.length() != 0)) {
                    drawLayerAt(20, lastDirection, 1, 160);
                }
                if (bottomHintId != -1) {
                    drawLayerAt(20, bottomHintId, 127, 160);
                }
            }
        } catch (Exception var8) {
        }
    }
}
