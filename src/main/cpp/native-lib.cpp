// native-lib: the measurement behind DistActivity and SelectActivity. Every jlong is a cv::Mat*
// (Mat.nativeObjAddr). Distances and lengths are in steps, the step between the two scenes being 1.
#include <jni.h>
#include <atomic>
#include <vector>
#include <opencv2/calib3d.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/video/tracking.hpp>

using namespace cv;

#define JNI(cls, ret, name) extern "C" JNIEXPORT ret JNICALL Java_pe_jaltelor_##cls##_##name

static Mat focal;                // 52x1: focal lengths found, row 51 holds N, how many were counted
static Mat kcam = (Mat_<double>(3, 3) << 904, 0, 640, 0, 904, 360, 0, 0, 1);
static Mat disto = Mat::zeros(8, 1, CV_64F);
static Mat scene1, scene2;
static float lastLength = 0;
static std::atomic<int> progress(0);

static Mat &M(jlong addr) { return *reinterpret_cast<Mat *>(addr); }

JNI(DistActivity, void, StoreF)(JNIEnv *, jobject, jlong f) { focal = M(f).clone(); }

JNI(DistActivity, void, LoadF)(JNIEnv *, jobject, jlong f) {
    if (!focal.empty()) focal.copyTo(M(f));
}

// Once three measurements are counted and the newest three agree within 5 %, their mean; else 0.
JNI(SelectActivity, jfloat, Conversed)(JNIEnv *, jobject) {
    if (focal.empty()) return 0;
    int n = (int) focal.at<double>(51);
    if (n < 3) return 0;
    double f[3], lo = 1e300, hi = -1e300;
    for (int i = 0; i < 3; i++) {
        f[i] = focal.at<double>((n - 1 - i) % 51);
        lo = std::min(lo, f[i]);
        hi = std::max(hi, f[i]);
    }
    return hi - lo <= 0.05 * lo ? (float) ((f[0] + f[1] + f[2]) / 3) : 0;
}

JNI(DistActivity, void, LoadK)(JNIEnv *, jobject, jlong k, jlong d) {
    kcam.copyTo(M(k));
    disto.copyTo(M(d));
}

// width and height 0: the camera matrix is used as given.
JNI(DistActivity, void, LoadCalibrationData)(JNIEnv *, jobject, jlong k, jlong d, jint, jint) {
    kcam = M(k).clone();
    disto = M(d).clone();
}

JNI(DistActivity, void, Reset)(JNIEnv *, jobject) {
    scene1.release();
    scene2.release();
    lastLength = 0;
    progress = 0;
}

JNI(DistActivity, jint, Progress)(JNIEnv *, jobject) { return progress; }
JNI(SelectActivity, jint, Progress)(JNIEnv *, jobject) { return progress; }
JNI(DistActivity, jfloat, Lengt)(JNIEnv *, jobject) { return lastLength; }

JNI(DistActivity, jint, ConvertRGBtoGray)(JNIEnv *, jobject, jlong in, jlong out, jint shutter) {
    if (shutter != 1) return 0;
    cvtColor(M(in), M(out), COLOR_RGBA2GRAY);
    return 1;
}

// The frame as the camera view draws it, with an aim cross at (x1, y1).
JNI(DistActivity, void, ConvertRGBtoBGRA)(JNIEnv *, jobject, jlong in, jlong out, jint x1, jint y1, jint, jint) {
    M(in).copyTo(M(out));
    drawMarker(M(out), Point(x1, y1), Scalar(255, 0, 0, 255), MARKER_CROSS, 40, 2);
}

JNI(DistActivity, void, setScen1)(JNIEnv *, jobject, jlong in) { scene1 = M(in).clone(); }
JNI(DistActivity, void, setScen2)(JNIEnv *, jobject, jlong in) { scene2 = M(in).clone(); }

// Where the patch around p in `from` lies in `to`; false when no place matches it well.
static bool findIn(const Mat &from, const Mat &to, Point2f p, Point2f &found) {
    const int r = 20;
    Rect box(cvRound(p.x) - r, cvRound(p.y) - r, 2 * r + 1, 2 * r + 1);
    if ((box & Rect(0, 0, from.cols, from.rows)) != box) return false;
    Mat score;
    matchTemplate(to, from(box), score, TM_CCOEFF_NORMED);
    double best;
    Point at;
    minMaxLoc(score, nullptr, &best, nullptr, &at);
    found = Point2f(at.x + r, at.y + r);
    return best > 0.8;
}

