/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.controller;

import android.util.Log;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.MessageFactory;
import com.bellemex.wisper.messagetype.Notification;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers classes and instances and routes messages between them and the remote side.
 * Method names: "Class~" constructs (answers {id}), "Class:method" calls params[0]'s instance,
 * "Class:~" destroys it, "Class:!" [id, property, value] sets a property. Requests sent from here
 * get ids, and their answers are matched back to their ResponseBlocks.
 */
public class RemoteObjectController {
    private static final String TAG = "RemoteObjectController";

    private final GatewayCallback callback;
    private final MessageFactory messageFactory = new MessageFactory();
    private final HashMap<String, Object> extras = new HashMap<>();
    private final HashMap<String, WisperClassModel> classes = new HashMap<>();
    private final LinkedHashMap<String, WisperInstanceModel> instances = new LinkedHashMap<>();
    private final HashMap<String, ResponseBlock> pendingRequests = new HashMap<>();
    private int nextInstanceId = 1;
    private int nextRequestId = 1;

    public RemoteObjectController(GatewayCallback callback) {
        this.callback = callback;
    }

    public void setExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public void registerClass(WisperClassModel classModel) {
        classes.put(classModel.getMapName(), classModel);
    }

    /** The model need not be registered; a Wisper instance is handed this controller. */
    public WisperInstanceModel addRpcObjectInstance(Object instance, WisperClassModel classModel) {
        String id = String.valueOf(nextInstanceId++);
        WisperInstanceModel model = new WisperInstanceModel(classModel, instance, id);
        instances.put(id, model);
        if (instance instanceof Wisper) {
            ((Wisper) instance).setRemoteObjectController(this);
        }
        return model;
    }

    public WisperInstanceModel getWisperClassInstance(String instanceIdentifier) {
        return instanceIdentifier == null ? null : instances.get(instanceIdentifier);
    }

    public WisperInstanceModel getWisperClassInstance(Object instance) {
        for (WisperInstanceModel model : instances.values()) {
            if (model.getInstance() == instance) {
                return model;
            }
        }
        return null;
    }

    public void sendMessage(AbstractMessage message) {
        if (message instanceof Request) {
            Request request = (Request) message;
            if (request.getIdentifier() == null) {
                request.setIdentifier("n" + nextRequestId++);
            }
            if (request.getResponseBlock() != null) {
                pendingRequests.put(request.getIdentifier(), request.getResponseBlock());
            }
        }
        callback.gatewayGeneratedMessage(message.toJsonString());
    }

    public void sendInstanceEvent(Object instance, String name, Object value) {
        WisperInstanceModel model = getWisperClassInstance(instance);
        if (model == null) {
            return;
        }
        sendMessage(new com.bellemex.wisper.messagetype.RPCEventBuilder()
                .withMethodName(model.getWisperClassModel().getMapName())
                .withInstanceIdentifier(model.getInstanceIdentifier())
                .withName(name)
                .withValue(value)
                .buildInstanceEvent());
    }

    public void handleMessage(String messageString) {
        AbstractMessage message;
        try {
            message = messageFactory.createMessage(new JSONObject(messageString));
        } catch (JSONException e) {
            Log.w(TAG, "Dropped a message that is not JSON: " + messageString);
            return;
        }
        if (message == null) {
            return;
        }
        if (message instanceof Request) {
            final Request request = (Request) message;
            request.setResponseBlock(new ResponseBlock() {
                @Override
                public void perform(Response response, RPCErrorMessage error) {
                    sendMessage(error != null ? error : response);
                }
            });
        }
        callback.gatewayReceivedMessage(message);

        if (message instanceof Request) {
            route((Request) message);
        } else if (message instanceof Notification) {
            receiveNotification((Notification) message);
        } else if (message instanceof Response) {
            ResponseBlock block = pendingRequests.remove(((Response) message).getIdentifier());
            if (block != null) {
                block.perform((Response) message, null);
            }
        } else if (message instanceof RPCErrorMessage) {
            ResponseBlock block = pendingRequests.remove(((RPCErrorMessage) message).getIdentifier());
            if (block != null) {
                block.perform(null, (RPCErrorMessage) message);
            }
        }
    }

