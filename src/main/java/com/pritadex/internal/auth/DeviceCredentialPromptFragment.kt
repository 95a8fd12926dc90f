/*
 * Shows the keyguard's confirm-credential screen through a fragment with no view, and turns its
 * activity result into a Boolean for a suspended caller. authenticate builds the intent and puts
 * it and the continuation on a new fragment, then adds the fragment on the UI thread. onCreate
 * launches the screen, and onActivityResult removes the fragment and resumes the caller.
 */
package com.pritadex.internal.auth

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Headless fragment that shows the system's device credential screen, used below API 30.
 */
class DeviceCredentialPromptFragment : Fragment() {

    private var intent: Intent? = null
    private var continuation: CancellableContinuation<Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both fields are set before the fragment is added, so onCreate sees them. A fragment the
        // system recreates has null fields and starts nothing.
        intent?.let { startActivityForResult(it, REQUEST_CODE) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Allowing state loss lets the removal go through even when the activity has already saved
        // its state.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        // Only RESULT_OK counts as confirmed. RESULT_CANCELED or any other code resumes with
        // false.
        continuation?.resume(resultCode == Activity.RESULT_OK)
    }

    companion object {
        private const val REQUEST_CODE = 1

        /** Whether the user confirmed the device credential; false with no secure lock screen. */
        suspend fun authenticate(activity: FragmentActivity, prompt: AuthenticationPrompt): Boolean {
            // A missing KeyguardManager or a null intent ends the call with false, and no screen
            // is shown.
            val intent = activity.getSystemService(KeyguardManager::class.java)
                ?.createConfirmDeviceCredentialIntent(prompt.title, prompt.description) ?: return false

            return suspendCancellableCoroutine { continuation ->
                val fragment = DeviceCredentialPromptFragment()
                fragment.intent = intent
                fragment.continuation = continuation
                // The call may come on the authenticator's worker thread.
                activity.runOnUiThread {
                    activity.supportFragmentManager.beginTransaction().add(fragment, null).commit()
                }
            }
        }
    }
}
