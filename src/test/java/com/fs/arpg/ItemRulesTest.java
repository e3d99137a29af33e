/*
 * Checks item rules against the data Game.loadItems reads. Each test starts from a fresh Player2,
 * set as Game.player, with reset and recalculated stats. It then applies, removes, levels,
 * consumes or grants Item2 objects and compares the player's fields with expected numbers.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Equipment bonuses through Player2.recalcStats, upgrade levels, consumables and stack counts (generated items.dat). */
public class ItemRulesTest {
  private Player2 player;

  @Before
  public void newPlayer() {
    Game.loadItems();
    player = new Player2();
    Game.player = player;
    // The reset and recalculation give the baseline that each test measures its changes from.
    player.resetStats();
    player.recalcStats();
  }

  @Test
  public void equipAddsBonusesThatRecalcKeepsAndUnequipTakesThemBack() {
    int attack = player.attack, defense = player.defense, crit = player.crit, maxHp = player.maxHp;
    Item2 sword = new Item2((short) 0);
    sword.level = 3;
    sword.hpBonus = 7; // upgrade stones: attack
    sword.atkBonus = 4; // crit
    Item2 armour = new Item2((short) 7);
    Item2 stone = new Item2((short) 18); // shop stone, kind 3: max hp +100
    sword.apply();
    armour.apply();
    stone.apply();
    player.recalcStats();
    // A second recalcStats must give the same totals, so bonuses are recomputed and not added
    // again.
    player.recalcStats();
    assertEquals("level 3 sword 5+2*3, plus its upgrades", attack + 11 + 7, player.attack);
    assertEquals(defense + 3, player.defense);
    assertEquals(crit + 4, player.crit);
    assertEquals(maxHp + 100, player.maxHp);

    // Removing all three and recalculating must bring every stat back to its baseline.
    sword.remove();
    armour.remove();
    stone.remove();
    player.recalcStats();
    assertEquals(attack, player.attack);
    assertEquals(defense, player.defense);
    assertEquals(crit, player.crit);
    assertEquals(maxHp, player.maxHp);
  }

  @Test
  public void upgradeLevelsRaiseTheStatUpToTheLastLevel() {
    Item2 armour = new Item2((short) 8);
    for (int level = 1; level <= 9; level++) {
      armour.level = (short) level;
      // Armour 8 gains 2 per level: level 1 gives 8, and level 9 gives 8 + 2 * 8 = 24.
      // hasRequirement holds only below level 9.
      assertEquals("armour 1 at level " + level, 8 + 2 * (level - 1), armour.getBonuses(level)[1]);
      assertEquals(level < 9, armour.hasRequirement());
    }
    armour.level = 2;
    // Level 12 lies past level 9, so it reads level 9's value of 24.
    assertEquals("past the last level reads the last", 24, armour.getBonuses(12)[1]);
    assertEquals("getBonuses leaves the level alone", 2, armour.level);
    // Item 25 at level 0 gives 3 at bonus indices 0 and 1.
    int[] stone = new Item2((short) 25).getBonuses(0);
    assertEquals(3, stone[0]);
    assertEquals(3, stone[1]);
    assertFalse("stones have no levels", new Item2((short) 25).hasRequirement());
  }

  @Test
  public void aRecordAfterThePerLevelBlockIsReadAtEveryLevel() {
    byte[] armour = Game.getItem((short) 8).data;
    Item item = new Item();
    // The copy of armour 8's data gets 8 spare bytes for one extra record, whose count is raised
    // in byte 1.
    item.data = new byte[armour.length + 8];
    System.arraycopy(armour, 0, item.data, 0, armour.length);
    item.data[1]++; // one more record: length 6, type 4 (max hp), 50
    System.arraycopy(new byte[] {0, 6, 0, 4, 0, 0, 0, 50}, 0, item.data, armour.length, 8);
    int maxHp = player.maxHp;
    for (int level = 1; level <= 9; level++) {
      Item2 owned = new Item2(item);
      owned.level = (short) level;
      // The extra record follows the per-level block, so every level must read it; index 2 of
      // getBonuses holds max hp.
      assertEquals("max hp after the block at level " + level, 50, owned.getBonuses(level)[2]);
      owned.apply();
      player.recalcStats();
      assertEquals(maxHp + 50, player.maxHp);
      // describe joins the texts in record order; level 3, for example, gives 增加防御力12 and then the
      // max hp text.
      assertEquals("增加防御力" + (8 + 2 * (level - 1)) + " 增加生命上限50", owned.describe());
      owned.remove();
      player.recalcStats();
      assertEquals(maxHp, player.maxHp);
    }
  }

  @Test
  public void consumablesHealCappedAndRefillQiAndEnergy() {
    player.hp = 10;
    new Item2((short) 14).applyAll();
    // Item 14 adds 100: 10 becomes 110.
    assertEquals(110, player.hp);
    player.hp = player.maxHp - 1;
    new Item2((short) 14).applyAll();
    // Starting 1 below max, the heal is capped at maxHp.
    assertEquals(player.maxHp, player.hp);
    player.qi = 0;
    player.energy = 450;
    // Item 125 refills qi to maxQi and raises energy from 450 to 500.
    new Item2((short) 125).applyFrom(null);
    assertEquals(player.maxQi, player.qi);
    assertEquals(500, player.energy);
    new Item2((short) 22).applyAll();
    assertEquals(100, player.rage);
  }

  @Test
  public void stacksCountUpAndDownWhileEquipmentIsHeldOnce() {
    player.grantItem((short) 15, 1);
    // Once item 15 is owned, healItem points at it.
    assertSame(player.getItem((short) 15), player.healItem);
    player.grantItem((short) 14, 3);
    // addItem adds one to the stack whatever the object's own count says, so 3 + 1 = 4.
    player.addItem(new Item2((short) 14)); // one more, whatever the object's count
    assertEquals(4, player.getItemCount((short) 14));
    assertSame("the first potion id is used first", player.getItem((short) 14), player.healItem);
    player.grantItem((short) 0, 1);
    // A second grant of equipment keeps a count of 1.
    player.grantItem((short) 0, 1);
    assertEquals(1, player.getItemCount((short) 0));

    // Removing 3 from 4 leaves 1; dropItem then removes the stack itself.
    player.removeItemCount((short) 14, 3);
    assertEquals(1, player.getItemCount((short) 14));
    player.dropItem((short) 14);
    assertNull(player.getItem((short) 14));
    assertSame("the next potion is used once the first runs out", player.getItem((short) 15), player.healItem);
    // With a count of 0, the equipment is still removed.
    player.removeItemCount((short) 0, 0);
    assertNull("equipment goes whatever the count", player.getItem((short) 0));

    player.grantItem((short) 22, 2);
    player.grantItem((short) 23, 2);
    player.grantItem((short) 1, 1);
    // Sword 1 is not counted among the bag items.
    assertEquals("potions 15, 22 and stone 23 are bag items", 3, player.getUsableItems().length);
    Item2[] usable = player.getBuffItems();
    assertEquals("22 and stones are not usable from the list", 1, usable.length);
    assertEquals(15, usable[0].getId());
    assertTrue(usable[0].isKindOfData());
  }
}
