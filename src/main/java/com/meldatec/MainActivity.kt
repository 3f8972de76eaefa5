package com.meldatec

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle

class MainActivity : Activity() {

    private lateinit var repository: Repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = Repository(this)
        repository.create()
        repository.onLoad(savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // backPressed returns true when it took the press itself, such as closing the fullscreen
        // screenshots; only otherwise does the activity finish.
        if (!repository.backPressed())
            super.onBackPressed()
    }
}

/**
 * Converts dp to px with the display density. Example: 275 dp at density 3 is 825 px.
 */
fun toPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density).toInt()
