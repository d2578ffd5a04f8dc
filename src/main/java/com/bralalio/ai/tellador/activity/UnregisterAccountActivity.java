/*
 * Walks the user through account closure in steps counted by status. The first press of next moves
 * from step 1 to step 2, and the second asks the server which recording pen is bound to the
 * account. With no pen, VerifyCodeCheckActivity opens with type 4 under request code 1, and a
 * returned result code of 1 sends the account-off request. With a bound SN, step 3 shows that SN
 * and an unbind dialog. Confirming optionally clears the pen's files, then stops sync, depairs
 * over BLE, clears the saved last connection, asks the server to unbind the current device, and
 * finishes. Network and BLE callbacks post to handler, which does all view work.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.UnbindTellaDorDialog;
import com.bralalio.ai.tellador.request.BaseRequestBean;
import com.bralalio.ai.tellador.request.BindDeviceBean;
import com.bralalio.ai.tellador.response.DeviceUserBindData;
import com.bralalio.ai.tellador.responseImpl.BindDeviceImpl;
import com.bralalio.ai.tellador.responseImpl.DeviceUserBindImpl;
import com.bralalio.ai.tellador.responseImpl.UserAccountOffImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.BaseRspPkgBean;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ClearRecordFileRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;

//账号注销页
public class UnregisterAccountActivity extends BaseActivity implements DeviceUserBindImpl, BindDeviceImpl, UserAccountOffImpl{
    private ImageView statusImage;
    /**
     * Step counter running from 1 to 3: the next button advances it to 2, and message 1 advances
     * it to 3.
     */
    private int status = 1;
    private Button nextBtn;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in onDeviceUserBindSuccess; only
        // result code 1 from that screen sends the account-off request.
        if (requestCode == 1 && resultCode == 1){  //验证码校验返回后发送注销请求
            HttpUtils.doPostAuth(getApplicationContext(),HttpConstants.URL_USER_ACCOUNT_OFF,new BaseRequestBean(),UnregisterAccountActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unregister_account);
        init();
    }

    private void init(){
        nextBtn = findViewById(R.id.btn_next);
        statusImage = findViewById(R.id.iv_unregister_status);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At status 3 the button is invisible, so only these two branches can run.
                if (status == 1){
                    statusImage.setImageResource(R.mipmap.icon_unregister_account_step_2);
                    findViewById(R.id.layout_unregister_status_1).setVisibility(View.GONE);
                    findViewById(R.id.layout_unregister_status_2).setVisibility(View.VISIBLE);
                    nextBtn.setText("确认注销");
                    status++;
                }else if (status == 2){
                    //查询账号绑定的录音笔
                    HttpUtils.doGetAuth(getApplicationContext(),HttpConstants.URL_DEVICE_USER_BIND,UnregisterAccountActivity.this);
                }
            }
        });
    }

    @Override
    public void onDeviceUserBindSuccess(DeviceUserBindData deviceUserBindData) {
        Log.i("appdebug","onDeviceUserBindSuccess:");
        // A null body and an empty SN both count as no pen bound.
        if (deviceUserBindData == null || TextUtils.isEmpty(deviceUserBindData.getSn())){    //未绑定录音笔，跳转验证码校验
            startActivityForResult(new Intent(getApplicationContext(), VerifyCodeCheckActivity.class).putExtra("type",4),1);
        }else {  //已绑定录音笔，显示解绑步骤
            Message message = new Message();
            message.what = 1;
            // The SN travels in message.obj and is shown on the step-3 layout.
            message.obj = deviceUserBindData.getSn();
            handler.sendMessage(message);
        }
    }

    @Override
    public void onDeviceUserBindFailure(String errorMsg) {
        // A failure only logs, so the screen stays at step 2 and next can be pressed again.
        Log.i("appdebug","onDeviceUserBindFailure:" + errorMsg);
    }

    @Override
    public void onBindDeviceSuccess() {
        Log.i("appdebug","onBindDeviceSuccess:");
    }

    @Override
    public void onBindDeviceFailure(String errorMsg) {
        Log.i("appdebug","onBindDeviceFailure:" + errorMsg);
    }

    @Override
    public void onUserAccountOffSuccess() {
        Log.i("appdebug","onUserAccountOffSuccess:");
        // Code 11 shows the success toast, sets result 1 and finishes.
        handler.sendEmptyMessage(11);
    }

    @Override
    public void onUserAccountOffFailure(String errorMsg) {
        Log.i("appdebug","onBindDeviceFailure:" + errorMsg);
        Message message = new Message();
        message.what = 12;
        message.obj = errorMsg;
        handler.sendMessage(message);
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // Codes handled here are 1 for showing step 3, 5 for starting the unbind, 51 for the
            // post-depair cleanup, and 11 and 12 for the account-off outcome.
            if (msg.what == 1){
                statusImage.setImageResource(R.mipmap.icon_unregister_account_step_3);
                findViewById(R.id.layout_unregister_status_2).setVisibility(View.GONE);
                findViewById(R.id.layout_unregister_status_3).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tv_bind_sevice_sn)).setText("SN:"+msg.obj.toString());
                status ++;
                // Hiding next removes the only way to repeat the bind query.
                nextBtn.setVisibility(View.INVISIBLE);

                findViewById(R.id.layout_unbind_record_pen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UnbindTellaDorDialog unbindTellaDorDialog = new UnbindTellaDorDialog(UnregisterAccountActivity.this,new UnbindTellaDorDialog.OnOKClickListener(){
                            @Override
                            public void onClick(boolean isDeleteAllPenFile) {
                                Log.i("appdebug","isDeleteAllPenFile:"+ isDeleteAllPenFile);
                                if (isDeleteAllPenFile){
                                    // The unbind continues only from the response callback, so it
                                    // waits for the pen to answer the clear request; the request
                                    // callback is ignored.
                                    App.getBleAgent().clearRecordFile(new AgentCallback.OnRequest() {
                                        @Override
                                        public void onCallback(boolean b) {

                                        }
                                    }, new AgentCallback.OnResponse<ClearRecordFileRsp>() {
                                        @Override
                                        public void onCallback(ClearRecordFileRsp clearRecordFileRsp) {
                                            handler.sendEmptyMessage(5);
                                        }
                                    });
                                }else{
                                    // Skipping the file clear goes straight to the same unbind
                                    // step.
                                    handler.sendEmptyMessage(5);
                                }
                            }
                        });
                        unbindTellaDorDialog.show();
                    }
                });

            }else if (msg.what == 5){
                PenSearchResultActivity.autoConnIsOpen = false;
                // Both callbacks are empty, and depair is sent right after without waiting for
                // this response.
                App.getBleAgent().syncFileStop(new AgentCallback.OnRequest() {
                    @Override
                    public void onCallback(boolean b) {

                    }
                }, new AgentCallback.OnResponse<SyncRecFileStopRsp>() {
                    @Override
                    public void onCallback(SyncRecFileStopRsp syncRecFileStopRsp) {

                    }
                });

                Log.i("appdebug","unbind record pen-->start");

                App.getBleAgent().depair(new AgentCallback.OnRequest() {
                    /**
                     * 是否已经发送
                     */
                    @Override
                    public void onCallback(boolean b) {
                        Log.i("appdebug","unbind OnRequest-->b" + b);
                        // Proceeds on the request callback once the request was sent, without
                        // waiting for the pen's response.
                        if (b) {
                            handler.sendEmptyMessage(51);
                        }
                    }
                }, new AgentCallback.OnResponse() {
                    /**
                     * 收到反馈的回调函数
                     */
                    @Override
                    public void onCallback(BaseRspPkgBean baseRspPkgBean) {
                        // The depair response is only logged, because cleanup has already been
                        // triggered from the request callback.
                        Log.i("appdebug","unbind OnRequest-->depairRsp" + baseRspPkgBean.toString());
                    }
                });


            }else if (msg.what == 51){
                Log.i("appdebug","unbind record pen-->success");

                // Passing null clears the stored last BLE connection.
                SharedPreferenceUtils.setLastConnectBleInfo(getApplicationContext(),null);
                // When no device is chosen, the server unbind is skipped but the screen still
                // finishes.
                if (App.currChooseBleDevice != null){
                    //调用接口解除绑定
                    BindDeviceBean bindDeviceBean = new BindDeviceBean();
                    // toBind false makes this call an unbind; its result reaches
                    // onBindDeviceSuccess or onBindDeviceFailure, which only log.
                    bindDeviceBean.setToBind(false);
                    bindDeviceBean.setSsn(App.currChooseBleDevice.getSerialNumber());
                    bindDeviceBean.setMac(App.currChooseBleDevice.getMacAddress());
                    HttpUtils.doPostAuth(getApplicationContext(),HttpConstants.URL_VIP_DEVICE_BOUND,bindDeviceBean,UnregisterAccountActivity.this);
                    // Cleared right after the serial number and MAC have been copied into the
                    // request.
                    App.currChooseBleDevice = null;
                }
                // Finishes right after the unbind is dispatched; on this path the account-off
                // request is not sent from here.
                finish();
            }else if (msg.what == 11){
                Toast.makeText(getApplicationContext(),"账户注销成功",Toast.LENGTH_LONG).show();
                setResult(1);
                finish();
            }else if (msg.what == 12){
                Toast.makeText(getApplicationContext(),"账户注销失败:"+msg.obj.toString(),Toast.LENGTH_LONG).show();
                // No result is set on failure, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        }
    };
}
