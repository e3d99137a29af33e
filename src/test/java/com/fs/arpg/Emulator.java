package com.fs.arpg;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test run in MicroEmulator's headless host, on the system class
 * loader so that tests see the same statics, and drives it as a player would, through the canvas's keys.
 */
final class Emulator {
  /**
   * Key codes as the canvas receives them here: the two soft keys and fire.
   */
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int FIRE = -5;
  private static boolean started;

  interface Condition {
    boolean holds();
  }

  static synchronized void start() throws Exception {
    // Only one start per JVM. Later test classes reuse the running game and whatever state earlier
    // ones left.
    if (started) {
      return;
    }
    File jad = File.createTempFile("arpg", ".jad");
    jad.deleteOnExit();
    FileWriter writer = new FileWriter(jad);
    // A minimal JAD with just the attributes Headless needs to launch GameMidlet.
    writer.write("MIDlet-Name: ARPG\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: FS\n"
        + "MIDlet-1: ARPG,,com.fs.arpg.GameMidlet\n");
    writer.close();
    // The system class loader makes the game's statics the same ones the tests read and set.
    Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "com.fs.arpg.GameMidlet"});
    // Set before the wait, so a start that times out is not tried again.
    started = true;
    if (!waitFor(new Condition() {
      public boolean holds() {
        return top() instanceof SoundSettingScreen || top() instanceof MainMenuScreen;
      }
    }, 10000)) {
      throw new IllegalStateException("the game did not start");
    }
  }

  /** The layer that takes the keys: the top of the Clock's stack. */
  static Screen top() {
    try {
      Field count = Clock.class.getDeclaredField("layerCount");
      Field layers = Clock.class.getDeclaredField("layers");
      count.setAccessible(true);
      layers.setAccessible(true);
      int n = count.getInt(null);
      // Only the first layerCount entries are live. An empty stack gives null.
      return n == 0 ? null : ((Screen[]) layers.get(null))[n - 1];
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }

  static boolean waitFor(Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      if (condition.holds()) {
        return true;
      }
      // Polls every 20 ms until the deadline.
      Clock.sleep(20);
    }
    // One last check after the deadline, so a condition that came true during the final sleep
    // still counts.
    return condition.holds();
  }

  /** A private field of a game object, declared in its class or a superclass. */
  static Object field(Object owner, String name) {
    // Walks up from the object's own class. The first class declaring the name wins.
    for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      } catch (NoSuchFieldException e) {
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e.toString());
      }
    }
    throw new IllegalStateException("no field " + name);
  }

  static boolean flag(Object owner, String name) {
    return ((Boolean) field(owner, name)).booleanValue();
  }

  private static final Condition BOX_STILL = new Condition() {
    public boolean holds() {
      return !flag(DialogBox.getInstance(), "animating");
    }
  };

  /**
   * Presses and releases a key, leaving the game a few frames to take it. A message box that is still
   * opening ignores keys, so the press waits till it is drawn, as a player would.
   */
  static void press(int keyCode) {
    waitFor(BOX_STILL, 3000);
    Game.canvas.keyPressed(keyCode);
    // 200 ms after the press and again after the release, so the game loop sees both as separate
    // events.
    Clock.sleep(200);
    Game.canvas.keyReleased(keyCode);
    Clock.sleep(200);
  }

  static void pressDigit(int digit) {
    press(Canvas.KEY_NUM0 + digit);
  }

  /** The canvas as the player sees it now. */
  static int[] shot() {
    // 176 by 220 is the canvas size. Pixel (x, y) is pixels[y * 176 + x].
    Image image = Image.createImage(176, 220);
    Game.canvas.paint(image.getGraphics());
    int[] pixels = new int[176 * 220];
    image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
    return pixels;
  }
}
