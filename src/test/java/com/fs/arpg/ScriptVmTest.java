/*
 * Builds story scripts in memory, in the binary layout the VM reads, and runs them through
 * DialogListener to check variables, branches, jumps, waiting and the end command. cmd appends
 * each command to body and counts it. load prefixes that count and sets a DataReader into a new
 * DialogListener by reflection, so no archive is read. Each operand is a kind short (0 an int
 * literal, 1 a variable name, 2 a nested condition) followed by its data. CompareCondition is also
 * checked on its own, and an unknown archive entry must throw.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The story-script VM (DialogListener with CompareCondition/ConstantExpression) on scripts built here in the
 * layout tools/genscripts.py writes, and the archive it reads them from.
 */
public class ScriptVmTest {
  /**
   * Commands build up here until load; count becomes the header, so it must match the commands
   * written.
   */
  private ByteArrayOutputStream body = new ByteArrayOutputStream();
  private int count;

  /** Appends one command: short size (opcode + args), byte opcode, args. */
  void cmd(int opcode, byte[] args) throws Exception {
    DataOutputStream out = new DataOutputStream(body);
    // The size covers the opcode byte plus the args. For set("甲", 5) the args are 2 + 3 bytes of
    // UTF plus a 4-byte int, which is 9, so the size is 10.
    out.writeShort(1 + args.length);
    out.writeByte(opcode);
    out.write(args);
    count++;
  }

  private static byte[] bytes(Object... parts) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    // Strings go out with writeUTF, byte arrays raw, Shorts as two bytes, and anything else is
    // cast to Integer and written as four.
    for (Object p : parts) {
      if (p instanceof String) {
        out.writeUTF((String) p);
      } else if (p instanceof byte[]) {
        out.write((byte[]) p);
      } else if (p instanceof Short) {
        out.writeShort((Short) p);
      } else {
        out.writeInt((Integer) p);
      }
    }
    return b.toByteArray();
  }

  private static byte[] lit(int v) throws Exception {
    return bytes((short) 0, v);
  }

  private static byte[] var(String name) throws Exception {
    return bytes((short) 1, name);
  }

  /** left op right; as an operand it is prefixed by kind 2. */
  private static byte[] cond(byte[] left, int op, byte[] right) throws Exception {
    return bytes(left, (short) op, right);
  }

  private void set(String name, int v) throws Exception {
    // Opcode 16 stores the value in the named variable, as the first test's 甲 = 5 shows.
    cmd(16, bytes(name, v));
  }

  DialogListener load() throws Exception {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    new DataOutputStream(all).writeShort(count);
    all.write(body.toByteArray());
    DialogListener script = new DialogListener();
    DataReader reader = new DataReader(all.toByteArray());
    Field f = DialogListener.class.getDeclaredField("reader");
    f.setAccessible(true);
    f.set(script, reader);
    f = DialogListener.class.getDeclaredField("commandCount");
    f.setAccessible(true);
    // Reading the header here leaves the reader at command 0, and its value becomes commandCount.
    f.setInt(script, reader.readShort());
    return script;
  }

  @Test
  public void variablesBranchesAndJumps() throws Exception {
    Game.variables.clear();
    set("甲", 5);                                               // 0
    // Opcode 17 adds to the variable: 5 + 2 = 7, which command 2 then tests.
    cmd(17, bytes("甲", 2));                                    // 1 甲 = 7
    // Opcode 12 falls through when its condition holds. Here 7 op 0 7 holds, so 乙 is set to 1 and
    // the goto at 4 skips command 5.
    cmd(12, bytes(cond(var("甲"), 0, lit(7)), (short) 5));      // 2 true: falls through
    set("乙", 1);                                               // 3
    cmd(75, bytes((short) 6));                                  // 4 goto 6
    set("乙", 2);                                               // 5 skipped
    // Opcode 13 jumps when its condition fails. 7 op 2 0 fails, so control goes to 9, past the
    // last command, and 丙 is never set.
    cmd(13, bytes(cond(var("甲"), 2, lit(0)), (short) 9));      // 6 false: jump to the end
    set("丙", 1);                                               // 7 skipped
    cmd(29, new byte[0]);                                       // 8
    DialogListener script = load();
    script.run();
    assertEquals(7, Game.getVar("甲"));
    assertEquals(1, Game.getVar("乙"));
    assertEquals(0, Game.getVar("丙"));
    assertTrue(script.isFinished());
  }

  @Test
  public void waitsUntilTheHostAnswersThenEndStops() throws Exception {
    Game.variables.clear();
    set("步", 1);
    cmd(7, bytes((short) 0)); // walk no paths: waits for the host's onResult
    set("步", 2);
    cmd(29, new byte[0]);
    set("步", 3);
    DialogListener script = load();
    script.run();
    // run stops at the waiting command, so 步 is still 1 and canRun is false until onResult.
    assertEquals(1, Game.getVar("步"));
    assertFalse(script.isFinished());
    assertFalse(script.canRun());
    script.run(); // nothing happens while waiting
    assertEquals(1, Game.getVar("步"));
    // The answer ends the wait. The next run sets 步 to 2 and then reaches opcode 29, which ends
    // the script, so set 步 3 never runs.
    script.onResult(0, 0, null);
    assertTrue(script.canRun());
    script.run();
    assertEquals(2, Game.getVar("步"));
    assertTrue(script.isFinished());
  }

  @Test
  public void conditionsCompareAndCombine() throws Exception {
    Game.variables.clear();
    Game.setVar("a", 3);
    // Each entry is the result of 3 op 5, with 0 for false and 1 for true.
    int[] expected = {0, 1, 1, 1, 0, 0, 1, 1, 0}; // 3 op 5 for ops 0..8
    for (int op = 0; op < expected.length; op++) {
      assertEquals("op " + op, expected[op], evaluate(cond(var("a"), op, lit(5))));
    }
    // An unset variable reads as 0.
    assertEquals(0, evaluate(cond(var("unset"), 6, lit(5))));
    assertEquals(1, evaluate(cond(lit(-1), 7, var("a"))));
    assertEquals(0, evaluate(cond(lit(0), 7, lit(-4))));
    // Kind 2 makes a whole condition an operand, so op 6 here combines two results.
    byte[] aIs3 = bytes((short) 2, cond(var("a"), 0, lit(3)));
    byte[] bOver2 = bytes((short) 2, cond(var("b"), 4, lit(2)));
    // b is unset, so b op 4 2 gives 0 and the combination gives 0. After b = 4 both sides give 1.
    assertEquals(0, evaluate(cond(aIs3, 6, bOver2)));
    Game.setVar("b", 4);
    assertEquals(1, evaluate(cond(aIs3, 6, bOver2)));
  }

  private static int evaluate(byte[] data) {
    CompareCondition c = new CompareCondition();
    DataReader in = new DataReader(data);
    c.load(in);
    // The whole condition must be read, nested ones included, or the bytes after it would be
    // misaligned.
    assertEquals("the whole condition is read", data.length, in.position);
    return c.evaluate();
  }

  @Test
  public void anUnknownArchiveEntryThrows() {
    ResourceArchive archive = new ResourceArchive("/out.idx", "/out.pkg");
    try {
      // Asking for a name the index does not hold must throw a RuntimeException instead of
      // returning data.
      archive.readEntry("nosuch");
      fail("an unknown entry throws");
    } catch (RuntimeException expected) {
    }
  }
}
