/*
 * Saves crashes that could not be sent as JSON files in a directory under the app's files dir, and
 * lists and reads them back. init must run before save, because save does not create the
 * directory.
 */
package im.fir.sdk;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Crashes that could not be sent, a file each in the app's files dir, until ErrorTask sends them.
 */
final class DiskQueue {
    private final File dir;

    DiskQueue(SdkSettings settings, Context context) {
        this.dir = new File(context.getFilesDir(), "fir_crashes");
    }

    void init() {
        dir.mkdirs();
    }

    void save(Crash crash) {
        try {
            // A random UUID name for each crash, so saves never overwrite one another.
            FileOutputStream out = new FileOutputStream(new File(dir, UUID.randomUUID() + ".json"));
            try {
                out.write(crash.toJson().toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Failures, including a missing directory, are logged and not thrown, so that crash is
            // lost.
            SdkLog.error("Could not save crash to disk", e);
        }
    }

    File[] saved() {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory is missing or unreadable; returning an empty
        // array saves callers a null check.
        return files == null ? new File[0] : files;
    }

    static String read(File file) throws IOException {
        // The whole file is read in one go; its length is cast to int.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }
}
