/*
 * Start screen that keeps the step value typed by the user (falling back to 600), opens
 * DistActivity, shows license or version text and an ad, and on every resume prints distance and
 * length from the package-level variables. In GPS mode (bUseGPS == 1) the values are scaled by
 * step; otherwise they are scaled by dbStep / 1000. onCreate starts a background poller that reads
 * shutterCnt every 200 ms and posts a coded Message to DistActivity.handler. onResume resets
 * shutterCnt to -1, which the poller treats as idle. onDestroy sets this instance's m_Paused so
 * its poller loop exits.
 */
package pe.jaltelor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Message
import android.text.method.ScrollingMovementMethod
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.opencv.core.Mat

/**
 * Replaced by the parsed text field on Done or on the measure button. In the non-GPS branch of
 * onResume it is divided by 1000, so the default 600 turns a raw distance of 2.5 into 1.5, shown
 * as "1.500".
 */
var dbStep: Double = 600.0
/**
 * Read in onResume; a value of -1 or 0 makes the toast say "Not Conversed.".
 */
var distance = 0f
var length = 0f
var kcamera:Mat ?= null
var focal: Mat?= null
var disto :Mat ?= null
var height: Int = 0
var width: Int = 0
var lat: Double = 0.0
var lng: Double = 0.0
var fl: Int = 0
var text: TextView? = null
var str: String = ""
var accu = 0.0f
/**
 * Only the value 1 selects the step-based GPS formula in onResume; any other value uses dbStep.
 */
var bUseGPS = 0
/**
 * Shared across calls so each new toast first cancels the one still showing instead of queueing
 * behind it.
 */
var toast: Toast? = null

class SelectActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before loadAd; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAdView : AdView
    // Each instance's own stop flag, so a recreated screen's onCreate cannot undo the old one's
    // onDestroy and keep the old poller running.
    @Volatile private var m_Paused = false
    /**
     * Native method; calling it before its library is loaded throws UnsatisfiedLinkError. messg
     * only compares its result against 100.
     */
    external fun Progress() : Int
    external fun WGS2UTM(lat1: Double, lon1: Double, lat2: Double, lon2: Double) : Double
    /**
     * onResume treats a result of exactly 0.0f as not converged.
     */
    external fun Conversed() : Float

    /**
     * Read only by checkRunTimePermission when asking for both storage permissions at once.
     */
    var REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val PERMISSIONS_REQUEST_CODE = 100

    /**
     * Truncates rather than rounds to three decimals, zero-padding the fraction, e.g. 2.0079 ->
     * 2007 -> "2.007" and 1.05 -> 1050 -> "1.050". A negative value keeps its sign: -0.6 ->
     * "-0.600".
     */
    fun dblFormat(v: Double) : String {
        if (v < 0) return "-" + dblFormat(-v)
        // toInt truncates toward zero, and the sign was stripped above, so this always rounds
        // down. Kotlin clamps to Int.MAX_VALUE, so inputs above about 2147483.647 all print the
        // same.
        val num : Int = (v * 1000).toInt()
        val num1 : Int = num / 1000
        val num2 = num - num1 * 1000
        // num2 is always 0..999, so the branches pad it to exactly three digits, e.g. 7 -> "007"
        // and 50 -> "050".
        return if (num2 == 0) "${num1}.000" else if (num2 < 10) "${num1}.00${num2}" else if (num2 < 100) "${num1}.0${num2}" else "${num1}.${num2}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)

        // Related to AdMob
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        val editTextNumber = findViewById<EditText>(R.id.editTextNumber)
        // Only the Done action is consumed; returning false for other actions leaves the default
        // editor handling in place.
        editTextNumber.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    // An empty or non-numeric entry throws, which resets both dbStep and the field
                    // to 600.
                    dbStep = editTextNumber.text.toString().toDouble()
                } catch (e : Exception) {
                    dbStep = 600.0
                    editTextNumber.setText("600")
                }
                true
            } else {
                false
            }
        }

        val btnMeasure = findViewById<Button>(R.id.buttonDistance)
        btnMeasure.setOnClickListener {
            val intentAct2 = Intent(this, DistActivity::class.java)
            try {
                // Parsed again here so a value typed without pressing Done still takes effect
                // before DistActivity starts.
                dbStep = editTextNumber.text.toString().toDouble()
            } catch (e : Exception) {
                dbStep = 600.0
                editTextNumber.setText("600")
            }
            // Launched only after dbStep is updated, so the next screen sees the value currently
            // in the field.
            startActivity(intentAct2)
        }
        btnMeasure.text = getString(R.string.measure)

        // Related to License
        val btnOpenSource = findViewById<Button>(R.id.buttonOpenSource)
        btnOpenSource.text = getString(R.string.open_source)
        btnOpenSource.setOnClickListener {
            // Both buttons write into the same TextView, so whichever was pressed last decides
            // what it shows.
            val text1 = findViewById<TextView>(R.id.textView)
            text1.text = "OpenCV 4.1.1 is licensed under the 3-clause BSD license.\n\n" +
                    "\n" +
                    "License Agreement For Open Source Computer Vision Library" +
                    "(3-clause BSD License)\n" +
                    "\n" +
                    "Copyright (C) 2000-2020, Intel Corporation, all rights reserved.\n" +
                    "Copyright (C) 2009-2011, Willow Garage Inc., all rights reserved.\n" +
                    "Copyright (C) 2009-2016, NVIDIA Corporation, all rights reserved.\n" +
                    "Copyright (C) 2010-2013, Advanced Micro Devices, Inc., all rights reserved.\n" +
                    "Copyright (C) 2015-2016, OpenCV Foundation, all rights reserved.\n" +
                    "Copyright (C) 2015-2016, Itseez Inc., all rights reserved.\n" +
                    "Copyright (C) 2019-2020, Xperience AI, all rights reserved.\n" +
                    "Third party copyrights are property of their respective owners.\n" +
                    "\n" +
                    "Redistribution and use in source and binary forms, with or without modification," +
                    " are permitted provided that the following conditions are met:\n" +
                    "\n" +
                    "  * Redistributions of source code must retain the above copyright notice," +
                    " this list of conditions and the following disclaimer.\n" +
                    "\n" +
                    "  * Redistributions in binary form must reproduce the above copyright notice," +
                    " this list of conditions and the following disclaimer in the documentation" +
                    " and/or other materials provided with the distribution.\n" +
                    "\n" +
                    "  * Neither the names of the copyright holders nor the names of the contributors" +
                    " may be used to endorse or promote products derived from this software without specific" +
                    " prior written permission.\n" +
                    "\n" +
                    "This software is provided by the copyright holders and contributors \"as is\" and " +
                    "any express or implied warranties, including, but not limited to, the implied warranties " +
                    "of merchantability and fitness for a particular purpose are disclaimed. In no event shall " +
                    "copyright holders or contributors be liable for any direct, indirect, incidental, special, " +
                    "exemplary, or consequential damages (including, but not limited to, procurement of substitute " +
                    "goods or services; loss of use, data, or profits; or business interruption) however caused " +
                    "and on any theory of liability, whether in contract, strict liability, or tort (including " +
                    "negligence or otherwise) arising in any way out of the use of this software, even if advised " +
                    "of the possibility of such damage."
            // Without a scrolling movement method the long license text would be cut off at the
            // view's height.
            text1.movementMethod = ScrollingMovementMethod()
        }

        val btnLicense = findViewById<Button>(R.id.buttonLicense)
        btnLicense.setOnClickListener {
            val text1 = findViewById<TextView>(R.id.textView)
            text1.text = "Camera Triangulation 1.82"
            text1.movementMethod = ScrollingMovementMethod()
        }

        // Cleared before starting this instance's poller.
        m_Paused = false
        // Polls the shared shutter counter and forwards the matching message to DistActivity
        var thread : Thread = Thread {
            // Checked every 200 ms, so the loop ends at most about one sleep after onDestroy sets
            // the flag.
            while (!m_Paused) {
                // -1 means idle. Any other value is re-sent on every tick until onResume resets
                // it.
                if (shutterCnt != -1) {
                    messg()
                }
                // Caps traffic at about five messages per second. An interrupt would throw out of
                // the lambda and end the thread.
                Thread.sleep(200)
            }
        }
        // A new poller starts on every onCreate. Each one stops only through its own instance's
        // m_Paused.
        thread.start()
    }

    /**
     * Runs on the poller thread and hands its work to DistActivity.handler. shutterCnt 0, 1 and 2
     * send arg1 20001 with arg2 1, 2 and 3. A value of 3 sends 20002 with no arg2. Values of 4 or
     * more send 20003, with arg2 1 while Progress() is below 100 and 2 once it reaches 100.
     * Negative values send nothing.
     */
    fun messg() {
        if (shutterCnt == 0) {
            val msg = Message()
            msg.arg1 = 20001
            msg.arg2 = 1
            DistActivity.handler.sendMessage(msg)
        } else if (shutterCnt == 1) {
            val msg = Message()
            msg.arg1 = 20001
            msg.arg2 = 2
            DistActivity.handler.sendMessage(msg)
        } else if (shutterCnt == 2) {
            val msg = Message()
            msg.arg1 = 20001
            msg.arg2 = 3
            DistActivity.handler.sendMessage(msg)
        } else if (shutterCnt == 3) {
            val msg = Message()
            msg.arg1 = 20002
            DistActivity.handler.sendMessage(msg)
        } else if (shutterCnt >= 4) {
            // Re-queried on each tick, so the arg2 sent here switches from 1 to 2 as soon as the
            // native progress reaches 100.
            if (Progress() < 100) {
                val msg = Message()
                msg.arg1 = 20003
                msg.arg2 = 1
                DistActivity.handler.sendMessage(msg)
            } else {
                val msg = Message()
                msg.arg1 = 20003
                msg.arg2 = 2
                DistActivity.handler.sendMessage(msg)
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The label switches at 3.0 inclusive: accuracy 3.0 is "(good)" and 3.01 is "(not good)".
        val strKind = if (accuracy <= 3.0) {
            "(good)"
        } else {
            "(not good)"
        }
        // The GPS branch multiplies by step with no division. The other branch divides by 1000,
        // e.g. length 4 with dbStep 750 gives 3.0, shown as "3.000".
        str = if (bUseGPS == 1){
            "${getString(R.string.distance)} : ${dblFormat(distance.toDouble() * step)}"+" m, ${getString(R.string.length)} : ${dblFormat(length.toDouble() * step)}"+" m\nAccuracy : ${accuracy}"+" $strKind"
        } else {
            "${getString(R.string.distance)} : ${dblFormat(distance * dbStep / 1000)}"+" m, ${getString(R.string.length)} : ${dblFormat(length * dbStep / 1000)}"+" m"
        }
        val textDescription: TextView = findViewById(R.id.textDescription)
        textDescription.setText(str)
        if (messageReq) {
            // Any one of these three conditions is enough to report no convergence; Conversed() is
            // evaluated only when distance is neither -1 nor 0.
            if ((distance == -1.0f) || (distance == 0.0f) || (Conversed() == 0.0f)) {
                toast?.cancel()
                toast = Toast.makeText(this, "Not Conversed.", Toast.LENGTH_LONG)
                toast!!.show()
            } else {
                toast?.cancel()
                toast = Toast.makeText(this, "Conversed.", Toast.LENGTH_LONG)
                toast!!.show()
            }
        }
        // Reset after the result is shown, so the poller stays silent until shutterCnt is set
        // again.
        shutterCnt = -1
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Set after super.onDestroy; the poller may still send one more message during its current
        // sleep.
        m_Paused = true
    }

    public override fun onStart() {
        super.onStart()
    }

    /**
     * On API 23 and above it returns with no action when both storage permissions are granted.
     * Otherwise it may show a rationale toast and then requests both permissions with code 100.
     * Below API 23 it does nothing.
     */
    fun checkRunTimePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val hasWritePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val hasReadPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (hasWritePermission == PackageManager.PERMISSION_GRANTED && hasReadPermission == PackageManager.PERMISSION_GRANTED) {
            } else {
                // True only after an earlier denial without "don't ask again", so the toast is
                // skipped on the first request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    toast?.cancel()
                    toast = Toast.makeText(this, "Storage permission is required.", Toast.LENGTH_SHORT)
                    toast!!.show()
                }
                ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE)
                return
            }
        }
    }
}
