/*
 * Holds one shared audio playlist and playback state for the app, and tells Observable observers
 * about playback changes by passing them a map from Event to DownloadItem. Edits go to
 * initializedPlaylist through the add, remove and set methods, and each of these then calls
 * makePlaylist to rebuild playlist, which is the list getPlaylist returns. setItemPlaying,
 * setStopped and setPaused update itemPlaying, lastPlaying and currentPlaying, then notify
 * observers. The class also trims a hidden cache folder so that only its newest files by
 * modification time are kept.
 */
package com.valnerix.youtube.project.holder;

import android.content.Context;

import com.valnerix.youtube.project.cons.Constant;
import com.valnerix.youtube.project.model.DownloadItem;
import com.valnerix.youtube.project.util.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class AudioPlaylistHolder extends Observable {
    private static final String TAG = AudioPlaylistHolder.class.getSimpleName();
    /**
     * Number of newest cache files that clearCache keeps; with 20 files present, the 7 oldest are
     * deleted.
     */
    private static final int CACHE_LIMIT = 13;
    /**
     * The single shared instance, created lazily by getInstance or newInstance.
     */
    private static AudioPlaylistHolder localPlaylistHolder = null;
    /**
     * The list that edits go to. A list passed to newInstance or setPlaylist is stored by
     * reference, so later changes made by the caller also show up here.
     */
    private List<DownloadItem> initializedPlaylist;
    /**
     * Copy of initializedPlaylist that makePlaylist rebuilds after every change.
     */
    private List<DownloadItem> playlist;
    /**
     * -1 means nothing is playing. setItemPlaying sets it to 0 and setStopped sets it back to -1,
     * while setPaused leaves it unchanged.
     */
    private int currentPlaying = -1;
    private DownloadItem itemPlaying;
    private DownloadItem lastPlaying;
    private boolean isCancel = false;
    /**
     * Static, so it is replaced whenever getInstance gets a non-null context and on every call to
     * newInstance.
     */
    private static Context mContext;
    private File cacheDirectory = new File(Constant.def_location_hidden_cache);
    private File[] cacheFiles;
    /**
     * Set to the uid of the item passed to setItemPlaying.
     */
    private int position = -1;
    // Events passed to observers
    HashMap<Event, DownloadItem> eventsMap;
    private DownloadItem willDownloadMusicItem;

    private AudioPlaylistHolder(Context context, List<DownloadItem> items) {
        initializedPlaylist = items;
        mContext = context;
        makePlaylist();
    }

    /**
     * The first call creates the instance with an empty list. Later calls return the same instance
     * and keep its current playlist.
     */
    public static AudioPlaylistHolder getInstance(Context context) {
        if (context != null) mContext = context;
        if (localPlaylistHolder == null) {
            localPlaylistHolder = new AudioPlaylistHolder(context, new ArrayList<>());
        }
        return localPlaylistHolder;
    }

    /**
     * A null source leaves playlist as it was, including null before any list has been set.
     */
    private void makePlaylist() {
        if (initializedPlaylist == null) return;
        playlist = new ArrayList<>(initializedPlaylist);
    }

    /**
     * Creates the instance with items or, if one already exists, replaces its playlist with items.
     */
    public static synchronized AudioPlaylistHolder newInstance(Context context, List<DownloadItem> items) {
        mContext = context;
        if (localPlaylistHolder == null) {
            localPlaylistHolder = new AudioPlaylistHolder(context, items);
        } else {
            localPlaylistHolder.setPlaylist(items);
        }
        return localPlaylistHolder;
    }

    public DownloadItem getWillDownloadMusicItem() {
        return willDownloadMusicItem;
    }

    public void setWillDownloadMusicItem(DownloadItem willDownloadMusicItem) {
        this.willDownloadMusicItem = willDownloadMusicItem;
    }

    /**
     * Items are matched by source URL. On a match, the passed item takes the existing uid and is
     * returned without being added. Otherwise its uid is the list size before the add, so with 3
     * items it gets uid 3.
     */
    public synchronized DownloadItem addInPlaylist(DownloadItem item) {
        for (DownloadItem downloadItem : initializedPlaylist) {
            if (downloadItem.getSourceUrl().equals(item.getSourceUrl())){
                item.setUid(downloadItem.getUid());
                return item;
            }
        }
        item.setUid(initializedPlaylist.size());
        initializedPlaylist.add(item);
        makePlaylist();
        return item;
    }
    /**
     * Returns the last item added, or a new empty DownloadItem when the list is empty, so the
     * result is never null.
     */
    public DownloadItem getLastVideo() {
        if (initializedPlaylist.size() > 0) {
            return initializedPlaylist.get(initializedPlaylist.size() - 1);
        }
        return new DownloadItem();
    }
    /**
     * Adds the items as they are, with no URL matching and no uid assignment.
     */
    public synchronized void addInPlaylist(List<DownloadItem> items) {
        initializedPlaylist.addAll(items);
        makePlaylist();
    }
    /**
     * index must be in range, or List.remove throws IndexOutOfBoundsException.
     */
    public synchronized void removeFromPlaylist(int index) {
        initializedPlaylist.remove(index);
        makePlaylist();
    }
    /**
     * Removes the first element equal to item and does nothing if there is none.
     */
    public synchronized void removeItemFromPlaylist(DownloadItem item) {
        initializedPlaylist.remove(item);
        makePlaylist();
    }
    public synchronized List<DownloadItem> getPlaylist() {
        return playlist;
    }
    public synchronized void setPlaylist(List<DownloadItem> item) {
        initializedPlaylist = item;
        makePlaylist();
    }

    public synchronized DownloadItem getItemPlaying() {
        return itemPlaying;
    }

    /**
     * If an item is playing, setStopped runs first and sends its own MP_STOP notification. A null
     * item returns after that stop. Otherwise observers get one map holding MP_PLAY for the new
     * item and MP_STOP for lastPlaying.
     */
    public synchronized void setItemPlaying(DownloadItem item) {
        if (currentPlaying != -1) {
            setStopped();
        }
        if (item == null) return;
        position = item.getUid();
        eventsMap = new HashMap<>(1);
        eventsMap.put(Event.MP_PLAY, item);
        // Reads lastPlaying before it is updated below, so it holds the item set by an earlier
        // stop or play, which may be null.
        eventsMap.put(Event.MP_STOP, lastPlaying);
        itemPlaying = item;
        setCurrentPlaying(0);
        if (lastPlaying == null) {
            lastPlaying = new DownloadItem(item);
        } else {
            setLastPlaying(item);
        }
        // Observable skips notifyObservers unless setChanged is called first.
        setChanged();
        notifyObservers(eventsMap);
    }

    public synchronized DownloadItem getLastPlaying() {
        return lastPlaying;
    }

    public synchronized void setLastPlaying(DownloadItem lastPlaying) {
        this.lastPlaying = lastPlaying;
    }

    public synchronized void setCurrentPlaying(int ind) {
        currentPlaying = ind;
    }

    public synchronized int getCurrentPlaying() {
        return currentPlaying;
    }

    public synchronized void setShuffleState() {
        makePlaylist();
    }

    /**
     * Notifies MP_STOP with the current item, which may be null, keeps a DownloadItem built from
     * that item in lastPlaying, and clears the playing state.
     */
    public synchronized void setStopped() {
        HashMap<Event, DownloadItem> eventsMap = new HashMap<>(1);
        eventsMap.put(Event.MP_STOP, itemPlaying);
        if (itemPlaying != null) {
            lastPlaying = new DownloadItem(itemPlaying);
        }
        currentPlaying = -1;
        itemPlaying = null;
        setChanged();
        notifyObservers(eventsMap);
    }

    /**
     * Does the same as setStopped but keeps currentPlaying. A later setItemPlaying therefore still
     * calls setStopped first.
     */
    public synchronized void setPaused() {
        HashMap<Event, DownloadItem> eventsMap = new HashMap<>(1);
        eventsMap.put(Event.MP_STOP, itemPlaying);
        if (itemPlaying != null) {
            lastPlaying = new DownloadItem(itemPlaying);
        }
        itemPlaying = null;
        setChanged();
        notifyObservers(eventsMap);
    }

    /**
     * Files come back sorted oldest first, so the loop deletes the first length minus CACHE_LIMIT
     * of them. The result of delete is ignored.
     */
    public void clearCache() {
        File[] cacheFiles = getCacheFiles();
        if (cacheFiles != null && cacheFiles.length > CACHE_LIMIT) {
            for (int i = 0; i < (cacheFiles.length) - CACHE_LIMIT; i++) {
                cacheFiles[i].delete();
            }
        }
    }

    /**
     * listFiles returns null if the directory is missing or is not a directory. Files are sorted
     * by lastModified in ascending order, and the array is also stored in the cacheFiles field.
     */
    public File[] getCacheFiles() {
        cacheFiles = cacheDirectory.listFiles();
        if (cacheFiles != null && cacheFiles.length > 0) {
            Arrays.sort(cacheFiles, (file, file1) -> Long.valueOf(file.lastModified()).compareTo(file1.lastModified()));
        }
        return cacheFiles;
    }
}
