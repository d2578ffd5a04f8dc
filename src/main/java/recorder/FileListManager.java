package recorder;

import com.torsatec.penblesdk.entity.bean.wifipkg.response.GetFileListRsp;

/**
 * Collects the WiFi file list (command 11), which arrives over several frames that carry the
 * request uid.
 */
public class FileListManager {
    private static volatile FileListManager instance;

    private long sessionId;
    private int pduVersion;
    private long uid;
    private GetFileListRsp fileList;

    private FileListManager() {
    }

    public static FileListManager getInstance() {
        if (instance == null) {
            synchronized (FileListManager.class) {
                if (instance == null) {
                    instance = new FileListManager();
                }
            }
        }
        return instance;
    }

    public void setParams(long sessionId, int pduVersion) {
        this.sessionId = sessionId;
        this.pduVersion = pduVersion;
        this.fileList = null;
    }

    /**
     * Starts a new listing and returns its uid, which the pen echoes in every frame.
     */
    public long buildRequest() {
        uid = System.currentTimeMillis() / 1000;
        fileList = null;
        return uid;
    }

    /**
     * Frames of another listing are ignored.
     */
    public void parseResponse(byte[] bytes) {
        if (fileList == null) {
            GetFileListRsp rsp = new GetFileListRsp(bytes);
            if (rsp.getUid() != uid) return;
            fileList = rsp;
        } else {
            if (new GetFileListRsp(bytes).getUid() != uid) return;
            fileList.refreshPkgHead(bytes);
        }
        fileList.findMoreFiles(bytes);
    }

    /**
     * Complete when every announced file has arrived, or the pen reports a failed status.
     */
    public boolean isComplete() {
        return fileList != null && (fileList.getStatus() != 0 || fileList.getFileList().size() >= fileList.getCount());
    }

    public GetFileListRsp getFileList() {
        return fileList;
    }
}
