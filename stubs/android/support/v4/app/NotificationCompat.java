/*
 * Stands in for the Android support library's NotificationCompat (served only as an AAR), with the
 * members iglNotificationService calls. Each call is handed on to android.app.Notification.Builder
 * and its styles.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder b;

		@SuppressWarnings("deprecation")
		public Builder(Context context)
		{
			b = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title)
		{
			b.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			b.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon)
		{
			b.setSmallIcon(icon);
			return this;
		}

		public Builder setWhen(long when)
		{
			b.setWhen(when);
			return this;
		}

		public Builder setNumber(int number)
		{
			b.setNumber(number);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent)
		{
			b.setContentIntent(intent);
			return this;
		}

		public Builder setStyle(Style style)
		{
			// A null style throws NullPointerException here, whereas the support library's Builder
			// accepts null and clears the style.
			b.setStyle(style.style);
			return this;
		}

		public Notification build()
		{
			return b.build();
		}
	}

	public static abstract class Style
	{
		final Notification.Style style;

		Style(Notification.Style style)
		{
			this.style = style;
		}
	}

	public static class BigTextStyle extends Style
	{
		public BigTextStyle()
		{
			super(new Notification.BigTextStyle());
		}

		public BigTextStyle bigText(CharSequence text)
		{
			((Notification.BigTextStyle) style).bigText(text);
			return this;
		}
	}

	public static class InboxStyle extends Style
	{
		public InboxStyle()
		{
			super(new Notification.InboxStyle());
		}

		public InboxStyle addLine(CharSequence line)
		{
			((Notification.InboxStyle) style).addLine(line);
			return this;
		}

		public InboxStyle setSummaryText(CharSequence text)
		{
			((Notification.InboxStyle) style).setSummaryText(text);
			return this;
		}
	}
}
