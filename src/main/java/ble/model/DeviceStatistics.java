/*
 * Holds one device statistics record: a serial number, a version, an rtc day, and two optional
 * nested groups for user counters and settings values. Callers fill it only through setters.
 * Values leave the object only through toString, as debug text, and through toJson, which builds
 * JSON text with String.format. toJson embeds each nested group's own toJson output as an object
 * and leaves out a group that is unset instead of writing null.
 */
package ble.model;

import java.util.Arrays;
import java.util.Locale;

/**
 * 设备统计信息
 */
public class DeviceStatistics {

    /**
     * toJson places this inside quotes through %s, so a null sn is printed as "null" in quotes
     * rather than as a JSON null.
     */
    private String sn; // 设备序列号
    /**
     * Written as the JSON key ver.
     */
    private int ver;  // 统计版本
    /**
     * A long, written as rtcDay with %d.
     */
    private long rtcDay;    //rtc day
    /**
     * Either nested group may be null; toJson picks its output shape from which of the two are
     * set.
     */
    private UserStatItem TntStatUserItem;  //用户统计项
    private  SettingsItem TntStatSetItem; // 设置项统计

    //用户统计
    public static class UserStatItem {
        /**
         * Each counter in this group defaults to 0 until its setter is called, so a partly filled
         * item still serializes with zeros.
         */
        private int rtRecCnt; // 实时录音次数
        private int offRecCnt; //离线录音次数
        private long recTotalDuration; // 录音总时长
        private int lowPowerOffCnt; // 低电关机次数
        private int uDiskCnt; // U盘连接次数
        private int earphoneCnt; // 耳机插入次数
        private int recUploadCnt; // 录音上传次数
        /**
         * Stored by reference from the setter; toJson writes it as a compact JSON array, and a
         * null array comes out as null.
         */
        private int[] recDurationCnt; // 录音时长分布
        /**
         * Same handling as recDurationCnt: stored by reference and written as a compact array or
         * null.
         */
        private int[] keyPressCnt; // 按键点击次数
        private int voicePlayCnt; // 语音播放次数
        private long voicePlayDuration; // 语音播放时长
        private int appClearFsCnt; // app清空文件系统次数
        private int fotaCnt; // 固件升级次数
        private int mp3PlayCnt; // MP3播放次数
        private long mp3PlayDuration; // MP3播放时长
        private int rereadCnt; // 复读次数
        private int collectCnt;  // 收藏录音次数
        private int autoRecCnt; // 自动录音次数
        private int unbindCnt; // 解绑次数
        private int acceleratePlayCnt; // 加速播放次数
        private  int deceleratePlayCnt; //减速播放次数
        private  int autoPowerOffCnt; //自动关机次数

        /**
         * Debug text that uses Arrays.toString for both arrays, so they keep their spaces, unlike
         * in toJson.
         */
        @Override
        public String toString() {
            return "TntStatUserItemBean{" +
                    "rtRecCnt=" + rtRecCnt +
                    ", offRecCnt=" + offRecCnt +
                    ", recTotalDuration=" + recTotalDuration +
                    ", lowPowerOffCnt=" + lowPowerOffCnt +
                    ", uDiskCnt=" + uDiskCnt +
                    ", earphoneCnt=" + earphoneCnt +
                    ", recUploadCnt=" + recUploadCnt +
                    ", recDurationCnt=" + Arrays.toString(recDurationCnt) +
                    ", keyPressCnt=" + Arrays.toString(keyPressCnt) +
                    ", voicePlayCnt=" + voicePlayCnt +
                    ", voicePlayDuration=" + voicePlayDuration +
                    ", appClearFsCnt=" + appClearFsCnt +
                    ", fotaCnt=" + fotaCnt +
                    ", mp3PlayCnt=" + mp3PlayCnt +
                    ", mp3PlayDuration=" + mp3PlayDuration +
                    ", rereadCnt=" + rereadCnt +
                    ", collectCnt=" + collectCnt +
                    ", autoRecCnt=" + autoRecCnt +
                    ", unbindCnt=" + unbindCnt +
                    ", acceleratePlayCnt=" + acceleratePlayCnt +
                    ", deceleratePlayCnt=" + deceleratePlayCnt +
                    ", autoPowerOffCnt=" + autoPowerOffCnt +
                    '}';
        }

