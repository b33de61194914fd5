// Stand-in for the AdMob ad service (not rebuilt here): initialization completes at once, offline.
package com.google.android.gms.ads

import android.content.Context

/**
 * The real listener receives an InitializationStatus argument and is called later; this one takes
 * no argument and is called at once.
 */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete()
    }
}
