/*
 * Connects a MetadataFetchTask to an Audio307788 screen for one item. Results go to the screen's
 * static showFetchedTrackInfo, and selected failures leave their HTML in lastBadHtml.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Callback bound to one item. Results are forwarded to the owner together with that item.
 */
final class Audio307788_MetadataResultCallback
        implements MetadataFetchTask.ResultCallback {
    final Audio307788 owner;
    final AudioItem item;

    Audio307788_MetadataResultCallback(Audio307788 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        Audio307788.showFetchedTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String html, int type) {
        // Only failure types -3 and -1 record the HTML. Other types leave lastBadHtml unchanged.
        if ((type != -3) && (type != -1)) {
            return;
        }
        // A later failure of the same kinds overwrites the stored HTML, so only the latest one is
        // kept.
        this.owner.lastBadHtml = html;
    }
}
