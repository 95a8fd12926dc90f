/*
 * Forms a sealed hierarchy, so callers can match every library error in an exhaustive when without
 * an else branch.
 */
package com.pritadex.internal.util

/**
 * Errors raised by the library.
 */
sealed class SensitiveInfoException(message: String) : Exception(message) {

    class ActivityUnavailable(message: String) : SensitiveInfoException(message)

    /**
     * Carries a fixed message, unlike its siblings, which take their text from the caller.
     */
    class AuthenticationCanceled : SensitiveInfoException("Authentication canceled")

    /** Any biometric error other than the user's cancel, with the error's text. */
    class AuthenticationFailed(message: String) : SensitiveInfoException(message)
}
