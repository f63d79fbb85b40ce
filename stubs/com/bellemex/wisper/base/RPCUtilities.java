/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.base;

import com.bellemex.wisper.classrepresentation.WisperParameterType;

import java.util.List;

public class RPCUtilities {

    /** Java type that each wire type arrives as; a null list (a CallBlock method) gives none. */
    public static Class[] convertRpcParameterTypeToClassType(List<WisperParameterType> types) {
        if (types == null) {
            return new Class[0];
        }
        Class[] result = new Class[types.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = types.get(i).getJavaType();
        }
        return result;
    }
}
