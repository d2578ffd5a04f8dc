/*
 * Sends a form-encoded POST and returns the response body, or null on any failure. request builds
 * a TLS context from two PKCS12 keystores in the app assets via loadTrustManager, installs it with
 * a custom host-name check, writes the parameters through writeParams and urlEncode, and reads the
 * body line by line. Every exception is logged and swallowed, so callers see only a string or
 * null.
 */
package app.recorder;

import android.content.Context;

import com.torsatec.penblesdk.utils.TntBleLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class HttpClient {

    /**
     * Only status 200 yields a body; other codes are raised as IOException and end, like any
     * exception, in a null return. Lines are appended without separators, so multi-line bodies
     * come back joined.
     */
    public static String request(Context context, String url, Map<String, String> params) {
        String result = null;

        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {

            TntBleLog.i("Request", "host：" + url);


            // Built anew on each call, reading both keystores from assets every time.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            X509TrustManager trustManager1 = loadTrustManager(context, "keystore.p12");
            X509TrustManager trustManager2 = loadTrustManager(context, "keystore_foreign.p12");
            X509TrustManager[] trustManagers;
            trustManagers = new X509TrustManager[]{trustManager1, trustManager2};
            sslContext.init(null, trustManagers, null);

            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            // The custom socket factory and host-name check apply only to https URLs.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((s, sslSession) -> verifyHostname(s, sslSession));
            }

            // Connect and read each time out after 10 seconds; the whole call blocks the calling
            // thread.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);//向连接中写入数据
            connection.setDoInput(true);//从连接中读取数据
            connection.setUseCaches(false);//禁止缓存
            connection.setRequestMethod("POST");
            //设置请求头
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            outputStream = new DataOutputStream(connection.getOutputStream());
            writeParams(outputStream, params);
            outputStream.flush();
            // Closed before reading the response; the finally block closes it again through
            // closeQuietly.
            closeQuietly(outputStream);

            int code = connection.getResponseCode();
            if (code == 200) {
                inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    response.append(line);
                }
                result = response.toString();
                TntBleLog.i("Response:", "result length：" + result.length());
            } else {
                TntBleLog.e("Server Valid", "Http errorCode：" + code);
                throw new IOException("Http errorCode" + code);
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            TntBleLog.w("Http-Request-error", e, e.getMessage());
        } catch (Exception e2) {
            TntBleLog.w("Http-Request-Exception-error", e2, e2.getMessage());
        } finally {
            // Runs on success and failure alike; closeQuietly tolerates null, covering failures
            // before a stream was opened.
            closeQuietly ( outputStream );
            closeQuietly ( reader );
            closeQuietly ( inputStream );
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    // 自家服务器的域名跳过主机名校验，其余交给系统默认校验
    private static boolean verifyHostname(String s, SSLSession sslSession) {

        // The two service host names built by AuthManager are accepted without consulting the
        // session; every other host goes to the platform default verifier.
        if ("cn-server.example".equalsIgnoreCase(s) || "intl-server.example".equalsIgnoreCase(s)) {
            return true;
        }
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        return hv.verify(s, sslSession);
    }

    /**
     * 写入请求参数
     *
     * @throws IOException
     */
    private static void writeParams(DataOutputStream os, Map<String, String> params) throws IOException {
        // Nothing is written, leaving an empty POST body.
        if (null == params) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        boolean firstParam = true;
        // Null values drop the whole entry; keys are appended unencoded, values pass through
        // urlEncode.
        for (String key : params.keySet()) {
            String value = params.get ( key );
            if (value == null) {
                continue;
            }
            if (firstParam) {
                firstParam = false;
            } else {
                builder.append('&');
            }
            builder.append ( key )
                    .append('=')
                    .append ( urlEncode ( value ) );
        }
        String paramsString = builder.toString();
        // Only key names are logged, not values.
        TntBleLog.i( "Request:", "params："+params.keySet() );
        // writeBytes keeps only the low byte of each char, so keys must be ASCII; encoded values
        // already are.
        os.writeBytes(paramsString);
    }


    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 编码传入的字符串(UTF-8)
     */
    public static String urlEncode(String value) {
        // Null becomes ""; otherwise UTF-8 form encoding turns spaces into + and reserved or
        // non-ASCII characters into %XX escapes.
        if (value == null) {
            return "";
        }

        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }


    /**
     * Loads a PKCS12 keystore from assets with a fixed password and returns the first trust
     * manager the default factory builds, or null when the asset or keystore can't be read; that
     * null then goes into request's trust manager array.
     */
    private static X509TrustManager loadTrustManager(Context context, String fileName) {
        X509TrustManager x509Manager = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            //得到证书的输入流
            InputStream keyStoreInputStream = context.getAssets().open(fileName);
            //设置密钥库的密钥和证书
            try {
                keyStore.load(keyStoreInputStream, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                closeQuietly(keyStoreInputStream);
            }
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            x509Manager = (X509TrustManager) trustManagers[0];
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            TntBleLog.i("HttpPost", "证书不行");
            e.printStackTrace();
        }
        return x509Manager;
    }

}
