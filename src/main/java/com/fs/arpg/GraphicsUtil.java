package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers for the 176x220 screen and whole-resource reads from the jar.
 */
public final class GraphicsUtil {

  /** Fills the whole screen with one colour. */
  public static void clear(Graphics g, int color) {
    g.setColor(color);
    // Fixed 176x220 screen.
    g.fillRect(0, 0, 176, 220);
  }

  /**
   * Draws a region of the image with one of the Sprite TRANS_* transforms, anchored at x, y.
   */
  public static void drawTransformed(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
    if (anchor == 0) {
      // An anchor of 0 becomes TOP|LEFT (20).
      anchor = 20;
    }

    g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
  }

  /**
   * Draws the width x height part of the image at srcX, srcY to x, y by clipping; the clip is
   * restored afterwards.
   */
  public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // clipRect intersects with the caller's clip, so the draw never spills outside it.
    g.clipRect(x, y, width, height);
    // The whole image is offset so the region lands at x, y; only the clipped part shows.
    g.drawImage(image, x - srcX, y - srcY, 20);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws the text centred on the screen from y down in the current colour. '&' breaks a line and
   * lines wrap at width pixels.
   */
  public static void drawText(Graphics g, char[] text, int y, int width) {
    Font font = FontRenderer.font;
    int start = 0;
    int lineWidth = 0;

    for(int index = 0; index <= text.length; ++index) {
      // Only '&' breaks here; '|' is drawn like any character.
      if (index == text.length || text[index] == '&') {
        // Centred on 88, the middle of the 176-pixel screen.
        g.drawChars(text, start, index - start, 88 - (lineWidth >> 1), y, 20);
        y += FontRenderer.lineHeight;
        // Skips the break character.
        start = index + 1;
        lineWidth = 0;
        continue;
      }

      int charWidth = font.charWidth(text[index]);
      if (lineWidth + charWidth > width) {
        g.drawChars(text, start, index - start, 88 - (lineWidth >> 1), y, 20);
        y += FontRenderer.lineHeight;
        // The wrapping character opens the next line.
        start = index;
        lineWidth = 0;
      }

      lineWidth += charWidth;
    }
  }

  /** Number of decimal digits, 1 for 0. */
  public static int digitCount(int value) {
    int count = 1;

    // Negative values count digits without the sign: -45 gives 2.
    while((value /= 10) != 0) {
      ++count;
    }

    return count;
  }

  /** The stream of a jar resource, or null when it is absent. */
  public static DataInputStream openStream(String path) {
    InputStream stream;
    // The caller owns the stream and closes it.
    if ((stream = GraphicsUtil.class.getResourceAsStream(path)) == null) {
      return null;
    }

    return new DataInputStream(stream);
  }

  /** All bytes of a jar resource, or null when it is absent or unreadable. */
  public static byte[] readBytes(String path) {
    try {
      InputStream stream;
      if ((stream = GraphicsUtil.class.getResourceAsStream(path)) == null) {
        return null;
      }

      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;

      // read gives -1 at the end; a zero-length read also stops.
      while((read = stream.read(buffer)) > 0) {
        output.write(buffer, 0, read);
      }

      stream.close();
      return output.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  /** A jar resource read as UTF-8 text, or null when it is absent. */
  public static String readText(String path) {
    byte[] data;
    if ((data = readBytes(path)) == null) {
      return null;
    }

    try {
      // An unsupported encoding gives null like a missing resource.
      return new String(data, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  /** Resources are stored plain, so the data is returned as it is. */
  public static byte[] decompress(byte[] data) {
    // Callers may call it unconditionally.
    return data;
  }
}
