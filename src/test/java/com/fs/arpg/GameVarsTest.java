/*
 * Checks that Game.saveVars and Game.loadVars carry script variables through a data stream. The
 * test fills the table, saves it, appends one marker byte, then loads the record into a table that
 * holds an extra name, and checks the values, the marker and the table's size.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Game's script variables as the save record keeps them. */
public class GameVarsTest {
  @Test
  public void savedVariablesKeepOnlyPositiveValuesAndTheHeaderCountsThem() throws Exception {
    Game.variables.clear();
    Game.setVar("任务", 1);
    // addVar adds to the current value, so 1 and then 2 leave 3, as the load must return.
    Game.addVar("妖王", 1);
    Game.addVar("妖王", 2);
    // This zero value is not expected back as an entry: after loading, the table holds two names,
    // and the zero that getVar returns comes from the name being absent.
    Game.setVar("答复", 0);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Game.saveVars(new DataOutputStream(bytes));
    // The byte sits right after the saved data, so a load that reads too far would swallow it.
    bytes.write(0x7f); // whatever the save record writes next

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // Set after the save, so only a load that replaces the whole table makes it read 0.
    Game.setVar("stale", 9);
    Game.loadVars(in);
    assertEquals("loadVars stops right after the entries the header counted", 0x7f, in.read());
    assertEquals(1, Game.getVar("任务"));
    assertEquals(3, Game.getVar("妖王"));
    assertEquals(0, Game.getVar("答复"));
    assertEquals("loading replaces what was set before", 0, Game.getVar("stale"));
    assertEquals(2, Game.variables.size());
  }
}
