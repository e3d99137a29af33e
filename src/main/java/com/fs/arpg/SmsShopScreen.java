/*
 * Runs an in-game shop whose purchases are paid by text message. It has a seven-row menu, a
 * purchase description with a send confirmation, a sending indicator, and result, notice and
 * message layers. Each layer is a boolean flag that paint draws and handleKey sends keys to.
 * Purchase entries come from a compressed resource: selecting one sets currentIndex, builds the
 * description through Game.cost and, once confirmed, startCost hands step, amount and address to
 * Game.cost.cost. The callbacks remindProcess and remindResult report the outcome, advance
 * per-entry progress, grant the reward for smsType and open the matching layer. Unlock flags and
 * the upgrade counter persist in the "fsg5sms" record store, per-entry progress in "smsCount".
 */
package com.fs.arpg;

import cost.Cost;
import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 购物短信流程
 *
 */
public final class SmsShopScreen implements CostListener {
    /**
     * Layer flags: listOpen is the shop menu, actionOpen the purchase description, messageOpen a
     * plain text page; handleKey serves only the first open one in the order sending, result,
     * message, action, notice, list.
     */
    private boolean listOpen;
    boolean actionOpen;
    private boolean messageOpen;
    /**
     * Menu area height in pixels; the constructor divides it by the font line height to get
     * maxRows, e.g. 82 / 16 = 5.
     */
    private int listHeight = 82;
    private int maxRows;
    /**
     * Page index into the text box shown by the action, message and result layers; reset to 0
     * whenever one of them opens and kept between 0 and painter.pageCount - 1 by handleKey.
     */
    private int scrollPos;
    /**
     * Notified with onResult(0, 0, null) when a purchase is cancelled, a message is dismissed, or
     * a story purchase fails or is already owned.
     */
    public DialogListener callback;
    private char[][] itemTexts;
    /**
     * Index of the top menu row drawn; handleKey moves it so selectedIndex stays among the
     * visibleCount rows shown.
     */
    private int firstVisible;
    private int selectedIndex;
    /**
     * Maps a menu row to its startType code. Row 3 gives 4 and row 4 gives 5, so code 3 is never
     * reached from the menu, and row 0 is handled by openSkillShop before this table is read.
     */
    private int[] actionCodes = new int[]{0, 1, 2, 4, 5, 6, 7};
    private int itemCount = 7;
    /**
     * Rows drawn at once, set in loadResources and capped at itemCount.
     */
    private int visibleCount = 0;
    private char[] confirmText;
    private char[] backText;
    /**
     * Description of the pending purchase, copied from smsPayload in selectEntry.
     */
    private char[] smsText;

    private char[] messageText;

    private FontRenderer painter;

    private int entryCount;
    private char[][] entryNames;
    /**
     * Per entry, the packed slot reference built in loadEntries; getStep, getTotal and startCost
     * mask it with 65535 to reach the slot arrays.
     */
    private int[] entryFlags;
    /**
     * Read from the resource header and only passed through to Game.cost.cost.
     */
    private int sectionCount;
    /**
     * Slot arrays, trimmed to the number of slots actually read and indexed by the low 16 bits of
     * entryFlags, not by entry index.
     */
    private char[][] entryAddresses;
    private char[][] entryContents;
    private int[] entryTotals;
    private int[] entryUnits;
    /**
     * Per-entry units already sent toward unit * total; remindProcess wraps it to 0 when it
     * reaches that product, and saveProgress keeps it in the smsCount store.
     */
    private int[] entryProgress;
    /**
     * Running sum of every step sent; it never wraps and is saved after the per-entry values.
     */
    private int totalProgress;
    /**
     * Entry index of the purchase in progress; set by startType and selectEntry, read by startCost
     * and remindProcess.
     */
    private int currentIndex;
    /**
     * Unlock flags shared by all instances and saved by saveSettings in the order tripleExp,
     * doubleMoney, story, upgradeCount, infoEnabled, lockKey.
     */
    static boolean tripleExpOpened;
    static boolean doubleMoneyOpened;
    private static boolean lockKeyOpened;
    static boolean storyOpened;
    /**
     * Id of the settings record found by loadSettings; -1 makes saveSettings add a new record and
     * keep the id it returns.
     */
    private int recordId = -1;
    /**
     * While true, paint draws the animated sending box and handleKey ignores every key;
     * remindProcess and remindResult clear it.
     */
    boolean sending;
    private char[] sendingText;
    /**
     * Number of trailing dots drawn in the sending box, cycling 0, 1, 2.
     */
    private int dotFrame = 0;
    boolean resultOpen;
    private char[] resultText;
    private char[] confirmSendText;
    private char[] leftKeyText;
    private char[] rightKeyText;
    private char[] confirmLeftText;
    private char[] confirmRightText;
    private char[] sendText;
    private char[] giveUpText;
    /**
     * Opened by remindResult with result 3; its text is the message passed there.
     */
    boolean noticeOpen;
    private char[] noticeText;

    /**
     * Count of quick-upgrade purchases; remindResult increments it before choosing the reward
     * tier, and it is saved as a short.
     */
    private static int upgradeCount;
    /**
     * Persisted in the settings record; in this class it is only read and written there.
     */
    private static boolean infoEnabled = true;

    private boolean waitingResult;
    
    private char[][] pendingItems;
    
