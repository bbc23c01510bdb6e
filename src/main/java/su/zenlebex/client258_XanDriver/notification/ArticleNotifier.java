/*
 * Posts a notification for a news article that opens the article screen of the main navigation
 * graph when tapped. showArticleNotification checks the article and has buildArticleNotification
 * build it on the "ADS" channel through NotificationHelper. It then posts it under an id that
 * NotificationHelper folds into the article range.
 */
package su.zenlebex.client258_XanDriver.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavDeepLinkBuilder;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Article;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.AppNames;

public class ArticleNotifier {
	private static int getLightBackgroundColor(Context context) {
		return ContextCompat.getColor(context, R.color.lightNotificationBackground);
	}

	private static Notification buildArticleNotification(Context context, Article article) {
		Bundle args = new Bundle();
		// getId returns an Integer and putInt unboxes it, which works only because
		// showArticleNotification has already rejected a null id.
		args.putInt("articleId", article.getId());

		NavDeepLinkBuilder builder = new NavDeepLinkBuilder(context);
		builder.setGraph(R.navigation.main);
		builder.setDestination(R.id.articleFragment);
		builder.setArguments(args);

		PendingIntent intent = builder.createPendingIntent();

		NotificationCompat.Builder b = NotificationHelper.createChannelBuilder(context, "ADS");
		b.setSmallIcon(NotificationHelper.getSmallIconResId());
		b.setColor(getLightBackgroundColor(context));

		b.setAutoCancel(true);
		b.setContentIntent(intent);

		b.setContentInfo(context.getResources().getText(R.string.ads_header));
		b.setContentTitle(AppNames.getAppName(context));

		b.setContentText(article.getText());
		b.setTicker(article.getText());

		return b.build();
	}

	public static void showArticleNotification(Context context, Article article) {
		// A missing article or id would make the unboxing fail, so nothing is posted.
		if (article == null || article.getId() == null) {
			return;
		}

		Integer id = article.getId();

		Notification notification = buildArticleNotification(context, article);
		NotificationManager notificationManager =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tag "1" maps ids into 1000–1999. Article 2500 gives 2500 % 1000 + 1000 = 1500, so
		// articles 1500 and 2500 share one slot and the later post replaces the earlier one.
		notificationManager.notify(NotificationHelper.getNotificationId("1", article.getId()), notification);
		CrashlyticsLogger.logWarning("ArticleNotifications", "show " + id);
	}
}
