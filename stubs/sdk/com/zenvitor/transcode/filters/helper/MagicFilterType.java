/*
 * Stand-in for the GPU transcoder's filter names (com.zenvitor.transcode.filters.helper.MagicFilterType),
 * part of a GPU filter engine no served package provides. The stand-in knows the names only.
 */
package com.zenvitor.transcode.filters.helper;

public enum MagicFilterType {
    NONE, FAIRYTALE, SUNRISE, SUNSET, WHITECAT, BLACKCAT, SKINWHITEN, HEALTHY, SWEETS, ROMANCE, SAKURA, WARM, ANTIQUE,
    NOSTALGIA, CALM, LATTE, TENDER, COOL, EMERALD, EVERGREEN, CRAYON, AMARO, BRANNAN, BROOKLYN, EARLYBIRD, FREUD, HEFE,
    HUDSON, INKWELL, KEVIN, N1977, NASHVILLE, PIXAR, RISE, SIERRA, SUTRO, TOASTER2, VALENCIA, WALDEN, XPROII
}
