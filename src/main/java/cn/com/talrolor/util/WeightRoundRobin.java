package cn.com.talrolor.util;

import java.util.List;

/**
 * Smooth weighted round robin: each round adds every weight to its current value, picks the
 * largest and takes the total off it, so weights 5,1,1 give a,a,b,a,c,a,a.
 */
public class WeightRoundRobin {

    private final List<ChannelWeight> channels;
    private final int[] current;
    private int total;

    public WeightRoundRobin(List<ChannelWeight> channels) {
        this.channels = channels;
        this.current = new int[channels.size()];
        for (ChannelWeight channel : channels) {
            total += channel.getWeight();
        }
    }

    public synchronized ChannelWeight round() {
        int best = -1;
        for (int i = 0; i < current.length; i++) {
            current[i] += channels.get(i).getWeight();
            if (best < 0 || current[i] > current[best]) {
                best = i;
            }
        }
        if (best < 0) {
            return null;
        }
        current[best] -= total;
        return channels.get(best);
    }
}
