/*
 * Asks the user for a list of permissions one at a time and tells a listener when nothing is left
 * to ask. Callers register requests with addRequest, then checkPermissions builds requestQueue
 * from those not yet granted; for usage stats and overlays it skips the entry when the saved
 * never-ask flag is set. requestNext prompts for the queue head: normal permissions through the
 * runtime request with code 100, the two special ones through a custom dialog that opens a system
 * settings screen. The host must forward onRequestPermissionsResult and onActivityResult, whose
 * calls to processNext drop the head and move on. dialogShowing keeps a second prompt from
 * starting while one is open, and preferences hold the full-screen and never-ask flags.
 */
package com.valnozo.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PermissionsChecker
{
    static private PermissionsChecker instance = null;   
       
       /**
        * onPermissionsDone runs each time requestNext finds the queue empty, so it can fire more
        * than once, for example on every checkPermissions call that finds everything granted.
        */
       public interface PermissionsListener
       {
           public void onPermissionsDone();
       }
       
    /**
     * Pairs each runtime permission with its Manifest permission group; a group may cover several
     * entries, PHONE covers seven.
     */
    private final static PermissionEntry PERMISSION_GROUPS[] = new PermissionEntry[] {
        new PermissionEntry(Manifest.permission.READ_CALENDAR, // Group CALENDAR
                            Manifest.permission_group.CALENDAR),
        new PermissionEntry(Manifest.permission.WRITE_CALENDAR, // Group CALENDAR
                Manifest.permission_group.CALENDAR),
        new PermissionEntry(Manifest.permission.CAMERA, // Group CAMERA
                Manifest.permission_group.CAMERA),
        new PermissionEntry(Manifest.permission.READ_CONTACTS, // Group CONTACTS
                Manifest.permission_group.CONTACTS),
        new PermissionEntry(Manifest.permission.WRITE_CONTACTS, // Group CONTACTS
                Manifest.permission_group.CONTACTS),
        new PermissionEntry(Manifest.permission.GET_ACCOUNTS, // Group CONTACTS
                Manifest.permission_group.CONTACTS),
        new PermissionEntry(Manifest.permission.ACCESS_FINE_LOCATION, // Group LOCATION
                Manifest.permission_group.LOCATION),
        new PermissionEntry(Manifest.permission.ACCESS_COARSE_LOCATION, // Group LOCATION
                Manifest.permission_group.LOCATION),
        new PermissionEntry(Manifest.permission.RECORD_AUDIO, // Group MICROPHONE
                Manifest.permission_group.MICROPHONE),
        new PermissionEntry(Manifest.permission.READ_PHONE_STATE, // Group PHONE
                Manifest.permission_group.PHONE),
        new PermissionEntry(Manifest.permission.CALL_PHONE, // Group PHONE
                Manifest.permission_group.PHONE),
        new PermissionEntry(Manifest.permission.READ_CALL_LOG, // Group PHONE
                Manifest.permission_group.PHONE),
        new PermissionEntry(Manifest.permission.WRITE_CALL_LOG, // Group PHONE
                Manifest.permission_group.PHONE),
        new PermissionEntry(Manifest.permission.ADD_VOICEMAIL, // Group PHONE
                Manifest.permission_group.PHONE),
        new PermissionEntry(Manifest.permission.USE_SIP, // Group PHONE
                Manifest.permission_group.PHONE),
        new PermissionEntry(Manifest.permission.PROCESS_OUTGOING_CALLS, // Group PHONE
                Manifest.permission_group.PHONE),
        new PermissionEntry(Manifest.permission.BODY_SENSORS, // Group SENSORS
                Manifest.permission_group.SENSORS),
        new PermissionEntry(Manifest.permission.SEND_SMS, // Group SMS
                Manifest.permission_group.SMS),
        new PermissionEntry(Manifest.permission.RECEIVE_SMS, // Group SMS
                Manifest.permission_group.SMS),
        new PermissionEntry(Manifest.permission.READ_SMS, // Group SMS
                Manifest.permission_group.SMS),
        new PermissionEntry(Manifest.permission.RECEIVE_WAP_PUSH, // Group SMS
                Manifest.permission_group.SMS),
        new PermissionEntry(Manifest.permission.RECEIVE_MMS, // Group SMS
                Manifest.permission_group.SMS),
        new PermissionEntry(Manifest.permission.READ_EXTERNAL_STORAGE, // Group STORAGE
                Manifest.permission_group.STORAGE),
        new PermissionEntry(Manifest.permission.WRITE_EXTERNAL_STORAGE, // Group STORAGE
                Manifest.permission_group.STORAGE)
    };
    
    /**
     * Loaded from PREF_FULL_SCREEN; applied to the activity window and to rationale dialogs so
     * they match it.
     */
    protected boolean fullScreen = true;
    // Overlays Flag
        private boolean usageStatsCheckEnabled = true;
        /**
         * When a check is enabled, checkPermissions may queue that special permission and
         * isGranted tests it with its own probe; when disabled, checkPermissions skips it and
         * isGranted falls back to PackageManager.
         */
        private boolean overlayCheckEnabled = true;
        
    // Input section
        private final Activity activity;
    
    // Outer listener section
        private PermissionsListener listener = null;
    
    
    // Request queue section
        private final ArrayList<PendingRequest> requests = new ArrayList<PendingRequest>();
        private final ArrayList<PendingRequest> queued = new ArrayList<PendingRequest>();
        private final ArrayList<String> permissionNames = new ArrayList<String>();
        /**
         * requests keeps every registered request in order; requestQueue is the pending subset
         * rebuilt by checkPermissions, and its index 0 is the request being handled.
         */
        private final ArrayList<PendingRequest> requestQueue = new ArrayList<PendingRequest>();
        
        /**
         * True from requestPermission until a permission result or a custom dialog button clears
         * it; while true, requestNext does nothing.
         */
        private boolean dialogShowing = false;
    // flags
        private boolean neverAskOverlays = false;
        /**
         * These mirror PREF_NEVER_ASK_OVERLAYS and PREF_NEVER_ASK_STATS as loaded in
         * loadPreferences; when true, checkPermissions does not queue that permission.
         */
        private boolean neverAskStats = false;
    
       /**
        * Loading preferences here also sets or clears the activity window's full-screen flag.
        */
       public PermissionsChecker(Activity activ)
       {
           activity = activ;
           loadPreferences();
       }
       
       /**
        * A null listener is allowed; notifyFinished checks for it.
        */
       public void setPermissionsListener(PermissionsListener listen)
       {
           listener = listen;
       }
       
       /**
        * Only request code 100 is handled, the code used by requestPermission and both static
        * rationale helpers.
        */
       public void onRequestPermissionsResult(int requestCode,   String[] permissions, int[] grantResults) {
           if (requestCode == 100) {
               dialogShowing = false;
               // Each granted entry, and each denied entry without a rationale, calls processNext,
               // which drops the queue head; every request made here asks one permission, so one
               // entry is normal.
               int len = permissions.length;
               for (int i = 0; i < len; i++) {
                   String permission = permissions[i];
                   if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                       boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                       // False after a denial means the system will show no rationale, for example
                       // when the user chose not to be asked again.
                       if (!showRationale) {
                           // last time permission requested and denied
                           // let's see what can we do
                           processNext();
                       } else if (requestQueue.size() > 0) {
                           // The dialog uses the queue head's message and permission, which are
                           // the denied permission when the result came from a queued request.
                           PendingRequest req = requestQueue.get(0);
                           // show explanation
                           Dialog dialog = createRationaleDialog(req.message, req.permission);
                           dialog.show();
                       }
                   }
                   else
                   {
                       // OK, if permission granted
                       processNext();                       
                   }
               }
           }
       }
       
       /**
        * Only records the request; nothing is asked until checkPermissions. Duplicates are kept,
        * but requestNext drops a second copy once the first is granted.
        */
       public void addRequest(String permission, String message)
       {
           requests.add(new PendingRequest(permission, message));
       }
       
       
       /**
        * Any request code advances the queue, including the settings screens started with 2200 and
        * 2201.
        */
       public void onActivityResult(int requestCode, int resultCode, Intent data)
       {
           processNext();
       }
       
       /**
        * The head is removed whether or not it was granted, then requestNext rechecks the rest.
        * Example: queue [CAMERA, RECORD_AUDIO], CAMERA denied without rationale: CAMERA is dropped
        * and RECORD_AUDIO is asked if not granted. With an empty queue nothing runs and the
        * listener is not told.
        */
       protected void processNext()
       {
           if (requestQueue.size() > 0)
           {
               PendingRequest first = requestQueue.remove(0);
               // check the permission once more
               requestNext();
           }
       }
       
       /**
        * Allow asks again through requestPermission, which sets dialogShowing; Deny skips this
        * permission through processNext.
        */
       protected Dialog createRationaleDialog(String message, final String permission)
       {
           final Activity activity = this.activity;
           AlertDialog dialog = new AlertDialog.Builder(activity)
                   .setIcon(R.drawable.icon)
                   .setTitle(R.string.dialog_rationale_title)
                   .setMessage(message)
                   .setPositiveButton(R.string.rationale_allow_action, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                           requestPermission(permission, activity);
                       }
                   })
                   .setNegativeButton(R.string.rationale_deny_action, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                           processNext();
                       }
                   })
                   .create();
           // Matches the activity's full-screen mode so the dialog does not bring back the status
           // bar.
           if (fullScreen){
               dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
           }
           return dialog;
       }
       
       /**
        * Overlay and usage-stats access are granted in system settings, not through the runtime
        * request API, so they get a custom dialog that leads there.
        */
       private void requestPermission(String permission, Activity activity)
       {
           dialogShowing = true;
           if (permission.contentEquals(Manifest.permission.SYSTEM_ALERT_WINDOW))
               showCustomPermissionDialog(this.activity, Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.request_title_alert_window, R.string.request_alert_window);
           else if (permission.contentEquals(Manifest.permission.PACKAGE_USAGE_STATS))
               showCustomPermissionDialog(this.activity, Manifest.permission.PACKAGE_USAGE_STATS, R.string.request_title_usage_stats, R.string.request_usage_stats);
           else
               ActivityCompat.requestPermissions(activity, new String[] {permission}, 100);
       }
       
       /**
        * Code 2201 comes back through onActivityResult, which moves the queue on if the host
        * forwards it.
        */
       private static void openUsageAccessSettings(Activity host)
       {
           Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
           try {
               host.startActivityForResult(intent, 2201);
           }
           catch (ActivityNotFoundException ex) {
               new AlertDialog.Builder(host)
                   .setIcon(R.drawable.icon)
                   .setTitle(R.string.dialog_no_usage_stat_title)
                   .setMessage(R.string.msg_no_usage_stat_settings)
                   .setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   })
                   .create().show();
           }
        }     
       
       /**
        * Allow opens the matching settings screen; Deny saves the checkbox as the never-ask flag
        * and goes to the next request.
        */
       private void showCustomPermissionDialog(Activity activity, final String permission, int titleId, int messageId)
       {
           LayoutInflater factory = activity.getLayoutInflater();
           View view = factory.inflate(R.layout.custom_permission_alert, null);
           
           TextView textView = (TextView)view.findViewById(R.id.textView);
           final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
           
           textView.setText(messageId);
           
           final Activity host = activity;
           
           AlertDialog dialog = new AlertDialog.Builder(activity)
                                     .setIcon(R.drawable.icon)
                                     .setTitle(titleId)                     
                                     .setView(view)
                                     .setPositiveButton(R.string.allow_action, new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int id) {
                                             // Cleared before opening settings so that the
                                             // processNext that follows on return can prompt
                                             // again.
                                             dialogShowing = false;
                                             dialog.dismiss();
                                             if (sameText(permission, Manifest.permission.PACKAGE_USAGE_STATS))
                                                 openUsageAccessSettings(host);
                                             else if (sameText(permission, Manifest.permission.SYSTEM_ALERT_WINDOW))
                                                 openOverlaySettings(host);
                                         }
                                     })
                                     .setNegativeButton(R.string.deny_action, new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int id) {
                                             dialogShowing = false;
                                             // Deny stores the checkbox state and moves on to
                                             // the next request.
                                             saveNeverAskFlag(host, permission, checkBox.isChecked());
                                             dialog.dismiss();
                                             processNext();
                                         }
                                     })
                                     .create();
           // A finishing activity gets no dialog.
           if (!activity.isFinishing()) {                         
               dialog.show();
           }
       }
       
       /**
        * Writes the never-ask preference for usage stats or overlays; for any other permission
        * nothing is written. commit writes at once. The in-memory flags are read only in
        * loadPreferences, so the saved value is used by a checker built later.
        */
       private static void saveNeverAskFlag(Activity host, String permission, boolean flag)
       {
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
           if (prefs != null) {
               SharedPreferences.Editor ed = prefs.edit();
               if (ed != null) {
                   if (sameText(permission, Manifest.permission.PACKAGE_USAGE_STATS))
                       ed.putBoolean("PREF_NEVER_ASK_STATS", flag);
                   else if (sameText(permission, Manifest.permission.SYSTEM_ALERT_WINDOW))
                       ed.putBoolean("PREF_NEVER_ASK_OVERLAYS", flag);
                   ed.commit();
               }
           }
       }
       
       /**
        * Clears both flags in memory and in preferences, and also clears PREF_PERM_RESET_BLOCK so
        * loadPreferences runs this reset only once per setting of that key.
        */
       public void resetNeverAskFlags(){
           neverAskOverlays = false;
           neverAskStats = false;
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
           if (prefs != null) {
               SharedPreferences.Editor ed = prefs.edit();
               if (ed != null) {
                   ed.putBoolean("PREF_NEVER_ASK_STATS", neverAskStats);
                   ed.putBoolean("PREF_NEVER_ASK_OVERLAYS", neverAskOverlays);
                   ed.putBoolean("PREF_PERM_RESET_BLOCK", false);
                   ed.commit();
               }
           }
       }
       
       private static void openOverlaySettings(Activity host)
       {
           // The package URI opens the overlay setting for this app; unlike the usage-access path
           // there is no ActivityNotFoundException handling.
           Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + host.getPackageName()));
           host.startActivityForResult(intent, 2200);
       }
       
       protected void loadPreferences() {
           // load prefs right now
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
           if (prefs != null) {
               fullScreen = prefs.getBoolean("PREF_FULL_SCREEN", true);
               // Defaults are the current field values, false when called from the constructor.
               neverAskOverlays = prefs.getBoolean("PREF_NEVER_ASK_OVERLAYS", neverAskOverlays);
               neverAskStats = prefs.getBoolean("PREF_NEVER_ASK_STATS", neverAskStats);
               
               // When PREF_PERM_RESET_BLOCK is true, the flags just read are wiped at once.
               boolean reset = prefs.getBoolean("PREF_PERM_RESET_BLOCK", false);
               if (reset) {
                   // restart all blocks
                   resetNeverAskFlags();
               }
           }
           // Applied even when preferences are unavailable, using the default of true.
           if (fullScreen)
               activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
           else
               activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       }
       
       public void checkPermissions()
       {
           // Rebuilt on every call, so a checker can be run again after the user changes settings.
           requestQueue.clear();
           Resources res = activity.getResources();
           int len = requests.size();
           for (int i = 0; i < len; i++) {
               PendingRequest pr = requests.get(i);
               // check if permission exists already
               // if not
               if (sameText(pr.permission, Manifest.permission.PACKAGE_USAGE_STATS)) { // check access to usage stats
                   if (usageStatsCheckEnabled) {
                       //noinspection ConstantConditions
                       if (!neverAskStats) {
                           requestQueue.add(pr);
                       }
                   }
               } else if (sameText(pr.permission, Manifest.permission.SYSTEM_ALERT_WINDOW)) {      // check overlays
                   //noinspection ConstantConditions
                   if (overlayCheckEnabled) {
                       //noinspection ConstantConditions
                       if (!neverAskOverlays) {
                           // ask overlays
                           requestQueue.add(pr);
                       }
                   }
               } else if (ContextCompat.checkSelfPermission(activity, pr.permission) != PackageManager.PERMISSION_GRANTED)
                   requestQueue.add(pr);
           }
           // With an empty queue this notifies the listener at once.
           requestNext();
       }
       
       private void requestNext()
       {
           if (!dialogShowing) {
               // Leading entries already granted are dropped, so a permission granted in settings
               // in the meantime is never asked again.
               while (requestQueue.size() > 0)
               {
                   String[] curRequest = new String[] {requestQueue.get(0).permission};
                   // check if permission was granted
                   if (isGranted(curRequest[0]))
                   {
                       requestQueue.remove(0);
                   }
                   else
                   {
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                           requestPermission(curRequest[0], activity);
                       else
                       {
                           // Before Android M, runtime permissions are granted at install, so
                           // nothing is asked and the queue is emptied, which leads to
                           // notifyFinished below.
                           requestQueue.clear();
                       }
                       break;
                   }
               }
               // After a break the head is still pending, so notification waits until a later call
               // empties the queue.
               if (requestQueue.size() == 0)
                   notifyFinished();
           }
       }
       
       private void notifyFinished()
       {
           if (listener != null)
               listener.onPermissionsDone();
       }
       
       private boolean isGranted(String perm)
       {
           if (usageStatsCheckEnabled && sameText(perm, Manifest.permission.PACKAGE_USAGE_STATS))
               return hasUsageStatsAccess();
           if (overlayCheckEnabled && sameText(perm, Manifest.permission.SYSTEM_ALERT_WINDOW))
               return canDrawOverlays();
           // Uses PackageManager where checkPermissions uses ContextCompat; both report whether
           // this package holds the permission.
           return (activity.getPackageManager().checkPermission(perm, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
       }
       
       protected boolean hasUsageStatsAccess() {
           boolean result;
           try {
               UsageStatsManager usm = (UsageStatsManager)activity.getSystemService(Context.USAGE_STATS_SERVICE);
               Calendar calendar = Calendar.getInstance();
               long endTime = calendar.getTimeInMillis();
               // Queries one year back from now.
               calendar.add(Calendar.YEAR, -1);
               long startTime = calendar.getTimeInMillis();
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                   List<UsageStats> queryUsageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, startTime, endTime);
                   // A non-empty result is taken as proof of access; with no usage recorded in the
                   // past year this returns false even if access was given.
                   if ((queryUsageStats != null) && (queryUsageStats.size() != 0)) {
                       result = true;
                   } else {
                       result = false;
                   }
               } else {
                   // Before Lollipop there is no query to make, so access is assumed.
                   result = true;
               }
           }
           catch (Exception ignored) {
               result = false;
           }
           Log.d("PermissionsChecker", "PACKAGE_USAGE_STATS granted:" + result);
           return result;
       }
       
       @SuppressWarnings("deprecation")
       protected boolean canDrawOverlays() {
           WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
           // Tries to add a small, non-focusable, non-touchable system-alert window; if the system
           // accepts it, the app may draw overlays.
           WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                   WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
           params.gravity = Gravity.TOP | Gravity.LEFT;
           params.x = 100;
           params.y = 100;
           params.width = 100;
           params.height = 100;
           boolean result = false;
           try {
               ViewGroup vg = new ViewGroup(activity) {
                   @Override
                   protected void onLayout(boolean changed, int l, int t, int r, int b) {
                   }
               };
               wm.addView(vg, params);
               // Removed at once, so the probe leaves nothing on screen.
               wm.removeView(vg);
               result = true;
           }
           catch (SecurityException ignored) {
           }
           catch (WindowManager.BadTokenException ignored) {
           }
           Log.d("PermissionsChecker", "SYSTEM_ALERT_WINDOW granted:" + result);
           return result;
       }
       
       private static class PermissionEntry
       {
           public final String       permission;
           public final String       group;
           
           public PermissionEntry(String permit, String grp)
           {
               permission = permit;
               group = grp;
           }
       }
       
       /**
        * message is shown in the rationale dialog when the user denies this permission but the
        * system still allows a rationale.
        */
       private class PendingRequest
       {
           public final String permission;
           public final String message;
           public PendingRequest(String perm, String message)
           {
               this.permission = perm;
               this.message = message;
           }
       }
       
       /**
        * Same result as equals for non-null strings, comparing from the last character back; a
        * null argument throws NullPointerException. Example: the SYSTEM_ALERT_WINDOW and
        * PACKAGE_USAGE_STATS names have the same length, and the last characters, W and S, differ
        * on the first pass.
        */
       private static boolean sameText(String seq1, String seq2)
       {
           int i1, i2, n;
           n = seq1.length();
           if(n != seq2.length()) 
             return false;
           
           for(i1=n-1, i2=n-1; i1>=0; i1--, i2--)
             if(seq1.charAt(i1) != seq2.charAt(i2)) 
                 return false;
           
           return true;
       }
       
       /**
        * Resumes the queue without rebuilding it; it does nothing while dialogShowing is true and
        * notifies the listener again if the queue is empty.
        */
       public void refresh()
       {
           requestNext();
       }
       
       /**
        * Standalone prompt outside the queue, shown only when write storage is not granted; it
        * uses code 100, so a forwarded result also goes through the queue logic in
        * onRequestPermissionsResult.
        */
       public static void showWriteStorageRationale(final Activity activity)
           {
               if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                   Dialog dialog = new AlertDialog.Builder(activity)
                           .setIcon(R.drawable.icon)
                           .setTitle(R.string.dialog_rationale_title)
                           .setMessage(R.string.rationale_write_storage)
                           .setPositiveButton(R.string.allow_action, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.dismiss();
                                   ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                               }
                           }).setNegativeButton(R.string.deny_action, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.dismiss();
                               }
                           }).create();
                   dialog.show();
               }       
           }
       
       /**
        * Same check and request as showWriteStorageRationale, with the track-recording message.
        */
       public static void showTrackRecordingRationale(final Activity activity)
           {
               if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                   Dialog dialog = new AlertDialog.Builder(activity)
                           .setIcon(R.drawable.icon)
                           .setTitle(R.string.dialog_rationale_title)
                           .setMessage(R.string.rationale_track_recording)
                           .setPositiveButton(R.string.allow_action, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.dismiss();
                                   ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                               }
                           }).setNegativeButton(R.string.deny_action, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.dismiss();
                               }
                           }).create();
                   dialog.show();
               }       
           }
}
