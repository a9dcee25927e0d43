/*
 * Holds a Uri with a default that a null set falls back to. apply returning false tells the caller
 * that a preset load needs a full render.
 */
package filter;

import android.net.Uri;

/**
 * The address of an image or other file the filter loads.
 */
public class UriParameter extends FilterParam {
    private final Uri defaultUri;
    private Uri uri;

    public UriParameter(String name, String label, Uri uri) {
        super(name, label);
        this.defaultUri = uri;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        // Passing null restores the default instead of storing null.
        this.uri = uri != null ? uri : defaultUri;
    }

    @Override
    public void reset() {
        uri = defaultUri;
    }

    @Override
    public boolean isDefault() {
        // Compares with equals, so a Uri parsed from the same text as the default counts as
        // default.
        return uri.equals(defaultUri);
    }

    @Override
    public String getStoredValue() {
        return uri.toString();
    }

    @Override
    public boolean setStoredValue(String s) {
        if (s == null) {
            return false;
        }
        // Any non-null string is accepted: Uri.parse does not check that the address exists or can
        // be read.
        uri = Uri.parse(s);
        return true;
    }

    /** A new image has to be loaded, so the filter renders fully. */
    @Override
    public boolean apply() {
        return false;
    }
}
