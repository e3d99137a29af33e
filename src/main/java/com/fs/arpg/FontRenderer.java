package com.fs.arpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing with the game font. In wrapped text '&' and '|' break a line, 'S' switches to the
 * highlight colour and 'W' to the light colour.
 */
public final class FontRenderer {
  public static Font font;
  public static int lineHeight;
  private static FontRenderer instance;
  /** Width of one digit. */
  public int digitWidth;
  /** Scroll positions of the last drawTextBox with a clip, 0 when the text fits. */
  public int pageCount;

  private FontRenderer() {
    // init() must run first, or font is null here.
    this.digitWidth = font.charWidth('0');
  }

  public static void init() {
    font = Font.getDefaultFont();
    lineHeight = lineSpacing(font);
  }

  public static FontRenderer getInstance() {
    if (instance == null) {
      instance = new FontRenderer();
    }

    return instance;
  }

  /** Distance between two text lines of the font. */
  public static int lineSpacing(Font f) {
    // One pixel gap between lines.
    return f.getHeight() + 1;
  }

  public final int charsWidth(char[] text) {
    return font.charsWidth(text, 0, text.length);
  }

  public final int substringWidth(char[] text, int offset, int length) {
    return font.charsWidth(text, offset, length);
  }

  public final int charWidth(char ch) {
    return font.charWidth(ch);
  }

  /** Width of one full-width (Chinese) character. */
  public final int charSize() {
    return font.charWidth('\u4e2d');
  }

  public final void drawChars(Graphics g, char[] text, int x, int y) {
    g.setFont(font);
    // Anchor 20 is TOP|LEFT.
    g.drawChars(text, 0, text.length, x, y, 20);
  }

  public final void drawChars(Graphics g, char[] text, int offset, int length, int x, int y) {
    g.setFont(font);
    g.drawChars(text, offset, length, x, y, 20);
  }

  public final void drawChar(Graphics g, char ch, int x, int y) {
    g.setFont(font);
    g.drawChar(ch, x, y, 20);
  }

  public final void drawString(Graphics g, String text, int x, int y, int anchor) {
    g.setFont(font);
    // An anchor of 0 becomes TOP|LEFT.
    g.drawString(text, x, y, anchor == 0 ? 20 : anchor);
  }

  public final void drawNumber(Graphics g, int value, int x, int y) {
    g.setFont(font);
    g.drawString(String.valueOf(value), x, y, 20);
  }

  /** Draws the text centred on centerX. */
  public final void drawCentered(Graphics g, char[] text, int centerX, int y) {
    this.drawCenteredRange(g, text, 0, text.length, centerX, y);
  }

  public final void drawCenteredRange(Graphics g, char[] text, int offset, int length, int centerX, int y) {
    g.setFont(font);
    // Half the width left of centre: text 40 wide centred on 88 starts at 68.
    g.drawChars(text, offset, length, centerX - (font.charsWidth(text, offset, length) >> 1), y, 20);
  }

  /**
   * Draws the characters in color with a one-pixel outline in outlineColor.
   */
  public final void drawText(Graphics g, char[] text, int offset, int length, int x, int y, int color, int outlineColor) {
    g.setFont(font);
    // The outline goes down first in four one-pixel shifts, then the text on top, so the outline
    // stays under it.
    g.setColor(outlineColor);
    g.drawChars(text, offset, length, x - 1, y, 20);
    g.drawChars(text, offset, length, x + 1, y, 20);
    g.drawChars(text, offset, length, x, y - 1, 20);
    g.drawChars(text, offset, length, x, y + 1, 20);
    g.setColor(color);
    g.drawChars(text, offset, length, x, y, 20);
  }

  public final void drawText(Graphics g, char[] text, int x, int y, int color, int outlineColor) {
    this.drawText(g, text, 0, text.length, x, y, color, outlineColor);
  }

  /**
   * Draws wrapped text starting at index offset, at most lastLine + 1 lines of lineStep pixels,
   * each line at most width pixels. Returns the index where drawing stopped (end when all drawn).
   */
  public final int drawWrapped(Graphics g, char[] text, int offset, int end, int width, int lineStep, int x, int y, int color, int highlightColor, int lightColor, int lastLine) {
    g.setFont(font);
    g.setColor(color);
    int line = 0;
    int lineWidth = 0;
    int index;

    for(index = offset; index < end; ++index) {
      char ch = text[index];
      // Break characters take a line but are never drawn.
      if (ch == '&' || ch == '|') {
        if (++line > lastLine) {
          // Returns past the break so the next call does not break again.
          return index + 1;
        }

        y += lineStep;
        lineWidth = 0;
      } else if (ch == 'S') {
        // 'S' and 'W' are colour markers and are not drawn, so these letters cannot show as text
        // here.
        g.setColor(highlightColor);
      } else if (ch == 'W') {
        g.setColor(lightColor);
      } else {
        int charWidth = font.charWidth(ch);
        // Wraps before the character; one wider than width is still drawn alone on its line.
        if (lineWidth + charWidth > width) {
          if (++line > lastLine) {
            // Returns this index so the undrawn character opens the next page.
            return index;
          }

          y += lineStep;
          lineWidth = 0;
        }

        g.drawChar(ch, x + lineWidth, y, 20);
        lineWidth += charWidth;
      }
    }

    return index;
  }

