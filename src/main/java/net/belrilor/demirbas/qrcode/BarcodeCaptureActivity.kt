/*
 * Runs a one-shot camera scanner. The lifecycle opens the camera in onResume and releases it in
 * onPause, the surface callbacks start and stop the preview, and each preview frame goes to a
 * ZXing MultiFormatReader until one decodes. Opening the camera and creating the surface can
 * happen in either order: startCamera starts the preview if the surface already exists, and
 * surfaceCreated starts it if the camera is already open. Once a code is read, the found flag
 * stops further frames and any reopening, and the decoded text goes back in a vision Barcode's
 * displayValue.
 */
package net.belrilor.demirbas.qrcode

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Reads one barcode from the camera preview and returns it as the "Barcode" extra with
 * RESULT_OK. Back, a refused camera permission or a camera that cannot open return RESULT_CANCELED
 * with no data. The boolean "AutoFocus" extra turns on continuous or auto focus when the camera
 * supports one of them.
 */
class BarcodeCaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    /** The open camera, between onResume and onPause. */
    var camera: Camera? = null
        private set
    private var surfaceHolder: SurfaceHolder? = null
    private val reader = MultiFormatReader()
    /**
     * Set once a frame decodes and never cleared, so a later onResume does not reopen the camera.
     */
    private var found = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape follows the camera sensor, so the frames are the way the user sees them.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(SurfaceView(this).apply { holder.addCallback(this@BarcodeCaptureActivity) })
        // Set before anything can finish the activity; only onPreviewFrame replaces it.
        setResult(RESULT_CANCELED)
        // A recreated screen already has its request on the way.
        if (savedInstanceState == null && !hasCameraPermission())
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), RC_CAMERA)
    }

    override fun onResume() {
        super.onResume()
        startCamera()
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != RC_CAMERA) return
        // An empty result array, which comes when the request was interrupted, is treated as a
        // refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera()
        else finish()
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Opens the camera and sets the frame callback; the preview itself starts once the surface exists.
     */
    private fun startCamera() {
        // Without permission it returns quietly and onRequestPermissionsResult calls it again once
        // access is granted. The camera check stops a second open when both onResume and the
        // permission result call it.
        if (camera != null || found || !hasCameraPermission()) return
        // Camera.open throws a RuntimeException when the camera is busy or unavailable and returns
        // null when there is no back-facing camera; both cases end the activity.
        val cam = try { Camera.open() } catch (e: RuntimeException) { null }
        if (cam == null) {
            Log.e(TAG, "no camera could be opened")
            finish()
            return
        }
        if (intent.getBooleanExtra("AutoFocus", false)) {
            val params = cam.parameters
            val modes = params.supportedFocusModes ?: emptyList<String>()
            // Continuous picture is preferred; auto is the fallback, and it needs the one-off
            // autoFocus call in startPreview.
            val mode = listOf(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO)
                .firstOrNull { it in modes }
            if (mode != null) {
                params.focusMode = mode
                cam.parameters = params
            }
        }
        cam.setPreviewCallback(this)
        camera = cam
        // When the surface came first, surfaceCreated found no camera, so the preview starts here.
        surfaceHolder?.let { startPreview(it) }
    }

    private fun startPreview(holder: SurfaceHolder) {
        val cam = camera ?: return
        try {
            cam.setPreviewDisplay(holder)
            cam.startPreview()
            // Auto mode focuses only when asked, so one request is sent once the preview runs, and
            // its result is ignored.
            if (cam.parameters.focusMode == Camera.Parameters.FOCUS_MODE_AUTO) cam.autoFocus { _, _ -> }
        } catch (e: Exception) {
            // A failure to attach the surface or start the preview is only logged, and the screen
            // stays open with no preview.
            Log.e(TAG, "preview could not start", e)
        }
    }

    private fun releaseCamera() {
        // The frame callback is cleared before release so no frame arrives for a released camera.
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        // The camera stays open while the surface is gone, and a new surfaceCreated restarts its
        // preview.
        camera?.stopPreview()
    }

    /**
     * Decodes one NV21 frame; a frame with no readable barcode is skipped and the next one tried.
     */
    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        // The found check drops frames that were already queued after the first decode.
        if (found || data == null || cam == null) return
        val size = cam.parameters.previewSize
        // PlanarYUVLuminanceSource reads only the NV21 Y plane, the first width × height bytes; a
        // shorter buffer is skipped, for example one under 307200 bytes at 640 × 480.
        if (data.size < size.width * size.height) return
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // ReaderException covers not-found, checksum and format failures, so an unreadable
            // frame just waits for the next one.
            return
        } finally {
            // Resets the state that decodeWithState keeps between calls, after success and failure
            // alike.
            reader.reset()
        }
        found = true
        // Released here rather than only in onPause, so no further frame is delivered.
        releaseCamera()
        setResult(RESULT_OK, Intent().putExtra("Barcode", Barcode().apply { displayValue = text }))
        finish()
    }

    companion object {
        private const val TAG = "BarcodeCapture"
        /**
         * Lets onRequestPermissionsResult tell this activity's own camera request apart from any
         * other.
         */
        private const val RC_CAMERA = 2
    }
}
