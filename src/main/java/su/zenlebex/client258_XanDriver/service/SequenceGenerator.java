/*
 * Hands out a counter per name as a string: the first call for a name returns "0" and each later
 * call returns one more ("1", "2"). The counts live only in an unsynchronized in-memory map.
 */
package su.zenlebex.client258_XanDriver.service;

import java.util.HashMap;
import java.util.Map;

public class SequenceGenerator {

    private Map<String, Integer> counters;

    public SequenceGenerator() {
        counters = new HashMap<>();
    }

    public String nextSequenceValue(String sequenceName) {
        if (!counters.containsKey(sequenceName)) {
            // init first value and return 0
            counters.put(sequenceName, 0);
            return "0";
        } else {
            Integer value = counters.get(sequenceName);
            counters.put(sequenceName, ++value);
            return String.valueOf(value);
        }
    }
}
