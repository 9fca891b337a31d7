package com.lorlevik.http.cookies;

import java.net.CookieHandler;

/**
 * Makes the shared {@link CookieManager} the default {@link CookieHandler} when none is set;
 * BootstrapMain calls it by name.
 */
public final class CookieHandlerInstaller {

    private CookieHandlerInstaller() {}

    public static synchronized void ensureHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(CookieManager.instance);
        }
    }
}
