package su.zenlebex.client258_XanDriver.database;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import su.zenlebex.client258_XanDriver.model.data.ArticleData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class ArticleStorage extends CachedEntityStorage<ArticleData> {

    ArticleStorage(WaspDb database) {
        super(database);
    }

    // //////////////////////////////////////////////
    // переопределённые методы
    // //////////////////////////////////////////////

    private int sortOrder = 0;

    /**
     * Для сортировки статей по дате - актуальные должны быть сверху
     */
    Comparator<ArticleData> newestFirst = new Comparator<ArticleData>() {
        @Override
        public int compare(ArticleData o1, ArticleData o2) {
            // timestamp holds a number as text, and an empty timestamp counts as 0. For example,
            // "200", "" and "100" sort as 200, 100, empty. Non-numeric text throws NumberFormatException.
            long first = CommonUtils.isEmpty(o1.timestamp) ? 0L : Long.parseLong(o1.timestamp);
            long second = CommonUtils.isEmpty(o2.timestamp) ? 0L : Long.parseLong(o2.timestamp);
            return Long.compare(second, first);
        }
    };

    /**
     * Получаем все новости, которые были сохранены
     *
     * @return Список новостей, свежие сверху
     */
    @Override
    public List<ArticleData> getAll() {
        synchronized (AppDatabase.class) {

            // БД
            List<ArticleData> result = super.getAll();
            if (result == null) {
                // нет записей
                return null;
            } else {
                // сортировка - индекс с нуля должен быть самой свежей новостью
                Collections.sort(result, sortOrder == 0 ? newestFirst : Collections.reverseOrder(newestFirst));

                // и отдаём результаты
                return result;
            }
        }
    }

    //////////////////////////////////////////////
    // свои методы
    //////////////////////////////////////////////

    /**
     * Получаем новость по {@link ArticleData#pushId}
     */
    public ArticleData findByPushId(final String pushId) {
        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("StorageArticles", "Поиск ArticleEntity по pushId " + pushId);
            // Reads the hash directly and bypasses the cache, so it sees what is stored in the
            // database.
            WaspHash hash = openHash();
            List<ArticleData> results = hash.getAllValues();

            if (results == null)
                return null;

            Optional<ArticleData> result = FluentIterable.from(results).firstMatch(new Predicate<ArticleData>() {
                @Override
                public boolean apply(ArticleData input) {
                    if (input == null) return false;
                    // A null pushId matches the first article that has no pushId.
                    if (pushId == null) return input.pushId == null;
                    return pushId.equals(input.pushId);
                }
            });

            CrashlyticsLogger.logDebug("StorageArticles", "Поиск ArticleEntity по pushId завершен");
            if (result.isPresent()) {
                ArticleData article = result.get();
                CrashlyticsLogger.logDebug("StorageArticles", "ArticleEntity по pushId найдено");
                return article;
            }


            CrashlyticsLogger.logDebug("StorageArticles", "ArticleEntity по pushId не найдено");
            return null;
        }
    }

    /**
     * 0 lists the newest articles first, any other value the oldest first.
     */
    public void setSortOrder(int order) {
        sortOrder = order;
    }

    public void markRead(Integer id) {
        synchronized (AppDatabase.class) {
            ArticleData article = get(id);
            if (article != null) {
                article.read = true;
                save(article);
            }
        }
    }

    @Override
    protected String getHashName() {
        return "articles";
    }
}
