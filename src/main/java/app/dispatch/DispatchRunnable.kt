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
import codec.ImageEncoder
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
    private object Mode {
        const val MODE_REGISTER = 0
        const val MODE_UNREGISTER = 1
        const val MODE_EXEC = 2
        const val MODE_DESTROY = 3
        const val MODE_CANCEL = 4
        const val MODE_MT = 5
        const val MODE_FINISH = 6
        const val MODE_START = 7
        const val MODE_STOP = 8
        const val MODE_DTOR = 9
        const val MODE_NOTIFY = 10
    }

    override fun run() {
        when (mode) {
            Mode.MODE_REGISTER -> {
                val l: LifecycleOwner = target as y_2
                val callback = argument as Callback?
                l.lifecycle
                    .addObserver(ObserverWrapper(0, callback, l))
            }
            Mode.MODE_UNREGISTER -> {
                val g = target as ExecutionGuard
                val r = argument as Runnable?
                try {
                    // The finally block releases the guard even when the runnable throws or is
                    // null.
                    r!!.run()
                } finally {
                    g.release()
                }
            }
            Mode.MODE_EXEC -> {
                val r = target as LoadRequest
                val q = argument as LoadResult
                // The action runs before the result is stored, so onResult sees it set; if the
                // action throws, neither happens.
                q.action.run()
                r.result = q
                r.onResult.run()
            }
            Mode.MODE_DESTROY -> {
                val registry = target as RequestRegistry
                val request = argument as LoadRequest
                // Moving the request between sets, the key removal and all updates happen under
                // the registry lock.
                synchronized(registry) {
                    // The snapshot is taken before this request is added to completed, so the loop
                    // below updates only requests completed earlier and this one is updated once.
                    val snapshot = HashSet(registry.completed as HashSet<LoadRequest>)
                    (registry.pending as HashSet<LoadRequest>).remove(request)
                    (registry.completed as HashSet<LoadRequest>).add(request)
                    val result = request.result
                    val source = result?.source
                    // The key mapping is dropped unless the result has a source whose handle is
                    // retained; a retained handle keeps its entry in requestsByKey.
                    if (result == null || source == null || !(source.value as ResultHandle).isRetained()) {
                        if (request.result?.key() != null) {
                            (registry.requestsByKey as HashMap<Int?, Any?>).remove(request.result?.key())
                        }
                    }
                    registry.update(request)
                    for (other in snapshot) {
                        registry.update(other)
                    }
                }
            }
            Mode.MODE_CANCEL -> {
                val preview = target as CameraPreview
                val s = argument as Camera.Size
                val params: ViewGroup.MarginLayoutParams = preview.layoutParams as ViewGroup.MarginLayoutParams
                val viewWidth = preview.viewWidth
                val viewHeight = preview.viewHeight
                // Height follows the size's width/height ratio applied to the view width, e.g.
                // 640x480 with viewWidth 720 gives 640 / 480 * 720 = 960.
                val scaledHeight = (s.width.toFloat() / s.height * viewWidth).toInt()
                // Layout params are only reassigned when the height differs, so an unchanged size
                // triggers no relayout.
                if (scaledHeight != viewHeight) {
                    params.width = viewWidth
                    params.height = scaledHeight
                    // With the numbers above the margin is -(960 - 720) / 2 = -120.
                    params.topMargin = -(scaledHeight - viewWidth) / 2
                    preview.layoutParams = params
                }
            }
            Mode.MODE_MT -> {
                val m = target as TelemetryTracker
                val t = argument as File?
                m.uploadFile(t)
            }
            Mode.MODE_FINISH -> {
                val f = target as ViewGroup
                f.endViewTransition(null)
                throw NullPointerException()
            }
            Mode.MODE_START -> {
                val file = target as FontTarget
                val file1 = argument as Typeface?
                file.applyTypeface(file1)
            }
            Mode.MODE_STOP -> {
                val ir = target as ImageRequest
                val context = argument as Context?
                val args = ir.call.args as List<Any>
                var exifRotation = 0
                // Arguments are read by fixed position; a wrong type throws ClassCastException and
                // a shorter list throws IndexOutOfBoundsException.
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
                // Only 90 or 270 swap the target size, e.g. 1280x720 becomes 720x1280; 0 and 180
                // keep it.
                if (exifRotation != 90 && exifRotation != 270) {
                    targetWidth = width
                    targetHeight = height
                } else {
                    targetWidth = height
                    targetHeight = width
                }
                // Every path replies exactly once, with null when the format has no encoder or
                // encoding fails.
                val encoder = EncoderRegistry.encoders.get(format) as ImageEncoder?
                if (encoder == null) {
                    Log.warn("No support format.")
                    ir.reply(null)
                } else {
                    // The sum is not wrapped, so 270 + 90 passes 360 to the encoder.
                    val totalRotation = rotate + exifRotation
                    val stream = ByteArrayOutputStream()
                    try {
                        encoder.encode(context, bytes, stream, targetWidth, targetHeight, quality, totalRotation, keepExif, sampleSize)
                        ir.reply(stream.toByteArray())
                    } catch (e: Exception) {
                        if (DebugFlags.debug) {
                            e.printStackTrace()
                        }
                        ir.reply(null)
                    } finally {
                        stream.close()
                    }
                }
            }
            Mode.MODE_DTOR -> {
                val rs = target as ResultSink?
                val o = argument
                // A null sink drops the value.
                rs?.success(o)
            }
            Mode.MODE_NOTIFY -> {
                val c = target as CameraController
                val p = argument as CameraSettings?
                try {
                    // Errors from stop or release are swallowed, so the post below always runs,
                    // even when the camera was not released.
                    c.stop()
                    val o = c.cameraLock
                    synchronized(o) {
                        val camera = c.camera
                        if (camera != null) {
                            camera.stopPreview()
                            c.camera.setPreviewCallback(null)
                            c.camera.release()
                            c.camera = null
                        }
                    }
                } catch (e: Exception) {
                    // errors while releasing the camera are ignored
                }
                c.handler.post(DispatchTask(10, p))
            }
            else -> {
                // Any mode outside 0 to 10 reports a camera open failure.
                val pc: CameraHolder = target as CameraController
                val ex = argument as Exception?
                pc.listener?.onCameraOpenFailed(ex)
            }
        }
    }

}
