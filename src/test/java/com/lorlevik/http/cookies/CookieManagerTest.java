/*
 * Checks which Domain attributes in a Set-Cookie header the shared CookieManager.instance keeps.
 * Each call to accepted sends one header with a fresh cookie name for a host URI. It then looks
 * that name up in the cookie store, so no case sees another case's cookie.
 */
package com.lorlevik.http.cookies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The domain rules of the shared CookieManager's policy. */
class CookieManagerTest {

    /**
     * Grows across calls and is never reset, so every name sent to the shared store in one run
     * differs.
     */
    static int counter;

    static boolean accepted(String host, String domain) throws Exception {
        String name = "c" + counter++;
        // With a null domain the cookie is host-only; counter 3 and ".example.com" give "c3=1;
        // Domain=.example.com".
        String header = name + "=1" + (domain == null ? "" : "; Domain=" + domain);
        CookieManager.instance.put(new URI("http://" + host + "/"), Map.of("Set-Cookie", List.of(header)));
        // True only if the store kept a cookie under this name.
        return CookieManager.instance.getCookieStore().getCookies().stream().map(HttpCookie::getName)
                .anyMatch(name::equals);
    }

    @Test
    void acceptsAndRefusesDomainsByItsRules() throws Exception {
        assertEquals(true, accepted("www.example.com", null), "host-only");
        assertEquals(true, accepted("www.example.com", ".example.com"), "domain match");
        assertEquals(true, accepted("a.b.example.com", ".example.com"), "deeper host");
        assertEquals(true, accepted("a.b.example.com", "example.com"), "label boundary in the host");
        assertEquals(false, accepted("www.example.com", "ample.com"), "not on a label boundary");
        // ".com" holds no dot after its leading one, and the test expects the cookie to be
        // refused.
        assertEquals(false, accepted("a.b.example.com", ".com"), "no embedded dot");
        assertEquals(true, accepted("printer.office.local", ".local"), ".local");
        assertEquals(false, accepted("www.example.com", "example.org"), "another domain");
    }
}
