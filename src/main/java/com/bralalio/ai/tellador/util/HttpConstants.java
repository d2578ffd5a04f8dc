/*
 * Holds the server endpoint URLs the app calls, as string constants. Most of them join one base
 * address to a fixed path, so they all move together when the base changes. The hardware and
 * software help pages come from their own system properties instead. Every value is fixed once,
 * when the class is initialized, and the class sends no requests itself.
 */
package com.bralalio.ai.tellador.util;

/**
 * URL_APP_CHECK_NEW_VERSION, ULT_GET_PEN_VERSION, URL_VERIFY_YOUHUI_CODE and URL_GET_TRANS_MSG end
 * in a slash, so a segment appended to them needs no leading slash of its own. The remaining
 * constants have no trailing slash.
 */
public class HttpConstants {

    /**
     * Read from the tellador.url.head system property during class initialization, so setting the
     * property later has no effect. The value should not end in a slash, because every path added
     * below starts with one.
     */
    public static final String URL_HEAD = System.getProperty("tellador.url.head", "http://api.pen-service.example");

    //应用升级
    public static final String URL_APP_CHECK_NEW_VERSION = URL_HEAD + "/api/otaVersion/check/1/";
    //注册
    public static final String URL_REGISTER = URL_HEAD + "/api/register";
    //登录
    public static final String URL_LOGIN = URL_HEAD + "/api/login";
    //第三方登录
    public static final String URL_THIED_LOGIN = URL_HEAD + "/api/login/thirdLogin";
    //多个第三方对应一个手机
    public static final String URL_THIRD_LOGIN_USER_MOBILE_BIND = URL_HEAD + "/api/user/bind";
    //获取短信验证码
    public static final String URL_GET_VERIFY_CODE = URL_HEAD + "/api/verifyCode";
    //忘记密码
    public static final String URL_FORGET_PWD = URL_HEAD + "/api/user/forgetPwd";
    //修改密码
    public static final String URL_MODIFY_PWD = URL_HEAD + "/api/user/modifyPwd";
    //修改用户信息
    public static final String URL_MODIFY_USER_INFO = URL_HEAD + "/api/user/modifyInfo";
    //验证优惠码
    public static final String URL_VERIFY_YOUHUI_CODE = URL_HEAD + "/orderWeb/getCouponCode/";
    //获取充值规则
    public static final String URL_GET_PAY_EXCHANGE_VALUE = URL_HEAD + "/api/config/exchange";
    //账号注销
    public static final String URL_USER_ACCOUNT_OFF = URL_HEAD + "/api/user/accountOff";
    //发送验证码
    public static final String URL_SEND_VERIFY_CODE = URL_HEAD + "/api/verifyCode/sendVerifyCode";
    //验证验证码
    public static final String URL_CHECK_VERIFY_CODE = URL_HEAD + "/api/verifyCode/checkVerifyCode";
    //验证验证码 未登录
    public static final String URL_CHECK_VERIFY_CODE_WITHOUT_LOGIN= URL_HEAD + "/api/verifyCode/checkVerifyCodeWithoutLogin";
    //绑定微信
    public static final String URL_BIND_WECHAT = URL_HEAD + "/api/user/bindWx";
    //解绑微信
    public static final String URL_UNBIND_WECHAT = URL_HEAD + "/api/user/unbind";
    /**
     * This binding path is /api/device/userBind. URL_DEVICE_BIND and URL_VIP_DEVICE_BOUND further
     * down use different paths under /api/device.
     */
    public static final String URL_DEVICE_USER_BIND = URL_HEAD + "/api/device/userBind";
    /**
     * Both order URLs share the /api/order prefix with URL_SAVE_USER_PAY_ORDER and
     * URL_GET_USER_PAY_ORDER_LIST. Only the last segment differs.
     */
    public static final String URL_VIP_ORDER_VIP_ORDER = URL_HEAD + "/api/order/vipOrder";
    public static final String URL_VIP_ORDER_VIP_PAGE= URL_HEAD + "/api/order/vipPage";
    //硬件帮助文档
    public static final String URL_HARDWARE_HELP_DOC = System.getProperty("tellador.url.help.hardware", "http://www.pen-service.example/hardware.html");
    //软件帮助文档
    public static final String URL_SOFTWARE_HELP_DOC = System.getProperty("tellador.url.help.software", "http://www.pen-service.example/software.html");
    //设备绑定
    public static final String URL_DEVICE_BIND = URL_HEAD + "/api/device/bind";
    //讯飞--语音上传
    public static final String URL_IFLY_USED_RECORD = URL_HEAD + "/api/device/used/iflyUsedRecord";
    //讯飞--转写记录
    public static final String URL_GET_TRANS_MSG = URL_HEAD + "/api/device/used/";
    //讯飞--语音上传成功调用接口
    public static final String URL_REC_UPLOAD_SUCCESS_CALL = URL_HEAD + "/api/device/used";
    //讯飞--已转写，是否使用过
    public static final String URL_IFLY_CHECK_USED = URL_HEAD + "/api/device/used/iflyCheckUsed";
    //讯飞--转写音频
    public static final String URL_IFLY_GET_BY_ORDER_ID = URL_HEAD + "/api/device/used/getByOrderId";

