/*
 * Handles broadcasts that carry an "id" extra. The two control ids store the user's allow or block
 * choice in default shared preferences. Any other id may post a notification built from the
 * "message" extra. The stored choice is reread on every broadcast, and ids 99 and 100 ignore it. A
 * notification is posted only when no process named after the package is at foreground importance.
 */
package org.cocos2dx.cpp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.valvivia.unity.R;

import java.util.List;

public class AppNotificationReceiver extends BroadcastReceiver {

    public static final int REQUEST_NOT_ALLOW_ID = 1000;
    public static final int REQUEST_ALLOW_ID = 1001;
    /**
     * Overwritten from preferences at the start of each onReceive, defaulting to true when nothing
     * is stored yet.
     */
    static boolean sendNotificationFlag = true;
    private static final String PREF_NOTIFICATION_FLAG = "notificationFlag";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast without an id gets 0, which takes the flag-gated notification path.
        int request_id = intent.getIntExtra("id", 0);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        sendNotificationFlag = pref.getBoolean(PREF_NOTIFICATION_FLAG, true);

        // The control ids only persist the choice and never post anything; commit writes
        // synchronously before onReceive returns.
        if(request_id == REQUEST_ALLOW_ID || request_id == REQUEST_NOT_ALLOW_ID){
            if(request_id == REQUEST_NOT_ALLOW_ID){

                sendNotificationFlag=false;
            }
            if(request_id == REQUEST_ALLOW_ID){

                sendNotificationFlag =true;
            }

            SharedPreferences.Editor preEditor = pref.edit();
            preEditor.putBoolean(PREF_NOTIFICATION_FLAG, sendNotificationFlag);
            preEditor.commit();
        }
        else if (sendNotificationFlag || request_id==99 || request_id == 100) {

            // If no running process matches the package name with foreground importance,
            // inForeground stays false and the notification is shown.
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

            boolean inForeground = false;

            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        inForeground = true;
                        break;
                    }
                }
            }

            // Only notify while the app is not in the foreground
            if(!inForeground) {
                Intent intentMain = new Intent(context, AppActivity.class);
                intentMain.putExtra("local_id", request_id);

                // The id is the request code, so each id gets its own pending intent and
                // AppActivity receives the matching "local_id".
                PendingIntent pendingIntent = PendingIntent.getActivity(context, request_id, intentMain, 0);
                // If the label lookup fails, the notification title stays empty.
                String appName = "";
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                    appName = (String) ai.loadLabel(context.getPackageManager());

                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                nb.setSmallIcon(R.drawable.sicon);
                nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                nb.setTicker(intent.getStringExtra("message"));
                nb.setContentText(intent.getStringExtra("message"));
                nb.setContentTitle(appName);
                nb.setWhen(System.currentTimeMillis());
                nb.setContentIntent(pendingIntent);

                Notification notification = nb.build();
                // Assigning defaults replaces any defaults the builder set, rather than adding to
                // them.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // For example, id 100 or 250 keeps alerting until the user responds, while id 99
                // bypasses the flag but is not insistent.
                if (request_id >= 100)
                    notification.flags |= Notification.FLAG_INSISTENT;


                // Posting with an id already in use replaces that earlier notification.
                notificationManager.notify(request_id, notification);
            }
        }
    }
}
