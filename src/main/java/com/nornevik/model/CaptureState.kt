package com.nornevik.model

/**
 * Defines the possible values for the state field of a Capture.
 */
enum class CaptureState {
    /** Capture has been created but not yet uploaded */
    PREPARING,

    /** waiting for the upload to be attempted */
    WAITING_TO_UPLOAD,

    /** upload failed */
    UPLOAD_FAILED,

    /** in the process of getting the upload url */
    GETTING_UPLOAD_URL,

    /** upload in progress */
    UPLOAD_IN_PROGRESS,

    /** record has been uploaded */
    UPLOADED,

    /** record was uploaded but then the analysis failed */
    ANALYSIS_FAILED,

    /** record has been analysed */
    ANALYSIS_COMPLETE,

    /** record was uploaded but processing failed with an error */
    PROCESSING_ERROR,

    /** record was marked as deleted, ready to be permanently deleted */
    MARKED_AS_DELETED,

    /** not enough credits for processing */
    NOT_ENOUGH_CREDITS
}
