/*
 * Adds to BaseEntityStorage an in-memory list of every record. The first getAll or get loads it
 * from the hash, and each save, delete or clear sets it back to null so the next read reloads it.
 * All of it runs under the AppDatabase.class lock shared with the base class.
 */
package su.zenlebex.client258_XanDriver.database;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;

import su.zenlebex.client258_XanDriver.model.data.ModelData;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public abstract class CachedEntityStorage<T extends ModelData> extends BaseEntityStorage<T>  {

    CachedEntityStorage(WaspDb database) {
        super(database);
    }

    /**
     * Хранилище для кэшированных данных
     */
    private List<T> cache = null;

    /**
     * Получаем всё, что было записано
     */
    @Override
    public List<T> getAll() {
        synchronized (AppDatabase.class) {
            if (cache == null) {
                cache = super.getAll();
            }

            // A new list is returned each time, so a caller can reorder it without changing the
            // cache, as ArticleStorage.getAll does when sorting; the records in it are the cached
            // objects themselves.
            return new ArrayList<>(cache);
        }
    }

    /**
     * Удаление всех записей
     */
    @Override
    public void clear() {
        synchronized (AppDatabase.class) {
            super.clear();
            clearCache();
        }
    }

    /**
     * Получение записи по id
     */
    @Override
    public T get(final Object id) {
        synchronized (AppDatabase.class) {
            if (id == null)
                return null;

            CrashlyticsLogger.logDebug("CachedEntityStorage", String.format("Получение %s, #%s", getClass().getSimpleName(), id));

            if (cache == null) {
                cache = super.getAll();
            }

            // Lookup scans the cached list with equals instead of asking the hash by key, so the
            // id must have the same type as the stored getId(): Integer 5 does not match a record
            // whose id is Long 5L.
            Optional<T> _result = FluentIterable.from(cache).firstMatch(new Predicate<T>() {
                @Override
                public boolean apply(T input) {
                    if (input == null) return false;
                    if (input.getId() == null) return false;
                    return id.equals(input.getId());
                }
            });

            if (_result.isPresent()) {
                return _result.get();
            }

            return null;
        }
    }

    /**
     * Удаление объектов
     */
    @Override
    public void delete(Object id) {
        synchronized (AppDatabase.class) {
            // The cache is dropped after the write so the next read reflects it; save does this
            // even when nothing was saved.
            super.delete(id);
            clearCache();
        }
    }

    /**
     * Сохранение записи
     */
    @Override
    public void save(ModelData data) {
        synchronized (AppDatabase.class) {
            super.save(data);
            clearCache();
        }
    }

    /**
     * Очистка кэша
     */
    protected void clearCache() {
        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("CachedEntityStorage", String.format("Очистка кэша %s", getClass().getSimpleName()));
            cache = null;
        }
    }

}
