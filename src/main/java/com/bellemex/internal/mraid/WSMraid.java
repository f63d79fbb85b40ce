/*
 * Bridges the native ad container to the MRAID JavaScript in an ad web view. It keeps the ad's
 * state, expand state and placement type, plus expand, resize and orientation properties that the
 * script sends as URL-encoded query strings. It pushes changes back by injecting mraid.* calls
 * into the WSWebView. Static helpers map the enums to and from the names the script uses. Each
 * property group has its own lock, while the ad state uses the instance lock.
 */
package com.bellemex.internal.mraid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.bellemex.internal.util.DeviceFeatures;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.WSWebView;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;

public class WSMraid {
    /**
     * Separate lock objects let expand, resize and orientation properties be read and written
     * without blocking one another or the instance lock used for state.
     */
    private final Object orientationSyncObject = new Object();
    private final Object expandSyncObject = new Object();
    private final Object resizeSyncObject = new Object();
    private WSMraidOrientationProperties wsMraidOrientationProperties = null;
    private List<NameValuePair> expandProperties = null;
    private List<NameValuePair> resizeProperties = null;

    /**
     * The state starts as LOADING, so the first setState(DEFAULT) from fireReadyEvent always
     * differs and is injected.
     */
    private STATES adState = STATES.LOADING;
    private EXPAND_STATES adExpandState = EXPAND_STATES.NONE;
    private PLACEMENT_TYPES adPlacementType = PLACEMENT_TYPES.INLINE;

    private WSWebView adWebView;

    private Context mraidContext = null;
    private DeviceFeatures deviceFeatures;

    public enum STATES {
        LOADING,
        DEFAULT,
        EXPANDED,
        RESIZED,
        HIDDEN
    };

    // Additional state for handling expandProperties in case of 2-parts
    public enum EXPAND_STATES {
        NONE,
        WITH_URL,
        WITHOUT_URL
    };

    public enum PLACEMENT_TYPES {
        INLINE,
        INTERSTITIAL
    };

    public enum FEATURES {
        SMS,
        PHONE,
        CALENDAR,
        STORE_PICTURE,
        INLINE_VIDEO
    };

    public enum EVENTS {
        READY,
        ERROR,
        STATE_CHANGE,
        VIEWABLE_CHANGE,
        CALENDAR_EVENT_ADDED,
        PICTURE_ADDED,
        SIZE_CHANGE
    };

    public enum EXPAND_PROPERTIES {
        WIDTH,
        HEIGHT,
        USE_CUSTOM_CLOSE,
        IS_MODAL
    };

    public enum RESIZE_PROPERTIES {
        WIDTH,
        HEIGHT,
        CUSTOM_CLOSE_POSITION,
        OFFSET_X,
        OFFSET_Y,
        ALLOW_OFF_SCREEN
    };

    public enum RESIZE_CUSTOM_CLOSE_POSITION {
        TOP_LEFT,
        TOP_RIGHT,
        TOP_CENTER,
        CENTER,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER
    };

    public enum ORIENTATION_PROPERTIES {
        ALLOW_ORIENTATION_CHANGE,
        FORCE_ORIENTATION
    };

    public enum FORCE_ORIENTATION_PROPERTIES {
        PORTRAIT,
        LANDSCAPE,
        NONE
    };

    public enum CURRENT_POSITION {
        X,
        Y,
        WIDTH,
        HEIGHT
    }

    public enum DEFAULT_POSITION {
        X,
        Y,
        WIDTH,
        HEIGHT
    }

    public enum MAX_SIZE {
        WIDTH,
        HEIGHT
    }

    public enum SCREEN_SIZE {
        WIDTH,
        HEIGHT
    }

    public enum CALENDAR_EVENT_PARAMETERS {
        DESCRIPTION,
        LOCATION,
        SUMMARY,
        START,
        END,
        REMINDER,
        STATUS,
        FREEBUSY,
        RECURRENCE
    };

    public WSMraid(Context context, WSWebView adWebView) {
        mraidContext = context;
        this.adWebView = adWebView;
        wsMraidOrientationProperties = new WSMraidOrientationProperties();
    }

