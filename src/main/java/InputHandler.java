/**
 * Told by a Navigator when its state is entered and left.
 */
public interface InputHandler {
    public void changeState(State state);

    public void onStateExit(State state);
}
