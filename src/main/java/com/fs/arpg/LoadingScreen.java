package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The loading layer: a black screen with a loading label whose dots count up each frame. It is
 * pushed over a screen that loads and popped when that screen is ready.
 */
public final class LoadingScreen extends Screen {
  private char[] label;
  private int dotCount;

  public LoadingScreen() {
    this.visible = true;
    this.label = "\u8f7d\u5165\u4e2d...".toCharArray();
  }

  public final void paint(Graphics g) {
    GraphicsUtil.clear(g, 0);
    g.setColor(16777215);
    // length - 3 drops the dots, then 0..3 come back; it is centred on the full width so the text
    // does not shift.
    FontRenderer.getInstance().drawChars(g, this.label, 0, this.label.length - 3 + this.dotCount, 88 - (FontRenderer.getInstance().charsWidth(this.label) >> 1), 110 - (FontRenderer.lineHeight >> 1));
  }

  public final void update() {
    // Cycles 0, 1, 2, 3, 0.
    if (++this.dotCount > 3) {
      this.dotCount = 0;
    }
  }
}
