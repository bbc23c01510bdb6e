/*
 * Mutable holder pairing a name with attempt and retry counts that both start at 0. It has no
 * logic of its own, so callers do any counting through the setters.
 */
package su.zenlebex.client258_XanDriver.service;

public class NamedCounter {
    private String name;
    private Integer attempts = 0;
    private Integer retries = 0;

    public NamedCounter(String name) {
        setName(name);
    }

    public Integer getAttempts() {
        return attempts;
    }

    public Integer getRetries() {
        return retries;
    }

    public String getName() {
        return name;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    public void setRetries(Integer retries) {
        this.retries = retries;
    }

    public void setName(String name) {
        this.name = name;
    }
}
