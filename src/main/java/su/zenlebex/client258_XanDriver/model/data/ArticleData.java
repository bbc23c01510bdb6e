/*
 * Record of one article, keyed by its integer id, with its priority, text and a flag for whether
 * it was read.
 */
package su.zenlebex.client258_XanDriver.model.data;

public class ArticleData implements ModelData {
    public Integer id;
    public String title;
    /** epoch milliseconds as text */
    public String timestamp;
    public int priority;
    public String text;
    public String pushId;
    public boolean read;

    @Override
    public Integer getId() {
        return id;
    }
}
