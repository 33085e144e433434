/*
 * A pool of connections to the Rserve server on this machine (its default local port). get
 * hands out an idle connection or opens a new one; unget returns it to the pool.
 */
package gr.solnomex.lib.datavec.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

public final class CountDown {
    private static final Deque<RConnection> IDLE = new ArrayDeque<>();

    private CountDown() {
    }

    public static synchronized RConnection get() throws RserveException {
        while (!IDLE.isEmpty()) {
            RConnection c = IDLE.pop();
            if (c.isConnected()) return c;
        }
        return new RConnection();
    }

    public static synchronized void unget(RConnection c) {
        if (c != null && c.isConnected()) IDLE.push(c);
    }
}
