package ai.tellavo.recorderclient.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Choreographer
import android.view.PixelCopy
import androidx.annotation.RequiresApi
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

private const val TAG = "ScreenUI"

private const val PIXELCOPY_TIMEOUT_SEC = 5L

/**
 * Takes a screenshot of the current screen and returns it as a base64-encoded PNG string.
 *
 * Uses three fallback strategies (in order):
 * 1. PixelCopy API (API 26+) — captures the current Activity's Window
 * 2. UiAutomation.takeScreenshot() — captures the full screen, includes status bar
 * 3. View.draw() fallback — draws decorView to a soft-rendered canvas, no system bars
 *
 * Returns an empty string if every strategy fails.
 */
actual fun getScreenBase64(): String {
    return try {
        // Below API 26 this yields null, so UiAutomation is tried first.
        val bitmap = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            takeScreenshotPixelCopy()
        } else null)
            ?: takeScreenshotUiAutomation()
            ?: takeScreenshotViewFallback()

        if (bitmap != null) {
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // NO_WRAP keeps the string on a single line with no line breaks.
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } else {
            Log.w(TAG, "All screenshot methods failed, returning empty string")
            ""
        }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to get screen base64", e)
        ""
    }
}

/**
 * Strategy 2: Use InstrumentationRegistry.getInstrumentation().uiAutomation.takeScreenshot().
 *
 * Before each retry we sync with the main thread and wait briefly, with a delay
 * growing per attempt.
 */
private fun takeScreenshotUiAutomation(retries: Int = 3): Bitmap? {
    for (i in 0 until retries) {
        try {
            val instrumentation = InstrumentationRegistry.getInstrumentation()

            if (i > 0) {
                // Sync with the main thread and briefly wait before retrying.
                instrumentation.runOnMainSync { }
                // Pauses grow per retry: with 3 retries, attempt 2 waits 200 ms and attempt 3
                // waits 400 ms.
                Thread.sleep(200L * i)
            }

            val bitmap = instrumentation.uiAutomation.takeScreenshot()
            if (bitmap != null) {
                Log.d(TAG, "UiAutomation screenshot successful on attempt ${i + 1}")
                return bitmap
            }
            Log.w(TAG, "UiAutomation takeScreenshot returned null on attempt ${i + 1}")
        } catch (e: DeadObjectException) {
            // The UiAutomation connection is dead — don't waste retries.
            // Strategy 3 (View fallback) will be tried next.
            Log.w(TAG, "UiAutomation DeadObjectException (attempt ${i + 1}), skipping UiAutomation fallback", e)
            // A dead connection stays dead, so retrying cannot help. Null sends the caller on to
            // the View fallback.
            return null
        } catch (e: Exception) {
            Log.w(TAG, "UiAutomation exception on attempt ${i + 1}: ${e.message}")
            if (i < retries - 1) {
                // After an exception there is another 200 ms pause, except after the last attempt.
                // With 3 retries, the worst case is about 1.2 s of sleeping.
                Thread.sleep(200L)
            }
        }
    }
    return null
}

/**
 * Strategy 1: Use PixelCopy API (API 26+) to capture the current Activity's Window.
 *
 * PixelCopy.request() is asynchronous (callback-based), so we:
 *   1. Get the current Activity and its Window on the main thread (synchronous)
 *   2. Create a Bitmap at the decorView dimensions (or display metrics if those are zero)
 *   3. PixelCopy.request() with a latch + callback to retrieve the result
 *   4. Timeout after PIXELCOPY_TIMEOUT_SEC seconds
 */
