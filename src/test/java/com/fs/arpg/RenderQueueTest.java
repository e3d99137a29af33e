/*
 * Checks the order in which RenderQueue ticks its sprites, using Probe sprites that write their
 * names into one shared log on update and dispose. Sprites go by y, then by x, and sprites on the
 * same spot keep their insertion order. Inserting a sprite already listed does nothing, and remove
 * takes out only that exact object. disposeAll leaves Game.player out. Each check clears the log
 * and runs one update, so the log spells out the order.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The depth-sorted draw list: what paints in front of what, and scene teardown. */
public class RenderQueueTest {
  /**
   * Shared by every Probe, so a single queue update writes the names in tick order.
   */
  private final StringBuffer log = new StringBuffer();

  /** Logs its name when the queue ticks or disposes it. */
  private final class Probe extends Sprite {
    private final String name;

    Probe(String name, int x, int y) {
      this.name = name;
      this.x = x;
      this.y = y;
    }

    public void update() {
      log.append(name);
    }

    public void dispose() {
      log.append('-').append(name);
    }
  }

  /**
   * The log is cleared first so the result holds only this tick.
   */
  private String order(RenderQueue queue) {
    log.setLength(0);
    queue.update();
    return log.toString();
  }

  @Test
  public void spritesGoInRowThenColumnOrderAndEqualSpotsKeepInsertionOrder() {
    RenderQueue queue = new RenderQueue();
    queue.insert(new Probe("c", 5, 40));
    queue.insert(new Probe("a", 90, 10));
    Probe b = new Probe("b", 2, 40);
    queue.insert(b);
    queue.insert(new Probe("d", 5, 40));
    queue.insert(new Probe("e", 5, 40));
    queue.insert(b); // already listed: ignored
    // a has y 10 and comes first. At y 40, b at x 2 comes before c, d and e at x 5, which keep
    // their insertion order.
    assertEquals("abcde", order(queue));

    // With y 99, b now sorts after everything, so add re-sorts the sprite instead of leaving it in
    // its old slot.
    queue.add(b, 0, 99); // moved below everyone: re-sorted
    assertEquals("acdeb", order(queue));
    // At (0,0), b sorts ahead of a at y 10.
    queue.add(b, 0, 0);
    assertEquals("bacde", order(queue));
  }

  @Test
  public void removeTakesOutThatSpriteOnlyEvenBesideOthersOnTheSameSpot() {
    RenderQueue queue = new RenderQueue();
    Probe first = new Probe("1", 8, 8);
    Probe second = new Probe("2", 8, 8);
    Probe head = new Probe("h", 0, 0);
    queue.insert(head);
    queue.insert(first);
    queue.insert(second);
    // Only second goes, matched by identity, although first sits on the same spot.
    queue.remove(second);
    queue.remove(new Probe("x", 8, 8)); // not listed: nothing happens
    assertEquals("h1", order(queue));
    queue.remove(head);
    assertEquals("1", order(queue));
    queue.insert(second);
    queue.insert(head); // freed slots are reused, order still by position
    assertEquals("h12", order(queue));
    queue.clear();
    assertEquals("", order(queue));
  }

  @Test
  public void disposeAllSparesThePlayer() throws Exception {
    RenderQueue queue = new RenderQueue();
    Player2 player = new Player2();
    Game.player = player;
    GameMap map = new GameMap();
    player.map = map;
    // y 20 puts the player between a at 10 and b at 30, in the middle of the list.
    player.y = 20;
    queue.insert(new Probe("a", 0, 10));
    queue.insert(player);
    queue.insert(new Probe("b", 0, 30));
    log.setLength(0);
    queue.disposeAll();
    // Only a and b are disposed, and the player's map is still set.
    assertEquals("-a-b", log.toString());
    assertSame(map, player.map);
  }
}
