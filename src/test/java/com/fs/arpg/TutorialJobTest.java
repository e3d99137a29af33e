package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: the tutorial scripts t1 (first stone), t2 (first weapon/armour), t4 (level-up) and t5 (opcode 99). */
public class TutorialJobTest {
  static boolean running() {
    return Emulator.flag(Game.screen, "scriptRunning");
  }

  static boolean inMenu() {
    return Emulator.flag(Game.screen, "inMenu");
  }

  static int menuState() {
    return ItemsJobTest.menuState();
  }

  /** Goes through a map's exit tile and waits for the new map's script to end. */
  static void exitTo(int tileX, final int mapId) {
    // Tiles are 16 px: tile 22 gives x = 22*16+8 = 360, mid-tile; y is row 10 plus 12.
    Game.player.moveTo(tileX * 16 + 8, 10 * 16 + 12);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        // Map id alone is not enough: the new map's script and loading must also be done.
        return Game.map.mapId == mapId && Game.script == null && !Game.screen.loading;
      }
    }, 10000));
  }

  @Test
  public void eachTutorialPlaysOnceAtItsMoment() throws Exception {
    ItemsJobTest.newGame();
    Player2 player = Game.player;

    // t2, first weapon: it waits on each message for 5/fire only, opens the items page with a highlight,
    // opens the item's actions, equips it, then leaves the menu and sets its flag
    ItemsJobTest.open("宝箱1");
    ItemsJobTest.press(Emulator.FIRE);
    assertTrue(running());
    assertEquals("你得到了新装备，已经帮你装备上了。", ItemsJobTest.message());
    // Keys other than 5 and fire must not move the message on.
    ItemsJobTest.press(ItemsJobTest.DOWN);
    ItemsJobTest.press(Emulator.LEFT_SOFT);
    assertEquals("你得到了新装备，已经帮你装备上了。", ItemsJobTest.message());
    ItemsJobTest.press(Emulator.FIRE);
    assertTrue(inMenu());
    assertEquals(1, menuState());
    assertTrue(Emulator.flag(Game.screen, "scriptRectOn"));
    Emulator.pressDigit(5);
    assertTrue(Emulator.flag(Game.screen, "itemActionOpen"));
    ItemsJobTest.press(Emulator.FIRE);
    assertFalse(Emulator.flag(Game.screen, "scriptRectOn"));
    assertEquals(1, player.getItemBySlot(1).getId());
    ItemsJobTest.press(Emulator.FIRE);
    assertFalse(running());
    assertFalse(inMenu());
    assertTrue(GameScreen.eventFlagA);

    // t1, first stone: the weapon's actions, the upgrade page, one free upgrade with one of the stones
    exitTo(22, 2);
    // Taken before the box, to see its level rise from the free upgrade.
    Item2 sword = player.getItem((short) 1);
    ItemsJobTest.open("宝箱2");
    ItemsJobTest.press(Emulator.FIRE);
    assertTrue(running());
    for (int i = 0; i < 2; i++) {
      ItemsJobTest.press(Emulator.FIRE);
    }
    assertEquals(sword, Emulator.field(Game.screen, "hoveredItem"));
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(8, menuState());
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(2, sword.level);
    // One stone of id 23 is left after the upgrade.
    assertEquals(1, player.getItem((short) 23).count);
    ItemsJobTest.press(Emulator.FIRE);
    assertFalse(running());
    assertFalse(inMenu());
    assertTrue(GameScreen.eventFlagB);

    // t4, first level-up: the skill page, one skill learnt with the new point; the next level-up plays nothing
    player.addExp(player.expToNext);
    assertTrue(running());
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Game.screen.dialogPanel.isActive();
      }
    }, 2000));
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(2, menuState());
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(1, player.skillLevels[0]);
    assertEquals(0, player.skillPoints);
    ItemsJobTest.press(Emulator.FIRE);
    assertFalse(running());
    assertTrue(GameScreen.eventFlagE);
    player.addExp(player.expToNext);
    // Gives a wrongly started t4 time to begin before the check below.
    Clock.sleep(300);
    assertFalse(running());

    // t5 from opcode 99 in 老者's reward talk: full rage, the quest page, the minimap; then the script goes
    // on, and the armour it gives now asks 是否装备 (t2 has played)
    exitTo(1, 1);
    // Both variables are set so that 老者's talk is the reward one with opcode 99.
    Game.setVar("任务", 1);
    Game.setVar("妖王", 1);
    ItemsJobTest.open("老者");
    // Up to 10 fires until t5 starts, so a talk that never reaches it fails below.
    for (int i = 0; i < 10 && !running(); i++) {
      ItemsJobTest.press(Emulator.FIRE);
    }
    assertTrue(running());
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(100, player.rage);
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(3, menuState());
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(4, menuState());
    ItemsJobTest.press(Emulator.FIRE);
    assertFalse(running());
    assertFalse(inMenu());
    // The script goes on after t5, so its armour prompt comes now.
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals("获得皮甲是否装备", ItemsJobTest.message());
    ItemsJobTest.press(Emulator.FIRE);
    assertEquals(8, player.getItemBySlot(2).getId());
    assertFalse(running());
  }
}
