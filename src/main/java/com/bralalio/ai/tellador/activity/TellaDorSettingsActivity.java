/*
 * Shows the settings screen for a connected recording pen and sends each change to the pen through
 * the BLE agent held by App. On creation it reads the serial number, version and battery level,
 * then asks the pen for its LED and privacy states. Those replies arrive on BLE callbacks and are
 * passed as numbered messages to a Handler, which sets each checkbox and only then attaches the
 * listener that writes changes back. Unbinding runs through a confirmation dialog, an optional
 * file wipe, a stop of file sync and a depair request, after which the saved connection is cleared
 * and the server is told the device is unbound. The storage and version screens open only while
 * Bluetooth is connected; otherwise the search screen opens instead.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.UnbindTellaDorDialog;
import com.bralalio.ai.tellador.request.BindDeviceBean;
import com.bralalio.ai.tellador.responseImpl.BindDeviceImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ClearRecordFileRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.DepairRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetStateRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.PrivacySetRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SetLedStatusRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileStopRsp;

/**
 * Implements BindDeviceImpl so it can be passed as the result listener of the unbind POST made in
 * message 51; both results are only logged.
 */
public class TellaDorSettingsActivity extends BaseActivity implements BindDeviceImpl {

    /**
     * Both boxes start with no listener; the Handler attaches one only after the pen's current
     * state has been applied, so applying that state does not send a write back to the pen.
     */
    private CheckBox hideLedCheck, securitySettingsCheck;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the version screen started below; when it returns result code 2 this
        // screen closes as well, and any other result leaves it open.
        if (requestCode == 1 && resultCode == 2) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_pen_settings);
        init();
    }

    private void init() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.layout_to_pen_storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a live Bluetooth link the user is sent to the device search screen
                // instead of the storage screen.
                if (!App.getBleAgent().isBtConnected()) {
                    startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                    return;
                }
                startActivity(new Intent(getApplicationContext(), TellaDorStorageActivity.class));
            }
        });
        findViewById(R.id.btn_unbind_pen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinding is refused while the static playback flag is set, and nothing is sent
                // to the pen in that case.
                if (PlayRecordDataDetailActivity.isPlay) {
                    Toast.makeText(getApplicationContext(), "正在录音中,请先停止再解除绑定", Toast.LENGTH_SHORT).show();
                } else {
                    UnbindTellaDorDialog unbindTellaDorDialog = new UnbindTellaDorDialog(TellaDorSettingsActivity.this, new UnbindTellaDorDialog.OnOKClickListener() {
                        @Override
                        public void onClick(boolean isDeleteAllPenFile) {
                            Log.i("TellaDor", "isDeleteAllPenFile:" + isDeleteAllPenFile);
                            //是否删除文件
                            if (isDeleteAllPenFile) {
                                // When the user chose to delete files, message 5 is sent only from
                                // the clear-files response, so the depair sequence starts after
                                // the pen has answered the wipe; if no response arrives, unbinding
                                // does not start.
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
                            } else {
                                // Without file deletion the unbind sequence starts at once.
                                handler.sendEmptyMessage(5);
                            }
                        }
                    });
                    unbindTellaDorDialog.show();
                }
            }
        });
        findViewById(R.id.layout_pen_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!App.getBleAgent().isBtConnected()) {
                    startActivity(new Intent(getApplicationContext(), PenSearchResultActivity.class));
                    return;
                }
                // Started for a result with request code 1, which onActivityResult matches.
                startActivityForResult(new Intent(getApplicationContext(), PenVersionUpdateActivity.class), 1);
            }
        });

        hideLedCheck = (CheckBox) findViewById(R.id.check_hide_led);
        securitySettingsCheck = (CheckBox) findViewById(R.id.check_sercurity_settings);

        // Pen reads happen only if connected when the screen is created; otherwise the labels keep
        // their layout text and the checkboxes never get listeners, since those are attached only
        // from the Handler messages these replies trigger.
        if (App.getBleAgent().isBtConnected()) {
            ((TextView) findViewById(R.id.tv_pen_sn_code)).setText("SN:" + App.getBleAgent().getCurrentConnectedDevice().getSerialNumber());
            ((TextView) findViewById(R.id.tv_pen_version_num)).setText(App.getBleAgent().getCurrentConnectedDevice().getVersionName());
            // The level text is written only for values up to 100; for example 85 shows 当前电量：85%,
            // while a larger value leaves the label unchanged.
            if (App.getBleAgent().getBatteryLevel() <= 100) {
                ((TextView) findViewById(R.id.tv_current_energy_num)).setText("当前电量：" + App.getBleAgent().getBatteryLevel() + "%");
            }

            // Replies come on BLE callbacks, so they are turned into Handler messages rather than
            // touching views directly.
            App.getBleAgent().getLedStatus(new AgentCallback.OnRequest() {
                @Override
                public void onCallback(boolean b) {
                }
            }, new AgentCallback.OnResponse<GetLedStatusRsp>() {
                @Override
                public void onCallback(GetLedStatusRsp getLedStatusRsp) {
                    Log.i("TellaDor", "GetLedStatusRsp:" + getLedStatusRsp.isOnOff());
                    // The checkbox means hide LED, so an LED that is on (message 1) unchecks it
                    // and an LED that is off (message 2) checks it.
                    if (getLedStatusRsp.isOnOff()) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            });
            App.getBleAgent().getState(new AgentCallback.OnRequest() {
                @Override
                public void onCallback(boolean b) {
                }
            }, new AgentCallback.OnResponse<GetStateRsp>() {
                @Override
                public void onCallback(GetStateRsp getStateRsp) {
                    Log.i("TellaDor", "isPrivacyEnable:" + getStateRsp.isPrivacyEnable());
                    // Privacy maps straight onto its checkbox: enabled gives message 21 (checked),
                    // disabled gives message 22 (unchecked).
                    if (getStateRsp.isPrivacyEnable()) {
                        handler.sendEmptyMessage(21);
                    } else {
                        handler.sendEmptyMessage(22);
                    }
                }
            });
        }

        // The red dot appears only when connected, a cached version response exists, it reports an
        // update, and it carries version info.
        if (App.getBleAgent().isBtConnected() && App.penVersionResponseBean != null) {
            if (App.penVersionResponseBean.getData().isUpdated()) {
                if (App.penVersionResponseBean.getData().getVersionInfo() != null) {
                    findViewById(R.id.iv_version_red_point).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread.
     * Codes are 1/2 for LED state, 3 to attach the LED listener, 21/22 for privacy state, 23 to
     * attach the privacy listener, 5 to start unbinding and 51 to finish it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                hideLedCheck.setChecked(false);
                // The listener is attached through a separate message after setChecked, so the
                // initial state set here does not call setLedStatus.
                handler.sendEmptyMessage(3);
            } else if (msg.what == 2) {
                hideLedCheck.setChecked(true);
                handler.sendEmptyMessage(3);
            } else if (msg.what == 3) {
                hideLedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Inverted because the box means hidden: checked sends false and unchecked
                        // sends true.
                        App.getBleAgent().setLedStatus(!isChecked, new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean b) {

                            }
                        }, new AgentCallback.OnResponse<SetLedStatusRsp>() {
                            @Override
                            public void onCallback(SetLedStatusRsp setLedStatusRsp) {
                                Log.i("TellaDor", "SetLedStatusRsp:" + setLedStatusRsp.isOnOff());
                            }
                        });
                    }
                });
            } else if (msg.what == 21) {
                securitySettingsCheck.setChecked(true);
                handler.sendEmptyMessage(23);
            } else if (msg.what == 22) {
                securitySettingsCheck.setChecked(false);
                handler.sendEmptyMessage(23);
            } else if (msg.what == 23) {
                securitySettingsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unlike the LED box, the checked state is sent to the pen unchanged.
                        App.getBleAgent().setPrivacy(isChecked, new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean b) {

                            }
                        }, new AgentCallback.OnResponse<PrivacySetRsp>() {
                            @Override
                            public void onCallback(PrivacySetRsp privacySetRsp) {
                                Log.i("TellaDor", "setPrivacy:" + privacySetRsp.isOnOff());
                            }
                        });
                    }
                });
            } else if (msg.what == 51) {
                Log.i("TellaDor", "unbind record pen-->success");
                // Reached only after depair's request callback reported true; the saved last
                // connection is set to null before the server is contacted.
                SharedPreferenceUtils.setLastConnectBleInfo(getApplicationContext(), null);

                // The server is called only while a chosen device is still recorded; its serial
                // and MAC, with toBind false, form the unbind request, and the result comes back
                // through the BindDeviceImpl methods below.
                if (App.currChooseBleDevice != null) {
                    BindDeviceBean bindDeviceBean = new BindDeviceBean();
                    bindDeviceBean.setToBind(false);
                    bindDeviceBean.setSsn(App.currChooseBleDevice.getSerialNumber());
                    bindDeviceBean.setMac(App.currChooseBleDevice.getMacAddress());

                    HttpUtils.doPostAuth(getApplicationContext(), HttpConstants.URL_VIP_DEVICE_BOUND, bindDeviceBean, TellaDorSettingsActivity.this);
                    // Cleared after the request is built, so a repeated message 51 would skip the
                    // server call and only finish.
                    App.currChooseBleDevice = null;
                }
                // The screen closes whether or not a device was recorded.
                finish();
            } else if (msg.what == 5) {//执行解绑操作
                // The search screen's auto-connect flag is turned off before any unbind command is
                // sent to the pen.
                PenSearchResultActivity.autoConnIsOpen = false;
                // Both callbacks are empty, so depair is sent right after this without waiting for
                // the sync-stop reply.
                App.getBleAgent().syncFileStop(new AgentCallback.OnRequest() {
                    @Override
                    public void onCallback(boolean b) {
                    }
                }, new AgentCallback.OnResponse<SyncRecFileStopRsp>() {
                    @Override
                    public void onCallback(SyncRecFileStopRsp syncRecFileStopRsp) {
                    }
                });

                Log.i("TellaDor", "unbind record pen-->start");
                App.getBleAgent().depair(new AgentCallback.OnRequest() {
                    @Override
                    public void onCallback(boolean b) {
                        Log.i("TellaDor", "unbind OnRequest-->b" + b);
                        // Cleanup runs from the request callback once the request was sent, not
                        // from DepairRsp. Local state is cleared even if the pen never replies.
                        if (b) {
                            handler.sendEmptyMessage(51);
                        }
                    }
                }, new AgentCallback.OnResponse<DepairRsp>() {
                    // The pen's depair reply is only logged; nothing in the unbind flow depends on
                    // it.
                    @Override
                    public void onCallback(DepairRsp depairRsp) {
                        Log.i("TellaDor", "unbind OnRequest-->depairRsp" + depairRsp.toString());
                    }
                });
            }
        }
    };

    /**
     * Logging is the only effect of either bind result.
     */
    @Override
    public void onBindDeviceSuccess() {
        Log.i("TellaDor", "onBindDeviceSuccess:");
    }

    @Override
    public void onBindDeviceFailure(String msg) {
        Log.i("TellaDor", "onBindDeviceFailure:" + msg);
    }
}
