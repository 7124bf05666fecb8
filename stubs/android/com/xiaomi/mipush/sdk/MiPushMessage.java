// Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushMessage: one pushed message (notification or
// pass-through), as PushMessageReceiver reads it from the delivering intent.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.Map;

public class MiPushMessage implements Serializable {

    private final String messageId;
    private final String title;
    private final String description;
    private final String content;
    private final Map<String, String> extra;

    public MiPushMessage(String messageId, String title, String description, String content,
                         Map<String, String> extra) {
        this.messageId = messageId;
        this.title = title;
        this.description = description;
        this.content = content;
        this.extra = extra;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    /** The message's key/value extras (never null). */
    public Map<String, String> getExtra() {
        return extra;
    }
}
