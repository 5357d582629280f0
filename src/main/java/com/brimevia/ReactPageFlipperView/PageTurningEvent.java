/*
 * Wraps a map given at construction as the payload of a React Native event named topPageTurning,
 * addressed to one view tag.
 */
package com.brimevia.ReactPageFlipperView;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/**
 * 翻页中事件
 */
public class PageTurningEvent extends Event<PageTurningEvent> {
    public static final String EVENT_NAME = "topPageTurning";
    
    private final WritableMap mEventData;
    
    public PageTurningEvent(int viewTag, WritableMap eventData) {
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
