/*
 * Tests the playlist manager service by calling its intent handler directly and recording the
 * local broadcasts it sends. setUp clears the shared current playlist, registers one receiver for
 * the five result broadcasts, and creates the service. Each run call then empties the record,
 * handles one intent, idles the main looper so the broadcasts arrive, and returns them as "ACTION
 * STATUS FILENAME|" entries. The tests cover save and load round trips, load and save failures,
 * expanding from resource arrays, cancelling, and the flags read from the stored status.
 */
package com.fennorex.locko.music;

import static android.os.Looper.getMainLooper;
import static com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.fennorex.locko.music.Audioplayer_1578063116_844abb58f9.PlaylistManager";
    /**
     * Extra keys use their own prefix, separate from the one for actions and broadcasts.
     */
    private static final String EXTRA = "com.fennorex.locko.music.PlaylistManager.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final StringBuilder got = new StringBuilder();
    private Audioplayer_1578063116_844abb58f9_PlaylistManager manager;

    @Before
    public void setUp() {
        // The current playlist is static state shared across tests, so each test starts with none.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(PREFIX + ".broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Strips PREFIX plus ".broadcast." (11 characters), so PREFIX +
                // ".broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED". An absent extra is
                // recorded as "null".
                got.append(i.getAction().substring(PREFIX.length() + 11)).append(' ')
                        .append(i.getStringExtra(EXTRA + "STATUS")).append(' ')
                        .append(i.getStringExtra(EXTRA + "FILENAME")).append('|');
            }
        }, filter);
        // create() runs the service's onCreate before any test calls onHandleIntent.
        manager = Robolectric.buildService(Audioplayer_1578063116_844abb58f9_PlaylistManager.class).create().get();
    }

    private static Intent intent(String action, String filename) {
        return new Intent(PREFIX + ".action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the intent in the manager and returns the broadcasts it sent. */
    private String run(Intent intent) {
        // Clearing first means the result holds only this intent's broadcasts.
        got.setLength(0);
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so idling it delivers them
        // before the record is read.
        shadowOf(getMainLooper()).idle();
        return got.toString();
    }

    private static Intent expand(int trackTypes) {
        // Framework arrays serve as test data. The success case needs all four arrays of equal
        // length, and organizationTypes is passed as the one that does not match.
        return intent("EXPAND", "e").putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static void setCurrent(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name");
        expander.attributes.put("a", "b");
        setCurrentPlaylist(expander
                .addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {null}, new String[] {"y"}).expand());
    }

    @Test
    public void savedPlaylistLoadsBack() {
        setCurrent("id");
        assertEquals("PLAYLIST_SAVED null p|", run(intent("SAVE", "p")));
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null p|", run(intent("LOAD", "p")));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("id name b t y", loaded.id + " " + loaded.name + " " + loaded.attributes.get("a")
                + " " + loaded.tracks.get(0).title + " " + loaded.tracks.get(0).trackType);
        assertEquals(PlaylistStatus.FRESH, readStatus(manager));
    }

    @Test
    public void failedLoadsSayWhy() throws Exception {
        // A null filename is reported as ERROR, while a missing file is reported as
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING null|", run(intent("LOAD", null)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND m|", run(intent("LOAD", "m")));
        try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            // Writes a file that exists but cannot be read back as a playlist.
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 9});
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING bad|", run(intent("LOAD", "bad")));
        setCurrent("id");
        run(intent("SAVE", "p"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE p|", run(intent("LOAD", "p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // createLoadIntent turns the age check off.
        assertEquals("PLAYLIST_LOADED null p|",
                run(createLoadIntent(app, "p")));
    }

    @Test
    public void saveNeedsPlaylistAndFilename() {
        assertEquals("ERROR ERROR_SAVING p|", run(intent("SAVE", "p")));
        setCurrent("id");
        assertEquals("ERROR ERROR_SAVING null|", run(intent("SAVE", null)));
    }

    @Test
    public void expandAddsTracksAndSaves() {
        setCurrent("id");
        // With SAVE_AFTER_EXPANDING, the expanded broadcast comes first, then the save under the
        // same filename.
        assertEquals("PLAYLIST_EXPANDED null e|PLAYLIST_SAVED null e|", run(expand(android.R.array.imProtocols)));
        String[] titles = app.getResources().getStringArray(android.R.array.imProtocols);
        assertEquals(titles.length, getCurrentPlaylist().tracks.size());
        // The track count equals the array length, so the earlier track "f" is not kept, while
        // attribute a survives the expansion.
        assertEquals(titles[1] + " b", getCurrentPlaylist().tracks.get(1).title + " " + getCurrentPlaylist().attributes.get("a"));
        setCurrentPlaylist(null);
        // Reloading from "e" proves the expanded playlist reached the file.
        run(intent("LOAD", "e"));
        assertEquals(titles.length, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandFailsWithoutPlaylistOrOnUnequalArrays() {
        assertEquals("ERROR ERROR_EXPANDING null|", run(expand(android.R.array.imProtocols)));
        setCurrent("id");
        Playlist before = getCurrentPlaylist();
        assertEquals("ERROR ERROR_EXPANDING null|", run(expand(android.R.array.organizationTypes)));
        // A failed expansion leaves the current playlist unchanged.
        assertEquals(before, getCurrentPlaylist());
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        setCurrent("id");
        run(intent("SAVE", "p"));
        // Cancel goes through onStartCommand, and both the load and the expansion that follow
        // report as cancelled.
        manager.onStartCommand(new Intent(PREFIX + ".action.CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING p|", run(intent("LOAD", "p")));
        assertEquals("ERROR CANCELLED_EXPANDING null|", run(expand(android.R.array.imProtocols)));
    }

    @Test
    public void storedStatus() {
        // With no stored status, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(manager));
        assertEquals("false true false", flags("LOADING"));
        assertEquals("true true true", flags("EXPANDING"));
        assertEquals("false false true", flags("SAVING"));
        assertEquals("false false false", flags("SAVED"));
    }

    private String flags(String status) {
        // Writes the status string into the manager's preferences, then reads the three flags. For
        // example, EXPANDING sets all three, LOADING sets only loading-or-expanding, and SAVED
        // sets none.
        app.getSharedPreferences(PREFIX, Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
        return isExpanding(manager) + " "
                + isLoadingOrExpanding(manager) + " "
                + isSavingOrExpanding(manager);
    }
}
