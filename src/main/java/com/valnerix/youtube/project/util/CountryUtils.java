package com.valnerix.youtube.project.util;

import android.content.Context;

import com.valnerix.youtube.project.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class CountryUtils {

    private CountryUtils() {
    }

    public static List<Country> getAllCountries(Context context) {
        List<Country> countries = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            // Codes are stored lower case, and names are in the device's default locale. context
            // is not used.
            countries.add(new Country(iso.toLowerCase(Locale.ROOT), new Locale("", iso).getDisplayCountry()));
        }
        // Sorted by the shown name, ignoring case, not by code.
        Collections.sort(countries, (c1, c2) -> c1.getName().compareToIgnoreCase(c2.getName()));
        return countries;
    }

    public static String getCountryFullNameByIso(Context context, String iso) {
        // iso must not be null; its case does not matter.
        return new Locale("", iso.toUpperCase(Locale.ROOT)).getDisplayCountry();
    }
}
