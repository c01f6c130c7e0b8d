/*
 * Abstract per-URL cookie storage; getCSRF reads the BPMCSRF cookie, which Request sends back as a
 * header of the same name on POST.
 */
package com.obrinex.core.net;

import java.util.List;

public abstract class CookieStore {
    public abstract String get(String url, String name);

    public String getCSRF(String url) {
        return get(url, "BPMCSRF");
    }
    public abstract String getAll(String url);

    public abstract void set(String url, String value);

    public abstract void set(String url, List<String> value);
}
