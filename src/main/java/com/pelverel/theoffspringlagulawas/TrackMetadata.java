/*
 * Holds the listener counts, bitrate and current title of a stream; the counters are public and
 * mutable, while the title is fixed at construction.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * A live stream's SHOUTcast status. empty() is one shared instance that callers compare by
 * identity: it stands for "no status".
 */
public class TrackMetadata
{
    /**
     * All zeros with an empty title, so code that reads it without the identity check still sees
     * an offline stream.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata( 0, 0, 0, 0, 0, 0, "" );

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String streamTitle;

    /**
     * Arguments in the order of the status page's fields.
     */
    TrackMetadata( int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle )
    {
        // Package-private, so only classes in this package create instances.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * @return the song now playing, "" when unknown; never null
     */
    public String getStreamTitle()
    {
        return streamTitle;
    }

    public static TrackMetadata empty()
    {
        // Returns the same object on every call, which is what makes an identity comparison work.
        return EMPTY;
    }
}
