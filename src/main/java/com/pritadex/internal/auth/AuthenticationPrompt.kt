package com.pritadex.internal.auth

/**
 * Texts of the authentication prompt. A null cancel shows "Cancel".
 */
data class AuthenticationPrompt(
    val title: String,
    val subtitle: String? = null,
    val description: String? = null,
    val cancel: String? = null
)
