/*
 * Holds the outcome of processing a capture: location, speed and limit, timing, wheelbase, vehicle
 * identity and a failure mode. Only processingSuccessful and wheelBaseSuccess are non-nullable,
 * and every other field may be null.
 */
package com.nornevik.model

data class CaptureResult(
        val processingSuccessful: Boolean,
        val locationString: String?,
        val postCode: String?,
        val speedLimit: Float?,
        val speed: Float?,
        val units: String?,
        val dtSeconds: Float?,
        val wheelBaseMetres: Float?,
        val wheelBaseSuccess: Boolean,
        val numberPlate: String?,
        val vehicleColour: String?,
        val vehicleMake: String?,
        val vehicleModel: String?,
        val vehicleVariant: String?,
        val vehicleYear: String?,
        val vehicleTypePlateRecognizer: String?,
        val vehicleTypeUkvd: String?,
        val failureMode: String?,
)
