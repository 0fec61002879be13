/*
 * Keeps a billing-client connection to the store, retrying with a delay that doubles up to a cap,
 * and caches product details for the known SKUs. A purchase starts only once those details are
 * cached. Each PURCHASED result goes to APIHelper for server validation. While a flow runs,
 * billingFlowInProcess is true. User-facing text goes out through messages. The repository calls
 * consumePurchase after validation, which sends a message and then runs its callback.
 */
package com.nornevik.purchases

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.nornevik.util.APIHelper
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * DateUtils.SECOND_IN_MILLIS
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * DateUtils.MINUTE_IN_MILLIS

private const val SKU_DETAILS_REQUERY_TIME = 4L * DateUtils.HOUR_IN_MILLIS

/**
 * Connects the store's billing client (reconnecting with a growing back-off), keeps the product
 * details of its SKUs, runs the billing flow and sends each purchase that comes back PURCHASED to the
 * server for validation. Consuming a validated purchase is what the repository asks for.
 */
class BillingDataSource private constructor(
    private val application: Application,
    private val knownSkus: Array<String>
) : PurchasesUpdatedListener, BillingClientStateListener {

    private val billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()
    /**
     * Delayed reconnects are posted to the main thread's looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
    /**
     * Starting one requery interval in the past makes the elapsed-time check in launchBillingFlow
     * pass on its first call.
     */
    private var skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME
    /**
     * Keyed by SKU. Only a successful details query fills it, replacing entries of the same SKU
     * and never removing any.
     */
    private val skuDetails = mutableMapOf<String, SkuDetails>()

    /**
     * Set true only when a flow launches OK. onPurchasesUpdated sets it false again, whatever the
     * result.
     */
    private val _billingFlowInProcess = MutableStateFlow(false)
    val billingFlowInProcess: StateFlow<Boolean> = _billingFlowInProcess.asStateFlow()

    /**
     * tryEmit never suspends. With no collector the message is dropped. A slow collector can fall
     * 8 messages behind before later tryEmit calls fail and lose theirs.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: Flow<String> = _messages.asSharedFlow()

    init {
        // Getting the instance therefore starts connecting at once.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // A successful setup resets the back-off, so a later disconnect waits 1 second again.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
            querySkuDetailsAsync()
        } else {
            retryBillingServiceConnectionWithExponentialBackoff()
        }
    }

    override fun onBillingServiceDisconnected() {
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * Each failed attempt doubles the wait before the next one, up to the maximum.
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        // The current delay is used before being doubled. The waits run 1 s, 2 s, 4 s up to 512 s.
        // 1,024 s then exceeds 15 minutes (900 s), so every later wait is 900 s.
        handler.postDelayed({ billingClient.startConnection(this) }, reconnectMilliseconds)
        reconnectMilliseconds = min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS)
    }

    private fun querySkuDetailsAsync() {
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP)
            .setSkusList(knownSkus.toList())
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // A null list leaves the cache unchanged.
                skuDetailsList?.forEach { skuDetails[it.sku] = it }
                // The timestamp moves only on success, so after a failed query the next launch
                // queries again.
                skuDetailsResponseTime = SystemClock.elapsedRealtime()
            } else {
                Log.e(TAG, "querySkuDetailsAsync: ${billingResult.debugMessage}")
            }
        }
    }

    fun launchBillingFlow(activity: Activity, sku: String) {
        // Details older than SKU_DETAILS_REQUERY_TIME are refreshed; this flow uses the ones at hand.
        if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
            querySkuDetailsAsync()
        }
        val details = skuDetails[sku]
        // Null while the SKU is unknown to the store or before any details query has returned.
        if (details == null) {
            _messages.tryEmit("This product is not available right now.")
            return
        }
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
        val billingResult = billingClient.launchBillingFlow(activity, flowParams)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            _billingFlowInProcess.value = true
        } else {
            Log.e(TAG, "launchBillingFlow: ${billingResult.debugMessage}")
            _messages.tryEmit("The purchase could not be started.")
        }
    }

    /**
     * The client calls this for the outcome of each billing flow. Purchases still pending are not
     * sent for validation.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases?.forEach {
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    APIHelper.getInstance().validatePurchase(application, it)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> _messages.tryEmit("Purchase cancelled.")
            else -> _messages.tryEmit("The purchase failed.")
        }
        // Cleared after every outcome so the UI can offer a new purchase.
        _billingFlowInProcess.value = false
    }

    /**
     * Consumes a purchase so the pack can be bought again; onConsumed runs whatever the answer.
     */
    fun consumePurchase(purchase: Purchase, onConsumed: () -> Unit) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // The callback sends a message for either outcome before calling onConsumed.
        billingClient.consumeAsync(params) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                _messages.tryEmit("Credits added.")
            } else {
                Log.e(TAG, "consumeAsync: ${billingResult.debugMessage}")
                _messages.tryEmit("The purchase could not be completed.")
            }
            onConsumed()
        }
    }

    companion object {
        private const val TAG = "BillingDataSource"

        @Volatile
        private var instance: BillingDataSource? = null

        /**
         * Double-checked locking builds one instance. Arguments passed on later calls are ignored.
         */
        fun getInstance(application: Application, knownSkus: Array<String>): BillingDataSource =
            instance ?: synchronized(this) {
                instance ?: BillingDataSource(application, knownSkus).also { instance = it }
            }
    }
}
