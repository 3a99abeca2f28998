package com.callalin.core.locale;

import java.util.Locale;

public class NXLocale {
    /**
     * Countries the account SDK tells apart, by ISO country code; Etc is every other one.
     */
    public enum COUNTRY {
        Korea("KR"),
        Etc("");

        private final String code;

        COUNTRY(String code) {
            this.code = code;
        }

        public static COUNTRY of(Locale locale) {
            for (COUNTRY country : values()) {
                if (country.code.equalsIgnoreCase(locale.getCountry())) {
                    return country;
                }
            }
            return Etc;
        }
    }
}
