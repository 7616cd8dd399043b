/*
 * Checks how OFX statements are imported into a data folder. Files are copied into its ofx folder
 * and turned into per-account .tl files; repeats are skipped, same-named files are renamed, and
 * overlapping statements merge. Broken or non-OFX input is reported in the log. Bank statements
 * land under data/<bank id>/<account>.tl, and a card statement without a bank id lands directly
 * under data. Each test first sets Viewer.cfg through Fixture.config or Fixture.load, since
 * processOFXFiles works on that configuration. One test has a running instance receive file paths
 * from a second one over a loopback socket.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.swt.SWT;
import org.junit.Test;

public class ImportTest {
	/**
	 * Ledger balance 1,000.00 after transactions of -25.00 and 1,000.00, so the balance before
	 * them is 25.00, as parsesStatements checks.
	 */
	static final String BANK = Fixture.ofx("0001", "1111", "CAD", 1000.00, 20241210,
			"20241105,-25.00,T1,DR DOCTOR SMITH,VISIT",
			"20241120,1000.00,T2,PAYROLL,ACME");
	/**
	 * A null bank id makes this a credit card statement, stored as data/9999.tl with type
	 * CREDITCARD.
	 */
	static final String CARD = Fixture.ofx(null, "9999", "USD", -40.00, 20241210,
			"20241202,-40.00,C1,GROCER,FOOD");

	@Test
	public void importsBankAndCardStatementsOnce() throws Exception {
		File dir = Fixture.folder();
		// Each file gets its own new folder, so two different files can both be named stmt.ofx.
		File ofx = Fixture.write(new File(Fixture.folder(), "stmt.ofx"), BANK);
		File card = Fixture.write(new File(Fixture.folder(), "card.QFX"), CARD);
		File other = Fixture.write(new File(Fixture.folder(), "stmt.ofx"), BANK.replace("T2", "T3"));
		Fixture.config(dir);
		String[] log = Fixture.closeLog();
		// Only stmt.ofx and card.QFX count toward the two files processed; notes.txt is skipped
		// for its extension, and the upper-case QFX is still accepted.
		Viewer.processOFXFiles(new String[] { ofx.getPath(), card.getPath(), "notes.txt" });
		assertTrue(log[0], log[0].contains("Ignoring non ofx file:notes.txt"));
		assertTrue(log[0], log[0].contains("2 files processed"));

		File bankTl = new File(dir, "data/0001/1111.tl");
		Account acc = new Account();
		assertTrue(acc.load(bankTl.getPath(), null));
		assertEquals(2, acc.transactions.size());
		assertEquals("CAD", acc.currency);
		Account cardAcc = new Account();
		assertTrue(cardAcc.load(new File(dir, "data/9999.tl").getPath(), null));
		assertEquals("CREDITCARD", cardAcc.getVar(Account.Var.type, ""));

		// the same file again: already copied, nothing added; another file of that name: -1
		log = Fixture.closeLog();
		// The first path repeats an imported file and is reported as already copied. The second
		// shares its name but changes one transaction id, so it is kept as stmt-1.ofx and adds
		// only T3: transactions go from 2 to 3 and n_new becomes 1.
		Viewer.processOFXFiles(new String[] { ofx.getPath(), other.getPath() });
		assertTrue(log[0], log[0].contains("Already copied"));
		assertTrue(new File(dir, "ofx/stmt-1.ofx").exists());
		assertTrue(acc.load(bankTl.getPath(), null));
		assertEquals(3, acc.transactions.size());
		assertEquals("1", acc.getVar(Account.Var.n_new, ""));
	}

	@Test
	public void overlappingStatementsEndOnTheLaterLedgerBalance() throws Exception {
		File dir = Fixture.folder();
		// Both statements carry O2 and O3. The check below reads the second ledger balance,
		// 5170.53 - 30.00 = 5140.53, on the account's last day.
		Fixture.load(dir, Fixture.ofx("001", "11112222", "CAD", 5170.53, 20261210,
				"20261015,1215.63,O1,PAYROLL,ACME", "20261115,4000.00,O2,PAYROLL,ACME", "20261202,-45.10,O3,GROCER,FOOD"));
		Fixture.load(dir, Fixture.ofx("001", "11112222", "CAD", 5140.53, 20261214,
				"20261115,4000.00,O2,PAYROLL,ACME", "20261202,-45.10,O3,GROCER,FOOD", "20261212,-30.00,O4,BANK,FEE"));
		Account acc = new Account();
		assertTrue(acc.load(new File(dir, "data/001/11112222.tl").getPath(), null));
		assertEquals(5140.53, acc.getDay(new SimpleCalendar(acc.max_date)).balance, 0.001);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void secondInstanceHandsItsFilesOver() throws Exception {
		Fixture.config(Fixture.folder());
		// Binding to port 0 obtains a free port number, and the socket is closed again so the
		// listener can take that port.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		Viewer.cfg.port = free.getLocalPort();
		free.close();
		// With no files given, this call ends up listening on cfg.port, as the connections below
		// show.
		Viewer.checkSingleInstance(new String[0]);
		// a client that resets its connection doesn't stop the listener
		java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), Viewer.cfg.port);
		// Linger with a zero timeout makes close send a reset instead of a normal close.
		s.setSoLinger(true, 0);
		s.close();
		s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), Viewer.cfg.port);
		// Paths are separated by newlines; the empty line adds no entry, as the expected two-item
		// list shows.
		s.getOutputStream().write("/tmp/a.ofx\n\nb.qfx\n".getBytes());
		s.close();
		java.lang.reflect.Field f = Viewer.class.getDeclaredField("files2process");
		f.setAccessible(true);
		java.util.List<String> files = (java.util.List<String>) f.get(null);
		// Polls up to 100 times at 20 ms, about two seconds, because the list is filled on the
		// listener's own thread.
		for (int i = 0; i < 100 && files.size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals("[/tmp/a.ofx, b.qfx]", files.toString());
		// Clearing the list and closing the static server socket keep this test's state out of
		// later tests that share Viewer's static fields.
		files.clear();
		f = Viewer.class.getDeclaredField("serverSocket");
		f.setAccessible(true);
		((java.net.ServerSocket) f.get(null)).close();
	}

	@Test
	public void reloadWithoutTheOfxFolderKeepsTheAccounts() throws Exception {
		File dir = Fixture.folder();
		Fixture.load(dir, BANK);
		Fixture.startMain(dir);
		// The ofx folder has to be emptied first, or deleting it fails.
		for (File f : new File(dir, "ofx").listFiles()) {
			f.delete();
		}
		new File(dir, "ofx").delete();
		// The answer is queued for the question the reload asks. The log then shows nothing
		// reprocessed, yet account 1111 is still listed.
		Fixture.answer(SWT.YES);
		String[] log = Fixture.closeLog();
		Fixture.click(Fixture.fileMenu("&Reload all OFX data"));
		assertTrue(log[0], log[0].contains("0 files processed"));
		assertEquals("1111", Viewer.accounts.get(0).id);
	}

	@Test
	public void brokenFileIsReported() throws Exception {
		Fixture.config(Fixture.folder());
		String[] log = Fixture.closeLog();
		Viewer.processOFXFiles(new String[] {
				Fixture.write(new File(Fixture.folder(), "bad.ofx"), BANK.replace("<TRNAMT>-25.00", "<TRNAMT>x")).getPath() });
		assertTrue(log[0], log[0].contains("Unable to load"));
		assertTrue(log[0], log[0].contains("0 files processed"));
	}

	@Test
	public void parsesStatements() throws Exception {
		// no <OFX>: nothing is loaded
		assertNull(OFXFile.load(Fixture.write(new File(Fixture.folder(), "a.ofx"), "hello\n").getPath()));

		// closed leaf tags, &amp; in names, the starting balance
		String xml = BANK.replace("<NAME>PAYROLL", "<NAME>A&amp;B</NAME>").replace("<MEMO>ACME", "<MEMO>ACME</MEMO>");
		OFXFile f = OFXFile.load(Fixture.write(new File(Fixture.folder(), "b.ofx"), xml).getPath());
		OFXFile.OFXAccount a = f.getAccounts()[0];
		assertEquals("", f.warnings);
		assertEquals("A&B", a.transactions.get(1).name);
		assertEquals("ACME", a.transactions.get(1).memo);
		assertEquals(20241210, a.balance_date);
		// The starting balance is the ledger balance less the statement's transactions: 1000.00 -
		// (1000.00 - 25.00) = 25.00.
		assertEquals(25.00, a.start_balance, 0.001);

		// a statement without LEDGERBAL gives no account
		f = OFXFile.load(Fixture.write(new File(Fixture.folder(), "c.ofx"),
				BANK.replaceAll("(?s)<LEDGERBAL>.*</LEDGERBAL>\n", "")).getPath());
		// The file still counts as loaded; only the statement lacking a ledger balance is dropped.
		assertTrue(f.isLoaded());
		assertEquals(0, f.getAccounts().length);
	}
}
