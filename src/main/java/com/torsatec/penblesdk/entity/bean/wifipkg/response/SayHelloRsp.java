/*
 * Decodes the type 2 response, whose JSON data section carries an optional "token" string.
 */
package com.torsatec.penblesdk.entity.bean.wifipkg.response;

public class SayHelloRsp extends BaseRspPkgBean {
    private String token;


    public SayHelloRsp(byte[] bytes) {
        super(bytes);

        try {
            if (json != null) {
                if (json.has("token")) {
                    // token stays null when the key is missing or the data section was not valid
                    // JSON, so callers of getToken must handle null.
                    token = json.getString("token");
                }
            }
        }catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "SayHelloRsp{" +
                "token='" + token +
                "'} " + super.toString();
    }

    @Override
    public int getBleConfirmType() {
        return 2;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