        public void setRtRecCnt(int rtRecCnt) {
            this.rtRecCnt = rtRecCnt;
        }

        public void setOffRecCnt(int offRecCnt) {
            this.offRecCnt = offRecCnt;
        }

        public void setRecTotalDuration(long recTotalDuration) {
            this.recTotalDuration = recTotalDuration;
        }

        public void setLowPowerOffCnt(int lowPowerOffCnt) {
            this.lowPowerOffCnt = lowPowerOffCnt;
        }

        public void setUDiskCnt(int uDiskCnt) {
            this.uDiskCnt = uDiskCnt;
        }

        public void setEarphoneCnt(int earphoneCnt) {
            this.earphoneCnt = earphoneCnt;
        }

        public void setRecUploadCnt(int recUploadCnt) {
            this.recUploadCnt = recUploadCnt;
        }

        /**
         * Keeps the caller's array itself, so later changes to it show up in toString and toJson.
         */
        public void setRecDurationCnt(int[] recDurationCnt) {
            this.recDurationCnt = recDurationCnt;
        }

        /**
         * Same as setRecDurationCnt: the array is not copied.
         */
        public void setKeyPressCnt(int[] keyPressCnt) {
            this.keyPressCnt = keyPressCnt;
        }

        public void setVoicePlayCnt(int voicePlayCnt) {
            this.voicePlayCnt = voicePlayCnt;
        }

        public void setVoicePlayDuration(long voicePlayDuration) {
            this.voicePlayDuration = voicePlayDuration;
        }

        public void setAppClearFsCnt(int appClearFsCnt) {
            this.appClearFsCnt = appClearFsCnt;
        }

        public void setFotaCnt(int fotaCnt) {
            this.fotaCnt = fotaCnt;
        }

        public void setMp3PlayCnt(int mp3PlayCnt) {
            this.mp3PlayCnt = mp3PlayCnt;
        }

        public void setMp3PlayDuration(long mp3PlayDuration) {
            this.mp3PlayDuration = mp3PlayDuration;
        }

        public void setRereadCnt(int rereadCnt) {
            this.rereadCnt = rereadCnt;
        }

        public void setCollectCnt(int collectCnt) {
            this.collectCnt = collectCnt;
        }

        public void setAutoRecCnt(int autoRecCnt) {
            this.autoRecCnt = autoRecCnt;
        }

        public void setUnbindCnt(int unbindCnt) {
            this.unbindCnt = unbindCnt;
        }

        public void setAcceleratePlayCnt(int acceleratePlayCnt) {
            this.acceleratePlayCnt = acceleratePlayCnt;
        }

        public void setDeceleratePlayCnt(int deceleratePlayCnt) {
            this.deceleratePlayCnt = deceleratePlayCnt;
        }

        public void setAutoPowerOffCnt(int autoPowerOffCnt) {
            this.autoPowerOffCnt = autoPowerOffCnt;
        }


        /**
         * Builds one flat JSON object with String.format; Locale.ROOT keeps %d output in plain
         * ASCII digits whatever the device locale.
         */
        public  String toJson(){
            // Arrays.toString gives "[1, 2, 3]", the space removal below turns it into "[1,2,3]",
            // and a null array gives "null".
            String keyPressCntString = Arrays.toString(keyPressCnt);
            String recDurationCntString = Arrays.toString(recDurationCnt);
            // The 22 keys map by position to the arguments that follow: 20 %d for the int and long
            // fields and 2 %s for the arrays. Adding a field means adding both a key and an
            // argument at the same position; otherwise String.format throws or values land under
            // the wrong keys.
            return String.format(Locale.ROOT,"{\"rtRecCnt\":%d,\"offRecCnt\":%d,\"recTotalDuration\":%d,\"lowPowerOffCnt\":%d,\"uDiskCnt\":%d,\"earphoneCnt\":%d,\"recUploadCnt\":%d,\"recDurationCnt\":%s,\"keyPressCnt\":%s,\"voicePlayCnt\":%d,\"voicePlayDuration\":%d,\"appClearFsCnt\":%d,\"fotaCnt\":%d,\"mp3PlayCnt\":%d,\"mp3PlayDuration\":%d,\"rereadCnt\":%d,\"collectCnt\":%d,\"autoRecCnt\":%d,\"unbindCnt\":%d,\"acceleratePlayCnt\":%d,\"deceleratePlayCnt\":%d,\"autoPowerOffCnt\":%d}"
                    ,rtRecCnt,offRecCnt,recTotalDuration,lowPowerOffCnt,uDiskCnt,earphoneCnt,recUploadCnt,
                    (recDurationCntString == null || recDurationCntString.isEmpty()) ? "[]" : recDurationCntString.replace(" ",""),
                    (keyPressCntString==null ||keyPressCntString.isEmpty())  ?  "[]" : keyPressCntString.replace(" ","") ,
                    voicePlayCnt,voicePlayDuration,
                    appClearFsCnt,fotaCnt,mp3PlayCnt,mp3PlayDuration,
                    rereadCnt,collectCnt,autoRecCnt,unbindCnt,
                    acceleratePlayCnt,deceleratePlayCnt,autoPowerOffCnt
                    );
        }
    }

