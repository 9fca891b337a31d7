package wt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A language, in its Java form (such as <code>en_GB</code>), and the quality value that an
 * Accept-Language header gives it.
 */
public class BaseLanguagePreference {

    private String language;
    private double qualityValue;

    public BaseLanguagePreference() {
        this(null, 1.0);
    }

    public BaseLanguagePreference(String language, double qualityValue) {
        this.language = language;
        this.qualityValue = qualityValue;
    }

    public double getQualityValue() {
        return qualityValue;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Parses an Accept-Language header, highest quality first; equal qualities keep the header's
     * order. Entries with quality 0, the wildcard and entries whose quality is not a number are
     * left out. A null or empty header gives an empty list.
     */
    public static List<BaseLanguagePreference> getAcceptLanguageBaseLanguagePreferences(String acceptLanguageHeader) {
        List<BaseLanguagePreference> preferences = new ArrayList<BaseLanguagePreference>();
        if (acceptLanguageHeader == null) {
            return preferences;
        }
        StringTokenizer entries = new StringTokenizer(acceptLanguageHeader, ",");
        while (entries.hasMoreTokens()) {
            String[] parts = entries.nextToken().split(";");
            String range = parts[0].trim();
            double quality = 1.0;
            try {
                for (int i = 1; i < parts.length; i++) {
                    String parameter = parts[i].trim();
                    if (parameter.startsWith("q=")) {
                        quality = Double.parseDouble(parameter.substring(2).trim());
                    }
                }
            } catch (NumberFormatException e) {
                continue;
            }
            if (range.length() == 0 || range.equals("*") || !(quality > 0)) {
                continue;
            }
            preferences.add(new BaseLanguagePreference(toJavaForm(range), quality));
        }
        // A stable sort, so equal qualities stay in header order.
        Collections.sort(preferences, (a, b) -> Double.compare(b.qualityValue, a.qualityValue));
        return preferences;
    }

    /**
     * @return the Locales of an Accept-Language header, highest quality first
     */
    public static List<Locale> getAcceptLanguageLocaleList(String acceptLanguageHeader) {
        List<Locale> locales = new ArrayList<Locale>();
        for (BaseLanguagePreference preference : getAcceptLanguageBaseLanguagePreferences(acceptLanguageHeader)) {
            locales.add(toLocale(preference.language));
        }
        return locales;
    }

    /**
     * @return the language strings (such as <code>en_GB</code>) of an Accept-Language header,
     * highest quality first
     */
    public static Vector<String> getAcceptLanguageLocaleStrings(String acceptLanguageHeader) throws WTException {
        Vector<String> languages = new Vector<String>();
        for (BaseLanguagePreference preference : getAcceptLanguageBaseLanguagePreferences(acceptLanguageHeader)) {
            languages.add(preference.language);
        }
        return languages;
    }

    /**
     * @return the Locale of a language string in Java form, such as <code>en_GB</code>
     */
    static Locale toLocale(String language) {
        String[] parts = language.split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    /** "en-gb" gives "en_GB". */
    private static String toJavaForm(String languageRange) {
        String[] parts = languageRange.split("-", 3);
        StringBuilder language = new StringBuilder(parts[0].toLowerCase(Locale.ROOT));
        if (parts.length > 1) {
            language.append('_').append(parts[1].toUpperCase(Locale.ROOT));
        }
        if (parts.length > 2) {
            language.append('_').append(parts[2]);
        }
        return language.toString();
    }
}