    private int pendingCount;
    /**
     * Send/give-up overlay drawn over the action layer; while it is open only -6 and -7 do
     * anything.
     */
    private boolean confirmPanelOpen;
    /**
     * startType code of the current purchase; selects the reward and the failure handling in
     * remindResult.
     */
    int smsType;

    private DialogBox controller;

    /**
     * Set by changeSmsData. bonusBase is added to the amount in startCost, smsPayload becomes the
     * description and result text, and a non-zero stepOverride replaces the entry's unit as the
     * step.
     */
    private int bonusBase;
    private String smsPayload;
    private int stepOverride;

    /**
     * Only derives maxRows; text, entries and saved state come later from loadResources.
     */
    public SmsShopScreen() {
        maxRows = listHeight / FontRenderer.lineHeight;
        short[] ids = {34, 35, 36, 38};
    }

    /**
     * Zeroes the four stone purchase counters on Item2, so openSkillShop again lists three hp and
     * three mp stones.
     */
    public static void resetSkillCounts() {
        Item2.hpStoneBought = 0;
        Item2.mpStoneBought = 0;
        Item2.atkStoneBought = 0;
        Item2.defStoneBought = 0;
    }

    /**
     * Maps a code to an entry index: 0→0, 1→2, 2→4, 3→6, 4→7, 5→8, 6→9, 7→10, then opens that
     * entry through selectEntry. Any other code only resets the SMS data. Code 0 with the story
     * already owned sends nothing: it marks the variable and answers a waiting callback.
     */
    public final void startType(int i) {
        smsType = i;
        waitingResult = false;
        // Runs before every purchase, including the already-owned story case.
        Game.cost.initSmsData();
        String text = "短代成功";
        switch (i) {
            case 0:
                // If the story is owned but no callback is waiting, the method ends after setting
                // the variable and opens no layer.
                if (storyOpened) {
                    Game.setVar(text, 1);
                    if (callback != null && callback.waiting) {
                        callback.onResult(0, 0, null);
                        return;
                    }
                } else {
                    currentIndex = 0;
                    selectEntry(currentIndex);
                    return;
                }

                break;
            case 1:
                currentIndex = 2;
                selectEntry(currentIndex);
                break;
            case 2:
                currentIndex = 4;
                selectEntry(currentIndex);
                break;
            case 3:
                currentIndex = 6;
                selectEntry(currentIndex);
                break;
            case 4:
                currentIndex = 7;
                selectEntry(currentIndex);
                break;
            case 5:
                currentIndex = 8;
                selectEntry(currentIndex);
                break;
            case 6:
                currentIndex = 9;
                selectEntry(currentIndex);
                break;
            case 7:
                currentIndex = 10;
                selectEntry(currentIndex);
        }
    }

    /**
     * Re-applies the game variables for features already unlocked; remindResult calls it after the
     * lock-key purchase.
     */
    public static void showUnlockNotices() {
        if (lockKeyOpened) {
            Game.setVar("开启仙锁决", 1);
        }
        if (storyOpened) {
            Game.setVar("全部剧情", 1);
        }
    }

