/*
 * Result holder that pairs a long seg_id with a CN value through plain getters and setters.
 */
package tellador.moan.com.xunfeitransengine.bean;

/**
* 描述： 结果集
*/
public class MsgResult {

    /**
     * A primitive, so it reads 0 until set.
     */
    private long seg_id;
    private CN cn;

    public long getSeg_id() {
        return seg_id;
    }

    public void setSeg_id(long seg_id) {
        this.seg_id = seg_id;
    }

    public CN getCn() {
        return cn;
    }

    public void setCn(CN cn) {
        this.cn = cn;
    }
}
