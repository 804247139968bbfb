package me.minebex.app.network

import me.minebex.shared.network.SplitUpload

// GPS — parcours
data class UploadSplitsRequest(
    val splits: List<SplitUpload>
)
