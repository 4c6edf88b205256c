/* Stand-in for the host framework: the clock, and actions scheduled on a timer thread. */
package javax.baja.sys;

import java.util.Timer;
import java.util.TimerTask;

import javax.baja.log.Log;

public final class Clock
{
  public static long ticks() { return System.nanoTime() / 1000000L; }

  /**
   * Invokes the action on the component once the delay has passed, unless the ticket is cancelled
   * first or the component is no longer running.
   */
  public static Ticket schedule(final BComponent c, BRelTime delay, final Action a, final BValue arg)
  {
    Ticket t = new Ticket(new TimerTask()
    {
      public void run()
      {
        try { if (c.isRunning()) c.invoke(a, arg, null); }
        catch (Throwable e) { log.error("Scheduled action failed: " + a.getName(), e); }
      }
    });
    timer.schedule(t.task, Math.max(0, delay.getMillis()));
    return t;
  }

  public static class Ticket
  {
    Ticket(TimerTask task) { this.task = task; }
    public void cancel() { if (task != null) task.cancel(); }
    private final TimerTask task;
  }

  public static final Ticket expiredTicket = new Ticket(null);

  private static final Timer timer = new Timer("Clock", true);
  private static final Log log = Log.getLog("sys.clock");

  private Clock() {}
}
