/*
 * Checks InputState in two ways: how key codes map to game key indices, and how its two bit sets
 * behave. keyState holds the keys down now, and pendingKey holds presses not yet consumed. The
 * bits are driven through a GameScreen's key handlers.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key indices (NOTES §3) and held vs pressed-since-consumed bits as GameScreen and DialogBox use them. */
public class InputStateTest {
  @Test
  public void keyCodesMapToGameKeyIndices() {
    for (int d = 0; d <= 9; d++) {
      assertEquals(d, InputState.keyIndex('0' + d));
    }
    // The codes and indices pair by position; the two codes just outside '0'..'9' must map to -1.
    int[] codes = {-3, -1, -4, -2, -5, -6, -7, '0' - 1, '9' + 1};
    int[] indices = {10, 11, 12, 13, 14, 17, 18, -1, -1};
    for (int i = 0; i < codes.length; i++) {
      assertEquals("code " + codes[i], indices[i], InputState.keyIndex(codes[i]));
    }
    InputState input = new InputState();
    input.keyPressed('*');
    // The OR is zero only if neither bit set took anything.
    assertEquals("an unmapped key sets no bit", 0, input.keyState | input.pendingKey);
  }

  @Test
  public void aReleasedKeyIsNoLongerHeldButStaysPressedUntilConsumed() throws Exception {
    Emulator.start(); // GameScreen needs the MIDP fonts
    GameScreen screen = new GameScreen();
    InputState input = screen.keyHandler;
    screen.keyPressed(-1);
    screen.keyPressed('2');
    assertTrue(input.isPressed(11) && input.isPressed(2));
    screen.keyReleased(-1);
    assertFalse(input.isPressed(11));
    assertTrue("the other key is still held", input.isPressed(2));
    // isKeyDown reads the pending set, which a release leaves in place, unlike the held set.
    assertTrue("a tap between two frames is not lost", input.isKeyDown(11));
    assertTrue(input.lastRelease > 0);
    // Clearing the whole pending word consumes both keys at once, while key 2 stays held.
    input.pendingKey = 0; // what a reader (DialogBox.update, script ops 8/46) does once it took the key
    assertFalse(input.isKeyDown(11) || input.isKeyDown(2));
    assertTrue(input.isPressed(2));
    screen.keyReleased('2');
    // With both keys released, no held bit is left.
    assertEquals(0, input.keyState);
  }
}
