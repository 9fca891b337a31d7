package com.lorlevik.net.auth;

/**
 * Installs a {@link NetAuthenticator} as the default {@link java.net.Authenticator}; BootstrapMain
 * calls it by name.
 */
public final class NetAuthenticatorInstaller {

    private NetAuthenticatorInstaller() {}

    public static void install() {
        java.net.Authenticator.setDefault(new NetAuthenticator());
    }
}
