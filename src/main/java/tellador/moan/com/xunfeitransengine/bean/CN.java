/*
 * Wraps a single ST field, readable only through getSt.
 */
package tellador.moan.com.xunfeitransengine.bean;

public class CN {
    private ST st;

    public ST getSt() {return this.st;}
}
