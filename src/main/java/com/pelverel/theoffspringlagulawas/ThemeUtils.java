/*
 * Each look-up obtains a one-attribute TypedArray from the given context's theme, reads index 0
 * and recycles the array before returning. Callers resolve the toolbar theme id with
 * getAttrResourceId, wrap with getThemedContext, then read colours from the wrapped context.
 */
package com.pelverel.theoffspringlagulawas;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute look-ups for the toolbar-coloured controls: a screen resolves R.attr.toolbar_theme,
 * wraps itself in that theme and takes the primary and secondary text colours from it.
 */
public final class ThemeUtils
{
    /** The resource id the attribute refers to, 0 when the theme does not resolve it. */
    public static int getAttrResourceId( Context context, int attr )
    {
        TypedArray a = context.obtainStyledAttributes( new int[] { attr } );
        int resId = a.getResourceId( 0, 0 );
        // Recycling returns the array to a shared pool, so it must come after the read; the array
        // cannot be used afterwards.
        a.recycle();
        return resId;
    }

    public static Context getThemedContext( Context context, int themeResId )
    {
        // Attributes then resolve against themeResId layered over the base context's theme; pass
        // the id from getAttrResourceId.
        return new ContextThemeWrapper( context, themeResId );
    }

    /** The theme's textColorPrimary: the colour of active indicators. */
    public static int getTextColor( Context themed )
    {
        return resolveColor( themed, android.R.attr.textColorPrimary );
    }

    /** The theme's textColorSecondary, or fallback when the theme has none. */
    public static int getInactiveColor( Context themed, int fallback )
    {
        TypedArray a = themed.obtainStyledAttributes( new int[] { android.R.attr.textColorSecondary } );
        // The fallback is returned only when the attribute is absent from the theme.
        int color = a.getColor( 0, fallback );
        a.recycle();
        return color;
    }

    /** The colour value of the attribute, 0 when unresolved. */
    public static int resolveColor( Context context, int attr )
    {
        TypedArray a = context.obtainStyledAttributes( new int[] { attr } );
        // A resolved fully transparent colour also reads as 0, so callers cannot tell it apart
        // from a missing attribute.
        int color = a.getColor( 0, 0 );
        a.recycle();
        return color;
    }
}
