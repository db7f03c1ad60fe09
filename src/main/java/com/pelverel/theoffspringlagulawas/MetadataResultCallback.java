/*
 * Passes the outcome of a metadata fetch for one item back to its Audio307803 activity: a result
 * is shown through showTrackInfo, and for error codes -3 and -1 the returned html is kept in
 * lastBad7Html.
 */
package com.pelverel.theoffspringlagulawas;

final class MetadataResultCallback implements MetadataFetchTask.ResultCallback {
    final AudioItem item;
    final Audio307803 outer;
    
    MetadataResultCallback(Audio307803 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

        @Override
        public final void onResult(TrackMetadata result)
        {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int which)
        {
            // Any other error code is ignored.
            switch (which)
            {
                case -3:
                case -1:
                    outer.lastBad7Html = html;
                    break;
            }
        }
}
