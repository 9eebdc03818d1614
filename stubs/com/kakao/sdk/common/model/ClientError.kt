// Stand-in for the e-signature SDK's ClientError (no artifact of the SDK is served): a Throwable carrying its cause.
package com.kakao.sdk.common.model

class ClientError(val reason: ClientErrorCause, message: String? = reason.name) : RuntimeException(message)

/**
 * Only Unknown here, unlike the SDK's enum, which lists more causes.
 */
enum class ClientErrorCause {
    Unknown,
}
