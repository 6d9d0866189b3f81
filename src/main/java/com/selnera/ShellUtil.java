/*
 * Runs shell commands and reads system properties, returning empty strings instead of throwing.
 * run and getProp build on runCommand, which joins the output lines with newlines. getProperty
 * instead calls SystemProperties.get through reflection, without starting a process.
 */
package com.selnera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class ShellUtil {

    /** The first line a command prints, "" on failure. */
    public static String run(String command) {
        String output = runCommand(command);
        int end = output.indexOf('\n');
        return end < 0 ? output : output.substring(0, end);
    }

    /** All a command prints, "" on failure. */
    public static String runCommand(String command) {
        Process process = null;
        try {
            // exec splits the command on whitespace and uses no shell, so pipes or quotes are
            // passed through as plain arguments.
            process = Runtime.getRuntime().exec(command);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Newlines only go between lines, so the result has no trailing newline and
                    // run can cut at the first one.
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        } finally {
            if (process != null) {
                // Runs in finally, so the process is ended after reading or after a failure, even
                // if it has not exited.
                process.destroy();
            }
        }
    }

    /** A system property as the getprop command prints it. */
    public static String getProp(String name) {
        return run("getprop " + name).trim();
    }

    /** A system property read through android.os.SystemProperties. */
    public static String getProperty(String name) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, name, "");
            return value != null ? value : "";
        } catch (Throwable e) {
            return "";
        }
    }
}
