// Stand-in for the scrambled custom analytics event com.a.a.a.o: a name plus key/value attributes,
// sent through com.a.a.a.a_2.
package com.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class o {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public o(String name) {
        this.name = name;
    }

    public o a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
