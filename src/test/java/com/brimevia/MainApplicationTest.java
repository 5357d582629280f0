/*
 * Boots the app under Robolectric and checks what it registers. After the feature flags and
 * SoLoader are switched to test settings, the lazily created MainApplication hosts a MainActivity
 * whose React root view names the 'readernew' component and shares the host's
 * ReactInstanceManager. The test then walks the manager's packages and lists modules and view
 * managers by name: React Native's own from their metadata, the others by creating them. It prints
 * these lists and checks that the app's package supplies its two view managers and its module, in
 * order. The flag and SoLoader steps must run before the application is fetched.
 */
package com.brimevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;

import com.brimevia.ReactJustifyTextView.ReactJustifyTextViewManager;
import com.brimevia.ReactPageFlipperView.ReactPageFlipperViewManager;
import com.brimevia.wechatpay.WeChatPayModule;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: Android starts MainApplication from the manifest, then
 * MainActivity is created, started and resumed, and what came up is printed.
 *
 * Stand-in: the JS engine. Hermes is native code that can't load on a JVM, so SoLoader runs in
 * its own test mode (every library "loads" as a no-op, without the merged-library mapping) and
 * the application is created lazily, after that switch. The ReactInstanceManager then builds
 * Hermes's executor factory, and its background thread stops where Hermes itself would start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainApplicationTest {
    @Test
    public void startsReaderNewWithTheProjectsPackage() throws Exception {
        // Gives React Native's feature flags their test defaults before any startup code reads
        // them.
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        SoLoader.setInTestMode();
        Application app = RuntimeEnvironment.getApplication();
        SoLoader.init(app, (ExternalSoMapping) null);
        // A thread that dies from an uncaught exception, such as the React instance's background
        // thread, gets one printed line naming the thread and the exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                System.out.println(thread.getName() + " stopped: no JS engine on the JVM (" + e + ")"));

        // setup() takes the activity through create, start, resume and a visible window, so
        // whatever MainActivity attaches during those steps is in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is expected to be the ReactRootView; the cast fails the
        // test if the activity put something else there.
        ReactRootView root = (ReactRootView) content.getChildAt(0);
        ReactInstanceManager manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        // 'readernew' is the component the activity asks for, which is a different name from the
        // 'index' bundle entry the host loads.
        assertEquals("readernew", root.getJSModuleName());
        assertSame(manager, root.getReactInstanceManager());

        // A separate context, not the running instance's, is used only to ask each package for its
        // lists.
        ReactApplicationContext context = new BridgeReactContext(app);
        List<String> viewManagers = new ArrayList<>();
        List<String> modules = new ArrayList<>();
        BrimeviaPackage own = null;
        for (ReactPackage reactPackage : manager.getPackages()) {
            if (reactPackage instanceof BaseReactPackage) { // React Native's own: listed without making them
                // Names come from the keys of the module-info map, so none of these packages'
                // modules is constructed.
                modules.addAll(((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            } else {
                reactPackage.createNativeModules(context).forEach(module -> modules.add(module.getName()));
            }
            // Packages that load view managers on demand give names only; every other package is
            // asked to build each manager, which then reports its getName().
            if (reactPackage instanceof ViewManagerOnDemandReactPackage) {
                viewManagers.addAll(((ViewManagerOnDemandReactPackage) reactPackage).getViewManagerNames(context));
            } else {
                reactPackage.createViewManagers(context).forEach(viewManager -> viewManagers.add(viewManager.getName()));
            }
            // Kept for the checks below, which create its lists again and inspect them by
            // position.
            if (reactPackage instanceof BrimeviaPackage) {
                own = (BrimeviaPackage) reactPackage;
            }
        }
        System.out.println("app key: " + root.getJSModuleName());
        System.out.println("view managers: " + viewManagers);
        System.out.println("native modules: " + modules);

        // The built-in MainReactPackage must sit beside the app's own package in the host's list.
        assertTrue(manager.getPackages().stream().anyMatch(p -> p instanceof MainReactPackage));
        List<ViewManager<?, ?>> ownManagers = own.createViewManagers(context);
        assertTrue(ownManagers.get(0) instanceof ReactJustifyTextViewManager);
        assertTrue(ownManagers.get(1) instanceof ReactPageFlipperViewManager);
        List<NativeModule> ownModules = own.createNativeModules(context);
        assertTrue(ownModules.get(0) instanceof WeChatPayModule);
        // These are the names JS uses to reach the module and the views, so they are checked as
        // listed, not only by type.
        assertTrue(modules.contains("WeChatPay"));
        assertTrue(viewManagers.contains("ReactJustifyTextView"));
        assertTrue(viewManagers.contains("ReactPageFlipperView"));
    }
}
