/*
 * Runs one of several unrelated jobs, chosen by an integer mode, after casting the untyped target
 * and argument to the types that job expects. The jobs cover lifecycle observer registration,
 * guarded execution, load-request bookkeeping, preview resizing, image encoding, result delivery
 * and camera release. Any mode outside 0 to 10 falls to the last branch, which reports a
 * camera-open failure. If the target or argument does not match the mode, the first cast throws a
 * ClassCastException, so each caller must pair a mode with the right objects.
 */
package app.dispatch

import aai.telemetry.TelemetryTracker
import android.content.Context
import android.graphics.Typeface
import android.hardware.Camera
import android.view.ViewGroup
import androidx.fragment.app.y_2
import androidx.lifecycle.LifecycleOwner
import camera.CameraController
import camera.CameraHolder
import camera.CameraSettings
import channel.ResultSink
import config.DebugFlags
import exif.ExifReader
import face.views.CameraPreview
import font.FontTarget
import formats.EncoderRegistry
import guard.ExecutionGuard
import image.ImageRequest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import loader.LoadRequest
import loader.LoadResult
import loader.RequestRegistry
import loader.ResultHandle
import logging.Log

/** Runs the task selected by [mode] with [target] and [argument]. */
class DispatchRunnable(@JvmField val mode: Int, @JvmField val target: Any?, @JvmField val argument: Any?) : Runnable {
    /**
     * Codes accepted by run(). Any other value reaches the else branch, so a new code needs its
     * own branch placed before it.
     */
    private object Mode {
        const val MODE_REGISTER = 0
        const val MODE_RUN_GUARDED = 1
        const val MODE_DELIVER_RESULT = 2
        const val MODE_COMPLETE_REQUEST = 3
        const val MODE_FIT_PREVIEW = 4
        const val MODE_UPLOAD_FILE = 5
        const val MODE_END_VIEW_TRANSITION = 6
        const val MODE_APPLY_TYPEFACE = 7
        const val MODE_ENCODE_IMAGE = 8
        const val MODE_SEND_RESULT = 9
        const val MODE_RELEASE_CAMERA = 10
    }

