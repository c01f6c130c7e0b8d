/*
 * Supplies credentials stored in the local SysMobileApplicationSettings table, taken from its
 * Login and Password columns, to the internal authentication flow. Automatic login uses those
 * stored credentials and is always reported as available.
 */
package com.obrinex.app;

import com.obrinex.core.auth.AuthData;
import com.obrinex.core.auth.InternalAuthProvider;
import com.obrinex.core.db.DBEngineManager;
import com.obrinex.core.db.DBSelectResult;
import com.obrinex.core.db.SQLiteQueryBuilder;

public class AppInternalAuthProvider extends InternalAuthProvider {

	@Override
	protected AuthData getDefaultAuthData() throws Exception {
		// Only the first row is read, and columns 0 and 1 follow the order requested here: Login,
		// then Password.
		final String queryString = SQLiteQueryBuilder.buildQueryString("SysMobileApplicationSettings", new String[] { "Login", "Password" });
		DBSelectResult selectResult = DBEngineManager.getInstance().executeSelect(queryString);
		// When there is no row, the result is closed here before throwing, because the try/finally
		// below covers only the success path.
		if (!selectResult.hasNext()) {
			selectResult.close();
			throw new IllegalStateException("Login or password is not set");
		}
		try {
			return new AuthData(selectResult.getString(0), selectResult.getString(1));
		} finally {
			selectResult.close();
		}
	}
	
	@Override
	public void autoLogin() throws Exception {
		login(getDefaultAuthData());
	}

	@Override
	public boolean canAutoLogin() {
		return true;
	}

}
