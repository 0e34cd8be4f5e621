// Stand-in for the NewPipe extractor's ReCaptchaException: YouTube asks for a reCaptcha (HTTP 429).
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends ExtractionException {
    /**
     * The url is dropped; NewPipe's keeps it for getUrl().
     */
    public ReCaptchaException(String message, String url) {
        super(message);
    }
}
