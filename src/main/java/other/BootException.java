package other;

public class BootException extends Exception {

	private static final long serialVersionUID = 1L;

	public BootException(String msg) {
		super(msg);
	}
}
