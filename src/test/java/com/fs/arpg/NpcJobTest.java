package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: NPC talk scripts, choice → variable → branch, tasks in the quest list, the exits between the maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcJobTest {
  private static final int DOWN = -2;

  /**
   * The a_/b_ names fix the run order; b_ starts on map 2, where a_ leaves the player.
   */
  @Test
  public void a_talkChoiceTaskQuestListAndExit() throws Exception {
    Emulator.start();
    Emulator.press(Emulator.RIGHT_SOFT);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Emulator.top() instanceof MainMenuScreen && ((MainMenuScreen) Emulator.top()).visible;
      }
    }, 10000));
    Clock.sleep(1000);
    Emulator.press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Game.player != null && unit("老者") != null;
      }
    }, 10000));
    finish(); // the opening scene
    Actor old = unit("老者");
    assertTrue(old.active && old.visible && old.talkScript != null);

    // Below him, facing up: 5 runs his talk script; the second choice (改日再说) takes the :no branch.
    stand(old.x, old.y + 14, 0);
    // The script stops at opcode 28, the choice; DOWN selects the second entry.
    talk(28);
    Emulator.press(DOWN);
    Emulator.press(Emulator.FIRE);
    finish();
    // 答复 holds the index of the chosen entry, 1 for the second.
    assertEquals(1, Game.getVar("答复"));
    assertEquals(0, Game.getVar("任务"));

    // Again, first choice (愿意帮忙): task 1 is given and the quest list shows it in progress.
    talk(28);
    Emulator.press(Emulator.FIRE);
    waitOp(25);
    finish();
    assertEquals(1, Game.getVar("任务"));
    assertEquals(0, Game.getVar("任务状态"));
    assertFalse(Game.screen.talking);
    openQuestList();
    assertEquals(0, Emulator.field(Game.screen, "questMaxIndex"));
    assertEquals(Boolean.FALSE, Emulator.field(Game.screen, "questTaken"));
    Emulator.press(Emulator.RIGHT_SOFT);

    // Stepping onto the east exit runs exit1: map 2 with its units, the player at its west edge.
    stand(22 * 16 + 8, 10 * 16 + 12, 3);
    arrive(2, "妖王");
    assertEquals(3 * 16 + 8, Game.player.x);
    assertEquals(10 * 16 + 12, Game.player.y);
    assertEquals(null, unit("老者"));
  }

  @Test
  public void b_backToTheVillageTaskDoneNpcTurnsChestDoesNot() throws Exception {
    // The west exit tile (1, 10) leads back to map 1, arriving at tile 20, x 328.
    stand(1 * 16 + 8, 10 * 16 + 12, 2);
    arrive(1, "老者");
    assertEquals(20 * 16 + 8, Game.player.x);
    Game.setVar("妖王", 1); // what boss1 sets when the boss falls

    // From his left, facing right: he turns left to face the player, and the task is completed.
    Actor old = unit("老者");
    stand(old.x - 20, old.y, 3);
    // Opcode 8 is reached after he has turned. Direction 2 is left, toward the player standing to
    // his left.
    talk(8);
    assertEquals(2, old.direction);
    waitOp(23);
    assertEquals(1, Game.getVar("任务状态"));
    finish();
    assertEquals(1, Game.getVar("习得终结技"));
    Clock.sleep(300);
    assertFalse(Game.screen.talking);
    assertEquals(1, old.direction); // back as he stood (face 老者 1)
    openQuestList();
    assertEquals(Boolean.TRUE, Emulator.field(Game.screen, "questTaken"));
    Emulator.press(Emulator.RIGHT_SOFT);

    // The chest's role has fixedFacing 1: it keeps its facing when talked to from the side.
    Actor chest = unit("宝箱1");
    int facing = chest.direction;
    stand(chest.x - 20, chest.y, 3);
    talk(30);
    assertEquals(facing, chest.direction);
    finish();
    assertTrue(Game.player.getItem((short) 1) != null);

    // A reward (opcode 43) moves the stat the way its 获得 / 失去 message says.
    ScriptVmTest reward = new ScriptVmTest();
    // Args are a gain flag byte (1 gain, 0 loss), short stat 9 (gold) and short amount; net gold
    // is 100 − 30 = 70.
    reward.cmd(43, new byte[] {1, 0, 9, 0, 100}); // gain, gold, 100
    reward.cmd(43, new byte[] {0, 0, 9, 0, 30}); // loss, gold, 30
    int gold = Game.player.gold;
    Game.script = reward.load();
    finish();
    assertEquals(gold + 70, Game.player.gold);
  }

  /** Waits until the exit script has loaded map mapId with its unit unitName and ended. */
  private static void arrive(final int mapId, final String unitName) {
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Game.map.mapId == mapId && unit(unitName) != null && Game.script == null;
      }
    }, 10000));
  }

  private static Actor unit(String name) {
    return UnitManager.getInstance().getUnitById(name);
  }

  /** Puts the player at (x, y) facing dir (the walk itself is another job's). */
  private static void stand(int x, int y, int dir) {
    Game.player.moveTo(x, y);
    Game.player.direction = dir;
    Game.player.reset();
    Clock.sleep(200);
  }

  /** Presses 5 and waits until the talk script stops at opcode op. */
  private static void talk(int op) {
    Emulator.pressDigit(5);
    waitOp(op);
  }

  private static void waitOp(final int op) {
    // FIRE is pressed only while the script waits on some other opcode, so the awaited stop is
    // never answered. If the script ends first, the loop exits and the assertion fails.
    while (Game.script != null && !(Game.script.waiting && Game.script.opcode == op)) {
      Clock.sleep(200);
      if (Game.script != null && Game.script.waiting && Game.script.opcode != op) {
        Emulator.press(Emulator.FIRE);
      }
    }
    assertTrue("script stopped at opcode " + op, Game.script != null);
  }

  /** Presses 5 until the running script ends (its lines, messages, the tutorial it starts). */
  private static void finish() {
    // At most 60 presses.
    for (int i = 0; i < 60 && Game.script != null && !Game.script.isFinished(); i++) {
      Emulator.press(Emulator.FIRE);
    }
    assertTrue(Game.script == null || Game.script.isFinished());
  }

  /** Game menu (left soft key), then three tabs right: the quest list. */
  private static void openQuestList() {
    Emulator.press(Emulator.LEFT_SOFT);
    for (int i = 0; i < 3; i++) {
      // -4 is the right key; three presses reach tab 3.
      Emulator.press(-4);
    }
    assertEquals(3, Emulator.field(Game.screen, "menuState"));
  }
}
