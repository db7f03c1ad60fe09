/*
 * Answers the app's caching and download policy questions; both checks return true
 * unconditionally.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * The app's caching policy, which is fixed. If isCachingAllowed() were false, every cached file
 * would count as missing; isDownloadAllowed() lets entries left QUEUED be queued again.
 */
public final class NetworkPolicy
{
    public static boolean isCachingAllowed()
    {
        return true;
    }

    public static boolean isDownloadAllowed()
    {
        return true;
    }
}
