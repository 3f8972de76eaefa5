package com.meldatec

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric against the feed at DataRepository.FEEDURL and prints what its
 * main screen shows once the feed has loaded or failed. Run with `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.awaitFeed()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_main)
        println("Downloads: " + activity.findViewById<TextView>(R.id.downloads).text)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(when (row) {
                is RecyclerView -> "Screenshots: " + row.adapter!!.itemCount
                is TextView -> row.text
                else -> "Theme: " + row.findViewById<TextView>(R.id.textview).text
            })
        }
    }
}

/**
 * Waits until the feed has loaded or failed, so that the list no longer shows its loader.
 */
internal fun MainActivity.awaitFeed() {
    val list = findViewById<RecyclerView>(R.id.recycler_main)
    // Row 0 is the screenshot strip, so row 1 is the one that shows the loader until the feed
    // settles.
    idleUntil { list.adapter!!.getItemViewType(1) != Repository.MainAdapter.VTYPE_LOADER }
}

/**
 * Idles the main looper, for ten seconds at the most, until done() holds, then once more so that
 * the list lays out what changed.
 */
internal fun idleUntil(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    // 1000 rounds of 10 ms cap the wait near ten seconds; on timeout it just returns and the
    // caller goes on.
    for (i in 0 until 1000) {
        looper.idle()
        if (done())
            break
        // The sleep gives the feed thread time; its result is posted to the main looper and runs
        // at the next idle.
        Thread.sleep(10)
    }
    looper.idle()
}
