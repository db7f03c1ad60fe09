/*
 * Builds a three-track playlist and shows it through an AudioListAdapter inside a bare Activity:
 * one asset, one remote track not downloaded, and one remote track that the registered cache marks
 * as downloaded. The laid-out rows are then read through ScreenRows. The test checks each row's
 * title and state text, and the menu groups each row's context menu receives. The screen's own
 * group 6 comes first, then groups that vary with the track's type and cache state.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    private static final String CACHEABLE = "http://127.0.0.1/cacheable.mp3";
    private static final String DOWNLOADED = "http://127.0.0.1/downloaded.mp3";

    @Test
    public void rowsShowTitlesAndMarksAndAddGroupsByState() {
        // Only DOWNLOADED is marked, and it is the map registered under audio_cache.dat that makes
        // row 2 read as cached.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(DOWNLOADED, true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        Playlist playlist = new Playlist.PlaylistExpander("list", null).expand(
                new String[] { "track_1.mp3", CACHEABLE, DOWNLOADED },
                new String[] { "Track 1", "Cacheable", "Downloaded" },
                new String[] { "First", "", "" },
                new String[] { "ASSET", "REMOTE", "REMOTE" }).build();
        // Index 0 in state Playing gives row 0 the playing mark; rows 1 and 2 show only what their
        // cache state gives, empty and cached.
        playlist.setCurrentIndex(0);
        playlist.playbackState = AudioService.PlaybackState.Playing;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setId(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The screen's own menu comes first: group 6, track info
        list.setAdapter(new AudioListAdapter(activity, position -> { }, (menu, position) -> menu.add(6, position, 0, "Info"),
                playlist, R.layout.audio_list_row));
        activity.setContentView(list);
        ScreenRows.layOut(activity);

        assertEquals("Track 1", ScreenRows.text(activity, 0, R.id.row_title));
        assertEquals(activity.getString(R.string.row_state_playing), ScreenRows.text(activity, 0, R.id.row_state));
        assertEquals("", ScreenRows.text(activity, 1, R.id.row_state));
        assertEquals(activity.getString(R.string.row_state_cached), ScreenRows.text(activity, 2, R.id.row_state));

        // Every row starts with group 6 from the callback above; the groups after it differ
        // between the asset row, the remote row not downloaded and the downloaded row.
        assertEquals(List.of(6, 16, 17), ScreenRows.groups(activity, 0));
        assertEquals(List.of(6, 11, 12), ScreenRows.groups(activity, 1));
        assertEquals(List.of(6, 14, 18, 19), ScreenRows.groups(activity, 2));
    }
}
