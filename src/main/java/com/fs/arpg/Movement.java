/*
 * Base for a unit's per-state animation data. offsets holds step entries for each of four
 * directions, laid out direction by direction. read() builds a BasicMovement or ExtendedMovement
 * from a kind byte. lookup() finds an entry by direction and step using start indices that
 * initOffsets() packs, so initOffsets() must run after step is known.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Movement {
   short id;
   int step;
   short[] offsets;
   // start index per direction, one byte each
   private int packedOffsets;

   public final boolean isEmpty() {
      return this.offsets == null || this.offsets.length == 0 || this.offsets[0] == 0;
   }

   public abstract void readFrom(DataInputStream stream) throws IOException;

   public abstract void apply(Actor2 actor);

   public abstract int getValue(int direction);

   public final short lookup(int direction, int index) {
      // The start for direction d is byte d of packedOffsets, which caps each start at 255. With
      // step 3 the directions start at 0, 3, 6 and 9, so lookup(2, 1) reads offsets[7].
      int start = this.packedOffsets >> (direction << 3) & 255;
      return this.offsets[start + index];
   }

   final void initOffsets() {
      short start = 0;

      for(int direction = 0; direction < 4; ++direction) {
         this.packedOffsets |= start << (direction << 3);
         start += this.step;
      }

   }

   public static Movement read(DataInputStream stream) throws IOException {
      byte kind = stream.readByte();
      Movement movement = null;
      // A negative kind means no movement and returns null.
      if(kind < 0) {
         return null;
      }

      switch(kind) {
      case 0:
         movement = new BasicMovement();
         break;
      case 1:
         movement = new ExtendedMovement();
         break;
      default:
         break;
      }

      movement.readFrom(stream);
      return movement;
   }

   public int indexOf(int stepIndex, int tileIndex) {
      return -1;
   }
}
