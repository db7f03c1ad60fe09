/*
 * Receives a MetadataFetchTask outcome for one AudioItem of an Audio307810 screen. onResult passes
 * the item and the result to the static Audio307810.showFetchedTrackInfo. onError stores the
 * response text in lastBadHtml, but only for codes -3 and -1.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307810_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
    final Audio307810 owner;
    final AudioItem item;

    Audio307810_MetadataResultCallback(Audio307810 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata result) {
      Audio307810.showFetchedTrackInfo(this.owner, this.item, result);
   }

   /**
    * For any other code the previous lastBadHtml is kept, so it may belong to an earlier request.
    */
   @Override
   public final void onError(String html, int code) {
      // Only these two failure codes keep the response
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
