package com.valnerix.youtube.project.newpipe_util;

import android.content.Context;

import io.reactivex.Single;

import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.channel.ChannelInfo;
import org.schabi.newpipe.extractor.kiosk.KioskInfo;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * Each call wraps a blocking extractor call in Single.fromCallable. Nothing runs until subscribed,
 * and it runs on the subscribing thread unless subscribeOn moves it. Extractor exceptions arrive
 * as onError.
 */
public final class ExtractorHelper {

    private ExtractorHelper() {
    }

    public static Single<SearchInfo> searchFor(final int serviceId, final String searchString,
                                               final List<String> contentFilter, final String sortFilter) {
        // The service is looked up at subscription time, so an unknown service id fails the Single
        // instead of throwing from this method.
        return Single.fromCallable(() -> SearchInfo.getInfo(NewPipe.getService(serviceId),
                NewPipe.getService(serviceId).getSearchQHFactory()
                        .fromQuery(searchString, contentFilter, sortFilter)));
    }

    public static Single<InfoItemsPage<InfoItem>> getMoreSearchItems(final int serviceId, final String searchString,
                                                                    final List<String> contentFilter,
                                                                    final String sortFilter, final Page page) {
        // The query and filters must match the first search for the page to continue the same
        // results.
        return Single.fromCallable(() -> SearchInfo.getMoreItems(NewPipe.getService(serviceId),
                NewPipe.getService(serviceId).getSearchQHFactory()
                        .fromQuery(searchString, contentFilter, sortFilter), page));
    }

    public static Single<List<String>> suggestionsFor(final int serviceId, final String query) {
        return Single.fromCallable(() -> NewPipe.getService(serviceId).getSuggestionExtractor()
                .suggestionList(query));
    }

    public static Single<StreamInfo> getStreamInfo(final int serviceId, final String url) {
        return Single.fromCallable(() -> StreamInfo.getInfo(NewPipe.getService(serviceId), url));
    }

    public static Single<ChannelInfo> getChannelInfo(final int serviceId, final String url) {
        return Single.fromCallable(() -> ChannelInfo.getInfo(NewPipe.getService(serviceId), url));
    }

    public static Single<InfoItemsPage<StreamInfoItem>> getMoreChannelItems(final int serviceId, final String url,
                                                                            final Page nextPage) {
        // The next page comes from an earlier ChannelInfo or page result for the same url.
        return Single.fromCallable(() -> ChannelInfo.getMoreItems(NewPipe.getService(serviceId), url, nextPage));
    }

    public static Single<PlaylistInfo> getPlaylistInfo(final int serviceId, final String url) {
        return Single.fromCallable(() -> PlaylistInfo.getInfo(NewPipe.getService(serviceId), url));
    }

    public static Single<InfoItemsPage<StreamInfoItem>> getMorePlaylistItems(final int serviceId, final String url,
                                                                             final Page nextPage) {
        return Single.fromCallable(() -> PlaylistInfo.getMoreItems(NewPipe.getService(serviceId), url, nextPage));
    }

    public static Single<KioskInfo> getKioskInfo(final Context context, final int serviceId, final String url) {
        return Single.fromCallable(() -> KioskInfo.getInfo(NewPipe.getService(serviceId), url));
    }
}
