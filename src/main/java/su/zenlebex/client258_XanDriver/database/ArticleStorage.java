package su.zenlebex.client258_XanDriver.database;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import su.zenlebex.client258_XanDriver.model.entity.Article2;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class ArticleStorage extends CachedEntityStorage<Article2> {

    ArticleStorage(WaspDb database) {
        super(database);
    }

    // //////////////////////////////////////////////
    // переопределённые методы
    // //////////////////////////////////////////////

    /**
     * Для сортировки статей по дате - актуальные должны быть сверху
     */
    Comparator<Article2> newestFirst = new Comparator<Article2>() {
        @Override
        public int compare(Article2 o1, Article2 o2) {
            // date holds a number as text, and an empty date counts as 0. For example, "200", ""
            // and "100" sort as 200, 100, empty. Non-numeric text throws NumberFormatException.
            long first = CommonUtils.isEmpty(o1.date) ? 0L : Long.parseLong(o1.date);
            long second = CommonUtils.isEmpty(o2.date) ? 0L : Long.parseLong(o2.date);
            return Long.compare(second, first);
        }
    };

    /**
     * Получаем все новости, которые были сохранены
     *
     * @return Список новостей, свежие сверху
     */
    @Override
    public List<Article2> getAll() {
        synchronized (AppDatabase.class) {

            // БД
            List<Article2> result = super.getAll();
            if (result == null) {
                // нет записей
                return null;
            } else {
                // сортировка - индекс с нуля должен быть самой свежей новостью
                Collections.sort(result, newestFirst);

                // и отдаём результаты
                return result;
            }
        }
    }

    //////////////////////////////////////////////
    // свои методы
    //////////////////////////////////////////////

    /**
     * Получаем новость по {@link Article2#pushId}
     */
    public Article2 findByPushId(final String pushId) {
        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("StorageArticles", "Поиск ArticleEntity по pushId " + pushId);
            // Reads the hash directly and bypasses the cache, so it sees what is stored in the
            // database.
            WaspHash hash = openHash();
            List<Article2> results = hash.getAllValues();

            if (results == null)
                return null;

            Optional<Article2> result = FluentIterable.from(results).firstMatch(new Predicate<Article2>() {
                @Override
                public boolean apply(Article2 input) {
                    if (input == null) return false;
                    // A null pushId matches the first article that has no pushId.
                    if (pushId == null) return input.pushId == null;
                    return pushId.equals(input.pushId);
                }
            });

            CrashlyticsLogger.logDebug("StorageArticles", "Поиск ArticleEntity по pushId завершен");
            if (result.isPresent()) {
                Article2 article = result.get();
                CrashlyticsLogger.logDebug("StorageArticles", "ArticleEntity по pushId найдено");
                return article;
            }


            CrashlyticsLogger.logDebug("StorageArticles", "ArticleEntity по pushId не найдено");
            return null;
        }
    }

    @Override
    protected String getHashName() {
        return "articles";
    }
}
