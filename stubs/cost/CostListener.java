package cost;

/**
 * Stand-in for the listener of the SMS billing SDK (cost.Cost), which is not part of this project.
 * Only the SDK calls it. The stand-in answers every charge unpaid.
 */
public interface CostListener {
    /** "发送" (send), UTF-8: left soft key while an SMS text is shown. */
    byte[] sendLeftSoftKey = {(byte) 0xE5, (byte) 0x8F, (byte) 0x91, (byte) 0xE9, (byte) 0x80, (byte) 0x81};
    /** "返回" (back), UTF-8: right soft key while an SMS text is shown. */
    byte[] sendRightSoftKey = {(byte) 0xE8, (byte) 0xBF, (byte) 0x94, (byte) 0xE5, (byte) 0x9B, (byte) 0x9E};
    /** "放弃" (give up), UTF-8: left soft key of the continue-or-give-up notice. */
    byte[] confirmLeftSoftKey = {(byte) 0xE6, (byte) 0x94, (byte) 0xBE, (byte) 0xE5, (byte) 0xBC, (byte) 0x83};
    /** "继续" (continue), UTF-8: right soft key of the continue-or-give-up notice. */
    byte[] confirmRightSoftKey = {(byte) 0xE7, (byte) 0xBB, (byte) 0xA7, (byte) 0xE7, (byte) 0xBB, (byte) 0xAD};

    /** One SMS of the charge went out: entry index, SMS sent so far, SMS still to send. */
    void remindProcess(int index, int sent, int left);

    /** The charge ended: 0 paid, 1/2/4 failed (message says why), 3 asks to continue or give up. */
    void remindResult(int result, String message);

    /** The text to show for an entry, with the bonus added to the SMS count and the step (0 = the entry's own). */
    void changeSmsData(int bonusBase, String smsPayload, int stepOverride);
}
