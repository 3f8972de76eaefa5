/*
 * Runs MainActivity under Robolectric against a local HTTP server and checks what its list,
 * dialogs and started intents show. Each test sets `status` and `feed` before the app fetches
 * them. serveFeed points DataRepository.FEEDURL at the server before every test. Tests that need
 * the feed's result use loaded(), which waits until the list shows themes or an error row. Tests
 * on screenshots and the menu use launch(), which does not wait. prompted() writes preference
 * values before a launch so that each test chooses whether the review prompt appears.
 */
package com.meldatec

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The handler reads these on every request, so a change made before a reload is what the next
     * fetch returns.
     */
    private var status = 200
    private var feed = """{"package": "com.launcher", "component": "com.launcher.Apply", "downloads": 1200,
        "themes": [{"name": "Dawn", "pack": "com.theme.dawn"}, {"name": "Dusk", "pack": "com.theme.dusk"}]}"""
    /**
     * Port 0 lets the system pick a free port, which serveFeed reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val store = "https://play.google.com/store/apps/details?id="
    private val app = "com.meldatec.sunset.themeapp"
    private val minute = 60_000L
    private val hour = 60 * minute

    @Before
    fun serveFeed() {
        // Every path gets the same body. For a status of 400 or above, URL.readText throws,
        // because HttpURLConnection refuses to hand out the body, and the app takes its error
        // path.
        server.createContext("/") { exchange ->
            val body = feed.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        DataRepository.FEEDURL = "http://127.0.0.1:${server.address.port}/themes.json"
        // DataRepository is one object for all tests, so this clears the launcher that an earlier
        // test's feed left behind.
        DataRepository.PACKAGENAME = null
        DataRepository.COMPONENTCLASS = null
    }

    @After
    fun stopFeed() = server.stop(0)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun loaded() = launch().apply { awaitFeed() }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recycler_main)

    /**
     * Child 0 is the screenshot strip, so theme rows start at child 1. Only rows that are laid out
     * are counted.
     */
    private fun MainActivity.themes() = (1 until list().childCount)
            .map { list().getChildAt(it).findViewById<TextView>(R.id.textview).text.toString() }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Takes one recorded started intent off Robolectric's record, so consecutive calls see
     * different intents.
     */
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun message() = shadowOf(dialog()).message.toString()

    /**
     * The dialog button hands its click to the listener through a posted message, so the looper
     * must idle before the listener's effects can be checked.
     */
    private fun clickYes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Uses the same preferences file the app reads, so values written here steer the next launch.
     */
    private fun preferences() = RuntimeEnvironment.getApplication().getSharedPreferences(Repository.Preferences, Context.MODE_PRIVATE)

    /**
     * Stores how long ago a theme was applied, the last prompt showed and the last rating was
     * given, starts the app and tells whether the review prompt shows once the feed has loaded.
     */
    private fun prompted(applied: Long, popup: Long, rated: Long, count: Int): Boolean {
        // Each argument is an age. For example, applied = minute stores now − 60,000, which is one
        // minute ago.
        val now = System.currentTimeMillis()
        preferences().edit()
                .putLong(Repository.KEY_THEME_APPLY_MILLIS, now - applied)
                .putLong(Repository.KEY_POPUP_TIME, now - popup)
                .putLong(Repository.KEY_RATE_MILLIS, now - rated)
                .putInt(Repository.KEY_RATE_COUNT, count)
                .commit()
        // Clears earlier dialogs, so the result reflects only this launch.
        ShadowDialog.reset()
        loaded()
        return ShadowDialog.getLatestDialog()?.isShowing == true
    }

    @Test
    fun startShowsScreenshotsAndLoader() {
        // With a failing feed, row 1 still shows the loader immediately after launch. Unlike a
        // theme row, it has no textview.
        status = 500
        val list = launch().list()
        val strip = list.getChildAt(0) as RecyclerView
        assertEquals(R.id.pager_container, strip.id)
        assertEquals(5, strip.adapter!!.itemCount)
        assertEquals(2, list.childCount)
        assertNull(list.getChildAt(1).findViewById<View>(R.id.textview))
    }

    @Test
    fun feedFillsListAndDownloads() {
        val activity = loaded()
        assertEquals(listOf("Dawn", "Dusk"), activity.themes())
        // The feed's downloads value of 1200 is shown with a trailing plus sign.
        assertEquals("1200+", activity.findViewById<TextView>(R.id.downloads).text.toString())
    }

    @Test
    fun feedErrorShowsEmptyRow() {
        status = 404
        // A 404 makes the fetch fail, so row 1 becomes a plain TextView carrying the error text.
        val row = loaded().list().getChildAt(1) as TextView
        assertEquals("No themes could be loaded.", row.text.toString())
    }

    @Test
    fun screenshotOpensFullscreenPagerAndBackClosesIt() {
        val activity = launch()
        val detail = activity.findViewById<View>(R.id.detail)
        val pager = activity.findViewById<ViewPager2>(R.id.viewpager2)
        val strip = activity.list().getChildAt(0) as RecyclerView
        // Tapping screenshot 1 opens the full-screen pager at that same page.
        strip.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(View.VISIBLE, detail.visibility)
        assertEquals(1, pager.currentItem)
        // Lets the pager lay out its pages so that a page exists to tap. Tapping it hides the
        // detail view.
        shadowOf(Looper.getMainLooper()).idle()
        (pager.getChildAt(0) as RecyclerView).getChildAt(0).performClick()
        assertEquals(View.INVISIBLE, detail.visibility)

        // With the detail view open, the first back press only closes it. The second press falls
        // through to super and finishes the activity.
        strip.getChildAt(0).performClick()
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, detail.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun themeOpensStoreAppOrElseStorePage() {
        val activity = loaded()
        // Child 2 is Dusk, since Dawn is child 1. Without activity checks, the market intent is
        // simply recorded.
        activity.list().getChildAt(2).performClick()
        assertEquals("market://details?id=com.theme.dusk", started().dataString)

        // From here, starting an intent that nothing resolves throws. The market intent fails and
        // the app falls back to the store web page, which the next line makes resolvable.
        shadowOf(activity.application).checkActivities(true)
        val page = Intent(Intent.ACTION_VIEW, Uri.parse(store + "com.theme.dusk"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(page, ResolveInfo())
        activity.list().getChildAt(2).performClick()
        assertEquals(page.data, started().data)
    }

    @Test
    fun applyHandsThemeToInstalledLauncherOrOffersIt() {
        val activity = loaded()
        // com.launcher is not installed yet, so the app offers it from the store instead of
        // applying the theme.
        activity.click(R.id.apply)
        assertEquals("This theme needs its launcher. Install it from the store?", message())
        clickYes()
        assertEquals("market://details?id=com.launcher", started().dataString)

        // Once the launcher is installed, the theme goes to its component, carrying this app's id.
        // The apply time is also stored for the review prompt.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.launcher" })
        activity.click(R.id.apply)
        val intent = started()
        assertEquals("com.launcher.Apply", intent.component!!.className)
        assertEquals("com.launcher", intent.component!!.packageName)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals(app, intent.getStringExtra("package"))
        assertTrue(preferences().getLong(Repository.KEY_THEME_APPLY_MILLIS, 0) > 0)
    }

    @Test
    fun applyWithoutLauncherTellsWhyAndRefreshReloads() {
        // This feed has no package or component, so the launcher is unknown.
        feed = """{"downloads": 3, "themes": []}"""
        val activity = loaded()
        activity.click(R.id.apply)
        assertEquals("The launcher for this theme is unknown.", message())

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.click(R.id.apply)
        assertEquals("No internet connection.", message())
        // The feed is swapped before confirming, so the reload triggered by the dialog fetches
        // Noon.
        feed = """{"themes": [{"name": "Noon"}]}"""
        clickYes()
        idleUntil { activity.list().adapter!!.getItemViewType(1) == Repository.MainAdapter.VTYPE_VIEW }
        assertEquals(listOf("Noon"), activity.themes())
    }

    @Test
    fun moreOptionsOpenPolicyShareUninstallAndRate() {
        val activity = launch()
        val panel = activity.findViewById<View>(R.id.more_layout)
        val more = activity.findViewById<ImageButton>(R.id.more)
        // Opening the panel changes the button's icon to close. Choosing policy hides the panel
        // and restores the icon.
        activity.click(R.id.more)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(R.drawable.close, shadowOf(more.drawable).createdFromResId)
        activity.click(R.id.policy)
        assertEquals("https://policy.example/privacy", started().dataString)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(R.drawable.more, shadowOf(more.drawable).createdFromResId)

        activity.click(R.id.share)
        // The share intent is wrapped in another intent under EXTRA_INTENT, and this reads the
        // inner one.
        val invite = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Try this launcher theme: $store$app", invite.getStringExtra(Intent.EXTRA_TEXT))
        activity.click(R.id.delete)
        val delete = started()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:$app", delete.dataString)
        activity.click(R.id.rate)
        assertEquals("Rate this theme", shadowOf(dialog()).title.toString())
    }

    @Test
    fun reviewPromptAfterApplyRatesInStore() {
        // A theme applied a minute ago with no earlier ratings brings up the prompt. Confirming
        // records one rating and its time, then opens the store.
        assertTrue(prompted(applied = minute, popup = 10 * minute, rated = hour, count = 0))
        val asked = System.currentTimeMillis()
        clickYes()
        assertEquals(1, preferences().getInt(Repository.KEY_RATE_COUNT, 0))
        assertTrue(preferences().getLong(Repository.KEY_RATE_MILLIS, 0) >= asked)
        assertEquals("market://details?id=$app", started().dataString)
    }

    @Test
    fun reviewPromptWaitsForApplyAndGaps() {
        // The cases bracket each limit. An apply 20 minutes ago is too old. A prompt 4 minutes ago
        // is too recent, while 10 minutes is not. At count 3 the last rating must be between 14
        // and 16 minutes old. At count 4 it must be between 19 and 21 hours old.
        assertFalse(prompted(applied = 20 * minute, popup = 10 * minute, rated = hour, count = 0))
        assertFalse(prompted(applied = minute, popup = 4 * minute, rated = hour, count = 0))
        assertFalse(prompted(applied = minute, popup = 10 * minute, rated = 14 * minute, count = 3))
        assertTrue(prompted(applied = minute, popup = 10 * minute, rated = 16 * minute, count = 3))
        assertFalse(prompted(applied = minute, popup = 10 * minute, rated = 19 * hour, count = 4))
        assertTrue(prompted(applied = minute, popup = 10 * minute, rated = 21 * hour, count = 4))
    }
}
