/*
 * Reads a byte-counted list of spawn entries, each a role id with x and y, into parallel arrays.
 * Each role is requested from the unit manager while the list is read.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpawnData {
   private int count;
   short[] ids;
   short[] xs;
   short[] ys;

   public final void load(DataInputStream stream) throws IOException {
      this.count = stream.readByte();
      this.ids = new short[this.count];
      this.xs = new short[this.count];
      this.ys = new short[this.count];

      for(int i = 0; i < this.count; ++i) {
         // Stored ids are one below role ids, so a stored 4 becomes role 5.
         this.ids[i] = (short)(stream.readShort() + 1);
         UnitManager.getInstance().getRole(this.ids[i]);
         this.xs[i] = stream.readShort();
         this.ys[i] = stream.readShort();
      }

   }
}
