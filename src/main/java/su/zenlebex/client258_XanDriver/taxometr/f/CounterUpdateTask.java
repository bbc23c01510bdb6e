/*
 * Advances the taximeter's time counters in the shared TaximeterState by one step per tick, and
 * the catch-up scheduling inherited from PeriodicTask makes that one step per elapsed whole
 * second. A tick does nothing while fixState is paused, and does nothing beyond writing the
 * timestamp when no rate is loaded. When counters.paused is set, the tick adds waiting time.
 * Otherwise it adds total time, resets or counts down the free-wait counter, and also adds stand
 * time while a fix is active. For fixed rates the fix counter takes the place of the rate's own
 * counter when it exists and useFixCounter is set.
 */
package su.zenlebex.client258_XanDriver.taxometr.f;

import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.taxometr.TaximeterState;
import su.zenlebex.client258_XanDriver.taxometr.counters.TaxCounter;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class CounterUpdateTask extends PeriodicTask {

    TaximeterState state;
    /**
     * When true, and counters.fixCounter is not null, ticks under a fixed rate go to the fix
     * counter instead of the counter looked up by rate id.
     */
    private final boolean useFixCounter;

    /**
     * The task is built with catch-up on, so a delayed run calls onTick once for every whole
     * second that has passed.
     */
    public CounterUpdateTask(TaximeterState state, boolean useFixCounter, boolean chargeWaiting, long periodMillis) {
        super(periodMillis);
        this.state = state;
        this.useFixCounter = useFixCounter;
    }

    /**
     * На каждом тике обновляет счетчики времени таксометра
     */
    @Override
    public void onTick() {
        // The tick returns before the timestamp is written, so fixState.timestamp keeps the time
        // of the last tick that actually ran.
        if (state.fixState.isPaused()) {
            CrashlyticsLogger.logWarning("UpdateTimeTask", "Таксометр на паузе, ничего не делаем");
            return;
        }
        // помечаем время последнего тика по системным часам
        state.fixState.timestamp = System.currentTimeMillis();

        Rate rate = state.counters.rate;
        if (rate == null) {
            CrashlyticsLogger.logVerbose("UpdateTimeTask", "Не загружен тариф. игнорим таймер");
            return;
        }
        // A missing counter does not end the tick. Each step below checks it for null, so the
        // shared counts and the extra counters still advance.
        TaxCounter counter = state.counters.taxCounters.get(rate.getId());
        if (counter == null) {
            CrashlyticsLogger.logVerbose("UpdateTimeTask", "Счетчик для тарифа " + state.counters.rate.getName() + " еще не загужен");
        }

        // в режиме ожидания увеличиваем время ожидания
        if (state.counters.paused) {
            // count holds waiting seconds. PriceUpdateTask shows it as mm:ss, so 75 is shown as
            // 01:15.
            state.counters.count++;
            if (counter != null) counter.incWaitTime();
            for (int i = 0; i < state.counters.extraCounters.size(); i++) {
                TaxCounter extraCounter = state.counters.extraCounters.valueAt(i);
                // Extra counters are advanced only while their enabled flag is false, and the same
                // test is used for total and stand time below.
                if (!extraCounter.enabled) extraCounter.incWaitTime();
            }

            CrashlyticsLogger.logVerbose("skatService", "режим ожидания таксометра. время " + state.counters.count);
        } else {
            // stopCounter grows on every tick outside waiting mode, whether standing or moving. In
            // single-tariff mode PriceUpdateTask prices it with calcTimeAmount.
            state.counters.stopCounter++;

            // счетчики устанавливаем в зависимости от режима работы
            if (state.counters.rate.isFixed()) {
                if (state.counters.fixCounter != null && useFixCounter) {
                    state.counters.fixCounter.incTotalTime();
                } else {
                    if (counter != null) counter.incTotalTime();
                }
            } else {
                if (counter != null) counter.incTotalTime();
            }

            for (int i = 0; i < state.counters.extraCounters.size(); i++) {
                TaxCounter extraCounter = state.counters.extraCounters.valueAt(i);
                if (!extraCounter.enabled) extraCounter.incTotalTime();
            }

            // достигли порога тарифа - восстанавливаем счетчик бесплатного ожидания,
            // иначе уменьшаем его
            if (state.fixState.distance >= state.counters.rate.getWaitResetThreshold()) {
                state.fixState.setWaitCounter(state.counters.rate.getFreeWaitTime());
            } else {
                // This branch runs when fixState.distance is below the rate's reset threshold. The
                // counter stops at zero: with 300 free seconds, ten such ticks leave 290. A tick
                // at or above the threshold restores the full free wait time.
                if (state.fixState.getWaitCounter() > 0) {
                    state.fixState.decrementWaitCounter();
                }
            }

            // при активном фиксе считаем время стоянки
            if (state.fixState.isFixActive()) {
                // timeCounter counts stand seconds. PriceUpdateTask divides it by 60 to compare it
                // with the rate's free stand minutes.
                state.counters.timeCounter++;

                // счетчик времени стоянки
                {
                    if (state.counters.rate.isFixed()) {
                        if (state.counters.fixCounter != null && useFixCounter) {
                            state.counters.fixCounter.incStandTime();
                        } else {
                            if (counter != null) counter.incStandTime();
                        }
                    } else {
                        if (counter != null) counter.incStandTime();
                    }
                }
                // счетчики дополнительных услуг
                for (int i = 0; i < state.counters.extraCounters.size(); i++) {
                    TaxCounter extraCounter = state.counters.extraCounters.valueAt(i);
                    if (!extraCounter.enabled) extraCounter.incStandTime();
                }
            }
        }

    }

}
