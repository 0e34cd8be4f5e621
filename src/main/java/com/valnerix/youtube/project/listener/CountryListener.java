/*
 * Callback for a selected Country together with its list position.
 */
package com.valnerix.youtube.project.listener;

import com.valnerix.youtube.project.model.Country;

public interface CountryListener {
    void onSelectCountry(Country country, int position);
}
