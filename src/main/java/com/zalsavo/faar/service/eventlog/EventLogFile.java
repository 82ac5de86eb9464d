/*
 * Appends events to a private file under the instance lock and uploads it from a background thread
 * that holds the same lock, so writes wait while an upload runs. The upload thread reports the
 * outcome to the callback.
 */
package com.zalsavo.faar.service.eventlog;

import android.content.Context;

import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.rest.GzipFilePoster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event log: one JSON event a line in an app-private file, uploaded as a whole and then
 * started afresh.
 */
public class EventLogFile {
    private static final Logger LOG = LoggerFactory.getLogger(EventLogFile.class);

    private final File file;
    private final GzipFilePoster poster;

    public EventLogFile(String fileName, Context context, GzipFilePoster poster) {
        // getFileStreamPath resolves the name in the app's private files directory; the file need
        // not exist yet.
        this.file = context.getFileStreamPath(fileName);
        this.poster = poster;
    }

    public synchronized void write(String json) {
        try {
            // Opens in append mode on each call and creates the file when it is missing; the
            // finally closes the writer even when the write fails.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                writer.write(json + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Write errors are only logged, so the event is lost and the caller is not told.
            LOG.error("Unable to write to the event log", e);
        }
    }

    /**
     * Posts the log on a new thread; the log is emptied once the post went through.
     */
    public void upload(final String url, final ServiceCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same lock as write, so no line can be appended between the post and the
                    // delete and then be dropped.
                    synchronized (EventLogFile.this) {
                        // With no file there is nothing to send, and success is still reported
                        // with the url.
                        if (file.exists()) {
                            poster.postGzipFile(url, file);
                            file.delete();
                        }
                    }
                } catch (IOException e) {
                    LOG.error("Unable to upload the event log", e);
                    // Any I/O failure is reported as 10001; the file stays in place, so the next
                    // upload sends it again.
                    callback.failure(10001, e.getMessage());
                    return;
                }
                // Reached after a successful post, or when there was no file.
                callback.success(url);
            }
        }, "EventLogUpload").start();
    }
}
