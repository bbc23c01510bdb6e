package su.zenlebex.client258_XanDriver.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Получатель сообщений для отслеживания обновлений приложения и очистки БД
 */
public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // реагируем только на собственный пакет
        Uri data = intent.getData();
        // Package broadcasts carry data of the form "package:<name>". Updates of other apps are
        // ignored.
        if (!data.toString().equals("package:" + context.getPackageName())) {
            return;
        }

        // Очищаем базу
        CrashlyticsLogger.logWarning("skat", "Приложение обновилось. Очищаем базу");
        // The application context is the key for the instance map, so this finds the shared
        // instance. clearAll leaves settings untouched.
        AppDatabase db = AppDatabase.getInstance(context.getApplicationContext());
        db.clearAll();


    }
}
