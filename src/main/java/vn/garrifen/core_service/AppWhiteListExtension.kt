package vn.garrifen.core_service

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

import vn.garrifen.common.SMCLog
import vn.garrifen.common.SystemCommand
import vn.garrifen.core.getSdCardDir

/**
 * Only one system whitelist file is patched. Every call reads it, splices text into it and copies
 * it back. The setting `garrifen.whitelist` points it at a copy off the box.
 */
private val WL_FILE get() = System.getProperty("garrifen.whitelist") ?: "/system/data/whiteList.xml"
private const val WL_TMP = "/garrifen/temp_white_list.xml"
/**
 * Serializes read-patch-copy cycles within this process, so two concurrent calls cannot each copy
 * back a version that lacks the other's insertion.
 */
private val WL_LOCK = Any()

/**
 * Đảm bảo package nằm trong whiteList hệ thống — **KHÔNG parse XML**.
 *
 * Đọc file **raw text** (Latin-1), nếu thiếu thì **chỉ chèn chuỗi** các package
 * còn thiếu ngay sau `</package>` đầu tiên (fallback: trước `</whiteList>`) — không ghi
 * đè nội dung còn lại. Ghi qua file tạm rồi cp bằng quyền root.
 *
 * @return luôn true (fail-open, kể cả khi thiếu root hoặc lỗi).
 */
fun App.ensureWhitelisted(packages: List<String>): Boolean {
    // Blank names are dropped. An empty result returns true without reading the file.
    val pkgs = packages.filter { it.isNotBlank() }
    if (pkgs.isEmpty()) return true
    val sys = File(WL_FILE)
    if (!sys.exists()) {
        LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
            .debug("ensureWhitelisted: $WL_FILE không có → no gate, bỏ qua ($pkgs)")
        return true
    }

    synchronized(WL_LOCK) {
    try {
        // Đọc Latin-1 (1 byte/char, round-trip lossless) để khi ghi lại mọi byte
        // ngoài phần chèn giữ nguyên.
        val xml = runCatching { sys.readText(Charsets.ISO_8859_1) }.getOrDefault("")
        // An empty string covers both a read failure and an empty file.
        if (xml.isEmpty()) {
            // Đọc lỗi/rỗng → fail-open (cho thử cài).
            LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
                .error("ensureWhitelisted: đọc $WL_FILE rỗng → fail-open (cho cài) $pkgs")
            return true
        }
        // A name counts as present only as a whole element text, so one inside a longer name does not.
        val missing = pkgs.filter { !xml.contains(">$it<") }
        if (missing.isEmpty()) {
            LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
                .debug("ensureWhitelisted: đã đủ (Latin-1) $pkgs")
            return true
        }

        // Chưa có → cần chèn. Không root thì không sửa được file → fail-open.
        if (!SystemCommand.isRooted()) {
            LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
                .error("ensureWhitelisted: cần add $missing nhưng KHÔNG root → fail-open (cho thử cài)")
            return true
        }

        // Vị trí chèn: sau `</package>` đầu tiên (không lồng vào mục có sẵn). Fallback: trước `</whiteList>`.
        val endTag = when {
            xml.contains("</package>") -> "</package>"
            xml.contains("</whiteList>") -> "</whiteList>"
            else -> "".also {
                LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
                    .error("ensureWhitelisted: không thấy </package>|</whiteList> → fail-open $missing")
                return true
            }
        }
        val endAt = xml.indexOf(endTag) + if (endTag == "</package>") endTag.length else 0
        // Giữ nguyên phần còn lại của file, chỉ chèn chuỗi.
        val addition = missing.joinToString("") { "<package>$it</package>" }
        val patched = xml.substring(0, endAt) +
            addition + xml.substring(endAt)

        // The app cannot write /system directly, so the patched text is staged on the SD card and
        // copied in via su.
        val tmp = File(getSdCardDir(context), WL_TMP)
        tmp.parentFile?.mkdirs()
        tmp.writeText(patched, Charsets.ISO_8859_1)
        // Order matters: /system must be read-write before the copy, and is set back to read-only
        // after ownership and mode are restored. Each step runs whatever the one before it returned.
        runCatching { SystemCommand.execSu("mount -o remount,rw /system") }
        runCatching { SystemCommand.execSu("cp -af ${tmp.path} $WL_FILE") }
        runCatching { SystemCommand.execSu("chown root:root $WL_FILE") }
        runCatching { SystemCommand.execSu("chmod 644 $WL_FILE") }
        runCatching { SystemCommand.execSu("mount -o remount,ro /system") }
        tmp.delete()

        // The re-read is the only check that the copy took effect, and `ok` is only logged.
        val after = runCatching { sys.readText(Charsets.ISO_8859_1) }.getOrDefault("")
        val ok = missing.all { after.contains(">$it<") }
        LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
            .error("ensureWhitelisted: add $missing (string-append Latin-1) → ok=$ok")
        return true // luôn cho cài, kể cả khi ok=false
    } catch (t: Throwable) {
        // FAIL-OPEN: lỗi ngoài dự kiến → vẫn cho thử cài.
        LoggerFactory.getLogger(SMCLog.formatTag("CoreService"))
            .error("ensureWhitelisted error: ${t.message} → fail-open (cho cài)", t)
        return true
    }
    }
}

/**
 * Bảo đảm packageNameWhiteList trong appConfig nằm trong whiteList hệ thống.
 * Chạy [ensureWhitelisted] trên Dispatchers.IO (đọc file + có thể mount /system).
 */
internal fun App.checkPackageNameWhiteListFile() {
    // Runs on the IO dispatcher because it does file reads and su commands.
    appScope.launch(Dispatchers.IO) {
        val needed = appConfig.packageNameWhiteList
        ensureWhitelisted(needed)
    }
}
