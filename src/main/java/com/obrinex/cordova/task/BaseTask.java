/*
 * Base for a task built from an application context, given an optional Bundle of parameters and
 * run once; subclasses mark whether running needs a network connection.
 */
package com.obrinex.cordova.task;

import android.content.Context;
import android.os.Bundle;

abstract class BaseTask {
    protected Context context;
    protected boolean isNetworkDependent = false;
    protected Bundle params = null;

    public boolean getIsNetworkDependent() {
        return isNetworkDependent;
    }

    public Bundle getParams() {
        return params;
    }

    public void setParams(Bundle params) {
        this.params = params;
    }

    BaseTask(Context context) {
        this.context = context;
    }

    public abstract void run();
}
