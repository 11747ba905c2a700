package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runnable that fetches a blessing picture again, for example to refresh its comments and likes.
 * It sends the same request as GetBlessingPictureHelper (which it runs on the current thread) and
 * answers with what 24 and the refreshed BlessingPicture in obj, or an empty message 25 on any
 * failure.
 */
public class UpdateBlessingPictureHelper implements Runnable {

    private Handler mRespHandler;

    private String mShowDate;
    private String mShowTime;

    public UpdateBlessingPictureHelper(String showDate, String showTime, Handler respHandler) {
        mShowDate = showDate;
        mShowTime = showTime;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        // The relay lives on the caller's looper, so the 24/25 message is handled on the same
        // thread as any other message of mRespHandler.
        Handler relayHandler = new RelayHandler(mRespHandler.getLooper());
        new GetBlessingPictureHelper(mShowDate, mShowTime, relayHandler).run();
    }

    // Turns GetBlessingPictureHelper's codes into this helper's codes: 4 -> 24 (same obj),
    // 5 -> 25.
    private class RelayHandler extends Handler {

        RelayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    Message message = mRespHandler.obtainMessage(24, msg.obj);
                    mRespHandler.sendMessage(message);
                    break;
                case 5:
                    mRespHandler.sendEmptyMessage(25);
                    break;
                default:
                    break;
            }
        }
    }
}
