/*
 * Talks to the capture backend over HTTPS: it registers captures and uploads their video, asks for
 * analysis results, downloads thumbnails and PDF reports, deletes captures, validates purchases
 * and reads the credit balance. Every public method except uploadVideoData first asks Amplify Auth
 * for the Cognito session. Inside that callback it builds a request to Globals.api_host under the
 * v1 path, with the ID token as a Bearer header, and enqueues it on a new OkHttpClient. Results
 * come back through the optional APIHelperListener from OkHttp's callback threads, and some
 * handlers also write into the Capture passed in, into Globals or into purchasesRepository.
 * Uploading is a chain: upload registers the capture and receives a remote ID and form data, then
 * its callback calls uploadVideoData to post the file.
 */
package com.nornevik.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.core.Amplify
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.nornevik.Globals
import com.nornevik.model.Capture
import com.nornevik.model.CaptureResult
import com.nornevik.model.CaptureState
import com.nornevik.purchases.PurchasesRepository
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The constructor is private, so code outside the class reaches it only through getInstance; the
 * only state it holds is purchasesRepository.
 */
class APIHelper private constructor() {

    /**
     * Handles the reply to validatePurchase: a transport failure reports the purchase as failed,
     * while a 2xx reply is read as JSON and its success flag chooses between consuming the
     * purchase and marking it failed.
     */
    private class ValidatePurchaseCallback(
        private val apiHelper: APIHelper,
        private val listener: APIHelperListener?,
        private val purchase: Purchase
    ) : Callback {

        /**
         * An IOException here means no HTTP reply arrived, so the repository is not touched and
         * only the listener hears of it.
         */
        override fun onFailure(call: Call, e: IOException) {

            // TODO: handle validation failure
            listener?.onPurchaseValidationFailed(purchase)
        }

        override fun onResponse(call: Call, response: Response) {

            Log.d(TAG, response.code.toString())

            if (response.isSuccessful) {

                // body!! relies on a 2xx OkHttp response carrying a body; string() reads it fully
                // and closes it, so it can be read only once.
                val responseBody = response.body!!
                val responseText = responseBody.string()
                // JSONObject throws JSONException on text that is not a JSON object, and
                // getBoolean throws if success is missing or not a boolean; either ends the
                // callback with no listener call.
                val responseJSON = JSONObject(responseText)

                if (responseJSON.getBoolean("success")) {

                    // Order matters for callers: the purchase is consumed, then a balance fetch is
                    // only started asynchronously, then the listener runs, so onPurchaseValidated
                    // can arrive before the new balance does.
                    apiHelper.purchasesRepository?.consumePurchase(purchase)

                    apiHelper.updateAvailableCredits()

                    listener?.onPurchaseValidated(purchase)

                } else {

                    // Uses the repository held by the helper, as above; if purchasesRepository was
                    // never set this call is skipped while the listener is still told.
                    apiHelper.purchasesRepository?.failValidation(purchase)

                    // TODO: handle validation failure
                    listener?.onPurchaseValidationFailed(purchase)
                }
            }
        }
    }

    /**
     * Reads availableCredits from a 2xx JSON reply into Globals and forwards it to the repository;
     * transport failures are only printed.
     */
    private class UpdateAvailableCreditsCallback(
        private val apiHelper: APIHelper
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            //TODO: handle preflight failure
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {

            Log.d(TAG, response.code.toString())

            if (response.isSuccessful) {

                val responseBody = response.body!!
                val responseText = responseBody.string()
                val responseJSON = JSONObject(responseText)

                // getInt throws if availableCredits is missing or not numeric, and Globals then
                // keeps its previous value.
                Globals.availableCredits = responseJSON.getInt("availableCredits")

                // The balance shown comes from the purchases database, which the repository keeps.
                apiHelper.purchasesRepository?.onGotAvailableCredits(Globals.availableCredits)

                // The follow-up fetch runs on a new APIHelper, not the shared instance; that
                // helper's purchasesRepository starts null, so its callback only sets
                // Globals.availableCredits and does not fetch again.
                if (apiHelper.purchasesRepository?.hasValidatedPurchases == true) APIHelper().updateAvailableCredits()
            }
        }
    }

