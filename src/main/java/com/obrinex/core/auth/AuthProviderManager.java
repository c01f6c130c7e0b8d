package com.obrinex.core.auth;

/**
 * Responsible for selecting auth provider
 */
public class AuthProviderManager {

    /**
     * @return Auth provider instance
     */
    public AuthProvider getAuthProvider() {
        // Creates a new InternalAuthProvider on every call. No instance is cached or shared.
        return new InternalAuthProvider();
    }


}
