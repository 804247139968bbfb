package me.minebex.shared.network

/** Request body for uploading a quarter's splits. */
data class UploadSplitsRequest(
    val splits: List<SplitUpload>,
)
