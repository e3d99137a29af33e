package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Job 14: the shop an NPC's script opens (opcode 50) and 随身商店: buying, selling, leaving. */
public class ShopJobTest {
  /**
   * Package-visible key codes.
   */
  static final int LEFT = -3;
  static final int RIGHT = -4;

  /** Starts a new game and steps through the opening scene until the player is in play. */
  static void play() throws Exception {
    Emulator.start();
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.FIRE);
    // A 30 s limit while FIRE presses through the opening scene.
    long end = System.currentTimeMillis() + 30000;
    while (!(Game.screen != null && Game.player != null && Game.script == null
        && !Game.screen.dialogPanel.isActive())) {
      assertTrue("the opening scene did not end", System.currentTimeMillis() < end);
      Emulator.press(Emulator.FIRE);
    }
  }

  static boolean shopOpen() {
    return Emulator.flag(Game.screen, "shopOpen");
  }

  /** Closes the message box the shop raised after a purchase or sale. */
  static void closeMessage() {
    // Each poll presses FIRE until the box closes, for up to 5 s; the result is not checked.
    Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        Emulator.press(Emulator.FIRE);
        return !Game.screen.dialogPanel.isActive();
      }
    }, 5000);
  }

  @Test
  public void theNpcShopBuysSellsAndLetsTheScriptGoOn() throws Exception {
    play();
    Player2 player = Game.player;
    // Talk to 老者 from just below him, facing up; his script's menu offers 买卖 first.
    Game.setVar("任务", 1);
    Actor npc = UnitManager.getInstance().getUnitById("老者");
    assertNotNull(npc);
    player.x = npc.x;
    // y + 12 is just below him; direction 0 faces up.
    player.y = npc.y + 12;
    player.direction = 0;
    Emulator.press(Emulator.FIRE);
    final DialogListener script = Game.script;
    assertNotNull("talking to 老者 runs his script", script);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        // Emulator.flag can throw a checked exception, which holds() cannot declare, so it is
        // wrapped.
        try {
          if (shopOpen()) {
            return true;
          }
        } catch (Exception e) {
          throw new IllegalStateException(e.toString());
        }
        Emulator.press(Emulator.FIRE);
        return false;
      }
    }, 15000));
    // The script stays waiting while the shop is open.
    assertTrue(script.waiting);

    // Not enough gold: buying one 14 with none asks whether to buy gold; 否 keeps everything.
    player.gold = 0;
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertTrue(Game.screen.dialogPanel.isActive());
    // -2 is down, onto 否.
    Emulator.press(-2);
    Emulator.press(Emulator.FIRE);
    assertEquals(0, player.getItemCount((short) 14));
    assertTrue(shopOpen());

    // Buying three: gold goes by three prices.
    int price = Game.getItem((short) 14).getPrice();
    // Three at the price leave exactly 7 gold.
    player.gold = price * 3 + 7;
    Emulator.press(Emulator.FIRE);
    // Two RIGHT presses raise the quantity from 1 to 3.
    Emulator.press(RIGHT);
    Emulator.press(RIGHT);
    Emulator.press(Emulator.FIRE);
    assertEquals(3, player.getItemCount((short) 14));
    assertEquals(7, player.gold);
    closeMessage();

    // Selling two of them gives half the price each and takes them from the bag.
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(RIGHT);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    Emulator.press(LEFT);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertEquals(1, player.getItemCount((short) 14));
    // Selling pays price >> 1 each, halving with rounding down: a price of 15 pays 7.
    assertEquals(7 + (price >> 1) * 2, player.gold);
    closeMessage();

    // Leaving the shop lets the script go on to its end.
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertFalse(shopOpen());
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return script.isFinished();
      }
    }, 5000));

    // 随身商店, the first row of the SMS shop list, opens the same shop; the right key leaves it.
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.FIRE);
    assertTrue(shopOpen());
    assertFalse(Game.smsShop.isPopupOpen());
    Emulator.press(Emulator.RIGHT_SOFT);
    assertFalse(shopOpen());
  }
}
