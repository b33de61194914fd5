/*
 * Checks SelectActivity under Robolectric: its initial layout, parsing of the step field into
 * dbStep (falling back to 600 from both the Done key and the Measure button), the open-source and
 * license texts, how the shared distance and length are shown in metres, and the
 * storage-permission request. Each test resets the shared values and sets up a new activity, which
 * stop destroys.
 */
package pe.jaltelor

import android.Manifest
import android.text.method.ScrollingMovementMethod
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SelectActivityTest {
    private lateinit var select: ActivityController<SelectActivity>
    /**
     * These getters re-fetch through select.get() on every use, so they follow a replaced
     * controller.
     */
    private val act get() = select.get()
    private val field get() = act.findViewById<EditText>(R.id.editTextNumber)
    private val textView get() = act.findViewById<TextView>(R.id.textView)

    @Before
    fun start() {
        // The shared results and message flag outlive the activity, so they are reset to keep
        // earlier tests out.
        distance = 0f
        length = 0f
        messageReq = false
        select = Robolectric.buildActivity(SelectActivity::class.java).setup()
    }

    @After
    fun stop() {
        select.destroy()
    }

    @Test
    fun screenOpensWithControlsAndEmptyResult() {
        assertEquals("Distance : 0.000 m, Length : 0.000 m", act.findViewById<TextView>(R.id.textDescription).text.toString())
        assertEquals("600", field.text.toString())
        assertEquals("Measure", act.findViewById<Button>(R.id.buttonDistance).text)
        assertEquals("Open Source", act.findViewById<Button>(R.id.buttonOpenSource).text)
        assertEquals("License", act.findViewById<Button>(R.id.buttonLicense).text)
        assertTrue(act.findViewById<android.view.View>(R.id.adView) is AdView)
    }

    @Test
    fun doneSetsTheStepAndFallsBackTo600() {
        field.setText("750")
        // Simulates the keyboard's Done action.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(750.0, dbStep, 0.0)
        // Text that is not a number falls back to 600 and also rewrites the field.
        field.setText("abc")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(600.0, dbStep, 0.0)
        assertEquals("600", field.text.toString())
    }

    @Test
    fun measureParsesTheStepAndOpensDistActivity() {
        field.setText("450")
        act.findViewById<Button>(R.id.buttonDistance).performClick()
        assertEquals(450.0, dbStep, 0.0)
        assertEquals(DistActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        field.setText("x")
        // The same fallback applies when Measure is pressed.
        act.findViewById<Button>(R.id.buttonDistance).performClick()
        assertEquals(600.0, dbStep, 0.0)
        assertEquals("600", field.text.toString())
    }

    @Test
    fun openSourceAndLicenseShowTheirTexts() {
        act.findViewById<Button>(R.id.buttonOpenSource).performClick()
        assertTrue(textView.text.startsWith("OpenCV 4.1.1 is licensed under the 3-clause BSD license."))
        assertTrue(textView.text.endsWith("of the possibility of such damage."))
        // The long license text scrolls inside the TextView.
        assertTrue(textView.movementMethod is ScrollingMovementMethod)
        act.findViewById<Button>(R.id.buttonLicense).performClick()
        assertEquals("Camera Triangulation 1.82", textView.text.toString())
    }

    @Test
    fun resultIsShownInMetresTruncatedToThreeDecimals() {
        // The values are in steps, and metres = steps * dbStep / 1000. For example, 5 * 600 / 1000
        // = 3.000 and 2 * 600 / 1000 = 1.200.
        distance = 5f
        length = 2f
        dbStep = 600.0
        select.pause().resume()
        assertEquals("Distance : 3.000 m, Length : 1.200 m", act.findViewById<TextView>(R.id.textDescription).text.toString())
        // 2.0079 shows as 2.007 and 0.0625 as 0.062: digits are cut off, whereas rounding would
        // give 2.008 and 0.063.
        distance = 2.0079f
        length = 0.0625f
        dbStep = 1000.0
        select.pause().resume()
        assertEquals("Distance : 2.007 m, Length : 0.062 m", act.findViewById<TextView>(R.id.textDescription).text.toString())
    }

    @Test
    fun storagePermissionsAreAskedOnlyWhenMissing() {
        // With neither storage permission granted, both are requested together.
        act.checkRunTimePermission()
        val asked = shadowOf(act).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions)
        select.destroy()
        select = Robolectric.buildActivity(SelectActivity::class.java).setup()
        // Once both permissions are granted on a fresh activity, no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        act.checkRunTimePermission()
        assertNull(shadowOf(act).lastRequestedPermission)
    }
}
