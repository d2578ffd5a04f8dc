/*
 * Declares the contract for an agent that drives a pen device over Bluetooth LE, adding to IAgent
 * the scanning, connection, recording, file-sync, settings and network calls. Most device requests
 * pair an AgentCallback.OnRequest with a typed AgentCallback.OnResponse<T>, so each command's
 * reply arrives as its own response class. Streaming operations (rate test, live and synced
 * recording, file sync) also take an ISyncVoiceDataKeepOut listener for the data that flows beyond
 * the single reply. Status getters such as isRecording, getBatteryLevel or getBleStatus return
 * plain values at once, with no callback. The destroy and isDestroy methods expose the agent's
 * lifecycle.
 */
package com.torsatec.penblesdk.core;

import android.bluetooth.le.ScanFilter;

import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.entity.BluetoothStatus;
import com.torsatec.penblesdk.entity.bean.blepkg.request.GetWebsocketReq;
import com.torsatec.penblesdk.entity.bean.blepkg.request.MotorCmd;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BattStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ClearEyeDataRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ClearRecordFileRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.CloseWiFiRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.CommonSettingsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.DataEntryRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.DepairRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ExecutionRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetMotorCmdsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecMarkingRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecSessionsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRouterSsidRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetSetWebsocketRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetSsnRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.MotorCmdRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.OpenWiFiRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.PrivacySetRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordPauseRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordResumeRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStartRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.RecordStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ResetLensRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ResetPasswordRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SetRouterSsidRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncEyeDataRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileHeadRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncFileTailRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileDelRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.TestWebsocketRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.TimeSyncRsp;
import com.torsatec.penblesdk.impl.ble.BleAgentListener;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;

import app.ble.BleOperation;

import java.util.ArrayList;

/**
 * Extends IAgent, so any implementation must also satisfy that base contract alongside the
 * BLE-specific methods below.
 */
public interface IBleAgent extends IAgent {

    /**
     * The boolean result lets the caller learn whether the filter was taken; removeScanFilter and
     * clearScanFilter are the matching ways to drop filters one at a time or all together.
     */
    boolean addScanFilter(ScanFilter scanFilter);

    boolean removeScanFilter(ScanFilter scanFilter);

    boolean setEnableBt(boolean enable);

    /**
     * This overload has no packageSize, so the size used is left to the implementation; results
     * reach the caller through the ISyncVoiceDataKeepOut listener, since there is no typed
     * OnResponse here.
     */
    void bleRateTest(AgentCallback.OnRequest request, ISyncVoiceDataKeepOut syncVoiceDataListener);

    /**
     * Same test as the shorter overload but with the caller choosing packageSize as an int.
     */
    void bleRateTest(int packageSize, AgentCallback.OnRequest request, ISyncVoiceDataKeepOut syncVoiceDataListener);

    void clearRecordFile(AgentCallback.OnRequest request, AgentCallback.OnResponse<ClearRecordFileRsp> response);

    void clearScanFilter();


    int getAudioChannel();




    boolean isUsbState();

    boolean isSupportWifi();

    boolean isRecording();
    boolean isCharging();

    boolean isScanningBle();


    boolean updateRssi();

    void getBattStatus(AgentCallback.OnRequest request, AgentCallback.OnResponse<BattStatusRsp> response);

    int getBatteryLevel();

    void getRecSessions(long fid, AgentCallback.OnRequest request, AgentCallback.OnResponse<GetRecSessionsRsp> response);
    /**
     * Adds a newSyncProtocol flag to the shorter overload above, which leaves that choice to the
     * implementation.
     */
    void getRecSessions(long fid, boolean newSyncProtocol, AgentCallback.OnRequest request, AgentCallback.OnResponse<GetRecSessionsRsp> response);

    void getRecMarkings(long fid, AgentCallback.OnRequest request, AgentCallback.OnResponse<GetRecMarkingRsp> response);

    void getState(AgentCallback.OnRequest request, AgentCallback.OnResponse<GetStateRsp> response);

    void getStorage(AgentCallback.OnRequest request, AgentCallback.OnResponse<StorageRsp> response);

    /**
     * fid is an int here, while getRecSessions, getRecMarkings and syncFileDel take a long fid and
     * syncFileStart a long sessionId. A caller holding a long must narrow it, and any value outside int range is
     * silently truncated by the cast.
     */
    void startSyncRecord(int fid, AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordStartRsp> response, ISyncVoiceDataKeepOut syncVoiceDataListener);

    /**
     * Unlike startRecord, this start takes an int type and a data listener; stopImmediateRecord is
     * its counterpart, and both stop calls reply with the same RecordStopRsp type.
     */
    void startImmediateRecord(int type, AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordStartRsp> response, ISyncVoiceDataKeepOut syncVoiceDataListener);

