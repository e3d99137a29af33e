/*
 * Runs the game loop on its own thread and routes painting and keys through a stack of at most
 * five Screen layers. Each frame repaints, updates every layer bottom to top and then the music
 * player, and sleeps to keep a steady pace. pauseGame sets state 1, which paints a hint once and
 * moves to state 2, and the next key release returns to state 0. Key events reach only the top
 * layer. Once running is cleared, the loop ends and the midlet is destroyed.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Clock extends Canvas implements Runnable {
  /**
   * Cleared to end run, which then releases music and destroys the midlet.
   */
  public boolean running = true;
  private String hintText;
  private static MusicPlayer audioManager = null;
  /**
   * Slot layerCount - 1 is the top layer; pushLayer and popLayer keep layerCount equal to the
   * number of filled slots.
   */
  private static Screen[] layers = new Screen[5];
  private static int layerCount = 0;
  static Rect screenRect;
  static long frameTime;
  static int tickCount;
  static int timeBase;
  /**
   * 0 runs frames, 1 waits for the hint to be painted, 2 shows the hint until a key is released.
   */
  private int state;

  static {
    screenRect = null;
    screenRect = new Rect(0, 0, 176, 220);
    frameTime = 0L;
  }

  public Clock() {
    this.setFullScreenMode(true);

    String version;
    // The major version is the text before the first dot of MIDlet-Version, so 2.1.0 gives 2.
    Game.majorVersion = Integer.parseInt((version = Game.midlet.getAppProperty("MIDlet-Version")).substring(0, version.indexOf(".")));
    (new Thread(this)).start();
  }

  public static void initGame() {
    Bootstrap.getInstance();
    ResourceLoader.init();
    if (audioManager == null) {
      audioManager = MusicPlayer.getInstance();
    }

    Game.loadItems();
    Game.loadMaps();

    // Render queues are created on the first call and cleared on later ones, so initGame can run
    // again.
    if (Game.groundLayer == null) {
      Game.groundLayer = new RenderQueue();
    } else {
      Game.groundLayer.clear();
    }

    if (Game.actorLayer == null) {
      Game.actorLayer = new RenderQueue();
    } else {
      Game.actorLayer.clear();
    }

    if (Game.effectLayer == null) {
      Game.effectLayer = new RenderQueue();
    } else {
      Game.effectLayer.clear();
    }

    Bootstrap bootstrap;
    (bootstrap = Bootstrap.getInstance()).world.clear();
    FontRenderer.init();

    if (Game.smsShop == null) {
      (Game.smsShop = new SmsShopScreen()).loadResources();
    }

    Game.initSave();
    Game.loadMissions();
    Game.loadGuide();

    UnitManager.getInstance().reset();
  }

  public static void pushDefaultLayer() {
    FadeLayer layer;
    pushLayer(layer = new FadeLayer());
  }

  public static void pushLayer(Screen layer) {
    layers[layerCount] = layer;
    ++layerCount;
  }

  public static void popLayer() {
    if (layerCount <= 0) {
      return;
    }

    layers[layerCount - 1] = null;
    --layerCount;
  }

  public final void paint(Graphics graphics) {
    graphics.setFont(FontRenderer.font);
    if (this.state == 1) {
      GraphicsUtil.clear(graphics, 0);
      graphics.setColor(16777215);
      if (this.hintText == null) {
        this.hintText = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
      }

      // Anchor 17 is HCENTER plus TOP, and 88,110 is the centre of the 176 by 220 screen
      // rectangle.
      graphics.drawString(this.hintText, 88, 110, 17);
      // Moving to state 2 means the hint is drawn only once, and later paints draw nothing until a
      // key release.
      ++this.state;
    } else {
      if (this.state != 0) {
        return;
      }

      System.currentTimeMillis();
      int firstVisible = -1;

      // Only the topmost visible layer and the layers above it are painted
      for(int index = layerCount - 1; index >= 0; --index) {
        if (layers[index].visible) {
          firstVisible = index;
          break;
        }
      }

      // For example, with three layers where only layer 0 is visible, layers 0, 1 and 2 are
      // painted in that order.
      if (firstVisible >= 0) {
        for(int index = firstVisible; index < layerCount; ++index) {
          layers[index].paint(graphics);
        }
      }
    }
  }

  private void refreshScreen() {
    this.repaint();
    this.serviceRepaints();
  }

  public static void sleep(int millis) {
    try {
      Thread.sleep((long)millis);
    } catch (Exception e) {
    }
  }

  public final void run() {
    while(this.running) {
      try {
        while(this.running && this.state == 0) {
          try {
            long frameStart = System.currentTimeMillis();
            this.refreshScreen();
            if (layerCount != 0) {
              // Set once before the updates, so every layer sees the same time within a frame.
              frameTime = System.currentTimeMillis();

              for(int index = 0; index < layerCount; ++index) {
                layers[index].update();
              }

              if (audioManager != null) {
                audioManager.update();
              }

              System.currentTimeMillis();
            }

            // Aim for about 80 ms per frame, sleeping at least 10 ms
            long frameEnd = System.currentTimeMillis();
            long delay;
            // A 30 ms frame sleeps 50 ms, a 75 ms frame sleeps 10 ms rather than 5, and an 80 ms
            // frame does not sleep.
            if ((delay = frameEnd - frameStart) < 80L) {
              if ((delay = 80L - delay) < 10L) {
                delay = 10L;
              }

              Thread.sleep(delay);
            }
          } catch (Exception e) {
          }
        }

        // While in state 1, repaints every 100 ms so the hint gets drawn.
        if (this.state == 1) {
          this.refreshScreen();
          sleep(100);
          continue;
        }

        sleep(100);
      } catch (Exception e) {
      }
    }

    MusicPlayer.getInstance().release();
    Game.midlet.destroyApp(false);
    Game.midlet.notifyDestroyed();
  }

  protected final void hideNotify() {
    this.pauseGame();
  }

  public final void pauseGame() {
    this.state = 1;
    // Clears any held keys so none stay pressed after the pause.
    if (Game.screen != null && Game.screen.keyHandler != null) {
      (Game.screen.keyHandler).keyState = 0;
    }

    MusicPlayer player;
    (player = MusicPlayer.getInstance()).paused = true;
    MusicPlayer.getInstance().stop();
  }

  protected final void keyPressed(int keyCode) {
    if (this.state > 1) {
      return;
    }
    if (layerCount == 0) {
      return;
    }
    if (System.currentTimeMillis() < 50L) {
      return;
    }
    layers[layerCount - 1].keyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    // The release that ends the pause is consumed here and not passed to the top layer.
    if (this.state > 1) {
      this.state = 0;
      MusicPlayer player;
      (player = MusicPlayer.getInstance()).paused = false;
      player.playing = false;
      return;
    } else if (layerCount == 0) {
      return;
    }

    layers[layerCount - 1].keyReleased(keyCode);
  }
}
