package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * A set of supported locales, and the choice of one of them for a list of preferences.
 */
public final class SupportedLocales {

    private static final String SETTINGS = "supportedLocales.properties";

    /**
     * The locales the software is localized into, read from <code>wt/util/supportedLocales.properties</code>.
     */
    public static final SupportedLocales SOFTWARE_LOCALIZATION_LOCALES = load("software.localization.locales");

    private static final Logger logger = LogR.getLogger(SupportedLocales.class.getName());

    private final List<Locale> locales;

    private SupportedLocales(List<Locale> locales) {
        this.locales = locales;
    }

    /** The supported locale chosen for a list of preferences. */
    public static final class SupportedLocale {

        public final Locale locale;

        SupportedLocale(Locale locale) {
            this.locale = locale;
        }
    }

    /**
     * Chooses the supported locale for the preferences, taken in order (LanguagePreferences by
     * their language, or Locales): an exact supported locale wins, else one of the same language.
     * When none matches, the first supported locale.
     */
    public SupportedLocale getSupportedLocale(Collection<?> preferences) {
        for (Object preference : preferences) {
            Locale wanted = preference instanceof BaseLanguagePreference
                    ? BaseLanguagePreference.toLocale(((BaseLanguagePreference) preference).getLanguage())
                    : (Locale) preference;
            logger.trace("Preference " + wanted + " against supported locales " + locales);
            if (locales.contains(wanted)) {
                logger.trace("Exact match: " + wanted);
                return new SupportedLocale(wanted);
            }
            for (Locale locale : locales) {
                if (locale.getLanguage().equals(wanted.getLanguage())) {
                    logger.trace("Language match for " + wanted + ": " + locale);
                    return new SupportedLocale(locale);
                }
            }
            logger.trace("No match for " + wanted);
        }
        logger.trace("No preference supported, using " + locales.get(0));
        return new SupportedLocale(locales.get(0));
    }

    private static SupportedLocales load(String key) {
        Properties settings = new Properties();
        InputStream in = SupportedLocales.class.getResourceAsStream(SETTINGS);
        if (in == null) {
            throw new ExceptionInInitializerError(SETTINGS + " not found");
        }
        try (InputStream stream = in) {
            settings.load(stream);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        List<Locale> locales = new ArrayList<Locale>();
        for (String name : settings.getProperty(key, "en").split(",")) {
            locales.add(BaseLanguagePreference.toLocale(name.trim()));
        }
        return new SupportedLocales(locales);
    }
}
