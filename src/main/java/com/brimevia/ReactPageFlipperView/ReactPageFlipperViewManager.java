/*
 * Exposes ReactPageFlipperView to React Native: props map to the view's setters, two native events
 * are exported as direct events, and three commands flip pages or pick the next page. Children
 * React adds all go through addViewToContainer, so the first becomes the current page and later
 * ones replace the extras.
 */
package com.brimevia.ReactPageFlipperView;

import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * 自定义翻页视图管理器
 * 实现ViewGroupManager的子类，管理翻页视图组件
 */
public class ReactPageFlipperViewManager extends ViewGroupManager<ReactPageFlipperView> {

    private static final String TAG = "PageFlipperViewManager";

    // 命令常量定义
    private static final int COMMAND_FLIP_LEFT = 1;
    private static final int COMMAND_FLIP_RIGHT = 2;
    private static final int COMMAND_SET_NEXT_PAGE = 3;

    @Override
    protected ReactPageFlipperView createViewInstance(ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance: 创建ReactPageFlipperView");
        // ThemedReactContext is a ReactContext, which the view casts getContext() to when it
        // resolves views and dispatches events.
        return new ReactPageFlipperView(reactContext);
    }

    @Override
    public String getName() {
        return "ReactPageFlipperView";
    }

    @ReactProp(name = "flipMode")
    public void setFlipMode(ReactPageFlipperView view, String mode) {
        // A null mode, as sent when the prop is removed, is skipped and the previous mode stays.
        if (mode != null) {
            view.setFlipMode(mode);
        }
    }

    @ReactProp(name = "canFlipLeft", defaultBoolean = true)
    public void setCanFlipLeft(ReactPageFlipperView view, boolean canFlipLeft) {
        view.setCanFlipLeft(canFlipLeft);
    }

    @ReactProp(name = "canFlipRight", defaultBoolean = true)
    public void setCanFlipRight(ReactPageFlipperView view, boolean canFlipRight) {
        view.setCanFlipRight(canFlipRight);
    }

    /**
     * The default of 300 matches the view's own initial duration, so unsetting the prop restores
     * it.
     */
    @ReactProp(name = "animationDuration", defaultInt = 300)
    public void setAnimationDuration(ReactPageFlipperView view, int animationDuration) {
        view.setAnimationDuration(animationDuration);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each native event name maps to the JS prop that receives it; direct events go only to
        // this view, without bubbling.
        return MapBuilder.<String, Object>builder()
                .put(PageTurningEvent.EVENT_NAME, MapBuilder.of("registrationName", "onPageTurning"))
                .put(PageTurnedEvent.EVENT_NAME, MapBuilder.of("registrationName", "onPageTurned"))
                .build();
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "flipLeft", COMMAND_FLIP_LEFT,
                "flipRight", COMMAND_FLIP_RIGHT,
                "setNextPage", COMMAND_SET_NEXT_PAGE);
    }

    @Override
    public void receiveCommand(ReactPageFlipperView view, int commandId, ReadableArray args) {
        // Unknown command ids are ignored. setNextPage expects the next page's React tag as the
        // first argument.
        switch (commandId) {
            case COMMAND_FLIP_LEFT:
                Log.d(TAG, "receiveCommand: flipLeft");
                view.flipLeft();
                break;
            case COMMAND_FLIP_RIGHT:
                Log.d(TAG, "receiveCommand: flipRight");
                view.flipRight();
                break;
            case COMMAND_SET_NEXT_PAGE:
                if (args != null) {
                    Log.d(TAG, "receiveCommand: setNextPage " + args.getInt(0));
                    view.setNextPage(args.getInt(0));
                }
                break;
        }
    }

    @Override
    public void addView(ReactPageFlipperView parent, View child, int index) {
        // The index React supplies is only logged; placement is decided by addViewToContainer.
        Log.d(TAG, "addView: index=" + index);
        parent.addViewToContainer(child);
    }

    @Override
    public void removeAllViews(ReactPageFlipperView parent) {
        // With no children left, the next child added becomes the current page again, since
        // addViewToContainer checks the child count.
        parent.removeAllViews();
    }
}
