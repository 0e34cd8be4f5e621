// Stand-in for the NewPipe extractor's SuggestionExtractor: search suggestions for a typed prefix.
package org.schabi.newpipe.extractor.suggestion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;

/**
 * NewPipe's version is abstract; this one is concrete.
 */
public class SuggestionExtractor {

    public List<String> suggestionList(String query) throws IOException, ExtractionException {
        JSONArray array = YoutubeParsingHelper.getJson(YoutubeParsingHelper.getSuggestUrl(query))
                .optJSONArray("suggestions");
        List<String> suggestions = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            suggestions.add(array.optString(i));
        }
        return suggestions;
    }
}
