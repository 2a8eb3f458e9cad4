/*
 * Stand-in for android_jinbo_api.EleJinBoJni, the JinBo elevator controller's native library (not
 * available here). init opens the controller's serial port and, when one is named, its RS485
 * control line, both through the board's ports (Lztek.openSerialPort: files under system property
 * "device.root"). unlockCall sends the call as one ASCII line "CALL <extRoom> <floor+room>\r\n",
 * raising the RS485 control line ('1') while sending and dropping it ('0') after, and answers as
 * the controller: 1 when the call went out, 0 when not initialised, -1 when the port failed.
 */
package android_jinbo_api;

import android.util.Log;

import com.lztek.toolkit.Lztek;
import com.lztek.toolkit.SerialPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EleJinBoJni {
    private static final String TAG = "EleJinBoJni";

    private static SerialPort port;
    private static SerialPort port485;

    /**
     * Returns 1 when the ports are open, 0 otherwise.
     */
    public static synchronized int init(String portPath, int baudrate, String port485Path) {
        close();
        Lztek board = Lztek.create(null);
        port = board.openSerialPort(portPath, baudrate);
        if (port != null && port485Path != null && !port485Path.isEmpty()) {
            port485 = board.openSerialPort(port485Path, baudrate);
            if (port485 == null) {
                close();
            }
        }
        Log.i(TAG, "init " + portPath + " @" + baudrate + " 485: " + port485Path + " -> " + (port != null));
        return port != null ? 1 : 0;
    }

    public static synchronized int unlockCall(String extRoom, String floorRoom) {
        if (port == null) {
            return 0;
        }
        byte[] call = ("CALL " + extRoom + " " + floorRoom + "\r\n").getBytes(StandardCharsets.US_ASCII);
        try {
            if (port485 != null) {
                port485.getOutputStream().write('1');
            }
            port.getOutputStream().write(call);
            if (port485 != null) {
                port485.getOutputStream().write('0');
            }
            Log.i(TAG, "unlockCall " + extRoom + " -> " + floorRoom);
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "unlockCall failed: " + e);
            return -1;
        }
    }

    private static void close() {
        if (port != null) {
            port.close();
            port = null;
        }
        if (port485 != null) {
            port485.close();
            port485 = null;
        }
    }
}
