/*
 * A TimerTask that passes its fixed callback id to a TimerListener when the timer fires.
 * Out-of-memory errors trigger a memory collection and other exceptions are printed, so no
 * exception leaves run.
 */
package unnamed;

import java.util.TimerTask;

import evdenix.EvdeNix;

public final class CallbackTask extends TimerTask {
    private TimerListener target;
    private int callbackId;

    public CallbackTask(TimerListener target, int callbackId) {
        this.target = target;
        this.callbackId = callbackId;
    }

    public final void run() {
        try {
            this.target.timerCallback(this.callbackId);
        } catch (OutOfMemoryError e) {
            EvdeNix.instance().collectMemory(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
