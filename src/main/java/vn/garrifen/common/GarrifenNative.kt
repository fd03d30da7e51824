package vn.garrifen.common

/**
 * AES in the native library `garrifen_native`, when the box ships it. A null result means the
 * library is not there, and callers take their Java path.
 */
object GarrifenNative {
    private val loaded = runCatching { System.loadLibrary("garrifen_native") }.isSuccess

    fun aesEcb(key: ByteArray, data: ByteArray, encrypt: Boolean): ByteArray? =
        if (loaded) nativeAesEcb(key, data, encrypt) else null

    fun aesIv(key: ByteArray, iv: ByteArray, data: ByteArray, encrypt: Boolean): ByteArray? =
        if (loaded) nativeAesIv(key, iv, data, encrypt) else null

    private external fun nativeAesEcb(key: ByteArray, data: ByteArray, encrypt: Boolean): ByteArray?

    private external fun nativeAesIv(key: ByteArray, iv: ByteArray, data: ByteArray, encrypt: Boolean): ByteArray?
}
