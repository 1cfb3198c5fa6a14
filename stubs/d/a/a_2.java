// Stand-in for the scrambled static logging facade d.a.a_2 (Timber's static API under another
// name): each level hands on to the real timber.log.Timber 3.1.0.
package d.a;

import timber.log.Timber;

public final class a_2 {
    private a_2() {
    }

    /** Verbose. */
    public static void a(String message, Object... args) {
        Timber.v(message, args);
    }

    /** Debug. */
    public static void b(String message, Object... args) {
        Timber.d(message, args);
    }

    /** Info. */
    public static void c(String message, Object... args) {
        Timber.i(message, args);
    }

    /** Warn. */
    public static void d(String message, Object... args) {
        Timber.w(message, args);
    }

    /** Error. */
    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }
}
