package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Movement kind 1: a BasicMovement whose frames can fire events, keyed by step index and frame.
 */
public final class ExtendedMovement extends BasicMovement {
   /**
    * Per event: step index in the high byte, frame in the low byte.
    */
   private short[] keys;
   private short[] events;

   public void readFrom(DataInputStream stream) throws IOException {
      super.readFrom(stream);
      // The count byte is signed, so at most 127 events.
      int count = stream.readByte();
      this.keys = new short[count];
      this.events = new short[count];
      for(int i = 0; i < count; ++i) {
         // Low byte is masked so frames 128..255 keep the step byte intact; step 2, frame 5 gives
         // 0x0205.
         this.keys[i] = (short)(stream.readByte() << 8 | stream.readByte() & 255);
         this.events[i] = stream.readShort();
      }
   }

   public int indexOf(int stepIndex, int tileIndex) {
      // Built like the stored keys; tileIndex must fit in 0..255.
      int key = stepIndex << 8 | tileIndex;
      for(int i = 0; i < this.keys.length; ++i) {
         if(this.keys[i] == key) {
            return this.events[i];
         }
      }
      // -1 when the frame has no event.
      return -1;
   }
}
