package task;

/**
 * Task states as ints; a new task's state field starts at 0, which is START.
 */
public class TaskState {

	public static final int START = 0;

	public static final int STOP = 1;

	public static final int ERROR = 2;

	public static final int DONE = 3;
}
