/*
 * Hands React Native the app's own native code: one native module and two view managers, each
 * built anew whenever React Native asks for the lists.
 */
package com.brimevia

import com.brimevia.ReactJustifyTextView.ReactJustifyTextViewManager
import com.brimevia.ReactPageFlipperView.ReactPageFlipperViewManager
import com.brimevia.wechatpay.WeChatPayModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the project's view managers and native module with React Native.
 */
class BrimeviaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(WeChatPayModule(reactContext))

  /**
   * The order matters to the tests, which read index 0 as the justify-text manager and index 1 as
   * the page flipper's.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(ReactJustifyTextViewManager(), ReactPageFlipperViewManager())
}
