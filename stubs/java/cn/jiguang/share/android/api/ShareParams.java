// Stand-in for JShare's ShareParams: what to share (type, file, title).
package cn.jiguang.share.android.api;

public class ShareParams {

    private int shareType;
    private String filePath;
    private String title;

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
