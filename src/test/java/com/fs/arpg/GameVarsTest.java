package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Game's script variables as the save record keeps them, and the start-up loaders on the generated data. */
public class GameVarsTest {
  @Test
  public void savedVariablesKeepOnlyPositiveValuesAndTheHeaderCountsThem() throws Exception {
    Game.variables.clear();
    Game.setVar("任务", 1);
    Game.addVar("妖王", 1);
    Game.addVar("妖王", 2);
    Game.setVar("答复", 0);
    Game.setVar("BOSSX", -5);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Game.saveVars(new DataOutputStream(bytes));
    bytes.write(0x7f); // whatever the save record writes next

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    Game.setVar("stale", 9);
    Game.loadVars(in);
    assertEquals("loadVars stops right after the entries the header counted", 0x7f, in.read());
    assertEquals(1, Game.getVar("任务"));
    assertEquals(3, Game.getVar("妖王"));
    assertEquals(0, Game.getVar("答复"));
    assertEquals(0, Game.getVar("BOSSX"));
    assertEquals("loading replaces what was set before", 0, Game.getVar("stale"));
    assertEquals(2, Game.variables.size());
    assertEquals("an unset variable reads 0", 0, Game.getVar("never set"));
  }

  @Test
  public void loadersReadTheGeneratedResources() {
    Game.loadItems();
    assertEquals("item 0 is a weapon", 1, Game.getItem((short) 0).level);
    assertEquals("item 23 is a stackable stone", 7, Game.getItem((short) 23).level);
    assertEquals(125, Game.getItem((short) 125).typeId);
    Game.loadMissions();
    assertEquals("除掉妖王", new String(Game.missionTitles[0]));
    assertEquals(2, Game.missionIds[0]);
    Game.loadMaps();
    assertTrue(Game.sceneData.get("1") instanceof byte[] && Game.sceneData.get("2") instanceof byte[]);
    assertEquals(Actor.frameCount * Actor.frameStride, Actor.frameTable.length);
    Game.loadGuide();
    String guide = new String(Game.guideText);
    assertTrue("the /info.fs prefix goes in front of the rules", guide.indexOf("游戏规则") > 0);
    assertTrue(Game.infoText.length > 0 && guide.indexOf('&') < 0);
  }
}
