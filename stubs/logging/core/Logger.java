// Stand-in for the logging facade logging.core.Logger that the application class starts: hands on
// to the real timber.log.Timber 3.1.0 (addTree plants the tree).
package logging.core;

import d.a.c_2;
import timber.log.Timber;

public final class Logger {
    private Logger() {
    }

    /** Starts from an empty forest, so a new start never logs through an earlier start's trees. */
    public static void init() {
        Timber.uprootAll();
    }

    public static void setTag(String tag) {
        c_2.setDefaultTag(tag);
    }

    public static void addTree(c_2 tree) {
        Timber.plant(tree);
    }

    public static void info(String message) {
        Timber.i(message);
    }
}
