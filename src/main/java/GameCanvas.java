import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
   public static boolean inDialog = false;
   public static final int SCREEN_WIDTH = 240;
   public static final int SCREEN_HEIGHT = 320;
   protected static final Font smallFont;
   protected static final Font plainFont;
   protected static final Font largeFont;
   public static final int KEY_UP = 0xffffffff;
   public static final int KEY_DOWN = 0xfffffffe;
   public static final int KEY_LEFT = 0xfffffffd;
   public static final int KEY_RIGHT = 0xfffffffc;
   public static final int KEY_SOFT_LEFT = 0xfffffffa;
   public static final int KEY_SOFT_RIGHT = 0xfffffff9;
   public static final int KEY_FIRE = 0xfffffffb;
   public static final int KEY_RIGHT_ALT = 0xfffffffc;
   public static final byte KEY_0 = 48;
   public static final byte KEY_1 = 49;
   public static final byte KEY_2 = 50;
   public static final byte KEY_3 = 51;
   public static final byte KEY_4 = 52;
   public static final byte KEY_5 = 53;
   public static final byte KEY_6 = 54;
   public static final byte KEY_7 = 55;
   public static final byte KEY_8 = 56;
   public static final byte KEY_9 = 57;
   public static final byte KEY_STAR = 42;
   public static final byte KEY_HASH = 35;
   protected static final byte SPLASH_ONE = -3;
   protected static final byte SPLASH_TWO = -2;
   protected static final byte SPLASH_THREE = -1;
   protected static final byte STATE_INTRO = 0;
   protected static final byte STATE_CREDITS = 1;
   protected static final byte STATE_MENU = 2;
   protected static final byte STATE_PARTY = 3;
   protected static final byte STATE_SOUND_OPTIONS = 4;
   protected static final byte STATE_HELP = 5;
   protected static final byte STATE_ABOUT = 6;
   protected static final byte STATE_PLAYING = 7;
   protected static final byte STATE_STORY = 8;
   protected static final byte STATE_PAUSE = 9;
   protected static final byte STATE_STATS = 12;
   protected static final byte STATE_FADE_OUT = 14;
   protected static final byte STATE_FADE_IN = 15;
   protected static final byte STATE_TEXT = 17;
   protected static final byte STATE_SHOP_ENTRY = 18;
   protected static final byte STATE_SHOP = 19;
   protected static final byte STATE_INVENTORY = 20;
   protected static final byte STATE_UPGRADE = 21;
   protected static final byte STATE_SKILL = 22;
   protected static final byte STATE_DIALOG = 23;
   protected static final byte STATE_SAVE = 24;
   protected static final byte STATE_END = 25;
   static byte currentState;
   static byte previousState;
   static int cursor;
   GameScreen game;
   static GameCanvas instance;
   public static final byte MODE_ZERO = 0;
   public static final byte MODE_ONE = 1;
   public static final byte MODE_TWO = 2;
   public static final byte MODE_THREE = 3;
   public static final byte MODE_FOUR = 4;
   public static final byte MODE_TWENTY = 20;
   public static final byte MODE_EIGHT = 8;
   String message;
   byte textIndex;
   String[][] dialogTexts;
   static int CHARS_PER_LINE;
   static byte dialogGroup;
   static byte dialogIndex;
   static byte lineIndex;
   static boolean dialogFinished;
   static boolean lineBreak;
   static int charsShown;
   private static final String[] companyInfo;
   static final String[] helpLines;
   private int helpPageCount;
   int lastKey;
   boolean fireHeld;
   byte pendingCommand;
   static byte selectedSlot;
   boolean advanceRequested;
   boolean pauseRequested;
   static byte[][] dialogSpeakerIds;

   public GameCanvas() {
      this.message = "";
      this.textIndex = 0;
      this.fireHeld = false;
      this.advanceRequested = false;
      this.pauseRequested = false;
      this.setFullScreenMode(true);
      instance = this;
      this.game = new GameScreen();
      this.loadDialogData();
   }

   public void drawStatusPanel(Graphics g, int x, int y) {
      Painter.drawSprite(53, x, y, 20, (byte)0, 1000);
      int valueX = x + 45;
      int valueY = y + 15;
      GameScreen.drawNumber((byte)34, this.game.player.health, valueX + 20, valueY, 1, 1, 1001);
      GameScreen.drawNumber((byte)34, this.game.player.maxHealth, valueX + 27, valueY, 1, 0, 1001);
      GameScreen.drawNumber((byte)34, this.game.player.mana, valueX + 20, valueY + 13, 1, 1, 1001);
      GameScreen.drawNumber((byte)34, this.game.player.maxMana, valueX + 27, valueY + 13, 1, 0, 1001);
      GameScreen.drawNumber((byte)34, this.game.player.attack, valueX, valueY + 26, 1, 0, 1001);
      GameScreen.drawNumber((byte)34, this.game.player.defense, valueX, valueY + 39, 1, 0, 1001);
      GameScreen.drawNumber((byte)34, this.game.player.level, valueX, valueY + 52, 1, 0, 1001);
      GameScreen.drawNumber((byte)34, this.game.player.money, x + 115, valueY + 39, 1, 0, 1001);
      // experience still needed for the next level
      GameScreen.drawNumber((byte)34, this.game.player.level * this.game.player.level * 20 - this.game.player.exp, x + 115, valueY + 52, 1, 0, 1001);
   }

   public void drawEquipment(Graphics g, int x, int y) {
      Painter.drawSprite(38, x, y, 20, (byte)0, 1000);
      this.drawStatusPanel(g, x + 6, y + 5);
      int listTop = 101;
      Painter.drawRect((byte)1, x + 45, y + listTop + 20 * cursor, 100, 20, true, 36, 0, 1001);
      Painter.drawRect((byte)1, x + 45, y + listTop + 20 * cursor, 99, 19, false, 36, 16777215, 1001);

      // Draw from the bottom slot up; the selected slot is shifted right and given a higher depth
      // so it sits above its neighbours.
      for(int slot = 4; slot >= 0; --slot) {
         Painter.drawSpriteRegion(19, x + 5 + (slot == cursor ? 5 : 0), y + listTop + 20 * slot, 20 * slot, 0, 20, 20, 36, (byte)0, 1001 + (slot == cursor ? 10 : 0));
         String itemName;
         if (GameScreen.equipped[slot] >= 0) {
            itemName = GameScreen.items[GameScreen.equipped[slot]].name;
         } else {
            itemName = "无";
         }

         Painter.drawText((byte)4, itemName, x + 95, y + listTop + 20 * slot, 33, 15658496, 1001);
      }

      if (GameScreen.equipped[cursor] >= 0) {
         drawCaption(GameScreen.items[GameScreen.equipped[cursor]].description, x, y);
      }

      drawTabMarker(0, x, y, true);
      drawTabMarker(1, x, y, false);
   }

   public static void drawCaption(String text, int x, int y) {
      Painter.drawText((byte)4, text, x + 88, y + 203, 33, 16776961, 1001);
   }

   public static void drawTabMarker(int frame, int x, int y, boolean left) {
      Painter.drawSpriteRegion(54, x + (left ? 0 : 208), y + SCREEN_HEIGHT, 0, 18 * frame, 32, 18, 36, (byte)0, 1010);
   }

   public void drawUpgradeMenu(Graphics g, int x, int y) {
      Painter.drawSprite(38, x, y, 20, (byte)0, 1000);
      this.drawStatusPanel(g, x + 6, y + 5);
      int listTop = 101;
      Painter.drawSprite(40, x + 14, y + listTop + 20 + 30 * cursor, 36, (byte)0, 1002);
      Painter.drawText((byte)4, "剩余点数       " + this.game.player.statPoints, x + 4, y + listTop, 36, 16777215, 1001);
      Painter.drawText((byte)4, "力量           " + this.game.player.strength, x + 34, y + listTop + 20, 36, 16777215, 1001);
      Painter.drawText((byte)4, "体质           " + this.game.player.vitality, x + 34, y + listTop + 20 + 30, 36, 16777215, 1001);
      Painter.drawText((byte)4, "耐力           " + this.game.player.toughness, x + 34, y + listTop + 20 + 60, 36, 16777215, 1001);

      for(int row = 0; row < 3; ++row) {
         Painter.drawSpriteRegion(52, x + 120, y + listTop + 20 + 30 * row, this.fireHeld && row == cursor ? 19 : 0, 0, 19, 17, 36, (byte)0, 1001);
      }

      // The caption index follows the cursor, which the key handler keeps in 0 to 2.
      drawCaption(new String[]{"提高攻击力", "提高生命力", "提高防御力"}[cursor], x, y);
      drawTabMarker(0, x, y, true);
      drawTabMarker(1, x, y, false);
   }

   public void showHint() {
      byte[] sceneIds = new byte[]{30, 31, 32, 33, 34, 35, 52, 36, 37, 38, 39, 40, 41, 43, 44, 53, 45, 46, 47, 48, 49, 54};
      // The scene is picked by the current stage, so the stage must stay below the table length of
      // 22.
      this.game.startScene(sceneIds[this.game.stage]);
   }

   public void drawItemList(int listState, int x, int y, byte[] itemIds, int depth) {
      // Keep the cursor inside the list, then scroll so that at most 8 rows show and the cursor
      // row is always the last visible one once it passes row 7; e.g. cursor 10 shows items 3 to
      // 10.
      cursor = Math.min(Math.max(0, GameScreen.availableCount - 1), cursor);
      int first = Math.max(cursor + 1 - 8, 0);
      int end = Math.max(cursor + 1, Math.min(GameScreen.availableCount, 8));
      Painter.drawSprite(38, x, y, 20, (byte)0, depth);
      int rowX = x + 3;
      int rowY = y + 21;

      for(int line = 0; line < 9; ++line) {
         Painter.drawLine((byte)3, rowX, rowY + 20 * line, x + SCREEN_WIDTH - 3 - 1, rowY + 20 * line, 20, 7824194, depth);
      }

      Painter.drawRect((byte)1, x + 3, rowY + 20 * (cursor - first), 234, 20, true, 20, 0, depth);
      Painter.drawRect((byte)1, x + 3, rowY + 20 * (cursor - first), 233, 19, false, 20, 16777215, depth);
      switch(currentState) {
      case 21:
         if (selectedSlot == 4) {
            drawTabMarker(0, x, y, true);
         } else {
            drawTabMarker(2, x, y, true);
         }
         break;
      case 23:
         drawTabMarker(3, x, y, true);
         break;
      case 24:
         drawTabMarker(4, x, y, true);
      }

      GameScreen.drawNumber((byte)34, this.game.player.money, x + 20, y + 18, 1, 0, depth);
      drawTabMarker(1, x, y, false);
      if (GameScreen.availableCount != 0) {
         for(int index = first; index < end; ++index) {
            int row = index - first;
            Painter.drawText((byte)4, GameScreen.items[itemIds[index]].name, rowX + 5, rowY + 1 + 20 * row, 20, 16777215, depth);
            String price = "";
            switch(listState) {
            case 21:
            case 23:
               // In these list states the price shown is half the item price, using integer
               // division.
               price = "" + GameScreen.items[itemIds[index]].price / 2;
               break;
            case 24:
               price = "" + GameScreen.items[itemIds[index]].price;
            }

            Painter.drawText((byte)4, price, rowX + 100, rowY + 1 + 20 * row, 20, 16777215, depth);
            Painter.drawText((byte)4, "" + GameScreen.itemCounts[itemIds[index]], rowX + 150, rowY + 1 + 20 * row, 20, 16777215, depth);
         }

         drawCaption(GameScreen.items[itemIds[cursor]].description, x, y);
      }
   }

   /**
    * Every state change drops queued sprites and resets the cursor, so callers that must keep a
    * cursor, such as returning to the equipment slot, set it after this call.
    */
   public static void setState(byte state) {
      Painter.clearSprites();
      cursor = 0;
      previousState = currentState;
      currentState = state;
   }

   private void drawSoundSettings(Graphics g, int x, int y) {
      this.clearScreen(g, 0);
      Painter.drawText((byte)4, "声音设置", 121 + x, 30 + y, 17, 15790335, 1);
      Painter.drawText(g, "声音开", 120 + x, 60 + y, 17, 15790335);
      Painter.drawText(g, "声音关", 120 + x, 90 + y, 17, 15790335);
      Painter.drawSprite(40, 20 + x, 62 + 30 * cursor + y, 20, (byte)0, 10);
   }

   private void drawTitleMenu(Graphics g) {
      byte[] labelFrames = new byte[]{0, 1, 4, 3, 6};
      this.drawBackground(g);
      int centerX = 120;
      int top = 300;
      Painter.drawSprite(24, centerX, top, 16 | 1, (byte)0, 100);
      Painter.drawSpriteRegion(23, centerX, top + 3, 0, 14 * labelFrames[cursor], 41, 14, 16 | 1, (byte)0, 101);
      this.drawCursorArrows(centerX, top + 10, 28);
   }

   public void drawCursorArrows(int centerX, int y, int spacing) {
      byte[] frames = new byte[]{0, 1, 2, 1};
      // Cycles through frames 0,1,2,1, changing every two ticks, for an 8-tick loop.
      byte frame = frames[GameMIDlet.frameCounter % 8 / 2];

      for(int side = 0; side < 2; ++side) {
         Painter.drawSpriteRegion(39, centerX + spacing * (side == 0 ? -1 : 1), y, 8 * frame, 0, 8, 7, 3, side == 0 ? (byte)1 : (byte)0, 2000);
      }

   }

   private void drawSystemMenu(Graphics g, int x, int y) {
      int centerX = x + 120;
      int top = y + 160 - 43;
      byte[] labelFrames = new byte[]{1, 4, 7, 5};
      Painter.drawSprite(26, centerX, top, 17, (byte)0, 2000);

      for(int row = 0; row < labelFrames.length; ++row) {
         Painter.drawSpriteRegion(23, centerX, top + 6 + row * 15, 0, 14 * labelFrames[row], 41, 14, 16 | 1, (byte)0, 2000);
      }

      this.drawCursorArrows(centerX, top + 13 + cursor * 15, 25);
   }

   private void drawGameMenu(Graphics g, int x, int y) {
      if (GameScreen.isValid1()) {
         return;
      }

      int centerX = x + 120;
      int top = y + 160 - 43;
      byte[] labelFrames = new byte[]{8, 9, 10};
      Painter.drawSprite(26, centerX, top, 17, (byte)0, 2000);

      for(int row = 0; row < labelFrames.length; ++row) {
         Painter.drawSpriteRegion(23, centerX, top + 13 + row * 20, 0, 14 * labelFrames[row], 41, 14, 16 | 1, (byte)0, 2000);
      }

      this.drawCursorArrows(centerX, top + 20 + cursor * 20, 25);
   }

   public void clearScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(TileMap.scrollX, TileMap.scrollY, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   /**
    * Each call advances the scroll, moving the text up 6 pixels per frame until it stops at 50
    * from the top. After 50 frames it returns to state 2.
    */
   private void drawEnding(Graphics g, int x, int y) {
      String[] lines = new String[]{"杀死临城太守刘云", "后,项羽从其身边", "取回了虎符,一场", "恶战终于得以避免", "不过,这才仅仅是", "个开始..."};
      ++cursor;
      if (cursor <= 50) {
         g.setFont(smallFont);
         int top = y + Math.max(SCREEN_HEIGHT - cursor * 6, 50);

         for(int line = 0; line < lines.length; ++line) {
            Painter.drawText((byte)4, lines[line], x + 120, top + line * 20, 16 | 1, 16777215, 1);
         }
      } else {
         setState((byte)2);
         TileMap.setScroll(0, 0);
      }

   }

   public final void drawBackground(Graphics g) {
      Painter.drawSprite(25, 0, 0, 20, (byte)0, 0);
   }

   private void drawSplash(Graphics g, int splash) {
      Image image = null;
      switch(splash) {
      case -3:
         image = Painter.getImage(28);
         break;
      case -2:
         image = Painter.getImage(42);
         break;
      case -1:
         image = Painter.getImage(1);
      }

      // Each splash is shown for 9 frames on white, then skipped by simulating a key press, which
      // preloads and moves to the next splash.
      if (++cursor < 10) {
         this.clearScreen(g, 16777215);
         g.drawImage(image, 120, 160, 1 | 2);
      } else {
         this.keyPressed(KEY_0);
      }

   }

   /**
    * A save failure is ignored so the menu is always reached.
    */
   public void finishLoading() {
      try {
         this.game.saveGame();
      } catch (Exception e) {
      }

      setState((byte)2);
   }

   /**
    * Painting also drives the game. Several states advance counters here, and STATE_PLAYING runs a
    * game update on each repaint. The dialog overlay is queued last and everything is flushed at
    * the end, so depth alone decides the stacking.
    */
   protected void paint(Graphics g) {
      g.setFont(smallFont);
      switch(currentState) {
      case -3:
         this.drawSplash(g, -3);
         break;
      case -2:
         this.drawSplash(g, -2);
         break;
      case -1:
         this.drawSplash(g, -1);
         break;
      case 0:
         this.drawBackground(g);
         break;
      case 1:
         this.drawLoading(g);
         break;
      case 2:
         this.clearScreen(g, 0);
         this.drawTitleMenu(g);
         break;
      case 3:
         this.game.paintGame(g, true);
         this.drawSystemMenu(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 4:
         // States drawn in world coordinates shift the origin by the scroll offset, so their
         // screen-relative drawing lands on the visible area.
         g.translate(-TileMap.scrollX, -TileMap.scrollY);
         this.drawSoundSettings(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 5:
         g.translate(-TileMap.scrollX, -TileMap.scrollY);
         this.clearScreen(g, 0);
         this.drawHelpScreen(g);
         break;
      case 6:
         this.clearScreen(g, 0);
         this.drawAboutScreen(g);
         break;
      case 7:
         this.game.updateGame();
         this.game.paintGame(g, true);
         // A pause asked for while resuming takes effect only after a full game frame has been
         // painted, so the pause screen is shown over a current picture.
         if (this.pauseRequested) {
            setState((byte)9);
         }
         break;
      case 9:
         g.setColor(16776960);
         g.drawString("暂停", 120, 160, 16 | 1);
         this.pauseRequested = false;
         break;
      case 14:
         this.game.paintGame(g, true);
         this.drawTransitionIn(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 15:
         this.drawTransitionOut(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 18:
         g.translate(-TileMap.scrollX, -TileMap.scrollY);
         this.clearScreen(g, 0);
         this.drawEnding(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 19:
         g.translate(-TileMap.scrollX, -TileMap.scrollY);
         this.drawUpgradeMenu(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 20:
         g.translate(-TileMap.scrollX, -TileMap.scrollY);
         this.drawEquipment(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 21:
      case 23:
      case 24:
         g.translate(-TileMap.scrollX, -TileMap.scrollY);
         this.drawItemList(currentState, TileMap.scrollX, TileMap.scrollY, GameScreen.availableItems, 10);
         break;
      case 22:
         this.game.paintGame(g, true);
         this.drawGameMenu(g, TileMap.scrollX, TileMap.scrollY);
         break;
      case 25:
         this.finishLoading();
      }

      if (inDialog) {
         this.drawDialogText(g, TileMap.scrollX, TileMap.scrollY);
      }

      this.flushSprites(g);
   }

   /**
    * The cursor counts frames here. At frames 5, 10 and 15 a loading step runs, and at frame 17 the
    * screen fades. The second bar's width grows as cursor/16 of its full width.
    */
   private void drawLoading(Graphics g) {
      short[][] frames = new short[][]{{0, 0, 142, 26}, {1, 27, 128, 4}};
      switch(cursor) {
      case 5:
         this.game.loadStep((byte)0);
         break;
      case 10:
         this.game.loadStep((byte)1);
         break;
      case 15:
         this.game.loadStep((byte)2);
         break;
      case 17:
         setState((byte)14);
         return;
      }

      g.translate(-TileMap.scrollX, -TileMap.scrollY);
      this.clearScreen(g, 0);
      Painter.drawSprite(22, TileMap.scrollX + 120 - 71, TileMap.scrollY + SCREEN_HEIGHT - 50, frames[0], 20, (byte)0, 200);
      Painter.drawSpriteRegion(22, TileMap.scrollX + 120 - 64, TileMap.scrollY + SCREEN_HEIGHT - 50 + 20, frames[1][0], frames[1][1], frames[1][2] * cursor / 16, frames[1][3], 20, (byte)0, 200);
      ++cursor;
   }

   public void drawDialogText(Graphics g, int x, int y) {
      // Fire or 5 moves the text in one of three ways. A finished group closes the dialog. A fully
      // shown entry moves to the next entry. Otherwise the window skips two lines and shows them
      // in full at once.
      if (this.advanceRequested) {
         if (dialogFinished) {
            this.advanceDialog();
            dialogFinished = false;
            this.advanceRequested = false;
            return;
         }

         if (lineBreak) {
            ++dialogIndex;
            lineIndex = 0;
            charsShown = 0;
            lineBreak = false;
         } else {
            // Jump the two-line window forward and reveal both new lines at once; e.g. lineIndex 0
            // becomes 2 and charsShown becomes 18 with 9 characters per line.
            lineIndex += 2;
            charsShown = lineIndex * CHARS_PER_LINE;
         }

         this.advanceRequested = false;
      }

      this.drawSpeakerName(g, x, y + SCREEN_HEIGHT);
      Font font = smallFont;
      int textLength = dialogTexts[dialogGroup][dialogIndex].length();
      int lineWidth = font.charWidth('字') * CHARS_PER_LINE;
      g.setFont(font);
      byte line = lineIndex;
      // reveal one more character per frame, up to the two visible lines
      if (charsShown < Math.min((lineIndex + 2) * CHARS_PER_LINE, textLength)) {
         ++charsShown;
      }

      for(int row = 0; row < 2; ++row) {
         // The line index is at or past the text's last line, computed as a ceiling division; e.g.
         // 20 characters at 9 per line gives 3 lines, so the last index is 2. Reaching it marks
         // the entry for a jump to the next entry, or the group as done when no entry follows.
         if (line >= (textLength + CHARS_PER_LINE - 1) / CHARS_PER_LINE - 1) {
            if (dialogIndex < dialogTexts[dialogGroup].length - 1) {
               lineBreak = true;
            } else {
               dialogFinished = true;
            }
         }

         // Stop before a row whose first character has not been revealed yet, so the second row
         // only appears once the typing reaches it.
         if (charsShown < line * CHARS_PER_LINE) {
            return;
         }

         // Each row shows at most CHARS_PER_LINE characters, cut at charsShown so the row grows
         // while typing. The block is centred using the width of one wide glyph times the per-line
         // count.
         Painter.drawText((byte)4, dialogTexts[dialogGroup][dialogIndex].substring(line * CHARS_PER_LINE, Math.min((line + 1) * CHARS_PER_LINE, charsShown)), x + (SCREEN_WIDTH - lineWidth >>> 1), y + SCREEN_HEIGHT - 40 + 18 * row, 20, 16777215, 1003);
         ++line;
      }

   }

   public void advanceDialog() {
      inDialog = false;
      switch(dialogGroup) {
      case -1:
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 50:
         this.game.advanceStep();
         break;
      case 21:
         this.game.buildItemList(0, 0);
         setState((byte)24);
         break;
      case 22:
         this.game.buildItemList(0, 3);
         setState((byte)24);
         break;
      case 23:
         this.game.buildItemList(0, 2);
         setState((byte)24);
         break;
      case 24:
         this.game.buildItemList(0, 1);
         setState((byte)24);
         break;
      case 25:
         this.game.buildItemList(0, 4);
         setState((byte)24);
         break;
      case 51:
         this.game.buildItemList(1, 0);
         setState((byte)23);
      }

   }

   private void drawTransitionOut(Graphics g, int x, int y) {
      if (GameScreen.isValid0()) {
         return;
      }

      TileMap.setScroll(0, 0);
      if (cursor < 11) {
         // A filled circle grows by 30 pixels in diameter per frame around the screen centre for
         // 11 frames, and then the next state is chosen.
         Painter.drawArc((byte)2, x + 120 - 15 * cursor, y + 160 - 15 * cursor, 30 * cursor, 30 * cursor, 0, 360, true, 20, 0, 2000);
         ++cursor;
      } else {
         Painter.clearSprites();
         if (this.game.currentMap == -1) {
            setState((byte)18);
         } else if (this.game.player.health <= 0) {
            this.game.currentMap = 0;
            setState((byte)1);
            this.game.player.posX = 50;
            this.game.player.posY = 230;
            this.game.player.health = this.game.player.maxHealth;
            this.game.player.mana = this.game.player.maxMana;
         } else {
            setState((byte)1);
         }
      }

   }

   private void drawTransitionIn(Graphics g, int x, int y) {
      if (cursor < 11) {
         // Same circle as the fade-out, but shrinking from diameter 300 to 0, then play starts.
         Painter.drawArc((byte)2, x + 120 - 15 * (10 - cursor), y + 160 - 15 * (10 - cursor), 30 * (10 - cursor), 30 * (10 - cursor), 0, 360, true, 20, 0, 2000);
         ++cursor;
      } else {
         setState((byte)7);
      }

   }

   private void drawAboutScreen(Graphics g) {
      Painter.drawText((byte)4, "关      于", 120, 20, 16 | 1, 16777215, 1);
      g.setFont(smallFont);

      for(int line = 0; line < companyInfo.length; ++line) {
         Painter.drawText((byte)4, companyInfo[line], 120, 45 + line * 20, 16 | 1, 16777215, 1);
      }

   }

   private void drawHelpScreen(Graphics g) {
      int linesPerPage = 6;
      // Ceiling division gives the page count; e.g. 18 lines at 6 per page gives 3 pages. An
      // out-of-range cursor wraps into 0 to pageCount-1.
      this.helpPageCount = (helpLines.length - 1) / linesPerPage + 1;
      if (cursor >= this.helpPageCount || cursor < 0) {
         cursor = (cursor + this.helpPageCount) % this.helpPageCount;
      }

      int firstLine = cursor * linesPerPage;
      Painter.drawText((byte)4, "游戏帮助", 121 + TileMap.scrollX, 30 + TileMap.scrollY, 17, 15790335, 111);

      for(int line = 0; line < linesPerPage && firstLine + line < helpLines.length; ++line) {
         Painter.drawText((byte)4, helpLines[firstLine + line], TileMap.scrollX + 120, 55 + line * 20 + TileMap.scrollY, 17, 15790335, 111);
      }

      if (cursor != 0) {
         Painter.drawText((byte)4, "<<", 119 + TileMap.scrollX, 174 + TileMap.scrollY, 16 | 8, 15790335, 111);
      }

      if (cursor != this.helpPageCount - 1) {
         Painter.drawText((byte)4, ">>", 121 + TileMap.scrollX, 174 + TileMap.scrollY, 16 | 4, 15790335, 111);
      }

   }

   /**
    * While a dialog is open, only fire and the 5 key are handled and every other key is ignored.
    * Otherwise the key is routed by the current state, and most menus wrap their cursor at both
    * ends.
    */
   public void keyPressed(int keyCode) {
      this.lastKey = keyCode;
      if (inDialog) {
         switch(this.lastKey) {
         case KEY_FIRE:
         case KEY_5:
            this.advanceRequested = true;
            break;
         default:
            break;
         }
         return;
      }

      switch(currentState) {
      case -3:
         Painter.preload(28);
         setState((byte)-2);
         break;
      case -2:
         Painter.preload(42);
         setState((byte)-1);
         break;
      case -1:
         Painter.preload(1);
         setState((byte)2);
         break;
      case 2:
         switch(keyCode) {
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            switch(cursor) {
            case 0:
               Painter.preload(25);
               this.game.player.initialize();
               setState((byte)1);
               break;
            case 1:
               Painter.preload(25);
               this.game.player.initialize();
               this.game.loadGame();
               setState((byte)1);
               break;
            case 2:
               setState((byte)5);
               break;
            case 3:
               setState((byte)6);
               break;
            case 4:
               GameMIDlet.quit();
               break;
            default:
               break;
            }
            break;
         case KEY_RIGHT:
            cursor = cursor + 1 > 4 ? 0 : cursor + 1;
            break;
         case KEY_LEFT:
            cursor = cursor - 1 < 0 ? 4 : cursor - 1;
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)7);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            switch(cursor) {
            case 0:
               setState((byte)7);
               break;
            case 1:
               setState((byte)5);
               break;
            case 2:
               this.game.saveGame();
               setState((byte)7);
               break;
            case 3:
               setState((byte)2);
               TileMap.setScroll(0, 0);
               break;
            default:
               break;
            }
            break;
         case KEY_DOWN:
            cursor = cursor + 1 > 3 ? 0 : cursor + 1;
            break;
         case KEY_UP:
            cursor = cursor - 1 < 0 ? 3 : cursor - 1;
            break;
         default:
            break;
         }
         break;
      case 4:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState(previousState);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if (cursor == 1) {
            }

            setState(previousState);
            break;
         case KEY_DOWN:
            cursor = 1;
            break;
         case KEY_UP:
            cursor = 0;
            break;
         default:
            break;
         }
         break;
      case 5:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            cursor = 0;
            setState(previousState);
            break;
         case KEY_RIGHT:
            if (cursor < this.helpPageCount - 1) {
               ++cursor;
            }
            break;
         case KEY_LEFT:
            if (cursor > 0) {
               --cursor;
            }
            break;
         default:
            break;
         }
         break;
      case 6:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            setState(previousState);
            break;
         default:
            break;
         }
         break;
      case 7:
         this.game.handleKey(keyCode);
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)22);
            break;
         case KEY_SOFT_LEFT:
            setState((byte)3);
            break;
         default:
            break;
         }
         break;
      case 9:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)7);
            break;
         default:
            break;
         }
         break;
      case 19:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)7);
            break;
         case KEY_SOFT_LEFT:
            this.fireHeld = true;
            this.game.player.addStat(cursor, 1);
            break;
         case KEY_DOWN:
            cursor = cursor + 1 >= 3 ? 0 : cursor + 1;
            break;
         case KEY_UP:
            cursor = cursor - 1 <= -1 ? 2 : cursor - 1;
            break;
         default:
            break;
         }
         break;
      case 20:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)7);
            break;
         case KEY_SOFT_LEFT:
            this.game.buildItemList(2, cursor);
            selectedSlot = (byte)cursor;
            setState((byte)21);
            break;
         case KEY_DOWN:
            cursor = cursor + 1 > 4 ? 0 : cursor + 1;
            break;
         case KEY_UP:
            cursor = cursor - 1 < 0 ? 4 : cursor - 1;
            break;
         default:
            break;
         }
         break;
      case 21:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)20);
            // Restore the slot cursor after setState, which would otherwise reset it to 0.
            cursor = selectedSlot;
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            // With an empty list, fire only returns to the equipment screen without changing
            // anything.
            if (GameScreen.availableCount > 0) {
               this.game.unequipItem(selectedSlot);
               this.game.equipItem(GameScreen.availableItems[cursor]);
            }

            setState((byte)20);
            cursor = selectedSlot;
            break;
         // The cursor is clamped to the last available item and stays at 0 when the list is empty.
         case KEY_DOWN:
            cursor = (byte)Math.min(++cursor, Math.max(GameScreen.availableCount - 1, 0));
            break;
         case KEY_UP:
            cursor = (byte)Math.max(--cursor, 0);
            break;
         default:
            break;
         }
         break;
      case 22:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)7);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            switch(cursor) {
            case 0:
               setState((byte)19);
               break;
            case 1:
               setState((byte)20);
               break;
            case 2:
               setState((byte)7);
               this.showHint();
               break;
            default:
               break;
            }
            break;
         case KEY_DOWN:
            cursor = cursor + 1 > 2 ? 0 : cursor + 1;
            break;
         case KEY_UP:
            cursor = cursor - 1 < 0 ? 2 : cursor - 1;
            break;
         default:
            break;
         }
         break;
      case 23:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)7);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            if (GameScreen.availableCount > 0) {
               this.game.sellItem(GameScreen.availableItems[cursor], 1);
            }
            break;
         case KEY_DOWN:
            cursor = (byte)Math.min(cursor + 1, Math.max(GameScreen.availableCount - 1, 0));
            break;
         case KEY_UP:
            cursor = (byte)Math.max(cursor - 1, 0);
            break;
         default:
            break;
         }
         break;
      case 24:
         switch(keyCode) {
         case KEY_SOFT_RIGHT:
            setState((byte)7);
            break;
         case KEY_SOFT_LEFT:
         case KEY_FIRE:
            this.game.buyItem(GameScreen.availableItems[cursor], 1);
            break;
         case KEY_DOWN:
            cursor = (byte)Math.min(++cursor, Math.max(GameScreen.availableCount - 1, 0));
            break;
         case KEY_UP:
            cursor = (byte)Math.max(--cursor, 0);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   public void keyReleased(int keyCode) {
      this.fireHeld = false;
      if (currentState == 7) {
         this.game.releaseKey();
      }

   }

   public void drawSpeakerName(Graphics g, int x, int y) {
      Painter.drawSprite(11, x, y, 36, (byte)0, 1002);
      // A speaker id of -1 gets its own name and an extra portrait sprite. Every other id indexes
      // the names table and must stay in 0 to 9.
      byte speaker = dialogSpeakerIds[dialogGroup][dialogIndex];
      if (speaker == -1) {
         Painter.drawSprite(57, x + SCREEN_WIDTH - 69, y - 44, 36, (byte)0, 1003);
      }

      String[] names = new String[]{"约翰", "田能", "饰品商", "防具商", "武器商", "大法师", "虎妖", "魔导师", "杰克", "钱不用"};
      String name;
      switch(speaker) {
      case -1:
         name = "邪帝";
         break;
      default:
         name = names[speaker];
         break;
      }

      Painter.drawText((byte)4, name, x + 7, y - 45, 36, 16777215, 1003);
   }

   /**
    * Draws every sprite queued during this paint, lowest depth first, so a higher depth value ends
    * up on top. The queue is then emptied for the next frame.
    */
   private void flushSprites(Graphics g) {
      this.sortSprites();

      for(int index = 0; index < Painter.spriteCount; ++index) {
         Painter.drawEntry(g, Painter.spriteOrder[index]);
      }

      Painter.spriteCount = 0;
   }

   // insertion sort of the queued sprites by depth
   private void sortSprites() {
      // The sort is stable, so sprites queued at the same depth are still drawn in the order they
      // were queued.
      for(int index = 1; index < Painter.spriteCount; ++index) {
         if (Painter.spriteDepth[Painter.spriteOrder[index]] < Painter.spriteDepth[Painter.spriteOrder[index - 1]]) {
            int entry = Painter.spriteOrder[index];
            int position = index - 1;

            // Shift larger-depth entries one slot to the right until the insertion point for the
            // lifted entry is found; the do-while is safe because the if above already found one
            // larger neighbour.
            do {
               Painter.spriteOrder[position + 1] = Painter.spriteOrder[position];
            } while(--position >= 0 && Painter.spriteDepth[entry] < Painter.spriteDepth[Painter.spriteOrder[position]]);

            Painter.spriteOrder[position + 1] = entry;
         }
      }

   }

   /**
    * Coming back from the background resumes play for one frame and then returns to the pause
    * screen through pauseRequested.
    */
   public void showNotify() {
      if (currentState == 9) {
         setState((byte)7);
         this.pauseRequested = true;
         this.repaint();
      }

   }

   /**
    * Losing the screen during play always pauses the game.
    */
   public void hideNotify() {
      if (currentState == 7) {
         setState((byte)9);
         this.repaint();
      }

   }

   // dialog.dat: group count, then per group a line count and per line a speaker id and a UTF-8 text
   public void loadDialogData() {
      InputStream stream = GameScreen.openResource(this.getClass(), "dialog.dat");
      DataInputStream input = new DataInputStream(stream);
      dialogSpeakerIds = null;
      this.dialogTexts = null;

      try {
         short groupCount = input.readShort();
         dialogSpeakerIds = new byte[groupCount][];
         this.dialogTexts = new String[groupCount][];

         for(int group = 0; group < groupCount; ++group) {
            // The line count byte is read as unsigned.
            int lineCount = Painter.toUnsigned(input.readByte());
            dialogSpeakerIds[group] = new byte[lineCount];
            this.dialogTexts[group] = new String[lineCount];

            for(int line = 0; line < lineCount; ++line) {
               dialogSpeakerIds[group][line] = input.readByte();
               // Each text is a short length followed by that many UTF-8 bytes. A failure leaves
               // the arrays partly filled and is only printed.
               byte[] bytes = new byte[input.readShort()];
               input.readFully(bytes);
               this.dialogTexts[group][line] = new String(bytes, "UTF-8");
            }
         }

         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static {
      smallFont = Font.getFont(0, 0, 8);
      plainFont = Font.getFont(0, 0, 0);
      largeFont = Font.getFont(0, 0, 16);
      currentState = -3;
      previousState = -3;
      cursor = 0;
      // Characters per dialog line. Both the typing reveal and the centring width depend on it.
      CHARS_PER_LINE = 9;
      companyInfo = new String[]{"示例互动娱乐", "工作室", "客服电话：", "000－00000000", "客服邮箱：", "support@studio.example"};
      helpLines = new String[]{"操作说明", "方向键左:左走", "方向键右:右走", "方向键上:上走", "方向键下:下走", "数字5键:", "攻击/对话", "数字1键:", "切换技能", "数字3键:", "使用技能", "左软键:", "系统菜单", "右软键:", "游戏菜单", "", "红色为生命值", "蓝色为魔法值"};
   }
}
