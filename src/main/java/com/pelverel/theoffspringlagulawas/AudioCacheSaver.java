package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper writes this class (shared/design/cache.md).
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
