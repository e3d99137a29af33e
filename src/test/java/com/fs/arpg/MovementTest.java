/*
 * Checks Movement.read on byte records that the test builds, then lookup, getValue, indexOf and
 * apply. It also checks a Player2 path turn and the roles UnitManager loads. The read helper
 * writes a kind byte, a short id, a step count, 4 * step action shorts and four distance bytes.
 * For kind 1 it adds an event table, and it ends with a byte that must stay unread.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Movement records: action lookup per direction and combo step, step distances, frame events; path turns; role files. */
public class MovementTest {
  /**
   * Events are written only for kind 1, so kind 0 callers pass null.
   */
  private static Movement read(int kind, int step, int[] distances, int[][] events) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(kind);
    out.writeShort(42);
    out.writeByte(step);
    // The actions are laid out by direction, then step, so with step 3, direction 2 and step 1
    // read 100 + 6 + 1 = 107.
    for (int i = 0; i < 4 * step; i++) {
      out.writeShort(100 + i); // direction d, step s -> 100 + d * step + s
    }
    for (int d = 0; d < 4; d++) {
      out.writeByte(distances[d]);
    }
    if (kind == 1) {
      // Each event gives the two indexOf arguments as bytes and then the short it returns.
      out.writeByte(events.length);
      for (int[] e : events) {
        out.writeByte(e[0]);
        out.writeByte(e[1]);
        out.writeShort(e[2]);
      }
    }
    out.writeByte(0x55); // the next field of the enclosing file
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    Movement movement = Movement.read(in);
    assertEquals("read exactly its own bytes", 0x55, in.readByte());
    return movement;
  }

  @Test
  public void lookupGivesTheActionOfEachDirectionAndComboStep() throws Exception {
    Movement combo = read(0, 3, new int[] {1, 2, -3, 0}, null);
    assertEquals(42, combo.id);
    for (int d = 0; d < 4; d++) {
      for (int s = 0; s < 3; s++) {
        assertEquals(100 + d * 3 + s, combo.lookup(d, s));
      }
    }
    assertEquals(-3, combo.getValue(2));
    assertEquals("no event on a basic movement", -1, combo.indexOf(0, 0));
    assertFalse(combo.isEmpty());
    // A kind byte of -1 yields null and reads nothing else.
    assertNull("negative kind = no movement", Movement.read(new DataInputStream(new ByteArrayInputStream(new byte[] {-1}))));
  }

  @Test
  public void applySetsTheStepOfTheActorsDirection() throws Exception {
    Movement walk = read(0, 1, new int[] {4, 5, 6, 0}, null);
    Actor actor = new Actor();
    int[] expected = {4, 5, 6, 0};
    for (int d = 0; d < 4; d++) {
      actor.direction = d;
      walk.apply(actor);
      // apply copies the distance of the actor's current direction into tolerance.
      assertEquals(expected[d], actor.tolerance);
    }
  }

  @Test
  public void aPathTurnsOnTheWaypointsExactCoordinate() {
    // The actor layer is set only when no earlier test has set one.
    if (Game.actorLayer == null) {
      Game.actorLayer = new RenderQueue();
    }
    Player2 player = new Player2();
    player.loadData("role1.dat"); // walks 4 px a step
    player.x = 8;
    player.y = 8;
    // down to (8, 50); the next waypoint lies 1 px lower, within a step, so the turn right takes y to 51
    player.startMove(null, new int[] {8, 88}, new int[] {50, 51});
    // The loop stops as soon as the player stops moving in direction 1, and runs at most 100
    // steps.
    for (int i = 0; i < 100 && player.direction == 1; i++) {
      player.step(false, false);
    }
    assertEquals(3, player.direction);
    assertEquals(8, player.x);
    assertEquals(51, player.y);
  }

  @Test
  public void extendedMovementFiresEventsByStepAndFrame() throws Exception {
    // With step 2, direction 1 and step 1 read 100 + 1 * 2 + 1 = 103, as checked below.
    Movement attack = read(1, 2, new int[] {0, 0, 0, 0}, new int[][] {{0, 2, 17}, {1, 0, 5}});
    assertEquals(17, attack.indexOf(0, 2));
    assertEquals(5, attack.indexOf(1, 0));
    assertEquals(-1, attack.indexOf(0, 0));
    assertEquals(103, attack.lookup(1, 1));
  }

  @Test
  public void roleFilesLandInTheirFields() {
    UnitManager units = UnitManager.getInstance();
    Role monster = units.getRole((short) 3);
    // Movement index 1 is the walk, and index 2 is the idle one.
    Movement walk = monster.getMovement(1);
    for (int d = 0; d < 4; d++) {
      assertEquals("walk actions 5-8", 5 + d, walk.lookup(d, 0));
      assertEquals(2, walk.getValue(d));
      assertEquals("idle does not move", 0, monster.getMovement(2).getValue(d));
    }
    assertTrue(monster.hostile);
    assertEquals(15, monster.goldReward);
    // This role has 6 drop entries and 3 triggers.
    assertEquals(6, monster.dropEntries.length);
    assertEquals(3, monster.triggers.length);
    assertTrue(units.getRole((short) 4).isBoss);
    Role chest = units.getRole((short) 5);
    // Chest role 5 is solid and not hostile, faces 1, and has no movement at index 7.
    assertTrue(chest.solid && !chest.hostile && chest.fixedFacing == 1);
    assertNull(chest.getMovement(7));
    assertEquals(150, units.getRole((short) 14).damagePercent);
  }
}
