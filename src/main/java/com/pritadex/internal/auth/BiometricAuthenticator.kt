package com.pritadex.internal.auth

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.pritadex.internal.util.ActivityContextHolder
import com.pritadex.internal.util.SensitiveInfoException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.crypto.Cipher
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wrapper around the Jetpack Biometric API.
 *
 * Constraints on Android:
 * - requires a `FragmentActivity` (not a Service/background context).
 * - requires Jetpack Biometric + AndroidX Fragment.
 */
class BiometricAuthenticator(
    private val context: Context,
    private val activity: FragmentActivity
) {

    private companion object {
        /**
         * One worker thread delivers the prompt callbacks off the main thread, one at a time.
         */
        private val executor: Executor = Executors.newSingleThreadExecutor()
    }

    /**
     * Checks if biometric authentication is available.
     */
    fun canUseBiometric(): Boolean {
        val biometricManager = BiometricManager.from(context)
        val result = biometricManager.canAuthenticate(BIOMETRIC_STRONG)
        // Any status other than success counts as unavailable, e.g. no hardware or nothing
        // enrolled.
        return result == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Checks if device credential (passcode/PIN) authentication is available.
     */
    fun canUseDeviceCredential(): Boolean {
        val biometricManager = BiometricManager.from(context)
        val result = biometricManager.canAuthenticate(DEVICE_CREDENTIAL)
        return result == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Authenticates with biometric or device credential.
     * 
     * Behavior depends on Android version:
     * - Android 11+ (API 30+): Biometric with inline device credential fallback
     * - Android 10 and below: Biometric, falling back to a separate device credential prompt
     * 
     * @param prompt Customizable prompt UI text
     * @param cipher Optional cipher for CryptoObject binding
     * @param allowDeviceCredential Whether to allow fallback device credential
     * @return Authenticated cipher (or null if no cipher provided)
     */
    suspend fun authenticate(
        prompt: AuthenticationPrompt,
        cipher: Cipher? = null,
        allowDeviceCredential: Boolean = true
    ): Cipher? {
        val resolvedActivity = activity ?: ActivityContextHolder.getActivity()

        if (resolvedActivity == null) {
            throw SensitiveInfoException.ActivityUnavailable(
                "FragmentActivity not available. Make sure to call ActivityContextHolder.setActivity() from MainActivity.onCreate(). Error: Authentication required an active fragmentActivity"
            )
        }

        // At most one of these two flags is true; both are false when device credential is not
        // allowed.
        val supportsInlineDeviceCredential = allowDeviceCredential && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val requiresFragmentFallback = allowDeviceCredential && Build.VERSION.SDK_INT < Build.VERSION_CODES.R

        // Below API 30 with no strong biometric, the biometric prompt is skipped and only the
        // separate credential prompt runs. The cipher goes back exactly as passed in, with no
        // CryptoObject binding.
        if (requiresFragmentFallback && !canUseBiometric()) {
            val didAuthenticate = DeviceCredentialPromptFragment.authenticate(
                resolvedActivity,
                prompt
            )

            if (!didAuthenticate) {
                throw SensitiveInfoException.AuthenticationCanceled()
            }

            return cipher
        }

        return try {
            authenticateWithBiometricPrompt(
                fragmentActivity = resolvedActivity,
                prompt = prompt,
                cipher = cipher,
                supportsInlineDeviceCredential = supportsInlineDeviceCredential
            )
        } catch (error: SensitiveInfoException) {
            // A user cancel is final. Any other biometric error below API 30 gets one try with the
            // separate credential prompt. If that try fails, the original biometric error is
            // thrown.
            if (requiresFragmentFallback && error !is SensitiveInfoException.AuthenticationCanceled) {
                val didAuthenticate = DeviceCredentialPromptFragment.authenticate(
                    resolvedActivity,
                    prompt
                )

                if (!didAuthenticate) {
                    throw error
                }

                return cipher
            }

            throw error
        }
    }

    private suspend fun authenticateWithBiometricPrompt(
        fragmentActivity: FragmentActivity,
        prompt: AuthenticationPrompt,
        cipher: Cipher?,
        supportsInlineDeviceCredential: Boolean
    ): Cipher? = suspendCancellableCoroutine { continuation ->

        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(prompt.title)
            .setSubtitle(prompt.subtitle)
            .setDescription(prompt.description)

        // With DEVICE_CREDENTIAL allowed, the prompt draws its own credential option in place of a
        // negative button.
        if (supportsInlineDeviceCredential) {
            // Modern behavior: Biometric with inline device credential fallback (API 30+)
            // User can use biometric OR device credential in a single prompt
            builder.setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
            // Note: Do NOT set negative button when using DEVICE_CREDENTIAL
        } else {
            // Biometric only with negative button, used below API 30 or when
            // device credential is not allowed
            // When device credential is not allowed, the library requires negative button text, so
            // a fallback label is always set.
            builder.setNegativeButtonText(prompt.cancel ?: "Cancel")
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
        }

        val promptInfo = builder.build()

        // The callback resumes the suspended call with the result or an error, so the call returns
        // only after the prompt finishes.
        val callback = CipherAuthenticationCallback(
            inputCipher = cipher,
            continuation = continuation
        )

        val biometricPrompt = BiometricPrompt(fragmentActivity, executor, callback)

        continuation.invokeOnCancellation {
            // The prompt is left as is on cancellation
        }

        // Binding through CryptoObject makes the cipher usable only after this authentication
        // succeeds.
        if (cipher != null) {
            // Bind cipher via CryptoObject
            biometricPrompt.authenticate(
                promptInfo,
                BiometricPrompt.CryptoObject(cipher)
            )
        } else {
            biometricPrompt.authenticate(promptInfo)
        }
    }
}
