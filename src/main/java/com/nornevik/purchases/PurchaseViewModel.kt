/*
 * Exposes the repository's credit balance and purchase-in-progress state to the UI. Purchase and
 * credit-refresh requests are forwarded to the shared repository.
 */
package com.nornevik.purchases

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PurchaseViewModel(app: Application) : AndroidViewModel(app) {
    private val purchasesRepository = PurchasesRepository.getInstance(app)
    val balance: Flow<Int?> = purchasesRepository.balance
    val purchaseInProgress: StateFlow<Boolean> = purchasesRepository.billingFlowInProgress

    /**
     * The returned Job completes once launchBillingFlow has returned. The purchase result arrives
     * later through onPurchasesUpdated.
     */
    fun buyCredits(activity: Activity, sku: String): Job =
        viewModelScope.launch {
            purchasesRepository.buySku(activity, sku)
        }

    fun updateCredits() {
        purchasesRepository.updateCredits()
    }
}
