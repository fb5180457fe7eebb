package com.qualeno.mylib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Keeps the language the user chose and applies it to a context's resources.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "LocaleHelper.Selected.Language";

    /**
     * Applies the saved language, if one was saved.
     */
    public static void onCreate(Context context) {
        String lang = Util.getPref(context, SELECTED_LANGUAGE);
        if (!lang.isEmpty())
            setLocale(context, lang);
    }

    /**
     * Saves lang, makes it the default Locale and updates the configuration of the context's
     * resources.
     */
    public static void setLocale(Context context, String lang) {
        Util.savePref(context, SELECTED_LANGUAGE, lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale);
            config.setLayoutDirection(locale);
        } else {
            config.locale = locale;
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
