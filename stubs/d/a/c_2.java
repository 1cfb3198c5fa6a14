// Stand-in for the log tree base class d.a.c_2: a real timber.log.Timber.Tree whose
// a(int) and a(int,String,String,Throwable) are the isLoggable and log hooks that subclasses override.
package d.a;

import timber.log.Timber;

public abstract class c_2 extends Timber.Tree {
    /** Tag for messages logged without one; set through logging.core.Logger.setTag. */
    private static volatile String defaultTag;

    public static void setDefaultTag(String tag) {
        defaultTag = tag;
    }

    protected boolean a(int priority) {
        return true;
    }

    protected abstract void a(int priority, String tag, String message, Throwable t);

    @Override
    protected boolean isLoggable(int priority) {
        return a(priority);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        a(priority, tag != null ? tag : defaultTag, message, t);
    }
}
