/*
 * Builds and drives the main screen of a theme catalogue. It inflates the layout, fills a
 * three-column grid of themes loaded through DataRepository, and shows a full-screen screenshot
 * pager. It also wires the overflow menu and decides when to ask the user for a store rating. Call
 * create first so the views and the shouldRate flag exist. Then call onLoad, which shows an ad
 * splash and starts the theme load once the splash hides. Load success feeds MainAdapter.submit
 * and may open the rating dialog. Load failure only ends the loading state. The rating logic uses
 * four shared-preference values: a theme-apply time, a rate time, a popup time and a rate count.
 */
package com.meldatec

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.load
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.ads.splash.SplashHideListener
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.model.AdPreferences
import android.net.Uri

internal class Repository(val activity: Activity) {

    /**
     * Serves the same fixed asset screenshots to two pagers. One is small, inside the grid header,
     * with fullscreen false. The other is the full-screen ViewPager2 with fullscreen true. The
     * flag is handed to onPreviewTap so one callback can both open and close the detail view.
     */
    class ScreenPager(private val fullscreen: Boolean = false,
                      private val onPreviewTap: (Int, Boolean) -> Unit) :

            RecyclerView.Adapter<ScreenPager.Companion.ScreenHolder>() {

        companion object {
            /**
             * Paths are relative to the APK assets folder; onBindViewHolder prefixes them with the
             * android_asset file URI.
             */
            val list = listOf(
                    "images/scr_1.webp",
                    "images/scr_2.webp",
                    "images/scr_3.webp",
                    "images/scr_4.webp",
                    "images/scr_5.webp"
            )

            open class ScreenHolder(itemView: View, fullscreen: Boolean) : RecyclerView.ViewHolder(itemView) {
                init {
                    // The height comes from toPx(275) and the width is that height divided by
                    // 1.63. For example, a height of 825 gives a width of 506 pixels.
                    val height = toPx(275)
                    val previewParams = FrameLayout.LayoutParams(
                            (height / 1.63f).toInt(),
                            height,
                            Gravity.CENTER_HORIZONTAL)
                    // In full-screen mode the inflated layout's own params are kept, so pages fill
                    // the ViewPager2.
                    if (!fullscreen)
                        itemView.layoutParams = previewParams
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ScreenHolder(LayoutInflater.from(parent.context).inflate(R.layout.screen_main, parent, false), fullscreen)

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: ScreenHolder, position: Int) {
            val screen = holder.itemView.findViewById<ImageView>(R.id.screen)
            screen.load(Uri.parse("file:///android_asset/" + list[position]))
            // The position and mode are captured per bind. A tap in the small pager opens the
            // detail at that page, and a tap in the full-screen pager hides it.
            holder.itemView.setOnClickListener { onPreviewTap(position, fullscreen) }
        }
    }


    // Fullscreen preview pager
    private val pager2 by lazy {
        activity.findViewById<ViewPager2>(R.id.viewpager2)
    }

    // Detail container
    private val detail by lazy {
        activity.findViewById<View>(R.id.detail)
    }

    // More options layout
    private val moreOptions by lazy {
        activity.findViewById<View>(R.id.more_layout)
    }

    // Container view
    private val content by lazy {
        activity.findViewById<View>(R.id.content)
    }

    /**
     * Lays out a header row followed by either one status row or one row per theme. The row kind
     * is chosen by getItemViewType from the loading flag and the list contents. Holders read the
     * precomputed sizes below when they are constructed.
     */
    class MainAdapter(private val repository: Repository) : RecyclerView.Adapter<MainAdapter.Companion.Holder>() {

        companion object {
            const val VTYPE_LOADER = 1
            const val VTYPE_EMPTY = 2
            const val VTYPE_VIEW = 3
            const val VTYPE_TOP = 4

            open class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

            class TopHolder(itemView: View, repository: Repository) : Holder(itemView) {
                private val pagerContainer = itemView.findViewById<RecyclerView>(R.id.pager_container)
                /**
                 * Passes only the callback, so fullscreen stays false and the screenshots get the
                 * fixed preview size.
                 */
                private val pagerAdapter by lazy { ScreenPager(onPreviewTap = repository.onPreviewTap) }

                init {
                    pagerContainer.adapter = pagerAdapter
                }

                fun bind() {
                    pagerAdapter.notifyDataSetChanged()
                }
            }

            class OtherHolder(itemView: View, adapter: MainAdapter) : Holder(itemView) {
                init {
                    // The loader and empty rows take the height computed in availableHeight.
                    itemView.layoutParams.height = adapter.availableHeight
                }
            }

            class ViewHolder(itemView: View, adapter: MainAdapter) : Holder(itemView) {
                private val textView = itemView.findViewById<TextView>(R.id.textview)
                private val image = itemView.findViewById<ImageView>(R.id.image)

                init {
                    // Every theme cover gets the same height, independent of the image that Coil
                    // later loads into it.
                    image.layoutParams.height = adapter.coverImageHeight
                }

                fun bind(theme: Theme, onTap: (theme: Theme) -> Unit) {
                    textView.text = theme.name
                    image.load(theme.thumb)
                    itemView.setOnClickListener { onTap(theme) }
                }

            }
        }


        private val layoutInflater = repository.activity.layoutInflater
        private val displayMetrics = repository.activity.resources.displayMetrics
        private val screenWidth = displayMetrics.widthPixels
        private val screenHeight = displayMetrics.heightPixels

        /**
         * For example, a 1080-pixel-wide screen gives 1080 / 3 * 1.2 = 432 pixels.
         */
        private val coverImageHeight = (screenWidth / 3f * 1.2f).toInt()

        /**
         * The fixed dp amount is converted with the screen density. At density 3.0 and a height of
         * 2340 pixels this gives 2340 - 1341 = 999 pixels.
         */
        private val availableHeight = screenHeight - (447 * displayMetrics.density).toInt()

        private val themeList = ArrayList<Theme>()

        /**
         * Starts true, so before any callback the second row is the loader. Both stopLoading and
         * submit clear it.
         */
        private var loading = true

        internal fun stopLoading() {
            loading = false
            notifyDataSetChanged()
        }

        /**
         * Replaces the list rather than appending, so calling submit again shows only the latest
         * themes.
         */
        internal fun submit(themes: List<Theme>) {
            loading = false
            themeList.clear()
            themeList.addAll(themes)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
            VTYPE_TOP -> TopHolder(layoutInflater.inflate(R.layout.topbar, parent, false), repository)
            VTYPE_LOADER -> OtherHolder(layoutInflater.inflate(R.layout.loading, parent, false), this)
            VTYPE_EMPTY -> OtherHolder(layoutInflater.inflate(R.layout.empty, parent, false), this)
            VTYPE_VIEW -> ViewHolder(layoutInflater.inflate(R.layout.rvia_theme, parent, false), this)
            else -> ViewHolder(layoutInflater.inflate(R.layout.rvia_theme, parent, false), this)
        }

        /**
         * An empty list still yields two rows, the header and a status row. For example, six
         * themes give seven rows.
         */
        override fun getItemCount() = if (themeList.isEmpty()) 2 else themeList.size + 1

        /**
         * Position 0 is always the header. With items present and loading false, every later
         * position is a theme row.
         */
        override fun getItemViewType(position: Int) = when {
            position == 0 -> VTYPE_TOP
            loading -> VTYPE_LOADER
            themeList.isEmpty() -> VTYPE_EMPTY
            else -> VTYPE_VIEW
        }

        /**
         * Theme rows are offset by one because the header takes position 0. The loader and empty
         * holders need no binding.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            when (holder) {
                is ViewHolder -> holder.bind(themeList[position - 1], repository.onThemeTap)
                is TopHolder -> holder.bind()
            }
        }
    }

    /**
     * Every property has a default, so a Theme can be constructed with no arguments.
     */
    data class Theme(val name: String = "",
                     val pack: String = "",
                     val thumb: String = "",
                     val downloads: Int = 500,
                     val time: Long = 0L)

    /**
     * Shows the download total with a plus sign, so 1200 becomes "1200+". It then fills the grid
     * and, if create or load set shouldRate, opens the rating dialog.
     */
    private val onThemeSuccess = { themes: List<Theme>, downloads: Int ->
        this@Repository.downloads.text = "$downloads+"
        adapter.submit(themes)
        if (shouldRate)
            showReviewAlert()
    }

    /**
     * Only clears the loading state, so the status row switches from the loader to the empty
     * layout.
     */
    private val onLoadError = { adapter.stopLoading() }

    private val onThemeTap = { theme: Theme -> openGooglePlay(activity, theme.pack) }

    /**
     * The detail pane is hidden with INVISIBLE, not GONE. The pager jumps to the tapped page
     * without a scroll animation before the pane is shown.
     */
    internal val onPreviewTap = { position: Int, shouldDismiss: Boolean ->
        if (shouldDismiss)
            detail.visibility = View.INVISIBLE
        else {
            pager2.setCurrentItem(position, false)
            detail.visibility = View.VISIBLE
        }
    }

    /**
     * These lazy lookups need the layout set by create. They resolve on first use, so they must
     * not be touched before setContentView has run.
     */
    private val recyclerView by lazy {
        activity.findViewById<RecyclerView>(R.id.recycler_main)
    }

    private val adapter by lazy { MainAdapter(this) }

    private val downloads by lazy { activity.findViewById<TextView>(R.id.downloads) }

    /**
     * The splash uses a custom layout and user-defined theme. When it hides, load runs with the
     * shouldRate value computed in create.
     */
    fun onLoad(savedInstanceState: Bundle?) {
        val config = SplashConfig.getDefaultSplashConfig()
        config.setCustomScreen(R.layout.splash)
        config.theme = SplashConfig.Theme.USER_DEFINED
        StartAppAd.showSplash(activity, savedInstanceState, config, AdPreferences(),
                object : SplashHideListener {
                    override fun splashHidden() {
                        load(shouldRate)
                    }
                }
        )
    }

    /**
     * Runs at construction, so the ad SDK is initialised before onLoad asks it for a splash.
     */
    init {
        StartAppSDK.init(activity, BuildConfig.StartappId)
    }

    fun create() {
        this.activity.setContentView(R.layout.main)
        // Theme rows take one of the three spans. The header, loader and empty rows take all
        // three, so they span the full width.
        GridLayoutManager(activity, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (adapter.getItemViewType(position) == MainAdapter.VTYPE_VIEW)
                        1
                    else
                        3
                }
            }
            recyclerView.layoutManager = this
        }

        recyclerView.adapter = adapter

        pager2.adapter = ScreenPager(true, onPreviewTap)

        // Computes the rating decision once per create and wires every menu button.
        shouldRate = loadListeners()
    }

    private var shouldRate = false

    /**
     * A rating prompt is due only if a theme was applied after the last popup. Because both
     * default to 0, no prompt appears before the first successful apply.
     */
    private fun loadListeners(): Boolean {
        // default -> false
        var shouldRateCur = false

        val preferences = activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE)

        val thApTime = preferences.getLong(KEY_THEME_APPLY_MILLIS, 0)

        val rateLastTime = preferences.getLong(KEY_RATE_MILLIS, 0)

        val lastPopupTime = preferences.getLong(KEY_POPUP_TIME, 0)

        val rateCount = preferences.getInt(KEY_RATE_COUNT, 0)

        if (thApTime > lastPopupTime) {
            // wait longer between popups once the user has rated more than three times
            val rateGap = if (rateCount > 3) {
                // With a rate count of 4 this is 3,600,000 * 4 * 5 = 72,000,000 ms, which is 20
                // hours. A count of 3 or less uses 900,000 ms, which is 15 minutes.
                3600_000L * rateCount * 5
            } else {
                60_000L * 15
            }
            // Both gaps must have passed: the rating gap since the last rate and five minutes
            // since the last popup.
            if (System.currentTimeMillis() - rateLastTime > rateGap &&
                    System.currentTimeMillis() - lastPopupTime > 1000 * 60 * 5)
                shouldRateCur = true
        }

        activity.findViewById<Button>(R.id.apply).setOnClickListener { applyAction() }


        val more = activity.findViewById<ImageButton>(R.id.more)
        // Toggles the options panel and swaps the icon between more and close. The menu actions
        // below call performClick to close the panel again.
        more.setOnClickListener {
            moreOptions.run {
                if (visibility == View.VISIBLE) {
                    visibility = View.GONE
                    more.setImageResource(R.drawable.more)
                } else {
                    visibility = View.VISIBLE
                    more.setImageResource(R.drawable.close)
                }
            }
        }

        activity.findViewById<ImageButton>(R.id.policy).setOnClickListener {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://policy.example/privacy")))
                // This sits inside the try, so if startActivity throws, the panel stays open and
                // the error is dropped.
                more.performClick()
            } catch (ignored: Exception) {
            }
        }

