package common;

/** A unit of work for ThreadPool. */
public abstract class BaseTask implements Runnable {
}
