/*
 * Maps Android errno numbers to a short symbolic name and a readable description, held in one
 * static SparseArray that is filled once when the class loads and never changed afterwards.
 * Callers can turn a number into text with describeErrno, search free text for a known name or
 * description with findErrnoByName, or pull the number out of an exception with errnoOf. These
 * lookups use 0 to mean that nothing was found or that the exception carries no errno.
 */
package app.errno;

import android.system.OsConstants;
import android.util.SparseArray;

import lib.exception.LErrnoException;
import lib.exception.LException;

public abstract class Errno {
  /**
   * Values are read from OsConstants when the class initialises, so they are the platform's
   * numbers and not compile-time constants.
   */
  public static final int errPerm = OsConstants.EPERM;
  public static final int errNoent = OsConstants.ENOENT;
  public static final int errSrch = OsConstants.ESRCH;
  public static final int errIntr = OsConstants.EINTR;
  public static final int errIo = OsConstants.EIO;
  public static final int errNxio = OsConstants.ENXIO;
  public static final int errE2big = OsConstants.E2BIG;
  public static final int errNoexec = OsConstants.ENOEXEC;
  public static final int errBadf = OsConstants.EBADF;
  public static final int errChild = OsConstants.ECHILD;
  public static final int errAgain = OsConstants.EAGAIN;
  public static final int errNomem = OsConstants.ENOMEM;
  public static final int errAccess = OsConstants.EACCES;
  public static final int errFault = OsConstants.EFAULT;
  public static final int errBusy = OsConstants.EBUSY;
  public static final int errExist = OsConstants.EEXIST;
  public static final int errXdev = OsConstants.EXDEV;
  public static final int errNodev = OsConstants.ENODEV;
  public static final int errNotdir = OsConstants.ENOTDIR;
  public static final int errIsdir = OsConstants.EISDIR;
  public static final int errInval = OsConstants.EINVAL;
  public static final int errNfile = OsConstants.ENFILE;
  public static final int errMfile = OsConstants.EMFILE;
  public static final int errNotty = OsConstants.ENOTTY;
  public static final int errTxtbsy = OsConstants.ETXTBSY;
  public static final int errFbig = OsConstants.EFBIG;
  public static final int errNospc = OsConstants.ENOSPC;
  public static final int errSpipe = OsConstants.ESPIPE;
  public static final int errRofs = OsConstants.EROFS;
  public static final int errMlink = OsConstants.EMLINK;
  public static final int errPipe = OsConstants.EPIPE;
  public static final int errDom = OsConstants.EDOM;
  public static final int errRange = OsConstants.ERANGE;

  /**
   * Keyed by errno value, with ErrnoInfo values; the raw SparseArray type is why every read casts
   * to ErrnoInfo.
   */
  private static final SparseArray errorTable = new SparseArray();

