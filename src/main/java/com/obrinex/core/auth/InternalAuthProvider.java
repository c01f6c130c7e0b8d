package com.obrinex.core.auth;

import com.obrinex.core.data.Features;
import com.obrinex.core.service.AuthService;
import com.obrinex.core.service.MainMenuService;
import com.obrinex.core.service.ProfileService;

/**
 * Default authentication provider
 */
public class InternalAuthProvider extends AuthProvider {

    /**
     * Returns default authentication data
     * if user name or/and user password are not specified
     *
     * @return - Default authentication data
     * @throws Exception - exception during preparing default authentication data
     */
    protected AuthData getDefaultAuthData() throws Exception {
        // No default data is available here, so login(null) fails with IllegalStateException
        // unless a subclass overrides this.
        throw new IllegalStateException("Auth data is not specified");
    }

    /**
     * Logging in using authentication data specified manually
     *
     * @param authData Authentication data
     * @throws Exception exception during login
     */
    @Override
    public void login(AuthData authData) throws Exception {
        // Null auth data falls back to getDefaultAuthData. Explicit data is used as given.
        if (authData == null) {
            authData = getDefaultAuthData();
        }
        final AuthService authService = new AuthService();
        authService.login(authData.getUserName(), authData.getUserPassword());
    }

    /**
     * Logging out. Throw exceptions on errors during logout process
     *
     * @throws Exception - exception during logout
     */
    @Override
    public void logout() throws Exception {
        // The "UseMobileMainMenuServiceLogout" feature decides which service performs logout. A
        // new service instance is created on each call.
        if (Features.isEnabled("UseMobileMainMenuServiceLogout")) {
            new MainMenuService().logout();
        } else {
            new ProfileService().logout();
        }
    }
}
