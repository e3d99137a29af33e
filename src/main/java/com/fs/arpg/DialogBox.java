/*
 * Draws and drives one modal dialog at a time on a 176x220 screen: a plain message, a message
 * dismissed only by a chosen digit key, a yes/no question or a '$'-separated list, plus helpers
 * for framed boxes, number badges, labels and scrolling text. A show method stores the text,
 * measures it into contentWidth and contentHeight and starts the opening animation. Each paint
 * then draws the growing frame and, once it is fully open, the content. update turns held keys
 * into key codes for handleKey, which ignores keys until the animation ends. Results go back
 * through listener: messages and lists call onResult on listener.getItem(), and yes/no answers
 * call resume or pause.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    /**
     * 0 means no dialog, 1 a message, 2 a message that update closes 2000 ms after startTime, 3 a
     * yes/no question and 4 a list; isActive, handleKey and paint all branch on it.
     */
    private int state = 0;
    /**
     * Digit a confirm message waits for, compared with the key code minus 48; -1 means none, and
     * while it is 0 or more close does nothing.
     */
    private int quickKey = -1;
    /**
     * Counts paints of a message dialog; handleKey lets fire or 5 close the message only once this
     * is above five.
     */
    private int frameCount;
    int value = 0;
    private boolean animating = false;
    /**
     * Height of the frame drawn by the current opening-animation step; starts at 5 and grows by 20
     * per paint.
     */
    private int animStep = 0;
    /**
     * Pixel size of the text area; frames add padding around it, and measureText caps the width at
     * 150.
     */
    private int contentHeight;
    private int contentWidth;
    private long startTime;
    /**
     * Highlighted list row, kept between 0 and itemCount - 1 by handleKey and sent to onResult
     * when chosen.
     */
    private int selected;
    private int itemCount;
    /**
     * Top-left corner of the list frame, computed once in showList so the frame is centred.
     */
    private int boxX;
    private int boxY;
    /**
     * Which yes/no row is highlighted; each show of a question resets it to yes.
     */
    private boolean yesSelected = true;
    private char[] title;
    /**
     * Dialog text; '&' breaks lines in messages and '$' separates list rows. It is set to null
     * whenever a dialog closes.
     */
    private char[] text;
    private FontRenderer textRenderer;
    DialogHost listener;
    private static boolean leftAligned = true;
    /**
     * Pixels the message frame and text are raised above the screen centre.
     */
    int yOffset = 0;
    Image borderImage;
    Image overlayImage;
    private Image numberImage;

    /**
     * Single shared dialog, so showing a new dialog replaces whatever the previous one was
     * showing.
     */
    private static DialogBox instance = null;

    /**
     * Horizontal offset for drawScrollingText and vertical offset for drawMarquee; both persist
     * between calls until resetScroll.
     */
    int scrollX = 0;
    int scrollY;

    public static DialogBox getInstance() {
        if (instance == null) {
            instance = new DialogBox();
        }
        return instance;
    }

    /**
     * Loads the frame corner image drawn by drawFrameColored, a second image and the digit strip
     * used by drawNumberBadge.
     */
    private DialogBox() {
        this.textRenderer = FontRenderer.getInstance();
        MusicPlayer.getInstance();
        "空档".toCharArray();
        "游戏记录".toCharArray();
        Bootstrap loader = Bootstrap.getInstance();
        this.borderImage = loader.loadImage((short) 15);
        this.overlayImage = loader.loadImage((short) 16);
        this.numberImage = loader.loadImage((short) 32);
    }

    public final void update() {
        // Only the first held key in this order is handled per call, and pendingKey is cleared so
        // the same press is not seen again.
        InputState input = Game.screen.keyHandler;
        if (input.isKeyDown(14)) {
            handleKey(-5);
            input.pendingKey = 0;
        } else if (input.isKeyDown(17)) {
            handleKey(-6);
            input.pendingKey = 0;
        } else if (input.isKeyDown(18)) {
            handleKey(-7);
            input.pendingKey = 0;
        } else if (input.isKeyDown(11)) {
            handleKey(-1);
            input.pendingKey = 0;
        } else if (input.isKeyDown(2)) {
            handleKey(50);
            input.pendingKey = 0;
        } else if (input.isKeyDown(13)) {
            handleKey(-2);
            input.pendingKey = 0;
        } else if (input.isKeyDown(5)) {
            handleKey(53);
            input.pendingKey = 0;
        } else if (input.isKeyDown(8)) {
            handleKey(56);
            input.pendingKey = 0;
        }
        if (this.state != 2) {
            return;
        }
        // Only state 2 times out: a message shown at frameTime 5000 closes on the first update at
        // or after 7000.
        if (Clock.frameTime - this.startTime < 2000) {
            return;
        }
        close();
    }

    public final boolean isActive() {
        if (this.state != 0) {
            return true;
        }
        return false;
    }

    public final void handleKey(int key) {
        // Keys are dropped while the frame is still opening, so nothing can be chosen before the
        // content is visible.
        if (this.animating) {
            return;
        }
        switch (this.state) {
            case 1:
                int key2 = key;
                DialogBox self2 = this;
                // Once the quick key is set, this close call returns at once, so only the quick
                // key below can dismiss such a message.
                if (!self2.animating && self2.frameCount > 5 && (key2 == -5 || key2 == 53)) {
                    self2.close();
                }
                // Key codes for digits are 48 plus the digit: with quickKey 5, key 53 matches, and
                // the listener gets onResult(0, 0, null).
                if (self2.quickKey >= 0 && key2 - 48 == self2.quickKey) {
                    self2.quickKey = -1;
                    self2.state = 0;
                    self2.text = null;
                    DialogListener listener2;
                    if (self2.listener != null && (listener2 = self2.listener.getItem()) != null) {
                        listener2.onResult(0, 0, null);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                int key4 = key;
                DialogBox self4 = this;
                switch (key4) {
                    case -5:
                    case 53:
                        // close does not notify the listener when leaving state 3, so the answer
                        // is reported only here, as resume for yes and pause for no.
                        self4.close();
                        if (self4.listener != null) {
                            if (self4.yesSelected) {
                                self4.listener.resume();
                                return;
                            } else {
                                self4.listener.pause();
                                return;
                            }
                        }
                        return;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // With only two rows, up and down both just toggle the choice.
                        self4.yesSelected = !self4.yesSelected;
                        return;
                    default:
                        return;
                }
            case 4:
                int key3 = key;
                DialogBox self3 = this;
                switch (key3) {
                    case -5:
                    case 53:
                        // Closes directly rather than through close so that onResult gets the
                        // chosen row index instead of 0.
                        self3.state = 0;
                        self3.text = null;
                        DialogListener listener3;
                        if (self3.listener != null && (listener3 = self3.listener.getItem()) != null) {
                            listener3.onResult(self3.selected, 0, null);
                            return;
                        }
                        return;
                    case -2:
                    case 56:
                        // Movement stops at the ends instead of wrapping: with three rows, down
                        // from row 2 keeps row 2.
                        if (self3.selected < self3.itemCount - 1) {
                            self3.selected++;
                            return;
                        }
                        return;
                    case -1:
                    case 50:
                        if (self3.selected > 0) {
                            self3.selected--;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public final void paint(Graphics g) {
        if (this.state == 0) {
            return;
        }
        switch (this.state) {
            case 1:
            case 2:
                Graphics g2 = g;
                DialogBox self2 = this;
                self2.frameCount++;
                // Centres the text on the 176x220 screen and pads the frame 13 px each side and 7
                // px above and below: a 100 px wide text gets px 38 and a frame from x 25 to 151.
                int px = (176 - self2.contentWidth) >> 1;
                int py = (220 - self2.contentHeight) >> 1;
                int x1 = px - 13;
                int y1 = py - 7;
                int x2 = self2.contentWidth + 26;
                int y2 = self2.contentHeight + 14;
                // During the opening animation only the growing frame is drawn; the text appears
                // on the first paint after it ends.
                if (self2.animating) {
                    self2.drawOpening(g2, x1, y1 - self2.yOffset, x2, y2);
                    return;
                }
                self2.drawFrame(g2, x1, y1 - self2.yOffset, x2, y2);
                self2.textRenderer.drawTextBox(g2, self2.text, self2.contentWidth, px, (py + 2) - self2.yOffset, 16777215, 16267311, 16775912);
                return;
            case 3:
                Graphics g3 = g;
                DialogBox self3 = this;
                // Two extra rows are reserved below the question for the yes and no lines.
                int dh = FontRenderer.lineHeight << 1;
                int px2 = (176 - self3.contentWidth) >> 1;
                int py2 = ((220 - self3.contentHeight) - dh) >> 1;
                int x12 = px2 - 11;
                int y12 = py2 - 7;
                int x22 = self3.contentWidth + 22;
                int y22 = (self3.contentHeight + 14) + dh + 2;
                if (self3.animating) {
                    self3.drawOpening(g3, x12, y12, x22, y22);
                    return;
                }
                self3.drawFrame(g3, x12, y12, x22, y22);
                int dw = self3.contentWidth;
                // The question text is drawn with drawWrappedText, so 'S' and 'W' switch colours
                // and '&' or '|' break lines.
                drawWrappedText(g3, self3.text, px2, py2, 16374580, 16267311, dw);
                g3.setColor(16374580);
                int yInfo = py2 + self3.contentHeight;
                int rectW = self3.contentWidth + 16;
                if (self3.yesSelected) {
                    g3.setColor(3180860);
                    g3.fillRect(x12 + 3, yInfo, rectW, FontRenderer.lineHeight);
                    g3.setColor(16777215);
                }
                // Both answers are centred using the width of the first character only.
                int chW = FontRenderer.font.charWidth('是');
                g3.drawChar('是', (176 - chW) >> 1, yInfo + 1, 0);
                g3.setColor(16374580);
                int yInfo2 = yInfo + FontRenderer.lineHeight;
                if (!self3.yesSelected) {
                    g3.setColor(3180860);
                    g3.fillRect(x12 + 3, yInfo2, rectW, FontRenderer.lineHeight);
                    g3.setColor(16777215);
                }
                g3.drawChar('否', (176 - chW) >> 1, yInfo2 + 1, 0);
                return;
            case 4:
                Graphics graphics = g;
                DialogBox dialogBox = this;
                // Content area starts 11 px right of and 7 px below the frame corner; the title
                // sits on the first line and rows follow one line lower each.
                int wW = dialogBox.boxX + 11;
                int wH = dialogBox.boxY + 7;
                int wW2 = dialogBox.contentWidth + 22;
                int wH2 = dialogBox.contentHeight + 14;
                if (dialogBox.animating) {
                    dialogBox.drawOpening(graphics, dialogBox.boxX, dialogBox.boxY, wW2, wH2);
                    return;
                }
                dialogBox.drawFrame(graphics, dialogBox.boxX, dialogBox.boxY, wW2, wH2);
                int lineY = FontRenderer.lineHeight + wH;
                Font fnt = FontRenderer.font;
                graphics.setFont(fnt);
                graphics.setColor(16374580);
                // 88 is half the screen width, so the title starts half the content width left of
                // the screen centre.
                graphics.drawChars(dialogBox.title, 0, dialogBox.title.length, 88 - (dialogBox.contentWidth >> 1), wH, 0);
                int ti = 0;
                int pos = 0;
                int length = dialogBox.text.length;
                // list entries are separated by '$'
                while (pos < length) {
                    int start = pos;
                    while (pos < length && dialogBox.text[pos] != '$') {
                        pos++;
                    }
                    int tw = fnt.charsWidth(dialogBox.text, start, pos - start);
                    int sx = wW + ((dialogBox.contentWidth - tw) >> 1);
                    // The highlight bar extends a quarter of the free space on each side: with
                    // contentWidth 80 and a 40 px row, the row starts at wW + 20 and the bar
                    // covers wW + 10 to wW + 70.
                    int bOff = (dialogBox.contentWidth - tw) >> 2;
                    if (ti == dialogBox.selected) {
                        graphics.setColor(3180860);
                        graphics.fillRect(sx - bOff, lineY - 1, tw + (bOff << 1), FontRenderer.lineHeight);
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(16374580);
                    }
                    graphics.drawChars(dialogBox.text, start, pos - start, sx, lineY, 0);
                    // Skips the separator so the next row starts after it; a trailing '$' adds no
                    // empty row because the loop then ends.
                    if (pos < length && dialogBox.text[pos] == '$') {
                        pos++;
                    }
                    lineY += FontRenderer.lineHeight;
                    ti++;
                }
                return;
            default:
                return;
        }
    }

    /**
     * quickKey is reset after layout so a plain message can be closed with fire or 5 after five
     * paints.
     */
    public final void showMessage(char[] m) {
        this.frameCount = 0;
        this.state = 1;
        layoutText(m);
        this.quickKey = -1;
    }

    public final void showMessageText(String m) {
        showMessage(m.toCharArray());
    }

    public final void showConfirm(char[] m, int k) {
        showMessage(m);
        // Set after showMessage, which would otherwise reset it to -1.
        this.quickKey = k;
    }

    /**
     * Restarts the opening animation, measures the new text and records startTime for the state 2
     * timeout.
     */
    private void layoutText(char[] t) {
        this.animStep = 5;
        this.animating = true;
        this.text = t;
        measureText();
        this.startTime = Clock.frameTime;
    }

    /**
     * Counts lines and the widest line: with 12 px characters, thirteen of them fill 144 px, the
     * thirteenth would reach 156 and wraps, giving width 150 and two lines. An empty text measures
     * 0 by 0.
     */
    private void measureText() {
        this.contentHeight = 0;
        this.contentWidth = 0;
        int lineW = 0;
        int lineH = FontRenderer.lineHeight;
        Font font = FontRenderer.font;
        int length = this.text.length;
        // '&' forces a line break; lines wrap at 150 pixels
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = this.text[i]) == '&') {
                this.contentHeight += lineH;
                if (this.contentWidth < lineW) {
                    this.contentWidth = lineW;
                }
                lineW = 0;
            } else {
                int w = font.charWidth(ch);
                if (lineW + w > 150) {
                    this.contentWidth = 150;
                    this.contentHeight += lineH;
                    lineW = w;
                } else {
                    lineW += w;
                }
            }
        }
        // The last line has no closing '&', so it is counted here; text ending in '&' adds no
        // extra line.
        if (lineW > 0) {
            this.contentHeight += lineH;
        }
        if (this.contentWidth < lineW) {
            this.contentWidth = lineW;
        }
    }

    /**
     * Shows a message about an item gained or lost; kinds 3 and 4 get fixed texts, and other kinds
     * get the verb, quantity, name, then the description on a new line.
     */
    public final void showItemGet(boolean gained, Item item, int qty) {
        this.frameCount = 0;
        this.startTime = Clock.frameTime;
        this.state = 1;
        switch (item.kind) {
            case 3:
                this.text = "得到法宝S天灵盘W,已自动装备".toCharArray();
                break;
            case 4:
                this.text = "获得神器{龙牙},习得必杀技{剑塚弥天}".toCharArray();
                break;
            default:
                StringBuffer sb = new StringBuffer();
                char[] t = "失去".toCharArray();
                if (gained) {
                    t = "获得".toCharArray();
                }
                sb.append(t);
                sb.append(' ');
                sb.append(qty);
                sb.append(' ');
                sb.append(item.name);
                sb.append('&');
                sb.append(item.description);
                if (item.kind == 2 || item.kind == 1) {
                    sb.append('&');
                    // Uses the shared Item2.empty object, pointing it at this item just to build
                    // the description text.
                    Item2 item2 = Item2.empty;
                    item2.item = item;
                    sb.append(item2.describe());
                }
                if (Item2.isGroupA(item.typeId)) {
                    sb.append(",&物品已自动使用");
                }
                this.text = sb.toString().toCharArray();
                break;
        }
        // Measured after the text is built, since the size depends on the full string.
        measureText();
        this.animating = true;
        this.animStep = 5;
    }

    public final void showYesNo(char[] m) {
        this.state = 3;
        this.yesSelected = true;
        layoutText(m);
        // Adds a line to the height after measuring, on top of the two answer rows that paint
        // reserves.
        this.contentHeight += FontRenderer.lineHeight;
    }

    /**
     * Width is the widest of the title and each row; height is one line for the title plus one per
     * row, so an empty items array gives no rows and only the title line.
     */
    public final void showList(char[] items, char[] title) {
        this.selected = 0;
        this.title = title;
        char[] textStr = items;
        DialogBox self = this;
        self.state = 4;
        self.text = textStr;
        Font fnt = FontRenderer.font;
        self.contentWidth = fnt.charsWidth(self.title, 0, self.title.length);
        self.contentHeight = FontRenderer.lineHeight;
        self.itemCount = 0;
        int tw = 0;
        int length = textStr.length;
        while (tw < length) {
            int n = tw;
            while (tw < length && textStr[tw] != '$') {
                tw++;
            }
            int iw = fnt.charsWidth(textStr, n, tw - n);
            if (iw > self.contentWidth) {
                self.contentWidth = iw;
            }
            self.contentHeight += FontRenderer.lineHeight;
            if (tw < length && self.text[tw] == '$') {
                tw++;
            }
            self.itemCount++;
        }
        this.animating = true;
        this.animStep = 5;
        // Centres the list frame, which is 22 px wider and 14 px taller than the content.
        this.boxX = ((176 - this.contentWidth) - 22) >> 1;
        this.boxY = ((220 - this.contentHeight) - 14) >> 1;
    }

    /**
     * Draws the frame at animStep height, centred in the final height: with bh 60 the heights are
     * 5, 25 and 45, then the step reaches 65 and the animation ends, so the full frame is first
     * drawn on the next paint.
     */
    private final void drawOpening(Graphics g, int bx, int by, int bw, int bh) {
        if (!this.animating) {
            return;
        }
        drawFrame(g, bx, by + ((bh - this.animStep) >> 1), bw, this.animStep);
        this.animStep += 20;
        if (this.animStep >= bh) {
            this.animStep = 5;
            this.animating = false;
        }
    }

    // 'S' and 'W' switch between highlight and normal color, '&' and '|' break lines
    private static int drawWrappedText(Graphics g, char[] text, int x, int y, int textColor, int hlColor, int maxW) {
        // Returns the height used, counted in whole lines; drawMarquee uses it to decide whether
        // to scroll.
        int cy = y;
        int lw = 0;
        int wlineW = 0;
        int lx = 0;
        Font f = FontRenderer.font;
        g.setFont(f);
        g.setColor(textColor);
        int textLen = text.length;
        for (int i = 0; i < textLen; i++) {
            // At the start of each line, counts how many visible characters fit in maxW, skipping
            // the colour markers: with 10 px characters and maxW 30, 'abcd' gives a line of three
            // and then a line of one.
            if (wlineW >= lw) {
                int tw2 = 0;
                lw = 0;
                for (int k = i; k < textLen; k++) {
                    char c2;
                    if ((c2 = text[k]) != 'S' && c2 != 'W') {
                        if (c2 != '&' && c2 != '|') {
                            int cw2 = f.charWidth(c2);
                            if (tw2 + cw2 > maxW) {
                                break;
                            }
                            tw2 += cw2;
                            lw++;
                        } else if (lw != 0) {
                            break;
                        }
                    }
                }
                if (leftAligned) {
                    lx = x;
                } else {
                    // Centres the line on the 176 px screen instead of starting at x.
                    lx = (176 - tw2) >> 1;
                }
                wlineW = 0;
            }
            char c;
            if ((c = text[i]) != '&' && c != '|') {
                if (c == 'S') {
                    g.setColor(16267311);
                } else if (c == 'W') {
                    g.setColor(textColor);
                } else {
                    g.drawChar(c, lx, cy, 0);
                    lx += f.charWidth(c);
                    wlineW++;
                    // The line ends after its counted characters, which triggers the scan for the
                    // next line on the next character.
                    if (wlineW >= lw) {
                        cy += FontRenderer.lineHeight;
                    }
                }
            }
        }
        return cy - y;
    }

    /**
     * Frame with the default fill colour.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawFrameColored(g, x, y, w, h, 1647427);
    }

    /**
     * Three nested outlines are drawn 1 px apart, then the inside is filled from 3 px in.
     */
    public final void drawFrameColored(Graphics g, int x, int y, int w, int h, int fillColor) {
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(1188888);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(7526355);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
        int iw = this.borderImage.getWidth();
        int ih = this.borderImage.getHeight();
        // Corner pieces are left off frames shorter than two corner images, such as the first
        // opening-animation steps.
        if (h < ih << 1) {
            return;
        }
        // Top-left corner is drawn as is; the other three are drawn through GraphicsUtil at the
        // bottom-left, bottom-right and top-right corner points.
        g.drawImage(this.borderImage, x + 1, y, 0);
        GraphicsUtil.drawTransformed(g, this.borderImage, 0, 0, iw, ih, 6, x, y + h, 36);
        GraphicsUtil.drawTransformed(g, this.borderImage, 0, 0, iw, ih, 3, x + w, y + h, 40);
        GraphicsUtil.drawTransformed(g, this.borderImage, 0, 0, iw, ih, 2, x + w, y, 24);
    }

    /**
     * Ends the current dialog; while a quick key is set nothing happens, so only the matching
     * digit can end that message.
     */
    public final void close() {
        if (this.quickKey >= 0) {
            return;
        }
        this.text = null;
        int prevState = this.state;
        this.state = 0;
        // Yes/no answers are reported by handleKey, so no default result is sent here.
        if (prevState == 3) {
            return;
        }
        if (this.listener == null) {
            return;
        }
        DialogListener l2;
        if ((l2 = this.listener.getItem()) != null) {
            l2.onResult(0, 0, null);
        }
    }

    /**
     * Puts badges at the bottom-left and bottom-right of the screen; a negative index leaves that
     * side empty.
     */
    public final void drawSoftKeys(Graphics g, int index1, int index2) {
        if (index1 >= 0) {
            drawNumberBadge(g, index1, 0, 200);
        }
        if (index2 >= 0) {
            drawNumberBadge(g, index2, 140, 200);
        }
    }

    /**
     * A 35 by 18 box, lighter in the top 9 px and darker in the bottom 9, with an outline.
     */
    private static void drawBadgeBackground(Graphics g, int x, int y) {
        g.setColor(4007723);
        g.fillRect(x, y, 35, 9);
        g.setColor(2036501);
        g.fillRect(x, y + 9, 35, 9);
        g.setColor(14786391);
        g.drawRect(x, y, 34, 18);
    }

    public final void drawNumberBadge(Graphics g, int digit, int x, int y) {
        drawBadgeBackground(g, x, y);
        // Picks the digit from the strip, where each digit occupies a 25 by 13 cell starting at
        // digit * 25.
        GraphicsUtil.drawRegion(g, this.numberImage, x + 5, y + 3, digit * 25, 0, 25, 13);
    }

    public final void drawLabel(Graphics g, char[] text, int x, int y) {
        drawBadgeBackground(g, x, y);
        int textW = this.textRenderer.charsWidth(text);
        // Centres the text in the 35 px badge: a 21 px text starts at x + 7 + 1.
        int pad = x + (35 - textW >> 1) + 1;
        this.textRenderer.drawText(g, text, pad, y + 4, 3796821, 0);
    }

    /**
     * Clips to the box and draws the text raised by scrollY; text taller than the box moves up one
     * pixel per call.
     */
    public final void drawMarquee(Graphics g, char[] text, int x, int y, int w, int h) {
        int bOffset = 1;
        if (text != null) {
            g.setClip(x, y, w, h);
            int totalH = drawWrappedText(g, text, x + 2, (y + 2) - this.scrollY, 16777215, 16267311, w - 4);
            if (totalH <= h) {
                g.setClip(0, 0, 176, 220);
            } else {
                this.scrollY++;
                // Restarts from the top once the last line has scrolled up to the top of the box.
                if (this.scrollY >= totalH - FontRenderer.lineHeight) {
                    this.scrollY = 0;
                }
            }
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Draws one line clipped to a w-wide strip starting at x 6, moving 3 px left per call when the
     * text does not fit.
     */
    public final void drawScrollingText(Graphics g, char[] text, int x, int y, int w) {
        g.setClip(6, 0, w, 220);
        g.drawChars(text, 0, text.length, 6 - this.scrollX, y, 0);
        g.setClip(0, 0, 176, 220);
        int tw = FontRenderer.font.charsWidth(text, 0, text.length);
        if (tw < w) {
            return;
        }
        this.scrollX += 3;
        // Once the text has scrolled past its own width, it restarts at x = w inside the strip.
        if (this.scrollX >= tw) {
            this.scrollX = 6 - w;
        }
    }

    /**
     * Call before showing new text so both scrollers start from the beginning.
     */
    public final void resetScroll() {
        this.scrollX = 0;
        this.scrollY = 0;
    }
}
