/*
 * Holds two long values, wb and we, plus a list of CW items.
 */
package tellador.moan.com.xunfeitransengine.bean;

import java.util.List;

public class WS {
    private long wb;
    private long we;
    private List<CW> cw;

    public long getWb() {return this.wb;}

    public void setWb(long value) {this.wb=value;}

    public long getWe() {return this.we;}

    public void setWe(long value) {this.we=value;}

    public List<CW> getCw() {return this.cw;}
       /**
        * Keeps the caller's list reference, so later changes to that list show through getCw.
        */
       public void setCw(List<CW> list) { this.cw=list;}

    }
