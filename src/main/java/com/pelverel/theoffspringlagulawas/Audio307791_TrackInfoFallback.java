package com.pelverel.theoffspringlagulawas;

final class Audio307791_TrackInfoFallback implements Runnable {
   final Audio307791 this$0;
   final AudioItem val$infoItem;

   Audio307791_TrackInfoFallback(Audio307791 audio307791, AudioItem audioItem) {
      this.this$0 = audio307791;
      this.val$infoItem = audioItem;
   }

   /**
    * Fallback when no info is available. It shows the same dialog as a successful load, with title
    * and description from the item and every other field empty.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio307791.endTrackInfoFetch(this.this$0);
      this.this$0.trackInfoTitle = this.val$infoItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$infoItem.description;
      Audio307791.scrollTrackInfoToTop(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
