/*
 * Tests Playlist by itself: building items from parallel arrays, moving through tracks under each
 * repeat mode and under shuffle, parsing PLS and M3U text, and saving and loading through
 * PlaylistLoader. The playlist helper builds numbered remote tracks with a chosen repeat mode. The
 * save test also writes an item into a Bundle, flattens it to a Parcel and reads it back.
 */
package com.mivorio.dev295341.app393166;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int tracks, Playlist.RepeatMode repeat) {
        // tracks = 2 gives track0.mp3 and track1.mp3, titled "Track 0" and "Track 1".
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://radio.example.com/track" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        // The description and type arrays are empty, shorter than the file list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name").expand(files, titles, new String[0], new String[0]);
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void buildsItsTracksFromTheArrays() {
        // Here a relative path is expected as ASSET, a plain URL as REMOTE_FILE, a URL with a port
        // as LIVE_STREAM, and a URL marked "stream" as LIVE_STREAM too.
        Playlist playlist = new Playlist.PlaylistExpander("Radio/list", "Radio/list").expand(
                new String[]{"sounds/chime.ogg", "http://files.example.com/a.mp3", "http://live.example.com:8000/stream", "http://live.example.com/b"},
                new String[]{"Chime", "A", "Live", "B"},
                new String[]{"Bundled", "Remote", "On air", ""},
                new String[]{"", "", "", "stream"}).build();

        assertEquals(4, playlist.size());
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
        assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(1).type);
        assertEquals(AudioItem.Type.LIVE_STREAM, playlist.getItem(2).type);
        assertEquals(AudioItem.Type.LIVE_STREAM, playlist.getItem(3).type);
        assertEquals("Remote", playlist.getItem(1).description);
        // A new playlist has no current track, shown as index -1.
        assertEquals(-1, playlist.getCurrentIndex());
        // An index past the last item gives null, not an exception.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // From index -1, next moves to the first track, 0.
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        // With repeat OFF, previous at the first track fails and the index stays at 0.
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat OFF, the end of the last track returns false and the index stays at 2.
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when a track ends; a manual next still advances and fails past
        // the last track.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: from 2, next gives 0, and previous from 0 gives 2.
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // An empty list cannot advance, even under ALL_TRACKS.
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceARound() {
        Playlist playlist = playlist(8, Playlist.RepeatMode.ALL_TRACKS);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.setCurrentIndex(3);
        Set<Integer> seen = new HashSet<>();
        seen.add(3);
        // Seven more tracks after track 3 must all be new, so one round covers all 8 without a
        // repeat.
        for (int i = 0; i < 7; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            assertTrue("track " + playlist.getCurrentIndex() + " again", seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, seen.size());
        // Once every track has played, ALL_TRACKS lets the shuffle go on.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void parsesPlsAndM3uFiles() {
        // Entry 1 has a port and is expected as LIVE_STREAM. Entry 2 has no title, so it stays
        // null, and it gets the description passed to the parser.
        List<AudioItem> pls = Playlist.parsePls("[playlist]\nNumberOfEntries=2\nFile1=http://live.example.com:8000/\nTitle1=Main\n"
                + "File2=http://files.example.com/news.mp3\nLength2=-1\nVersion=2\n", "desc");
        assertEquals(2, pls.size());
        assertEquals("Main", pls.get(0).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, pls.get(0).type);
        assertEquals(AudioItem.Type.REMOTE_FILE, pls.get(1).type);
        assertNull(pls.get(1).title);
        assertEquals("desc", pls.get(1).description);
        // Numbering may also start at File0; both entries are read.
        List<AudioItem> fromZero = Playlist.parsePls("[playlist]\nFile0=http://files.example.com/0.mp3\nFile1=http://files.example.com/1.mp3\n", null);
        assertEquals("http://files.example.com/0.mp3", fromZero.get(0).uri);
        assertEquals(2, fromZero.size());

        // The EXTINF title goes to the URL that follows it, and the blank line adds no item.
        List<AudioItem> m3u = Playlist.parseM3u("#EXTM3U\n#EXTINF:-1,Night show\nhttp://live.example.com/night\n\n"
                + "http://files.example.com/a.ogg\n", null);
        assertEquals(2, m3u.size());
        assertEquals("Night show", m3u.get(0).title);
        assertEquals("http://files.example.com/a.ogg", m3u.get(1).uri);
        assertNull(m3u.get(1).title);

        // Text without the [playlist] header gives no items, and neither does an HTML page given
        // to the M3U parser.
        assertTrue(Playlist.parsePls("File1=http://no.header.example.com/\n<html>not a playlist</html>", null).isEmpty());
        assertTrue(Playlist.parseM3u("<html><body>Not found</body></html>", null).isEmpty());
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio/list", "Radio/list")
                .expand(new String[]{"a.ogg", "http://live.example.com/"}, new String[]{"A", "Live"}, new String[]{"d", ""}, new String[]{"", ""});
        expander.description = "About";
        expander.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        Playlist saved = expander.build();
        // Taken before the save, so the loaded timestamp must be at least this value.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist loaded = loader.getPlaylist(app);

        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals("About", loaded.description);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
        }

        // and an item goes into a Bundle and back, as the screens keep it
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", saved.getItem(1));
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // AudioItem's class loader lets the Bundle find the parcelable class when it is read back.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        assertTrue(saved.getItem(1).isSameAs((AudioItem) restored.getParcelable("item")));
    }

    @Test
    public void loadOfAMissingOrBrokenFileFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // load throws FileNotFoundException for a file that was never written.
            new Playlist.PlaylistLoader().load(app, "never-saved.json");
            fail("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }

        try (java.io.OutputStream out = app.openFileOutput("broken.json", 0)) {
            // Cut-off JSON does not make load throw; the loader reports it through hasFailed.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "broken.json");
        assertTrue(loader.hasFailed());
    }
}
