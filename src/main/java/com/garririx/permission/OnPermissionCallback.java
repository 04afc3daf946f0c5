/*
 * Granted and declined results carry an array of permission names, while the pre-granted,
 * explanation and really-declined results carry one name and onNoPermissionNeeded carries none.
 */
package com.garririx.permission;

/**
 * What PermissionHelper reports back to its activity.
 */
public interface OnPermissionCallback {

    void onPermissionGranted(String[] permissionName);

    void onPermissionDeclined(String[] permissionName);

    void onPermissionPreGranted(String permissionsName);

    void onPermissionNeedExplanation(String permissionName);

    void onPermissionReallyDeclined(String permissionName);

    void onNoPermissionNeeded();
}
