/*
 * Builds a BitmapIconBuilder for a channel id. It wraps the id in a new ChannelState and shares
 * one static AppUtils config across every channel it creates.
 */
package common;

import graphics.BitmapIconBuilder;
import channels.ChannelState;
import app.widget.AppUtils;

public abstract class ChannelFactory {

    public static final AppUtils defaultConfig = new AppUtils(23);


    public static BitmapIconBuilder createChannel(int id, ValueProvider valueProvider) {
        ChannelState channelState = new ChannelState(id);
        return new BitmapIconBuilder(channelState, valueProvider, defaultConfig, 19, false);
    }


}
