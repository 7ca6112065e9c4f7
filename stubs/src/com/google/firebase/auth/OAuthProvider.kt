// Stand-in for Firebase Auth's OAuthProvider (see FirebaseAuth.kt): keeps the provider id and custom parameters.
package com.google.firebase.auth

class OAuthProvider private constructor(val providerId: String, val customParameters: Map<String, String>) {

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }

    class Builder(private val providerId: String) {
        private val parameters = HashMap<String, String>()

        fun addCustomParameter(key: String, value: String): Builder {
            parameters[key] = value
            return this
        }

        fun build(): OAuthProvider = OAuthProvider(providerId, HashMap(parameters))
    }
}
