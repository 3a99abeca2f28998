package kr.co.callalin.npaccount.push;

/**
 * Stand-in for the account SDK's push service (not rebuilt here): it only tells the push service
 * version, 1 unless a run or test sets another.
 */
public class NXPPush {
    private static volatile int pushServiceVersion = 1;

    public static int getPushServiceVersion() {
        return pushServiceVersion;
    }

    public static void setPushServiceVersion(int version) {
        pushServiceVersion = version;
    }
}