    /**
     * Reads the first non-null record of "fsg5sms" as boolean, boolean, boolean, short, boolean,
     * boolean (7 bytes), the order saveSettings writes. Any exception is caught, leaving the
     * fields read so far and the defaults for the rest.
     */
    private void loadSettings() {
        try {
            int numRecords;
            RecordStore store;
            if ((numRecords =
                    (store = RecordStore.openRecordStore("fsg5sms", true))
                            .getNumRecords()) == 0) {
                return;
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null,
                    false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                // Stored before the null check, so saveSettings overwrites this id even if the
                // record held no data.
                recordId = id;
                byte[] record;
                if ((record = store.getRecord(id)) == null) {
                    continue;
                }
                ByteArrayInputStream byteStream = new ByteArrayInputStream(
                        record);
                DataInputStream input;
                tripleExpOpened = (input = new DataInputStream(byteStream))
                        .readBoolean();
                doubleMoneyOpened = input.readBoolean();
                storyOpened = input.readBoolean();
                upgradeCount = input.readShort();
                infoEnabled = input.readBoolean();
                lockKeyOpened = input.readBoolean();
                input.close();
                byteStream.close();
                // Only one settings record is read.
                break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Writes the same 7-byte layout loadSettings reads. The two orders must match, or saved flags
     * load into the wrong fields. Errors are caught silently.
     */
    public final void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("fsg5sms", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(byteStream))
                    .writeBoolean(tripleExpOpened);
            output.writeBoolean(doubleMoneyOpened);
            output.writeBoolean(storyOpened);
            output.writeShort(upgradeCount);
            output.writeBoolean(infoEnabled);
            output.writeBoolean(lockKeyOpened);
            byte[] data = byteStream.toByteArray();
            // The first save adds a record and remembers its id; later saves overwrite that id.
            if (recordId < 0) {
                recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores record 1 of "smsCount" as a short count, one short per entry, then a short total.
     * E.g. progress {2, 0, 4} and total 6 give the shorts 3, 2, 0, 4, 6, 10 bytes. Values are cut
     * to 16 bits by writeShort and come back sign-extended.
     */
    private void saveProgress() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("smsCount", true))
                    .getNumRecords() == 0) {
                // A 2-byte placeholder makes record id 1 exist on a fresh store, because RMS
                // numbers the first record 1 and setRecord below always targets id 1.
                byte[] initial = new byte[2];
                store.addRecord(initial, 0, initial.length);
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(byteStream))
                    .writeShort(entryProgress.length);
            int i = 0;
            int length = entryProgress.length;
            while (i < length) {
                output.writeShort(entryProgress[i]);
                i++;
            }

            output.writeShort(totalProgress);
            byte[] data = byteStream.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces entryProgress with an array sized by the stored count, so it must run after
     * loadEntries. An empty store leaves the array from loadEntries, and any read error is caught.
     */
    private void loadProgress() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("smsCount", true))
                    .getNumRecords() == 0) {
                return;
            }
            byte[] record = store.getRecord(1);
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(record));
            entryProgress = new int[input.readShort()];
            int i = 0;
            int length = entryProgress.length;
            while (i < length) {
                entryProgress[i] = input.readShort();
                i++;
            }

            totalProgress = input.readShort();
            store.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Must run before paint, handleKey or a purchase. It fetches the singletons, labels and
     * soft-key texts, then loads entries, settings and progress in that order, because
     * loadProgress replaces the array that loadEntries allocates.
     */
    public final void loadResources() {
        controller = DialogBox.getInstance();
        String[] labels = new String[]{"随身商店", "购买金币", "快速升级", "开启三倍经验",
                "开启妙手空空", "购买神水", "购买强化神石"};

        confirmText = "确定".toCharArray();
        backText = "返回".toCharArray();
        painter = FontRenderer.getInstance();

        "已经购买过了".toCharArray();
        sendingText = "发送中...".toCharArray();
        "是".toCharArray();
        "否".toCharArray();
        confirmSendText = "是否发送短信".toCharArray();
        sendText = "发送".toCharArray();
        giveUpText = "放弃".toCharArray();
        try {
            // Soft-key labels come from byte arrays on CostListener decoded as UTF-8; if decoding
            // fails they stay null, and drawButton draws nothing for a null label.
            leftKeyText = (new String(CostListener.sendLeftSoftKey, "UTF-8"))
                    .toCharArray();
            rightKeyText = (new String(CostListener.sendRightSoftKey, "UTF-8"))
                    .toCharArray();
            confirmLeftText = (new String(CostListener.confirmLeftSoftKey,
                    "UTF-8")).toCharArray();
            confirmRightText = (new String(CostListener.confirmRightSoftKey,
                    "UTF-8")).toCharArray();
        } catch (Exception e) {
        }
        loadEntries();
        loadSettings();
        loadProgress();
        // Rows that fit in 200 pixels, capped at the 7 menu items; line height 16 gives 12, capped
        // to 7, while 30 gives 6 and makes paint show the scroll bar.
        visibleCount = 200 / FontRenderer.lineHeight;
        if (visibleCount >= itemCount) {
            visibleCount = itemCount;
        }
        itemTexts = new char[itemCount][];
        int i = 0;
        while (i < itemCount) {
            itemTexts[i] = labels[i].toCharArray();
            i++;
        }
    }

    /**
     * Parses /sms.fs after GraphicsUtil.decompress: two shorts (entry count, section count), then
     * per entry a UTF name, a slot (UTF address, UTF content, short total, short unit) and a
     * boolean that, when true, is followed by a second slot. E.g. three entries where only the
     * second has two slots give entryFlags 0, 65537, 3 and four slots. Errors are caught silently.
     */
    private final void loadEntries() {
        try {
            byte[] raw;
            byte[] data = GraphicsUtil.decompress(
                    raw = GraphicsUtil.readBytes("/sms.fs"));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            entryCount = input.readShort();
            sectionCount = input.readShort();
            // Each entry has at most two slots, so twice entryCount is the largest possible slot
            // count.
            int slots = entryCount << 1;
            entryNames = new char[entryCount][];
            entryFlags = new int[entryCount];
            char[][] addresses = new char[slots][];
            char[][] contents = new char[slots][];
            int[] totals = new int[slots];
            int[] units = new int[slots];
            int count = 0;
            int i = 0;
            while (i < entryCount) {
                entryNames[i] = input.readUTF().toCharArray();
                addresses[count] = input.readUTF().toCharArray();
                contents[count] = input.readUTF().toCharArray();
                totals[count] = input.readShort();
                units[count] = input.readShort();
                // low 16 bits hold the slot index, bit 16 marks a second slot
                entryFlags[i] = count;
                count++;
                boolean hasSecond;
                if (hasSecond = input.readBoolean()) {
                    addresses[count] = input.readUTF().toCharArray();
                    contents[count] = input.readUTF().toCharArray();
                    totals[count] = input.readShort();
                    units[count] = input.readShort();
                    entryFlags[i] |= 65536;
                    count++;
                }
                i++;
            }

            // Progress starts at zero for every entry; loadProgress may then replace this array.
            entryProgress = new int[entryCount];
            entryAddresses = new char[count][];
            System.arraycopy(addresses, 0, entryAddresses, 0, count);
            entryContents = new char[count][];
            System.arraycopy(contents, 0, entryContents, 0, count);
            entryTotals = new int[count];
            System.arraycopy(totals, 0, entryTotals, 0, count);
            entryUnits = new int[count];
            System.arraycopy(units, 0, entryUnits, 0, count);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the menu with row 0 selected.
     */
    public final void openMenu() {
        listOpen = true;
        selectedIndex = 0;
    }

    /**
     * Draws each open layer in a fixed order (list, notice, action or message, result, then
     * sending) on the 176 x 220 screen, so a later layer covers an earlier one.
     */
    public final void paint(Graphics graphics) {
        if (listOpen) {
            Graphics g = graphics;
            SmsShopScreen screen = this;
            g.setColor(1319961);
            g.drawRect(0, 0, 176, 220);
            g.drawRect(1, 1, 174, 218);
            g.setColor(7395537);
            g.drawRect(2, 2, 172, 216);
            g.setColor(1647427);
            g.fillRect(3, 3, 171, 215);
            screen.controller.drawSoftKeys(g, 0, 1);
            int y = 8;
            // When all items fit, the block is centred in the 200-pixel area: 7 items of height 16
            // give (200 - 112) >> 1 = 44, so rows start at y 52.
            if (screen.itemCount <= screen.visibleCount) {
                y = 8 + (200 - screen.itemCount * FontRenderer.lineHeight
                        >> 1);
            }
            int lineHeight = FontRenderer.lineHeight;
            Font font = FontRenderer.font;
            g.setFont(font);
            int first = screen.firstVisible;
            // Stops at visibleCount rows or at the last item, whichever comes first.
            for (int row = 0;
                 row < screen.visibleCount && first < screen.itemCount;
                 row++, first++) {
                if (first == screen.selectedIndex) {
                    g.setColor(3180860);
                    g.fillRect(4, y - 1, 169, lineHeight);
                    g.setColor(16777215);
                } else {
                    g.setColor(16374580);
                }
                int charsWidth = font.charsWidth(screen.itemTexts[first], 0,
                        screen.itemTexts[first].length);
                // 176 - charsWidth >> 1 parses as (176 - charsWidth) >> 1, which centres each
                // label.
                g.drawChars(screen.itemTexts[first], 0,
                        screen.itemTexts[first].length,
                        176 - charsWidth >> 1, y, 0);
                y += lineHeight;
            }
            // The scroll bar appears only when the menu has more items than rows.
            if (screen.visibleCount < screen.itemCount) {
                FontRenderer.drawScrollBar(g, 162, 8, 176, screen.selectedIndex,
                        screen.itemCount, 14786391, 2036501, 3796821);
            }
        }
        if (noticeOpen) {
            Graphics g = graphics;
            SmsShopScreen screen = this;
            g.setColor(0);
            g.drawRect(0, 0, 176, 220);
            g.setColor(4100866);
            g.drawRect(1, 1, 174, 218);
            g.drawRect(2, 2, 172, 216);
            g.setColor(2370090);
            g.fillRect(3, 3, 170, 214);
            g.setColor(9554832);
            FontRenderer.drawTextBlock(g, screen.noticeText, 5, 10,
                    166);
            screen.drawSoftKeys(g, 0, 0, 176, 220, screen.confirmLeftText,
                    screen.confirmRightText);
        }
        if (this.actionOpen || messageOpen) {
            Graphics g = graphics;
            SmsShopScreen screen = this;
            drawFrame(g, 0, 220);
            if (screen.messageOpen) {
                g.setColor(15789528);
                screen.painter.drawTextBox(g, screen.messageText, 10, 20,
                        165,
                        20 - screen.scrollPos * FontRenderer.lineHeight,
                        156, 15789528, true);
                screen.drawButton(g, screen.confirmText, 70, 200);
            } else {
                g.setColor(10263179);
                screen.painter.drawTextBox(g, screen.smsText, 10, 20, 165,
                        20 - screen.scrollPos * FontRenderer.lineHeight,
                        156, 13613888, true);
                // In mode 2 the send keys appear only once the text is on its last page; while
                // pages remain, only the back label is drawn on the right. The condition reduces
                // to a non-zero page count with scrollPos before the last page.
                if (Game.majorVersion == 2 && screen.painter.pageCount != 0
                        && (screen.painter.pageCount == 0 || screen.scrollPos
                        < screen.painter.pageCount - 1)) {
                    screen.drawSoftKeys(g, 0, 0, 176, 220, null,
                            screen.backText);
                } else {
                    screen.drawSoftKeys(g, 0, 0, 176, 220, screen.leftKeyText,
                            screen.rightKeyText);
                }
                // Confirmation overlay: frame from y 85 to 135, centred question at y 98, send at
                // the left and give up at the right, matching the -6 and -7 keys.
                if (screen.confirmPanelOpen) {
                    Graphics inner = g;
                    SmsShopScreen self = screen;
                    int width = self.painter.charsWidth(self.confirmSendText);
                    drawFrame(inner, 85, 50);
                    inner.setColor(16374580);
                    self.painter.drawChars(inner, self.confirmSendText,
                            176 - width >> 1, 98);
                    self.painter.drawChars(inner, self.sendText, 6, 118);
                    self.painter.drawChars(inner, self.giveUpText, 146, 118);
                }
            }
        }
        if (resultOpen) {
            Graphics g = graphics;
            SmsShopScreen screen = this;
            drawFrame(g, 0, 220);
            screen.painter.drawTextBox(g, screen.resultText, 10, 20, 165,
                    20 - screen.scrollPos * FontRenderer.lineHeight, 156,
                    13613888, true);
            if (Game.majorVersion == 2 && screen.painter.pageCount != 0
                    && (screen.painter.pageCount == 0
                    || screen.scrollPos < screen.painter.pageCount - 1)) {
                screen.drawSoftKeys(g, 0, 0, 176, 220, null, screen.backText);
            } else {
                screen.drawSoftKeys(g, 0, 0, 176, 220,
                        screen.leftKeyText, screen.rightKeyText);
            }
        }
        if (sending) {
            Graphics g = graphics;
            SmsShopScreen screen = this;
            if (sending) {
                g.setColor(16777215);
                g.fillRect(36, 108, 104, 15);
                g.setColor(3943975);
                g.fillRect(38, 110, 100, 11);
                g.setColor(16777215);
                // sendingText ends in three dots; drawing length - 3 + dotFrame characters shows
                // 0, 1, then 2 dots. The frame advances once per paint call, so the animation
                // speed follows the repaint rate.
                screen.painter.drawCenteredRange(g, screen.sendingText, 0,
                        screen.sendingText.length - 3
                                + screen.dotFrame, 88, 110);
                screen.dotFrame++;
                if (screen.dotFrame >= 3) {
                    screen.dotFrame = 0;
                }
            }
        }
    }

    /**
     * Labels go at fixed positions, x 6 and 133 at y 200, whatever frame is passed; a null label
     * leaves its side empty.
     */
    private final void drawSoftKeys(Graphics graphics, int x, int y, int w,
                                    int h, char[] leftText, char[] rightText) {
        graphics.setColor(16777215);
        drawButton(graphics, leftText, 6, 200);
        drawButton(graphics, rightText, 133, 200);
    }

    /**
     * Two-tone 35 x 18 button. Text starts at x + (35 - width) / 2 + 1, so a 24-pixel label at x 6
     * starts at 12.
     */
    private final void drawButton(Graphics graphics, char[] text, int x,
                                  int y) {
        if (text == null) {
            return;
        }
        graphics.setColor(4007723);
        graphics.fillRect(x, y, 35, 9);
        graphics.setColor(2036501);
        graphics.fillRect(x, y + 9, 35, 9);
        graphics.setColor(14786391);
        graphics.drawRect(x, y, 34, 18);
        int textX = x + (35 - painter.charsWidth(text) >> 1) + 1;
        painter.drawText(graphics, text, textX, y + 4, 3796821, 0);
    }

    /**
     * Three nested layers: an outline at (0, top, 176, height), an inner outline one pixel in with
     * height - 2, and a fill two pixels in with height - 4. drawFrame(g, 85, 50) covers y 85 to
     * 135.
     */
    private static void drawFrame(Graphics graphics, int top, int height) {
        graphics.setColor(1188888);
        graphics.drawRect(0, top, 176, height);
        height -= 2;
        top++;
        graphics.setColor(7526355);
        graphics.drawRect(1, top, 174, height);
        height -= 2;
        top++;
        graphics.setColor(1647684);
        graphics.fillRect(2, top, 172, height);
    }

    /**
     * Routes a key to exactly one layer, checked in the order sending (all keys ignored), result,
     * message, action, notice, list; each branch returns, so only the first open layer reacts. 50,
     * 53 and 56 are the MIDP codes of the 2, 5 and 8 keys; 50 and 56 scroll like -1 and -2.
     */
    public final void handleKey(int key) {
        if (sending) {
            return;
        }
        if (resultOpen) {
            int action = key;
            SmsShopScreen screen = this;
            switch (action) {
                case -7:
                    // -7 answers the cost prompt with false. -6 continues with true and shows the
                    // sending box until a callback clears it.
                    Game.cost.continueCost(false);
                    return;
                case -6:
                    Game.cost.continueCost(true);
                    screen.sending = true;
                    return;
                case -2:
                case 56:
                    if (screen.painter.pageCount != 0
                            && screen.scrollPos < screen.painter.pageCount
                            - 1) {
                        screen.scrollPos++;
                    }
                    break;
                case -1:
                case 50:
                    if (screen.painter.pageCount != 0
                            && screen.scrollPos > 0) {
                        screen.scrollPos--;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (messageOpen) {
            int action = key;
            SmsShopScreen screen = this;
            switch (action) {
                case -6:
                case -5:
                case 53:
                    // The callback fires once and is then cleared, so a later dismiss cannot
                    // notify it again.
                    screen.messageOpen = false;
                    if (screen.callback != null) {
                        screen.callback.onResult(0, 0, null);
                        screen.callback = null;
                    }
                    break;
                case -2:
                case 56:
                    if (screen.painter.pageCount != 0
                            && screen.scrollPos < screen.painter.pageCount
                            - 1) {
                        screen.scrollPos++;
                    }
                    return;
                case -1:
                case 50:
                    if (screen.painter.pageCount != 0
                            && screen.scrollPos > 0) {
                        screen.scrollPos--;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (actionOpen) {
            int action = key;
            SmsShopScreen screen = this;
            if (!sending) {
                if (screen.confirmPanelOpen) {
                    switch (action) {
                        case -7:
                            screen.confirmPanelOpen = false;
                            return;
                        case -6: {
                            SmsShopScreen inner = screen;
                            // Only codes 0 to 8 start sending; any other smsType just closes the
                            // panel.
                            switch (screen.smsType) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    inner.sending = true;
                                    inner.dotFrame = 0;
                                    inner.startCost();
                                    break;
                                default:
                                    break;
                            }
                            screen.confirmPanelOpen = false;
                        }
                        return;
                        default:
                            return;
                    }
                }
                switch (action) {
                    case -7:
                        // Cancelling drops the pending state and answers the callback once. The
                        // story-type purchase also shows its closing text.
                        screen.actionOpen = false;
                        screen.waitingResult = false;
                        screen.pendingItems = null;
                        screen.pendingCount = 0;
                        if (screen.callback != null) {
                            screen.callback.onResult(0, 0, null);
                            screen.callback = null;
                        }
                        if (screen.smsType == 3) {
                            Game.screen.showText(
                                    "可悲可叹！|千古留名|终亏一篑|三国争雄千古流传，却再无楚羽凡一席之地。");
                        }
                        break;
                    case -6:
                        // in mode 2 the text must be scrolled to its last page first
                        if (Game.majorVersion == 2 && screen.painter.pageCount != 0
                                && screen.scrollPos < screen.painter.pageCount
                                - 1) {
                            break;
                        }
                        // Paging is reset here, so the next text shown starts on page 0.
                        screen.confirmPanelOpen = true;
                        screen.painter.pageCount = 0;
                        screen.scrollPos = 0;
                        return;
                    case -2:
                    case 56:
                        if (screen.painter.pageCount != 0
                                && screen.scrollPos < screen.painter.pageCount
                                - 1) {
                            screen.scrollPos++;
                        }
                        return;
                    case -1:
                    case 50:
                        if (screen.painter.pageCount != 0
                                && screen.scrollPos > 0) {
                            screen.scrollPos--;
                        }
                        return;
                    default:
                        break;
                }
            }
            return;
        }
        if (noticeOpen) {
            int action = key;
            SmsShopScreen screen = this;
            switch (action) {
                case -7:
                    // -7 continues the prompt and shows the sending box. -6 gives it up. Neither
                    // key clears noticeOpen here.
                    Game.cost.continueCost(true);
                    screen.sending = true;
                    return;
                case -6:
                    Game.cost.giveUpCost();
                default:
                    break;
            }
            return;
        }
        if (listOpen) {
            int action = key;
            SmsShopScreen screen = this;
            // An active dialog panel, such as the already-opened messages below, takes every key
            // until it closes.
            if (Game.screen.dialogPanel.isActive()) {
                Game.screen.dialogPanel.handleKey(action);
                return;
            }
            switch (action) {
                case -7:
                    screen.listOpen = false;
                    break;
                case -6:
                case -5:
                case 53: {
                    SmsShopScreen inner = screen;
                    // Rows 0, 3, 4 and 6 need extra checks: row 0 opens the item shop instead of a
                    // message purchase, rows 3 and 4 refuse features already unlocked, and row 6
                    // needs the refining event flag.
                    switch (screen.selectedIndex) {
                        case 0:
                            openSkillShop();
                            inner.listOpen = false;
                            return;
                        case 3:
                            if (tripleExpOpened) {
                                Game.screen.dialogPanel
                                        .showMessageText("已经开启了");
                                return;
                            }
                            break;
                        case 4:
                            if (lockKeyOpened) {
                                Game.screen.dialogPanel
                                        .showMessageText("已经开启了");
                                return;
                            }
                            break;
                        case 6:
                            if (!GameScreen.eventFlagB) {
                                Game.screen.dialogPanel
                                        .showMessageText("强化功能未开启");
                                return;
                            }
                    }

                    // E.g. row 3 → actionCodes[3] = 4 → startType(4) → entry 7.
                    inner.startType(inner.actionCodes[inner.selectedIndex]);
                }
                return;
                case -2:
                case 56:
                    // Moving down past the last row wraps to row 0 and scrolls back to the top.
                    if (screen.selectedIndex < screen.itemCount - 1) {
                        screen.selectedIndex++;
                        if (screen.selectedIndex - screen.firstVisible
                                >= screen.visibleCount) {
                            screen.firstVisible++;
                        }
                        return;
                    }
                    screen.selectedIndex = 0;
                    screen.firstVisible = 0;
                    return;
                case -1:
                case 50:
                    if (screen.selectedIndex > 0) {
                        screen.selectedIndex--;
                        if (screen.firstVisible > screen.selectedIndex) {
                            screen.firstVisible = screen.selectedIndex;
                        }
                        return;
                    }
                    // Wrapping up to the last row scrolls so it is the bottom visible row: with 7
                    // items and 5 visible, firstVisible becomes 2.
                    screen.selectedIndex = screen.itemCount - 1;
                    screen.firstVisible = screen.itemCount - screen.visibleCount;
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Builds the item id list for the shop GameScreen opens: 3 - hpStoneBought copies of 18, 3 -
     * mpStoneBought copies of 19, ten fixed ids, and 22 in mode 2. At most 17 ids fill the 20-slot
     * buffer, which is trimmed to n. E.g. hpStoneBought 1 and mpStoneBought 3 give two 18s and 12
     * ids in all.
     */
    public static void openSkillShop() {
        GameScreen gameScreen;
        (gameScreen = Game.screen).autoRefine = true;
        short[] ids = new short[20];
        int n = 0;
        for (int i = Item2.hpStoneBought; i < 3; i++) {
            ids[n] = 18;
            n++;
        }

        for (int i = Item2.mpStoneBought; i < 3; i++) {
            ids[n] = 19;
            n++;
        }
        ids[n] = 14;
        n++;
        ids[n] = 15;
        n++;
        ids[n] = 16;
        n++;
        ids[n] = 17;
        n++;
        ids[n] = 20;
        n++;
        ids[n] = 21;
        n++;
        ids[n] = 23;
        n++;
        ids[n] = 24;
        n++;
        ids[n] = 25;
        n++;
        ids[n] = 26;
        n++;
        if (Game.majorVersion == 2) {
            ids[n] = 22;
            n++;
        }
        short[] trimmed = new short[n];
        System.arraycopy(ids, 0, trimmed, 0, n);
        gameScreen.openShop(trimmed);
    }

    /**
     * Opens the message layer at page 0; the next -6, -5 or 5 key closes it and answers the
     * callback.
     */
    private final void showMessage(char[] text) {
        messageText = text;
        messageOpen = true;
        painter.pageCount = 0;
        scrollPos = 0;
    }

    private final void startCost() {
        int step = getStep(currentIndex);
        if (stepOverride != 0) {
            step = stepOverride;
        }

        int totalCost;
        int remainingCost;
        int amount = (remainingCost =
                (totalCost = getStep(currentIndex) * getTotal(currentIndex))
                        - entryProgress[currentIndex])
                / step
                + bonusBase;
        Cost costService = Game.cost;
        int index = currentIndex;
        int progress = totalProgress;
        int sections = sectionCount;
        int flagValue;
        int addressIndex = (flagValue = entryFlags[currentIndex]) & 65535;
        String contents = new String(entryContents[addressIndex]);
        int flagValue2;
        int addressIndex2 =
                (flagValue2 = entryFlags[currentIndex]) & 65535;
        costService.cost(step, amount, index, progress, sections, contents, new String(
                new StringBuffer("sms://").append(entryAddresses[addressIndex2])
                        .toString()));
    }

    /**
     * Has Game.cost.flashSmsData build the description from the entry's name, unit * total,
     * progress and unit, then shows smsPayload. Only changeSmsData sets smsPayload, so it must
     * have been called before this point, or toCharArray throws.
     */
    private void selectEntry(int index) {
        currentIndex = index;
        StringBuffer buffer =
                new StringBuffer().append(entryNames[index]);
        Game.cost.flashSmsData(buffer, index,
                getStep(index) * getTotal(index), entryProgress[index],
                entryUnits[index]);
        smsText = smsPayload.toCharArray();
        // mode 21 sends at once without the confirmation screen
        if (Game.majorVersion == 21) {
            startCost();
            return;
        }
        // Opens the description at page 0; -6 then opens the confirmation panel.
        actionOpen = true;
        painter.pageCount = 0;
        scrollPos = 0;
    }

    /**
     * Unit of the entry's first slot: the amount remindProcess adds to progress per step when no
     * override is set.
     */
    private int getStep(int index) {
        int flagValue;
        return entryUnits[flagValue = entryFlags[index] & 65535];
    }

    /**
     * Total of the entry's first slot; unit * total is the point where progress wraps.
     */
    private int getTotal(int index) {
        int flagValue;
        return entryTotals[flagValue = entryFlags[index] & 65535];
    }

    /**
     * Counts the sending box and the confirmation panel as open only through actionOpen; a lone
     * sending flag returns false.
     */
    public final boolean isPopupOpen() {
        return actionOpen || listOpen || messageOpen || resultOpen || noticeOpen;
    }

    /**
     * Adds the step (stepOverride, or the unit when it is 0) to the entry's progress and wraps it
     * to 0 once it reaches unit * total: unit 2 and total 3 go 2, 4, then 6 → 0. totalProgress
     * grows by the same step without wrapping. Both are saved, then the description is rebuilt and
     * shown as the result layer.
     */
    public final void remindProcess(int first, int second, int third) {
        int index = currentIndex;
        SmsShopScreen screen = this;
        entryProgress[index] +=
                screen.stepOverride == 0 ? screen.getStep(index) :
                        screen.stepOverride;
        if (screen.entryProgress[index] >=
                screen.getTotal(index) * screen.getStep(index)) {
            screen.entryProgress[index] = 0;
        }
        screen.totalProgress +=
                screen.stepOverride == 0 ? screen.getStep(index) :
                        screen.stepOverride;
        saveProgress();
        StringBuffer buffer =
                new StringBuffer().append(entryNames[currentIndex]);
        Game.cost.flashSmsData(buffer, currentIndex,
                getStep(currentIndex) * getTotal(currentIndex),
                entryProgress[currentIndex], entryUnits[currentIndex]);
        resultText = smsPayload.toCharArray();
        sending = false;
        actionOpen = false;
        noticeOpen = false;
        resultOpen = true;
        painter.pageCount = 0;
        scrollPos = 0;
    }

    /**
     * Result 0 grants the reward for smsType, saves settings and progress and opens the success
     * message. Results 1, 2 and 4 are failures, 3 opens the notice layer with message, and any
     * other value changes nothing.
     */
    public final void remindResult(int result, String message) {
        switch (result) {
            case 0: {
                sending = false;
                resultOpen = false;
                actionOpen = false;
                noticeOpen = false;
                SmsShopScreen screen = this;
                SmsShopScreen inner = this;
                Player2 player = Game.player;
                GameScreen gameScreen = Game.screen;
                String text = "短代成功";
                switch (inner.smsType) {
                    case 0: {
                        Game.setVar(text, 1);
                        storyOpened = true;
                        player.gold += 20000;
                        // Items 20 and 21 are applied five times each right away rather than added
                        // to the inventory.
                        for (int i = 0; i < 5; i++) {
                            new Item2(Game.getItem((short) 20)).applyAll();
                            new Item2(Game.getItem((short) 21)).applyAll();
                        }

                        player.grantItem((short) 15, 3);
                        player.grantItem((short) 17, 3);
                        player.grantItem((short) 27, 3);

                        StringBuffer buffer;
                        (buffer = new StringBuffer())
                                .append("开启全部剧情，获得20000金，5个力量灵石，5个守护灵石，"
                                        + "3个大还丹，3个凝神露，3个强化神石，力量灵石和守护灵石已经自动使用了");
                        gameScreen.dialogPanel
                                .showMessage(buffer.toString().toCharArray());
                        break;
                    }
                    case 1:
                        player.gold += 30000;
                        gameScreen.dialogPanel.showMessage("获得30000金".toCharArray());
                        // The gold purchase also reports 200 to the game screen's callback if one
                        // is set.
                        if (Game.screen.callback != null) {
                            Game.screen.callback.onResult(200, 0, null);
                        }
                        break;
                    case 2: {
                        int gold;
                        int levels;
                        // upgradeCount is incremented first, so the first purchase gives 3 levels
                        // and 2000 gold, the second 5 levels and 3000, and every later one 8
                        // levels and 5000. saveSettings below stores the new count.
                        switch (++upgradeCount) {
                            case 1: {
                                gold = 2000;
                                levels = 3;
                                break;
                            }
                            case 2: {
                                gold = 3000;
                                levels = 5;
                                break;
                            }
                            default: {
                                gold = 5000;
                                levels = 8;
                            }
                        }
                        player.gainLevels(levels);
                        player.recalcStats();
                        player.gold += gold;
                        StringBuffer buffer;
                        (buffer = new StringBuffer()).append("连升");
                        buffer.append(levels);
                        buffer.append("级,");
                        buffer.append(gold);
                        buffer.append("金");
                        gameScreen.dialogPanel
                                .showMessage(buffer.toString().toCharArray());
                        break;
                    }
                    case 3: {
                        StringBuffer buffer = new StringBuffer();
                        player.gainLevels(3);
                        player.recalcStats();
                        buffer.append("连升3级,");
                        buffer.append("获得5000金");
                        player.gold += 5000;
                        player.hp = player.maxHp;
                        Game.player.startCooldown(80);
                        gameScreen.dialogPanel
                                .showMessage(buffer.toString().toCharArray());
                        break;
                    }
                    // Unlocking triple experience opens no reward dialog of its own; only the
                    // shared success message follows.
                    case 4:
                        tripleExpOpened = true;
                        break;
                    case 5:
                        lockKeyOpened = true;
                        doubleMoneyOpened = true;
                        showUnlockNotices();
                        gameScreen.dialogPanel.showMessage(
                                "学会妙手空空，无需金钱即可开启上锁宝箱。赠送双倍金钱。"
                                        .toCharArray());
                        Game.setVar(text, 1);
                        break;
                    case 6:
                        player.grantItem((short) 22, 15);
                        gameScreen.dialogPanel
                                .showMessage("获得15个神水".toCharArray());
                        break;
                    case 7:
                        player.grantItem((short) 27, 10);
                        gameScreen.dialogPanel
                                .showMessage("获得10个强化神石".toCharArray());
                }
                // Saving right after the reward makes the unlock flags, upgradeCount and progress
                // survive a restart.
                saveSettings();
                saveProgress();
                showMessage("发送成功！请即时存档,以免数据丢失"
                        .toCharArray());
                return;
            }
            case 1:
            case 2:
            case 4: {
                // A failed story-type purchase shows its closing text and returns at once.
                if (smsType == 3) {
                    Game.screen.showText(
                            "短信发送失败，请检查您的手机是否禁止了Java程序发送短信功能；您的手机卡是否有足够的余额。"
                                    + "||可悲可叹！|千古留名|终亏一篑|三国争雄千古流传，"
                                    + "却再无楚羽凡一席之地。");
                    return;
                }
                // A failed story purchase closes every layer and answers the callback, which stays
                // set.
                if (smsType == 0) {
                    sending = false;
                    resultOpen = false;
                    actionOpen = false;
                    noticeOpen = false;
                    if (callback != null) {
                        callback.onResult(0, 0, null);
                    }
                    return;
                }
                sending = false;
                resultOpen = false;
                actionOpen = false;
                noticeOpen = false;
                String detail = message;
                SmsShopScreen screen = this;
                sending = false;
                screen.actionOpen = false;
                char[] head =
                        "短信发送失败，请检查您的手机是否禁止了Java程序发送短信功能；您的手机卡是否有足够的余额。"
                                .toCharArray();
                // The failure text is the fixed explanation, then "|" and the message passed in.
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(head);
                buffer.append(
                        new StringBuffer().append("|").append(detail)
                                .toString());
                screen.showMessage(buffer.toString().toCharArray());
                return;
            }
            // Result 3 closes the other layers and shows message as a notice at page 0; its keys
            // continue or give up the prompt.
            case 3:
                sending = false;
                resultOpen = false;
                actionOpen = false;
                noticeOpen = true;
                noticeText = message.toCharArray();
                painter.pageCount = 0;
                scrollPos = 0;
        }

    }

    /**
     * Stores values read by selectEntry, startCost and remindProcess; a stepOverride of 0 means
     * the entry's own unit is used.
     */
    public final void changeSmsData(int bonusBase, String smsPayload,
                                    int stepOverride) {
        this.bonusBase = bonusBase;
        this.smsPayload = smsPayload;
        this.stepOverride = stepOverride;
    }
}
