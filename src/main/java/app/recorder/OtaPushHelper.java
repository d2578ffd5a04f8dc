/*
 * Pushes a firmware file to the connected BLE device in three stages. start opens the file, and
 * sendPush sends a preparation command tagged with the file's CRC as uid. onBleResponse then
 * serves each range the device requests by running pushFileRange on one background thread that
 * writes 80-byte packets, and sendFinish reports the outcome on its own retrying thread and passes
 * the device's final status to the listener. The BLE callback thread and the push thread share the
 * executor, otaFile, the running and cancelled flags and the pending range. A range that arrives
 * while a push thread is alive is parked and taken over by that thread. Callers get the single
 * object from getInstance, call start once per run and may call cancel at any point.
 */
package app.recorder;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torsatec.penblesdk.Constants;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPackFinishRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPackRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.AppFotaPushRsp;
import com.torsatec.penblesdk.utils.TntBleCommUtils;
import com.torsatec.penblesdk.utils.TntBleLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.ble.BleOperation;
import app.command.SetProfileCommand;
import app.command.SetTimeZoneCommand;

public class OtaPushHelper {

    /**
     * Holder for the single object; volatile so the double-checked locking in getInstance
     * publishes a fully built instance.
     */
    private static volatile OtaPushHelper instance;
    private RandomAccessFile otaFile;
    private long fileSize;
    /**
     * Set from the file's CRC in sendPush; the preparation, range and finish responses are each
     * compared with it, and a mismatch is ignored.
     */
    private long uid;
    private String filePath;
    private String fileVersion;
    private String fileMd5;
    private AgentCallback.BleAgentOtaPushListener callback;
    private ExecutorService executor;
    private boolean running = false;
    private boolean cancelled = false;
    /**
     * Range served by the current push thread, replaced when a parked range is taken; an end of 0
     * means no upper bound, so packets go until end of file, and -1 means not set yet.
     */
    private long startOffset = -1;
    private long endOffset = -1;
    // 待处理的断点续传（BLE回调线程写入，推送线程消费）
    private volatile long pendingStart = -1;
    private volatile long pendingEnd = -1;
    /**
     * Byte count and start time behind the average speed; sendPush resets them, so the average
     * spans all ranges pushed in one run.
     */
    long sentBytes = 0;
    long firstSendTime = 0;
    /**
     * When true, the push thread pauses 10 ms after each packet; set through setSendDelay.
     */
    private boolean sendDelayEnabled = false;

    /**
     * 发送 OTA 推送准备命令（50），通知设备即将接收 OTA 固件包
     */
    private void sendPush() {
        BleOperation bleOperation = TntAgent.getInstant().getBleAgent().getBleOperation();
        if (bleOperation == null) {
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
            return;
        }
        // Speed counters restart before the device sends any range request, so the first packet of
        // the run sets firstSendTime.
        sentBytes = 0;
        firstSendTime = 0;
        int fileCrc = FileCrcHelper.getFileCrc(filePath);
        // The CRC doubles as the run's uid: it goes into the preparation and finish commands, and
        // responses are matched against it.
        uid = fileCrc;
        SetProfileCommand command = new SetProfileCommand(uid, fileVersion, fileMd5, fileSize, fileCrc);
        byte[] pkg = command.buildPayload();
        // Responses to both ids arrive in onBleResponse: 0x32 answers the preparation command, and
        // 0x34 carries a file range the device asks for.
        int[] requestIds = new int[]{0x32, 0x34};

        boolean firstSendResult = bleOperation.sendData(requestIds, pkg, (errorCode, requestId) -> {
            onBleSendResult(errorCode, requestId);
        }, data -> {
            onBleResponse(data);
        });

        // A false return means the command was not handed to the link, and notifyError tears the
        // run down.
        if (!firstSendResult) {
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
        }
    }

