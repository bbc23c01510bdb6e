/*
 * Holds one news article as a model over ArticleData, with JSON conversion, an ordering for lists
 * and a date label. priorityComparator sorts by priority and then by timestamp, reading timestamps
 * through timestampOf so that bad values count as zero. toJson and fromJson use the same keys, so
 * an article written by one can be read back by the other. Equality and hash code rest on the id
 * alone.
 */
package su.zenlebex.client258_XanDriver.model;

import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.data.ArticleData;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.ParcelableCreatorFactory;

public class Article extends Model<ArticleData> {

    public Article() {
        data = new ArticleData();
    }

    /**
     * Sorts higher priority first, then newer timestamp first. With priorities 5 and 3, the 5
     * comes first; with equal priority, timestamps "200" and "100" put "200" first, and an empty
     * or non-numeric timestamp counts as 0, so it goes after any positive one.
     */
    public static Comparator<Article> priorityComparator = new Comparator<Article>() {
        @Override
        public int compare(Article s1, Article s2) {
            int priorityComparison = Integer.compare(s2.data.priority, s1.data.priority);

            if (priorityComparison != 0)
                return priorityComparison;

            long timestamp1 = timestampOf(s1);
            long timestamp2 = timestampOf(s2);
            return Long.compare(timestamp2, timestamp1);
        }};

    /**
     * Returns 0 for an empty or unparseable timestamp, so the comparator does not throw on such
     * data.
     */
    private static long timestampOf(Article article) {
        if (CommonUtils.isEmpty(article.data.timestamp))
            return 0L;
        try {
            return Long.parseLong(article.data.timestamp);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static final Parcelable.Creator<Article> CREATOR = new ParcelableCreatorFactory<>().createCreator(Article.class);

    /**
     * Keeps the given ArticleData object itself, so later changes through this article show in
     * that object.
     */
    public Article(ArticleData data) {
        super();
        this.data = data;
    }

    @SuppressWarnings("WeakerAccess")
    public Article(Integer id, String title, String timestamp) {
        super();
        this.data = new ArticleData();

        this.data.id = id;
        this.data.title = title;
        this.data.timestamp = timestamp;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", data.id);
            result.put("title", data.title);
            result.put("timestamp", data.timestamp);
            result.put("priority", data.priority);

            // Text and push id are written only when non-empty, while id, title, timestamp and
            // priority are put on every call.
            if (!CommonUtils.isEmpty(data.text)) {
                result.put("text", data.text);
            }

            if (!CommonUtils.isEmpty(data.pushId)) {
                result.put("pushId", data.pushId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void fromJson(JSONObject json) {
        // All keys share one try block. A JSONException, for instance from a non-numeric id, stops
        // reading the later keys but keeps those already set. A missing or null key leaves its
        // field as it was.
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }
            if (json.has("title") && !json.isNull("title")) {
                setTitle(json.getString("title"));
            }
            if (json.has("timestamp") && !json.isNull("timestamp")) {
                setTimestamp(json.getString("timestamp"));
            }
            if (json.has("priority") && !json.isNull("priority")) {
                setPriority(json.getInt("priority"));
            }
            if (json.has("text") && !json.isNull("text")) {
                setText(json.getString("text"));
            }
            if (json.has("pushId") && !json.isNull("pushId")) {
                setPushId(json.getString("pushId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Articles are equal when their ids are equal, and two articles with null ids are also
        // equal. hashCode below uses the same id, so equal articles hash alike.
        if (!(obj instanceof Article))
            return false;
        Integer otherId = ((Article)obj).getId();
        return getId() == null ? otherId == null : getId().equals(otherId);
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }

    public String getFormattedDate() {
        // The pattern puts day and month on one line and the time on the next. The timestamp is
        // read as milliseconds. An empty timestamp falls back to the current time, and a
        // non-numeric one logs a warning and then also shows the current time.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM\nHH:mm");
        if (!CommonUtils.isEmpty(data.timestamp))
            try {
                return formatter.format(new Date(Long.valueOf(data.timestamp)));
            } catch (NumberFormatException e) {
                CrashlyticsLogger.logWarning("article", "Article date format exception: " + e.getMessage());
            }
        return formatter.format(new Date());
    }

    public Integer getId() {
        return data.id;
    }

    public String getText() {
        return data.text;
    }

    public String getTitle() {
        return data.title;
    }

    public void setId(Integer id) {
        this.data.id = id;
    }

    public void setPriority(int priority) {
        this.data.priority = priority;
    }

    public void setPushId(String pushId) {
        this.data.pushId = pushId;
    }

    public void setText(String text) {
        this.data.text = text;
    }

    public void setTimestamp(String timestamp) {
        this.data.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.data.title = title;
    }
}