  /** Draws the whole text wrapped at width from x, y. */
  public final void drawTextBox(Graphics g, char[] text, int width, int x, int y, int color, int highlightColor, int lightColor) {
    // Each new line uses up a character, so text.length lines never stop early.
    this.drawWrapped(g, text, 0, text.length, width, lineHeight, x, y, color, highlightColor, lightColor, text.length);
  }

  /**
   * Draws the text wrapped at width from x, y inside the clip rows clipY..clipY+clipHeight, left
   * aligned at x or centred on the screen. Sets pageCount to the number of line scroll positions
   * when the text is taller than the clip, else 0.
   */
  public final void drawTextBox(Graphics g, char[] text, int x, int clipY, int clipHeight, int y, int width, int color, boolean leftAligned) {
    int clipX0 = g.getClipX();
    int clipY0 = g.getClipY();
    int clipW0 = g.getClipWidth();
    int clipH0 = g.getClipHeight();
    // Full 176-pixel width, rows clipY..clipY+clipHeight; the caller's clip is saved above and
    // restored after the loop.
    g.setClip(0, clipY, 176, clipHeight);
    g.setFont(font);
    g.setColor(color);
    int lines = 1;
    int start = 0;
    int lineWidth = 0;

    // Runs one past the end so the last line is flushed.
    for(int index = 0; index <= text.length; ++index) {
      boolean lineEnd = index == text.length || text[index] == '&' || text[index] == '|';
      int charWidth = lineEnd ? 0 : font.charWidth(text[index]);
      // Only '&' and '|' break here; 'S' and 'W' are drawn as letters.
      if (lineEnd || lineWidth + charWidth > width) {
        // 88 is the screen middle, 176 / 2.
        g.drawChars(text, start, index - start, leftAligned ? x : 88 - (lineWidth >> 1), y, 20);
        if (index == text.length) {
          break;
        }

        y += lineHeight;
        ++lines;
        // A break character is skipped; a wrapping character starts the next line.
        start = lineEnd ? index + 1 : index;
        lineWidth = 0;
      }

      // Zero at a break; after a wrap this counts the character that moved down.
      lineWidth += charWidth;
    }

    g.setClip(clipX0, clipY0, clipW0, clipH0);
    int visibleLines = clipHeight / lineHeight;
    // 10 lines with room for 4 give 7 positions, first line at top 0..6.
    this.pageCount = lines > visibleLines ? lines - visibleLines + 1 : 0;
  }

  /** Draws the text wrapped at width from x, y in the current colour. */
  public static void drawTextBlock(Graphics g, char[] text, int x, int y, int width) {
    g.setFont(font);
    int lineWidth = 0;

    for(int index = 0; index < text.length; ++index) {
      char ch = text[index];
      // Same breaks as drawWrapped, but no colour markers.
      if (ch == '&' || ch == '|') {
        y += lineHeight;
        lineWidth = 0;
        continue;
      }

      int charWidth = font.charWidth(ch);
      if (lineWidth + charWidth > width) {
        y += lineHeight;
        lineWidth = 0;
      }

      g.drawChar(ch, x + lineWidth, y, 20);
      lineWidth += charWidth;
    }
  }

  /**
   * A vertical scroll bar of the given height at x, y: a track in trackColor with a border and a
   * thumb for position of count.
   */
  public static void drawScrollBar(Graphics g, int x, int y, int height, int position, int count, int thumbColor, int trackColor, int borderColor) {
    g.setColor(borderColor);
    g.drawRect(x, y, 4, height);
    g.setColor(trackColor);
    g.fillRect(x + 1, y + 1, 3, height - 1);
    // With no positions only the track is drawn.
    if (count <= 0) {
      return;
    }

    // Thumb shrinks with more positions, never below 3: height 61 and count 4 give 15.
    int thumbHeight = (height - 1) / count;
    if (thumbHeight < 3) {
      thumbHeight = 3;
    }

    g.setColor(thumbColor);
    // Position 0 is at the top, count - 1 at the bottom; a count of 1 avoids dividing by zero.
    g.fillRect(x + 1, y + 1 + (height - 1 - thumbHeight) * position / (count > 1 ? count - 1 : 1), 3, thumbHeight);
  }
}
