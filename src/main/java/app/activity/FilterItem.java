/*
 * Holds one entry of the filter list, pairing a filter with its cached thumbnail.
 */
package app.activity;

import android.graphics.Bitmap;

import filter.BaseFilter;

/**
 * An entry of the filter list: the filter and its thumbnail (null until made).
 */
class FilterItem {
    BaseFilter filter;
    Bitmap thumbnail;
}
