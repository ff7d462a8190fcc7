/*
 * Reads a device id and a channel from a config map once, at construction. A missing deviceId
 * becomes an empty string and a missing channel becomes 0. An Integer channel is kept, a Double is
 * truncated (2.9 becomes 2), and any other type gives 0.
 */
package app.camera;

import java.util.Map;

public class CameraArgs {

    private String deviceId;
    private int channel = 0;

    public CameraArgs(Map config){
        if(config.containsKey("deviceId")){
            this.deviceId = (String) config.get("deviceId");
        }else{
            this.deviceId = "";
        }

        if(config.containsKey("channel")){
            Object channelValue = config.get("channel");
            if (channelValue instanceof Integer) {
                this.channel = (Integer) channelValue;
            } else if (channelValue instanceof Double) {
                this.channel = ((Double) channelValue).intValue();
            } else {
                this.channel = 0;
            }
        }else{
            this.channel = 0;
        }
    }

    public int getChannel() {
        return channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

}
