/*
 * Wraps the java.io.File calls delete, mkdir, mkdirs and renameTo, which report only true or
 * false, and turns each failure into an LErrnoException. The Errno is chosen by checking existence
 * and directory status before or after the call, giving codes such as errNoent, errNotdir,
 * errExist and errIsdir. When no specific code fits, logFileState first logs the stat mode and
 * owner of the paths involved, then errAccess is thrown. Every public method rejects a null
 * argument with errInval before touching the disk, and any Exception raised in the main try is
 * passed through LException.wrap before leaving.
 */
package app.file;

import android.system.Os;
import android.system.StructStat;

import java.io.File;

import app.errno.Errno;
import log.Log2;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lombok.SneakyThrows;

/**
 * 【特殊说明】
 * 1. File的delete、renameTo、mkdir等方法只返回boolean，无法知道真实错误，
 *   这里在失败时根据文件状态抛出细粒度的LErrnoException
 * 2. 只捕获java.lang.Exception，不捕获OutOfMemoryError
 */

public abstract class FileUtil {
    //######################################################################################################
    //# util
    //######################################################################################################
    private static void
    deleteFile(File f) throws LException {
        if (f == null) {
            throw new LErrnoException("delete", Errno.errInval, "file is null");
        }
        
        try {
            // Existence must be recorded before delete runs, since afterwards a missing file
            // cannot be told from one that refused removal. False leads to errNoent and true to
            // errAccess; for example, a directory that still holds entries exists, fails to delete
            // and is reported as errAccess.
            boolean nonEmpty = f.exists();
            if (f.delete()) { return; }
            if (!nonEmpty) {
                throw new LErrnoException("delete", Errno.errNoent, null);
            } else {
                logFileState("delete", f);
                throw new LErrnoException("delete", Errno.errAccess, null);
            }
        } catch (Exception e) {
            // The LErrnoException thrown above is also caught here, so every failure from the try
            // leaves through LException.wrap.
            throw LException.wrap(e);
        }
    }

    //######################################################################################################
    //# delete
    //######################################################################################################
    /**
     * 删除文件
     * @param path 文件路径
     */
    public static void
    delete(File path) throws LException { deleteFile(path); }

    /**
     * 删除文件
     * @param path 文件路径
     */
    public static void
    delete(String path) throws LException { deleteFile(path != null ? new File(path) : null); }

    /**
     * 删除文件，不抛出异常
     * @param path 文件路径
     */
    public static void
    deleteQuietly(File path) {
        // Every LException is discarded, including errNoent for an absent file and errInval for
        // null, so the caller cannot tell whether anything was removed.
        try { deleteFile(path); } catch (LException e) { /* do nothing */ }
    }

    /**
     * 删除文件，不抛出异常
     * @param path 文件路径
     */
    public static void
    deleteQuietly(String path) {
        // A null string becomes a null File, so deleteFile reports errInval, which is then
        // swallowed.
        try { deleteFile(path != null ? new File(path) : null); } catch (LException e) { /* do nothing */ }
    }

