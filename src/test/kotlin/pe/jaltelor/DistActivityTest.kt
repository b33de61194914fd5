/*
 * Runs DistActivity under Robolectric, starting it from SelectActivity, and feeds it synthetic
 * 1280x720 RGBA frames and taps. The tests check the distance and length written back to the
 * shared top-level values, the preview frame, how touches map to frame pixels, the focal-length
 * table in preferences "F", and the toasts SelectActivity shows. Every test starts from cleared
 * preferences and a freshly set-up SelectActivity. openDist must run before any tap or frame.
 * frame renders a pinhole view of two textured planes, and texture gives them value noise so that
 * there is something to match between the two views.
 */
package pe.jaltelor

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * The camera frames are rendered here: with K's defaults (f 904, centre 640, 360), a textured
 * board at depth 6 steps spanning x -1.5..0.5 and y -1..1, in front of a textured wall at depth 12.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
class DistActivityTest {
    /**
     * Shared with every helper; rebuilt in start and destroyed in stop, so no screen outlives its
     * test.
     */
    private lateinit var select: ActivityController<SelectActivity>

    @After
    fun stop() {
        select.destroy()
    }

    @Before
    fun start() {
        // Both stores are emptied so that a focal table or camera matrix saved by an earlier test
        // cannot change the counts and defaults asserted here, such as N being "0.0" or "1.0".
        RuntimeEnvironment.getApplication().getSharedPreferences("F", 0).edit().clear().commit()
        RuntimeEnvironment.getApplication().getSharedPreferences("K", 0).edit().clear().commit()
        // A request left set by conversedNeedsThreeAgreeingMeasurements would otherwise raise a
        // stale toast on the next resume.
        messageReq = false
        select = Robolectric.buildActivity(SelectActivity::class.java).setup()
    }

    private fun openDist(): DistActivity {
        select.get().findViewById<Button>(R.id.buttonDistance).performClick()
        // Pauses the select screen as a real launch would, so the later select.resume() re-reads
        // the shared results.
        select.pause()
        val dist = Robolectric.buildActivity(DistActivity::class.java, shadowOf(select.get()).nextStartedActivity).setup()
        // The reported view size equals the synthetic frames, so the default K centre (640, 360)
        // is the frame centre.
        dist.get().onCameraViewStarted(1280, 720)
        return dist.get()
    }

    /**
     * Bilinear value noise on a 0.05-step grid: each cell gets a hashed value from 0 to 255, and
     * points between cells blend their four neighbours. For example, x = 0.025, y = 0 gives u =
     * 0.5 and b = 0, so the result is the mean of cell(0,0) and cell(1,0). The seed keeps the
     * board's pattern different from the wall's.
     */
    private fun texture(x: Double, y: Double, seed: Int): Double {
        fun cell(i: Int, j: Int) = ((i * 73856093) xor (j * 19349663) xor (seed * 83492791)).let { (it * 1103515245 + 12345) ushr 8 and 255 }
        val u = x / 0.05
        val v = y / 0.05
        val i = floor(u).toInt()
        val j = floor(v).toInt()
        val a = u - i
        val b = v - j
        return (cell(i, j) * (1 - a) + cell(i + 1, j) * a) * (1 - b) + (cell(i, j + 1) * (1 - a) + cell(i + 1, j + 1) * a) * b
    }

    /** The RGBA frame seen from x = camX steps; flat grey when textured is false. */
    private fun frame(camX: Double, textured: Boolean = true): CvCameraViewFrame {
        // Four bytes per pixel in row-major order, matching CV_8UC4.
        val px = ByteArray(1280 * 720 * 4)
        for (v in 0 until 720) for (u in 0 until 1280) {
            // Normalised ray direction for pixel (u, v) with focal length 904 and centre (640,
            // 360).
            val dx = (u - 640) / 904.0
            val dy = (v - 360) / 904.0
            // The x where the ray meets the board plane at depth 6. For u = 500 and camX = 0 this
            // is -140/904*6 = -0.929, which lies inside -1.5..0.5, so the pixel shows the board.
            val bx = camX + dx * 6
            val g = when {
                !textured -> 128.0
                bx in -1.5..0.5 && dy * 6 in -1.0..1.0 -> texture(bx, dy * 6, 1)
                else -> texture(camX + dx * 12, dy * 12, 2)
            }.toInt().toByte()
            val o = (v * 1280 + u) * 4
            // A byte of -1 is 255, so alpha is always opaque, as the preview test expects.
            px[o] = g; px[o + 1] = g; px[o + 2] = g; px[o + 3] = -1
        }
        val m = Mat(720, 1280, CvType.CV_8UC4)
        m.put(0, 0, px)
        // gray() returns the same four-channel matrix as rgba().
        return object : CvCameraViewFrame {
            override fun rgba() = m
            override fun gray() = m
        }
    }

