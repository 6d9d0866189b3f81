package app.liveness;

import core.LivenessUtils;

import ai.advance.sdk.AppContext;

import android.content.Context;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import stats.TimingStats;

import com.selnera.ErrorLogger;

/**
 * Tracks frame hash values, timing statistics and repeated frame sequences.
 *
 * <p>Hash values are accumulated in memory and persisted to a cache file on
 * request, allowing duplicate frame patterns to be compared across multiple
 * runs. The class also keeps a history of time buckets for cross-session
 * comparisons.
 */
public class FrameHashStats {
    /** Frame index lists grouped by their hash value. */
    private final ConcurrentHashMap<String, List<Integer>> framesByHash = new ConcurrentHashMap<>();
    /** Historical count snapshots grouped by timestamp bucket. */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> timeBuckets = new ConcurrentHashMap<>();
    /** Statistics describing hash computation latency. */
    private final TimingStats timing = new TimingStats();
    /** Executor used to save or load cached statistics asynchronously. */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Name of the cache file storing serialized frame hash history. */
    private static final String CACHE_FILE_NAME = LivenessUtils.decode("==gbvNnauUGbpZ2X0BncxxgcvNncuUGcpZ2X0Bnc");
    /** Timestamp captured when the current snapshot window started. */
    private final long startTime = System.currentTimeMillis();
    /** Time retention limit in hours used for cache maintenance. */
    private int limit;
    /** Reusable builder for formatting hexadecimal hash strings. */
    private final StringBuilder hashBuilder = new StringBuilder();

