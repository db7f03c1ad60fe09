package com.pelverel.theoffspringlagulawas;

import android.content.res.Resources;

/**
 * Test screens' resources: Audio307786's track files and types replaced by the given ones, all
 * else the real resources. The copy shares the real ResourcesImpl, as one built anew could not
 * load the framework drawables (the refresh item's ProgressBar) under Robolectric.
 */
final class TrackArrays {
    private TrackArrays() {
    }

    static Resources replace(final Resources real, final String[] files, final String[] types) {
        Resources resources = new Resources(real.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio307786_track_files) {
                    return files;
                }
                if (id == R.array.Audio307786_track_types) {
                    return types;
                }
                return real.getStringArray(id);
            }
        };
        resources.setImpl(real.getImpl());
        return resources;
    }
}
