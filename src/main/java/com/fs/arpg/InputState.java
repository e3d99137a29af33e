package com.fs.arpg;

/**
 * Game key state. Each key index is one bit: keyState holds the keys now held down, pendingKey the
 * keys pressed since a reader last cleared it.
 */
public final class InputState {
  public int keyState;
  public int pendingKey;
  public long lastRelease;

  /**
   * '0'..'9' give 0..9, LEFT 10, UP 11, RIGHT 12, DOWN 13, FIRE 14, left soft key 17, right soft
   * key 18; any other code gives -1.
   */
  public static int keyIndex(int code) {
    // Digit keys report their character codes, giving bits 0..9.
    if (code >= '0' && code <= '9') {
      return code - '0';
    }

    switch(code) {
    // Negative codes are device-specific; this table fixes one layout.
    case -7:
      return 18;
    case -6:
      return 17;
    case -5:
      return 14;
    case -4:
      return 12;
    case -3:
      return 10;
    case -2:
      return 13;
    case -1:
      return 11;
    default:
      return -1;
    }
  }

  public final void keyPressed(int code) {
    int index;
    if ((index = keyIndex(code)) >= 0) {
      // Set in both, so pendingKey keeps a short press even if keyState is cleared before the next
      // read.
      this.keyState |= 1 << index;
      this.pendingKey |= 1 << index;
    }
  }

  /** True while the key is held. */
  public final boolean isPressed(int index) {
    // Index must be 0..31.
    return (this.keyState & 1 << index) != 0;
  }

  /** True when the key was pressed since pendingKey was last cleared. */
  public final boolean isKeyDown(int index) {
    return (this.pendingKey & 1 << index) != 0;
  }
}
