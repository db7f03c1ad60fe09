package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper writes this class (shared/design/cache.md).
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
