/*
 * Meters one taxi order at a time: it keeps the tariffs decrypted from the "rates" file, the
 * counters of the trip in a TaximeterState, and three periodic tasks that update counters and
 * price and drive poll(). attachOrder() or startOrder() binds an order, makes sure the current
 * tariff has a counter and restarts the tasks. processLocation() adds GPS distance while neither
 * pause flag is set, and poll() counts stops and writes the state file. finish() stops the tasks,
 * prices the trip, reports it to the service and deletes the state file, which loadState()
 * otherwise restores after a restart.
 */
package su.zenlebex.client258_XanDriver.taxometr;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client258_XanDriver.taxometr.counters.FixTaxCounter;
import su.zenlebex.client258_XanDriver.taxometr.counters.TaxCounter;
import su.zenlebex.client258_XanDriver.taxometr.f.CounterUpdateTask;
import su.zenlebex.client258_XanDriver.taxometr.f.MeterPollTask;
import su.zenlebex.client258_XanDriver.taxometr.f.PriceUpdateTask;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.CryptoUtils;

/**
 * The taximeter of the service: the tariffs from the encrypted "rates" file (first line the
 * tariff version, then one tariff JSON per line), the running counters of one order, and the
 * periodic tasks that advance the counters, price the trip and save the state.
 */
public class Taxometer {

    private static final String STATE_FILE = "taximeter";

    public static class Options {
        /** The trip starts by itself after the free waiting ("wait_autostart"). */
        public boolean autoStart;
        /** Several tariffs are counted at once ("taxometr_multi"). */
        public boolean multiMode;
        /**
         * applySettings() does not read this flag from preferences; it goes to the counters and
         * tasks as it stands.
         */
        public boolean chargeWaiting = true;
    }

    public static class Config {
        public final Options options = new Options();
    }

    /** A private file the server sends (regions, tariff regions). */
    public class SavedFile {
        private final String fileName;

        SavedFile(String fileName) {
            this.fileName = fileName;
        }

        /** False while the server has not sent the file yet. */
        public boolean load() {
            // Only opening the file is tested; its content is not read here.
            try (java.io.InputStream in = service.openFileInput(fileName)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private final SkatService service;
    private final TaximeterState state = new TaximeterState();
    private final Config config = new Config();
    private final List<Rate> rateList = new ArrayList<>();

    /** Version of the loaded tariffs: the first line of the "rates" file. */
    public String rates;
    public List<String> tariffNames;
    public final SavedFile tariffRegions;
    public final SavedFile regionsHolder;

    private Rate currentRate;
    private boolean running;
    private boolean gpsFixed;
    private Location lastLocation;
    private int stopCount;
    private boolean wasStanding;
    /** The final price typed by the driver, taken by the next finish instead of the metered one. */
    private BigDecimal enteredPrice;

    private PriceUpdateTask priceTask;
    private CounterUpdateTask counterTask;
    private MeterPollTask pollTask;

    public Taxometer(SkatService service) {
        this.service = service;
        this.tariffRegions = new SavedFile("rateregions");
        this.regionsHolder = new SavedFile("regions");
        applySettings();
    }

    public Config getConfig() {
        return config;
    }

    public boolean isRunning() {
        return running;
    }

    // ---------- tariffs

    public boolean loadTariffs() {
        // Tariffs are read into a local list and swapped in only at the end. A missing, unreadable
        // or empty file therefore leaves the previous tariffs in place and returns false.
        List<Rate> loaded = new ArrayList<>();
        String version = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new CipherInputStream(service.openFileInput("rates"), CryptoUtils.getInstance().getDecryptCipher()), StandardCharsets.UTF_8))) {
            version = reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                try {
                    Rate rate = new Rate();
                    rate.fromJson(new JSONObject(line));
                    loaded.add(rate);
                } catch (JSONException e) {
                    CrashlyticsLogger.logError("Taxometer", "Bad tariff line: " + line);
                }
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // An empty file has no version line and counts as a failure.
        if (version == null) return false;
        List<String> names = new ArrayList<>();
        for (Rate rate : loaded) names.add(rate.getName());
        // rateList is guarded by its own lock, and getRates() hands out a copy so callers never
        // iterate the live list.
        synchronized (rateList) {
            rateList.clear();
            rateList.addAll(loaded);
        }
        rates = version;
        tariffNames = names;
        return true;
    }

    public void reloadRates() {
        loadTariffs();
    }

    public List<Rate> getRates() {
        synchronized (rateList) {
            return new ArrayList<>(rateList);
        }
    }

