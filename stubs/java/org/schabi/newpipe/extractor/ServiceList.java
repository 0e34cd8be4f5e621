// Stand-in for the NewPipe extractor's ServiceList: only the YouTube service.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService(0);

    private ServiceList() {
    }
}
