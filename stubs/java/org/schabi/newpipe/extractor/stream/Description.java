// Stand-in for the NewPipe extractor's Description: a video's description text (HTML).
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;

/**
 * Text only; NewPipe's Description also has a type.
 */
public class Description implements Serializable {
    private final String content;

    public Description(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
