// Stand-in for the NewPipe extractor's Stream: a media url and its container format.
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream implements Serializable {
    public final String url;
    private final MediaFormat format;

    public Stream(String url, MediaFormat format) {
        this.url = url;
        this.format = format;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
