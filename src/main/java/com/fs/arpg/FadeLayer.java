package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The first layer: the screen fades from white to black over a few frames, then this layer gives
 * way to the music question.
 */
public final class FadeLayer extends Screen {
  private static final int STEPS = 8;
  private int step;

  public FadeLayer() {
    this.visible = true;
  }

  public final void paint(Graphics g) {
    // Step 0 gives 255 (white), step 4 gives 127; step 8 is never painted.
    int level = 255 * (STEPS - this.step) / STEPS;
    GraphicsUtil.clear(g, level << 16 | level << 8 | level);
  }

  public final void update() {
    if (++this.step >= STEPS) {
      // Pops itself first so the next layer sits where the fade was.
      Clock.popLayer();
      Clock.pushLayer(new SoundSettingScreen());
    }
  }
}