    /**
     * WIDTH and HEIGHT fall to the default branch and become "width" and "height"; the other
     * entries need explicit camel-case names such as "offsetX".
     */
    public static synchronized String getResizePropertiesName(RESIZE_PROPERTIES property) {
        switch (property) {
            case CUSTOM_CLOSE_POSITION:
                return "customClosePosition";
            case OFFSET_X:
                return "offsetX";
            case OFFSET_Y:
                return "offsetY";
            case ALLOW_OFF_SCREEN:
                return "allowOffscreen";
            default:
                return property.toString().toLowerCase();
        }
    }

    /**
     * Matching goes through getResizeCustomClosePositionName, so "bottom-center" returns
     * BOTTOM_CENTER. A null, unmatched or differently cased name falls back to TOP_RIGHT.
     */
    public static synchronized RESIZE_CUSTOM_CLOSE_POSITION getResizeCustomClosePositionByName(
            String positionName) {
        if (positionName != null) {
            for (RESIZE_CUSTOM_CLOSE_POSITION position : RESIZE_CUSTOM_CLOSE_POSITION.values()) {
                if (WSMraid.getResizeCustomClosePositionName(position).equals(positionName)) {
                    return position;
                }
            }
        }
        return RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
    }

    public static synchronized String getResizeCustomClosePositionName(
            RESIZE_CUSTOM_CLOSE_POSITION position) {
        // Gives lower case with hyphens, for example TOP_LEFT becomes "top-left"; the reverse
        // lookup above depends on this exact form.
        return position.toString().toLowerCase().replace("_", "-");
    }

    public static synchronized String getForceOrientationPropertiesName(
            FORCE_ORIENTATION_PROPERTIES property) {
        return property.toString().toLowerCase();
    }

    public static synchronized String getOrientationPropertiesName(ORIENTATION_PROPERTIES property) {
        switch (property) {
            case ALLOW_ORIENTATION_CHANGE:
                return "allowOrientationChange";
            case FORCE_ORIENTATION:
                return "forceOrientation";
            default:
                return property.toString().toLowerCase();
        }
    }

    /**
     * An exact match on the lower-case name is needed, so "portrait" returns PORTRAIT, while
     * "Portrait", null or an unknown value gives NONE.
     */
    public static synchronized FORCE_ORIENTATION_PROPERTIES getForceOrientationPropertiesByName(
            String name) {
        if (name != null) {
            for (FORCE_ORIENTATION_PROPERTIES forceOrientation : FORCE_ORIENTATION_PROPERTIES
                    .values()) {
                if (WSMraid.getForceOrientationPropertiesName(forceOrientation).equals(name)) {
                    return forceOrientation;
                }
            }
        }
        return FORCE_ORIENTATION_PROPERTIES.NONE;
    }

    public static synchronized String getCalendarEventParametersName(
            CALENDAR_EVENT_PARAMETERS parameter) {
        return parameter.toString().toLowerCase();
    }

    /**
     * PHONE is reported to the script as "tel", not "phone"; SMS and CALENDAR use their lower-case
     * names.
     */
    public static synchronized String getFeatureName(FEATURES feature) {
        switch (feature) {
            case STORE_PICTURE:
                return "storePicture";
            case INLINE_VIDEO:
                return "inlineVideo";
            case PHONE:
                return "tel";
            default:
                return feature.toString().toLowerCase();
        }
    }

    public static synchronized String getScreenSizeName(SCREEN_SIZE screenProperty) {
        return screenProperty.toString().toLowerCase();
    }

    public static synchronized String getMaxSizeName(MAX_SIZE sizeProperty) {
        return sizeProperty.toString().toLowerCase();
    }

    public static synchronized String getDefaultPositionName(DEFAULT_POSITION positionProperty) {
        return positionProperty.toString().toLowerCase();
    }

    public static synchronized String getCurrentPositionName(CURRENT_POSITION positionProperty) {
        return positionProperty.toString().toLowerCase();
    }

    // getter/setter for State
    public STATES getState() {
        synchronized (this) {
            return adState;
        }
    }

    /**
     * The script is told only about real changes, so setting the current state again injects
     * nothing, while the field is always assigned. The inner lock on this is re-entrant and takes
     * nothing extra.
     */
    public void setState(STATES toState) {
        synchronized (this) {

            if (adState != toState) {
                // set the state only if it is different from the current one
                adWebView.injectJavaScript("mraid.setState('" + toState.toString().toLowerCase()
                        + "')");
            }
            synchronized (this) {
                adState = toState;
            }

        }
    }

