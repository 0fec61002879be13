/*
 * Defines the Room row for one recorded video capture. It is a flat record of device, location,
 * hash and speed fields plus a status string, with a derived Location view built from its road
 * fields.
 */
package com.nornevik.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose

/**
 * localID stays 0 until insert so that autoGenerate assigns it. state holds a CaptureState name as
 * text and starts at PREPARING.
 */
@Entity(tableName = "captures")
data class Capture(
    @PrimaryKey(autoGenerate = true) var localID: Int = 0,
    @Expose val extension: String? = null,
    @Expose val latitude: Float? = null,
    @Expose val longitude: Float? = null,
    @Expose val locationStandardUncertaintyMetres: Float? = null,
    @Expose val videoStartTime: String? = null,
    @Expose val deviceBearingDegrees: Float? = null,
    @Expose val manufacturer: String? = null,
    @Expose val model: String? = null,
    @Expose val appVersion: String? = null,
    @Expose var videoHash: String? = null,
    @Expose val proMode: Boolean = false,

    // Non @Expose params
    val userEmail: String? = null,
    val unixTimestamp: Long? = null,
    val videoFilename: String? = null,
    var thumbnailFilename: String? = null,
    var remoteID: String? = null,
    var roadName: String? = null,
    var postCode: String? = null,
    var speedEstimate: Float? = null,
    var speedLimit: Float? = null,
    var units: String? = null,

    // Initial state
    var state: String = CaptureState.PREPARING.name,

    var failureMode: String? = null,
    var isEstimate: Boolean? = null
) {
    /**
     * Built anew on each read. speedLimit is truncated, so 29.9 becomes 29 and null stays null.
     */
    val location: Location
        get() = Location(roadName, postCode, speedLimit?.toInt(), units)
}
