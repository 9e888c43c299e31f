package androidx.appcompat.widget;

/** Stand-in for appcompat's string helper that the login screen calls: joins two strings. */
public final class x0_2 {
    private x0_2() {
    }

    public static String j(String a, String b) {
        return a + b;
    }
}