    public synchronized EXPAND_STATES getExpandState() {
        return adExpandState;
    }

    public synchronized void setExpandState(EXPAND_STATES toState) {
        adExpandState = toState;
    }

    /**
     * Both sizes arrive in device pixels and are converted to MRAID points with the ad's context
     * before they are passed to the script.
     */
    public void fireSizeChangeEvent(int width, int height) {
        int convertedWidth = IOUtils.convertDevicePixelToMraidPoint(width, mraidContext);
        int convertedHeight = IOUtils.convertDevicePixelToMraidPoint(height, mraidContext);
        adWebView.injectJavaScript("mraid.fireSizeChangeEvent(" + convertedWidth + ", "
                + convertedHeight + ");");
    }

    /**
     * The ad is marked viewable and moved to DEFAULT before the ready event fires, so handlers
     * that run on ready already see those values.
     */
    public void fireReadyEvent() {
        setViewable(true);
        setState(WSMraid.STATES.DEFAULT);
        String name = getEventName(EVENTS.READY);
        adWebView.injectJavaScript("mraid.fireEvent('" + name + "');");
    }

    public void fireErrorEvent(String message, String action) {
        // Single quotes are escaped because each value is placed inside a quoted JavaScript string
        // literal.
        String messageTemp = message == null ? null : message.replace("'", "\\'");
        String actionTemp = action == null ? null : action.replace("'", "\\'");
        adWebView.injectJavaScript("mraid.fireErrorEvent('" + messageTemp + "', '" + actionTemp + "');");
    }

    public void fireMraidEvent(String eventName) {
        adWebView.injectJavaScript("mraid." + eventName + "();");
    }

    public void fireMraidEvent(String eventName, String eventData) {
        String eventDataTemp = eventData.replace("'", "\\'");
        adWebView.injectJavaScript("mraid." + eventName + "('" + eventDataTemp + "');");
    }

    public void fireMraidEvent(String eventName, float eventData) {
        adWebView.injectJavaScript("mraid." + eventName + "(" + eventData + ");");
    }

    /**
     * Items are joined and wrapped so ["a", "b"] becomes 'a' , 'b' inside the call. A blank event
     * name, a null list, or a list that joins to blank text (such as an empty list) injects
     * nothing.
     */
    public void fireMraidEvent(String eventName, List<String> eventDatas) {
        if (!StringUtils.isBlank(eventName) && eventDatas != null) {
            String functionParams = TextUtils.join("' , '", eventDatas);
            if (!StringUtils.isBlank(functionParams)) {
                functionParams = "'" + functionParams + "'";
                adWebView.injectJavaScript("mraid." + eventName + "(" + functionParams + ");");
            }
        }
    }

    public List<NameValuePair> getExpandProperties() {
        synchronized (expandSyncObject) {
            return expandProperties;
        }
    }

    /**
     * A dummy host is prefixed so the string can be parsed as a URI query; "width=320&height=50"
     * yields two name-value pairs. Unparsable input is ignored, and the previous list stays.
     */
    public void setExpandProperties(String encodedProperties) {

        synchronized (expandSyncObject) {
            try {
                URI uri = new URI("http://expand.properties?" + encodedProperties);
                this.expandProperties = URLEncodedUtils.parse(uri, HTTP.UTF_8);
            } catch (Exception e) {
                // DO NOTHING
            }
        }
    }

    public List<NameValuePair> getResizeProperties() {
        synchronized (resizeSyncObject) {
            return resizeProperties;
        }
    }

    /**
     * Works like setExpandProperties with its own lock, and replaces the whole resize list on each
     * successful parse.
     */
    public void setResizeProperties(String encodedProperties) {
        synchronized (resizeSyncObject) {
            try {
                URI uri = new URI("http://resize.properties?" + encodedProperties);
                this.resizeProperties = URLEncodedUtils.parse(uri, HTTP.UTF_8);
            } catch (Exception e) {
                // DO NOTHING
            }
        }
    }

    public WSMraidOrientationProperties getOrientationProperties() {
        synchronized (orientationSyncObject) {
            return wsMraidOrientationProperties;
        }
    }

