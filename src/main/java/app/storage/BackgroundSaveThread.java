/*
 * Writes byte arrays to files on its own background HandlerThread, with the target path supplied
 * by the subclass through resolvePath. queueSave stamps each request with a fresh requestCounter
 * value and posts it. cancelSave bumps the counter, drops pending messages and interrupts a write
 * in progress. saveFile compares its stamp with the counter before starting and again just before
 * renaming, so only the newest request can reach its final file. Data goes to a temporary file
 * first and is then renamed into place; saveNow does the same on the caller's thread with its own
 * suffix.
 */
package app.storage;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import app.file.FileUtil;
import app.file.StreamUtil;
import log.Log2;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import lib.exception.LException;

public abstract class BackgroundSaveThread extends HandlerThread {

    private final Context context;

    private final Handler handler;

    private boolean saving;

    private int requestCounter = 0;

    public BackgroundSaveThread(Context context, String threadName) {
        super(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which blocks until the looper is ready and
        // returns null for a thread that was never started.
        this.start();
        this.context = context.getApplicationContext();
        this.handler = new Handler(this.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    Object[] o = (Object[])msg.obj;
                    // Drops the message's hold on the buffer before the possibly long write.
                    msg.obj = null;
                    saveFile((String)o[0], (byte[])o[1], (int)o[2]);
                    break;
                }
            }
        };
    }

    private void saveFile(String path, byte[] buffer, int requestCount) {
        synchronized(this) {
            // Example: queueSave(A) stamps 1 and queueSave(B) stamps 2 before A runs; A then sees
            // 1 != 2 and is skipped, and only B is written.
            if(requestCount != requestCounter) {
                Log2.e(getName(), "canceled: req=" + path);
                return;
            }
            // Set under the lock so that cancelSave interrupts only while a write is actually
            // under way.
            saving = true;
        }
        Log2.e(getName(), "start: req=" + path);
        boolean cancelled = false;
        boolean success = false;
        int bufferSize = 0;
        String filename = null;
        FileOutputStream fos = null;
        FileChannel channel = null;
        long start = System.currentTimeMillis();
        try {
            filename = resolvePath(this.context, path);
            fos = new FileOutputStream(filename + "_");
            if(buffer != null) {
                bufferSize = buffer.length;
                ByteBuffer bb = ByteBuffer.wrap(buffer);
                // Writing through a FileChannel means an interrupt from cancelSave closes the
                // channel and aborts the write with an exception, which the catch below logs.
                // write may also return before all bytes are written, hence the loop.
                channel = fos.getChannel();
                while(bb.remaining() > 0) {
                    channel.write(bb);
                }
                channel.close();
                channel = null;
            }
            fos.close();
            fos = null;
            // An interrupt that lands after the write finished but before this check still cancels
            // the rename.
            cancelled =
                Thread.interrupted()  // 割り込まれていればキャンセル扱い
            ;
            if(!cancelled) {
                synchronized(this) {
                    // Catches a cancel or newer request that arrived while the file was being
                    // written. The rename runs under the same lock, so a cancelSave that returns
                    // has either waited for it or stopped it.
                    if(requestCount != requestCounter) {
                        cancelled = true;
                    } else {
                        FileUtil.rename(filename + "_", filename);
                        success = true;
                    }
                }
            }
        } catch(Exception | OutOfMemoryError e) {
            Log2.logException(e);
        } finally {
            if(channel != null) {
                StreamUtil.closeQuietly(channel);
            }
            if(fos != null) {
                StreamUtil.closeQuietly(fos);
            }
        }
        // Runs after failures as well, so an interrupt from cancelSave cannot carry over into the
        // next queued save.
        Thread.interrupted();  // 割り込み状態をクリア
        Log2.e(getName(),
            "end: " +
            path +
            "," +
            filename +
            " : " +
            success +
            "," +
            bufferSize +
            "," +
            (System.currentTimeMillis() - start) +
            "ms"
        );
        synchronized(this) {
            this.saving = false;
        }
    }

    public synchronized void cancelSave() {
        this.requestCounter++;
        // Removing what-0 messages drops every queued save not yet started; a save already running
        // sees the new counter value before its rename.
        this.handler.removeMessages(0);
        if(saving) {
            interrupt();
            Log2.e(getName(), "cancelSave");
        }
    }

    /**
     * ファイルパスを生成。
     */
    public abstract String resolvePath(Context context, String filename);

    public synchronized boolean isSaving() {
        return this.saving;
    }

    public synchronized void queueSave(String path, byte[] buffer) {
        // The pre-increment gives each request a stamp different from every earlier one, which
        // makes all older pending requests stale.
        int requestCount = ++requestCounter;
        this.handler.sendMessage(this.handler.obtainMessage(0, new Object[] {
            path, buffer, requestCount
        }));
    }

    /**
     * 呼び出し元のスレッドで同期的に保存する。
     */
    public void saveNow(String path, byte[] buffer) throws LException {
        Log2.e(getName(), "saveNow: req=" + path);
        boolean result = false;
        int bufferSize = 0;
        String filename = null;
        FileOutputStream fos = null;
        long start = System.currentTimeMillis();
        try {
            filename = resolvePath(this.context, path);
            // The "__" suffix differs from the worker's "_", so a synchronous save and a
            // background save of the same path never write the same temporary file.
            fos = new FileOutputStream(filename + "__");
            if(buffer != null) {
                bufferSize = buffer.length;
                fos.write(buffer);
            }
            fos.close();
            fos = null;
            FileUtil.rename(filename + "__", filename);
            result = true;
        } catch(Exception | OutOfMemoryError e) {
            Log2.logException(e);
            // Failures are logged and rethrown wrapped, and the finally block still closes the
            // stream and logs the outcome.
            throw LException.wrap(e);
        } finally {
            if(fos != null) {
                StreamUtil.closeQuietly(fos);
            }
            Log2.e(getName(),
                "saveNow: " +
                path +
                "," +
                filename +
                " : " +
                result +
                "," +
                bufferSize +
                "," +
                (System.currentTimeMillis() - start) +
                "ms"
            );
        }
    }

    @Override
    public void run() {
        Log2.e(getName(), "started: " + this);
        long start = System.currentTimeMillis();
        // super.run() loops over queued messages until the looper quits, so the second log line
        // marks the thread's end.
        super.run();
        Log2.e(getName(), "finished: " + this + ", runningTime=" + (System.currentTimeMillis() - start) + "ms");
    }

}
