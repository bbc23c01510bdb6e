/*
 * Computes the fare on each tick from the shared TaximeterState and reports it to SkatService.
 * onTick picks the fixed or the meter calculation depending on whether the rate is fixed. It
 * stores the price in fixState.sum and the waiting amount in counters.totalSum, then applies the
 * order's markup and discount. It also builds the detail text and tariff labels, saves the final
 * figure in fixState.tariffSum and passes it, with the counter readings, to
 * notifyTaxometrFinished. Both price paths copy extra counters' totals into the order's extras.
 * Exceptions are caught and printed, so a failed tick does not stop the schedule.
 */
package su.zenlebex.client258_XanDriver.taxometr.f;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.service.SkatService;
import su.zenlebex.client258_XanDriver.taxometr.TaximeterState;
import su.zenlebex.client258_XanDriver.taxometr.counters.TaxCounter;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

import static java.lang.String.format;
import static java.math.BigDecimal.ZERO;

public class PriceUpdateTask extends PeriodicTask {
    /**
     * When set, the fare is taken from the fix counter and all per-rate counters instead of one
     * rate's formulas.
     */
    private final boolean multiMode;
    /**
     * For fixed rates, this flag decides whether stand and wait time are charged and gradation is
     * applied. When it is off, the tariff labels are replaced with the generic fixed label.
     */
    private final boolean chargeWaiting;
    private final TaximeterState state;
    private final SkatService service;
    /**
     * Only the currency string of this config is read; it is appended to the formatted amounts.
     */
    private final AppConfig currency;

    /**
     * Holds the fare in price and the waiting charge in waiting. Both are zero in the empty result
     * returned when there is no rate.
     */
    public class PriceResult {
        BigDecimal price = ZERO;
        BigDecimal waiting = ZERO;

        private PriceResult() {
        }

        private PriceResult(BigDecimal price, BigDecimal timeAmount, BigDecimal waiting) {
            this.price = price;
            this.waiting = waiting;
        }
    }

    public PriceUpdateTask(SkatService service,
                           TaximeterState state,
                           boolean multiMode,
                           boolean chargeWaiting,
                           long periodMillis) {
        super(periodMillis);
        this.service = service;
        this.state = state;
        this.multiMode = multiMode;
        this.chargeWaiting = chargeWaiting;

        // конфигурационные константы
        currency = AppConfig.getInstance(service);
    }

    /**
     * Расчет стоимости по фиксированному тарифу.
     * <p/>
     * Сумма заказа складывается из цены тарифа (или показаний фикс-счетчика в мультирежиме),
     * стоимости времени стоянки и стоимости ожидания.
     */
    private PriceResult calcFixedPrice(Rate rate) {
        // нет тарифа - нет работы
        if (rate == null) return new PriceResult();
        BigDecimal timeAmount = ZERO;
        BigDecimal waitAmount = ZERO;

        // если суммарное время стоянки меньше бесплатного - сообщаем, что его не считаем
        double standingMinutes = state.counters.timeCounter / 60.0 - rate.getFreeStandMinutes();
        if (standingMinutes < 0) {
            showMessage("Не считаем время стоянки: " + standingMinutes);
        }
        // Without chargeWaiting both amounts stay zero, so the fare is just the fixed price or the
        // fix counter total.
        if (chargeWaiting) {
            timeAmount = TaxCounter.calcStandAmount(state.counters.timeCounter, rate);
            waitAmount = TaxCounter.calcWaitAmount(state.counters.count, rate);
        }
        BigDecimal result;
        TaxCounter fixCounter = null;
        // In multi mode with a fix counter, stand time is not added separately: a counter total of
        // 500 and a wait charge of 40 give 540.
        if (multiMode && (fixCounter = state.counters.fixCounter) != null) {
            result = fixCounter.getTotal().add(waitAmount);
        } else {
            result = rate.getFixedPrice().add(timeAmount).add(waitAmount);
        }

        // вычисляем помимо основной стоимости дополнительные счетчики
        applyCounters();

        showMessage(format("Фиксированная цена: стоимость + стояночное время + временя ожидания: %s+%s+%s", result, timeAmount, waitAmount));
        // если фиксированная цена с платой за ожидание и градация включена
        // получаем градированную сумму и возвращаем ее
        if (chargeWaiting && rate.isGradationEnabled()) {
            // A zero gradation step skips rounding. onTick passes state.counters.rate as the
            // argument, so it is the same object used here.
            if (rate.getGradationStep().compareTo(ZERO) != 0) {
                result = state.counters.rate.applyGradation(result);
            }
        }
        return new PriceResult(result, timeAmount, waitAmount);
    }


