package com.pelverel.theoffspringlagulawas;

final class Audio307791_TrackInfoCallback implements InfoCallback {
   final Audio307791 this$0;
   final AudioItem val$infoItem;

   Audio307791_TrackInfoCallback(Audio307791 audio307791, AudioItem audioItem) {
      this.this$0 = audio307791;
      this.val$infoItem = audioItem;
   }

   /**
    * With null trackInfo, artist, album and year become empty strings. Shoutcast is always cleared,
    * and title and description always come from the captured item. Dialog 3 is removed first, and
    * dialog 2 is shown only after showingTrackInfo is set.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio307791.endTrackInfoFetch(this.this$0);
      this.this$0.trackInfoTitle = this.val$infoItem.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$infoItem.description;
      Audio307791.scrollTrackInfoToTop(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
