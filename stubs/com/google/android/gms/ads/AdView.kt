// Stand-in for the AdMob ad service (not rebuilt here): a plain grey banner that loads no ad.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * The real AdView is a ViewGroup; this one extends plain View, so it cannot hold child views.
 */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun loadAd(request: AdRequest) {}
}
