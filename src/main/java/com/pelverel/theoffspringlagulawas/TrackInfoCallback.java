/*
 * Fills the activity's track-info fields from a fetched TrackInfo for one item, then opens dialog
 * 2 after removing dialog 3 and ending the fetch. A null result leaves artist, album and year
 * empty, while title and description always come from the item itself.
 */
package com.pelverel.theoffspringlagulawas;

final class TrackInfoCallback implements InfoCallback {
  final AudioItem item;
  final Audio307803 outer;

  TrackInfoCallback(Audio307803 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.outer.removeDialog(3);
    Audio307803.endTrackInfoFetch(this.outer);

    this.outer.trackInfoTitle = this.item.title;
    if (result != null) {
      this.outer.trackInfoArtist = result.artist;

      this.outer.trackInfoAlbum = result.album;

      this.outer.trackInfoYear = result.year;
    } else {
      this.outer.trackInfoArtist = "";

      this.outer.trackInfoAlbum = "";

      this.outer.trackInfoYear = "";
    }
    // The shoutcast field is cleared whether or not a result arrived.
    this.outer.trackInfoShoutcast = "";

    this.outer.trackInfoDescription = this.item.description;
    Audio307803.scrollTrackInfoToTop(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
