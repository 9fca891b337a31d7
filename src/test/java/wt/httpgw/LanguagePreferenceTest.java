/*
 * Checks LanguagePreference's Accept-Language handling in two ways: it runs the class's main
 * through TestSupport.java and matches the printed text, and it calls the static parsers directly.
 * The expectations fix the order by quality value and the entries that get dropped: zero,
 * unparsable or NaN qualities and the wildcard. They also fix region tags turning into locales
 * such as en_GB, and the locale chosen when no preference is supported.
 */
package wt.httpgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import wt.boot.TestSupport;

class LanguagePreferenceTest {

    /**
     * Runs LanguagePreference's main through TestSupport.java from the current directory and
     * returns the run, whose out field holds what the command printed.
     */
    static TestSupport.Run command(String... args) throws Exception {
        return TestSupport.java(new File("."), Map.of(), List.of(), LanguagePreference.class.getName(), args);
    }

    @Test
    void commandPrintsThePreferredAndTheChosenLocale() throws Exception {
        TestSupport.Run run = command("da, en-gb;q=0.8, en;q=0.7");
        // Passing run.toString() as the message shows the whole run when an assertion fails.
        assertTrue(run.out.startsWith("Preferred locales:\n0:da\n1:en_GB\n2:en\n"), run.toString());
        assertTrue(run.out.contains("TRACE SupportedLocales - Exact match: en_GB"), run.toString());
        // da has the highest quality, yet the expected choice is en_GB, the first preference the
        // trace reports as an exact match.
        assertTrue(run.out.endsWith("Locale of highest preference = en_GB\n"), run.toString());
        // Both no argument and two arguments print only the usage line, so the header must arrive
        // as exactly one argument.
        assertEquals("Usage: LanguagePreference HTTPAcceptLanaguageString\n", command().out);
        assertEquals("Usage: LanguagePreference HTTPAcceptLanaguageString\n", command("da", "en").out);
    }

    @Test
    void headerIsOrderedByQualityLeavingOutWhatIsNotWanted() throws Exception {
        // Expected order: de with its implicit quality of 1, then fr and en-US, both at 0.5, kept
        // in header order. The wildcard, it;q=0 and es;q=abc are left out, and level=1 does not
        // change en-US.
        String header = "fr;q=0.5, de, *;q=0.9, en-US;level=1;q=0.5, it;q=0, es;q=abc";
        assertEquals(List.of(Locale.GERMAN, Locale.FRENCH, Locale.US), LanguagePreference.getAcceptLanguageLocales(header));
        assertEquals(List.of("de", "fr", "en_US"), LanguagePreference.getAcceptLanguageLanguageStrings(header));
        assertEquals(new Vector<>(List.of("de", "fr", "en_US")), LanguagePreference.getAcceptLanguagePreferences(header));
        assertEquals(List.of(Locale.GERMAN), LanguagePreference.getAcceptLanguageLocales("de;q=0.9, fr;q=NaN"));
        // Null and empty headers both give an empty list rather than an exception.
        assertEquals(List.of(), LanguagePreference.getAcceptLanguageLocales(null));
        assertEquals(List.of(), LanguagePreference.getAcceptLanguageLocales(""));
    }

    @Test
    void localeIsTheFirstSupportedPreference() {
        // de wins over da despite its lower quality, so only supported locales are candidates.
        assertEquals(Locale.GERMAN, LanguagePreference.getLocale("da, de;q=0.5"));
        assertEquals(Locale.ENGLISH, LanguagePreference.getLocale("en-AU"));
        // A header with no supported language gives English, while an empty or null list below
        // gives Locale.ROOT.
        assertEquals(Locale.ENGLISH, LanguagePreference.getLocale("da"));
        assertEquals(Locale.FRENCH, LanguagePreference.getLocale(List.of(new LanguagePreference("fr_CA", 1))));
        assertEquals(Locale.JAPANESE, LanguagePreference.getLocale(List.of(new Locale("da"), Locale.JAPAN)));
        assertEquals(Locale.UK, LanguagePreference.getLocale(new Vector<>(List.of(Locale.UK))));
        assertEquals(Locale.ROOT, LanguagePreference.getLocale((Vector<?>) null));
        assertEquals(Locale.ROOT, LanguagePreference.getLocale(List.of()));
    }
}