    private void notifyFinish() {
        // Finish code 1 when the run was cancelled, 0 otherwise.
        sendFinish(cancelled ? 1 : 0);
    }

    public void cancel() {
        cancelled = true;
        // 先 shutdown，让线程在检查点自行退出；executor 引用置 null 等下次触发时重建。
        // 若 executor 为空或已 shutdown（未在推送中），在此直接结束并关闭文件。
        ExecutorService currentExecutor = executor;
        // In the first branch the push thread's own loop check reports the interrupt, because
        // cancelled is already true when it sees the shutdown.
        if (currentExecutor != null && !currentExecutor.isShutdown()) {
            executor.shutdown();
        } else {
            if (running) {
                notifyFinish();
                notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
            }
            running = false;
            RandomAccessFile file = otaFile;
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
                otaFile = null;
            }
        }
        executor = null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 发送 OTA 结束命令（51），通知设备 OTA 推送流程结束（含成功/失败/取消）
     *
     * @param code 结束状态码（0=正常结束, 1=失败或取消, 255=请求范围错误）
     */
    private void sendFinish(int code) {
        TntBleLog.i("OtaPushHelper", "sendFinish:" + code);
        // 先关死旧 executor，让正在跑的 reTry 循环尽快退出，不占线程。
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        BleOperation bleOperation = TntAgent.getInstant().getBleAgent().getBleOperation();

        if (bleOperation == null) {
            return;
        }
        // Uses its own single-thread pool held in a local, so cancel and notifyError, which stop
        // only the executor field, leave the finish retries running; the pool shuts itself down on
        // a response, on a disconnect or after five attempts.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("tnt-sendFinish-pool-%d").build();
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1), threadFactory, new ThreadPoolExecutor.AbortPolicy());

        executorService.execute(new Runnable() {
            // State shared by this loop and its two send callbacks: isResult marks a finish
            // response, and sendSuccess stays true until a send is reported failed.
            boolean isResult = false;
            int count = 0;
            boolean sendSuccess = false;

            private void onSendResult(byte[] errorCode, int requestId) {
                if (requestId != 0) {
                    sendSuccess = false;
                    // Failure reaches the listener only on the fifth attempt, when count + 1
                    // reaches 5, and not after a cancel.
                    if (!cancelled && count + 1 >= 5) {
                        notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                    }
                }
            }

            @Override
            public void run() {
                // Up to five attempts, ending early once a finish response sets isResult or the
                // pool is shut down.
                while (!(isResult || count >= 5 || executorService.isShutdown())) {
                    TntBleLog.i("OtaPushHelper", "sendFinish count:" + count);
                    if (bleOperation == null || !bleOperation.isConnected()) {
                        TntBleLog.i("OtaPushHelper", "bluetoothLeOperation is disconnect");
                        executorService.shutdown();
                        return;
                    }
                    sendSuccess = true;
                    // The finish command carries the run's uid and the finish code; it goes out
                    // under id 0x33, and its response is handled by onFinishResponse.
                    SetTimeZoneCommand timeZoneCommand = new SetTimeZoneCommand(uid, code);
                    byte[] tzPkg = timeZoneCommand.buildPayload();

                    boolean sendResult = bleOperation.sendData(new int[]{0x33}, tzPkg, (errorCode, requestId) -> {
                        onSendResult(errorCode, requestId);
                    }, (errorCode) -> {
                        onFinishResponse(executorService, bleOperation, errorCode);
                    });
                    if (!sendResult) {
                        sendSuccess = false;
                        if (callback != null && !cancelled && count + 1 >= 5) {
                            callback.otaPushError(Constants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                        }
                    }

                    // Waits in 600 ms steps up to ten times, about 6 s per attempt, and leaves
                    // early once a send failure clears sendSuccess, so a failed send is retried
                    // after about 600 ms.
                    int someTime = 0;
                    do {
                        Object lock = new Object();
                        synchronized (lock) {
                            lock.notify();
                            try {
                                lock.wait(600L);
                            } catch (InterruptedException e) {
                                TntBleLog.e("OtaPushHelper", e, "sendFinish : count:" + count);
                            }
                            lock.notify();
                        }

                    } while (++someTime < 10 && sendSuccess);
                    ++count;
                }
                TntBleLog.i("OtaPushHelper", "sendFinish executorService purge if (isResult(" + (isResult) + ") || count(" + count + ") >= 5 || isShutdown(" + (executorService.isShutdown()) + "))");
                executorService.shutdown();
            }

            private void onFinishResponse(ThreadPoolExecutor executorService, BleOperation bluetoothLeOperation, byte[] errorCode) {
                // The first response shuts the pool, so later responses and the remaining attempts
                // are dropped.
                if (!executorService.isShutdown()) {
                    executorService.shutdown();
                    TntBleLog.i("OtaPushHelper", "sendFinish executorService purge isResult");
                    isResult = true;
                    AppFotaPackFinishRsp rsp = null;
                    try {
                        rsp = new AppFotaPackFinishRsp(errorCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (rsp == null) {
                        return;
                    }
                    // A response for another uid, or one arriving after a cancel, ends here with
                    // no callback; the cancel path reports the interrupt itself.
                    if (rsp.getUid() != uid) {
                        return;
                    }
                    if (cancelled) {
                        return;
                    }
                    int status = rsp.getStatus();
                    // Status 2 leaves running set and the file open; because isResult is already
                    // set, the loop sends no further attempts.
                    if (status == 2) {
                        TntBleLog.i("OtaPushHelper", "status=2 waiting call message");
                        return;
                    }

                    running = false;
                    if (otaFile != null) {
                        try {
                            otaFile.close();
                        } catch (IOException e) {
                        }
                        otaFile = null;
                    }
                    TntBleLog.i("OtaPushHelper", "removeResponse OtaPushCallback");
                    // Drops the 0x32 and 0x34 listeners that sendPush registered; other non-zero
                    // statuses then go through handleDeviceStatus, which calls notifyError.
                    bluetoothLeOperation.removePendingResponses(0x32);
                    bluetoothLeOperation.removePendingResponses(0x34);
                    if (status == 0) {
                        if (callback != null) {
                            callback.otaPushFinish();
                        }
                    } else {
                        handleDeviceStatus(status);
                    }
                }
            }
        });
    }

    public static OtaPushHelper getInstance() {
        if (instance == null) {
            synchronized (OtaPushHelper.class) {
                if (instance == null) {
                    instance = new OtaPushHelper();
                }
            }
        }
        return instance;
    }

    public void setSendDelay(boolean isSendDelay) {
        this.sendDelayEnabled = isSendDelay;
    }

    /**
     * 开启OTA推送，流程是：OTA准备 -> 推送OTA文件 -> 发送OTA结束
     *
     * @param filePath 固件路径
     * @param version  固件版本号
     * @param md5      固件MD5校验值
     * @param callback OTA推送过程回调监听
     */
    public void start(String filePath, String version, String md5, AgentCallback.BleAgentOtaPushListener callback) {
        // 检查是否已经在执行
        if (isRunning()) {
            // notifyError also clears running, closes the file and stops the push thread of the
            // run already in progress. It reports through the listener stored by that run, because
            // callback is replaced only further down.
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_RESTART);
            return;
        }
        running = true;
        cancelled = false;
        this.callback = callback;
        // 检查文件是否存在
        File file = new File(filePath);
        // Each failure from here on goes through notifyError, which clears the running flag set
        // above, so start can be called again.
        if (!file.exists()) {
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_FILE_NOT_EXISTS);
            return;
        }
        // 打开文件
        try {
            otaFile = new RandomAccessFile(file, "r");
            fileSize = otaFile.length();
        } catch (IOException e) {
            TntBleLog.e("OtaPushHelper", e);
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            return;
        }
        // An empty file is rejected; progress divides by fileSize, and requested ranges are
        // checked against it.
        if (fileSize <= 0) {
            running = false;
            if (otaFile != null) {
                try {
                    otaFile.close();
                } catch (IOException ignored) {
                }
                otaFile = null;
            }
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            return;
        }
        // 保存参数
        this.filePath = filePath;
        this.fileVersion = version;
        this.fileMd5 = md5;
        if (cancelled) {
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
            return;
        }
        // 执行一次发送OTA准备命令
        sendPush();
    }

    private void onBleSendResult(byte[] data, int requestId) {
        // A nonzero second argument from the send-result callback counts as a failed send and ends
        // the run.
        if (requestId != 0) {
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
        }
    }

    private void onBleResponse(byte[] data) {
        // 根据 requestId 处理 OTA 命令的响应
        int portId = TntBleCommUtils.getInstance().readUInt8(data, 0);
        // Byte 0 must be port 1, and bytes 1 and 2 hold the request id; other ports are logged and
        // ignored.
        if (portId != 1) {
            TntBleLog.w("OtaPushHelper", "portType miss match " + portId + "!=local:" + 1);
            return;
        }
        int requestId = TntBleCommUtils.getInstance().readUInt16(data, 1);
        if (requestId == 0x32) {
            AppFotaPushRsp rsp = null;
            try {
                rsp = new AppFotaPushRsp(data);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (rsp.getUid() != uid) {
                return;
            }
            // OTA准备命令的回调中，status为0表示成功，可继续发送OTA文件，否则代表设备拒绝OTA升级，升级失败。
            int status = rsp.getStatus();
            // A rejected preparation ends the run here: running is cleared, the file closed and
            // any push thread stopped, and then the status is mapped to an error.
            if (status != 0) {
                running = false;
                if (otaFile != null) {
                    try {
                        otaFile.close();
                    } catch (IOException ignored) {
                    }
                    otaFile = null;
                }
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }
                executor = null;
                handleDeviceStatus(status);
            }
        } else if (requestId == 0x34) {
            AppFotaPackRsp rsp = null;
            try {
                rsp = new AppFotaPackRsp(data);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (rsp.getUid() != uid) {
                TntBleLog.w("OtaPushHelper", "uid miss match " + rsp.getUid() + "!=local:" + uid);
                return;
            }

            // 设备请求从 start 到 end 的 OTA 文件
            long start = rsp.getStart();
            long end = rsp.getEnd();
            // A range end past the file becomes 0, which the push loop reads as no upper bound;
            // e.g. fileSize 50,000 and end 60,000 push from start to end of file.
            if (end > fileSize) {
                end = 0;
            }

            // 接收到传输文件的下一块数据请求后，若没有推送线程在运行则开启一个新线程用来传输bin文件数据
            if (executor == null || executor.isShutdown() || otaFile == null) {
                pushFileRange(start, end);
            } else {
                // 推送线程仍在运行（含重试等待），把断点存入 pending，
                // 线程下次循环检查时自行接管 seek。
                synchronized (this) {
                    pendingStart = start;
                    pendingEnd = end;
                }
            }
        }
    }

    private void pushFileRange(long start, long end) {
        // When a run was cancelled but is still marked running, finish code 1 and the interrupt
        // error are sent instead of starting a thread.
        if (running && cancelled) {
            notifyFinish();
            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
            return;
        }

        startOffset = start;
        endOffset = end;
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("tnt-ble-fota-push-loops-pool-%d").build();
        // A new single-thread pool for each range request; this field is what cancel, sendFinish
        // and notifyError shut down to stop the thread.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1), threadFactory, new ThreadPoolExecutor.AbortPolicy());
        executor.execute(new Runnable() {
            // 窗口速度：每 1 秒计算一次上一窗口的平均速度
            long bytesSinceSpeedCalc = 0;
            long speedWindowStart = 0;

            @Override
            public void run() {
                // Rejects a range that starts at or past end of file, has a negative end, or has a
                // nonzero end below start (e.g. start 1,000 with end 500) by sending finish code
                // 255.
                if (startOffset >= fileSize || endOffset < 0 || (endOffset < startOffset && endOffset != 0)) {
                    TntBleLog.w("OtaPushHelper", "start >= fileSize || end < 0 || (end < start && end != 0)");
                    sendFinish(255);
                    notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                    return;
                }
                if (otaFile == null) {
                    return;
                }


                // Seek到指定起始位置
                if (startOffset != 0) {
                    // Start 0 reads from the current file pointer, which is 0 for a freshly opened
                    // file.
                    try {
                        otaFile.seek(startOffset);
                    } catch (Exception e) {
                        TntBleLog.e("OtaPushHelper", e);
                        sendFinish(1);
                        notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
                        return;
                    }
                }

                // Each packet carries at most 80 file bytes, so its length fits the single length
                // byte of the packet header.
                byte[] readBytes = new byte[80];

                long filePointer;
                int readLen = 0;

                BleOperation bluetoothLeOperation = TntAgent.getInstant().getBleAgent().getBleOperation();
                if (bluetoothLeOperation == null) {
                    return;
                }
                // 请求高优先级连接参数
                bluetoothLeOperation.requestHighPriority();
                // Per-packet retry limit; reTryMore20Count counts packets whose retries reached 20
                // and keeps growing for the rest of this thread, lengthening later waits.
                final int reTryMax = 40;
                int reTryMore20Count = 0;
                while (true) {
                    // cancel, sendFinish and notifyError shut down or null the executor field, and
                    // this check is how those calls stop the thread; finish code 1 and the
                    // interrupt error are added only when cancelled is set.
                    if (executor == null || executor.isShutdown()) {
                        running = false;
                        if (cancelled) {
                            notifyFinish();
                            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
                        }
                        break;
                    }

                    if (otaFile == null || !bluetoothLeOperation.isConnected()) {
                        running = false;
                        if (cancelled) {
                            notifyFinish();
                            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
                        }
                        break;
                    }

                    try {
                        // 接管 callback 线程写入的断点续传，在推送线程内 seek。
                        boolean rangeTaken = false;
                        // Takes a parked range atomically and resets both values to -1 so it is
                        // applied once; the seek then happens on this thread.
                        synchronized (OtaPushHelper.this) {
                            if (pendingStart >= 0 && pendingEnd >= 0) {
                                startOffset = pendingStart;
                                endOffset = pendingEnd;
                                pendingStart = -1;
                                pendingEnd = -1;
                                rangeTaken = true;
                            }
                        }
                        if (rangeTaken) {
                            // A taken range with a nonzero end below start aborts with finish code
                            // 255, as the first range check does.
                            if (endOffset < startOffset && endOffset != 0) {
                                TntBleLog.w("OtaPushHelper", "end < start && end != 0");
                                sendFinish(255);
                                notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                                break;
                            }
                            otaFile.seek(startOffset);
                        }
                        // The pointer is read before the read call, so it is the file offset of
                        // this packet's first byte.
                        filePointer = otaFile.getFilePointer();
                        readLen = otaFile.read(readBytes);
                    } catch (Exception e) {
                        TntBleLog.e("OtaPushHelper", e);
                        cancel();
                        sendFinish(1);
                        notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
                        break;
                    }
                    // End of file reached without meeting a range end: progress 100 is reported
                    // and the finish command sent, with code 0 unless cancelled.
                    if (readLen < 0) {
                        if (callback != null) {
                            callback.otaPushProgress(100.0);
                        }
                        notifyFinish();
                        break;
                    }
                    TntBleLog.d("OtaPushHelper", "filePointer:" + filePointer);
                    int sendLen = readLen;
                    // Trims the last packet to the range end, e.g. endOffset 1,000, filePointer
                    // 960 and readLen 80 give 1,040, which exceeds 1,000, so sendLen is 40.
                    if (endOffset > 0 && (readLen + filePointer) > endOffset) {
                        sendLen = (int) (endOffset - filePointer);
                    }
                    byte[] sendBytes = new byte[sendLen];
                    System.arraycopy(readBytes, 0, sendBytes, 0, sendLen);
                    // Packet layout is a one-byte 0x03 marker, the four-byte file offset, a
                    // one-byte length and then the data, at most 86 bytes.
                    byte[] subPackage = HexUtils.concat(
                            TntBleCommUtils.getInstance().toBytes1(0x03),
                            TntBleCommUtils.getInstance().toBytes4(filePointer),
                            TntBleCommUtils.getInstance().toBytes1(sendLen),
                            sendBytes
                    );
                    if (callback != null) {
                        // Progress is the packet's start offset over the file size, e.g. 40,000 of
                        // 200,000 bytes gives 20.0.
                        double progress = (double) filePointer / fileSize * 100;
                        callback.otaPushProgress(progress);
                    }
                    int reTryCount = 0;
                    boolean isReTryMore20 = false;
                    // 写入失败时重试，最多 reTryMax 次；收到新的断点请求时停止重试。
                    while (!bluetoothLeOperation.writeData(subPackage)) {
                        // 有新的断点请求时停止重试。
                        if (pendingStart >= 0 && pendingEnd >= 0) break;
                        // A disconnect, or more than 40 failed writes, sends finish code 1 and
                        // reports the error. These breaks leave only the retry loop; the outer
                        // loop exits at its next check because sendFinish and notifyError have
                        // stopped the executor.
                        if (!bluetoothLeOperation.isConnected()) {
                            sendFinish(1);
                            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_BT_DISCONNECT);
                            break;
                        }
                        ++reTryCount;
                        if (reTryCount > reTryMax) {
                            TntBleLog.w("OtaPushHelper",
                                    "more reTry:" + reTryCount + ",reTryMore20Count:" + reTryMore20Count + ",pointer:" + filePointer);
                            sendFinish(1);
                            notifyError(Constants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_FAIL);
                            break;
                        }
                        TntBleLog.w("OtaPushHelper",
                                "reTrying:" + reTryCount + ",reTryMore20Count:" + reTryMore20Count + ",pointer:" + filePointer);
                        Object lock = new Object();
                        synchronized (lock) {
                            lock.notify();
                            // 等待时间随重试次数递增
                            long delay = reTryCount * 5 + reTryMore20Count * 10;
                            // e.g. the third retry after one earlier 20-retry packet waits 3 × 5 +
                            // 1 × 10 = 25 ms.
                            try {
                                lock.wait(delay);
                            } catch (InterruptedException e) {
                                TntBleLog.e("OtaPushHelper", e, "reTrying:" + reTryCount + ",reTryMore20Count:" + reTryMore20Count + ",pointer:" + filePointer);
                            }
                            lock.notify();
                        }
                        // A parked range drops the unsent packet, and the next pass seeks to the
                        // new start; a stopped executor or a closed file ends the thread at the
                        // next check.
                        if ((pendingStart >= 0 && pendingEnd >= 0) || executor == null || executor.isShutdown() || otaFile == null) {
                            break;
                        }
                        // Counted once per packet, when that packet's retries first reach 20.
                        if (reTryCount >= 20 && !isReTryMore20) {
                            isReTryMore20 = true;
                            ++reTryMore20Count;
                        }
                    }

                    // Speed is tracked only when a listener exists; sentBytes and the window count
                    // both add readLen.
                    if (callback != null) {
                        if (firstSendTime <= 0) {
                            firstSendTime = System.currentTimeMillis();
                            speedWindowStart = firstSendTime;
                        }
                        sentBytes += readLen;
                        bytesSinceSpeedCalc += readLen;
                        long now = System.currentTimeMillis();
                        long windowElapsedMs = now - speedWindowStart;
                        long avgElapsedMs = now - firstSendTime;
                        // Once a window reaches one second, the current speed is its bytes in KiB
                        // per second, e.g. 20,480 bytes in 1,250 ms gives 16.0; the average uses
                        // all bytes since firstSendTime.
                        if (windowElapsedMs >= 1000) {
                            double currentSpeed = (double) bytesSinceSpeedCalc / 1024.0d / (windowElapsedMs / 1000.0);
                            double avgSpeed = (double) sentBytes / 1024.0d / (avgElapsedMs / 1000.0);
                            callback.otaPushSpeed(currentSpeed, avgSpeed);
                            bytesSinceSpeedCalc = 0;
                            speedWindowStart = now;
                        }
                    }

                    // Range end reached, e.g. 960 + 80 = 1,040 ≥ 1,000: finish is sent and the
                    // thread stops; with an end of 0, only end of file stops it.
                    if (endOffset > 0 && (readLen + filePointer) >= endOffset) {
                        notifyFinish();
                        break;
                    }

                    // Once any packet has needed 20 retries, each later packet in this thread
                    // pauses reTryMore20Count × 10 ms, e.g. 20 ms after two such packets.
                    if (reTryMore20Count > 0) {
                        Object lock = new Object();
                        synchronized (lock) {
                            lock.notify();
                            long delay = (reTryMore20Count * 10);
                            try {
                                lock.wait(delay);
                            } catch (InterruptedException e) {
                                TntBleLog.e("OtaPushHelper", e, "reTrying:" + 0 + ",reTryMore20Count:" + reTryMore20Count + ",pointer:" + filePointer);
                            }
                            lock.notify();
                        }
                    }
                    if (sendDelayEnabled) {
                        Object sendDelay = new Object();
                        synchronized (sendDelay) {
                            sendDelay.notify();
                            try {
                                sendDelay.wait(10);
                            } catch (InterruptedException e) {
                                TntBleLog.e("OtaPushHelper", e, "sendDelay");
                            }
                            sendDelay.notify();
                        }
                    }
                }

                // Clears the field so the device's next range request starts a fresh thread
                // through pushFileRange.
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }
                executor = null;

            }
        });
    }

    /**
     * Device status codes 2 to 8 map to specific errors; any other value falls back to the generic
     * upgrade failure.
     */
    private void handleDeviceStatus(int status) {
        Constants.OtaPushError error = Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL;
        switch (status) {
            // OTA状态，具体错误码参考OtaPushError
            case 2:
                error = Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH;
                break;
            case 3:
                error = Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL;
                break;
            case 4:
                error = Constants.OtaPushError.OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE;
                break;
            case 5:
                error = Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT;
                break;
            case 6:
                error = Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_U_DISK_MODE;
                break;
            case 7:
                error = Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_RECORDING;
                break;
            case 8:
                error = Constants.OtaPushError.OTA_PUSH_ERROR_DEVICE_SPACE_LOW;
                break;
            default:
                break;
        }
        notifyError(error);
    }

    private void notifyError(Constants.OtaPushError error) {
        // Teardown shared by the error paths: it stops the push thread but not a finish thread
        // already started by sendFinish, and it removes the response listeners before the listener
        // hears of the error.
        running = false;
        // 清理资源
        if (otaFile != null) {
            try {
                otaFile.close();
            } catch (Exception ignored) {
            }
            otaFile = null;
        }

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        executor = null;
        // 移除待处理的响应监听
        BleOperation bleOperation = TntAgent.getInstant().getBleAgent().getBleOperation();
        if (bleOperation != null) {
            bleOperation.removePendingResponses(0x32);
            bleOperation.removePendingResponses(0x34);
        }

        // 失败回调
        if (callback != null) {
            callback.otaPushError(error);
        }
    }
}
