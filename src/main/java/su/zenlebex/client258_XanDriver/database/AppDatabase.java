package su.zenlebex.client258_XanDriver.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspFactory;

/**
 * Основной класс, хранящий отображение WaspDB.
 * Ниже представлены экземпляры помощников для работы с различными типами записей.
 */
public class AppDatabase {

    /**
     * One instance per application Context, with keys held strongly and never removed. All
     * callers share the instance over the same database directory.
     */
    private static HashMap<Context, AppDatabase> instances = new HashMap<>();

    /**
     * WaspDb, в которой производятся все записи
     */
    private final WaspDb waspDb;

    /**
     * Помощник по работе с заказами
     */
    public OrderStore orders = null;

    /**
     * Помощник по работе с новостями
     */
    public ArticleStorage articles = null;

    /**
     * Помощник по работе с различными сведениями, которые могут пригодиться
     */
    public ExtraStore extras = null;

    /**
     * Помощник по хранению каналов чата
     */
    public ChatChannelStorage channels = null;

    /**
     * Помощник по хранению сообщений чата
     */
    public ChatMessageStore messages = null;

    private AppDatabase(Context _context) {
        String dbName;
        // Узнаём версию
        try {
            // вычисляем versionCode
            PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            // The name carries the versionCode, for example 42 becomes "internal-storage-42", so
            // each app version opens a separate database.
            dbName = "internal-storage-" + Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the name has no version suffix.
            dbName = "internal-storage";
        }
        FirebaseCrashlytics.getInstance().setCustomKey("db_name", dbName);

        waspDb =  WaspFactory.openOrCreateDatabase(_context.getDir(dbName, Context.MODE_PRIVATE).getPath(), dbName, "");

        orders = new OrderStore(waspDb);
        articles = new ArticleStorage(waspDb);
        extras = new ExtraStore(waspDb);
        channels = new ChatChannelStorage(waspDb);
        messages = new ChatMessageStore(waspDb);
    }

    /**
     * Получение экземпляра {@link AppDatabase}
     */
    public static AppDatabase getInstance(Context _context) {
        Context appContext = _context.getApplicationContext();
        synchronized (AppDatabase.class) {
            if (!instances.containsKey(appContext)) {
                instances.put(appContext, new AppDatabase(appContext));
            }

            return instances.get(appContext);
        }
    }

    /**
     * Очистка БД
     */
    public void clearAll() {
        // extras is not cleared.
        orders.clear();
        articles.clear();
        channels.clear();
        messages.clear();
    }
}
