package com.cymelia.docushare.android.helpers;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's translations and the request headers that carry the current one.
 */
public class I18NHelper
{
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String LOCALE_PLACEHOLDER = "%LOCALE%";

    /**
     * Languages the app ships texts and assets for.
     */
    public enum Translation
    {
        ENGLISH("en");

        private final String languageId;

        Translation(String languageId)
        {
            this.languageId = languageId;
        }

        public String getLanguageId()
        {
            return languageId;
        }

        /**
         * The translation of the device's language, or English when the app has none for it.
         */
        public static Translation getCurrentTranslation()
        {
            String language = Locale.getDefault().getLanguage();
            for (Translation translation : values())
            {
                if (translation.languageId.equals(language))
                {
                    return translation;
                }
            }
            return ENGLISH;
        }
    }

    /**
     * Puts the current translation's language id in place of %LOCALE% in the User-Agent header.
     */
    public static void configurateHttpHeaders(Map<String, List<String>> httpHeaders)
    {
        List<String> userAgent = httpHeaders.get(HEADER_USER_AGENT);
        if (userAgent != null && !userAgent.isEmpty())
        {
            String languageId = Translation.getCurrentTranslation().getLanguageId();
            httpHeaders.put(HEADER_USER_AGENT,
                    ImmutableList.of(userAgent.get(0).replace(LOCALE_PLACEHOLDER, languageId)));
        }
    }
}
