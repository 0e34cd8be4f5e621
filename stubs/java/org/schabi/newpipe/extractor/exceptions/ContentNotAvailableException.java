// Stand-in for the NewPipe extractor's ContentNotAvailableException: the video, channel or playlist does not exist.
package org.schabi.newpipe.extractor.exceptions;

public class ContentNotAvailableException extends ParsingException {
    public ContentNotAvailableException(String message) {
        super(message);
    }
}
