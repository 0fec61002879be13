// Stand-in for the store's billing service (Google Play Billing client 4 as BillingDataSource calls it):
// see README, "Stand-ins". PlayStoreStandIn is the store side: it answers unpaid, so every billing flow
// ends cancelled, unless a test's own call has set the next flow to pay.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String)

class SkuDetails(val sku: String, val type: String, val price: String)

class Purchase(val skus: ArrayList<String>, val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetailsParams private constructor(val type: String, val skusList: List<String>) {
    class Builder {
        private var type = BillingClient.SkuType.INAPP
        private var skus = listOf<String>()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus.toList() }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails ?: throw IllegalArgumentException("SkuDetails must be set"))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token ?: throw IllegalArgumentException("Purchase token must be set"))
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** The client: every answer arrives on the main thread, as the real client's do. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Pending purchases are never required here, unlike the real build, which throws if
         * enablePendingPurchases was not called.
         */
        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener"))
    }

    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds and onBillingServiceDisconnected is never called, unlike the real
        // client, which can fail or lose its connection.
        main.post {
            connected = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku -> PlayStoreStandIn.price(sku)?.let { SkuDetails(sku, params.type, it) } }
        main.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), details.toMutableList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Client is not connected")
        val purchase = PlayStoreStandIn.buy(params.skuDetails.sku)
        main.post {
            if (purchase == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Cancelled"), null)
            else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), mutableListOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (PlayStoreStandIn.consume(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        main.post { listener.onConsumeResponse(BillingResult(code, ""), params.purchaseToken) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/** The store side: its products, the purchases it issued and not yet consumed, and the stand-in calls for tests. */
object PlayStoreStandIn {
    private val prices = mapOf("credits_1000" to "£4.99")
    private val owned = mutableSetOf<String>()
    private var nextPurchaseToken: String? = null

    internal fun price(sku: String) = prices[sku]

    /** Answers unpaid (null) unless payNextBillingFlow was called; then one PURCHASED purchase of the SKU. */
    @Synchronized
    internal fun buy(sku: String): Purchase? {
        val token = nextPurchaseToken ?: return null
        nextPurchaseToken = null
        owned += token
        return Purchase(arrayListOf(sku), token, Purchase.PurchaseState.PURCHASED)
    }

    @Synchronized
    internal fun consume(token: String) = owned.remove(token)

    /** Stand-in call: the next billing flow pays, with a fresh token unless the test names one. */
    @Synchronized
    fun payNextBillingFlow(purchaseToken: String = UUID.randomUUID().toString()) {
        nextPurchaseToken = purchaseToken
    }

    /** Stand-in call: whether a purchase with this token was issued and not consumed. */
    @Synchronized
    fun isOwned(purchaseToken: String) = purchaseToken in owned
}
