// Stand-in for JPush's JPushInterface: no push service; init, setDebugMode and setTags only record their arguments.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    public static volatile boolean debugMode;
    public static volatile Context initContext;
    public static volatile Set<String> tags;
    public static volatile int tagsSequence;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initContext = context;
    }

    public static void setTags(Context context, int sequence, Set<String> tagSet) {
        tagsSequence = sequence;
        tags = tagSet;
    }
}
