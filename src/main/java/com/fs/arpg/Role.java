/*
 * Holds the data of one unit type and runs its trigger scripts for any Actor given to it. loadMap
 * fills the fields from a role file, read through UnitManager in a fixed order. processTrigger
 * checks whether the actor's current trigger op has finished. If not, it may keep acting on that
 * op. If so, it steps to the next op, and when none remains or no trigger is running it starts the
 * first trigger whose check passes. All progress through a script lives in the actor's fields, so
 * one Role can drive many actors.
 */
package com.fs.arpg;

import java.io.DataInputStream;

/**
 * A unit type: its movements per state, flags and trigger scripts, loaded from one roleN.dat file.
 */
public final class Role {
  public Movement walkMovement;
  public Movement idleMovement;
  private Movement hurtMovement;
  private Movement finishMovement;
  private Movement deathMovement;
  private Movement weakenedMovement;
  public int zoneX;
  public int zoneY;
  public int zoneW;
  public int zoneH;
  public int musicId;
  public short[] dropEntries;
  public boolean isBoss;
  public boolean isIndoor;
  public boolean hostile;
  public boolean overlayLayer;
  public boolean floorLayer;

  /**
   * Null until loadMap reads them; processTrigger does nothing while it is null.
   */
  EventScript[] triggers;
  short pendingCode;
  public int spawnId;
  int baseHp;
  int spawnY;
  short id;
  int frameIndex;
  boolean solid;
  boolean ignoreCollision;
  int goldReward;
  boolean alwaysUpdate;
  boolean immune;
  int fixedFacing;
  int animId;
  int damagePercent;

  public Role() {
    this.hostile = true;
  }

  /**
   * States 1 to 5 and 7 have movements. Every other state, including 6, gives null.
   */
  public final Movement getMovement(int state) {
    switch(state) {
      case 1:
        return this.walkMovement;
      case 2:
        return this.idleMovement;
      case 3:
        return this.weakenedMovement;
      case 4:
        return this.hurtMovement;
      case 5:
        return this.finishMovement;
      case 7:
        return this.deathMovement;
      default:
        return null;
    }
  }

