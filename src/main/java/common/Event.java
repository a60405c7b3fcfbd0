package common;

/** Something that happened in the SDK, told to the registered listeners. */
public class Event {
    private final int type;

    public Event(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
