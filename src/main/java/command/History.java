package command;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines typed in one console session, walked with the Up and Down keys. The cursor stands
 * after the last line until movePrevious moves it back.
 */
public class History {

	private List<String> lines = new ArrayList<String>();

	private int maxSize = 500;

	private int index;

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void addToHistory(String line) {
		lines.add(line);
		while (lines.size() > maxSize) {
			lines.remove(0);
		}
	}

	public void moveToEnd() {
		index = lines.size();
	}

	public boolean movePrevious() {
		if (index <= 0) {
			return false;
		}
		index--;
		return true;
	}

	public boolean moveNext() {
		if (index >= lines.size() - 1) {
			return false;
		}
		index++;
		return true;
	}

	public String current() {
		if (index < 0 || index >= lines.size()) {
			return null;
		}
		return lines.get(index);
	}
}
