/*
 * Stores order records in the "orders" hash keyed by integer id and builds the driver's order
 * lists by scanning all values and filtering on the active, finished, confirmed, cancelled,
 * completed, assigned, tagged and flagged fields. The ready list (finished and not active, oldest
 * created first) is the base for the active, cancelled and confirmed lists and for picking the
 * next confirmed order. The remove methods delete exactly what the cancelled and confirmed lists
 * return. Lookups accept a stored id or, for negative values, an order number. The query and write
 * methods lock AppDatabase.class, and nested calls such as getConfirmedOrders inside
 * removeConfirmedOrders reacquire the same reentrant monitor.
 */
package su.zenlebex.client258_XanDriver.database;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.data.OrderData;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

public class OrderStore extends BaseEntityStorage<OrderData> {

    /**
     * Latest reservation time first; example: reservations at 10:00 and 12:00 sort as 12:00,
     * 10:00. When either side has no reservation time, the pair compares as equal.
     */
    final private static Comparator<OrderData> byScheduled = new Comparator<OrderData>() {
        @Override
        public int compare(final OrderData left, final OrderData right) {
            final Date l = left.reservationTime;
            final Date r = right.reservationTime;
            if ((l != null) && (r != null)) {
                return r.compareTo(l);
            }

            return 0;
        }
    };

    /**
     * Sorts oldest created first. An order without a registration date sorts before any dated one.
     */
    final private static Comparator<OrderData> byCreated = new Comparator<OrderData>() {
        @Override
        public int compare(final OrderData left, final OrderData right) {
            final Date l = left.registered;
            final Date r = right.registered;

            if ((l != null) && (r != null))
                return l.compareTo(r);

            if (l != null)
                return 1;

            if (r != null)
                return -1;

            return 0;
        }
    };

    OrderStore(final WaspDb db) {
        super(db);
    }

    @Override
    protected String getHashName() {
        return "orders";
    }

