package com.valnerix.youtube.project.newpipe_util;

/**
 * Immutable row of the suggestion list: a query and whether it came from search history.
 */
public class SuggestionItem {
    private final int uid;
    private final boolean fromHistory;
    private final String query;

    // uid is the search history row id, -1 for a suggestion from YouTube
    public SuggestionItem(int uid, boolean fromHistory, String query) {
        this.uid = uid;
        this.fromHistory = fromHistory;
        this.query = query;
    }

    public int getUid() {
        return uid;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        // uid is left out of the text form.
        return "[" + fromHistory + ", " + query + "]";
    }
}
