/*
 * Collects signs that the device is rooted and reports them as JSON. One process-wide instance is
 * created by the first getInstance call and holds a bit mask and a detail object. runDetection
 * resets both, then runs each check in a fixed order. The su-related checks and the Magisk service
 * check OR bits into the mask, while the mount and command-output checks only add detail entries.
 * runDetection and collectInfo read their inputs from the config that RootConfigSource fetches,
 * and both turn failures into fixed strings instead of throwing. Because the mask and detail
 * object are shared fields, overlapping runDetection calls on the instance write into the same
 * state.
 */
package com.selnera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.datavisor.vangogh.bridge.crypto;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RootDetector {

    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance also sees a
     * fully constructed instance.
     */
    private static volatile RootDetector rootDetectInstance;
    private Context mContext = null;
    /**
     * Bit mask built from the DETECT_* constants; cleared at the start of every runDetection.
     */
    private long mFlag = 0L;
    private JSONObject mResultJson = null;

    /**
     * The context given on the first successful call is kept for the life of the process, and
     * later contexts are ignored; a null context on that first call makes the constructor throw
     * IllegalArgumentException.
     */
    public static RootDetector getInstance(Context context) {
        if (rootDetectInstance == null) {
            synchronized (RootDetector.class) {
                if (rootDetectInstance == null) {
                    rootDetectInstance = new RootDetector(context);
                }
            }
        }
        return rootDetectInstance;
    }

    /**
     * Returns "result" as the decimal mask and "detailedInfo" as the detail JSON string; for
     * example, a su binary plus an executable su in PATH gives 0x1 | 0x8 = 9, so "result" is "9".
     * With no config the result is "0"/"empty", and on an error it is "0"/"exception".
     */
    public JSONObject runDetection(boolean includeMagiskDetection) {
        JSONObject returnJson = new JSONObject();
        try {
            JSONObject detectionConfig = RootConfigSource.get(mContext).fetch(crypto.convert(""));
            if (detectionConfig == null) {
                returnJson.put("result", "0");
                returnJson.put("detailedInfo", "empty");
                return returnJson;
            }

            // Reset before the checks so that bits and entries from an earlier run don't carry
            // over.
            mFlag = 0;
            mResultJson = new JSONObject();

            checkSuBinary();

            JSONArray suPathListJson = null;
            // getJSONArray throws when the key is missing; catching it here lets the remaining
            // checks still run.
            try {
                suPathListJson = detectionConfig.getJSONArray(crypto.convert(""));
                if (suPathListJson != null && suPathListJson.length() > 0) {
                    checkSuPaths(suPathListJson);
                }
            } catch (Throwable ignored) {
            }

            checkSystemProperty();
            checkExecutableInPath();
            checkMountInfo();
            checkCommandOutputKeywords();

            JSONArray binaryHintJson = null;
            try {
                // This array is used only by the Magisk service check below.
                binaryHintJson = detectionConfig.getJSONArray(crypto.convert(""));
            } catch (Throwable ignored) {
            }

            // Magisk RPC check
            boolean magiskEnabled = RootConfigSource.get(mContext).isEnabled("magisk");

            // The service check runs only when the config enables it, the caller asks for it, and
            // at least one of the two arrays is non-empty; otherwise bits 0x10 and 0x20 stay
            // clear.
            if (magiskEnabled && includeMagiskDetection
                    && ((suPathListJson != null && suPathListJson.length() > 0)
                    || (binaryHintJson != null && binaryHintJson.length() > 0))) {
                checkMagiskService(suPathListJson, binaryHintJson);
            }

            returnJson.put("result", String.valueOf(mFlag));
            returnJson.put("detailedInfo", mResultJson != null ? mResultJson.toString() : "empty");
        } catch (Throwable err) {
            ErrorLogger.log(err);
            try {
                returnJson.put("result", "0");
                returnJson.put("detailedInfo", "exception");
            } catch (Throwable ignored) {
            }
        }

        return returnJson;
    }

    /**
     * Returns a JSON string with up to three filtered package lists plus "tags" and "selinux",
     * "empty" when there is no config, or "exception" on an outer failure; `result` holds the
     * property value first and is then replaced by the whole JSON.
     */
    public String collectInfo() {
        String result = "";
        try {
            JSONObject detectionConfig = RootConfigSource.get(mContext).fetch(crypto.convert(""));
            if (detectionConfig == null) {
                return "empty";
            }

            JSONObject collectResult = new JSONObject();
            // Each call adds its list only when the configured array is non-empty, so a missing or
            // empty array leaves its key out.
            filterInstalledPackages(detectionConfig, crypto.convert(""), collectResult,
                    crypto.convert(""));
            filterInstalledPackages(detectionConfig, crypto.convert(""), collectResult,
                    crypto.convert(""));
            filterInstalledPackages(detectionConfig, crypto.convert(""), collectResult,
                    crypto.convert(""));

            try {
                collectResult.put("tags", Build.TAGS);
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }

            try {
                result = ShellUtil.getProp(crypto.convert(""));
                // A null or empty property value is stored as "", so the key is still present.
                if (StringUtils.isEmpty(result)) {
                    result = "";
                }
                collectResult.put("selinux", result);
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
            result = collectResult.toString();
        } catch (Throwable err) {
            ErrorLogger.log(err);
            result = "exception";
        }
        return result;
    }

    /**
     * Keeps only the names for which getPackageInfo succeeds; an uninstalled package throws and is
     * skipped. For example, a configured ["a","b"] with only "b" installed gives ["b"]. A
     * non-empty list with nothing installed still writes an empty array.
     */
    private void filterInstalledPackages(JSONObject detectionConfig, String configKey, JSONObject collectResult, String resultKey) {
        try {
            JSONArray packageList = detectionConfig.getJSONArray(configKey);
            PackageManager pm = mContext.getPackageManager();
            if (packageList.length() > 0) {
                JSONArray filteredList = new JSONArray();
                for (int i = 0; i < packageList.length(); i++) {
                    String pkg = packageList.getString(i);
                    PackageInfo pkgInfo = null;
                    try {
                        pkgInfo = pm.getPackageInfo(pkg, 0);
                    } catch (Throwable ignored) {
                    }
                    if (pkgInfo != null) {
                        filteredList.put(pkg);
                    }
                }
                collectResult.put(resultKey, filteredList);
            }
        } catch (Throwable err) {
            ErrorLogger.log(err);
        }
    }

    private RootDetector(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("RootDetect initialization error: mContext is null.");
        }

        this.mContext = context;
        mFlag = 0;
        mResultJson = new JSONObject();
    }

    private void checkSuBinary() {
        try {
            File suFile = new File(crypto.convert(""));
            if (suFile.exists()) {
                mFlag = mFlag | DETECT_SU_BINARY;
                mResultJson.put(crypto.convert(""), crypto.convert(""));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops at the first path that exists, so only that one path is recorded even if several
     * match.
     */
    private void checkSuPaths(JSONArray suPathList) {
        try {
            for (int i = 0; i < suPathList.length(); i++) {
                String suPath = suPathList.getString(i);
                File pathFile = new File(suPath);
                if (pathFile.exists()) {
                    mFlag = mFlag | DETECT_SU_PATH;
                    mResultJson.put(crypto.convert(""), suPath);
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any non-empty command output counts as a hit; the output is trimmed before it is stored.
     */
    private void checkSystemProperty() {
        try {
            String value = ShellUtil.run(crypto.convert(""));
            if (StringUtils.isNotEmpty(value)) {
                mFlag = mFlag | DETECT_SO_PROPERTIES;
                mResultJson.put(crypto.convert(""), value.trim());
            }
        } catch (Throwable ignored) {
        }
    }

    private void checkExecutableInPath() {
        try {
            String envPath = System.getenv("PATH");
            if (StringUtils.isEmpty(envPath)) {
                return;
            }
            // Walks the PATH directories in order and stops at the first one holding an existing
            // executable file, recording its absolute path.
            List<String> pathList = Arrays.asList(envPath.split(":"));
            for (int i = 0; i < pathList.size(); i++) {
                File suFile = new File(pathList.get(i), "");
                if (suFile.exists() && suFile.canExecute()) {
                    mFlag = mFlag | DETECT_SU_IN_APP_PROCESS;
                    mResultJson.put(crypto.convert(""), suFile.getAbsolutePath());
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void checkMountInfo() {
        try {
            String mountOutput = ShellUtil.runCommand(crypto.convert(""));
            if (StringUtils.isNotEmpty(mountOutput)) {
                // Line breaks are removed so that the output is stored as a single line.
                mountOutput = mountOutput.replace("\n", "").replace("\r", "");
                mResultJson.put(crypto.convert(""), mountOutput);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to a second command only when the first gives empty output. Only the first
     * keyword that matches, in order, is recorded, and no flag bit is set.
     */
    private void checkCommandOutputKeywords() {
        try {
            String output;
            output = ShellUtil.runCommand(crypto.convert(""));
            if (StringUtils.isEmpty(output)) {
                output = ShellUtil.runCommand(crypto.convert(""));
            }
            if (StringUtils.isNotEmpty(output)) {
                if (output.contains(crypto.convert(""))) {
                    mResultJson.put(crypto.convert(""), crypto.convert(""));
                } else if (output.contains(crypto.convert(""))) {
                    mResultJson.put(crypto.convert(""), crypto.convert(""));
                } else if (output.contains(crypto.convert(""))) {
                    mResultJson.put(crypto.convert(""), crypto.convert(""));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Distinct bits that runDetection ORs together in mFlag; 0x10 and 0x20 come only from the
     * bound service's reply.
     */
    private static final long DETECT_SU_PATH = 0x2;
    private static final long DETECT_SU_BINARY = 0x1;
    private static final long DETECT_SO_PROPERTIES = 0x4;
    private static final long DETECT_SU_IN_APP_PROCESS = 0x8;
    private static final long DETECT_MAGISK_SO_FILES = 0x10;
    private static final long DETECT_MAGISK_SPECIAL_FILES = 0x20;

    /**
     * Binds to RDService and polls every 100 ms, up to 101 times (about 10.1 s), until the binder
     * arrives, then calls detect once. Bit 1 of the reply maps to 0x10 and bit 2 to 0x20.
     * Connection callbacks are delivered on the main thread, so this blocking wait has to run off
     * the main thread.
     */
    private void checkMagiskService(JSONArray rootPaths, JSONArray binaryNames) {
        try {
            // One-element array so that the anonymous callback can hand the binder back to this
            // method.
            final IRootService[] svc = {null};
            android.content.ServiceConnection conn = new android.content.ServiceConnection() {
                @Override
                public void onServiceConnected(android.content.ComponentName name, IBinder binder) {
                    try { svc[0] = IRootService.Stub.asInterface(binder); } catch (Throwable ignored) {}
                }
                @Override
                public void onServiceDisconnected(android.content.ComponentName name) {}
            };
            Intent intent = new Intent(mContext, com.datavisor.vangogh.service.RDService.class);
            mContext.bindService(intent, conn, android.content.Context.BIND_AUTO_CREATE);

            // Wait up to about 10 seconds for the service to connect
            try {
                for (int i = 0; i < 101; i++) {
                    Thread.sleep(100);
                    if (svc[0] == null) continue;
                    // Empty or missing arrays are sent as null rather than "[]".
                    String rpJson = (rootPaths != null && rootPaths.length() > 0) ? rootPaths.toString() : null;
                    String bnJson = (binaryNames != null && binaryNames.length() > 0) ? binaryNames.toString() : null;
                    int rpcResult = svc[0].detect(rpJson, bnJson);
                    if ((rpcResult & 1) != 0) mFlag |= DETECT_MAGISK_SO_FILES;
                    if ((rpcResult & 2) != 0) mFlag |= DETECT_MAGISK_SPECIAL_FILES;
                    break;
                }
            } finally {
                // Unbinds in finally, so the binding is released after a reply, a timeout or a
                // thrown RPC error.
                mContext.unbindService(conn);
            }
        } catch (Throwable ignored) {
        }
    }
}