    //配置设置
    public static class SettingsItem{
        /**
         * Every field in this group is written with %d, so each must stay an int or a long.
         */
        private int privacyStatus; // 隐私开关
        private  int ledStatus; //指示灯开关
        private  int timezone; //时区
        private  int recMode; //录音模式
        private  int recScene; //录音场景
        private  int language; //语言
        private  int backLight; //背景光
        private  int brightness; //亮度

        private   int pwdStatus; //密码状态
        private   int recSubSec;
        private   int autoRecOn; //自动录音开关
        private   int autoRecCycle; //自动录音循环
        private   int autoRecStart; //自动录音开始时间
        private   int autoRecEnd; //自动录音结束时间
        /**
         * The only long in this group; %d accepts it like the ints.
         */
        private   long autoRecOnceDate; //自动录音一次性日期
        private   int rereadTimes; //复读次数
        private   int rereadInterval; //复读间隔
        private   int playMode; //播放模式
        private   int variablePlay; //变速播放
        private   int autoDelRec; //自动删除录音
        /**
         * Debug text listing all 20 fields in declaration order.
         */
        @Override
        public String toString() {
            return "TntStatSetItemBean{" +
                    "privacyStatus=" + privacyStatus +
                    ", ledStatus=" + ledStatus +
                    ", timezone=" + timezone +
                    ", recMode=" + recMode +
                    ", recScene=" + recScene +
                    ", language=" + language +
                    ", backLight=" + backLight +
                    ", brightness=" + brightness +
                    ", pwdStatus=" + pwdStatus +
                    ", recSubSec=" + recSubSec +
                    ", autoRecOn=" + autoRecOn +
                    ", autoRecCycle=" + autoRecCycle +
                    ", autoRecStart=" + autoRecStart +
                    ", autoRecEnd=" + autoRecEnd +
                    ", autoRecOnceDate=" + autoRecOnceDate +
                    ", rereadTimes=" + rereadTimes +
                    ", rereadInterval=" + rereadInterval +
                    ", playMode=" + playMode +
                    ", variablePlay=" + variablePlay +
                    ", autoDelRec=" + autoDelRec +
                    '}';
        }

        public void setPrivacyStatus(int privacyStatus) {
            this.privacyStatus = privacyStatus;
        }

        public void setLedStatus(int ledStatus) {
            this.ledStatus = ledStatus;
        }


        public void setTimezone(int timezone) {
            this.timezone = timezone;
        }


        public void setRecMode(int recMode) {
            this.recMode = recMode;
        }

        public void setRecScene(int recScene) {
            this.recScene = recScene;
        }

        public void setLanguage(int language) {
            this.language = language;
        }

        public void setBackLight(int backLight) {
            this.backLight = backLight;
        }

        public void setBrightness(int brightness) {
            this.brightness = brightness;
        }


        public void setPwdStatus(int pwdStatus) {
            this.pwdStatus = pwdStatus;
        }

        public void setRecSubSec(int recSubSec) {
            this.recSubSec = recSubSec;
        }

        /**
         * The setters are declared in a different order from the fields, so follow the field list
         * when matching toJson arguments.
         */
        public void setAutoRecCycle(int autoRecCycle) {
            this.autoRecCycle = autoRecCycle;
        }

        public void setAutoRecEnd(int autoRecEnd) {
            this.autoRecEnd = autoRecEnd;
        }

        public void setAutoRecOnceDate(long autoRecOnceDate) {
            this.autoRecOnceDate = autoRecOnceDate;
        }


