/*
 * Encrypts and decrypts with AES in two modes: a raw-key mode on bytes, and a CBC mode whose
 * string key and IV are encoded as UTF-8. Each method first asks GarrifenNative and returns its
 * result when non-null; only a null result falls back to the Java Cipher API.
 */
package vn.garrifen.common

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESHelper {
    companion object {
        // ECB AES (encryptString(key, local) / decryptString(key, enc))
        fun encryptString(raw: ByteArray, clear: String): ByteArray =
            encrypt(raw, clear.toByteArray(Charsets.UTF_8))

        fun decryptString(raw: ByteArray, encrypted: ByteArray): String =
            String(decrypt(raw, encrypted), Charsets.UTF_8)

        fun encrypt(raw: ByteArray, clear: ByteArray): ByteArray {
            GarrifenNative.aesEcb(raw, clear, true)?.let { return it }
            val skeySpec = SecretKeySpec(raw, "AES")
            // The transformation "AES" leaves mode and padding to the provider default; the key
            // must be 16, 24 or 32 bytes or init throws.
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
            return cipher.doFinal(clear)
        }

        fun decrypt(raw: ByteArray, encrypted: ByteArray): ByteArray {
            GarrifenNative.aesEcb(raw, encrypted, false)?.let { return it }
            val skeySpec = SecretKeySpec(raw, "AES")
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.DECRYPT_MODE, skeySpec)
            return cipher.doFinal(encrypted)
        }
        /**
         * Key and IV lengths are counted in UTF-8 bytes, so 16 ASCII characters give a 16-byte
         * value; CBC requires a 16-byte IV.
         */
        fun encryptString(content: String, key: String, iv: String): ByteArray {
            GarrifenNative.aesIv(
                key.toByteArray(Charsets.UTF_8),
                iv.toByteArray(Charsets.UTF_8),
                content.toByteArray(Charsets.UTF_8),
                true
            )?.let { return it }
            val secretKeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            val ivParameterSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
            return cipher.doFinal(content.toByteArray(Charsets.UTF_8))
        }

        /**
         * Returns raw plaintext bytes, not a String, so decoding is left to the caller. A wrong
         * key or IV usually makes doFinal throw a padding error.
         */
        fun decryptString(content: ByteArray, key: String, iv: String): ByteArray {
            GarrifenNative.aesIv(
                key.toByteArray(Charsets.UTF_8),
                iv.toByteArray(Charsets.UTF_8),
                content,
                false
            )?.let { return it }
            val secretKeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
            val ivParameterSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
            return cipher.doFinal(content)
        }
    }
}
