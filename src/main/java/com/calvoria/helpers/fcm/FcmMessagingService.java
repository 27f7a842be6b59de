/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved in Session preferences, the
 * previous one is kept as the old token, the subscription flag is set, and Session is asked to
 * send it. A data message is parsed into JSON, and its nested data object supplies a title,
 * message, image URL and type, related and action values. These ride as extras on an intent for
 * one of two home activities, chosen by the app_layout config, and MyNotificationManger shows a
 * big notification when there is an image URL, or a small one otherwise. Any failure is printed
 * and the message is dropped.
 */
package com.calvoria.helpers.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvoria.activity.HomeActivity;
import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.helpers.notifications.MyNotificationManger;
import com.calvoria.helpers.session.Session;

import org.json.JSONObject;

public class FcmMessagingService  extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        sendTheRegisteredTokenToWebServer(token);
    }
    private void sendTheRegisteredTokenToWebServer(String token){
        Session session = new Session(getApplicationContext());

        String oldToken = session.pref().getToken();

        if (oldToken!= null)
            session.pref().saveOldToken(oldToken);

        session.pref().saveNewToken(token);
        session.pref().saveNotificationSubscription(true);

        session.SendFCMToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            try {
                // The data map's toString form, {key=value, ...}, is handed to JSONObject, whose
                // tokenizer also accepts = between a key and its value.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                sendPushNotification(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendPushNotification(JSONObject json) {

        try {
            JSONObject jData = json.getJSONObject("data");
            String title = jData.getString("title");
            String message = jData.getString("message");
            String imageUrl = jData.getString("image");
            // getString and getInt throw when a key is absent, so all six keys must be present or
            // no notification is shown.
            int nType = jData.getInt("ntype");
            int nRelated = jData.getInt("nrelated");
            String nAction = jData.getString("naction");
            Session session = new Session(getApplicationContext());
            // A missing app_layout reads as 1, which opens HomeDrawerActivity; any other value
            // opens HomeActivity.
            String app_layout = session.q().getConfig("app_layout", "1");
            MyNotificationManger notificationManger = new MyNotificationManger(getApplicationContext());
            Intent pushNotification = new Intent(getApplicationContext(), app_layout.equals("1") ? HomeDrawerActivity.class : HomeActivity.class );
            // SINGLE_TOP lets an instance already on top take the intent and its extras instead of
            // a new one starting.
            pushNotification.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Bundle bundle = new Bundle();
            bundle.putBoolean("NotiClick",true);
            bundle.putInt("ntype",nType);
            bundle.putInt("nrelated",nRelated);
            bundle.putString("naction",nAction);
            bundle.putString("ntitle",title);
            bundle.putString("nmessage",message);
            pushNotification.putExtras(bundle);
            if (!imageUrl.isEmpty()) {
                notificationManger.showBigNotification(title, message, imageUrl, pushNotification);
            } else {
                notificationManger.showSmallNotification(title, message, pushNotification, 0x0401);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
