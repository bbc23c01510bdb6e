/*
 * Runs onTick on a Handler bound to a looper, the main looper unless one is given. It reschedules
 * itself so that ticks follow whole seconds measured with System.nanoTime, instead of drifting
 * with the Handler's delays. The first run records a time mark and ticks once. Each later run
 * counts the whole seconds since the mark, moves the mark forward by that many seconds and
 * shortens the next delay by the leftover milliseconds. Exceptions from onTick are printed and do
 * not stop the schedule.
 */
package su.zenlebex.client258_XanDriver.taxometr.f;

import android.os.Handler;
import android.os.Looper;

public abstract class PeriodicTask implements Runnable {
    private final Handler handler;
    /**
     * Every constructor overwrites this default with its own argument.
     */
    private long periodMillis = 1000;
    private boolean started = false;
    private boolean paused = false;
    private boolean catchUp = true;
    /**
     * Time mark from System.nanoTime. It advances only by whole seconds, so the fractional
     * remainder carries over to the next run.
     */
    private long lastNanos;

    public PeriodicTask(long periodMillis) {
        this(true, periodMillis, Looper.getMainLooper());
    }
    public PeriodicTask(boolean catchUp, long periodMillis) {
        this(catchUp, periodMillis, Looper.getMainLooper());
    }

    public PeriodicTask(boolean catchUp, long periodMillis, Looper looper) {
        this.periodMillis = periodMillis;
        this.catchUp = catchUp;
        handler = new Handler(looper);
    }

    public abstract void onTick();

    /**
     * With immediate set, the first tick runs synchronously on the caller's thread; otherwise the
     * first run is posted after periodMillis. If the task is already started, the call only clears
     * paused.
     */
    public void start(boolean immediate){
        paused = false;
        if (!started){
            if (immediate) {
                run();
            } else {
                handler.postDelayed(this, periodMillis);
            }
        }
    }

    /**
     * A run that is already posted still fires, but it returns at the paused check without
     * reposting. Clearing started makes the next start treat the following run as a fresh first
     * tick.
     */
    public void stop(){
        paused = true;
        started = false;
    }

    @Override
    public void run() {
        if (paused) return;
        long offset = periodMillis;
        if (started) {
            long nowNano = System.nanoTime();
            // догоняем потерянные милисекунды
            // целое число секунд прошло между текущим и предыдущим запуском
            long secondsPassed = (nowNano - lastNanos) / 1000000000;
            // сдвигаем отметку на целые секунды, а дробный остаток вычитаем из задержки следующего тика
            // помним, что при делении целых, дробная часть теряется
            lastNanos = lastNanos + (1000000000L * secondsPassed);
            // Example with periodMillis 1000: a run arriving 2300 ms after the mark gets
            // secondsPassed 2 and moves the mark by 2 s, leaving 300 ms, so the next delay is 700
            // ms. A run arriving after only 800 ms leaves the mark unchanged, ticks nothing and
            // waits 200 ms.
            offset -= (nowNano - lastNanos) / (1000 * 1000);

            // In the example above, catch-up calls onTick twice; without catch-up it is called
            // once.
            if (catchUp){
                // вызываем тик за каждую прошедшую секунду
                while (secondsPassed > 0){
                    try {
                        onTick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    secondsPassed--;
                }
            } else if (secondsPassed > 0){
                // прошло больше секунды с прошлого тика
                try {
                    onTick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // This is the first run after construction or after stop. Here the full periodMillis
            // is used as the delay.
            lastNanos = System.nanoTime();
            started = true;
            try {
                onTick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This check is repeated after the ticks so that stop called from inside onTick prevents
        // the repost.
        if (!paused) {
            handler.postDelayed(this, offset);
        }
    }

}
