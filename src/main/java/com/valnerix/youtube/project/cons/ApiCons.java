package com.valnerix.youtube.project.cons;

public class ApiCons {
    public static final String BASE_YOUTUBE_API_URL = "https://s.videoapp.example/";
}
