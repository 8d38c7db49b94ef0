/*
 * Turns incoming cloud messages into a status-bar notification that opens SFMainActivity.
 * onHandleIntent runs on the IntentService worker thread. It forwards send-error, deleted and
 * normal messages that have non-empty extras to sendNotification, then completes the wakeful
 * intent through GcmBroadcastReceiver. sendNotification lets SFPushHandler prepare the payload,
 * resets the stored channel and posts the notification under a fixed id.
 */
package com.selriro.sfchurchapp_0874140506816e41.base;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.SFMainActivity;

public class GcmIntentService extends IntentService {
	/**
	 * Public and static so the small icon can be swapped before a notification is built; on
	 * Lollipop and later a dedicated notification icon overrides it.
	 */
	public static int pushIcon = R.drawable.icon;
	
	NotificationCompat.Builder builder;	
	private SFConfig mConfig;
	
    public GcmIntentService() {
        super("GcmIntentService");
        
        mConfig = new SFConfig();
    }
	private final String TAG = "PushActivity";
	/**
	 * Because the id is fixed, each new notification replaces the one still showing instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(extras, intent);
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(extras, intent);
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras, intent);
            }
        }
        
        // Reached on every path, including empty extras and unrecognised message types, so the
        // wakeful intent for this message is completed.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    private void sendNotification(Bundle msg, Intent intent) {
    	String messageChannel = "";
    	
        String messageText = msg.getString("message", "");
				
		SFPushHandler pushHandler = new SFPushHandler(getApplicationContext());
		pushHandler.prepareIncoming(msg);
	     	    	
    	// Falls back to the 'default' key when 'message' is missing or empty; the text then
    	// becomes whatever that key holds, and any exception from the lookup is ignored.
    	if("".equals(messageText) || null == messageText) {
    		try {
				messageText = msg.getString("default");
			} catch (Exception e) {
				
			}
		}
    	
    	SharedPreferences settings = getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();    	
    	// The channel is always written as the empty string, and commit writes synchronously
    	// before the notification is built.
    	editor.putString("channel", messageChannel);
    	editor.commit();
    	
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchActivity = new Intent(this, SFMainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchActivity, 0);
      
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Tapping the notification launches SFMainActivity, and auto-cancel removes it. The
        // vibrate pattern waits 100 ms, vibrates for 100 ms, then pauses for 100 ms.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)        
	        .setSmallIcon(pushIcon)
	        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
	        .setContentTitle(getResources().getString(R.string.app_name))
	        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
	        .setContentText(messageText)
	        .setAutoCancel(true)
            .setSound(alarmSound)
            .setVibrate(new long[] { 100, 100, 100 });
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// The config must return a hex colour without the leading '#'; for example, 'FF8800'
        	// becomes '#FF8800'. Color.parseColor throws IllegalArgumentException for anything
        	// else.
        	int color = Color.parseColor("#" + mConfig.customFontColorForNavColor());
        	        	
	   	    mBuilder.setColor(color);
	   	    mBuilder.setSmallIcon(R.drawable.sf_notification_icon);
	   	}
        
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
