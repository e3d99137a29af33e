package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Actor2 with equipment slots, drop rules, stats loaded from frameTable and a one-time
 * reward pass when the unit turns hidden.
 */
public final class Actor extends Actor2 {
   DialogListener weapon;
   private DialogListener helmet;
   private DialogListener armor;
   private DialogListener accessory;
   DialogListener carried;
   public String name;
   boolean isNpc;
   Role type;
   int level;
   boolean aggro;
   public int kind;
   public static int[] frameTable;
   public static int frameCount;
   public static int frameStride;
   int attackCooldown;
   private int wanderTicks;
   int healthPercent = 100;
   long idleTimer;
   int gold;
   boolean canMoveFlag;
   int spawnX;
   int spawnY;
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
   boolean hasDrops = true;
   short dropChance;
   DialogListener dropTable;
   int lastFrame = -1;
   private int waitTicks;
   private int waitCounter;

   /**
    * Only bit 7 changes; clearing masks with 127, which also drops any bits above 7 in flags.
    */
   public final void setActive(boolean enabled) {
      if(enabled) {
         this.flags |= 128;
      } else {
         this.flags &= 127;
      }

   }

   /**
    * Clearing masks with 223, so bits above 7 are lost here too.
    */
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

   /**
    * Clearing masks with 239, so bits above 7 are lost here too.
    */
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
    * Every new actor starts blocked.
    */
   public Actor() {
      this.setBlocked(true);
   }

   /**
    * hp below zero reads as 0 percent; maxHp must be nonzero or this divides by zero. Example: hp
    * 45, maxHp 60 gives 75.
    */
   public final void computeHealthPercent() {
      if(this.hp < 0) {
         this.healthPercent = 0;
      } else {
         this.healthPercent = this.hp * 100 / this.maxHp;
      }

   }

   /**
    * Slot 0 weapon, 1 helmet, 2 armor, 3 accessory; other numbers are ignored.
    */
   public final void setSlot(DialogListener dialog, int slot) {
      switch(slot) {
      case 0:
         this.weapon = dialog;
         break;
      case 1:
         this.helmet = dialog;
         break;
      case 2:
         this.armor = dialog;
         // Setting the armor slot also records the current position as the spawn point for
         // reset().
         this.packedPos = this.posX << 16 | this.posY & '\uffff';
         break;
      case 3:
         this.accessory = dialog;
      }

   }

   /**
    * An inactive actor is simply placed; an active one goes through the mover chosen by its role,
    * player mover taking precedence over monster mover.
    */
   public final void moveTo(int x, int y) {
      if(!this.active) {
         this.posX = x;
         this.posY = y;
      } else {
         if(this.type.usesPlayerMover) {
            Game.playerMover.moveTo(this, x, y);
            return;
         }

         if(this.type.usesMonsterMover) {
            Game.monsterMover.moveTo(this, x, y);
            return;
         }

         Game.defaultMover.moveTo(this, x, y);
      }

   }

   public final void resolveAnimation() {
      this.movement = this.type.getMovement(this.state);
   }

   public final void paint(Graphics g, int offsetX, int offsetY) {
      this.drawSprite(g, offsetX, offsetY);
      if(this.behavior != null) {
         this.behavior.draw(g);
      }

      // States 7 and 3 never show the overlay, nor does an open dialog or a ready skill.
      if(this.state != 7 && this.state != 3 && (Game.activeDialog == null || Game.activeDialog.isFinished()) && !Game.screen.skillReady) {
         if(this.aggro) {
            if(!Game.player.hasTarget) {
               UnitManager.getInstance().hasPendingEffects = false;
            } else {
               UnitManager.getInstance().hasPendingEffects = true;
            }
         } else {
            return;
         }

         this.drawOverlay(this.anchor);
         // The badge sits above the sprite, lifted by the anchor height.
         Game.screen.statusPanel.title = this.posX;
         Game.screen.statusPanel.text = this.posY - this.anchor.getHeight();
         Game.screen.statusPanel.drawBadgeBackground(g, offsetX, offsetY);
      }

   }

   /**
    * Pushes the current position to the role's mover; does nothing while inactive.
    */
   public final void notifyMoved() {
      if(!this.active) {
         return;
      }

      if(this.type.usesPlayerMover) {
         Game.playerMover.moveTo(this, this.posX, this.posY);
         return;
      }

      if(this.type.usesMonsterMover) {
         Game.monsterMover.moveTo(this, this.posX, this.posY);
         return;
      }

      Game.defaultMover.moveTo(this, this.posX, this.posY);
   }

