package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: the skill page, the finisher on key 3 (role 15) and the ultimate on key 9 (role 14). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillJobTest {
  /**
   * The tests share one game: NAME_ASCENDING runs a_ first, and only a_ starts play, so b_ and c_
   * need the state it leaves.
   */
  static final UnitManager units = UnitManager.getInstance();

  /** Closes the message box as a player does: fire until it is gone. */
  static void dismiss() {
    // Capped at 20 presses, so a box that never closes fails the assertion below instead of
    // looping.
    for (int i = 0; i < 20 && Game.screen.dialogPanel.isActive(); i++) {
      Emulator.press(Emulator.FIRE);
    }
    assertFalse(Game.screen.dialogPanel.isActive());
  }

  static Emulator.Condition gone(final String name) {
    return new Emulator.Condition() {
      public boolean holds() {
        return units.getUnitById(name) == null;
      }
    };
  }

  @Test
  public void a_skillPageSpendsAPointOnASkill() throws Exception {
    CombatJobTest.playOnMountain();
    Player2 player = Game.player;
    // Exactly one point, so the second learn attempt below meets the no-point case.
    player.skillPoints = 1;
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(-4);
    Emulator.press(-4);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    // 是否学习这个技能？ — 是
    assertEquals(9, Game.screen.dialogPanel.value);
    Emulator.press(Emulator.FIRE);
    assertEquals(1, player.skillLevels[0]);
    assertEquals(0, player.skillPoints);
    // 剑技 level 1 adds 2% attack at once
    assertEquals(Integer.valueOf(2), Emulator.field(player, "atkPercent"));
    dismiss();
    // no point left: 技能点不足, nothing learnt
    Emulator.press(Emulator.FIRE);
    assertTrue(Game.screen.dialogPanel.isActive());
    dismiss();
    assertEquals(1, player.skillLevels[0]);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertFalse(Emulator.flag(Game.screen, "inMenu"));
  }

  @Test
  public void b_finisherOnAWeakenedEnemyWithKey3() throws Exception {
    Player2 player = Game.player;
    // what the story's `set 习得终结技 1` / `set 习得必杀技 1` do
    Game.setVar("习得终结技", 1);
    player.autoAttack = true;
    Game.setVar("习得必杀技", 1);
    player.rageSkillUnlocked = true;
    Actor monster = CombatJobTest.near("山妖1", 30, 0);
    // from 100 of its 150 hp any one blow, critical or not, leaves it alive and weakened (below half);
    // from full hp a critical second blow could kill it before it is ever weakened
    monster.hp = 100;
    // Strikes with 5 stop as soon as it is aggro, so ordinary blows do not kill it first.
    for (int i = 0; i < 10 && !monster.aggro; i++) {
      Emulator.pressDigit(5);
    }
    assertTrue(monster.aggro);
    assertTrue(units.hasPendingEffects);
    // Qi before the finisher; its drop proves key 3 cast it.
    int qi = player.qi;
    Emulator.pressDigit(3);
    assertTrue(Game.screen.skillReady);
    assertTrue(player.qi < qi);
    assertTrue(Emulator.waitFor(gone("山妖1"), 5000));
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return !Game.screen.skillReady;
      }
    }, 5000));
    assertEquals(5, player.rage);
  }

  @Test
  public void c_ultimateWithAFullRageBarOnKey9() throws Exception {
    Player2 player = Game.player;
    // One short of full, so key 9 takes the not-full branch; 100 below casts.
    player.rage = 99;
    CombatJobTest.near("山妖2", 30, 0);
    // not full: 神力不足，是否购买神水补充神力？ — 否; nothing is cast
    Emulator.pressDigit(9);
    assertFalse(Game.screen.skillCasting);
    assertEquals(115, Game.screen.dialogPanel.value);
    Emulator.press(-1);
    // Firing on 否 must leave the SMS shop popup shut.
    Emulator.press(Emulator.FIRE);
    assertFalse(Game.smsShop.isPopupOpen());
    player.rage = 100;
    Emulator.pressDigit(9);
    assertTrue(Game.screen.skillCasting);
    assertEquals(0, player.rage);
    assertTrue(Emulator.waitFor(gone("山妖2"), 5000));
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return !Game.screen.skillCasting;
      }
    }, 5000));
  }
}