    private void route(Request request) {
        String method = request.getMethod();
        // Calls without a class (".handshake") are for the gateway callback alone.
        if (method == null || method.startsWith(".")) {
            return;
        }
        try {
            int colon = method.lastIndexOf(':');
            if (colon < 0 && method.endsWith("~")) {
                construct(request, method.substring(0, method.length() - 1));
            } else if (colon > 0) {
                callInstance(request, method.substring(0, colon), method.substring(colon + 1));
            } else {
                sendError(request, "Unknown method " + method);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            sendError(request, cause.toString());
        } catch (Exception e) {
            sendError(request, e.toString());
        }
    }

    private void construct(Request request, String mapName) throws Exception {
        WisperClassModel classModel = classes.get(mapName);
        if (classModel == null) {
            sendError(request, "Unknown class " + mapName);
            return;
        }
        WisperMethod constructor = classModel.getInstanceMethod("~");
        if (constructor != null && constructor.getCallBlock() != null) {
            constructor.getCallBlock().perform(this, null, constructor, request);
            return;
        }
        Object instance = classModel.getClassRef().newInstance();
        WisperInstanceModel model = addRpcObjectInstance(instance, classModel);
        Object[] params = request.getParams();
        if (params.length > 0 && params[0] instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params[0]).entrySet()) {
                setProperty(model, String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", model.getInstanceIdentifier());
        answer(request, result);
    }

    private void callInstance(Request request, String mapName, String member) throws Exception {
        Object[] params = request.getParams();
        WisperInstanceModel model = params.length > 0 ? getWisperClassInstance(String.valueOf(params[0])) : null;
        if (model == null || !model.getWisperClassModel().getMapName().equals(mapName)) {
            sendError(request, "No instance of " + mapName);
            return;
        }
        if (member.equals("~")) {
            // destruct() may still look itself up (WisperRootView sends a last event).
            if (model.getInstance() instanceof Wisper) {
                ((Wisper) model.getInstance()).destruct();
            }
            instances.remove(model.getInstanceIdentifier());
            answer(request, null);
            return;
        }
        WisperMethod method = model.getWisperClassModel().getInstanceMethod(member);
        if (method == null) {
            sendError(request, "Unknown method " + mapName + ":" + member);
            return;
        }
        CallBlock block = method.getCallBlock();
        if (block != null) {
            block.perform(this, model, method, request);
            return;
        }
        Object[] args = new Object[params.length - 1];
        System.arraycopy(params, 1, args, 0, args.length);
        answer(request, invoke(model.getInstance(), method.getMethodName(), method.getParameterTypes(), args));
    }

    private void receiveNotification(Notification notification) {
        String method = notification.getMethod();
        Object[] params = notification.getParams();
        if (method == null || !method.endsWith(":!") || params.length < 3) {
            return;
        }
        WisperInstanceModel model = getWisperClassInstance(String.valueOf(params[0]));
        if (model == null) {
            return;
        }
        try {
            setProperty(model, String.valueOf(params[1]), params[2]);
        } catch (Exception e) {
            Log.w(TAG, "Could not set " + params[1] + " on " + method, e);
        }
    }

    private void setProperty(WisperInstanceModel model, String name, Object value) throws Exception {
        WisperProperty property = model.getWisperClassModel().getProperty(name);
        if (property == null) {
            return;
        }
        invoke(model.getInstance(), property.getSetterName(),
                new Class[]{property.getType().getJavaType()}, new Object[]{value});
    }

    /**
     * Finds the public method by name and by parameter types that match the wire types either way
     * (primitive or boxed, Object for an instance), and converts each argument to its Java type.
     */
    private Object invoke(Object target, String name, Class[] wireTypes, Object[] args) throws Exception {
        if (args.length != wireTypes.length) {
            throw new IllegalArgumentException(name + " takes " + wireTypes.length + " parameters");
        }
        Method found = null;
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(name) && matches(candidate.getParameterTypes(), wireTypes)) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(name);
        }
        Class<?>[] javaTypes = found.getParameterTypes();
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = convert(args[i], javaTypes[i]);
        }
        return found.invoke(target, converted);
    }

    private static boolean matches(Class<?>[] javaTypes, Class[] wireTypes) {
        if (javaTypes.length != wireTypes.length) {
            return false;
        }
        for (int i = 0; i < javaTypes.length; i++) {
            Class<?> boxed = box(javaTypes[i]);
            if (!boxed.isAssignableFrom(wireTypes[i]) && !wireTypes[i].isAssignableFrom(boxed)) {
                return false;
            }
        }
        return true;
    }

    private Object convert(Object value, Class<?> javaType) {
        Class<?> boxed = box(javaType);
        if (value == null) {
            return javaType == boolean.class ? Boolean.FALSE
                    : javaType.isPrimitive() ? convert(0, javaType) : null;
        }
        if (boxed.isInstance(value)) {
            return value;
        }
        if (value instanceof String && !boxed.isAssignableFrom(String.class)) {
            WisperInstanceModel model = getWisperClassInstance((String) value);
            if (model != null) {
                return model.getInstance();
            }
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (boxed == Integer.class) return number.intValue();
            if (boxed == Float.class) return number.floatValue();
            if (boxed == Double.class) return number.doubleValue();
            if (boxed == Long.class) return number.longValue();
        }
        if (value instanceof Object[] && List.class.isAssignableFrom(boxed)) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) value) list.add(o);
            return list;
        }
        return value;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        return type;
    }

    private void answer(Request request, Object result) {
        Response response = request.createResponse();
        response.setResult(result);
        request.getResponseBlock().perform(response, null);
    }

    private void sendError(Request request, String text) {
        request.getResponseBlock().perform(null, new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0)
                .withId(request.getIdentifier()).withMessage(text).build());
    }
}
