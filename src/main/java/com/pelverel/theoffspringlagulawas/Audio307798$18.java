package com.pelverel.theoffspringlagulawas;

/**
 * Shows the track info dialog with only the item's title and description; the other fields are set
 * empty.
 */
final class Audio307798$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio307798.access$5300(activity);
        // Here refreshViews runs before the fields are filled, unlike $17.
        Audio307798.refreshViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio307798.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio307798$18(Audio307798 audio307798, AudioItem audioitem)
    {
        activity = audio307798;
        item = audioitem;
    }

    final Audio307798 activity;
    final AudioItem item;
}
