/*
 * Tracks the current State of a small state machine and reports each change through the owner's
 * onStateExit and changeState callbacks. Events are tokens looked up with State.getNext:
 * handleEvent applies one at once, schedule sets up one delayed event that update fires, and push
 * and pop move through a history stack.
 */
import java.util.Vector;

public class Navigator {
    private State current;
    private long timer;
    private long elapsedTime;
    private Object pendingEvent;
    private InputHandler owner;
    private Vector history;

    public Navigator(InputHandler inputHandler) {
        this.owner = inputHandler;
        this.current = null;
        this.timer = 0L;
        this.elapsedTime = 0L;
        this.pendingEvent = null;
        this.history = new Vector();
    }

    public void setCurrent(State state) {
        if (this.current != null && this.owner != null) {
            this.owner.onStateExit(this.current);
        }
        this.timer = 0L;
        this.elapsedTime = 0L;
        this.pendingEvent = null;
        this.current = state;
        if (this.owner != null) {
            this.owner.changeState(this.current);
        }
    }

    /**
     * Time builds up only while an event is pending, and the event fires once elapsed is strictly
     * greater than the delay: with schedule(100) and updates of 50, it fires on the third update,
     * at 150.
     */
    public void update(long delta) {
        if (this.pendingEvent != null) {
            this.elapsedTime += delta;
            if (this.elapsedTime > this.timer) {
                Object event = this.pendingEvent;
                this.pendingEvent = null;
                this.handleEvent(event);
            }
        }
    }

    /**
     * Replaces any pending event and starts the countdown again.
     */
    public void schedule(long delay, Object event) {
        this.elapsedTime = 0L;
        this.timer = delay;
        this.pendingEvent = event;
    }

    public void handleEvent(Object event) {
        this.replaceState(this.current, this.current.getNext(event));
    }

    /**
     * A move to the same state does nothing; otherwise the exit callback runs before the entry
     * callback.
     */
    public void replaceState(State from, State to) {
        if (from != to) {
            this.current = to;
            if (this.owner != null) {
                this.owner.onStateExit(from);
                this.owner.changeState(to);
            }
        }
    }

    /**
     * Records the current state even when the event does not change it; changeState runs, but
     * onStateExit does not.
     */
    public void push(Object event) {
        this.history.addElement(this.current);
        State previous = this.current;
        State next = previous.getNext(event);
        if (previous != next) {
            this.current = next;
            if (this.owner != null) {
                this.owner.changeState(next);
            }
        }
    }

    /**
     * Needs an earlier push, since lastElement throws on an empty history. Only onStateExit runs;
     * changeState is not called for the restored state.
     */
    public void pop() {
        State state = (State)this.history.lastElement();
        this.history.removeElementAt(this.history.size() - 1);
        State previous = this.current;
        State restored = state;
        if (previous != restored) {
            this.current = restored;
            if (this.owner != null) {
                this.owner.onStateExit(previous);
            }
        }
    }

    public State getCurrent() {
        return this.current;
    }
}
