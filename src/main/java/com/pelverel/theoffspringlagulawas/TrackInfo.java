/*
 * A plain holder with public fields and only the default constructor.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Tags of a file or non-live URL, as read by AssetMetadataTask and StreamMetadataTask. Each field
 * is "" when the tag is absent.
 */
public class TrackInfo
{
    public String title, artist, album, year, genre;
}
