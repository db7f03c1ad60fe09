/*
 * Bridges a MetadataFetchTask to an Audio307798 screen for one AudioItem. A result goes straight
 * to the screen's showTrackInfo together with that item. An error only matters for codes -3 and
 * -1, whose message text is kept on the screen.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Passes loaded metadata for the given item on to showTrackInfo.
 */
final class Audio307798_MetadataResultCallback
    implements MetadataFetchTask.ResultCallback
{

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only errors -3 and -1 keep the response text in lastBadHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = message;
    }

    Audio307798_MetadataResultCallback(Audio307798 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }

    final Audio307798 activity;
    final AudioItem item;
}
