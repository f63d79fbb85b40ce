/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype;

/**
 * A notification that tells of a change. With an instance id it is an instance event
 * ("Class:!", params [id, name, value]); without one a class event ("Class!", params [name, value]).
 */
public class Event extends Notification {
    private String instanceIdentifier;
    private String name;
    private Object value;

    public Event() {
    }

    public Event(String methodName, String instanceIdentifier, String name, Object value) {
        this.method = methodName;
        this.instanceIdentifier = instanceIdentifier;
        this.name = name;
        this.value = value;
    }

    public void setMethodName(String methodName) {
        this.method = methodName;
    }

    public void setInstanceIdentifier(String instanceIdentifier) {
        this.instanceIdentifier = instanceIdentifier;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object[] getParams() {
        return instanceIdentifier != null
                ? new Object[]{instanceIdentifier, name, value}
                : new Object[]{name, value};
    }
}
