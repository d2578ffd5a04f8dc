/*
 * Empty class with no fields or methods, so it adds no behaviour.
 */
package tellador.moan.com.xunfeitransengine.request;

public class XFBaseRequestBean {
}
