/*
 * Loads and runs a scripted behaviour. load reads one stream and builds two things: a condition
 * program, kept as a flat short array whose first entry is the condition count, and a table of
 * action opcodes with their parsed arguments, held in the parallel opcodes and args arrays. check
 * tests the conditions in order against an actor and the player and stops at the first one that
 * fails. execute then runs the action chosen by the actor's opIndex. load must run before check,
 * which reads code with no null test; execute returns quietly until opcodes is set.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class EventScript {
   short[] opcodes;
   Object[] args; // 行为数据
   // 条件字节码
   private short[] code;
   /**
    * Read cursor into code; each call to check resets it to 1.
    */
   private int pc;
   /**
    * Counter shared by every EventScript; it gives each loaded opcode-15 condition its own bit
    * index into Actor.gold, and nothing here resets it, so ids keep rising across all scripts
    * loaded.
    */
   private static short nextId;

   public final void load(DataInputStream stream) throws IOException {
      // Scratch space for the encoded conditions; an encoding longer than 100 shorts throws
      // ArrayIndexOutOfBoundsException before the trimmed copy is made.
      short[] buffer = new short[100];
      int length = 0;
      // Slot 0 holds the condition count, read as an unsigned byte; check reads it back from
      // code[0].
      buffer[length++] = (short)stream.read();

      for(int n = 0; n < buffer[0]; ++n) {
         buffer[length++] = (short)stream.read();
         // Each case writes exactly the operands that check later reads for that opcode, so the
         // two switches must stay in step; opcodes with no case here, such as 5, carry no
         // operands.
         switch(buffer[length - 1]) {
         case 0:
            buffer[length++] = stream.readShort();
            buffer[length++] = stream.readShort();
            break;
         case 7:
            buffer[length++] = stream.readShort();
            break;
         // Falls through on purpose: the threshold short is stored first, then the comparison flag
         // is read in case 13, so this condition has two operands.
         case 12:
            buffer[length++] = stream.readShort();
            // 继续读取标志
         case 13:
            length = readFlag(stream, buffer, length);
            break;
         case 15:
            // This operand comes from nextId rather than from the stream, so each flag condition
            // gets a distinct bit.
            buffer[length++] = nextId++;
         }
      }

      this.code = new short[length];
      System.arraycopy(buffer, 0, this.code, 0, length);
      // The action table follows the conditions directly, and its count is an unsigned byte;
      // opcodes with no case below (for example 0, 18, 19, 20) leave a null args entry.
      int actionCount = stream.read();
      this.opcodes = new short[actionCount];
      this.args = new Object[actionCount];

      for(int i = 0; i < actionCount; ++i) {
         this.opcodes[i] = (short)stream.read();
         switch(this.opcodes[i]) {
         case 6:
            MoveAction move = new MoveAction();
            move.movement = Movement.read(stream);
            ScriptTrigger trigger = new ScriptTrigger();
            trigger.action = stream.readByte();
            switch(trigger.action) {
            case 0:
               trigger.active = false;
               break;
            case 2:
            case 4:
            default:
               break;
            case 3:
               // The short is read unsigned, divided by 100 and truncated: 2550 becomes 25 ticks.
               trigger.delayTicks = (stream.readShort() & '\uffff') / 100;
               trigger.mode = stream.readByte();
            }

            move.trigger = trigger;
            move.repeat = stream.readBoolean();
            move.delay = stream.readShort();
            // The byte is read unsigned and scaled by 1000, so 200 gives 200000 and not the
            // negative value a signed read would give.
            move.speed = (stream.readByte() & 255) * 1000;
            this.args[i] = move;
            break;
         case 8:
            int intValue = stream.readInt();
            this.args[i] = new Integer(intValue);
            break;
         case 12:
            SpawnData spawn;
            (spawn = new SpawnData()).load(stream);
            this.args[i] = spawn;
            break;
         case 22:
            Marker marker = new Marker();
            marker.followsPlayer = stream.readBoolean();
            // Scaled by 1000; execute copies it into moveSpeedBase.
            marker.duration = stream.readShort() * 1000;
            marker.x = stream.readShort();
            marker.y = stream.readShort();
            this.args[i] = marker;
            break;
         case 23:
            // The second short is masked so its sign bit cannot overwrite the high half; 5 and -1
            // pack to 0x0005FFFF, and execute splits it back with >>16 and (short).
            int packed = stream.readShort() << 16 | stream.readShort() & '\uffff';
            this.args[i] = new Integer(packed);
            break;
         case 25:
            String text = stream.readUTF();
            this.args[i] = new DialogListener(text);
            break;
         case 26:
            boolean flag = stream.readBoolean();
            this.args[i] = new Boolean(flag);
            break;
         case 27:
            short high = stream.readShort();
            short mid = stream.readShort();
            short low = stream.readShort();
            // Packs three shorts into one int, so 1, 2, 3 give 0x010203; only low is masked to its
            // byte.
            this.args[i] = new Integer(high << 16 | mid << 8 | low & 255);
            break;
         case 28:
            String label = stream.readUTF();
            int number = stream.readShort();
            // Stored as label|number; execute splits it back at the first bar.
            this.args[i] = label + "|" + number;
         }
      }

   }

   /**
    * Stores the boolean as 1 or 0 and returns the next free index.
    */
   private static int readFlag(DataInputStream stream, short[] buffer, int index) throws IOException {
      boolean flag = stream.readBoolean();
      buffer[index++] = (short)(flag?1:0);
      return index;
   }

   /**
    * Conditions are ANDed: pc walks code from index 1, each case reads its own operands, and the
    * first failure returns false without reading further. An opcode with no case leaves passed
    * false and so fails. A count of 0 returns true.
    */
   public final boolean check(Actor actor) {
      short count = this.code[0];
      this.pc = 1;

      for(int i = 0; i < count; ++i) {
         short opcode = this.code[this.pc++];
         boolean passed = false;
         switch(opcode) {
         case 0: { // 接近玩家距离条件
            short minDist = this.code[this.pc++];
            short maxDist = this.code[this.pc++];
            int dx = Math.abs(actor.x - Game.player.x);
            int dy = Math.abs(actor.y - Game.player.y);
            // The actor fails inside the minimum square, and a maxDist of 0 removes the upper
            // bound; with min 20 and max 100, dx 10 and dy 50 is not within 20 on both axes and is
            // within 100 on both, so it passes.
            if (dx < minDist && dy < minDist) {
               passed = false;
            } else if (maxDist == 0) {
               passed = true;
            } else {
               passed = dx <= maxDist && dy <= maxDist;
            }
            break;
         }
         case 5: // 无条件通过
            passed = true;
            break;
         case 7: { // 随机概率
            short prob = this.code[this.pc++];
            // randRange is inclusive, giving 101 outcomes from 0 to 100, so prob 100 always passes
            // and prob 0 still passes on a roll of 0.
            int roll = Game.randRange(0, 100);
            passed = roll <= prob;
            break;
         }
         case 12: { // 生命百分比比较
            short threshold = this.code[this.pc++];
            short ge = this.code[this.pc++];
            if (ge == 1) {
               passed = actor.healthPercent >= threshold;
            } else {
               passed = actor.healthPercent < threshold;
            }
            break;
         }
         case 13: { // 九宫格方向判断
            short zone = this.code[this.pc++];
            int px = Game.player.x;
            int py = Game.player.y;
            int dx = Math.abs(actor.x - px);
            int dy = Math.abs(actor.y - py);
            // After the swap dx holds the smaller gap and dy the larger, so dy is 0 only when the
            // actor and the player share a position.
            if (dx > dy) {
               int tmp = dx; dx = dy; dy = tmp;
            }
            if (dy == 0) {
               passed = zone == 1;
            } else {
               // ratio is 10*dx, so the test asks whether the smaller gap is at most 0.4 of the
               // larger. For dx 30 and dy 100, 300 <= 400: the actor lies near an axis and only
               // zone 1 passes. For dx 50 and dy 100, 500 > 400: the actor lies on a diagonal and
               // any other zone passes.
               int ratio = ((dx << 3) + dx) + dx;
               if (ratio <= dy << 2) {
                  passed = zone == 1;
               } else {
                  passed = zone != 1;
               }
            }
            break;
         }
         case 15: { // 标志位检查并设置
            short bit = this.code[this.pc++];
            // Actor.gold serves as a bit set. The first check that finds the bit clear sets it and
            // passes, and later checks fail, so the condition passes once per actor, and only if
            // every earlier condition passed. Java uses only the low five bits of a shift count,
            // so ids 0 and 32 share a bit.
            int val = actor.gold >>> bit;
            if ((val & 1) == 0) {
               actor.gold |= 1 << bit;
               passed = true;
            } else {
               passed = false;
            }
            break;
         }
         }

         if (!passed) {
            return false;
         }
      }

      return true;
   }

   /**
    * Runs the op at the actor's opIndex and records the opcode in statusEffect before dispatching;
    * an index outside the action table throws.
    */
   public final void execute(Actor actor) {
      if (this.opcodes == null) {
         return;
      }

      // 读取当前帧的行为代码
      int frameIdx = actor.opIndex;

      short opcode = this.opcodes[frameIdx];
      switch(actor.statusEffect = opcode) {
      case 0:
         actor.moveToward(Game.player.x, Game.player.y);
         return;
      case 6:
         MoveAction move = (MoveAction)this.args[frameIdx];
         // Turns the actor along the axis with the larger gap: on the vertical axis it faces 0
         // when its y exceeds the player's, else 1; on the horizontal axis it faces 2 when its x
         // exceeds the player's, else 3.
         int dx = actor.x - Game.player.x;
         int dy = actor.y - Game.player.y;
         if (Math.abs(dx) < Math.abs(dy)) {
            actor.direction = dy > 0?0:1;
         } else {
            actor.direction = dx > 0?2:3;
         }

         actor.state = 0;
         actor.target = move.trigger;
         actor.mapSink = move.movement;
         if (move.repeat) {
            // Bit 0x40 of flags mirrors move.repeat.
            actor.flags |= 0x40;
         } else {
            actor.flags &= 0xbf;
         }

         actor.setActive(true);
         actor.prepareMove(true);
         actor.refresh();
         actor.statusPower = move.delay;
         actor.moveSpeedBase = move.speed;
         return;
      case 8:
         actor.moveSpeedBase = ((Integer)this.args[frameIdx]).intValue();
         return;
      case 12:
         SpawnData spawn = (SpawnData)this.args[frameIdx];

         UnitManager clones = UnitManager.getInstance();
         // Each id spawns one actor, and its offset comes from xs and ys at the same index.
         int spawnCount = spawn.ids.length;

         for(int i = 0; i < spawnCount; ++i) {
            // 创建新演员并从注册表获取角色定义
            Actor newActor = new Actor();
            newActor.type = clones.getRole(spawn.ids[i]);
            newActor.state = 2;
            newActor.direction = actor.direction;
            newActor.reset();
            newActor.level = actor.level;
            newActor.loadStats();
            newActor.name = Game.randRange(0, 1000000) + "分身" + i;

            // 设置位置
            if(spawn.xs[i] <= -1000 && spawn.ys[i] <= -1000) {
               newActor.x = Game.player.x + spawn.xs[i] + 1000;
               newActor.y = Game.player.y + spawn.ys[i] + 1000;
            } else {
               newActor.x = actor.x + spawn.xs[i];
               newActor.y = actor.y + spawn.ys[i];
            }

            newActor.setBlocked(false);
            newActor.hostile = newActor.type.hostile;

            // 注册到管理器并添加到渲染队列
            clones.addUnit(newActor);
            // The overlay layer wins when a type sets both flags; a type with neither goes to the
            // actor layer.
            if (newActor.type.overlayLayer) {
               Game.effectLayer.insert(newActor);
            } else if (newActor.type.floorLayer) {
               Game.groundLayer.insert(newActor);
            } else {
               Game.actorLayer.insert(newActor);
            }
         }

         return;
      case 18:
         // Candidates use the same direction codes as case 6. The larger gap picks the axis and a
         // tie goes horizontal. If the actor already faces either candidate, it keeps its current
         // direction.
         int horizontal = 2;
         if (actor.x < Game.player.x) {
            horizontal = 3;
         }

         int vertical = 0;
         if (actor.y < Game.player.y) {
            vertical = 1;
         }

         int absX = Math.abs(actor.x - Game.player.x);
         int absY = Math.abs(actor.y - Game.player.y);
         int dir = absX < absY?vertical:horizontal;
         if (actor.direction == horizontal || actor.direction == vertical) {
            dir = actor.direction;
         }

         actor.direction = dir;
         actor.state = 1;
         actor.reset();
         return;
      case 19:
         actor.wander();
         return;
      case 20:
         // Type ids 15 and 14 also clear a skill flag on the screen and reset sprite slot 0 before
         // the actor is hidden.
         if (actor.type.id == 15) {
            Game.screen.skillReady = false;
            Game.screen.setSpriteSlot(0);
         }

         if (actor.type.id == 14) {
            Game.screen.skillCasting = false;
            Game.screen.setSpriteSlot(0);
         }

         actor.setHidden(true);
         actor.setActive(true);
         return;
      case 22:
         Marker marker = (Marker)this.args[frameIdx];
         // The Marker is held in args, so coordinates overwritten below stay in it for later runs
         // of this script.
         actor.moveSpeedBase = marker.duration;
         if (marker.followsPlayer && marker.duration != 0) {
            // Markers that follow the player, with a nonzero wait, retarget each run to 60 above him;
            // otherwise the loaded coordinates stay fixed.
            marker.x = Game.player.x;
            marker.y = Game.player.y - 60;
         }

         actor.moveToward(marker.x, marker.y);
         return;
      case 23:
         int packed;
         // A packed value of zero, meaning coordinates 0,0, is taken as the player's position
         // instead.
         if ((packed = ((Integer)this.args[frameIdx]).intValue()) == 0) {
            actor.moveTo(Game.player.x, Game.player.y);
            return;
         } else {
            actor.moveTo(packed >> 16, (short)packed);
            return;
         }
      case 25:
         actor.carried = (DialogListener)this.args[frameIdx];
         actor.carried.run();
         // The dialog is run first, then also stored in Game.script.
         Game.script = actor.carried;
         actor.reset();
         return;
      case 26:
         actor.dead = ((Boolean)this.args[frameIdx]).booleanValue();
         return;
      case 27:
         return;
      case 28:
         String name = (String)this.args[frameIdx];
         // Splits at the first bar: "Guard|3" sets name to Guard and kind to 3.
         actor.name = name.substring(0, name.indexOf("|"));
         actor.kind = Integer.parseInt(name.substring(name.indexOf("|") + 1));
         actor.state = 2;
         actor.reset();
         return;
      default:
         // Any opcode with no case here throws, including ones that load accepted without reading
         // a payload.
         throw new RuntimeException("没有实现这个行为:" + opcode);
      }

   }
}
