/*
 * Abstract current-user identity and culture, whose instance comes from the registered package
 * dependencies.
 */
package com.obrinex.core;

public abstract class UserInfo {

    public static UserInfo getInstance() {
        return ApplicationContext.getPackageDependencies().getUserInfo();
    }

    public abstract String getAccountId();

    public abstract String getUserId();

    public abstract String getContactId();

    public abstract String getCultureName();

}
