// Stand-in for the JPush SDK's JPushMessage: the result of a tag operation.
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    private final int sequence;
    private final Set<String> tags;

    public JPushMessage(int sequence, Set<String> tags) {
        this.sequence = sequence;
        this.tags = tags;
    }

    public int getSequence() {
        return sequence;
    }

    public Set<String> getTags() {
        return tags;
    }
}
