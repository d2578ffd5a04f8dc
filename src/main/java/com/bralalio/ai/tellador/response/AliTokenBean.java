package com.bralalio.ai.tellador.response;

/**
 * Reply of nls/token: data holds the Ali NLS access token.
 */
public class AliTokenBean extends BaseResponseBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }
}
