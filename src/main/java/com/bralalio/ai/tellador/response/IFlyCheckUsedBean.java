package com.bralalio.ai.tellador.response;

import java.util.List;

/**
 * Reply of checkUsed: success is "success" when the file is known, then result tells its state.
 */
public class IFlyCheckUsedBean {

    private String success;
    private Result result;

    public String getSuccess() {
        return success;
    }

    public Result getResult() {
        return result;
    }

    /**
     * translateStatus 0 = running, 1 = done. With bgTime >= 0 and edTime > 0 translateText is
     * plain text and bgArray holds the line start times (ms); otherwise translateText is a JSON
     * array of {bg, ed, onebest}.
     */
    public static class Result {

        private int translateStatus;
        private String translateText;
        private long bgTime;
        private long edTime;
        private List<String> bgArray;

        public int getTranslateStatus() {
            return translateStatus;
        }

        public String getTranslateText() {
            return translateText;
        }

        public long getBgTime() {
            return bgTime;
        }

        public long getEdTime() {
            return edTime;
        }

        public List<String> getBgArray() {
            return bgArray;
        }
    }
}
