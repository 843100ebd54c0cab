/*
 * Wraps a deferred call as a Runnable. It captures a ReportScreen, a screen, a Random and a
 * ServerAddress when created, and each time run executes it passes those same four objects to
 * ReportScreen.duplicateServer. It keeps no other state, and the captured references stay
 * reachable for as long as the task is held.
 */
package app.admission;

import app.model.ServerAddress;
import java.util.Random;
import ui.Screen;

final class ForwardingTask implements Runnable {

    private final ReportScreen owner;
    private final Screen frame;
    private final Random random;
    private final ServerAddress listener;

    private ForwardingTask(final ReportScreen owner,
                           final Screen frame,
                           final Random random,
                           final ServerAddress listener) {

        this.owner = owner;
        this.frame = frame;
        this.random = random;
        this.listener = listener;

    }

    public static Runnable create(final ReportScreen owner,
                                  final Screen frame,
                                  final Random random,
                                  final ServerAddress listener) {

        return new ForwardingTask(owner, frame, random, listener);

    }

    @Override
    public void run() {

        owner.duplicateServer(frame, random, listener);

    }

}
