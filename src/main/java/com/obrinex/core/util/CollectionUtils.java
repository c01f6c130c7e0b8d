/*
 * getNewItems returns a new HashSet of the items in newItems that are absent from oldItems,
 * leaving both inputs untouched. For example, old {1,2} and new {2,3} give {3}.
 */
package com.obrinex.core.util;

import java.util.HashSet;
import java.util.Set;

public class CollectionUtils {

    public static <T extends Object> Set<T> getNewItems(Set<T> oldItems, Set<T> newItems) {
        Set<T> result = new HashSet<T>(newItems);
        result.removeAll(oldItems);
        return result;
    }

}
