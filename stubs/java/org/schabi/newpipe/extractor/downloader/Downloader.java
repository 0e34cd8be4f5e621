// Stand-in for the NewPipe extractor's Downloader: the app supplies execute(Request); get(url) sends a GET through it.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.Collections;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {

    public Response get(String url) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, Collections.emptyMap(), null));
    }

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