    /** Copies the current number of frames per hash. */
    private ConcurrentHashMap<String, Integer> snapshotCounts() {
        // Only the sizes are copied, so a stored snapshot does not change when more frames are
        // recorded later.
        ConcurrentHashMap<String, Integer> copy = new ConcurrentHashMap<>();
        for (Map.Entry<String, List<Integer>> entry : framesByHash.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().size());
        }
        return copy;
    }

    /**
     * Serializes summary statistics to a JSON object.
     *
     * @return JSON payload containing aggregated frame hash statistics
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        String timingKey;
        Float averageTiming;
        try {
            // This list is used for both the all-lists entry and its length below.
            JSONArray allLists = getAllHitLists();
            Pair<Integer, Integer> totalCounts = getTotalCounts();
            String totalFramesKey = LivenessUtils.decode("05WdvN2XsFGdvR3X0Bnc05WdvN2XsFGdvR3X0Bnc");
            try {
                // Each field is put in its own try, so a failure on one key does not drop the
                // others.
                json.putOpt(totalFramesKey, totalCounts.first);
            } catch (Exception ignored) {
            }
            String totalRepeatedKey = LivenessUtils.decode("==AduV3bj9VZ0F2YpxGc1R2X0BncxxAduV3cj9VZ0F2YpxGc1R2X0Bnc");
            try {
                json.putOpt(totalRepeatedKey, totalCounts.second);
            } catch (Exception ignored) {
            }
            Pair<Integer, Integer> summaryCounts = getCountSummary();
            String summaryFramesKey = LivenessUtils.decode("==AcwF2X05WdvN2XsFGdvR3X0BncxxAcwF2X05WdvN2XsFGdvR3X0Bnc");
            try {
                json.putOpt(summaryFramesKey, summaryCounts.first);
            } catch (Exception ignored) {
            }
            String summaryRepeatedKey = LivenessUtils.decode("=AHch9FduV3bj9VZ0F2YpxGc1R2X0BncxAHch9FduV3cj9VZ0F2YpxGc1R2X0Bnc");
            try {
                json.putOpt(summaryRepeatedKey, summaryCounts.second);
            } catch (Exception ignored) {
            }
            String hitListsKey = LivenessUtils.decode("5FmcyF2X0Bnc5FmcyF2X0Bnc");
            JSONArray hitLists = getDistinctHitLists();
            try {
                json.putOpt(hitListsKey, hitLists);
            } catch (Exception ignored) {
            }
            String allListsKey = LivenessUtils.decode("=kXYyJXYfB3bvx2X0BncxkXYyJXYfB3cvx2X0Bnc");
            try {
                json.putOpt(allListsKey, allLists);
            } catch (Exception ignored) {
            }
            String allListsCountKey = LivenessUtils.decode("=Qnb192YfB3bvx2X0BncxQnc192YfB3cvx2X0Bnc");
            try {
                json.putOpt(allListsCountKey, allLists.length());
            } catch (Exception ignored) {
            }
            timingKey = LivenessUtils.decode("==Adz92Yfdmdh9lN1ITYoN3X0BncxxAdz92Yfdmdh9lN1ITYoN3X0Bnc");
            averageTiming = getAverageTiming();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return json;
        }
        try {
            json.putOpt(timingKey, averageTiming);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Stores the current counts under the start time and sums the total and
     * repeated frame counts over all time buckets.
     */
    public Pair<Integer, Integer> getCountSummary() {
        // With no positive retention limit, no bucket is stored and the summary is (0, 0).
        if (limit <= 0) {
            return Pair.create(0, 0);
        }
        try {
            // This session's bucket is overwritten on every call, so repeated calls do not add the
            // current session twice. The totals also include buckets loaded from the cache.
            timeBuckets.put(String.valueOf(startTime), snapshotCounts());
            int total = 0;
            int repeated = 0;
            for (Map.Entry<String, ConcurrentHashMap<String, Integer>> entry : timeBuckets.entrySet()) {
                Pair<Integer, Integer> summary = summarizeCounts(entry.getValue());
                total += summary.first;
                repeated += summary.second;
            }
            return Pair.create(total, repeated);
        } catch (Throwable t) {
            ErrorLogger.log(t);
            // (-1, -1) marks a failure, as distinct from the (0, 0) of an empty history.
            return Pair.create(-1, -1);
        }
    }

    /**
     * Records the hash of the provided frame and aggregates timing metrics.
     */
    public void recordFrame(FrameRecord record) {
        try {
            long startTimestamp = System.currentTimeMillis();
            // A new digest is created per frame, so no digest state carries over between frames.
            MessageDigest messageDigest = MessageDigest.getInstance(LivenessUtils.decode("==gN1ITLBh0UxxgN1ITLBh0U"));
            byte[] digest = messageDigest.digest(record.getYuvData());
            hashBuilder.setLength(0);
            for (byte b : digest) {
                // Masking turns the signed byte into 0..255. For example, byte -1 gives "ff" and
                // byte 10 gives "a", which is padded to "0a", so each byte yields exactly two hex
                // characters.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    hashBuilder.append('0');
                }
                hashBuilder.append(hex);
            }
            String hashKey = hashBuilder.toString();
            // Each hash maps to a synchronized list of frame indices, kept in the order they were
            // recorded.
            if (!framesByHash.containsKey(hashKey)) {
                framesByHash.put(hashKey, Collections.synchronizedList(new ArrayList<>()));
            }
            framesByHash.get(hashKey).add(record.getIndex());
            long end = System.currentTimeMillis();
            timing.add((int) (end - startTimestamp));
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }

    /**
     * Builds sequences of frame indices that share a hash. When
     * <code>all</code> is <code>true</code> every index is returned,
     * otherwise an index is kept only if it does not directly follow the
     * last kept index.
     */
    private JSONArray getHitSequences(boolean all) {
        try {
            JSONArray out = new JSONArray();
            for (List<Integer> hits : framesByHash.values()) {
                // A hash seen only once forms no sequence.
                if (hits.size() > 1) {
                    ArrayList<Integer> tmp = new ArrayList<>();
                    // Starting at -2 lets any index of 0 or above pass the first comparison, since
                    // last + 1 is then -1.
                    int last = -2;
                    for (Integer idx : hits) {
                        if (all) {
                            tmp.add(idx);
                        } else if (idx > last + 1) {
                            tmp.add(idx);
                            last = idx;
                        }
                    }
                    // In distinct mode a run like [7, 8] shrinks to [7] and is left out.
                    if (tmp.size() > 1) {
                        out.put(new JSONArray(tmp));
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            ErrorLogger.log(t);
            return new JSONArray();
        }
    }

    /**
     * Summarizes hash counts into total frame count and repeated frame count.
     */
    private Pair<Integer, Integer> summarizeCounts(ConcurrentHashMap<String, Integer> map) {
        int total = 0;
        int repeated = 0;
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            Integer count = e.getValue();
            if (count != null) {
                total += count;
                // Every frame of a repeated hash counts. For example, counts {a: 3, b: 1} give
                // total 4 and repeated 3.
                if (count > 1) {
                    repeated += count;
                }
            }
        }
        return Pair.create(total, repeated);
    }

    public void setLimit(int limit) {
        this.limit = limit;
        // A positive limit starts a background load, and that load first clears timeBuckets.
        scheduleLoad();
    }

    private void scheduleLoad() {
        if (limit <= 0)
            return;
        executor.execute(new LoadTask());
    }

    public JSONArray getAllHitLists() {
        return getHitSequences(true);
    }

    public float getAverageTiming() {
        return timing.average();
    }

    public JSONArray getDistinctHitLists() {
        return getHitSequences(false);
    }

    public void scheduleSave() {
        if (limit <= 0)
            return;
        executor.execute(new SaveTask());
    }

    public Pair<Integer, Integer> getTotalCounts() {
        try {
            int totalFrames = 0;
            int totalDuplicated = 0;
            for (List<Integer> list : framesByHash.values()) {
                totalFrames += list.size();
                if (list.size() > 1) {
                    totalDuplicated += list.size();
                }
            }
            return Pair.create(totalFrames, totalDuplicated);
        } catch (Throwable t) {
            // (-1, -1) marks a failure while counting.
            return Pair.create(-1, -1);
        }
    }

    /**
     * Writes cached snapshots to disk so future sessions can reuse the
     * history.
     */
    public class SaveTask implements Runnable {
        @Override
        public void run() {
            try {
                String startKey = String.valueOf(startTime);
                // This session's bucket is taken anew, so frames recorded after an earlier
                // getCountSummary are saved too.
                timeBuckets.put(startKey, snapshotCounts());
                // Keys are start times in milliseconds as strings, and values map each hash to its
                // frame count.
                JSONObject json = new JSONObject(timeBuckets);
                File f = new File(AppContext.getApplicationContext().getFilesDir(), CACHE_FILE_NAME);
                try (Writer fw = new FileWriter(f)) {
                    fw.write(json.toString());
                } catch (IOException ignored) {
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Loads cached snapshots from disk and filters out entries that fall
     * outside the retention window.
     */
    public class LoadTask implements Runnable {
        @Override
        public void run() {
            try {
                // The buckets are cleared before the context check, so a missing context leaves an
                // empty history.
                timeBuckets.clear();
                Context ctx = AppContext.getApplicationContext();
                if (ctx == null)
                    return;
                File f = new File(ctx.getFilesDir(), CACHE_FILE_NAME);
                if (f.exists()) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line).append(LivenessUtils.decode("=4GXx4GX"));
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    // A read failure leaves partial or empty text. Parsing it then throws and is
                    // logged below, and no bucket is loaded.
                    JSONObject saved = new JSONObject(sb.toString());
                    Iterator<String> iterator = saved.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Keys must be numeric start times. A non-numeric key throws and stops
                        // loading the remaining keys.
                        long ts = Long.parseLong(key);
                        // The limit is in hours. For example, 24 * 3600000 = 86400000 ms, and
                        // older buckets are skipped. The long constant keeps the product from
                        // overflowing an int.
                        if ((System.currentTimeMillis() - ts) > limit * 3600000L) {
                            continue;
                        }
                        JSONObject bucket = saved.getJSONObject(key);
                        ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<>();
                        Iterator<String> innerIterator = bucket.keys();
                        while (innerIterator.hasNext()) {
                            String hash = innerIterator.next();
                            counts.put(hash, bucket.getInt(hash));
                        }
                        timeBuckets.put(key, counts);
                    }
                }
            } catch (Throwable t) {
                ErrorLogger.log(t);
            }
        }
    }

}
