/*
 * Keeps ModelData records in one WaspDb hash whose name each subclass supplies, keyed by the
 * record's getId(). Each public method runs under a lock on AppDatabase.class, the monitor also
 * used by CachedEntityStorage and AppDatabase.getInstance, and reopens the hash through openHash
 * on every call. Errors from get, delete and save are caught: get returns null, while delete and
 * save log or print them and return normally.
 */
package su.zenlebex.client258_XanDriver.database;

import java.util.ArrayList;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;
import net.rehacktive.waspdb.internals.collision.exceptions.KeyNotFoundException;

import su.zenlebex.client258_XanDriver.model.data.ModelData;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Помощник по записи данных
 */
public abstract class BaseEntityStorage<T extends ModelData> {

    protected final WaspDb database;

    BaseEntityStorage(WaspDb database) {
        this.database = database;
    }

    /**
     * Получаем всё, что было записано
     */
    public List<T> getAll() {
        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("BaseEntityStorage", String.format("Получение всех %s", getClass().getSimpleName()));
            WaspHash _hash = openHash();
            List<T> results = _hash.getAllValues();
            // A null value list empties the hash and yields an empty list. Because clear() is
            // overridable, in CachedEntityStorage this also drops the cache.
            if (results == null) {
                clear();
                return new ArrayList<>();
            }

            return results;
        }
    }

    /**
     * Удаление всех записей
     */
    public void clear() {
        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("BaseEntityStorage", "Очистка " + getClass().getSimpleName());
            WaspHash _hash = openHash();

            _hash.flush();

            CrashlyticsLogger.logDebug("BaseEntityStorage", "Очистка " + getClass().getSimpleName() + " завершена");
        }
    }

    /**
     * Получение записи по id
     */
    public T get(final Object id) {
        synchronized (AppDatabase.class) {
            if (id == null)
                return null;
            CrashlyticsLogger.logDebug("BaseEntityStorage", String.format("Получение %s, #%s", getClass().getSimpleName(), id));

            // Any failure, such as a missing key, turns into null, so callers cannot tell a
            // missing record from a read error.
            try {
                return (T) openHash().get(id);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Открытие хранилища
     */
    WaspHash openHash() {
        // Opens the subclass's hash, creating it when absent; no handle is kept between calls.
        return database.openOrCreateHash(getHashName());
    }

    /**
     * Имя хэш-хранилища, в котором хранятся записи
     */
    protected abstract String getHashName();

    /**
     * Удаление объектов
     */
    public void delete(Object id) {
        synchronized (AppDatabase.class) {
            if (id == null)
                return;

            CrashlyticsLogger.logDebug("BaseEntityStorage", String.format("Удаление %s, #%s", getClass().getSimpleName(), id));

            try {
                openHash().remove(id);
            } catch (Exception ex) {
                // The class is compared exactly, so only a KeyNotFoundException itself is logged
                // as a missing record; any other exception, including a subclass of it, gets its
                // stack trace printed.
                if (ex.getClass().equals(KeyNotFoundException.class)) {
                    CrashlyticsLogger.logDebug("BaseEntityStorage", String.format("Запись %s, #%s не найдена", getClass().getSimpleName(), id));
                } else {
                    ex.printStackTrace();
                }
            }

            CrashlyticsLogger.logDebug("BaseEntityStorage", String.format("Удаление %s, #%s завершено", getClass().getSimpleName(), id));
        }
    }

    /**
     * Сохранение записи
     */
    public void save(ModelData data) {
        synchronized (AppDatabase.class) {
            if (data == null)
                return;

            Object id = data.getId();

            // без ИД сохранить ничего нельзя
            if (id == null) {
                CrashlyticsLogger.logDebug("BaseEntityStorage", "Объект не имеет идентификатора - сохранить невозможно");
                return;
            }

            CrashlyticsLogger.logDebug("BaseEntityStorage", String.format("Создание или обновление %s #%s", data.getClass().getSimpleName(), id));

            try {
                // When put throws, the key is removed and the record put again; if that also
                // fails, both stack traces are printed and the completion line is still logged.
                openHash().put(id, data);
            } catch (Exception ex) {
                // повторная попытка: удаляем запись и сохраняем заново
                try {
                    openHash().remove(id);
                    openHash().put(id, data);
                } catch (Exception exx) {
                    ex.printStackTrace();
                    exx.printStackTrace();
                }
            }

            CrashlyticsLogger.logDebug("BaseEntityStorage", String.format("Создание или обновление %s #%s завершено", data.getClass().getSimpleName(), id));
        }
    }

}
