package common;

/** The location module's log: the SDK log under its own name. */
public class LocationLog extends Logger {
}
