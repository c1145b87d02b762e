import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Runnable {

    private static String statusText;
    private static boolean initialized;
    private static short[] shortTable;
    private static int frameLimit;
    private static long frameTime;
    private static long frameStamp;
    private static String lastMessage;
    private static boolean paused;
    private static int scrollX1;
    private static int scrollX2;
    private static int level;
    private static int frame;
    private static int frame2;
    private static int animTick;
    private static int targetTick;
    private static int lapCount;
    private static int moveStep;
    private static int moveDelay;
    private static int optionIndex;
    private static long elapsedTime;
    private static int[] itemColors;
    private static int[] cumulativeWeights;
    private static int pageIndex2;
    private static int stage;
    private static int round;
    private static int answerValue;
    private static int resultValue;
    private static int cursor;
    private static boolean firstLaunch;
    private static boolean infoReady;
    private static int titleIndex;
    private static int cursorSlot;
    private static boolean boardShown;
    private static int barWidth;
    private static int barHeight;
    private static int difficulty;
    private static boolean overlayActive;
    private static Controller controller;
    private static int roundNumber;
    private static int hitCount;
    private static int missCount;
    private static boolean actionSaved;
    private static int action;
    private static String inputText;
    private static Image popupImage;
    public static Sprite[] sprites;
    private static int gameMode;
    private static int defaultScore;
    private static int lastPosition;
    private static boolean active;
    private static int screenId;
    private static int[] prefixIndices;
    private static int[] suffixIndices;
    /** Records of 12 ints: [0] = id, [7] = popup argument. */
    private static int[] itemTable;
    private static boolean infoVisible;
    private static int selectedId;
    public static Graphics graphics = null;
    private static int frameDelta;

    private static void drawSelection() {
        if (active && overlayActive && screenId != 87 && screenId != 0) {
            return;
        }
        drawBackground();
        if (infoVisible) {
            int id = selectedId;
            int found = -1;
            if (selectedId >= 0) {
                // ids below 1000 are looked up in the item table, higher ranges map to fixed popups
                if (id < 1000) {
                    // Records are 12 ints long; the first record whose id matches wins. An id that
                    // isn't found draws nothing more.
                    for (int index = 0; index < itemTable.length; index += 12) {
                        if (itemTable[index] == id) {
                            found = index;
                            break;
                        }
                    }
                    if (found >= 0) {
                        openPopup(16, itemTable[found + 7]);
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
                if (isInfoReady()) {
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
            updateState3();
        }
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

    private static void drawTimer(int offset) {
        // Campaign mode: no timer
        if (isFirstLaunch() && gameMode == 1) {
            return;
        }

        if (frameStamp > 10000L || frameStamp > 5000L && frameStamp <= 10000L || frameStamp < 5000L) {
            // the clock blinks faster as the remaining time shrinks
            if (frameStamp > 5000L && frameStamp <= 10000L && frameTime % 20L < 10L || frameStamp < 5000L && frameTime % 10L < 5L) {
                sprites[22].draw(graphics, 0, 112, 0, 0, 0, 0);
            } else {
                sprites[22].draw(graphics, 1, 112, 0, 0, 0, 0);
            }

            // Shown as whole seconds, truncated: 4999 ms reads 4.
            drawText(new StringBuffer().append("").append(frameStamp / 1000L).toString(), 119, 2, 19);
        }
    }

    private static void drawHeader() {
        drawGauge(16777215, 16777215, 0, 12, 40, 1, false);
        String t;
        drawText((t = readString(0 + titleIndex)) == null ? "null" : t, 1, 1, 0);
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
            if ((level = stringWidth(var4, 0)) >= 126) {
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
            if (optionIndex == 1) {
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
            if (hitCount + missCount >= 3) {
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
        // Finds the first entry whose running total is at least the roll. With weights 3 and 5 the
        // totals are 3 and 8, so rolls up to 3 give the first item and larger rolls the second.
        // The loop relies on the roll never exceeding the last total.
        for (; roll > cumulativeWeights[cursor]; cursor++) { }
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
}
