package vn.garrifen.common

import java.io.File
import java.io.IOException

/**
 * Giải nén file này vào một thư mục chỉ định.
 * @param unzipLocationRoot Thư mục đích.
 */
fun File.unzip(unzipLocationRoot: File) {
    // Same unzip without progress reporting; no listener is passed.
    ZipHelper.unzip(this, unzipLocationRoot, null)
}

@Throws(IOException::class)
fun File.unzipWithProgress(unzipLocationRoot: File, listener: ZipHelper.UnzipProgressListener) {
    ZipHelper.unzip(this, unzipLocationRoot, listener)
}