    /**
     * Sends only a single ACTION_DOWN with no UP. Under mdpi one dp is one pixel, so with the
     * test's 1280x720 qualifiers the tap coordinates are frame pixels.
     */
    private fun tap(act: DistActivity, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        act.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    }

    /** Taps point 1 on scene 1, point 2 on scene 2, then once more; returns to SelectActivity. */
    private fun measure(textured: Boolean): DistActivity {
        val act = openDist()
        val scene1 = frame(0.0, textured)
        // The second view is taken one step to the right, which sets the baseline to one step.
        val scene2 = frame(1.0, textured)
        // Each tap comes before the frame that must act on it.
        tap(act, 500f, 360f)
        act.onCameraFrame(scene1)
        tap(act, 900f, 300f)
        val shown = act.onCameraFrame(scene2)
        // the annotated frame is shown again in the same matrix, not in a new one each frame
        assertSame(shown, act.onCameraFrame(scene2))
        // The third tap, followed by a frame, ends the measurement and finishes DistActivity.
        tap(act, 640f, 360f)
        act.onCameraFrame(scene2)
        assertTrue(act.isFinishing)
        select.resume()
        return act
    }

    @Test
    fun measuresDistanceAndLengthFromSelectActivity() {
        measure(true)
        // point 1 at (-0.929, 0, 6), point 2 at (4.451, -0.796, 12); one step is 600 mm
        val expectDistance = hypot(-140 / 904.0 * 6, 6.0) * 0.6
        // Point 2 comes from scene 2 at (900, 300). There bx = 1 + 260/904*6 ≈ 2.73 lies outside
        // the board, so the point is on the wall at (4.451, -0.796, 12). The differences are
        // (5.38, 0.80, 6), giving about 8.10 steps, or 4.86 m.
        val expectLength = sqrt(Math.pow(1 + 260 / 904.0 * 12 + 140 / 904.0 * 6, 2.0) + Math.pow(60 / 904.0 * 12, 2.0) + 36) * 0.6
        val line = select.get().findViewById<TextView>(R.id.textDescription).text.toString()
        val m = Regex("Distance : ([-\\d.]+) m, Length : ([-\\d.]+) m").find(line)!!
        assertEquals(expectDistance, m.groupValues[1].toDouble(), 0.05 * expectDistance)
        assertEquals(expectLength, m.groupValues[2].toDouble(), 0.05 * expectLength)
        // One stored focal length cannot agree with others, so the result is not reported as
        // converged.
        assertEquals("Not Conversed.", ShadowToast.getTextOfLatestToast())
        val f = RuntimeEnvironment.getApplication().getSharedPreferences("F", 0)
        assertEquals("1.0", f.getString("N", null))
        // the newest focal length is one of the 51 candidates 1280 * (0.5 + i / 50)
        val i = (f.getString("F00", null)!!.toDouble() / 1280 - 0.5) * 50
        assertTrue(i > -1e-6 && i < 50 + 1e-6 && abs(i - Math.round(i)) < 1e-6)
    }

    @Test
    fun tooLittleTextureGivesMinusOneAndAddsNothing() {
        // Flat grey frames give nothing to match: distance is -1, length is 0, and no focal length
        // is added.
        measure(false)
        assertEquals(-1.0f, distance)
        assertEquals(0.0f, length)
        assertEquals("Not Conversed.", ShadowToast.getTextOfLatestToast())
        assertEquals("0.0", RuntimeEnvironment.getApplication().getSharedPreferences("F", 0).getString("N", null))
    }

    @Test
    fun opensWithCameraMatrixFromPreferencesK() {
        // Only three entries are stored. The others keep their defaults, so K11 stays 904, and
        // missing distortion terms, down to row 7, are 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("K", 0).edit()
            .putString("K00", "1000.0").putString("K12", "350.0").putString("D0", "0.1").commit()
        openDist()
        assertEquals(1000.0, kcamera!!.get(0, 0)[0], 0.0)
        assertEquals(904.0, kcamera!!.get(1, 1)[0], 0.0)
        assertEquals(350.0, kcamera!!.get(1, 2)[0], 0.0)
        assertEquals(0.1, disto!!.get(0, 0)[0], 0.0)
        assertEquals(0.0, disto!!.get(7, 0)[0], 0.0)
    }