    /**
     * Unlike expand and resize, this updates the existing object field by field, so a key that is
     * missing from the string keeps its earlier value.
     */
    public void setOrientationProperties(String encodedProperties) {

        synchronized (orientationSyncObject) {
            try {
                URI uri = new URI("http://orientation.properties?" + encodedProperties);
                List<NameValuePair> parsedOrientationProperties = URLEncodedUtils.parse(uri,
                        HTTP.UTF_8);
                if (parsedOrientationProperties != null) {
                    for (NameValuePair param : parsedOrientationProperties) {
                        // Names are compared ignoring case. Boolean.parseBoolean makes any value
                        // other than "true" (in any case) turn orientation changes off.
                        if (param.getName().equalsIgnoreCase(
                                WSMraid
                                        .getOrientationPropertiesName(ORIENTATION_PROPERTIES.ALLOW_ORIENTATION_CHANGE))) {
                            wsMraidOrientationProperties.allowOrientationChange = Boolean
                                    .parseBoolean(param.getValue());
                        } else if (param.getName().equalsIgnoreCase(
                                WSMraid
                                        .getOrientationPropertiesName(ORIENTATION_PROPERTIES.FORCE_ORIENTATION))) {
                            String value = param.getValue();
                            // An empty forceOrientation value is skipped, while an unrecognised
                            // non-empty value resets it to NONE through the lookup.
                            if (value != null && value.length() > 0) {
                                wsMraidOrientationProperties.forceOrientation = WSMraid
                                        .getForceOrientationPropertiesByName(value);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // DO NOTHING
            }
        }

    }

    /**
     * Restores the defaults: no forced orientation, with orientation changes allowed.
     */
    public void resetOrientationProperties() {
        wsMraidOrientationProperties.forceOrientation = FORCE_ORIENTATION_PROPERTIES.NONE;
        wsMraidOrientationProperties.allowOrientationChange = true;
    }

    public String getVersion() {
        return "2.0";
    }

    /**
     * Reports a viewability change as a "viewableChange" event, while setViewable below only sets
     * the script's value.
     */
    public void onViewableChange(Boolean isViewable) {
        String value = isViewable.toString();
        adWebView.injectJavaScript("mraid.fireChangeEvent('" + getEventName(EVENTS.VIEWABLE_CHANGE)
                + "', '" + value + "')");
    }

    public void setViewable(Boolean isViewable) {
        String value = isViewable.toString();
        adWebView.injectJavaScript("mraid.setViewable('" + value + "')");
    }

    public void useCustomClose(Boolean useCustomClose) {
        adWebView.injectJavaScript("mraid.useCustomClose(" + useCustomClose + ");");
    }

    public PLACEMENT_TYPES getPlacementType() {
        return adPlacementType;
    }

    public void setPlacementType(PLACEMENT_TYPES placementType) {
        adPlacementType = placementType;
    }

    /**
     * READY and ERROR fall to the default branch and become "ready" and "error".
     */
    private String getEventName(EVENTS event) {
        switch (event) {
            case STATE_CHANGE:
                return "stateChange";
            case VIEWABLE_CHANGE:
                return "viewableChange";
            default:
                return event.toString().toLowerCase();
        }
    }

    /**
     * A new DeviceFeatures is built on each call, and one setSupports call is injected for every
     * FEATURES value, using the script names from getFeatureName.
     */
    public synchronized void setDeviceFeatures() {
        deviceFeatures = new DeviceFeatures(mraidContext);
        for (FEATURES feature : FEATURES.values()) {
            String featureName = getFeatureName(feature);
            adWebView.injectJavaScript("mraid.setSupports(\"" + featureName + "\", "
                    + deviceFeatures.isFeatureSupported(feature) + ");");
        }
    }

    /**
     * Only portrait and reverse portrait map to PORTRAIT; any other Android value, including
     * unspecified or sensor-based ones, gives LANDSCAPE.
     */
    public FORCE_ORIENTATION_PROPERTIES convertAndroidOrientationValueIntoMraidOrientation(
            int forceAndroidOrientation) {
        if (forceAndroidOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || forceAndroidOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            return FORCE_ORIENTATION_PROPERTIES.PORTRAIT;
        } else {
            return FORCE_ORIENTATION_PROPERTIES.LANDSCAPE;
        }
    }

}
