/*
 * Names the messages the app shows. Callers such as SecurityHelper refer to a value like
 * Strings.hashingVerifyError and resolve it with getString.
 */
package app

import com.zentevik.android.parent.R

/** The app's strings under the names the code uses. */
object Strings {
    val backPressExit = R.string.backPressExit
    val badgeId = R.string.badgeId
    val chooserTitle = R.string.chooserTitle
    val cannotOpenGallery = R.string.cannotOpenGallery
    val debuggingDetected = R.string.debuggingDetected
    val hashingVerifyError = R.string.hashingVerifyError
    val deviceRooting = R.string.deviceRooting
    val invalidInstaller = R.string.invalidInstaller
    val dialogConfirm = R.string.dialogConfirm
}
