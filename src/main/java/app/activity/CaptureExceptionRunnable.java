/*
 * Loads the target directory's file index through a StorageFileChecker and, instead of throwing,
 * stores any LException in slot 0 of the shared array for ExceptionCheckCallback to read later.
 */
package app.activity;

import app.dialog.StorageFileChecker;
import lib.exception.LException;

class CaptureExceptionRunnable implements Runnable {
	final ConfirmClickListener outer;
	final StorageFileChecker checker;
	final String directory;
	final LException[] errors;

	CaptureExceptionRunnable(ConfirmClickListener outer, StorageFileChecker checker, String directory, LException[] errors) {
		this.outer = outer;
		this.checker = checker;
		this.directory = directory;
		this.errors = errors;
	}

	@Override
	public void run() {
		try {
			checker.load(outer.context, directory);
		} catch (final LException e) {
			errors[0] = e;
		}
	}
}
