/*
 * Sends the app's HTTP requests through OkHttp and turns each JSON reply into a call on a typed
 * listener. Each public do* method builds a Request and enqueues it. Requests may carry an
 * Authorization header built from App's stored user data, or a multipart body from
 * getFileRequestBody. On a 2xx reply, the URL, the listener and the body text go to doCallBack;
 * transport errors and non-2xx statuses go to baseImpl.onNetworkError instead. doCallBack tests
 * the request URL against HttpConstants values in a fixed order to pick a response bean class and
 * a listener interface. It then casts the listener to that interface and calls its success or
 * failure method, depending on whether the bean's code equals SUCCESS_CODE.
 */
package com.bralalio.ai.tellador.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.request.BaseRequestBean;
import com.bralalio.ai.tellador.response.AliOSSBean;
import com.bralalio.ai.tellador.response.AliTokenBean;
import com.bralalio.ai.tellador.response.BaseResponseBean;
import com.bralalio.ai.tellador.response.CheckAppVersionResponseBean;
import com.bralalio.ai.tellador.response.CheckVerifyCodeResponseBean;
import com.bralalio.ai.tellador.response.CommonFeedBackResponseBean;
import com.bralalio.ai.tellador.response.DeviceUserBindResponseBean;
import com.bralalio.ai.tellador.response.EditUserInfoResponseBean;
import com.bralalio.ai.tellador.response.FeedBackRedResponseBean;
import com.bralalio.ai.tellador.response.GUICheckUsedResponseBean;
import com.bralalio.ai.tellador.response.GetTransConfigResponseBean;
import com.bralalio.ai.tellador.response.IFlyCheckUsedResponseBean;
import com.bralalio.ai.tellador.response.LoginResponseBean;
import com.bralalio.ai.tellador.response.MyFeedBackResponseBean;
import com.bralalio.ai.tellador.response.PayExchangeValueResponseBean;
import com.bralalio.ai.tellador.response.PayOrderListResponseBean;
import com.bralalio.ai.tellador.response.PushMsgListResponseBean;
import com.bralalio.ai.tellador.response.PushTransMessageResponseBean;
import com.bralalio.ai.tellador.response.SaveUserPayOrderResponseBean;
import com.bralalio.ai.tellador.response.UserDurationResponseBean;
import com.bralalio.ai.tellador.response.VerifyYouhuiCodeResponseBean;
import com.bralalio.ai.tellador.response.VipConfigResponseBean;
import com.bralalio.ai.tellador.response.VipInfoResponseBean;
import com.bralalio.ai.tellador.response.VipOrderPageResponseBean;
import com.bralalio.ai.tellador.response.VipUsedTransResponseBean;
import com.bralalio.ai.tellador.responseImpl.BaseImpl;
import com.bralalio.ai.tellador.responseImpl.BindDeviceImpl;
import com.bralalio.ai.tellador.responseImpl.BindWechatImpl;
import com.bralalio.ai.tellador.responseImpl.CheckAppNewVersionImpl;
import com.bralalio.ai.tellador.responseImpl.CheckVerifyCodeImpl;
import com.bralalio.ai.tellador.responseImpl.CleanMsgListImpl;
import com.bralalio.ai.tellador.responseImpl.CommonFeedBackListImpl;
import com.bralalio.ai.tellador.responseImpl.DeviceUserBindImpl;
import com.bralalio.ai.tellador.responseImpl.EditUserInfoImpl;
import com.bralalio.ai.tellador.responseImpl.FeedBackImpl;
import com.bralalio.ai.tellador.responseImpl.FeedBackRedImpl;
import com.bralalio.ai.tellador.responseImpl.GUICheckUsedImpl;
import com.bralalio.ai.tellador.responseImpl.GUIUsedRecordImpl;
import com.bralalio.ai.tellador.responseImpl.GetAliToenImpl;
import com.bralalio.ai.tellador.responseImpl.GetOSSSTSImpl;
import com.bralalio.ai.tellador.responseImpl.GetPayExchangeValueImpl;
import com.bralalio.ai.tellador.responseImpl.GetPayOrderListImpl;
import com.bralalio.ai.tellador.responseImpl.GetTransEngineConfigImpl;
import com.bralalio.ai.tellador.responseImpl.GetUserDurationImpl;
import com.bralalio.ai.tellador.responseImpl.GetVerifyCodeImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipConfigImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipInfoImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipOrderPageImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipUsedTransImpl;
import com.bralalio.ai.tellador.responseImpl.IFlyCheckUsedImpl;
import com.bralalio.ai.tellador.responseImpl.IFlyUsedRecordImpl;
import com.bralalio.ai.tellador.responseImpl.LoginImpl;
import com.bralalio.ai.tellador.responseImpl.ModifyPwdImpl;
import com.bralalio.ai.tellador.responseImpl.MyFeedBackListImpl;
import com.bralalio.ai.tellador.responseImpl.PushGetTransMsgImpl;
import com.bralalio.ai.tellador.responseImpl.PushMsgListImpl;
import com.bralalio.ai.tellador.responseImpl.RecUploadSuccessCallImpl;
import com.bralalio.ai.tellador.responseImpl.RegisterImpl;
import com.bralalio.ai.tellador.responseImpl.SaveUserPayOrderImpl;
import com.bralalio.ai.tellador.responseImpl.ThirdLoginBindMobileImpl;
import com.bralalio.ai.tellador.responseImpl.ThirdLoginImpl;
import com.bralalio.ai.tellador.responseImpl.UnbindWechatImpl;
import com.bralalio.ai.tellador.responseImpl.UserAccountOffImpl;
import com.bralalio.ai.tellador.responseImpl.VerifyYouhuiCodeImpl;
import com.bralalio.ai.tellador.responseImpl.VipCheckUsedImpl;
import com.bralalio.ai.tellador.responseImpl.VipUsedRecordImpl;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Has only static members and keeps no per-request state; each request's url and listener travel
 * through its own anonymous Callback into doCallBack.
 */
