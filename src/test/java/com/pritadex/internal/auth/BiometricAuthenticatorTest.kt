/*
 * Exercises BiometricAuthenticator under Robolectric by driving the shadow BiometricPrompt and the
 * results of activities the shadow activity started. Each test calls start to launch authenticate,
 * then settles the prompt or credential screen that appeared, then calls the returned function to
 * read the cipher or the thrown exception. Helpers poll the main looper, because outcomes may
 * arrive only after posted work runs. setBelowApi30 lowers SDK_INT to reach the legacy path that
 * uses the confirm-credential screen.
 */
package com.pritadex.internal.auth

import android.app.Activity.*
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Looper
import androidx.biometric.BiometricManager.Authenticators.*
import androidx.biometric.BiometricPrompt.*
import androidx.fragment.app.FragmentActivity
import com.pritadex.internal.util.SensitiveInfoException.*
import javax.crypto.Cipher
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowBiometricPrompt.*
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BiometricAuthenticatorTest {

    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val authenticator by lazy { BiometricAuthenticator(activity, activity) }
    /**
     * The cipher is used only for identity checks with assertSame, so it is never initialized with
     * a key.
     */
    private val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    private var prompt = AuthenticationPrompt("Title", "Subtitle", "Description")

    /**
     * Runs check once with the shadow BiometricManager reporting true and once reporting false,
     * and expects check to return the same value each time.
     */
    private fun assertFollowsBiometricManager(check: () -> Boolean) = listOf(true, false).forEach {
        Shadow.extract<ShadowBiometricManager>(
            activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        ).setCanAuthenticate(it)
        assertEquals(it, check())
    }

    private fun setBelowApi30(deviceSecure: Boolean) {
        // SDK_INT 28 selects the pre-API 30 behaviour. The keyguard shadow then decides whether a
        // secure lock screen exists.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(deviceSecure)
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 10 ms between tries. That allows
     * about two seconds before the test fails with "timed out".
     */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(200) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** Starts authenticate on the main thread; the function returned waits for its outcome. */
    private fun start(cipher: Cipher? = null, allowDeviceCredential: Boolean = true): () -> Any? {
        var outcome: Result<Cipher?>? = null
        // With Dispatchers.Unconfined, authenticate runs in place until it first suspends, so the
        // prompt exists before start returns. outcome is set later, when the continuation resumes.
        CoroutineScope(Dispatchers.Unconfined).launch {
            outcome = runCatching { authenticator.authenticate(prompt, cipher, allowDeviceCredential) }
        }
        // Runs anything authenticate posted to the main looper, such as adding the credential
        // fragment.
        shadowOf(Looper.getMainLooper()).idle()
        // The exception takes precedence, so a failure comes back as the exception object and a
        // success as the cipher, which may be null.
        return { waitFor { outcome }.run { exceptionOrNull() ?: getOrNull() } }
    }

    /**
     * Waits until the credential screen's intent has been started, then delivers resultCode for it
     * as if the user had answered.
     */
    private fun answerCredentialScreen(resultCode: Int) = shadowOf(activity).run {
        receiveResult(waitFor { nextStartedActivityForResult }.intent, resultCode, null)
    }

    @Test
    fun canUseBiometricFollowsBiometricManager() = assertFollowsBiometricManager(authenticator::canUseBiometric)

    @Test
    fun canUseDeviceCredentialFollowsBiometricManager() = assertFollowsBiometricManager(authenticator::canUseDeviceCredential)

    @Test
    fun inlineDeviceCredentialPromptReturnsTheCipher() {
        val call = start(cipher)
        val shown = getCurrentPrompt()!!
        assertEquals(listOf("Title", "Subtitle", "Description"), listOf(shown.title, shown.subtitle, shown.description))
        // With device credential allowed, the prompt accepts strong biometrics or the device
        // credential and has no negative button.
        assertEquals(BIOMETRIC_STRONG or DEVICE_CREDENTIAL, shown.allowedAuthenticators)
        assertNull(shown.negativeButtonText)
        authenticateCurrentSessionSuccessfully()
        assertSame(cipher, call())
    }

    @Test
    fun withoutDeviceCredentialNegativeButtonCancelsAndOtherErrorsCarryTheirText() {
        // A custom cancel text becomes the negative button, and pressing that button yields
        // AuthenticationCanceled.
        prompt = prompt.copy(cancel = "Back")
        val canceled = start(allowDeviceCredential = false)
        assertEquals("Back", getCurrentPrompt()!!.negativeButtonText)
        authenticateCurrentSessionWithError(ERROR_NEGATIVE_BUTTON, "Back")
        assertTrue(canceled() is AuthenticationCanceled)

        prompt = prompt.copy(cancel = null)
        val lockedOut = start(allowDeviceCredential = false)
        // A null cancel falls back to "Cancel", and a lockout error keeps its text in
        // AuthenticationFailed.
        assertEquals("Cancel", getCurrentPrompt()!!.negativeButtonText)
        authenticateCurrentSessionWithError(ERROR_LOCKOUT, "Too many attempts")
        assertEquals("Too many attempts", (lockedOut() as AuthenticationFailed).message)
    }

    @Test
    fun belowApi30WithoutBiometricUsesCredentialScreen() {
        setBelowApi30(deviceSecure = true)
        val confirmed = start(cipher)
        // No biometric hardware is set up here, so the credential screen opens at once and carries
        // the prompt title as its TITLE extra.
        assertEquals("Title", shadowOf(activity).peekNextStartedActivityForResult().intent.getCharSequenceExtra("android.app.extra.TITLE"))
        answerCredentialScreen(RESULT_OK)
        assertSame(cipher, confirmed())

        val declined = start(cipher)
        // A RESULT_CANCELED answer to the screen ends the call as AuthenticationCanceled.
        answerCredentialScreen(RESULT_CANCELED)
        assertTrue(declined() is AuthenticationCanceled)

        setBelowApi30(deviceSecure = false)
        // Without a secure lock screen, no screen is started and the call still ends as canceled.
        assertTrue(start()() is AuthenticationCanceled)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun belowApi30BiometricErrorGetsOneCredentialTry() {
        setBelowApi30(deviceSecure = true)
        // A fingerprint feature with one enrolled print gives the legacy path a usable biometric.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(FingerprintManager::class.java)).run {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        val confirmed = start()
        authenticateCurrentSessionWithError(ERROR_LOCKOUT, "Too many attempts")
        answerCredentialScreen(RESULT_OK)
        // After a lockout, the credential screen is offered once. Confirming it succeeds with
        // null, because no cipher was passed.
        assertNull(confirmed())

        val declined = start()
        authenticateCurrentSessionWithError(ERROR_LOCKOUT, "Too many attempts")
        answerCredentialScreen(RESULT_CANCELED)
        // Declining the screen reports the original biometric error rather than a cancel.
        assertEquals("Too many attempts", (declined() as AuthenticationFailed).message)

        val canceled = start()
        authenticateCurrentSessionWithError(ERROR_USER_CANCELED, "Canceled")
        assertTrue(canceled() is AuthenticationCanceled)
        // A user cancel is final, so no credential screen follows it.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
