package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Movement kind 0: the action ids per direction and step, and a step distance per direction.
 */
public class BasicMovement extends Movement {
   /**
    * Distance per direction (0 up, 1 down, 2 left, 3 right); 0 means no move that way.
    */
   private byte[] distances = new byte[4];

   public void readFrom(DataInputStream stream) throws IOException {
      this.id = stream.readShort();
      this.step = stream.readByte();
      // Four directions times step ids each, so a step of 3 reads 12 shorts.
      this.offsets = new short[this.step << 2];
      for(int i = 0; i < this.offsets.length; ++i) {
         this.offsets[i] = stream.readShort();
      }
      // The four distances follow the id table, one signed byte per direction.
      stream.readFully(this.distances);
      this.initOffsets();
   }

   public void apply(Actor2 actor) {
      actor.tolerance = this.getValue(actor.direction);
   }

   public int getValue(int direction) {
      // Direction must be 0..3.
      return this.distances[direction];
   }
}
