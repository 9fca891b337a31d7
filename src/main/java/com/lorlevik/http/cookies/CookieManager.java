/*
 * Supplies one shared in-memory cookie manager whose policy accepts a cookie that has no domain,
 * that HttpCookie.domainMatches accepts, or that passes a fallback suffix check.
 */
package com.lorlevik.http.cookies;

import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;

/**
 * The default in-memory HTTP cookie manager.
 */
class CookieManager extends java.net.CookieManager {

    static final CookieManager instance = new CookieManager();

    private CookieManager() {
        // A null store makes the base class keep cookies in its own in-memory store.
        super(null, DefaultPolicy.instance);
    }

    private static class DefaultPolicy implements java.net.CookiePolicy {

        static final DefaultPolicy instance = new DefaultPolicy();

        public final boolean shouldAccept(final java.net.URI uri, final java.net.HttpCookie cookie) {
            final String cookieDomain;
            if ((cookieDomain=cookie.getDomain()) == null) {
                return true;
            }
            boolean shouldAccept = java.net.HttpCookie.domainMatches(cookieDomain, uri.getHost());
            if ( ! shouldAccept) {
                final String host;
                if ((host=uri.getHost()) != null) {
                    final int cookieDomainLen;
                    final int suffixOffset;
                    if (((suffixOffset=host.length()-(cookieDomainLen=cookieDomain.length())) > 0) && (cookieDomainLen > 0)
                            && host.substring(suffixOffset).equalsIgnoreCase(cookieDomain)) {
                        // The match must start at a label: here host character 3 is a dot.
                        final boolean onLabelBoundary = (cookieDomain.charAt(0) == '.') || (host.charAt(suffixOffset-1) == '.');
                        final int embeddedDot = cookieDomain.indexOf('.', 1);
                        // Rejects domains such as com, which have no dot after the first character
                        // other than a trailing one, except .local.
                        final boolean hasEmbeddedDot = ".local".equalsIgnoreCase(cookieDomain)
                                || ((embeddedDot != -1) && (embeddedDot != cookieDomainLen-1));
                        shouldAccept = onLabelBoundary && hasEmbeddedDot;
                    }
                }
            }
            return shouldAccept;
        }
    }
}
