package com.obrinex.core.auth;

/**
 * Base class for all providers of authentication
 */
public abstract class AuthProvider {

    /**
     * Logging in using authentication data specified manually
     *
     * @param authData Authentication data
     * @throws Exception exception during login
     */
    public abstract void login(AuthData authData) throws Exception;

    /**
     * Logging in properties that implement this strategy
     *
     * @throws Exception exception during login
     */
    public void autoLogin() throws Exception {
        // Providers that do not override this throw. Callers should check canAutoLogin first.
        throw new UnsupportedOperationException("Auto login is not supported. Use login with auth data");
    }

    /**
     * @return true if current auth strategy provider supports automatic authentication
     * otherwise - false
     */
    public boolean canAutoLogin() {
        // Should return true only when autoLogin is overridden, because AuthEngine.canAutoLogin
        // relies on this answer.
        return false;
    }

    /**
     * Logging out. Throw exceptions on errors during logout process
     *
     * @throws Exception - exception during logout
     */
    public abstract void logout() throws Exception;


}
