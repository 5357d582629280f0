/*
 * Wraps a map given at construction as the payload of a React Native event named topPageTurned,
 * addressed to one view tag.
 */
package com.brimevia.ReactPageFlipperView;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/**
 * 翻页完成事件
 */
public class PageTurnedEvent extends Event<PageTurnedEvent> {
    public static final String EVENT_NAME = "topPageTurned";
    
    private final WritableMap mEventData;
    
    public PageTurnedEvent(int viewTag, WritableMap eventData) {
        super(viewTag);
        mEventData = eventData;
    }
    
    @Override
    public String getEventName() {
        return EVENT_NAME;
    }
    
    @Override
    public short getCoalescingKey() {
        // Every instance returns the same key, 0.
        return 0;
    }
    
    @Override
    protected WritableMap getEventData() {
        return mEventData;
    }
}
