package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the music question, the main menu and its pages, and the pause. */
public class MenuJobTest {
  @Test
  public void musicQuestionLeadsToTheMenu() throws Exception {
    Emulator.start();
    assertTrue(Emulator.top() instanceof SoundSettingScreen);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertTrue(Emulator.top() instanceof MainMenuScreen);
    assertFalse(MusicPlayer.getInstance().musicEnabled);
  }
}
