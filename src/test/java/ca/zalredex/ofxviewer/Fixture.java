package ca.zalredex.ofxviewer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Test helpers: the one Display, statements and data folders that the tests make, the main window
 * as Viewer.startApp builds it once the registration check has passed, and answers to dialogs.
 */
class Fixture {
	static final Display display = Viewer.display = new Display();
	static final File home = new File(System.getProperty("user.home"));
	/** Texts of the message boxes answered so far. */
	static final Vector<String> messages = new Vector<String>();
	static Object answered;
	static int folders = 0;

	/**
	 * A bank statement, or a credit-card one when bankId is null. Each transaction is
	 * "date,amount,id,name,memo".
	 */
	static String ofx(String bankId, String acctId, String ccy, double ledger, int asOf, String... trs) {
		boolean bank = bankId != null;
		String s = "OFXHEADER:100\nDATA:OFXSGML\n\n<OFX>\n"
			+ (bank ? "<BANKMSGSRSV1>\n<STMTTRNRS>\n<STMTRS>\n" : "<CREDITCARDMSGSRSV1>\n<CCSTMTTRNRS>\n<CCSTMTRS>\n")
			+ "<CURDEF>" + ccy + "\n"
			+ (bank ? "<BANKACCTFROM>\n<BANKID>" + bankId + "\n<ACCTID>" + acctId + "\n<ACCTTYPE>CHECKING\n</BANKACCTFROM>\n"
					: "<CCACCTFROM>\n<ACCTID>" + acctId + "\n</CCACCTFROM>\n")
			+ "<BANKTRANLIST>\n";
		for (String tr : trs) {
			String[] f = tr.split(",", -1);
			s += "<STMTTRN>\n<TRNTYPE>OTHER\n<DTPOSTED>" + f[0] + "120000\n<TRNAMT>" + f[1] + "\n<FITID>" + f[2]
				+ "\n<NAME>" + f[3] + "\n<MEMO>" + f[4] + "\n</STMTTRN>\n";
		}
		return s + "</BANKTRANLIST>\n<LEDGERBAL>\n<BALAMT>" + ledger + "\n<DTASOF>" + asOf + "\n</LEDGERBAL>\n"
			+ (bank ? "</STMTRS>\n</STMTTRNRS>\n</BANKMSGSRSV1>\n" : "</CCSTMTRS>\n</CCSTMTTRNRS>\n</CREDITCARDMSGSRSV1>\n")
			+ "</OFX>\n";
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	/** A new empty folder under the test home. */
	static File folder() {
		File f = new File(home, "t" + (++folders) + "-" + System.nanoTime());
		f.mkdirs();
		return f;
	}

	/** The settings file that a first run leaves: licence agreed, data in ofxDir. */
	static void settings(File ofxDir) {
		Properties p = new Properties();
		p.put("licenseConfirmed", "true");
		p.put("ofxDir", ofxDir.getAbsolutePath());
		Config.saveProperties(Config.rcFileName, p);
	}

	/** The settings over ofxDir, loaded as the program loads them. */
	static void config(File ofxDir) {
		settings(ofxDir);
		Viewer.cfg = new Config(display, Config.rcFileName);
	}

	/** Imports the statements into ofxDir's data folder, as a start with them named does. */
	static void load(File ofxDir, String... statements) throws Exception {
		config(ofxDir);
		String[] names = new String[statements.length];
		for (int i = 0; i < statements.length; i++) {
			names[i] = write(new File(folder(), "s" + i + ".ofx"), statements[i]).getAbsolutePath();
		}
		closeLog();
		Viewer.processOFXFiles(names);
	}

	/** Closes the processing log window once it is done, and gives its text. */
	static String[] closeLog() {
		final String[] log = new String[1];
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					String text = s.getText().startsWith("OFXViewer -- OFX processing log")
						? ((org.eclipse.swt.custom.StyledText) s.getChildren()[0]).getText() : "";
					if (text.contains("Processing complete.") && inOwnLoop()) {
						log[0] = text;
						s.dispose();
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
		return log;
	}

	/** The main window over ofxDir, built as Viewer.startApp builds it after checkRegistration. */
	static void startMain(File ofxDir) throws Exception {
		settings(ofxDir);
		if (Viewer.mainShell != null) {
			Viewer.mainShell.dispose();
		}
		Shell shell = Viewer.mainShell = new Shell(display);
		if (Viewer.clipboard == null) {
			Viewer.clipboard = new Clipboard(display);
		}
		Viewer.menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(Viewer.menuBar);
		Viewer.shellImage = new Image(display, "images/ofx-icon.png");
		Viewer.editImage = new Image(display, "images/down.gif");
		Viewer.cfg = new Config(display, Config.rcFileName);
		Viewer.categories = Category.loadCategories(Viewer.cfg.categoriesFileName);
		Viewer.noteSet = null;
		Viewer.accounts = Account.loadAccounts(Viewer.cfg.dataDirName, Viewer.categories);
		Viewer.visibleAccounts = new Vector<Account>();
		shell.setLayout(new GridLayout());
		Viewer.createFileMenu(Viewer.menuBar);
		Method help = Viewer.class.getDeclaredMethod("createHelpMenu", Menu.class);
		help.setAccessible(true);
		help.invoke(null, Viewer.menuBar);
		Viewer.navBar = new Composite(shell, SWT.NONE);
		Viewer.navBar.setLayout(new RowLayout());
		Viewer.accCombo = new Combo(Viewer.navBar, SWT.DROP_DOWN | SWT.READ_ONLY);
		Viewer.updateAccountCombo();
		Viewer.displayPage = new Composite(shell, SWT.BORDER);
		Viewer.displayPage.setLayoutData(new GridData(GridData.FILL_BOTH));
		Viewer.createHomePage(Viewer.displayPage);
		Viewer.status = new Text(shell, SWT.BORDER);
		Viewer.status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		shell.setSize(1000, 700);
		shell.open();
	}

	/** The log of the given accounts, as the home page's links open it. */
	static AccountViewer view(Account... accs) {
		Vector<Account> v = new Vector<Account>();
		for (Account a : accs) {
			v.add(a);
		}
		return Viewer.accountViewer = new AccountViewer(Viewer.cfg, Viewer.displayPage, v);
	}

	static Account account(String id) {
		for (Account a : Viewer.accounts) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Whether the running timer was called from a dialog's own event loop, not from the loop that
	 * Shell.setVisible runs while the shell is being mapped, before the dialog's next lines ran.
	 */
	static boolean inOwnLoop() {
		StackTraceElement[] st = new Throwable().getStackTrace();
		int i = 0;
		while (!st[i].getMethodName().equals("timerProc")) {
			i++;
		}
		while (st[++i].isNativeMethod()) {
		}
		return !st[i].getClassName().equals(Shell.class.getName());
	}

	/** Runs action on the first visible shell with this title, once it waits in its event loop. */
	static void onShell(final String title, final Consumer<Shell> action) {
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (s.isVisible() && title.equals(s.getText()) && inOwnLoop()) {
						action.accept(s);
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
	}

	/** Answers the next native message box with the response (SWT.YES, SWT.NO, SWT.OK). */
	static void answer(final int response) {
		display.timerExec(50, new Runnable() {
			public void run() {
				Object d = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (!(d instanceof MessageBox) || d == answered || !inOwnLoop()) {
					display.timerExec(50, this);
					return;
				}
				answered = d;
				messages.add(((MessageBox) d).getMessage());
				try {
					Field handle = MessageBox.class.getDeclaredField("handle");
					handle.setAccessible(true);
					OS.g_signal_emit_by_name(handle.getLong(d), "response\0".getBytes(), (long) response);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Fills the Prompt dialog titled title with value and presses Enter. */
	static void prompt(String title, final String value) {
		onShell(title, s -> {
			Text t = find(s, Text.class, null);
			t.setText(value);
			t.notifyListeners(SWT.DefaultSelection, new Event());
		});
	}

	/** The first widget of the type under c whose text is text (any text when null). */
	static <T extends Control> T find(Composite c, Class<T> type, String text) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T t = find((Composite) child, type, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static String textOf(Control c) {
		try {
			return (String) c.getClass().getMethod("getText").invoke(c);
		} catch (Exception e) {
			return null;
		}
	}

	static void click(Widget w) {
		w.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * A real click of the first mouse button in the middle of the area r of c, once the window is
	 * drawn as the user sees it; waits for the click to arrive.
	 */
	static void mouseClick(Control c, Rectangle r) {
		final boolean[] done = new boolean[1];
		Listener up = e -> done[0] = true;
		c.addListener(SWT.MouseUp, up);
		while (display.readAndDispatch()) {
		}
		Point p = c.toDisplay(r.x + r.width / 2, r.y + r.height / 2);
		Event e = new Event();
		e.type = SWT.MouseMove;
		e.x = p.x;
		e.y = p.y;
		display.post(e);
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			e = new Event();
			e.type = type;
			e.button = 1;
			display.post(e);
		}
		for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end;) {
			display.readAndDispatch();
		}
		c.removeListener(SWT.MouseUp, up);
	}

	/** Follows the link with this text, as a click on it does. */
	static void follow(Link link, String text) {
		Event e = new Event();
		e.text = text;
		link.notifyListeners(SWT.Selection, e);
	}

	static MenuItem item(Menu menu, String text) {
		for (MenuItem mi : menu.getItems()) {
			if (mi.getText().startsWith(text)) {
				return mi;
			}
		}
		return null;
	}

	static MenuItem fileMenu(String text) {
		return item(Viewer.menuBar.getItems()[0].getMenu(), text);
	}

	/** The transaction menu of the viewer after a right click on the selected rows. */
	static Menu contextMenu(AccountViewer v) throws Exception {
		Event e = new Event();
		e.button = 3;
		v.table.notifyListeners(SWT.MouseDown, e);
		return popup("Edit");
	}

	/** The newest pop-up menu of the main window that holds an item with exactly this text. */
	static Menu popup(String text) throws Exception {
		Field f = Decorations.class.getDeclaredField("menus");
		f.setAccessible(true);
		Menu found = null;
		for (Menu m : (Menu[]) f.get(Viewer.mainShell)) {
			for (int i = 0; m != null && !m.isDisposed() && i < m.getItemCount(); i++) {
				if (m.getItem(i).getText().equals(text)) {
					found = m;
				}
			}
		}
		found.setVisible(false);
		return found;
	}

	static Button check(Composite c, Object data) {
		for (Control child : c.getChildren()) {
			if (child instanceof Button && child.getData() == data) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button b = check((Composite) child, data);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
