package com.pelverel.theoffspringlagulawas;

final class Audio307819$18 implements Runnable {
    final /* synthetic */ Audio307819 activity;
    final /* synthetic */ AudioItem item;

    Audio307819$18(final Audio307819 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Shows the same dialog with only title and description. Unlike the info callback, access$5500
     * runs here before the fields are filled and before trackInfoShowing is set.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio307819.access$5300(
            activity);
        Audio307819.access$5500(
            activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio307819.access$5100(
            activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