    /**
     * Расчет стоимости по счетчикам: в режиме мультисчетчика или по одному тарифу
     */
    private PriceResult calcMeterPrice(Rate rate) {
        // нет тарифа - нет работы
        if (rate == null) return new PriceResult();

        BigDecimal timeAmount = ZERO;
        BigDecimal distanceAmount = ZERO;
        BigDecimal waitAmount = ZERO;
        BigDecimal result = ZERO;

        if (multiMode) {
            showMessage("Ведем расчет в режиме мультисчетчик");
            // текущая сумма = сумма посадки + показания фикс-счетчика + показания всех счетчиков
            result = state.counters.sum;
            TaxCounter fixCounter = state.counters.fixCounter;
            if (fixCounter != null) {
                result = result.add(fixCounter.getTotal());
            }

            for (int i = 0; i < state.counters.taxCounters.size(); i++) {
                TaxCounter counter = state.counters.taxCounters.valueAt(i);
                if (counter != null) {
                    distanceAmount = distanceAmount.add(counter.getDistanceAmount());
                    waitAmount = waitAmount.add(counter.getWaitAmount());
                    timeAmount = timeAmount.add(counter.getStandAmount());
                    result = result.add(counter.getTotal());
                }
            }

        } else {
            showMessage("Ведем расчет в режиме одного тарифа");
            // считаем по одному тарифу - это можно сделать сразу

            timeAmount = TaxCounter.calcStandAmount(state.counters.timeCounter, rate);
            // In single-tariff mode, the time charge for stopCounter, the distance charge,
            // counters.sum and the stand charge are summed: 60 + 200 + 100 + 20 gives 380.
            distanceAmount = TaxCounter.calcTimeAmount(state.counters.stopCounter, rate)
                    .add(TaxCounter.calcDistanceAmount((int) state.counters.distance, rate))
                    .add(state.counters.sum)
                    .add(timeAmount);
            waitAmount = TaxCounter.calcWaitAmount(state.counters.count, rate);
            result = distanceAmount;
        }

        // вычисляем помимо основной стоимости дополнительные счетчики
        applyCounters();

        // проверяем на минималку
        if (rate.hasMinPrice() && result.compareTo(rate.getMinPrice()) < 0) {
            // A result below the minimum is raised to the minimum before waiting is added. With a
            // minimum of 400 and a wait charge of 30, a result of 380 becomes 430 and a result of
            // 450 becomes 480.
            result = rate.getMinPrice().add(waitAmount);
        } else {
            result = result.add(waitAmount);
        }
        // lastSum is added after the minimum check, so it does not count toward reaching the
        // minimum, but it does go through gradation below.
        if (state.counters.lastSum != null) result = result.add(state.counters.lastSum);
        // если включена градация - отправляем результат в градированный режим
        if (rate.isGradationEnabled() && rate.getGradationStep().compareTo(ZERO) != 0) {
            result = state.counters.rate.applyGradation(result);
        }

        return new PriceResult(result, timeAmount, waitAmount);
    }

    /**
     * For each non-null extra counter, finds the order extra with the same id and sets its rate
     * price to the counter's total, stopping at the first match. Extras without a counter keep
     * their price. The list is written back to the order after each counter.
     */
    private void applyCounters() {
        // Заменяем в заказе цену доп услуг - на стоимость, рассчитанную счетчиками
        for (int i = 0; i < state.counters.extraCounters.size(); i++) {
            TaxCounter tc = state.counters.extraCounters.valueAt(i);
            if (tc != null) {
                int id = state.counters.extraCounters.keyAt(i);
                // update price
                for (OrderExtra oe : state.counters.extras) {
                    if (id == oe.getExtraId()) {
                        oe.setRatePrice(tc.getTotal());
                        break;
                    }
                }
                state.fixState.order.setExtras(state.counters.extras);
            }
        }
    }