    /**
     * Moves the record from oldKey to newKey, sets its id field to match, and returns the record
     * read back under the new key. oldKey must be present, because the record looked up is
     * dereferenced without a check. Removing before putting means equal keys leave the record in
     * place.
     */
    public Order rekeyOrder(int oldKey, int newKey) {

        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();

            final OrderData source = hash.get(oldKey);
            hash.remove(oldKey);

            source.id = newKey;
            hash.put(newKey, source);

            return new Order((OrderData) hash.get(newKey));
        }
    }

    /**
     * Deletes every ready order that is confirmed but not completed. The list is built before the
     * loop, so the deletions do not disturb the iteration.
     */
    public void removeConfirmedOrders() {
        synchronized (AppDatabase.class) {
            for (final OrderData orderData : getConfirmedOrders()) {
                delete((int) orderData.id);
            }
        }
    }

    /**
     * Returns the first stored order whose active flag is TRUE, or null if there is none. A null
     * flag counts as not active. The values are scanned unsorted, so with several active orders
     * the one returned depends on hash order.
     */
    public Order getActiveOrder() {
        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("storage", "Поиск активного заказа");

            final WaspHash hash = openHash();
            final Collection<OrderData> items = hash.getAllValues();

            if (items == null)
                return null;

            final Optional<OrderData> element = FluentIterable.from(items).firstMatch(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) && Boolean.TRUE.equals(orderData.active));
                }
            });

            CrashlyticsLogger.logDebug("storage", "Поиск активного заказа завершен");

            if (element.isPresent()) {
                final OrderData orderData = element.get();
                CrashlyticsLogger.logDebug("storage", "Поиск активного заказа завершен");

                return new Order(orderData);
            } else {
                CrashlyticsLogger.logDebug("storage", "Поиск активного заказа завершен. Заказ не найден");
                return null;
            }
        }
    }

    /**
     * All orders with finished set, whatever their active flag, oldest created first.
     */
    public List<OrderData> getFinishedOrders() {
        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final Collection<OrderData> items = hash.getAllValues();

            if (items == null)
                return new ArrayList<>();

            return FluentIterable.from(items).filter(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) && orderData.finished);
                }
            }).toSortedList(byCreated);
        }
    }

    /**
     * Has a reservation time and is neither active nor finished.
     */
    public List<OrderData> getScheduledOrders() {
        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final Collection<OrderData> items = hash.getAllValues();

            if (items == null)
                return new ArrayList<OrderData>();

            // Sorted by byScheduled, latest reservation first.
            return FluentIterable.from(items).filter(new Predicate<OrderData>() {

                @Override
                public boolean apply(final OrderData orderData) {

                    return ((orderData != null) &&
                            (orderData.reservationTime != null) &&
                            (!Boolean.TRUE.equals(orderData.active)) &&
                            (!orderData.finished));
                }
            }).toSortedList(byScheduled);
        }
    }

    /**
     * Finished orders that are not active, oldest created first. The active, cancelled and
     * confirmed lists and getNextConfirmedOrder all start from this list.
     */
    public List<OrderData> getReadyOrders() {
        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final Collection<OrderData> items = hash.getAllValues();

            if (items == null)
                return new ArrayList<>();

            return FluentIterable.from(items).filter(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) &&
                            orderData.finished &&
                            (!Boolean.TRUE.equals(orderData.active)));
                }
            }).toSortedList(byCreated);
        }
    }

    /**
     * Picks the oldest-created ready order that has no confirmation and is not cancelled, and
     * whose status is null or fails StatusChecks.isAboveNinety. Returns null when no order
     * qualifies.
     */
    public Order getNextConfirmedOrder() {
        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("storage", "Поиск следующего подтвержденного заказа");

            final Optional<OrderData> element =
                    FluentIterable.from(getReadyOrders()).firstMatch(new Predicate<OrderData>() {
                        @Override
                        public boolean apply(final OrderData orderData) {
                            return ((orderData != null) &&
                                    (!Boolean.TRUE.equals(orderData.active)) &&
                                    (orderData.confirmed == null) &&
                                    (!orderData.cancelled) &&
                                    ((orderData.status == null) ||
                                            (!StatusChecks.isAboveNinety(orderData.status))));

                        }
                    });
            CrashlyticsLogger.logDebug("storage", "Поиск следующего заказа завершен");

            if (element.isPresent()) {
                final OrderData orderData = element.get();
                CrashlyticsLogger.logDebug("storage", "Поиск следующего подтвержденного заказа завершен");

                return new Order(orderData);
            } else {
                CrashlyticsLogger.logDebug("storage", "Поиск следующего подтвержденного заказа завершен. Заказ не найден");
                return null;
            }
        }
    }

    /**
     * A negative id is first tried as an order number. If no order carries that number, the same
     * negative value is then looked up as a stored key. Any exception from the hash lookup is
     * logged as a warning and gives a null result.
     */
    public Order getOrderById(final int id) {

        if (id < 0) {
            final Order result = getOrderByNumber(id);

            if (result != null)
                return result;
        }

        synchronized (AppDatabase.class) {
            CrashlyticsLogger.logDebug("StorageOrders", String.format("Поиск заказа по идентификатору %s", id));
            Order result = null;

            try {
                final OrderData orderData = openHash().get(id);

                if (orderData != null)
                    result = new Order(orderData);
            } catch (Exception ex) {
                CrashlyticsLogger.logWarning("StorageOrders", "Не удалось получишь заказ из хранилища");
            }

            CrashlyticsLogger.logDebug("StorageOrders", "Поиск заказа по идентификатору завершен");
            return result;
        }
    }

    public Order getOrderByNumber(final Integer number) {
        // Positive numbers are never searched, so only zero and negative order numbers can match.
        if ((number == null) || (number > 0))
            return null;

        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final Collection<OrderData> items = hash.getAllValues();

            if (items == null)
                return null;

            final Optional<OrderData> element =
                    FluentIterable.from(items).firstMatch(new Predicate<OrderData>() {
                        @Override
                        public boolean apply(final OrderData orderData) {
                            // The scan is unsorted, so if several orders share a number, the one
                            // returned depends on hash order.
                            return ((orderData != null) && number.equals(orderData.number));
                        }
                    });

            if (element.isPresent()) {
                final OrderData orderData = element.get();
                return new Order(orderData);
            } else {
                return null;
            }
        }
    }

    /**
     * Ready orders that are neither confirmed nor cancelled, in creation order.
     */
    public List<OrderData> getActiveOrders() {
        synchronized (AppDatabase.class) {
            final List<OrderData> items = getReadyOrders();

            if (items == null)
                return new ArrayList<>();

            return FluentIterable.from(items).filter(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) &&
                            (orderData.confirmed == null) &&
                            (!orderData.cancelled));
                }
            }).toList();
        }
    }

    /**
     * Ready orders that are cancelled, resorted latest reservation first.
     */
    public List<OrderData> getCancelledOrders() {
        synchronized (AppDatabase.class) {
            final List<OrderData> items = getReadyOrders();

            if (items == null)
                return new ArrayList<>();

            return FluentIterable.from(items).filter(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) &&
                            orderData.cancelled);
                }
            }).toSortedList(byScheduled);
        }
    }

    /**
     * Ready orders that have a confirmation and are not completed, in creation order;
     * removeConfirmedOrders deletes exactly these.
     */
    public List<OrderData> getConfirmedOrders() {
        synchronized (AppDatabase.class) {
            final List<OrderData> items = getReadyOrders();

            if (items == null)
                return new ArrayList<>();

            return FluentIterable.from(items).filter(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) &&
                            orderData.confirmed != null &&
                            (!orderData.completed));
                }
            }).toList();
        }
    }

    /**
     * Deletes every order that getCancelledOrders returns: finished, inactive and cancelled ones.
     */
    public void removeCancelledOrders() {
        synchronized (AppDatabase.class) {
            for (final OrderData orderData : getCancelledOrders()) {
                delete((int)orderData.id);
            }
        }
    }

    /**
     * If a record exists under getId, the incoming JSON is applied to a copy of it. That copy is
     * saved and returned in place of the argument.
     */
    public Order updateOrder(Order order) {
        synchronized (AppDatabase.class) {
            final WaspHash hash = openHash();
            final OrderData existingData = hash.get(order.getId());

            if (existingData != null) {
                final Order updated = new Order(existingData);
                updated.fromJson(order.toJson());
                order = updated;
            }

            // Saving outside the branch stores either the merged record or the new order as given.
            save(order.data);
            return order;
        }
    }

    /**
     * Orders assigned to the driver.
     */
    public List<OrderData> listAttached() {
        synchronized (AppDatabase.class) {
            // Scans getAll and keeps its order; a null assigned flag counts as not assigned.
            return FluentIterable.from(getAll()).filter(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) && Boolean.TRUE.equals(orderData.assigned));
                }
            }).toList();
        }
    }

    /**
     * The driver's own orders (tagged) that the server has not registered yet (not flagged).
     */
    public List<OrderData> listUnregistered() {
        synchronized (AppDatabase.class) {
            // Both flags are compared with Boolean.TRUE, so a null tagged flag excludes an order
            // and a null flagged flag counts as not yet registered.
            return FluentIterable.from(getAll()).filter(new Predicate<OrderData>() {
                @Override
                public boolean apply(final OrderData orderData) {
                    return ((orderData != null) && Boolean.TRUE.equals(orderData.tagged) && !Boolean.TRUE.equals(orderData.flagged));
                }
            }).toList();
        }
    }

    /**
     * Marks every unregistered order as registered on the server.
     */
    public void markRegistered() {
        synchronized (AppDatabase.class) {
            // The unregistered list is collected before the loop, so setting flagged and saving
            // each order does not change what is being iterated. Holding the lock throughout keeps
            // other callers that take it from seeing only part of the batch marked.
            for (final OrderData orderData : listUnregistered()) {
                orderData.flagged = true;
                save(orderData);
            }
        }
    }
}
