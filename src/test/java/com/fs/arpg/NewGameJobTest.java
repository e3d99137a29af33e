package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: new game from the menu, the opening story (scene1_1), then walking the map. */
public class NewGameJobTest {
  /**
   * Key codes as the canvas receives them.
   */
  private static final int UP = -1;
  private static final int LEFT = -3;
  private static final int RIGHT = -4;
  private static int walkAction;

  /** Holds a direction key until the condition holds (or the time is up), then lets go. */
  private static void walk(int key, Emulator.Condition until, long millis) {
    // walkAction is read 300 ms into the hold, so it records the action used while walking.
    Game.canvas.keyPressed(key);
    Clock.sleep(300);
    walkAction = Game.player.entry;
    Emulator.waitFor(until, millis);
    Game.canvas.keyReleased(key);
    Clock.sleep(200);
  }

  /**
   * Makes walk hold the key for the whole time limit.
   */
  private static final Emulator.Condition NEVER = new Emulator.Condition() {
    public boolean holds() {
      return false;
    }
  };

  @Test
  public void newGamePlaysTheStoryThenThePlayerWalks() throws Exception {
    Emulator.start();
    // With a save present the menu opens on 继续游戏 and 新游戏 first asks before overwriting it.
    Game.writeSave(new byte[] {1});
    Emulator.press(Emulator.RIGHT_SOFT);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Emulator.top() instanceof MainMenuScreen;
      }
    }, 10000));
    // LEFT moves the cursor from 继续游戏 to 新游戏. FIRE then raises the overwrite question instead of
    // starting.
    Emulator.press(LEFT);
    Emulator.press(Emulator.FIRE);
    assertTrue(DialogBox.getInstance().isActive());
    assertFalse(Emulator.top() instanceof GameScreen);
    Emulator.press(Emulator.FIRE);
    // The save written above is replaced by an empty one once the question is answered.
    Game.writeSave(new byte[0]);

    // scene1_1: the player is made and placed at tile (5,10), then the story waits for keys.
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Game.player != null && Game.script != null && !Game.screen.loading
            && Emulator.top() instanceof GameScreen;
      }
    }, 10000));
    // Tile (5, 10) with 16 px tiles is 5 × 16 + 8 = 88 and 10 × 16 + 12 = 172.
    assertEquals(88, Game.player.x);
    assertEquals(172, Game.player.y);
    Actor elder = UnitManager.getInstance().getUnitById("老者");
    assertNotNull(elder);
    Clock.sleep(1500);
    assertNotNull("the story waits for 5/fire", Game.script);
    int startViewX = Game.screen.viewX;
    int panX = startViewX;
    // Up to 20 presses; the widest viewX seen records the pan toward 老者 before the camera comes
    // back.
    for (int i = 0; i < 20 && Game.script != null; i++) {
      Emulator.press(Emulator.FIRE);
      panX = Math.max(panX, Game.screen.viewX);
    }
    assertEquals(null, Game.script);
    assertTrue("the camera panned to 老者", panX > startViewX + 40);
    assertEquals(startViewX, Game.screen.viewX);

    // Walking: west along the path into the border wall, the camera clamped at the map's edge.
    walk(LEFT, NEVER, 2500);
    assertEquals(2, Game.player.direction);
    assertTrue(Game.player.x > 16 && Game.player.x < 40);
    assertEquals(172, Game.player.y);
    // viewX 0: the camera does not scroll past the map's left edge.
    assertEquals(0, Game.screen.viewX);
    int leftWalk = walkAction;
    // East to the foot of the path up to 老者: the camera follows, 50 px from the right edge.
    walk(RIGHT, new Emulator.Condition() {
      public boolean holds() {
        return Game.player.x >= 168;
      }
    }, 5000);
    assertEquals(3, Game.player.direction);
    // A different action from the westward walk shows the walk action depends on direction.
    assertTrue(walkAction != leftWalk);
    // A 176 px wide view with the player 50 px from its right edge, e.g. x 170 gives viewX 44.
    assertEquals(Game.player.x + 50 - 176, Game.screen.viewX);
    // North into 老者, who stops the player below him.
    walk(UP, NEVER, 2500);
    assertEquals(0, Game.player.direction);
    assertTrue(Game.player.y < 130 && Game.player.y > elder.y + 4);
  }
}
