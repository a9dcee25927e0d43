/*
 * Turns storage access framework uris into document uris, then queries or changes those documents
 * through the content resolver. Every public method except hasPermission first passes its uri
 * through resolveDocument, so callers may pass either a tree uri from the folder picker or a
 * document uri. isWritable reads the provider's flags, hasPermission compares against persisted
 * grants, and rename and delete go through DocumentsContract.
 */
package app.file;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;

import lib.exception.LException;
import log.Log2;

/**
 * Documents of the storage access framework: tree uris are resolved to the document of their
 * root, and documents are checked, renamed and deleted through their provider.
 */
public abstract class DocumentUtil {

	/**
	 * A tree uri (content://authority/tree/id) gives the document uri of the tree's root; any
	 * other uri is returned as it is.
	 */
	public static Uri resolveDocument(Context context, Uri uri) {
		if (isTreeUri(uri)) {
			String documentId = DocumentsContract.isDocumentUri(context, uri)
					? DocumentsContract.getDocumentId(uri)
					: DocumentsContract.getTreeDocumentId(uri);
			return DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
		}
		return uri;
	}

	private static boolean isTreeUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// At least two segments are required so that segment 1, the tree id, exists.
		return segments.size() >= 2 && "tree".equals(segments.get(0));
	}

	/**
	 * A file the provider lets write, or a folder it lets create files in. A document the app has
	 * no grant for throws (SecurityException).
	 */
	public static boolean isWritable(Context context, Uri uri) {
		Uri documentUri = resolveDocument(context, uri);
		Cursor cursor = context.getContentResolver().query(documentUri,
				new String[] {DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_MIME_TYPE},
				null, null, null);
		if (cursor == null) {
			return false;
		}
		try {
			if (!cursor.moveToFirst()) {
				return false;
			}
			// Columns are read by position, so these indexes must follow the projection order
			// above.
			int flags = cursor.getInt(0);
			String mimeType = cursor.getString(1);
			// A null mime type does not count as a folder and falls through to the write flag.
			if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
				return (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
			}
			return (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * True when the app holds a persisted write grant for the tree.
	 */
	public static boolean hasPermission(Context context, Uri treeUri) {
		List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
		for (UriPermission permission : permissions) {
			// The uri must equal the granted tree exactly, so a document uri inside the tree never
			// matches, and read-only grants are skipped.
			if (permission.isWritePermission() && permission.getUri().equals(treeUri)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the uri of the renamed document, which the provider may have changed.
	 */
	public static Uri renameDocument(Context context, Uri uri, String displayName) throws LException {
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri renamed = DocumentsContract.renameDocument(resolver, resolveDocument(context, uri), displayName);
			// A null result becomes an exception, so callers never receive null.
			if (renamed == null) {
				throw new UnsupportedOperationException("renameDocument() returns null");
			}
			return renamed;
		} catch (Exception e) {
			throw LException.wrap(e);
		}
	}

	/**
	 * Failures are logged; the result tells whether the document is gone.
	 */
	public static boolean deleteDocument(Context context, Uri uri) {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), resolveDocument(context, uri));
		} catch (Exception e) {
			Log2.logException(e);
		}
		return false;
	}
}
