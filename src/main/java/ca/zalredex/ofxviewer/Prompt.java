/*
 * Modal single-line input dialog with a prompt label, a text field and an optional second label
 * beneath it. The constructor builds and positions the shell without showing it. open() then shows
 * it and runs the event loop until pressing Enter in the field stores its text and disposes the
 * shell.
 */
package ca.zalredex.ofxviewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Prompt {
	private Shell shell;
	private Text  text;
	private String return_val;
	/**
	 * hide masks the typed characters with '*'. The prompt labels wrap at a width hint of 500
	 * pixels.
	 */
	Prompt(Shell parent_shell, Image img, String title, String prompt, String prompt2, String init, boolean hide)
	{
		shell = new Shell(parent_shell, SWT.TITLE | SWT.APPLICATION_MODAL); 	// modal

		shell.setText(title);
		if (img != null)
			shell.setImage(img);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10; gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		shell.setLayout(gridLayout);
		Label lbl = new Label(shell, SWT.NONE | SWT.WRAP);
		lbl.setText(prompt);
		GridData gridData = new GridData();
		gridData.widthHint = 500;
		lbl.setLayoutData(gridData);
		text = new Text(shell, SWT.BORDER);
		text.setText(init);
		if (hide)
			text.setEchoChar('*');
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		if (prompt2 != null) {
			lbl = new Label(shell, SWT.NONE | SWT.WRAP);
			lbl.setText(prompt2);
			gridData = new GridData();
			gridData.widthHint = 500;
			lbl.setLayoutData(gridData);
		}
		text.addSelectionListener(new SelectionAdapter () {
			// widgetDefaultSelected fires when Enter is pressed in the field. It is the only path
			// that sets a non-null result.
			public void widgetDefaultSelected(SelectionEvent e) { return_val = text.getText(); shell.dispose(); }
		});

		// Center the dialog relative to the parent shell with its border
		Point dim = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setLocation(MiSWT.centerLoc(parent_shell, dim));
		shell.setSize(dim);
	}
	public String open() {
		// Reset, so any other way of disposing the shell returns null.
		return_val = null;
		shell.setVisible(true);
		text.setFocus();
		// The initial text is selected, so typing replaces it.
		text.setSelection(0, text.getText().length());
		Display display = shell.getDisplay();
		while (! shell.isDisposed ())
			if (! display.readAndDispatch ()) display.sleep ();

		return return_val;
	}
}
