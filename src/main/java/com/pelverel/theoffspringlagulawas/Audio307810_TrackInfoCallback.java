/*
 * Handles a track info lookup result for an Audio307810 screen. It closes dialog 3, ends the fetch
 * and fills title, description and the lookup's artist, album and year, which are blank when info
 * is null. It then clears the shoutcast field, scrolls the info view to the top and shows dialog
 * 2.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307810_TrackInfoCallback implements InfoCallback {
    final Audio307810 owner;
    final AudioItem item;

   Audio307810_TrackInfoCallback(Audio307810 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio307810.endTrackInfoFetch(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio307810.scrollTrackInfoToTop(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
