/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.classrepresentation;

public class WisperProperty {
    private final String mapName;
    private final WisperPropertyAccess access;
    private final String setterName;
    private final WisperParameterType type;

    public WisperProperty(String mapName, WisperPropertyAccess access, String setterName, WisperParameterType type) {
        this.mapName = mapName;
        this.access = access;
        this.setterName = setterName;
        this.type = type;
    }

    public String getMapName() {
        return mapName;
    }

    public WisperPropertyAccess getAccess() {
        return access;
    }

    public String getSetterName() {
        return setterName;
    }

    public WisperParameterType getType() {
        return type;
    }
}
