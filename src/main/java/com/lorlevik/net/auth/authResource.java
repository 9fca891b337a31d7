/*
 * Supplies the login dialog's texts as a ListResourceBundle, keyed by the strings "0" to "16"; a
 * locale variant found by the usual bundle naming replaces these defaults key by key.
 */
package com.lorlevik.net.auth;

import java.util.ListResourceBundle;

/**
 * The texts of the login dialog of {@link NetAuthenticator}.
 */
public class authResource extends ListResourceBundle {

    private static final Object[][] contents = {
        { "0", "Unknown site" },
        { "1", "Enter your user name and password" },
        { "2", "Site:" },
        { "3", "Realm:" },
        { "4", "Scheme:" },
        { "5", "User name:" },
        { "6", "U" },
        { "7", "Password:" },
        { "8", "P" },
        { "9", "Domain:" },
        { "10", "D" },
        { "11", "Login" },
        { "12", "Login" },
        { "13", "L" },
        { "14", "Cancel" },
        { "15", "C" },
        { "16", "Proxy:" },
    };

    /**
     * Returns the shared array itself, which ListResourceBundle reads once to build its lookup
     * table.
     */
    protected Object[][] getContents() {
        return contents;
    }
}
