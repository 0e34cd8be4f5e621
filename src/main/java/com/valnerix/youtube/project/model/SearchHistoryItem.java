package com.valnerix.youtube.project.model;

/**
 * Mutable record of a past search: uid, text and date.
 */
public class SearchHistoryItem {

    private int uid;
    private String text;
    private long date;

    public SearchHistoryItem() {
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
