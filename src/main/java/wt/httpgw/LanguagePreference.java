package wt.httpgw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Level;

import wt.log4j.LogR;
import wt.util.BaseLanguagePreference;
import wt.util.SupportedLocales;
import wt.util.WTException;

/**
 * A <code>LanguagePreference</code> describes a pair of a language and a quality value.
 * 
 * @see javax.servlet.http.HttpServletRequest#getHeader(String)
 */

final public class LanguagePreference extends BaseLanguagePreference {

    /**
     * Default constructor.
     * 
     * @deprecated Use {@link #LanguagePreference(String, double)}
     */
    @Deprecated
    public LanguagePreference() {
        super();
    }

    /**
     * Create a LanguagePreference.
     * 
     * @param language a java-standardized language code
     * @param qualityValue a double-type quality value
     * @see java.util.Locale
     */
    public LanguagePreference(String language, double qualityValue) {
        super(language, qualityValue);
    }

    /**
     * @return the quality value associated with the language
     */
    public double getQualityValue() {
        return super.getQualityValue();
    }

    /**
     * @return the language associated with the quality value
     */
    public String getLanguage() {
        return super.getLanguage();
    }

    /**
     * Returns the locale strings from an Accept-language HTTP request header string.
     * 
     * @deprecated Use {@link #getAcceptLanguageLocales(String)}
     */
    @Deprecated
    public static Vector getAcceptLanguagePreferences(String acceptLanguageHeader) throws WTException {
        // Returns a raw Vector of locale strings rather than Locale objects.
        return BaseLanguagePreference.getAcceptLanguageLocaleStrings(acceptLanguageHeader);
    }

    /**
     * Returns a list of Locales from an Accept-language HTTP request header string.
     */
    public static List<Locale> getAcceptLanguageLocales(String acceptLanguageHeader) {
        return BaseLanguagePreference.getAcceptLanguageLocaleList(acceptLanguageHeader);
    }

    /**
     * Returns a list of the language strings of the preferences in the {@code acceptLanguageHeader}.
     * 
     * @param acceptLanguageHeader an Accept-Language header from a web client
     * @return A list of language strings, one per parsed preference
     */
    public static List<String> getAcceptLanguageLanguageStrings(String acceptLanguageHeader) {
        // Returns one language string per parsed preference, in the order the preferences are
        // returned.
        final List<BaseLanguagePreference> bLPs = getAcceptLanguageBaseLanguagePreferences(acceptLanguageHeader);
        final List<String> langs = new ArrayList<>(bLPs.size());
        for (final BaseLanguagePreference bLP : bLPs) {
            langs.add(bLP.getLanguage());
        }
        return langs;
    }

    /**
     * @deprecated Use {@link #getLocale(Collection)}
     */
    @Deprecated
    public static Locale getLocale(Vector<?> languagePreferences) {
        // The cast selects the Collection overload; without it this call would recurse into
        // itself.
        return getLocale((Collection<?>) languagePreferences);
    }

    /**
     * Returns a <i>supported</i> Locale from a collection of LanguagePreferences or {@code Locale}s. Returns
     * {@link Locale#ROOT Locale.ROOT} if the collection is {@code null} or empty.
     * 
     * @param languagePreferences A list of language preferences which now includes Java Locales
     * @return the most appropriate and "supported" Locale.
     * @see SupportedLocales
     */
    public static Locale getLocale(Collection<?> languagePreferences) {
        // Null or empty input yields Locale.ROOT without consulting SupportedLocales.
        if (languagePreferences == null || languagePreferences.isEmpty()) {
            return Locale.ROOT;
        }

        // Elements may be LanguagePreferences or Locales. The result is chosen from the software
        // localization locale set.
        return SupportedLocales.SOFTWARE_LOCALIZATION_LOCALES.getSupportedLocale(languagePreferences).locale;
    }

    /**
     * Returns a supported <code>Locale</code> from the Accept-language HTTP request header string.
     * <p>
     * Parses {@code acceptLanguageHeader} into a collection of {@code Locale} objects then
     * {@link #getLocale(Collection) calls} {@code getLocale(Collection)}.
     * 
     * @param acceptLanguageHeader an HTTP Accept-language request header
     */
    public static Locale getLocale(String acceptLanguageHeader) {
        return getLocale(getAcceptLanguageLocales(acceptLanguageHeader));
    }

    /**
     * Test Method for debugging
     * 
     */
    public static void main(String args[]) throws WTException {

        // TRACE on the SupportedLocales logger shows how the locale is chosen.
        LogR.getLogger(SupportedLocales.class.getName()).setLevel(Level.TRACE);

        // Expects the whole header as a single argument, quoted if it contains spaces.
        if (args.length == 1) {
            List<Locale> locales = getAcceptLanguageLocales(args[0]);

            System.out.println("Preferred locales:");
            for (int i = 0; i < locales.size(); i++) {
                System.out.println(i + ":" + locales.get(i));
            }

            // Skips locale selection when the header yields no locales, since getLocale would only
            // return Locale.ROOT.
            if (locales.size() > 0) {
                System.out.println();
                Locale locale = getLocale(locales);
                System.out.println();
                System.out.println("Locale of highest preference = " + locale);
            }

        } else {
            System.out.println("Usage: LanguagePreference HTTPAcceptLanaguageString");
        }

    }

}
