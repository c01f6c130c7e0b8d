package com.obrinex.core.auth;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.net.UnauthorizedException;

/**
 * Authentication engine
 * responsible for authentication/authorization actions
 */
public class AuthEngine {

    /**
     * All of these are static, so every AuthEngine instance shares one lock and one login state.
     * Only one login or logout runs at a time per process.
     */
    private static final Object loginLock = new Object();
    private static volatile boolean loginning = false;
    private static Exception loginException = null;

    private static AuthProvider getProvider() {
        return ApplicationContext.getPackageDependencies().getAuthProviderManager().getAuthProvider();
    }

    private void doLogin(AuthData authData, boolean useAutoLogin) throws Exception {
        // A caller that finds a login in progress waits for the lock. It then rethrows that
        // login's failure, or returns without logging in itself if that login succeeded.
        if (loginning) {
            synchronized (loginLock) {
                if (loginException != null) {
                    throw loginException;
                }
            }
        } else {
            synchronized (loginLock) {
                loginning = true;
                // A stale failure from an earlier attempt must not be reported to callers waiting
                // on this login.
                loginException = null;
                try {
                    AuthProvider provider = getProvider();
                    if (useAutoLogin) {
                        provider.autoLogin();
                    } else {
                        provider.login(authData);
                    }
                } catch (Exception e) {
                    loginException = e;
                    throw e;
                } finally {
                    // Cleared in finally even on failure, so the next call performs a fresh login
                    // instead of waiting on this one.
                    loginning = false;
                }
            }
        }
    }

    /**
     * Logging in using manual authentication data
     * if there is exception during authentication process throws it to caller
     *
     * @param authData - Authentication data
     * @throws Exception exception on authentication fail
     */
    public void login(final AuthData authData) throws Exception {
        doLogin(authData, false);
    }

    /**
     * Automatically logging in using properties that implement Auth Provider
     * if there is exception during authentication process throws it to caller
     *
     * @throws Exception exception on authentication fail
     */
    public void autoLogin() throws Exception {
        doLogin(null, true);
    }

    /**
     * Logging out
     * if there is exception during logout process throws it to caller
     *
     * @throws Exception exception on logout fail
     */
    public void logout() throws Exception {
        // Logout is skipped silently while a login is in progress.
        if (loginning) {
            return;
        }
        synchronized (loginLock) {
            try {
                // An UnauthorizedException from the provider is swallowed. Any other exception
                // reaches the caller.
                getProvider().logout();
            } catch (UnauthorizedException ignore) {
            }
        }
    }

    /**
     * @return true if provider supports automatic authentication otherwise - false
     */
    public static boolean canAutoLogin() {
        AuthProvider provider = getProvider();
        // A null provider means auto login is unavailable.
        return provider != null && provider.canAutoLogin();
    }

}
