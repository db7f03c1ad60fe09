package com.pelverel.theoffspringlagulawas;

final class Audio307797$18 implements Runnable {
    final Audio307797 audio;
    final AudioItem item;

    Audio307797$18(Audio307797 context, AudioItem item) {
        this.audio = context;
        this.item = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        Audio307797.access$5300(audio);
        Audio307797.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio307797.access$5100(audio);
        audio.infoShowing = true;
        audio.showDialog(2);
    }
}
