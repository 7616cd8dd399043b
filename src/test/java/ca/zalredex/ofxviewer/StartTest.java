/*
 * Checks the start-up dialogs. The licence dialog shows license.txt and returns true only when
 * agreed. The data-directory dialog refuses a missing path and a plain file and stays open.
 * Registration keys of the wrong form are rejected.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class StartTest {
	static final String TITLE = "OFXViewer License Agreement";

	/**
	 * The handler copies the dialog's text into text[0] and presses the named button; the one-slot
	 * array lets the lambda hand the text back.
	 */
	static boolean license(final String button, final String[] text) {
		Fixture.onShell(TITLE, s -> {
			text[0] = Fixture.find(s, Text.class, null).getText();
			Fixture.click(Fixture.find(s, Button.class, button));
		});
		return MiSWT.licenseAgreement(TITLE, null, "license.txt");
	}

	@Test
	public void licenseIsReadFromTheFileAndMustBeAgreed() throws Exception {
		String[] text = new String[1];
		assertTrue(license("I agree", text));
		assertEquals(Fixture.read(new File("license.txt")), text[0]);
		assertFalse(license("Cancel", text));
	}

	@Test
	public void dataDirectoryMustBeAnExistingFolder() throws Exception {
		Fixture.config(Fixture.folder());
		final File file = Fixture.write(new File(Fixture.folder(), "file"), "x");
		final boolean[] open = new boolean[1];
		Fixture.onShell("Data Directory Setup", s -> {
			Text dir = Fixture.find(s, Text.class, null);
			Button ok = Fixture.find(s, Button.class, "Ok");
			dir.setText(new File(file.getParentFile(), "missing").getPath());
			// Each refused Ok raises a message box, so an OK answer is queued before each click.
			Fixture.answer(SWT.OK);
			Fixture.click(ok);
			dir.setText(file.getPath());
			Fixture.answer(SWT.OK);
			Fixture.click(ok);
			// Read before Cancel: after two refused Ok clicks the dialog must still be open.
			open[0] = !s.isDisposed();
			Fixture.click(Fixture.find(s, Button.class, "Cancel"));
		});
		assertFalse(MiSWT.editDataDir(Viewer.cfg, true));
		assertTrue(open[0]);
		// The last two messages appear in click order: first the missing folder, then the plain
		// file.
		assertEquals("The directory doesn't exist!\nUse 'Browse' to create and choose one.\n", Fixture.messages.get(Fixture.messages.size() - 2));
		assertEquals("The specified location is not a directory!", Fixture.messages.lastElement());
	}

	@Test
	public void wrongRegistrationKeysAreRefused() {
		assertFalse(Viewer.RegKey.isValidKey("REGISTRATION-KEY"));
		assertFalse(Viewer.RegKey.isValidKey("ABCDEFGHIJKLM"));
		// genNDays returns -1 for this key, the same one that isValidKey refuses above.
		assertEquals(-1, Viewer.RegKey.genNDays("ABCDEFGHIJKLM"));
	}
}