static std::vector<Point2f> undistorted(const std::vector<Point2f> &p) {
    std::vector<Point2f> u;
    undistortPoints(p, u, kcam, disto, noArray(), kcam);
    return u;
}

// Corners of scene 1 tracked into scene 2; the best of 51 focal lengths (len * (0.5 + i / 50))
// by essential-matrix inliers goes into the table; the pose from the calibration triangulates
// point 1 (touched in scene 1) and point 2 (touched in scene 2). Returns the distance to point 1.
JNI(DistActivity, jfloat, CalcR)(JNIEnv *, jobject, jlong s1, jlong s2, jlong uni, jint x1, jint y1,
                                 jint x2, jint y2, jfloat len, jlong cornerNo, jlong matchingNo) {
    lastLength = 0;
    progress = 0;
    Mat &a = M(s1), &b = M(s2), &canvas = M(uni);
    std::vector<Point2f> corners, tracked, back, p1, p2;
    goodFeaturesToTrack(a, corners, 1000, 0.01, 10);
    M(cornerNo).at<double>(0) = (double) corners.size();
    std::vector<uchar> ok, okBack;
    std::vector<float> err;
    if (!corners.empty()) {
        calcOpticalFlowPyrLK(a, b, corners, tracked, ok, err, Size(21, 21), 5);
        calcOpticalFlowPyrLK(b, a, tracked, back, okBack, err, Size(21, 21), 5);
    }
    for (size_t i = 0; i < corners.size(); i++)
        if (ok[i] && okBack[i] && norm(back[i] - corners[i]) < 1) {
            p1.push_back(corners[i]);
            p2.push_back(tracked[i]);
        }
    M(matchingNo).at<double>(0) = (double) p1.size();
    if (p1.size() < 8) {
        progress = 100;
        return -1;
    }
    std::vector<Point2f> u1 = undistorted(p1), u2 = undistorted(p2);
    Point2d pp(kcam.at<double>(0, 2), kcam.at<double>(1, 2));
    Mat mask, E, R, t;
    int most = -1;
    double bestF = 0;
    for (int i = 0; i <= 50; i++) {
        double f = len * (0.5 + i / 50.0);
        E = findEssentialMat(u1, u2, f, pp, RANSAC, 0.999, 1.0, mask);
        int inliers = E.rows == 3 ? countNonZero(mask) : 0;
        if (inliers > most) {
            most = inliers;
            bestF = f;
        }
        progress = (i + 1) * 100 / 51;
    }
    if (focal.empty()) focal = Mat::zeros(52, 1, CV_64F);
    int n = (int) focal.at<double>(51);
    focal.at<double>(n % 51) = bestF;
    focal.at<double>(51) = n + 1;

    E = findEssentialMat(u1, u2, kcam, RANSAC, 0.999, 1.0, mask);
    if (E.rows != 3) return -1;
    recoverPose(E, u1, u2, kcam, R, t, mask);
    for (size_t i = 0; i < p1.size(); i++)
        if (mask.at<uchar>((int) i)) line(canvas, p1[i], p2[i], Scalar(0, 255, 0, 255), 1);

    Point2f q1(x1, y1), q2(x2, y2), q1in2, q2in1;
    if (!findIn(a, b, q1, q1in2) || !findIn(b, a, q2, q2in1)) return -1;
    drawMarker(canvas, q1in2, Scalar(255, 0, 0, 255), MARKER_CROSS, 40, 3);
    drawMarker(canvas, q2, Scalar(0, 0, 255, 255), MARKER_CROSS, 40, 3);

    Mat P1 = kcam * Mat::eye(3, 4, CV_64F), Rt, X;
    hconcat(R, t, Rt);
    Mat P2 = kcam * Rt;
    triangulatePoints(P1, P2, undistorted({q1, q2in1}), undistorted({q1in2, q2}), X);
    X.convertTo(X, CV_64F);
    Mat X1 = X.col(0).rowRange(0, 3) / X.at<double>(3, 0), X2 = X.col(1).rowRange(0, 3) / X.at<double>(3, 1);
    lastLength = (float) norm(X1 - X2);
    return (float) norm(X1);
}
