/*
 * Computes a file CRC through TntBleCommUtils.tntGetFileCrc, passing 0xFFFF as second argument.
 */
package app.recorder;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

@Deprecated
public class FileCrcHelper {
    public static int getFileCrc(String filePath) {
        return TntBleCommUtils.getInstance().tntGetFileCrc(filePath, 0xFFFF);
    }
}
