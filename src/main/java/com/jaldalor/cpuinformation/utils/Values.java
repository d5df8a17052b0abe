/*
 * String keys and supported language codes shared across the app's language settings.
 */
package com.jaldalor.cpuinformation.utils;

public class Values {
    public static final String[] LANGUAGE_SUPPORTED_ALIAS = new String[]{
            "en", "vi", "de", "fr"};

    public static final String LANGUAGE = "language";

    public static final String NUMBER_OF_LANGUAGE = "number_of_language";
}
