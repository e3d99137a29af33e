/*
 * Runs the in-game screen of an action RPG. It draws each frame in paint, advances game logic in
 * update, and routes input in keyPressed, checking modal states in a fixed order. A worker thread
 * in run does multi-step work indexed by runStep: gameState 1 starts a new game, 3 loads a save
 * and 4 writes one. paint draws only in states 2 and 4, and update works only in state 2. Yes/no
 * answers from dialogPanel come back through resume and pause, chosen by dialogPanel.value.
 * viewX/viewY (camera) and callback (listener notified when timed effects finish) are shared
 * across draw, update and input.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen implements DialogHost, Runnable {
   private Image iconBar;
   private boolean flashScreen;
   private int flashColor;
   private Image skillBackground;
   /**
    * Animation counter for the full-rage icon; paint cycles it through 0..3, filling the bar on 0
    * and 1 and bobbing the icon by iconFrame >> 1 pixels.
    */
   private int iconFrame;
   private Image skipImage;
   private Image slotImage;
   private boolean cursorActive = false;
   /**
    * Which page the menu shows: 0..5 are the tabs cycled in keyPressed, 6 and 7 are the shop's buy
    * and sell tabs, and 8 is the upgrade screen reached from the inventory.
    */
   private int menuState = 1;
   /**
    * Item ids of the first equipment row (inventory tab 0). The cell at index 0 is drawn with an
    * extra filled square, and selecting it while empty shows reward text in updateDescription.
    */
   final short[] mainMenuIds = {6, 0, 1, 2, 3, 4, 5};
   /**
    * Item ids of the second equipment row (inventory tab 1); selectEquipment picks this row for
    * items whose kind is 2.
    */
   final short[] subMenuIds = {13, 7, 8, 9, 10, 11, 12};
   /**
    * Item ids of the upgrade stones listed on the upgrade screen; shopIndex indexes this array,
    * and stone index 0 always succeeds while the others roll against upgradeRates.
    */
   final short[] skillBarIds = {27, 23, 24, 25, 26};
   /**
    * Labels of three chars each, read in slices such as offset 0, 3, 6 with length 3, so every
    * label must stay exactly three chars long for the offsets to line up.
    */
   private char[] statLabels;
   Player2 player;
   private Image cursorImage;
   private char[][] menuLabels;
   /**
    * Selected row of the system submenu (tab 5, subState 0); ranges over menuLabels, so 0..4.
    */
   private int menuCursor = 0;
   /**
    * Mode of the system tab: 0 shows the option list and 3 shows the scrolling help text; other
    * values draw neither.
    */
   private int subState;
   private boolean saving;
   private char[] savingText;
   private int textFrame;
   private char[] infoText;
   private int scrollOffset;
   /**
    * Minimap graph loaded from "/minimap": parallel arrays indexed by position in the file, not by
    * map id.
    */
   private short[] mapIds;
   private char[][] mapNames;
   private short[] mapX;
   private short[] mapY;
   private int mapCellW;
   private int mapCellH;
   /**
    * Link endpoints are positions into mapX/mapY, so every value must be below the map count read
    * with them.
    */
   private short[] linkFrom;
   private short[] linkTo;
   /**
    * Link drawing style: 0 straight line, 1 and 2 elbow lines whose corner depends on which end is
    * higher; see drawMiniMap.
    */
   private byte[] linkType;
   private char[] currentPosText;
   private char[] taskPosText;
   private Image playerMarkImage;
   private Image targetMarkImage;
   /**
    * Map id marked as the quest target on the minimap; enterMenuTab sets it from the latest quest,
    * or 0 when no quest has been taken.
    */
   private int targetMapId;
   private Image bgImage;
   private Image panelImage;
   private Sprite bottomBar;
   private char[] stateText;
   public Sprite statusPanel;
   private Image dialogImage;
   InputState keyHandler;
   /**
    * Camera origin in map pixels; every layer, overlay and mark subtracts it to get screen
    * coordinates.
    */
   int viewX;
   int viewY;
   private boolean textMode;
   private char[] textBody;
   private char[] skillDesc;
   /**
    * 1 loading a new game, 2 playing, 3 loading a save, 4 saving; the worker thread and resume
    * change it.
    */
   int gameState = 0;
   /**
    * True while the worker thread runs; keyPressed ignores all keys while it is set, and update
    * skips updateScript because the worker drives the script itself.
    */
   private boolean running;
   /**
    * Step counter of the worker thread; run increments it after each step and passes it as the
    * first argument of some callbacks.
    */
   private int runStep;
   boolean loading;
   /**
    * While set, the bottom hint box is shown, units stop thinking, the chat popup is held back,
    * and keys only page through activeHint.
    */
   boolean autoPathing;
   char[] hintText;
   char[] activeHint;
   /**
    * Start index in activeHint of the page on screen; hintWidth receives the index where
    * drawWrapped stopped and becomes the next page's start.
    */
   int hintIndex;
   int eventArg;
   int hintWidth;
   int hintScroll;
   /**
    * Listener told when timed effects end (fade, transition, camera pan, scroll text, cutscene,
    * timer); several paths call it without a null check, so it must be set before those effects
    * start.
    */
   DialogListener callback;
   private FontRenderer textRenderer;
   boolean menuLocked;
   boolean cutsceneFlag;
   boolean cameraMoving;
   int cameraTargetX;
   int cameraTargetY;
   int cameraSpeedX;
   int cameraSpeedY;
   /**
    * Width of the screen and height of the world view below the 33-pixel top bar (220 - 33 = 187);
    * the camera centers and clamps with these.
    */
   private int screenW = 176;
   private int mapViewH = 187;
   /**
    * Ring buffer of 20 floating damage numbers: addEffect writes at effectTail, update ages
    * entries and advances effectHead, drawEffects draws from head to tail.
    */
   private int[] effectParams;
   private Actor2[] effectSprites;
   private byte[] effectTimers;
   private short[] effectOffsetY;
   private char[] burstText;
   private int effectHead = 0;
   private int effectTail = 0;
   /**
    * Ten overlay slots; a null key marks a free slot, so addOverlay looks up free slots with
    * indexOfString(overlayKeys, null).
    */
   private Sprite[] overlays = new Sprite[10];
   private boolean[] overlayCloseOnFinish = new boolean[10];
   private String[] overlayKeys = new String[10];
   private boolean[] overlayDestroy = new boolean[10];
   private Sprite[] cutsceneSprites;
   private int cutsceneTimer;
   long timerStart;
   long timerDelay;
   boolean talking;
   Actor targetUnit;
   int targetFacing;
   private boolean chatActive;
   /**
    * Ring of 100 chat lines: queueMessage writes at chatWrite, paint shows the line at chatRead,
    * and chatPending counts lines not yet shown.
    */
   private char[][] chatQueue = new char[100][];
   private int chatRead = 0;
   private int chatWrite = 0;
   private int chatPending = 0;
   /**
    * How far the current chat box has risen, in pixels; paint adds 3 per frame and moves to the
    * next line once it reaches 21.
    */
   private int chatOffset;
   private UnitManager unitManager;
   private Bootstrap imageLoader;
   private int backgroundColor;
   private boolean fillBackground;
   private boolean shakeEnabled;
   private int shakeFrame;
   public boolean skillReady;
   private boolean shaking;
   private int shakeStep = 0;
   private int skillCount;
   private Role skillA;
   private int finishSkillCount;
   private Role finishSkill;
   private boolean targetMarkActive;
   /**
    * Packed screen marks: each int holds map x in the high 16 bits and map y in the low 16 bits.
    */
   private int[] targetMarks;
   private int targetMarkFrame;
   private SmsShopScreen promptBox;
   DialogBox dialogPanel;
   private ResourceLoader uiSprites;
   /**
    * Letterbox fade: fadeState 0 closes the bars to 34 pixels, 1 holds them closed and hides the
    * top bar, 2 opens them; fadeAmount is the bar height.
    */
   boolean fadingOut;
   int fadeState;
   int fadeAmount;
   /**
    * Full-screen paged text: scrollStart is the page's first char, scrollEnd how many chars past
    * it are revealed, scrollIndent how far a tall page has scrolled up.
    */
   boolean scrollingText;
   char[] scrollText;
   int scrollBgId;
   int scrollColor;
   int scrollStart;
   int scrollEnd;
   int scrollIndent;
   private int scrollTick;
   /**
    * Tile transition: transitionSize grows from its start value by 2 per frame until it passes 20.
    */
   boolean transitionActive;
   int transitionSize;
   boolean warnFlag;
   boolean cameraLocked;
   private boolean slashPending;
   boolean skillCasting;
   private boolean hasPendingMenu;
   private char[] emptyText;
   boolean showingCoinText;
   private char[] saveName;
   /**
    * Map-name banner: phase 0 grows popupHeight, 1 holds it while popupTimer counts, 2 shrinks it.
    */
   int popupPhase;
   int popupTimer;
   int popupHeight;
   private int shopIndex;
   /**
    * Upgrade success percent indexed by item level - 1, so a level 3 item uses 70; the stone at
    * skillBarIds index 0 skips this table.
    */
   private int[] upgradeRates = {100, 85, 70, 55, 40, 25, 10, 1};
   private Item2 selectedItem;
   private Item2 upgradeTarget;
   private int upgradeDelta;
   private int upgradeAtk;
   private int upgradeDef;
   private int upgradeCrit;
   private int upgradeDodge;
   private char[] rateText;
   private boolean canUpgrade;
   private char[] gemBonusLabel;
   private char[] costText;
   private char[] statText;
   /**
    * Tutorial script state: scriptReader holds the loaded file, scriptPos counts commands run, and
    * scriptWaiting pauses update until a key closes a message.
    */
   private DataReader scriptReader;
   private boolean scriptRunning;
   private int scriptCode;
   private int scriptLength;
   private int scriptPos;
   private boolean scriptWaiting;
   private int scriptOp;
   /**
    * Highlight rectangle a script draws around a menu element, pulsing by blinkFrame.
    */
   private int scriptRectX;
   private int scriptRectY;
   private int scriptRectW;
   private int scriptRectH;
   private boolean scriptRectOn;
   private int selectedSkillId;
   /**
    * One-shot guards: each play*Script method returns at once when its flag is set, and update
    * sets the flag when that script ends; all except eventFlagF are written to and read from
    * saves.
    */
   static boolean eventFlagA;
   private int blinkFrame;
   static boolean eventFlagB;
   static boolean eventFlagC;
   private static boolean eventFlagD;
   private boolean eventFlagF;
   static boolean eventFlagE;
   private boolean inMenu;
   private int selectedIndex = 0;
   private int selectedTab = 0;
   private char[] descriptionText;
   private Item2 hoveredItem;
   private Item2[] itemList;
   private int itemScroll;
   private int questScroll;
   private int questTopIndex;
   private int questMaxIndex;
   private boolean questTaken;
   private char[] detailHeader;
   private char[] doneText;
   private char[] inProgressText;
   private char[] questListTitle;
   private int skillIndex;
   /**
    * Item action popup: actionCodes holds up to three command codes, actionText the
    * space-separated labels, and actionCursor the highlighted row.
    */
   private boolean itemActionOpen;
   private int actionCount;
   private int actionCursor;
   private char[] actionHeader;
   private char[] actionText;
   private int[] actionCodes;
   private int actionWidth;
   private int actionTextWidth;
   private boolean shopOpen;
   boolean autoRefine;
   /**
    * Item ids for sale on the buy tab, laid out six per row.
    */
   private short[] shopItems;
   private boolean buyDialogOpen;
   private char[] buyTitle;
   private char[] sellTitle;
   private char[] buyCountLabel;
   private char[] sellCountLabel;
   private char[] priceLabel;
   /**
    * Quantity in the buy/sell count dialog, from 0 up to 1000 when buying or the stack size when
    * selling.
    */
   private int buyCount;
   private int buyCountOffset;
   private boolean arrowBlink;
   private boolean countIncreasing;
   /**
    * Shop grid position: pageIndex is the row and cursorIndex the column 0..5, so the item index
    * is pageIndex * 6 + cursorIndex.
    */
   private int pageIndex;
   private int cursorIndex;
   private Item2 sellItem;
   private short currentItemId;
   private char[] selectedItemName;
   private char[] selectedItemDesc;
   private int selectedItemPrice;

   /**
    * Wires the shared singletons and registers this screen as the dialog listener, so yes/no
    * answers reach resume and pause.
    */
   public GameScreen() {
      visible = true;
      keyHandler = new InputState();
      textRenderer = FontRenderer.getInstance();
      initArrays();
      unitManager = UnitManager.getInstance();
      imageLoader = Bootstrap.getInstance();
      uiSprites = ResourceLoader.getInstance();
      dialogPanel = DialogBox.getInstance();
      dialogPanel.listener = this;
      promptBox = Game.smsShop;
      "\u83dc\u5355".toCharArray();
      "\u79d8\u7c4d".toCharArray();
   }

   public static void resetEventFlags() {
      eventFlagA = false;
      eventFlagD = false;
      eventFlagB = false;
      eventFlagC = false;
      eventFlagE = false;
   }

   /**
    * Does nothing unless enter is true. It heals the player to full, opens the menu on the system
    * tab with the cursor active, and sets subState to 1 after refreshSkillDesc, which itself
    * resets subState to 0.
    */
   final void enterMenu(boolean enter) {
      if (!enter) {
         return;
      }
      player.heal(player.maxHp);
      player.state = 2;
      player.reset();
      cursorActive = true;
      inMenu = true;
      menuState = 5;
      refreshSkillDesc();
      subState = 1;
   }

   // Screen transition drawn as a grid of growing black squares.
   private void setShakeOffset(Graphics g) {
      if (!transitionActive) {
         return;
      }
      g.setColor(0);
      // Centers each square in its 20-pixel cell: with transitionSize 6 the offset is (20 - 6) >>
      // 1 = 7, so the square spans 7..13 of the cell.
      int offset = 20 - transitionSize >> 1;
      for (int y = 0; y < 220; y += 20) {
         for (int x = 0; x < 176; x += 20) {
            g.fillRect(x + offset, y + offset, transitionSize, transitionSize);
         }
      }
      // Starting from 0, the squares reach 22 after 11 frames; then the grid covers the screen,
      // the effect stops and callback gets (0, 0, null).
      transitionSize += 2;
      if (transitionSize > 20) {
         transitionActive = false;
         callback.onResult(0, 0, null);
      }
   }

   /**
    * Ignored while a previous set of marks is still animating. Copies the first count packed
    * entries, so count must not exceed marks.length.
    */
   public final void setTargetMarks(int[] marks, int count) {
      if (targetMarkActive) {
         return;
      }
      targetMarkActive = true;
      targetMarkFrame = 0;
      targetMarks = new int[count];
      for (int k = 0; k < count; k++) {
         targetMarks[k] = marks[k];
      }
   }

   /**
    * Starts a cutscene: drawCutscene paints these sprites for a short fixed time, then reports to
    * listener.
    */
   final void setCutscene(Sprite[] sprites, DialogListener listener) {
      this.cutsceneSprites = sprites;
      this.callback = listener;
      cutsceneTimer = 0;
   }

   final void setShaking(boolean enabled) {
      shakeEnabled = enabled;
      shakeFrame = 0;
   }

   /**
    * cutsceneTimer rises before the check, so sprites are painted on ticks 1..9 and the 10th call
    * ends the cutscene; only a listener with opcode 53 is notified, with runStep and eventArg.
    */
   private void drawCutscene(Graphics g) {
      if (cutsceneSprites == null) {
         return;
      }
      cutsceneTimer++;
      if (cutsceneTimer >= 10) {
         if (callback != null && callback.opcode == 53) {
            callback.onResult(runStep, eventArg, null);
         }
         cutsceneSprites = null;
         return;
      }
      for (int k = 0; k < cutsceneSprites.length; k++) {
         cutsceneSprites[k].paint(g, viewX, viewY);
         cutsceneSprites[k].nextFrame();
      }
   }

   /**
    * Returns the first index whose key equals key; a null key matches the first null entry, which
    * is how free overlay slots are found. Returns -1 when nothing matches.
    */
   private static int indexOfString(String[] keys, String key) {
      int length = keys.length;
      for (int k = 0; k < length; k++) {
         if (keys[k] == null && key == null) {
            return k;
         }
         if (keys[k] != null && keys[k].equals(key)) {
            return k;
         }
      }
      return -1;
   }

   /**
    * With a null sprite it removes and disposes the overlay registered under key, if any.
    * Otherwise it takes the first free slot and is ignored when all ten are used. Key must be
    * non-null, because a null key would leave the slot looking free.
    */
   final void addOverlay(Sprite sprite, String key, boolean pauseAll, boolean closeOnFinish, boolean destroy) {
      if (sprite == null) {
         int slot;
         if ((slot = indexOfString(overlayKeys, key)) >= 0) {
            overlays[slot].dispose();
            overlays[slot] = null;
            overlayKeys[slot] = null;
            overlayCloseOnFinish[slot] = false;
            overlayDestroy[slot] = false;
         }
         return;
      }
      int slot;
      if ((slot = indexOfString(overlayKeys, null)) < 0) {
         return;
      }
      overlays[slot] = sprite;
      overlayCloseOnFinish[slot] = closeOnFinish;
      overlayKeys[slot] = key;
      overlayDestroy[slot] = destroy;
      // pauseAll freezes every unit and the player while the overlay plays; otherwise the player
      // is inserted into the actor layer again and all units are unpaused, while the player's
      // paused flag is left unchanged.
      if (pauseAll) {
         int size = unitManager.unitsById.size();
         for (int k = 0; k < size; k++) {
            unitManager.unitList[k].paused = true;
         }
         Game.player.paused = true;
         return;
      }
      Game.actorLayer.insert(Game.player);
      int size = unitManager.unitsById.size();
      for (int k = 0; k < size; k++) {
         unitManager.unitList[k].paused = false;
      }
   }

   /**
    * Finished overlays are refreshed rather than advanced, so an overlay without the destroy flag
    * keeps painting after it finishes, and closeOnFinish resumes the callback only once because
    * the flag is cleared.
    */
   private void drawOverlays(Graphics g) {
      for (int k = 0; k < 10; k++) {
         Sprite sprite;
         if ((sprite = overlays[k]) != null) {
            sprite.paint(g, viewX, viewY);
            if (sprite.isFinished()) {
               if (callback != null && overlayCloseOnFinish[k]) {
                  callback.resume();
                  overlayCloseOnFinish[k] = false;
               }
               if (overlayDestroy[k]) {
                  overlays[k].dispose();
                  overlays[k] = null;
                  overlayKeys[k] = null;
                  overlayCloseOnFinish[k] = false;
                  overlayDestroy[k] = false;
               }
               // Calls refresh on the local reference, so this still runs after the slot was cleared
               // above.
               sprite.refresh();
            } else {
               sprite.nextFrame();
            }
         }
      }
   }

   /**
    * Draws each mark for four frames: frame 0 draws a cross with short ticks, frames 1 and 2 draw
    * corner brackets farther out, and frame 3 draws nothing before the marks turn off.
    */
   private void drawTargetMarks(Graphics g) {
      if (!targetMarkActive) {
         return;
      }
      int count = targetMarks.length;
      for (int k = 0; k < count; k++) {
         int px = (targetMarks[k] >> 16 & 0xffff) - viewX;
         int py = (targetMarks[k] & 0xffff) - viewY;
         // A mark is skipped only when both screen coordinates are zero or negative.
         if (px > 0 || py > 0) {
            g.setColor(16777215);
            int frame = targetMarkFrame;
            if (frame == 0) {
               g.setColor(6084090);
               g.fillRect(px, py - 16, 1, 10);
               g.fillRect(px + 1, py - 16 - 3, 1, 10);
               g.fillRect(px, py + 6, 1, 10);
               g.fillRect(px + 1, py + 6 - 3, 1, 10);
               g.fillRect(px - 16, py, 10, 1);
               g.fillRect(px - 16 - 3, py + 1, 10, 1);
               g.fillRect(px + 6, py, 10, 1);
               g.fillRect(px + 6 - 3, py + 1, 10, 1);
               g.setColor(16777215);
               g.drawLine(px + 10, py + 10, px - 10, py - 10);
               g.drawLine(px - 10, py + 10, px + 10, py - 10);
               g.drawLine(px + 10, py + 10 + 1, px - 10, py - 10 + 1);
               g.drawLine(px - 10, py + 10 + 1, px + 10, py - 10 + 1);
               g.drawLine(px + 10, py + 10 + 2, px - 10, py - 10 + 2);
               g.drawLine(px - 10, py + 10 + 2, px + 10, py - 10 + 2);
            } else if (frame > 0 && frame <= 2) {
               // Frame 1 draws brackets from 21 pixels out with 6-pixel arms, frame 2 from 27 out
               // with 4-pixel arms, so the brackets appear to spread.
               int reach = 21;
               int len = 6;
               if (frame == 2) {
                  reach = 27;
                  len = 4;
               }
               g.setColor(6084090);
               g.fillRect(px, py - reach, 1, len);
               g.fillRect(px + 1, py - reach - 3, 1, len);
               g.fillRect(px, py + (reach - len), 1, len);
               g.fillRect(px + 1, py + (reach - len) - 3, 1, len);
               g.fillRect(px - reach, py, len, 1);
               g.fillRect(px - reach - 3, py + 1, len, 1);
               g.fillRect(px + (reach - len), py, len, 1);
               g.fillRect(px + (reach - len) - 3, py + 1, len, 1);
               g.setColor(16777215);
               g.drawLine(px + reach, py + reach, px + (reach - len), py + (reach - len));
               g.drawLine(px + reach, py - reach, px + (reach - len), py - (reach - len));
               g.drawLine(px - reach, py - reach, px - (reach - len), py - (reach - len));
               g.drawLine(px - reach, py + reach, px - (reach - len), py + (reach - len));
            }
         }
      }
      targetMarkFrame++;
      if (targetMarkFrame >= 4) {
         targetMarkFrame = 0;
         targetMarkActive = false;
      }
   }

   /**
    * Runs a numbered screen or skill effect. Mode 0 ends a flash, 1 and 2 flash white or black
    * over the map, 3 shakes the view, 4 sleeps 50 ms on the caller's thread, 5 casts the player's
    * skill, 6 queues one frame of the slash beam, 17 strikes every aggroed enemy. Other values do
    * nothing.
    */
   final void setSpriteSlot(int mode) {
      switch (mode) {
      case 0:
         flashScreen = false;
         return;
      case 1:
         flashScreen = true;
         flashColor = 16777215;
         return;
      case 2:
         flashScreen = true;
         flashColor = 0;
         return;
      case 3:
         startShake();
         return;
      case 4:
         try {
            Thread.sleep(50L);
            break;
         } catch (Exception e) {
            return;
         }
      case 5: {
         // Spawns the skill as a unit at the center of the view (88, 110 is half of 176 by 220).
         // Its attack is the player's attack scaled by the role's percent, so 200 attack at 150
         // percent gives 300.
         skillCasting = true;
         skillCount++;
         Role role = skillA;
         Actor actor = new Actor();
         // skillCount makes each spawned skill unit's name distinct.
         actor.name = new StringBuffer().append("\u5fc5\u6740\u6280").append(skillCount).toString();
         actor.type = role;
         actor.attack = player.attack * role.damagePercent / 100;
         actor.attack += 0 / 100;
         actor.state = 2;
         actor.level = role.animId;
         actor.setBlocked(false);
         actor.setActive(true);
         actor.active = true;
         actor.loadStats();
         actor.reset();
         actor.x = viewX + 88;
         actor.y = viewY + 110;
         actor.dispatchPos(actor.x, actor.y);
         actor.reset();
         unitManager.addUnit(actor);
         return;
      }
      case 6:
         slashPending = true;
         break;
      // Spawns one finishing unit on each hostile, aggroed enemy, dealing that enemy's maxHp plus
      // four times its attackCooldown; each target also adds 5 + hpPercent rage. With no targets
      // skillReady is cleared and no shake starts.
      case 17: {
         int hits = 0;
         Role role = finishSkill;
         int size = unitManager.unitsById.size();
         for (int k = 0; k < size; k++) {
            Actor target;
            if ((target = unitManager.unitList[k]).hostile && target.aggro) {
               player.addRage(5 + player.hpPercent);
               finishSkillCount++;
               Actor actor = new Actor();
               actor.name = new StringBuffer().append("\u7ec8\u7ed3\u6280").append(finishSkillCount).toString();
               actor.type = role;
               actor.attack = target.maxHp + (target.attackCooldown << 2);
               actor.level = role.animId;
               actor.setBlocked(false);
               actor.setActive(true);
               actor.active = true;
               actor.loadStats();
               actor.reset();
               actor.x = target.x;
               actor.y = target.y;
               actor.dispatchPos(actor.x, actor.y);
               unitManager.addUnit(actor);
               hits++;
            }
         }
         if (hits == 0) {
            skillReady = false;
            return;
         }
         startShake();
         return;
      }
      default:
         break;
      }
   }

   /**
    * Clears overlays, flashes, skill flags and effect buffers in every case. It stops there when
    * no player exists or a new game is loading (gameState 1); otherwise it also tears down the
    * map, all layers and every live and deferred unit.
    */
   public final void resetState() {
      for (int k = 0; k < overlays.length; k++) {
         if (overlays[k] != null) {
            overlays[k].dispose();
            overlays[k] = null;
         }
         overlayKeys[k] = null;
         overlayCloseOnFinish[k] = false;
         overlayDestroy[k] = false;
      }
      setSpriteSlot(0);
      skillReady = false;
      skillCasting = false;
      hasPendingMenu = false;
      emptyText = null;
      initArrays();
      if (Game.player == null) {
         return;
      }
      if (gameState == 1) {
         return;
      }
      keyHandler.keyState = 0;
      player.state = 2;
      player.reset();
      int[] spriteIds = {71, 72, 73, 74, 75};
      for (int k = 0; k < spriteIds.length; k++) {
         uiSprites.release(spriteIds[k]);
      }
      uiSprites.release(29);
      if (Game.map != null) {
         Game.map.unload();
      }
      // Layers are disposed before being cleared so each sprite frees its resources while still
      // listed.
      Game.effectLayer.disposeAll();
      Game.actorLayer.disposeAll();
      Game.groundLayer.disposeAll();
      Game.effectLayer.clear();
      Game.actorLayer.clear();
      Game.groundLayer.clear();
      player.hitEffect = null;
      targetUnit = null;
      UnitManager manager = unitManager;
      int size = manager.unitsById.size();
      // Live and deferred units are despawned while the manager still lists them, and
      // unitManager.reset comes after.
      for (int k = 0; k < size; k++) {
         manager.unitList[k].despawn();
      }
      for (int k = 0; k < manager.deferredCount; k++) {
         manager.deferredUnits[k].despawn();
      }
      unitManager.reset();
      Game.player.effect = null;
   }

   /**
    * Writes the game state after the save header. From the map onward the order must match what
    * run case 3 reads back: map, player, vars, music, script flag with name and pc, five event
    * flags, rage, menuLocked, cutsceneFlag, Item2.loaded.
    */
   private void saveState(DataOutputStream out) throws IOException {
      UnitManager manager = unitManager;
      out.writeShort(manager.unitsById.size());
      int size = manager.unitsById.size();
      for (int k = 0; k < size; k++) {
         manager.unitList[k].save(out);
      }
      // Deferred units are stored with their pending times and with aggro cleared, so enemies
      // restored from a save start calm.
      out.writeShort(manager.deferredCount);
      for (int k = 0; k < manager.deferredCount; k++) {
         Actor actor = manager.deferredUnits[k];
         actor.aggro = false;
         actor.save(out);
         out.writeInt(manager.deferredTimes[k]);
      }
      out.writeShort(0);
      Game.map.save(out);
      player.save(out);
      Game.saveVars(out);
      MusicPlayer.getInstance().writeState(out);
      DialogListener script;
      // Only an unfinished script is saved, by name and program counter, so loading can rebuild it
      // and skip to the same command.
      if ((script = Game.script) != null && !script.isFinished()) {
         out.writeBoolean(true);
         out.writeUTF(script.scriptName);
         out.writeInt(script.pc);
      } else {
         out.writeBoolean(false);
      }
      out.writeBoolean(eventFlagA);
      out.writeBoolean(eventFlagB);
      out.writeBoolean(eventFlagC);
      out.writeBoolean(eventFlagD);
      out.writeBoolean(eventFlagE);
      out.writeShort(player.rage);
      out.writeBoolean(menuLocked);
      out.writeBoolean(cutsceneFlag);
      out.writeBoolean(Item2.loaded);
   }

   /**
    * Ignored while a shake is running; paint plays the four offsets and clears shaking afterwards.
    */
   private void startShake() {
      if (shaking) {
         return;
      }
      shaking = true;
      shakeStep = 0;
   }

   /**
    * Appends a line to the chat ring; the write index wraps to 0 after slot 99, and chatPending
    * counts lines waiting to be shown.
    */
   public final void queueMessage(char[] message) {
      chatQueue[chatWrite] = message;
      chatWrite++;
      if (chatWrite >= 100) {
         chatWrite = 0;
      }
      chatPending++;
      chatActive = true;
   }

   /**
    * Allocates fresh 20-slot damage-number buffers; effectHead and effectTail keep their values.
    */
   private void initArrays() {
      effectParams = new int[20];
      effectSprites = new Actor2[20];
      effectTimers = new byte[20];
      effectOffsetY = new short[20];
   }

   /**
    * Queues a floating number over sprite. A critical hit sets bit 16, so 300 critical is stored
    * as 0x1012C; values must fit in 16 bits, because drawEffects treats any higher bit as the
    * critical flag.
    */
   public final void addEffect(Actor2 sprite, int value, boolean critical) {
      int param = value;
      if (critical) {
         param = value | 0x10000;
      }
      effectParams[effectTail] = param;
      effectSprites[effectTail] = sprite;
      sprite.getBounds(Sprite.tmpRect);
      // Stores the sprite's height so the number starts above its head.
      effectOffsetY[effectTail] = (short) Sprite.tmpRect.height();
      effectTail++;
      if (effectTail >= 20) {
         effectTail = 0;
      }
   }

   /**
    * Draws every queued number from head to tail and stops at the first empty slot. Each number
    * rises one pixel per tick of its timer.
    */
   private void drawEffects(Graphics g) {
      int idx = effectHead;
      while (idx != effectTail) {
         byte timer = effectTimers[idx];
         Actor2 sprite;
         if ((sprite = effectSprites[idx]) == null) {
            return;
         }
         int baseX = sprite.x - viewX;
         int param = effectParams[idx];
         boolean critical = (param & 0xff0000) != 0;
         if (critical) {
            param &= 0xffff;
         }
         // The +33 is needed because this runs after the world translation is undone, while sprite
         // positions are relative to the world view below the top bar.
         int baseY = sprite.y - effectOffsetY[idx] - 10 - viewY + 33 - timer;
         if (critical) {
            baseY -= 10;
            textRenderer.drawText(g, burstText, 0, 3, baseX - 13, baseY, 16771948, 0);
         }
         // Digits are 8 pixels wide, so digitCount << 2 is half the number's width: 3 digits give
         // 12, centering the number on the sprite.
         int halfWidth = GraphicsUtil.digitCount(param) << 2;
         drawNumber(g, param, dialogImage, 8, baseX - halfWidth, baseY + 13);
         if (++idx >= 20) {
            idx = 0;
         }
      }
   }

   public final void snapCameraToTarget() {
      viewX = cameraTargetX;
      viewY = cameraTargetY;
   }

   /**
    * Centers the target in the world view and clamps to the map: target x 500 gives 500 - 88 =
    * 412, and on a 1000-pixel map x never exceeds 1000 - 176 = 824. It only sets the goal;
    * snapCameraToTarget or the pan in update moves the view.
    */
   public final void setCameraTarget(int targetX, int targetY) {
      cameraTargetX = targetX - (screenW >> 1);
      cameraTargetY = targetY - (mapViewH >> 1);
      if (cameraTargetX < 0) {
         cameraTargetX = 0;
      } else if (Game.map.pixelWidth - screenW <= cameraTargetX) {
         cameraTargetX = Game.map.pixelWidth - screenW;
      }
      if (cameraTargetY < 0) {
         cameraTargetY = 0;
         return;
      }
      if (Game.map.pixelHeight - mapViewH <= cameraTargetY) {
         cameraTargetY = Game.map.pixelHeight - mapViewH;
      }
   }

   /**
    * Switches to full-screen text mode; from then on paint shows only this text and keyPressed
    * only watches the right soft key, which sets GAMEOVER so update can return to the main menu.
    */
   public final void showText(String text) {
      textMode = true;
      textBody = text.toCharArray();
      dialogPanel.resetScroll();
   }

   /**
    * Draws the two-line hint box at the bottom of the screen while autoPathing is set.
    */
   private void drawScrollingText(Graphics g) {
      if (!autoPathing) {
         return;
      }
      int boxHeight = FontRenderer.lineHeight << 1;
      int textY = 220 - boxHeight;
      int separatorY = 220 - (boxHeight + 7);
      g.setColor(0);
      g.drawLine(0, separatorY, 176, separatorY);
      g.setColor(1188888);
      g.drawLine(0, separatorY + 1, 176, separatorY + 1);
      g.setColor(7526355);
      g.drawLine(0, separatorY + 2, 176, separatorY + 2);
      g.setColor(1647427);
      g.fillRect(0, textY - 4, 176, boxHeight + 7);
      g.drawImage(panelImage, 0, separatorY, 0);
      GraphicsUtil.drawTransformed(g, panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 2,
            176 - panelImage.getWidth(), separatorY, 0);
      g.setColor(16777215);
      // drawWrapped returns the index where the text ran out of room, which update uses as the
      // next page's start.
      hintWidth = textRenderer.drawWrapped(g, activeHint, hintIndex, activeHint.length, 160,
            FontRenderer.lineSpacing(FontRenderer.font), 4, textY, 16777215, 16267311, 16775912, 1);
      // On the first page hintText is drawn over the start of the box in a second color.
      if (hintIndex == 0) {
         textRenderer.drawWrapped(g, hintText, 0, hintText.length, 160, FontRenderer.lineSpacing(FontRenderer.font),
               4, textY, 16295995, 16267311, 16775912, 1);
      }
   }

   /**
    * Draws one frame. Full-screen modes return early in a fixed order: background fill, text mode,
    * scroll text, menu, shop. Otherwise it draws the world under a 33-pixel top bar, then the bar,
    * damage numbers, fades, boss bar, hint box and dialogs.
    */
   public final void paint(Graphics g) {
      switch (gameState) {
      case 2:
      case 4: {
         // Background-fill mode hides the world and shows only overlays, scroll text or the hint
         // box, and dialogs.
         if (fillBackground) {
            applyShake(g);
            drawBackgroundFill(g);
            drawOverlays(g);
            if (scrollingText) {
               drawScrollText(g);
               return;
            }
            drawScrollingText(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            if (dialogPanel.isActive()) {
               dialogPanel.paint(g);
            }
            return;
         }
         if (textMode) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16777215);
            dialogPanel.drawMarquee(g, textBody, 10, 10, 156, 220 - FontRenderer.lineHeight - 20);
            // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, pinning the label to the bottom-right
            // corner.
            g.drawString("\u56de\u4e3b\u83dc\u5355", 176, 220, 40);
            return;
         }
         if (scrollingText) {
            drawScrollText(g);
            return;
         }
         if (inMenu) {
            GraphicsUtil.clear(g, 1384233);
            menuSwitch: switch (menuState) {
            // Character page: name, level, HP/Qi/experience bars and combat stats. The bars scale
            // by the maximum so a larger pool draws a longer bar; see drawStatBar.
            case 0:
               g.setColor(15328998);
               textRenderer.drawChars(g, stateText, 6, 35);
               drawLevelBadge(g, player.getLevel(), 43, 40);
               bottomBar.paint(g, -27, -91);
               bottomBar.update();
               g.setColor(16776960);
               textRenderer.drawChars(g, statLabels, 0, 3, 63, 30);
               textRenderer.drawChars(g, statLabels, 3, 3, 63, 55);
               textRenderer.drawChars(g, statLabels, 6, 3, 63, 80);
               drawStatBar(g, 64, 43, player.hp, player.maxHp, 1200, 100, 15139075);
               drawStatBar(g, 64, 68, player.qi, player.maxQi, 900, 100, 48126);
               // Experience is passed as a percent with max and scale both 100, so the bar is
               // always 100 pixels long and fills by percent.
               drawStatBar(g, 64, 93, player.exp * 100 / player.expToNext, 100, 100, 100, 16310866);
               g.setColor(16743731);
               textRenderer.drawChars(g, statLabels, 9, 3, 5, 110);
               textRenderer.drawChars(g, statLabels, 12, 3, 5, 125);
               textRenderer.drawChars(g, statLabels, 15, 3, 5, 140);
               textRenderer.drawChars(g, statLabels, 18, 3, 5, 155);
               textRenderer.drawChars(g, statLabels, 24, 3, 5, 170);
               g.setColor(16310866);
               textRenderer.drawNumber(g, player.attack, 43, 110);
               textRenderer.drawNumber(g, player.defense, 43, 125);
               textRenderer.drawNumber(g, player.crit, 43, 140);
               textRenderer.drawNumber(g, player.dodge, 43, 155);
               textRenderer.drawNumber(g, player.rage, 43, 170);
               drawEquipSlot(g, player.helmet, 80, 110);
               drawEquipSlot(g, player.weapon, 80, 140);
               drawGold(g);
               dialogPanel.drawSoftKeys(g, -1, 1);
               break;
            case 1:
               drawInventory(g);
               break;
            // Skill tree: each node is {x, y, icon column}. The lines join nodes 0-1-2 and 3-4-2
            // into 2, then 2 to 5, the same layout the direction keys walk through in keyPressed.
            case 2: {
               bottomBar.paint(g, -35, -80);
               bottomBar.update();
               int[][] nodes = {{80, 29, 0}, {80, 55, 1}, {108, 81, 3}, {136, 29, 2}, {136, 55, 4},
                     {108, 107, 5}};
               // The skill image holds a strip of icons; dividing by nodes.length + 2 = 8 gives
               // one icon's width.
               int cellW = skillBackground.getWidth() / (nodes.length + 2);
               int cellH = skillBackground.getHeight();
               g.setColor(16777215);
               g.drawLine(nodes[0][0] + (cellW >> 1), nodes[0][1] + (cellH >> 1),
                     nodes[1][0] + (cellW >> 1), nodes[1][1] + (cellH >> 1));
               g.drawLine(nodes[1][0] + (cellW >> 1), nodes[1][1] + (cellH >> 1),
                     nodes[2][0] + (cellW >> 1), nodes[2][1] + (cellH >> 1));
               g.drawLine(nodes[3][0] + (cellW >> 1), nodes[3][1] + (cellH >> 1),
                     nodes[4][0] + (cellW >> 1), nodes[4][1] + (cellH >> 1));
               g.drawLine(nodes[4][0] + (cellW >> 1), nodes[4][1] + (cellH >> 1),
                     nodes[2][0] + (cellW >> 1), nodes[2][1] + (cellH >> 1));
               g.drawLine(nodes[2][0] + (cellW >> 1), nodes[2][1] + (cellH >> 1),
                     nodes[5][0] + (cellW >> 1), nodes[5][1] + (cellH >> 1));
               g.setColor(5599335);
               int length = nodes.length;
               for (int k = 0; k < length; k++) {
                  g.drawRect(nodes[k][0] - 1, nodes[k][1] - 1, cellW + 1, cellH + 1);
                  GraphicsUtil.drawRegion(g, skillBackground, nodes[k][0], nodes[k][1], cellW * nodes[k][2], 0, cellW,
                        cellH);
               }
               drawCursorFrame(g, nodes[skillIndex][0] - 2, nodes[skillIndex][1] - 2, cellW + 5, cellH + 5);
               for (int k = 0; k < length; k++) {
                  drawNumber(g, Game.player.skillLevels[k], iconBar, 5, nodes[k][0] + 8, nodes[k][1] + 12);
                  GraphicsUtil.drawRegion(g, iconBar, nodes[k][0] + 13, nodes[k][1] + 12, 61, 0, 5, 7);
                  drawNumber(g, Game.player.skillMaxLevels[k], iconBar, 5, nodes[k][0] + 18, nodes[k][1] + 12);
               }
               g.setColor(0);
               g.fillRect(4, 140, 168, 50);
               g.setColor(10063436);
               g.drawRect(4, 140, 168, 50);
               g.setColor(16777215);
               textRenderer.drawString(g,
                     new StringBuffer().append("\u6280\u80fd\u70b9\uff1a").append(player.skillPoints).toString(), 4,
                     126, 0);
               if (skillDesc != null) {
                  dialogPanel.drawMarquee(g, skillDesc, 7, 143, 162, 44);
               }
               drawGold(g);
               dialogPanel.drawSoftKeys(g, 0, 1);
               break;
            }
            case 3:
               drawQuestList(g);
               break;
            case 4:
               drawMiniMap(g);
               break;
            case 5:
               switch (subState) {
               case 0: {
                  g.setColor(13427174);
                  g.drawRect(30, 41, 116, 140);
                  g.setColor(2568530);
                  g.drawRect(31, 42, 114, 138);
                  g.setColor(1384233);
                  g.fillRect(32, 43, 112, 136);
                  Font font = FontRenderer.font;
                  g.setFont(font);
                  // Rows are 28 pixels apart from y 42, and each label is centered horizontally in
                  // the 176-pixel screen.
                  int y = 42;
                  for (int k = 0; k < menuLabels.length; k++) {
                     g.setColor(11769879);
                     if (k == menuCursor && cursorActive) {
                        g.setColor(5876222);
                        g.drawRect(32, y + 2, 111, 25);
                        g.setColor(1642790);
                        g.fillRect(33, y + 3, 109, 13);
                        g.setColor(0);
                        g.fillRect(33, y + 16, 109, 11);
                        g.drawImage(cursorImage, 126, y + 12, 0);
                        g.setColor(15919300);
                     }
                     char[] label = menuLabels[k];
                     int labelWidth = font.charsWidth(label, 0, label.length);
                     g.drawChars(label, 0, label.length, 176 - labelWidth >> 1, y + 17 - (FontRenderer.lineHeight >> 1),
                           0);
                     y += 28;
                  }
                  dialogPanel.drawSoftKeys(g, 0, 1);
                  break;
               }
               case 3:
                  dialogPanel.drawMarquee(g, infoText, 10, 40 - scrollOffset, 156, 160);
                  dialogPanel.drawSoftKeys(g, -1, 1);
                  break menuSwitch;
               default:
                  break;
               }
               // Cuts three chars off the saving label and adds textFrame of them back, so the
               // trailing dots appear one by one across frames 0..3.
               if (saving) {
                  dialogPanel.drawFrame(g, 38, 110, 100, 22);
                  g.setColor(16374580);
                  textRenderer.drawCenteredRange(g, savingText, 0, savingText.length - 3 + textFrame, 88, 114);
                  textFrame++;
                  if (textFrame >= 4) {
                     textFrame = 0;
                  }
               }
               break;
            case 8:
               drawUpgrade(g);
               break;
            default:
               break;
            }
            // The tab bar is hidden only on the upgrade screen.
            if (menuState != 8) {
               drawTabs(g, 0, 6, menuState);
            }
            // The script's highlight rectangle shrinks inward by blinkFrame 0..3 pixels on each
            // side, making it pulse.
            if (scriptRunning && scriptRectOn) {
               int rectX = scriptRectX + blinkFrame;
               int rectY = scriptRectY + blinkFrame;
               int rectW = scriptRectW - (blinkFrame << 1);
               int rectH = scriptRectH - (blinkFrame << 1);
               g.setColor(16711680);
               g.drawRect(rectX, rectY, rectW, rectH);
               g.drawRect(rectX + 1, rectY + 1, rectW - 2, rectH - 2);
               blinkFrame++;
               if (blinkFrame > 3) {
                  blinkFrame = 0;
               }
            }
            if (dialogPanel.isActive()) {
               dialogPanel.paint(g);
            }
            // The prompt box is kept hidden while a tutorial script runs, so script messages stay
            // on top.
            if (promptBox.isPopupOpen() && !scriptRunning) {
               promptBox.paint(g);
            }
            return;
         }
         if (shopOpen) {
            drawShop(g);
            if (dialogPanel.isActive()) {
               dialogPanel.paint(g);
            }
            if (promptBox.isPopupOpen()) {
               promptBox.paint(g);
            }
            return;
         }
         applyShake(g);
         // Offsets the frame by 3, -3, 1, -1 over four frames, and the fifth frame ends the shake.
         if (shaking) {
            int[] offsets = {3, -3, 1, -1};
            if (shakeStep > 3) {
               shaking = false;
            } else {
               g.translate(0, offsets[shakeStep]);
               shakeStep++;
            }
         }
         // Shifts everything below down 33 pixels, leaving room for the status bar.
         g.translate(0, 33);
         if (flashScreen) {
            g.setColor(flashColor);
            // The flash rectangle overshoots the screen by 20 pixels on each side so shake offsets
            // never expose the edge.
            g.fillRect(-20, -20, 216, 260);
         } else {
            Game.map.render(g, viewX, viewY);
         }
         System.currentTimeMillis();
         Game.groundLayer.render(g, viewX, viewY);
         Game.actorLayer.render(g, viewX, viewY);
         // Draws the slash beam for one frame only, as four nested bands from 34 down to 24 pixels
         // wide. Direction 0 runs from the top edge to 70 pixels above the player, 1 from the
         // player down, 2 left of the player, and 3 right of the player.
         if (slashPending) {
            Rect bounds = new Rect();
            int px = Game.player.x - viewX;
            int py = Game.player.y - viewY;
            Game.player.getBounds(bounds);
            int[] widths = {34, 32, 28, 24};
            switch (Game.player.direction) {
            case 0: {
               int left = px - 17;
               int bottom = py - 70;
               g.setColor(46577);
               g.fillRect(left, 0, widths[0], bottom);
               g.setColor(978167);
               g.fillRect(left + 1, 0, widths[1], bottom);
               g.setColor(13892349);
               g.fillRect(left + 2, 0, widths[2], bottom);
               g.setColor(16777215);
               g.fillRect(left + 5, 0, widths[3], bottom);
               break;
            }
            case 1: {
               int left = px - 17;
               py++;
               g.setColor(46577);
               g.fillRect(left, py, widths[0], 220);
               g.setColor(978167);
               g.fillRect(left + 1, py, widths[1], 220);
               g.setColor(13892349);
               g.fillRect(left + 2, py, widths[2], 220);
               g.setColor(16777215);
               g.fillRect(left + 5, py, widths[3], 220);
               break;
            }
            case 2: {
               int right = px - 35;
               int top = py - 45;
               g.setColor(46577);
               g.fillRect(0, top, right, widths[0]);
               g.setColor(978167);
               g.fillRect(0, top + 1, right, widths[1]);
               g.setColor(13892349);
               g.fillRect(0, top + 2, right, widths[2]);
               g.setColor(16777215);
               g.fillRect(0, top + 5, right, widths[3]);
               break;
            }
            case 3: {
               px += 35;
               int top = py - 45;
               int width = 176 - px;
               g.setColor(46577);
               g.fillRect(px, top, width, widths[0]);
               g.setColor(978167);
               g.fillRect(px, top + 1, width, widths[1]);
               g.setColor(13892349);
               g.fillRect(px, top + 2, width, widths[2]);
               g.setColor(16777215);
               g.fillRect(px, top + 5, width, widths[3]);
               break;
            }
            default:
               break;
            }
            slashPending = false;
         }
         drawCutscene(g);
         Game.effectLayer.render(g, viewX, viewY);
         drawOverlays(g);
         drawTargetMarks(g);
         // Map-name banner: two lines are drawn at y 50 and the clip reveals the text upward by
         // popupHeight. It grows to lineHeight + 3, holds 10 frames, shrinks, and stops at once
         // when no name is set.
         if (showingCoinText) {
            if (saveName == null) {
               showingCoinText = false;
            } else {
               g.setColor(16777215);
               int textWidth = FontRenderer.font.charsWidth(saveName, 0, saveName.length);
               int lineWidth = textWidth + 4;
               int lineX = 176 - lineWidth >> 1;
               g.drawLine(lineX, 50, lineX + lineWidth, 50);
               g.drawLine(lineX, 51, lineX + lineWidth, 51);
               int textX = 176 - textWidth >> 1;
               g.setClip(textX, 50 - popupHeight, textWidth, popupHeight);
               textRenderer.drawText(g, saveName, 0, saveName.length, textX, 50 - popupHeight, 16777215, 0);
               g.setClip(0, 0, 176, 220);
               int maxHeight = FontRenderer.lineHeight + 3;
               switch (popupPhase) {
               case 0:
                  popupHeight++;
                  if (popupHeight >= maxHeight) {
                     popupHeight = maxHeight;
                     popupPhase = 1;
                  }
                  break;
               case 1:
                  popupTimer++;
                  if (popupTimer >= 10) {
                     popupPhase = 2;
                  }
                  break;
               case 2:
                  popupHeight--;
                  if (popupHeight <= 0) {
                     showingCoinText = false;
                  }
                  break;
               default:
                  break;
               }
            }
         }
         // Shows one chat line at a time and lets it rise 3 pixels per frame; after 7 frames
         // (offset 21) the next line starts. When none remain both indices reset to 0. Nothing
         // shows while the hint box is up.
         if (!autoPathing && chatActive) {
            char[] message = chatQueue[chatRead];
            int boxWidth = textRenderer.charsWidth(message) + 4 + 10;
            g.setColor(16766827);
            g.fillRect(3, mapViewH - 21 - chatOffset, boxWidth, 21);
            g.setColor(531216);
            g.fillRect(5, mapViewH - 21 - chatOffset + 2, boxWidth - 4, 17);
            g.setColor(16777215);
            textRenderer.drawChars(g, message, 10, mapViewH - 16 - chatOffset);
            if (chatOffset < 21) {
               chatOffset += 3;
               if (chatOffset >= 21) {
                  chatOffset = 0;
                  chatRead++;
                  if (chatRead >= 100) {
                     chatRead = 0;
                  }
                  chatPending--;
                  if (chatPending == 0) {
                     chatActive = false;
                     chatRead = 0;
                     chatWrite = 0;
                  }
               }
            }
         }
         g.translate(0, -33);
         g.setClip(0, 0, 176, 220);
         // The top bar is hidden only while the fade is fully closed.
         if (!fadingOut || fadeState != 1) {
            g.setColor(8363449);
            g.drawLine(0, 0, 176, 0);
            g.setColor(8043185);
            g.fillRect(0, 1, 176, 5);
            g.setColor(4222064);
            g.fillRect(0, 6, 176, 3);
            g.setColor(2970459);
            g.fillRect(0, 9, 176, 25);
            g.setColor(0);
            g.drawLine(0, 34, 176, 34);
            // Bar length scales with the maximum: max HP 600 of a 1200 scale gives 600 * 108 /
            // 1200 = 54 pixels, and hp 300 fills 27 of them.
            drawTopBar(g, 14, 3, player.hp, player.maxHp, 1200, 108, 15139329, 16757760);
            drawTopBar(g, 14, 13, player.qi, player.maxQi, 900, 108, 36802, 12184831);
            // Experience bar is 122px wide; exp 50 of expToNext 200 gives 30px.
            int expWidth = player.exp * 122 / player.expToNext;
            g.setColor(0);
            g.fillRect(14, 23, 29, 9);
            g.fillRect(45, 25, 124, 7);
            g.setColor(12047329);
            g.drawRect(14, 23, 155, 9);
            drawLevelBadge(g, player.getLevel(), 16, 25);
            g.setColor(15073079);
            g.fillRect(46, 26, expWidth, 4);
            g.setColor(14597646);
            g.drawLine(46, 30, expWidth + 46 - 1, 30);
            drawItemSlot(g, player.healItem, 127, 3, true);
            drawItemSlot(g, player.qiItem, 148, 3, true);
            g.setColor(0);
            g.fillRect(1, 3, 12, 30);
            g.setColor(16777215);
            g.drawRect(1, 3, 11, 29);
            g.setColor(16711680);
            // Rage fills the 28-pixel column bottom-up, so rage 50 draws 14 pixels. At exactly 100
            // it blinks and the icon bobs instead.
            if (Game.player.rage != 100) {
               int rageHeight = Game.player.rage * 28 / 100;
               g.fillRect(2, 4 + (28 - rageHeight), 10, rageHeight);
            } else {
               if (iconFrame == 0 || iconFrame == 1) {
                  g.fillRect(2, 4, 10, 28);
               }
               GraphicsUtil.drawRegion(g, dialogImage, 3, 12 + (iconFrame >> 1), 72, 0, 8, 11);
               iconFrame++;
               if (iconFrame > 3) {
                  iconFrame = 0;
               }
            }
         }
         // Resets all translation, including the shake offset, so damage numbers and UI are drawn
         // in screen coordinates.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         g.setClip(0, 0, 176, 220);
         drawEffects(g);
         // Bars grow 2 pixels per frame from top and bottom; reaching 34 notifies callback once
         // and holds in state 1 until state 2 is set elsewhere, after which they shrink and notify
         // again at 0.
         if (fadingOut) {
            if (fadeAmount > 0) {
               g.setColor(0);
               g.fillRect(0, 0, 176, fadeAmount);
               g.fillRect(0, 220 - fadeAmount, 176, fadeAmount);
            }
            if (fadeState == 0) {
               if (fadeAmount < 34) {
                  fadeAmount += 2;
               }
               if (fadeAmount >= 34) {
                  fadeAmount = 34;
                  fadeState = 1;
                  callback.onResult(0, 0, null);
               }
            } else if (fadeState == 2) {
               fadeAmount -= 2;
               if (fadeAmount <= 0) {
                  fadeAmount = 0;
                  fadingOut = false;
                  callback.onResult(0, 0, null);
               }
            }
         }
         setShakeOffset(g);
         if (!fadingOut && !autoPathing && !transitionActive) {
            dialogPanel.drawSoftKeys(g, 2, 3);
         }
         // The boss bar shows only when no script is running. It prefers the last target when that
         // is a boss, otherwise the first pending target.
         if (Game.script == null || Game.script.isFinished()) {
            Actor boss = unitManager.pendingTargets[0];
            if (unitManager.lastTarget != null && unitManager.lastTarget.type.isBoss) {
               boss = unitManager.lastTarget;
            }
            if (boss != null && boss.active && boss.hostile) {
               g.setColor(0);
               g.fillRect(38, 211, 100, 9);
               g.setColor(5973119);
               g.fillRect(39, 213, 98, 5);
               g.setColor(15343360);
               // Fill is 96px at full health, so healthPercent 50 gives 48px.
               g.fillRect(40, 214, 96 * boss.healthPercent / 100, 3);
               g.setColor(16777215);
               g.fillRect(38, 211, 100, 1);
               g.setColor(15343360);
               g.drawString(boss.name, 40, 214 - FontRenderer.lineHeight - 2, 0);
            }
         }
         drawBackgroundFill(g);
         drawScrollingText(g);
         // While the prompt box is open the frame ends here, so Clock.tickCount advances only on
         // frames without it.
         if (promptBox.isPopupOpen()) {
            promptBox.paint(g);
            if (dialogPanel.isActive()) {
               dialogPanel.paint(g);
            }
            return;
         }
         if (dialogPanel.isActive()) {
            dialogPanel.paint(g);
         }
         Clock.tickCount++;
         break;
      }
      default:
         break;
      }
   }

   /**
    * Loads UI images, labels and the minimap graph; Clock.sleep calls advance the loading
    * indicator. Runs on the worker thread.
    */
   private void loadResources() {
      skillBackground = imageLoader.loadImage((short) 47);
      imageLoader.loadImage((short) 16);
      iconBar = imageLoader.loadImage((short) 18);
      bgImage = imageLoader.loadImage((short) 20);
      bgImage.getWidth();
      cursorImage = dialogPanel.overlayImage;
      Clock.sleep(50);
      skipImage = imageLoader.loadImage((short) 34);
      dialogImage = imageLoader.loadImage((short) 22);
      Clock.sleep(50);
      panelImage = dialogPanel.borderImage;
      slotImage = imageLoader.loadImage((short) 21);
      bottomBar = new Sprite();
      uiSprites.loadSprite((short) 7, bottomBar);
      bottomBar.loopMode = 1;
      bottomBar.refresh();
      Clock.sleep(50);
      skillA = new Role();
      // Role 14 drives the skill unit of setSpriteSlot mode 5 and role 15 the finishing units of
      // mode 17.
      skillA = unitManager.getRole((short) 14);
      Clock.sleep(50);
      finishSkill = new Role();
      finishSkill = unitManager.getRole((short) 15);
      Clock.sleep(50);
      statusPanel = new Sprite();
      uiSprites.loadSprite((short) 15, statusPanel);
      statusPanel.refresh();
      Clock.sleep(50);
      statLabels = "\u751f\u547d:\u771f\u6c14:\u7ecf\u9a8c:\u653b\u51fb:\u9632\u5fa1:\u66b4\u51fb:\u95ea\u907f:\u7075\u529b:\u795e\u529b:"
            .toCharArray();
      // Row 2's fourth char (index 3) is the on/off mark keyPressed edits in place when music is
      // toggled.
      menuLabels = new char[5][];
      menuLabels[0] = "\u4fdd\u5b58\u6e38\u620f".toCharArray();
      menuLabels[1] = "\u8bfb\u53d6\u6e38\u620f".toCharArray();
      menuLabels[2] = "\u97f3\u4e50:\u5f00".toCharArray();
      menuLabels[3] = "\u5e2e\u52a9".toCharArray();
      menuLabels[4] = "\u8fd4\u56de\u4e3b\u83dc\u5355".toCharArray();
      if (!MusicPlayer.getInstance().musicEnabled) {
         menuLabels[2] = "\u97f3\u4e50:\u5173".toCharArray();
      }
      savingText = "\u50a8\u5b58\u4e2d...".toCharArray();
      gemBonusLabel = "\u5b9d\u77f3\u52a0\u6210:".toCharArray();
      doneText = "\u5b8c\u6210".toCharArray();
      inProgressText = "\u8fdb\u884c\u4e2d".toCharArray();
      questListTitle = "\u4efb\u52a1\u5217\u8868".toCharArray();
      detailHeader = "\u8be6\u7ec6\u4fe1\u606f".toCharArray();
      burstText = "\u66b4\u51fb!".toCharArray();
      infoText = Game.guideText;
      actionCodes = new int[3];
      Clock.sleep(50);
      playerMarkImage = imageLoader.loadImage((short) 26);
      targetMarkImage = imageLoader.loadImage((short) 23);
      currentPosText = "\u73b0\u5728\u4f4d\u7f6e".toCharArray();
      taskPosText = "\u4efb\u52a1\u4f4d\u7f6e".toCharArray();
      // Reads the minimap: cell width and height as bytes, then per map an id, x, y and UTF name,
      // then per link two positions and a type byte. X is stored 3 pixels left of the file value.
      // Any exception ends reading quietly, leaving arrays not yet built as they were.
      try {
         DataInputStream stream = GraphicsUtil.openStream("/minimap");
         mapCellW = stream.readByte();
         mapCellH = stream.readByte();
         short mapCount = stream.readShort();
         mapIds = new short[mapCount];
         mapX = new short[mapCount];
         mapY = new short[mapCount];
         mapNames = new char[mapCount][];
         for (int k = 0; k < mapCount; k++) {
            mapIds[k] = stream.readShort();
            short x = stream.readShort();
            short y = stream.readShort();
            mapNames[k] = stream.readUTF().toCharArray();
            mapX[k] = (short) (x - 3);
            mapY[k] = y;
         }
         short linkCount = stream.readShort();
         linkFrom = new short[linkCount];
         linkTo = new short[linkCount];
         linkType = new byte[linkCount];
         for (int k = 0; k < linkCount; k++) {
            linkFrom[k] = stream.readShort();
            linkTo[k] = stream.readShort();
            linkType[k] = stream.readByte();
         }
         try {
            stream.close();
            return;
         } catch (Exception e) {}
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * While enabled, paint fills the screen with color and draws only overlays, text and dialogs.
    */
   public final void setBackgroundFill(boolean enabled, int color) {
      fillBackground = enabled;
      backgroundColor = color;
   }

   private void drawBackgroundFill(Graphics g) {
      if (!fillBackground) {
         return;
      }
      g.setColor(backgroundColor);
      g.fillRect(0, 0, 176, 220);
   }

   /**
    * Moves the frame 3 pixels up or down on alternate calls while shakeEnabled is set.
    */
   private void applyShake(Graphics g) {
      if (!shakeEnabled) {
         return;
      }
      shakeFrame++;
      if ((shakeFrame & 1) == 0) {
         g.translate(0, 3);
         return;
      }
      g.translate(0, -3);
   }

   // '&' breaks a line, '$' ends a page.
   private void drawScrollText(Graphics g) {
      GraphicsUtil.clear(g, scrollBgId);
      g.setColor(scrollColor);
      char[] text = scrollText;
      int lineHeight = FontRenderer.lineHeight + 3;
      Font font = FontRenderer.font;
      g.setFont(font);
      int totalHeight = lineHeight;
      int lineWidth = 0;
      int length = text.length;
      // First pass measures the page's height by wrapping at 156 pixels and counting '&' breaks up
      // to the page's '$'. The height centers the page vertically.
      for (int k = scrollStart; k < length; k++) {
         char ch;
         if ((ch = text[k]) == '&') {
            totalHeight += lineHeight;
         } else {
            if (ch == '$') {
               break;
            }
            int width = textRenderer.charWidth(ch);
            if (lineWidth + width > 156) {
               totalHeight += lineHeight;
               lineWidth = width;
            } else {
               lineWidth += width;
            }
         }
      }
      int x = 10;
      int y;
      // A page of 60 pixels starts at (220 - 60) >> 1 = 80; a page taller than 200 would start
      // above 10, so it starts at 10 and scrolls up by scrollIndent.
      if ((y = 220 - totalHeight >> 1) < 10) {
         y = 10 - scrollIndent;
      }
      int rowWidth = 0;
      // Second pass draws only the revealed chars, applying the same wrapping so lines break where
      // the measure pass expected.
      for (int k = 0; k <= scrollEnd; k++) {
         char ch;
         if ((ch = text[k + scrollStart]) == '&') {
            x = 10;
            y += lineHeight;
            rowWidth = 0;
         } else if (ch != '$') {
            int width = font.charWidth(ch);
            if (rowWidth + width > 156) {
               x = 10;
               y += lineHeight;
               rowWidth = width;
            } else {
               rowWidth += width;
            }
            g.drawChar(ch, x, y, 0);
            x += font.charWidth(ch);
         }
      }
      // Once the last drawn line passes y 180, the page scrolls up by one more line.
      if (y > 180) {
         scrollIndent += lineHeight;
      }
      // Every fourth frame reveals one more char and skips any run of '&', so line breaks never
      // cost a reveal step. Revealing stops at the page's '$' or the text's last char.
      scrollTick++;
      if (scrollTick >= 4) {
         scrollTick = 0;
         int pos;
         if ((pos = scrollStart + scrollEnd) < text.length - 1 && text[pos] != '$') {
            pos++;
            for (char next = text[pos]; next == '&'; next = text[pos]) {
               pos++;
               if (pos >= text.length) {
                  break;
               }
            }
            scrollEnd = pos - scrollStart;
         }
      }
      GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 3,
            176 - skipImage.getWidth() >> 1, 214, 36);
      g.drawString("\u8df3\u8fc7", 176, 220, 40);
   }

   /**
    * Advances one tick of game logic, only in state 2. Modes take over in order: text mode,
    * tutorial script, hint box, camera pan, menu, dialog, then normal play. Each of them except
    * the script returns before normal play runs.
    */
   public final void update() {
      switch (gameState) {
      case 2: {
         if (textMode) {
            // Text mode ends only when keyPressed has set GAMEOVER; then shop flags are cleared,
            // the screen is torn down, and the main menu is pushed.
            if (Game.getVar("GAMEOVER") == 1) {
               Game.smsShop.actionOpen = false;
               Game.smsShop.sending = false;
               Game.smsShop.resultOpen = false;
               Game.smsShop.noticeOpen = false;
               Clock.popLayer();
               resetState();
               Game.script = null;
               menuLocked = false;
               MainMenuScreen menu = new MainMenuScreen();
               Clock.pushLayer(menu);
               menu.onShow();
            }
            return;
         }
         if (!inMenu) {
            // Game time stops while the menu is open.
            Clock.timeBase++;
         }
         scriptBlock: {
            if (scriptRunning && !scriptWaiting) {
               // Each command starts with a short that is skipped, then an op byte: 200 runs a
               // menu action, 201 sets the highlight rectangle, 202 clears it, 203 shows a message
               // and waits. Unknown ops are skipped. The loop runs commands until one waits or
               // scriptLength is reached.
               while (scriptPos < scriptLength) {
                  scriptReader.readShort();
                  scriptOp = scriptReader.readByte() & 0xff;
                  switch (scriptOp) {
                  case 200: {
                     short action = scriptReader.readShort();
                     dialogPanel.resetScroll();
                     // Actions drive the menu for a tutorial: 1 and 11 open the inventory at an
                     // item, 2 and 12 open its action popup, 3 opens the upgrade screen, 4
                     // upgrades with no gold or roll, 13 equips, 21 fills rage, 31 and 32 open and
                     // learn a skill, 41 and 42 open the quest tab and the minimap.
                     switch (action) {
                     case 1:
                        selectEquipment(player.helmet.getId());
                        refreshItemList();
                        inMenu = true;
                        menuState = 1;
                        cursorActive = true;
                        break;
                     case 2:
                        openItemActions(hoveredItem);
                        actionCursor = 1;
                        break;
                     case 3: {
                        itemActionOpen = false;
                        menuState = 8;
                        selectedItem = hoveredItem;
                        updateStatText();
                        shopIndex = 0;
                        int length = skillBarIds.length;
                        for (int k = 0; k < length; k++) {
                           if (skillBarIds[k] == selectedSkillId) {
                              shopIndex = k;
                              break;
                           }
                        }
                        updateUpgradeInfo();
                        break;
                     }
                     case 4:
                        applyUpgrade();
                        consumeUpgradeStone();
                        break;
                     case 11:
                        inMenu = true;
                        menuState = 1;
                        refreshItemList();
                        selectEquipment((short) selectedSkillId);
                        cursorActive = true;
                        break;
                     case 12:
                        openItemActions(hoveredItem);
                        break;
                     case 13: {
                        itemActionOpen = false;
                        Item2 equipped;
                        if ((equipped = player.getItemBySlot(hoveredItem.getKind())) != null) {
                           equipped.remove();
                           player.unequipSlot(equipped.getKind());
                           player.recalcStats();
                        }
                        player.equipItem(hoveredItem);
                        hoveredItem.apply();
                        player.recalcStats();
                        break;
                     }
                     case 21:
                        player.rage = 100;
                        break;
                     case 31:
                        inMenu = true;
                        menuState = 2;
                        cursorActive = true;
                        updateSkillDesc();
                        break;
                     case 32:
                        player.skillPoints--;
                        // Learns the skill directly, with none of the point or gold checks the
                        // skill tab makes in keyPressed.
                        player.spendExp(skillIndex);
                        player.skillLevels[skillIndex]++;
                        updateSkillDesc();
                        Game.player.recalcStats();
                        break;
                     case 41:
                        inMenu = true;
                        menuState = 3;
                        refreshSkillDesc();
                        cursorActive = true;
                        break;
                     case 42:
                        menuState = 4;
                        break;
                     default:
                        break;
                     }
                     break;
                  }
                  case 201:
                     scriptRectX = scriptReader.readShort();
                     scriptRectY = scriptReader.readShort();
                     scriptRectW = scriptReader.readShort();
                     scriptRectH = scriptReader.readShort();
                     scriptRectOn = true;
                     break;
                  case 202:
                     scriptRectOn = false;
                     scriptRectX = 0;
                     scriptRectY = 0;
                     scriptRectW = 0;
                     scriptRectH = 0;
                     break;
                  case 203: {
                     String message = scriptReader.readString();
                     short messageId = scriptReader.readShort();
                     dialogPanel.value = messageId;
                     dialogPanel.showMessageText(message);
                     scriptWaiting = true;
                     break;
                  }
                  default:
                     break;
                  }
                  if (scriptWaiting) {
                     // Waits for keyPressed to clear scriptWaiting and advance scriptPos.
                     break scriptBlock;
                  }
                  scriptPos++;
               }
               // When the script ends its one-shot flag is set so the same script is not played
               // again; every code except 3 also closes the menu.
               switch (scriptCode) {
               case 1:
                  eventFlagA = true;
                  inMenu = false;
                  break;
               case 2:
                  eventFlagB = true;
                  inMenu = false;
                  break;
               case 3:
                  eventFlagD = true;
                  break;
               case 4:
                  eventFlagE = true;
                  inMenu = false;
                  break;
               case 5:
                  eventFlagF = true;
                  inMenu = false;
                  break;
               default:
                  break;
               }
               scriptRunning = false;
            }
         }
         // While the hint box is up, layers animate but units and the player stay idle, and
         // keyState is cleared every tick so a held key advances only once.
         if (autoPathing) {
            Game.actorLayer.update();
            Game.effectLayer.update();
            Game.groundLayer.update();
            if (!keyHandler.isPressed(14) && !keyHandler.isPressed(5)) {
               keyHandler.keyState = 0;
               break;
            }
            keyHandler.keyState = 0;
            // If the page stopped before the last char, the next page starts where it stopped;
            // otherwise the box closes and callback gets (0, 0, null). hintWidth 0 means nothing
            // was drawn yet, and the key is ignored.
            if (hintWidth != 0) {
               if (hintWidth < activeHint.length - 1) {
                  hintIndex = hintWidth;
                  break;
               }
               autoPathing = false;
               callback.onResult(0, 0, null);
               hintIndex = hintWidth;
               eventArg = 0;
            }
            return;
         }
         // Pans by cameraSpeedX/Y per tick until within 15 pixels, then snaps. The speeds are
         // added as given, so their signs must point at the target for the pan to end. On arrival
         // callback is notified once and cleared.
         if (cameraMoving) {
            if (viewX == cameraTargetX && viewY == cameraTargetY) {
               cameraMoving = false;
               if (callback != null) {
                  callback.onResult(0, 0, null);
                  callback = null;
               }
            } else {
               if (viewX != cameraTargetX) {
                  if (Math.abs(viewX - cameraTargetX) < 15) {
                     viewX = cameraTargetX;
                  } else {
                     viewX += cameraSpeedX;
                  }
               }
               if (viewY != cameraTargetY) {
                  if (Math.abs(viewY - cameraTargetY) < 15) {
                     viewY = cameraTargetY;
                  } else {
                     viewY += cameraSpeedY;
                  }
               }
            }
            Game.actorLayer.update();
            Game.effectLayer.update();
            Game.groundLayer.update();
            return;
         }
         // The world is frozen while the menu is open; only an open dialog keeps updating.
         if (inMenu) {
            if (dialogPanel.isActive()) {
               dialogPanel.update();
               return;
            }
            return;
         }
         if (dialogPanel.isActive()) {
            Game.actorLayer.update();
            Game.effectLayer.update();
            Game.groundLayer.update();
            dialogPanel.update();
            return;
         }
         // Normal play runs only when no prompt box or shop is open; otherwise the world stays
         // frozen.
         if (!promptBox.isPopupOpen() && !shopOpen) {
            if (!running) {
               updateScript();
            }
            statusPanel.update();
            if (Game.player != null) {
               player.think();
            }
            Game.actorLayer.update();
            unitManager.updateUnits();
            Game.effectLayer.update();
            Game.groundLayer.update();
            // After a conversation ends, the unit spoken to turns back to the direction saved in
            // targetFacing.
            if (talking && (Game.script == null || Game.script.isFinished())) {
               talking = false;
               if (targetUnit != null) {
                  targetUnit.direction = targetFacing;
                  targetUnit.refresh();
                  targetUnit = null;
               }
            }
            // Ages every queued number by one tick; after 8 ticks a number is removed and
            // effectHead moves past it, so entries expire in the order they were added.
            if (effectHead >= 0) {
               int idx = effectHead;
               while (idx != effectTail) {
                  effectTimers[idx]++;
                  if (effectTimers[idx] >= 8) {
                     effectSprites[idx] = null;
                     effectTimers[idx] = 0;
                     effectHead = idx + 1;
                     if (effectHead >= 20) {
                        effectHead = 0;
                     }
                  }
                  if (++idx >= 20) {
                     idx = 0;
                  }
               }
            }
            if (cameraLocked) {}
            unitManager.processAutoAttack();
            // One-shot delay: the first tick records the start time, and after timerDelay ms a
            // listener with opcode 42 gets runStep and eventArg. Both fields then reset.
            if (timerDelay != 0L) {
               if (timerStart == 0L) {
                  timerStart = System.currentTimeMillis();
               }
               if (System.currentTimeMillis() - timerStart >= timerDelay) {
                  if (callback != null && callback.opcode == 42) {
                     callback.onResult(runStep, eventArg, null);
                  }
                  timerDelay = 0L;
                  timerStart = 0L;
               }
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Runs on its own thread until running is cleared, sleeping 50 ms between steps. gameState
    * picks the job: 1 stops music, loads resources and runs the opening script, 3 loads a save, 4
    * writes a save and returns at once.
    */
   public final void run() {
      while (running) {
         switch (gameState) {
         case 1:
            switch (runStep) {
            case 0:
               MusicPlayer.getInstance().stopRequested = true;
               Clock.sleep(50);
               SmsShopScreen.resetSkillCounts();
               Clock.sleep(50);
               promptBox.saveSettings();
               Clock.sleep(50);
               break;
            case 1:
               TileMap.initBuffer();
               loadResources();
               break;
            case 2:
               Game.script = new DialogListener("scene1_1");
               break;
            default:
               // From step 3 on, the worker runs the opening script each step until the script is
               // gone or gameState leaves 1.
               updateScript();
               if (Game.script != null && gameState == 1) {
                  break;
               }
               running = false;
               break;
            }
            runStep++;
            break;
         case 3:
            // Exceptions are caught per step and the step counter still advances, so one failing
            // step does not stop later steps from running.
            try {
               switch (runStep) {
               case 1:
                  MusicPlayer.getInstance().stopRequested = true;
                  loadResources();
                  break;
               case 2:
                  if (Game.player == null) {
                     player = new Player2();
                     player.name = "\u6768\u5c0f\u98ce";
                     Game.player = player;
                     player.loadData("role1.dat");
                     player.direction = 1;
                     player.reset();
                  }
                  break;
               case 3: {
                  resetState();
                  ByteArrayInputStream bytes = new ByteArrayInputStream(Game.saveData);
                  DataInputStream in = new DataInputStream(bytes);
                  // Skips the header's level and gold and keeps the map name for the banner; the
                  // rest is read in the order saveState wrote it.
                  in.readShort();
                  in.readInt();
                  saveName = in.readUTF().toCharArray();
                  unitManager.loadUnits(in);
                  Game.map.load(in);
                  player.load(in);
                  Game.loadVars(in);
                  MusicPlayer.getInstance().readState(in);
                  if (in.readBoolean()) {
                     String scriptName = in.readUTF();
                     Game.script = new DialogListener(scriptName);
                     // skipTo counts from the command already read, so pc + 1 leaves the reader on command pc.
                     Game.script.skipTo(in.readInt() + 1);
                  }
                  eventFlagA = in.readBoolean();
                  eventFlagB = in.readBoolean();
                  eventFlagC = in.readBoolean();
                  eventFlagD = in.readBoolean();
                  eventFlagE = in.readBoolean();
                  player.rage = in.readShort();
                  menuLocked = in.readBoolean();
                  // menuLocked is read to keep the stream in step, then always cleared.
                  menuLocked = false;
                  cutsceneFlag = in.readBoolean();
                  Item2.loaded = in.readBoolean();
                  player.refreshItems();
                  break;
               }
               case 4:
                  // Final load step: enters play mode, pulls the camera onto the player, and
                  // starts the map-name banner from phase 0.
                  inMenu = false;
                  enterGameMode();
                  clampCamera();
                  Game.setVar("saveStatus", 1);
                  skillReady = false;
                  skillCasting = false;
                  setSpriteSlot(0);
                  running = false;
                  showingCoinText = true;
                  popupPhase = 0;
                  popupHeight = 0;
                  popupTimer = 0;
                  SmsShopScreen.showUnlockNotices();
                  break;
               default:
                  break;
               }
            } catch (Exception e) {}
            runStep++;
            break;
         // Writes the save then waits one second so the saving label stays visible. It returns
         // directly and ends the thread after switching back to state 2.
         case 4: {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
               // Header: level, gold and current map name (empty off the minimap), then the full state.
               out.writeShort(player.getLevel());
               out.writeInt(player.gold);
               out.writeUTF(saveName == null ? "" : new String(saveName));
               saveState(out);
               Game.writeSave(bytes.toByteArray());
               out.close();
               bytes.close();
               Thread.sleep(1000L);
            } catch (Exception e) {}
            promptBox.saveSettings();
            gameState = 2;
            saving = false;
            running = false;
            return;
         }
         default:
            break;
         }
         try {
            Thread.sleep(50L);
         } catch (Exception e) {}
      }
   }

   /**
    * Drops a finished script, clearing callback if it pointed at it. Otherwise it ends any flash
    * mode before each attempt and runs the script only when it says it can run.
    */
   private void updateScript() {
      DialogListener script;
      if ((script = Game.script) == null) {
         return;
      }
      if (script.isFinished()) {
         if (callback == Game.script) {
            callback = null;
         }
         Game.script = null;
         uiSprites.release(27);
         return;
      }
      setSpriteSlot(0);
      if (!script.canRun()) {
         return;
      }
      script.run();
   }

   /**
    * Input is routed to the first mode that applies: loading, worker or save load; text mode;
    * tutorial script; transition; scroll text; hint box; shop; dialog; prompt box; menu; menu
    * lock; then world keys. Key codes come in pairs such as -5 with 53 ('5') and -4 with 54 ('6'),
    * so both key sets work.
    */
   public final void keyPressed(int key) {
      if (loading) {
         return;
      }
      if (running) {
         return;
      }
      if (gameState == 3) {
         return;
      }
      if (textMode) {
         if (key == -7) {
            Game.setVar("GAMEOVER", 1);
         }
         return;
      }
      // During a script, only a confirm key on a waiting message (op 203) does anything: it closes
      // the message and moves past that command.
      if (scriptRunning) {
         switch (scriptOp) {
         case 203:
            if (key != -5 && key != 53) {
               break;
            }
            dialogPanel.close();
            scriptWaiting = false;
            scriptPos++;
            break;
         default:
            break;
         }
         return;
      }
      if (transitionActive) {
         return;
      }
      if (scrollingText) {
         int pos = scrollStart + scrollEnd;
         char ch = scrollText[pos];
         switch (key) {
         // Skip key: at the text's last char it ends; mid-page it reveals up to the page's '$' or
         // the last char; on a '$' it moves to the next page. With scrollStart 0 and '$' at 40, a
         // first press sets scrollEnd to 40 and the next press starts the page at 41.
         case -7:
            if (pos == scrollText.length - 1) {
               scrollingText = false;
               callback.onResult(0, 0, null);
               return;
            }
            if (ch != '$') {
               int length = scrollText.length;
               for (int k = pos; k < length; k++) {
                  if (scrollText[k] == '$' || k == length - 1) {
                     scrollEnd = k - scrollStart;
                     return;
                  }
               }
               return;
            }
            scrollStart += scrollEnd + 1;
            scrollEnd = 0;
            if (scrollStart >= scrollText.length) {
               scrollingText = false;
               callback.onResult(0, 0, null);
            }
            break;
         // Confirm key reveals to the next '&' or '$' rather than the whole page, so each press
         // completes one line; on a break char it jumps to the next page the same way.
         case -5:
         case 53:
            if (pos == scrollText.length - 1) {
               scrollingText = false;
               callback.onResult(0, 0, null);
               return;
            }
            if (ch != '&' && ch != '$') {
               int k = pos;
               int length = scrollText.length;
               while (k < length) {
                  if (scrollText[k] != '&' && k != length - 1) {
                     if (scrollText[k] != '$' && k != length - 1) {
                        k++;
                        continue;
                     }
                     scrollEnd = k - scrollStart;
                     return;
                  }
                  scrollEnd = k - scrollStart;
                  return;
               }
               return;
            }
            scrollStart += scrollEnd + 1;
            scrollEnd = 0;
            if (scrollStart >= scrollText.length) {
               scrollingText = false;
               callback.onResult(0, 0, null);
            }
            return;
         default:
            break;
         }
         return;
      }
      if (autoPathing) {
         keyHandler.keyPressed(key);
         return;
      }
      if (shopOpen) {
         // With no cursor, keys work the tab bar: the right soft key closes the shop and reports
         // 100, confirm or down enters the grid, and left or right flips between buy (6) and sell
         // (7).
         if (!cursorActive) {
            switch (key) {
            case -7:
               shopOpen = false;
               autoRefine = false;
               if (callback != null) {
                  callback.onResult(100, 0, null);
               }
               return;
            case -5:
            case -2:
            case 56:
               cursorActive = true;
               cursorIndex = 0;
               pageIndex = 0;
               selectedItemName = null;
               selectedItemDesc = null;
               updateShopSelection();
               return;
            case -4:
            case -3:
            case 52:
            case 54:
               if (menuState == 6) {
                  menuState = 7;
                  itemList = player.getBuffItems();
               } else {
                  menuState = 6;
               }
               cursorIndex = 0;
               pageIndex = 0;
               selectedItemName = null;
               selectedItemDesc = null;
               updateShopSelection();
               return;
            default:
               return;
            }
         }
         if (promptBox.isPopupOpen()) {
            promptBox.handleKey(key);
            return;
         }
         if (buyDialogOpen) {
            // Count dialog: right raises the count up to the stack when selling or 1000 when
            // buying, left lowers it to 0, and confirm with 0 just closes. countIncreasing is set
            // by the left keys and picks which arrow nudges for one frame.
            switch (key) {
            case -7:
               buyDialogOpen = false;
               break;
            case -6:
            case -5:
            case 53:
               buyDialogOpen = false;
               if (buyCount != 0) {
                  if (menuState == 6) {
                     Item item = Game.getItem(currentItemId);
                     int cost;
                     // Buying 3 at price 50 costs 150; with less gold the no-money offer appears
                     // and nothing is bought.
                     if ((cost = buyCount * item.getPrice()) > player.gold) {
                        showNoMoney();
                        break;
                     }
                     player.gold -= cost;
                     player.grantItem(currentItemId, buyCount);
                     StringBuffer buffer = new StringBuffer();
                     buffer.append("\u7269\u54c1\u8d2d\u4e70\u6210\u529f, \u5171\u82b1\u8d39");
                     buffer.append(cost);
                     buffer.append("\u91d1");
                     dialogPanel.showMessage(buffer.toString().toCharArray());
                     updateShopSelection();
                     itemList = player.getBuffItems();
                     return;
                  }
                  dialogPanel.value = 5;
                  dialogPanel.showYesNo("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
                  return;
               }
               break;
            case -4:
            case 54:
               countIncreasing = false;
               if (menuState == 7) {
                  if (buyCount < sellItem.count) {
                     buyCount++;
                     updateCountWidth();
                     arrowBlink = true;
                  }
                  return;
               }
               if (buyCount < 1000) {
                  buyCount++;
                  updateCountWidth();
                  arrowBlink = true;
               }
               return;
            case -3:
            case 52:
               countIncreasing = true;
               if (buyCount > 0) {
                  buyCount--;
                  updateCountWidth();
                  arrowBlink = true;
               }
               return;
            default:
               break;
            }
            return;
         }
         if (dialogPanel.isActive()) {
            dialogPanel.handleKey(key);
            return;
         }
         switch (key) {
         case -7:
            cursorActive = false;
            selectedItemName = null;
            selectedItemDesc = null;
            break;
         case -6:
         case -5:
         case 53: {
            if (menuState == 7) {
               if (sellItem != null) {
                  if (sellItem.count > 1) {
                     buyDialogOpen = true;
                     buyCount = sellItem.count;
                     updateCountWidth();
                     return;
                  }
                  dialogPanel.value = 5;
                  dialogPanel.showYesNo("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
                  return;
               }
               break;
            }
            // Items 18 and 19 can be bought three times in total; 18 to 21 are bought one at a
            // time through a yes/no with value 113, which resume handles.
            if (currentItemId == 18 && Item2.hpStoneBought >= 3 || currentItemId == 19 && Item2.mpStoneBought >= 3) {
               dialogPanel.showMessageText("\u8be5\u7269\u54c1\u53ea\u80fd\u8d2d\u4e703\u6b21\uff0c\u60a8\u5df2\u7ecf\u8d2d\u4e70\u4e86\u4e09\u6b21\uff0c\u4e0d\u80fd\u518d\u8d2d\u4e70\u4e86.");
               return;
            }
            if (currentItemId == 18 || currentItemId == 19 || currentItemId == 20 || currentItemId == 21) {
               StringBuffer buffer = new StringBuffer();
               Item item = Game.getItem(currentItemId);
               buffer.append("\u8d2d\u4e70");
               buffer.append(item.name);
               buffer.append("\u9700\u82b1\u8d39");
               buffer.append(item.getPrice());
               buffer.append(", \u786e\u8ba4\u8d2d\u4e70\u5417");
               dialogPanel.value = 113;
               dialogPanel.showYesNo(buffer.toString().toCharArray());
               return;
            }
            buyDialogOpen = true;
            buyCount = 1;
            updateCountWidth();
            return;
         }
         case -4:
         case 54: {
            dialogPanel.resetScroll();
            int oldCursor = cursorIndex;
            int oldPage = pageIndex;
            // Moving right past column 5 wraps to the next row; if that position is empty, the old
            // position is restored.
            cursorIndex++;
            if (cursorIndex >= 6) {
               cursorIndex = 0;
               pageIndex++;
            }
            if (!updateShopSelection()) {
               cursorIndex = oldCursor;
               pageIndex = oldPage;
               updateShopSelection();
            }
            return;
         }
         case -3:
         case 52:
            dialogPanel.resetScroll();
            if (pageIndex == 0 && cursorIndex == 0) {
               break;
            }
            cursorIndex--;
            if (cursorIndex < 0) {
               pageIndex--;
               cursorIndex = 5;
            }
            updateShopSelection();
            return;
         case -2:
         case 56:
            dialogPanel.resetScroll();
            pageIndex++;
            if (!updateShopSelection()) {
               pageIndex--;
               updateShopSelection();
               return;
            }
            return;
         // Up on row 0 returns to the tab bar.
         case -1:
         case 50:
            dialogPanel.resetScroll();
            if (pageIndex == 0) {
               cursorActive = false;
               selectedItemName = null;
               selectedItemDesc = null;
               return;
            }
            pageIndex--;
            updateShopSelection();
            return;
         default:
            break;
         }
         return;
      }
      if (dialogPanel.isActive()) {
         keyHandler.keyPressed(key);
         return;
      }
      if (promptBox != null && promptBox.isPopupOpen()) {
         promptBox.handleKey(key);
         return;
      }
      // Without a cursor, keys work the menu tab bar: tabs 0..5 wrap in both directions, and
      // confirm or down enters the tab.
      if (inMenu) {
         if (!cursorActive) {
            dialogPanel.resetScroll();
            switch (key) {
            case -7:
               inMenu = false;
               break;
            case -6:
            case -5:
            case -2:
            case 53:
            case 56:
               enterMenuTab();
               break;
            case -4:
            case 54:
               menuState++;
               if (menuState > 5) {
                  menuState = 0;
               }
               refreshSkillDesc();
               break;
            case -3:
            case 52:
               menuState--;
               if (menuState < 0) {
                  menuState = 5;
               }
               refreshSkillDesc();
               break;
            default:
               break;
            }
         } else {
            menuKeys: switch (menuState) {
            case 1:
               // While the item action popup is open it takes all keys; confirm runs the command
               // at actionCursor.
               if (itemActionOpen) {
                  switch (key) {
                  case -7:
                     itemActionOpen = false;
                     actionText = null;
                     break;
                  case -6:
                  case -5:
                  case 53:
                     applyItemAction();
                     break;
                  case -2:
                  case 56:
                     if (actionCursor < actionCount - 1) {
                        actionCursor++;
                     }
                     break;
                  case -1:
                  case 50:
                     if (actionCursor > 0) {
                        actionCursor--;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }
               switch (key) {
               case -7:
                  break;
               case -6:
               case -5:
               case 53:
                  openItemActions(hoveredItem);
                  break menuKeys;
               case -4:
               case 54: {
                  // Right moves along the row; on the bag row at its end it scrolls the list while
                  // more than six items lie past itemScroll.
                  int length = rowLength();
                  if (selectedIndex < length - 1) {
                     selectedIndex++;
                     updateDescription();
                     break menuKeys;
                  }
                  if (selectedTab == 2 && itemList != null && itemList.length > itemScroll + 6) {
                     itemScroll++;
                     updateDescription();
                  }
                  break menuKeys;
               }
               case -3:
               case 52:
                  if (selectedIndex > 0) {
                     selectedIndex--;
                     updateDescription();
                     break menuKeys;
                  }
                  if (selectedTab == 2 && itemScroll > 0) {
                     itemScroll--;
                     updateDescription();
                  }
                  break menuKeys;
               case -2:
               case 56:
                  if (selectedTab < 2) {
                     selectedTab++;
                     clampSelection();
                     updateDescription();
                  }
                  break menuKeys;
               case -1:
               case 50:
                  if (selectedTab != 0) {
                     selectedTab--;
                     clampSelection();
                     updateDescription();
                     break menuKeys;
                  }
                  // Left on tab 0, like the right soft key, falls through to leaving the grid for
                  // the tab bar.
                  break;
               default:
                  break menuKeys;
               }
               cursorActive = false;
               break;
            case 2:
               switch (key) {
               case -7:
                  skillIndex = 0;
                  updateSkillDesc();
                  cursorActive = false;
                  break;
               case -6:
               case -5:
               case 53: {
                  String reason;
                  if ((reason = player.getSkillRequirement(skillIndex)) == null) {
                     // Learning needs no unmet requirement, at least one skill point and enough
                     // gold; only then is a yes/no shown with value 9, which resume applies.
                     if (player.skillPoints <= 0) {
                        dialogPanel.showMessage("\u6280\u80fd\u70b9\u4e0d\u8db3".toCharArray());
                        break;
                     }
                     if (player.gold < player.getUpgradeCost(skillIndex)) {
                        dialogPanel.showMessage("\u60a8\u7684\u91d1\u5e01\u4e0d\u8db3".toCharArray());
                        break;
                     }
                     dialogPanel.listener = this;
                     dialogPanel.value = 9;
                     dialogPanel.showYesNo("\u662f\u5426\u5b66\u4e60\u8fd9\u4e2a\u6280\u80fd\uff1f".toCharArray());
                     break;
                  }
                  dialogPanel.showMessage(reason.toCharArray());
                  break;
               }
               // Nodes 0 and 1 sit left of nodes 3 and 4, with 2 below the middle and 5 at the
               // bottom, so left and right pair 0 with 3 and 1 with 4.
               case -4:
               case 54:
                  if (skillIndex == 0) {
                     skillIndex = 3;
                  } else if (skillIndex == 1) {
                     skillIndex = 4;
                  }
                  updateSkillDesc();
                  break;
               case -3:
               case 52:
                  if (skillIndex == 3) {
                     skillIndex = 0;
                  } else if (skillIndex == 4) {
                     skillIndex = 1;
                  }
                  updateSkillDesc();
                  break;
               // Down walks 0 to 1 to 2 to 5 and 3 to 4 to 2; up reverses these steps, and nodes 0
               // and 3 stay put.
               case -2:
               case 56:
                  if (skillIndex < 2) {
                     skillIndex++;
                  } else if (skillIndex == 2) {
                     skillIndex = 5;
                  } else if (skillIndex == 3) {
                     skillIndex = 4;
                  } else if (skillIndex == 4) {
                     skillIndex = 2;
                  }
                  updateSkillDesc();
                  break;
               case -1:
               case 50:
                  if (skillIndex < 3 && skillIndex > 0) {
                     skillIndex--;
                  } else if (skillIndex == 4) {
                     skillIndex = 3;
                  } else if (skillIndex == 5) {
                     skillIndex = 2;
                  }
                  updateSkillDesc();
                  break;
               default:
                  break;
               }
               player.recalcStats();
               break;
            case 3:
               switch (key) {
               case -7:
                  cursorActive = false;
                  dialogPanel.resetScroll();
                  break;
               case -2:
               case 56:
                  // Two quest rows are visible; the top row follows the selection so it stays
                  // within the pair.
                  if (questScroll < questMaxIndex) {
                     questScroll++;
                     if (questScroll - questTopIndex >= 2) {
                        questTopIndex++;
                     }
                     dialogPanel.resetScroll();
                  }
                  break;
               case -1:
               case 50:
                  if (questScroll > 0) {
                     questScroll--;
                     if (questTopIndex > questScroll) {
                        questTopIndex--;
                     }
                     dialogPanel.resetScroll();
                  }
                  break;
               default:
                  break;
               }
               break;
            case 5:
               switch (subState) {
               case 0:
                  switch (key) {
                  case -7:
                     cursorActive = false;
                     break;
                  case -6:
                  case -5:
                  case 53:
                     switch (menuCursor) {
                     case 0:
                        dialogPanel.yOffset = -88;
                        // Saving is refused while the first pending target is a hostile, active
                        // unit; otherwise a yes/no with value 10 starts the save thread from
                        // resume.
                        if (unitManager.pendingTargets[0] != null && unitManager.pendingTargets[0].hostile
                              && unitManager.pendingTargets[0].active) {
                           dialogPanel.showMessage("\u76ee\u524d\u65e0\u6cd5\u5b58\u6863".toCharArray());
                           break;
                        }
                        dialogPanel.value = 10;
                        if (!Game.hasSaveData()) {
                           dialogPanel.showYesNo("\u662f\u5426\u4fdd\u5b58\u6e38\u620f?".toCharArray());
                           break;
                        }
                        dialogPanel.showYesNo("\u4fdd\u5b58\u6e38\u620f\u5c06\u8986\u76d6\u539f\u6709\u5b58\u6863\uff0c\u662f\u5426\u786e\u8ba4\uff1f"
                              .toCharArray());
                        break;
                     case 1:
                        dialogPanel.yOffset = -88;
                        if (!Game.hasSaveData()) {
                           dialogPanel.showMessage("\u60a8\u6ca1\u6709\u5b58\u6863".toCharArray());
                           break;
                        }
                        dialogPanel.listener = this;
                        dialogPanel.value = 6;
                        dialogPanel.showYesNo("\u662f\u5426\u8bfb\u53d6\u5b58\u6863?".toCharArray());
                        break;
                     case 2: {
                        MusicPlayer music = MusicPlayer.getInstance();
                        music.musicEnabled = !music.musicEnabled;
                        if (music.musicEnabled) {
                           menuLabels[2][3] = '\u5f00';
                           break;
                        }
                        menuLabels[2][3] = '\u5173';
                        break;
                     }
                     case 3:
                        subState = 3;
                        scrollOffset = 0;
                        break;
                     case 4: {
                        char[] question = "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?".toCharArray();
                        dialogPanel.value = 4;
                        dialogPanel.showYesNo(question);
                        break;
                     }
                     default:
                        break;
                     }
                     break;
                  case -2:
                  case 56:
                     if (!cursorActive) {
                        cursorActive = true;
                        menuCursor = 0;
                        break;
                     }
                     if (menuCursor < menuLabels.length - 1) {
                        menuCursor++;
                     }
                     break;
                  case -1:
                  case 50:
                     if (menuCursor == 0) {
                        cursorActive = false;
                        break;
                     }
                     menuCursor--;
                     break;
                  default:
                     break;
                  }
                  break;
               case 3:
                  switch (key) {
                  case -7:
                     subState = 0;
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
               break;
            case 8:
               switch (key) {
               case -7:
                  menuState = 1;
                  refreshItemList();
                  updateDescription();
                  break;
               case -6:
               case -5:
               case 53: {
                  // Upgrading needs an item below its cap, the chosen stone and gold for the
                  // level's cost. The stone at index 0 always succeeds; others roll 1..100 against
                  // upgradeRates, so a level 3 item succeeds on rolls up to 70. Gold and one stone
                  // are spent either way.
                  if (!canUpgrade) {
                     dialogPanel.showMessageText("\u5df2\u7ecf\u5347\u5230\u6ee1\u7ea7\uff0c\u65e0\u6cd5\u518d\u5347\u7ea7\u4e86");
                     break;
                  }
                  if (upgradeTarget == null) {
                     char[] message = "\u60a8\u5347\u7ea7\u7528\u7684\u77f3\u5934\u4e0d\u8db3\uff01".toCharArray();
                     dialogPanel.showMessage(message);
                     break;
                  }
                  int cost = upgradeCost(selectedItem.level);
                  if (player.gold < cost) {
                     showNoMoney();
                     break;
                  }
                  boolean success = true;
                  if (shopIndex != 0) {
                     int rate = upgradeRates[selectedItem.level - 1];
                     if (Game.randRange(1, 100) > rate) {
                        success = false;
                     }
                  }
                  if (!success) {
                     dialogPanel.showMessageText("\u5f88\u9057\u61be\uff0c\u5347\u7ea7\u5931\u8d25\u4e86");
                  } else {
                     dialogPanel.showMessageText("\u606d\u559c\u4f60\uff0c\u5347\u7ea7\u6210\u529f");
                     applyUpgrade();
                  }
                  player.gold -= cost;
                  consumeUpgradeStone();
                  break;
               }
               case -4:
               case 54:
                  if (shopIndex < skillBarIds.length - 1) {
                     shopIndex++;
                     updateUpgradeInfo();
                  }
                  break;
               case -3:
               case 52:
                  if (shopIndex > 0) {
                     shopIndex--;
                     updateUpgradeInfo();
                  }
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }
         // keyState is kept only on the minimap tab and cleared after every other menu key.
         if (menuState != 4) {
            keyHandler.keyState = 0;
         }
         return;
      }
      if (menuLocked) {
         return;
      }
      // The left soft key opens the menu on tab 0 unless a skill is ready, in which case the key
      // reaches the player.
      if (!skillReady && key == -6) {
         inMenu = true;
         refreshItemList();
         cursorActive = false;
         menuState = 0;
         subState = 0;
         enterMenuTab();
         return;
      }
      if (key == -7) {
         if (promptBox != null) {
            promptBox.openMenu();
         }
         return;
      }
      if (Game.player != null) {
         player.keyPressed(key);
      }
      keyHandler.keyPressed(key);
   }

   public final DialogListener getItem() {
      return callback;
   }

   /**
    * Handles a yes answer, chosen by the value set before the dialog opened: 4 main menu, 5 sell,
    * 6 load, 9 learn skill, 10 save, 112 equip item 0, 113 buy a stone, and others forward to the
    * listener or prompt box.
    */
   public final void resume() {
      switch (dialogPanel.value) {
      case 4: {
         if (Game.smsShop != null) {
            Game.smsShop.actionOpen = false;
            Game.smsShop.sending = false;
            Game.smsShop.resultOpen = false;
            Game.smsShop.noticeOpen = false;
         }
         Clock.popLayer();
         Game.screen = null;
         Game.script = null;
         MainMenuScreen menu = new MainMenuScreen();
         Clock.pushLayer(menu);
         menu.onShow();
         return;
      }
      case 5:
         if (sellItem != null) {
            int qty = 1;
            if (sellItem.count > 1) {
               qty = buyCount;
            }
            // Sells for half the price rounded down per item, so 3 items priced 101 give 50 * 3 =
            // 150 gold.
            int gold = (sellItem.item.getPrice() >> 1) * qty;
            player.gold += gold;
            StringBuffer buffer = new StringBuffer();
            buffer.append("\u7269\u54c1\u5356\u51fa\u6210\u529f, \u83b7\u5f97");
            buffer.append(gold);
            buffer.append("\u91d1");
            dialogPanel.showMessage(buffer.toString().toCharArray());
            player.removeItemCount(sellItem.getId(), qty);
            itemList = player.getBuffItems();
            sellItem = null;
            // If the selling emptied the current cell, the cursor steps back one cell, wrapping to
            // the previous row's last column.
            if (!updateShopSelection() && (pageIndex != 0 || cursorIndex != 0)) {
               cursorIndex--;
               if (cursorIndex < 0) {
                  cursorIndex = 5;
                  pageIndex--;
                  updateShopSelection();
               }
               updateShopSelection();
            }
         }
         return;
      case 6:
         startNewGame();
         return;
      case 7:
         if (callback != null) {
            callback.onResult(200, 0, null);
            return;
         }
         break;
      case 8:
         if (callback != null) {
            callback.onResult(200, 0, null);
         }
         if (promptBox != null) {
            promptBox.startType(1);
            return;
         }
         break;
      case 9:
         player.skillPoints--;
         player.spendExp(skillIndex);
         player.skillLevels[skillIndex]++;
         player.recalcStats();
         dialogPanel.showMessageText(new StringBuffer().append("\u4e60\u5f97\u6280\u80fd\uff1a")
               .append(Player2.SKILL_NAMES[skillIndex]).toString());
         updateSkillDesc();
         return;
      case 10:
         saving = true;
         textFrame = 0;
         gameState = 4;
         runStep = 0;
         startWorker();
         return;
      case 12:
         promptBox.startType(2);
         return;
      case 13:
         promptBox.startType(8);
         return;
      case 20:
         Game.smsShop.startType(Game.smsShop.smsType);
         return;
      case 109:
         if (promptBox != null) {
            promptBox.startType(3);
            return;
         }
         break;
      case 110:
         if (callback != null) {
            callback.onResult(200, 0, null);
            return;
         }
         break;
      case 111:
         return;
      case 112: {
         Item item;
         // Equips item 0 only when the player's level reaches its requirement, first removing
         // whatever occupies the same slot.
         if ((item = Game.getItem((short) 0)).requiredLevel > player.getLevel()) {
            dialogPanel.showMessage("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u914d".toCharArray());
            return;
         }
         Item2 current;
         if ((current = player.getItemBySlot((int) item.kind)) != null) {
            current.remove();
         }
         Item2 equipment = player.getItem((short) 0);
         equipment.apply();
         player.equipItem(equipment);
         return;
      }
      // Stones 18 to 21 are used at once on purchase. Stones 18 and 19 also refill HP or Qi to the
      // new maximum and may open the skill shop when autoRefine is set.
      case 113: {
         Item itemDef = Game.getItem(currentItemId);
         Item2 tempItem = Item2.empty;
         tempItem.item = itemDef;
         int cost = itemDef.getPrice();
         if (player.gold < cost) {
            showNoMoney();
         } else {
            switch (itemDef.typeId) {
            case 18:
               player.gold -= cost;
               tempItem.applyAll();
               Item2.hpStoneBought++;
               if (autoRefine) {
                  SmsShopScreen.openSkillShop();
               }
               player.recalcStats();
               player.hp = player.maxHp;
               dialogPanel.showMessage("\u5929\u673a\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u751f\u547d\u4e0a\u9650\u589e\u52a0100\u70b9"
                     .toCharArray());
               break;
            case 19:
               player.gold -= cost;
               tempItem.applyAll();
               player.recalcStats();
               player.qi = player.maxQi;
               Item2.mpStoneBought++;
               if (autoRefine) {
                  SmsShopScreen.openSkillShop();
               }
               dialogPanel.showMessage("\u5e7b\u5316\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528,\u771f\u6c14\u4e0a\u9650\u589e\u52a0100\u70b9"
                     .toCharArray());
               break;
            case 20:
               player.gold -= cost;
               tempItem.applyAll();
               Item2.atkStoneBought++;
               dialogPanel.showMessage("\u529b\u91cf\u7075\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528,\u653b\u51fb\u529b\u589e\u52a010\u70b9"
                     .toCharArray());
               break;
            case 21:
               player.gold -= cost;
               tempItem.applyAll();
               Item2.defStoneBought++;
               dialogPanel.showMessage("\u5b88\u62a4\u7075\u77f3\u8d2d\u4e70\u5e76\u5df2\u4f7f\u7528, \u9632\u5fa1\u589e\u52a05\u70b9"
                     .toCharArray());
               break;
            default:
               break;
            }
         }
         updateShopSelection();
         return;
      }
      case 114:
         SmsShopScreen.openSkillShop();
         return;
      case 115:
         promptBox.startType(6);
         break;
      default:
         break;
      }
   }

   public final void startNewGame() {
      gameState = 3;
      clearScene();
      runStep = 0;
      startWorker();
   }

   /**
    * Handles a no answer by dialog value; most cases tell the listener 400, and 109 switches to
    * the ending text.
    */
   public final void pause() {
      switch (dialogPanel.value) {
      case 7:
         if (callback != null) {
            callback.onResult(400, 0, null);
            return;
         }
         break;
      case 8:
         if (callback != null) {
            callback.onResult(400, 1, null);
            return;
         }
         break;
      case 20:
         Game.smsShop.callback.onResult(0, 0, null);
         return;
      case 109:
         showText("\u53ef\u60b2\u53ef\u53f9\uff01|\u5343\u53e4\u7559\u540d|\u7ec8\u4e8f\u4e00\u7bd1|\u4e09\u56fd\u4e89\u96c4\u5343\u53e4\u6d41\u4f20\uff0c\u5374\u518d\u65e0\u695a\u7fbd\u51e1\u4e00\u5e2d\u4e4b\u5730\u3002");
         return;
      case 110:
         if (callback != null) {
            callback.onResult(400, 0, null);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Clears the released key's bit and records the time. It does nothing while the hint box is up,
    * or while the menu is locked outside the menu.
    */
   public final void keyReleased(int key) {
      if (autoPathing) {
         return;
      }
      if (menuLocked && !inMenu) {
         return;
      }
      if (Game.player != null) {
         player.keyReleased(key);
      }
      int index;
      if ((index = InputState.keyIndex(key)) >= 0) {
         keyHandler.keyState &= ~(1 << index);
         keyHandler.lastRelease = System.currentTimeMillis();
      }
   }

   /**
    * Starts a new game: shows the loading screen, forgets any script, and runs the worker in state
    * 1 from step 0.
    */
   public final void startGame() {
      dialogPanel.listener = this;
      clearScene();
      Game.script = null;
      gameState = 1;
      runStep = 0;
      loading = true;
      startWorker();
   }

   /**
    * running blocks input until the thread clears it.
    */
   private void startWorker() {
      running = true;
      new Thread(this).start();
   }

   /**
    * Pushes the loading screen and blocks input; enterGameMode pops it and switches to play.
    */
   public final void clearScene() {
      loading = true;
      LoadingScreen screen = new LoadingScreen();
      Clock.pushLayer(screen);
   }

   public final void enterGameMode() {
      gameState = 2;
      loading = false;
      Clock.popLayer();
   }

   /**
    * Keeps the player at least 50 pixels from every edge of the view: a player 30 pixels from the
    * left edge moves the view 20 pixels left. It clamps at 0 and at the map's far edges, and does
    * nothing while cameraLocked is set.
    */
   public final void clampCamera() {
      if (cameraLocked) {
         return;
      }
      TileMap map;
      if ((map = Game.map) == null) {
         return;
      }
      if (player == null) {
         return;
      }
      int relX = player.x - viewX;
      int relY = player.y - viewY;
      if (relX < 50) {
         viewX -= 50 - relX;
         if (viewX < 0) {
            viewX = 0;
         }
      }
      if (relY < 50) {
         viewY -= 50 - relY;
         if (viewY < 0) {
            viewY = 0;
         }
      }
      int rightGap = 176 - relX;
      int bottomGap = 220 - relY;
      if (rightGap < 50) {
         viewX += 50 - rightGap;
         int maxX = map.pixelWidth - 176;
         if (viewX > maxX) {
            viewX = maxX;
         }
      }
      if (bottomGap < 50) {
         viewY += 50 - bottomGap;
         int maxY = map.pixelHeight - 187;
         if (viewY > maxY) {
            viewY = maxY;
         }
      }
   }

   /**
    * Plays script t5 once; update sets eventFlagF when it ends.
    */
   public final void playStoryScene() {
      if (eventFlagF) {
         return;
      }
      scriptCode = 5;
      loadScript("t5");
   }

   /**
    * Looks up the current map's name on the minimap for the banner and save header, or null when
    * the map is not listed.
    */
   public final void updateMapMark() {
      int mapId = Game.map.mapId;
      int count = mapNames.length;
      for (int k = 0; k < count; k++) {
         if (mapIds[k] == mapId) {
            saveName = mapNames[k];
            return;
         }
      }
      saveName = null;
   }

   public final void playMapScript() {
      if (eventFlagD) {
         return;
      }
      scriptCode = 3;
      loadScript("t3");
   }

   /**
    * Draws the upgrade screen: the item, the row of stones with the selected one framed, and
    * current bonuses. When upgrading is possible it also shows the next level, the main stat gain,
    * the stone's added bonuses and the cost.
    */
   private final void drawUpgrade(Graphics g) {
      g.setColor(3953483);
      g.fillRect(72, 5, 28, 28);
      g.setColor(0);
      g.fillRect(77, 10, 18, 18);
      g.setColor(1384233);
      g.drawRect(74, 7, 23, 23);
      g.setColor(9025452);
      g.drawLine(72, 5, 99, 5);
      g.drawLine(72, 5, 72, 32);
      g.drawLine(75, 8, 96, 8);
      g.drawLine(75, 8, 75, 29);
      selectedItem.item.draw(g, 78, 11);
      int x = 30;
      int length = skillBarIds.length;
      for (int k = 0; k < length; k++) {
         short stoneId = skillBarIds[k];
         drawItemSlot(g, player.getItem(stoneId), x, 35, true);
         if (shopIndex == k) {
            drawCursorFrame(g, x, 35, 21, 21);
            g.drawImage(cursorImage, x + 11, 46, 0);
         }
         x += 23;
      }
      g.setColor(16643811);
      if (upgradeTarget != null) {
         textRenderer.drawChars(g, upgradeTarget.item.name, 4, 60);
         textRenderer.drawChars(g, rateText, 108, 60);
      }
      g.setColor(5526612);
      g.drawRect(5, 76, 163, 107);
      g.setColor(10510041);
      textRenderer.drawChars(g, selectedItem.item.name, 8, 77);
      g.setColor(16578783);
      drawLevel(g, selectedItem.level, 73, 77);
      g.setColor(3662595);
      textRenderer.drawChars(g, gemBonusLabel, 8, 106);
      g.setColor(14906626);
      textRenderer.drawChars(g, statText, 73, 93);
      g.setColor(16381918);
      textRenderer.drawChars(g, statLabels, 9, 3, 8, 124);
      textRenderer.drawNumber(g, selectedItem.hpBonus, 40, 124);
      textRenderer.drawChars(g, statLabels, 12, 3, 8, 139);
      textRenderer.drawNumber(g, selectedItem.mpBonus, 40, 139);
      textRenderer.drawChars(g, statLabels, 15, 3, 8, 155);
      textRenderer.drawNumber(g, selectedItem.atkBonus, 40, 155);
      textRenderer.drawChars(g, statLabels, 18, 3, 8, 169);
      textRenderer.drawNumber(g, selectedItem.defBonus, 40, 169);
      if (canUpgrade && upgradeTarget != null) {
         GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 5, 92, 77, 0);
         g.setColor(3662595);
         drawLevel(g, selectedItem.level + 1, 110, 77);
         textRenderer.drawChar(g, '+', 138, 94);
         textRenderer.drawNumber(g, upgradeDelta, 145, 93);
         if (upgradeAtk > 0) {
            GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 5, 61, 122, 0);
            textRenderer.drawNumber(g, selectedItem.hpBonus + upgradeAtk, 80, 124);
         }
         if (upgradeDef > 0) {
            GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 5, 61, 136, 0);
            textRenderer.drawNumber(g, selectedItem.mpBonus + upgradeDef, 80, 139);
         }
         if (upgradeCrit > 0) {
            GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 5, 61, 153, 0);
            textRenderer.drawNumber(g, selectedItem.atkBonus + upgradeCrit, 80, 154);
         }
         if (upgradeDodge > 0) {
            GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 5, 61, 167, 0);
            textRenderer.drawNumber(g, selectedItem.defBonus + upgradeDodge, 80, 169);
         }
         textRenderer.drawChars(g, costText, 80, 107);
      }
      dialogPanel.drawSoftKeys(g, 0, 1);
   }

   /**
    * Draws "Lv." then the level, with the number 12 pixels right of x.
    */
   private final void drawLevel(Graphics g, int level, int x, int y) {
      textRenderer.drawChar(g, 'L', x, 77);
      textRenderer.drawChar(g, 'v', x + 5, 77);
      textRenderer.drawChar(g, '.', x + 9, 77);
      textRenderer.drawNumber(g, level, x + 12, 77);
   }

   /**
    * Draws links under the map cells: type 1 makes its corner vertical-first when the start is
    * level with or below the end, type 2 when it is above; the other case goes horizontal first.
    * Cells are culled when fully off screen and shifted 14 pixels down below the tab bar.
    */
   private final void drawMiniMap(Graphics g) {
      g.setClip(0, 14, 176, 194);
      g.setColor(12161625);
      int linkCount = linkFrom.length;
      for (int k = 0; k < linkCount; k++) {
         short from = linkFrom[k];
         short to = linkTo[k];
         short fromX = mapX[from];
         int fromY = mapY[from] + 14;
         short toX = mapX[to];
         int toY = mapY[to] + 14;
         switch (linkType[k]) {
         case 0:
            g.drawLine(fromX, fromY, toX, toY);
            continue;
         case 1:
            if (fromY >= toY) {
               g.drawLine(fromX, fromY, fromX, toY);
               g.drawLine(fromX, toY, toX, toY);
               continue;
            }
            break;
         case 2:
            if (fromY < toY) {
               g.drawLine(fromX, fromY, fromX, toY);
               g.drawLine(fromX, toY, toX, toY);
               continue;
            }
            break;
         default:
            continue;
         }
         g.drawLine(fromX, fromY, toX, fromY);
         g.drawLine(toX, fromY, toX, toY);
      }
      int cellW = mapCellW;
      int cellH = mapCellH;
      int halfW = cellW >> 1;
      int halfH = cellH >> 1;
      int currentMapId = Game.map.mapId;
      int mapCount = mapIds.length;
      for (int k = 0; k < mapCount; k++) {
         Image marker = null;
         short id = mapIds[k];
         int x = mapX[k] - halfW;
         int y = mapY[k] - halfH;
         if (x + cellW >= 0 && y + cellH >= 0 && x <= 176 && y <= 220) {
            if (id == currentMapId) {
               marker = playerMarkImage;
            }
            g.setColor(3090741);
            y += 14;
            g.fillRect(x, y, cellW, cellH);
            g.setColor(12161625);
            g.drawRect(x, y, cellW, cellH);
            // The current map shows the player mark, which takes priority over the target mark.
            if (marker == null && id == targetMapId) {
               g.drawImage(targetMarkImage, x + 1, y - 3, 0);
            } else if (marker != null) {
               g.drawImage(marker, x - 1, y + 1, 0);
            }
         }
      }
      g.setClip(0, 0, 176, 220);
      g.setColor(16682513);
      textRenderer.drawChars(g, currentPosText, 2, 196);
      g.drawImage(playerMarkImage, 54, 198, 0);
      textRenderer.drawChars(g, taskPosText, 75, 196);
      g.drawImage(targetMarkImage, 127, 194, 0);
      dialogPanel.drawSoftKeys(g, -1, 1);
   }

   /**
    * The bar's length scales with max against scaleMax: max 600 of 1200 gives 50 pixels, and a
    * value of 300 fills 25. max must not be 0.
    */
   private static void drawStatBar(Graphics g, int x, int y, int value, int max, int scaleMax, int unused, int color) {
      int barWidth = max * 100 / scaleMax;
      int fillWidth = value * barWidth / max;
      g.setColor(color);
      g.fillRect(x + 2, y + 2, fillWidth, 3);
      g.setColor(0);
      g.drawRect(x + 1, y + 1, barWidth + 1, 4);
      g.setColor(5600875);
      g.drawLine(x, y, x, y + 6);
      g.drawLine(x + 1, y, x + barWidth + 4, y);
      g.setColor(12047329);
      g.drawLine(x + barWidth + 4, y, x + barWidth + 4, y + 6);
      g.drawLine(x + 1, y + 6, x + barWidth + 4, y + 6);
   }

   /**
    * Always draws the empty frame; the icon and the stack count appear only when an item is given.
    */
   private void drawItemSlot(Graphics g, Item2 item, int x, int y, boolean showCount) {
      g.setColor(0);
      g.fillRect(x, y, 19, 19);
      g.setColor(5599335);
      g.drawRect(x, y, 19, 19);
      if (item == null) {
         return;
      }
      item.item.draw(g, x + 2, y + 1);
      if (showCount) {
         drawNumber(g, item.count, iconBar, 5, x + 1, y + 10);
      }
   }

   /**
    * The item name is colored by required level, with anything 3 or above sharing one color.
    */
   private void drawEquipSlot(Graphics g, Item2 item, int x, int y) {
      g.setColor(5600875);
      g.drawRect(80, y, 23, 23);
      g.setColor(0);
      g.drawRect(83, y + 3, 17, 17);
      if (item == null) {
         return;
      }
      item.item.draw(g, 84, y + 4);
      int color;
      switch (item.item.requiredLevel) {
      case 0:
         color = 13617846;
         break;
      case 1:
         color = 65280;
         break;
      case 2:
         color = 255;
         break;
      case 3:
         color = 16711680;
         break;
      default:
         color = 16711680;
         break;
      }
      g.setColor(color);
      textRenderer.drawChars(g, item.item.name, 110, y + 5);
   }

   private void drawLevelBadge(Graphics g, int level, int x, int y) {
      GraphicsUtil.drawRegion(g, iconBar, x, y, 50, 0, 11, 7);
      drawNumber(g, level, iconBar, 5, x + 11, y);
   }

   /**
    * Like drawStatBar but 108 pixels at scaleMax, with a highlight stripe inside the fill.
    */
   private static void drawTopBar(Graphics g, int x, int y, int value, int max, int scaleMax, int unused,
         int color, int highlight) {
      int barWidth = max * 108 / scaleMax;
      int fillWidth = value * barWidth / max;
      g.setColor(color);
      g.fillRect(16, y + 2, fillWidth, 5);
      g.setColor(0);
      g.drawRect(15, y + 1, barWidth + 1, 6);
      g.setColor(12047329);
      g.drawRect(14, y, barWidth + 3, 8);
      g.setColor(highlight);
      g.fillRect(16, y + 3, fillWidth, 2);
   }

   /**
    * Runs the popup command at actionCursor: 0 opens the upgrade screen, 2 equips, 3 refills
    * energy with item 125, 5 uses the item. Cancel (4) and unknown codes only close the popup.
    */
   private final void applyItemAction() {
      if (hoveredItem == null) {
         return;
      }
      int type = hoveredItem.getKind();
      short id = hoveredItem.getId();
      switch (actionCodes[actionCursor]) {
      case 0: {
         menuState = 8;
         selectedItem = hoveredItem;
         updateStatText();
         shopIndex = 0;
         int length = skillBarIds.length;
         // The upgrade screen starts on the first stone the player owns, or index 0 when none are
         // owned.
         for (int k = 0; k < length; k++) {
            if (player.getItem(skillBarIds[k]) != null) {
               shopIndex = k;
               break;
            }
         }
         updateUpgradeInfo();
         break;
      }
      case 2: {
         Item2 equipped;
         // Equipping an item already in its slot does nothing. A level too low shows a plain
         // message in major version 2 before storyOpened, and otherwise offers a level purchase
         // with value 12.
         if ((equipped = player.getItemBySlot(type)) != hoveredItem) {
            if (hoveredItem.item.requiredLevel > player.getLevel()) {
               StringBuffer buffer = new StringBuffer();
               buffer.append(hoveredItem.item.name).append("\u9700\u8981\u7b49\u7ea7")
                     .append(hoveredItem.item.requiredLevel).append("\u60a8\u5f53\u524d\u7b49\u7ea7").append(player.getLevel());
               if (Game.majorVersion == 2 && !SmsShopScreen.storyOpened) {
                  buffer.append("\uff0c\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002");
                  dialogPanel.showMessage(buffer.toString().toCharArray());
                  break;
               }
               buffer.append("\uff0c\u662f\u5426\u8d2d\u4e70\u5347\u7ea7\uff1f");
               dialogPanel.value = 12;
               dialogPanel.showYesNo(buffer.toString().toCharArray());
               break;
            }
            if (equipped != null) {
               equipped.remove();
            }
            hoveredItem.apply();
            player.equipItem(hoveredItem);
            player.recalcStats();
         }
         break;
      }
      case 3: {
         if (player.energy >= 500) {
            dialogPanel.showMessage("\u7075\u6c14\u5df2\u6ee1".toCharArray());
            break;
         }
         Item2 stone;
         if ((stone = player.getItem((short) 125)) != null) {
            stone.applyFrom(hoveredItem);
            player.dropItem(stone.getId());
            refreshItemList();
            if (itemList != null && itemList.length <= 6) {
               itemScroll = 0;
            }
            updateDescription();
            break;
         }
         char[] message = "\u8865\u6c14\u77f3\u4e0d\u8db3".toCharArray();
         dialogPanel.showMessage(message);
         break;
      }
      case 5:
         // Kind 9 items apply from the player's potion; other items apply all their effects.
         // Either way one item is dropped and the bag list is reloaded.
         if (type == 9) {
            hoveredItem.applyFrom(player.potion);
         } else {
            hoveredItem.applyAll();
         }
         player.dropItem(hoveredItem.getId());
         refreshItemList();
         if (itemList != null && itemList.length <= 6) {
            itemScroll = 0;
         }
         updateDescription();
         break;
      default:
         break;
      }
      itemActionOpen = false;
   }

   /**
    * Builds the popup for an item: kinds 0 and 9 get use, kinds 1 and 2 get equip plus upgrade
    * when hasRequirement is true, kind 8 gets no popup at all. Cancel always ends the list, so it
    * holds two or three entries.
    */
   private final void openItemActions(Item2 item) {
      if (item == null) {
         return;
      }
      actionHeader = null;
      int type;
      if ((type = item.getKind()) == 8) {
         return;
      }
      itemActionOpen = true;
      actionCursor = 0;
      StringBuffer buffer = new StringBuffer();
      int count = 0;
      switch (type) {
      case 0:
      case 9:
         buffer.append("\u4f7f\u7528");
         buffer.append(' ');
         actionCodes[0] = 5;
         count++;
         break;
      case 1:
      case 2:
         buffer.append("\u88c5\u5907");
         buffer.append(' ');
         actionCodes[0] = 2;
         count++;
         if (item.hasRequirement()) {
            buffer.append("\u5f3a\u5316");
            buffer.append(' ');
            actionCodes[1] = 0;
            count++;
         }
         break;
      default:
         break;
      }
      buffer.append("\u53d6\u6d88");
      actionCodes[count] = 4;
      count++;
      actionCount = count;
      actionText = buffer.toString().toCharArray();
      // actionWidth is the popup's inner height (14 pixels per row) and actionTextWidth is the
      // width of two chars, the label width used to center each word.
      actionWidth = actionCount * 14;
      actionTextWidth = textRenderer.charSize() << 1;
   }

   /**
    * Draws one equipment row of 24-pixel cells and marks equipped items with 'E'. It returns the
    * cursor's x only when this row is highlighted and the cursor is active, and 0 otherwise, which
    * drawInventory treats as no cursor here.
    */
   private final int drawEquipRow(Graphics g, int y, short[] ids, boolean highlight) {
      int cursorX = 0;
      int x = 5;
      int length = ids.length;
      for (int k = 0; k < length; k++) {
         g.setColor(0);
         g.fillRect(x, y, 19, 19);
         g.setColor(5599335);
         g.drawRect(x, y, 19, 19);
         if (k == 0) {
            g.fillRect(x + 2, y + 2, 16, 16);
         }
         Item2 item;
         if ((item = player.getItem(ids[k])) != null) {
            item.item.draw(g, x + 2, y + 2);
         }
         if (selectedIndex == k) {
            cursorX = x;
         }
         if (item != null && player.isEquipped(item)) {
            g.setColor(10444248);
            g.drawRect(x, y, 19, 19);
            g.setColor(0);
            g.fillRect(x + 17, y + 13, 5, 10);
            g.setColor(10444248);
            textRenderer.drawChar(g, 'E', x + 17, y + 12);
         }
         x += 24;
      }
      if (highlight && cursorActive) {
         g.setColor(16776960);
         g.drawRect(cursorX, y, 19, 19);
         g.drawImage(cursorImage, cursorX + 15, y + 15, 0);
         return cursorX;
      }
      return 0;
   }

   private static void drawCursorFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(4971775);
      g.drawRect(x - 1, y - 1, width, height);
      width -= 2;
      height -= 2;
      g.setColor(16777215);
      g.drawRect(x, y, width, height);
   }

   /**
    * Draws both equipment rows, six bag cells from itemScroll with scroll arrows, the description
    * box and the action popup. The popup sits below the active cursor and flips left when it would
    * pass the screen's 176-pixel edge.
    */
   private final void drawInventory(Graphics g) {
      int popupX = 0;
      int popupY = 0;
      int rowX;
      if ((rowX = drawEquipRow(g, 32, mainMenuIds, selectedTab == 0)) != 0) {
         popupX = rowX;
         popupY = 32;
      }
      int slotX;
      if ((slotX = drawEquipRow(g, 60, subMenuIds, selectedTab == 1)) != 0) {
         popupX = slotX;
         popupY = 60;
      }
      int x = 20;
      int index = itemScroll;
      for (int k = 0; k < 6; k++) {
         Item2 item = null;
         if (itemList != null && index < itemList.length) {
            item = itemList[index];
            index++;
         }
         drawItemSlot(g, item, x, 91, true);
         if (selectedIndex == k) {
            slotX = x;
         }
         x += 23;
      }
      if (selectedTab == 2 && cursorActive) {
         g.setColor(16776960);
         g.drawRect(slotX, 91, 19, 19);
         g.drawImage(cursorImage, slotX + 13, 104, 0);
         popupX = slotX;
         popupY = 91;
      }
      if (itemScroll > 0) {
         GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 6, 6, 93, 0);
      }
      if (itemList != null && itemScroll + 6 < itemList.length) {
         GraphicsUtil.drawTransformed(g, skipImage, 0, 0, skipImage.getWidth(), skipImage.getHeight(), 5, 160, 93, 0);
      }
      g.setColor(0);
      g.fillRect(7, 117, 163, 70);
      g.setColor(5599335);
      g.drawRect(7, 117, 163, 70);
      dialogPanel.drawMarquee(g, descriptionText, 7, 117, 163, 70);
      dialogPanel.drawSoftKeys(g, 0, 1);
      if (popupX > 0 && itemActionOpen) {
         char[] text = actionText;
         int menuY = popupY + 10;
         int menuX = popupX + 2;
         if (text != null) {
            int menuW = actionTextWidth + 16;
            int menuH = actionWidth + 8;
            if (menuX + menuW > 176) {
               menuX -= menuW + 5;
            }
            g.setColor(15325093);
            g.fillRect(menuX, menuY, menuW, menuH);
            g.setColor(0);
            g.drawRect(menuX + 1, menuY + 1, menuW - 3, menuH - 3);
            int rowY = menuY + 4;
            int row = 0;
            int length = text.length;
            int wordLength;
            // Entries are separated by spaces.
            for (int start = 0; start < length; start += wordLength + 1) {
               wordLength = 0;
               for (int k = start; k < text.length && text[k] != ' '; k++) {
                  wordLength++;
               }
               if (row == actionCursor) {
                  g.setColor(4472368);
                  g.fillRect(menuX + 4, rowY - 1, menuW - 8, 14);
                  g.setColor(7532029);
               } else {
                  g.setColor(0);
               }
               int wordWidth = textRenderer.substringWidth(text, start, wordLength);
               textRenderer.drawChars(g, text, start, wordLength, menuX + 8 + 1 + (actionTextWidth - wordWidth >> 1),
                     rowY);
               rowY += 14;
               row++;
            }
         }
      }
   }

   /**
    * Reloads the bag list; when it comes back null the scroll is reset.
    */
   final void refreshItemList() {
      itemList = player.getUsableItems();
      if (itemList == null) {
         itemScroll = 0;
         return;
      }
   }

   private final void drawGold(Graphics g) {
      g.setColor(16445858);
      textRenderer.drawNumber(g, player.gold, 78, 208);
      GraphicsUtil.drawRegion(g, Item.icon, 58, 204, 0, 64, 16, 16);
   }

   /**
    * Shows two quest rows from questTopIndex, all quests up to questMaxIndex. Only the latest
    * quest can show in progress, and only while its status var is not 1. The selected quest's
    * description fills the lower box.
    */
   private final void drawQuestList(Graphics g) {
      g.setColor(14966313);
      textRenderer.drawChars(g, questListTitle, 1, 31);
      g.setColor(10063438);
      g.drawRect(2, 48, 172, 61);
      g.drawRect(2, 128, 172, 71);
      g.setColor(15505695);
      textRenderer.drawChars(g, detailHeader, 2, 114);
      char[][] titles = Game.missionTitles;
      int count = titles.length;
      Font font = FontRenderer.font;
      g.setFont(font);
      if (questMaxIndex >= 2) {
         FontRenderer.drawScrollBar(g, 167, 54, 53, questScroll, questMaxIndex + 1, 16050117, 4276545, 4106721);
      }
      int index = questTopIndex;
      int y = 52;
      for (int row = 0; row < 2 && index < count && index <= questMaxIndex; row++) {
         int statusWidth = font.charsWidth(inProgressText, 0, 3);
         if (index == questScroll) {
            g.setColor(5679871);
            g.drawRect(3, y - 1, 162, FontRenderer.lineHeight);
            g.setColor(1642790);
            g.fillRect(4, y, 160, FontRenderer.lineHeight - 2);
         }
         g.setColor(16050117);
         if (index == questScroll && cursorActive) {
            dialogPanel.drawScrollingText(g, titles[index], 6, y, 150 - statusWidth);
         } else {
            g.setClip(6, 0, 150 - statusWidth, 220);
            g.drawChars(titles[index], 0, titles[index].length, 6, y, 0);
            g.setClip(0, 0, 176, 220);
         }
         if (index == questMaxIndex && !questTaken) {
            g.setColor(8816003);
            g.drawChars(inProgressText, 0, 3, 160 - statusWidth, y, 0);
         } else {
            g.setColor(16505640);
            g.drawChars(doneText, 0, 2, 160 - statusWidth, y, 0);
         }
         if (index == questScroll && cursorActive) {
            g.drawImage(cursorImage, 149, y + 11, 0);
         }
         index++;
         y += FontRenderer.lineHeight;
      }
      if (questScroll < count && questMaxIndex >= 0) {
         g.setColor(16777215);
         dialogPanel.drawMarquee(g, Game.missionDescs[questScroll], 6, 132, 164, 62);
      }
      dialogPanel.drawSoftKeys(g, 0, 1);
   }

   /**
    * Draws count tabs 28 pixels apart, the selected one pushing later tabs 1 pixel right. Icons
    * come from 25-pixel columns starting at firstIcon, so the shop uses icons 6 and 7.
    */
   private final void drawTabs(Graphics g, int firstIcon, int count, int selected) {
      int selectedX = 0;
      int x = 4;
      int iconX = firstIcon * 25;
      for (int k = 0; k < count; k++) {
         if (k == selected) {
            g.setColor(2972549);
            g.fillRect(x, 8, 27, 14);
            g.setColor(4103348);
            g.fillRect(x, 6, 27, 2);
            selectedX = x;
         } else {
            g.setColor(3880505);
            g.fillRect(x, 8, 27, 13);
            g.setColor(9028276);
            g.drawLine(x, 8, x, 21);
            g.setColor(16777215);
            g.drawLine(x, 7, x + 27 - 1, 7);
         }
         GraphicsUtil.drawRegion(g, slotImage, x + 1, 8, iconX, 0, 25, 13);
         x += 28;
         if (k == selected) {
            x++;
         }
         iconX += 25;
      }
      g.setColor(4971775);
      g.drawLine(0, 21, selectedX - 1, 21);
      g.drawLine(selectedX + 27, 21, 176, 21);
      g.drawLine(selectedX, 5, selectedX + 27 - 1, 5);
      g.drawLine(selectedX - 1, 5, selectedX - 1, 21);
      g.drawLine(selectedX + 27, 5, selectedX + 27, 21);
      if (!cursorActive) {
         g.drawImage(cursorImage, selectedX + 20, 20, 0);
      }
   }

   /**
    * Uses one stone and drops the entry when none remain, then recomputes the upgrade preview for
    * the stone slot.
    */
   private final void consumeUpgradeStone() {
      upgradeTarget.count--;
      if (upgradeTarget.count == 0) {
         player.dropItem(upgradeTarget.getId());
      }
      updateUpgradeInfo();
   }

   /**
    * The item is taken off before its bonuses change and put back after, so remove and apply each
    * see the values that match the player's current totals.
    */
   private final void applyUpgrade() {
      if (player.isEquipped(selectedItem)) {
         selectedItem.remove();
      }
      selectedItem.level++;
      selectedItem.hpBonus += upgradeAtk;
      selectedItem.mpBonus += upgradeDef;
      selectedItem.atkBonus += upgradeCrit;
      selectedItem.defBonus += upgradeDodge;
      if (player.isEquipped(selectedItem)) {
         selectedItem.apply();
         player.recalcStats();
      }
      updateStatText();
   }

   /**
    * Shows attack for kind 1 items and defense for the others, taken from the bonuses at the
    * item's current level.
    */
   private final void updateStatText() {
      if (selectedItem == null) {
         return;
      }
      canUpgrade = selectedItem.hasRequirement();
      StringBuffer buffer = new StringBuffer();
      int[] stats = selectedItem.getBonuses((int) selectedItem.level);
      if (selectedItem.getKind() == 1) {
         buffer.append("\u653b\u51fb:");
         buffer.append(stats[0]);
      } else {
         buffer.append("\u9632\u5fa1:");
         buffer.append(stats[1]);
      }
      statText = buffer.toString().toCharArray();
   }

   /**
    * Picks the stone at shopIndex and, if it is owned and the item can still rise, builds the
    * rate, the cost and the stat gain. A level 2 weapon shows next[0] - current[0] as the gain and
    * costs 200. Without a stone or an upgrade left, the earlier text fields are left as they were.
    */
   private final void updateUpgradeInfo() {
      canUpgrade = selectedItem.hasRequirement();
      upgradeTarget = player.getItem(skillBarIds[shopIndex]);
      if (upgradeTarget == null) {
         return;
      }
      if (!canUpgrade) {
         return;
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("\u6210\u529f\u7387");
      int rate = 100;
      if (shopIndex != 0) {
         rate = upgradeRates[selectedItem.level - 1];
      }
      buffer.append(rate);
      buffer.append('%');
      rateText = buffer.toString().toCharArray();
      int[] current = selectedItem.getBonuses((int) selectedItem.level);
      int[] next = selectedItem.getBonuses(selectedItem.level + 1);
      if (selectedItem.getKind() == 1) {
         upgradeDelta = next[0] - current[0];
      } else {
         upgradeDelta = next[1] - current[1];
      }
      int[] bonus = upgradeTarget.getBonuses(0);
      upgradeAtk = bonus[0];
      upgradeDef = bonus[1];
      upgradeCrit = bonus[5];
      upgradeDodge = bonus[6];
      StringBuffer costBuffer = new StringBuffer();
      costBuffer.append("\u82b1\u8d39\u91d1\u94b1:");
      costBuffer.append(upgradeCost(selectedItem.level));
      costText = costBuffer.toString().toCharArray();
   }

   /**
    * Builds the skill description for drawMarquee: the name between 'S' and 'W' markers, the gold
    * cost when the skill can be learned, an '&' line break and the tip.
    */
   private void updateSkillDesc() {
      int idx = skillIndex;
      StringBuffer buf = new StringBuffer();
      buf.append('S');
      buf.append(Player2.SKILL_NAMES[idx]);
      buf.append('W');
      if (player.getSkillRequirement(skillIndex) == null) {
         buf.append(" \u82b1\u8d39\u91d1\u94b1:").append(player.getUpgradeCost(skillIndex));
      }
      buf.append("&");
      skillDesc = new StringBuffer().append(buf.toString()).append(player.getSkillTip(skillIndex)).toString()
            .toCharArray();
      dialogPanel.resetScroll();
   }

   public final void playSkillScript(short skillId) {
      if (eventFlagB) {
         return;
      }
      scriptCode = 2;
      selectedSkillId = skillId;
      loadScript("t1");
   }

   public final void playCreditsScript() {
      if (eventFlagE) {
         return;
      }
      scriptCode = 4;
      selectedSkillId = 0;
      loadScript("t4");
   }

   public final void playShopScript(short skillId) {
      if (eventFlagA) {
         return;
      }
      scriptCode = 1;
      selectedSkillId = skillId;
      loadScript("t2");
   }

   /**
    * Loads a tutorial script whole; the first short is the command count, and update runs the
    * commands from scriptPos 0.
    */
   private final void loadScript(String name) {
      scriptRunning = true;
      byte[] data = GraphicsUtil.readBytes(new StringBuffer().append("/").append(name).toString());
      scriptReader = new DataReader(data);
      scriptLength = scriptReader.readShort();
      scriptPos = 0;
   }

   /**
    * Selects an equipment cell by item id: kind 2 items go to the second row. The player must own
    * the item, and an id missing from the row leaves selectedIndex unchanged.
    */
   private final void selectEquipment(short itemId) {
      Item2 item = player.getItem(itemId);
      selectedTab = 0;
      short[] ids = mainMenuIds;
      if (item.getKind() == 2) {
         ids = subMenuIds;
         selectedTab = 1;
      }
      int length = ids.length;
      for (int k = 0; k < length; k++) {
         if (ids[k] == itemId) {
            selectedIndex = k;
            break;
         }
      }
      updateDescription();
   }

   /**
    * Rebuilds the description for the selected cell. Bag cells index from itemScroll, so sel 2
    * with scroll 4 shows item 6. An empty first cell of an equipment row shows the row's reward
    * text instead.
    */
   private final void updateDescription() {
      int tab = selectedTab;
      int sel = selectedIndex;
      descriptionText = null;
      hoveredItem = null;
      dialogPanel.scrollY = 0;
      switch (tab) {
      case 0:
         describeEquipment(mainMenuIds[sel]);
         break;
      case 1:
         describeEquipment(subMenuIds[sel]);
         break;
      case 2: {
         int idx = sel + itemScroll;
         Item2 item = null;
         if (itemList != null && idx < itemList.length) {
            item = itemList[idx];
         }
         if (item == null) {
            hoveredItem = null;
            break;
         }
         hoveredItem = item;
         StringBuffer sb = new StringBuffer();
         sb.append('S');
         sb.append(item.item.name);
         sb.append('W');
         sb.append('&');
         sb.append(item.item.description);
         descriptionText = sb.toString().toCharArray();
         break;
      }
      default:
         break;
      }
      dialogPanel.resetScroll();
      if (hoveredItem == null && selectedTab != 2 && selectedIndex <= 0) {
         StringBuffer rewardText = new StringBuffer();
         rewardText.append('S');
         rewardText.append("\u5956\u52b1\uff1a");
         rewardText.append('W');
         switch (selectedTab) {
         case 0:
            rewardText.append("&&\u6536\u96c6\u5b8c\u6240\u6709\u6b66\u5668\u540e\u81ea\u52a8\u83b7\u5f97");
            rewardText.append('S');
            rewardText.append("\u56db\u8c61\u795e\u65a7");
            rewardText.append('W');
            rewardText.append("&&\u521d\u59cb\u653b\u51fb\u529b: 1200&&\u9700\u8981\u7b49\u7ea7: 46");
            break;
         case 1:
            rewardText.append("&&\u6536\u96c6\u5b8c\u6240\u6709\u9632\u5177\u540e\u81ea\u52a8\u83b7\u5f97");
            rewardText.append('S');
            rewardText.append("\u56db\u8c61\u795e\u7532");
            rewardText.append('W');
            rewardText.append("&&\u521d\u59cb\u9632\u5fa1\u529b: 480 &&\u9700\u8981\u7b49\u7ea7: 46");
            break;
         default:
            break;
         }
         descriptionText = rewardText.toString().toCharArray();
         return;
      }
   }

   /**
    * Lists only nonzero bonuses, reading indices 0, 1, 5 and 6 of getBonuses, and adds the level
    * requirement when it is above 1.
    */
   private void describeEquipment(short itemId) {
      Item2 item = Game.player.getItem(itemId);
      hoveredItem = item;
      if (hoveredItem == null) {
         return;
      }
      int[] stats = item.getBonuses((int) item.level);
      StringBuffer sb = new StringBuffer();
      sb.append('S');
      sb.append(item.item.name);
      sb.append('W');
      sb.append(" Lv.");
      sb.append(item.level);
      sb.append('&');
      sb.append(item.item.description);
      sb.append('&');
      if (stats[0] > 0) {
         sb.append("\u653b\u51fb:");
         sb.append(stats[0]);
         sb.append('&');
      }
      if (stats[1] > 0) {
         sb.append("\u9632\u5fa1:");
         sb.append(stats[1]);
         sb.append('&');
      }
      if (stats[5] > 0) {
         sb.append("\u66b4\u51fb:");
         sb.append(stats[5]);
         sb.append('&');
      }
      if (stats[6] > 0) {
         sb.append("\u95ea\u907f:");
         sb.append(stats[6]);
         sb.append('&');
      }
      if (hoveredItem.item.requiredLevel > 1) {
         sb.append(" \u88c5\u5907\u9700\u8981\u7b49\u7ea7:");
         sb.append(hoveredItem.item.requiredLevel);
      }
      descriptionText = sb.toString().toCharArray();
   }

   /**
    * The equipment rows are as long as their id arrays, the bag row always has 6 visible cells,
    * and any other tab has none.
    */
   private final int rowLength() {
      switch (selectedTab) {
      case 0:
         return mainMenuIds.length;
      case 1:
         return subMenuIds.length;
      case 2:
         return 6;
      default:
         return 0;
      }
   }

   private final void clampSelection() {
      int length = rowLength();
      if (selectedIndex >= length) {
         selectedIndex = length - 1;
      }
   }

   /**
    * Prepares a tab when the tab bar moves to it. The quest tab starts on the newest quest shown
    * in the second row: with 5 quests, questScroll is 4 and questTopIndex 3.
    */
   private void refreshSkillDesc() {
      switch (menuState) {
      case 0:
         stateText = player.name.toCharArray();
         return;
      case 1:
         hoveredItem = null;
         descriptionText = null;
         return;
      case 2:
         return;
      case 3:
         questMaxIndex = Game.getVar("\u4efb\u52a1") - 1;
         questTaken = Game.getVar("\u4efb\u52a1\u72b6\u6001") == 1;
         if (questMaxIndex <= 0) {
            questTopIndex = 0;
            questScroll = 0;
            return;
         }
         questTopIndex = questMaxIndex - 1;
         questScroll = questMaxIndex;
         return;
      case 4:
         keyHandler.keyState = 0;
         return;
      case 5:
         subState = 0;
         return;
      default:
         return;
      }
   }

   /**
    * Runs when a tab is entered. Most tabs activate the cursor; the quest tab does so only once a
    * quest exists, and tab 0 only sets the minimap target from the newest quest's map id.
    */
   private void enterMenuTab() {
      switch (menuState) {
      case 0: {
         stateText = player.name.toCharArray();
         int questCount;
         if ((questCount = Game.getVar("\u4efb\u52a1")) > 0) {
            targetMapId = Game.missionIds[questCount - 1];
            return;
         }
         targetMapId = 0;
         return;
      }
      case 1:
         cursorActive = true;
         selectedTab = 0;
         selectedIndex = 0;
         updateDescription();
         return;
      case 2:
         cursorActive = true;
         updateSkillDesc();
         return;
      case 3:
         if (Game.getVar("\u4efb\u52a1") != 0) {
            cursorActive = true;
            dialogPanel.resetScroll();
         }
         return;
      case 5:
         menuCursor = 0;
         cursorActive = true;
         return;
      default:
         return;
      }
   }

   // Draws the number right-aligned so that its last digit ends at x + digits * digitWidth.
   private final void drawNumber(Graphics g, int value, Image digits, int digitWidth, int x, int y) {
      // Example: value 305 with 5-pixel digits at x 10 gives right 25, and digits 5, 0, 3 land at
      // 20, 15 and 10. Zero draws a single digit.
      int right = x + GraphicsUtil.digitCount(value) * digitWidth;
      int drawX = right - digitWidth;
      int height = digits.getHeight();
      if (value == 0) {
         GraphicsUtil.drawRegion(g, digits, drawX, y, 0, 0, digitWidth, height);
         return;
      }
      int rest = value;
      while (rest != 0) {
         GraphicsUtil.drawRegion(g, digits, drawX, y, digitWidth * (rest % 10), 0, digitWidth, height);
         rest /= 10;
         drawX -= digitWidth;
      }
   }

   /**
    * Draws the shop: the buy tab shows every shop item six to a row, the sell tab always shows 18
    * cells from the player's list, followed by details, gold and the count dialog when it is open.
    */
   private void drawShop(Graphics g) {
      GraphicsUtil.clear(g, 1384233);
      drawTabs(g, 6, 2, menuState - 6);
      g.setColor(10063438);
      g.drawRect(10, 35, 156, 90);
      g.drawRect(10, 135, 156, 61);
      int x = 20;
      int y = 45;
      int col = 0;
      int row = 0;
      if (menuState == 6) {
         Item2 temp = Item2.empty;
         int length = shopItems.length;
         for (int k = 0; k < length; k++) {
            temp.item = Game.getItem(shopItems[k]);
            drawItemSlot(g, temp, x, y, false);
            if (cursorActive && col == cursorIndex && row == pageIndex) {
               drawCursorFrame(g, x, y, 19, 19);
               g.drawImage(cursorImage, x + 11, y + 11, 0);
            }
            x += 24;
            if (++col >= 6) {
               col = 0;
               x = 20;
               y += 26;
               row++;
            }
         }
      } else {
         int itemCount = 0;
         if (itemList != null) {
            itemCount = itemList.length;
         }
         for (int k = 0; k < 18; k++) {
            Item2 item = null;
            if (k < itemCount) {
               item = itemList[k];
            }
            drawItemSlot(g, item, x, y, true);
            if (cursorActive && col == cursorIndex && row == pageIndex) {
               drawCursorFrame(g, x, y, 17, 18);
               g.drawImage(cursorImage, x + 11, y + 11, 0);
            }
            x += 24;
            if (++col >= 6) {
               col = 0;
               x = 20;
               y += 26;
               row++;
            }
         }
      }
      if (selectedItemDesc != null) {
         g.setColor(10640858);
         textRenderer.drawChars(g, selectedItemDesc, 15, 137);
         textRenderer.drawChars(g, priceLabel, 96, 137);
         textRenderer.drawNumber(g, selectedItemPrice, 128, 137);
      }
      if (selectedItemName != null) {
         g.setColor(15038212);
         dialogPanel.drawMarquee(g, selectedItemName, 15, 153, 146, 43);
      }
      drawGold(g);
      if (buyDialogOpen) {
         dialogPanel.drawFrame(g, 10, 77, 156, 33);
         g.setColor(16374580);
         char[] title = buyTitle;
         if (menuState == 7) {
            title = sellTitle;
         }
         textRenderer.drawCentered(g, title, 88, 81);
         char[] label = buyCountLabel;
         if (menuState == 7) {
            label = sellCountLabel;
         }
         textRenderer.drawChars(g, label, 35, 93);
         // Each arrow moves 3 pixels outward for one frame after the count changes, on the side
         // set by countIncreasing.
         int leftArrowX = 112;
         if (arrowBlink && countIncreasing) {
            leftArrowX -= 3;
            arrowBlink = false;
         }
         textRenderer.drawChar(g, '<', leftArrowX, 93);
         textRenderer.drawNumber(g, buyCount, 122, 93);
         int rightArrowX = 122 + buyCountOffset + 2;
         if (arrowBlink && !countIncreasing) {
            rightArrowX += 3;
            arrowBlink = false;
         }
         textRenderer.drawChar(g, '>', rightArrowX, 93);
      }
      dialogPanel.drawSoftKeys(g, 0, 1);
   }

   /**
    * Width of the count in pixels, used to place the right arrow after it.
    */
   private void updateCountWidth() {
      buyCountOffset = GraphicsUtil.digitCount(buyCount) * (textRenderer.digitWidth + 2);
   }

   /**
    * Gold to upgrade from level: level 1 is free, each level adds 200 (level 5 costs 800), and
    * level 8 and above costs 1500.
    */
   private static int upgradeCost(int level) {
      return level >= 8 ? 1500 : (level - 1) * 200;
   }

   /**
    * In major version 2 before storyOpened it only reports the shortage; otherwise it offers to
    * buy gold with value 8.
    */
   private void showNoMoney() {
      if (Game.majorVersion == 2 && !SmsShopScreen.storyOpened) {
         dialogPanel.showMessage("\u91d1\u94b1\u4e0d\u8db3".toCharArray());
         return;
      }
      dialogPanel.value = 8;
      dialogPanel.showYesNo("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u94b1".toCharArray());
   }

   /**
    * Opens the shop on the buy tab; when Item2.loaded is set item 115 is removed from the list.
    */
   public final void openShop(short[] items) {
      menuState = 6;
      shopOpen = true;
      this.shopItems = items;
      cursorIndex = 0;
      pageIndex = 0;
      if (Item2.loaded) {
         boolean found = false;
         int length = shopItems.length;
         for (int k = 0; k < length; k++) {
            if (shopItems[k] == 115) {
               found = true;
               break;
            }
         }
         if (found) {
            short[] filtered = new short[shopItems.length - 1];
            int count = 0;
            int total = shopItems.length;
            for (int k = 0; k < total; k++) {
               if (shopItems[k] != 115) {
                  filtered[count] = shopItems[k];
                  count++;
               }
            }
            shopItems = filtered;
            if (pageIndex * 6 + cursorIndex >= shopItems.length) {
               pageIndex = 0;
               cursorIndex = 0;
            }
            updateShopSelection();
         }
      }
      itemList = player.getBuffItems();
      if (buyTitle == null) {
         buyTitle = "\u8d2d\u4e70\u7269\u54c1".toCharArray();
         buyCountLabel = "\u8d2d\u4e70\u4e2a\u6570".toCharArray();
         sellTitle = "\u5356\u51fa\u7269\u54c1".toCharArray();
         sellCountLabel = "\u5356\u51fa\u4e2a\u6570".toCharArray();
         priceLabel = "\u4ef7\u683c:".toCharArray();
      }
      selectedItemName = null;
      selectedItemDesc = null;
      updateShopSelection();
   }

   /**
    * Fills the details for the cell at pageIndex * 6 + cursorIndex and returns false when that
    * cell is empty, which the navigation code uses to undo a move. Sell prices are halved, so an
    * item priced 101 sells for 50.
    */
   private final boolean updateShopSelection() {
      dialogPanel.resetScroll();
      if (menuState == 6) {
         int index;
         if ((index = pageIndex * 6 + cursorIndex) >= shopItems.length) {
            selectedItemName = null;
            selectedItemDesc = null;
            return false;
         }
         Item itemDef = Game.getItem(shopItems[index]);
         Item2 item = Item2.empty;
         item.item = itemDef;
         // Items of type 22 show their description as the detail text; the others show their
         // generated description.
         if (itemDef.typeId == 22) {
            selectedItemName = itemDef.description;
         } else {
            selectedItemName = item.describe().toCharArray();
         }
         selectedItemDesc = itemDef.name;
         currentItemId = itemDef.typeId;
         selectedItemPrice = itemDef.getPrice();
         return true;
      }
      int index = pageIndex * 6 + cursorIndex;
      if (itemList != null && index < itemList.length) {
         sellItem = itemList[index];
         selectedItemDesc = null;
         selectedItemName = sellItem.describe().toCharArray();
         selectedItemDesc = sellItem.item.name;
         selectedItemPrice = sellItem.item.getPrice() >> 1;
         return true;
      }
      selectedItemName = null;
      selectedItemDesc = null;
      return false;
   }
}
