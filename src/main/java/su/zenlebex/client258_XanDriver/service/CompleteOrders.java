/*
 * Keeps completion records for orders, keyed by order number, so they can be resent to the server
 * until they are removed. The constructor loads the records from the service's private file
 * storage. Each add or remove rewrites the whole file and forces it to disk.
 * sendPendingCompleteMessages sends every valid record with a "$CMPLT;" prefix but deletes
 * nothing, so only removeCompleteOrder takes a record out of the queue.
 */
package su.zenlebex.client258_XanDriver.service;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class CompleteOrders {

    static String completeOrdersFileName = "completeorders";
    private SkatService service;
    /**
     * Maps an order id to its full record line, which is the same text written as one file line
     * and sent to the server.
     */
    private HashMap<String, String> completedOrders;

    public CompleteOrders(SkatService service) {
        this.service = service;
        completedOrders = new HashMap<>();
        loadCompletedOrders();
    }

    /**
     * A line is valid when it splits into at least seven fields and the first field is all digits.
     * Because split drops trailing empty strings, "12;1;2;3;4;5;" gives six fields and fails.
     */
    private boolean isValidOrderLine(String orderLine) {
        if (orderLine == null) {
            // лайн команды не существует - кривая команда
            return false;
        }
        String[] fields = orderLine.split(";");
        if (fields.length < 7) {
            // ошибка - нет всех полей
            return false;
        }
        if (!TextUtils.isDigitsOnly(fields[0])) {
            // проблема - номер заказа не верный
            return false;
        }

        return true;
    }

    // загрузка сохраненных заказов для отправке на сервер при случае
    private void loadCompletedOrders() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            service.openFileInput(completeOrdersFileName), "UTF-8"));

            String orderString = null;
            // первое поле строки - номер заказа, он же ключ
            while ((orderString = reader.readLine()) != null) {
                CrashlyticsLogger.logDebug("skat", "Complite orders read line: " + orderString);

                final String[] order = orderString.split(";");
                // A later line with the same id replaces an earlier one. Lines are stored
                // unchecked, and bad ones are only filtered out at send time.
                completedOrders.put(order[0], orderString);
            }
        } catch (FileNotFoundException fe) {
            CrashlyticsLogger.logError("skat", "Нет сохраненных завершенных заказов");
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsLogger.logError("skat", "Ошибка при загрузке завершенных заказов");
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                CrashlyticsLogger.logError("skat", "Ошибка при закрытии файла завершенных заказов");
            }
        }
    }


    /**
     * MODE_PRIVATE truncates the file, and it is rewritten from the map in HashMap order, not
     * insertion order. Write errors are only printed, so the map can hold records the file lacks.
     */
    private void saveCompletedOrders() {
        FileOutputStream sp = null;
        BufferedOutputStream bs = null;
        try {
            sp = service.openFileOutput(completeOrdersFileName, Context.MODE_PRIVATE);
            bs = new BufferedOutputStream(sp);

            for (String id : completedOrders.keySet()) {
                final String line = String.format("%s\n", completedOrders.get(id));
                CrashlyticsLogger.logDebug("skat", "complite orders write line " + completedOrders.get(id));
                bs.write(line.getBytes("UTF-8"));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            // nothing to do ...
        } finally {
            try {
                if (bs != null) {
                    bs.flush();
                }

                // sync data to disk
                if (sp != null) {
                    // After the flush, force(false) syncs the file contents (not metadata) so the
                    // records survive a crash.
                    sp.getChannel().force(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the buffered stream also closes sp, so sp is closed directly only
                    // when the wrapper was never created.
                    if (bs != null) {
                        bs.close();
                    } else if (sp != null) {
                        sp.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * A non-numeric orderId throws NumberFormatException, and a negative one is not stored. For
     * example, ("42", 150.50, 5, 1, 0, 3, "0") becomes "42;150.50;5;1;0;3;0". toPlainString avoids
     * exponent notation, and a null Integer is written as "null".
     */
    public void addCompleteOrder(String orderId, BigDecimal cost, Integer freeOpenTimeInMin,
                                 Integer selectedClass, Integer prepaid, Integer client, String isExtra) {
        CrashlyticsLogger.logDebug("skat", "Принимаем заказ в обработку по завершению " + orderId);

        if (Integer.valueOf(orderId) < 0) {
            CrashlyticsLogger.logDebug("skat", "Заказ еще не зарегистрирован, завершение на сервере невозможно");
            return;
        }

        String cmdStr = String.format(Locale.ENGLISH, "%s;%s;%d;%d;%d;%d;%s",
                orderId, cost.toPlainString(), freeOpenTimeInMin, selectedClass,
                prepaid, client, isExtra);

        // Replaces any earlier record for the same order.
        completedOrders.put(orderId, cmdStr);
        saveCompletedOrders();
    }

    /**
     * The file is rewritten only when the id was present.
     */
    public void removeCompleteOrder(String orderId) {
        CrashlyticsLogger.logDebug("skat", "Убираем заказ из обработки по завершению " + orderId);
        if (completedOrders.containsKey(orderId)) {
            completedOrders.remove(orderId);
            saveCompletedOrders();
        }
    }

    public boolean hasCompleteOrder(String orderId) {
        return completedOrders.containsKey(orderId);
    }

    /**
     * Records stay in the map after sending, so each call resends every stored record.
     */
    public void sendPendingCompleteMessages() {
        // отправка всех сохраненных сообщений о завершении
        CrashlyticsLogger.logDebug("skat", "Отправляем все недоставленные сообщения о завершении заказа");

        Collection<String> messages = completedOrders.values();
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            final String mes = (String) it.next();
            if (isValidOrderLine(mes)) {
                service.sendToServer("$CMPLT;" + mes);
            } else {
                CrashlyticsLogger.logWarning("SKAT", "Invalid complete command");
            }
        }
    }
}