public class HttpUtils {
  /**
   * Compared with the code field inside the parsed JSON body, not with the HTTP status. The status
   * is checked separately by response.isSuccessful(), so a reply must pass both checks to reach a
   * success method.
   */
  public static final int SUCCESS_CODE = 200;
    /**
     * Created on first use by getInstance and reused by doGet, doGetAuth, doPost and doPostAuth,
     * so those requests share one dispatcher and connection pool.
     */
    private static OkHttpClient client;
    /**
     * Created on first use by getGson; it serializes request beans in the post methods and parses
     * every response bean in doCallBack.
     */
    private static Gson gson;
    /**
     * Content type of the JSON bodies built in doPost and doPostAuth; the charset part tells the
     * server the serialized bean is UTF-8 text.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Log tag for the URL, the request JSON and the raw response text that every request method
     * writes.
     */
    public static final String TAG = "okhttp";

    /**
     * Lazy getter: the first call builds a client with OkHttp's default timeouts and settings, and
     * each later call returns that same instance.
     */
    public static OkHttpClient getInstance() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Same lazy pattern as getInstance: one default-configured Gson is created on first use and
     * reused for all serializing and parsing here.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * okhttp的使用：1.创建OkHttpClient对象，2.创建Request对象，3.创建call对象，4.把请求加入队列
     *
     * @param url
     * @param baseImpl
     */
    public static void doGet(final String url, final BaseImpl baseImpl) {
        // Sends a GET with no Authorization header. The reply is handled on OkHttp's background
        // callback thread, so the listener's methods do not run on the Android main thread, and
        // any UI work in them has to be posted back to it.
        Log.i(TAG, url);
        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue returns at once; later, one of onFailure or onResponse runs for this call.
        Call call = getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancellation never reach doCallBack; the
                // listener learns of them only through onNetworkError, which carries no detail
                // about the cause.
                baseImpl.onNetworkError();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful is true for HTTP 200 to 299. A 404 or 500, for example, skips
                // parsing entirely and takes the else branch even if the server sent a JSON error
                // body.
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so this path needs
                    // no explicit close, and the body cannot be read a second time.
                    String resTmp = response.body().string();
                    Log.i(TAG, resTmp);
                    doCallBack(url, baseImpl, resTmp);
                } else {
                    // The body was not read on this path, so it is closed explicitly to release
                    // the connection before the error is reported.
                    response.close();
                    baseImpl.onNetworkError();
                }
            }
        });
    }


    /**
     * Same flow as doGet, but adds an Authorization header of the form "Token <token>". The token
     * is read from App's stored user data when this method is called, before enqueue, so a token
     * stored later does not change a request already built. If getToken returns null, Java string
     * concatenation makes the header read "Token null".
     */
    public static void doGetAuth(Context context, final String url, final BaseImpl baseImpl) {
        Log.i(TAG, url);
        String token = App.getUserInfoData(context).getToken();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Token " + token)
                .build();

        Call call = getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                baseImpl.onNetworkError();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String resTmp = response.body().string();
                    Log.i(TAG, resTmp);
                    // url is passed on unchanged because doCallBack picks its branch from it; it
                    // has to be the exact string the caller built from HttpConstants, plus
                    // whatever extra text the matching contains or startsWith test allows.
                    doCallBack(url, baseImpl, resTmp);

                } else {
                    response.close();
                    // Every non-2xx status, 401 included, is reported the same way as a lost
                    // connection, so the listener cannot tell a rejected request from a network
                    // failure.
                    baseImpl.onNetworkError();
                }
            }
        });
    }

    /**
     * json格式的post请求
     *
     * @param url
     * @param bean
     * @param baseImpl
     */
    public static void doPost(final String url, BaseRequestBean bean, final BaseImpl baseImpl) {
        // Serializes the whole request bean with the shared Gson and sends it as the JSON body.
        // Default Gson skips null fields, so bean fields left unset are absent from the JSON
        // rather than sent as null.
        Log.i(TAG, url);
        String requestParamStr = getGson().toJson(bean);
        // The full request JSON is logged under TAG before sending, so the log holds every field
        // the bean serialized.
        Log.i(TAG, requestParamStr);
        // With a MediaType that names a charset, this create overload encodes the string in that
        // charset, here UTF-8.
        RequestBody body = RequestBody.create(JSON, requestParamStr);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // Uses the shared client, so this request runs under the same dispatcher and default
        // timeouts as the GET methods.
        Call call = getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                baseImpl.onNetworkError();
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String resTmp = response.body().string();
                    Log.i(TAG, resTmp);
                    doCallBack(url, baseImpl, resTmp);
                } else {
                    response.close();
                    baseImpl.onNetworkError();
                }
            }
        });
    }


    /**
     * Combines doPost's JSON body with doGetAuth's header. Serializing the bean, reading the token
     * and building the request all happen on the caller's thread before enqueue; only sending and
     * reply handling run in the background.
     */
    public static void doPostAuth(Context context, final String url, BaseRequestBean bean, final BaseImpl baseImpl) {
        Log.i(TAG, url);
        String requestParamStr = getGson().toJson(bean);
        Log.i(TAG, requestParamStr);
        String token = App.getUserInfoData(context).getToken();
        RequestBody body = RequestBody.create(JSON, requestParamStr);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Token " + token)
                .post(body)
                .build();
        Call call = getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                baseImpl.onNetworkError();
                e.printStackTrace();
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same outcome rule as the other methods: a 2xx body goes to doCallBack, anything
                // else to onNetworkError. An empty body or a URL with no matching branch in
                // doCallBack produces no listener call at all.
                if (response.isSuccessful()) {
                    String resTmp = response.body().string();
                    Log.i(TAG, resTmp);
                    doCallBack(url, baseImpl, resTmp);
                } else {
                    response.close();
                    baseImpl.onNetworkError();
                }

            }
        });
    }


    /**
     * 上传文件
     *
     * @param context
     * @param url
     * @param upfile
     * @param baseImpl
     */
    public static void doPostFileAuth(Context context, final String url, File upfile, Map<String,
            String> params, String avatarUrl, final BaseImpl baseImpl) {
        // Uploads a multipart form: the text fields from params, plus the file when upfile is not
        // null, sent under the field name given by avatarUrl. Logging upfile prints its path
        // through File.toString.
        Log.i(TAG, "upfile:" + upfile);
        Log.i(TAG, url);
        String token = App.getUserInfoData(context).getToken();
        // The body is built on the caller's thread before enqueue. An exception from
        // getFileRequestBody, such as the one OkHttp throws for a multipart body with no parts,
        // reaches the caller directly and not onNetworkError.
        RequestBody requestBody = getFileRequestBody(upfile, params, avatarUrl);
        //2、创建Request
        OkHttpClient okHttpClient = new OkHttpClient();
        // This request goes through the client created just above for this upload alone, not the
        // one getInstance returns, so it has its own connection pool and default timeouts.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Token " + token)
                .post(requestBody)
                .build();

        //3、创建Call
        Call call = okHttpClient.newCall(request);
        //4、执行网络请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // As with the JSON requests, an upload that fails in transit is reported only as
                // onNetworkError.
                baseImpl.onNetworkError();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An upload reply is dispatched by URL in doCallBack exactly like a JSON reply;
                // the multipart request type makes no difference to which branch handles it.
                if (response.isSuccessful()) {
                    String resTmp = response.body().string();
                    Log.i(TAG, resTmp);
                    doCallBack(url, baseImpl, resTmp);
                } else {
                    response.close();
                    baseImpl.onNetworkError();
                }
            }
        });

    }

    /**
     * 获取requestbody,这里可以点进源码，这个addFormDataPart()添加文本传参数有两个，选对应相同的就行了
     *
     * @param file
     * @param maps
     * @return requestbody
     */
    public static RequestBody getFileRequestBody(File file, Map<String, String> maps, String
            avatarUrl) {
        // FORM sets the multipart/form-data content type that the hand-written Content-Disposition
        // headers below rely on. Example: maps {"k":"v"}, a non-null file and avatarUrl "avatar"
        // yield a text part k=v followed by a file part named avatar with filename userLogo.jpg.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A null map skips the text fields entirely; only the optional file part is added.
        if (maps == null) {
            //如果文件存在的话，我们需要对应创建RequestBody对象，第一个参数是自定义的，第二个参
            // 数是传
            //入的文件对象
            if (file != null) {
                // The header is written by hand, so avatarUrl becomes the form field name verbatim
                // and the file name sent is always userLogo.jpg. The part is labelled image/png
                // whatever the file holds.
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + avatarUrl + "\";filename=\"userLogo.jpg\""),
                        RequestBody.create(MediaType.parse("image/png"), file));
            }
            // If file is also null here, the builder has no parts, and OkHttp's build() throws
            // IllegalStateException.
            return builder.build();
        }
        // Each entry becomes a plain text part with no content type of its own, added in the map's
        // iteration order; the file part always comes after all of them.
        for (String key : maps.keySet()) {
            builder.addFormDataPart(key, maps.get(key));
        }
        // The file part is added the same way as in the null-map branch, with the same fixed file
        // name and content type.
        if (file != null) {
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + avatarUrl + "\";filename=\"userLogo.jpg\""),
                    RequestBody.create(MediaType.parse("image/png"), file));
        }
        // An empty map with a null file leaves the builder empty, so build() throws just as in the
        // null-map case.
        return builder.build();
    }


    /**
     * @param responseStr 回调处理
     */
    private static void doCallBack(final String url, final BaseImpl baseImpl, String
            responseStr) {
        // Runs on OkHttp's callback thread. Branches are tested from top to bottom, and the first
        // match wins. Branches using equals need the exact constant, while contains and startsWith
        // also match URLs with extra path or query text. Any exception in this block goes to the
        // catch at the end: a Gson parse error, a cast to the wrong listener interface, a null
        // data object, or an exception thrown by a listener method itself.
        try {
            // An empty body calls nothing on baseImpl; neither does a URL that matches no branch.
            if (!TextUtils.isEmpty(responseStr)) {
                // startsWith lets the send-code URL carry an appended query string and still land
                // here, while the get-code URL must match exactly.
                if (url.equals(HttpConstants.URL_GET_VERIFY_CODE) || url.startsWith(HttpConstants.URL_SEND_VERIFY_CODE)) {
                    // Only code and msg are read, so the base bean is enough. Unlike most
                    // branches, the failure method receives the numeric code as well as msg.
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((GetVerifyCodeImpl) baseImpl).onGetVerifyCodeSuccess();
                    } else {
                        ((GetVerifyCodeImpl) baseImpl).onGetVerifyCodeFailure(responseTopBean.getCode(), responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_REGISTER)) {
                    // Register replies parse into the login bean, and on success the whole bean
                    // goes to the listener rather than just its data.
                    LoginResponseBean responseTopBean = getGson().fromJson(responseStr, LoginResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((RegisterImpl) baseImpl).onRegisterSuccess(responseTopBean);
                    } else {
                        ((RegisterImpl) baseImpl).onRegisterFailure(responseTopBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_LOGIN)) {
                    // Exact match: a login URL with a query string added skips this branch and
                    // gets no callback unless a later contains test happens to match it.
                    LoginResponseBean responseTopBean = getGson().fromJson(responseStr, LoginResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((LoginImpl) baseImpl).onLoginSuccess(responseTopBean);
                    } else {
                        ((LoginImpl) baseImpl).onLoginFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_MODIFY_PWD)) {
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((ModifyPwdImpl) baseImpl).onModifyPwdSuccess();
                    } else {
                        ((ModifyPwdImpl) baseImpl).onModifyPwdFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_FORGET_PWD)) {
                    // Forgot-password replies reuse ModifyPwdImpl, so one set of listener methods
                    // serves both password flows, and the callback alone does not say which one
                    // answered.
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((ModifyPwdImpl) baseImpl).onModifyPwdSuccess();
                    } else {
                        ((ModifyPwdImpl) baseImpl).onModifyPwdFailure(responseTopBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_FEED_BACK) || url.equals(HttpConstants.URL_SAVE_FEED_BACK)) {
                    // Either of the two feedback URLs lands here, and both call the same
                    // FeedBackImpl methods.
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((FeedBackImpl) baseImpl).onFeedBackSuccess();
                    } else {
                        ((FeedBackImpl) baseImpl).onFeedBackFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_ALI_TOKEN)) {
                    // Only the access token string is forwarded. If getData() yields null, the
                    // NullPointerException from getAccessToken is caught below and reported as
                    // onNetworkError.
                    AliTokenBean responseTopBean = getGson().fromJson(responseStr, AliTokenBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((GetAliToenImpl) baseImpl).onGetAliToenSuccess(responseTopBean.getData().getAccessToken());
                    } else {
                        ((GetAliToenImpl) baseImpl).onGetAliToenFail(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_MODIFY_USER_INFO)) {
                    EditUserInfoResponseBean responseTopBean = getGson().fromJson(responseStr, EditUserInfoResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((EditUserInfoImpl) baseImpl).onEditUserInfoSuccess(responseTopBean);
                    } else {
                        ((EditUserInfoImpl) baseImpl).onEditUserInfoFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_PUSH_MSG_LIST)) {
                    // The whole parsed bean, not only its data, is handed to the listener.
                    PushMsgListResponseBean responseTopBean = getGson().fromJson(responseStr, PushMsgListResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((PushMsgListImpl) baseImpl).onGetMsgListSuccess(responseTopBean);
                    } else {
                        ((PushMsgListImpl) baseImpl).onGetMsgListFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_CLEAN_ALL_MSG_LIST)) {
                    // The clean-all reply carries nothing beyond code and msg, so the success
                    // method takes no argument.
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((CleanMsgListImpl) baseImpl).onCleanMsgListSuccess();
                    } else {
                        ((CleanMsgListImpl) baseImpl).onCleanMsgListFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_ALI_OSS_STS)) {
                    // The full AliOSSBean goes to the listener, so it reads whatever fields it
                    // needs from the bean itself.
                    AliOSSBean responseTopBean = getGson().fromJson(responseStr, AliOSSBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((GetOSSSTSImpl) baseImpl).onGetOSSSTSSuccess(responseTopBean);
                    } else {
                        ((GetOSSSTSImpl) baseImpl).onGetOSSSTSFail(responseTopBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_REC_UPLOAD_SUCCESS_CALL)) {
                    // Exact match, so this URL must be requested without extra query text to reach
                    // RecUploadSuccessCallImpl.
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr,
                            BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((RecUploadSuccessCallImpl) baseImpl).onRecUploadSuccessCallSuccess();
                    } else {
                        ((RecUploadSuccessCallImpl) baseImpl).onRecUploadSuccessCallFailure(responseTopBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_IFLY_USED_RECORD)) {
                    // The record URL must match exactly; the check branch below uses contains, so
                    // a check URL can carry query parameters and still match.
                    BaseResponseBean baseResponseBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((IFlyUsedRecordImpl) baseImpl).onIFlyUsedRecordSuccess();
                    } else {
                        ((IFlyUsedRecordImpl) baseImpl).onIFlyUsedRecordFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_IFLY_CHECK_USED)) {
                    // On success, data is passed through exactly as parsed.
                    IFlyCheckUsedResponseBean baseResponseBean = getGson().fromJson(responseStr, IFlyCheckUsedResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((IFlyCheckUsedImpl) baseImpl).onIFlyCheckUsedSuccess(baseResponseBean.getData());
                    } else {
                        ((IFlyCheckUsedImpl) baseImpl).onIFlyCheckUsedFailure(baseResponseBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_DUI_USED_RECORD)) {
                    // Exact match again; it pairs with the contains-based check branch just below,
                    // in the same way as the two branches above.
                    BaseResponseBean baseResponseBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((GUIUsedRecordImpl) baseImpl).onGUIUsedRecordSuccess();
                    } else {
                        ((GUIUsedRecordImpl) baseImpl).onGUIUsedRecordFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_DUI_CHECK_USED)) {
                    // The check-used data object is passed through unchanged to GUICheckUsedImpl.
                    GUICheckUsedResponseBean baseResponseBean = getGson().fromJson(responseStr, GUICheckUsedResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((GUICheckUsedImpl) baseImpl).onGUICheckUsedSuccess(baseResponseBean.getData());
                    } else {
                        ((GUICheckUsedImpl) baseImpl).onGUICheckUsedFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_VIP_CHECK_USED)) {
                    // Parsed with the same bean class as the branch above, so both listeners
                    // receive the same data type.
                    GUICheckUsedResponseBean baseResponseBean = getGson().fromJson(responseStr, GUICheckUsedResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((VipCheckUsedImpl) baseImpl).onVipCheckUsedSuccess(baseResponseBean.getData());
                    } else {
                        ((VipCheckUsedImpl) baseImpl).onVipCheckUsedFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_VIP_UPLOAD_USED_RECORD)) {
                    // contains lets this upload-record URL carry extra text; a success call takes
                    // no argument.
                    BaseResponseBean baseResponseBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((VipUsedRecordImpl) baseImpl).onVipUsedRecordSuccess();
                    } else {
                        ((VipUsedRecordImpl) baseImpl).onVipUsedRecordFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_TRANS_MSG)) {
                    // Only data reaches the listener; msg is used only on failure.
                    PushTransMessageResponseBean pushTransMessageResponseBean = getGson().fromJson(responseStr, PushTransMessageResponseBean.class);
                    if (pushTransMessageResponseBean.getCode() == SUCCESS_CODE) {
                        ((PushGetTransMsgImpl) baseImpl).onPushGetTransMsgSuccess(pushTransMessageResponseBean.getData());
                    } else {
                        ((PushGetTransMsgImpl) baseImpl).onPushGetTransMsgFailure(pushTransMessageResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_DEVICE_BIND) || url.contains(HttpConstants.URL_VIP_DEVICE_BOUND)) {
                    // Two different URLs share BindDeviceImpl, and the listener is not told which
                    // one answered.
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((BindDeviceImpl) baseImpl).onBindDeviceSuccess();
                    } else {
                        ((BindDeviceImpl) baseImpl).onBindDeviceFailure(responseTopBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_THIRD_LOGIN_USER_MOBILE_BIND)) {
                    // Exact match; the reply is checked only for its code.
                    BaseResponseBean responseTopBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((ThirdLoginBindMobileImpl) baseImpl).onThirdLoginBindMobileSuccess();
                    } else {
                        ((ThirdLoginBindMobileImpl) baseImpl).onThirdLoginBindMobileFailure(responseTopBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_THIED_LOGIN)) {
                    // Exact match on URL_THIED_LOGIN; on success, the whole LoginResponseBean goes
                    // to the listener, as in the login branch.
                    LoginResponseBean responseTopBean = getGson().fromJson(responseStr, LoginResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((ThirdLoginImpl) baseImpl).onThirdLoginSuccess(responseTopBean);
                    } else {
                        ((ThirdLoginImpl) baseImpl).onThirdLoginFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_APP_CHECK_NEW_VERSION)) {
                    // This branch and the ULT_GET_PEN_VERSION branch below both parse
                    // CheckAppVersionResponseBean and call the same CheckAppNewVersionImpl
                    // methods. A listener used for both requests has to tell the replies apart
                    // itself.
                    CheckAppVersionResponseBean responseTopBean = getGson().fromJson(responseStr, CheckAppVersionResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((CheckAppNewVersionImpl) baseImpl).onCheckAppNewVersionSuccess(responseTopBean);
                    } else {
                        ((CheckAppNewVersionImpl) baseImpl).onCheckAppNewVersionFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.ULT_GET_PEN_VERSION)) {
                    // Only the URL test differs from the branch above; parsing and callbacks are
                    // identical.
                    CheckAppVersionResponseBean responseTopBean = getGson().fromJson(responseStr, CheckAppVersionResponseBean.class);
                    if (responseTopBean.getCode() == SUCCESS_CODE) {
                        ((CheckAppNewVersionImpl) baseImpl).onCheckAppNewVersionSuccess(responseTopBean);
                    } else {
                        ((CheckAppNewVersionImpl) baseImpl).onCheckAppNewVersionFailure(responseTopBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_USER_DURATION)) {
                    // data is forwarded as parsed; a reply without it still reaches the success
                    // method, whatever that method then does with it.
                    UserDurationResponseBean userDurationResponseBean = getGson().fromJson(responseStr, UserDurationResponseBean.class);
                    if (userDurationResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetUserDurationImpl) baseImpl).onGetUserDurationSuccess(userDurationResponseBean.getData());
                    } else {
                        ((GetUserDurationImpl) baseImpl).onGetUserDurationFailure(userDurationResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_PAY_EXCHANGE_VALUE)) {
                    // Only the value from data.getAndroid() is forwarded; the rest of data is not
                    // passed on. A null data object ends in onNetworkError through the catch.
                    PayExchangeValueResponseBean payExchangeValueResponseBean = getGson().fromJson(responseStr, PayExchangeValueResponseBean.class);
                    if (payExchangeValueResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetPayExchangeValueImpl) baseImpl).onGetPayExchangeValueSuccess(payExchangeValueResponseBean.getData()
                                .getAndroid());
                    } else {
                        ((GetPayExchangeValueImpl) baseImpl).onGetPayExchangeValueFailure(payExchangeValueResponseBean
                                .getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_USER_PAY_ORDER_LIST)) {
                    // The list sits one level below data, at getDataResult(), so a reply without
                    // data throws here and becomes onNetworkError.
                    PayOrderListResponseBean payOrderListResponseBean = getGson().fromJson(responseStr, PayOrderListResponseBean.class);
                    if (payOrderListResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetPayOrderListImpl) baseImpl).onGetPayOrderListSuccess(payOrderListResponseBean.getData().getDataResult());
                    } else {
                        ((GetPayOrderListImpl) baseImpl).onGetPayOrderListFailure(payOrderListResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_VIP_ORDER_VIP_PAGE)) {
                    // The page data is passed through as parsed to GetVipOrderPageImpl.
                    VipOrderPageResponseBean vipInfoResponseBean = getGson().fromJson(responseStr, VipOrderPageResponseBean.class);
                    if (vipInfoResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetVipOrderPageImpl) baseImpl).onGetVipOrderPageSuccess(vipInfoResponseBean.getData());
                    } else {
                        ((GetVipOrderPageImpl) baseImpl).onGetVipOrderPageFailure(vipInfoResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_SAVE_USER_PAY_ORDER)) {
                    // The raw text is searched before any parsing. If "success" appears anywhere
                    // in it, even inside msg or another value, the zero-order method runs, and the
                    // code is never checked. For example, {"code":200,"msg":"success"} goes to
                    // onSaveUserPayZeroOrder, while a body without that word is parsed and split
                    // by code.
                    if (responseStr.contains("success")) {
                        ((SaveUserPayOrderImpl) baseImpl).onSaveUserPayZeroOrder();
                    } else {
                        SaveUserPayOrderResponseBean saveUserPayOrderResponseBean = getGson().fromJson(responseStr, SaveUserPayOrderResponseBean.class);
                        if (saveUserPayOrderResponseBean.getCode() == SUCCESS_CODE) {
                            ((SaveUserPayOrderImpl) baseImpl).onSaveUserPayOrderSuccess(saveUserPayOrderResponseBean.getData());
                        } else {
                            ((SaveUserPayOrderImpl) baseImpl).onSaveUserPayOrderFailure(saveUserPayOrderResponseBean.getMsg());
                        }
                    }
                } else if (url.contains(HttpConstants.URL_CHECK_VERIFY_CODE)
                    || url.contains(HttpConstants.URL_CHECK_VERIFY_CODE_WITHOUT_LOGIN)) {
                    // Either check-code URL lands here. isData() forwards the boolean data field,
                    // so a reply with code 200 can still report a false result through the success
                    // method.
                    CheckVerifyCodeResponseBean checkVerifyCodeResponseBean = getGson().fromJson(responseStr
                        , CheckVerifyCodeResponseBean.class);
                    if (checkVerifyCodeResponseBean.getCode() == SUCCESS_CODE) {
                        ((CheckVerifyCodeImpl) baseImpl).onCheckVerifyCodeSuccess(checkVerifyCodeResponseBean.isData());
                    } else {
                        ((CheckVerifyCodeImpl) baseImpl).onCheckVerifyCodeFailure(checkVerifyCodeResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_UNBIND_WECHAT)) {
                    // Tested before the bind branch. Both use contains, so a URL matching both
                    // constants goes to whichever test comes first; keep this order if one
                    // constant can occur inside the other.
                    BaseResponseBean baseResponseBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((UnbindWechatImpl) baseImpl).onUnbindWechatSuccess();
                    } else {
                        ((UnbindWechatImpl) baseImpl).onUnbindWechatFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_BIND_WECHAT)) {
                    // Reached only when the unbind test above did not match.
                    BaseResponseBean baseResponseBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((BindWechatImpl) baseImpl).onBindWechatSuccess();
                    } else {
                        ((BindWechatImpl) baseImpl).onBindWechatFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_VERIFY_YOUHUI_CODE)) {
                    // data is handed on unchanged to VerifyYouhuiCodeImpl.
                    VerifyYouhuiCodeResponseBean baseResponseBean = getGson().fromJson(responseStr, VerifyYouhuiCodeResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((VerifyYouhuiCodeImpl) baseImpl).onVerifyYouhuiCodeSuccess(baseResponseBean.getData());
                    } else {
                        ((VerifyYouhuiCodeImpl) baseImpl).onVerifyYouhuiCodeFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_DEVICE_USER_BIND)) {
                    // The parsed data goes to DeviceUserBindImpl; this branch is separate from the
                    // two bind URLs handled by BindDeviceImpl above.
                    DeviceUserBindResponseBean baseResponseBean = getGson().fromJson(responseStr,
                        DeviceUserBindResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((DeviceUserBindImpl) baseImpl).onDeviceUserBindSuccess(baseResponseBean.getData());
                    } else {
                        ((DeviceUserBindImpl) baseImpl).onDeviceUserBindFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_USER_ACCOUNT_OFF)) {
                    // On success, no data is passed; the listener gets only the outcome.
                    BaseResponseBean baseResponseBean = getGson().fromJson(responseStr, BaseResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((UserAccountOffImpl) baseImpl).onUserAccountOffSuccess();
                    } else {
                        ((UserAccountOffImpl) baseImpl).onUserAccountOffFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_COMMON_FEED_BACK_LIST)) {
                    // The list data is passed through as parsed.
                    CommonFeedBackResponseBean baseResponseBean = getGson().fromJson(responseStr,
                        CommonFeedBackResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((CommonFeedBackListImpl) baseImpl).onCommonFeedBackListSuccess(baseResponseBean.getData());
                    } else {
                        ((CommonFeedBackListImpl) baseImpl).onCommonFeedBackListFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_GET_MY_FEED_BACK)) {
                    // Tested after the common-feedback branch, so a URL containing both constants
                    // would be handled as the common list.
                    MyFeedBackResponseBean baseResponseBean = getGson().fromJson(responseStr,
                        MyFeedBackResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((MyFeedBackListImpl) baseImpl).onMyFeedBackListSuccess(baseResponseBean.getData());
                    } else {
                        ((MyFeedBackListImpl) baseImpl).onMyFeedBackListFailure(baseResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_FEED_BACK_RED)) {
                    // Only the isRed() flag from data is forwarded; a missing data object turns
                    // into onNetworkError through the catch.
                    FeedBackRedResponseBean baseResponseBean = getGson().fromJson(responseStr,
                        FeedBackRedResponseBean.class);
                    if (baseResponseBean.getCode() == SUCCESS_CODE) {
                        ((FeedBackRedImpl) baseImpl).onFeedBackRedSuccess(baseResponseBean.getData().isRed());
                    } else {
                        ((FeedBackRedImpl) baseImpl).onFeedBackRedFailure(baseResponseBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_GET_TRANS_ENGINE_CONFIG)) {
                    // Exact match on the engine-config URL; data is passed through as parsed.
                    GetTransConfigResponseBean getTransConfigResponseBean = getGson().fromJson(responseStr,
                        GetTransConfigResponseBean.class);
                    if (getTransConfigResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetTransEngineConfigImpl) baseImpl).onGetTransEngineConfigSuccess(getTransConfigResponseBean.getData());
                    } else {
                        ((GetTransEngineConfigImpl) baseImpl).onGetTransEngineConfigFailure(getTransConfigResponseBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_VIP_GET_VIP_CONFIG)) {
                    // As in the pay-exchange branch, only data.getAndroid() reaches the listener.
                    VipConfigResponseBean vipConfigResponseBean = getGson().fromJson(responseStr, VipConfigResponseBean.class);
                    if (vipConfigResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetVipConfigImpl) baseImpl).onGetVipConfigSuccess(vipConfigResponseBean.getData().getAndroid());
                    } else {
                        ((GetVipConfigImpl) baseImpl).onGetVipConfigFailure(vipConfigResponseBean.getMsg());
                    }
                } else if (url.equals(HttpConstants.URL_VIP_GET_VIP_INFO)) {
                    // Exact match: this VIP info URL must be requested without appended query
                    // text.
                    VipInfoResponseBean vipInfoResponseBean = getGson().fromJson(responseStr, VipInfoResponseBean.class);
                    if (vipInfoResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetVipInfoImpl) baseImpl).onGetVipInfoSuccess(vipInfoResponseBean.getData());
                    } else {
                        ((GetVipInfoImpl) baseImpl).onGetVipInfoFailure(vipInfoResponseBean.getMsg());
                    }
                } else if (url.contains(HttpConstants.URL_VIP_USED_PAGE)) {
                    // Last branch: contains lets this URL carry extra query text. After it nothing
                    // else is tested, so an unmatched URL simply returns.
                    VipUsedTransResponseBean vipInfoResponseBean = getGson().fromJson(responseStr,
                        VipUsedTransResponseBean.class);
                    if (vipInfoResponseBean.getCode() == SUCCESS_CODE) {
                        ((GetVipUsedTransImpl) baseImpl).onGetVipUsedTransImplSuccess(vipInfoResponseBean.getData());
                    } else {
                        ((GetVipUsedTransImpl) baseImpl).onGetVipUsedTransImplFailure(vipInfoResponseBean.getMsg());
                    }
                }
            }
        } catch (Exception e) {
            // The trace is printed because onNetworkError receives no exception, so logcat is the
            // only place the actual cause appears.
            e.printStackTrace();
            baseImpl.onNetworkError();
        }
    }
}
