package ca.zalredex.ofxviewer;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A named category with its tags and image. Tags are kept in lower case and match a
 * transaction's name, memo and note: a plain tag on word boundaries, "~tag" as a substring, and
 * "=<id>" the transaction with that OFX id, which beats every other tag.
 */
public class Category {
	public String category;
	public String[] tags;
	public String image_file_name;
	public Image image;
	public boolean conflict = false;

	/**
	 * Shared by every transaction that two or more categories claim.
	 */
	private static Category conflictCategory;

	public static class CatMatch {
		public Category cat;
		public String matchedTag;

		CatMatch(Category cat, String matchedTag) {
			this.cat = cat;
			this.matchedTag = matchedTag;
		}
	}

	public Category(String category, String[] tags, String image_file_name, Image image) {
		this.category = category;
		this.tags = new String[0];
		this.image_file_name = image_file_name;
		this.image = image;
		if (tags != null) {
			for (String tag : tags) {
				addTag(tag);
			}
		}
	}

	public Category(Category c) {
		this(c.category, c.tags, c.image_file_name, c.image);
		conflict = c.conflict;
	}

	public boolean hasTag(String tag) {
		for (String t : tags) {
			if (t.equalsIgnoreCase(tag)) {
				return true;
			}
		}
		return false;
	}

	public void addTag(String tag) {
		if (hasTag(tag)) {
			return;
		}
		String[] new_tags = new String[tags.length + 1];
		System.arraycopy(tags, 0, new_tags, 0, tags.length);
		new_tags[tags.length] = tag.toLowerCase();
		tags = new_tags;
	}

	public void removeTag(String tag) {
		Vector<String> kept = new Vector<String>(tags.length);
		for (String t : tags) {
			if (!t.equalsIgnoreCase(tag)) {
				kept.add(t);
			}
		}
		tags = kept.toArray(new String[kept.size()]);
	}

	public static int getCatIndex(Vector<Category> cats, String name) {
		for (int i = 0; i < cats.size(); i++) {
			if (cats.get(i).category.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static Category getCategory(Vector<Category> cats, String name) {
		int i = getCatIndex(cats, name);
		return i == -1 ? null : cats.get(i);
	}

	public static void sort(Vector<Category> cats) {
		Collections.sort(cats, new Comparator<Category>() {
			public int compare(Category c1, Category c2) {
				return c1.category.compareToIgnoreCase(c2.category);
			}
		});
	}

	public static void removeTag(Vector<Category> cats, String tag) {
		for (Category cat : cats) {
			cat.removeTag(tag);
		}
	}

	/**
	 * Returns the category, other than cat or the one cat was copied from (same name), that
	 * already holds tag, or null.
	 */
	public static Category validateTagIsUnique(Vector<Category> cats, Category cat, String tag) {
		for (Category c : cats) {
			if (!c.category.equals(cat.category) && c.hasTag(tag)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * A plain tag must not have a letter or digit right before or after it.
	 */
	private static boolean containsWord(String text, String word) {
		for (int i = text.indexOf(word); i != -1; i = text.indexOf(word, i + 1)) {
			int end = i + word.length();
			if ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
					&& (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isMatch(Transaction tr, String text, String tag) {
		if (tag.startsWith("=")) {
			return tag.substring(1).trim().equalsIgnoreCase(tr.ofx_uniq_id);
		}
		boolean substring = tag.startsWith("~");
		String word = (substring ? tag.substring(1) : tag).trim();
		if (word.length() == 0) {
			return false;
		}
		return substring ? text.contains(word) : containsWord(text, word);
	}

	public static Vector<CatMatch> getMatches(Transaction tr, Vector<Category> cats) {
		String text = (tr.name + " " + tr.memo + " " + tr.note).toLowerCase();
		Vector<CatMatch> matches = new Vector<CatMatch>();
		for (Category cat : cats) {
			for (String tag : cat.tags) {
				if (isMatch(tr, text, tag)) {
					matches.add(new CatMatch(cat, tag));
				}
			}
		}
		return matches;
	}

	/**
	 * Sets tr.category from the matching tags; returns true when it changed.
	 */
	public static boolean setCategory(Transaction tr, Vector<Category> cats) {
		Category found = Account.uncategorized;
		for (CatMatch match : getMatches(tr, cats)) {
			if (match.matchedTag.startsWith("=")) {
				found = match.cat;
				break;
			}
			if (found == Account.uncategorized) {
				found = match.cat;
			} else if (found != match.cat) {
				found = getConflictCategory();
			}
		}
		boolean changed = tr.category != found;
		tr.category = found;
		return changed;
	}

	public static void setCategories(Vector<Transaction> trs, Vector<Category> cats) {
		for (Transaction tr : trs) {
			setCategory(tr, cats);
		}
	}

	private static Category getConflictCategory() {
		if (conflictCategory == null) {
			conflictCategory = new Category("Conflict", null, null, loadImage(Config.conflictImageFileName));
			conflictCategory.conflict = true;
		}
		return conflictCategory;
	}

	private static Image loadImage(String fileName) {
		try {
			return new Image(Display.getCurrent(), fileName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the file that Viewer.saveCategories writes: name = [image file name,]tag,tag,...
	 * The first item is the image when images/ holds a file of that name.
	 */
	public static Vector<Category> loadCategories(String fileName) {
		Vector<Category> cats = new Vector<Category>();
		Properties p = Config.loadProperties(fileName);
		for (Map.Entry<Object, Object> e : p.entrySet()) {
			Vector<String> items = new Vector<String>();
			for (String item : ((String) e.getValue()).split(",")) {
				if (item.length() != 0) {
					items.add(item);
				}
			}
			String image_file_name = null;
			Image image = null;
			if (items.size() > 0 && new File(Config.IMAGES_DIR_NAME + items.get(0)).isFile()) {
				image_file_name = items.remove(0);
				image = loadImage(Config.IMAGES_DIR_NAME + image_file_name);
			}
			cats.add(new Category((String) e.getKey(), items.toArray(new String[items.size()]), image_file_name, image));
		}
		sort(cats);
		return cats;
	}
}