   /**
    * Restores full hp and the packed spawn position, then leaves the actor inactive and visible.
    */
   public final void reset() {
      this.frozen = false;
      this.state = 2;
      this.hp = this.maxHp;
      this.aggro = false;
      // Mask with 0xffff drops sign extension, so spawn coordinates are read as 0 to 65535.
      this.posX = this.packedPos >> 16 & '\uffff';
      this.posY = this.packedPos & '\uffff';
      this.setHidden(false);
      this.setActive(false);
      this.clearPath();
      if(this.type.usesPlayerMover) {
         Game.playerMover.reset(this);
      } else if(this.type.usesMonsterMover) {
         Game.monsterMover.reset(this);
      } else {
         Game.defaultMover.reset(this);
      }
   }

   /**
    * Inactive actors and actors with an attached event do nothing.
    */
   public final void update() {
      if(!this.active) {
         return;
      }

      if(this.attachedEvent != null) {
         return;
      }

      // Hidden marks a finished death; setting active here makes this branch run once per death.
      if(this.isHidden()) {
         this.setActive(true);
         if(this.type.isBoss) {
            Game.setVar("BOSSX", this.posX);
            Game.setVar("BOSSY", this.posY);
            UnitManager.getInstance().beginTurn();
         }

         Player2 player = Game.player;
         // wanderTicks also serves as the experience reward.
         int exp = this.wanderTicks;
         if(Options.tripleExp) {
            exp *= 3;
         }

         player.addExp(exp);
         int reward = this.type.goldReward;
         if(Options.doubleGold) {
            reward <<= 1;
         }

         // Bonus is applied after doubling. Example: reward 50 doubled to 100, goldBonus 20 gives
         // 120.
         reward += reward * player.goldBonus / 100;
         StringBuffer message;
         (message = new StringBuffer()).append("获得");
         message.append(reward);
         message.append("金钱");
         Game.screen.addChatMessage(message.toString().toCharArray());
         player.gold += reward;
         int length = this.type.dropEntries.length;

         // drop entries are triples: item id, unused, chance in percent
         for(int i = 0; i < length; i += 3) {
            // Chance is inclusive and randomInt may return 0, so a chance of 0 can still drop.
            if(Game.randomInt(0, 100) <= this.type.dropEntries[i + 2]) {
               short itemId;
               Item item = Game.getItem(itemId = this.type.dropEntries[i]);
               StringBuffer itemMessage;
               (itemMessage = new StringBuffer()).append("获得");
               itemMessage.append(item.name);
               Game.screen.addChatMessage(itemMessage.toString().toCharArray());
               player.obtainItem(itemId);
            }
         }

         // The helmet slot holds a dialog run on death; it stays open only if finish() did not end
         // it.
         if(this.helmet != null) {
            this.helmet.update();
            this.helmet.finish();
            if(!this.helmet.isFinished()) {
               Game.activeDialog = this.helmet;
            }
         }

         return;
      }

      ScreenState screen = Game.screen;
      // A finished behavior is dropped and the aggro badge cleared.
      if(this.behavior != null && !this.behavior.active) {
         this.behavior = null;
         UnitManager.getInstance().hasPendingEffects = false;
         this.aggro = false;
      }

      // Role 15 keeps updating during auto-pathing or a ready skill.
      if(!screen.autoPathing && !screen.skillReady || this.type.roleId == 15) {
         if(this.hp > 0 && this.behavior != null) {
            this.behavior.apply(this);
         }

         if(this.frozen) {
            return;
         }

         // NPCs trigger only when menus are unlocked and not in states 4, 7, 3 or 15; non-NPC
         // monsters and non-static units always trigger. Errors from trigger are swallowed so one
         // bad script cannot stop the frame.
         if(!screen.menuLocked && this.state != 4 && this.state != 7 && this.state != 3 && this.state != 15 && this.isNpc || !this.isNpc && this.type.usesMonsterMover || !this.isNpc && !this.type.isStatic || this.type.roleId == 15) {
            try {
               this.type.trigger(this);
            } catch (Exception e) {
            }
         }

         if(this.followingPath) {
            this.followPath(this.type.usesPlayerMover, this.type.usesMonsterMover);
            return;
         }

         if(!this.isHidden()) {
            this.movement.apply(this);
            this.moveStep(this.direction, this.range);
            // A zero zone means unbounded; otherwise a target on or outside the zone edge cancels
            // the move and idles.
            if((this.posX != this.targetX || this.posY != this.targetY) && (this.type.zoneX != 0 || this.type.zoneY != 0 || this.type.zoneW != 0 || this.type.zoneH != 0)) {
               if(this.targetX <= this.type.zoneX || this.targetX >= this.type.zoneX + this.type.zoneW || this.targetY <= this.type.zoneY || this.targetY >= this.type.zoneY + this.type.zoneH) {
                  this.targetX = this.posX;
                  this.targetY = this.posY;
                  this.state = 2;
                  this.clearPath();
               }
            }

            // Without collision immunity a move into an occupied spot waits for a later tick.
            if(!this.type.ignoreCollision && !UnitManager.getInstance().isPositionFree(this.targetX, this.targetY)) {
               return;
            }

            if(this.type.ignoreCollision) {
               if(this.type.usesPlayerMover) {
                  Game.playerMover.moveTo(this, this.targetX, this.targetY);
                  return;
               }

               if(this.type.usesMonsterMover) {
                  Game.monsterMover.moveTo(this, this.targetX, this.targetY);
                  return;
               }

               Game.defaultMover.moveTo(this, this.targetX, this.targetY);
               return;
            }

            if(this.posX != this.targetX || this.posY != this.targetY) {
               Game.map.onMove(this, this.direction, this.posX, this.posY, this.targetX, this.targetY, this.type.usesPlayerMover, this.type.usesMonsterMover);
            }
         }
      }
   }

