// Stand-in for JShare's Platform: a sharing/sign-in platform, with the action codes its listeners receive.
package cn.jiguang.share.android.api;

public abstract class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFO = 8;
    public static final int ACTION_SHARE = 9;

    public abstract String getName();
}
