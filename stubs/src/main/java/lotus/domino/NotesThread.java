package lotus.domino;

/**
 * Stand-in for the host API's thread set-up: the stand-ins need no per-thread state, so both
 * calls do nothing.
 */
public class NotesThread {

	public static void sinitThread() {
	}

	public static void stermThread() {
	}
}
