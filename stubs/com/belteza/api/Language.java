package com.belteza.api;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's translations: the text of a key in a plug-in's language file, a
 * ResourceBundle of that name.
 */
public class Language {

    public static String getTranslatedText(String file, String key) {
        return getTranslatedText(file, key, Locale.getDefault());
    }

    public static String getTranslatedText(String file, String key, Locale locale) {
        return ResourceBundle.getBundle(file, locale).getString(key);
    }
}
