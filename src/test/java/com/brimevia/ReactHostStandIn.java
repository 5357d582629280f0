/*
 * Builds enough of a running React Native host for view tests. A BridgeReactContext is wired to a
 * mocked CatalystInstance and wrapped in a ThemedReactContext, and a mocked UIManagerModule has an
 * event dispatcher that appends every dispatched event to a list. Tests create and update views
 * through a ViewManager with prop lists, then read the recorded events and their payloads with
 * data(). Each instance holds a static mock of Arguments, so it must be closed, as the tests do in
 * @After, before another is made on the same thread.
 */
package com.brimevia;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.soloader.SoLoader;

import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native part of React Native's host, which can't run on a JVM: Arguments' native
 * maps answer JavaOnlyMap / JavaOnlyArray, and a CatalystInstance holds a UIManagerModule whose
 * event dispatcher records the events the views send. Everything else is React Native's own.
 */
public class ReactHostStandIn implements AutoCloseable {
    public final Application app;
    /**
     * Public so tests can stub further calls on it, such as resolveView for a tag.
     */
    public final UIManagerModule uiManager = mock(UIManagerModule.class);
    public final BridgeReactContext reactContext;
    public final ThemedReactContext context;
    /**
     * Filled in dispatch order; tests read the last entry, or clear the list between steps.
     */
    public final List<Event<?>> events = new ArrayList<>();
    private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);

    /** For test classes with {@code @LazyApplication(ON)}: MainApplication starts on SoLoader's test mode. */
    public ReactHostStandIn() {
        SoLoader.setInTestMode();
        app = RuntimeEnvironment.getApplication();
        // Each call answers a new collection, so two payloads never share one.
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        arguments.when(Arguments::createArray).thenAnswer(invocation -> new JavaOnlyArray());
        // React Native converts between dp and pixels with these metrics, so they are filled from
        // the application's display before any view is made.
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(app);
        EventDispatcher dispatcher = mock(EventDispatcher.class);
        // Each dispatched event is kept as it is; its payload is read later through data().
        doAnswer(invocation -> events.add(invocation.getArgument(0))).when(dispatcher).dispatchEvent(any());
        when(uiManager.getEventDispatcher()).thenReturn(dispatcher);
        // RETURNS_MOCKS gives every other call a mock or an empty value instead of null, so code
        // that reaches further into the instance does not stop on a null.
        CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_MOCKS);
        // Only UIManagerModule.class maps to the shared uiManager, so views that ask for it reach
        // the recording dispatcher.
        doReturn(uiManager).when(catalyst).getNativeModule(UIManagerModule.class);
        reactContext = new BridgeReactContext(app);
        // The context hands out native modules, and with them the event dispatcher, through this
        // instance.
        reactContext.initializeWithInstance(catalyst);
        context = new ThemedReactContext(reactContext, app);
    }

    /** Creates a view as React Native does, with its tag and initial props. */
    public <T extends View> T create(ViewManager<T, ?> manager, int tag, Object... props) {
        // Props come as alternating names and values, e.g. ("text", "abc", "justify", false), the
        // form JavaOnlyMap.of takes; the two nulls are the state wrapper and the JS responder
        // handler.
        return manager.createView(tag, context, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    }

    public <T extends View> void update(ViewManager<T, ?> manager, T view, Object... props) {
        // The same name-value list; only the props listed are passed to the manager's setters.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    }

    public static ReadableMap data(Event<?> event) throws Exception {
        // getEventData is not public on Event, so it is looked up and opened by reflection; invoke
        // dispatches virtually, so each event subclass returns its own payload.
        Method getEventData = Event.class.getDeclaredMethod("getEventData");
        getEventData.setAccessible(true);
        return (ReadableMap) getEventData.invoke(event);
    }

    @Override
    public void close() {
        // Releases the static Arguments mock for this thread, which lets a later ReactHostStandIn
        // register its own.
        arguments.close();
    }
}
