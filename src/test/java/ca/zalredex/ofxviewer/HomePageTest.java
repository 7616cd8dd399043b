/*
 * Drives the viewer's home page through its widgets, checking balances, per-currency totals,
 * hiding, and account editing, after two CAD bank statements and one USD card statement are loaded
 * into a fresh data folder. Every test starts from setUp, which loads the statements and then
 * starts the main window on that folder. Viewer's static fields (accounts, displayPage, sum_lbls)
 * therefore describe that folder. Several tests save with Viewer.saveModifiedAccounts and restart
 * with Fixture.startMain to see what reaches the account files.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class HomePageTest {
	/**
	 * A second CAD account, 2222, with a 500.00 balance; with BANK's 1,000.00 it makes the
	 * 1,500.00 CAD total checked below.
	 */
	static final String BANK2 = Fixture.ofx("0002", "2222", "CAD", 500.00, 20241210,
			"20241101,500.00,S1,DEPOSIT,CASH");
	File dir;

	@Before
	public void setUp() throws Exception {
		dir = Fixture.folder();
		Fixture.load(dir, ImportTest.BANK, BANK2, ImportTest.CARD);
		Fixture.startMain(dir);
	}

	/**
	 * The label is found by its exact text: the name plus three spaces, or the quoted placeholder
	 * when the name is empty. Any change to that label format breaks the lookup.
	 */
	static CLabel nameLabel(Account acc) {
		return Fixture.find(Viewer.displayPage, CLabel.class, (acc.name.length() == 0 ? "'no-name-yet'" : acc.name) + "   ");
	}

	/** Edit bank and account names, from the account name's menu on the home page. */
	static void editAccount(Account acc, final String bank, final String name, final int rgb, final boolean hidden) {
		// The handler is registered first so that it is in place when the menu click below opens
		// the dialog. Text fields are collected in child order, the first taken as the bank name
		// and the second as the account name. The colour swatch is found by its tooltip, and the
		// check box sets hidden.
		Fixture.onShell("Edit Account", s -> {
			Vector<Text> texts = new Vector<Text>();
			for (Control c : s.getChildren()) {
				if (c instanceof Text) {
					texts.add((Text) c);
				} else if (c instanceof Label && "Click to change".equals(c.getToolTipText())) {
					// Unpacks 0xRRGGBB; for 0x336699 this gives 0x33, 0x66 and 0x99, that is 51,
					// 102 and 153.
					c.setBackground(new Color(s.getDisplay(), rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff));
				} else if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
					((Button) c).setSelection(hidden);
				}
			}
			texts.get(0).setText(bank);
			texts.get(1).setText(name);
			Fixture.click(Fixture.find(s, Button.class, "Ok"));
		});
		Fixture.click(Fixture.item(nameLabel(acc).getMenu(), "Edit bank and account names"));
	}

	@Test
	public void showsBalancesAndSelectedTotals() throws Exception {
		assertNotNull(Fixture.find(Viewer.displayPage, Link.class, "Bank: 0001 (id=0001)"));
		assertNotNull(Fixture.find(Viewer.displayPage, CLabel.class, "1,000.00"));
		assertNotNull(Fixture.find(Viewer.displayPage, CLabel.class, "-40.00"));
		// The total labels are indexed like the currency list from Account.getCurrencies, so the
		// CAD slot is looked up rather than assumed.
		int cad = Account.getCurrencies(Viewer.accounts).indexOf("CAD");
		assertEquals("1,500.00", Viewer.sum_lbls[cad].getText());

		Button check = Fixture.check(Viewer.displayPage, Fixture.account("2222"));
		// Clearing the selection before the click mirrors a user unticking the box, so the CAD
		// total drops from 1,500.00 to 1,000.00.
		check.setSelection(false);
		Fixture.click(check);
		assertEquals("1,000.00", Viewer.sum_lbls[cad].getText());

		Fixture.click(Fixture.item(nameLabel(Fixture.account("2222")).getMenu(), "Hide this account"));
		assertNotNull(Fixture.find(Viewer.displayPage, Link.class, "There are hidden accounts -- <A>Show hidden accounts (1)</A>"));
	}

	@Test
	public void totalsStandUnderTheirOwnCurrencyHeaders() throws Exception {
		// Replaces the folder from setUp with one holding a USD account and a CAD account at the
		// same bank.
		dir = Fixture.folder();
		Fixture.load(dir, Fixture.ofx("001", "4444", "USD", 100.00, 20261210, "20261201,100.00,U1,DEPOSIT,CASH"),
				Fixture.ofx("001", "5555", "CAD", 200.00, 20261210, "20261201,200.00,K1,DEPOSIT,CASH"));
		// names that sort the accounts the other way round from the order they load in
		Viewer.accounts = Account.loadAccounts(Viewer.cfg.dataDirName, new Vector<Category>());
		Viewer.accounts.get(0).setVar(Account.Var.name, "B");
		Viewer.accounts.get(1).setVar(Account.Var.name, "A");
		// The names must be saved before the restart so that the new start sees them and reorders
		// the accounts.
		Viewer.saveModifiedAccounts();
		Fixture.startMain(dir);
		// Header cells and total labels share one parent. The loop skips to the first " Balance, "
		// header, and the i-th header from there must match the i-th total by currency: 100.00
		// under USD and 200.00 under CAD, whichever order the accounts take.
		Control[] cells = Viewer.sum_lbls[0].getParent().getChildren();
		int first = 0;
		while (!String.valueOf(Fixture.textOf(cells[first])).startsWith(" Balance, ")) {
			first++;
		}
		for (int i = 0; i < 2; i++) {
			String head = Fixture.textOf(cells[first + i]);
			assertEquals(head, head.contains("USD") ? "100.00" : "200.00", Viewer.sum_lbls[i].getText());
		}
	}

	@Test
	public void editedNameAndColourReachTheAccountFile() throws Exception {
		Account acc = Fixture.account("1111");
		// Keeps the bank name and changes only the name and colour. The file stores them as
		// "=,name," and "=,bg_color," lines, the colour in decimal (0x336699 is 3368601).
		editAccount(acc, acc.bank.name, "Everyday", 0x336699, false);
		Viewer.saveModifiedAccounts();
		String tl = Fixture.read(new File(acc.filePath));
		assertTrue(tl, tl.contains("=,name,Everyday\n"));
		assertTrue(tl, tl.contains("=,bg_color," + 0x336699 + "\n"));
	}

	@Test
	public void hiddenFromTheDialogSurvivesARestart() throws Exception {
		// Only the hidden box differs from the defaults here; saving before the restart is what
		// lets the flag come back.
		editAccount(Fixture.account("1111"), "0001", "", 0xffffff, true);
		Viewer.saveModifiedAccounts();
		Fixture.startMain(dir);
		assertTrue(Fixture.account("1111").hidden);
	}

	@Test
	public void bankNameSurvivesARestart() throws Exception {
		// No save call follows, so the restart only finds the new bank name if the dialog itself
		// stores it.
		editAccount(Fixture.account("1111"), "First Bank", "", 0xffffff, false);
		assertEquals("First Bank", Fixture.account("1111").bank.name);
		Fixture.startMain(dir);
		assertEquals("First Bank", Fixture.account("1111").bank.name);
	}
}
