/*
 * Holds mutable taximeter state in two parts: FixStandState, whose setters each recompute whether
 * the fixed stand mode is active, and CounterData, the running trip totals and per-tariff
 * counters. Both inner objects are created once in the constructor and exposed as public fields
 * for direct reads and writes. reset clears CounterData between trips but leaves fixState and
 * counters.rate as they are.
 */
package su.zenlebex.client258_XanDriver.taxometr;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.taxometr.counters.ExtraTaxCounter;
import su.zenlebex.client258_XanDriver.taxometr.counters.FixTaxCounter;
import su.zenlebex.client258_XanDriver.taxometr.counters.TaxCounter;

public class TaximeterState {

    public FixStandState fixState;
    public CounterData counters;

    public TaximeterState() {
        fixState = new FixStandState();
        counters = new CounterData();
    }

    /**
     * Setters that change an input flag call updateFixState, so fixActive is always derived and is
     * never set from outside.
     */
    public class FixStandState {
        private boolean standActive;
        public long timestamp;
        public float distance;
        public BigDecimal tariffSum = BigDecimal.ZERO;

        /**
         * Остановлен вручную
         */
        private boolean manualStop;

        /**
         * Рейт установлен
         */
        public boolean rateChanged;
        public BigDecimal sum = BigDecimal.ZERO;

        public Order order;

        private int waitCounter;

        private boolean paused;
        private boolean fixActive;

        private final SharedPreferences prefs;

        public FixStandState() {
            System.currentTimeMillis();
            this.prefs = App.getPreferences();
        }

        private void setFixActive(boolean b) {
            this.fixActive = b;
        }

        /**
         * Goes through setWaitCounter so the fix state is recomputed; e.g. going from 1 to 0 turns
         * fixActive on if nothing else blocks it.
         */
        public void decrementWaitCounter() {
            setWaitCounter(waitCounter - 1);
        }

        public int getWaitCounter() {
            return waitCounter;
        }

        public boolean isStandActive() {
            return standActive;
        }

        public boolean isManualStop() {
            return manualStop;
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isFixActive() {
            return fixActive;
        }

        public void setStandActive(boolean standActive) {
            this.standActive = standActive;
            updateFixState();
        }

        public void setManualStop(boolean manualStop) {
            this.manualStop = manualStop;
            updateFixState();
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
            updateFixState();
        }

        public void setWaitCounter(int waitCounter) {
            this.waitCounter = waitCounter;
            updateFixState();
        }

        /**
         * Checks in order: manual stop, pause, stand mode off, pending wait count. The first that
         * applies makes fixActive false, and only when none applies does it become true. The flags
         * are read through the enclosing fixState field.
         */
        public void updateFixState() {
            if (fixState.manualStop) {
                setFixActive(false);
                return;
            }

            if (fixState.paused) {
                setFixActive(false);
                return;
            }

            // Stand mode counts as on if either the taxometr_fix_stand preference is "1" (a
            // missing value reads as "0") or standActive is set.
            if (!prefs.getString("taxometr_fix_stand", "0").equals("1") && !fixState.standActive) { // если не установлен
                setFixActive(false);
                return;
            }

            // Any positive wait count holds the fix off; zero or negative values let it through.
            if (fixState.waitCounter > 0) {
                setFixActive(false);
                return;
            }

            setFixActive(true);
        }
    }

    public class CounterData {
        public float distance;
        public int timeCounter;
        public int count;
        public BigDecimal totalSum = BigDecimal.ZERO;
        public int stopCounter;
        public BigDecimal sum = BigDecimal.ZERO;
        public BigDecimal lastSum;
        public Rate rate;
        public boolean fixed;
        public boolean paused;
        public SparseArray<TaxCounter> taxCounters = new SparseArray<>();
        public FixTaxCounter fixCounter;
        public List<OrderExtra> extras = new ArrayList<>();
        public SparseArray<ExtraTaxCounter> extraCounters = new SparseArray<>();
    }

    /**
     * Restores counters to their starting values; rate and fixState are not touched, so they carry
     * over to the next trip.
     */
    public void reset() {
        counters.distance = 0;
        counters.timeCounter = 0;
        counters.count = 0;
        counters.totalSum = BigDecimal.ZERO;
        counters.stopCounter = 0;
        counters.sum = BigDecimal.ZERO;
        counters.lastSum = null;
        counters.fixed = false;
        counters.paused = false;
        counters.taxCounters.clear();
        counters.fixCounter = null;
        counters.extras.clear();
        counters.extraCounters.clear();
    }
}
