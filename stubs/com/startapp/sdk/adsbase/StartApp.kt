// Stand-in for the Start.io ad SDK, which is not rebuilt here: it initialises nothing and shows
// no ad.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.ads.splash.SplashHideListener
import com.startapp.sdk.adsbase.model.AdPreferences

object StartAppSDK {
    fun init(context: Context, appId: String) {
    }
}

object StartAppAd {
    /**
     * Shows no splash and tells the listener that it is hidden, posted to the main thread as the
     * end of a splash would be.
     */
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig,
                   preferences: AdPreferences, listener: SplashHideListener) {
        // Posted, not called at once, so the listener runs after showSplash returns, as a shown
        // splash would end later.
        Handler(Looper.getMainLooper()).post { listener.splashHidden() }
    }
}
