package com.pelverel.theoffspringlagulawas;

import android.widget.Toast;

final class Audio307817_TrackInfoErrorToast implements Runnable {
	Audio307817_TrackInfoErrorToast(Audio307817 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio307817 this$0;
}
