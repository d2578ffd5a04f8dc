/*
 * Collects a multi-packet motor-command response into one GetMotorCmdsRsp: the first packet after
 * clear creates it, later packets go to findMoreCmds. isComplete turns true once the status is
 * non-zero or the command list reaches the announced total, so callers must clear between requests
 * or new packets merge into the old response.
 */
package app.recorder;

import com.torsatec.penblesdk.entity.bean.blepkg.response.GetMotorCmdsRsp;

public class MotorCmdCache {
    private static volatile MotorCmdCache instance;

    private GetMotorCmdsRsp response;

    private MotorCmdCache() {
    }

    public static MotorCmdCache getInstance() {
        if (instance == null) {
            synchronized (MotorCmdCache.class) {
                if (instance == null) {
                    instance = new MotorCmdCache();
                }
            }
        }
        return instance;
    }

    private boolean isAllReceived() {
        return response != null && response.getStatus() == 0 && response.getTotals() == response.getMotorCmdList().size();
    }

    private boolean hasError() {
        return response != null && response.getStatus() != 0;
    }

    public void append(byte[] data) {
        if (response == null) {
            response = new GetMotorCmdsRsp(data);
        } else {
            response.findMoreCmds(data);
        }
    }

    public boolean isComplete() {
        return hasError() || isAllReceived();
    }

    public void clear() {
        response = null;
    }

    public GetMotorCmdsRsp getResult() {
        return response;
    }
}