    void stopImmediateRecord(AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordStopRsp> response);

    void stopRecord(AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordStopRsp> response);

    /**
     * Takes an int rid and no data listener, so no streamed data is delivered through this call;
     * stopRecord is the matching stop.
     */
    void startRecord(int rid, AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordStartRsp> response);

    void syncTime(AgentCallback.OnRequest request, AgentCallback.OnResponse<TimeSyncRsp> response);

    /**
     * One call registers separate callbacks for a SyncFileHeadRsp and a SyncFileTailRsp plus a
     * data listener, so a caller must handle both replies and the streamed data; start and end are
     * longs like sessionId.
     */
    void syncFileStart(long sessionId, long start, long end, AgentCallback.OnRequest request, AgentCallback.OnResponse<SyncFileHeadRsp> startResponse, AgentCallback.OnResponse<SyncFileTailRsp> endRsponse, ISyncVoiceDataKeepOut syncVoiceDataListener);

    void syncFileStop(AgentCallback.OnRequest request, AgentCallback.OnResponse<SyncRecFileStopRsp> response);

    void syncFileDel(long fid, AgentCallback.OnRequest request, AgentCallback.OnResponse<SyncRecFileDelRsp> response);


    /**
     * Only an OnRequest callback is taken, so the caller receives no typed reply;
     * restoreFactorySettings follows the same shape.
     */
    void requestDeviceDisconnect(AgentCallback.OnRequest request);

    void interruptFotaPush();

    /**
     * OTA push uses its own BleAgentOtaPushListener instead of the OnRequest/OnResponse pair;
     * interruptFotaPush and isFotaPushing are the matching control and query.
     */
    void appFotaPush(String url, String fileName, String md5, AgentCallback.BleAgentOtaPushListener listener);

    void setLedStatus(boolean enable, AgentCallback.OnRequest request, AgentCallback.OnResponse<SetLedStatusRsp> response);

    void getLedStatus(AgentCallback.OnRequest request, AgentCallback.OnResponse<GetLedStatusRsp> response);

    void getMotorCmdList(AgentCallback.OnRequest request, AgentCallback.OnResponse<GetMotorCmdsRsp> response);

    void writeMotorCmd(ArrayList<MotorCmd> cmdList, AgentCallback.OnRequest request, AgentCallback.OnResponse<MotorCmdRsp> response);

    void resetLens(AgentCallback.OnRequest request, AgentCallback.OnResponse<ResetLensRsp> response);

    void resetPassword(AgentCallback.OnRequest request, AgentCallback.OnResponse<ResetPasswordRsp> response);

    void restoreFactorySettings(AgentCallback.OnRequest request);

    void openWiFi(AgentCallback.OnRequest request, AgentCallback.OnResponse<OpenWiFiRsp> response);

    void closeWiFi(AgentCallback.OnRequest request, AgentCallback.OnResponse<CloseWiFiRsp> response);

