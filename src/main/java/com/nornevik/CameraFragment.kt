/*
 * Runs a camera screen that streams the first listed camera into both an on-screen texture and an
 * H.264 encoder whose output packets go into a RingBuffer, and a press of the record button later
 * asks that buffer to save a clip. Opening follows the texture: openCamera sizes the view, builds
 * the encoder and ring buffer, then opens the device; the state callback creates a session, and
 * the session callback starts an auto-exposure repeating request. A press switches to a
 * fixed-exposure request derived from the last capture result, and a timer 1.5 s later builds a
 * Capture and hands it to the ring buffer; onFileSaveComplete stores it in the view model and
 * returns to auto exposure. Alongside, rotation-vector events track the heading and show a
 * hold-steady warning on fast turns, while fused location updates supply the capture's position.
 */
package com.nornevik

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.location.Location
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.amplifyframework.core.Amplify
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.nornevik.databinding.FragmentCaptureBinding
import com.nornevik.login.LoginActivity
import com.nornevik.model.Capture
import com.nornevik.model.CaptureListViewModel
import com.nornevik.model.CaptureState
import com.nornevik.onboarding.OnboardingActivity
import com.nornevik.util.CompareSizesByArea
import com.nornevik.util.RingBuffer
import java.io.IOException
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements SensorEventListener for heading tracking and RingBuffer.OnFileSaveCompleteListener so
 * it can be handed to the RingBuffer it creates in openCamera.
 */
class CameraFragment : Fragment(), SensorEventListener, RingBuffer.OnFileSaveCompleteListener {

    private var _binding: FragmentCaptureBinding? = null
    /**
     * Non-null view of _binding; reading it before onCreateView, or whenever _binding is null,
     * throws a NullPointerException.
     */
    private val binding get() = _binding!!
    private val model: CaptureListViewModel by activityViewModels()

    private lateinit var cameraManager: CameraManager
    private lateinit var cameraId: String
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private lateinit var previewRequestBuilder: CaptureRequest.Builder

    private var encoder: MediaCodec? = null
    private lateinit var encoderSurface: Surface
    private var previewSurface: SurfaceTexture? = null

    private lateinit var cameraCharacteristics: CameraCharacteristics
    private var sensorOrientation: Int? = 0
    private lateinit var sensitivityRange: Range<Int>
    private lateinit var exposureRange: Range<Long>
    private lateinit var targetFpsRange: Range<Int>
    /**
     * Shortest exposure the fixed-exposure path aims for, set in onAttach; Delegates.notNull makes
     * any read before that throw.
     */
    private var targetExposureTimeNano by Delegates.notNull<Long>()
    private var lastAECompensation = 0

    /**
     * Last values reported by captureCallback on the camera thread; calculateOptimalExposureParams
     * and startFixedExposureCapture read them, and all stay 0 until the first capture result
     * arrives.
     */
    private var lastCaptureSensitivity = 0
    private var lastCaptureExposureTime = 0L
    private var lastCaptureFrameDuration = 0L

    /**
     * Stays 0 (off) unless openCamera finds LENS_OPTICAL_STABILIZATION_MODE_ON among the lens's
     * modes.
     */
    private var opticalStabilisationMode = 0
    /**
     * Set when a fixed-exposure capture starts and cleared by the delayed save task or by
     * onResume.
     */
    private var isCapturing = false

