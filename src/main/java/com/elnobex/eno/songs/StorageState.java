/*
 * A static check that shared storage is mounted for writing; a read-only or unmounted state
 * reports false.
 */
package com.elnobex.eno.songs;

import android.os.Environment;

/**
 * Whether the shared storage that holds the audio cache folder can be written.
 */
final class StorageState {
    private StorageState() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
