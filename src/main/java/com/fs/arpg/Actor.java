/*
 * Represents one friendly or hostile unit on the map, built on Actor2 and configured by the Role
 * held in type. Each think() call either pays out the kill reward while the hidden flag is set, or
 * runs the role's behaviour and trigger, then moves the unit. Every position change goes to the
 * effect, ground or actor layer chosen by the role's overlayLayer and floorLayer flags.
 * onActionEnd() sets the hidden flag when an action in state 3, 5 or 7 finishes, and think()
 * reacts to that flag. Stats come from the shared static frameTable through loadStats(), and
 * save() and load() write and read the same field sequence.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Actor extends Actor2 {
   DialogListener talkScript;
   private DialogListener deathScript;
   private DialogListener slot2Script;
   private DialogListener slot3Script;
   DialogListener carried;
   /**
    * Hostile units run their role trigger only while the menu is unlocked and outside states 3, 4,
    * 7 and 15. Non-hostile units with triggers save their spawn point instead of their current
    * position.
    */
   boolean hostile;
   Role type;
   int level;
   /**
    * While set, paint() draws the status panel above the unit and copies the player's autoAttack
    * into the manager's hasPendingEffects. think() clears it when the behaviour ends.
    */
   boolean aggro;
   public int kind;
   /**
    * Stat rows shared by all actors, frameStride ints per row. loadStats() describes the column
    * layout and uses the last of the frameCount rows as its fallback.
    */
   public static int[] frameTable;
   public static int frameCount;
   public static int frameStride;
   int attackCooldown;
   /**
    * Holds the experience given to the player when think() handles this unit's death. loadStats()
    * fills it from columns 6 and 7.
    */
   private int wanderTicks;
   /**
    * Stays within 0 to 100 while hp stays within 0 to maxHp.
    */
   int healthPercent = 100;
   long idleTimer;
   int gold;
   boolean triggerRunning;
   int triggerIndex;
   int opIndex;
   int statusEffect;
   int statusPower;
   int moveSpeedBase;
   // spawn position, x in the high 16 bits and y in the low 16 bits
   int packedPos;
   boolean dead;
   private ScriptTrigger behavior;
   ScriptTrigger target;
   // bit 7: active, bit 5: blocked, bit 4: hidden
   int flags;
   /**
    * When false, save() and load() also carry dropChance and dropTable; when true, both are
    * skipped in the stream.
    */
   boolean hasDrops = true;
   short dropChance;
   DialogListener dropTable;
   int lastFrame = -1;
   /**
    * Used only by wander(): waitTicks is the length of the current straight run in wander() calls,
    * waitCounter counts calls made so far, and waitTicks 0 means a new run is due.
    */
   private int waitTicks;
   private int waitCounter;

   /**
    * Bit 7 of flags is separate from the inherited active field that moveTo(), place() and think()
    * test.
    */
   public final void setActive(boolean enabled) {
      if(enabled) {
         this.flags |= 128;
      } else {
         this.flags &= 127;
      }

   }

   public final void setBlocked(boolean enabled) {
      if(enabled) {
         this.flags |= 32;
      } else {
         this.flags &= 223;
      }

   }

   public final boolean isBlocked() {
      return (this.flags >> 5 & 1) == 1;
   }

   public final void setHidden(boolean enabled) {
      if(enabled) {
         this.flags |= 16;
      } else {
         this.flags &= 239;
      }

   }

   public final boolean isHidden() {
      return (this.flags >> 4 & 1) == 1;
   }

   /**
    * New actors start with the blocked bit set; load() overwrites it from the save.
    */
   public Actor() {
      this.setBlocked(true);
   }

   /**
    * Integer percent of maxHp, for example hp 37 of maxHp 120 gives 3700 / 120 = 30. Negative hp
    * is clamped to 0, and maxHp must not be 0.
    */
   public final void computeHealthPercent() {
      if(this.hp < 0) {
         this.healthPercent = 0;
      } else {
         this.healthPercent = this.hp * 100 / this.maxHp;
      }

   }

   /**
    * Slot 0 is the talk script and 1 the death script; 2 and 3 are only kept and saved. Other
    * numbers are ignored.
    */
   public final void setSlot(DialogListener dialog, int slot) {
      switch(slot) {
      case 0:
         this.talkScript = dialog;
         break;
      case 1:
         this.deathScript = dialog;
         break;
      case 2:
         this.slot2Script = dialog;
         // Setting slot 2 also records the current position as the spawn point for
         // onRestored().
         this.packedPos = this.x << 16 | this.y & '\uffff';
         break;
      case 3:
         this.slot3Script = dialog;
      }

   }

   /**
    * Inactive units only store the coordinates. Active ones pass x and y to the matching layer's
    * add() instead of writing the fields directly.
    */
   public final void moveTo(int x, int y) {
      if(!this.active) {
         this.x = x;
         this.y = y;
      } else {
         if(this.type.overlayLayer) {
            Game.effectLayer.add(this, x, y);
            return;
         }

         if(this.type.floorLayer) {
            Game.groundLayer.add(this, x, y);
            return;
         }

         Game.actorLayer.add(this, x, y);
      }

   }

   /**
    * Reloads mapSink with the role's movement for the current state, which animate(),
    * onActionEnd() and think() read.
    */
   public final void onReset() {
      this.mapSink = this.type.getMovement(this.state);
   }

   public final void paint(Graphics g, int offsetX, int offsetY) {
      this.drawSprite(g, offsetX, offsetY);
      if(this.behavior != null) {
         this.behavior.draw(g);
      }

      // The panel is drawn only while aggro is set, the state is not 3 or 7, no script is running
      // and skillReady is false. Painting also sets the manager's hasPendingEffects to mirror the
      // player's autoAttack.
      if(this.state != 7 && this.state != 3 && (Game.script == null || Game.script.isFinished()) && !Game.screen.skillReady) {
         if(this.aggro) {
            if(!Game.player.autoAttack) {
               UnitManager.getInstance().hasPendingEffects = false;
            } else {
               UnitManager.getInstance().hasPendingEffects = true;
            }
         } else {
            return;
         }

         this.getBounds(tmpRect);
         // The badge sits above the sprite, lifted by the cell height.
         Game.screen.statusPanel.x = this.x;
         Game.screen.statusPanel.y = this.y - tmpRect.height();
         Game.screen.statusPanel.paint(g, offsetX, offsetY);
      }

   }

   /**
    * Re-registers the unit at its current x and y in its layer, and does nothing while inactive.
    */
   public final void place() {
      if(!this.active) {
         return;
      }

      if(this.type.overlayLayer) {
         Game.effectLayer.add(this, this.x, this.y);
         return;
      }

      if(this.type.floorLayer) {
         Game.groundLayer.add(this, this.x, this.y);
         return;
      }

      Game.actorLayer.add(this, this.x, this.y);
   }

   /**
    * Respawns the unit with full hp and idle state 2. Aggro and both the hidden and flag-active
    * bits are cleared. The unit goes back to the point recorded in packedPos by setSlot(..., 2) or
    * load(), then is inserted into its layer again.
    */
   public final void onRestored() {
      this.halted = false;
      this.state = 2;
      this.hp = this.maxHp;
      this.aggro = false;
      // Both halves come back in the range 0 to 65535.
      this.x = this.packedPos >> 16 & '\uffff';
      this.y = this.packedPos & '\uffff';
      this.setHidden(false);
      this.setActive(false);
      this.reset();
      if(this.type.overlayLayer) {
         Game.effectLayer.insert(this);
      } else if(this.type.floorLayer) {
         Game.groundLayer.insert(this);
      } else {
         Game.actorLayer.insert(this);
      }
   }

   /**
    * Nothing happens while the unit is inactive or while a pendingMap sprite change is set.
    */
   public final void think() {
      if(!this.active) {
         return;
      }

      if(this.pendingMap != null) {
         return;
      }

      // A hidden unit has finished an action in state 3, 5 or 7 (see onActionEnd()), and this
      // branch hands out its rewards.
      if(this.isHidden()) {
         this.setActive(true);
         if(this.type.isBoss) {
            // The boss position is published as script variables before the manager's beginTurn().
            Game.setVar("BOSSX", this.x);
            Game.setVar("BOSSY", this.y);
            UnitManager.getInstance().beginTurn();
         }

         Player2 player = Game.player;
         // Experience is tripled when that shop option is open, for example 40 becomes 120.
         int exp = this.wanderTicks;
         if(SmsShopScreen.tripleExpOpened) {
            exp *= 3;
         }

         player.addExp(exp);
         int reward = this.type.goldReward;
         if(SmsShopScreen.doubleMoneyOpened) {
            reward <<= 1;
         }

         // Bonus is applied after doubling. Example: reward 50 doubled to 100, qiPercent 20 gives
         // 120.
         reward += reward * player.qiPercent / 100;
         StringBuffer message;
         (message = new StringBuffer()).append("获得");
         message.append(reward);
         message.append("金钱");
         Game.screen.queueMessage(message.toString().toCharArray());
         player.gold += reward;
         int length = this.type.dropEntries.length;

         // drop entries are triples: item id, unused, chance in percent
         for(int i = 0; i < length; i += 3) {
            // Each entry rolls on its own, so one kill can give several items; each is announced
            // before it is added.
            if(Game.randRange(0, 100) <= this.type.dropEntries[i + 2]) {
               short itemId;
               Item item = Game.getItem(itemId = this.type.dropEntries[i]);
               StringBuffer itemMessage;
               (itemMessage = new StringBuffer()).append("获得");
               itemMessage.append(item.name);
               Game.screen.queueMessage(itemMessage.toString().toCharArray());
               player.obtainItem(itemId);
            }
         }

         // The death script runs here; it stays open only if run() did not end it.
         if(this.deathScript != null) {
            this.deathScript.reset();
            this.deathScript.run();
            if(!this.deathScript.isFinished()) {
               Game.script = this.deathScript;
            }
         }

         return;
      }

      GameScreen screen = Game.screen;
      // A finished behaviour is dropped, which also clears aggro and the manager's pending-effects
      // flag.
      if(this.behavior != null && !this.behavior.active) {
         this.behavior = null;
         UnitManager.getInstance().hasPendingEffects = false;
         this.aggro = false;
      }

      // Units act only while neither autoPathing nor skillReady is set, except role 15, which
      // always acts.
      if(!screen.autoPathing && !screen.skillReady || this.type.id == 15) {
         if(this.hp > 0 && this.behavior != null) {
            this.behavior.apply(this);
         }

         // A halted unit skips both the trigger and the movement that follow.
         if(this.halted) {
            return;
         }

         // The trigger runs for a hostile unit in the cases set out for the hostile field.
         // Non-hostile units run it when their role is on the floor layer or off the overlay
         // layer, and role 15 always runs it. Any exception is discarded and the tick goes on.
         if(!screen.menuLocked && this.state != 4 && this.state != 7 && this.state != 3 && this.state != 15 && this.hostile || !this.hostile && this.type.floorLayer || !this.hostile && !this.type.overlayLayer || this.type.id == 15) {
            try {
               this.type.processTrigger(this);
            } catch (Exception e) {
            }
         }

         // While a step is in progress, step() advances it and the rest of the tick is skipped.
         if(this.moving) {
            this.step(this.type.overlayLayer, this.type.floorLayer);
            return;
         }

         if(!this.isHidden()) {
            // The movement sets up the next action, and offset() yields the next target in targetX
            // and targetY.
            this.mapSink.apply(this);
            this.offset(this.direction, this.tolerance);
            // A role with a non-zero zone keeps its units strictly inside it: a target on or past
            // an edge is cancelled and the unit idles. For example, zoneX 32 with zoneW 64 allows
            // targetX 33 to 95.
            if((this.x != this.targetX || this.y != this.targetY) && (this.type.zoneX != 0 || this.type.zoneY != 0 || this.type.zoneW != 0 || this.type.zoneH != 0)) {
               if(this.targetX <= this.type.zoneX || this.targetX >= this.type.zoneX + this.type.zoneW || this.targetY <= this.type.zoneY || this.targetY >= this.type.zoneY + this.type.zoneH) {
                  this.targetX = this.x;
                  this.targetY = this.y;
                  this.state = 2;
                  this.reset();
               }
            }

            // A colliding unit waits while another unit occupies its target.
            if(!this.type.ignoreCollision && !UnitManager.getInstance().isPositionFree(this.targetX, this.targetY)) {
               return;
            }

            // Units whose role ignores collision move straight to the target through their layer.
            if(this.type.ignoreCollision) {
               if(this.type.overlayLayer) {
                  Game.effectLayer.add(this, this.targetX, this.targetY);
                  return;
               }

               if(this.type.floorLayer) {
                  Game.groundLayer.add(this, this.targetX, this.targetY);
                  return;
               }

               Game.actorLayer.add(this, this.targetX, this.targetY);
               return;
            }

            if(this.x != this.targetX || this.y != this.targetY) {
               Game.map.moveAndCollide(this, this.direction, this.x, this.y, this.targetX, this.targetY, this.type.overlayLayer, this.type.floorLayer);
            }
         }
      }
   }

   /**
    * Advances one frame. Only when the frame actually changes and the movement maps (comboStep,
    * frame) to an index of 0 or more is the screen's sprite slot set, so a repeated frame fires
    * nothing.
    */
   public final void animate() {
      byte previousTile = this.frame;
      this.nextFrame();
      if(this.frame != previousTile) {
         int event;
         if((event = this.mapSink.indexOf(this.comboStep, this.frame)) >= 0) {
            Game.screen.setSpriteSlot(event);
         }

      }
   }

   /**
    * Takes the unit out of the layer that matches its role.
    */
   public final void notifyAttack() {
      if(this.type.overlayLayer) {
         Game.effectLayer.remove(this);
         return;
      }

      if(this.type.floorLayer) {
         Game.groundLayer.remove(this);
         return;
      }

      Game.actorLayer.remove(this);
   }

   /**
    * Random walk. During a run (waitTicks > 0) the unit keeps its direction until waitCounter
    * reaches waitTicks, and a blocked direction ends the run early. After that a new run length is
    * drawn and up to four directions are tried.
    */
   final void wander() {
      if(this.waitTicks > 0) {
         if(this.canMove(this.direction)) {
            this.state = 1;
            this.reset();
            ++this.waitCounter;
            if(this.waitCounter >= this.waitTicks) {
               this.waitTicks = 0;
               this.waitCounter = 0;
            }

            return;
         }

         this.waitTicks = 0;
         this.waitCounter = 0;
      }

      if(this.waitTicks == 0) {
         this.waitTicks = Game.randRange(2, 8);
         this.waitCounter = 0;
      }

      int nextDirection = this.direction;
      int triedMask = 0;
      int remaining = 4;
      // half of the time pick one of the other directions at random
      if(Game.randRange(1, 100) > 50) {
         // Picks the pick-th direction other than the current one. With direction 1 and pick 2,
         // directions 0 and 2 are counted and 2 is chosen; a pick with no match keeps the current
         // direction.
         int pick = Game.randRange(1, 4);
         int count = 0;

         for(int dir = 0; dir < 4; ++dir) {
            if(dir != this.direction && ++count == pick) {
               nextDirection = dir;
               break;
            }
         }
      }

      // Each failed direction is marked in triedMask, and the next one is drawn among the unmarked
      // directions. If every attempt fails, direction and state stay as they were.
      for(int attempt = 0; attempt < 4; ++attempt) {
         if(this.canMove(nextDirection)) {
            this.direction = nextDirection;
            this.state = 1;
            this.reset();
            return;
         }

         triedMask |= 1 << nextDirection;
         int pick = Game.randRange(1, remaining);
         --remaining;
         int count = 0;

         for(int dir = 0; dir < 4; ++dir) {
            if((triedMask & 1 << dir) == 0 && ++count == pick) {
               nextDirection = dir;
               break;
            }
         }
      }

   }

   /**
    * A direction is open when three tests pass: the role's walk distance for it is non-zero, and
    * both the target tile and the tile 16 pixels beyond it are walkable. Colliding roles also need
    * no unit on the target. Tiles are pixels >> 4, so targetX 100 is column 6. targetX and targetY
    * stay set to the probed position afterwards.
    */
   private boolean canMove(int dir) {
      int distance;
      if((distance = this.type.walkMovement.getValue(dir)) == 0) {
         return false;
      } else {
         this.offset(dir, distance);
         TileMap map;
         boolean walkable;
         if(!(walkable = (map = Game.map).isWalkable(this.targetX >> 4, this.targetY >> 4))) {
            return false;
         } else {
            int aheadX = this.targetX;
            int aheadY = this.targetY;
            // Directions 0 to 3 step toward -y, +y, -x and +x, the same mapping chase() and
            // moveToward() use.
            switch(dir) {
            case 0:
               aheadY -= 16;
               break;
            case 1:
               aheadY += 16;
               break;
            case 2:
               aheadX -= 16;
               break;
            case 3:
               aheadX += 16;
            }

            if(!map.isWalkable(aheadX >> 4, aheadY >> 4)) {
               return false;
            } else if(this.type.ignoreCollision) {
               return true;
            } else {
               return UnitManager.getInstance().isPositionFree(this.targetX, this.targetY);
            }
         }
      }
   }

   /**
    * True while the current action shows its last frame. The action then ends (onActionEnd) and,
    * for states 0, 1 and 2, starts over, so a trigger op waiting on it finishes once per run.
    */
   final boolean isReady() {
      return this.frame == this.map.cells[this.entry].length - 1;
   }

   /**
    * A multi-step movement moves comboStep to its next entry. After the last step, state 4 resets
    * to idle state 2, and any state other than 3, 5 or 7 repeats its action. Those three states
    * hide the unit and stop its trigger, which sends think() into its reward branch.
    */
   final void onActionEnd() {
      if(this.comboStep < this.mapSink.step - 1) {
         ++this.comboStep;
         this.entry = this.mapSink.lookup(this.direction, this.comboStep);
         this.refresh();
         this.mapSink.apply(this);
      } else {
         this.mapSink.apply(this);
         if(this.state != 7 && this.state != 5 && this.state != 3) {
            if(this.state == 4) {
               this.state = 2;
               this.reset();
            } else {
               this.refresh();
            }
         } else {
            this.setHidden(true);
            this.triggerRunning = false;
         }
      }

   }

   /**
    * Uses the role's frameIndex row, or the last row when the index is out of range. Columns 0 to
    * 7 hold base and per-level pairs for hp, speed, attackCooldown and wanderTicks. Column 8 is a
    * level threshold; at or above it, column 9 times level is added to hp. For example, base 50,
    * per-level 10 and level 3 give 80 hp, and a threshold of 2 with bonus 5 adds 15, for 95.
    */
   public final void loadStats() {
      int row = frameCount - 1;
      if(this.type.frameIndex < frameCount - 1 && this.type.frameIndex >= 0) {
         row = this.type.frameIndex;
      }

      // each row holds base and per-level values
      int base = row * frameStride;
      this.maxHp = this.hp = frameTable[base] + this.level * frameTable[base + 1];
      this.speed = frameTable[base + 2] + this.level * frameTable[base + 3];
      this.attackCooldown = frameTable[base + 4] + this.level * frameTable[base + 5];
      this.wanderTicks = frameTable[base + 6] + this.level * frameTable[base + 7];
      if(this.level - frameTable[base + 8] >= 0) {
         this.maxHp = this.hp += frameTable[base + 9] * this.level;
      }

      this.healthPercent = 100;
   }

   /**
    * Faces the axis with the larger gap; ties go vertical. If that axis is already within
    * tolerance, x or y snaps onto the goal and the unit turns to the other axis.
    */
   public final void chase(int x, int y) {
      int distanceX = Math.abs(this.x - x);
      int distanceY = Math.abs(this.y - y);
      int horizontal = 2;
      if(this.x < x) {
         horizontal = 3;
      }

      int vertical = 0;
      if(this.y < y) {
         vertical = 1;
      }

      this.direction = distanceX > distanceY?horizontal:vertical;
      if(distanceX < this.tolerance && (this.direction == 2 || this.direction == 3)) {
         this.x = x;
         horizontal = 10;
         this.direction = vertical;
      }

      if(distanceY < this.tolerance && (this.direction == 0 || this.direction == 1)) {
         this.y = y;
         this.direction = horizontal;
      }

      // Direction 10 comes up only when x snapped first and y is then also within tolerance. For
      // example, tolerance 4 with gaps x 3 and y 2 snaps both and idles; otherwise the unit walks
      // in state 1.
      if(this.direction == 10) {
         this.state = 2;
         this.reset();
      } else {
         this.state = 1;
         this.reset();
      }
   }

   public final void dispatchPos(int x, int y) {
      if(this.type.overlayLayer) {
         Game.effectLayer.add(this, x, y);
      } else if(this.type.floorLayer) {
         Game.groundLayer.add(this, x, y);
      } else {
         Game.actorLayer.add(this, x, y);
      }
   }

   /**
    * At the goal the unit idles once (state 2, idleTimer 0). An axis gap smaller than tolerance is
    * closed at once through the layer.
    */
   public final void moveToward(int x, int y) {
      int deltaX = x - this.x;
      int deltaY = y - this.y;
      if(deltaX == 0 && deltaY == 0) {
         if(this.state != 2) {
            this.state = 2;
            this.reset();
            this.idleTimer = 0L;
         }

         return;
      }

      if(Math.abs(deltaX) < this.tolerance && deltaX != 0) {
         this.targetX = x;
         this.targetY = this.y;
         this.dispatchPos(this.targetX, this.targetY);
         deltaX = 0;
      }

      if(Math.abs(deltaY) < this.tolerance && deltaY != 0) {
         this.targetY = y;
         this.targetX = this.x;
         this.dispatchPos(this.targetX, this.targetY);
         deltaY = 0;
      }

      // Roles that ignore collision step tolerance pixels along each remaining axis, diagonally if
      // both remain, for example x 10 toward 30 with tolerance 4 targets 14. direction becomes 10
      // unless the unit is within twice the tolerance.
      if(this.type.ignoreCollision) {
         if(deltaX != 0) {
            this.targetX = (this.x < x?3:2) == 2?this.x - this.tolerance:this.x + this.tolerance;
         }

         if(deltaY != 0) {
            this.targetY = (this.y < y?1:0) == 0?this.y - this.tolerance:this.y + this.tolerance;
         }

         this.dispatchPos(this.targetX, this.targetY);
         if(Math.abs(this.x - x) < this.tolerance << 1 && Math.abs(this.y - y) < this.tolerance << 1) {
            this.idleTimer = 0L;
            return;
         }

         this.direction = 10;
         return;
      }

      // Colliding roles only turn toward the goal, x axis first, and call advance() when the
      // facing changes.
      if(deltaX != 0) {
         int dir;
         if((dir = this.x < x?3:2) != this.direction) {
            this.direction = dir;
            this.advance();
         }

         return;
      }

      if(deltaY != 0) {
         int dir;
         if((dir = this.y < y?1:0) != this.direction) {
            this.direction = dir;
            this.advance();
         }
      }
   }

   /**
    * Status effect 6 raises speed by statusPower percent, for example speed 8 with power 50 gives
    * 12.
    */
   public final int getSpeed() {
      int value = this.speed;
      if(this.statusEffect == 6 && this.statusPower > 0) {
         value += value * this.statusPower / 100;
      }

      return value;
   }

   /**
    * Damage this unit deals to another unit: its attack, which skill units get from the player.
    * Bit 31 (critical) is never set here.
    */
   public final int rollAttack() {
      return this.attack;
   }

   /**
    * Field order must match load(): role id, level, position, direction, name, three flags, four
    * scripts, drop data when hasDrops is false, lastFrame, aggro, then an optional sprite block.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeShort(this.type.id);
      stream.writeByte(this.level);
      // Non-hostile, non-overlay units whose role has triggers save their spawn point instead of
      // their current position.
      if(!this.hostile && !this.type.overlayLayer && this.type.triggers != null && this.type.triggers.length != 0) {
         stream.writeShort(this.packedPos >> 16 & '\uffff');
         stream.writeShort(this.packedPos & '\uffff');
      } else {
         stream.writeShort(this.x);
         stream.writeShort(this.y);
      }

      stream.writeByte(this.direction);
      stream.writeUTF(this.name);
      stream.writeBoolean(this.hostile);
      stream.writeBoolean(this.active);
      stream.writeBoolean(this.isBlocked());
      UnitManager.writeText(stream, this.talkScript);
      UnitManager.writeText(stream, this.deathScript);
      UnitManager.writeText(stream, this.slot2Script);
      UnitManager.writeText(stream, this.slot3Script);
      stream.writeBoolean(this.hasDrops);
      if(!this.hasDrops) {
         stream.writeShort(this.dropChance);
         UnitManager.writeText(stream, this.dropTable);
      }

      stream.writeShort(this.lastFrame);
      stream.writeBoolean(this.aggro);
      // The sprite block is written only while a pendingMap is set, storing the movement id and
      // entry so load() can rebuild that sprite.
      if(this.pendingMap != null) {
         stream.writeBoolean(true);
         stream.writeShort(this.mapSink.id);
         stream.writeShort(this.entry);
         stream.writeBoolean(this.paused);
         stream.writeBoolean(this.visible);
      } else {
         stream.writeBoolean(false);
      }
   }

   /**
    * Resources are unloaded only if no other unit has a role whose walk animation uses the same
    * image; movement id 1 and roles 14 and 15 are never released.
    */
   public final void despawn() {
      if(this.type != null) {
         if(this.type.walkMovement.id != 1) {
            if(this.type.id != 15) {
               if(this.type.id != 14) {
                  UnitManager manager = UnitManager.getInstance();
                  int size = manager.unitsById.size();
                  int index = 0;

                  while(true) {
                     if(index < size) {
                        Actor other;
                        // Skips itself, role-less units and units whose walk image id differs. The
                        // first unit that shares the image stops the scan without releasing
                        // anything.
                        if((other = manager.unitList[index]) == this || other.type == null || ((ItemInfo)ResourceLoader.getInstance().infos.get(new Short(other.type.walkMovement.id))).imageId != ((ItemInfo)ResourceLoader.getInstance().infos.get(new Short(this.type.walkMovement.id))).imageId) {
                           ++index;
                           continue;
                        }

                        // resources are still shared with another unit
                        this.type = null;
                     } else {
                        // Reached only when no other unit shares the image. The walk movement is
                        // released, and both sprite maps are removed when a pendingMap is set;
                        // type ends as null on both paths.
                        ResourceLoader.getInstance().release(this.type.walkMovement.id);
                        this.type = null;
                        if(this.pendingMap != null) {
                           ResourceLoader.getInstance().remove(this.pendingMap);
                           ResourceLoader.getInstance().remove(this.map);
                        }
                     }

                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Reads what save() wrote, in the same order.
    */
   public final void load(DataInputStream stream) throws IOException {
      short roleId = stream.readShort();
      this.type = UnitManager.getInstance().getRole(roleId);
      this.level = stream.readByte();
      this.x = stream.readShort();
      this.y = stream.readShort();
      this.direction = stream.readByte();
      this.name = stream.readUTF();
      this.hostile = stream.readBoolean();
      this.active = stream.readBoolean();
      this.setBlocked(stream.readBoolean());
      this.state = 2;
      this.reset();
      // Needs type and level from above. It rebuilds the stats, so hp starts full after a load.
      this.loadStats();
      // The loaded position becomes the new spawn point, for example x 100 and y 50 pack to
      // 0x00640032. Masking y keeps a negative y out of the x half.
      this.packedPos = this.x << 16 | this.y & '\uffff';
      this.talkScript = UnitManager.readText(stream);
      this.deathScript = UnitManager.readText(stream);
      this.slot2Script = UnitManager.readText(stream);
      this.slot3Script = UnitManager.readText(stream);
      this.hasDrops = stream.readBoolean();
      if(!this.hasDrops) {
         this.dropChance = stream.readShort();
         this.dropTable = UnitManager.readText(stream);
      }

      this.lastFrame = stream.readShort();
      this.aggro = stream.readBoolean();
      if(stream.readBoolean()) {
         short movementId = stream.readShort();
         short savedFrame = stream.readShort();
         this.paused = stream.readBoolean();
         this.visible = stream.readBoolean();
         // The current map and entry are kept in pendingMap and pendingEntry before the saved
         // sprite is loaded.
         this.pendingMap = this.map;
         this.pendingEntry = this.entry;
         // loadSprite() restarts the action, so the saved entry is set after it.
         ResourceLoader.getInstance().loadSprite((short)movementId, this);
         this.entry = (short)savedFrame;
         this.refresh();
      }

   }
}
