/*
 * Callbacks for the end of audio processing, carrying the original data length, and for errors.
 */
package com.torsatec.penblesdk.viocedata;

import com.torsatec.penblesdk.Constants;

/**
 * 音频处理的完成与错误回调
 */
public interface ICallback {

    interface FinishCallback {
        void finish(int originalDataLen);
    }

    interface ErrorCallback {
        void error(Constants.DataError error);
    }
}
