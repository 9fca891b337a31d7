/*
 * Stand-in for the application server's local properties (not part of this project): the
 * system properties of this process.
 */
package wt.util;

import java.io.IOException;
import java.util.Properties;

public class WTProperties {

    public static Properties getLocalProperties() throws IOException {
        return System.getProperties();
    }
}
