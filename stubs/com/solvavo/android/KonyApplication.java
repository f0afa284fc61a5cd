// Stand-in for the app runtime's application, which cannot be had here: it only hands out the logger.
package com.solvavo.android;

public final class KonyApplication {
    private static final KonyLogger logger = new KonyLogger();

    private KonyApplication() {
    }

    public static KonyLogger getKonyLoggerInstance() {
        return logger;
    }
}
