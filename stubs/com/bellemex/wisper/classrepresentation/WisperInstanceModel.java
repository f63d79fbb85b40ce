/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.classrepresentation;

public class WisperInstanceModel {
    private final WisperClassModel wisperClassModel;
    private final Object instance;
    private final String instanceIdentifier;

    public WisperInstanceModel(WisperClassModel wisperClassModel, Object instance, String instanceIdentifier) {
        this.wisperClassModel = wisperClassModel;
        this.instance = instance;
        this.instanceIdentifier = instanceIdentifier;
    }

    public WisperClassModel getWisperClassModel() {
        return wisperClassModel;
    }

    public Object getInstance() {
        return instance;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }
}
