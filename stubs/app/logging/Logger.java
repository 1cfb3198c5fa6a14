// Stand-in for the static logging facade app.logging.Logger (word-named levels, printf-style
// arguments): hands on to the real timber.log.Timber 3.1.0.
package app.logging;

import timber.log.Timber;

public final class Logger {
    private Logger() {
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }
}
