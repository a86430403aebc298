package com.sylavex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sylavex.common.nepsa.utils.SylavexLogger;

/**
 * The helpers of ByteUtils (inherited: sleep, decode, toHexString, isElapsed, ...) plus the two
 * app-private file helpers.
 */
public final class ThreadUtil extends ByteUtils {

    private ThreadUtil() {
    }

    /**
     * Whole content of the app-private file, or null when it does not exist or can't be read.
     */
    public static String readFile(Context context, String name) {
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                content.write(buffer, 0, read);
            }
            return new String(content.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the app-private file with the content; a write error is logged.
     */
    public static void writeFile(Context context, String name, String content) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            SylavexLogger.sylavexLogger.severe("writeFile() " + name + ": " + e);
        }
    }
}
