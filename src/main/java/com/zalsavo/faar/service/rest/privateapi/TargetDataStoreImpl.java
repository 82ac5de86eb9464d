/*
 * Writes streamed target data to files, either in the app's private files directory or in a given
 * directory, and skips the write when the destination already exists. Both write methods hold the
 * instance lock across the existence check and the copy, so concurrent calls on one instance
 * cannot both create the same file. Data is copied in 64 KiB chunks filled by readFully until it
 * returns 0. An IOException during the copy is rethrown as RuntimeException, while a failure to
 * open the output is only logged and nothing is written. The input stream is never closed here.
 * deleteAllTargetFiles removes .xml and .dat files from private storage.
 */
package com.zalsavo.faar.service.rest.privateapi;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetDataStoreImpl implements TargetDataStore {
    private static final Logger log = LoggerFactory.getLogger(TargetDataStoreImpl.class);

    private final Context context;

    public TargetDataStoreImpl(final Context context) {
        this.context = context;
    }

    @Override
    public void writeDataToFile(final String fileName, final InputStream data) {
        log.debug("writeDataToFile with fileName = " + fileName);

        try {
            // The lock is this instance, so separate instances do not exclude each other.
            synchronized (this) {

                // Null data or an existing file makes the call do nothing, silently.
                if (data != null && !fileExists(fileName)) {
                    FileOutputStream output = openFreshFileOutput(fileName);

                    // loop and read the stream
                    if (output != null && data != null) {
                        final byte[] buffer = new byte[65536];
                        int read = 0;

                        try {
                            // readFully returns 0 only at end of stream, so every chunk but the
                            // last is a full 65536 bytes.
                            while ((read = readFully(data, buffer)) != 0) {
                                output.write(buffer, 0, read);
                            }
                            // file is now written out
                        } finally {
                            // Closing in finally releases the file even when a read or write
                            // fails. The partial file stays on disk, so a later call sees it as
                            // existing and skips it.
                            output.close();
                        }
                    }
                }
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeDataToFile(String path, String fileName, InputStream data) {
        log.debug("writeDataToFile with fileName = " + fileName + " at path: " + path);
        try {
            synchronized (this) {

                // Existence is checked under path, where the file is written.
                if (data != null && !new File(path, fileName).exists()) {
                    // Creates any missing directories in path.
                    FileOutputStream output = createOutputStream(path, fileName);

                    // loop and read the stream
                    if (output != null) {
                        final byte[] buffer = new byte[65536];
                        int read = 0;

                        try {
                            while ((read = readFully(data, buffer)) != 0) {
                                output.write(buffer, 0, read);
                            }
                            // file is now written out
                        } finally {
                            output.close();
                        }
                    }
                }
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the byte count. For example,
     * with a 65536-byte buffer and a stream that delivers 40000 and then 30000 bytes, the second
     * read asks for 25536 and the call returns 65536; the other 4464 bytes come on the next call.
     * A null stream or an immediate end returns 0.
     */
    protected int readFully(final InputStream stream, final byte[] buffer) throws IOException {
        int size = 0;
        int read = 0;

        if (stream != null && (read = stream.read(buffer)) > 0) {
            size += read;

            while (size != buffer.length && (read = stream.read(buffer, size, buffer.length - size)) > 0) {
                size += read;
            }
        }

        return size;
    }

    private boolean fileExists(final String fileName) {
        final File fileDir = context.getFilesDir();
        // Same location that openFileOutput writes to, so the check matches the write target.
        final File file = new File(fileDir.getPath() + "/" + fileName);
        log.debug("File " + fileName + " exist = " + file.exists() + " and file size is " + file.length());
        return file.exists();
    }

    /**
     * The result of mkdirs is ignored. If the directory cannot be created, the FileOutputStream
     * constructor throws, the error is logged and null is returned.
     */
    private static FileOutputStream createOutputStream(final String path, final String fileName) {
        FileOutputStream fileOutputStream = null;
        try {
            final File file = new File(path);
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
            final File fileWithinDir = new File(file, fileName);
            fileOutputStream = new FileOutputStream(fileWithinDir);
        } catch (final FileNotFoundException e) {
            log.error(e.getMessage());
        }
        return fileOutputStream;
    }

    private FileOutputStream openFreshFileOutput(final String fileName) {
        FileOutputStream fos = null;
        try {
            // Returns false when no file exists, which is ignored; the file is then opened in
            // MODE_PRIVATE.
            context.deleteFile(fileName);
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (final FileNotFoundException e) {
            log.error(e.getMessage());
        }
        return fos;
    }

    @Override
    public void deleteAllTargetFiles() {
        final String[] fileList = context.fileList();
        for (int i = 0; i < fileList.length; i++) {
            // contains, not endsWith, so names such as "a.xml.bak" or "x.dat1" are deleted too.
            if (fileList[i].contains(".xml") || fileList[i].contains(".dat")) {
                context.deleteFile(fileList[i]);
            }
        }
    }

    @Override
    public boolean targetsFileExist(final String fileName) {
        final File fileDir = context.getFilesDir();
        final File file = new File(fileDir.getPath() + "/" + fileName);

        return file.exists();
    }

}
