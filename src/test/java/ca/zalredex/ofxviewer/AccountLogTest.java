/*
 * Drives the account log viewer over the BANK statement and ImportTest's card statement. It checks
 * the rows, totals, duplicate marks, month statistics, note editing, the context menu and HTML
 * export. setUp writes two categories, imports both statements, builds the main window and names
 * the accounts; Fixture.view needs that window's display page, so setUp must run first. rows
 * flattens table_data into strings so a whole log compares as one string, while tr and select find
 * a row by its OFX id.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class AccountLogTest {
	/**
	 * Ledger 930.00 is the balance after the last transaction, and the expected balances work back
	 * from it. They are 930 after the doctor, 950 after the grocer, 990 after payroll, and -10
	 * after the Dec 2023 coffee (990 - 1000).
	 */
	static final String BANK = Fixture.ofx("0003", "3333", "CAD", 930.00, 20241210,
			"20231215,-10.00,D2,COFFEE,SHOP",
			"20240110,1000.00,D3,PAYROLL,ACME",
			"20241202,-40.00,D1,GROCER,FOOD",
			"20241203,-20.00,D4,DR DOCTOR SMITH,VISIT");
	File dir;
	Account bank, card;

	@Before
	public void setUp() throws Exception {
		dir = Fixture.folder();
		// These tags put GROCER in Groceries and DR DOCTOR SMITH in Health, which the month
		// statistics test lists.
		Fixture.write(new File(dir, "categories.lst"), "Groceries=grocer\nHealth=dr doctor\n");
		Fixture.load(dir, BANK, ImportTest.CARD);
		Fixture.startMain(dir);
		bank = Fixture.account("3333");
		card = Fixture.account("9999");
		bank.setVar(Account.Var.name, "Chequing");
		card.setVar(Account.Var.name, "Card");
	}

	/** The rows of the log: month headers by tag, sums as "tag amounts", transactions by name and balance. */
	static Vector<String> rows(AccountViewer v) {
		Vector<String> rows = new Vector<String>();
		for (Object o : v.table_data) {
			if (o instanceof AccountViewer.MonthLine) {
				rows.add(((AccountViewer.MonthLine) o).tag);
			} else if (o instanceof AccountViewer.SumLine) {
				String s = ((AccountViewer.SumLine) o).tag;
				for (double d : ((AccountViewer.SumLine) o).amount) {
					s += " " + d;
				}
				rows.add(s);
			} else {
				AccountViewer.TranLine tl = (AccountViewer.TranLine) o;
				// A transaction row reads name, then balance when showBalance is set, then " dup "
				// and the trimmed dupped text, which the tests expect to be the other account's
				// name.
				rows.add(tl.tr.name + (tl.showBalance ? " " + tl.balance : "") + (tl.dupped.length() > 0 ? " dup " + tl.dupped.trim() : ""));
			}
		}
		return rows;
	}

	static void select(AccountViewer v, Transaction tr) {
		v.table.setSelection(v.getPosition(tr));
	}

	static Transaction tr(Account acc, String id) {
		for (Transaction t : acc.transactions) {
			if (t.ofx_uniq_id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void combinedLogHasMonthsTotalsAndDuplicates() {
		AccountViewer v = Fixture.view(bank, card);
		// With two accounts, each sum line carries two amounts. GROCER shows once, marked as also
		// found in Card. The Dec 2023 coffee is absent until more years are ticked, as the next
		// test does.
		assertEquals("[Dec-2024, DR DOCTOR SMITH 930.0, GROCER 950.0 dup Card, Month Total: -60.0 0.0, "
				+ "Jan-2024, PAYROLL 990.0, Month Total: 1000.0 0.0, Year Total: 940.0 0.0, Total: 940.0 0.0]", rows(v).toString());
		// The last month, Dec 2024, is left out of the average, which leaves January's 1000.00.
		assertTrue(Viewer.status.getText(), Viewer.status.getText().contains("(dups removed), Monthly Average (not including the last month): 1,000.00CAD"));
		assertNotNull(Fixture.find(v.jump_grp, Link.class, "<A>Jan</A>"));
	}

	@Test
	public void accountLogShowsRunningBalancesOverTheYearsTicked() {
		AccountViewer v = Fixture.view(bank);
		for (Button year : v.years_chk) {
			year.setSelection(true);
		}
		// setSelection sends no Selection event, so the view must be rebuilt by hand after the
		// years are ticked.
		v.updateView();
		assertEquals("[Dec-2024, DR DOCTOR SMITH 930.0, GROCER 950.0, Month Total: -60.0, Jan-2024, PAYROLL 990.0, "
				+ "Month Total: 1000.0, Year Total: 940.0, Dec-2023, COFFEE -10.0, Month Total: -10.0, Year Total: -10.0, "
				+ "Total: 930.0]", rows(v).toString());
	}

	@Test
	public void monthStatisticsByCategoryFilterTheLog() {
		AccountViewer v = Fixture.view(bank);
		Table stats = Fixture.find(v.mstats_comp, Table.class, null);
		Vector<String> lines = new Vector<String>();
		for (TableItem item : stats.getItems()) {
			lines.add(item.getText(1) + " " + item.getText(2));
		}
		// The table describes Dec 2024, the month of the first row: -40 + -20 gives the -60 total,
		// all of it expenses.
		assertEquals("[Total: -60.00, Income: 0.00, Expenses: -60.00, Groceries -40.00, Health -20.00]", lines.toString());

		// Row 3 is Groceries, after Total, Income and Expenses; double-clicking it puts a cat:
		// filter in the box.
		stats.setSelection(3);
		stats.notifyListeners(SWT.MouseDoubleClick, new Event());
		assertEquals("cat:Groceries", v.filter_txt.getText());
		assertEquals("[Dec-2024, GROCER 950.0, Month Total: -40.0, Year Total: -40.0, Total: -40.0]", rows(v).toString());
	}

	@Test
	public void monthStatisticsKeepTheSelectedRowsMonthThroughAFilter() {
		AccountViewer v = Fixture.view(bank);
		// mouseClick posts a real click in the middle of D4's cell in column 2, so the Dec 2024
		// row is selected before filtering.
		Fixture.mouseClick(v.table, v.table.getItem(v.getPosition(tr(bank, "D4"))).getBounds(2));
		// the selected row is filtered out: the first row, Jan-2024, is selected instead
		v.filter_txt.setText("payroll");
		v.filter_txt.notifyListeners(SWT.DefaultSelection, new Event());
		assertNotNull(Fixture.find(v.mstats_comp, Label.class, "Stats: Jan-2024"));
	}

	/** Opens Edit transaction with Enter on the selected rows and types note. */
	static void editNote(AccountViewer v, final String note, final Vector<String> suggestions) {
		// The handler is armed before Enter opens the dialog, because the dialog then waits in its
		// own event loop until Ok is clicked. The last Text child is taken as the note field. Each
		// suggestion link is recorded and disposed so that find reaches the next one. With
		// suggestions null, the loop stops at once.
		Fixture.onShell("Edit transaction", s -> {
			Text edit = null;
			for (Control c : s.getChildren()) {
				if (c instanceof Text) {
					edit = (Text) c;
				}
			}
			edit.setText(note);
			Link link = null;
			while ((link = Fixture.find(s, Link.class, null)) != null && suggestions != null) {
				suggestions.add(link.getText());
				link.dispose();
			}
			Fixture.click(Fixture.find(s, Button.class, "Ok"));
		});
		Event e = new Event();
		e.keyCode = SWT.CR;
		v.table.notifyListeners(SWT.KeyDown, e);
	}

	@Test
	public void notesAreSavedForEverySelectedRow() throws Exception {
		AccountViewer v = Fixture.view(bank);
		v.table.setSelection(new int[] { v.getPosition(tr(bank, "D1")), v.getPosition(tr(bank, "D4")) });
		editNote(v, "shared", null);
		assertEquals("shared", tr(bank, "D1").note);
		Viewer.saveModifiedAccounts();
		String tl = Fixture.read(new File(bank.filePath));
		// Saved rows end in name, memo, date, id and note, so both selected rows carry the same
		// note.
		assertTrue(tl, tl.contains("GROCER, FOOD, 20241202, D1, shared\n"));
		assertTrue(tl, tl.contains("DR DOCTOR SMITH, VISIT, 20241203, D4, shared\n"));
	}

	@Test
	public void aNewNoteIsSuggestedForTheNextTransaction() {
		AccountViewer v = Fixture.view(bank);
		Viewer.getMatches("", 15);
		select(v, tr(bank, "D4"));
		editNote(v, "Dentist visit", null);
		select(v, tr(bank, "D1"));
		Vector<String> suggestions = new Vector<String>();
		// Typing "De" offers one suggestion link: the note just given to D4.
		editNote(v, "De", suggestions);
		assertEquals("[<a>Dentist visit</a>]", suggestions.toString());
	}

	@Test
	public void contextMenuFiltersAndCopies() throws Exception {
		AccountViewer v = Fixture.view(bank, card);
		select(v, tr(bank, "D4"));
		Fixture.click(Fixture.item(Fixture.contextMenu(v), "copy: Amount"));
		assertEquals("-20.00", Viewer.clipboard.getContents(TextTransfer.getInstance()));
		Fixture.click(Fixture.item(Fixture.contextMenu(v), "Filter Name: DR DOCTOR SMITH"));
		// The spaces in the name become underscores in the filter keyword.
		assertEquals("name:dr_doctor_smith", v.filter_txt.getText().toLowerCase());
		assertEquals("[Dec-2024, DR DOCTOR SMITH 930.0, Month Total: -20.0 0.0, Year Total: -20.0 0.0, Total: -20.0 0.0]", rows(v).toString());
	}

	@Test
	public void exportsTheViewAndAMonth() throws Exception {
		AccountViewer v = Fixture.view(bank, card);
		File out = new File(Fixture.folder(), "r.html");
		// Report is an inner class of AccountViewer, so it is built on the viewer instance.
		v.new Report().export(out.getPath());
		String html = Fixture.read(out);
		assertTrue(html, html.contains("<TITLE>OFXViewer Report:  years: 2024, All transactions."));
		assertTrue(html, html.contains("<TD>Chequing<TD>GROCER<TD>FOOD"));
		assertTrue(html, html.contains("<TR bgcolor=ffffff><TD>Chequing<TD align=right><font color=black>1,000.00</font>"
				+ "<TD align=right><font color=red>-60.00</font><TD align=right><font color=black>940.00</font><TD align=center>CAD"));
		assertTrue(html, html.contains("Stats by Currency"));

		AccountViewer.Report month = v.new Report();
		// A date in January 2024 limits the export to that month, so PAYROLL appears and the
		// December GROCER does not.
		month.filterDate = 20240110;
		month.export(out.getPath());
		html = Fixture.read(out);
		assertTrue(html, html.contains("PAYROLL"));
		assertFalse(html, html.contains("GROCER"));
	}
}
