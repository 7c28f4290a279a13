/*
 * Turns an incoming push message into a status-bar notification, reading the JSON from the
 * "payload" extra for a C2DM RECEIVE broadcast and from the "message" extra otherwise. Unreadable
 * messages are dropped silently. A location result is reworded before it is shown, and a location
 * request also starts the pull location service. The notification opens FriendFinderActivity with
 * the raw message, and since it always uses id 0, each new one replaces the one before.
 */
package com.pelbeza.app.android.ff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelbeza.app.android.ff.util.LightedGreenRoom;
import com.pelbeza.app.android.ff.util.ValidationUtil;
import com.pelbeza.ff.api.common.ActionType;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.common.SubActionType;
import com.pelbeza.ff.api.model.LocResult;
import com.google.gson.Gson;

/**
 * Gets the push (C2DM) and XMPP messages that no open screen took: posts the status-bar
 * notification that opens the app with the message, and answers a location request.
 */
public class FriendFinderBackgroundReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action string decides which extra is read, so the sender and this receiver must
		// agree on the extra's name for each kind of broadcast.
		String message = "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
				? intent.getStringExtra("payload") : intent.getStringExtra("message");
		com.pelbeza.ff.api.model.Notification notif;
		String text;
		try {
			// A missing extra makes Gson answer null, so notif.getMessage() throws and the catch
			// below drops the message as well.
			notif = new Gson().fromJson(message, com.pelbeza.ff.api.model.Notification.class);
			text = notif.getMessage();
			// A location result is worded as the notification list words it.
			if (ActionType.getCode(notif.getAction()) == ActionType.LOCATION
					&& SubActionType.getCode(notif.getSubAction()) == SubActionType.RESULT) {
				// For a location result, the message field holds a second JSON document. The text
				// becomes the price tag, " - ", and then the address on SUCCESS or the error
				// message otherwise.
				LocResult result = new Gson().fromJson(text, LocResult.class);
				text = result.getPriceTag() + " - " + (ErrorCode.getCode(result.getResultCode()) == ErrorCode.SUCCESS
						? result.getAddress() : result.getErrorMsg());
			}
		} catch (Exception e) {
			// A message that cannot be parsed posts nothing and starts nothing.
			return;
		}
		if (ActionType.getCode(notif.getAction()) == ActionType.LOCATION
				&& SubActionType.getCode(notif.getSubAction()) == SubActionType.LOC_REQ) {
			// LightedGreenRoom is set up here with the receiver's context before the service
			// starts. The service calls setup again and enters it.
			LightedGreenRoom.setup(context);
			context.startService(new Intent(context, FriendFinderPullLocationService.class));
		}

		Intent open = new Intent(context, FriendFinderActivity.class);
		open.putExtra("payload", message);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in this
		// message's payload, so the notification always opens the latest message.
		PendingIntent pending = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String title = notif.getTitle() != null ? notif.getTitle() : context.getString(R.string.app_name);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.notification2)
				.setContentTitle(title)
				.setContentText(ValidationUtil.insertNickToMessage(text, notif.getSourceMsisdn()))
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 keeps at most one notification from this receiver on screen.
		manager.notify(0, notification);
	}
}
