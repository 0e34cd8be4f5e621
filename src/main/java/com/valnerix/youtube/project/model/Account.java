package com.valnerix.youtube.project.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    private String title;
    private String email;
    private String cover;

    public Account() {
    }

    public Account(String title, String email, String cover) {
        this.title = title;
        this.email = email;
        this.cover = cover;
    }

    // Stored in the account pref and read back as JSON
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("email", email);
            json.put("cover", cover);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
