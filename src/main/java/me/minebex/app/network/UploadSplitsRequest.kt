package me.minebex.app.network

// GPS — parcours
data class UploadSplitsRequest(
    val splits: List<SplitUpload>
)
