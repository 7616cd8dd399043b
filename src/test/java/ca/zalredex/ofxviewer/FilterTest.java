/*
 * Checks the Filter query language against one fixed transaction, then the log's filter box with
 * its saved filters, then a Config save and reload. match builds DR DOCTOR SMITH / VISIT, note
 * "check up", id D4, dated 20241203, amount -20, category Health, and tests it in account
 * Chequing.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.junit.Test;

public class FilterTest {
	static boolean match(String filter) {
		Transaction t = CategoryTest.tr("DR DOCTOR SMITH", "VISIT", "check up", "D4");
		t.date = 20241203;
		t.amount = -20;
		t.category = new Category("Health", null, null, null);
		return new Filter(filter).isMatch("Chequing", t);
	}

	@Test
	public void termsKeywordsAndModes() {
		// Traced on this transaction: every plain term must match, unless a leading "|" makes one
		// term enough. Yet an unknown keyword such as size: fails the whole filter. -20 passes <0,
		// >-20.5 and =-20. Keywords use underscores for spaces, and cat: and acc: accept a prefix.
		assertTrue(match(""));
		assertTrue(match("Doctor visit"));
		assertTrue(match("doctor  visit ~"));
		assertFalse(match("doctor coffee"));
		assertTrue(match("|doctor coffee"));
		assertFalse(match("~doctor"));
		assertTrue(match("<0 >-20.5 =-20"));
		assertFalse(match(">0"));
		assertTrue(match("name:dr_doctor memo:visit note:check_up cat:heal acc:cheq id:d4 date:dec-2024"));
		assertFalse(match("memo:dr_doctor"));
		assertFalse(match("|doctor size:big"));
	}

	@Test
	public void filterNarrowsTheLogAndSavedFiltersAreKept() throws Exception {
		// Reuses the log test's setup for its window, categories and statements.
		new AccountLogTest().setUp();
		AccountViewer v = Fixture.view(Fixture.account("3333"));
		v.filter_txt.setText("doctor");
		v.filter_txt.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals("[Dec-2024, DR DOCTOR SMITH 930.0, Month Total: -20.0, Year Total: -20.0, Total: -20.0]",
				AccountLogTest.rows(v).toString());

		Link links = Fixture.find(v.filter_grp, Link.class, null);
		Fixture.prompt("Filter Name", "doc");
		Fixture.follow(links, "save");
		assertEquals("doctor", Viewer.cfg.filters.get("doc"));
		v.setFilter("");
		Fixture.follow(links, "use...");
		Fixture.click(Fixture.item(Fixture.popup("doc"), "doc"));
		assertEquals("doctor", v.filter_txt.getText());
		Fixture.answer(SWT.YES);
		// After Yes to the question, picking "expenses" from the pop-up deletes that saved filter.
		Fixture.follow(links, "delete");
		Fixture.click(Fixture.item(Fixture.popup("expenses"), "expenses"));
		assertNull(Viewer.cfg.filters.get("expenses"));

		Viewer.cfg.colorAlternateRow = new Color(Fixture.display, 1, 2, 254);
		Viewer.cfg.fontHdr = new Font(Fixture.display, "Serif", 13, SWT.ITALIC);
		Viewer.cfg.acv_col_memo_size.value = 222;
		Viewer.cfg.save(Config.rcFileName);
		Config cfg = new Config(Fixture.display, Config.rcFileName);
		assertEquals("doctor", cfg.filters.get("doc"));
		// Only income and doc remain, in either order, which the replace calls allow for.
		assertEquals("[income]", cfg.filters.keySet().toString().replace(", doc", "").replace("doc, ", ""));
		assertEquals(Viewer.cfg.colorAlternateRow.getRGB(), cfg.colorAlternateRow.getRGB());
		assertEquals(Viewer.cfg.fontHdr.getFontData()[0], cfg.fontHdr.getFontData()[0]);
		assertEquals(222, cfg.acv_col_memo_size.value);
		assertTrue(new File(cfg.filtersFileName).exists());
	}
}
