/*
 * Ties the billing data source to the local Room balance and the server helper. It is a single
 * shared instance. Its collector forwards billing messages into its own message flow. The balance
 * is read from the "balance" row, and onGotAvailableCredits overwrites that row with the server's
 * figure. A validated purchase is consumed through the billing data source, and its token is
 * tracked until the consume callback runs.
 */
package com.nornevik.purchases

import android.app.Activity
import android.app.Application
import android.util.Log

import com.android.billingclient.api.Purchase
import com.nornevik.util.APIHelper
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class PurchasesRepository private constructor(app: Application) {
    /**
     * Building this also starts the billing connection.
     */
    val billingDataSource = BillingDataSource.getInstance(app, INAPP_SKUS)

    companion object {
        private const val TAG = "PurchasesRepository"
        const val SKU_CREDITS_1000 = "credits_1000"
        val INAPP_SKUS = arrayOf(SKU_CREDITS_1000)

        @Volatile
        private var instance : PurchasesRepository? = null

        fun getInstance(application: Application) : PurchasesRepository {
            return instance ?: synchronized(this) {
                instance ?: PurchasesRepository(application).also { instance = it }
            }
        }
    }

    private val purchasesDatabase = PurchasesDatabase.getInstance(app)
    private val purchasesDao = purchasesDatabase.purchasesDao()

    /**
     * Has no buffer: emit suspends until every current collector has taken the value and returns
     * at once when there are none.
     */
    internal val _messages = MutableSharedFlow<String>()

    private val apiHelper = APIHelper.getInstance()

    /**
     * Room re-emits whenever the purchases table changes.
     */
    private val _balance = purchasesDao.get("balance")
    val balance: Flow<Int?>
        get() = _balance

    // Observe messages from BillingDataSource
    val messages: Flow<String>
        get() = _messages

    // current state of billingFlow
    val billingFlowInProgress: StateFlow<Boolean> = billingDataSource.billingFlowInProcess

    init {
        // Forward messages from the billing data source.
        postMessagesFromBillingFlow()
    }

    private fun postMessagesFromBillingFlow() {
        // Runs for the process's lifetime rather than any screen's.
        GlobalScope.launch {
            try {
                billingDataSource.messages.collect { _messages.emit(it) }
            } catch (e: Throwable) {
                Log.d(TAG, "Collection complete")
            }
            Log.d(TAG, "Collection Coroutine Scope Exited")
        }
    }

    fun buySku(activity: Activity, sku: String) {
        billingDataSource.launchBillingFlow(activity, sku)
    }

    fun onGotAvailableCredits(credits: Int) {
        // INSERT OR REPLACE creates the row if missing, so the stored balance becomes exactly the
        // given credits.
        purchasesDao.put("balance", credits)
    }

    fun updateCredits() {
        apiHelper.updateAvailableCredits()
    }

    /**
     * Tokens of purchases the server validated that the store has not yet consumed.
     */
    private val validatedPurchaseTokens = ConcurrentHashMap.newKeySet<String>()

    val hasValidatedPurchases: Boolean
        get() = validatedPurchaseTokens.isNotEmpty()

    /**
     * Called once the server has validated the purchase; consuming it lets the pack be bought again.
     */
    fun consumePurchase(purchase: Purchase) {
        // Added before consuming and removed in the callback whatever the result, so the set holds
        // only tokens whose consume is still pending.
        validatedPurchaseTokens.add(purchase.purchaseToken)
        billingDataSource.consumePurchase(purchase) {
            validatedPurchaseTokens.remove(purchase.purchaseToken)
        }
    }

    fun failValidation(purchase: Purchase) {
        Log.e(TAG, "The server did not validate purchase ${purchase.purchaseToken}")
        // emit suspends, so it is launched in a coroutine instead of blocking the caller.
        GlobalScope.launch {
            _messages.emit("Your purchase could not be validated.")
        }
    }
}
