package wt.log4j;

import org.apache.log4j.Logger;

/**
 * Hands out the log4j loggers of the wt packages.
 */
public final class LogR {

    private LogR() {}

    /**
     * @return the log4j logger of that name
     */
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