        activity.findViewById<ImageButton>(R.id.rate).setOnClickListener {
            showReviewAlert()
            more.performClick()
        }

        activity.findViewById<ImageButton>(R.id.share).setOnClickListener {
            try {
                // The invite text is the string resource formatted with this app's store URL.
                val invite = activity.getString(R.string.invite_template, "https://play.google.com/store/apps/details?id=${activity.packageName}")
                activity.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, invite),
                        "Share via..."))
                more.performClick()
            } catch (ignored: Exception) {
            }
        }

        activity.findViewById<ImageButton>(R.id.delete).setOnClickListener {
            try {
                // Asks the system to uninstall this app through its package URI.
                activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName)))
                more.performClick()
            } catch (ignored: Exception) {
            }
        }

        return shouldRateCur
    }


    /**
     * Saves the flag so onThemeSuccess can read it once the loader reports back through the
     * callbacks.
     */
    private fun load(shouldCheckReview: Boolean) {
        shouldRate = shouldCheckReview
        DataRepository.jsonLoader(
                activity = activity,
                onSuccess = onThemeSuccess,
                onError = onLoadError
        )
    }


    /**
     * Returns true only when it hid the detail pane. False means nothing was consumed.
     */
    fun backPressed(): Boolean {
        var handled = false
        if (detail.visibility == View.VISIBLE) {
            detail.visibility = View.INVISIBLE
            handled = true
        }
        return handled
    }


    /**
     * Tries the store app's market URI first. If starting that activity throws, it opens the web
     * listing instead.
     */
    private fun openGooglePlay(activity: Activity, appPackageName: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")))
        } catch (e: Exception) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }


    /**
     * Clears the flag and stores the popup time before showing the dialog. This stops a repeat
     * prompt and resets the five-minute popup gap used by loadListeners.
     */
    private fun showReviewAlert() {
        shouldRate = false
        activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
                .edit().putLong(KEY_POPUP_TIME, System.currentTimeMillis()).apply()
        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.title_rate_theme)
                .setMessage(R.string.message_rate_theme)
                .setPositiveButton(R.string.button_yes) { _, _ -> rateFromPopup() }
                .setNegativeButton(R.string.button_not_now, null)
                .create()

        // Posted to the UI thread so the dialog is shown there whatever thread called
        // showReviewAlert.
        activity.runOnUiThread { alertDialog.show() }
    }


    /**
     * Runs only from the dialog's positive button. It stores the rate time and increments the rate
     * count, which lengthens the next gap in loadListeners, then opens this app's own store page.
     */
    private fun rateFromPopup() {
        val sharedPrefs = activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        val rateCount = sharedPrefs.getInt(KEY_RATE_COUNT, 0)
        sharedPrefs.edit().putLong(KEY_RATE_MILLIS, System.currentTimeMillis()).putInt(KEY_RATE_COUNT, rateCount + 1).apply()
        openGooglePlay(activity, activity.packageName)
    }


    private fun applyAction() {
        // With no target package there is nothing to launch. The dialog shown depends on the
        // connection check, and only the offline case offers a refresh through load(false).
        if (DataRepository.PACKAGENAME.isNullOrBlank()) {
            if (DataRepository.checkConnection(activity.applicationContext)) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.title_error)
                        .setMessage(R.string.message_unknown)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show()
            } else {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.title_error)
                        .setMessage(R.string.message_no_connection)
                        .setPositiveButton(R.string.button_refresh) { _, _ -> load(false) }
                        .setNegativeButton(R.string.button_not_now, null)
                        .create()
                        .show()
            }
        } else {
            val pack = DataRepository.PACKAGENAME
            // If the target package is missing, the user is offered its store page instead.
            if (!DataRepository.isInstalled(activity, pack!!)) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.title_install_launcher)
                        .setMessage(R.string.message_install_launcher)
                        .setPositiveButton(R.string.button_yes) { _, _ -> openGooglePlay(activity, pack) }
                        .setNegativeButton(R.string.button_no, null)
                        .create()
                        .show()
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The explicit component is started in a new task. This app's package name is
                    // passed as the "package" extra.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.setClassName(pack, DataRepository.COMPONENTCLASS!!)
                    intent.putExtra("package", activity.packageName)
                    activity.startActivity(intent)

                    // Runs only if startActivity did not throw. A successful apply time is what
                    // later lets loadListeners schedule a rating prompt.
                    activity.getSharedPreferences(Preferences, Context.MODE_PRIVATE).edit()
                            .putLong(KEY_THEME_APPLY_MILLIS, System.currentTimeMillis())
                            .apply()
                } catch (e: Exception) {
                    AlertDialog.Builder(activity)
                            .setTitle(R.string.title_error)
                            .setMessage(R.string.message_apply_failed)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show()
                }
            }
        }
    }

    /**
     * Shared-preference file name and keys. They are read in loadListeners and written in
     * showReviewAlert, rateFromPopup and applyAction.
     */
    companion object {
        // Pref key's
        const val Preferences = "p_a"
        const val KEY_RATE_MILLIS = "a"
        const val KEY_RATE_COUNT = "b"
        const val KEY_THEME_APPLY_MILLIS = "c"
        const val KEY_POPUP_TIME = "d"
    }

}
