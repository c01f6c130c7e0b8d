/*
 * Builds ongoing, non-auto-cancel notifications with the sync-service icon, choosing a
 * construction path by API level. getNotification dispatches to one of three builders, each of
 * which applies the same shared properties. On Android 8 and later it first makes sure the app's
 * notification channel exists and assigns the notification to it, optionally in a group.
 */
package com.obrinex.cordova;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.bpmonline.mobile70.R;

import java.util.List;

public final class NotificationUtils {

	private static String NOTIFICATION_CHANNEL_ID = "bpmonline_notification_channel_id";

	@TargetApi(26)
	private static void addNotificationChannel(Context context)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Scans every existing channel for the fixed id, so the channel is created only by a call
		// that finds it missing.
		List<NotificationChannel> channels = notificationManager.getNotificationChannels();

		boolean isChannelExist = false;
		for (int i = 0; i < channels.size(); i++) {
			String channelId = channels.get(i).getId();
			if (NOTIFICATION_CHANNEL_ID.equals(channelId)) {
				isChannelExist = true;
			}
		}

		if (!isChannelExist) {
			String channelName = context.getString(R.string.notification_channel);
			// Low importance shows the notification without sound.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private static void setDefaultNotificationProperties(Notification.Builder builder, String title, CharSequence text, PendingIntent pendingIntent) {
		// Because it is ongoing and not auto-cancelled, the notification stays until code cancels
		// it; the title doubles as the ticker text.
		builder.setAutoCancel(false)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.icon_sync_service)
				.setContentIntent(pendingIntent)
				.setOngoing(true);
	}

	@TargetApi(16)
	private static Notification getNotificationApi16(Context context, String title, CharSequence text, PendingIntent pendingIntent) {
		Notification.Builder builder = new Notification.Builder(context);
		setDefaultNotificationProperties(builder, title, text, pendingIntent);
		return builder.build();
	}

	@TargetApi(26)
	private static Notification getNotificationApi26(Context context, String title, CharSequence text, PendingIntent pendingIntent, String group) {
		addNotificationChannel(context);
		Notification.Builder builder = new Notification.Builder(context);
		setDefaultNotificationProperties(builder, title, text, pendingIntent);
		if (group != null) {
			builder.setGroup(group);
		}
		// Without a channel id, Android 8 and later does not post the notification.
		builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		return builder.build();
	}

	@TargetApi(14)
	@SuppressWarnings("deprecation")
	private static Notification getNotificationApi14(Context context, String title, CharSequence text, PendingIntent pendingIntent) {
		Notification.Builder builder = new Notification.Builder(context);
		setDefaultNotificationProperties(builder, title, text, pendingIntent);
		// Before API 16 build() is unavailable, so the older getNotification() is used.
		return builder.getNotification();
	}

	public static Notification getNotification(Context context, String title, CharSequence text, PendingIntent pendingIntent, String group) {
		// For example, API 26 or higher takes the channel path, 16 to 25 uses build(), and
		// anything lower uses getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return getNotificationApi26(context, title, text, pendingIntent, group);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return getNotificationApi16(context, title, text, pendingIntent);
		} else {
			return getNotificationApi14(context, title, text, pendingIntent);
		}
	}

	public static Notification getNotification(Context context, String title, CharSequence text, PendingIntent pendingIntent) {
		// A null group leaves the notification ungrouped.
		return getNotification(context, title, text, pendingIntent, null);
	}
}
