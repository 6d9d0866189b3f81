/*
 * Bound service whose binder answers detect with a bit mask: bit 1 when a line of this process's
 * memory map contains any of the given names, bit 2 when any of the given paths exists. Both
 * arguments are JSON arrays of strings.
 */
package com.datavisor.vangogh.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnera.ErrorLogger;
import com.selnera.IRootService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;

/**
 * Runs the root check of IRootService in its own process.
 */
public class RDService extends Service {

    private final IRootService.Stub binder = new IRootService.Stub() {
        @Override
        public int detect(String rootPathsJson, String binaryNamesJson) {
            // For example, a matched name and an existing path give 3; nothing found gives 0.
            int result = 0;
            try {
                if (binaryNamesJson != null && isMapped(new JSONArray(binaryNamesJson))) {
                    result |= 1;
                }
                if (rootPathsJson != null && anyExists(new JSONArray(rootPathsJson))) {
                    result |= 2;
                }
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static boolean isMapped(JSONArray names) throws Exception {
        // /proc/self/maps lists the files mapped into the running process, so this inspects the
        // service's own process.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (int i = 0; i < names.length(); i++) {
                    if (line.contains(names.getString(i))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean anyExists(JSONArray paths) throws Exception {
        // Paths are checked in order and the first existing one ends the loop.
        for (int i = 0; i < paths.length(); i++) {
            if (new File(paths.getString(i)).exists()) {
                return true;
            }
        }
        return false;
    }
}
