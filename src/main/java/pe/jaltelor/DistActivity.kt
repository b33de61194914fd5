/*
 * Runs a touch-guided, two-shot measurement on a live camera preview, with the image work done in
 * native code reached through external functions. onCreate loads a focal table and camera
 * calibration from shared preferences into OpenCV matrices and hands them to the native side.
 * onResume starts the preview once OpenCV is loaded, and onCameraViewStarted passes the
 * calibration on. Each touch sets shutter, and the first two touches also record a point mapped
 * into frame pixels. The next onCameraFrame consumes the touch, advances shutterCnt and runs that
 * stage: store the first scene, then store the second and call CalcR, then read Lengt, write the
 * focal table back and finish, while the handler shows a toast matching the current shutterCnt.
 */
package pe.jaltelor

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat

// Measurement state shared with the native side and other screens
var m_Paused: Boolean = false
/**
 * Stage counter: -1 when no measurement screen is live, 0 waiting for the first touch, 1 first
 * scene stored, 3 after CalcR, 4 and 5 saving and finishing; stage 2 lasts only inside one frame,
 * which sets 3 itself.
 */
var shutterCnt = -1
/**
 * Set to 1 by a touch and cleared at the end of every camera frame, so each touch is handled by at
 * most one frame.
 */
var shutter: Int = 0
var messageReq: Boolean = false
/**
 * These four matrices are allocated in onCreate; cornerNo and matchingNo go to CalcR by native
 * address.
 */
var matD1_ori: Mat? = null
var matL1_ori: Mat? = null
var cornerNo: Mat? = null
var matchingNo: Mat? = null
var step: Float = 0.0f
var lati: Double = 0.0
var longi: Double = 0.0
var accuracy: Float = 10.0f

// OpenCV's Mat.put takes double...; this passes a DoubleArray on as it is.
private fun Mat.put(row: Int, col: Int, data: DoubleArray) = put(row, col, *data)

/**
 * As its own camera listener, the activity receives each frame in onCameraFrame, and the Mat
 * returned there is what the view draws.
 */
class DistActivity : AppCompatActivity(), CameraBridgeViewBase.CvCameraViewListener2 {

    // Holds the latest RGBA frame; the four Mats below are allocated lazily in onCameraFrame with
    // the size and type of the first frame seen.
    private var matInput: Mat? = null
    private var matResult: Mat? = null

    private var matResult2: Mat? = null
    private var matScen1: Mat? = null
    private var matScen2: Mat? = null
    private var matUnion: Mat? = null

    private var prev_percent_progress: Int = 0
    private var pointingCnt: Int = 0

    // ww and hh hold the frame size from onCameraViewStarted; xoff and yoff are recomputed on each
    // touch; xx1/yy1 and xx2/yy2 are the two touched points in frame pixels, later passed to
    // CalcR.
    private var ww: Int = 0
    private var hh: Int = 0
    private var xoff: Double = 0.0
    private var yoff: Double = 0.0
    private var xx1: Int = 0
    private var yy1: Int = 0
    private var xx2: Int = 0
    private var yy2: Int = 0

    private val CAMERA_PERMISSION_REQUEST_CODE = 200

    private var mOpenCvCameraView: CameraBridgeViewBase? = null

    @SuppressLint("HandlerLeak")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arms the first touch; onDestroy sets it back to -1.
        shutterCnt = 0

        matD1_ori = Mat(6, 1, CvType.CV_64F)
        matL1_ori = Mat(6, 1, CvType.CV_64F)
        cornerNo = Mat(1, 1, CvType.CV_64F)
        matchingNo = Mat(1, 1, CvType.CV_64F)

        // load the focal table from preferences and hand it to the native side
        val f = getSharedPreferences("F", Context.MODE_PRIVATE)
        focal = Mat(52, 1, CvType.CV_64F)
        for (i in 0..50) {
            val nString = f.getString(numFormat(i), "0.0")
            var tmp = doubleArrayOf(nString!!.toDouble())
            focal!!.put(i, 0, tmp)
        }
        val nString = f.getString("N", "0.0")
        var tmp = doubleArrayOf(nString!!.toDouble())
        focal!!.put(51, 0, tmp)
        // StoreF gets the native address of focal, and LoadF later fills the same Mat, so focal
        // must stay allocated for the whole measurement.
        StoreF(focal!!.nativeObjAddr)