    /**
     * Every recharge, overdraw, backlight, degree, user id, language and auto-delete setter or
     * getter replies with the shared CommonSettingsRsp, and numeric values are passed as long.
     */
    void setRechargeDuration(long duration, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void getRechargeDuration(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void setOverdrawDuration(long duration, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void getOverdrawDuration(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void clearEyeData(AgentCallback.OnRequest request, AgentCallback.OnResponse<ClearEyeDataRsp> response);

    void syncEyeData(AgentCallback.OnRequest request, AgentCallback.OnResponse<SyncEyeDataRsp> response);

    void getBackLightBrightness(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void setBackLightBrightness(long brightness, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void getBackLightTime(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void setBackLightTime(long secTime, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void getDegree(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    /**
     * The only settings setter taking two values, both as int rather than long.
     */
    void setDegree(int leftDegree, int rightDegree, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void setUserId(long id, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void getUserId(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void setLanguage(long language, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void getLanguage(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    /**
     * The flag is passed as a long, not a boolean, matching the long value used by commonSettings.
     */
    void setAutoDeleteRecordFile(long isAutoDel, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    void getAutoDeleteRecordFile(AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    /**
     * General form behind the named settings calls: an action type, an int type, and a long key
     * and value, replying with CommonSettingsRsp.
     */
    void commonSettings(Constants.CommonSettings.ActionType actionType, int type, long key, long value, AgentCallback.OnRequest request, AgentCallback.OnResponse<CommonSettingsRsp> response);

    /**
     * Paired with getSendFailMaxCount, which reads back the int set here.
     */
    void setSendFailMaxCount(int count);

    void setPriorityLow();

    void setPriorityHigh();

    void readExecution(AgentCallback.OnRequest request, AgentCallback.OnResponse<ExecutionRsp> response);

    void writeExecution(boolean execution, AgentCallback.OnRequest request, AgentCallback.OnResponse<ExecutionRsp> response);

    void readDataEntry(AgentCallback.OnRequest request, AgentCallback.OnResponse<DataEntryRsp> response);

    /**
     * Takes a force flag plus an int index and int value, and replies with the same DataEntryRsp
     * type as readDataEntry.
     */
    void writeDataEntry(boolean isForce, int index, int value, AgentCallback.OnRequest request, AgentCallback.OnResponse<DataEntryRsp> response);

    void depair(AgentCallback.OnRequest request, AgentCallback.OnResponse<DepairRsp> response);

    void recordPause(AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordPauseRsp> response);

    /**
     * Overload of recordPause with a long time; recordResume has the same pair of overloads.
     */
    void recordPause(long time, AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordPauseRsp> response);

    void recordResume(AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordResumeRsp> response);

    void recordResume(long time, AgentCallback.OnRequest request, AgentCallback.OnResponse<RecordResumeRsp> response);

    /**
     * Overload of depair with an explicit shouldDepaired flag; the shorter overload leaves the
     * value to the implementation.
     */
    void depair(boolean shouldDepaired, AgentCallback.OnRequest request, AgentCallback.OnResponse<DepairRsp> response);

    /**
     * The on/off value is a String rather than a boolean, and the GetWebsocketReq.Type selects
     * which setting it applies to; getWebsocket reads by the same Type.
     */
    void setWebsocket(GetWebsocketReq.Type type, String onoff,
                      AgentCallback.OnRequest request, AgentCallback.OnResponse<GetSetWebsocketRsp> response);

    void getWebsocket(GetWebsocketReq.Type type,
                      AgentCallback.OnRequest request, AgentCallback.OnResponse<GetSetWebsocketRsp> response);

    void testWebsocket(AgentCallback.OnRequest request, AgentCallback.OnResponse<TestWebsocketRsp> response);

    void getSsn(AgentCallback.OnRequest request, AgentCallback.OnResponse<GetSsnRsp> response);

    /**
     * The URL and both token setters reply with the same GetSetWebsocketRsp type as setWebsocket
     * and getWebsocket.
     */
    void setWebsocketUrl(String url, AgentCallback.OnRequest request, AgentCallback.OnResponse<GetSetWebsocketRsp> response);

    void setWebsocketDevToken(String token, AgentCallback.OnRequest request, AgentCallback.OnResponse<GetSetWebsocketRsp> response);

    void setWebsocketSerToken(String token, AgentCallback.OnRequest request, AgentCallback.OnResponse<GetSetWebsocketRsp> response);

    void setPrivacy(boolean enable, AgentCallback.OnRequest request, AgentCallback.OnResponse<PrivacySetRsp> response);

    void setRouterSsid(String ssid, String pwd, AgentCallback.OnRequest request, AgentCallback.OnResponse<SetRouterSsidRsp> response);

    void getRouterSsid(AgentCallback.OnRequest request, AgentCallback.OnResponse<GetRouterSsidRsp> response);


    /**
     * This overload has no timeouts; the overload further down adds scanTimeout and
     * connectedTimeout as longs.
     */
    void connectionBLE(BleDevice device, String uuid, String bindToken, String userId);

    /**
     * Returns a boxed Boolean, so a null result is possible by type and unboxing it into a boolean
     * would throw NullPointerException.
     */
    Boolean isFotaPushing();

    boolean isEnableBt();

    boolean isSupportedBLE();

    String getBindToken();

    String getCurrentConnectedBleMac();

    void disconnectBle();

    BluetoothStatus getBleStatus();

    /**
     * The enable flag starts or stops scanning through a single method; the boolean reports the
     * outcome, and isScanningBle gives the current state.
     */
    boolean scanBle(boolean enable);

    void destroy();

    boolean isNewBatteryService();

    boolean isBtConnected();

    boolean isDestroy();

    /**
     * The boolean result reports whether the MTU request was accepted, not the MTU finally agreed.
     */
    boolean setMtu(int requestMtu);

    /**
     * Exposes the underlying BleOperation object directly to the caller.
     */
    BleOperation getBleOperation();

    void setAppKey(String value);

    String getSerialNumber();

    String getMacAddress();

    int getSendFailMaxCount();

    boolean isNoNsAgc();

    boolean isOggAudio();

    void setServiceListener(BleAgentListener listener);

    BleDevice getCurrentConnectedDevice();

    /**
     * The timeouts are plain longs; their unit is not fixed by this signature.
     */
    void connectionBLE(BleDevice device, String uuid, String bindToken, String userId, long scanTimeout, long connectedTimeout);

    /**
     * Two separate int getters give the time zone and its minute part.
     */
    int getTimeZone();

    int getTimezoneMin();
}