@RequiresApi(Build.VERSION_CODES.O)
private fun takeScreenshotPixelCopy(): Bitmap? {
    val instrumentation = InstrumentationRegistry.getInstrumentation()
    // The callback writes on the main thread and the instrumentation thread reads after the latch,
    // so the handoff goes through an AtomicReference.
    val resultBitmap = AtomicReference<Bitmap?>(null)
    val latch = CountDownLatch(1)

    try {
        instrumentation.runOnMainSync {
            val activity = resumedActivity
            val window = activity?.window
            val decorView = window?.decorView

            if (activity == null || window == null || decorView == null) {
                Log.w(TAG, "PixelCopy: no window (activity=${activity != null}, window=${window != null}, decorView=${decorView != null})")
                // Every early exit counts down, so the await below returns at once instead of
                // waiting the full timeout.
                latch.countDown()
                return@runOnMainSync
            }

            // Use decorView dimensions; fall back to display metrics if decorView has zero size
            val width: Int
            val height: Int
            if (decorView.width > 0 && decorView.height > 0) {
                width = decorView.width
                height = decorView.height
                Log.d(TAG, "PixelCopy: using decorView size ${width} x ${height}")
            } else {
                val metrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getRealMetrics(metrics)
                width = metrics.widthPixels
                height = metrics.heightPixels
                Log.d(TAG, "PixelCopy: using display metrics ${width} x ${height}")
            }

            // Bitmap.createBitmap rejects non-positive sizes, so those cases end here with a null
            // result.
            if (width <= 0 || height <= 0) {
                Log.w(TAG, "PixelCopy: invalid size ${width} x ${height}")
                latch.countDown()
                return@runOnMainSync
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            // PixelCopy callbacks are delivered on the main looper's Handler.
            // The copy is deferred by two frames via Choreographer before it is requested.
            val handler = Handler(Looper.getMainLooper())
            val choreographer = Choreographer.getInstance()
            // The copy is requested only after two further frames have been produced, not from the
            // current stack.
            choreographer.postFrameCallback {
                choreographer.postFrameCallback {
                    // A window whose surface is already gone (the screen closed during the two
                    // frames) throws here, on the main thread, where the outer try does not reach.
                    try {
                        PixelCopy.request(
                            window,
                            bitmap,
                            { copyResult ->
                                if (copyResult == PixelCopy.SUCCESS) {
                                    Log.d(TAG, "PixelCopy: success")
                                    resultBitmap.set(bitmap)
                                } else {
                                    Log.w(TAG, "PixelCopy: request failed with result $copyResult (${copyResultName(copyResult)})")
                                }
                                latch.countDown()
                            },
                            handler
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "PixelCopy: request threw", e)
                        latch.countDown()
                    }
                }
            }
        }

        // Two frame callbacks must pass before the request is even made, so this wait covers them
        // as well as the copy. The callbacks run on the main looper, so waiting here on the main
        // thread would starve them until the timeout. On timeout the result is still null and the
        // next strategy runs.
        if (!latch.await(PIXELCOPY_TIMEOUT_SEC, TimeUnit.SECONDS)) {
            Log.w(TAG, "PixelCopy: timeout after ${PIXELCOPY_TIMEOUT_SEC}s")
        }
    } catch (e: Exception) {
        Log.e(TAG, "PixelCopy: exception", e)
        latch.countDown()
    }

    return resultBitmap.get()
}

@RequiresApi(Build.VERSION_CODES.O)
internal fun copyResultName(result: Int): String = when (result) {
    PixelCopy.SUCCESS -> "SUCCESS"
    PixelCopy.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
    PixelCopy.ERROR_TIMEOUT -> "ERROR_TIMEOUT"
    PixelCopy.ERROR_SOURCE_NO_DATA -> "ERROR_SOURCE_NO_DATA"
    PixelCopy.ERROR_SOURCE_INVALID -> "ERROR_SOURCE_INVALID"
    else -> "UNKNOWN($result)"
}

/**
 * Strategy 3 (last resort): Draw the decorView into a software canvas.
 *
 * Limitations:
 * - Does NOT capture the status bar or navigation bar
 * - Does NOT capture SurfaceView content (video players, maps, camera preview)
 * - Does NOT capture PopupWindow, Dialog, or Toast content not in the decor view tree
 * - Does NOT capture hardware-accelerated content with custom OpenGL rendering
 */
private fun takeScreenshotViewFallback(): Bitmap? {
    val instrumentation = InstrumentationRegistry.getInstrumentation()
    // A plain var works because runOnMainSync blocks until the block has finished.
    var resultBitmap: Bitmap? = null

    instrumentation.runOnMainSync {
        val activity = resumedActivity
        if (activity == null) {
            Log.w(TAG, "View fallback: no resumed activity")
            return@runOnMainSync
        }

        val decorView = activity.window?.decorView
        if (decorView == null) {
            Log.w(TAG, "View fallback: no decor view")
            return@runOnMainSync
        }

        val width = decorView.width
        val height = decorView.height
        if (width == 0 || height == 0) {
            Log.w(TAG, "View fallback: decorView has zero size")
            return@runOnMainSync
        }

        // A failed allocation or draw leaves the result null.
        runCatching {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decorView.draw(canvas)
            resultBitmap = bitmap
        }.onFailure { e ->
            Log.e(TAG, "View fallback: draw failed", e)
        }
    }

    return resultBitmap
}

/**
 * Returns the activity that is currently in the RESUMED stage, or null.
 */
val resumedActivity: Activity? get() {
    val registry = ActivityLifecycleMonitorRegistry.getInstance()
    val activities = registry.getActivitiesInStage(Stage.RESUMED)
    // Both callers here call this inside runOnMainSync. If several activities are resumed,
    // whichever the collection lists first is used.
    return activities.firstOrNull()
}
