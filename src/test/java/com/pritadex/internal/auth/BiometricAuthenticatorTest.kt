package com.pritadex.internal.auth

import android.app.Activity
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Looper
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.pritadex.internal.util.SensitiveInfoException
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BiometricAuthenticatorTest {

    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val authenticator by lazy { BiometricAuthenticator(activity, activity) }
    private val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    private val prompt = AuthenticationPrompt("Title", "Subtitle", "Description")

    private fun setCanAuthenticate(value: Boolean) = Shadow.extract<ShadowBiometricManager>(
        activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
    ).setCanAuthenticate(value)

    private fun setBelowApi29(deviceSecure: Boolean) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(deviceSecure)
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(200) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Starts the call on the main thread; the returned function waits for its result. */
    private fun <T> start(block: suspend () -> T): () -> Result<T> {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { block() } }
        shadowOf(Looper.getMainLooper()).idle()
        return { waitFor { result } }
    }

    private fun answerCredentialScreen(resultCode: Int) = shadowOf(activity).let {
        it.receiveResult(waitFor { it.nextStartedActivityForResult }.intent, resultCode, null)
    }

    @Test
    fun canUseBiometricFollowsBiometricManager() {
        setCanAuthenticate(true)
        assertTrue(authenticator.canUseBiometric())
        setCanAuthenticate(false)
        assertFalse(authenticator.canUseBiometric())
    }

    @Test
    fun canUseDeviceCredentialFollowsBiometricManager() {
        setCanAuthenticate(true)
        assertTrue(authenticator.canUseDeviceCredential())
        setCanAuthenticate(false)
        assertFalse(authenticator.canUseDeviceCredential())
    }

    @Test
    fun authenticateWithInlineDeviceCredentialReturnsTheCipher() {
        val call = start { authenticator.authenticate(prompt, cipher) }
        val shown = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals(listOf("Title", "Subtitle", "Description"), listOf(shown.title, shown.subtitle, shown.description))
        assertEquals(BIOMETRIC_STRONG or DEVICE_CREDENTIAL, shown.allowedAuthenticators)
        assertNull(shown.negativeButtonText)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertSame(cipher, call().getOrThrow())

        val withoutCipher = start { authenticator.authenticate(prompt) }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertNull(withoutCipher().getOrThrow())
    }

    @Test
    fun negativeButtonShowsCancelTextAndCancels() {
        val call = start { authenticator.authenticate(prompt.copy(cancel = "Back"), allowDeviceCredential = false) }
        assertEquals("Back", ShadowBiometricPrompt.getCurrentPrompt()!!.negativeButtonText)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Back")
        assertTrue(call().exceptionOrNull() is SensitiveInfoException.AuthenticationCanceled)
    }

    @Test
    fun otherBiometricErrorCarriesItsText() {
        val call = start { authenticator.authenticate(prompt, allowDeviceCredential = false) }
        assertEquals("Cancel", ShadowBiometricPrompt.getCurrentPrompt()!!.negativeButtonText)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        val error = call().exceptionOrNull()
        assertTrue(error is SensitiveInfoException.AuthenticationFailed)
        assertEquals("Too many attempts", error?.message)
    }

    @Test
    fun belowApi29WithoutBiometricUsesCredentialScreen() {
        setBelowApi29(deviceSecure = true)
        val confirmed = start { authenticator.authenticate(prompt, cipher) }
        val screen = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals("Title", screen.getCharSequenceExtra("android.app.extra.TITLE"))
        answerCredentialScreen(Activity.RESULT_OK)
        assertSame(cipher, confirmed().getOrThrow())

        val declined = start { authenticator.authenticate(prompt, cipher) }
        answerCredentialScreen(Activity.RESULT_CANCELED)
        assertTrue(declined().exceptionOrNull() is SensitiveInfoException.AuthenticationCanceled)

        setBelowApi29(deviceSecure = false)
        assertTrue(start { authenticator.authenticate(prompt) }().exceptionOrNull() is SensitiveInfoException.AuthenticationCanceled)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun belowApi29BiometricErrorGetsOneCredentialTry() {
        setBelowApi29(deviceSecure = true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        val confirmed = start { authenticator.authenticate(prompt) }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        answerCredentialScreen(Activity.RESULT_OK)
        assertNull(confirmed().getOrThrow())

        val declined = start { authenticator.authenticate(prompt) }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        answerCredentialScreen(Activity.RESULT_CANCELED)
        assertEquals("Too many attempts", (declined().exceptionOrNull() as SensitiveInfoException.AuthenticationFailed).message)

        val canceled = start { authenticator.authenticate(prompt) }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Canceled")
        assertTrue(canceled().exceptionOrNull() is SensitiveInfoException.AuthenticationCanceled)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
