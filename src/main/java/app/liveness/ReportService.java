package app.liveness;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import constants.EventType;
import core.LivenessUtils;
import storage.FileStore;

/**
 * Uploads the tracker's pending event files, packed as FileStore packs them, to PATH under the
 * liveness server URL, with the params in the query. Uploaded files are deleted.
 */
public class ReportService {
    public static final String PATH = "/liveness/report";

    /** Runs the upload on a thread of its own. */
    public static void start(Context context, Map<String, String> params) {
        new Thread(() -> upload(context, params)).start();
    }

    /** The files are where the tracker stored them: under its context, else under this one. */
    static boolean upload(Context context, Map<String, String> params) {
        Context trackerContext = AnalyticsManager.getInstance().getApplicationContext();
        Context store = trackerContext != null ? trackerContext : context;
        EventType type = EventType.MIXED_EVENT;
        // The tracker's own uploads take the same lock, so no file is sent twice.
        Lock lock = FileStore.locks.computeIfAbsent(type, t -> new ReentrantLock());
        lock.lock();
        try {
            File[] files = FileStore.listFiles(type, store);
            if (files == null || files.length == 0) return false;
            byte[] payload = FileStore.pack(files);
            if (payload == null) return false;
            boolean uploaded = FileStore.upload(payload, LivenessUtils.getServerUrl() + PATH + query(params),
                    null, null);
            if (uploaded) {
                for (File file : files) {
                    file.delete();
                }
            }
            return uploaded;
        } finally {
            lock.unlock();
        }
    }

    private static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(query.length() == 0 ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return query.toString();
    }
}
