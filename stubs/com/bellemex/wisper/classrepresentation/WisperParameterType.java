/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.classrepresentation;

import java.util.HashMap;

public enum WisperParameterType {
    STRING(String.class), NUMBER(Number.class), BOOLEAN(Boolean.class), HASHMAP(HashMap.class),
    ARRAY(Object[].class), INSTANCE(Object.class);

    private final Class javaType;

    WisperParameterType(Class javaType) {
        this.javaType = javaType;
    }

    public Class getJavaType() {
        return javaType;
    }
}
