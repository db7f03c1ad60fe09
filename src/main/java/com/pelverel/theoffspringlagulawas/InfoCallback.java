package com.pelverel.theoffspringlagulawas;

/**
 * Receives the tags read by AssetMetadataTask or StreamMetadataTask.
 */
public interface InfoCallback
{
    /**
     * @param info the tags, or null when they could not be read
     */
    void onTrackInfo( TrackInfo info );
}
