/*
 * A mutable bean handed to InternalContentConnectorReceiver and ContentListener. Type, time and
 * content list are stored as given, and each may be null.
 */
package com.dorrizo.usercontext.protocol;

import java.util.List;

/**
 * Content delivered to the app: the trigger type (a Trigger.TYPE name, or "PUSH"), the time of the
 * event and the pieces of content.
 */
public class ContentEvent {
    private String type;
    private Long time;
    private List<Content> content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public List<Content> getContent() {
        return content;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setContent(List<Content> content) {
        this.content = content;
    }
}
