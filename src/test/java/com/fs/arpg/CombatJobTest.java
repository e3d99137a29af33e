package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 11: monsters fight by their roles' triggers, kills pay and respawn, levels rise, death ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatJobTest {
  /**
   * The one UnitManager instance, shared by all three tests, which run in name order on the same
   * game.
   */
  static final UnitManager units = UnitManager.getInstance();

  /** New game, through the opening, then onto 落霞山 by its exit tile (the player cannot walk yet). */
  static void playOnMountain() throws Exception {
    Emulator.start();
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.press(Emulator.FIRE);
    // Stops once the screen is in state 2 and no script runs. The 40-press cap keeps a stuck
    // opening from hanging the test, so the wait below fails instead.
    for (int i = 0; i < 40 && !(Game.screen != null && Game.screen.gameState == 2 && Game.script == null); i++) {
      Emulator.press(Emulator.FIRE);
    }
    // Tiles are 16 pixels, so tile column 22, row 10 puts the player at (360, 172), inside that
    // tile.
    Game.player.moveTo(22 * 16 + 8, 10 * 16 + 12);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        // The map counts as entered once its monster exists and its entry script has finished.
        return units.getUnitById("山妖1") != null && Game.script == null;
      }
    }, 10000));
  }

  /** Puts a unit dx, dy from the player, as the script's pos op does. */
  static Actor near(String name, int dx, int dy) {
    Actor unit = units.getUnitById(name);
    unit.moveTo(Game.player.x + dx, Game.player.y + dy);
    return unit;
  }

  @Test
  public void a_monsterChasesHitsDiesPaysAndComesBack() throws Exception {
    playOnMountain();
    final Player2 player = Game.player;
    final Actor monster = near("山妖1", 60, 0);
    // Gold and exp are read before the fight so the kill's reward is checked as a difference.
    final int gold = player.gold;
    final int exp = player.exp;
    // in sight it walks up (op 18) and, once close, attacks (op 6): the player's hp falls
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return player.hp < player.maxHp;
      }
    }, 10000));
    // By the time the first hit lands, the monster is within 24 pixels across.
    assertTrue(Math.abs(monster.x - player.x) <= 24);
    // 5 swings the weapon at it: a damage number, the hurt action, then the death action, and it is gone
    Emulator.pressDigit(5);
    assertTrue(monster.hp < monster.maxHp);
    // Right after one swing, the monster is among the screen's effect sprites.
    assertTrue(Arrays.asList((Object[]) Emulator.field(Game.screen, "effectSprites")).contains(monster));
    // At most 10 more swings, so a monster that never dies fails the wait below rather than
    // looping.
    for (int i = 0; i < 10 && units.getUnitById("山妖1") != null; i++) {
      Emulator.pressDigit(5);
    }
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return units.getUnitById("山妖1") == null;
      }
    }, 3000));
    assertEquals(gold + 15, player.gold);
    assertEquals(exp + 25, player.exp);
    // it waits 300 ticks among the deferred units, then stands at its spawn point again with full hp
    assertEquals(monster, units.deferredUnits[0]);
    // Moving the shared tick counter on skips the 300-tick respawn delay without real waiting.
    Clock.tickCount += 300;
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return units.getUnitById("山妖1") == monster;
      }
    }, 3000));
    assertEquals(monster.maxHp, monster.hp);
    assertFalse(monster.isHidden());
  }

  @Test
  public void b_bossBarUntilItsDeathThenLevelUp() throws Exception {
    // This test relies on test a: same game, player still on the mountain.
    final Player2 player = Game.player;
    final Actor boss = near("妖王", 40, 0);
    assertTrue(boss.type.isBoss);
    // A boss in range is the first pending target, the one the boss bar follows.
    assertEquals(boss, units.pendingTargets[0]);
    int level = player.getLevel();
    int attack = player.attack;
    // Hp is cut to 20 so a few swings finish the boss. The percent is recomputed so the bar
    // matches the new hp.
    boss.hp = 20;
    boss.computeHealthPercent();
    for (int i = 0; i < 10 && boss.hp > 0; i++) {
      Emulator.pressDigit(5);
    }
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return units.pendingTargets[0] == null && Game.getVar("妖王") == 1;
      }
    }, 5000));
    // 260 exp: one level, its stats, a skill point, and the level-up tutorial
    assertEquals(level + 1, player.getLevel());
    assertEquals(attack + 5, player.attack);
    assertEquals(player.maxHp, player.hp);
    assertEquals(1, player.skillPoints);
    assertTrue(Emulator.flag(Game.screen, "scriptRunning"));
  }

  @Test
  public void c_deathAsksToReviveWhichFailsUnpaidAndTheGameEnds() throws Exception {
    // the tutorial and the boss's death message are read first
    for (int i = 0; i < 20 && (Emulator.flag(Game.screen, "scriptRunning") || Game.script != null); i++) {
      Emulator.press(Emulator.FIRE);
    }
    // Lets any deferred unit come back before 山妖1 is placed next to the player.
    Clock.tickCount += 300;
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return units.getUnitById("山妖1") != null;
      }
    }, 3000));
    final Player2 player = Game.player;
    // With no item 14 or 15 left, nothing can heal the player at 1 hp, so the next hit leads to
    // the question.
    player.removeItemCount((short) 14, player.getItemCount((short) 14));
    player.removeItemCount((short) 15, player.getItemCount((short) 15));
    player.refreshItems();
    player.hp = 1;
    near("山妖1", 20, 0);
    final DialogBox box = Game.screen.dialogPanel;
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        // Fire is pressed only once box 109 is fully drawn, because an opening box ignores keys.
        return box.isActive() && box.value == 109 && !Emulator.flag(box, "animating");
      }
    }, 10000));
    // 是 opens the purchase of 原地复活; sending it fails with the billing stand-in, so the ending text shows
    Emulator.press(Emulator.FIRE);
    assertTrue(Game.smsShop.isPopupOpen());
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.LEFT_SOFT);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Emulator.flag(Game.screen, "textMode");
      }
    }, 5000));
    assertTrue(player.hp <= 0);
    // The right soft key leaves the ending text for the main menu.
    Emulator.press(Emulator.RIGHT_SOFT);
    assertTrue(Emulator.waitFor(new Emulator.Condition() {
      public boolean holds() {
        return Emulator.top() instanceof MainMenuScreen;
      }
    }, 3000));
  }
}
