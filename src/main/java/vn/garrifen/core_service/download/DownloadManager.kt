package vn.garrifen.core_service.download

object DownloadManager {
    sealed class DownloadResult {
        data class Progress(val progress: Float, val bytesDownloaded: Long, val totalBytes: Long) : DownloadResult()

        data class Completed(
            val error: Boolean = false,
            val isCancelled: Boolean = false,
            val errorMessage: String? = null,
            val exception: Throwable? = null,
        ) : DownloadResult()
    }
}
