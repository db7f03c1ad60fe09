/*
 * Resolves the app's display name from the application info: the label's resource id, and a name
 * string that falls back to the loaded label when the id is unusable.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, used as share text when the current track has no text.
 */
public final class AppInfoUtils
{
    public static int getAppNameResId( Context context )
    {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        // getAppName then takes its fallback path.
        return context.getApplicationInfo().labelRes;
    }

    /** getString( resId ), or the app label when resId is 0 or names no string. */
    public static String getAppName( Context context, int resId )
    {
        if ( resId != 0 )
        {
            try
            {
                return context.getString( resId );
            }
            catch ( Resources.NotFoundException e )
            {
                // falls through to the label
            }
        }
        return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }
}