    /**
     * One instance serves the first attempt and every retry, so retriesRemaining is shared across
     * them: starting at 3, the file is posted at most four times and onUploadFailed fires only
     * after the fourth failure.
     */
    private class UploadVideoDataCallback(
        private val listener: APIHelperListener?,
        private val capture: Capture
    ) : Callback {

        private var retriesRemaining = 3

        override fun onFailure(call: Call, e: IOException) {

            if (retriesRemaining > 0) {
                Log.d(TAG, "Video upload failed. Retrying.")
                // A call can run only once, so a clone is enqueued for the retry. The counter is
                // decremented first, as the clone runs asynchronously and this callback instance,
                // which sees its result, may run again before this one returns.
                --retriesRemaining

                call.clone().enqueue(this)

            } else {
                Log.e(TAG, "Video upload failed. Giving up.")
                listener?.onUploadFailed(capture)
                e.printStackTrace()
            }


        }

        override fun onResponse(call: Call, response: Response) {

            Log.d(TAG, response.code.toString())
            // Only the status is read, so the response is closed at once.
            response.close()

            // isSuccessful checks only the status code, so it still works after close().
            if (response.isSuccessful) {

                // Counts one credit use in Globals; UploadCallback also increments this counter
                // when the capture is registered.
                ++Globals.usedCreditsSinceReview

                listener?.onUploadComplete(capture)
            }
        }
    }

    /**
     * Posts the capture's video as a multipart form to uploadURL, which UploadCallback takes from
     * the server's uploadData. The file is read on the calling thread before anything is queued,
     * so a missing file throws out of this method rather than reaching onUploadFailed.
     */
    fun uploadVideoData(
        uploadURL: String,
        uploadData: JSONObject,
        capture: Capture,
        listener: APIHelperListener?
    ) {

        val multipartBodyBuilder = MultipartBody.Builder()
        multipartBodyBuilder.setType(MultipartBody.FORM)

        // Every key of uploadData becomes a text field with its value turned into a string,
        // including the url key itself; for example {"url":"u","key":"k"} adds the fields url=u
        // and key=k.
        uploadData.keys().forEach {
            Log.d(TAG, "$it:${uploadData.get(it)}")
            multipartBodyBuilder.addFormDataPart(it, "${uploadData.get(it)}")
        }

        // With videoFilename "clip" and extension ".mp4" the path is
        // <videoFileDirectory>/clip.mp4; the extension is appended as it stands, so it has to
        // carry its own dot.
        val file = File("${Globals.videoFileDirectory}/${capture.videoFilename}${capture.extension}")

        // The whole file is loaded into memory and sent as the part named file, with no filename
        // and type binary/octet-stream.
        multipartBodyBuilder.addFormDataPart(
            "file",
            null,
            file.readBytes().toRequestBody("binary/octet-stream".toMediaTypeOrNull())
        )

        val request = Request.Builder()
            .url(uploadURL)
            .post(multipartBodyBuilder.build())
            .build()

        Log.d(TAG, "Uploading video.")
        listener?.onUploadStarted(capture)

        // A default client is used here, unlike the other requests, which are built with
        // retryOnConnectionFailure(false); the callback adds its own retries on top of OkHttp's.
        OkHttpClient().newCall(request).enqueue(
            UploadVideoDataCallback(
                listener,
                capture
            )
        )
    }

