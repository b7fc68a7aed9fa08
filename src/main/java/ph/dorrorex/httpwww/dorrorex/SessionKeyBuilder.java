/*
 * Packs the instance id and the device model name into a fixed 334-byte buffer, one character per
 * even offset. Odd offsets are never written and stay zero. Each character is cast to a byte,
 * which keeps only its low 8 bits.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;

class SessionKeyBuilder {
    private char[] instanceIdChars;
    private char[] deviceNameChars;
    private byte[] keyBytes = new byte[334];

    byte[] buildKeyBytes() {
        int destIndex = 0;
        int srcIndex = 0;
        int nameIndex = 0;

        // Instance id goes into the even bytes below offset 78, the device name into the even bytes after it
        while (destIndex < 78) {
            // The region holds at most 39 characters (offsets 0 to 76), so a longer instance id is
            // cut off.
            if (srcIndex < instanceIdChars.length)
                keyBytes[destIndex] = (byte)instanceIdChars[srcIndex++];
            destIndex += 2;
        }

        while (destIndex < 334) {
            // The device name region holds up to 128 characters (offsets 78 to 332).
            if (nameIndex < deviceNameChars.length)
                keyBytes[destIndex] = (byte)deviceNameChars[nameIndex++];
            destIndex += 2;
        }

        // The same array is returned on each call.
        return keyBytes;
    }

    SessionKeyBuilder(String instanceId) {
        String deviceName = Build.MODEL;
        instanceIdChars = instanceId.toCharArray();
        deviceNameChars = deviceName.toCharArray();
        Log.d("SA_NETWORK_CONNECTION", "PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION InstanceID: " + Arrays.toString(instanceIdChars));
        Log.d("SA_NETWORK_CONNECTION", "PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION deviceName: " + Arrays.toString(deviceNameChars));
    }
}
