/*
 * Base URL for the update API, which a system property can override.
 */
package com.valnerix.youtube.project.cons;

public class ApiCons {
    public static final String BASE_YOUTUBE_API_URL =
            System.getProperty("update.api.url", "https://s.videoapp.example/");
}
