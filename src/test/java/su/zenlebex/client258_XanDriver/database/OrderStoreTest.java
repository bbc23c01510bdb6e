/*
 * Checks that orders written through OrderStore are read back after a simulated process restart,
 * and that the active order is picked out from the others. The reopen helper empties the static
 * caches, so the next AppDatabase.getInstance opens the database afresh from the test
 * application's storage.
 */
package su.zenlebex.client258_XanDriver.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Map;

import net.rehacktive.waspdb.WaspFactory;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client258_XanDriver.model.Order;

/** Orders kept by OrderStore across a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class OrderStoreTest {

    /** What a new process sees: no open databases, no store instances. */
    private static OrderStore reopen(Context context) throws Exception {
        // Both maps are static fields, read with get(null), and clearing them drops every cached
        // store instance and open database.
        for (Field field : new Field[]{AppDatabase.class.getDeclaredField("instances"),
                WaspFactory.class.getDeclaredField("databases")}) {
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        return AppDatabase.getInstance(context).orders;
    }

    @Before
    public void startProcess() {
        // the host's part: a device runs the manifest's FirebaseInitProvider when the process starts
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "su.zenlebex.client258_XanDriver.firebaseinitprovider");
    }

    @Test
    public void orderIsFoundAgainAfterRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The JSON nests the order's fields under "attributes" and gives the fare as the string
        // "300", which reads back as BigDecimal 300.
        Order order = new Order("{\"orderId\":101,\"attributes\":{\"status\":2,\"from\":\"Main st 1\","
                + "\"client\":{\"name\":\"Ann\"},\"tariff\":{\"id\":7},\"fare\":\"300\"}}");
        AppDatabase.getInstance(context).orders.updateOrder(order);

        // The order is read through a freshly opened store, not through the one it was written
        // with.
        Order found = reopen(context).getOrderById(101);

        assertEquals("Main st 1", found.getFrom().getStreet());
        assertEquals("Ann", found.getClient().getName());
        assertEquals(new BigDecimal("300"), found.getTariff().getFare());
        // Reopening again and asking for id 102, which was never saved, gives null.
        assertNull(reopen(context).getOrderById(102));
    }

    @Test
    public void activeOrderIsFoundAmongOrdersNeverMadeActive() throws Exception {
        // Starts from a reopened store, so no store instance cached by another test is reused.
        OrderStore store = reopen(RuntimeEnvironment.getApplication());
        Order waiting = new Order();
        waiting.setId(1);
        Order active = new Order();
        active.setId(2);
        active.setActive(true);
        store.updateOrder(waiting);
        store.updateOrder(active);

        // Order 1 was saved without setActive and order 2 with setActive(true), so the lookup
        // returns 2. The int cast makes both arguments int so that assertEquals uses its primitive
        // overload.
        assertEquals(2, (int) store.getActiveOrder().getId());
    }
}
