/*
 * Receives push messages and stores each new one in the local PushInfo table. For listed message
 * types whose time window is open, it also posts a notification and sets the app badge to the
 * number of unread messages that are currently valid. onMessageReceived extracts the fields,
 * saveMessageIfAbsent skips content already stored for the same device, isWithinTimeRange checks
 * the window, and then showNotification and updateUnreadCount run in that order. openDatabase must
 * create the shared dbHelper before any query, and closeDatabase closes it afterwards. onNewToken
 * keeps a new push token and sends it to the server with device details through updateProfile.
 */
package com.galvonex.prepaidcard.utils;

import app.common.PushRegistrar;
import app.common.PrepaidDbHelper;
import app.common.ServiceClient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.galvonex.prepaidcard.MainActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String logTag = "FCM";
    /**
     * Replaced by a new helper on each openDatabase call and null until the first one;
     * saveMessageIfAbsent and closeDatabase assume it is set.
     */
    private PrepaidDbHelper dbHelper = null;

    private void closeDatabase() {
        dbHelper.close();
    }

    /**
     * Passes only when daysSince gives a non-negative offset for the start and a non-positive one
     * for the end. Offsets 2 and -3 pass, 2 and 1 fail, and a start offset of -1 fails whatever
     * the end.
     */
    private boolean isWithinTimeRange( String starttime, String endtime ){
        int i_offsetStart = ServiceClient.getInstance().daysSince( starttime );

        int i_offsetEnd = ServiceClient.getInstance().daysSince( endtime );

        if ( i_offsetStart >= 0 ) {
            if ( i_offsetEnd <= 0 ) {
                return true;
            }
        }
        return false;
    }

    private void openDatabase() {
        dbHelper = new PrepaidDbHelper(getApplicationContext());
    }

    private void updateProfile(String idx){
        String versionName="";
        String versionCode="";
        try{
            // Nothing is sent until a registrar with a customer number exists; onNewToken has
            // already stored the token locally before calling here.
            if (PushRegistrar.getInstance() == null ||
                    PushRegistrar.getInstance().custNo == null) {
                return;
            }
            try {
                // If the package info cannot be read, both strings stay empty and AppVer becomes a
                // single space. Otherwise a name of 1.2 and a code of 12 give "1.2 12".
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            }catch(Exception ex){
            }



            String service_name = "Prepaid/UpdateProfile";

            HashMap<String, String> post_params = new HashMap<String, String>();
            post_params.put("PushId", idx);
            post_params.put("DeviceType", "Android");
            post_params.put("DeviceVer", Build.VERSION.RELEASE);
            post_params.put("AppVer", versionName+" "+versionCode);
            try{
                // If the advertising ID lookup throws, the device's ANDROID_ID is sent under the
                // same AdID key instead.
                String adid = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                post_params.put("AdID", adid);
            }catch(Exception adex){
                post_params.remove("AdID");
                post_params.put("AdID", Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID));
            }

            // The service path is appended to the endpoint base URL, and the registrar's device
            // parameters are sent along with the post parameters.
            String url = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, this) + service_name;
            ServiceClient.getInstance().requestPostJson(url,
                    PushRegistrar.getInstance().deviceParams,
                    post_params,
                    this);
        }
        catch(Exception ex){
            // a failed profile update is ignored
        }
    }

    /**
     * Counts messages that are unread, not cancelled and inside their time window at this moment.
     * The three placeholders take "false" for iscancel and the current timestamp for both time
     * bounds. The type list is the one used in onMessageReceived minus sa, so sa messages can
     * trigger a notification but are not counted here.
     */
    private void updateUnreadCount(){

        //Strings we'll need for the sqlite query
        String unreadSelection = "isread='" + "false" + "' and iscancel=? and type in (" + "'bm','pm','ctb','cta','ctd','spum','spub','dtw','dts','dto','pa','rc','mb','cm','cinfo','sinfo','PPquota','PPRefill','PPmsg','PPcm','PPexpired'" + ") and Starttime<? and endtime>?";
        //Get the application database
        openDatabase();
        // openDatabase replaced dbHelper with a new helper just above, and that helper is closed
        // again at the end of this method.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Count the unread push messages that are currently valid
        Cursor c = db.query("PushInfo"  /* String table */,
                new String[]{"type", "MSGkey", "updatetime", "isread", "deviceno"}, /* String[] columns */
                unreadSelection, /* String selection */
                new String[]{"false", ServiceClient.getInstance().currentTimestamp(), ServiceClient.getInstance().currentTimestamp()}, /* String[] selectionArgs */
                null, /* String groupBy */
                null, /* String having */
                "starttime desc" /* String orderBy */);

        c.moveToFirst();
        // Only the row count is used, as the badge number.
        int countNumOfPushInfo = c.getCount();
        c.close();

        db.close();
        closeDatabase();

        // The badge is set to the fresh count rather than incremented, so read, cancelled or
        // expired messages drop out of it.
        ServiceClient.getInstance().updateBadgeCount(getApplicationContext(), countNumOfPushInfo);
    }

    /**
     * A row with the same DeviceNO and content counts as a duplicate whatever its message key: the
     * method then returns true and writes nothing. Otherwise it adds an unread, uncancelled row
     * stamped with the current time, keeps the JSON in returnvalue and returns false. Each path
     * closes the database it opened, and dbHelper must already be set.
     */
    private boolean saveMessageIfAbsent(String msgkey, String pushtypecode, String push_content, String deviceno, String starttime, String endtime, String msg_json  ){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String where_str = "DeviceNO=? and content=?";
        Cursor duplicates = db.query(
                "PushInfo"  /* String table */,
                new String[]{"type", "MSGkey", "updatetime", "isread", "deviceno", "content"}, /* String[] columns */
                where_str,
                new String[]{deviceno, push_content}, /* String[] selectionArgs */
                null, /* String groupBy */
                null, /* String having */
                null
        );
        int duplicateCount = duplicates.getCount();
        duplicates.close();
        if( duplicateCount > 0 ){
            db.close();
            return true;
        }

        ContentValues cv = new ContentValues();
        cv.put("MSGkey", msgkey);
        cv.put("mode", "");
        cv.put("type", pushtypecode);
        cv.put("content", push_content);
        cv.put("DeviceNO", deviceno);
        cv.put("starttime", starttime);
        cv.put("endtime", endtime);
        cv.put("lunchtime", "");
        cv.put("isread", "false");
        cv.put("iscancel", "false");
        cv.put("returnvalue", msg_json);
        cv.put("updatetime", ServiceClient.getInstance().currentTimestamp());

        // replace inserts the row, or replaces an existing row that breaks a unique constraint of
        // the table.
        db.replace("PushInfo", null, cv);
        db.close();

        return false;
    }

    private void showNotification(String push_content){
        // Notification channels exist only from API 26, so older devices use the builder path,
        // which has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showChannelNotification(this, push_content );
        } else {
            showLegacyNotification(this,push_content);
        }
    }


    @RequiresApi(26)
    private void showChannelNotification(Context context, String content) {

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String CHANNEL_ID = getString(2131624448);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "116",
                NotificationManager.IMPORTANCE_LOW
        );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same ID is allowed, so this call can run
        // for every message.
        notificationManager.createNotificationChannel(channel);

        // The same resource serves as the small icon and, decoded to a bitmap, as the large icon;
        // the title is a fixed string.
        Notification noti = new Notification.Builder(context,CHANNEL_ID)
                .setSmallIcon(2131165328)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165328))
                .setContentTitle("範例通訊行動預付卡推播訊息通知")
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();


        // With the fixed ID 1, each new notification replaces the one shown before it.
        notificationManager.notify(1, noti);
    }

    private void showLegacyNotification(Context context, String content) {

        // This pre-26 path sets no channel and no large icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle("範例通訊")
                //Icon in the status bar
                .setSmallIcon(2131165328)
                .setAutoCancel(true)
                .setContentText(content);

        Intent intent = new Intent(context, MainActivity.class);
        // Only this path adds the isNotify extra to the intent that opens MainActivity.
        intent.putExtra("isNotify", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());

    }

    /**
     * Handles getData() when it is non-null, otherwise getNotification(). Both paths end in the
     * same duplicate check, save and notify steps.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The fields start empty, so the later msgKey check also stops a notification body that
        // did not parse.
        String msgKey = "";
        String pushTypeCode = "";
        String pushContent = "";
        String deviceNo = "";
        String startTime = "";
        String endTime = "";

        if (remoteMessage.getData() != null) {
            try {
                // An empty message key ends the handling with nothing saved. A missing key makes
                // get return null, and the exception that follows is swallowed by the catch below.
                if(remoteMessage.getData().get("msgkey").equals("") ){
                    return;
                }

                // Backslashes and double quotes in the content are escaped so the hand-built string
                // parses as JSON below.
                String push_content = remoteMessage.getData().get("pushcontent").replace("\\", "\\\\").replace("\"", "\\\"");
                // The data fields are rebuilt into one JSON string. It is parsed for the fields
                // below and is also stored whole as the saved message's JSON.
                String pushjson = "{"
                        + "\"msgkey\":\"" + remoteMessage.getData().get("msgkey") + "\""
                        + ",\"deviceno\":\"" + remoteMessage.getData().get("deviceno") + "\""
                        + ",\"pushtypecode\":\"" + remoteMessage.getData().get("pushtypecode") + "\""
                        + ",\"pushcontent\":\"" + push_content + "\""
                        + ",\"starttime\":\"" + remoteMessage.getData().get("starttime") + "\""
                        + ",\"endtime\":\"" + remoteMessage.getData().get("endtime") + "\""
                        + ",\"isall\":\"" + remoteMessage.getData().get("isall") + "\""
                        + "}";



                JSONObject obj = (JSONObject) JSONValue.parse(pushjson);

                msgKey = obj.get("msgkey").toString();
                pushTypeCode = obj.get("pushtypecode").toString();
                pushContent = obj.get("pushcontent").toString();
                if( obj.containsKey("deviceno") ) {
                    deviceNo = obj.get("deviceno").toString();
                }else{
                    deviceNo = "";
                }
                startTime = obj.get("starttime").toString();
                endTime = obj.get("endtime").toString();
                String isall = obj.get("isall").toString();


                openDatabase();

                // A true result means the same device and content were already stored, and the
                // message is dropped without a notification.
                boolean hasData = saveMessageIfAbsent( msgKey,  pushTypeCode,  pushContent,  deviceNo,  startTime,  endTime,  pushjson) ;

                // The helper is closed before any notification work, and updateUnreadCount opens
                // its own.
                closeDatabase();

                if( hasData ){
                    return;
                }else{

                    // Only these type codes can trigger a notification; a message of any other
                    // type is saved without one.
                    if( pushTypeCode.equals("bm")||pushTypeCode.equals("pm")||
                            pushTypeCode.equals("dtw")||pushTypeCode.equals("dts")||pushTypeCode.equals("dto")||
                            pushTypeCode.equals("sa")||pushTypeCode.equals("pa")||
                            pushTypeCode.equals("ctb")||pushTypeCode.equals("cta")||pushTypeCode.equals("ctd")||
                            pushTypeCode.equals("spum")||pushTypeCode.equals("spub")||
                            pushTypeCode.equals("rc")||pushTypeCode.equals("mb")||pushTypeCode.equals("cm")||pushTypeCode.equals("cinfo")||pushTypeCode.equals("sinfo")||
                            pushTypeCode.equals("PPquota")||pushTypeCode.equals("PPRefill")||pushTypeCode.equals("PPmsg")||pushTypeCode.equals("PPcm")||pushTypeCode.equals("PPexpired")
                    ) {
                        boolean isWithinTimeRange = isWithinTimeRange( startTime, endTime );
                        if( isWithinTimeRange ) {

                            // The message is already saved when the unread count is recomputed, so
                            // it can be part of that count.
                            showNotification(  pushContent );
                            updateUnreadCount();

                        }

                    }

                }





            } catch (Exception e) {
            }
        } else if ( remoteMessage.getNotification() != null) {

            try {

                String msg_content = remoteMessage.getNotification().getBody();

                // A body that is not valid JSON leaves msgKey empty, so the check below returns
                // before anything is saved.
                if( ServiceClient.getInstance().isValidJson(  msg_content ) ){
                    JSONObject obj = (JSONObject) JSONValue.parse(msg_content);
                    msgKey = obj.get("msgkey").toString();
                    pushTypeCode = obj.get("pushtypecode").toString();
                    pushContent = obj.get("pushcontent").toString();
                    // A body without deviceno stores an empty device number, so its duplicate
                    // check matches only rows with an empty DeviceNO and the same content.
                    if( obj.containsKey("deviceno") ) {
                        deviceNo = obj.get("deviceno").toString();
                    }else{
                        deviceNo = "";
                    }
                    startTime = obj.get("starttime").toString();
                    endTime = obj.get("endtime").toString();
                    String isall = obj.get("isall").toString();
                }

                if(msgKey.equals("") ){
                    return;
                }

                openDatabase();
                // In this branch the raw body is stored as the message JSON, not a rebuilt string.
                boolean hasData = saveMessageIfAbsent( msgKey,  pushTypeCode,  pushContent,  deviceNo,  startTime,  endTime,  msg_content) ;
                closeDatabase();

                if( hasData ){
                    return;
                }else{

                    if( pushTypeCode.equals("bm")||pushTypeCode.equals("pm")||
                            pushTypeCode.equals("dtw")||pushTypeCode.equals("dts")||pushTypeCode.equals("dto")||
                            pushTypeCode.equals("sa")||pushTypeCode.equals("pa")||
                            pushTypeCode.equals("ctb")||pushTypeCode.equals("cta")||pushTypeCode.equals("ctd")||
                            pushTypeCode.equals("spum")||pushTypeCode.equals("spub")||
                            pushTypeCode.equals("rc")||pushTypeCode.equals("mb")||pushTypeCode.equals("cm")||pushTypeCode.equals("cinfo")||pushTypeCode.equals("sinfo")||
                            pushTypeCode.equals("PPquota")||pushTypeCode.equals("PPRefill")||pushTypeCode.equals("PPmsg")||pushTypeCode.equals("PPcm")||pushTypeCode.equals("PPexpired")
                    ) {
                        boolean isWithinTimeRange = isWithinTimeRange( startTime, endTime );
                        if( isWithinTimeRange ) {

                            showNotification(  pushContent );
                            updateUnreadCount();
                        }

                    }

                }



            } catch (Exception e) {
            }
        }





    }

    @Override
    public void onNewToken(String s) {
        // The token is recorded in ServiceClient and the registrar and saved before updateProfile
        // runs. It is therefore kept locally even when no customer number exists yet.
        ServiceClient.getInstance().setUserId(s);
        PushRegistrar.getInstance().regId = s;
        PushRegistrar.getInstance().saveRegIdToAccounts();
        updateProfile(s);
    }

}
