package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for wade's common data IData: the members this project calls.
 */
public interface IData extends Map<String, Object> {

    String getString(String name);

    /**
     * @return the value as an int, 0 when absent
     */
    int getInt(String name);
}
