/*
 * Receives the outcome of a metadata fetch for one audio item on Audio307789. A result goes with
 * the captured item to showTrackInfo. An error with code -1 or -3 stores the returned content in
 * the owner's lastBadHtml, where it stays until a later such error overwrites it. Both fields are
 * fixed at construction and read by each callback.
 */
package com.pelverel.theoffspringlagulawas;

    /**
     * Holds the item so a successful result can be shown for it. Failures change nothing on
     * screen.
     */
    final class Audio307789_MetadataResultCallback
        implements MetadataFetchTask.ResultCallback
    {

        @Override
        public final void onResult(TrackMetadata loadresult)
        {
            owner.showTrackInfo(item, loadresult);
        }

        @Override
        public final void onError(String badcontent, int errno)
        {
            // Only these error codes keep the returned content
            switch (errno)
            {
                // Codes other than -3 and -1 are ignored, and lastBadHtml keeps its previous
                // value.
                case -3:
                    owner.lastBadHtml = badcontent;
                    return;

                case -1:
                    owner.lastBadHtml = badcontent;
                    return;
            }
        }

        final Audio307789 owner;
        final AudioItem item;

    Audio307789_MetadataResultCallback(Audio307789 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;
    }
}