    public Rate findRate(Integer id) {
        synchronized (rateList) {
            for (Rate rate : rateList) {
                if (id.equals(rate.getId())) return rate;
            }
        }
        return null;
    }

    /** A tariff string is "id[-discount[%]][+markup[%]]", e.g. "7-5%+10". */
    public Rate findRate(String tariffString) {
        // Splitting on '-', '+' or '_' keeps the leading id: "7-5%+10" gives "7", then
        // findRate(7). A non-numeric id such as "x-5" returns null.
        String id = tariffString.split("[-+_]")[0].trim();
        try {
            return findRate(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The standing tariff with the given fare. */
    public Rate findRate(BigDecimal fare) {
        if (fare == null) return null;
        synchronized (rateList) {
            for (Rate rate : rateList) {
                // Unlike equals, compareTo ignores scale, so a fare of 100 matches 100.00.
                if (rate.isStandingTariff() && rate.getFare() != null && rate.getFare().compareTo(fare) == 0) return rate;
            }
        }
        return null;
    }

    public Rate getCurrentTariff() {
        return currentRate;
    }

    public int getRateId() {
        // Returns 0 when no tariff is chosen or the tariff has no id.
        return currentRate != null && currentRate.getId() != null ? currentRate.getId() : 0;
    }

    public void setRate(Rate rate) {
        if (rate == null) return;
        // This compares identity, so setting the same Rate object again does not notify the
        // service.
        boolean changed = currentRate != rate;
        currentRate = rate;
        state.counters.rate = rate;
        // the fare of a tariff is its boarding price
        if (!running) {
            // Before the trip, the fare replaces the boarding sum and clears the fixed mark.
            applyPrice(rate.getFare(), false);
        } else {
            // During the trip the sum is left alone and the new tariff only gets its own counter.
            // The service hears of the change only for a different Rate object while an order is
            // bound.
            ensureCounter(rate);
            Order order = state.fixState.order;
            if (changed && order != null) service.notifyOrderRated(order.getId(), rate);
        }
    }

    public void setRateById(int id) {
        setRate(findRate(id));
    }

    /** The boarding price of the trip; fixed marks a price that is not metered. */
    public void applyPrice(BigDecimal price, boolean fixed) {
        state.counters.sum = price == null ? BigDecimal.ZERO : price;
        state.counters.fixed = fixed;
    }

    public void applyOrder(Order order) {
        Order current = state.fixState.order;
        // An update is taken only when no order is bound or the new one has the same id; data of
        // another order is ignored.
        if (current == null || current.getId().equals(order.getId())) {
            state.fixState.order = order;
        }
    }

    public List<OrderExtra> applyExtras(List<OrderExtra> extras) {
        // A null list becomes an empty one, and the extra counters are rebuilt from scratch on
        // every call.
        state.counters.extras = extras == null ? new ArrayList<OrderExtra>() : extras;
        state.counters.extraCounters.clear();
        int sortKey = 1;
        for (OrderExtra extra : state.counters.extras) {
            GlobalExtra globalExtra = extra.getGlobalExtra();
            if (extra.getRate() != null && globalExtra != null) {
                // Sort keys count only extras that have both a rate and a global extra: with three
                // extras where the second lacks a rate, the others get keys 1 and 2. A repeated
                // extra id replaces the earlier counter.
                state.counters.extraCounters.put(extra.getExtraId(), new ExtraTaxCounter(globalExtra, extra.getRate(), sortKey++));
            }
        }
        if (state.fixState.order != null) state.fixState.order.setExtras(state.counters.extras);
        return state.counters.extras;
    }

    public void applySettings() {
        SharedPreferences prefs = service.preferences;
        config.options.autoStart = PrefsReader.readFlag(prefs, "wait_autostart");
        config.options.multiMode = PrefsReader.readFlag(prefs, "taxometr_multi");
        // Running tasks received the old multiMode flag when they were built, so they are rebuilt
        // to pick up the new one.
        if (running) {
            stopTasks();
            startTasks(false);
        }
    }

    // ---------- order

    public Order getOrder() {
        return state.fixState.order;
    }

    public void setOrder(Order order) {
        state.fixState.order = order;
    }

    public void startOrder(Order order, boolean waiting) {
        attachOrder(order, waiting, true);
    }

    /** Meters the order; waiting counts the paid waiting instead of the trip. */
    public void attachOrder(Order order, boolean waiting, boolean immediate) {
        state.fixState.order = order;
        // The order's tariff is used only when none is chosen yet; a tariff chosen earlier stays.
        if (order != null && order.getTariff() != null && currentRate == null) setRate(order.getTariff());
        state.counters.rate = currentRate;
        state.counters.paused = waiting;
        running = true;
        if (currentRate != null) ensureCounter(currentRate);
        // Stopping first keeps a second attach from leaving an older set of tasks running.
        stopTasks();
        startTasks(immediate);
    }

    private void ensureCounter(Rate rate) {
        if (rate.getId() == null) return;
        if (state.counters.taxCounters.get(rate.getId()) == null) {
            // Each tariff id gets one counter, created on first use. Its sort key is its position,
            // so the first tariff gets 1 and a tariff switched to later gets 2.
            state.counters.taxCounters.put(rate.getId(), new TaxCounter(state.fixState.order, rate, state.counters.taxCounters.size() + 1));
        }
        if (rate.isFixed() && state.counters.fixCounter == null) {
            state.counters.fixCounter = new FixTaxCounter(state.fixState.order, rate, rate.getFixedPrice(), config.options.chargeWaiting);
        }
        // The free waiting time is loaded only while both the wait counter and the trip time are
        // zero, so switching tariffs mid-trip does not grant it again.
        if (state.fixState.getWaitCounter() == 0 && state.counters.stopCounter == 0) {
            state.fixState.setWaitCounter(rate.getFreeWaitTime());
        }
    }

    private void startTasks(boolean immediate) {
        priceTask = new PriceUpdateTask(service, state, config.options.multiMode, config.options.chargeWaiting, 1000);
        counterTask = new CounterUpdateTask(state, config.options.multiMode, config.options.chargeWaiting, 1000);
        pollTask = new MeterPollTask(this, 1000);
        // Only the price task honours immediate; the counter and poll tasks start without an
        // immediate run.
        counterTask.start(false);
        priceTask.start(immediate);
        pollTask.start(false);
    }

    private void stopTasks() {
        if (counterTask != null) counterTask.stop();
        if (priceTask != null) priceTask.stop();
        if (pollTask != null) pollTask.stop();
    }

    public void startWaiting() {
        // Sets the counters' waiting flag, which is separate from the fixState pause flag that
        // pause() toggles. processLocation() stops adding distance under either flag.
        state.counters.paused = true;
    }

    /** The pause button: pauses a running meter, resumes a paused one. */
    public void pause() {
        state.fixState.setPaused(!state.fixState.isPaused());
    }

    /** The stand button: stand time is billed from now on, as with "taxometr_fix_stand". */
    public void resume() {
        state.fixState.setPaused(false);
        state.fixState.setStandActive(true);
    }

    public void enterPrice(BigDecimal price) {
        enteredPrice = price;
    }

    /** Ends the trip. A positive km replaces the measured distance; an entered price replaces the metered one. */
    public TaxometrResult finish(Double km) {
        stopTasks();
        if (km != null && km > 0) {
            // The km are converted to meters, so 12.5 becomes 12500. The result is written to the
            // totals and to the current tariff's counter.
            state.counters.distance = (float) (km * 1000);
            if (currentRate != null && currentRate.getId() != null) {
                TaxCounter counter = state.counters.taxCounters.get(currentRate.getId());
                if (counter != null) counter.distance = km * 1000;
            }
        }
        Order order = state.fixState.order;
        BigDecimal price = BigDecimal.ZERO, markup = BigDecimal.ZERO, discount = BigDecimal.ZERO;
        if (enteredPrice != null) {
            // A typed price is used once and then cleared, and it carries no markup or discount.
            price = enteredPrice;
            enteredPrice = null;
        } else if (order != null && state.counters.rate != null) {
            // The periodic tasks are already stopped, so one extra price tick brings fixState.sum
            // up to date with the counters just changed.
            new PriceUpdateTask(service, state, config.options.multiMode, config.options.chargeWaiting, 1000).onTick();
            price = state.fixState.sum;
            BigDecimal marked = order.applyMarkup(price);
            // Markup is the amount the order adds: if applyMarkup turns 200 into 220, markup is
            // 20. The discount is then taken on 220, so a discounted 198 gives a discount of 22.
            markup = marked.subtract(price);
            if (order.getDiscount().signum() > 0) discount = marked.subtract(order.applyDiscount(marked));
        }
        running = false;
        TaxometrResult result = new TaxometrResult(price, markup, discount);
        if (order != null) {
            try {
                // A failed report is only printed; the state file is still deleted and the result
                // returned.
                service.notifyOrderProcessed(order, result, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without the file, loadState() after a restart finds no trip to resume.
        service.deleteFile(STATE_FILE);
        return result;
    }

    public void reset() {
        stopTasks();
        running = false;
        // Clears the counters and the bound order but leaves currentRate as it is for the next
        // order.
        state.reset();
        state.fixState.order = null;
        state.fixState.sum = BigDecimal.ZERO;
        state.fixState.tariffSum = BigDecimal.ZERO;
        state.fixState.setWaitCounter(0);
        state.fixState.setPaused(false);
        state.fixState.setStandActive(false);
        lastLocation = null;
        stopCount = 0;
        service.deleteFile(STATE_FILE);
    }

    public void destroy() {
        // State is saved only for a running trip, so loadState() can resume it after the service
        // restarts.
        if (running) saveState();
        stopTasks();
    }

    // ---------- location

    public void setGpsFixed(boolean fixed) {
        gpsFixed = fixed;
    }

    public void processLocation(Location location) {
        // Locations are ignored until setGpsFixed(true).
        if (!gpsFixed) return;
        // Location speed is in meters per second, and multiplying by 3.6 gives km/h: 10 m/s
        // becomes 36.
        state.fixState.distance = location.getSpeed() * 3.6f;
        if (lastLocation != null && !state.counters.paused && !state.fixState.isPaused()) {
            // Distance needs a previous point and neither pause flag set. lastLocation is still
            // updated while paused, so movement during a pause is never counted afterwards.
            float meters = lastLocation.distanceTo(location);
            state.counters.distance += meters;
            if (currentRate != null && currentRate.getId() != null) {
                TaxCounter counter = state.counters.taxCounters.get(currentRate.getId());
                if (counter != null) counter.addDistance(meters);
            }
            if (state.counters.fixCounter != null) state.counters.fixCounter.addDistance(meters);
            for (int i = 0; i < state.counters.extraCounters.size(); i++) {
                TaxCounter extra = state.counters.extraCounters.valueAt(i);
                if (!extra.enabled) extra.addDistance(meters);
            }
        }
        lastLocation = location;
    }

    /** Each second: counts the stops and keeps the state for a restart of the service. */
    public void poll() {
        boolean standing = state.fixState.isFixActive();
        // Only the change from moving to standing is counted: the sequence false, true, true,
        // false, true gives two stops.
        if (standing && !wasStanding) stopCount++;
        wasStanding = standing;
        saveState();
    }

    // ---------- figures

    public int getArrivalMinutes() {
        if (currentRate != null) return currentRate.getFreeTimeoutMinutes();
        // Without a tariff, the "free_timeout" preference is used, 10 by default. A non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(service.preferences.getString("free_timeout", "10"));
    }

    public int getDelayMinutes() {
        // Seconds become whole minutes by integer division, so 119 s gives 1.
        return state.counters.count / 60;
    }

    public int getWaitMinutes() {
        return state.counters.timeCounter / 60;
    }

    public int getTripMinutes() {
        return state.counters.stopCounter / 60;
    }

    public int getTripDistance() {
        return (int) state.counters.distance;
    }

    public BigDecimal getTotalFare() {
        return state.fixState.tariffSum;
    }

    public float getDistance() {
        return state.counters.distance;
    }

    public int getWaitingTime() {
        return state.counters.count;
    }

    public int getRideTime() {
        return state.counters.stopCounter;
    }

    public int getIdleTime() {
        return state.counters.timeCounter;
    }

    public int getStopCount() {
        return stopCount;
    }

    /** The counters of the trip as JSON, sent with the completion. */
    public String formatDetails(BigDecimal price) {
        JSONObject details = new JSONObject();
        try {
            details.put("price", price);
            JSONArray counters = new JSONArray();
            // Tariff counters come first, then the extra counters, each in the order of their map.
            for (int i = 0; i < state.counters.taxCounters.size(); i++) {
                counters.put(state.counters.taxCounters.valueAt(i).toDisplayJson());
            }
            for (int i = 0; i < state.counters.extraCounters.size(); i++) {
                counters.put(state.counters.extraCounters.valueAt(i).toDisplayJson());
            }
            details.put("counters", counters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return details.toString();
    }

    /** The counters rendered with the invoice templates, for the receipt when isPrint. */
    public String buildStatusText(boolean isPrint) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < state.counters.taxCounters.size(); i++) {
            String part = state.counters.taxCounters.valueAt(i).renderTemplate(isPrint);
            // Parts are joined with no separator, and a counter that renders null adds nothing.
            if (part != null) text.append(part);
        }
        for (int i = 0; i < state.counters.extraCounters.size(); i++) {
            String part = state.counters.extraCounters.valueAt(i).renderTemplate(isPrint);
            if (part != null) text.append(part);
        }
        return text.toString();
    }

    /** The bill of the trip as the billing dialog reads it: totals of the tariff, the counters and the extras. */
    public String getSummary() {
        Rate rate = state.counters.rate;
        Order order = state.fixState.order;
        JSONObject json = new JSONObject();
        try {
            json.put("fare", state.fixState.tariffSum.toPlainString());
            // "0" marks a missing rounding step or minimum fare, and is also used when no tariff
            // is set.
            json.put("roundTo", rate != null && rate.isGradationEnabled() ? rate.getGradationStep().toPlainString() : "0");
            json.put("minFare", rate != null && rate.hasMinPrice() ? rate.getMinPrice().toPlainString() : "0");
            json.put("seatPrice", state.counters.sum.toPlainString());
            json.put("waitingPrice", state.counters.totalSum.toPlainString());
            json.put("waitingTime", CommonUtils.formatDuration(state.counters.count));
            // The discount is taken on the marked-up sum, as in finish().
            json.put("discount", order != null ? order.computeDiscount(order.applyMarkup(state.fixState.sum)).toPlainString() : "0");
            JSONObject counters = new JSONObject(), extrasCounters = new JSONObject();
            for (int i = 0; i < state.counters.taxCounters.size(); i++) {
                counters.put(String.valueOf(state.counters.taxCounters.keyAt(i)), state.counters.taxCounters.valueAt(i).toJson());
            }
            for (int i = 0; i < state.counters.extraCounters.size(); i++) {
                extrasCounters.put(String.valueOf(state.counters.extraCounters.keyAt(i)), state.counters.extraCounters.valueAt(i).toJson());
            }
            json.put("counters", counters);
            json.put("extrasCounters", extrasCounters);
            JSONArray extras = new JSONArray();
            for (OrderExtra extra : state.counters.extras) extras.put(extra.toJson());
            json.put("extras", extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    // ---------- state file

    private void saveState() {
        JSONObject json = new JSONObject();
        try {
            json.put("distance", state.counters.distance);
            json.put("timeCounter", state.counters.timeCounter);
            json.put("count", state.counters.count);
            json.put("stopCounter", state.counters.stopCounter);
            json.put("sum", state.counters.sum);
            json.put("paused", state.counters.paused);
            json.put("waitCounter", state.fixState.getWaitCounter());
            json.put("stops", stopCount);
            if (currentRate != null) json.put("rate", currentRate.toJson());
            JSONArray counters = new JSONArray();
            for (int i = 0; i < state.counters.taxCounters.size(); i++) {
                counters.put(state.counters.taxCounters.valueAt(i).toJson());
            }
            json.put("counters", counters);
            if (state.counters.fixCounter != null) json.put("fixCounter", state.counters.fixCounter.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error leaves the previous state file unchanged.
            return;
        }
        // MODE_PRIVATE replaces the whole file on each save.
        try (java.io.OutputStream out = service.openFileOutput(STATE_FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadState() {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(service.openFileInput(STATE_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            JSONObject json = new JSONObject(text.toString());
            state.counters.distance = (float) json.optDouble("distance", 0);
            state.counters.timeCounter = json.optInt("timeCounter");
            state.counters.count = json.optInt("count");
            state.counters.stopCounter = json.optInt("stopCounter");
            state.counters.sum = new BigDecimal(json.optString("sum", "0"));
            state.counters.paused = json.optBoolean("paused");
            state.fixState.setWaitCounter(json.optInt("waitCounter"));
            stopCount = json.optInt("stops");
            if (json.has("rate")) {
                Rate rate = new Rate();
                rate.fromJson(json.getJSONObject("rate"));
                currentRate = rate;
                state.counters.rate = rate;
            }
            JSONArray counters = json.optJSONArray("counters");
            if (counters != null) {
                for (int i = 0; i < counters.length(); i++) {
                    TaxCounter counter = new TaxCounter(counters.getJSONObject(i));
                    // A saved counter without a tariff id cannot be keyed and is dropped.
                    if (counter.rate != null && counter.rate.getId() != null) state.counters.taxCounters.put(counter.rate.getId(), counter);
                }
            }
            // The fix counter is restored only when a tariff was saved as well, since building it
            // needs one.
            if (json.has("fixCounter") && currentRate != null) {
                FixTaxCounter fix = new FixTaxCounter(null, currentRate, BigDecimal.ZERO, config.options.chargeWaiting);
                fix.fromJson(json.getJSONObject("fixCounter"));
                state.counters.fixCounter = fix;
            }
        } catch (FileNotFoundException e) {
            // no trip was running
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
