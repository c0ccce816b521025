/*
 * Formats a byte count as whole kilobytes, megabytes or gigabytes in steps of 1024. For example,
 * 1,536 bytes gives "2kB", 5,000,000 bytes gives "5MB", and anything under 512 bytes rounds to
 * "0kB".
 */
package com.brivero.pocketfire.formatter;

public class PF_MemoryFormat {

    public static String formatBytes(long bytes) {
        double size = bytes / 1024.0;
        if (size < 1024.0f) {
            return Math.round(size) + "kB";
        }

        size = size / 1024.0f;
        if (size < 1024.0f) {
            return Math.round(size) + "MB";
        }

        size = size / 1024.0f;
        return Math.round(size) + "GB";
    }
}
