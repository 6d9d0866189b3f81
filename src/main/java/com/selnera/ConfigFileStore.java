package com.selnera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes a configuration file as UTF-8 text.
 */
public class ConfigFileStore {
    /** The file's text, or null when it can't be read. */
    public static String read(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) return null;
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    public static void write(String path, String content) throws java.io.IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
