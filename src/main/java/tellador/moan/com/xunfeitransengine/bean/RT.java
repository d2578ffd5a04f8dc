/*
 * Wraps a list of WS entries, readable only through getWs.
 */
package tellador.moan.com.xunfeitransengine.bean;

import java.util.List;

public class RT {
    private List<WS> ws;

    public List<WS> getWs() {return this.ws;}
}
