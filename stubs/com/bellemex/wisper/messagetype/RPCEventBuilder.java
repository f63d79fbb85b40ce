/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype;

public class RPCEventBuilder {
    private String methodName;
    private String instanceIdentifier;
    private String name;
    private Object value;

    public RPCEventBuilder withMethodName(String mapName) {
        this.methodName = mapName;
        return this;
    }

    public RPCEventBuilder withInstanceIdentifier(String instanceIdentifier) {
        this.instanceIdentifier = instanceIdentifier;
        return this;
    }

    public RPCEventBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public RPCEventBuilder withValue(Object value) {
        this.value = value;
        return this;
    }

    /** The bare class map name gets the instance-event suffix ":!". */
    public Event buildInstanceEvent() {
        return new Event(methodName + ":!", instanceIdentifier, name, value);
    }
}
