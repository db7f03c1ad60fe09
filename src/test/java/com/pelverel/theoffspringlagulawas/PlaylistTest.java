/*
 * Checks Playlist's stepping rules without any screen or service. A list is built from plain names
 * through PlaylistExpander, and advance and previous are then driven under each repeat mode and
 * under shuffle. Each step asserts both the boolean result and the index it leaves. The shuffle
 * case also checks that shuffling changes only the play order, not which uri sits at which row.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds count asset rows named "track_i.mp3". The same array is passed as the first three
     * expand arguments, and the shuffle test relies on getUri(i) returning that name.
     */
    private static Playlist rows(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track_" + i + ".mp3";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistExpander("Audio/list", null).expand(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // With three rows and no repeat mode set, row 2 is the end. advance returns false for
        // either reason and leaves the index at 2, and previous at row 0 returns false.
        Playlist playlist = rows(3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        // ONE_TRACK holds only AUTOMATIC advances on the same row, so 1 stays 1. A MANUAL advance
        // moves on from 1 to 2, and at the last row it still returns false.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: from row 2 an automatic advance goes to 0, and previous from
        // 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEveryRowOnceAndLeavesRowsInPlace() {
        Playlist playlist = rows(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // Shuffling while row 3 is current must keep row 3 current, so the shuffled order starts
        // from what is already playing.
        playlist.shuffle();
        assertEquals(3, playlist.getCurrentIndex());

        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertEquals(5, new HashSet<>(played).size());
        // After the loop the last played row is current, so each previous steps back one entry in
        // played order, from played[3] down to played[0]. One more previous at the start of the
        // order then fails.
        for (int i = 3; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(played.get(i).intValue(), playlist.getCurrentIndex());
        }
        assertFalse(playlist.previous());
        for (int i = 0; i < 5; i++) {
            assertEquals("track_" + i + ".mp3", playlist.getUri(i));
        }
    }
}