   /**
    * Fires the movement's event only when the tile index actually changes.
    */
   public final void advance() {
      byte previousTile = this.tileIndex;
      this.updateTile();
      if(this.tileIndex != previousTile) {
         int event;
         if((event = this.movement.indexOf(this.stepIndex, this.tileIndex)) >= 0) {
            Game.screen.runSkillEvent(event);
         }

      }
   }

   public final void notifyAttack() {
      if(this.type.usesPlayerMover) {
         Game.playerMover.attack(this);
         return;
      }

      if(this.type.usesMonsterMover) {
         Game.monsterMover.attack(this);
         return;
      }

      Game.defaultMover.attack(this);
   }

   /**
    * Keeps walking in the current direction for 2 to 8 ticks, then picks a new way; a blocked
    * direction ends the current walk early.
    */
   final void wander() {
      if(this.waitTicks > 0) {
         if(this.canMove(this.direction)) {
            this.state = 1;
            this.clearPath();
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
         this.waitTicks = Game.randomInt(2, 8);
         this.waitCounter = 0;
      }

      int nextDirection = this.direction;
      int triedMask = 0;
      int remaining = 4;
      // half of the time pick one of the other directions at random
      if(Game.randomInt(1, 100) > 50) {
         // pick counts among the three directions other than the current one.
         int pick = Game.randomInt(1, 4);
         int count = 0;

         for(int dir = 0; dir < 4; ++dir) {
            if(dir != this.direction && ++count == pick) {
               nextDirection = dir;
               break;
            }
         }
      }

      // Up to four tries, each excluding directions already tried; if all fail the actor stays put
      // with its old state.
      for(int attempt = 0; attempt < 4; ++attempt) {
         if(this.canMove(nextDirection)) {
            this.direction = nextDirection;
            this.state = 1;
            this.clearPath();
            return;
         }

         triedMask |= 1 << nextDirection;
         int pick = Game.randomInt(1, remaining);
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
    * Directions 0 up, 1 down, 2 left, 3 right. Also sets targetX/targetY as a side effect. Both
    * the target tile and the tile one 16-pixel step beyond it must be walkable.
    */
   private boolean canMove(int dir) {
      int distance;
      if((distance = this.type.movement.getValue(dir)) == 0) {
         return false;
      } else {
         this.moveStep(dir, distance);
         Progress map;
         boolean walkable;
         if(!(walkable = (map = Game.map).isWalkable(this.targetX >> 4, this.targetY >> 4))) {
            return false;
         } else {
            int aheadX = this.targetX;
            int aheadY = this.targetY;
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
    * At the last step, states 7, 5 and 3 hide the actor; state 4 returns to idle state 2.
    */
   final void nextStep() {
      if(this.stepIndex < this.movement.step - 1) {
         ++this.stepIndex;
         this.frame = this.movement.lookup(this.direction, this.stepIndex);
         this.applyFrame();
         this.movement.apply(this);
      } else {
         this.movement.apply(this);
         if(this.state != 7 && this.state != 5 && this.state != 3) {
            if(this.state == 4) {
               this.state = 2;
               this.clearPath();
            } else {
               this.applyFrame();
            }
         } else {
            this.setHidden(true);
            this.canMoveFlag = false;
         }
      }

   }

   /**
    * Out-of-range frameIndex falls back to the last row; the check also excludes the last row
    * index itself, which the fallback covers.
    */
   public final void loadStats() {
      int row = frameCount - 1;
      if(this.type.frameIndex < frameCount - 1 && this.type.frameIndex >= 0) {
         row = this.type.frameIndex;
      }

      // each row holds base and per-level values
      int base = row * frameStride;
      // Each value is base plus level times growth. Example: base 100, growth 10, level 5 gives
      // 150.
      this.maxHp = this.hp = frameTable[base] + this.level * frameTable[base + 1];
      this.speed = frameTable[base + 2] + this.level * frameTable[base + 3];
      this.attackCooldown = frameTable[base + 4] + this.level * frameTable[base + 5];
      this.wanderTicks = frameTable[base + 6] + this.level * frameTable[base + 7];
      // From the level in column 8 onward, column 9 adds a further bonus per level.
      if(this.level - frameTable[base + 8] >= 0) {
         this.maxHp = this.hp += frameTable[base + 9] * this.level;
      }

      this.healthPercent = 100;
   }

   /**
    * Faces along the larger axis; within range on that axis it snaps to the target coordinate and
    * turns to the other axis.
    */
   public final void chase(int x, int y) {
      int distanceX = Math.abs(this.posX - x);
      int distanceY = Math.abs(this.posY - y);
      int horizontal = 2;
      if(this.posX < x) {
         horizontal = 3;
      }

      int vertical = 0;
      if(this.posY < y) {
         vertical = 1;
      }

      this.direction = distanceX > distanceY?horizontal:vertical;
      if(distanceX < this.range && (this.direction == 2 || this.direction == 3)) {
         this.posX = x;
         // 10 marks "no direction"; reaching both snaps leaves direction 10 and the actor idles.
         horizontal = 10;
         this.direction = vertical;
      }

      if(distanceY < this.range && (this.direction == 0 || this.direction == 1)) {
         this.posY = y;
         this.direction = horizontal;
      }

      if(this.direction == 10) {
         this.state = 2;
         this.clearPath();
      } else {
         this.state = 1;
         this.clearPath();
      }
   }

   public final void dispatchPos(int x, int y) {
      if(this.type.usesPlayerMover) {
         Game.playerMover.moveTo(this, x, y);
      } else if(this.type.usesMonsterMover) {
         Game.monsterMover.moveTo(this, x, y);
      } else {
         Game.defaultMover.moveTo(this, x, y);
      }
   }

   /**
    * Snaps any axis already within range, then moves one axis at a time, x before y, unless
    * collision is ignored.
    */
   public final void moveToward(int x, int y) {
      int deltaX = x - this.posX;
      int deltaY = y - this.posY;
      if(deltaX == 0 && deltaY == 0) {
         if(this.state != 2) {
            this.state = 2;
            this.clearPath();
            this.idleTimer = 0L;
         }

         return;
      }

      if(Math.abs(deltaX) < this.range && deltaX != 0) {
         this.targetX = x;
         this.targetY = this.posY;
         this.dispatchPos(this.targetX, this.targetY);
         deltaX = 0;
      }

      if(Math.abs(deltaY) < this.range && deltaY != 0) {
         this.targetY = y;
         this.targetX = this.posX;
         this.dispatchPos(this.targetX, this.targetY);
         deltaY = 0;
      }

      if(this.type.ignoreCollision) {
         if(deltaX != 0) {
            this.targetX = (this.posX < x?3:2) == 2?this.posX - this.range:this.posX + this.range;
         }

         if(deltaY != 0) {
            this.targetY = (this.posY < y?1:0) == 0?this.posY - this.range:this.posY + this.range;
         }

         this.dispatchPos(this.targetX, this.targetY);
         // Near means within twice the range on both axes.
         if(Math.abs(this.posX - x) < this.range << 1 && Math.abs(this.posY - y) < this.range << 1) {
            this.idleTimer = 0L;
            return;
         }

         this.direction = 10;
         return;
      }

      if(deltaX != 0) {
         int dir;
         if((dir = this.posX < x?3:2) != this.direction) {
            this.direction = dir;
            this.updateDirection();
         }

         return;
      }

      if(deltaY != 0) {
         int dir;
         if((dir = this.posY < y?1:0) != this.direction) {
            this.direction = dir;
            this.updateDirection();
         }
      }
   }

   public final int getSpeed() {
      int value = this.speed;
      // Status 6 raises speed by statusPower percent. Example: speed 40, power 25 gives 50.
      if(this.statusEffect == 6 && this.statusPower > 0) {
         value += value * this.statusPower / 100;
      }

      return value;
   }

   /**
    * Field order must match load() exactly.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeShort(this.type.roleId);
      stream.writeByte(this.level);
      // Roaming units with link points save their spawn point, not the live position.
      if(!this.isNpc && !this.type.isStatic && this.type.linkPoints != null && this.type.linkPoints.length != 0) {
         stream.writeShort(this.packedPos >> 16 & '\uffff');
         stream.writeShort(this.packedPos & '\uffff');
      } else {
         stream.writeShort(this.posX);
         stream.writeShort(this.posY);
      }

      stream.writeByte(this.direction);
      stream.writeUTF(this.label);
      stream.writeBoolean(this.isNpc);
      stream.writeBoolean(this.active);
      stream.writeBoolean(this.isBlocked());
      UnitManager.writeDialog(stream, this.weapon);
      UnitManager.writeDialog(stream, this.helmet);
      UnitManager.writeDialog(stream, this.armor);
      UnitManager.writeDialog(stream, this.accessory);
      stream.writeBoolean(this.hasDrops);
      // Drop data is only written when hasDrops is false.
      if(!this.hasDrops) {
         stream.writeShort(this.dropChance);
         UnitManager.writeDialog(stream, this.dropTable);
      }

      stream.writeShort(this.lastFrame);
      stream.writeBoolean(this.aggro);
      if(this.attachedEvent != null) {
         stream.writeBoolean(true);
         stream.writeShort(this.movement.id);
         stream.writeShort(this.frame);
         stream.writeBoolean(this.looping);
         stream.writeBoolean(this.reversed);
      } else {
         stream.writeBoolean(false);
      }
   }

   /**
    * Resources are unloaded only if no other unit has a role of the same rank; movement id 1 and
    * roles 14 and 15 are never released.
    */
   public final void despawn() {
      if(this.type != null) {
         if(this.type.movement.id != 1) {
            if(this.type.roleId != 15) {
               if(this.type.roleId != 14) {
                  UnitManager manager = UnitManager.getInstance();
                  int size = manager.unitsById.size();
                  int index = 0;

                  while(true) {
                     if(index < size) {
                        Actor other;
                        if((other = manager.unitList[index]) == this || other.type == null || ((ItemInfo)ResourceLoader.getInstance().infos.get(other.type.info.id)).rank != ((ItemInfo)ResourceLoader.getInstance().infos.get(this.type.info.id)).rank) {
                           ++index;
                           continue;
                        }

                        // resources are still shared with another unit
                        this.type = null;
                     } else {
                        ResourceLoader.getInstance().unload(this.type.info.id);
                        this.type = null;
                        if(this.attachedEvent != null) {
                           ResourceLoader.getInstance().unloadRef(this.attachedEvent);
                           ResourceLoader.getInstance().unloadRef(this.eventSlot);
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
    * Reads fields in the order save() writes them; stats are recomputed from the level, so hp
    * returns to full.
    */
   public final void load(DataInputStream stream) throws IOException {
      short roleId = stream.readShort();
      this.type = UnitManager.getInstance().getRole(roleId);
      this.level = stream.readByte();
      this.posX = stream.readShort();
      this.posY = stream.readShort();
      this.direction = stream.readByte();
      this.label = stream.readUTF();
      this.isNpc = stream.readBoolean();
      this.active = stream.readBoolean();
      this.setBlocked(stream.readBoolean());
      this.state = 2;
      this.clearPath();
      this.loadStats();
      // The loaded position becomes the new spawn point.
      this.packedPos = this.posX << 16 | this.posY & '\uffff';
      this.weapon = UnitManager.readText(stream);
      this.helmet = UnitManager.readText(stream);
      this.armor = UnitManager.readText(stream);
      this.accessory = UnitManager.readText(stream);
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
         this.looping = stream.readBoolean();
         this.reversed = stream.readBoolean();
         this.attachedEvent = this.eventSlot;
         this.eventFrame = this.frame;
         // place() may overwrite frame, so the saved frame is restored after it.
         ResourceLoader.getInstance().place((short)movementId, this);
         this.frame = (short)savedFrame;
         this.updateFrame();
      }

   }
}
