// Stand-in for the NewPipe extractor's NewPipe: holds the downloader, localization and content country the app initialises it with.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public class NewPipe {
    private static Downloader downloader;
    private static Localization preferredLocalization = new Localization("en");
    private static ContentCountry preferredContentCountry = new ContentCountry("GB");

    private NewPipe() {
    }

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        preferredLocalization = l;
        preferredContentCountry = c;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return preferredLocalization;
    }

    public static ContentCountry getPreferredContentCountry() {
        return preferredContentCountry;
    }

    public static StreamingService getService(int serviceId) throws ExtractionException {
        if (serviceId != ServiceList.YouTube.getServiceId()) {
            throw new ExtractionException("There's no service with the id = \"" + serviceId + "\"");
        }
        return ServiceList.YouTube;
    }
}
