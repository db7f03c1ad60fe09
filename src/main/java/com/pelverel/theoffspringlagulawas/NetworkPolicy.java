package com.pelverel.theoffspringlagulawas;

/**
 * The app's fixed caching policy: cached files are used and queued downloads are allowed.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isCachingAllowed() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
