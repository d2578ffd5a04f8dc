package tellador.moan.com.xunfeitransengine.bean;

/**
 * One word: w its text, wp its kind ("g" ends a paragraph).
 */
public class CW {
    private String w;
    private String wp;

    public String getW() {return this.w;}

    public String getWp() {return this.wp;}
}
