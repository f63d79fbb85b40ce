/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.logging;

public class LoggerFactory {
    public static Logger getLogger(Class type) {
        return new Logger(type.getSimpleName());
    }
}
