/*
 * Static registry of countdown timers keyed by int ids from a shared GameUtil counter, each
 * holding a start time taken from NetTask.getElapsed and a duration. Callers start a timer, keep
 * its id and query progress or remaining time by that id. prune drops expired timers, after which
 * queries on their ids return -1. Times use the units of getElapsed, which secondsLeft treats as
 * milliseconds.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class TimerRegistry {
    private int duration;
    private long startTime;
    private static Hashtable timers = new Hashtable();
    private static GameUtil idSource = new GameUtil();

    private TimerRegistry(int duration) {
        this.duration = duration;
    }

    /**
     * Records the current elapsed time as the start and registers the timer under the next counter
     * value; the caller needs that id for every later query.
     */
    public static int start(int duration) {
        TimerRegistry timer = new TimerRegistry(duration);
        timer.startTime = NetTask.getElapsed();
        int id = TimerRegistry.idSource.nextCounter();
        TimerRegistry.timers.put(new Integer(id), timer);
        return id;
    }

    /**
     * Registers a timer, then uses restart to replace its start with the given time, so a start in
     * the past leaves the timer partly or fully elapsed right away. The start time is an int, so
     * only values that fit in an int can be given.
     */
    public static int startAt(int startTime, int duration) {
        int id = TimerRegistry.start(duration);
        TimerRegistry.restart(id, startTime, duration);
        return id;
    }

    /**
     * Unknown ids are ignored.
     */
    public static void cancel(int id) {
        TimerRegistry.timers.remove(new Integer(id));
        return;
    }

    public static void cancelAll() {
        TimerRegistry.timers.clear();
        return;
    }

    // Keeps only the timers that have not yet expired
    public static void prune() {
        Enumeration keys = TimerRegistry.timers.keys();
        Hashtable alive = new Hashtable();
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            TimerRegistry timer = (TimerRegistry) TimerRegistry.timers.get(key);
            if((NetTask.getElapsed() - timer.startTime) < ((long) timer.duration)) {
                alive.put(key, timer);
            }
        }
        TimerRegistry.timers = alive;
        return;
    }

    /**
     * Elapsed time times 100, divided by the duration, truncated and not clamped: 1000 of 4000
     * gives 25, and an expired timer that has not been pruned gives more than 100. A zero duration
     * makes the division throw ArithmeticException; an unknown id gives -1.
     */
    public static int progressPercent(int id) {
        TimerRegistry timer = (TimerRegistry) TimerRegistry.timers.get(new Integer(id));
        if(timer != null) {
            return (((int) (NetTask.getElapsed() - timer.startTime)) * 100) / timer.duration;
        }
        return -1;
    }

    /**
     * Remaining time divided by 1000, truncated toward zero: duration 4000 after 1500 gives 2500 /
     * 1000 = 2, and 500 past expiry gives -500 / 1000 = 0.
     */
    public static int secondsLeft(int id) {
        TimerRegistry timer = (TimerRegistry) TimerRegistry.timers.get(new Integer(id));
        if(timer != null) {
            return (timer.duration - ((int) (NetTask.getElapsed() - timer.startTime))) / 1000;
        }
        return -1;
    }

    /**
     * Remaining time without rounding; it turns negative once the timer runs past its duration
     * without being pruned.
     */
    public static int millisLeft(int id) {
        TimerRegistry timer = (TimerRegistry) TimerRegistry.timers.get(new Integer(id));
        if(timer != null) {
            return timer.duration - ((int) (NetTask.getElapsed() - timer.startTime));
        }
        return -1;
    }

    /**
     * Resets the start and duration of an existing timer while keeping its id; unknown ids are
     * ignored.
     */
    public static void restart(int id, int startTime, int duration) {
        TimerRegistry timer = (TimerRegistry) TimerRegistry.timers.get(new Integer(id));
        if(timer != null) {
            timer.startTime = ((long) startTime);
            timer.duration = duration;
        }
        return;
    }
}
