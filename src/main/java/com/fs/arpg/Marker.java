package com.fs.arpg;

/**
 * Plain holder for a move target of script op 22: whether it follows the player, the wait in ms,
 * and the target position.
 */
public final class Marker {
   public boolean followsPlayer;
   public int duration;
   public int y;
   public int x;
}
