/*
 * Process-wide holder for the FCM token, empty until a token is stored.
 */
package fcm

object FcmConstants {
    /** The FCM token MainActivity received, also sent in its fcmToken cookie. */
    var token: String = ""
}
