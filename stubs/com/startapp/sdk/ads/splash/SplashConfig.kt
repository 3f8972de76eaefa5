// Stand-in for the Start.io ad SDK's splash settings, which is not rebuilt here: no splash is
// shown, so the settings are not kept.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { USER_DEFINED }

    var theme: Theme? = null

    /**
     * The layout is dropped here, while the SDK keeps it for its splash screen.
     */
    fun setCustomScreen(layout: Int) {
    }

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}

interface SplashHideListener {
    fun splashHidden()
}
