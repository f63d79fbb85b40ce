package com.bellemex.internal.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.EnumMap;

/*
 * Always use WSPermissionManager.isAllRequiredPermissionsGranted() before performing any tasks
 * related to permissions.
 */

public class WSPermissionManager {

    private Context permissionContext;
    /**
     * Holds one entry per category once construction has finished.
     */
    private EnumMap<PermissionCategory,Boolean> permissionMap; // A Mapping to handle per category
                                                               // permission

    public WSPermissionManager(Context context) {
        permissionContext = context;
        permissionMap = new EnumMap<WSPermissionManager.PermissionCategory, Boolean>(
                PermissionCategory.class); // Enum map to get value per category in form of boolean

        // Permissions are read once, here. A grant or revocation after construction is not
        // reflected in the map.
        initializePermissionManager();
    }

    // ------------------ Private section ------------------

    private void initializePermissionManager() {
        // This will get executed whenever this object is created.
        for (PermissionCategory categoryPermission : PermissionCategory.values()) {
            processPermissionCategory(categoryPermission);
        }
    }

    // adds permission to the map
    private void processPermissionCategory(PermissionCategory category) {
        // All Permissions check goes here to make things centralized,
        // New Permission classes need to be added as shown with respect to their
        // corresponding Category name and case number
        switch (category) {

            case ESSENTIAL:
                permissionMap.put(category,checkPermission(EssentialPermission.class));
                break;

            case STORAGE:
                permissionMap.put(category,checkPermission(StoragePermission.class));
                break;

            case GPS:
                permissionMap.put(category,checkPermission(GPSPermission.class));
                break;

            case CALENDAR:
                permissionMap.put(category,checkPermission(CalendarPermission.class));
                break;

            case WIFI:
                permissionMap.put(category,checkPermission(WIFIPermission.class));
                break;

            case NVA:
                permissionMap.put(category,checkPermission(NVAPermission.class));
                break;

            // This branch is never taken while every category has a case. A category added without
            // a case gets no map entry, and unboxing that entry in isAllRequiredPermissionsGranted
            // would throw.
            default:
                break;
        }
    }

    // It will read the permission tokens of the provided enum class and will
    // use PackageManager class function checkPermission to check if the given permission is granted
    private <T extends Enum<T>> Boolean checkPermission(Class<T> enumData) {
        // A permission enum with no constants gives true.
        Boolean flag = true;
        for (Enum<T> enumVal : enumData.getEnumConstants()) {
            // checks "android.permission." + token for this package
            flag = flag
                    && permissionContext
                            .getPackageManager()
                            .checkPermission("android.permission." + enumVal.toString(),
                                    permissionContext.getPackageName())
                            == PackageManager.PERMISSION_GRANTED;
        }
        return flag; // will be true if all have passed else will be false
    }

    // -------------------- public section -------------------
    public boolean isAllRequiredPermissionsGranted() {
        // Only ESSENTIAL, GPS and WIFI decide the result. STORAGE, CALENDAR and NVA are checked
        // but never consulted here.
        return permissionMap.get(PermissionCategory.ESSENTIAL) && permissionMap.get(PermissionCategory.GPS)
                && permissionMap.get(PermissionCategory.WIFI);
    }

    // ---------------------- other Enums / classes ----------------------
    // Permissions Category enum
    public enum PermissionCategory {
        ESSENTIAL,
        STORAGE,
        GPS,
        CALENDAR,
        WIFI,
        NVA
    }

    // To add more permission and permission categories add more tokens here and quote with the
    // respective category
    // i.e. android.permission.<token1><other tokens> will be checked to grant 'ESSENTIAL'

    // Add permission tokens here for the ESSENTIAL category as ENUM tokens
    // Essential permissions that are required for proper working
    private enum EssentialPermission {
        INTERNET,
        READ_PHONE_STATE
    }

    // Add permission tokens here for the STORAGE category as ENUM tokens
    // Storage permissions required
    private enum StoragePermission {
        WRITE_EXTERNAL_STORAGE
    }

    // Add permission tokens here for the GPS category as ENUM tokens
    // GPS
    private enum GPSPermission {
        ACCESS_NETWORK_STATE,
        ACCESS_FINE_LOCATION
    }

    // Add permission tokens here for the CALENDAR category as ENUM tokens
    // CALENDAR
    private enum CalendarPermission {
        WRITE_CALENDAR,
        READ_CALENDAR
    }

    // Add permission tokens here for the WIFI category as ENUM tokens
    // WIFI connection permission
    private enum WIFIPermission {
        ACCESS_WIFI_STATE
    }

    // Add permission tokens here for the NVA category as ENUM tokens
    private enum NVAPermission {
        RECORD_AUDIO
    }

}
