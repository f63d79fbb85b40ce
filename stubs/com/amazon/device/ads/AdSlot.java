/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

class AdSlot {
    private final AdController controller;
    private final AdTargetingOptions options;
    private int slotNumber;

    AdSlot(AdController controller, AdTargetingOptions options) {
        this.controller = controller;
        this.options = options;
    }

    int getSlotNumber() {
        return slotNumber;
    }

    void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    AdSize getAdSize() {
        return controller.getAdSize();
    }

    AdTargetingOptions getOptions() {
        return options;
    }
}
