/*
 * Finds child documents of a document tree by display name through DocumentsContract, either with
 * one query per lookup in getExistingUriInPath or through an index built by load. The index maps
 * lower-cased display names to document URIs; cacheUri adds entries and getCachedUri reads them,
 * and both do nothing or return null while no index is loaded or on API levels below Q. URI and
 * query errors are logged and rethrown as LException.
 */
package app.dialog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.util.HashMap;
import java.util.Locale;

import app.media.StorageUtils;
import lib.exception.LException;
import lib.widget.ErrorReporter;

public class StorageFileChecker
{
	/**
	 * Read once from the running API level; each lookup below returns early when it is false.
	 */
	public static boolean scopedStorageSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	/**
	 * Null until load succeeds and after clear; load assigns it only after the whole query, so a
	 * failed load keeps the previous map.
	 */
	public HashMap<String, Uri> documentUriIndex;

	public static void reportFindError(Context context, int id, LException exception)
	{
		exception.setCode("saf-find-file-q-error");
		ErrorReporter.showErrorWithException(context, id, exception, true);
	}

	public void load(Context context, String path)
		throws LException
	{
		log.Log2.debug("StorageFileChecker", "load: path=" + path);

		if (!scopedStorageSupported)
		{
			clear();
			log.Log2.debug("StorageFileChecker", "load: SUPPORTED == false");
			return;
		}

		Uri parentUri = null;
		Uri childrenUri = null;
		try
		{
			parentUri = Uri.parse(path);
			// Fails for a path that is not a tree URI, and the error is rethrown as LException.
			String documentId = DocumentsContract.getTreeDocumentId(parentUri);
			childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, documentId);
		}
		catch (Exception e)
		{
			throw LException.wrap(e);
		}

		// Index the child documents by their lower-cased display name.
		HashMap<String, Uri> indexMap = new HashMap<String, Uri>();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
			while (cursor.moveToNext())
			{
				String documentId = cursor.getString(0);
				String displayName = cursor.getString(1);
				Uri childUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, documentId);
				// Names differing only in case share one key, and the row read last wins.
				indexMap.put(displayName.toLowerCase(Locale.US), childUri);
			}
		}
		catch (Throwable e)
		{
			log.Log2.error(e);
			throw LException.wrap(e);
		}
		finally
		{
			if (cursor != null)
			{
				// A close failure is only logged, so it cannot replace the result or an exception
				// already thrown.
				try { cursor.close(); }
				catch (Exception e) { log.Log2.error(e); }
			}
		}

		documentUriIndex = indexMap;
		log.Log2.debug("StorageFileChecker", "load: result=" + indexMap.size());
	}

	public void clear()
	{
		documentUriIndex = null;
	}

	public void cacheUri(Context context, Uri fileUri)
	{
		if (!scopedStorageSupported || documentUriIndex == null) return;

		try
		{
			String path = StorageUtils.getDisplayName(context, fileUri);
			// Keyed by the file's display name, as load does; any failure is logged and the index
			// keeps its entries.
			documentUriIndex.put(path.toLowerCase(Locale.US), fileUri);
		}
		catch (Throwable e)
		{
			log.Log2.error(e);
		}
	}

	public Uri getCachedUri(String path)
	{
		// Lower-cases the argument, so lookups match display names regardless of case.
		return !scopedStorageSupported || documentUriIndex == null ? null : documentUriIndex.get(path.toLowerCase(Locale.US));
	}

	public static Uri getExistingUriInPath(Context context, String path, String name)
		throws LException
	{
		log.Log2.debug("StorageFileChecker", "getExistingUriInPath: path=" + path + ",name=" + name);

		if (!scopedStorageSupported)
		{
			log.Log2.debug("StorageFileChecker", "getExistingUriInPath: SUPPORTED == false");
			return null;
		}

		Uri parentUri = null;
		Uri childrenUri = null;
		try
		{
			parentUri = Uri.parse(path);
			String documentId = DocumentsContract.getTreeDocumentId(parentUri);
			childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, documentId);
		}
		catch (Exception e)
		{
			throw LException.wrap(e);
		}

		// Display names are compared case-insensitively.
		name = name.toLowerCase(Locale.US);

		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
			while (cursor.moveToNext())
			{
				String documentId = cursor.getString(0);
				String displayName = cursor.getString(1).toLowerCase(Locale.US);
				// Returns on the first match, and the finally block still closes the cursor; null
				// is returned only after every row has been checked.
				if (name.equals(displayName))
				{
					Uri result = DocumentsContract.buildDocumentUriUsingTree(parentUri, documentId);
					log.Log2.debug("StorageFileChecker", "getExistingUriInPath: result=" + result);
					return result;
				}
			}
		}
		catch (Throwable e)
		{
			log.Log2.error(e);
			throw LException.wrap(e);
		}
		finally
		{
			if (cursor != null)
			{
				try { cursor.close(); }
				catch (Exception e) { log.Log2.error(e); }
			}
		}

		log.Log2.debug("StorageFileChecker", "getExistingUriInPath: result=null");
		return null;
	}

}
