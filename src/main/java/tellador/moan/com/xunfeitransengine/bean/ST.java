package tellador.moan.com.xunfeitransengine.bean;

import java.util.List;

/**
 * One sentence: type "1" is interim, any other value final; bg is its start (ms) as text.
 */
public class ST {
    private String bg;
    private String type;
    private List<RT> rt;

    public String getBg() {return this.bg;}

    public String getType() {return this.type;}

    public List<RT> getRt() {return this.rt;}
}
