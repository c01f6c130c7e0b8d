package com.obrinex.core.auth;

/**
 * User name and password that a provider logs in with.
 */
public class AuthData {

    private final String userName;
    private final String userPassword;

    public AuthData(String userName, String userPassword) {
        this.userName = userName;
        this.userPassword = userPassword;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }
}
