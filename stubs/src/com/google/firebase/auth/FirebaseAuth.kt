// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, which no registry here serves): a sign-in service
// is not rebuilt. With no sign-in service here every sign-in fails; only a test's own call to
// signInForTest gives the next sign-in a profile.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }

    private var profile: Map<String, Any>? = null

    /** For tests only: the profile that the next sign-in answers with. */
    fun signInForTest(profile: Map<String, Any>) {
        this.profile = profile
    }

    fun signOut() {}

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val signedIn = profile ?: return Tasks.forException(
            FirebaseAuthException("No sign-in service for ${provider.providerId} here")
        )
        profile = null
        return Tasks.forResult(AuthResult(AdditionalUserInfo(provider.providerId, signedIn)))
    }
}

class FirebaseAuthException(message: String) : Exception(message)

class AuthResult(val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo(val providerId: String, val profile: Map<String, Any>?)
