/*
 * Receives TrackInfo for one AudioItem, writes it into the Audio307813 activity's track fields and
 * then opens the info dialog. The title and description always come from the item, and the
 * shoutcast field is always blanked. The activity's static helpers run in a set sequence:
 * resetTrackInfo, then the field writes, prepareTrackInfo, trackInfoShown, updateTrackInfoView and
 * finally showDialog.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Closes dialog 3, refills the track fields, then shows dialog 2. Reset runs first so no field
 * from the previous track remains. A null info blanks artist, album and year.
 */
final class Audio307813_TrackInfoCallback
        implements InfoCallback {
    final Audio307813 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        Audio307813.resetTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio307813.prepareTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        Audio307813.updateTrackInfoView(this.activity);
        this.activity.showDialog(2);
    }

    Audio307813_TrackInfoCallback(final Audio307813 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
