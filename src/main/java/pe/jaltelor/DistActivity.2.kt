package pe.jaltelor

import org.opencv.core.Mat

var m_Paused: Boolean = false
var messgaeReq: Boolean = false
var cornerNo: Mat? = null
var matchingNo: Mat? = null
var matD1_ori: Mat? = null
var matL1_ori: Mat? = null
var step: Float = 0.0f
var lati: Double = 0.0
var longi: Double = 0.0
var accuracy: Float = 10.0f
/**
 * -1 means idle: SelectActivity's poller forwards nothing while it holds this value.
 */
var shutterCnt = -1
var shutter = 0
