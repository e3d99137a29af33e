package com.fs.arpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 15: 保存游戏 on the system page, 读取游戏 in play, 继续游戏 in the main menu after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobTest {
  /**
   * Reads the queue's private items array through reflection.
   */
  private static boolean queued(RenderQueue queue, Sprite sprite) throws Exception {
    return Arrays.asList((Sprite[]) Emulator.field(queue, "items")).contains(sprite);
  }

  private static boolean inPlay() {
    GameScreen s = Game.screen;
    // In play means gameState 2, no loading and no script running.
    return Emulator.top() == s && s != null && s.gameState == 2 && !s.loading && Game.script == null;
  }

  /** Answers dialogs with FIRE until the game is back in play with no script running. */
  private static void playOn() {
    // Up to 20 rounds of a 1.5 s wait, pressing FIRE between them.
    for (int n = 0; n < 20 && !Emulator.waitFor(SaveJobTest::inPlay, 1500); n++) {
      Emulator.press(Emulator.FIRE);
    }
    assertTrue("back in play", inPlay());
  }

  /** System page (menu tab 5, left of tab 0), cursor on its first line. */
  private static void openSystemPage() {
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.pressDigit(4);
    Emulator.press(Emulator.FIRE);
  }

  /**
   * A snapshot of map, player, variables, 老者's position and queue membership, and the music track,
   * compared with Arrays.equals.
   */
  private static Object[] state() throws Exception {
    Player2 p = Game.player;
    Actor elder = UnitManager.getInstance().getUnitById("老者");
    return new Object[] {Game.map.mapId, p.x, p.y, p.getLevel(), p.hp, p.attack, p.gold,
        p.getItemCount((short) 1), p.helmet == null ? null : p.helmet.getId(), Game.getVar("宝箱1"),
        Game.getVar("任务"), elder.x, elder.y, elder.active, queued(Game.actorLayer, elder),
        Emulator.field(MusicPlayer.getInstance(), "currentTrack")};
  }

  /** The music switches on the tick after the load, so this waits a moment for it. */
  private static void assertRestored(Object[] saved) throws Exception {
    // Polls for up to 50 × 40 ms = 2 s.
    for (int n = 0; n < 50 && !Arrays.equals(saved, state()); n++) {
      Clock.sleep(40);
    }
    assertArrayEquals(saved, state());
  }

  @Test
  public void a_saveLoadAndContinueAfterRestart() throws Exception {
    Emulator.start();
    Emulator.press(Emulator.RIGHT_SOFT);
    assertTrue(Emulator.waitFor(() -> Emulator.top() instanceof MainMenuScreen, 5000));
    MainMenuScreen menu = (MainMenuScreen) Emulator.top();
    assertEquals("no save: the menu opens on 新游戏", 0, Emulator.field(menu, "menuIndex"));
    Emulator.press(Emulator.FIRE);
    playOn();

    // Play a little: the chest's script gives item 1 (equipped at once) and sets its variable; take a task,
    // earn gold, walk.
    Player2 p = Game.player;
    Game.script = new DialogListener("box1");
    playOn();
    Game.setVar("任务", 1);
    p.gold = 1234;
    p.moveTo(7 * 16 + 8, 12 * 16 + 8);
    Object[] saved = state();
    // One item 1 in the bag and its id in the helmet slot: box1 equipped it.
    assertEquals(1, saved[7]);
    assertEquals((short) 1, saved[8]);

    openSystemPage();
    Emulator.press(Emulator.FIRE); // 保存游戏 -> 是否保存游戏?
    Emulator.press(Emulator.FIRE); // 是 -> 储存中...
    assertTrue("saved", Emulator.waitFor(() -> Game.hasSaveData() && Game.screen.gameState == 2, 5000));
    // false opens the store without creating it. Record 1 must hold the same bytes as
    // Game.saveData.
    RecordStore store = RecordStore.openRecordStore("arpg5fs", false);
    assertArrayEquals(Game.saveData, store.getRecord(1));
    store.closeRecordStore();

    // Lose it all and take the east exit to 落霞山 (map 2), then 读取游戏 brings back 青石村 and its people.
    p.gold = 0;
    // The helmet is unequipped before its item is removed.
    p.unequipSlot(p.helmet.getKind());
    p.removeItemCount((short) 1, 1);
    // Clearing the variables makes the restore of 宝箱1 and 任务 show.
    Game.variables.clear();
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.RIGHT_SOFT); // out of the menu
    Game.script = new DialogListener("exit1");
    playOn();
    assertEquals(2, Game.map.mapId);
    assertNotNull(UnitManager.getInstance().getUnitById("山妖1"));
    openSystemPage();
    // One press of 8 moves from the first line to 读取游戏.
    Emulator.pressDigit(8);
    Emulator.press(Emulator.FIRE); // 读取游戏 -> 是否读取存档?
    Emulator.press(Emulator.FIRE); // 是
    playOn();
    assertRestored(saved);
    // Map 2's units were replaced by those of the restored map.
    assertNull(UnitManager.getInstance().getUnitById("山妖1"));

    // Back to the main menu and a new start: the save comes from the record store, not from memory.
    openSystemPage();
    // Four presses down reach 返回主菜单.
    for (int n = 0; n < 4; n++) {
      Emulator.pressDigit(8);
    }
    Emulator.press(Emulator.FIRE); // 返回主菜单
    // Clearing the in-memory save before 是 means 继续游戏 must read the record store.
    Game.saveData = new byte[0];
    Emulator.press(Emulator.FIRE); // 是
    assertTrue(Emulator.waitFor(() -> Emulator.top() instanceof MainMenuScreen, 5000));
    menu = (MainMenuScreen) Emulator.top();
    assertTrue(Game.hasSaveData());
    assertEquals("with a save the menu opens on 继续游戏", 1, Emulator.field(menu, "menuIndex"));
    Emulator.press(Emulator.FIRE); // 继续游戏 -> 是否读取存档?
    Emulator.press(Emulator.FIRE); // 是
    playOn();
    assertRestored(saved);
  }

  /** Runs after the job test, in play. The saved script comes back at the command after the one it waited on. */
  @Test
  public void b_runningScriptResumesAtItsCommand() throws Exception {
    // 任务 0 so npc1 offers the task.
    Game.setVar("任务", 0);
    Game.script = new DialogListener("npc1"); // talk to 老者
    // npc1: 0 if, 1 say (waits: pc 2), 2 choose, 3 if ...
    assertTrue(Emulator.waitFor(() -> Game.script != null && Game.script.pc == 2, 3000));
    java.lang.reflect.Field mapName = GameScreen.class.getDeclaredField("saveName");
    mapName.setAccessible(true);
    mapName.set(Game.screen, null); // as on a map off the minimap: the save goes on without a name
    Game.screen.dialogPanel.value = 10;
    Game.screen.resume(); // the 是 answer to 是否保存游戏?
    assertTrue(Emulator.waitFor(() -> Game.screen.gameState == 2, 5000));
    playOn(); // talk to the end: the choice takes the task
    assertEquals(1, Game.getVar("任务"));
    openSystemPage();
    Emulator.pressDigit(8);
    Emulator.press(Emulator.FIRE); // 读取游戏
    Emulator.press(Emulator.FIRE); // 是
    // Restored to command 2, the choice runs and waits (pc 3, list shown); starting over or a reader one
    // command off would wait on the say (pc 2) again.
    assertTrue(Emulator.waitFor(() -> Game.screen.gameState == 2 && Game.script != null
        && Game.script.pc == 3 && Game.screen.dialogPanel.isActive(), 5000));
    assertEquals("npc1", Game.script.scriptName);
    // The save was taken before the choice, so loading it undoes the task.
    assertEquals(0, Game.getVar("任务"));
  }
}
