/*
 * Gson-bound settings for one module: its Position, which stays null when absent, its Model name
 * and its Hidden flag.
 */
package com.obrinex.app.metadata;

public class ModuleConfig {

    private Integer Position = null;
    private String Model;
    private boolean Hidden;

    public Integer getPosition() {
        return Position;
    }

    public String getModel() {
        return Model;
    }

    public boolean getHidden() {
        return Hidden;
    }

}