    /**
     * Handles the reply to upload: a 2xx reply gives the server's id and uploadData, 402 means no
     * credit is left, and any other status or a transport failure counts as a failed upload.
     */
    private class UploadCallback(
        private val apiHelper: APIHelper,
        private val listener: APIHelperListener?,
        private val capture: Capture
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {

            listener?.onUploadFailed(capture)

            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {

            Log.d(TAG, response.code.toString())

            if (response.isSuccessful) {

                ++Globals.usedCreditsSinceReview

                val responseText = response.body?.string()
                // A missing body becomes an empty object, so getString("id") below then throws
                // JSONException instead of failing on null.
                val responseJSON = responseText?.let { JSONObject(responseText)} ?: JSONObject()

                // The remote ID is stored on the capture before the listener is told, so listener
                // code and later calls such as getResult can read capture.remoteID.
                capture.remoteID = responseJSON.getString("id")

                val uploadData = responseJSON.getJSONObject("uploadData")

                listener?.onObtainedRemoteID(
                    capture,
                    capture.remoteID!!
                )

                // The video upload is chained from here on the OkHttp thread with the same
                // listener, and its outcome comes through UploadVideoDataCallback.
                apiHelper.uploadVideoData(
                    uploadData.getString("url"),
                    uploadData,
                    capture,
                    listener
                )
            } else if (response.code == 402) {
                // Payment Required: the user has no credit left for this capture.
                listener?.onNotEnoughCreditsForCapture(capture)
            } else {
                listener?.onUploadFailed(capture)
            }
        }
    }

    /**
     * Registers or updates a capture on the server: with no remoteID it posts to /v1/captures, and
     * with remoteID "abc" it posts to /v1/captures/abc. The URL is built before the session is
     * fetched, so it reflects remoteID at call time.
     */
    fun upload(
        capture: Capture,
        listener: APIHelperListener?
    ) {

        val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                                   .addPathSegment(API_VERSION).addPathSegment("captures")
                                   .apply { capture.remoteID?.let { addPathSegment(it) } }
                                   .build()

        // Runs once Amplify supplies a session; inside this anonymous function this still refers
        // to the APIHelper, which UploadCallback needs in order to chain uploadVideoData.
        val callback = fun(result: AuthSession) {

            // The cast throws ClassCastException if Amplify returns another session type; every
            // session callback in this class makes the same cast.
            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            // Only fields marked with Gson's @Expose are serialised, so a new Capture field
            // reaches the server only once it carries that annotation.
            val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            val jsonString = json.toJson(capture)

            Log.d(TAG, jsonString)

            val requestBody =
                jsonString.toRequestBody(
                    "application/json; charset=utf-8".toMediaTypeOrNull()
                )

            val request = Request.Builder()
                .header("Authorization", "Bearer $cognitoToken")
                .url(url)
                .post(requestBody)
                .build()

            // retryOnConnectionFailure(false) stops OkHttp from resending this POST on its own
            // after a connection failure; such failures go straight to onFailure.
            OkHttpClient.Builder().retryOnConnectionFailure(false).build().newCall(request).enqueue(
                UploadCallback(
                    this,
                    listener,
                    capture
                )
            )
        }

        // Auth failures are logged and reported as a failed upload, to be tried again.
        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
            listener?.onUploadFailed(capture)
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Sends a Play purchase to /v1/credits for checking by the server: the package name goes as
     * appID, skus[0] as productID and the purchase token as validationData. Only the first SKU is
     * sent, and an empty skus list throws.
     */
    fun validatePurchase(context: Context, purchase: Purchase, listener: APIHelperListener? = null) {

        val callback = fun(result: AuthSession) {

            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                .addPathSegment(API_VERSION).addPathSegment("credits")
                .build()

            val requestBody =
                JSONObject()
                    .put("platform", "android")
                    .put("appID", context.packageName)
                    .put("productID", purchase.skus[0])
                    .put("validationData", purchase.purchaseToken)
                    .toString()
                    .toRequestBody(
                        "application/json; charset=utf-8".toMediaTypeOrNull()
                    )

            val request = Request.Builder()
                .header("Authorization", "Bearer $cognitoToken")
                .post(requestBody)
                .url(url)
                .build()

            OkHttpClient.Builder().retryOnConnectionFailure(false).build().newCall(
                request
            ).enqueue(
                ValidatePurchaseCallback(
                    this,
                    listener,
                    purchase
                )
            )
        }

        // An auth failure is only logged; the listener hears nothing and the purchase is not
        // touched.
        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Fetches the server's credit balance into Globals.availableCredits and hands it to the
     * purchases repository, whose balance the screens show; there is no listener.
     */
    fun updateAvailableCredits() {

        // No method is set on the request, so OkHttp sends a GET to the same /v1/credits path that
        // validatePurchase posts to.
        val callback = fun(result: AuthSession) {

            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                .addPathSegment(API_VERSION).addPathSegment("credits")
                .build()

            val request = Request.Builder()
                .header("Authorization", "Bearer $cognitoToken")
                .url(url)
                .build()

            OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build().newCall(request)
                .enqueue(
                    UpdateAvailableCreditsCallback(
                        this
                    )
                )
        }

        // Auth failures are only logged, and Globals.availableCredits keeps its previous value.
        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Asks for the analysis of an uploaded capture and, once it is finished or has failed, writes
     * the outcome into the capture and calls onResult. A capture without remoteID is logged and
     * dropped without a listener call.
     */
    fun getResult(capture: Capture, listener: APIHelperListener) {

        if (capture.remoteID == null) {
            Log.e(TAG, "Attempted to get capture without a remote ID.")
            return
        }

        val callback = fun(result: AuthSession) {

            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                .addPathSegment(API_VERSION).addPathSegment("captures").addPathSegment(capture.remoteID!!)
                .build()

            val request = Request.Builder()
                .header("Authorization", "Bearer $cognitoToken")
                .url(url)
                .build()

            OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build().newCall(request)
                .enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {

                    Log.d(TAG, response.code.toString())

                    if (response.isSuccessful) {

                        val bodyString = response.body!!.string()
                        val json = JSONObject(bodyString)

                        // getBoolean throws JSONException if processingComplete, or
                        // processingError below, is missing, which ends the callback silently.
                        if (json.getBoolean("processingComplete")) {

                            var responseData: CaptureResult? = null

                            // There is no catch: if result is absent or not an object, or Gson
                            // cannot map it, the finally block still marks the capture, then the
                            // exception leaves the callback and onResult below is skipped.
                            try {
                                val resultJSON = json.get("result") as JSONObject
                                responseData = Gson().fromJson(resultJSON.toString(), CaptureResult::class.java)
                            } finally {

                                // The state is stored as the enum's name; it starts as
                                // ANALYSIS_COMPLETE and drops to ANALYSIS_FAILED below when no
                                // speed estimate is known, including when parsing failed and the
                                // capture had none before.
                                capture.state = CaptureState.ANALYSIS_COMPLETE.name

                                responseData?.let {
                                    capture.speedEstimate      = responseData.speed
                                    capture.speedLimit         = responseData.speedLimit
                                    capture.units              = responseData.units
                                    capture.roadName           = responseData.locationString
                                    capture.postCode           = responseData.postCode
                                    capture.failureMode        = responseData.failureMode
                                    // isEstimate is the inverse of wheelBaseSuccess: a failed
                                    // wheelbase measurement marks the speed as an estimate.
                                    capture.isEstimate         = !responseData.wheelBaseSuccess
                                }

                                // Checked after the copy, so a result whose speed is null fails
                                // the capture even though its other fields were stored.
                                if (capture.speedEstimate == null)
                                    capture.state = CaptureState.ANALYSIS_FAILED.name
                            }

                            listener.onResult(capture)
                        } else {
                            // Still processing with no error: the state is left alone and no
                            // callback fires, so the caller learns nothing until it asks again.
                            if (json.getBoolean("processingError")) {
                                capture.state = CaptureState.PROCESSING_ERROR.name
                                listener.onResult(capture)
                            }
                        }
                    } else {
                        // Non-2xx replies are closed and otherwise ignored; the listener is not
                        // called.
                        response.close()
                    }
                }
            })
        }

        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Downloads /v1/thumbnail/<remoteID> into a new temp file in the external cache and records
     * its name on the capture; a capture without remoteID is logged and dropped.
     */
    fun downloadThumbnail(context: Context, capture: Capture, listener: APIHelperListener) {

        if (capture.remoteID == null) {
            Log.e(TAG, "Attempted to get thumbnail without a remote ID.")
            return
        }

        val callback = fun(result: AuthSession) {

            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                .addPathSegment(API_VERSION).addPathSegment("thumbnail").addPathSegment(capture.remoteID!!)
                .build()

            val request = Request.Builder()
                .header("Authorization", "Bearer $cognitoToken")
                .url(url)
                .build()

            OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build()
                .newCall(request)
                .enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {

                    Log.d(TAG, response.code.toString())

                    if (!response.isSuccessful) {
                        // Thrown on the OkHttp callback thread; the listener is not told of the
                        // failure, and the next poll asks again.
                        response.close()
                        throw IOException("Unexpected code $response")
                    }

                    // createTempFile needs the remoteID prefix to be at least three characters or
                    // it throws IllegalArgumentException; its random suffix keeps repeated
                    // downloads apart, and a null externalCacheDir falls back to the system temp
                    // directory.
                    val tempThumbnail = File.createTempFile(
                        capture.remoteID!!,
                        ".thumb",
                        context.externalCacheDir
                    )

                    // bytes() loads the whole body into memory and closes it; use closes the file
                    // stream even if write throws.
                    FileOutputStream(tempThumbnail).use { it.write(response.body!!.bytes()) }

                    // Only the file name is stored, not its directory, so readers of
                    // thumbnailFilename have to resolve it against the same cache directory.
                    capture.thumbnailFilename = tempThumbnail.name

                    listener.onThumbnailDownloaded(capture)
                }
            })
        }

        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Requests one PDF summary covering several captures and hands it to the listener as a
     * FileProvider URI.
     */
    fun downloadLocationSummary(context: Context, captures: List<Capture>, listener: APIHelperListener?) {

        val callback = fun(result: AuthSession) {

            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            // Each capture adds one id query parameter, so remoteIDs a1 and b2 give
            // /v1/summary?id=a1&id=b2, and an empty list sends no id at all.
            val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                       .addPathSegment(API_VERSION).addPathSegment("summary")
                       .apply { captures.forEach { addQueryParameter("id", it.remoteID) } }
                       .build()

            // Accept asks the server for PDF; the body is written to a .pdf file without its
            // content type being checked.
            val request = Request.Builder()
                .header("Authorization", "Bearer $cognitoToken").header("Accept", "application/pdf")
                .url(url)
                .build()

            OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build()
                .newCall(request)
                .enqueue(object : Callback {

                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        listener?.onDownloadReportFailed()
                    }

                    override fun onResponse(call: Call, response: Response) {

                        Log.d(TAG, response.code.toString())

                        // The listener hears of the failure first; the throw then ends the
                        // callback on the OkHttp thread.
                        if (!response.isSuccessful) {
                            listener?.onDownloadReportFailed()
                            throw IOException("Unexpected code $response")
                        }

                        // The prefix speed_report plus a random part gives each summary its own
                        // file in the external cache.
                        val tempReport = File.createTempFile(
                            "speed_report",
                            ".pdf",
                            context.externalCacheDir
                        )

                        FileOutputStream(tempReport).use { it.write(response.body!!.bytes()) }

                        // The authority is the package name plus .provider and has to match a
                        // FileProvider declared for the app; getUriForFile throws
                        // IllegalArgumentException if the file lies outside its configured paths,
                        // and the listener then gets no call.
                        val reportUri =
                            FileProvider.getUriForFile(
                                context,
                                context.applicationContext.packageName + ".provider",
                                tempReport
                            )

                        listener?.onDownloadReportComplete(reportUri)
                    }
                })
        }

        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
            listener?.onDownloadReportFailed()
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Sends DELETE /v1/captures/<remoteID> and reports the outcome through onDeleteComplete or
     * onDeleteFailed; a capture without remoteID is logged, and neither of them is called.
     */
    fun deleteCapture(capture: Capture, listener: APIHelperListener?) {

        if (capture.remoteID == null) {
            Log.e(TAG, "Attempted to delete capture without a remote ID.")
            return
        }

        val callback = fun(result: AuthSession) {

            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                .addPathSegment(API_VERSION).addPathSegment("captures").addPathSegment(capture.remoteID!!)
                .build()

            val request = Request.Builder()
                .header("Authorization", "Bearer $cognitoToken")
                .url(url).delete()
                .build()

            OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build().newCall(request)
                .enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    listener?.onDeleteFailed(capture)
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {

                    Log.d(TAG, response.code.toString())
                    // Only the status is read, so the response is closed at once.
                    response.close()

                    if (!response.isSuccessful) {
                        listener?.onDeleteFailed(capture)
                        // onDeleteFailed has already run; the throw ends the callback, so
                        // onDeleteComplete below is reached only for 2xx replies.
                        throw IOException("Unexpected code $response")
                    }

                    listener?.onDeleteComplete(capture)
                }
            })
        }

        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
            listener?.onDeleteFailed(capture)
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Fetches the PDF report for one capture from /v1/reports/<remoteID> and passes it on as a
     * FileProvider URI. Unlike getResult, downloadThumbnail and deleteCapture, a missing remoteID
     * is reported to the listener.
     */
    fun downloadReport(context: Context, capture: Capture, listener: APIHelperListener?) {

        if (capture.remoteID == null) {
            listener?.onDownloadReportFailed()
            Log.e(TAG, "Attempted to get report without a remote ID.")
            return
        }

        val callback = fun(result: AuthSession) {

            result as AWSCognitoAuthSession

            val cognitoToken = result.userPoolTokens.value?.idToken

            val client = OkHttpClient.Builder()
                             .retryOnConnectionFailure(false)
                             .build()

            val url = HttpUrl.Builder().scheme("https").host(Globals.api_host)
                             .addPathSegment(API_VERSION).addPathSegment("reports").addPathSegment(capture.remoteID!!)
                             .build()

            val request = Request.Builder()
                              .header("Authorization", "Bearer $cognitoToken")
                              .url(url)
                              .build()

            client.newCall(request).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    listener?.onDownloadReportFailed()
                }

                override fun onResponse(call: Call, response: Response) {

                    Log.d(TAG, response.code.toString())

                    if (response.isSuccessful) {

                        // createTempFile needs the remoteID prefix to be at least three
                        // characters; its random part keeps earlier reports for the same capture
                        // from being overwritten.
                        val tempReport = File.createTempFile(
                            capture.remoteID!!,
                            ".pdf",
                            context.externalCacheDir
                        )

                        FileOutputStream(tempReport).use { it.write(response.body!!.bytes()) }

                        // Uses the same authority rule as the summary download: the package name
                        // plus .provider, matching the app's declared FileProvider.
                        val reportUri = FileProvider.getUriForFile(
                            context,
                            context.applicationContext.packageName + ".provider",
                            tempReport
                        )

                        listener?.onDownloadReportComplete(reportUri)
                    } else {
                        listener?.onDownloadReportFailed()
                    }
                }
            })
        }

        val errorHandler = fun(error: AuthException) {
            Log.e("AuthQuickStart", error.toString())
            listener?.onDownloadReportFailed()
        }

        Amplify.Auth.fetchAuthSession(callback, errorHandler)
    }

    /**
     * Set from outside (App.onCreate); the purchase and credit callbacks reach the repository
     * through it, and while it is null those steps are skipped.
     */
    var purchasesRepository: PurchasesRepository? = null

    /**
     * Every method has an empty default body, so an implementation overrides only the events it
     * handles. Apart from onUploadStarted and the auth error paths, they are called from inside
     * OkHttp callbacks, which run on OkHttp's own threads.
     */
    interface APIHelperListener {

        fun onUploadStarted(capture: Capture) {}

        fun onObtainedRemoteID(capture: Capture, remoteID: String) {}

        fun onUploadComplete(capture: Capture) {}

        fun onUploadFailed(capture: Capture) {}

        fun onResult(capture: Capture) {}

        fun onThumbnailDownloaded(capture: Capture) {}

        fun onDownloadReportComplete(uri: Uri) {}

        fun onDownloadReportFailed(message: String? = null) {}

        fun onDeleteComplete(capture: Capture) {}

        fun onDeleteFailed(capture: Capture) {}

        fun onPurchaseValidated(purchase: Purchase) {}

        fun onPurchaseValidationFailed(purchase: Purchase) {}

        /**
         * Called by UploadCallback when the server answers 402.
         */
        fun onNotEnoughCreditsForCapture(capture: Capture) {}

        fun onOutOfCredits() {}
    }

    companion object {

        private const val TAG = "APIHelper"

        /**
         * Every URL built from Globals.api_host starts with this path segment.
         */
        private const val API_VERSION = "v1"

        /**
         * Volatile makes a write from one thread visible to other threads that read instance
         * outside the lock in getInstance.
         */
        @Volatile private var instance: APIHelper? = null // Volatile modifier is necessary

        /**
         * Double-checked locking: the unlocked read returns an existing instance at once, and the
         * second check inside the lock stops two threads that both saw null from creating two
         * instances.
         */
        fun getInstance() =
            instance ?: synchronized(this) { // synchronized to avoid concurrency problem

                instance ?: APIHelper().also { instance = it }
            }
    }
}
