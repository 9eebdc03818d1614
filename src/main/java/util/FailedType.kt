/*
 * The failure kinds IntegrityChecker reports; SecurityHelper maps each one to its message.
 */
package util

enum class FailedType {
    HASHING_VERIFY_ERROR,
    DEVICE_ROOTING,
}
