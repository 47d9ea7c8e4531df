/*
 * Keeps one shared INSTANCE whose synchronized mark appends "name ms, " to the static marks
 * buffer; once logged is true, mark appends nothing more.
 */
package app.galrator.android;

import android.os.SystemClock;

// Collects startup stages, each with the milliseconds since the process started.
public final class Startup {

    public static final Startup INSTANCE = new Startup();

    public static final StringBuilder marks = new StringBuilder();

    public static boolean logged;

    public static synchronized void mark(String name) {
        if (logged) return;
        marks.append(name).append(' ').append(SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()).append(", ");
    }

}
