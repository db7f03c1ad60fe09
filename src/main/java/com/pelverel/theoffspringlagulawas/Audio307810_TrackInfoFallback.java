/*
 * Runnable that ends a track info fetch on an Audio307810 screen when no lookup data exists. Every
 * trackInfo field is overwritten before showDialog(2), so values from an earlier track cannot show
 * up in the dialog. Dialog 3 is closed first.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307810_TrackInfoFallback implements Runnable {
    final Audio307810 owner;
    final AudioItem item;

   Audio307810_TrackInfoFallback(Audio307810 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Same display as the track info callback but without a lookup result. Only title and
    * description come from the item; the other fields are cleared.
    */
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio307810.endTrackInfoFetch(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio307810.scrollTrackInfoToTop(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
