package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * One layer on the Clock's stack. Clock paints from the topmost visible layer upwards, updates
 * every layer each frame and sends keys to the top layer only.
 */
public abstract class Screen {
  /** A visible layer hides the layers below it from painting. */
  public boolean visible;

  /**
   * Called only for the topmost visible layer and those above it.
   */
  public abstract void paint(Graphics g);

  /**
   * Runs every frame even when the layer is covered.
   */
  public void update() {
  }

  public void keyPressed(int keyCode) {
  }

  public void keyReleased(int keyCode) {
  }
}
