/*
 * Serves Flutter method-channel calls: a temporary video path, geocoding a typed place, reading
 * the device's coarse location, playing a cached video in a full-screen dialog and launching the
 * system video recorder. Location and recording each hold at most one pending Result in a field.
 * The host activity must forward its activity-result and permission callbacks to activityResult
 * and permissionResult, which complete those Results. Blocking work such as geocoding and reading
 * recorded media runs on the injected executor, and its replies are posted back to the main looper
 * through mainHandler.
 */
package com.calvelin.studio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.net.Uri
import android.provider.MediaStore
import android.view.WindowManager
import android.widget.MediaController
import android.widget.VideoView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService

/** Native helpers for the Flutter side: video recording, location lookup and cached video playback. */
class MetaNativeTools(
    private val activity: Activity,
    private val executor: ExecutorService,
    private val readMedia: (Uri) -> Map<String, Any>
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a recording is pending; recordVideo answers busy until activityResult clears
     * it.
     */
    private var recordingResult: MethodChannel.Result? = null
    /**
     * Non-null while a location lookup is pending; every reply path sets it back to null, so a new
     * lookup can start.
     */
    private var locationResult: MethodChannel.Result? = null

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "mediaCachePath" -> result.success(File.createTempFile("koue-meta-preview-", ".mp4", activity.cacheDir).path)
            "locationSearch" -> {
                // The trimmed query must be 3 to 160 characters long. For example, "  Rio " trims
                // to "Rio" (3) and passes, while "SP" is rejected.
                val query = call.argument<String>("query")?.trim().orEmpty()
                if (query.length !in 3..160) return result.error("location", "Informe a cidade ou endereço.", null)
                executor.execute {
                    try {
                        // The Geocoder lookup blocks, so it runs on the executor. It asks for up
                        // to 8 matches and drops any without coordinates.
                        val matches = Geocoder(activity, Locale("pt", "BR"))
                            .getFromLocationName(query, 8)
                            .orEmpty()
                            .filter { it.hasLatitude() && it.hasLongitude() }
                            .map {
                                // The label is subAdminArea or else locality, then the state and
                                // the country, with nulls and repeats removed. For example,
                                // locality Curitiba, state Paraná and country Brasil give
                                // "Curitiba · Paraná · Brasil".
                                mapOf(
                                    "latitude" to it.latitude,
                                    "longitude" to it.longitude,
                                    "label" to listOfNotNull(it.subAdminArea ?: it.locality, it.adminArea, it.countryName)
                                        .distinct()
                                        .joinToString(" · ")
                                )
                            }
                        mainHandler.post { result.success(matches) }
                    } catch (_: Exception) {
                        mainHandler.post { result.error("location", "A busca de localização está indisponível neste aparelho. Tente novamente.", null) }
                    }
                }
            }
            "currentLocation" -> {
                // Checked before storing the result, so a second caller cannot replace the pending
                // one.
                if (locationResult != null) return result.error("busy", "A localização já está sendo consultada.", null)
                locationResult = result
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The user's answer comes back through permissionResult, which either calls
                    // locate or fails the pending result.
                    activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST_ID)
                } else locate()
            }
            "playVideo" -> try {
                val file = File(call.argument<String>("path").orEmpty())
                // Only a regular file of at most 100 MiB inside the cache directory is played.
                // canonicalPath resolves ".." and links, and the added separator keeps a sibling
                // directory with a longer name from matching. A failed require throws and is
                // caught below.
                require(file.canonicalPath.startsWith(activity.cacheDir.canonicalPath + File.separator) && file.isFile && file.length() <= 100L * 1024 * 1024)
                Dialog(activity).apply {
                    val video = VideoView(activity)
                    val controller = MediaController(activity)
                    controller.setAnchorView(video)
                    video.setMediaController(controller)
                    video.setVideoURI(Uri.fromFile(file))
                    video.setOnPreparedListener { video.start() }
                    setContentView(video)
                    // Closing the dialog stops playback and deletes the file from the cache.
                    setOnDismissListener {
                        video.stopPlayback()
                        file.delete()
                    }
                    show()
                    window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                }
                // Replies as soon as the dialog is shown, not when playback ends.
                result.success(true)
            } catch (_: Exception) {
                result.error("video", "Não foi possível abrir o vídeo.", null)
            }
            "recordVideo" -> {
                if (recordingResult != null) return result.error("busy", "Conclua a gravação anterior.", null)
                // Stored before launching so activityResult can find it, and cleared if the launch
                // throws, so later calls are not stuck at busy.
                recordingResult = result
                try {
                    activity.startActivityForResult(
                        Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                            // Recording is capped at 90 seconds; a quality of 1 asks MediaStore
                            // for high quality.
                            putExtra(MediaStore.EXTRA_DURATION_LIMIT, 90)
                            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                        },
                        RECORD_VIDEO_REQUEST
                    )
                } catch (_: Exception) {
                    recordingResult = null
                    result.error("camera", "Não foi possível abrir a câmera. Você pode enviar um vídeo pronto.", null)
                }
            }
            else -> {}
        }
    }

    /**
     * Returns true when the request code is this class's own, so the host can stop dispatching. A
     * cancelled capture, or one with no URI, replies with an empty list instead of an error.
     */
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != RECORD_VIDEO_REQUEST) return false
        // Still claims the code when nothing is pending, but sends no reply.
        val result = recordingResult ?: return true
        recordingResult = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            result.success(emptyList<Map<String, Any>>())
            return true
        }
        executor.execute {
            try {
                // readMedia may block, so it runs off the main thread. Success is a one-item list,
                // the same shape as the empty list sent on cancel.
                val media = readMedia(uri)
                mainHandler.post { result.success(listOf(media)) }
            } catch (_: Exception) {
                mainHandler.post { result.error("video", "Não foi possível recuperar o vídeo gravado.", null) }
            }
        }
        return true
    }

    fun permissionResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != LOCATION_REQUEST_ID) return false
        // Only the first grant result is read, since only one permission is ever requested.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) locate()
        else {
            locationResult?.error("location", "Localização não autorizada. Pesquise sua cidade para continuar.", null)
            locationResult = null
        }
        return true
    }

    /**
     * Uses the newest last-known fix if it is at most 2 * 60 * 1000 = 120000 ms old. Otherwise it
     * asks one enabled provider, network first, for a single update and gives up after 20 seconds.
     */
    @SuppressLint("MissingPermission")
    private fun locate() {
        val result = locationResult ?: return
        // Permission is checked again here because the lint warning is suppressed and the calls
        // below need it.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return result.error("location", "Autorize a localização ou pesquise sua cidade.", null).also { locationResult = null }
        }
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Each provider is read inside its own runCatching, so a provider that fails simply
            // drops out.
            val recent = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            // For example, a fix taken 90 s ago is used at once, while one taken 150 s ago
            // triggers a fresh request.
            if (recent != null && System.currentTimeMillis() - recent.time <= 2 * 60 * 1000) return finishLocate(result, recent)
            // If neither provider is enabled, the code throws, and the generic catch sends the
            // enable-location message.
            val provider = when {
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                else -> throw IllegalStateException()
            }
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Unregisters before replying so the listener cannot fire again.
                    manager.removeUpdates(this)
                    finishLocate(result, location)
                }
                @Deprecated("Legacy callback")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // The identity check makes the timeout do nothing if the listener already replied, or
            // if a newer lookup now owns the field.
            mainHandler.postDelayed({
                manager.removeUpdates(listener)
                if (locationResult === result) {
                    locationResult = null
                    result.error("location", "Não foi possível obter a posição. Pesquise sua cidade para continuar.", null)
                }
            }, 20_000)
        } catch (_: SecurityException) {
            result.error("location", "A permissão de localização mudou. Pesquise sua cidade para continuar.", null)
            locationResult = null
        } catch (_: Exception) {
            result.error("location", "Ative a localização do aparelho ou pesquise sua cidade.", null)
            locationResult = null
        }
    }

    private fun finishLocate(result: MethodChannel.Result, location: Location) {
        // Completes a result only once: the listener and the timeout race, and only a caller whose
        // result is still pending gets to reply.
        if (locationResult !== result) return
        locationResult = null
        result.success(mapOf("latitude" to location.latitude, "longitude" to location.longitude, "label" to "Minha localização atual"))
    }

    private companion object {
        /**
         * These two codes let activityResult and permissionResult recognise their own callbacks.
         */
        const val RECORD_VIDEO_REQUEST = 713
        const val LOCATION_REQUEST_ID = 714
    }
}
