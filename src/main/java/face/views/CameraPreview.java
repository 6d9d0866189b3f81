package face.views;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the camera preview is drawn on. Its size is the laid-out size of the view.
 */
public class CameraPreview extends SurfaceView {

    public CameraPreview(Context context) {
        super(context);
    }

    public int getViewWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }
}
