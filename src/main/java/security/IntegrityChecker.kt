/*
 * Runs two checks in order and reports at most one failure through the callback. First, an
 * existing su binary at a known path means a rooted device. Otherwise the SHA-256 of each signing
 * certificate is compared with the release hash. Nothing is reported when both checks pass, and
 * everything runs on the caller's thread.
 */
package security

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest
import util.FailedType

/** Checks the device for root and the app for a signature other than the release one. */
class IntegrityChecker(
    private val context: Context,
    private val callback: (FailedType, Any?) -> Unit,
) {
    fun check() {
        // The first path that exists is reported, and the signature check is then skipped.
        val su = SU_PATHS.firstOrNull { File(it).exists() }
        if (su != null) {
            callback(FailedType.DEVICE_ROOTING, su)
            return
        }

        // Each hash is uppercase hex with no separators, 64 characters per certificate; a byte of
        // -1 formats as FF.
        val hashes = signingCertificates().map { cert ->
            MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02X".format(it) }
        }
        // A package with no signatures yields an empty list, which fails this check too.
        if (RELEASE_CERT_SHA256 !in hashes) {
            callback(FailedType.HASHING_VERIFY_ERROR, hashes)
        }
    }

    @Suppress("DEPRECATION")
    private fun signingCertificates(): List<ByteArray> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        // orEmpty turns a null signature array into an empty list.
        return info.signatures.orEmpty().map { it.toByteArray() }
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su",
        )

        // SHA-256 of the release signing certificate. No release key is part of this tree, so no
        // build made here matches it and the check fails, as it must for any other signature.
        private const val RELEASE_CERT_SHA256 = ""
    }
}
