/*
 * Wraps a prebuilt WritableMap as the "topTextLayout" event for one view tag, which the manager
 * exports to JS as onTextLayout.
 */
package com.brimevia.ReactJustifyTextView;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public class TextLayoutEvent extends Event<TextLayoutEvent> {

    public static final String EVENT_NAME = "topTextLayout";
    private final WritableMap mEventData;

    public TextLayoutEvent(int viewTag, WritableMap eventData) {
        super(viewTag);
        mEventData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public WritableMap getEventData() {
        return mEventData;
    }
}
