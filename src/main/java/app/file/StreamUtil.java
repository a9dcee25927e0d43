/*
 * Copies bytes between files, caller-supplied output streams and content Uris, and reads or writes
 * whole strings as UTF-8, moving data through a 1024-byte buffer. Output streams a method opens
 * itself are closed explicitly on success, so a close error surfaces. They are then set to null,
 * so the closeQuietly in the finally block only acts after an earlier failure. Input streams are
 * closed quietly in finally, and streams passed in by the caller are left open. Failures are
 * rethrown through LException, and wrapWithPath attaches the path when a file cannot be opened.
 */
package app.file;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import stream.StreamOpener;
import log.Log2;
import lib.exception.LException;
import lombok.SneakyThrows;

public abstract class StreamUtil {
    public static void
    closeQuietly(AutoCloseable stream) {
        // Null is ignored. Unchecked exceptions from close propagate, while checked ones are only
        // logged, so a cleanup path never replaces the original error with an IOException.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (RuntimeException rethrow) {
            throw rethrow;
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    //######################################################################################################
    //# file
    //######################################################################################################
    @SneakyThrows
    public static void
    copyFileToUri(Context context, String path, Uri uri) throws LException {
        OutputStream stream = null;
        try {
            //noinspection ConstantConditions
            stream = StreamOpener.openOutputStream(context, uri);
            // copyFileToStream does not close the stream it writes to, so this method owns it and
            // closes it itself.
            copyFileToStream(path, stream);
            stream.close();
            stream = null;
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught and converted as well, not only Exception.
            throw LException.wrap(e);
        } finally {
            if (stream != null) {
                closeQuietly(stream);
            }
        }
    }

    public static void
    copyFileToStream(String path, OutputStream stream) throws LException {
        InputStream in = null;
        // path must be non-null, because new File(null) throws NullPointerException before the
        // try, outside the wrapping below.
        File file = new File(path);
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while (true) {
                // read returns -1 only at end of file, and each count is written as is. For a
                // 2348-byte file, two full chunks of 1024 are followed by a final chunk of 300
                // bytes, copied exactly.
                len = in.read(buffer, 0, buffer.length);
                if (len == -1) {
                    break;
                }
                stream.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            Log2.logException(e);
            // Opening failures, such as a missing file or a directory, carry the source path;
            // write errors on the caller's stream fall to the IOException branch.
            throw LException.wrapWithPath(e, path);
        } catch (IOException e) {
            Log2.logException(e);
            throw LException.wrap(e);
        } finally {
            if (in != null) {
                closeQuietly(in);
            }
        }
    }

    /**
     * 拷贝文件
     * @param oldPath 原文件路径
     * @param newPath 新文件路径
     */
    public static void
    copyFile(String oldPath, String newPath) throws LException {
        
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            try {
                fis = new FileInputStream(oldFile);
            } catch (FileNotFoundException e) {
                Log2.logException(e);
                throw LException.wrapWithPath(e, oldPath);
            }

            // 预先创建目标文件，失败只记录日志
            try {
                // createNewFile returns false when the target already exists; the FileOutputStream
                // below creates or truncates it either way, so this result is only logged.
                boolean ret = newFile.createNewFile();
                Log2.log(StreamUtil.class, "create " + newPath + " : " + ret);
            } catch (IOException e) {
                Log2.logException(e);
            }

            // If the target cannot be opened, the FileNotFoundException is reported with newPath
            // rather than oldPath.
            fos = new FileOutputStream(newFile);

            byte[] buffer = new byte[1024];
            int len;

            while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            fos = null;
        } catch (FileNotFoundException e) {
            Log2.logException(e);
            throw LException.wrapWithPath(e, newPath);
        } catch (IOException e) {
            Log2.logException(e);
            throw LException.wrap(e);
        } finally {
            if (fis != null) {
                closeQuietly(fis);
            }
            if (fos != null) {
                closeQuietly(fos);
            }
        }
    }

    /**
     * 读取流的内容
     * @param stream 流
     * @return 读取的字符串
     */
    public static String
    readStreamToString(InputStream stream) throws LException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole stream is buffered before decoding, so a multibyte UTF-8 character split
            // across two reads still decodes correctly; the input stream itself is left open.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception | OutOfMemoryError e) {
            throw LException.wrap(e);
        } finally {
            if (out != null) {
                closeQuietly(out);
            }
        }
    }

    /**
     * 写字符串到文件
     * @param path 目标文件
     * @param string 字符串
     */
    public static void
    writeString(String path, String string) throws LException {
        // string must be non-null, because getBytes is called on it directly, before writeBytes
        // and its wrapping.
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        writeBytes(path, bytes);
    }

    public static void
    writeBytes(String path, byte[] bytes) throws LException {
        FileOutputStream outFos = null;
        try {
            // FileOutputStream(path) replaces any existing content, and the parent directory must
            // exist or the FileNotFoundException is wrapped with the path.
            outFos = new FileOutputStream(path);
            outFos.write(bytes);
            outFos.close();
            outFos = null;
        } catch (FileNotFoundException e) {
            Log2.logException(e);
            throw LException.wrapWithPath(e, path);
        } catch (Exception | OutOfMemoryError e) {
            Log2.logException(e);
            throw LException.wrap(e);
        } finally {
            if (outFos != null) {
                closeQuietly(outFos);
            }
        }
    }
}