    //意见反馈
    public static final String URL_FEED_BACK = URL_HEAD + "/api/feedback";

    //查看笔最新版本
    public static final String ULT_GET_PEN_VERSION = URL_HEAD + "/api/otaVersion/check/3/";
    //获取推送消息列表
    public static final String URL_GET_PUSH_MSG_LIST = URL_HEAD + "/api/msg/page";
    /**
     * Shares the /api/msg prefix with URL_GET_PUSH_MSG_LIST.
     */
    public static final String URL_CLEAN_ALL_MSG_LIST = URL_HEAD + "/api/msg/clean";

    /**
     * Uses /api/commonFeedback, a different prefix from the /api/feedback endpoints.
     */
    public static final String URL_COMMON_FEED_BACK_LIST = URL_HEAD + "/api/commonFeedback";

    //用户总时长
    public static final String URL_GET_USER_DURATION = URL_HEAD + "/api/user/duration";
    //用户上传记录
    public static final String URL_VIP_UPLOAD_USED_RECORD = URL_HEAD + "/api/used/record";

    public static final String URL_GET_TRANS_ENGINE_CONFIG = URL_HEAD + "/api/translateConfig/getConfig";
    public static final String URL_GET_ALI_TOKEN = URL_HEAD+"/api/nls/token";

    public static final String URL_FEED_BACK_RED = URL_HEAD+"/api/feedback/feedbackRed";
    /**
     * URL_DUI_CHECK_USED and URL_IFLY_CHECK_USED are different paths under /api/device/used, and
     * URL_VIP_CHECK_USED sits under /api/used. The three are separate endpoints.
     */
    public static final String URL_DUI_CHECK_USED = URL_HEAD+"/api/device/used/checkUsed";
    public static final String URL_DUI_USED_RECORD = URL_HEAD+"/api/device/used/reportUsedRecord";

    public static final String URL_GET_ALI_OSS_STS = URL_HEAD+"/api/oss/assumRole";

    //查询拥有转写次数
    public static final String URL_VIP_CHECK_USED = URL_HEAD+"/api/used/checkUsed";
    /**
     * The /html pages here and at the end of the class are built on URL_HEAD, so they follow the
     * base address.
     */
    public static final String URL_BUY_VIP_HELP_DOC = URL_HEAD + "/html/vip";

    public static final String URL_VIP_GET_VIP_INFO = URL_HEAD + "/api/used/vipInfo";
    /**
     * URL_SAVE_FEED_BACK, URL_GET_MY_FEED_BACK, URL_MY_FEED_BACK_DETAIL, URL_FEED_BACK and
     * URL_FEED_BACK_RED all share the /api/feedback prefix.
     */
    public static final String URL_SAVE_FEED_BACK = URL_HEAD + "/api/feedback/saveFeedback";

    public static final String URL_VIP_GET_VIP_CONFIG = URL_HEAD + "/api/config/vipConfig";

    public static final String URL_GET_MY_FEED_BACK = URL_HEAD + "/api/feedback/getMyFeedback";
    public static final String URL_MY_FEED_BACK_DETAIL = URL_HEAD + "/api/feedback/feedbackDetail";

    /**
     * This is the bare /api/order path. The page list below adds /page to it.
     */
    public static final String URL_SAVE_USER_PAY_ORDER = URL_HEAD +"/api/order";

    public static final String URL_GET_USER_PAY_ORDER_LIST = URL_HEAD +"/api/order/page";
    public static final String URL_BUY_TIME_CARD_HELP_DOC = URL_HEAD + "/html/sck";
    public static final String URL_USER_AGREEMENT_DOC = URL_HEAD + "/html/syxy";
    public static final String URL_PRIVACY_DOC = URL_HEAD + "/html/ys";
    public static final String URL_SDK_DOC = URL_HEAD + "/html/sdk";
    //转写记录列表
    public static final String URL_VIP_USED_PAGE = URL_HEAD + "/api/used/page";
    //讯飞--转写完成回调
    public static final String URL_IFLY_CALL_BACK = URL_HEAD + "/iflyrecCallBack";
    //绑定新设备
    public static final String URL_VIP_DEVICE_BOUND = URL_HEAD + "/api/device/bound";
}
