package com.fs.arpg;

/**
 * Plain holder for an animation marker's on flag, frame, delay and tick count.
 */
public final class Marker {
   public boolean enabled;
   public int frame;
   public int delay;
   public int tickCount;
}