  /**
   * Any read failure is swallowed, leaving the fields read so far set and the rest at their
   * defaults.
   */
  final void loadMap(String fileName) {
    try {
      UnitManager manager;
      DataInputStream stream = (manager = UnitManager.getInstance()).openResource(fileName);
      // A short and a string head the file and are skipped.
      stream.readShort();
      stream.readUTF();

      this.walkMovement = Movement.read(stream);
      this.idleMovement = Movement.read(stream);
      this.hurtMovement = Movement.read(stream);
      this.finishMovement = Movement.read(stream);
      this.deathMovement = Movement.read(stream);

      this.zoneX = stream.readShort();
      this.zoneY = stream.readShort();
      this.zoneW = stream.readShort();
      this.zoneH = stream.readShort();

      this.frameIndex = stream.readShort();
      this.solid = stream.readBoolean();
      this.spawnId = stream.readShort();
      this.ignoreCollision = stream.readBoolean();
      this.goldReward = stream.readShort();
      this.musicId = stream.readByte();
      this.alwaysUpdate = stream.readBoolean();
      this.immune = stream.readBoolean();
      this.isBoss = stream.readBoolean();
      this.isIndoor = stream.readBoolean();
      this.hostile = stream.readBoolean();
      this.overlayLayer = stream.readBoolean();
      this.floorLayer = stream.readBoolean();
      // The weakened movement comes after the flag block in the file, not with the other five, so
      // this read must stay here.
      this.weakenedMovement = Movement.read(stream);

      // Drop entries are stored as triples
      int count = stream.readShort() * 3;
      this.dropEntries = new short[count];

      int index;
      for(index = 0; index < count; ++index) {
        this.dropEntries[index] = stream.readShort();
      }

      fileName.equals("role8.dat");

      count = stream.readShort();
      this.triggers = new EventScript[count];

      for(index = 0; index < count; ++index) {
        EventScript trigger;
        (trigger = new EventScript()).load(stream);
        this.triggers[index] = trigger;
      }

      // Tagged values follow. Tag 0 is the base hp, 1 fixedFacing, 2 spawnY, 3 animId and 4
      // damagePercent; any other tag reads no value.
      count = stream.readShort();

      for(index = 0; index < count; ++index) {
        switch(stream.readShort()) {
          case 0:
            this.baseHp = stream.readShort();
            break;
          case 1:
            this.fixedFacing = stream.readShort();
            break;
          case 2:
            this.spawnY = stream.readShort();
            break;
          case 3:
            this.animId = stream.readShort();
            break;
          case 4:
            this.damagePercent = stream.readShort();
        }
      }

      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * While triggerRunning is set, triggerIndex indexes the running trigger and opIndex its op. An
   * unfinished op may act and then returns. A finished op advances to the next one. After the last
   * op, the triggers are scanned for a new match in the same call.
   */
  public final void processTrigger(Actor actor) {
    if (this.triggers == null) {
      return;
    }

    boolean ready;
    if (actor.triggerRunning) {
      EventScript trigger;
      // First pass: decides whether the current op has finished. Ops that fall to default count as
      // unfinished.
      switch((trigger = this.triggers[actor.triggerIndex]).opcodes[actor.opIndex]) {
        case 0:
          ready = actor.isReady();
          break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 21:
        case 24:
        default:
          ready = false;
          break;
        case 6:
          // Op 6 waits for the actor to be ready when moveSpeedBase is 0, otherwise for
          // moveSpeedBase ms since idleTimer: with idleTimer 1000 and moveSpeedBase 300 it
          // finishes once frameTime reaches 1300.
          if (actor.moveSpeedBase == 0) {
            ready = actor.isReady();
          } else {
            ready = Clock.frameTime - actor.idleTimer >= (long)actor.moveSpeedBase;
          }
          break;
        case 8:
          ready = Clock.frameTime - actor.idleTimer >= (long)actor.moveSpeedBase;
          break;
        case 12:
          ready = true;
          break;
        case 18:
        case 19:
          ready = actor.isReady();
          break;
        case 20:
          ready = true;
          break;
        case 22:
          // Op 22 is timed like op 6 when moveSpeedBase is positive; otherwise it finishes only
          // when the actor stands exactly on the op's marker.
          if (actor.moveSpeedBase > 0) {
            ready = Clock.frameTime - actor.idleTimer >= (long)actor.moveSpeedBase;
          } else {
            Marker marker = (Marker)trigger.args[actor.opIndex];
            ready = actor.x == marker.x && actor.y == marker.y;
          }
          break;
        case 23:
          ready = true;
          break;
        case 25:
          // Op 25 finishes once nothing is carried or the carried object reports finished, in
          // which case it is dropped.
          if (actor.carried == null) {
            ready = true;
          } else if (actor.carried.isFinished()) {
            actor.carried = null;
            ready = true;
          } else {
            ready = false;
          }
          break;
        case 26:
          ready = true;
          break;
        case 27:
          ready = true;
          break;
        case 28:
          // Op 28 counts kind down: starting at 3, three unfinished calls each dispatch toward the
          // target and lower kind, and the fourth call finishes.
          ready = actor.kind <= 0;
      }

      if (!ready) {
        EventScript current;
        switch((current = this.triggers[actor.triggerIndex]).opcodes[actor.opIndex]) {
          // An untimed op 22 moves toward its marker and a timed one toward the player; it then
          // falls through to the break of ops 26 and 27.
          case 22:
            Marker marker = (Marker)current.args[actor.opIndex];
            if (actor.moveSpeedBase == 0) {
              actor.chase(marker.x, marker.y);
            } else {
              actor.chase(Game.player.x, Game.player.y);
            }
          case 26:
          case 27:
            break;
          case 28:
            Actor2 target;
            // The target is the unit whose id equals the actor's name, or the player when no such
            // unit exists.
            if ((target = UnitManager.getInstance().getUnitById(actor.name)) == null) {
              target = Game.player;
            }

            actor.dispatchPos(target.x, target.y);
            --actor.kind;
            break;
          default:
            break;
        }
        return;
      } else {
        label240: {
          EventScript current;
          // Second pass, for a finished op: ops 0, 18, 19, 22 and 6 return the actor to state 2
          // and reset it. Op 6 also clears its speed and power so later ops start without them.
          switch((current = this.triggers[actor.triggerIndex]).opcodes[actor.opIndex]) {
            case 0:
            case 18:
            case 19:
            case 22:
              actor.state = 2;
              actor.reset();
              break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            default:
              break label240;
            case 6:
              actor.moveSpeedBase = 0;
              actor.statusPower = 0;
              actor.state = 2;
              actor.reset();
              break;
            case 25:
              actor.carried = null;
          }
        }

        // statusEffect is cleared for every finished op, including ops that break out of the
        // switch early.
        actor.statusEffect = -1;
        ++actor.opIndex;
        if (actor.opIndex < this.triggers[actor.triggerIndex].opcodes.length) {
          this.triggers[actor.triggerIndex].execute(actor);
          return;
        }

        actor.triggerRunning = false;
      }
    }

    // Triggers are checked in array order and the first match wins, so the one that just ended may
    // match again at once. idleTimer starts at frameTime, the base for the timed ops above.
    int count = this.triggers.length;

    for(int index = 0; index < count; ++index) {
      if (this.triggers[index].check(actor)) {
        actor.triggerRunning = true;
        actor.triggerIndex = index;
        actor.opIndex = 0;
        actor.idleTimer = Clock.frameTime;
        this.triggers[index].execute(actor);
        break;
      }
    }
  }
}
