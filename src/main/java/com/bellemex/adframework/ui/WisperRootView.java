/*
 * Backs a remotely controlled Android view whose properties and methods are exposed over the
 * Wisper RPC layer. registerRpcClass maps remote names such as frame, children, opacity and color
 * onto this class's setters. The controller injected through setRemoteObjectController supplies
 * the Android context, and a FrameLayout is created if no view was set. Setters that touch the
 * Android view post their work to the main looper, so they return before the view changes.
 * Children are held as an array of remote instance identifiers, resolved to WisperView objects
 * through the controller whenever the hierarchy is rebuilt, and changes to that array are pushed
 * back to the remote side as children instance events.
 */
package com.bellemex.adframework.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class WisperRootView implements Wisper {
    protected Context context;
    protected ViewGroup view;
    protected ArrayList<WisperView> subViews;
    /**
     * Last frame set remotely, in the parent's coordinates; null until setFrame's posted runnable
     * has run, so getFrame returns null before then.
     */
    private Rect viewFrame;
    private WisperColor color;
    private boolean userInteractionEnabled;
    private Number opacity;
    /**
     * Remote instance identifiers of the current children, in the order last set; starts empty so
     * the first setSubViewReferences has nothing to remove.
     */
    protected Object[] subViewReferences = new Object[0];
    protected RemoteObjectController remoteObjectController;
    /**
     * Describes this class to the RPC layer under the name wisp.ui.RootView: each property names
     * the setter called for remote writes and the parameter type it expects, and the two methods
     * map the remote names getAbsolutePosition and screenshot onto Java methods.
     */
    public static WisperClassModel registerRpcClass() {
        WisperClassModel wisperClassModel = new WisperClassModel(WisperRootView.class, "wisp.ui.RootView");

        wisperClassModel.addProperty(new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setFrame", WisperParameterType.HASHMAP));
        wisperClassModel.addProperty(new WisperProperty("children", WisperPropertyAccess.READ_WRITE, "setSubViewReferences", WisperParameterType.ARRAY));
        wisperClassModel.addProperty(new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity", WisperParameterType.NUMBER));
        wisperClassModel.addProperty(new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE, "setUserInteractionEnabled", WisperParameterType.BOOLEAN));
        wisperClassModel.addProperty(new WisperProperty("color", WisperPropertyAccess.READ_WRITE, "setColor", WisperParameterType.HASHMAP));
        wisperClassModel.addInstanceMethod(new WisperMethod("getAbsolutePosition", "getAbsolutePosition"));
        wisperClassModel.addInstanceMethod(new WisperMethod("screenshot", "captureScreenShot", WisperParameterType.NUMBER, WisperParameterType.NUMBER));
        return wisperClassModel;
    }

    /**
     * Expects a map with Integer values under x, y, width and height; a missing key or a
     * non-Integer number such as a Double fails the unboxing cast inside the posted runnable, on
     * the main thread, not in the caller.
     */
    public void setFrame(final HashMap frame) {
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {

                WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int w = size.x;
                int h = size.y;
                System.out.println("Display : " + w + " , " + h);
                int width = (Integer) frame.get("width");
                int height = (Integer) frame.get("height");
                int x = (Integer) frame.get("x");
                int y = (Integer) frame.get("y");
                // Stored as left, top, right, bottom: x 10, y 20, width 100, height 50 gives
                // Rect(10, 20, 110, 70), which getFrame turns back into the same four values.
                viewFrame = new Rect(x, y, x + width, y + height);
                synchronized (this) {
                    FrameLayout.LayoutParams layoutParams;
                    RelativeLayout.LayoutParams layoutparams2;
                    // Layout params must match the parent's type, so a FrameLayout parent gets
                    // FrameLayout params and every other case, including no parent yet, gets
                    // RelativeLayout params. Position is applied as translation rather than
                    // margins, so x and y shift the drawn and touchable area while the layout
                    // position stays at the parent's origin.
                    if (view.getParent() instanceof FrameLayout) {
                        layoutParams = new FrameLayout.LayoutParams(width, height);
                        view.setLayoutParams(layoutParams);
                        view.setTranslationX(x);
                        view.setTranslationY(y);
                    } else if (view.getParent() instanceof RelativeLayout) {
                        layoutparams2 = new RelativeLayout.LayoutParams(width, height);
                        view.setLayoutParams(layoutparams2);
                        view.setTranslationX(x);
                        view.setTranslationY(y);
                    } else {
                        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(width, height);
                        view.setLayoutParams(layoutparams);
                        view.setTranslationX(x);
                        view.setTranslationY(y);
                    }
                }
            }
        });
    }

    /**
     * Builds a new map on each call, so callers cannot change viewFrame through the returned map.
     */
    public HashMap getFrame() {
        if (viewFrame == null) {
            return null;
        }
        HashMap frame = new HashMap();
        frame.put("x", viewFrame.left);
        frame.put("y", viewFrame.top);
        frame.put("width", viewFrame.width());
        frame.put("height", viewFrame.height());
        return frame;
    }

    /**
     * A null array is ignored and leaves the current children in place; an empty array removes all
     * of them. On the main looper the old children are detached first, then the field is replaced
     * and the new ids are resolved and attached, so an id present in both lists is removed and
     * added again at its new position.
     */
    public void setSubViewReferences(final Object[] ids) {
        if (ids != null) {
            runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    // Each removal calls setSuperView(null), which makes this view send a trimmed
                    // children event and shrink subViewReferences; the assignment that follows
                    // overwrites that with ids. Removing first also clears each child's superView,
                    // so attaching it again does not make this view drop it.
                    ArrayList<WisperView> wisperViewsToRemove = fetchSubViewInstances(subViewReferences);
                    removeWisperSubviews(wisperViewsToRemove);

                    subViewReferences = ids;
                    ArrayList<WisperView> wisperContainers = fetchSubViewInstances(ids);
                    addWisperSubviews(wisperContainers);
                }
            });
        }
    }

    private void removeWisperSubviews(ArrayList<WisperView> wisperViews) {
        for(WisperView wv : wisperViews){
            view.removeView(wv.getView());
            wv.setSuperView(null);
        }
    }

    /**
     * An Android view can have only one parent and addView throws if it already has one, so the
     * view is first taken out of whatever group holds it; setSuperView(this) lets any previous
     * Wisper parent send its own trimmed children list.
     */
    private void addWisperSubviews(ArrayList<WisperView> wisperViews){
        for(WisperView wv : wisperViews){
            ViewGroup androidView = wv.getView();
            ViewGroup parent = (ViewGroup) androidView.getParent();
            if(parent != null){
                parent.removeView(androidView);
            }
            wv.setSuperView(this);
            view.addView(androidView);
        }
    }

    public Object[] getSubViewReferences() {
        return subViewReferences;
    }

    protected ArrayList<WisperView> getSubViews() {
        return subViews;
    }


    public WisperColor getColor() {
        return color;
    }
    /**
     * The WisperColor is built and converted on the calling thread, so a map missing r, g, b or a
     * throws here before anything is posted; only the background change waits for the main looper.
     */
    public void setColor(HashMap<String, Number> color) {
        this.color = new WisperColor(color);
        final int backgroundColor = this.color.toColor();
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(backgroundColor);
            }
        });
    }


    public Number getOpacity() {
        return opacity;
    }
    /**
     * The number goes straight to setAlpha, where 0 is fully transparent and 1 fully opaque.
     */
    public void setOpacity(Number opacity) {
        this.opacity = opacity;
        final float alpha = opacity.floatValue();
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(alpha);
            }
        });
    }


    public boolean getUserInteractionEnabled() {
        return userInteractionEnabled;
    }
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }


    /**
     * Resolves each identifier through the controller, keeping input order; every element must be
     * a String naming an instance whose object is a WisperView, or a cast fails.
     */
    private ArrayList<WisperView> fetchSubViewInstances(Object[] ids) {
        ArrayList<WisperView> subViews = new ArrayList<WisperView>();
        for (Object id : ids) {
            WisperInstanceModel rpcClassInstance = remoteObjectController.getWisperClassInstance((String)id);
            subViews.add((WisperView)rpcClassInstance.getInstance());
        }
        return subViews;
    }


    public ViewGroup getView() {
        return view;
    }
    /**
     * Setting a view before the controller is injected stops setRemoteObjectController from
     * creating the default FrameLayout.
     */
    public void setView(ViewGroup view) {
        this.view = view;
    }

    /**
     * Reads the top-left corner in window coordinates on the calling thread, so unlike getFrame it
     * includes translations from setFrame and the offsets of every parent.
     */
    public HashMap<String, Number> getAbsolutePosition() {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        HashMap<String, Number> result = new HashMap<>();
        result.put("x", location[0]);
        result.put("y", location[1]);

        return result;
    }


    public HashMap<String, Object> captureScreenShot(Number quality, Number scale) {
        return null;
    }

    /**
     * Must run before any setter that posts work, because runOnMainLooper needs the context read
     * here; the controller is expected to hold the Context under the key context.
     */
    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController){
        this.remoteObjectController = remoteObjectController;
        context = (Context)remoteObjectController.getExtra("context");
        if (view == null) {
            view = new FrameLayout(context);
        }
    }

    @Override
    public void destruct(){
        subViewReferences = new Object[0];
        Event event = new RPCEventBuilder()
                .withInstanceIdentifier(remoteObjectController.getWisperClassInstance(this).getInstanceIdentifier())
                .withMethodName(remoteObjectController.getWisperClassInstance(this).getWisperClassModel().getMapName())
                .withName("children")
                .withValue(subViewReferences)
                .buildInstanceEvent();
        remoteObjectController.sendMessage(event);
    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs on a later turn of
     * the message loop and posts from one thread keep their order.
     */
    protected void runOnMainLooper(Runnable runnable){
        Looper mainLooper = context.getMainLooper();
        Handler handler = new Handler(mainLooper);
        handler.post(runnable);
    }

    /**
     * Called by a child that is leaving this view: rebuilds the identifier list from the current
     * children minus that child, so children a, b, c with b leaving gives a, c, then sends that
     * list as this instance's children event.
     */
    public void sendChildChangedParentEvent(WisperView child, WisperRootView newParent){
        ArrayList<WisperView> newChildren = fetchSubViewInstances(subViewReferences);
        newChildren.remove(child);
        Object[] references = new Object[newChildren.size()];
        for (int i = 0; i < references.length; i++) {
            // A null entry keeps a null identifier in its slot instead of shortening the array.
            if(newChildren.get(i) != null){
                references[i] = remoteObjectController
                        .getWisperClassInstance(newChildren.get(i))
                        .getInstanceIdentifier();
            }
        }
        subViewReferences = references;

        WisperInstanceModel oldParentInstance = remoteObjectController.getWisperClassInstance(this);
        String instanceIdentifier = oldParentInstance.getInstanceIdentifier();
        Event updateChildrenEvent = new RPCEventBuilder()
                .withMethodName(oldParentInstance.getWisperClassModel().getMapName())
                .withInstanceIdentifier(instanceIdentifier)
                .withName("children")
                .withValue(getSubViewReferences())
                .buildInstanceEvent();
        remoteObjectController.sendMessage(updateChildrenEvent);
    }

    /**
     * Channels are floats in the 0 to 1 range scaled to 0 to 255: r 1, g 0.5, b 0, a 1 gives
     * Color.argb(255, 255, 128, 0), since Math.round(127.5) is 128.
     */
    private class WisperColor
    {
        float r;
        float g;
        float b;
        float a;

        public WisperColor(HashMap<String, Number> colorMap)
        {
            r = colorMap.get("r").floatValue();
            g = colorMap.get("g").floatValue();
            b = colorMap.get("b").floatValue();
            a = colorMap.get("a").floatValue();
        }
        public int toColor(){
            return Color.argb(Math.round(a*255), Math.round(r*255), Math.round(g*255), Math.round(b*255));
        }
    }

}
