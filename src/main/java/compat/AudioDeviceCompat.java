package compat;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/** Routes communication audio to a device where the platform allows it (API 31+). */
public final class AudioDeviceCompat {
    private AudioDeviceCompat() {
    }

    public static boolean setCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || audioManager == null || device == null) return false;
        return audioManager.setCommunicationDevice(device);
    }
}
