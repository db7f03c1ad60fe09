package com.pelverel.theoffspringlagulawas;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper writes this class (shared/design/cache.md).
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
