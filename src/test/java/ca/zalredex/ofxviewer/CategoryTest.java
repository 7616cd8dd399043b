/*
 * Tests Category's tag matching and conflict rules directly, then drives the category features of
 * the log's context menu and the Category Editor window through Fixture. The static block creates
 * the one Display before any test runs, since a conflict loads its image with
 * Display.getCurrent(). tr builds uncategorized transactions. log writes a categories file,
 * imports the bank statement, opens its log and selects D1, the GROCER row.
 */
package ca.zalredex.ofxviewer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class CategoryTest {
	static {
		Fixture.display.getClass();
	}

	static Transaction tr(String name, String memo, String note, String id) {
		Transaction t = new Transaction();
		t.name = name;
		t.memo = memo;
		t.note = note;
		t.ofx_uniq_id = id;
		t.category = Account.uncategorized;
		return t;
	}

	static Category categorize(Transaction t, Vector<Category> cats) {
		Category.setCategory(t, cats);
		return t.category;
	}

	@Test
	public void tagsMatchWordsSubstringsAndPins() {
		Category health = new Category("Health", new String[] { "DR DOCTOR" }, null, null);
		Category clinic = new Category("Clinic", new String[] { "~OCTORS" }, null, null);
		Category pinned = new Category("Pinned", new String[] { "=X9" }, null, null);
		Vector<Category> cats = new Vector<Category>(Arrays.asList(health, clinic, pinned));

		// Name, memo and note are joined and lower-cased before matching. Each "dr doctor" here is
		// followed by a space or the end of the text, so the plain tag matches as whole words.
		assertSame(health, categorize(tr("DR DOCTOR SMITH", "", "", "1"), cats));
		assertSame(health, categorize(tr("PAY", "dr doctor", "", "1"), cats));
		assertSame(health, categorize(tr("PAY", "", "see Dr Doctor", "1"), cats));
		// In "dr doctors" the plain tag is followed by a letter and fails, while "~octors" matches
		// as a substring.
		assertSame(clinic, categorize(tr("DR DOCTORS", "", "", "1"), cats));
		// Health's tag matches too, but the "=x9" pin equals id "x9" ignoring case, and a pin ends
		// the search.
		assertSame(pinned, categorize(tr("DR DOCTOR", "", "", "x9"), cats));
		assertSame(Account.uncategorized, categorize(tr("COFFEE", "SHOP", "", "1"), cats));

		// "dr doctor" matches Health and "doctors" matches Clinic's ~octors, so the shared
		// conflict category is set. The second call returns false because it is the same object.
		Transaction both = tr("DR DOCTOR", "DOCTORS", "", "1");
		assertTrue(Category.setCategory(both, cats));
		assertTrue(both.category.conflict);
		assertFalse(Category.setCategory(both, cats));
		assertEquals(2, Category.getMatches(both, cats).size());

		// the tag that "Setup new tag in category..." builds matches its transaction
		Transaction t = tr("AMAZON.CA", "ORDER #1", "", "1");
		// The tag "amazon.ca order #1" starts the joined text and is followed by its trailing
		// space, so it matches on word boundaries.
		cats.add(new Category("Shop", new String[] { t.name + " " + t.memo }, null, null));
		assertEquals("Shop", categorize(t, cats).category);
	}

	@Test
	public void tagsAreUniqueAcrossOtherCategories() {
		Category food = new Category("Food", new String[] { "Grocer", "grocer" }, null, null);
		Vector<Category> cats = new Vector<Category>(Arrays.asList(food, new Category("Misc", null, null, null)));
		// addTag skips "grocer" as a case-insensitive duplicate of "Grocer".
		assertEquals(1, food.tags.length);
		// The copy shares Food's name, so Food itself is not counted; Misc has another name, so
		// Food is returned as the holder.
		assertNull(Category.validateTagIsUnique(cats, new Category(food), "GROCER"));
		assertSame(food, Category.validateTagIsUnique(cats, cats.get(1), "GROCER"));
	}

	@Test
	public void savedCategoriesLoadWithAndWithoutImage() throws Exception {
		Fixture.config(Fixture.folder());
		Viewer.accounts = new Vector<Account>();
		Viewer.categories = new Vector<Category>(Arrays.asList(
				new Category("Food", new String[] { "grocer", "~market" }, "cross.png", null),
				new Category("Misc", new String[] { "a b", "=t1" }, null, null)));
		assertTrue(Viewer.saveCategories());
		Vector<Category> cats = Category.loadCategories(Viewer.cfg.categoriesFileName);
		// loadCategories sorts by name, so Food comes first. cross.png is read back as its image
		// rather than a tag, which relies on images/ holding that file.
		assertEquals("cross.png", cats.get(0).image_file_name);
		assertNotNull(cats.get(0).image);
		assertEquals("[grocer, ~market]", Arrays.toString(cats.get(0).tags));
		assertNull(cats.get(1).image_file_name);
		assertEquals("[a b, =t1]", Arrays.toString(cats.get(1).tags));
	}

	static AccountViewer log(String categories) throws Exception {
		File dir = Fixture.folder();
		Fixture.write(new File(dir, "categories.lst"), categories);
		Fixture.load(dir, AccountLogTest.BANK);
		Fixture.startMain(dir);
		AccountViewer v = Fixture.view(Fixture.account("3333"));
		AccountLogTest.select(v, AccountLogTest.tr(Fixture.account("3333"), "D1"));
		return v;
	}

	static Menu submenu(AccountViewer v, String text) throws Exception {
		return Fixture.item(Fixture.contextMenu(v), text).getMenu();
	}

	@Test
	public void assignPinsAndWhyListsTheTags() throws Exception {
		AccountViewer v = log("Groceries=grocer\nHealth=dr doctor\n");
		Transaction d1 = AccountLogTest.tr(Fixture.account("3333"), "D1");
		Fixture.click(Fixture.item(submenu(v, "Assign to category..."), "Health"));
		assertEquals("Health", d1.category.category);
		// Assigning pins d1 with the tag "=d1", lower-cased from D1. The properties file writes
		// the "=" escaped.
		assertTrue(Fixture.read(new File(Viewer.cfg.categoriesFileName)).contains("Health=dr doctor,\\=d1"));

		// The menu lists each matched tag with its category, in category order.
		Menu why = submenu(v, "Why this category?");
		assertEquals("Groceries: 'grocer'", why.getItem(0).getText());
		assertEquals("Health: '=d1'", why.getItem(1).getText());

		// Choosing Health again, with the next message box answered Yes, drops the pin, so d1
		// falls back to Groceries by its grocer tag.
		Fixture.answer(SWT.YES);
		Fixture.click(Fixture.item(submenu(v, "Assign to category..."), "Health"));
		assertEquals("Groceries", d1.category.category);
	}

	@Test
	public void conflictIsResolvedByPinning() throws Exception {
		// "grocer" and "~groc" both match GROCER, so D1 starts out in conflict.
		AccountViewer v = log("Groceries=grocer\nShop=~groc\n");
		Transaction d1 = AccountLogTest.tr(Fixture.account("3333"), "D1");
		assertTrue(d1.category.conflict);
		Fixture.click(Fixture.item(submenu(v, "Resolve category conflict..."), "Assign to: Shop"));
		assertEquals("Shop", d1.category.category);
	}

	static Text name(Shell editor) {
		return Fixture.find(editor, Text.class, null);
	}

	static void apply(Shell editor) {
		Fixture.follow(Fixture.find(editor, Link.class, "<a>apply</a>   <a>discard</a>"), "apply");
	}

	static List tagList(Shell editor) {
		return Fixture.find(Fixture.find(editor, Group.class, null), List.class, null);
	}

	static Menu tags(Shell editor) {
		return tagList(editor).getMenu();
	}

	@Test
	public void editorAddsRenamesAndTagsACategory() throws Exception {
		log("Groceries=grocer\n");
		final Image[] shown = new Image[1];
		final boolean[] addable = new boolean[1];
		// Every handler runs inside the editor's event loop, which the File menu click below
		// opens.
		Fixture.onShell("Category Editor", s -> {
			Fixture.follow(Fixture.find(s, Link.class, "<a>Add new category</a>"), "Add new category");
			Fixture.onShell("Select an image...", p -> {
				Label img = Fixture.find(p, Label.class, null);
				while (!"cross.png".equals(img.getData())) {
					img.dispose();
					img = Fixture.find(p, Label.class, null);
				}
				shown[0] = img.getImage();
				img.notifyListeners(SWT.MouseDown, new Event());
			});
			// The button opens the image picker. Its handler disposes labels until it reaches the
			// one whose data is cross.png, then presses it.
			Fixture.click(Fixture.find(s, Button.class, "<no image>"));
			// A blank name and a case-insensitive copy of Groceries are each refused with a
			// message, answered OK.
			name(s).setText(" ");
			Fixture.answer(SWT.OK);
			apply(s);
			name(s).setText("groceries");
			Fixture.answer(SWT.OK);
			apply(s);
			name(s).setText("Travel");
			addable[0] = Fixture.find(s, Link.class, "<a>Add new category</a>").isEnabled();

			// One Add click takes three entries in turn. "air,line" and "GROCER" are refused, each
			// with a message answered OK, and "~airline" is accepted.
			Fixture.prompt("Add a new tag", "air,line");
			Fixture.answer(SWT.OK);
			Fixture.prompt("Add a new tag", "GROCER");
			Fixture.answer(SWT.OK);
			Fixture.prompt("Add a new tag", "~airline");
			Fixture.click(Fixture.item(tags(s), "Add"));
			Fixture.prompt("Add a new tag", "hotel");
			Fixture.click(Fixture.item(tags(s), "Add"));
			List list = tagList(s);
			// Index 1 is "hotel", which is deleted; index 0, "~airline", becomes "~airlines".
			list.setSelection(1);
			Fixture.click(Fixture.item(tags(s), "Delete"));
			list.setSelection(0);
			Fixture.prompt("Change a tag", "~airlines");
			Fixture.click(Fixture.item(tags(s), "Edit"));
			apply(s);
			Fixture.click(Fixture.find(s, Button.class, "Ok"));
		});
		Fixture.click(Fixture.fileMenu("&Categories"));
		assertEquals(Arrays.asList("Invalid category name!", "Category 'groceries' already exists!",
				"Commas are not allowed.", "The 'GROCER' is not unique.\nIt is defined in 'Groceries'"),
				Fixture.messages.subList(Fixture.messages.size() - 4, Fixture.messages.size()));
		String saved = Fixture.read(new File(Viewer.cfg.categoriesFileName));
		assertTrue(saved, saved.contains("Travel=cross.png,~airlines\n"));
		// The picker's images must be disposed once it closes.
		assertTrue(shown[0].isDisposed());
		assertFalse(addable[0]);
		// a missing image folder gives an empty picker
		Fixture.onShell("Select an image...", p -> p.close());
		assertNull(MiSWT.selectImage(Viewer.mainShell, "no-such-folder"));
	}

	@Test
	public void cancelAsksBeforeDroppingChanges() throws Exception {
		log("Groceries=grocer\n");
		final boolean[] open = new boolean[1];
		Fixture.onShell("Category Editor", s -> {
			// Answering No to the question on Cancel keeps the editor open. Escape with Yes then
			// drops the new category, leaving one.
			Fixture.follow(Fixture.find(s, Link.class, "<a>Add new category</a>"), "Add new category");
			Fixture.answer(SWT.NO);
			Fixture.click(Fixture.find(s, Button.class, "Cancel"));
			open[0] = !s.isDisposed();
			Fixture.answer(SWT.YES);
			escape(s);
		});
		Fixture.click(Fixture.fileMenu("&Categories"));
		assertTrue(open[0]);
		assertEquals(1, Viewer.categories.size());
	}

	static void escape(Shell s) {
		Event esc = new Event();
		// This is the traverse event a shell gets for the Esc key.
		esc.detail = SWT.TRAVERSE_ESCAPE;
		esc.character = SWT.ESC;
		s.notifyListeners(SWT.Traverse, esc);
	}

	@Test
	public void escapeClosesAnEmptyEditor() throws Exception {
		log("");
		Fixture.onShell("Category Editor", s -> escape(s));
		Fixture.click(Fixture.fileMenu("&Categories"));
		// With nothing changed, Escape closes the editor without asking.
		assertEquals(0, Viewer.categories.size());
	}

	@Test
	public void editorOpensOnTheChosenCategoryAfterANewOneIsAssigned() throws Exception {
		AccountViewer v = log("Groceries=grocer\nHealth=dr doctor\n");
		Fixture.prompt("New category", "Bank fees");
		Fixture.click(Fixture.item(submenu(v, "Assign to category..."), "New category"));
		final String[] shown = new String[1];
		Fixture.onShell("Category Editor", s -> {
			shown[0] = name(s).getText();
			Fixture.click(Fixture.find(s, Button.class, "Ok"));
		});
		// The editor opens on Health, the chosen category, not on the newly added "Bank fees".
		Fixture.click(Fixture.item(submenu(v, "Setup new tag in category..."), "Health"));
		assertEquals("Health", shown[0]);
	}

	@Test
	public void aTagChangedAfterARefusedEntryReplacesTheOldTag() throws Exception {
		log("Groceries=grocer\n");
		Fixture.onShell("Category Editor", s -> {
			tagList(s).setSelection(0);
			// After "gro,cer" is refused, "~grocer" replaces grocer instead of being added beside
			// it.
			Fixture.prompt("Change a tag", "gro,cer");
			Fixture.answer(SWT.OK);
			Fixture.prompt("Change a tag", "~grocer");
			Fixture.click(Fixture.item(tags(s), "Edit"));
			apply(s);
			Fixture.click(Fixture.find(s, Button.class, "Ok"));
		});
		Fixture.click(Fixture.fileMenu("&Categories"));
		String saved = Fixture.read(new File(Viewer.cfg.categoriesFileName));
		assertTrue(saved, saved.endsWith("\nGroceries=~grocer\n"));
	}
}