        public void setAutoRecOn(int autoRecOn) {
            this.autoRecOn = autoRecOn;
        }

        public void setAutoRecStart(int autoRecStart) {
            this.autoRecStart = autoRecStart;
        }

        public void setRereadTimes(int rereadTimes) {
            this.rereadTimes = rereadTimes;
        }

        public void setRereadInterval(int rereadInterval) {
            this.rereadInterval = rereadInterval;
        }

        public void setPlayMode(int playMode) {
            this.playMode = playMode;
        }

        public void setVariablePlay(int variablePlay) {
            this.variablePlay = variablePlay;
        }

        public void setAutoDelRec(int autoDelRec) {
            this.autoDelRec = autoDelRec;
        }

        /**
         * 20 %d placeholders filled in field declaration order; for example the output starts
         * {"privacyStatus":1,"ledStatus":0, when those are the values set.
         */
        public String toJson(){
            return String.format(Locale.ROOT,"{\"privacyStatus\":%d,\"ledStatus\":%d,\"timezone\":%d,\"recMode\":%d,\"recScene\":%d,\"language\":%d,\"backLight\":%d,\"brightness\":%d,\"pwdStatus\":%d,\"recSubSec\":%d,\"autoRecOn\":%d,\"autoRecCycle\":%d,\"autoRecStart\":%d,\"autoRecEnd\":%d,\"autoRecOnceDate\":%d,\"rereadTimes\":%d,\"rereadInterval\":%d,\"playMode\":%d,\"variablePlay\":%d,\"autoDelRec\":%d}",
                    privacyStatus,ledStatus,timezone,recMode,recScene,language,backLight,brightness,pwdStatus,recSubSec,autoRecOn,autoRecCycle,autoRecStart,autoRecEnd,autoRecOnceDate,
                    rereadTimes,rereadInterval,playMode,variablePlay,autoDelRec);
        }


    }

    /**
     * Stored as sn, which toString and toJson both write under the name sn.
     */
    public void setSerialNumber(String serialNumber) {
        this.sn = serialNumber;
    }

    /**
     * Nests each item's own toString, or null for an unset item.
     */
    @Override
    public String toString() {
        return "Statistics{" +
                "sn='" + sn + '\'' +
                ", ver=" + ver +
                ", rtcDay=" + rtcDay +
                ", TntStatUserItem=" + TntStatUserItem +
                ", TntStatSetItem=" + TntStatSetItem +
                '}';
    }

    /**
     * Stores the value that toJson writes as ver.
     */
    public void setVersion(int i) {
        this.ver =i;
    }



    /**
     * Stores the value that toJson writes as rtcDay.
     */
    public void setRtcDay(long rtcDay) {
        this.rtcDay = rtcDay;
    }

    /**
     * Passing null drops the user group from the toJson output.
     */
    public void setUserItem(UserStatItem userItem) {
        this.TntStatUserItem = userItem;
    }

    /**
     * Passing null drops the settings group from the toJson output.
     */
    public void setSetItem(SettingsItem setItem) {
        this.TntStatSetItem = setItem;
    }

    /**
     * Checks both items first and then each one alone, so exactly one of four shapes is produced:
     * both groups, user only, settings only, or just sn, ver and rtcDay.
     */
    public String toJson(){
        // Both groups present: the user object comes first, then the settings object.
        if(TntStatUserItem!=null && TntStatSetItem!=null) {
            return String.format(Locale.ROOT,"{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatUserItem\":%s,\"TntStatSetItem\":%s}", sn,ver,rtcDay,
                    TntStatUserItem.toJson(), TntStatSetItem.toJson());
        }
        // Only the user group is set, so the settings key is left out.
        if (TntStatUserItem!=null) {
            return String.format(Locale.ROOT,"{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatUserItem\":%s}",  sn,ver,rtcDay, TntStatUserItem.toJson());
        }
        // Only the settings group is set, so the user key is left out.
        if(TntStatSetItem!=null) {
            return String.format(Locale.ROOT,"{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatSetItem\":%s}", sn,ver,rtcDay,
                    TntStatSetItem.toJson());
        }
        // Neither group is set; for example sn "X", ver 2 and rtcDay 5 give
        // {"sn":"X","ver":2,"rtcDay":5}.
        return String.format(Locale.ROOT,"{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d}",  sn,ver,rtcDay);
    }





}
