/*
 * Wraps Android runtime-permission and overlay-permission requests for one activity and reports
 * results through that activity's own OnPermissionCallback. Callers start with create, then use
 * withPermissions, requestPermission(s) or requestOverlay. Runtime requests go out under request
 * code 1 and the overlay settings screen under code 2. The activity has to pass its permission
 * results to handleRequestResult and its code 2 activity results to handleOverlayResult, which
 * turn them into granted, declined, really-declined or pre-granted callbacks. Below Android M no
 * dialog is shown; the callbacks report the permission as not needed or pre-granted.
 */
package com.garririx.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    @NonNull
    private final Activity activity;
    /**
     * Same object as activity, cast once in the constructor, so listener and host can never
     * differ.
     */
    @NonNull
    private final OnPermissionCallback callback;
    /**
     * When true, handleRequestResult re-requests the declined permissions instead of reporting
     * them; it starts out false.
     */
    private boolean retryAfterRationale;

    private PermissionHelper(@NonNull Activity activity) {
        this.activity = activity;
        // The activity itself must implement the callback, otherwise construction throws
        // IllegalArgumentException, so create never returns a helper without a listener.
        if (activity instanceof OnPermissionCallback) {
            this.callback = (OnPermissionCallback) activity;
        } else {
            //Crash the app
            throw new IllegalArgumentException(
                "Activity must implement (OnPermissionCallback)");
        }
    }

    @NonNull
    public static PermissionHelper create(@NonNull Activity activity) {
        return new PermissionHelper(activity);
    }

    public void handleRequestResult(
        final int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // Only code 1 is handled, the code every runtime request in this class uses; results for
        // any other code are ignored.
        if (requestCode == 1) {
            //Single or multiple
            if (allGranted(grantResults)) {
                // allGranted is false for an empty result array, so an interrupted request falls
                // into the declined branch.
                callback.onPermissionGranted(permissions);
            } else {
                // Re-checks the current state instead of reading grantResults: only entries that
                // are still not granted and are declared in the manifest remain.
                String[] declinedPermissions = getMissingPermissions(activity, permissions);
                List<Boolean> containerList = new ArrayList<>();

                for (String declinedPermission : declinedPermissions) {
                    // A declined permission for which the system offers no rationale is reported
                    // on its own as really declined; containerList only counts these.
                    if (declinedPermission != null && !shouldShowRationale(declinedPermission)) {
                        callback.onPermissionReallyDeclined(declinedPermission);
                        containerList.add(false);
                    }
                }

                //if no "never ask" was reported, handle the declined ones together
                if (containerList.size() == 0) {

                    //re-request the declined ones
                    if (retryAfterRationale) {
                        // requestPermissions reports pre-granted for any entry granted meanwhile
                        // and asks again for the rest under code 1, so this result yields no
                        // declined callback.
                        requestPermissions(declinedPermissions);
                        return;
                    }

                    // Reached only when nothing was really declined: with declined [CAMERA,
                    // LOCATION] and only LOCATION still showing a rationale, CAMERA gets
                    // onPermissionReallyDeclined and LOCATION gets no callback.
                    callback.onPermissionDeclined(declinedPermissions);
                }
            }
        }
    }

    public void handleOverlayResult(final int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (requestCode == 2) {
                // Code 2 matches the screen started by requestOverlay; that screen returns no
                // grant result, so the outcome is read again from canDrawOverlays.
                if (canDrawOverlays()) {
                    callback.onPermissionGranted(new String[] { Manifest.permission.SYSTEM_ALERT_WINDOW });
                } else {
                    callback.onPermissionDeclined(new String[] { Manifest.permission.SYSTEM_ALERT_WINDOW });
                }
            }
        } else {
            // Below M overlays need no grant, so pre-granted is reported whatever requestCode was
            // passed.
            callback.onPermissionPreGranted(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
    }

    /**
     * Single or multiple permissions
     */
    @NonNull
    public PermissionHelper withPermissions(@NonNull Object permissions) {

        // Below M the argument is not examined at all, not even its type; only
        // onNoPermissionNeeded is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissions instanceof String) {
                requestSingle((String) permissions);
            } else if (permissions instanceof String[]) {
                requestList((String[]) permissions);
            } else {
                throw new IllegalArgumentException(
                    "Permissions can only be one of these types (String) or (String[]). given type is "
                        + permissions.getClass().getSimpleName());
            }
        } else {
            callback.onNoPermissionNeeded();
        }

        // Returns this helper for chaining; outcomes arrive only through the callback.
        return this;
    }

    public void requestOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Any exception while checking or starting the settings screen is swallowed, and then
            // no callback is made.
            try {
                if (!canDrawOverlays()) {
                    // Opens the system overlay settings page for this package; its result comes
                    // back to the activity under code 2, for handleOverlayResult.
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(myIntent, 2);
                } else {
                    callback.onPermissionPreGranted(Manifest.permission.SYSTEM_ALERT_WINDOW);
                }
            }
            catch (Exception ignored) {
            }

        } else {
            callback.onPermissionPreGranted(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
    }

    private void requestSingle(@NonNull String permission) {

        //check if the permission is declared in the manifest or not
        if (isDeclaredInManifest(permission)) {
            // SYSTEM_ALERT_WINDOW, matched ignoring case, cannot go through the runtime dialog and
            // is sent to requestOverlay instead.
            if (!permission.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (isNotGranted(permission)) {
                    if (shouldShowRationale(permission)) {
                        // No request is sent here; a later requestPermission call asks without
                        // checking the rationale again.
                        callback.onPermissionNeedExplanation(permission);
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[] { permission }, 1);
                    }
                } else {
                    callback.onPermissionPreGranted(permission);
                }
            } else {
                requestOverlay();
            }
        } else {
            // A permission missing from the manifest is reported declined at once, with no dialog.
            callback.onPermissionDeclined(new String[] { permission });
        }
    }

    private void requestList(@NonNull String[] permissions) {

        // Mutable list of entries that are both not granted and declared, so the overlay entry can
        // be removed from it below.
        List<String> notGranted = getMissingPermissionList(activity, permissions);

        if (notGranted.isEmpty()) {
            // The undeclared entries were dropped too, so only the granted ones are reported.
            List<String> granted = new ArrayList<>();
            // E.g. [CAMERA granted, an undeclared ungranted permission] ends in
            // onPermissionGranted([CAMERA]).
            for (String permission : permissions) {
                if (!isNotGranted(permission)) {
                    granted.add(permission);
                }
            }
            callback.onPermissionGranted(granted.toArray(new String[granted.size()]));
        } else {

            // SYSTEM_ALERT_WINDOW cannot go through the runtime dialog, so only its first
            // occurrence is removed from the batch and asked for on the settings screen.
            if (notGranted.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                notGranted.remove(notGranted.indexOf(Manifest.permission.SYSTEM_ALERT_WINDOW));
                requestOverlay();
            }

            //else fire request on the missing ones
            if (!notGranted.isEmpty()) {
                // One call can start both the overlay screen and the runtime dialog; their results
                // arrive separately, under codes 2 and 1.
                ActivityCompat.requestPermissions(activity, notGranted.toArray(new String[notGranted.size()]), 1);
            }
        }
    }

    /**
     * Request an enclosed permission
     */
    public void requestPermission(@NonNull String permission) {
        // Unlike requestSingle, no manifest, rationale or overlay check is made; the request goes
        // out directly under code 1.
        if (isNotGranted(permission)) {
            ActivityCompat.requestPermissions(activity, new String[] { permission }, 1);
        } else {
            callback.onPermissionPreGranted(permission);
        }
    }

    public void requestPermissions(@NonNull String[] permissions) {

        List<String> notGranted = new ArrayList<>();

        // Each granted entry gets its own pre-granted callback first: [CAMERA granted, LOCATION
        // not] gives one onPermissionPreGranted(CAMERA) and a dialog for LOCATION only.
        for (String permission : permissions) {
            if (isNotGranted(permission)) {
                notGranted.add(permission);
            } else {
                callback.onPermissionPreGranted(permission);
            }
        }

        // Every entry was granted, so only the pre-granted callbacks were made and no dialog
        // opens.
        if (notGranted.isEmpty()) {
            return;
        }

        //CAST LIST TO ARRAY-STRING
        String[] arrNeedRequest = notGranted.toArray(new String[notGranted.size()]);

        //FIRE REQUEST FOR PERMISSIONS
        ActivityCompat.requestPermissions(activity, arrNeedRequest, 1);
    }

    /**
     * Is the permission not granted yet ?
     */
    public boolean isNotGranted(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Should show the user an explanation
     */
    public boolean shouldShowRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Are all the requested permissions granted by the user ?
     */
    private boolean allGranted(@NonNull int[] grantResults) {
        // The platform delivers empty arrays when a request is interrupted, so empty counts as not
        // granted.
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public boolean isDeclaredInManifest(@NonNull String permission) {
        boolean isDeclared = false;

        try {

            // Matches exactly and case-sensitively against the app's requested permissions; any
            // lookup failure is printed and yields false.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {

                    if (p.equals(permission)) {
                        isDeclared = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isDeclared;
    }

    public boolean canDrawOverlays() {
        // Below M overlays need no grant, so true is returned without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(activity);
        } else {
            return true;
        }
    }

    public void openAppSettings() {
        // Opens this app's system details page; nothing is reported back to the helper, so state
        // can only be re-checked afterwards, for example with isNotGranted.
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(i);
    }

    //********************* HELPER METHODS START *****************/

    public static String[] getMissingPermissions(@NonNull Context context,
                                                     @NonNull String[] requiredPermissions) {
        // Keeps entries that are not granted and are declared, in input order and with duplicates;
        // an empty result means nothing is left that can be asked for.
        List<String> missingPermissions = new ArrayList<String>();
        for (String permission : requiredPermissions) {
            if (lacksPermission(context, permission)) {
                if (PermissionHelper.isDeclaredIn(context, permission)) {
                    missingPermissions.add(permission);
                }
            }
        }
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public static List<String> getMissingPermissionList(@NonNull Context context,
                                                     @NonNull String[] requiredPermissions) {
        // Same filter as getMissingPermissions, returned as a mutable list because requestList
        // removes the overlay entry from it.
        List<String> result = new ArrayList<String>();
        for (String permission : requiredPermissions) {
            if (lacksPermission(context, permission)) {
                if (PermissionHelper.isDeclaredIn(context, permission)) {
                    result.add(permission);
                }
            }
        }
        return result;
    }

    public static boolean
    lacksPermission(@NonNull Context context, @NonNull String permission) {
        // Same check as isNotGranted, but usable with any Context and no helper instance.
        return ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isDeclaredIn(
        @NonNull Context context, @NonNull String permission) {
        // Static counterpart of isDeclaredInManifest for any Context, used by both
        // missing-permission filters.
        boolean isDeclared = false;

        try {

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS);

            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {

                    if (p.equals(permission)) {
                        isDeclared = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isDeclared;
    }
}
