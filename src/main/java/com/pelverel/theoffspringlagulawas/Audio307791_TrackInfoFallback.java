/*
 * Runnable that opens the track info dialog when there is no metadata to add for the captured
 * item. It takes the same steps in the same order as the success callback: remove dialog 3, end
 * the fetch, fill the fields, scroll to the top, set showingTrackInfo, then show dialog 2.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307791_TrackInfoFallback implements Runnable {
   final Audio307791 activity;
   final AudioItem item;

   Audio307791_TrackInfoFallback(Audio307791 screen, AudioItem audioItem) {
      this.activity = screen;
      this.item = audioItem;
   }

   /**
    * Fallback when no info is available. It shows the same dialog as a successful load, with title
    * and description from the item and every other field empty.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio307791.endTrackInfoFetch(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio307791.scrollTrackInfoToTop(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
