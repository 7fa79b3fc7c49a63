package by.fenrobex.rubies.e.gameservices;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Passes each finished snapshot task to owner.readSnapshot. The continuation result is
 * always null.
 */
public final class TaskContinuation implements Continuation {
    public final PlayGamesService owner;
    public TaskContinuation(PlayGamesService owner) {
        this.owner = owner;
    }
    @Override
    public final Object then(Task task) {
        owner.readSnapshot(task);
        return null;
    }
}
