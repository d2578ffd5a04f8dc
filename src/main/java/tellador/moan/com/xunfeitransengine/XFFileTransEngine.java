/*
 * Builds a signed upload request for an audio file and hands it to XFHttpUtils.doPostFile along
 * with the listener. Request parameters go into one map, which is form-encoded into the query
 * string. NRTSignature signs that same map with the secret. The signature travels to the post call
 * separately from the URL.
 */
package tellador.moan.com.xunfeitransengine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import tellador.moan.com.xunfeitransengine.impl.XFUploadFileListener;

public class XFFileTransEngine {

    private static final String TRANS_FILE_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String TRANS_FILE_ACCESS_KEY_SECRET =  "YOUR_ACCESS_KEY_SECRET";
    private static final String SERVICE_URL = System.getProperty("xf.file.url", "https://api.iflyrec.com");

    public static void uploadTransFile(Context context, File uploadFile, String lang, String callbackUrl, long fileSize, long duration, String clientId, XFUploadFileListener listener){

        Log.i("XunFeiEngine", "lang:"+lang+"    fileSize:"+fileSize+"     duration:"+duration);

        // TreeMap keeps keys sorted, so the query string and the signature both see the parameters
        // in one fixed order.
        Map<String, Object> parameterMap = new TreeMap();
        //1.系统级请求参数dateTime、accessKeyId、signatureRandom
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); //设置时间格式
        // Pattern Z appends the numeric offset of the device's default time zone, such as +0800,
        // after the seconds.
        String dateTime = simpleDateFormat.format(new Date());
        parameterMap.put("dateTime",dateTime);
        parameterMap.put("accessKeyId",TRANS_FILE_ACCESS_KEY_ID);
        // A fresh random UUID on each call makes every signed request distinct.
        parameterMap.put("signatureRandom",UUID.randomUUID().toString());

        //2.业务级请求参数(fileName,fileSize,duration,language,callbackUrl,clientId)
        parameterMap.put("fileName",uploadFile.getName());
        parameterMap.put("fileSize",fileSize);
        parameterMap.put("duration",duration);
        parameterMap.put("language",lang);
        parameterMap.put("callbackUrl",callbackUrl);
        parameterMap.put("clientId",clientId);

        //3.form urlencoded格式化参数
        String parameter= null;
        try {
            parameter = NRTSignature.formUrlEncodedValueParameters(parameterMap);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //4.拼接url
        String url = SERVICE_URL+"/v2/upload"+"?"+parameter;

        //5.生成签名
        String signature = null;
        // The signature is computed from the map rather than from the encoded string, so it
        // matches the query only because both come from the same parameterMap.
        try {
            signature = NRTSignature.gernerateSignature(parameterMap, TRANS_FILE_ACCESS_KEY_SECRET).trim();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        Log.i("XunFeiEngine", "signature:"+signature);

        XFHttpUtils.doPostFile(context, url, signature, uploadFile, listener);

    }

}
