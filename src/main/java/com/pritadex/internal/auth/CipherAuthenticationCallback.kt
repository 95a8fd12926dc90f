/*
 * Turns the outcome of one BiometricPrompt session into the result of a suspended caller. Success
 * resumes the continuation with a cipher, and an error resumes it with a SensitiveInfoException.
 */
package com.pritadex.internal.auth

import androidx.biometric.BiometricPrompt
import com.pritadex.internal.util.SensitiveInfoException
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Ends the suspended authenticate call once, with the prompt's cipher or an error.
 */
class CipherAuthenticationCallback(
    private val inputCipher: Cipher?,
    private val continuation: CancellableContinuation<Cipher?>
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // When the result carries no crypto object, the cipher given to the constructor is
        // returned, and that cipher may be null.
        if (continuation.isActive) continuation.resume(result.cryptoObject?.cipher ?: inputCipher)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        val error = when (errorCode) {
            // Both the user's cancel and the negative button count as a cancel. Every other code
            // keeps the prompt's error text.
            BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON ->
                SensitiveInfoException.AuthenticationCanceled()
            else -> SensitiveInfoException.AuthenticationFailed(errString.toString())
        }
        // The isActive check keeps a callback that arrives after cancellation, or a second
        // callback, from resuming the continuation twice.
        if (continuation.isActive) continuation.resumeWithException(error)
    }

    // A single failed attempt leaves the prompt open: onAuthenticationFailed ends nothing.
}
