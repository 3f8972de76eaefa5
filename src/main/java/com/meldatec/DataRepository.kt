package com.meldatec

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import org.json.JSONObject
import java.net.URL

internal object DataRepository {

    // Address of the theme feed; the default is the stand-in feed served on this machine.
    var FEEDURL = "http://localhost:8000/themes.json"

    // The launcher app that applies the theme and its activity that takes it, as the last loaded
    // feed gave them.
    var PACKAGENAME: String? = null
    var COMPONENTCLASS: String? = null

    /**
     * Fetches and parses the feed off the main thread. onSuccess gets the themes in the feed's
     * order and this theme's download count; any failure calls onError. Both run on the UI thread.
     */
    fun jsonLoader(activity: Activity,
                   onSuccess: (List<Repository.Theme>, Int) -> Unit,
                   onError: () -> Unit) {
        Thread {
            try {
                // An HTTP error status makes the read throw, so it reaches onError just as a
                // malformed feed does.
                val json = JSONObject(URL(FEEDURL).readText())
                // A feed without a themes array throws here and counts as a failed load.
                val array = json.getJSONArray("themes")
                // A field a theme lacks keeps Theme's default.
                val default = Repository.Theme()
                val themes = (0 until array.length()).map {
                    val theme = array.getJSONObject(it)
                    Repository.Theme(theme.optString("name", default.name),
                            theme.optString("pack", default.pack),
                            theme.optString("thumb", default.thumb),
                            theme.optInt("downloads", default.downloads),
                            theme.optLong("time", default.time))
                }
                // A feed without a count gives 0.
                val downloads = json.optInt("downloads")
                // A missing key gives an empty string rather than null, so these are never null
                // after a load.
                PACKAGENAME = json.optString("package")
                COMPONENTCLASS = json.optString("component")
                // Both fields are written on this worker thread before onSuccess is posted, so the
                // callback sees them.
                activity.runOnUiThread { onSuccess(themes, downloads) }
            } catch (e: Exception) {
                activity.runOnUiThread { onError() }
            }
        }.start()
    }

    fun checkConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which counts as disconnected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isInstalled(activity: Activity, pack: String) = try {
        activity.packageManager.getPackageInfo(pack, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
