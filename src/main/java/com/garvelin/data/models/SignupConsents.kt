package com.garvelin.data.models

enum class SignupConsents(internal val garvelinValue: String, internal val novoValue: String) {
    EMAIL("email", "c4c-email"),
    TERMS_OF_USE("terms_of_use", "c4c-terms_of_use"),
    PRIVACY("privacy", "c4c-privacy"),
    PARENTAL("parental", "c4c-parental"),
    MINOR_NO_CONSENTS("", "");
    /**
     * Always exposes garvelinValue. novoValue is internal and has no public accessor.
     */
    val value: String
        get() {
            return garvelinValue
        }
}
