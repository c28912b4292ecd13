package dao;

/**
 * How many rows the log database holds: past MAX_COUNT rows, trimming keeps the newest KEEP_COUNT.
 */
public final class LogRetention {

    public static final int MAX_COUNT = 5000;
    public static final int KEEP_COUNT = 3000;

    private LogRetention() {
    }
}
