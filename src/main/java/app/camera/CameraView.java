/*
 * Hosts a VideoMonitor that fills the view and keeps the screen on while shown. It also stores a
 * device id, channel and attached flag for outside code to read and set. When the view leaves its
 * window, the monitor's camera is detached. The attached flag is not changed by that, so callers
 * must keep it in step themselves.
 */
package app.camera;

import android.content.Context;
import android.widget.LinearLayout;

import com.tutk.IOTC.VideoMonitor;

import expo.modules.kotlin.views.ExpoView;
import expo.modules.kotlin.AppContext;

public final class CameraView extends ExpoView {

    private final VideoMonitor videoMonitor;

    private String deviceId;
    private int channel;
    /**
     * Only stored here; nothing in this class reads it.
     */
    private boolean attached;

    public CameraView(Context context, AppContext appContext) {
        super(context, appContext);

        // Starts as an empty string rather than null, so getDeviceId can be used before any setter
        // runs.
        this.deviceId = ""; // Default value
        VideoMonitor videoMonitor = new VideoMonitor(context);
        videoMonitor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); // Match parent width and height
        videoMonitor.setKeepScreenOn(true);
        videoMonitor.setVisibility(VISIBLE);
        addView(videoMonitor);
        this.videoMonitor = videoMonitor;
    }

    public VideoMonitor getVideoMonitor() {
        return videoMonitor;
    }

    // Getter and setter for deviceId
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    // Getter and setter for channel
    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    // Getter and setter for attached
    public boolean isAttachCamera() {
        return attached;
    }

    public void setAttachCamera(boolean attached) {
        this.attached = attached;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.videoMonitor.TK_deattachCamera();
    }
}