    //######################################################################################################
    //# mkdir
    //######################################################################################################
    private static void
    logFileState(String method, File f) {
        // Diagnostic only: any failure of stat, such as a path that does not exist, is logged and
        // suppressed, so it never replaces the errno the caller is about to throw.
        try {
            String path = f.getAbsolutePath();
            StructStat st = Os.stat(path);
            if (st != null) {
                int stMode = st.st_mode;
                int stUid = st.st_uid;
                // The mode is printed in octal so the type and permission bits read directly; for
                // example, a directory with mode 0755 appears as st_mode=40755.
                Log2.log("LFileUtil", method + ": path=" + path + ",st_mode=" + Integer.toOctalString(stMode) + ",st_uid=" + stUid);
            } else {
                Log2.log("LFileUtil", method + ": path=" + path + ",st=" + null);
            }
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    /**
     * 创建目录
     * @note 不创建多级目录，失败时总是抛出LErrnoException：
     *   Errno.errInval 路径为null
     *   Errno.errExist 目录已经存在
     *   Errno.errNotdir 目标已经存在但不是目录，或父路径不是目录
     *   Errno.errNoent 父目录不存在
     *   Errno.errAccess 其他原因创建失败
     * @param path 目录路径
     */
    @SneakyThrows
    public static void
    mkdir(String path) throws LException {
        Log2.log("LFileUtil", "mkdir: path=" + path);
        
        /*
         * File.mkdir的返回值虽是布尔类型，代表创建目录成功与否，但更应该反映真实错误，
         * 另外虽然方法文档声明也抛出SecurityException异常，但该异常属于
         * RuntimeException (SecurityException <- RuntimeException)，
         * 非代码义务处理
         */
        if (path == null) {
            throw new LErrnoException("mkdir", Errno.errInval, "path is null");
        }
        
        try {
            File f = new File(path);
            // Existing paths are rejected before mkdir is called: an existing directory gives
            // errExist and an existing file gives errNotdir, so the call never succeeds on a path
            // that is already present.
            if (f.exists()) {
                throw new LErrnoException("mkdir", f.isDirectory() ? Errno.errExist : Errno.errNotdir, null);
            }
            
            if (f.mkdir()) { return; }
            
            // After a failed mkdir, the parent decides the code. For "a/b/c", a missing "a/b"
            // gives errNoent, a regular file "a/b" gives errNotdir, and a directory "a/b" gives
            // errAccess after its stat is logged. A single-component relative path has a null
            // parent and also gives errNoent.
            File pf = f.getParentFile();
            if (pf == null || !pf.exists()) {
                throw new LErrnoException("mkdir", Errno.errNoent, null);
            } else if (!pf.isDirectory()) {
                throw new LErrnoException("mkdir", Errno.errNotdir, null);
            } else {
                /*
                 * 语义正确，由用户进行相关处理
                 */
                logFileState("mkdir", pf);
                throw new LErrnoException("mkdir", Errno.errAccess, null);
            }
        } catch (Exception e) {
            throw LException.wrap(e);
        }
    }

    /**
     * 递归创建目录
     * @param dir 目录路径
     */
    @SneakyThrows
    public static void
    mkdirs(File dir) throws LException {
        Log2.log("LFileUtil", "mkdirs: file=" + dir);

        /*
         * File.mkdirs的返回值虽是布尔类型，代表创建目录成功与否，但更应该反映真实错误，
         * 另外虽然方法文档声明也抛出SecurityException异常，但该异常属于
         * RuntimeException (SecurityException <- RuntimeException)，
         * 非代码义务处理
         */
        if (dir == null) {
            throw new LErrnoException("mkdirs", Errno.errInval, "file is null");
        }

        try {
            // The same existence rule as in mkdir applies, so calling this on a directory that is
            // already present throws errExist rather than returning quietly.
            if (dir.exists()) {
                throw new LErrnoException("mkdirs", dir.isDirectory() ? Errno.errExist : Errno.errNotdir, null);
            }

            if (dir.mkdirs()) { return; }

            // Only the immediate parent is examined. For example, for "a/b/c" where "a" is a
            // regular file, "a/b" does not exist, so errNoent is reported.
            File pf = dir.getParentFile();
            if (pf == null || !pf.exists()) {
                throw new LErrnoException("mkdirs", Errno.errNoent, null);
            } else if (!pf.isDirectory()) {
                throw new LErrnoException("mkdirs", Errno.errNotdir, null);
            } else {
                /*
                 * 语义正确，由用户进行相关处理
                 */
                logFileState("mkdirs", pf);
                throw new LErrnoException("mkdirs", Errno.errAccess, null);
            }
        } catch (Exception e) {
            throw LException.wrap(e);
        }
    }

    //######################################################################################################
    //# rename or move
    //######################################################################################################
    /**
     * 重命名文件
     * @note 通过File.renameTo重命名，失败时根据重命名前的文件状态抛出LErrnoException：
     *   Errno.errInval 路径为null
     *   Errno.errNoent 旧文件不存在
     *   Errno.errIsdir 旧文件不是目录，新文件是已存在的目录
     *   Errno.errNotdir 旧文件是目录，新文件已存在但不是目录
     *   Errno.errAccess 其他原因重命名失败
     * @param oldPath 现文件路径
     * @param newPath 新文件路径
     */
    public static void
    rename(String oldPath, String newPath) throws LException {
        if (oldPath == null) {
            throw new LErrnoException("rename", Errno.errInval, "oldPath is null");
        } else if (newPath == null) {
            throw new LErrnoException("rename", Errno.errInval, "newPath is null");
        }
        
        try {
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);

            // Both paths are inspected before renameTo, because the Javadoc's error table is
            // defined on their state before the rename; these four flags alone choose the errno.
            boolean oldNonEmpty = oldFile.exists();
            boolean oldIsDir = oldFile.isDirectory();

            boolean newNonEmpty = newFile.exists();
            boolean newIsDir = newFile.isDirectory();

            if (oldFile.renameTo(newFile)) { return; }

            /*
             * 当旧文件不存在时，始终提示ENOENT
             */
            if (!oldNonEmpty) {
                throw new LErrnoException("rename", Errno.errNoent, null);
            } else {
                /*
                 * 当旧文件存在，且不是目录，而新文件存在，且是目录时，
                 * 提示EISDIR
                 */
                if (newNonEmpty && !oldIsDir && newIsDir) {
                    // For example, renaming the file "a.txt" onto an existing directory "b" fails
                    // and reports errIsdir.
                    throw new LErrnoException("rename", Errno.errIsdir, null);
                } else if (newNonEmpty && oldIsDir && !newIsDir) {
                    /*
                     * 当旧文件存在，且是目录，而新文件存在，但不是目录时，
                     * 提示ENOTDIR
                     */
                    throw new LErrnoException("rename", Errno.errNotdir, null);
                } else {
                    /*
                     * 语义正确，由用户进行相关处理
                     */
                    logFileState("rename", oldFile);
                    logFileState("rename", newFile);
                    // This branch is reached, for example, when both paths are directories, when
                    // both are plain files or when the target does not exist, so errAccess covers
                    // every remaining cause.
                    throw new LErrnoException("rename", Errno.errAccess, null);
                }
            }
        } catch (Exception e) {
            throw LException.wrap(e);
        }
    }
}
