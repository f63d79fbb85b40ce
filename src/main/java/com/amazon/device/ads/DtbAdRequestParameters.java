/*
 * Carries everything one ad request needs from the loader to the scheduler: context, callback, ad
 * slots, a size-to-slot-UUID map, custom targets and a metrics flag. Values are set once in the
 * constructor and exposed only through getters, and the nested Builder gathers the same values
 * step by step and hands them to that constructor in create().
 */
package com.amazon.device.ads;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class DtbAdRequestParameters {
    private boolean submitMetrics = true;
    private Context context;
    private DTBAdCallback callback;
    private List<AdSlot> adSlots;
    private Map<String, String> sizeSlotUUIDMap;
    private Map<String, String> customTargetMap;

    /**
     * Keeps the references it is given, so the slot list and maps are shared with the caller and
     * any later change the caller makes to them is seen here.
     */
    public DtbAdRequestParameters(Context context, DTBAdCallback callback, List<AdSlot> adSlots, Map<String, String> sizeSlotUUIDMap, Map<String, String> customTargetMap, boolean submitMetrics) {
        this.context = context;
        this.callback = callback;
        this.adSlots = adSlots;
        this.sizeSlotUUIDMap = sizeSlotUUIDMap;
        this.customTargetMap = customTargetMap;
        this.submitMetrics = submitMetrics;
    }

    public DTBAdCallback getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }

    public List<AdSlot> getAdSlots() {
        return adSlots;
    }

    public Map<String, String> getCustomTargetMap() {
        return customTargetMap;
    }

    public Map<String, String> getSizeSlotUUIDMap() {
        return sizeSlotUUIDMap;
    }

    public boolean isSubmitMetrics() {
        return submitMetrics;
    }

    public static class Builder {

        private Context mContext;
        private DTBAdCallback mCallback;
        private List<AdSlot> mAdSlots;
        private Map<String, String> mSizeSlotUUIDMap;
        private Map<String, String> mCustomTargetMap;
        /**
         * Starts false, so a create() without submitMetrics(true) turns metric submission off even
         * though the outer field's initializer is true.
         */
        private boolean mSubmitMetrics;

        public Builder context(final Context context) {
            this.mContext = context;
            return this;
        }

        public Builder callback(final DTBAdCallback callback) {
            this.mCallback = callback;
            return this;
        }

        public Builder adSlots(final List<AdSlot> adSlots) {
            this.mAdSlots = adSlots;
            return this;
        }

        public Builder customTargetMap(final Map<String, String> customTargetMap) {
            this.mCustomTargetMap = customTargetMap;
            return this;
        }

        public Builder sizeSlotUUIDMap(final Map<String,String> sizeSlotUUIDMap) {
            this.mSizeSlotUUIDMap = sizeSlotUUIDMap;
            return this;
        }

        public Builder submitMetrics(final boolean submitMetrics) {
            this.mSubmitMetrics = submitMetrics;
            return this;
        }

        /**
         * No value is checked here; any setter that was not called leaves its field null in the
         * result.
         */
        public DtbAdRequestParameters create() {
            return new DtbAdRequestParameters(mContext, mCallback, mAdSlots, mSizeSlotUUIDMap, mCustomTargetMap, mSubmitMetrics);
        }
    }
}
