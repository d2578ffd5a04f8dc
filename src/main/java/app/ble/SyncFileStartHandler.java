/*
 * Holds the parameters of one file-sync start request and hands them to BleAgentImpl when bytes
 * arrive. Each field is final and set once in the constructor, so one instance carries the same
 * values to every callback.
 */
package app.ble;

import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;

/**
 * 把收到的数据连同保存的参数转交给 BleAgentImpl 处理
 */
public final class SyncFileStartHandler implements ByteArrayHandler {
    public final BleAgentImpl agent;
    public final boolean flag;
    public final long startPos;
    public final long endPos;
    public final long total;
    public final AgentCallback.OnRequest request;

    public final AgentCallback.OnResponse response;
    public final AgentCallback.OnResponse secondResponse;

    public final ISyncVoiceDataKeepOut voiceDataOut;

    public SyncFileStartHandler(BleAgentImpl agent, boolean flag, long startPos, long endPos, long total,
                          AgentCallback.OnRequest request, AgentCallback.OnResponse response,
                          AgentCallback.OnResponse secondResponse, ISyncVoiceDataKeepOut voiceDataOut) {
        this.agent = agent;
        this.flag = flag;
        this.startPos = startPos;
        this.endPos = endPos;
        this.total = total;
        this.request = request;
        this.response = response;
        this.secondResponse = secondResponse;
        this.voiceDataOut = voiceDataOut;
    }
    @Override
    public void onBytes(byte[] data, int s) {
        // Passes the stored values unchanged, followed by the incoming data and integer, to
        // onSyncFileStartResult. Repeated calls on the same instance therefore reuse identical
        // request parameters.
        agent.onSyncFileStartResult(flag, startPos, endPos, total, request, response, secondResponse, voiceDataOut, data, s);
    }
}
