// Stand-in for JShare's Wechat platform.
package cn.jiguang.share.wechat;

import cn.jiguang.share.android.api.Platform;

/**
 * A platform known only by its name.
 */
public class Wechat extends Platform {

    public static final String Name = "Wechat";

    @Override
    public String getName() {
        return Name;
    }
}
