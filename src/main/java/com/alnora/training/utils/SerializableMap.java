package com.alnora.training.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 可序列化的Map, so a map of image slot -> path can travel as an Intent extra.
 */
public class SerializableMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Integer, String> map = new HashMap<Integer, String>();

    public SerializableMap() {
    }

    public Map<Integer, String> getMap() {
        return map;
    }

    public void setMap(Map<Integer, String> map) {
        this.map = map;
    }
}
