// Stand-in for the NewPipe extractor's Localization: the content language (sent as hl).
package org.schabi.newpipe.extractor.localization;

import java.io.Serializable;

public class Localization implements Serializable {
    private final String languageCode;

    public Localization(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
