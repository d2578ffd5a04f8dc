/*
 * Base activity that shows a network-failure toast on request and runs UI work only while the
 * activity is still alive.
 */
package com.bralalio.ai.tellador;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bralalio.ai.tellador.responseImpl.BaseImpl;

public class BaseActivity extends AppCompatActivity implements BaseImpl {

    public static final String TAG = "TellaDor";

    @Override
    public void onNetworkError() {
        errorHandler.sendEmptyMessage(-1);
    }

    /**
     * Built during construction on the main thread, so it posts there; onNetworkError may be
     * called from a worker thread and the toast still shows on the UI thread.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    Toast.makeText(getApplicationContext(), "网络无响应，请检查是否已联网", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Late callbacks are dropped once the activity is finishing or destroyed.
     */
    public void runOnUi(Runnable runnable){
        if (this.isDestroyed() || this.isFinishing()){
            return;
        }
        runOnUiThread(runnable);
    }

}
