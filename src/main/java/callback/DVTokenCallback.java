package callback;

import aai.security.AAIDVID;
import aai.security.DVTokenListener;

import com.datavisor.vangogh.face.DVTokenClient;

/**
 * Passes the token result to the AAIDVID's current listener, with the time since the request.
 */
public class DVTokenCallback implements DVTokenClient.InitResultListener {
    private final AAIDVID aaidvid;
    private final long startTime;

    public DVTokenCallback(AAIDVID aaidvid, long startTime) {
        this.aaidvid = aaidvid;
        this.startTime = startTime;
    }

    @Override
    public void onResult(String token, int status) {
        DVTokenListener listener = aaidvid.dvTokenListener;
        if (listener != null) {
            listener.onTokenResult(token, status, (int) (System.currentTimeMillis() - startTime));
        }
    }
}
