package lotus.domino;

/**
 * Stand-in for the host API's checked exception.
 */
public class NotesException extends Exception {

	private static final long serialVersionUID = 1L;
}
