/*
 * Turns Bluetooth headset connection-state broadcasts and wired headset plug broadcasts into
 * onHeadsetPlug calls that say whether the source is Bluetooth and whether a headset is attached.
 * onReceive reads the headset profile state from the default adapter. Connected and disconnected
 * states are reported at once. Connecting or disconnecting states are counted, and from the second
 * one on the handler re-checks them 500 ms later. onReceive and the handler share both counters.
 */
package com.bralalio.ai.tellador.receiver;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "zhouq";
    private HeadsetPlugListener mHeadsetPlugListener;
    /**
     * Both counters start at 0 and count connecting or disconnecting states. Each is cleared by
     * the opposite final state in onReceive or by a confirmed result in the handler.
     */
    private int connectingCnt, disConnectingCnt = 0;

    /**
     * The listener must be non-null, because no path checks it before calling it.
     */
    public HeadsetPlugReceiver(HeadsetPlugListener listener) {
        mHeadsetPlugListener = listener;
    }

    // Re-checks the headset profile state shortly after repeated connecting/disconnecting broadcasts
    private Handler handler = new Handler() {
        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            // Two connecting broadcasts make connectingCnt 2. If the state is 2 (STATE_CONNECTED)
            // 500 ms later, a connect is reported and the count resets; any other state sends
            // nothing.
            if (msg.what == 1) {
                if (connectingCnt >= 2) {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    int btstate = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                    if (2 == btstate) {
                        mHeadsetPlugListener.onHeadsetPlug(true, true);
                        connectingCnt = 0;
                    }
                }
            } else if (msg.what == 3) {
                // Disconnects get the same check: a disconnect is reported only if the state has
                // reached 0 (STATE_DISCONNECTED).
                if (disConnectingCnt >= 2) {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    int btstate = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                    if (0 == btstate) {
                        mHeadsetPlugListener.onHeadsetPlug(true, false);
                        disConnectingCnt = 0;
                    }
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive:" + action);
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            int btstate = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
            Log.i(TAG, "btstate:" + btstate);
            if (2 == btstate) {
                mHeadsetPlugListener.onHeadsetPlug(true, true);
                disConnectingCnt = 0;
            } else if (0 == btstate) {
                mHeadsetPlugListener.onHeadsetPlug(true, false);
                connectingCnt = 0;
            } else if (1 == btstate) {
                // Every connecting broadcast after the second also posts a delayed check.
                connectingCnt++;
                Log.i(TAG, "connectingCnt:" + connectingCnt);
                if (connectingCnt >= 2) {
                    handler.sendEmptyMessageDelayed(1, 500);
                }
            } else if (3 == btstate) {
                disConnectingCnt++;
                Log.i(TAG, "disConnectingCnt:" + disConnectingCnt);
                if (disConnectingCnt >= 2) {
                    handler.sendEmptyMessageDelayed(3, 500);
                }
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter counts as disconnected, so the wired plug state decides.
            int btstate = mBluetoothAdapter == null ? BluetoothAdapter.STATE_DISCONNECTED
                    : mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
            // A connected Bluetooth headset takes precedence over the wired plug event.
            if (2 == btstate) {
                mHeadsetPlugListener.onHeadsetPlug(true, true);
            } else {
                // The wired state extra is 0 for unplugged and 1 for plugged; a missing extra or
                // any other value sends no callback.
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);
                    if (state == 0) {
                        mHeadsetPlugListener.onHeadsetPlug(false, false);
                    } else if (state == 1) {
                        mHeadsetPlugListener.onHeadsetPlug(false, true);
                    }
                }
            }
        }
    }

    public interface HeadsetPlugListener {
        void onHeadsetPlug(boolean isBluetooth, boolean isHeadsetPlugged);
    }
}
