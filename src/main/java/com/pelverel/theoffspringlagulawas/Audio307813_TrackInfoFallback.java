/*
 * Runnable that fills the Audio307813 activity's track fields from an AudioItem alone, for when no
 * track info could be read, and then opens the info dialog. It calls the activity's static
 * resetTrackInfo, updateTrackInfoView and prepareTrackInfo around the field writes and marks
 * trackInfoShown. It holds the activity and item given at construction.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Fallback when no track info is available: title and description come from the item and every
 * other field is blank. Here the view is updated before the fields are set.
 */
final class Audio307813_TrackInfoFallback
        implements Runnable {
    final Audio307813 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio307813.resetTrackInfo(this.activity);
        Audio307813.updateTrackInfoView(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio307813.prepareTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }

    Audio307813_TrackInfoFallback(final Audio307813 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