    override fun run() {
        when (mode) {
            Mode.MODE_REGISTER -> {
                // The target is cast to y_2 and used as a LifecycleOwner. The observer wrapper
                // receives both the owner and the callback, which may be null.
                val owner: LifecycleOwner = target as y_2
                val callback = argument as Callback?
                owner.lifecycle
                    .addObserver(ObserverWrapper(0, callback, owner))
            }
            Mode.MODE_RUN_GUARDED -> {
                val guard = target as ExecutionGuard
                val runnable = argument as Runnable?
                try {
                    // A null argument throws here, but the finally block still releases the guard,
                    // so the guard is released once whether the runnable returns or throws.
                    runnable!!.run()
                } finally {
                    guard.release()
                }
            }
            Mode.MODE_DELIVER_RESULT -> {
                val request = target as LoadRequest
                val result = argument as LoadResult
                // The result's own action runs first, and the result is stored on the request
                // before onResult fires, so that handler can read request.result.
                result.action.run()
                request.result = result
                request.onResult.run()
            }
            Mode.MODE_COMPLETE_REQUEST -> {
                val registry = target as RequestRegistry
                val request = argument as LoadRequest
                synchronized(registry) {
                    // The copy is taken before this request is added, so the loop below updates
                    // only the requests that were already completed, and this request is not
                    // updated twice.
                    val snapshot = HashSet(registry.completed)
                    registry.pending.remove(request)
                    registry.completed.add(request)
                    val result = request.result
                    val source = result?.source
                    // The key entry is removed only when the result has no source or its handle is
                    // not retained, and only if the result gives a non-null key. A null result
                    // therefore removes nothing.
                    if (result == null || source == null || !(source.value as ResultHandle).isRetained()) {
                        if (request.result?.key() != null) {
                            registry.requestsByKey.remove(request.result?.key())
                        }
                    }
                    registry.update(request)
                    for (other in snapshot) {
                        registry.update(other)
                    }
                }
            }
            Mode.MODE_FIT_PREVIEW -> {
                val preview = target as CameraPreview
                val size = argument as Camera.Size
                val params: ViewGroup.MarginLayoutParams = preview.layoutParams as ViewGroup.MarginLayoutParams
                val viewWidth = preview.viewWidth
                val viewHeight = preview.viewHeight
                // Scales the view width by the size's width-to-height ratio. For example, a
                // 1280x720 size on a 720-pixel-wide view gives 1280 / 720 * 720 = 1280, truncated
                // by toInt().
                val scaledHeight = (size.width.toFloat() / size.height * viewWidth).toInt()
                if (scaledHeight != viewHeight) {
                    params.width = viewWidth
                    params.height = scaledHeight
                    // A negative top margin shifts the taller view upward. With the numbers above,
                    // -(1280 - 720) / 2 = -280.
                    params.topMargin = -(scaledHeight - viewWidth) / 2
                    preview.layoutParams = params
                }
            }
            Mode.MODE_UPLOAD_FILE -> {
                val tracker = target as TelemetryTracker
                val file = argument as File?
                tracker.uploadFile(file)
            }
            Mode.MODE_END_VIEW_TRANSITION -> {
                val parent = target as ViewGroup
                parent.endViewTransition(null)
                throw NullPointerException()
            }
            Mode.MODE_APPLY_TYPEFACE -> {
                val fontTarget = target as FontTarget
                val typeface = argument as Typeface?
                fontTarget.applyTypeface(typeface)
            }
            Mode.MODE_ENCODE_IMAGE -> {
                val request = target as ImageRequest
                val context = argument as Context?
                val args = request.call.args as List<Any>
                var exifRotation = 0
                // Arguments are positional: bytes, width, height, quality, extra rotation,
                // auto-rotate flag, format key, keep-EXIF flag and sample size. A shorter list or
                // a wrong type throws before any reply is sent.
                val bytes = args[0] as ByteArray
                val width = args[1] as Int
                val height = args[2] as Int
                val quality = args[3] as Int
                val rotate = args[4] as Int
                val autoRotate = args[5] as Boolean
                val format = args[6] as Int
                val keepExif = args[7] as Boolean
                val sampleSize = args[8] as Int
                if (autoRotate) {
                    try {
                        exifRotation = ExifReader(ByteArrayInputStream(bytes)).readRotation()
                    } catch (e: Exception) {
                        // unreadable EXIF data leaves the rotation at 0
                    }
                }
                val targetWidth: Int
                val targetHeight: Int
                // A quarter-turn EXIF rotation swaps the requested size, so 800x600 with rotation
                // 90 becomes 600x800. Rotations of 0 and 180 keep the size unchanged.
                if (exifRotation != 90 && exifRotation != 270) {
                    targetWidth = width
                    targetHeight = height
                } else {
                    targetWidth = height
                    targetHeight = width
                }
                // A format code with no registered encoder gets a null reply rather than an
                // exception.
                val encoder = EncoderRegistry.encoders[format]
                if (encoder == null) {
                    Log.warn("No support format.")
                    request.reply(null)
                } else {
                    // The caller's rotation and the EXIF rotation are added without normalising,
                    // so 90 + 270 passes 360 to the encoder.
                    val totalRotation = rotate + exifRotation
                    val stream = ByteArrayOutputStream()
                    // Each path through this block replies once: with the encoded bytes on
                    // success, or with null on any exception.
                    try {
                        encoder.encode(context, bytes, stream, targetWidth, targetHeight, quality, totalRotation, keepExif, sampleSize)
                        request.reply(stream.toByteArray())
                    } catch (e: Exception) {
                        if (DebugFlags.debug) {
                            e.printStackTrace()
                        }
                        request.reply(null)
                    } finally {
                        stream.close()
                    }
                }
            }
            Mode.MODE_SEND_RESULT -> {
                // A null sink is skipped silently. The argument is passed as it is, including
                // null.
                val sink = target as ResultSink?
                sink?.success(argument)
            }
            Mode.MODE_RELEASE_CAMERA -> {
                val controller = target as CameraController
                val nextSettings = argument as CameraSettings?
                try {
                    // The controller is stopped first. Under cameraLock the camera is then
                    // stopped, its preview callback cleared and the camera released, and the field
                    // is set to null so later code sees no camera.
                    controller.stop()
                    synchronized(controller.cameraLock) {
                        val camera = controller.camera
                        if (camera != null) {
                            camera.stopPreview()
                            controller.camera.setPreviewCallback(null)
                            controller.camera.release()
                            controller.camera = null
                        }
                    }
                } catch (e: Exception) {
                    // errors while releasing the camera are ignored
                }
                // Posted whether or not the release succeeded, because the exceptions above are
                // swallowed. It carries the next settings, which may be null.
                controller.handler.post(DispatchTask(10, nextSettings))
            }
            else -> {
                // Handles every mode not listed above, including negative codes. The target must
                // still be a CameraController.
                val controller: CameraHolder = target as CameraController
                val ex = argument as Exception?
                controller.listener?.onCameraOpenFailed(ex)
            }
        }
    }

}
