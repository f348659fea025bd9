/*
 * Handles keystrokes typed into a shell prompt's edit field. The up and down arrows step through
 * the shell's command history, and tab asks the shell to complete the current text. The shell,
 * edit field and label must all be set before keys arrive, because each handled key calls into
 * them. Every other key is passed back unchanged for normal editing.
 */
package other;

import net.wimpi.telnetd.io.BasicTerminalIO;
import net.wimpi.telnetd.io.toolkit.BufferOverflowException;
import net.wimpi.telnetd.io.toolkit.Editfield;
import net.wimpi.telnetd.io.toolkit.InputFilter;
import net.wimpi.telnetd.io.toolkit.Label;

import java.io.IOException;

import shell.MyShell;

public class TabFilter implements InputFilter {

	private MyShell mysh = null;
	private Editfield myED = null;
	private Label myLB = null;

	public Label getMyLB() {
		return myLB;
	}


	public void setMyLB(Label myLB) {
		this.myLB = myLB;
	}


	public Editfield getMyED() {
		return myED;
	}


	public void setMyED(Editfield myED) {
		this.myED = myED;
	}


	public MyShell getMysh() {
		return mysh;
	}


	public void setMysh(MyShell mysh) {
		this.mysh = mysh;
	}


	@Override
	public int filterInput(int key) throws IOException {

		String cmd = null;
		switch(key) {
			case BasicTerminalIO.UP: // cursor up: previous history entry
				cmd = mysh.getPrevCommand();
				if(cmd!=null) {
					try {
						myED.setValue(cmd);
					} catch (BufferOverflowException e) {
						e.printStackTrace();
					}
				}

				// Returning INPUT_HANDLED keeps the arrow key out of the field's text; when
				// history has no earlier entry the field is left as it was.
				return INPUT_HANDLED; //continue to bypass this key

			case BasicTerminalIO.DOWN: // cursor down: next history entry

				cmd = mysh.getNextCommand();
				if(cmd!=null) {
					try {
						myED.setValue(cmd);
					} catch (BufferOverflowException e) {
						e.printStackTrace();
					}
				}
				return INPUT_HANDLED; //continue to bypass this key

			case BasicTerminalIO.TABULATOR: // tab: auto-complete
				 cmd = myED.getValue();
				 if(cmd!=null && !cmd.isEmpty()) {
					 // Empty text is never completed; the shell may redraw the label and rewrite
					 // the field.
					 mysh.autoCompleteCommand(cmd,myLB,myED);
				 }

				 return INPUT_HANDLED;
			default:
				return key;
		}

	}

}
