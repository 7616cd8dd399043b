/*
 * Checks three things about accounts: a saved account file loads back with the same text, ids,
 * amounts and adjustments; one malformed row makes the whole load fail with a report; and day
 * balances and day differences stay right across a year end. The tr helper gives each transaction
 * the OFX id "X" plus its date, so dates within one test must differ to keep ids apart.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class AccountFileTest {
	static Transaction tr(int date, double amount, String name, String memo, String note) {
		Transaction t = new Transaction();
		t.date = date;
		t.amount = amount;
		t.name = name;
		t.memo = memo;
		t.note = note;
		t.ofx_uniq_id = "X" + date;
		return t;
	}

	@Test
	public void savedAccountLoadsTheSameTextAndAdjustments() throws Exception {
		Account a = new Account();
		// The comma in the names, the newline in a memo and the non-ASCII note must all survive
		// the round trip. The blank second transaction must come back with empty strings, because
		// a null would print as "null" in the joined check.
		a.setVar(Account.Var.name, "Joint, caf\u00e9");
		a.add(tr(20240101, -1.5, "A, B", "line1\nline2", "caf\u00e9 \u2713"));
		a.add(tr(20240102, 2, "", "", ""));
		a.addAdjustment(20231231, 100.25);
		String path = new File(Fixture.folder(), "a.tl").getPath();
		assertEquals(0, a.save(path, new StringBuffer()));

		Account b = new Account();
		assertTrue(b.load(path, null));
		assertEquals("Joint, caf\u00e9", b.name);
		Transaction t = b.transactions.get(0);
		assertEquals("A, B|line1\nline2|caf\u00e9 \u2713|X20240101|-1.5",
				t.name + "|" + t.memo + "|" + t.note + "|" + t.ofx_uniq_id + "|" + t.amount);
		t = b.transactions.get(1);
		assertEquals("||", t.name + "|" + t.memo + "|" + t.note);
		assertEquals(20231231, b.adjustments.get(0).date);
		assertEquals(100.25, b.adjustments.get(0).amount, 0);
	}

	@Test
	public void aBadLineFailsTheLoad() throws Exception {
		// The fourth line's amount "abc" is not a number, so the report must start with that
		// line's number, "(4)".
		File f = Fixture.write(new File(Fixture.folder(), "b.tl"), "=,name,x\n:\n1.0, N, M, 20240101, I1, \nabc, N, M, 20240101\n");
		StringBuffer report = new StringBuffer();
		assertFalse(new Account().load(f.getPath(), report));
		assertTrue(report.toString(), report.toString().startsWith("(4): Invalid data for 'amount'"));
	}

	@Test
	public void balancesFollowAdjustmentsAcrossAYearEnd() {
		Account a = new Account();
		a.addAdjustment(20231231, 100);
		a.add(tr(20231231, -10, "N", "M", ""));
		a.add(tr(20240101, 5, "N", "M", ""));
		a.add(tr(20240301, -20, "N", "M", ""));
		// Traced: the 100 adjustment plus -10 on the same day gives 110. Adding +5 on Jan 1 gives
		// 105, which holds through Feb 29 because no transaction falls between. Adding -20 on Mar
		// 1 gives 85.
		assertEquals(110, a.getDay(new SimpleCalendar(20231231)).adjustment, 0);
		assertEquals(105, a.getDay(new SimpleCalendar(20240101)).balance, 0);
		assertEquals(105, a.getDay(new SimpleCalendar(20240229)).balance, 0);
		assertEquals(85, a.getDay(new SimpleCalendar(20240301)).balance, 0);
		assertEquals(1, SimpleCalendar.getDiff(new SimpleCalendar(20231231), new SimpleCalendar(20240101)));
		// Jun 2011 to Jun 2013 spans 365 + 366 days, counting the leap day of 2012. The result is
		// negative because the second date is the earlier one.
		assertEquals(-731, SimpleCalendar.getDiff(new SimpleCalendar(20130601), new SimpleCalendar(20110601)));
	}
}
