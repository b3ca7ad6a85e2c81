package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

/**
 * Stand-in for wade's common data DataMap: a map that reads and writes JSON with fastjson.
 */
public class DataMap extends HashMap<String, Object> implements IData {

    public DataMap() {
    }

    public DataMap(String json) {
        putAll(JSON.parseObject(json));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
