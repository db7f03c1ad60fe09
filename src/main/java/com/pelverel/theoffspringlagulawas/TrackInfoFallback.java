/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared. It takes the same steps as TrackInfoCallback given a null
 * result, packaged as a Runnable.
 */
package com.pelverel.theoffspringlagulawas;

final class TrackInfoFallback implements Runnable {
  final AudioItem item;
  final Audio307803 outer;

  TrackInfoFallback(Audio307803 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audio307803.endTrackInfoFetch(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio307803.scrollTrackInfoToTop(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
