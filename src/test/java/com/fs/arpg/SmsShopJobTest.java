package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import cost.Cost;

/** Job 16: the SMS shop list and the story purchase against the billing stand-in (answers unpaid). */
public class SmsShopJobTest {
  static final int DOWN = -2;

  static boolean shopField(String name) {
    return Emulator.flag(Game.smsShop, name);
  }

  static int dialogState() {
    return ((Integer) Emulator.field(Game.screen.dialogPanel, "state")).intValue();
  }

  /** On the SMS item's text: 发送, then 发送 on 是否发送短信; waits for the stand-in's answer. */
  static void send() throws Exception {
    assertTrue(Game.smsShop.actionOpen);
    Emulator.press(Emulator.LEFT_SOFT);
    assertTrue(shopField("confirmPanelOpen"));
    Emulator.press(Emulator.LEFT_SOFT);
    // Done once no send is running and either the shop's result text shows or the shop has closed,
    // as after a story purchase.
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        try {
          return !Game.smsShop.sending && (shopField("messageOpen") || !Game.smsShop.isPopupOpen());
        } catch (Exception e) {
          // Rethrown unchecked so a failed field read ends the wait with an error.
          throw new IllegalStateException(e.toString());
        }
      }
    }, 5000));
    assertFalse(Game.smsShop.actionOpen);
  }

  @Test
  public void smsItemsFailUnpaidAndGrantNothing() throws Exception {
    ShopJobTest.play();
    Player2 player = Game.player;
    int gold = player.gold;
    int level = player.getLevel();
    Emulator.press(Emulator.RIGHT_SOFT);
    assertTrue(shopField("listOpen"));
    // Rows 1-5: 购买金币, 快速升级, 开启三倍经验, 开启妙手空空, 购买神水.
    for (int row = 1; row <= 5; row++) {
      // The cursor stays on the last row, so one DOWN per pass reaches the next.
      Emulator.press(DOWN);
      Emulator.press(Emulator.FIRE);
      send();
      assertTrue("row " + row + " shows the failure text", shopField("messageOpen"));
      Emulator.press(Emulator.FIRE);
      assertFalse(shopField("messageOpen"));
    }
    assertEquals(gold, player.gold);
    assertEquals(level, player.getLevel());
    assertEquals(0, player.getItemCount((short) 22));
    assertFalse(SmsShopScreen.tripleExpOpened);
    assertFalse(SmsShopScreen.doubleMoneyOpened);

    // Only a test makes the stand-in pay: then 购买金币 grants its gold.
    Cost.payForTest(true);
    try {
      // Four presses, one per row from 5 back to 2, bring the cursor to 购买金币 on row 1.
      for (int row = 5; row > 1; row--) {
        Emulator.press(-1);
      }
      Emulator.press(Emulator.FIRE);
      send();
      assertEquals(gold + 30000, player.gold);
    } finally {
      // Restored in finally: pays is static and would make every later charge in the run succeed.
      Cost.payForTest(false);
    }
    // Its message box and the shop's 发送成功 text each close with fire, then the list with the right key.
    while (Game.screen.dialogPanel.isActive() || shopField("messageOpen")) {
      Emulator.press(Emulator.FIRE);
    }
    Emulator.press(Emulator.RIGHT_SOFT);
    assertFalse(Game.smsShop.isPopupOpen());

    // The story purchase a script asks for (opcode 61, 老者's 开启全部剧情) takes the same path; unpaid,
    // it closes and the script goes on with 短代成功 = 0.
    Game.setVar("任务", 1);
    Actor npc = UnitManager.getInstance().getUnitById("老者");
    player.x = npc.x;
    player.y = npc.y + 12;
    player.direction = 0;
    Emulator.press(Emulator.FIRE);
    // Captured now, since Game.script can become null once the script ends.
    final DialogListener script = Game.script;
    while (dialogState() != 4) {
      Emulator.press(Emulator.FIRE);
    }
    Emulator.press(DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(20, Game.screen.dialogPanel.value);
    Emulator.press(Emulator.FIRE);
    send();
    assertFalse(Game.smsShop.isPopupOpen());
    assertFalse(SmsShopScreen.storyOpened);
    assertEquals(0, Game.getVar("短代成功"));
    // Each poll presses fire to page through the rest of the script.
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        Emulator.press(Emulator.FIRE);
        return script.isFinished();
      }
    }, 10000));
    // Only the one paid purchase shows; the unpaid story purchase added nothing.
    assertEquals(gold + 30000, player.gold);
  }
}
