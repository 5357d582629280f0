/*
 * Sets up the app's React Native host: the built-in and app packages, the 'index' entry of the JS
 * bundle, and the old bridge architecture with Hermes and with developer support turned off.
 */
package com.brimevia

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  /**
   * The old architecture: ReactPageFlipperView works through UIManagerModule.
   */
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), BrimeviaPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = false

      override val isHermesEnabled: Boolean = true
    }

  override fun onCreate() {
    super.onCreate()
    // SoLoader is set up as the process starts, before an activity asks the host for its React
    // instance and that instance's native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
