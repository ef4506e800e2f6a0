/*
 * Shows a CameraX preview inside a fragment and runs an object detector over the analysis frames,
 * reporting the hits as JSON. Once camera permission is granted and the view finder is laid out,
 * bindCameraUseCases binds a preview and an analysis use case to the view lifecycle. Each frame
 * becomes a 300 by 300 bitmap on the analyzer thread, and detection then runs on the "inference"
 * thread. The isProcessing flag makes the analyzer drop frames while a detection is pending, and
 * boxes are scaled to the web view size before scanObjectDetector.onFoundObjects receives them.
 * createDetector and scanObjectDetector must be set before the first frame arrives.
 */
package fr.cynenex.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.hardware.display.DisplayManager
import android.media.Image
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Rational
import android.util.Size
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.ByteArrayOutputStream
import java.util.Vector

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CameraXFragment : Fragment() {

    private lateinit var container: ConstraintLayout
    /**
     * Target size that toJsonObject scales boxes into; while both stay 0, every reported box
     * collapses to zero position and size.
     */
    var widthWebView: Int = 0
    var heightWebView: Int = 0

    private lateinit var handler: Handler
    private lateinit var handlerThread: HandlerThread
    /**
     * Set only by createDetector; as lateinit, reading it earlier in the analyzer, getLabels or
     * onDestroy throws.
     */
    internal lateinit var detector: Classifier
    private lateinit var viewFinder: TextureView
    private lateinit var broadcastManager: LocalBroadcastManager
    /**
     * Set when the analyzer takes a frame and cleared only when the inference runnable ends, so
     * one detection is pending at a time and frames arriving meanwhile are dropped.
     */
    internal var isProcessing = false
    private lateinit var displayManager: DisplayManager
    /**
     * Display the view finder sits on, recorded once it is laid out; displayListener ignores
     * changes on any other display.
     */
    private var displayId: Int = -1
    private var lensFacing: CameraX.LensFacing = CameraX.LensFacing.BACK
    private var preview: Preview? = null
    private var recognizeImageAnalyzer: ImageAnalysis? = null
    private var analyzerThread: HandlerThread? = null
    /**
     * Receives each frame's JSON result; it must be assigned from outside before the first result
     * is delivered.
     */
    lateinit var scanObjectDetector: ScanObjectDetectorPlugin
    /**
     * Side of the square bitmap fed to the detector, and the coordinate space its boxes come back
     * in.
     */
    private val TF_OD_API_INPUT_SIZE = 300
    /**
     * Results scoring below this are left out of the JSON.
     */
    internal val MINIMUM_CONFIDENCE_TF_OD_API = 0.75f
    private val TF_OD_API_IS_QUANTIZED = true

    private val REQUEST_CODE_PERMISSIONS = 10

    private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained across configuration changes, so onCreate and onDestroy run once while views
        // are created and destroyed around them.
        retainInstance = true
        isProcessing = false

        // Detection gets its own thread so that slow inference does not hold up frame delivery on
        // the analyzer thread.
        handlerThread = HandlerThread("inference")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clear image analyzer
        CameraX.unbindAll()
        // Quits the thread started in buildRecognizeImageAnalyzer; a new one is made when the view
        // is recreated and the camera bound again.
        analyzerThread?.quitSafely()

        // Unregister the display listener
        displayManager.unregisterDisplayListener(displayListener)
        CameraX.unbindAll()
    }

    // The instance is retained, so a new view (a rotation) keeps the thread and the detector made
    // in onCreate and createDetector: they are released only here.
    override fun onDestroy() {
        super.onDestroy()
        handlerThread.quitSafely()
        try {
            // Waiting for the thread to end lets a detection already running finish before the
            // detector is closed below.
            handlerThread.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        detector.close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout here and the view id in onViewCreated are looked up by name at runtime in the
        // app's package rather than through R constants.
        return inflater.inflate(resources.getIdentifier("fragment_camera", "layout", context?.applicationContext?.packageName), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout root must be a ConstraintLayout, or this cast throws.
        this.container = view as ConstraintLayout
        viewFinder = container.findViewById<TextureView>(resources.getIdentifier("view_finder", "id", context?.applicationContext?.packageName))!!
        broadcastManager = LocalBroadcastManager.getInstance(view.context)

        displayManager = viewFinder.context
            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // With a null handler the callbacks are delivered on the looper of the calling thread,
        // here the main thread.
        displayManager.registerDisplayListener(displayListener, null)

        // Wait for the views to be properly laid out
        if (allPermissionsGranted()) {
            // Posting defers the work until the view is attached, so display is non-null for the
            // id and for the rotation read in bindCameraUseCases.
            viewFinder.post {
                displayId = viewFinder.display.displayId
                bindCameraUseCases()
            }
        } else {
            // The answer arrives in onRequestPermissionsResult, which binds the camera the same
            // way when permission is granted.
            requestPermissions(REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    private fun allPermissionsGranted(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Other request codes are ignored; on refusal only a toast is shown and the camera stays
        // unbound.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                viewFinder.post {
                    displayId = viewFinder.display.displayId
                    bindCameraUseCases()
                }
            } else {
                Toast.makeText(
                    context,
                    "Permissions not granted by the user.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun bindCameraUseCases() {
        // Create configuration object for the viewfinder use case
        val previewConfig = PreviewConfig.Builder().apply {
            setLensFacing(lensFacing)
            setTargetRotation(viewFinder.display.rotation)
            // Asks for a square 640 by 640 preview; CameraX treats these as targets and may pick
            // the nearest supported size.
            setTargetAspectRatio(Rational(1, 1))
            setTargetResolution(Size(640, 640))
        }.build()

        // Build the viewfinder use case
        preview = AutoFitPreviewBuilder.build(previewConfig, viewFinder)

        recognizeImageAnalyzer = buildRecognizeImageAnalyzer()

        // Bind use cases to lifecycle
        CameraX.bindToLifecycle(viewLifecycleOwner, preview, recognizeImageAnalyzer)
    }

    private fun buildRecognizeImageAnalyzer(): ImageAnalysis {
        val imageAnalysisConfig = ImageAnalysisConfig.Builder().apply {
            // Each call starts a new analyzer thread for the frame callbacks, quit in onDestroyView.
            val analyzerThread = HandlerThread("image analyzer")
            analyzerThread.start()
            this@CameraXFragment.analyzerThread = analyzerThread
            setCallbackHandler(
                Handler(
                    analyzerThread.looper
                )
            )
            // Only the newest frame is handed over, so frames arriving during a slow analysis are
            // not queued.
            setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
        }.build()

        val analysis = ImageAnalysis(imageAnalysisConfig)

        analysis.analyzer = ImageAnalysis.Analyzer { image, rotationDegrees ->
            if (!isProcessing) {
                isProcessing = true
                // Sizes come from the unrotated frame; toJsonObject swaps them itself when
                // rotationDegrees is 90 or 270.
                val imageWidth = image.image!!.width
                val imageHeight = image.image!!.height
                // Conversion runs on the analyzer thread, and only the finished bitmap is passed
                // to the inference thread.
                val bitmap: Bitmap? = image.image?.let { toBitmap(it, rotationDegrees) }

                runInBackground(Runnable {
                    if (bitmap != null) {

                        val jObj = JSONObject()
                        val arrayJson = JSONArray()
                        // Runs on the inference thread; boxes come back in the 300 by 300 input
                        // space.
                        val results = detector.recognizeImage(bitmap)
                        for (result in results) {
                            // Entries without a location or below the threshold are skipped, so
                            // detectedObjects can be empty, and the result is still sent.
                            if (result.location == null || result.confidence < MINIMUM_CONFIDENCE_TF_OD_API) {
                                continue
                            }
                            arrayJson.put(toJsonObject(result, imageWidth, imageHeight, rotationDegrees))
                        }
                        jObj.put("detectedObjects", arrayJson)
                        jObj.put("timeInfer", detector.totalLatency)

                        scanObjectDetector.onFoundObjects(jObj)
                    }
                    // Cleared even when no bitmap was made, so the analyzer accepts the next
                    // frame.
                    isProcessing = false
                })
            }
        }

        return analysis
    }

    /**
     * Maps a box from detector input coordinates to web view coordinates. Example: a 640 by 480
     * frame at rotation 90 counts as 480 wide and 640 high; a box left of 150 is scaled by 480/300
     * to 240, then by widthWebView/480, so with a web view 1080 wide it lands at 540. On a
     * JSONException the partly filled object is still returned.
     */
    internal fun toJsonObject(recognition: Classifier.Recognition, widthImage: Int, heightImage: Int, rotation: Int) : JSONObject {
        val newJsonObject = JSONObject()
        try {
            val jsonBoundingBox = JSONObject()
            val location = RectF(recognition.location)

            var newWidthImage = widthImage
            var newHeightImage = heightImage
            // For 90 and 270 the frame's width and height are exchanged. For 0 and 180 they are
            // kept.
            if (rotation == 90 || rotation == 270) {
                newWidthImage = heightImage
                newHeightImage = widthImage
            }
            val matrixOutToCrop = Matrix()
            matrixOutToCrop.postScale(
                newWidthImage.toFloat() / TF_OD_API_INPUT_SIZE,
                newHeightImage.toFloat() / TF_OD_API_INPUT_SIZE
            )
            matrixOutToCrop.mapRect(location)

            val matrixCropToOut = Matrix()
            matrixCropToOut.postScale(
                widthWebView / newWidthImage.toFloat(),
                heightWebView / newHeightImage.toFloat()
            )
            matrixCropToOut.mapRect(location)

            jsonBoundingBox.put("x", location.left)
            jsonBoundingBox.put("y", location.top)
            jsonBoundingBox.put("width", location.width())
            jsonBoundingBox.put("height", location.height())

            newJsonObject.put("boundingBox", jsonBoundingBox)
            newJsonObject.put("categoryName", recognition.title)
            newJsonObject.put("categoryScore", recognition.confidence)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return newJsonObject
    }

    @Synchronized
    internal fun runInBackground(runnable: Runnable) {
        handler.post(runnable)
    }

    internal fun toBitmap(image: Image, rotation: Int) : Bitmap {
        val planes = image.planes

        // For a YUV_420_888 frame, plane 0 holds luma and planes 1 and 2 hold the two chroma
        // components.
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer

        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        val nv21 = ByteArray(ySize + uSize + vSize)
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val baos = ByteArrayOutputStream()
        // JPEG at quality 50 serves as the route from NV21 to a Bitmap: the whole frame is
        // compressed, then decoded back below.
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, baos)
        val imageBytes = baos.toByteArray()

        var bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        // Scaling to 300 by 300 ignores the aspect ratio, and rotating that square afterwards
        // keeps it 300 by 300, so the detector always gets its input size.
        bitmap = Bitmap.createScaledBitmap(bitmap, TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, true)

        val matrix = Matrix()
        // Only 90, 180 and 270 rotate the bitmap. Any other value leaves it as is.
        if (rotation == 90) {
            matrix.postRotate(90f)
        } else {
            if (rotation == 180 || rotation == 270) {
                matrix.postRotate(rotation.toFloat())
            }
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        return bitmap
    }

    fun autoFlashLight() {
    }

    fun turnOffFlashLight() {
        // preview stays null until the camera is bound, so before that both torch calls do
        // nothing.
        preview?.enableTorch(false)
    }

    fun turnOnFlashLight() {
        preview?.enableTorch(true)
    }

    fun createDetector(){
        // Must run before any frame is analysed; the retained instance keeps this detector across
        // new views, and onDestroy closes it.
        detector = ScanDetection.getInstance().create(
                TF_OD_API_INPUT_SIZE,
                TF_OD_API_IS_QUANTIZED
        )
    }

    fun getLabels() : Vector<String> {
        // Throws if createDetector has not run yet.
        return detector.getLabels()
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        // Returns Unit when the fragment has no view. For the tracked display it passes the new
        // rotation to both use cases, so later frames report rotationDegrees for the current
        // screen orientation.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == this@CameraXFragment.displayId) {

                preview?.setTargetRotation(view.display.rotation)
                recognizeImageAnalyzer?.setTargetRotation(view.display.rotation)

            }
        } ?: Unit
    }
}
