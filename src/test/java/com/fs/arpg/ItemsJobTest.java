package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: chests, items, equipment, upgrades and the in-game menu pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsJobTest {
  /**
   * Arrow key codes as InputState maps them: -1 is up (index 11), -3 is left (index 10).
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;

  /** New game (no save, so the menu opens on 新游戏), through the opening story, until the player is free. */
  static void newGame() throws Exception {
    Emulator.start();
    // An empty save means no save, so the main menu opens on 新游戏.
    Game.writeSave(new byte[0]);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.FIRE);
    for (int i = 0; i < 40 && !(Game.screen != null && Game.screen.gameState == 2 && Game.script == null); i++) {
      Emulator.press(Emulator.FIRE);
    }
  }

  /** Stands the player just below a unit, facing it, and presses fire to talk to it. */
  static void open(String unit) {
    Actor chest = UnitManager.getInstance().getUnitById(unit);
    // One 16-pixel tile below the unit. Direction 0 faces up, toward it.
    Game.player.moveTo(chest.x, chest.y + 16);
    Game.player.direction = 0;
    // Gives the game a frame to take the move before fire is pressed.
    Clock.sleep(200);
    press(Emulator.FIRE);
  }

  /** Presses a key once a message box has been shown long enough for fire to close it. */
  static void press(int key) {
    final DialogBox box = Game.screen.dialogPanel;
    Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        // Waits past frame 5 of an open box, because an earlier fire would not close it.
        return !box.isActive() || ((Integer) Emulator.field(box, "frameCount")).intValue() > 5;
      }
    }, 2000);
    Emulator.press(key);
  }

  static void keys(int... keys) {
    for (int key : keys) {
      press(key);
    }
  }

  /** Fire until the messages, scripts and tutorials are over. */
  static void fireUntilFree() {
    for (int i = 0; i < 30 && (Game.screen.dialogPanel.isActive() || Game.script != null
        || Emulator.flag(Game.screen, "scriptRunning")); i++) {
      press(Emulator.FIRE);
    }
  }

  static String message() {
    char[] text = (char[]) Emulator.field(Game.screen.dialogPanel, "text");
    // Null when the box holds no text.
    return text == null ? null : new String(text);
  }

  static int attackOf(int itemId) {
    Item2 item = Game.player.getItem((short) itemId);
    // Index 0 of the bonuses at the item's current level is its attack.
    return item.getBonuses(item.level)[0];
  }

  static int menuState() {
    return ((Integer) Emulator.field(Game.screen, "menuState")).intValue();
  }

  @Test
  public void a_chestGivesAWeaponAndTheMenuEquipsUsesAndLeaves() throws Exception {
    newGame();
    Player2 player = Game.player;
    int attack = player.attack;
    open("宝箱1");
    assertTrue(message().startsWith("获得"));
    press(Emulator.FIRE);
    // the first weapon is put on at once (the old one taken off), then its tutorial plays
    assertEquals(1, player.getItemBySlot(1).getId());
    // Attack loses the old weapon's bonus and gains the new one's.
    assertEquals(attack - attackOf(0) + attackOf(1), player.attack);
    fireUntilFree();

    press(Emulator.LEFT_SOFT);
    assertTrue(Emulator.flag(Game.screen, "inMenu"));
    assertEquals(0, menuState());
    // items page: the weapon row holds 木剑 at slot 1; 装备 puts it back on
    keys(RIGHT, Emulator.FIRE, RIGHT, Emulator.FIRE, Emulator.FIRE);
    assertEquals(0, player.getItemBySlot(1).getId());
    assertEquals(attack, player.attack);
    // 强化 with no stone in the bag
    keys(Emulator.FIRE, DOWN, Emulator.FIRE);
    // State 8 is the upgrade page.
    assertEquals(8, menuState());
    press(Emulator.FIRE);
    assertEquals("您升级用的石头不足！", message());
    keys(Emulator.FIRE, Emulator.RIGHT_SOFT);
    assertEquals(1, menuState());
    keys(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
    assertFalse(Emulator.flag(Game.screen, "inMenu"));

    // a potion from the bag row raises hp
    player.grantItem((short) 14, 1);
    player.hp = player.maxHp / 2 + 10;
    int hp = player.hp;
    keys(Emulator.LEFT_SOFT, RIGHT, Emulator.FIRE, DOWN, DOWN, Emulator.FIRE, Emulator.FIRE);
    assertTrue(player.hp > hp);
    assertNull(player.getItem((short) 14));

    // system page: 音乐 toggles its label, 帮助 opens and the right soft key leaves it
    press(Emulator.RIGHT_SOFT);
    keys(RIGHT, RIGHT, RIGHT, RIGHT);
    assertEquals(5, menuState());
    boolean music = MusicPlayer.getInstance().musicEnabled;
    keys(Emulator.FIRE, DOWN, DOWN, Emulator.FIRE);
    assertTrue(music != MusicPlayer.getInstance().musicEnabled);
    assertEquals(music ? "音乐:关" : "音乐:开", new String(((char[][]) Emulator.field(Game.screen, "menuLabels"))[2]));
    keys(DOWN, Emulator.FIRE);
    assertEquals(Integer.valueOf(3), Emulator.field(Game.screen, "subState"));
    keys(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
    assertFalse(Emulator.flag(Game.screen, "inMenu"));
  }

  @Test
  public void b_upgradeSpendsAStoneAndGoldEvenWhenItFails() throws Exception {
    Player2 player = Game.player;
    // Two stones: the test spends one per try, then finds none on the third.
    player.grantItem((short) 23, 2);
    player.gold = 1000;
    Item2 sword = player.getItem((short) 1);
    int swordAttack = attackOf(1);
    keys(Emulator.LEFT_SOFT, RIGHT, Emulator.FIRE, RIGHT, RIGHT, Emulator.FIRE, DOWN, Emulator.FIRE);
    // level 1 -> 2 always succeeds (upgradeRates[0] = 100) and costs nothing
    press(Emulator.FIRE);
    assertEquals("恭喜你，升级成功", message());
    assertEquals(2, sword.level);
    assertTrue(attackOf(1) > swordAttack);
    assertEquals(1, player.getItem((short) 23).count);
    assertEquals(1000, player.gold);
    press(Emulator.FIRE);
    // level 2 -> 3 succeeds 85 times in 100: a roll of 100 fails, yet the stone and 200 gold are spent
    Field random = Game.class.getDeclaredField("random");
    random.setAccessible(true);
    Object dice = random.get(null);
    // Every nextInt() returns 99, forcing the failing roll. Only nextInt() is overridden.
    random.set(null, new Random() {
      public int nextInt() {
        return 99;
      }
    });
    try {
      press(Emulator.FIRE);
    } finally {
      // The real dice are put back even if the press throws, so later tests roll normally.
      random.set(null, dice);
    }
    assertEquals("很遗憾，升级失败了", message());
    assertEquals(2, sword.level);
    assertNull(player.getItem((short) 23));
    // 1000 - 200 = 800: the failed try still costs its gold.
    assertEquals(800, player.gold);
    keys(Emulator.FIRE, Emulator.FIRE);
    assertEquals("您升级用的石头不足！", message());
  }
}
