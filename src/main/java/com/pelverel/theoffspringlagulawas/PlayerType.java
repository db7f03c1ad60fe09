/*
 * Enumerates player kinds, of which STREAM is the only one.
 */
package com.pelverel.theoffspringlagulawas;

public enum PlayerType
{
    STREAM
}
