import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameConstants, Runnable {
   private static int gameState;
   private static int subState;
   private static int tick;
   private static int pendingValue;
   private static int keyCode;
   private static int[] keyStates;
   private static int[] menuFlags;
   private static int selectedIndex;
   private static long startTime;
   private static boolean soundOn;
   private static boolean vibrationOn;
   private static boolean paused;
   private static boolean running;
   private static boolean loaded;
   private static long lastFrameTime;
   private static int[] layerOffsets;
   private static long pauseTime;
   private static int bonusIndex;
   private static int[][] levelData;
   private static int[][] tileMap;
   private static int[][] spriteFrames;
   private static int scrollY;
   private static Animator cursorAnimator;
   private static Animator effectAnimator;
   private static int[][] collisionMap;
   private static int musicId;
   private static int menuTimer;
   private static int menuPhase;
   private static int blinkTimer;
   private static int fadeLevel;
   private static long lastInputTime;
   private static int reputation;
   private static String statusText;
   private static int loadStep;
   private static String lastLabel;
   private static Image backgroundImage;
   public static Actor[] actors;
   private static int gameMode;
   private static int[][] choiceRows;
   private static int screenId;
   private static int[] frameCounters;
   private static int scoreIndex;
   private static byte[] saveData2;
   private static int[][] gridTable;
   private static boolean allUnlocked;
   private static int shakeOffset;
   private static boolean busyFlag;
   // Quest table: 12 ints per quest (id, item, condition type, threshold, extra, ..., text ids)
   private static int[] menuTable;
   private static boolean dropPending;
   private static int activeQuestId;
   private static int maxPages;
   private static int holdCount2;
   private static int[] hitMarks;
   private static int[] itemStock;
   private static int[] menuLabels2;
   private static int actionType;
   private static int actionParam;
   private static int modeFlag;
   private static int dragX;
   private static int animFrame4;
   private static int branchSlot;
   private static int bonusLevel;
   public static Graphics graphics = null;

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

   private static boolean showQuestText(int questId, int textId) {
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

   private static void drawMenu() {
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
      selectedIndex = 0;
      if (screenId == 91) {
         drawStringById(435, 0, 28, 115, 76, 24, 0, 2);
      }

      if (screenId == 90) {
         drawStringById(563, 0, 28, 115, 76, 24, 0, 2);
      }

   }
}
