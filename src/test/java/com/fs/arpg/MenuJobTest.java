package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 8: the music question, the main menu and its pages, and the pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobTest {
  @Test
  public void musicQuestionLeadsToTheMenu() throws Exception {
    Emulator.start();
    // This holds only if no earlier test in this JVM started the game, since start runs once.
    assertTrue(Emulator.top() instanceof SoundSettingScreen);
    // With no save, 继续游戏 below finds nothing to load.
    Game.writeSave(new byte[0]);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Emulator.top() instanceof MainMenuScreen;
      }
    }, 10000));
    // The right soft key at the music question leaves music off.
    assertFalse(MusicPlayer.getInstance().musicEnabled);
  }

  /** Runs after the first test: the menu is up, no save, the first item chosen. */
  @Test
  public void pagesPauseAndExit() throws Exception {
    final MainMenuScreen menu = (MainMenuScreen) Emulator.top();
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Emulator.top() == menu && ((Integer) Emulator.field(menu, "menuIndex")).intValue() == 0;
      }
    }, 10000));
    DialogBox box = DialogBox.getInstance();
    // 继续游戏 without a save: a message, no game.
    Emulator.press(-4);
    Emulator.press(Emulator.FIRE);
    assertTrue(box.isActive());
    assertEquals("没有存档", new String((char[]) Emulator.field(box, "text")));
    assertTrue(Emulator.top() == menu);
    for (int i = 0; i < 10 && box.isActive(); i++) {
      // Each frame is painted while the box is open, so drawing the message runs too.
      Emulator.shot();
      Emulator.press(Emulator.FIRE);
    }
    assertFalse(box.isActive());
    // 设置: the left soft key turns music on, the right one off, each closing the page.
    Emulator.press(-4);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.LEFT_SOFT);
    assertTrue(MusicPlayer.getInstance().musicEnabled);
    assertEquals(Boolean.FALSE, Emulator.field(menu, "menuActive"));
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertFalse(MusicPlayer.getInstance().musicEnabled);
    // 帮助 shows the guide behind the /info.fs prefix, 关于 the text after '&'; the right soft key leaves.
    assertTrue(new String(Game.guideText).startsWith("本游戏数据为占位内容。|游戏规则："));
    assertTrue(new String(Game.infoText).startsWith("关于："));
    // Pages 3 and 4 are 帮助 and 关于. Fire inside a page leaves it open; only the right soft key
    // closes it.
    for (int page = 3; page <= 4; page++) {
      Emulator.press(-4);
      Emulator.press(Emulator.FIRE);
      assertEquals(Boolean.TRUE, Emulator.field(menu, "menuActive"));
      Emulator.press(Emulator.FIRE);
      assertEquals(Boolean.TRUE, Emulator.field(menu, "menuActive"));
      Emulator.press(Emulator.RIGHT_SOFT);
      assertEquals(Boolean.FALSE, Emulator.field(menu, "menuActive"));
    }
    // Pause: 按任意键继续 on a black screen until a key is released.
    Game.canvas.hideNotify();
    assertTrue(MusicPlayer.getInstance().paused);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        // Canvas state 2 is the pause, which shows this hint text.
        return Emulator.field(Game.canvas, "state").equals(2) && "按任意键继续".equals(Emulator.field(Game.canvas, "hintText"));
      }
    }, 5000));
    Emulator.press(-4);
    assertFalse(MusicPlayer.getInstance().paused);
    // Still index 4: the key that ended the pause was not passed on to the menu.
    assertEquals(4, ((Integer) Emulator.field(menu, "menuIndex")).intValue());
    // The pixel at (20, 50) of the repainted menu.
    assertEquals(0x593678, Emulator.shot()[50 * 176 + 20] & 0xFFFFFF);
    // 退出游戏 ends the MIDlet (the emulator then shows its launcher).
    assertTrue(MIDletBridge.getCurrentMIDlet() == Game.midlet);
    // One more step lands on 退出游戏.
    Emulator.press(-4);
    Emulator.press(Emulator.FIRE);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return MIDletBridge.getCurrentMIDlet() != Game.midlet;
      }
    }, 5000));
  }
}
