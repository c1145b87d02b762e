import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Runnable {
  private static boolean paused2;
  private static int frame;
  private static int keyState;
  private static int animTick;
  private static int itemCount2;
  private static int mode;
  private static int bonus;
  private static long elapsedTime;
  private static int cursor2;
  private static int cursorCol;
  private static int cursorX2;
  private static int cursorSlot;
  private static boolean introShown;
  private static int level;
  private static int cellWidth;
  private static int cellHeight;
  private static int colorIndex;
  private static int bonusTarget;
  private static int dialogX2;
  private static int dialogY2;
  private static int ballCount;
  private static int bestC;
  private static int bestD;
  private static int compareValue;
  private static int digitPos;
  private static int numberWidth;
  private static int inputNumber;
  private static int[] timingTable;
  private static int rewardCount;
  private static boolean boardShown;
  private static boolean isLocked;
  private static int[][] codeRows;
  private static int[][] gridCells;
  private static int[][] guessColors;
  private static int codeCount;
  private static int comboCount;
  private static int cellWidth2;
  private static int codeMode;
  private static int[] playerOrder;
  private static int[] pickedOrder;
  private static int[] slotFree;
  private static int[] pegPositions;
  private static int[][] effectTable;
  private static int cellHeight2;
  private static int cellCount2;
  private static int dialogWidth;
  private static int dialogFlags2Y2;
  private static int timeLimit2;
  private static int[] palette;
  private static int bestA;
  private static int bestB;
  private static int[] dialogFlags;
  private static int dialogX;
  private static int dialogY;
  private static int cancelY;
  private static int cellMarginB;
  private static int counterA;
  private static int counterB;
  private static int ballYOffset;
  private static int ballTimer;
  private static boolean ballsLaunched;
  private static int ballSpeed;
  private static Animator cardA;
  private static Animator centerBall;
  private static Animator ballPaddle;
  private static Animator textTable;
  private static int[][] buttonMap;
  private static int gameMode;
  private static int barX;
  private static int bonusCount2;
  private static String statusText;
  private static boolean[] flags;
  private static Image backgroundImage;
  private static Graphics backBuffer;
  private static boolean needsRebuild;
  public static Sprite[] sprites;
  private static int[][] bgTiles;
  private static int hintMode;
  private static boolean busyFlag;
  public static Graphics graphics = null;
  private static int frameDelta;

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
    pegPositions = sprites[29].getPoints(5, null, 0, -1);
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
    dialogX = (128 - sprites[27].getFrameWidth(0 + difficulty / 33)) >> 1;
    dialogY = 52 + ((60 - sprites[27].getFrameHeight(0 + difficulty / 33)) >> 1);
    dialogWidth = dialogX + ((20 - sprites[27].getFrameWidth(3 + (difficulty / 33) * 11)) >> 1);

    if (difficulty >= 33 && difficulty < 66) {
      dialogFlags2Y2 = dialogY + 18 - sprites[27].getFrameHeight(3 + (difficulty / 33) * 11);
    } else {
      dialogY -= 3;
      dialogFlags2Y2 = dialogY + 15 - sprites[27].getFrameHeight(3 + (difficulty / 33) * 11) + (level == 0 ? 4 : 0);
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
        cursorX2 = 6 + (animTick - 33) / 15;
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
    drawTimer(-1);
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
    inputNumber = 0;
      // numberWidth is the number of decimal digits in compareValue; for example, 7 gives 1.
      numberWidth = new StringBuffer().append("").append(compareValue).toString().length();
      rewardCount = timingTable[level];
      elapsedTime = 0;
      elapsedTime = 0;
  }
}
