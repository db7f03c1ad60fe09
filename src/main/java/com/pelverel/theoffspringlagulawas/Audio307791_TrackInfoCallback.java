/*
 * Turns the metadata result for one captured item into the track info dialog on the given
 * activity. onTrackInfo closes progress dialog 3 and ends the fetch through
 * Audio307791.endTrackInfoFetch. It then copies the fields into the activity, resets the scroll
 * through scrollTrackInfoToTop, and opens dialog 2.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307791_TrackInfoCallback implements InfoCallback {
   final Audio307791 activity;
   /**
    * Captured when the callback is built, so the title and description match the row that was
    * chosen even if the activity's selection changes later.
    */
   final AudioItem item;

   Audio307791_TrackInfoCallback(Audio307791 screen, AudioItem audioItem) {
      this.activity = screen;
      this.item = audioItem;
   }

   /**
    * With null trackInfo, artist, album and year become empty strings. Shoutcast is always cleared,
    * and title and description always come from the captured item. Dialog 3 is removed first, and
    * dialog 2 is shown only after showingTrackInfo is set.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Audio307791.endTrackInfoFetch(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio307791.scrollTrackInfoToTop(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
