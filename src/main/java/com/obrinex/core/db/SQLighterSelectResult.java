/*
 * Base for DBSelectResult implementations that are filled from a SQLighterRs through
 * setSqlighterRs.
 */
package com.obrinex.core.db;

import com.vals.a2ios.sqlighter.intf.SQLighterRs;

public abstract class SQLighterSelectResult implements DBSelectResult {
    public abstract void setSqlighterRs(SQLighterRs sqlighterRs);
}
