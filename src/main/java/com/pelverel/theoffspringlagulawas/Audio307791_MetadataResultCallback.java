/*
 * Passes a metadata fetch outcome for one item back to Audio307791: results go to
 * showFetchedTrackInfo, and error messages are kept in lastBadHtml.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307791_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
   final Audio307791 activity;
   final AudioItem item;

   Audio307791_MetadataResultCallback(Audio307791 screen, AudioItem audioItem) {
      this.activity = screen;
      this.item = audioItem;
   }

   /**
    * Codes -1 and -3 record the message on the outer object; -2 and every other code are ignored.
    */
   @Override
   public final void onError(String message, int errorCode) {
      switch(errorCode) {
      case -3:
         // For -3, the break leaves the switch and reaches the assignment below it, so -3 stores
         // the message just as -1 does.
         break;
      case -2:
      default:
         return;
      case -1:
         this.activity.lastBadHtml = message;
         return;
      }

      this.activity.lastBadHtml = message;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      // Passes the item captured at construction along with the fetched metadata.
      Audio307791.showFetchedTrackInfo(this.activity, this.item, metadata);
   }
}