    /**
     * Started at construction; its handler receives capture-session and per-frame capture
     * callbacks so they run off the main thread, and onDestroy quits it.
     */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)

    private var flashAnimation: AlphaAnimation? = null
    private var slowFadeAnimation: AlphaAnimation? = null
    private var syncIconAnimation: RotateAnimation? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var currentLocation: Location? = null

    private val navController by lazy { findNavController() }
    private var heading = 0f
    private var initialBearing = 0f
    private var lastHeading = 0f
    private var rotationSensor: Sensor? = null
    private lateinit var sensorManager: SensorManager
    private var initialOrientation = floatArrayOf(0f, 0f, 1f)
    private var currentOrientation = floatArrayOf(0f, 0f, 1f)
    private var timeOfLastBearingUpdate = System.currentTimeMillis() * 1000

    private var videoStartTime: OffsetDateTime = OffsetDateTime.now()

    /**
     * One permit guards camera open and close: openCamera takes it, a cameraStateCallback method
     * hands it back, and closeCamera waits for it, so a close cannot run while an open is still
     * pending.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    private lateinit var ringBuffer: RingBuffer

    /**
     * Seconds of video passed to the RingBuffer; it also sets the flash animation's length.
     */
    private var totalBufferDuration = 2f

    /**
     * Runs the delayed save of a capture; captureDelayTimerTask keeps the last scheduled task so
     * navigation, sign-out, pause and destroy can cancel it.
     */
    private var captureDelayTimer = Timer("CaptureDelay")
    private var captureDelayTimerTask: TimerTask? = null

    /**
     * Runs the 2 s hold-off after which the movement warning may be dismissed.
     */
    private var headingDelayTimer = Timer("HeadingDelayTimer")
    private var headingDelayTimerTask: TimerTask? = null

    private lateinit var movementSnackbar: Snackbar
    /**
     * False while the movement warning must stay on screen; the heading timer task turns it back
     * to true.
     */
    private var canDismissMovementWarning = true

    /**
     * Reads the fixed camera facts once: the first camera ID, its sensitivity and exposure ranges
     * and its fastest constant frame rate.
     */
    @SuppressLint("MissingPermission")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        cameraManager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraId = cameraManager.cameraIdList[0]
        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)

        cameraCharacteristics.let { chars ->
            sensitivityRange = chars[CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE]!!
            exposureRange = chars[CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE]!!
            // A sensor minimum of 13,000 ns gives a target of 1,000,000 ns (1 ms), while a sensor
            // whose minimum is 2 ms gets 2 ms.
            targetExposureTimeNano = max(exposureRange.lower, TARGET_EXPOSURE_TIME_NANO)

            val fpsRanges = chars[CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES]!!
            // Only ranges with equal bounds give a constant frame rate, and of those the fastest
            // wins: [15,30], [30,30] and [60,60] yield [60,60]. If no such range is listed, taking
            // index 0 of the empty list throws.
            targetFpsRange = fpsRanges.filter { it.lower == it.upper }.sortedByDescending { it.upper }[0]
        }
    }

    /**
     * Waits for the preview texture to exist, then opens the camera with its size; size changes
     * are ignored, and returning true from onSurfaceTextureDestroyed lets the view release the
     * texture.
     */
    private val surfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            previewSurface = texture
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(
            texture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            // Do nothing
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            // Do nothing
        }
    }

    /**
     * Prepares everything the session needs before asking CameraManager to open the device:
     * preview size and view layout, display transform, stabilisation, the encoder and a fresh
     * RingBuffer built on the encoder's format. The permit taken here is returned only by
     * cameraStateCallback or by the catch blocks.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {

        if (requireActivity().isFinishing) return

        try {
            // Gives up after 3 s with a RuntimeException if an earlier open or close still holds
            // the permit.
            if (!cameraOpenCloseLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }

            val map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: throw RuntimeException("Cannot get available preview/video sizes")

            val previewSize = chooseBestPreviewSize(map.getOutputSizes(SurfaceTexture::class.java))

            val layoutParams = binding.previewTexture.layoutParams

            // Integer division picks the branch: a 1080×2340 view gives 0, so it becomes
            // 4160×2340; 2340×1080 gives 2, so it becomes 2340×1316; 1920×1080 gives 1 and keeps
            // its size.
            when {
                width / height < 1 -> {
                    // Cap height and calculate width based on target 16:9 aspect ratio.
                    layoutParams.width = height * 16 / 9
                    layoutParams.height = height
                }
                width / height > 1 -> {
                    // Cap width and calculate height based on target 16:9 aspect ratio.
                    layoutParams.width = width
                    layoutParams.height = width * 9 / 16
                }
                else -> {
                    layoutParams.width = width
                    layoutParams.height = height
                }
            }

            sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)

            configureTransform(previewSize)

            // Turns on optical stabilisation only when the lens lists that mode; otherwise the
            // field keeps its earlier value.
            cameraCharacteristics.let { camChars ->
                camChars[CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION]?.let { stabilizationModes ->
                    for (mode in stabilizationModes) {
                        if (mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                            opticalStabilisationMode = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                            break
                        }
                    }
                }
            }

            // Must run before the ring buffer is built and before the device opens, since
            // RingBuffer takes the returned format and the session needs encoderSurface.
            val format = setUpMediaCodec(previewSize.width, previewSize.height)

            ringBuffer = RingBuffer(
                TARGET_BIT_RATE,
                targetFpsRange.upper,
                totalBufferDuration,
                format,
                this@CameraFragment
            )

            // With a null handler the state callback runs on the calling thread's looper, which is
            // the main thread when called from onResume or the texture listener.
            cameraManager.openCamera(cameraId, cameraStateCallback, null)
        } catch (e: CameraAccessException) {
            // The permit taken above is returned, as no state callback will come for this open.
            cameraOpenCloseLock.release()
            showToast("Cannot access the camera.")
            requireActivity().finish()
        } catch (e: NullPointerException) {
            cameraOpenCloseLock.release()
            showToast("Cannot access the camera.")
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }
    }

    /**
     * Blocks until no open is pending, closes the session and then the device, and always returns
     * the permit in finally; the fields still hold the closed objects afterwards.
     */
    private fun closeCamera() {
        Log.d(TAG, "Close Camera")
        try {
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            cameraDevice?.close()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Each outcome returns the permit taken in openCamera; only onOpened keeps the device and
     * moves on to creating a session, while disconnect and error just close it.
     */
    private val cameraStateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            cameraOpenCloseLock.release()
            this@CameraFragment.cameraDevice = cameraDevice
            startCaptureSession()
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraOpenCloseLock.release()
            cameraDevice.close()
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            cameraOpenCloseLock.release()
            cameraDevice.close()
        }
    }

    /**
     * Closes any previous session, then asks for one with two outputs, the preview texture and the
     * encoder's input surface, with callbacks on the camera thread. Nothing is created if no
     * device is stored.
     */
    private fun startCaptureSession() {
        captureSession?.close()

        val previewSurface = Surface(binding.previewTexture.surfaceTexture)

        cameraDevice?.let { cam ->
            cam.createCaptureSession(
                listOf(previewSurface, encoderSurface),
                captureSessionStateCallback,
                cameraHandler
            )
        }
    }

    /**
     * onConfigured runs on the camera thread, so the session is saved there and the request is
     * started on the UI thread, where the views it touches live. A failed configuration only shows
     * a toast.
     */
    private val captureSessionStateCallback = object: CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            captureSession = session
            requireActivity().runOnUiThread {
                startAutoExposureCapture()
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            showToast("Failed to configure camera session.")
        }
    }

    /**
     * Starts the repeating auto-exposure request that both shows the preview and feeds the
     * encoder, and re-enables the record button; it is the idle state entered after each new
     * session and after each save. It returns early if the texture is not ready.
     */
    private fun startAutoExposureCapture() {
        if (!binding.previewTexture.isAvailable) {
            Log.d(TAG, "Attempted to start preview without a cameraDevice or texture.")
            return
        }

        try {
            // Enable record button
            enableImageButton(binding.captureButton, captureButtonListener)

            // The reference orientation is reset from the latest sensor reading each time a
            // request starts.
            initialOrientation = currentOrientation.copyOf()

            // Create a new preview request, using the TEMPLATE_PREVIEW template capture configuration
            val captureRequestBuilder =
                cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

            captureRequestBuilder.let { builder ->
                // Set up Surface for the ViewFinder
                builder.addTarget(Surface(this.previewSurface))

                // Set up Surface for the MediaCodec
                builder.addTarget(encoderSurface)

                // Enable continuous autofocus
                builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                )

                // Auto exposure lets the device pick sensitivity and exposure time;
                // captureCallback records them for the later fixed-exposure step.
                builder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON)

                builder.set(
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    opticalStabilisationMode)

                previewRequestBuilder = builder

                // Finally, we start displaying the camera preview.
                captureSession?.setRepeatingRequest(
                    previewRequestBuilder.build(),
                    captureCallback,
                    cameraHandler
                )
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Same outputs and focus as the auto path, but with auto exposure off and sensitivity,
     * exposure time and frame duration set by hand. The record button stays disabled until
     * onFileSaveComplete restarts auto exposure.
     */
    private fun startFixedExposureCapture() {
        if (!binding.previewTexture.isAvailable) {
            Log.d(TAG, "Attempted to start preview without a cameraDevice or texture.")
            return
        }

        try {
            isCapturing = true

            // Disable record button
            disableImageButton(binding.captureButton)

            initialOrientation = currentOrientation.copyOf()

            // Derived from the last auto-exposure result; see calculateOptimalExposureParams.
            val (sensitivity, exposureTime) = calculateOptimalExposureParams()

            // Create a new preview request, using the TEMPLATE_PREVIEW template capture configuration
            val captureRequestBuilder =
                cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

            captureRequestBuilder.let { builder ->
                // Set up Surface for the ViewFinder
                builder.addTarget(Surface(this.previewSurface))

                // Set up Surface for the MediaCodec
                builder.addTarget(encoderSurface)

                // Enable continuous autofocus
                builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                )

                builder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF)

                builder.set(
                    CaptureRequest.SENSOR_SENSITIVITY,
                    sensitivity)

                builder.set(
                    CaptureRequest.SENSOR_EXPOSURE_TIME,
                    exposureTime)

                // Reusing the last reported frame duration keeps the frame timing of the
                // auto-exposure stream.
                builder.set(
                    CaptureRequest.SENSOR_FRAME_DURATION,
                    lastCaptureFrameDuration)

                builder.set(
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    opticalStabilisationMode)

                previewRequestBuilder = builder

                // Finally, we start displaying the camera preview.
                captureSession?.setRepeatingRequest(
                    previewRequestBuilder.build(),
                    captureCallback,
                    cameraHandler
                )
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Runs on the camera thread for every completed frame of either repeating request; each key
     * present in the result overwrites its stored value, then the three numbers are shown on the
     * UI thread.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)
                ?.let {
                    lastAECompensation = it
                }

            // Get last used capture parameters
            result.get(CaptureResult.SENSOR_SENSITIVITY)
                ?.let {
                    lastCaptureSensitivity = it
                }

            result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                ?.let {
                    lastCaptureExposureTime = it
                }

            result.get(CaptureResult.SENSOR_FRAME_DURATION)
                ?.let { lastCaptureFrameDuration = it }

            requireActivity().runOnUiThread {
                binding.textIso.text = lastCaptureSensitivity.toString()
                binding.textExposureTime.text = lastCaptureExposureTime.toString()
                binding.textAeCompensation.text = lastAECompensation.toString()
            }
        }
    }

    /**
     * Calls performClick for accessibility, then hands the event to recordButtonOnTouchListener;
     * enableImageButton and disableImageButton attach and remove it.
     */
    private val captureButtonListener  = View.OnTouchListener { view, event ->
        view.performClick()
        recordButtonOnTouchListener(event)
    }

    /**
     * Keeps the product of sensitivity and exposure time from the last auto-exposure frame while
     * cutting exposure toward the target. With a sensitivity range of 100–3200 and a 1 ms target:
     * 100 at 8 ms gives adjustment 0.125, ideal 800, so 800 at 1 ms; 800 at 16 ms gives ideal
     * 12,800, clamped to 3200, so exposure becomes 16 ms ÷ 4 = 4 ms. At or below the target both
     * values return unchanged, which is (0, 0) before any result has arrived.
     */
    private fun calculateOptimalExposureParams(): Pair<Int, Long> {
        val sensitivity: Int
        var exposureTime = lastCaptureExposureTime

        if (lastCaptureExposureTime > targetExposureTimeNano) {
            Log.d(TAG, "Camera adjustment required.")

            val requiredExposureAdjustment =
                targetExposureTimeNano.toFloat() / lastCaptureExposureTime

            val idealSensitivity = lastCaptureSensitivity / requiredExposureAdjustment
            sensitivity = MathUtils.clamp(
                idealSensitivity,
                sensitivityRange.lower.toFloat(),
                sensitivityRange.upper.toFloat()).toInt()

            val sensitivityAdjustment =
                sensitivity.toFloat() / lastCaptureSensitivity

            // Recomputed from the clamped sensitivity rather than set to the target, so a clamp
            // lengthens exposure instead of darkening the frame.
            exposureTime = (lastCaptureExposureTime / sensitivityAdjustment).toLong()
        } else {
            sensitivity = lastCaptureSensitivity
        }

        Log.d(TAG, "New exposure time: $exposureTime")

        return Pair(sensitivity, exposureTime)
    }

    /**
     * Keeps sizes that are exactly 16:9 in integer arithmetic and at least 1080 high, such as
     * 1920×1080 and 3840×2160 but not 1440×1080, and returns the smallest of them by
     * CompareSizesByArea; with none it falls back to the largest of all choices by the same
     * comparator.
     */
    private fun chooseBestPreviewSize(choices: Array<Size>): Size {
        val bigEnough = mutableListOf<Size>()

        for (option in choices) {
            if (option.width == option.height * 16 / 9 &&
                option.height >= 1080
            ) {
                bigEnough.add(option)
            }
        }

        return if (bigEnough.isNotEmpty()) Collections.min(bigEnough, CompareSizesByArea())
        else choices.toList().run { Collections.max(this, CompareSizesByArea()) }
    }

    /**
     * Only rotations of 90 and 270 change the matrix: the portrait-swapped preview rect is centred
     * on the view, mapped, scaled to cover the view and rotated by 90 × (rotation − 2), which is
     * −90° for ROTATION_90 (1) and 90° for ROTATION_270 (3). Any other rotation, or a null
     * display, leaves the identity matrix.
     */
    private fun configureTransform(previewSize: Size) {
        val activity = requireActivity()

        val rotation: Int? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display?.rotation
            } else {
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.rotation
            }

        val matrix = Matrix()

        val viewRect = RectF(
            0F,
            0F,
            binding.previewTexture.width.toFloat(),
            binding.previewTexture.height.toFloat()
        )

        // Video natively in landscape so flip for portrait mode
        val previewRect = RectF(0F, 0F, previewSize.height.toFloat(), previewSize.width.toFloat())

        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        if (rotation != null && (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation)) {
            previewRect.offset(centerX - previewRect.centerX(), centerY - previewRect.centerY())
            matrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL)

            // The larger ratio is used so the preview fills the view on both axes, cropping along
            // the other.
            val scale = max(
                (binding.previewTexture.height.toFloat() / previewSize.height),
                (binding.previewTexture.width.toFloat() / previewSize.width)
            )

            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate(90 * (rotation - 2).toFloat(), centerX, centerY)
        }

        binding.previewTexture.setTransform(matrix)
    }

    /**
     * Keeps only the newest fix; the save task reads it, so a capture made before any fix has null
     * position fields.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            currentLocation = locationResult.lastLocation
        }
    }

    /**
     * The observer has no body; registering it keeps the user's capture list observed while the
     * view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        model.allCapturesForCurrentUser.observe(viewLifecycleOwner) {
        }

        _binding = FragmentCaptureBinding.inflate(inflater, container, false)

        return binding.root

    }

    /**
     * Each resume disables the record button, requests high-accuracy location every 10 s on the
     * main looper, listens to the rotation sensor, and either opens the camera now or waits for
     * the texture listener.
     */
    @SuppressLint("MissingPermission")
    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        // Clears a capture flag left set by a save task that was cancelled during pause.
        isCapturing = false

        // Keep the record button disabled until the preview is running
        disableImageButton(binding.captureButton)

        val locationRequest = LocationRequest().setInterval(10000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper())

        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL)

        if (binding.previewTexture.isAvailable) {
            openCamera(binding.previewTexture.width, binding.previewTexture.height)
        } else {
            binding.previewTexture.surfaceTextureListener = surfaceTextureListener
        }
    }

    /**
     * Stops location and sensor updates and cancels a pending save, then closes the camera on a
     * background coroutine, since closeCamera blocks on the lock.
     */
    override fun onPause() {
        super.onPause()

        Log.d(TAG, "Paused camera.")
        fusedLocationClient.removeLocationUpdates(locationCallback)
        sensorManager.unregisterListener(this)
        captureDelayTimerTask?.cancel()

        CoroutineScope(Dispatchers.Default).launch {
            closeCamera()
        }
    }

    /**
     * The back-press callback is registered disabled, so it does not handle back presses until
     * enabled; the animations and the location and sensor services used by onResume are also built
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireActivity().onBackPressedDispatcher.addCallback(this, false) {
            requireActivity().moveTaskToBack(true)
        }

        createAnimations()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    }

    /**
     * Fills the username from the "prefs" store, wires the top buttons, restores the pro-mode
     * toggle and builds the movement warning snackbar.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = requireActivity().getSharedPreferences("prefs", MODE_PRIVATE)

        binding.textUsername.text =
            resources.getString(
                R.string.username,
                prefs.getString(getString(R.string.pref_username), null))

        binding.accountIcon.setOnClickListener {
            showAccountPopupMenu(it)
        }

        binding.reportsButton.setOnClickListener {
            gotToReports()
        }

        binding.helpButton.setOnClickListener {
            showHelp()
        }

        binding.videoLibraryButton.setOnClickListener {
            gotToVideoLibrary()
        }

        val proModeEnabledStr = getString(R.string.pro_mode_enabled)
        val enabled = prefs.getBoolean(proModeEnabledStr, false)

        binding.modeToggleButton.isChecked = enabled

        // Each click saves the new toggle state and recolours the label; the save task reads the
        // toggle itself, not the preference.
        binding.modeToggleButton.setOnClickListener {
            if (binding.modeToggleButton.isChecked) {
                val editor = prefs.edit()
                editor.putBoolean(proModeEnabledStr, true)
                editor.apply()
                binding.textProMode.setTextColor(resources.getColor(R.color.red))
                showToast("Pro mode enabled.")
            } else {
                val editor = prefs.edit()
                editor.putBoolean(proModeEnabledStr, false)
                editor.apply()
                binding.textProMode.setTextColor(resources.getColor(R.color.gray500))
                showToast("Pro mode disabled.")
            }
        }

        val snackbarColor = requireContext().getColor(R.color.gray800)
        // Stays shown indefinitely until onSensorChanged dismisses it.
        movementSnackbar = Snackbar
            .make(binding.snackbarLayout, R.string.hold_steady_instruction, Snackbar.LENGTH_INDEFINITE)
            .setAnimationMode(Snackbar.ANIMATION_MODE_FADE)
            .setBackgroundTint(snackbarColor)

        val sbView =movementSnackbar.view
        val textView = sbView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
    }

    /**
     * Cancels a pending save before closing the camera and releasing the encoder, then stops both
     * timers and the camera thread; here closeCamera blocks the main thread until any pending open
     * returns the permit.
     */
    override fun onDestroy() {
        Log.d(TAG, "Destroying camera fragment.")
        super.onDestroy()
        captureDelayTimerTask?.cancel()
        closeCamera()
        encoder?.release()
        captureDelayTimer.cancel()
        headingDelayTimer.cancel()
        cameraThread.quitSafely()
    }

    /**
     * Cancels a pending save, then signs out through Amplify Auth; success opens LoginActivity and
     * failure is only logged.
     */
    private fun onSignOut() {
        captureDelayTimerTask?.cancel()

        Amplify.Auth.signOut(
            {
                startActivity(Intent(requireActivity(), LoginActivity::class.java))
            },
            {
                Log.e("AuthQuickstart", it.toString())
            }
        )
    }

    /**
     * Cancels a pending save before leaving for the capture list.
     */
    private fun gotToVideoLibrary() {
        captureDelayTimerTask?.cancel()
        navController.navigate(R.id.action_cameraFragment_to_captureListFragment)
    }

    /**
     * Cancels a pending save before leaving for the reports list.
     */
    private fun gotToReports() {
        captureDelayTimerTask?.cancel()
        navController.navigate(R.id.action_cameraFragment_to_locationSummaryListFragment)
    }

    private fun showHelp() {
        startActivity(Intent(requireContext(), OnboardingActivity::class.java))
    }

    /**
     * Handles a record press: locks exposure, notes the heading and start time, then schedules a
     * task that after VIDEO_POST_BUFFER_TIME (1.5 s, so 1500 ms) builds the Capture record and
     * asks the ring buffer to save it.
     */
    private fun captureSnapshot() {
        if (!binding.previewTexture.isAvailable) {
            return
        }

        try {
            startFixedExposureCapture()

            playCaptureFeedback()

            initialBearing = heading
            videoStartTime = OffsetDateTime.now()
            // Millisecond precision with a colon-separated offset such as +01:00.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")
            val dateTimeString = videoStartTime.format(formatter)

            // Runs on the CaptureDelay timer thread; location and the toggle are read when it
            // fires, while the bearing and start time were fixed at the press.
            val task = object : TimerTask() {
                override fun run() {
                    isCapturing = false

                    val prefs = requireActivity().getSharedPreferences("prefs", MODE_PRIVATE)

                    val capture = Capture(
                        userEmail = prefs.getString(getString(R.string.pref_username), null),
                        manufacturer = Build.MANUFACTURER,
                        model = Build.MODEL,
                        latitude = currentLocation?.latitude?.toFloat(),
                        longitude = currentLocation?.longitude?.toFloat(),
                        locationStandardUncertaintyMetres = currentLocation?.accuracy,
                        unixTimestamp = videoStartTime.toEpochSecond(),
                        videoStartTime = dateTimeString,
                        deviceBearingDegrees = initialBearing,
                        appVersion = "0.1.82",
                        videoFilename = UUID.randomUUID().toString(),
                        state = CaptureState.PREPARING.name,
                        proMode = binding.modeToggleButton.isChecked,
                        extension = ".mp4")

                    ringBuffer.saveVideo(capture)
                }
            }

            captureDelayTimer.schedule(task,
                (VIDEO_POST_BUFFER_TIME * 1000).toLong())
            // Stored so the pending save can be cancelled; the button is already disabled, so a
            // second press cannot replace it before it fires.
            captureDelayTimerTask = task

        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        }
    }

    private fun playCaptureFeedback() {
    }

    /**
     * flashAnimation lasts 1000 × 2 × 0.5 = 1000 ms with the two-second buffer and holds its end
     * state; the fade pulses 500 ms each way and the sync icon turns once per second, both
     * repeating forever.
     */
    private fun createAnimations() {
        slowFadeAnimation = AlphaAnimation(0.0f, 1.0f)
        slowFadeAnimation?.duration = 500
        slowFadeAnimation?.repeatCount = Animation.INFINITE
        slowFadeAnimation?.repeatMode = Animation.REVERSE

        flashAnimation =
            AlphaAnimation(1.0f, 0.0f)
        flashAnimation?.duration =
            (1000 * totalBufferDuration * 0.5).toLong()
        flashAnimation?.fillAfter = true

        syncIconAnimation =
            RotateAnimation(
                0.0f,
                360.0f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
            )
        syncIconAnimation?.duration = 1000
        syncIconAnimation?.repeatCount = Animation.INFINITE
    }

    /**
     * A disabled button is greyed and has no touch listener, so presses do nothing until
     * enableImageButton restores both.
     */
    private fun disableImageButton(button: ImageView) {
        val disabled = ContextCompat.getColor(requireActivity(), R.color.gray500)
        button.imageTintList = ColorStateList.valueOf(disabled)

        button.setOnTouchListener(null)
    }

    private fun enableImageButton(button: ImageView, onTouchListener: View.OnTouchListener) {
        val enabled = ContextCompat.getColor(requireActivity(), R.color.gray200)
        button.imageTintList = ColorStateList.valueOf(enabled)

        button.setOnTouchListener(onTouchListener)
    }

    /**
     * Only the sign-out item acts; it is disabled at once so a second tap cannot start another
     * sign-out, and every click is reported as handled.
     */
    private fun showAccountPopupMenu(view: View) {
        val popup =
            PopupMenu(view.context, binding.accountIcon)
        popup.inflate(R.menu.account_menu)

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.sign_out -> {
                    it.isEnabled = false
                    onSignOut()
                }
            }
            true
        }
        popup.show()
    }

    /**
     * Only ACTION_DOWN starts a capture; returning true for every action keeps the rest of the
     * gesture on this view.
     */
    private fun recordButtonOnTouchListener(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                captureSnapshot()
            }
        }

        return true
    }

    /**
     * Builds an AVC encoder fed from a surface at TARGET_BIT_RATE and the chosen fixed frame rate.
     * The let block follows MediaCodec's required order: configure, then createInputSurface, then
     * setCallback for asynchronous mode, then start.
     */
    private fun setUpMediaCodec(width: Int, height: Int): MediaFormat {
        // The encoder of an earlier open, with its input surface, is let go before a new one is made.
        encoder?.release()
        if (this::encoderSurface.isInitialized) encoderSurface.release()
        encoder = MediaCodec.createEncoderByType(MIME_TYPE)

        val mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height)

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, TARGET_BIT_RATE)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, targetFpsRange.upper)
        // A 0.2 s key-frame interval gives a key frame every 6 frames at 30 fps or every 12 at 60
        // fps.
        mediaFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 0.2f);

        encoder?.let {
            it.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoderSurface = it.createInputSurface()
            it.setCallback(mediaCodecCallback)
            it.start()
        }

        return mediaFormat
    }

    /**
     * Runs asynchronously; input arrives through encoderSurface, so onInputBufferAvailable only
     * logs, and each encoded output packet goes to the ring buffer.
     */
    private val mediaCodecCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            Log.d(TAG, "Input buffer available")
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo
        ) {
            // Empty buffers, which carry only flags, are skipped, but every buffer is released
            // back to the codec; false means nothing is rendered.
            if (info.size > 0) {
                codec.getOutputBuffer(index)?.let {
                    ringBuffer.addPacket(
                        it,
                        info.flags,
                        info.presentationTimeUs,
                    )
                }
            }

            codec.releaseOutputBuffer(index, false);
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            Log.d(TAG, "Media codec error")
        }

        // The actual output format, which carries the codec-specific data, is passed on to the
        // ring buffer.
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            ringBuffer.setOutputFormat(format)
        }
    }

    /**
     * Listener method for the RingBuffer this fragment was handed to: it adds the saved capture to
     * the shared view model and, on the UI thread, returns to the auto-exposure request, which
     * re-enables the record button.
     */
    override fun onFileSaveComplete(capture: Capture) {
        model.addCapture(capture)

        requireActivity().runOnUiThread {
            startAutoExposureCapture()
        }
    }

    /**
     * Posts to the UI thread so camera-thread and timer callbacks can call it.
     */
    private fun showToast(message: String) {
        requireActivity().runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val TAG = "PreviewFragment"
        const val MIME_TYPE = "video/avc"

        const val VIDEO_PRE_BUFFER_TIME = 0.5f
        /**
         * Delay in seconds between a record press and the save; 1.5 becomes 1500 ms.
         */
        const val VIDEO_POST_BUFFER_TIME = 1.5f

        /**
         * Bits per second for the encoder, also given to RingBuffer.
         */
        const val TARGET_BIT_RATE = 24_576_000
        /**
         * 1 ms in nanoseconds, the exposure the fixed-exposure path aims for.
         */
        const val TARGET_EXPOSURE_TIME_NANO = 1_000_000L
    }

    override fun onAccuracyChanged(p0: Sensor?, p1: Int) {
        // ignore
    }

    /**
     * Computes the azimuth in degrees from the rotation vector with axes remapped to AXIS_Y and
     * AXIS_MINUS_Z, then the turn rate in degrees per second since the last event. Above 20°/s the
     * warning shows or stays and a fresh 2 s hold-off starts; below 20°/s it is dismissed once the
     * hold-off has ended. A rate of exactly 20 changes nothing.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        val now = System.currentTimeMillis()
        val timeDifference = (now - timeOfLastBearingUpdate) / 1000f
        timeOfLastBearingUpdate = now

        val tempRotation = FloatArray(9)

        SensorManager.getRotationMatrixFromVector(tempRotation, event!!.values)
        SensorManager.remapCoordinateSystem(tempRotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_Z, tempRotation)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(tempRotation, orientation)
        // An azimuth of −30° becomes 330° through the adjustment below.
        heading = Math.toDegrees(orientation[0].toDouble()).toFloat() % 360

        if (heading < 0) {
            heading += 360
        }

        var deltaHeading = heading - lastHeading
        if (deltaHeading > 180) {
            deltaHeading = 360 - deltaHeading
        } else if (deltaHeading < -180) {
            deltaHeading += 360
        }
        // A 10° change over 0.2 s is 50°/s, enough to show the warning.
        val headingChangeRate = deltaHeading / timeDifference
        lastHeading = heading

        if (abs(headingChangeRate) > 20) {

            // While the warning is shown, a new fast turn cancels the old hold-off so the 2 s
            // count restarts from now.
            if (movementSnackbar.isShown) {
                headingDelayTimerTask?.cancel()
            } else {
                movementSnackbar.show()
                canDismissMovementWarning = false
            }

            val task = object : TimerTask() {
                override fun run() {
                    canDismissMovementWarning = true
                }
            }

            headingDelayTimer.schedule(task, 2000)
            headingDelayTimerTask = task
        } else if (abs(headingChangeRate) < 20) {
            if (canDismissMovementWarning) {
                if (movementSnackbar.isShown) {
                    Log.d(TAG, "Dismiss")
                    canDismissMovementWarning = false
                    movementSnackbar.dismiss()
                }
            }
        }
    }
}
