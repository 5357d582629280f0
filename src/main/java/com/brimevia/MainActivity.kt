/*
 * Hosts the React Native app in an Android activity whose delegate enables Fabric according to the
 * new-architecture flag.
 */
package com.brimevia

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /**
   * Must match the root component name registered in JavaScript.
   */
  override fun getMainComponentName(): String = "readernew"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
