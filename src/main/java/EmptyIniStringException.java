/**
 * EmptyIniStringException is thrown when a key is not found from the ini file
 * or its value cannot be read.
 */
public class EmptyIniStringException extends Exception {

	public EmptyIniStringException(String message) {
		super(message);
	}
}
