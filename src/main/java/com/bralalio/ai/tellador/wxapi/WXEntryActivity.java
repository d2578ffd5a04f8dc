/*
 * Receives WeChat share callbacks through the inherited JIGUANG handler activity.
 */
package com.bralalio.ai.tellador.wxapi;

import cn.jiguang.share.wechat.WeChatHandleActivity;

public class WXEntryActivity extends WeChatHandleActivity {
}
