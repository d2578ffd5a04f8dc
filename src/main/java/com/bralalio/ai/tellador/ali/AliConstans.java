package com.bralalio.ai.tellador.ali;

/**
 * App keys of the live transcription service, one per language or scene. The choosers set the
 * index: 0 普通话/通用, 1 政法庭审, 2 医学, 3 四川话, 4 演讲, 5 湖北话, 6 英语, 7 新零售, 8 出行,
 * 9 远场, 10 粤语, 11 上海话, 12 湖南话, 13 河南话, 14 浙江话, 15 东北话, 16 山东话, 17 天津话,
 * 18 陕西话, 19 山西话, 20 贵州话, 21 云南话, 22 甘肃话, 23 维语.
 */
public class AliConstans {

    private static final String[] APP_KEYS = {
            "YOUR_APP_KEY_GENERAL", "YOUR_APP_KEY_COURT", "YOUR_APP_KEY_MEDICAL", "YOUR_APP_KEY_SICHUAN",
            "YOUR_APP_KEY_SPEECH", "YOUR_APP_KEY_HUBEI", "YOUR_APP_KEY_ENGLISH", "YOUR_APP_KEY_RETAIL",
            "YOUR_APP_KEY_TRAVEL", "YOUR_APP_KEY_FAR_FIELD", "YOUR_APP_KEY_CANTONESE", "YOUR_APP_KEY_SHANGHAI",
            "YOUR_APP_KEY_HUNAN", "YOUR_APP_KEY_HENAN", "YOUR_APP_KEY_ZHEJIANG", "YOUR_APP_KEY_NORTHEAST",
            "YOUR_APP_KEY_SHANDONG", "YOUR_APP_KEY_TIANJIN", "YOUR_APP_KEY_SHAANXI", "YOUR_APP_KEY_SHANXI",
            "YOUR_APP_KEY_GUIZHOU", "YOUR_APP_KEY_YUNNAN", "YOUR_APP_KEY_GANSU", "YOUR_APP_KEY_UYGHUR"};

    private static final int ENGLISH = 6;

    private static int appKeyIndex = 0;

    public static String getAppKey() {
        return APP_KEYS[appKeyIndex];
    }

    public static void setAppKey(int index) {
        appKeyIndex = index;
    }

    /** The service's language for the chosen key: "en" for English, "cn" for the others. */
    static String getLang() {
        return appKeyIndex == ENGLISH ? "en" : "cn";
    }
}
