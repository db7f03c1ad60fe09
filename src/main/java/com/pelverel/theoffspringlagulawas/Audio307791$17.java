package com.pelverel.theoffspringlagulawas;

final class Audio307791$17 implements InfoCallback {
   final Audio307791 this$0;
   final AudioItem val$infoItem;

   Audio307791$17(Audio307791 audio307791, AudioItem audioItem) {
      this.this$0 = audio307791;
      this.val$infoItem = audioItem;
   }

   /**
    * With null trackInfo, artist, album and year become empty strings. Genre is always cleared,
    * and title and description always come from the captured item. Dialog 3 is removed first, and
    * dialog 2 is shown only after showingTrackInfo is set.
    */
   @Override
   public final void onInfoLoaded(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio307791.access$5300(this.this$0);
      this.this$0.trackTitle = this.val$infoItem.title;
      if(trackInfo != null) {
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
         this.this$0.trackYear = trackInfo.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackGenre = "";
      this.this$0.trackDescription = this.val$infoItem.description;
      Audio307791.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio307791.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
