/*
 * Holds a channel id with an integer weight. Both are set only in the constructor and have no
 * setters.
 */
package cn.com.talrolor.util;

public class ChannelWeight {

    private String channelId;
    private int weight;

    public ChannelWeight(String channelId, int weight) {
        this.channelId = channelId;
        this.weight = weight;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getWeight() {
        return weight;
    }
}
