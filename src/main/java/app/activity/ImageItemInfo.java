/*
 * Collects display data for one image from a DocumentInfo and its ExifHandler into public fields.
 * fromItem copies the document's uri, name, path, format, type, size, date and pixel size. It then
 * fills the metadata fields from the handler, and describe builds the density text.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.util.Size;

import java.util.ArrayList;

import app.curve.DocumentInfo;
import lib.image.bitmap.LBitmapCodec;
import app.color.metadata.ExifHandler;
import app.color.metadata.GpsCoordinate;
import app.color.metadata.ImageEdit;
import app.color.metadata.TagList;

public class ImageItemInfo {
	public String uri;
	public LBitmapCodec.ImageFormat format;
	public String displayName;
	public String filePath;
	public int width;
	public int height;
	public long fileSize;
	public long dateModified;
	public String mimeType;
	public GpsCoordinate metadata;
	public TagList preview;
	public ExifHandler.DateSource orientation;
	public ArrayList tags;
	public ArrayList history;
	public String label;
	public String description;
	public boolean isReadable;
	public boolean isGpsRedacted;
	public String error;

	public static ImageItemInfo fromItem(Context context, DocumentInfo docInfo) {
		ImageItemInfo info = new ImageItemInfo();
		Uri uri = docInfo.getUri();
		// A null Uri becomes an empty string, so uri is never null after fromItem.
		info.uri = uri != null ? uri.toString() : "";
		info.displayName = docInfo.getDisplayName();
		info.filePath = docInfo.getFilePath();
		info.format = docInfo.getFormat();
		info.mimeType = docInfo.getMimeType();
		info.fileSize = docInfo.getFileSize();
		info.dateModified = docInfo.getDateModified();
		Size size = docInfo.getSize(false);
		info.width = size.getWidth();
		info.height = size.getHeight();
		ExifHandler exif = docInfo.getExif();
		info.orientation = exif.getCaptureDateSource(false);
		info.metadata = exif.getGps();
		info.isGpsRedacted = exif.isGpsRedacted();
		info.description = describe(context, docInfo.getFormat(), exif);
		info.label = exif.getIccName(context);
		info.isReadable = exif.hasMetadata();
		info.tags = exif.getExifTags(context);
		info.preview = exif.getIptc(context);
		info.history = exif.getTagLists(context);
		// fromItem always leaves error null.
		info.error = null;
		return info;
	}

	/**
	 * Returns the EXIF density text. When a valid XMP density differs from it, the format's name
	 * and the XMP density are appended in parentheses. Returns "" when the EXIF density is
	 * invalid, even if the XMP one is valid.
	 */
	public static String describe(Context context, LBitmapCodec.ImageFormat format, ExifHandler exif) {
		ImageEdit exifDensity = exif.getExifDensity();
		if (exifDensity.isValid()) {
			String densityText = exifDensity.getText(context);
			ImageEdit xmpDensity = exif.getXmpDensity();
			if (xmpDensity.isValid()) {
				if (!xmpDensity.equals(exifDensity)) {
					return densityText + " ( " + LBitmapCodec.displayName(format) + ": " + xmpDensity.getText(context) + " )";
				}
				return densityText;
			}
			return densityText;
		}
		return "";
	}
}
