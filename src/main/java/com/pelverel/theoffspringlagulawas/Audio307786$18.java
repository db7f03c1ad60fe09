package com.pelverel.theoffspringlagulawas;

final class Audio307786$18 implements Runnable {
    final Audio307786 activity;
    final AudioItem audioItem;

    Audio307786$18(
            Audio307786 activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Used when no track info is available. It shows only title and description and clears the
     * other fields.
     */
    @Override
    public final void run () {
        activity.removeDialog(3);
        Audio307786.access$5300(activity);
        // Here access$5500 runs before the fields are set, the reverse of the order in
        // Audio307786$17.
        Audio307786.access$5500(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio307786.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
