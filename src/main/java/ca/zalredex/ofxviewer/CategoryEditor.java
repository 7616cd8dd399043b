/*
 * Runs a modal SWT dialog for editing a working copy of the caller's categories. The left list
 * shows the working vector, and updateCat rebuilds the right panel for the chosen entry around a
 * further copy of it. Tag, name and image edits change only that panel copy, and the apply link
 * swaps it into the working vector. Ok replaces the caller's vector contents with the working
 * vector, while Cancel or Escape leaves the caller's vector untouched. open runs its own event
 * loop and returns only once the shell is disposed.
 */
package ca.zalredex.ofxviewer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CategoryEditor {

	Shell shell;
	List catList;
	Composite catData;
	/**
	 * Working copies made in open; the list items and the apply link read and replace entries
	 * here, never the caller's vector.
	 */
	Vector<Category> cats;
	private boolean edit_ok;
	/**
	 * Tag list of the panel currently shown; updateCat replaces it each time, and its data holds
	 * that panel's category copy.
	 */
	List tagList;
	private Link apply_lnk;
	private Link addBtn;
	/**
	 * Set by category delete, apply and add; tag edits count only after they are applied. Cancel
	 * asks for confirmation only when this is set.
	 */
	boolean modified = false;
	private Button ok_button;
	private Button cancel_button;

	private static final String LNK_DISCARD = "discard";
	private static final String LNK_APPLY = "apply";
	/**
	 * Shown as help text in the tag prompt of addOrChangeTag.
	 */
	private final String tagHelp =
		"Hint:\n" +
		"Keep or add words or a substring that match transactions' descriptions, for example:\n" +
		" DR DOCTOR -- matches description with 'DR DOCTOR' on word boundaries;\n" +
		" ~DOCTOR -- matches description with 'DOCTOR' substring;\n" +
		" =<id> -- matches OFX Transaction ID, which is unique.\n" +
		"Tags are case INSENSITIVE.";

	/**
	 * While a category copy has unapplied edits, Ok, Cancel, the category list and the add link are
	 * disabled, so the copy cannot be lost by switching categories or closing. Only apply or
	 * discard ends this state.
	 */
	private void setTagEditing(boolean enable) {
		ok_button.setEnabled(!enable);
		cancel_button.setEnabled(!enable);

		apply_lnk.setEnabled(enable);
		catList.setEnabled(!enable);
		addBtn.setEnabled(!enable);
	}

	public CategoryEditor(Shell parent) {
		this.shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.RESIZE);
	}

	/**
	 * Item data is keyed by category name, so names must stay unique, which the apply link
	 * enforces. newListSel must be a valid index into cats, or cats.get throws.
	 */
	private void updateCatList(int newListSel) {
		catList.setRedraw(false);
		catList.removeAll();
		for (Category cat : cats) {
			catList.add(cat.category);
			catList.setData(cat.category, cat);
		}
		catList.select(newListSel);
		catList.showSelection();
		updateCat(cats.get(newListSel));
		catList.setRedraw(true);
	}

	/**
	 * @param _cats categories
	 * @param catName category to select, or null
	 * @param tag tag to add/edit
	 * @return true if the changes were accepted with Ok
	 */
	public boolean open(Vector<Category> _cats, String catName, String tag) {
		// Escape discards pending panel edits first (with a confirmation) and only cancels the
		// dialog when no edits are pending.
		shell.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.character == SWT.ESC) {
					// don't forward to any controls
					e.doit = false;
					if( apply_lnk != null && apply_lnk.isEnabled()  ){
						// discard edits
						Event event = new Event();
						event.text = LNK_DISCARD;
						apply_lnk.notifyListeners(SWT.Selection, event);
					} else {
						// cancel edit. same as if the Cancel button is clicked
						Event event = new Event();
						cancel_button.notifyListeners(SWT.Selection, event);
					}

				}
			}
		});
		shell.setLayout(new GridLayout(2, false));
		shell.setText("Category Editor");

		// Copying here is what lets Cancel leave the caller's vector unchanged.
		cats = new Vector<Category>(_cats.size());
		for (Category category : _cats) {
			cats.add(new Category(category));
		}
		int selIdx = 0;
		// With a category name, either a new category holding just the given tag is added or the
		// tag is added to the existing one.
		if (null != catName) {
			selIdx = Category.getCatIndex(cats, catName);
			if (selIdx == -1) {
				// new category
				Category ctgr = new Category(catName, new String[]{tag}, null, null);
				cats.add(ctgr);
				Category.sort(cats);
				// Sorting may move the new entry, so its index is looked up again.
				selIdx = Category.getCatIndex(cats, catName);
			} else {
				Category category = cats.get(selIdx);
				category.addTag(tag);
			}
		}
		Category.sort(cats);

		catList = new List(shell, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 150;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		catList.setLayoutData(gridData);
		catList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selected item's text is the key its category was stored under.
				Category cat = (Category) catList.getData(catList
						.getSelection()[0]);
				updateCat(cat);
			}
		});
		Menu mnu = new Menu(shell, SWT.NONE);
		MenuItem addItem = new MenuItem(mnu, SWT.PUSH);
		addItem.setText("Add new category");
		addItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addNewCategory();
			}
		});
		MenuItem delItem = new MenuItem(mnu, SWT.PUSH);
		delItem.setText("Delete");
		delItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Example: with three categories, deleting index 2 moves the selection to index 1;
				// deleting the only one leaves selIdx at -1 and the panel is not refreshed.
				int selIdx = catList.getSelectionIndex();
				if (selIdx == -1) {
					return;
				}
				modified = true;
				Category cat = (Category) catList.getData(catList.getSelection()[0]);
				cats.remove(cat);
				catList.remove(selIdx);
				if (selIdx >= cats.size()) {
					selIdx--;
				}
				if (selIdx >= 0) {
					catList.select(selIdx);
					updateCat(cats.get(selIdx));
				}
			}
		});
		catList.setMenu(mnu);
		// Same fill as updateCatList, done here without selecting or refreshing the panel.
		for (Category cat : cats) {
			catList.add(cat.category);
			catList.setData(cat.category, cat);
		}

		catData = new Composite(shell, SWT.BORDER);
		catData.setLayoutData(new GridData(GridData.FILL_BOTH));
		((GridData) catData.getLayoutData()).verticalSpan = 2;
		catData.setLayout(new GridLayout(1, false));

		addBtn = new Link(shell, SWT.NONE);
		addBtn.setText("<a>Add new category</a>");
		addBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				addNewCategory();
			}
		});

		Composite side_bar = new Composite(shell, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.END;
		side_bar.setLayoutData(gridData);
		RowLayout rowLayout = new RowLayout();
		rowLayout.pack = false;
		rowLayout.justify = true;
		rowLayout.spacing = 10;
		side_bar.setLayout(rowLayout);

		Point ok_sizeBtn = new Point(70, 25);
		ok_button = new Button(side_bar, SWT.PUSH | SWT.CENTER);
		ok_button.setText("Ok");
		ok_button.setLayoutData(new RowData(ok_sizeBtn.x, ok_sizeBtn.y));
		ok_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The caller's vector gets the working objects themselves, not further copies.
				_cats.removeAllElements();
				_cats.addAll(cats);
				edit_ok = true;
				shell.dispose();
			}
		});

		cancel_button = new Button(side_bar, SWT.PUSH | SWT.CENTER);
		cancel_button.setText("Cancel");
		cancel_button.setLayoutData(new RowData(ok_sizeBtn.x, ok_sizeBtn.y));
		cancel_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (modified
						&& !MiSWT
						.confirmYesNo(shell,
						"There were changes!\nDo you want to discard the changes?")) {
					return;
				}
				shell.dispose();
			}
		});
		shell.setDefaultButton(null);

		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The computed size is overridden by a fixed 600 by 600 window.
		size.y = 600;
		size.x = 600;
		shell.setSize(size);
		catList.select(selIdx);
		catList.showSelection();
		// Guards the empty case, where there is no category to show.
		if (selIdx < cats.size()) {
			updateCat(cats.get(selIdx));
		}
		shell.setVisible(true);
		shell.setFocus();

		edit_ok = false;

		Display display = shell.getDisplay();
		// With a tag given, the lower-cased tag is looked up and its edit prompt opened at once;
		// if it is not found, nothing is selected and the edit adapter returns early.
		if (null != tag) {
			tagList.select(tagList.indexOf(tag.toLowerCase()));
			tagList.showSelection();
			tagEditSelectionAdapter.widgetSelected(null);
		}
		// Blocks here until Ok or Cancel disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return edit_ok;
	}

	/**
	 * Arrays.sort reorders the passed array in place, so cat.tags ends up in the same order as the
	 * list, which is why delete and edit can index cat.tags by list position. A leading ~ is
	 * ignored when sorting, so "~bank" sorts with "bank", before "cafe".
	 */
	private void fillTagsList(List tagList, String[] tags) {
		tagList.removeAll();
		Arrays.sort(tags, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// strip off prepended ~ to get a clean sort order
				if( lhs.startsWith("~") ){
					lhs = lhs.substring(1);
				}
				if (rhs.startsWith("~")) {
					rhs = rhs.substring(1);
				}
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		for (int i = 0; i < tags.length; i++) {
			tagList.add(tags[i]);
		}
	}

	/**
	 * Each call discards the previous panel and recreates its widgets, including tagList and
	 * apply_lnk. orgCat stays in cats until apply replaces it with the copy.
	 */
	void updateCat(final Category category) {
		// make a copy to make editing easier
		final Category cat = new Category(category);
		final Category orgCat = category;
		catData.setRedraw(false);
		MiSWT.clear_composite(catData, 0);
		final Button img = new Button(catData, SWT.PUSH);
		if( cat.image != null){
			img.setImage(cat.image);
		} else {
			img.setText("<no image>");
		}

		final Text txt = new Text(catData, SWT.BORDER);
		txt.setText(cat.category);
		txt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Added after setText, so filling in the name does not count as an edit.
		txt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setTagEditing(true);
			}
		});

		img.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String fn = MiSWT.selectImage(shell, "images");
				if( null == fn || fn.length() == 0){
					return; // nothing selected
				}
				setTagEditing(true);
				cat.image_file_name = fn;
				// An image picked earlier in this panel is released; the original's stays.
				if (cat.image != orgCat.image)
					cat.image.dispose();
				cat.image = new Image(shell.getDisplay(), Config.IMAGES_DIR_NAME + fn);
				img.setImage(cat.image);
				img.setText("");
				catData.layout();
			}
		});
		Group group = new Group(catData, SWT.SHADOW_ETCHED_OUT);
		group.setText("Tags");
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setLayout(new FillLayout());

		tagList = new List(group, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Lets tagEditSelectionAdapter find this panel's copy.
		tagList.setData(cat);
		fillTagsList(tagList, cat.tags);

		Menu menu = new Menu(shell, SWT.NONE);
		MenuItem addItem = new MenuItem(menu, SWT.PUSH);
		addItem.setText("Add");
		addItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addOrChangeTag(cat, null);
			}
		});

		MenuItem editItem = new MenuItem(menu, SWT.PUSH);
		editItem.setText("Edit");
		editItem.addSelectionListener(tagEditSelectionAdapter);
		tagList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// edit tag
				tagEditSelectionAdapter.widgetSelected(null);
			}
		});

		MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
		deleteItem.setText("Delete");
		deleteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selIdx = tagList.getSelectionIndex();
				if (selIdx == -1) {
					return;
				}
				// Valid because the list mirrors the sorted cat.tags array.
				cat.removeTag(cat.tags[selIdx]);
				fillTagsList(tagList, cat.tags);
				setTagEditing(true);
			}
		});
		tagList.setMenu(menu);

		apply_lnk = new Link(catData, SWT.NONE);
		apply_lnk.setText("<a>" + LNK_APPLY + "</a>"
				+ "   <a>" + LNK_DISCARD + "</a>");
		apply_lnk.setEnabled( false );
		apply_lnk.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Apply requires a non-empty name that no other category uses, compared
				// case-insensitively against trimmed names while skipping orgCat, then swaps the
				// copy in, re-sorts and rebuilds the list.
				if (event.text.equalsIgnoreCase(LNK_APPLY)) {
					cat.category = txt.getText().trim();
					if( cat.category.trim().length() == 0){
						MiSWT.showError(shell, "Invalid category name!");
						txt.setFocus();
						return;
					}
					// make sure it's unique among cats
					for (Category c : cats) {
						if( c == orgCat ){
							continue;
						}
						if (c.category.trim().equalsIgnoreCase(cat.category)) {
							MiSWT.showError(shell,
									"Category '" + cat.category
											+ "' already exists!");
							txt.setFocus();
							return;
						}
					}
					cats.remove(orgCat);
					cats.add(cat);
					Category.sort(cats);
					modified = true;
					updateCatList(Category.getCatIndex(cats, cat.category));
					setTagEditing(false);
				} else if (event.text.equalsIgnoreCase(LNK_DISCARD)) {
					if (false == MiSWT.confirmYesNo(shell,
							"Do you want to discard changes?")) {
						return;
					}
					setTagEditing(false);
					updateCat(orgCat);
					if (cat.image != orgCat.image)
						cat.image.dispose();
				}
			}
		});

		catData.layout();
		catData.setRedraw(true);
	}

	/**
	 * Shared by the Edit menu item, the double-click and open; the event argument is never read,
	 * so null is passed.
	 */
	SelectionAdapter tagEditSelectionAdapter = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			int selIdx = tagList.getSelectionIndex();
			if (selIdx == -1) {
				return;
			}
			Category cat = (Category) tagList.getData();
			String tag = cat.tags[selIdx];
			addOrChangeTag(cat, tag);
		}
	};

	/**
	 * Prompts until the user cancels, submits the prefilled text, or enters an acceptable tag.
	 * After a rejected entry the prompt is prefilled with it, while tag still holds the original
	 * to remove. Example: editing "shop", entering "a,b" is rejected and shown again; entering
	 * "store" then removes "shop" and adds "store". Adding uses "" as the original.
	 */
	private String addOrChangeTag(final Category cat, String oldTag) {
		String title, msg;
		if (null == oldTag) {
			title = "Add a new tag";
			msg = "Add a new tag";
			oldTag = "";
		} else {
			title = "Change a tag";
			msg = "Change '" + oldTag + "' tag:";
		}
		String newTag = null;
		String tag = oldTag;

		while (null != (newTag = new Prompt(shell, null, title, msg, tagHelp,
				oldTag, false).open())) {
			// Because oldTag is replaced by a rejected entry, submitting that same text again also
			// ends here without a change.
			if (newTag.equals(oldTag)) {
				// nothing changed
				return oldTag;
			}
			if (newTag.contains(",")) {
				MiSWT.showError(shell, "Commas are not allowed.");
				oldTag = newTag;
				continue;
			}
			Category findExistingCat;
			// Non-null means another category already owns the tag; that category is named in the
			// error.
			if (null != (findExistingCat = Category.validateTagIsUnique(cats,
					cat, newTag))) {
				MiSWT.showError(shell, "The '" + newTag + "' is not unique.\n"
						+ "It is defined in '" + findExistingCat.category + "'");
				oldTag = newTag;
				continue;
			}
			// The change marks the panel as edited, so it must still be applied.
			cat.removeTag(tag);
			cat.addTag(newTag);
			fillTagsList(tagList, cat.tags);
			setTagEditing(true);
			return oldTag;
		}
		return oldTag;
	}

	/**
	 * Uses a fixed name; if a category with it already exists, that one is just selected, so only
	 * one such placeholder exists until it is renamed.
	 */
	private void addNewCategory() {
		// add new one
		String name = "New category";
		int selIdx = Category.getCatIndex(cats, name);
		if (selIdx == -1) {
			Category ctgr = new Category(name, new String[0], null, null);
			cats.add(ctgr);
			Category.sort(cats);
			selIdx = Category.getCatIndex(cats, name);
			modified = true;
		}
		updateCatList(selIdx);
	}
}
