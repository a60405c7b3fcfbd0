package common;

/** The reflow's log: the SDK log under its own name. */
public class ReflowLog extends Logger {
}