    @Test
    fun previewIsTheFrameWithAnAimMarkAtTheCentre() {
        val out = openDist().onCameraFrame(frame(0.0, false))
        assertEquals(720, out.rows())
        assertEquals(1280, out.cols())
        assertEquals(CvType.CV_8UC4, out.type())
        // The centre pixel carries the aim mark, while a pixel far from it keeps the grey input.
        assertEquals(listOf(255.0, 0.0, 0.0, 255.0), out.get(360, 640).toList())
        assertEquals(listOf(128.0, 128.0, 128.0, 255.0), out.get(100, 100).toList())
    }

    private fun tapMapsTo(qualifiers: String, x: Float, y: Float) {
        // Qualifiers are set before the activity is built, so DistActivity lays itself out on that
        // screen size.
        RuntimeEnvironment.setQualifiers(qualifiers)
        val act = openDist()
        tap(act, x, y)
        // Reads the private Int fields xx1 and yy1 by reflection.
        val field = { name: String -> DistActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(act) }
        assertEquals(640, field("xx1"))
        assertEquals(360, field("yy1"))
    }

    @Test
    fun touchIsMappedToFramePixels() {
        // A 1280x720 frame scaled by 1.5 fills 1920x1080, leaving 240 px on each side, so (1200,
        // 540) maps to (640, 360).
        tapMapsTo("w2400dp-h1080dp-mdpi", 1200f, 540f)   // height fits, margins left and right
        tapMapsTo("w1080dp-h2400dp-mdpi", 540f, 1200f)   // width fits, margins above and below
    }

    @Test
    fun conversedNeedsThreeAgreeingMeasurements() {
        val act = openDist()
        fun conversed(n: Int, vararg newestFirst: Double): Float {
            // Rows 0-50 form a ring of focal lengths and row 51 holds the count. The newest entry
            // sits at (n-1) % 51; for n = 53 the values go to rows 1, 0, 50 and 49.
            val table = Mat(52, 1, CvType.CV_64F, org.opencv.core.Scalar(0.0))
            newestFirst.forEachIndexed { i, f -> table.put((n - 1 - i) % 51, 0, f) }
            table.put(51, 0, n.toDouble())
            // Passes the matrix by its native address.
            act.StoreF(table.nativeObjAddr)
            return select.get().Conversed()
        }
        // Two entries, or three that include an outlier (1100), give 0.
        assertEquals(0f, conversed(2, 1000.0, 1000.0))
        assertEquals(0f, conversed(3, 1000.0, 1100.0, 1000.0))
        // The three newest entries, 1000, 1010 and 1020, agree and give 1010; the older 700 does
        // not affect it.
        assertEquals(1010f, conversed(53, 1000.0, 1010.0, 1020.0, 700.0))
        // A positive distance together with a pending message request makes resume report
        // convergence.
        distance = 3f
        messageReq = true
        select.resume()
        assertEquals("Conversed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun promptsFollowTheStep() {
        val act = openDist()
        val prompts = listOf(R.string.touch_on_current, R.string.touch_on_second, R.string.wait_matching, R.string.touch_screen)
        for (step in 0..4) {
            shutterCnt = step
            select.get().messg()
            // Runs what messg posted to the main looper before the toast is read.
            shadowOf(Looper.getMainLooper()).idle()
            // Steps 0-3 each show a prompt; step 4 shows the calculation message at 0%.
            val expected = if (step < 4) act.getString(prompts[step]) else act.getString(R.string.calculate) + "0%"
            assertEquals(expected, ShadowToast.getTextOfLatestToast())
        }
        // a recreated SelectActivity (e.g. on rotation) leaves one poller running, not two
        fun pollers() = Thread.getAllStackTraces().keys.count { t -> t.stackTrace.any { it.className.startsWith(SelectActivity::class.java.name) } }
        Thread.sleep(300) // lets the poller of a screen destroyed by an earlier test end
        val before = pollers()
        select.recreate()
        Thread.sleep(500)
        // Recreating the screen must leave the number of pollers unchanged.
        assertEquals(before, pollers())
    }
}
