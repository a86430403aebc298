package com.sylavex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sylavex.common.nepsa.utils.SylavexLogger;

/**
 * The helpers of ByteUtils (inherited: sleep, decode, toHex, bytesToHex, ...) under the names some
 * callers use, plus the two app-private file helpers.
 */
public final class ThreadUtil extends ByteUtils {

    private ThreadUtil() {
    }

    public static int readBytes(byte[] dst, int dstOff, String hex, int hexPos, int count) {
        return copyHexToBytes(dst, dstOff, hex, hexPos, count);
    }

    /**
     * Hex (the text is read back by ByteFlagSet).
     */
    public static String encode(byte[] data) {
        return toHexString(data);
    }

    public static String hexDump(int direction, byte[] data, int offset, int length) {
        return dumpBuffer(direction, data, offset, length);
    }

    public static String toReadableString(byte[] data) {
        return toText(data);
    }

    public static boolean isTimedOut(long start, long ms) {
        return isElapsed(start, ms);
    }

    public static boolean hasTimedOut(long start, long ms) {
        return isElapsed(start, ms);
    }

    public static boolean isTimeoutElapsed(long start, long ms) {
        return isElapsed(start, ms);
    }

    public static boolean hasElapsed(long start, long ms) {
        return isElapsed(start, ms);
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
