/*
 * Runs playlist load, expand and save jobs for the music player as a background service and
 * reports each outcome as a local broadcast. IntentService hands the queued intents one at a time
 * to onHandleIntent on its worker thread, while onStartCommand runs on the main thread, so a
 * CANCEL takes effect there at once instead of waiting its turn in the queue. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, and the static helpers read
 * that stored value without a running instance. A static current playlist is shared state: load
 * and expand broadcasts replace it, and save and expand read it.
 */
package com.fennorex.locko.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 * This is essentially a wrapper around {@link Playlist.PlaylistStorage} and {@link Playlist.PlaylistExpander}.
 * <p />
 * The service handles intents with an {@code action} of:
 * <ul>
 * <li>{@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.LOAD"} to load a playlist</li>
 * <li>{@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.EXPAND"} to expand the current playlist</li>
 * <li>{@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.SAVE"} to save the current playlist</li>
 * <li>{@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.CANCEL"} to cancel any current
 * operation</li>
 * </ul>
 * The {@code Intent}s may take these extras:
 * <ul>
 * <li>For {@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.LOAD"}:
 * <ul>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.FILENAME"}: the name of the playlist file to load.</li>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.MAX_AGE_MILLISECS"} (optional, default: one day): if this parameter's
 * value is greater than 0 then the playlist is only accepted if its age (i.e. current time - stored timestamp) is no more
 * than this many milliseconds.</li>
 * </ul>
 * </li>
 * <li>For {@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.EXPAND"}:
 * <ul>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.FILES_RES_ID"}: string array resource with the files.</li>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.TITLES_RES_ID"}: string array resource with the titles.</li>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID"}: string array resource with the descriptions.</li>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.TRACK_TYPES_RES_ID"}: string array resource with the track types.</li>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING"} (optional; type: {@code boolean}): if {@code true}
 * the expanded playlist is saved right after expanding.</li>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.FILENAME"} (optional): the filename under which the expanded playlist is saved.</li>
 * </ul>
 * </li>
 * <li>For {@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.SAVE"}:
 * <ul>
 * <li>{@code "com.fennorex.locko.music.PlaylistManager.extra.FILENAME"}: the name of the playlist file to save.</li>
 * </ul>
 * </li>
 * <li>For {@code "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager.action.CANCEL"}:
 * <ul>
 * <li> No extra parametres are needed. Any current operation is simply cancelled.</li>
 * </ul>
 * </li>
 * </ul>
 * Results and errors are sent as local broadcasts; the current status is also stored in the shared preferences.
 *
 * @see Playlist
 * @see Playlist.PlaylistStorage
 * @see Playlist.PlaylistExpander
 * @see PlaylistStatus
 */

public class Audioplayer_1578063116_844abb58f9_PlaylistManager extends IntentService {

    /**
     * Base for the action and broadcast names and also the shared-preferences file name; the extra
     * keys use a different prefix.
     */
    private static final String PREFIX = "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager";

    /**
     * Both action and broadcast names start with this, for example PREFIX + ".action.LOAD" and
     * PREFIX + ".broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }
    /**
     * Compared with equals in onStartCommand and onHandleIntent; CANCEL has no branch in
     * onHandleIntent and is acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    /**
     * Names of the local broadcasts sent through broadcastManager; receivers register for these
     * exact strings.
     */
    private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Extra keys lack the class-name part used in PREFIX, so callers must use these constants and
     * not derive them from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.fennorex.locko.music.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * Only outgoing broadcasts carry these two extras, the playlist id and the status name.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+".STATUS";

    /** Default maximum age of a loaded playlist: one day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * readStatus opens this same file and key, so other components see what setStatus wrote.
     */
    private static final String PREFERENCES_NAME = PREFIX;
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread; broadcastError and
     * broadcastPlaylistNotLoaded send its current name, so setStatus must come before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The manager used to send the local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each job and touched from the main thread by CANCEL and onDestroy, which mark
     * them cancelled while the worker uses them.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance; stays null until a load or expand
     * broadcast, or setCurrentPlaylist, assigns it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set by CANCEL and checked after a load and before an expansion starts; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Creates the intent that starts loading a playlist without an age limit.
     * @param context the context starting the service.
     * @param fileName name of the file to load.
     * @return the intent to start this service with.
     */
    static Intent createLoadIntent(final Context context, final String fileName){
		// Explicit intent aimed at this service class, with ACTION_LOAD as its action.
		final Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1578063116_844abb58f9_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A value of 0 turns off the age check in loadPlaylist, so the one-day default applies
        // only when a caller omits this extra.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1578063116_844abb58f9_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise maps the stored enum name back
     * through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreference = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreference != null && statusPreference.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPreference.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1578063116_844abb58f9_PlaylistManager() {
        super("Audioplayer_1578063116_844abb58f9_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to be created before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so a playlist being written is not abandoned; a
        // pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && 
               (playlistStorage.state == Playlist.PlaylistStorage.StorageState.PENDING
             || playlistStorage.state == Playlist.PlaylistStorage.StorageState.RUNNING)) {
                playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        // An expander that is already finished or cancelled is not cancelled again.
        if (playlistExpander != null &&
           (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
            playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can flag a load or
        // expansion that is running on the worker.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistStorage) {
                    playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // Asks the framework to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                this.stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included, where it matches
        // no branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist sets the outcome status (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns a playlist only when the status is FRESH.
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation overrides the result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is broadcast.
                if (cancelled
                 || (   playlistStorage != null
                     && playlistStorage.isCancelled())
                 || (   playlistExpander != null 
                     && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result sends NOT_LOADED carrying the status from loadPlaylist, for
                // example STALE or NOT_FOUND, so receivers learn why.
                if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(fileName, loadedPlaylist);
                } else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; savePlaylist turns a null playlist or missing
                // name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Held in a local variable so that later changes to the static field do not affect
				// this expansion.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
					return;
				}
                String oldPlaylistId = oldPlaylist.id;
                String expandedTracklistFilename = null;
                Playlist expandedPlaylist = null;
                // Missing resource ids come back as 0 and are passed on to getStringArray
                // unchanged.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; with the flag
                // true, savePlaylist then rejects the name and broadcasts ERROR_SAVING after the
                // expanded broadcast.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    // No checks for 0 values of the resource ids.
                    final Resources resources = this.getResources();
                    // With no resources, expandedPlaylist stays null and the code below reports
                    // ERROR_EXPANDING.
                    if (resources != null) {
                        // The new expander keeps the old playlist's id and name; the four
                        // assignments below share the old playlist's objects by reference.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        playlistExpander.attributes = oldPlaylist.attributes;
                        playlistExpander.settings = oldPlaylist.settings;
                        playlistExpander.options = oldPlaylist.options;
                        playlistExpander.extras = oldPlaylist.extras;
                        // addTracks returns the expander so expand can be chained; the four arrays
                        // are passed side by side.
                        expandedPlaylist = playlistExpander.addTracks(files,
                                titles, descriptions, trackTypes).expand();
                    }
                }
                // A cancel that arrives during expand wins over any result that was produced.
                if (playlistExpander != null) {
                    if (playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                }
                // The status becomes EXPANDED before the broadcast, and the broadcast sets
                // currentPlaylist to the expanded one before the optional save, which moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    expandedTracklistFilename = filename;
                    broadcastPlaylistExpanded(expandedTracklistFilename, expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, expandedTracklistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // expandedTracklistFilename is still null on this path, so the error broadcast
                    // carries only the old playlist id.
                    broadcastError(expandedTracklistFilename, oldPlaylistId);
                }
            }
        }
    }

    /**
     * Stores a new storage object in the field before loading, so a CANCEL arriving meanwhile
     * marks this instance.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStorage = new Playlist.PlaylistStorage();
        Playlist loadedPlaylist = null;
        try {
            // Taken before the load so the time spent reading is not counted in the playlist's
            // age.
            long currentTimestamp = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            // If the storage was cancelled or disposed, the status stays LOADING and null is
            // returned; if it was not cancelled, the caller then broadcasts NOT_LOADED with status
            // LOADING.
            if (!playlistStorage.isCancelled() && playlistStorage.state != Playlist.PlaylistStorage.StorageState.DISPOSED) {
                // A max age of 0 or less disables the age check; otherwise a playlist
                // that is too old (or dated in the future) is rejected as stale.
                long tracklistAgeMillisecs = currentTimestamp - playlistStorage.timestamp;
                // Example with a limit of 86400000: a timestamp 1000 ms old gives FRESH, one
                // 90000000 ms old gives STALE, and one 5000 ms in the future gives age -5000 and
                // therefore STALE.
                if ((maxAgeMillisecs <= 0) ||
                    (tracklistAgeMillisecs >= 0 && tracklistAgeMillisecs <= maxAgeMillisecs)) {
                    // The playlist is built from the loaded storage and AudioService is notified
                    // before the caller broadcasts it.
                    loadedPlaylist = new Playlist(playlistStorage, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist toBeSavedPlaylist, String filename) {
        // An empty or null filename, or no playlist, fails before any storage object is created.
        if (null == toBeSavedPlaylist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so CANCEL marks this storage; onDestroy skips it while the status is
        // SAVING.
        playlistStorage = new Playlist.PlaylistStorage(toBeSavedPlaylist);
        try {
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored value in step; every status change in the class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences statusPreference = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreference != null) {
            SharedPreferences.Editor statusEditor = statusPreference.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns; its boolean result is ignored.
                statusEditor.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
       }
    }
    
    private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the static playlist is replaced before receivers are told, here by
            // the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell STALE, NOT_FOUND, ERROR_LOADING or LOADING apart through this status
        // name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is at send time; the filename and id extras are added only when
        // they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
