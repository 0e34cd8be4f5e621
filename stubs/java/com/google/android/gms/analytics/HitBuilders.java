// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): the screen view
// hit as a map of its parameters, with the campaign parameters taken from a utm_* url.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        private static final String[][] CAMPAIGN_PARAMS = {
                {"utm_id", "&ci"}, {"utm_campaign", "&cn"}, {"utm_content", "&cc"},
                {"utm_medium", "&cm"}, {"utm_source", "&cs"}, {"utm_term", "&ck"},
                {"gclid", "&gclid"}, {"dclid", "&dclid"}};

        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            if (url == null) {
                return this;
            }
            String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
            Uri uri = Uri.parse("http://campaign/?" + query);
            for (String[] param : CAMPAIGN_PARAMS) {
                String value = uri.getQueryParameter(param[0]);
                if (value != null) {
                    params.put(param[1], value);
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
