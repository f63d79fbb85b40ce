/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.classrepresentation;

import java.util.HashMap;

/** A Java class as the remote side sees it: a map name, its methods and its properties. */
public class WisperClassModel {
    private final Class classRef;
    private final String mapName;
    private final HashMap<String, WisperMethod> instanceMethods = new HashMap<>();
    private final HashMap<String, WisperProperty> properties = new HashMap<>();

    public WisperClassModel(Class classRef, String mapName) {
        this.classRef = classRef;
        this.mapName = mapName;
    }

    public void addInstanceMethod(WisperMethod method) {
        instanceMethods.put(method.getMapName(), method);
    }

    public void addProperty(WisperProperty property) {
        properties.put(property.getMapName(), property);
    }

    public WisperMethod getInstanceMethod(String mapName) {
        return instanceMethods.get(mapName);
    }

    public WisperProperty getProperty(String mapName) {
        return properties.get(mapName);
    }

    public Class getClassRef() {
        return classRef;
    }

    public String getMapName() {
        return mapName;
    }
}
