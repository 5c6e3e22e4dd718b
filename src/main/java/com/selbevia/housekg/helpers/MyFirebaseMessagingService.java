/*
 * Turns incoming FCM messages into tappable system notifications and registers the device with the
 * backend. onMessageReceived passes messages that carry both data and a notification to handleNow.
 * handleNow picks a target screen from the "type" data field, updates the stored badge count, then
 * hands the target intent and an optionally downloaded picture to buildPushIntent, which posts the
 * notification. sendRegistrationToServer is a separate static entry point that posts device
 * details to "/device" and ignores the reply.
 */
package com.selbevia.housekg.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.selbevia.housekg.MainActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.chat.ChatActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All firebase cloud messaging (FCM) things
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shows a notification for messages that carry both a data and a notification payload.
     * @param message received {@link com.google.firebase.messaging.RemoteMessage}
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages missing either part are dropped without a notification.
        if (message.getData().size() > 0)
        if (message.getNotification() != null) {
               handleNow(message.getData(), message.getNotification());
            }
    }

    private void handleNow(final Map<String, String> data, final RemoteMessage.Notification notification) {

        // Without both keys the message is ignored. "category" is otherwise only forwarded inside
        // the bundle for list pushes.
        if (data.containsKey("type") && data.containsKey("category")) {
            try {
                Bundle b = new Bundle();
                // Each push starts without a target; a push that sets none shows no notification.
                Intent intent = null;
                for (Map.Entry<String, String> entry : data.entrySet())
                {
                    // Every data value is copied as a string; targets get them either as the whole
                    // bundle or as parsed extras below.
                    b.putString(entry.getKey(), entry.getValue());
                }

                // An unknown type matches no case and leaves intent null.
                switch (b.getString("type")) {
                    case "comment" :
                    case "search" :
                        intent = new Intent(this, AdsListActivity.class);
                        // List screens get the whole data bundle as "pushData".
                        intent.putExtra("pushData", b);
                        break;
                    case "archive_reminder" :
                    case "ad_block" :
                        intent = new Intent(this, AdDetailActivity.class);
                        // ad_id must be an integer string. If the key is missing, b.get returns
                        // null and toString throws a NullPointerException, caught at the end, so
                        // nothing is shown.
                        intent.putExtra("ad_id", Integer.parseInt(b.get("ad_id").toString()));
                        intent.putExtra("type", "push_type");
                        break;
                    case "product_expired" :
                        intent = new Intent(this, AdDetailActivity.class);
                        intent.putExtra("ad_id", Integer.parseInt(b.get("ad_id").toString()));
                        intent.putExtra("product_id", Integer.parseInt(b.get("product_id").toString()));
                        break;
                    case "general" :
                        intent = new Intent(this, MainActivity.class);
                        // Opens the app's launcher entry in a new task, like tapping the app icon.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        break;
                    case "update" :
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getPlayGoogleLink(this)));
                        break;
                    case "marketing" :
                        // A marketing push without a non-empty "link" has no target and shows
                        // nothing.
                        if(b.containsKey("link") && !b.getString("link").isEmpty()){
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(b.getString("link")));
                        }
                        break;
                    case "message" :
                        intent = new Intent(this, ChatActivity.class);
                        intent.putExtra("userHash", b.get("userHash").toString());
                        break;
                    case "balance":
                        intent = new Intent(this, UserBalanceActivity.class);
                        break;
                    case "review":
                        try {
                            intent = new Intent(this, ReviewsActivity.class);
                            JSONObject jsonData = new JSONObject();
                            // entity_type_id is read from the "entity" key, and both values travel
                            // as a JSON string in the "data" extra. A JSONException leaves the
                            // intent set but without that extra.
                            jsonData.put("entity_id", Integer.parseInt(b.get("entity_id").toString()));
                            jsonData.put("entity_type_id", Integer.parseInt(b.get("entity").toString()));
                            intent.putExtra("data", jsonData.toString());
                        }catch (JSONException e2){

                        }
                        break;
                    case "house_plus":
                        intent = new Intent(this, CreateHousePlusActivity.class);
                        break;
                }

                // The badge count is stored and broadcast before the target check, so a push with
                // no target still updates the badge.
                if(notification.getNotificationCount()!=null){
                    SharedData sharedData = (SharedData) getApplication();
                    int counter = notification.getNotificationCount();
                    sharedData.saveIntToPref("badgeCount", counter);
                    // Receivers of the "FIREBASE_PN" action get the new count in the "badgeCount"
                    // extra.
                    Intent noBadge = new Intent("FIREBASE_PN");
                    noBadge.putExtra("badgeCount", counter);
                    sendBroadcast(noBadge);
                }

                if (intent == null) {
                    return;
                }
                // Copied into an effectively final variable so the Ion callback lambda can capture
                // it.
                final Intent target = intent;
                if(notification.getImageUrl()==null){
                    buildPushIntent(target, notification, null);
                }else{
                    // The picture loads asynchronously and the notification is posted from the
                    // callback. A failed load yields a null result, and the notification is then
                    // posted without a picture.
                    Ion.with(this)
                            .load(notification.getImageUrl().toString())
                            .withBitmap()
                            .asBitmap()
                            .setCallback((e, result) -> {
                                Bitmap img = null;
                                if(result!=null){
                                    img = result;
                                }
                                buildPushIntent(target, notification, img);
                            });
                }

            }catch (NullPointerException e2){}
        }

    }

    private void buildPushIntent(Intent intent, final RemoteMessage.Notification notification, Bitmap image){
        Uri notificationSound;
        PendingIntent pendingIntent;
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity and drops the
        // activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is the current time truncated to int, so each push gets its own
            // PendingIntent rather than reusing an earlier one's extras. From Android 12 a
            // mutability flag is required, hence FLAG_IMMUTABLE.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder;
        // The app name string serves as the channel id for both the builder and the channel
        // created below.
        String channelId = getString(R.string.app_name);
        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.push_ico)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        if(image!=null){
            notificationBuilder = notificationBuilder
                    .setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .bigLargeIcon((Bitmap) null));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists leaves its importance unchanged, so this
            // runs on every push.
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 1001 makes each new push replace the previous notification instead of
        // adding another.
        notificationManager.notify(1001, notificationBuilder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
    }

    /**
     * Sends one JSON body with ANDROID_ID as device_uid, device and OS details, the user id and
     * status 1 when logged in or 0 otherwise. device_token is omitted for an empty token, and a
     * JSONException skips the request.
     */
    public static void sendRegistrationToServer(String token, String userId, ContentResolver cr){
        String android_id = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        String os_version = android.os.Build.VERSION.RELEASE;
        JSONObject param = new JSONObject();
        try {
            param.put("platform", "android");
            // The app version is a fixed string sent as is.
            param.put("app_version", "1.96.1");
            param.put("device_uid", android_id);
            if(!token.isEmpty()) {
                param.put("device_token", token);
            }
            param.put("device_name", Build.BRAND);
            param.put("device_model", Build.MODEL);
            param.put("device_version", os_version);
            param.put("user_id", userId);
            param.put("status", SharedData.isLoggedIn?1:0);

            ApiRestClient.postJsonBody("/device", param, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        } catch (JSONException ex) {
        }
    }
}