        // read camera matrix and distortion coefficients
        val k = getSharedPreferences("K", Context.MODE_PRIVATE)
        // Missing keys fall back to a focal length of 904 with principal point (640, 360), the
        // centre of a 1280x720 frame, which matches the maximum frame size set below.
        val k00 = k.getString("K00", "904.0")
        val k01 = k.getString("K01", "0.0")
        val k02 = k.getString("K02", "640.0")
        val k10 = k.getString("K10", "0.0")
        val k11 = k.getString("K11", "904.0")
        val k12 = k.getString("K12", "360.0")
        val k20 = k.getString("K20", "0.0")
        val k21 = k.getString("K21", "0.0")
        val k22 = k.getString("K22", "1.0")

        // D0..D4 fill the first five of disto's eight rows; their 0.0 defaults give no distortion
        // terms.
        val d0 = k.getString("D0", "0.0")
        val d1 = k.getString("D1", "0.0")
        val d2 = k.getString("D2", "0.0")
        val d3 = k.getString("D3", "0.0")
        val d4 = k.getString("D4", "0.0")

        // With distance and length both zero, onCameraFrame shows the converted live frame rather
        // than matUnion until CalcR or Lengt returns a nonzero value.
        Reset()
        distance = 0.0f
        length = 0.0f

        // Only a stored K00 of exactly "900.0" fills the matrices from preferences alone; any
        // other value, including the default "904.0" used when the key is missing, takes the else
        // branch.
        if (k00!! == "900.0") {
            kcamera = Mat(3, 3, CvType.CV_64F)
            disto = Mat(8, 1, CvType.CV_64F)
            tmp = doubleArrayOf(k00.toDouble())
            kcamera!!.put(0, 0, tmp)
            tmp = doubleArrayOf(k01!!.toDouble())
            kcamera!!.put(0, 1, tmp)
            tmp = doubleArrayOf(k02!!.toDouble())
            kcamera!!.put(0, 2, tmp)
            tmp = doubleArrayOf(k10!!.toDouble())
            kcamera!!.put(1, 0, tmp)
            tmp = doubleArrayOf(k11!!.toDouble())
            kcamera!!.put(1, 1, tmp)
            tmp = doubleArrayOf(k12!!.toDouble())
            kcamera!!.put(1, 2, tmp)
            tmp = doubleArrayOf(k20!!.toDouble())
            kcamera!!.put(2, 0, tmp)
            tmp = doubleArrayOf(k21!!.toDouble())
            kcamera!!.put(2, 1, tmp)
            tmp = doubleArrayOf(k22!!.toDouble())
            kcamera!!.put(2, 2, tmp)
            tmp = doubleArrayOf(d0!!.toDouble())
            disto!!.put(0, 0, tmp)
            tmp = doubleArrayOf(d1!!.toDouble())
            disto!!.put(1, 0, tmp)
            tmp = doubleArrayOf(d2!!.toDouble())
            disto!!.put(2, 0, tmp)
            tmp = doubleArrayOf(d3!!.toDouble())
            disto!!.put(3, 0, tmp)
            tmp = doubleArrayOf(d4!!.toDouble())
            disto!!.put(4, 0, tmp)
        } else {
            kcamera = Mat(3, 3, CvType.CV_64F)
            disto = Mat(8, 1, CvType.CV_64F)
            // LoadK receives the addresses of the new kcamera and disto, and the preference values
            // below are then written into those same cells.
            LoadK(kcamera!!.nativeObjAddr, disto!!.nativeObjAddr)

            tmp = doubleArrayOf(k00.toDouble())
            kcamera!!.put(0, 0, tmp)
            tmp = doubleArrayOf(k01!!.toDouble())
            kcamera!!.put(0, 1, tmp)
            tmp = doubleArrayOf(k02!!.toDouble())
            kcamera!!.put(0, 2, tmp)
            tmp = doubleArrayOf(k10!!.toDouble())
            kcamera!!.put(1, 0, tmp)
            tmp = doubleArrayOf(k11!!.toDouble())
            kcamera!!.put(1, 1, tmp)
            tmp = doubleArrayOf(k12!!.toDouble())
            kcamera!!.put(1, 2, tmp)
            tmp = doubleArrayOf(k20!!.toDouble())
            kcamera!!.put(2, 0, tmp)
            tmp = doubleArrayOf(k21!!.toDouble())
            kcamera!!.put(2, 1, tmp)
            tmp = doubleArrayOf(k22!!.toDouble())
            kcamera!!.put(2, 2, tmp)
            tmp = doubleArrayOf(d0!!.toDouble())
            disto!!.put(0, 0, tmp)
            tmp = doubleArrayOf(d1!!.toDouble())
            disto!!.put(1, 0, tmp)
            tmp = doubleArrayOf(d2!!.toDouble())
            disto!!.put(2, 0, tmp)
            tmp = doubleArrayOf(d3!!.toDouble())
            disto!!.put(3, 0, tmp)
            tmp = doubleArrayOf(d4!!.toDouble())
            disto!!.put(4, 0, tmp)
        }

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_dist)
        mOpenCvCameraView = findViewById<CameraBridgeViewBase>(R.id.activity_surface_view)
        // Frames are capped at 1280x720; the actual size reaches ww and hh in onCameraViewStarted.
        mOpenCvCameraView!!.setMaxFrameSize(1280, 720)
        mOpenCvCameraView!!.visibility = SurfaceView.VISIBLE
        mOpenCvCameraView!!.setCvCameraViewListener(this)
        mOpenCvCameraView!!.setCameraIndex(0)

        // Replaces the companion's handler; each message cancels any showing toast before making
        // the next one, so prompts replace each other instead of queueing.
        handler = object : android.os.Handler() {
            override fun handleMessage(msg: android.os.Message) {
                super.handleMessage(msg)

                // Stages 0 to 3 each get a fixed prompt; stage 4 and above append the current
                // Progress() value, e.g. 37 gives "...37%".
                if (shutterCnt <= 2) {
                    if (shutterCnt == 0) {
                        toast?.cancel()
                        toast =
                            Toast.makeText(this@DistActivity, getString(R.string.touch_on_current), Toast.LENGTH_LONG)
                        toast!!.show()
                    } else if (shutterCnt == 1) {
                        toast?.cancel()
                        toast =
                            Toast.makeText(this@DistActivity, getString(R.string.touch_on_second), Toast.LENGTH_LONG)
                        toast!!.show()
                    } else if (shutterCnt == 2) {
                        toast?.cancel()
                        toast =
                            Toast.makeText(this@DistActivity, getString(R.string.wait_matching), Toast.LENGTH_LONG)
                        toast!!.show()
                    }
                } else {
                    if (shutterCnt == 3) {
                        toast?.cancel()
                        toast =
                            Toast.makeText(this@DistActivity, getString(R.string.touch_screen), Toast.LENGTH_LONG)
                        toast!!.show()
                    } else if (shutterCnt >= 4) {
                        toast?.cancel()
                        toast =
                            Toast.makeText(this@DistActivity, getString(R.string.calculate) + Progress() + "%", Toast.LENGTH_LONG)
                        toast!!.show()
                    }
                }

            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (mOpenCvCameraView != null) {
            // Stops frame delivery while the activity is not in front; onResume enables the view
            // again through mLoaderCallback.
            mOpenCvCameraView!!.disableView()
        }
    }

    override fun onResume() {
        super.onResume()
        // initDebug looks for an OpenCV build packed with the app; if it finds one, the callback
        // runs at once and enables the view, otherwise initAsync asks for an external manager and
        // the callback runs later.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "onResume :: Internal OpenCV library not found.")
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_2_0, this, mLoaderCallback)
        } else {
            Log.d(TAG, "onResum :: OpenCV library found inside package. Using it!")
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mOpenCvCameraView != null) {
            mOpenCvCameraView!!.disableView()
        }

        // Marks that no measurement is live; a later touch turns -1 back into 0.
        shutterCnt = -1
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // Maps view coordinates to frame pixels, assuming the frame is scaled to fill the view's
        // height and centred across: yoff is the scale and xoff the left margin. For a 2400x1080
        // view and a 1280x720 frame, yoff is 1.5 and xoff is 240, so a touch at (1440, 540) maps
        // to (800, 360). ww and hh must already be set by onCameraViewStarted.
        yoff = mOpenCvCameraView!!.height / hh.toDouble()
        xoff = (mOpenCvCameraView!!.width - yoff * ww) / 2
        // If the frame at that scale is wider than the view, it is scaled to the width instead:
        // xoff becomes the negated width scale and yoff the negated top margin, and the negative
        // yoff selects the second formula below. For a 1080x2400 view, xoff is -0.84375 and yoff
        // is -896.25, so a touch at (540, 1200) maps to (640, 360).
        if (xoff < 0) {
            xoff = -(mOpenCvCameraView!!.width.toDouble() / ww)
            yoff = -(mOpenCvCameraView!!.height + xoff * hh) / 2
        }

        // Only ACTION_DOWN counts, and the stage itself advances in the next onCameraFrame, which
        // reads shutter.
        if (e!!.action == MotionEvent.ACTION_DOWN) {
            shutter = 1

            if (shutterCnt == -1)
                shutterCnt = 0

            // Point 1 is taken at stage 0 and point 2 at stage 1; touches in later stages only set
            // shutter.
            if (shutterCnt == 0) {
                if (yoff > 0) {
                    xx1 = ((e.x - xoff) / yoff).toInt()
                    yy1 = (e.y / yoff).toInt()
                } else {
                    xx1 = (e.x / (-xoff)).toInt()
                    yy1 = ((e.y + yoff) / (-xoff)).toInt()
                }
            } else if (shutterCnt == 1) {
                if (yoff > 0) {
                    xx2 = ((e.x - xoff) / yoff).toInt()
                    yy2 = (e.y / yoff).toInt()
                } else {
                    xx2 = (e.x / (-xoff)).toInt()
                    yy2 = ((e.y + yoff) / (-xoff)).toInt()
                }
            }
        }
        return super.onTouchEvent(e)
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
        ww = width
        hh = height
        // Passes the package-level width and height, not the ww and hh just stored from the
        // parameters.
        LoadCalibrationData(kcamera!!.nativeObjAddr, disto!!.nativeObjAddr,
            pe.jaltelor.width, pe.jaltelor.height)
    }

    override fun onCameraViewStopped() {

    }

    override fun onCameraFrame(inputFrame: CvCameraViewFrame): Mat {
        matInput = inputFrame.rgba()

        if (matResult == null) {
            matResult = Mat(matInput!!.rows(), matInput!!.cols(), matInput!!.type())
        }
        if (matResult2 == null) {
            matResult2 = Mat(matInput!!.rows(), matInput!!.cols(), matInput!!.type())
        }
        if (matScen1 == null) {
            matScen1 = Mat(matInput!!.rows(), matInput!!.cols(), matInput!!.type())
        }

        if (matScen2 == null) {
            matScen2 = Mat(matInput!!.rows(), matInput!!.cols(), matInput!!.type())
        }

        // For a pending touch, the frame is converted to gray into matResult2 and shutterCnt rises
        // by one, up to 5, except that at 4 it rises only once Progress() returns 100. A first
        // touch moves 0 to 1, so the block below stores scene 1 in the same frame.
        if (shutter == 1) {
            ConvertRGBtoGray(matInput!!.nativeObjAddr, matResult2!!.nativeObjAddr, shutter)

            if (shutterCnt < 5) {
                if (Progress() == 100 && shutterCnt == 4)
                    shutterCnt += 1
                else if (shutterCnt != 4)
                    shutterCnt += 1
            }
        }

        if (shutterCnt == 1 && shutter == 1) {
            setScen1(matResult2!!.nativeObjAddr)
            // The clone keeps the stored scene apart from matResult2, which the next gray
            // conversion overwrites.
            matScen1 = matResult2!!.clone()
            prev_percent_progress = 0
        }

        if (shutterCnt == 2 && shutter == 1) {
            setScen2(matResult2!!.nativeObjAddr)
            matScen2 = matResult2!!.clone()
            matUnion = matInput!!.clone()

            // CalcR gets both gray scenes, the colour copy in matUnion, both touched points, the
            // frame width as a float and the two count matrices, and returns the distance.
            distance = CalcR(matScen1!!.nativeObjAddr, matScen2!!.nativeObjAddr, matUnion!!.nativeObjAddr, xx1, yy1, xx2, yy2, ww.toFloat(),
                cornerNo!!.nativeObjAddr, matchingNo!!.nativeObjAddr)

            // Skips straight to 3 so that nothing further happens until another touch.
            shutterCnt = 3
        }

        // Reached by a touch at stage 3; length takes Lengt(), shutter is cleared so later blocks
        // in this frame see no touch, and the focal table is saved before finishing.
        if (shutterCnt == 4 && shutter == 1) {
            length = Lengt()
            shutter = 0
            messageReq = true

            // save to preference
            val f = getSharedPreferences("F", Context.MODE_PRIVATE)
            val edit = f.edit()

            // read the focal table back from the native side
            LoadF(focal!!.nativeObjAddr)
            var i = 0
            while (i <= 50) {
                edit.putString(numFormat(i), focal!!.get(i, 0)[0].toString())
                i += 1
            }
            edit.putString("N", focal!!.get(51, 0)[0].toString())
            edit.commit()
            finish()
        }

        // Reached only by a touch at stage 4 while Progress() is 100; it saves the focal table the
        // same way but does not read Lengt.
        if (shutterCnt == 5 && shutter == 1) {
            shutter = 0
            messageReq = true

            // save to preference
            val f = getSharedPreferences("F", Context.MODE_PRIVATE)   // F file to save
            val edit = f.edit()

            // read the focal table back from the native side
            LoadF(focal!!.nativeObjAddr)
            var i = 0
            while (i <= 50) {
                edit.putString(numFormat(i), focal!!.get(i, 0)[0].toString())
                i += 1
            }
            edit.putString("N", focal!!.get(51, 0)[0].toString())
            edit.commit()
            finish()
        }

        // Before any result, the live frame is converted into matResult; once distance or length
        // is nonzero, matUnion is copied in, so the result image stays on screen.
        if (distance == 0f && length == 0f) {
            ConvertRGBtoBGRA(matInput!!.nativeObjAddr, matResult!!.nativeObjAddr, ww / 2, hh / 2, 0, 0)
        } else {
            matUnion!!.copyTo(matResult)
        }

        shutter = 0
        // The same matResult is returned every frame and is what the view draws.
        return matResult!!
    }

    // Truncates to three decimals by integer arithmetic and zero-pads the fraction: 4.0625 becomes
    // 4062 thousandths, giving "4.062", and 2.5 gives "2.500".
    fun dblFormat(value: Double): String {
        val thousandths = (value * 1000).toInt()
        val whole = thousandths / 1000
        val fraction = thousandths - whole * 1000
        return if (fraction == 0)
            "$whole.000"
        else if (fraction < 10)
            "$whole.00" + fraction
        else if (fraction < 100)
            "$whole.0" + fraction
        else
            "$whole." + fraction
    }

    // Builds the preference key for a focal-table row, "F" plus a two-digit index: 0 gives "F00",
    // 7 gives "F07", 42 gives "F42".
    fun numFormat(index: Int): String {
        return if (index == 0)
            "F" + "00"
        else if (index < 10)
            "F" + "0" + index
        else
            "F" + index
    }

    // On SUCCESS it enables the camera view, which starts calls to onCameraViewStarted and
    // onCameraFrame; any other status goes to the base class.
    private val mLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> mOpenCvCameraView!!.enableView()
                else -> super.onManagerConnected(status)
            }
        }
    }

    protected fun getCameraViewList(): List<CameraBridgeViewBase?>? {
        return listOf(mOpenCvCameraView)
    }

    // Tells each camera view that camera permission is held; null entries are skipped.
    protected fun onCameraPermissionGranted() {
        val cameraViews = getCameraViewList()
        for (cameraBridgeViewBase in cameraViews!!) {
            cameraBridgeViewBase?.setCameraPermissionGranted()
        }
    }

    override fun onStart() {
        super.onStart()

        // Camera Permission ask
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        } else {
            onCameraPermissionGranted()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Views are notified only if the first result is a grant; an empty result array notifies
        // nothing and shows no toast.
        if(requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onCameraPermissionGranted()
        }

        when(requestCode) {
            CAMERA_PERMISSION_REQUEST_CODE -> {
                var check_result = true
                // Check grant Result
                for(result in grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        check_result = false;
                        break;
                    }
                }

                // When a permission was denied
                if(check_result == false) {
                    val toast = Toast.makeText(this, "Permission is denied. on settings, camera permission must be allowed. ", Toast.LENGTH_LONG);    // make toast
                    toast.show();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Not cancellable: "yes" repeats the camera request and "no" finishes the activity.
    private fun showDialogForPermission(msg: String) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Info.")
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setPositiveButton("yes") { dialog, which ->
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        }
        builder.setNegativeButton("no") { dialog, which ->
            super@DistActivity.finish()
        }
        builder.create().show()
    }

    // Native functions from the loaded libraries; each Mat is passed as its nativeObjAddr, so
    // native code reads and writes the same matrices the Kotlin code holds.
    external fun LoadK(matOut: Long, matOut2: Long)
    external fun LoadCalibrationData(matKcamera: Long, matDisto: Long, width: Int, height: Int)
    external fun LoadF(matFocal: Long)
    external fun Calc(matAddrInput: Long, matAddrResult: Long, x1: Int, y1: Int, x2: Int, y2: Int, len: Float): Float
    external fun CalcX(): Int
    external fun CalcY(): Int
    external fun CalcX2(): Int
    external fun CalcY2(): Int
    external fun CalcR(matAddrInput: Long, matAddrResult: Long, matAddrUnion: Long, x1: Int, y1: Int, x2: Int, y2: Int, len: Float, cornerNoAddr: Long, matchingNoAddr: Long): Float
    external fun CalcRV(matAddrInput: Long, matAddrResult: Long, matAddrUnion: Long, x1: Int, y1: Int, x2: Int, y2: Int, len: Float): Float
    external fun Conversed(): Float
    external fun Lengt(): Float

    external fun StoreK(matAddr: Long, matAddr2: Long)
    external fun getResult(matD1: Long, matL1:Long)
    external fun Progress(): Int

    external fun WGS2UTM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double

    external fun StoreF(matFocal: Long)
    external fun Reset()
    external fun ConvertRGBtoBGRA(matAddrInput: Long, matAddrResult: Long, x1: Int, y1: Int, x2: Int, y2: Int)
    external fun ConvertRGBtoGray(matAddrInput: Long, matAddrResult: Long, shutter: Int): Int
    external fun setScen1(matAddrInput: Long)
    external fun setScen2(matAddrInput: Long)

    companion object {
        private const val PERMISSIONS_REQUEST_CODE = 100
        private const val TAG = "opencv"

        // Ignores messages until onCreate installs the toast handler.
        var handler: android.os.Handler = object : android.os.Handler() {
            override fun handleMessage(msg: android.os.Message) {
                super.handleMessage(msg)
            }
        }

        // Runs when the class is first initialised, before any external function is called;
        // opencv_java4 is loaded before native-lib.
        init {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("native-lib")
        }
    }
}
