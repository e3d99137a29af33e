package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the Clock canvas, sets the game up and pushes the first layer. Clock.run
 * destroys it when the game quits.
 */
public final class GameMidlet extends MIDlet {

  protected final void startApp() {
    // startApp runs again on resume; this keeps the game from being set up twice.
    if (Game.midlet != null) {
      return;
    }

    Game.midlet = this;
    Game.display = Display.getDisplay(this);
    Game.canvas = new Clock();
    Clock.initGame();
    // Shown only once set up: Clock.paint needs the font FontRenderer.init loads.
    Game.display.setCurrent(Game.canvas);
    // The first layer is pushed only once the canvas is current.
    Clock.pushDefaultLayer();
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
  }
}
