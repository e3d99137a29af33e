package cost;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK, which is not part of this project: it sends no SMS and answers
 * every charge unpaid (remindResult with failure code 1). Only a test's own call to payForTest(true)
 * makes it pay. It also answers the platform's desktop-link queries: there is no desktop link.
 */
public class Cost {
    private static boolean pays;
    private CostListener listener;
    private int index;
    private int sent;
    private int left;

    /** Test hook only: nothing in the game calls it. */
    public static void payForTest(boolean pay) {
        pays = pay;
    }

    public void init(MIDlet midlet, Display display, CostListener listener, Object canvas,
                     int option1, int option2, int option3, int option4,
                     String extra1, String extra2, String extra3, String extra4) {
        this.listener = listener;
    }

    public void initSmsData() {
        sent = 0;
        left = 0;
    }

    /** Appends the entry's progress to its text and hands it to the listener before returning. */
    public void flashSmsData(StringBuffer text, int index, int total, int progress, int unit) {
        text.append('|').append(progress).append('/').append(total);
        listener.changeSmsData(0, text.toString(), 0);
    }

    /** Starts a charge of amount SMS; the answer comes from another thread, as from a real send. */
    public void cost(int step, int amount, int index, int progress, int sections,
                     String content, String address) {
        this.index = index;
        sent = 0;
        left = amount;
        send();
    }

    public void continueCost(boolean go) {
        if (go) {
            send();
        } else {
            left = 0;
            listener.remindResult(2, "已取消");
        }
    }

    public void giveUpCost() {
        left = 0;
        listener.remindResult(4, "已放弃");
    }

    private void send() {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                if (!pays) {
                    left = 0;
                    listener.remindResult(1, "无短信计费服务");
                    return;
                }
                sent++;
                left--;
                listener.remindProcess(index, sent, left);
                if (left <= 0) {
                    listener.remindResult(0, null);
                }
            }
        }.start();
    }

    public boolean isDesktopLink() {
        return false;
    }

    public String desktopLinkName() {
        return null;
    }

    public String desktopLink() {
        return null;
    }
}
