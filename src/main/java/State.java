import java.util.Hashtable;

/**
 * A state of a Navigator: maps events to the states they lead to.
 */
public class State {
    private Hashtable transitions = new Hashtable();

    public void addTransition(Object event, State next) {
        this.transitions.put(event, next);
    }

    /**
     * An event with no transition leaves the state as it is.
     */
    public State getNext(Object event) {
        State next = (State)this.transitions.get(event);
        return next == null ? this : next;
    }
}