  static {
    // Each put keys the table by the platform value; if two constants ever shared a value, the
    // later put would replace the earlier entry.
    errorTable.put(errPerm, new ErrnoInfo("EPERM", "Operation not permitted"));
    errorTable.put(errNoent, new ErrnoInfo("ENOENT", "No such file or directory"));
    errorTable.put(errSrch, new ErrnoInfo("ESRCH", "No such process"));
    errorTable.put(errIntr, new ErrnoInfo("EINTR", "Interrupted system call"));
    errorTable.put(errIo, new ErrnoInfo("EIO", "I/O error"));
    errorTable.put(errNxio, new ErrnoInfo("ENXIO", "No such device or address"));
    errorTable.put(errE2big, new ErrnoInfo("E2BIG", "Argument list too long"));
    errorTable.put(errNoexec, new ErrnoInfo("ENOEXEC", "Exec format error"));
    errorTable.put(errBadf, new ErrnoInfo("EBADF", "Bad file descriptor"));
    errorTable.put(errChild, new ErrnoInfo("ECHILD", "No child processes"));
    errorTable.put(errAgain, new ErrnoInfo("EAGAIN", "Try again"));
    errorTable.put(errNomem, new ErrnoInfo("ENOMEM", "Out of memory"));
    errorTable.put(errAccess, new ErrnoInfo("EACCES", "Permission denied"));
    errorTable.put(errFault, new ErrnoInfo("EFAULT", "Bad address"));
    errorTable.put(errBusy, new ErrnoInfo("EBUSY", "Device or resource busy"));
    errorTable.put(errExist, new ErrnoInfo("EEXIST", "File exists"));
    errorTable.put(errXdev, new ErrnoInfo("EXDEV", "Cross-device link"));
    errorTable.put(errNodev, new ErrnoInfo("ENODEV", "No such device"));
    errorTable.put(errNotdir, new ErrnoInfo("ENOTDIR", "Not a directory"));
    errorTable.put(errIsdir, new ErrnoInfo("EISDIR", "Is a directory"));
    errorTable.put(errInval, new ErrnoInfo("EINVAL", "Invalid argument"));
    errorTable.put(errNfile, new ErrnoInfo("ENFILE", "File table overflow"));
    errorTable.put(errMfile, new ErrnoInfo("EMFILE", "Too many open files"));
    errorTable.put(errNotty, new ErrnoInfo("ENOTTY", "Inappropriate ioctl for device"));
    errorTable.put(errTxtbsy, new ErrnoInfo("ETXTBSY", "Text file busy"));
    errorTable.put(errFbig, new ErrnoInfo("EFBIG", "File too large"));
    errorTable.put(errNospc, new ErrnoInfo("ENOSPC", "No space left on device"));
    errorTable.put(errSpipe, new ErrnoInfo("ESPIPE", "Illegal seek"));
    errorTable.put(errRofs, new ErrnoInfo("EROFS", "Read-only file system"));
    errorTable.put(errMlink, new ErrnoInfo("EMLINK", "Too many links"));
    errorTable.put(errPipe, new ErrnoInfo("EPIPE", "Broken pipe"));
    errorTable.put(errDom, new ErrnoInfo("EDOM", "Math argument out of domain of func"));
    errorTable.put(errRange, new ErrnoInfo("ERANGE", "Math result not representable"));
  }

  /**
   * Walks the table in SparseArray index order, which is ascending key order, and returns the
   * first errno whose name or description occurs anywhere in the text; the match is
   * case-sensitive. For example "open failed: ENOENT (No such file or directory)" returns
   * errNoent. A null argument skips the loop, and this null check is what keeps ErrnoInfo.matches
   * from being handed null.
   */
  public static int findErrnoByName (String name) {
    if (name != null) {
      for (int index=0; index<errorTable.size(); index+=1) {
        int errno = errorTable.keyAt(index);
        ErrnoInfo info = (ErrnoInfo)errorTable.get(errno);

        if (info.matches(name)) {
          return errno;
        }
      }
    }

    // Reached on null input or when no entry matches.
    return 0;
  }

  /**
   * Only an LErrnoException carries a code; any other LException, and null (instanceof is false
   * for null), yields 0.
   */
  public static int errnoOf (LException error) {
    if (error instanceof LErrnoException) {
      return ((LErrnoException)error).getErrno();
    }

    return 0;
  }

  /**
   * A known code gives name and description, e.g. errNoent gives "ENOENT (No such file or
   * directory)"; a code absent from the table, such as 999, falls back to "errno #999".
   */
  public static String describeErrno (int errno) {
    ErrnoInfo info = (ErrnoInfo)errorTable.get(errno, null);

    if (info == null) {
      return "errno #" + errno;
    }

    return info.format();
  }

  /**
   * Pairs the symbolic name with its description for one table entry.
   */
  private static class ErrnoInfo {
    public final String name;
    public final String description;

    public ErrnoInfo (String name, String description) {
      this.name = name;
      this.description = description;
    }

    /**
     * True when either the name or the description is a substring of the text; text must not be
     * null.
     */
    public boolean matches (String text) {
      return (text.contains(this.name) ||
              text.contains(this.description));
    }

    public String format () {
      return this.name + " (" + this.description + ")";
    }
  }
}
