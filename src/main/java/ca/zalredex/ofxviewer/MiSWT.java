/*
 * Shared SWT helpers for message boxes, dialog placement, widget sizing, date strings and three
 * blocking dialogs: pick an image, accept a license, and choose the data directory. Each dialog
 * builds an application-modal Shell and places it with one of the two centerLoc overloads. It then
 * runs the display's event loop until a listener disposes the shell. Listeners pass their result
 * back through a small local holder object, because anonymous classes can only capture final
 * locals. The dialogs must therefore run on the UI thread, and the caller blocks until the dialog
 * closes.
 */
package ca.zalredex.ofxviewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MiSWT {

	// get application revision information
	public static String getRevision() {
		// Reads the static fields "revision" and "lastChangedDate" by reflection from a class
		// loaded by name, so the result has the form "r<revision> [<date>]". Any failure, such as
		// a missing class or field, prints the stack trace and returns "??".
		try {
			Class c = Class.forName("ca.zalredex.ofxviewer.svnRevision");
			Field rev = c.getField("revision");
			Field lcd = c.getField("lastChangedDate");
			return "r" + rev.get(null) + " [" + lcd.get(null) + "]";
		}
		catch (Exception e) { e.printStackTrace(); }
		return "??";
	}

	/**
	 * Mutable holder for the selectImage result. The mouse listener can only capture final locals,
	 * so it writes into this object.
	 */
	private static class State {
		String ret_string = null;
	}

	/**
	 * True for null, "", and whitespace-only strings such as "  \t".
	 */
	public static boolean isEmpty(String s) {
		return (s == null) || (s.length() == 0) || (s.trim().length() == 0);
	}

	/**
	 * With a null parent, the first shell of the current display owns the box. open() blocks until
	 * the user dismisses it.
	 */
	public static void showError(Shell parent, String message) {
		if (parent == null)
			parent = Display.getCurrent().getShells()[0];
		MessageBox mb = new MessageBox(parent, SWT.ICON_ERROR);
		mb.setText("Error");
		mb.setMessage(message);
		mb.open();
	}
	
	public static void showError(String message) {
		showError(null, message);
	}

	/**
	 * Appends the exception message and its full printed stack trace to the caller's message, then
	 * shows everything in one error box.
	 */
	public static void showError(Shell parent, String message, Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		showError(parent,
				  message + "\nError message:" + e.getMessage() + "\n" +
				  "Stack Trace:\n" + sw.getBuffer() + "\n");
	}
	
	public static void showInfo(Shell parent, String message) {
		if (parent == null)
			parent = Display.getCurrent().getShells()[0];
		MessageBox mb = new MessageBox(parent, SWT.ICON_INFORMATION);
		mb.setText("Information");
		mb.setMessage(message);
		mb.open();
	}

	/**
	 * Example: parent bounds x=100, y=50, 800x600 and dim 400x300 give (100+200, 50+150) = (300,
	 * 200). A dim larger than the area is clamped first, so the location never falls left of or
	 * above the area's origin.
	 */
	public static Point centerLoc(Shell parent, Point dim) {
		// Center relative to the parent shell if it is visible, otherwise relative
		// to the display.  The full size of the display is used (not the working area).
		Rectangle dimParent;
		if (parent != null)
			dimParent = parent.getVisible() ? parent.getBounds() : parent.getDisplay().getBounds();
		else
			dimParent = Display.getDefault().getBounds();	// full, not work area
		int use_width = Math.min(dim.x, dimParent.width);
		int use_height = Math.min(dim.y, dimParent.height);
		return new Point(dimParent.x + (dimParent.width - use_width)/2,
						 dimParent.y + (dimParent.height - use_height)/2);
	}
	
	/**
	 * Uses the shell's preferred size and the full display bounds, because the parent is null.
	 */
	public static void centerShell(Shell shell) {
		// Center the shell on the display and show it
		Point dim = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setLocation(centerLoc(null, dim));
		shell.setSize(dim);
		shell.setVisible(true);
		shell.setFocus();
	}
	
	/**
	 * Returns true only when the box returns SWT.YES. Closing the box any other way counts as
	 * "no".
	 */
	static boolean confirmYesNo(Shell parent, String msg)
	{
		MessageBox mb = new MessageBox(parent, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		mb.setText("Confirmation");
		mb.setMessage(msg);
		return (SWT.YES == mb.open());
	}

	/**
	 * A throwaway button is created and disposed just to measure the text, so the composite gains
	 * no lasting child.
	 */
	public static Point getButtonDim(Composite parent, String sample_text) {
		// return a button's computed size with to the specified text
		Button b = new Button(parent, SWT.PUSH | SWT.CENTER);
		b.setText(sample_text);
		Point pt = b.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		b.dispose();
		return pt;
	}


	/**
	 * Returns the bare file name, not a path, of the clicked image. It returns null when the
	 * dialog is closed without a click.
	 */
	public static String selectImage(Shell parent, String imgDirName) {
		// Creates a selection dialog and returns the selected image's file name
		// (not an image object)
		final Shell ed = new Shell(parent, SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
		Display display = parent.getDisplay();
		ed.setText("Select an image...");

		// use inner class to pass back to selectImage() the one string to return
		final State state = new State();

		// inner class for the mouseclick listener
		MouseAdapter ma = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				state.ret_string = (String)e.widget.getData();
				ed.dispose();
			}
		};

		// create a grid of the available icons
		File[] files = (new File(imgDirName)).listFiles();
		// A folder that is missing or can't be read gives an empty grid.
		if (null == files)
			files = new File[0];
		// Files are sorted by pathname, which fixes the grid order.
		Arrays.sort(files);
		// The loaded images, disposed once the dialog is closed.
		Image[] images = new Image[files.length];
		GridLayout gl = new GridLayout();
		gl.marginWidth = 10; gl.marginHeight = 10;
		gl.horizontalSpacing = 6; gl.verticalSpacing = 6;
		// The column count is about the square root of the file count, which keeps the grid
		// roughly square. For example, 10 files give 3+1 = 4 columns.
		gl.numColumns = ((int)Math.sqrt(files.length)) + 1;
		ed.setLayout(gl);
		for (int i = 0; i < files.length; ++i) {
			Image img = null;
			// Directories keep a null slot in images, and the disposal loop skips that slot.
			if (files[i].isDirectory())
				continue;
			try {
				String filename = files[i].getName();
				// Any file that cannot be loaded as an image throws here and gets no label. A
				// failed load also leaves its slot null.
				img = images[i] = new Image(display, imgDirName + File.separator + filename);
				Label lbl = new Label(ed, SWT.FLAT);
				lbl.setImage(img);
				// The label's data carries the file name, which the shared mouse listener reads
				// back on click.
				lbl.setData(filename);
				lbl.addMouseListener(ma);
			}
			catch (Exception e) {
			}
		}

		// Center the dialog relative to the parent shell with its border
		Point dim = ed.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		ed.setLocation(centerLoc(parent, dim));
		ed.setSize(dim);
		ed.setVisible(true);
		ed.setFocus();

		// wait until the Shell is closed
		while (!ed.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Images are disposed only after the event loop ends, because the labels display them
		// until the shell closes.
		for (Image image : images)
			if (null != image)
				image.dispose();
		return state.ret_string;
	}
	
    /**
     * An index at or beyond the child count disposes nothing. Zero clears every child.
     */
    public static void clear_composite(Composite c, int dont_remove_first_n) {
    	// Clear all children controls (or at least those after the number specified),
    	// so that a composite can easily be re-created
    	Control[] ctrls = c.getChildren();
    	// Children are taken from a snapshot array, so disposing them does not shift the indices
    	// still to visit.
    	for (int i = dont_remove_first_n; i < ctrls.length; ++i) {
    		ctrls[i].dispose();
    	}
    }
    
	// return a standard string of specified date
	public static String sdate(int yyyymmdd) {
		// The int is handed to SimpleCalendar, and the pattern renders the day, abbreviated month
		// and four-digit year in the default locale.
		SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy");
		return fmt.format((new SimpleCalendar(yyyymmdd)).getTime());
	}

	// return a standard string of specified month
	public static String sdateMonth(int yyyymmdd) {
		// Four or more M letters make SimpleDateFormat print the full month name, so this yields
		// only the month's name.
		SimpleDateFormat fmt = new SimpleDateFormat("MMMMMMMMMMMM");
		return fmt.format((new SimpleCalendar(yyyymmdd)).getTime());
	}

	// center relative to the current display
	static private Point centerLoc(Point dim) {
		// Same arithmetic as the parent-aware overload, but always against the current display's
		// full bounds.
		Display d = Display.getCurrent();
		Rectangle dimScreen = d.getBounds();
		
		// use the smaller of the preferred size or the available size
		int use_width = Math.min(dim.x, dimScreen.width);
		int use_height = Math.min(dim.y, dimScreen.height);
		return new Point(dimScreen.x + (dimScreen.width - use_width)/2,
				 		 dimScreen.y + (dimScreen.height - use_height)/2);
	}
	
	public static boolean licenseAgreement(final String title, final String in_license, final String fileName) {
		// Display agreement
		final class editInfo { boolean accepted = false; };
		final editInfo info = new editInfo();

		// A non-null in_license is used as is, and fileName is then never read.
		String license = in_license;
		if (in_license == null) {
			license = "";
			try {
				// Reads the file line by line, rebuilding it with "\n" endings. Any read failure
				// shows an error and returns false before any dialog opens.
				BufferedReader license_in = new BufferedReader(new FileReader(fileName));
				String line;
				while (null != (line = license_in.readLine()))
					license += line + "\n";
				license_in.close();
			}
			catch (Exception e) {
				MiSWT.showError(null, "Unable to open '" + fileName + "' -- exiting...");
				return false;
			}
		}
		// Whitespace-only text is rejected as well as empty text.
		if (license == null || license.trim().length() == 0) {
			MiSWT.showError(null, "Unable to display license");
			return false;
		}

		Display d = Display.getCurrent();
		final Shell ed = new Shell(d, SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
		ed.setText(title);

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.marginWidth = 10; gl.marginHeight = 10;
		gl.verticalSpacing = 5; gl.horizontalSpacing = 5;
		ed.setLayout(gl);

		final Text txt = new Text(ed, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		txt.setEditable(false);
		txt.setText(license);
		txt.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Composite cs = new Composite(ed,SWT.NONE);

		GridData gd = new GridData();
		gd.horizontalSpan = 2; gd.horizontalAlignment = GridData.END;
		cs.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.pack = false; rl.justify = true; rl.spacing = 10;
		cs.setLayout(rl);

		// Both buttons get the size measured for "--Cancel--", so they come out the same width.
		Point pt = getButtonDim(cs, "--Cancel--");
		Button b = new Button(cs, SWT.PUSH | SWT.CENTER);
		b.setText("I agree");
		b.setLayoutData(new RowData(pt.x, pt.y));
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// accepted is the only way a true result leaves the method. It must be set before
				// the dispose that ends the event loop.
				info.accepted = true;
				ed.dispose();
			}
		});
		b.setData(null);
		Button cancel = new Button(cs, SWT.PUSH | SWT.CENTER);
		cancel.setText("Cancel");
		cancel.setLayoutData(new RowData(pt.x, pt.y));
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ed.dispose();
			}
		});
		ed.setDefaultButton(b);

		// Center the dialog on the display
		Point dialog_preference = new Point(640,480);
		ed.setLocation(centerLoc(dialog_preference));
		ed.setSize(dialog_preference);
		ed.setVisible(true);
		ed.setFocus();

		// wait until the Shell is closed
		while (!ed.isDisposed())
			if (!d.readAndDispatch())
				d.sleep();
		return info.accepted;
	}

	// Edit the data directory
	static boolean editDataDir(final Config cfg, final boolean firstRun) {
		// Display the dialog and return when it is closed
		class editInfo {
			/**
			 * Holder for the result, set only when a new directory is saved.
			 */
			public boolean updated = false;
		}
		final editInfo info = new editInfo();
		Display d = Display.getCurrent();
		final Shell ed = new Shell(d, SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
		ed.setText("Data Directory Setup");

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.marginWidth = 10; gl.marginHeight = 10;
		gl.verticalSpacing = 5; gl.horizontalSpacing = 5;
		ed.setLayout(gl);


		Label label = new Label(ed, SWT.NONE);
		label.setText("Enter the directory where you want to save your data files, or\n" +
					  "where you already have your OFXViewer data files stored:\n" +
					  "(this is the location that you need to backup!)");

		final Composite comp = new Composite(ed, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Text dest_txt = new Text(comp, SWT.BORDER);
		dest_txt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridData)dest_txt.getLayoutData()).widthHint = 600;
		// The field starts with the current data directory, which the Ok handler compares against.
		dest_txt.setText(cfg.ofxDir);

		Button open = new Button(comp, SWT.PUSH);
		open.setText("Browse");
		open.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog fd = new DirectoryDialog(ed);
				// open() returns null on cancel, which leaves the field unchanged.
				String dir_name = fd.open();
				if (dir_name != null)
					dest_txt.setText(dir_name);
			}
		});


		/* button row */
		final Composite cs = new Composite(ed,SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2; gd.horizontalAlignment = GridData.END;
		cs.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.pack = false; rl.justify = true; rl.spacing = 10;
		cs.setLayout(rl);

		Button b = new Button(cs, SWT.PUSH | SWT.CENTER);
		b.setText("Ok");
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The input is trimmed before comparing, so surrounding spaces alone do not count
				// as a change.
				String new_str = dest_txt.getText().trim();
				if (new_str.equals(cfg.ofxDir)) {
					// On first run an unchanged path closes silently. The dialog still returns
					// false, because nothing was saved.
					if (!firstRun)
						MiSWT.showInfo(ed, "Data directory has not changed!");
				}
				else {
					File f = new File(new_str);
					if (!f.exists()) {
						MiSWT.showError(ed, "The directory doesn't exist!\n"+
								  			"Use 'Browse' to create and choose one.\n");
						// Returning without dispose keeps the dialog open so the user can correct
						// the path.
						return;
					}
					else if (!f.isDirectory()) {
						MiSWT.showError(ed, "The specified location is not a directory!");
						return;
					}
					else {
						if (MiSWT.confirmYesNo(ed, "Are you sure you want to change your data directory?\n")) {
							// The config is updated in memory and saved to Config.rcFileName
							// before updated is set. Answering "no" still closes the dialog,
							// unchanged.
							cfg.ofxDir = new_str;
							cfg.save(Config.rcFileName);
							info.updated = true;
						}
					}
				}
				ed.dispose();
			}
		});
		b.setData(null);
		Button cancel = new Button(cs, SWT.PUSH | SWT.CENTER);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ed.dispose();
			}
		});
		ed.setDefaultButton(b);

		// Center the dialog on the display
		ed.pack();
		ed.setLocation(MiSWT.centerLoc(ed.getSize()));
		ed.open();

		// wait until the Shell is closed
		while (!ed.isDisposed())
			if (!d.readAndDispatch())
				d.sleep();
		return info.updated;
	}

}