    /**
     * На каждом тике считаем стоимость заезда и передаем ее сервису
     */
    @Override
    public void onTick() {
        try {
            // If no rate is loaded, the isFixed call below throws and the outer catch ends the
            // tick with a stack trace.
            Rate rate = state.counters.rate;
            Order order = state.fixState.order;

            // вначале всегда считаем стоимость. это нам потребуется
            if (rate.isFixed()) {
                PriceResult result = calcFixedPrice(rate);
                state.fixState.sum = result.price;
                // totalSum receives the waiting charge; it appears only in the debug line below.
                state.counters.totalSum = result.waiting;
            } else {
                PriceResult result = calcMeterPrice(rate);
                state.fixState.sum = result.price;
                state.counters.totalSum = result.waiting;
            }

            // From here on, distanceAmount holds the fare after markup. The discount is applied to
            // it later, just before it is reported.
            BigDecimal distanceAmount = order.applyMarkup(state.fixState.sum);
            String markupAmount = order.formatMarkup(state.fixState.sum);
            if (markupAmount != null) {
                markupAmount = format("%s: %s%s", CommonUtils.getStringRes(R.string.markup), markupAmount, currency.currency);
            }
            // The discount text is computed from the marked-up amount, not from the raw sum.
            String discountAmount = order.formatDiscountAmount(distanceAmount);
            if (discountAmount != null) {
                discountAmount = format("%s: %s%s", CommonUtils.getStringRes(R.string.discount), discountAmount, currency.currency);
            }
            // The undiscounted, marked-up price is listed only when a discount line exists.
            String rawAmount = discountAmount != null
                    ? format(CommonUtils.getStringRes(R.string.raw_price) + ": %.2f%s", order.applyMarkup(state.fixState.sum), currency.currency)
                    : null;

            // формируем описание состояния тарифа
            String fixedState = "-", standPercent = "-", markup = "-";
            // If building a label throws, the labels not yet set keep their "-" placeholders.
            try {
                fixedState = rate.getName();
                if (rate.isFixed() && fixedState == null) {
                    fixedState = service.getString(R.string.fixed);
                }

                standPercent = String.format("%s", rate.getStandPercent());
                markup = String.format("%s", rate.getMarkupPercent());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // A fixed rate without waiting charges always shows the generic fixed label with no
            // stand or markup percentages.
            if (!chargeWaiting && rate.isFixed()) {
                fixedState = service.getString(R.string.fixed);
                standPercent = "-";
                markup = "-";
            }

            String waiting = null;
            // время ожидания в формате мм:сс
            if (state.counters.count > 0) {
                int d = state.counters.count;

                // 125 waiting seconds become 02:05. Minutes are not capped, so 3700 becomes 61:40.
                int seconds = d % 60;
                int minutes = d / 60;

                waiting = String.format(CommonUtils.getStringRes(R.string.wait_time) + ": %02d:%02d", minutes, seconds);
            }

            // Absent lines are skipped; if all four are null, details is an empty string.
            String details = Joiner.on("\n").skipNulls()
                    .join(rawAmount, markupAmount, discountAmount, waiting);

            try {
                // Locale.ENGLISH keeps a dot as the decimal separator in the debug line.
                showMessage(String.format(Locale.ENGLISH, "distance: %.2f totalTime:%d-%d(%d) speed:%.1f waiting:%.2f (%.2f)",
                        (state.counters.distance), (state.counters.stopCounter), (state.counters.timeCounter),
                        state.fixState.getWaitCounter(), state.fixState.distance, rate.getWaitPrice(),
                        state.counters.totalSum));

                // скидку включаем перед отправкой - тариф остается неизменным
                if (order.getDiscount().signum() > 0) {
                    // Only fixState.tariffSum receives the discounted figure; fixState.sum stays
                    // undiscounted, and the next tick recomputes from the counters.
                    distanceAmount = order.applyDiscount(distanceAmount);
                }

                // таксометр обновил стоимость. сохраняем её для последующей отсылки на сервер
                state.fixState.tariffSum = distanceAmount;

                service.notifyTaxometrFinished(
                        state.fixState.isFixActive(),
                        state.fixState.isManualStop(),
                        state.counters.distance,
                        distanceAmount,
                        state.counters.timeCounter,
                        state.fixState.getWaitCounter(),
                        details,
                        state.fixState.distance,
                        state.counters.count,
                        state.counters.stopCounter,
                        state.fixState.isPaused(),
                        fixedState, standPercent, markup
                );
            } catch (Exception ex) {
                // A failure while reporting is caught here, so the counter dump below still runs.
                ex.printStackTrace();
            }

            // печатаем каунтеры для отладочных целей
            for (int i = 0; i < state.counters.taxCounters.size(); i++) {
                TaxCounter counter = state.counters.taxCounters.valueAt(i);
                if (counter != null) {
                    showMessage(counter.describe());
                }
            }

            showMessage("Посадка: " + state.counters.sum);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty hook that receives every debug text from this task; a subclass overrides it to show or
     * log them.
     */
    public void showMessage(String message) {
        // for overriding
    }
}
