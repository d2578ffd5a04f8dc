/*
 * Holds an upload reply: a code string, descInfo text and an XFContent payload, each set and read
 * through plain accessors with no validation.
 */
package tellador.moan.com.xunfeitransengine.request;

public class XFUploadFileSuccessBean {

    /**
     * Stored as a String rather than a number, and like the other fields it stays null until set.
     */
    private String code;
    private String descInfo;
    private XFContent content;

    public String getDescInfo() {
        return descInfo;
    }

    public void setDescInfo(String descInfo) {
        this.descInfo = descInfo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public XFContent getContent() {
        return content;
    }

    public void setContent(XFContent content) {
        this.content = content;
    }
}
