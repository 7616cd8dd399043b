/*
 * Shows the transactions of one or more accounts in a virtual SWT table, newest first, grouped
 * under month headers with month, year and grand totals, and narrowed by a search expression and
 * by year checkboxes. createPage builds the widgets once; selectAccountData then fills the shared
 * table_data, month_stat and year_stat lists, which the table's SetData listener, the jump links,
 * the month stats panel and the HTML/Excel Report all read by row index. Any change to the filter,
 * the years or the categories has to go through updateView or recategorize, which rebuild
 * table_data, the jump links and the item count in that order and then restore the selection.
 * Context menus and two modal dialogs let the user edit notes, account settings, category tags and
 * saved filters, and each of them ends by refreshing the rows or the whole view.
 */
package ca.zalredex.ofxviewer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * One instance drives one page; building another AccountViewer on the same Composite disposes this
 * one's widgets in createPage, and the "Show account" menu item stores the new instance in
 * Viewer.accountViewer.
 */
public class AccountViewer {

	/**
	 * Display of the parent page, used to create colours and images, for the display-wide key
	 * filter and for the nested event loops of the dialogs.
	 */
	Display display;
	/**
	 * Created on the display in the constructor and used only by getWidth to measure text;
	 * createPage ties its disposal to nav_comp.
	 */
	GC gc;
	Config cfg;
	Shell shell;
	Composite parent_page;
	/**
	 * Accounts shown on this page; getSelectionStats keeps one AccSum per position in this vector,
	 * so a transaction's account must be one of them.
	 */
	Vector<Account> accounts;
	/**
	 * Earliest min_date over all accounts, as an integer date whose value divided by 10000 is the
	 * year; together with max_date it bounds the year checkboxes and the day walk.
	 */
	int min_date;
	/**
	 * Latest balance_date over all accounts; the day walk in selectAccountData starts here and
	 * moves backwards.
	 */
	int max_date;
	Table table;
	/**
	 * Currency list from Account.getCurrencies; a TranLine's currencyIndex points into it and
	 * every sum array has one slot per entry.
	 */
	Vector<String> currencies;
	Text filter_txt;
	/**
	 * True for more than one account; it adds an Account column and swaps the Amount and Balance
	 * columns for one column per currency, which moves every later column index by one.
	 */
	boolean multiAccountMode;
	/**
	 * Date of the month shown in the stats panel; updateMonthStats compares its month part to skip
	 * rebuilding, and the "Selected Month" export filters on it.
	 */
	int mstat_date;
	/**
	 * Rows of the virtual table, one object per table index: TranLine, MonthLine or SumLine in
	 * display order, so every reader dispatches with instanceof.
	 */
	Vector table_data = new Vector(500,100);
	/**
	 * One checkbox per year, newest year at index 0; getFilterYears falls back to index 0 when
	 * none is checked.
	 */
	Button years_chk[];
	Group filter_grp;
	Group jump_grp;
	Composite nav_comp;
	Composite mstats_comp;
	/**
	 * Filled by selectAccountData with one entry per finished year block, holding the year in date
	 * and that year's sums.
	 */
	Vector<MonthLine> year_stat = new Vector<MonthLine>(10);
	/**
	 * One MonthLine per month header in table_data, in table order; createJumpLinks builds one
	 * link per entry and reads its index to scroll.
	 */
	Vector<MonthLine> month_stat = new Vector<MonthLine>(100);
	/**
	 * Grouped thousands with two decimals, e.g. -1234.5 formats as "-1,234.50".
	 */
	static DecimalFormat dcfmt = new DecimalFormat("#,##0.00");
	/**
	 * These four labels are both the link texts built in createPage and the values
	 * filter_link_listener compares evt.text against, so renaming one changes both.
	 */
	static final String LNK_SAVE_FILTER  = "save";
	static final String LNK_USE_SAVED_FILTER = "use...";
	static final String LNK_DELETE_SAVED_FILTER = "delete";
	static final String LNK_EXPORT_RESULT = "export view";
	
	public AccountViewer(
			Config cfg,
			Composite parent_page,
			Vector<Account> accounts ) {
		// display and shell are set before createPage runs, since the page build creates images
		// and calls display.update through them.
		display = parent_page.getDisplay();
		shell = parent_page.getShell();
		gc = new GC (display);
		this.cfg = cfg;
		createPage(parent_page, accounts);
	}
	
	/**
	 * Only replaces the text; callers run updateView afterwards to apply it.
	 */
	public void setFilter( String sfilter){
		filter_txt.setText(sfilter);
	}
	
	/**
	 * A blank filter is replaced outright; otherwise sfilter is appended after a space unless it
	 * already occurs anywhere in the text as a substring, e.g. "cat:Food" plus "name:Shop" gives
	 * "cat:Food name:Shop".
	 */
	public void add2Filter( String sfilter){
		if ( filter_txt.getText().trim().length()==0)
			filter_txt.setText(sfilter);
		else {
			String filter = filter_txt.getText();
			if ( !filter.contains(sfilter))
				filter_txt.setText(filter + " " + sfilter);
		}
	}
	
	/**
	 * Linear search by object identity over TranLine rows; gives -1 when the transaction was
	 * filtered out or dropped as a duplicate in the latest rebuild.
	 */
	public int getPosition( Transaction tr ){
		for( int i=0; i<table_data.size(); i++ ){
			Object obj = table_data.get(i);
			if ( obj instanceof TranLine ){
				TranLine tl = (TranLine)obj;
				if ( tr == tl.tr )
					return i;
			}
		}
		return -1;
	}
	
	/**
	 * Finds the first month header whose date has the same month part; dividing by 100 drops the
	 * day, so 20230415 and 20230402 both give 202304.
	 */
	public int getPosition( int date ){
		for( int i=0; i<table_data.size(); i++ ){
			Object obj = table_data.get(i);
			if ( obj instanceof MonthLine ){
				MonthLine ml = (MonthLine)obj;
				if ( (ml.date/100) ==
					 (date/100) )
					return i;
			}
		}
		return -1;
	}
	
	public void updateView(){
		// Read before getSelection, which deselects month rows.
		TableItem[] selection = table.getSelection();
		Vector<TransItem> tis = getSelection();
		Transaction tr = null;	// selected transaction after recategorizing
		int date = -1;			// get current month if no selected tx
		int position = 0;
		
		// A selected transaction is looked up again by identity after the rebuild; when only a
		// month header was selected, its date is kept instead so the same month can be reselected.
		if ( tis != null ){
			tr = tis.get(0).tr;
		} else {
			if ( selection != null && selection.length>0 ){
				Object obj = selection[0].getData("ml");
				if ( obj instanceof MonthLine)
					date = ((MonthLine)obj).date;
			}
		}
		
		// The page is hidden while rows, jump links and layouts are rebuilt and shown again once
		// they are consistent.
		parent_page.setVisible(false);
		// Drops cached item contents so the SetData listener refills each row from the new
		// table_data.
		table.clearAll();
		selectAccountData();
		createJumpLinks();
		// The item count must be set after selectAccountData, because it comes from the rebuilt
		// table_data.
		table.setItemCount(table_data.size());
		jump_grp.layout();
		filter_grp.layout();
		nav_comp.layout();
		parent_page.layout();
		parent_page.setVisible(true);
		
		int pos=-1;
		// Tries the same transaction first, then the remembered month header, and otherwise leaves
		// position at 0, the top row.
		if ( tr!=null && -1!=(pos=getPosition(tr)) ){
			position = pos;
		} else if ( date!=-1 && -1!=(pos=getPosition(date)) ){
			position = pos;
		}
		
		// need this to make sure the next line set the selection 
		// correctly
		display.update();
		
		// Selecting by index triggers no selection listener, so the stats panel is refreshed
		// explicitly below.
		table.setSelection(position);
		table.setFocus();
		// Passing false rebuilds the stats panel only when the selected month differs from
		// mstat_date.
		updateMonthStats(false);
	}


	/**
	 * Builds a pop-up menu with one push item per saved filter, sorted by name without regard to
	 * case; each item carries the name under "key" and the expression under "value" for the
	 * listener passed in.
	 */
	Menu createFiltersMenu(Shell shell, SelectionListener listener) {
		Menu menu = new Menu(shell, SWT.NONE);
		String keys[] = cfg.filters.keySet().toArray(new String[0]);
		Arrays.sort(keys, new Comparator<String>(){
			public int compare(String key1, String key2) {
				return key1.compareToIgnoreCase(key2);
			}
		});
		for ( String key : keys ){
			String value = (String) cfg.filters.get(key);
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.addSelectionListener(listener);
			// A single '&' in menu text marks a mnemonic in SWT, so it is doubled to show
			// literally.
			item.setText(key.replaceAll("&","&&"));
			item.setData("key", key);
			item.setData("value", value);
		}
		return menu;
	}

	/**
	 * Creates an empty temporary .html file that the JVM deletes on exit and returns its absolute
	 * path; on failure it shows an error and returns null, which the export listener checks before
	 * writing.
	 */
	static String getHtmlFileName() {
		try {
			File tmp = File.createTempFile("ofx-report-", ".html");
			tmp.deleteOnExit();
			return tmp.getAbsolutePath();
		} catch (Exception e) {
			MiSWT.showError(Display.getCurrent().getActiveShell(), "Unable to create output file:\n" + e);
		}
		return null;
	}

	/**
	 * Gives the date of any row: the transaction date, the header date, or the SumLine date, which
	 * is 0 for the grand total; other objects give -1.
	 */
	public int getItemDate(int index) {
		Object obj = table_data.get(index);
		if ( obj instanceof TranLine )
			return ((TranLine)obj).tr.date;
		if ( obj instanceof MonthLine )
			return ((MonthLine)obj).date;
		if ( obj instanceof SumLine )
			return ((SumLine)obj).date;
		return -1;
	}

	/**
	 * Writes the current view as an HTML page that a browser or spreadsheet program can open; the
	 * caller sets the option fields and then calls export once.
	 */
	class Report {
		/**
		 * When true, amount cells get a spreadsheet number-format style and the column header is
		 * written once at the top instead of under every month bar.
		 */
		boolean excelExport = false;
		boolean showBalance = true;
		/**
		 * Columns in front of the first amount: Date, Name, Memo, Note, image and Category, plus
		 * Account in multi-account mode; it is read when the Report is constructed.
		 */
		int nCols2Amount = multiAccountMode?7:6;
		int nTotalCols;
		/**
		 * Table_data indices to export; null means every row (or every row of filterDate's month),
		 * and export then fills it with the rows it wrote so the stats cover exactly those rows.
		 */
		int ids[] = null;
		/**
		 * -1 exports all months; any other date restricts export to rows whose getItemDate falls
		 * in the same month.
		 */
		int filterDate = -1;
		/**
		 * Extra attribute text inserted into every amount cell; empty unless excelExport is set.
		 */
		String lf = "";
		String headerTR;
		
		public void export(String outputfile) throws IOException {
			if ( excelExport )
				lf = " STYLE=\"vnd.ms-excel.numberformat:#,##0.00\" ";

			String filter = filter_txt.getText().trim();
			String years = "";
			for( int year : getFilterYears() )
				years += (years.length()==0 ? "" : ", ") + year;
			// Any filter text removes the balance column, in step with fillAccountItem, which
			// shows balances only while the filter is empty.
			if ( filter.length()!=0 ) showBalance = false;
			if ( multiAccountMode ){
				// Multi-account: one column per currency and never a balance; single account: one
				// Amount column plus Balance when shown, e.g. 6 + 1 + 1 = 8 columns.
				nTotalCols = nCols2Amount + currencies.size();
				showBalance = false;	// no balance in multi account mode
			} else
				nTotalCols = nCols2Amount + 1 + (showBalance?1:0);
			String month = filterDate==-1?"":MiSWT.sdateMonth(filterDate);
			// E.g. filter "cat:Food", years 2023 and 2022 and the whole view give "OFXViewer
			// Report: Filter: 'cat:Food', years: 2023, 2022, All transactions."; a month filter
			// puts the month text last and an ids list puts "custom selection".
			String tabTitle = String.format("OFXViewer Report: %s years: %s, %s.\n",
					filter.length()==0?"":
						String.format("Filter: '%s',", filter),
						years,
						filterDate==-1&&this.ids==null?"All transactions":
							filterDate!=-1?month:
								"custom selection"
			);
			UnicodishBufferedWriter out = new UnicodishBufferedWriter( new FileWriter( outputfile ));
			out.printf("<HTML>\n<HEAD>\n<TITLE>%s</TITLE>\n</HEAD>\n%s\n<BODY bgcolor=ffffff>\n",
					htmlText(tabTitle), FileOps.getFileData("css-style.header", ""));
			out.printf("<TABLE BORDER=0 CELLSPACING=2>\n<TR><TD COLSPAN=%d><FONT SIZE=+1><B>%s</B></FONT>\n",
					nTotalCols, htmlText(tabTitle));
			headerTR = "<TR bgcolor=EEeeEE><TD><B>Date</B>";
			if ( multiAccountMode )
				headerTR += "<TD><B>Account</B>";
			headerTR += "<TD><B>Name</B>" +
						"<TD><B>Memo</B>" +
						"<TD><B>Note</B>" +
						"<TD><TD><B>Category</B>";
			for( String ccy : currencies )
				headerTR += "<TD align=right><B>"+htmlText(ccy)+"</B>";
			if (showBalance)
				headerTR += "<TD align=right><B>Balance</B>\n";
			// Without Excel or a custom selection the header row is not written here; exportLine
			// writes it after each month bar instead.
			if ( excelExport || ids!=null )
				out.write(headerTR);
			// E.g. filterDate 20230415 keeps rows whose date divided by 100 is 202304, including
			// that month's Month Total, whose date is the month times 100; the grand total (date
			// 0) is left out.
			if ( ids == null ){
				Vector<Integer> idList = new Vector<Integer>();
				for ( int i=0; i<table_data.size(); i++ ){
					if ( filterDate!=-1 && (getItemDate(i)/100) != (filterDate/100) )
						continue;
					exportLine( out, i );
					idList.add(i);
				}
				ids = new int[idList.size()];
				for ( int i=0; i<idList.size(); i++ ){
					ids[i] = idList.get(i);
				}
			} else {
				for ( int index : ids )
					exportLine( out, index );
			}
			
			// display stats
			Vector<AccSum> accSums = new Vector<AccSum>();
			Vector<CurSum> curSums = new Vector<CurSum>();
			// Only the two vectors are used here; the returned summary string is ignored.
			getSelectionStats(ids, accSums, curSums);
			out.write("</TABLE>\n");

			out.write("<p></p><TABLE BORDER=0 CELLSPACING=3><TR><TD COLSPAN=5><FONT SIZE=+1><B>Stats by Account</B></FONT>\n");
			out.write("<TR BGCOLOR=EEeeEE>");
			out.write("<TD><B>Account</B>");
			out.write("<TD align=right><B>In</B>");
			out.write("<TD align=right><B>Out</B>");
			out.write("<TD align=right><B>Amount</B>");
			out.write("<TD align=center><B>Currency</B>\n");
			for(AccSum accSum : accSums ){
				// Accounts and currencies with no exported transaction have all three sums at 0
				// and get no row.
				if ( accSum.amount == 0 && accSum.in == 0 && accSum.out == 0 )
					continue;
				// bg_color is written as six hex digits, the packed red-green-blue value also used
				// for the table rows.
				out.printf("<TR bgcolor=%06x><TD>%s<TD align=right%s>%s<TD align=right%s>%s<TD align=right%s>%s<TD align=center>%s\n",
						accSum.acc.bg_color, htmlText(accSum.acc.name),
						lf, htmlAmount(accSum.in),
						lf, htmlAmount(accSum.out),
						lf, htmlAmount(accSum.amount),
						htmlText(accSum.acc.currency));
			}
			out.write("</TABLE>\n");
			out.write("<p></p><TABLE BORDER=0 CELLSPACING=3><TR><TD COLSPAN=4><FONT SIZE=+1><B>Stats by Currency</B></FONT>\n");
			out.write("<TR BGCOLOR=EEeeEE>");
			out.write("<TD><B>Currency</B>");
			out.write("<TD align=right><B>In</B>");
			out.write("<TD align=right><B>Out</B>");
			out.write("<TD align=right><B>Amount</B>");
			for(CurSum curSum : curSums ){
				if ( curSum.amount == 0 && curSum.in == 0 && curSum.out == 0 )
					continue;
				out.printf("<TR><TD>%s<TD align=right%s>%s<TD align=right%s>%s<TD align=right%s>%s\n", htmlText(curSum.currency),
						lf, htmlAmount(curSum.in),
						lf, htmlAmount(curSum.out),
						lf, htmlAmount(curSum.amount));
			}
			out.write("</TABLE>\n");
			out.write("</BODY>\n");
			out.write("</HTML>");
			out.close();
		}

		/**
		 * Escapes the five characters with special meaning in HTML text and attributes; null is
		 * returned as is, which printf then prints as "null".
		 */
		private String htmlText(String s) {
			if ( s == null ) return s;
			StringBuilder sb = new StringBuilder(s.length());
			for ( int i=0; i<s.length(); i++ ){
				char c = s.charAt(i);
				switch ( c ){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
				}
			}
			return sb.toString();
		}

		/**
		 * Negative amounts get red text, others black, e.g. -12.5 becomes <font
		 * color=red>-12.50</font>.
		 */
		private String htmlAmount(double d) {
			return String.format("<font color=%s>%s</font>",
					(d<0?"red":"black"),
					dcfmt.format(d));
		}

		/**
		 * Writes one table_data row: a transaction row coloured by account, a black month bar, or
		 * a totals row.
		 */
		private void exportLine(UnicodishBufferedWriter out, int i) throws IOException {
			Object obj = table_data.get(i);
			if ( obj instanceof TranLine ){
				TranLine tl = (TranLine)obj;
				Transaction tr = tl.tr;
				out.printf("<TR bgcolor=%06x><TD>%s", tl.account.bg_color, MiSWT.sdate(tr.date));
				if ( multiAccountMode )
					out.write("<TD>"+htmlText(tl.account.name));
				String imgSrc = "";
				// A category image becomes an IMG tag pointing at Config.getImageLink for the
				// "images" folder; without an image the cell stays empty.
				if (tr.category.image_file_name!=null)
					imgSrc = "<IMG SRC=\"" + htmlText(Config.getImageLink("images", tr.category.image_file_name))+"\">";
				out.printf("<TD>%s<TD>%s<TD>%s<TD>%s<TD><FONT COLOR=%s>%s",
						htmlText(tr.name),
						htmlText(tr.memo),
						htmlText(tr.note),
						imgSrc,
						tr.category==Account.uncategorized?"CCccCC":"black",
						htmlText(tr.category.category));
				// In multi-account mode the amount lands only in the column of its own currency
				// and the other currency cells stay empty.
				if ( multiAccountMode ) {
					int n_currencies = currencies.size();
					for( int j=0; j<n_currencies; j++){
						if ( tl.currencyIndex == j )
							out.printf("<TD align=right%s>%s", lf, htmlAmount(tr.amount));
						else
							out.write("<TD>");
					}
				} else {
					out.printf("<TD align=right%s>%s", lf, htmlAmount(tr.amount));
					// Balance is filled only for rows marked showBalance, the first row of an
					// account's day, because the balance belongs to the day.
					if ( showBalance )
						out.printf("<TD align=right%s>%s", lf, tl.showBalance? htmlAmount(tl.balance):"");
				}
			} else if ( obj instanceof MonthLine ){
				MonthLine ml = (MonthLine)obj;
				// The month bar spans all nTotalCols columns; outside Excel export the column
				// header follows it.
				out.write("<TR bgcolor=black><TD align=left COLSPAN="+nTotalCols+"><FONT COLOR=white>" + ml.tag);
				if (!excelExport)
					out.write(headerTR);
			} else if ( obj instanceof SumLine ){
				SumLine sl = (SumLine)obj;
				// The label spans the columns in front of the amounts so each sum lines up under
				// its currency column; year totals are yellow.
				out.printf("<TR bgcolor=%s><TD align=right COLSPAN=%d>%s",
						sl.tag.equals("Year Total:")?"yellow":"white",
						nCols2Amount, sl.tag);
				for( int j=0; j<sl.amount.length; j++){
					out.printf("<TD align=right%s>%s", lf, htmlAmount(sl.amount[j]));
				}
			}
		}
		
	};

	/**
	 * Handles the four links of the filter group; for a link without an href, SWT reports the
	 * anchor text in evt.text.
	 */
	private Listener filter_link_listener = new Listener (){

		public void handleEvent(Event evt) {
			if ( evt.text.equals(LNK_SAVE_FILTER) ){
				// A blank filter is not saved; a cancelled name prompt returns null, and an
				// existing name is replaced only after confirmation.
				if ( filter_txt.getText().trim().length()==0 ) return;
				Prompt prompt = new Prompt(parent_page.getShell(), null,
						"Filter Name", "Enter a name for this filter",
						"Filter: "+filter_txt.getText(), "", false);
				String name = prompt.open();
				if ( name==null ) return;
				if ( cfg.filters.containsKey(name)){
					if ( false == MiSWT.confirmYesNo(parent_page.getShell(),
							"Filter with '" + name + "' already exists.\n"+
							"Do you want to replace it?") )
						return;
				}
				// Stores the trimmed expression under the chosen name in cfg.filters.
				cfg.filters.put( name, filter_txt.getText().trim());
			} else if ( evt.text.equals(LNK_USE_SAVED_FILTER)){

				Menu menu = createFiltersMenu(parent_page.getShell(), new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						// The chosen saved expression replaces the filter text and the view is
						// rebuilt.
						String filter = (String) e.widget.getData("value");
						setFilter(filter);
						updateView();
					}
				});
				menu.setVisible(true);

			} else if ( evt.text.equals(LNK_DELETE_SAVED_FILTER)){

				Menu menu = createFiltersMenu(parent_page.getShell(), new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						String key = (String) e.widget.getData("key");
						if ( false == MiSWT.confirmYesNo(parent_page.getShell(),
								"Are you sure you want to delete '" + key + "' filter?") )
							return;
						// Removes the entry only; the view is not rebuilt because the filter text
						// is unchanged.
						cfg.filters.remove(key);
					}
				});
				menu.setVisible(true);
			} else if ( evt.text.equals(LNK_EXPORT_RESULT)){
				Menu menu = new Menu(parent_page.getShell(), SWT.NONE );
				
				MenuItem htmlEntireView = new MenuItem( menu, SWT.NONE);
				htmlEntireView.setText("HTML -- Entire View");
				// Each HTML item is enabled only when Config.htmlProgram is set, and each Excel
				// item only when Config.excelProgram is set, since the file is opened with that
				// program.
				htmlEntireView.setEnabled(Config.htmlProgram != null);
				
				MenuItem htmlCurMonth = new MenuItem( menu, SWT.NONE);
				htmlCurMonth.setText("HTML -- Selected Month");
				htmlCurMonth.setEnabled(Config.htmlProgram != null);
				
				MenuItem htmlCustomSelection = new MenuItem( menu, SWT.NONE);
				htmlCustomSelection.setText("HTML -- Selection Only");
				htmlCustomSelection.setEnabled(Config.htmlProgram != null);
				
				new MenuItem( menu, SWT.SEPARATOR);

				MenuItem excelEntireView = new MenuItem( menu, SWT.NONE);
				excelEntireView.setText("Excel -- Entire View");
				excelEntireView.setEnabled(Config.excelProgram != null);
				
				MenuItem excelCurMonth = new MenuItem( menu, SWT.NONE);
				excelCurMonth.setText("Excel -- Selected Month");
				excelCurMonth.setEnabled(Config.excelProgram != null);
				
				MenuItem excelCustomSelection = new MenuItem( menu, SWT.NONE);
				excelCustomSelection.setText("Excel -- Selection Only");
				excelCustomSelection.setEnabled(Config.excelProgram != null);
				
				SelectionAdapter listener = new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						// Every click writes a fresh temporary file; a null name means it could
						// not be created and nothing is exported.
						String sfn = getHtmlFileName();
						if ( sfn==null ) return;
						try {
							Program program = Config.htmlProgram;
							Report report = new Report();
							// The three Excel items switch on the Excel cell formatting and open
							// the result with the Excel program instead of the HTML one.
							if ( e.widget == excelCurMonth ||
									e.widget == excelCustomSelection ||
									e.widget == excelEntireView	){
								report.excelExport = true;
								program = Config.excelProgram;
							}
							if ( e.widget == htmlCurMonth || 
								 e.widget == excelCurMonth ){
								// Uses the month shown in the stats panel; showBalance set here is
								// still turned off by export when a filter is active.
								report.filterDate = mstat_date;
								report.showBalance = true;
								report.export(sfn);
							} else if ( e.widget == htmlCustomSelection ||
									e.widget == excelCustomSelection ){
								report.showBalance = false;
								// Exports the selected row indices as they are, so selected month
								// or total rows are written too.
								report.ids = table.getSelectionIndices();
								report.export(sfn);
							}else {
								report.showBalance = true;
								report.export(sfn);
							}
							// Runs only after export finished; an IOException skips it and shows
							// an error.
							program.execute(sfn);

						} catch( IOException ex ){
							MiSWT.showError(shell,
									"Unable to export into HTML", ex);
						}
					}
				};
				htmlCustomSelection.addSelectionListener(listener);
				htmlCurMonth.addSelectionListener(listener);
				htmlEntireView.addSelectionListener(listener);
				excelCurMonth.addSelectionListener(listener);
				excelEntireView.addSelectionListener(listener);
				excelCustomSelection.addSelectionListener(listener);
				menu.setVisible(true);
			}
		}
		
	};

	
	/**
	 * Builds the whole page and loads its first view; it can be called on a page that already has
	 * content, which is disposed first.
	 */
	public void createPage(Composite parent_page, Vector<Account> accounts ) {
		String title = null;
		this.accounts = accounts;
		// One account shows its own name; as many accounts as Viewer.accounts holds counts as "all
		// accounts"; any other count shows the combined title.
		if ( accounts.size() == 1 )	// one account only
			title = accounts.get(0).name;
		else if ( accounts.size() == Viewer.accounts.size() )	// all accounts
			title = "All Accounts Log";
		else	// combined logs for selected accounts
			title = "Combined Accounts Log";
		
		multiAccountMode = accounts.size()>1;
		this.parent_page = parent_page;
		for( Account account : accounts ){
			// Categories are assigned before any row is built, because rows and stats show the
			// category.
			account.categorize(Viewer.categories);
		}
		parent_page.getShell().setText(title + " -- " + Config.OFX_VIEWER);
		
		this.currencies = Account.getCurrencies(accounts);
		// Reads accounts.get(0) without a size check, so the vector must hold at least one
		// account.
		this.min_date = accounts.get(0).min_date;
		this.max_date = accounts.get(0).balance_date;
		for( int i=1; i<accounts.size(); i++ ){
			min_date = Math.min(accounts.get(i).min_date, min_date);
			max_date = Math.max(accounts.get(i).balance_date, max_date);
		}
		parent_page.setVisible(false);
		// Disposes every child of the page, including a previous viewer's widgets.
		clearComposite(parent_page, 0);
		
		//
		// Page Layout Container
		//
		GridLayout gridLayout;
		// Two columns: nav_comp with filter, jump links and stats on the left, the table on the
		// right.
		gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		parent_page.setLayout(gridLayout);
		
		nav_comp = new Composite(parent_page, SWT.NONE);
		// The viewer's GC goes with its page.
		disposeWith(nav_comp, gc);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 2;
		gridLayout.horizontalSpacing = 0;
		nav_comp.setLayout(gridLayout);
		
		filter_grp = new Group(nav_comp, SWT.SHADOW_ETCHED_OUT);
		filter_grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		filter_grp.setText("Filter");
		filter_grp.setLayout(new GridLayout(2, false));
		
		// Pressing Enter (default selection) rebuilds the view; typing alone does not.
		filter_txt = new Text(filter_grp, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		filter_txt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		filter_txt.setToolTipText("Search expression:\n"+
				"If a word starts with a '~' then filter is inverted;\n"+
				"-- >n, <n or =n works as amount filter;\n"+
				"-- Use '|' to set 'OR' search mode;\n" +
				"-- Use '_' where you need to search for a space character.\n" +
				"-- Use cat:<substring> to search categories only.\n"+
				"These types could be used too:\n"+
				"   name:, memo:, date:, acc:, id: and note:\n"
				);
		filter_txt.addSelectionListener(new SelectionAdapter(){
			public void widgetDefaultSelected(SelectionEvent e){
				updateView();
			}
		});
		Button clear_all = new Button(filter_grp, SWT.NONE);
		// Loads the image from a path relative to the working directory and frees it when the
		// button is disposed.
		clear_all.setImage(new Image(display, "images/cross.png"));
		disposeWith(clear_all, clear_all.getImage());
		
		Link links = new Link (filter_grp, SWT.NONE);
		links.setText( "<a>" + LNK_SAVE_FILTER + "</a>  " +
				"<a>"+ LNK_USE_SAVED_FILTER + "</a>"+
					"   <a>"+ LNK_DELETE_SAVED_FILTER + "</a>"+
							"      <a>"+LNK_EXPORT_RESULT+"</a>");
		links.setToolTipText(
				LNK_SAVE_FILTER  + " -- save current filter\n" +
				"use -- apply an existing filter\n" +
				LNK_DELETE_SAVED_FILTER + " -- delete an existing filter\n" +
				"\n" +
				"export -- display view in a browser or excel"
		);
		GridData linksLayoutData = new GridData();
		linksLayoutData.horizontalSpan = 2;
		links.setLayoutData(linksLayoutData);

		GridData filterLayoutData = new GridData();
		// The left column is at least 260 pixels wide, or the filter group's preferred width plus
		// 4 when that is larger.
		filterLayoutData.widthHint = Math.max(filter_grp.computeSize (SWT.DEFAULT, SWT.DEFAULT).x+4, 260);
		filterLayoutData.verticalAlignment = SWT.FILL;
		filterLayoutData.grabExcessVerticalSpace = true;
		nav_comp.setLayoutData(filterLayoutData);
		links.addListener(SWT.Selection, filter_link_listener);

		// SWT.VIRTUAL creates rows empty; the SetData listener fills each row by index from
		// table_data when it is first shown or after clear.
		table = new Table(parent_page, SWT.VIRTUAL | SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION );
		table.addListener( SWT.SetData, new Listener () {
			public void handleEvent (Event e) {
				TableItem item = (TableItem) e.item;
				int index = e.index;
				fillAccountItem(item, index);
			}
		});
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(tableLayoutData);
		
		// E.g. min_date 20190301 and max_date 20230115 give 2023 - 2019 + 1 = 5 year checkboxes.
		int n_years = this.max_date / 10000 - this.min_date / 10000 + 1;
		years_chk = new Button[n_years];
		Composite yearsComposite = new Composite(filter_grp, SWT.NONE);
		yearsComposite.setLayout(new RowLayout ());
		GridData yearsFilterLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		yearsFilterLayoutData.horizontalSpan = 3;
		yearsComposite.setLayoutData(yearsFilterLayoutData);
		
		int j=0;
		// Years run from newest to oldest, only the newest starts checked, and each box keeps its
		// year as an Integer under "year" for getFilterYears.
		for( int i=this.max_date/10000; i>=this.min_date/10000; i--,j++ ){
			this.years_chk[j] = new Button(yearsComposite, SWT.CHECK);
			this.years_chk[j].setText(""+i);
			this.years_chk[j].setSelection(j==0);
			this.years_chk[j].setData("year", new Integer(i));
		} 
		final Button all_years = new Button(yearsComposite, SWT.CHECK);
		all_years.setText("All");
		all_years.setSelection(false);
		// Checks or unchecks every year at once and then swaps the label between "All" and "One";
		// unchecking everything leaves getFilterYears to recheck the newest year.
		all_years.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				super.widgetSelected(e);
				for( int i=0; i<n_years; i++){
					years_chk[i].setSelection(all_years.getSelection());
				}
				updateView();
				all_years.setText(all_years.getSelection()?"One":"All");
				all_years.pack();
			}
		});
		jump_grp = new Group(nav_comp, SWT.SHADOW_ETCHED_OUT );
		jump_grp.setText("Jump to");
		jump_grp.setLayout(new GridLayout(1, false));
		GridData jumpLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		jump_grp.setLayoutData(jumpLayoutData);
		
		this.mstats_comp = new Composite(nav_comp, SWT.DOUBLE_BUFFERED );
		GridLayout mstats_layout = new GridLayout(1, false);
		mstats_layout.marginHeight = 0;
		mstats_layout.marginWidth = 0;
		mstats_layout.marginLeft = 0;
		mstats_layout.marginRight = 0;
		mstats_layout.marginBottom = 0;
		mstats_layout.verticalSpacing = 2;
		mstats_layout.horizontalSpacing = 0;
		
		GridData mstats_layout_data = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.mstats_comp.setLayoutData(mstats_layout_data);
		this.mstats_comp.setLayout(mstats_layout);
		
		// A table selection updates the month stats panel and the selection totals in the status
		// bar.
		table.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				updateMonthStats(false);
				updateSelectionInfo();
			}
		});
		clear_all.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				setFilter("");
				updateView();
			}
		});
		for( int i=0; i<years_chk.length; i++ ){
			years_chk[i].addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					updateView();
				}
			});
		}

		TableColumn col;
		// Column 0 has zero width and is never filled, so data columns start at index 1, matching
		// j=1 in fillAccountItem.
		col = new TableColumn(table, SWT.NONE); col.setWidth(0);	// dummy
		
		col = new TableColumn(table, SWT.LEFT); 
			col.setText("Date");
			// The ConfInt stored under "colSizeObj" gives the starting width, and the resize
			// listener below writes new widths back to it.
			col.setData("colSizeObj", cfg.acv_col_date_size);
			col.setWidth(cfg.acv_col_date_size.value);
		if ( multiAccountMode ){
			col = new TableColumn(table, SWT.LEFT);
				col.setText("Account");
				col.setData("colSizeObj", cfg.acv_col_account_size);
				col.setWidth(cfg.acv_col_account_size.value);
		}
		col = new TableColumn(table, SWT.LEFT);
			col.setText("Name");
			col.setData("colSizeObj", cfg.acv_col_name_size);
			col.setWidth(cfg.acv_col_name_size.value);
		col = new TableColumn(table, SWT.LEFT);
			col.setText("Memo");
			col.setData("colSizeObj", cfg.acv_col_memo_size);
			col.setWidth(cfg.acv_col_memo_size.value);
		col = new TableColumn(table, SWT.LEFT);
			col.setText("Note");
			col.setData("colSizeObj", cfg.acv_col_note_size);
			col.setWidth(cfg.acv_col_note_size.value);
		col = new TableColumn(table, SWT.NONE);
			col.setData("colSizeObj", cfg.acv_col_img_size);
			col.setWidth(cfg.acv_col_img_size.value);
		col = new TableColumn(table, SWT.LEFT);
			col.setText("Category");
			col.setData("colSizeObj", cfg.acv_col_category_size);
			col.setWidth(cfg.acv_col_category_size.value);
		if ( multiAccountMode ){
			for( String ccy : currencies ){
				col = new TableColumn(table, SWT.RIGHT);
				col.setText(ccy);
				col.setData("colSizeObj", cfg.acv_col_currency_size);
				col.setWidth(cfg.acv_col_currency_size.value);
			}
		} else {
			col = new TableColumn(table, SWT.RIGHT);
				col.setText("Amount");
				col.setData("colSizeObj", cfg.acv_col_amount_size);
				col.setWidth(cfg.acv_col_amount_size.value);
			col = new TableColumn(table, SWT.RIGHT);
				col.setText("Balance");
				col.setData("colSizeObj", cfg.acv_col_balance_size);
				col.setWidth(cfg.acv_col_balance_size.value);
		}
		// Last column, filled only for rows that absorbed duplicates from other accounts.
		col = new TableColumn(table, SWT.LEFT);
			col.setText("Dup?");
			col.pack();
		
		addTransactionMenu();
		
		
		// Columns without a ConfInt, the zero-width one and "Dup?", are skipped by the null check.
		ControlAdapter listener = new ControlAdapter(){
			public void controlResized(ControlEvent ce) {
				super.controlResized(ce);
				TableColumn tc = (TableColumn)(ce.widget);
				Config.ConfInt confData = (Config.ConfInt)tc.getData("colSizeObj");
				if ( confData != null )
					confData.value = tc.getWidth();
			}
		};
		for ( TableColumn column : table.getColumns() ){
			column.addControlListener(listener);
		}
		
		
		// Same sequence as updateView: rebuild data, then jump links, then item count.
		selectAccountData();
		createJumpLinks();
		table.setItemCount(table_data.size());
		
		table.setHeaderVisible(true);
		table.setLinesVisible (true);
		parent_page.layout();
		
		parent_page.setVisible(true);
		display.update();	// ensures top index is remembered
		int selected_index = 0;
		table.setSelection(selected_index);
		table.setTopIndex(selected_index);
		updateMonthStats(false);
		table.setFocus();
	}
	
	/** Disposes resource together with widget. */
	private static void disposeWith(Widget widget, final Resource resource){
		widget.addListener(SWT.Dispose, new Listener(){
			public void handleEvent(Event e) {
				resource.dispose();
			}
		});
	}
	
	/**
	 * Disposes the children from index first onwards, keeping the earlier ones; 0 clears the
	 * composite.
	 */
	public static void clearComposite(Composite composite, int first){
		Control[] controls = composite.getChildren();
		for(int i=first; i<controls.length; i++)
			controls[i].dispose();
	}
	
	/**
	 * Each label gets its own bold font, which is disposed together with the label.
	 */
	private static Label makeLabel( Composite dlg, String txt ){
		Label label = new Label (dlg, SWT.NONE);
		label.setText(txt);
		
		label.setFont(new Font(dlg.getDisplay(), "Arial", 10, SWT.BOLD));
		disposeWith(label, label.getFont());
		GridData labelLayoutData = new GridData (GridData.HORIZONTAL_ALIGN_END);
		label.setLayoutData(labelLayoutData);
		
		return label;
	}
	
	/**
	 * A non-zero width gives an editable Text of that width which is returned; width 0 shows the
	 * content in a plain Label and returns null, so callers must not use the result then.
	 */
	private static Text makeField( Composite dlg, String label,
			String content, int width ){
		
		makeLabel(dlg, label);
		Text text=null;
		if ( width!=0 ){ 
			text = new Text (dlg, SWT.BORDER); 
			text.setText(content);
			GridData textLayoutData = new GridData ();
			textLayoutData.widthHint = width;
			text.setLayoutData(textLayoutData);
		} else { // display only
			Label lbl = new Label (dlg, SWT.NONE);
			lbl.setText(content);
		}
		return text;
		
		
	}

	/**
	 * Unwraps the transactions in selection order for the editing dialog.
	 */
	static Vector<Transaction> getTransactions( Vector<TransItem> tis ){
		Vector<Transaction> trs = new Vector<Transaction>(tis.size());
		for( TransItem ti : tis ) trs.add(ti.tr);
		return trs;
	}
	
	/**
	 * Set by changeNotes when any note actually changed; editTransaction returns it so callers
	 * know to refresh rows.
	 */
	private boolean edit_ok;
	/**
	 * Opens a modal dialog over the given transactions where only the note can be changed; it
	 * blocks in its own event loop until the dialog closes and returns whether any note changed.
	 */
	boolean editTransaction(Shell shell, Vector<Transaction> trs) {
		final Shell dlg = new Shell(shell, SWT.TITLE | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.BORDER); 
		final DecimalFormat dcfmt = new DecimalFormat("#,##0.00");
		String name="", memo="", note="", category="", ofx_uniq_id="", amount="";
		String bank_id="", account="", bank_name="", date="";
		int sdate = 0;
		String tran_type="";
		double total_amount=0;
		String currency="";
		Transaction sampleTR;
		
		final Vector<Transaction> transactions;
		transactions = trs;
		sampleTR = transactions.get(0);
		final String whole_memo = sampleTR.memo;
		final String orig_note = sampleTR.note;
		final String orig_category = sampleTR.category.category;
		final String orig_ofx_uniq_id = sampleTR.ofx_uniq_id;
		sdate = sampleTR.date;
		
		// get ameliorated field values for display

		double total = trs.get(0).amount;

		// account
		account = trs.get(0).account.name;
		// Each summary field keeps the first transaction's value unless another transaction
		// differs, in which case it shows a placeholder; the note is taken from the first one
		// only.
		for( int i=1; i<trs.size(); i++ ){
			if ( ! account.equals(trs.get(i).account.name))
				{ account = "<Multiple Accounts>"; break; }
		}

		// name
		name = trs.get(0).name;
		for( int i=1; i<trs.size(); i++ ){
			if ( ! name.equals(trs.get(i).name))
				{ name = "<Multiple values>"; break; }
		}

		// memo
		memo = trs.get(0).memo;
		for( int i=1; i<trs.size(); i++ ){
			if ( ! memo.equals(trs.get(i).memo))
				{ memo = "<Multiple values>"; break; }
		}

		// note
		note = trs.get(0).note;
		
		// category
		category = trs.get(0).category.category;
		for( int i=1; i<trs.size(); i++ ){
			if ( ! category.equals(trs.get(i).category.category))
				{ category = "<Multiple values>"; break; }
		}

		// ofx_uniq_id
		ofx_uniq_id = trs.get(0).ofx_uniq_id;
		for( int i=1; i<trs.size(); i++ ){
			if ( ! ofx_uniq_id.equals(trs.get(i).ofx_uniq_id))
				{ ofx_uniq_id = "<Multiple values>"; break; }
		}

		// amount
		amount = dcfmt.format(trs.get(0).amount);
		// Amounts are compared exactly against the first transaction's amount.
		for( int i=1; i<trs.size(); i++ ){
			if ( total != trs.get(i).amount )
				{ amount = "<Multiple values>"; break; }
		}

		// date
		sdate = trs.get(0).date;
		date = MiSWT.sdate(sdate);
		for( int i=1; i<trs.size(); i++ ){
			if ( sdate != trs.get(i).date ){
				date = "<Multiple values>";
				break;
			}
		}

		dlg.setText("Edit transaction");
		GridLayout gridLayout;
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 5;
		dlg.setLayout(gridLayout);
		
		// ID, Name and Memo are read-only Text fields so their contents can be selected and
		// copied; Amount, Account, Date and Category are plain labels.
		makeField(dlg, "ID:", ofx_uniq_id, 300).setEditable(false);
		makeField(dlg, "Amount:", amount, 0);
		makeField(dlg, "Account:", account, 0);
		makeField(dlg, "Date:", date, 0);
		makeField(dlg, "Name:", name, 300).setEditable(false);
		makeField(dlg, "Memo:", memo, 300).setEditable(false);
		makeField(dlg, "Category:", category, 0);
		final Text edt_note = makeField(dlg, "Note:", note, 300);
		// The note starts fully selected so typing replaces it.
		edt_note.selectAll();
		
		final Composite comp = new Composite(dlg, SWT.BORDER);
		comp.setLayout(new RowLayout(SWT.VERTICAL));
		GridData compLayoutData = new GridData ();
		compLayoutData.horizontalSpan = 2;
		compLayoutData.grabExcessHorizontalSpace = true;
		compLayoutData.horizontalAlignment = SWT.FILL;
		compLayoutData.heightHint = 200;
		comp.setLayoutData(compLayoutData);
	
		Label lbl = new Label(comp, SWT.NONE);
		lbl.setText("Start typing to see possible matches");
		// Clicking a suggested note applies its text to every transaction and closes the dialog.
		SelectionAdapter qs = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				changeNotes( transactions, e.text );
				dlg.dispose();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		edt_note.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				String note = edt_note.getText();
				// From two characters on, the suggestion area is cleared and refilled with up to
				// 15 matches from Viewer.getMatches; shorter input leaves the previous
				// suggestions.
				if ( note.length()>1 ){
					for( Control lnk : comp.getChildren() )
						lnk.dispose();
					Vector<String> matches = Viewer.getMatches(note, 15);
					if ( matches.size() > 0 ){
						new Label(comp, SWT.NONE).setText(matches.size()==1?
								"This one?":"One of these?");
					}
					for( String name : matches){
						Link link = new Link(comp, SWT.NONE);
						link.setText("<a>"+name+"</a>");
						link.addSelectionListener(qs);
					}
					comp.layout();
				}
			}
		});
		
		// arrow down moves focus like the TAB key
		final Listener filterListener = new Listener(){
			public void handleEvent(Event e) {
				if ( e.keyCode == SWT.ARROW_DOWN ){
					e.keyCode = SWT.TAB;
				}
			}
		};
		// The filter is registered on the whole display, so it is removed after the dialog's event
		// loop ends.
		display.addFilter(SWT.KeyDown, filterListener);
		// an OK button and a CANCEL button
		Composite buttons_comp = new Composite(dlg, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.horizontalAlignment = GridData.END;
		buttons_comp.setLayoutData(layoutData);
		RowLayout rowLayout = new RowLayout();
		rowLayout.pack = false;
		rowLayout.justify = true;
		rowLayout.spacing = 10;
		buttons_comp.setLayout(rowLayout);
		
		Point bsize = new Point (70, 25);
		Button btnOK; 
		btnOK = new Button(buttons_comp, SWT.PUSH | SWT.CENTER);
		btnOK.setText("Ok");
		btnOK.setLayoutData(new RowData (bsize.x, bsize.y));
		// OK applies the typed note through changeNotes; Cancel only closes, so edit_ok stays
		// false.
		btnOK.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String note = edt_note.getText();
				changeNotes( transactions, note );
				dlg.dispose();
			}
		});
		Button btnCancel = new Button(buttons_comp, SWT.PUSH | SWT.CENTER);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutData(new RowData (bsize.x, bsize.y));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dlg.dispose();
			}
		});
		dlg.setDefaultButton(btnOK);
		dlg.setSize(dlg.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		dlg.setVisible(true);	 
		dlg.setFocus();
		edt_note.setFocus();

		// a mini-eventloop until the dialog is closed
		edit_ok = false;
		// Returns only after OK, Cancel, a suggestion click or closing the window disposes the
		// dialog.
		while (!dlg.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep ();
		}
		if ( edit_ok ){
		}
		
		display.removeFilter(SWT.KeyDown, filterListener);
		return edit_ok;
	}

	/**
	 * Opens a modal dialog for an account's bank name, name, colour and hidden flag and applies
	 * the changes after it closes; returns true only when OK was pressed.
	 */
	static boolean editAccount(Shell shell, Account account, Vector<Account> accounts) {
		final Shell dlg = new Shell(shell, SWT.TITLE | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.BORDER); 
		// Values are copied here when OK is pressed, because the widgets are disposed before the
		// code that applies them runs.
		class EditInfo{
			boolean ok = false;
			String name;
			String bankName;
			Color bg_color;
			protected boolean hidden;
		};
		final EditInfo info = new EditInfo();
		
		dlg.setText("Edit Account");
		GridLayout gridLayout;
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 5;
		dlg.setLayout(gridLayout);
		
		makeField(dlg, "Bank ID:", account.bank.id, 0);
		final Text bank_name_t = makeField(dlg, "Bank Name:", account.bank.name, 300);
		makeField(dlg, "Account ID:", account.id, 0);
		final Text name_t = makeField(dlg, "Account Name:", account.name, 300);
		makeLabel( dlg, "BG Color:");
		final Label bg_color_lbl = new Label(dlg,  SWT.CENTER);
		GridData bg_hidden_layout = new GridData ();
		bg_hidden_layout.heightHint = 25;
		bg_color_lbl.setLayoutData(bg_hidden_layout);
		bg_color_lbl.setText("          ");
		bg_color_lbl.setToolTipText("Click to change");
		// bg_color holds red, green and blue in one number, e.g. 0x336699 splits into 51, 102 and
		// 153.
		bg_color_lbl.setBackground(new Color(dlg.getDisplay(),
				(int)(account.bg_color>>16)&0xFF,
				(int)(account.bg_color>>8)&0xFF,
				(int)account.bg_color&0xFF
				));
		bg_color_lbl.addMouseListener(new MouseAdapter(){

			// The colour dialog starts from the current label colour; cancelling returns null and
			// keeps it.
			public void mouseDown(MouseEvent e) {
				Color old_color = bg_color_lbl.getBackground();
				ColorDialog dlg2 = new ColorDialog(dlg);
				dlg2.setRGB(old_color.getRGB());
				RGB new_color = dlg2.open();
				if ( new_color != null ){
					Color color = new Color(dlg.getDisplay(), new_color );
					bg_color_lbl.setBackground(color);
				}
			}
			
		});

		makeLabel( dlg, "Hidden");
		final Button hidden_btn = new Button(dlg, SWT.CHECK);
		hidden_btn.setSelection(account.hidden);
		
		// an OK button and a CANCEL button
		Composite buttons_comp = new Composite(dlg, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.horizontalAlignment = GridData.END;
		buttons_comp.setLayoutData(layoutData);
		RowLayout rowLayout = new RowLayout();
		rowLayout.pack = false;
		rowLayout.justify = true;
		rowLayout.spacing = 10;
		buttons_comp.setLayout(rowLayout);
		
		Point bsize = new Point (70, 25);
		Button btnOK; 
		btnOK = new Button(buttons_comp, SWT.PUSH | SWT.CENTER);
		btnOK.setText("Ok");
		btnOK.setLayoutData(new RowData (bsize.x, bsize.y));
		btnOK.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				info.ok = true;
				info.bankName = bank_name_t.getText();
				info.name = name_t.getText();
				info.bg_color = bg_color_lbl.getBackground();
				info.hidden = hidden_btn.getSelection();
				dlg.dispose();
			}
		});
		Button btnCancel = new Button(buttons_comp, SWT.PUSH | SWT.CENTER);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutData(new RowData (bsize.x, bsize.y));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dlg.dispose();
			}
		});
		dlg.setDefaultButton(btnOK);
		dlg.setSize(dlg.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		dlg.setVisible(true);	 
		dlg.setFocus();

		// a mini-eventloop until the dialog is closed
		Display display = shell.getDisplay();
		while (!dlg.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep ();
		}
		if ( info.ok ){
			// The name is written only when changed; a blank name falls back to the account id.
			if ( ! account.name.equals(info.name) ){				
				if (info.name.trim().length()==0)
					info.name = account.id;
				account.setVar( Account.Var.name, info.name);
			}
			// Packs the colour back into one number written as decimal text, e.g. 51, 102, 153
			// give 3368601.
			account.setVar(Account.Var.bg_color, ""+
					(
							(info.bg_color.getRed()<<16)+
							(info.bg_color.getGreen()<<8)+
							info.bg_color.getBlue()
							)+"");
			account.setVar(Account.Var.hidden, info.hidden);
			// A blank bank name becomes Bank.na.
			if ( info.bankName.trim().length()==0 )
				info.bankName = Bank.na;
			if (! account.bank.name.equals(info.bankName)){
				// When the bank id is not Bank.na, the new name goes to every shown account with
				// the same bank id and is stored with Account.setBankName; otherwise only this
				// account's bank name changes.
				if ( account.bank.id != Bank.na ){
					for( Account a :  accounts ){
						if ( a.bank.id.equals(account.bank.id))
							a.bank.name = info.bankName;
					}
					Account.setBankName(account.bank.path, info.bankName);
				} else {
					account.bank.name = info.bankName;
					account.setVar( Account.Var.bankName, account.bank.name);
				}
			}
		}
		
		return info.ok;
	}

	/**
	 * Clearing the item makes the virtual table request its contents again through the SetData
	 * listener.
	 */
	void updateRow( TableItem item ){
		table.clear(table.indexOf(item));
	}

	void updateRows( Vector<TransItem> tis ){
		for(TransItem ti : tis )
			updateRow( ti.item );
	}
	
	/**
	 * A selected transaction with its table item, table_data index and currency column index.
	 */
	static class TransItem {
		Transaction tr;
		TableItem item;
		int index; 
		int currencyIndex;
	}
	
	/**
	 * Returns only the selected transaction rows, or null when there are none; selected month and
	 * total rows are deselected as a side effect.
	 */
	Vector<TransItem> getSelection(){
		int[] selection = table.getSelectionIndices();
		if ( selection == null || selection.length==0 )
			return null;
		Vector<TransItem> trs = new Vector<TransItem>();
		int[] deselect = new int[selection.length];
		int n=0;
		for( int index : selection ){
			Object obj = table_data.get(index);
			if ( obj instanceof TranLine ){
				TransItem ti = new TransItem();
				ti.tr = ((TranLine)obj).tr;
				ti.item = table.getItem(index);
				ti.index = index;
				ti.currencyIndex = ((TranLine)obj).currencyIndex;
				trs.add( ti );
			} else
				deselect[n++] = index;
		}
		if ( n>0 ){
			// Unused slots are set to -1, an index Table.deselect ignores as out of range.
			for( int i=n; i<deselect.length; i++){
				deselect[i] = -1;
			}
			table.deselect(deselect);
		}
		if ( trs.size()==0 )
			return null;
		return trs;
	}

	/**
	 * Builds a "cat:" term per distinct category with spaces turned into '_'; more than one term
	 * gets a leading '|' for OR mode, e.g. "Food" and "Car Fuel" give "|cat:Food cat:Car_Fuel" in
	 * HashSet order.
	 */
	private String getCatFilter(Vector<TransItem> transactions) {
		Set<String> filterCat = new HashSet<String>();
		for( TransItem ti : transactions )
			filterCat.add( ti.tr.category.category.replaceAll(" ", "_"));
		String sfilter = filterCat.size()>1?"|":"";
		for ( String cat : filterCat )
			sfilter += "cat:"+cat + " ";
		return sfilter.trim();
	}
	/**
	 * Same as getCatFilter, with "note:" terms for the distinct notes.
	 */
	private String getNoteFilter(Vector<TransItem> transactions) {
		Set<String> filterNote = new HashSet<String>();
		for( TransItem ti : transactions )
			filterNote.add( ti.tr.note.replaceAll(" ", "_"));
		String sfilter = filterNote.size()>1?"|":"";
		for ( String note : filterNote )
			sfilter += "note:"+note + " ";
		return sfilter.trim();
	}
	/**
	 * Same as getCatFilter, with "memo:" terms for the distinct memos.
	 */
	private String getMemoFilter(Vector<TransItem> transactions) {
		Set<String> filterMemo = new HashSet<String>();
		for( TransItem ti : transactions )
			filterMemo.add( ti.tr.memo.replaceAll(" ", "_"));
		String sfilter = filterMemo.size()>1?"|":"";
		for ( String memo : filterMemo )
			sfilter += "memo:"+memo + " ";
		return sfilter.trim();
	}
	/**
	 * Same as getCatFilter, with "name:" terms for the distinct names.
	 */
	private String getNameFilter(Vector<TransItem> transactions) {
		Set<String> filterName = new HashSet<String>();
		for( TransItem ti : transactions )
			filterName.add( ti.tr.name.replaceAll(" ", "_"));
		String sfilter = filterName.size()>1?"|":"";
		for ( String name : filterName )
			sfilter += "name:"+name + " ";
		return sfilter.trim();
	}

	/**
	 * Adds the table's key, double-click and right-click handling; one pop-up menu is created here
	 * and its items are rebuilt on every right click.
	 */
	Menu addTransactionMenu() {
		final Menu menu = new Menu(parent_page.getShell(), SWT.NONE );

		table.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				// Enter edits all selected transactions; character 0x01 (Ctrl+A) selects every row
				// and updates the status bar totals.
				if ( e.keyCode == SWT.CR ){
					Vector<TransItem> tis = getSelection();
					if ( tis!=null ){
						if( editTransaction(parent_page.getShell(), getTransactions(tis)) )
							updateRows(tis);
					}
				} else if ( e.character == 0x01 ){	// ctrl+A
					table.selectAll();
					updateSelectionInfo();
				}
			}
			
		});
		table.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e) {
				TableItem[] selection = table.getSelection();
				if ( selection==null || selection.length<1 )
					return;
				// "tr" is set by fillAccountItem on transaction rows and null on month and total
				// rows, so double-clicking those does nothing.
				Transaction tr = (Transaction)selection[0].getData("tr");
				if ( tr==null ){
					return;
				}
					Vector<Transaction> trs = new Vector<Transaction>();
					trs.add(tr);
					if ( editTransaction(
							parent_page.getShell(),
							trs) ){
						updateRow(selection[0]);
					}
			}
			
			public void mouseDown(MouseEvent e) {
				// Only button 3 opens the menu, and only when at least one transaction row is
				// selected.
				if ( e.button!=3 )
					return;
				final Vector<TransItem> tis = getSelection();
				if ( tis==null )
					return;
				// Old items are disposed so each right click builds the menu for the current
				// selection.
				for( MenuItem item : menu.getItems() )
					item.dispose();
				// Labels and single-item actions use the first selected transaction.
				final Transaction tr = tis.get(0).tr;
				
				MenuItem sub_item = new MenuItem(menu, SWT.PUSH);
				sub_item.setText("Edit");
				sub_item.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						if( editTransaction(parent_page.getShell(), getTransactions(tis)) )
							updateRows(tis);
					}
				});
				// Copy items appear only for a single selected transaction.
				if ( tis.size()==1 ){
					Object obj = table_data.get(tis.get(0).index);
					if ( obj instanceof TranLine ){
						final TranLine tl = (TranLine)obj;
						new MenuItem(menu, SWT.SEPARATOR );
						sub_item = new MenuItem(menu, SWT.PUSH);
						sub_item.setText("copy: Amount");
						sub_item.addSelectionListener(new SelectionAdapter(){
							public void widgetSelected(SelectionEvent e) {
								TextTransfer textTransfer = TextTransfer.getInstance();
								// Copies the amount with two decimals and no grouping, e.g.
								// -1234.5 becomes "-1234.50".
								Viewer.clipboard.setContents(
										new Object[] {String.format("%.2f",tr.amount)}, 
						              new Transfer[] {textTransfer});
							}
						});
						if ( !multiAccountMode ){
							sub_item = new MenuItem(menu, SWT.PUSH);
							sub_item.setText("copy: Balance");
							sub_item.addSelectionListener(new SelectionAdapter(){
								public void widgetSelected(SelectionEvent e) {
									TextTransfer textTransfer = TextTransfer.getInstance();
									Viewer.clipboard.setContents(
											new Object[] {String.format("%.2f",tl.balance)}, 
							              new Transfer[] {textTransfer});
								}
							});
						}
						if ( tr.note!=null && tr.note.length()!=0 ){
							sub_item = new MenuItem(menu, SWT.PUSH);
							sub_item.setText("copy: Note");
							sub_item.addSelectionListener(new SelectionAdapter(){
								public void widgetSelected(SelectionEvent e) {
									TextTransfer textTransfer = TextTransfer.getInstance();
									Viewer.clipboard.setContents(
											new Object[] {tr.note}, 
							              new Transfer[] {textTransfer});
								}
							});
						}
						sub_item = new MenuItem(menu, SWT.PUSH);
						sub_item.setText("copy: Data");
						sub_item.addSelectionListener(new SelectionAdapter(){
							public void widgetSelected(SelectionEvent e) {
								TextTransfer textTransfer = TextTransfer.getInstance();
								// Copies date, account (multi-account only), name, memo, note,
								// category and formatted amount joined by ", ".
								String data = MiSWT.sdate(tr.date);
								if ( multiAccountMode ) data+= ", " + tl.account.name;
								data += ", " + tr.name + ", " + tr.memo + 
								", " + tr.note + ", " +tr.category.category +
								", " + dcfmt.format(tr.amount);
								Viewer.clipboard.setContents(
										new Object[] {data}, 
										new Transfer[] {textTransfer});
							}
						});
						
					}
				}
				
				
				new MenuItem(menu, SWT.SEPARATOR);
				sub_item = new MenuItem(menu, SWT.PUSH);
				sub_item.setText("Filter Category: " +
						(tis.size()==1?
								tr.category.category.replaceAll("&","&&") :
								"selected categories") );
				// The filter expression is computed when the menu is built and stored on the item
				// for its listener.
				sub_item.setData("filter",getCatFilter(tis));
				sub_item.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						String filter = (String)e.widget.getData("filter");
						add2Filter(filter);
						updateView();
					}
				});
				// Name, memo and note filter items are offered only when the first selected
				// transaction has a non-empty value.
				if ( tr.name.length()!=0 ){
					sub_item = new MenuItem(menu, SWT.PUSH);
					sub_item.setText("Filter Name: " +
							(tis.size()==1?
									tr.name.replaceAll("&","&&") :
										"selected names" ));
					sub_item.setData("filter",getNameFilter(tis));
					sub_item.addSelectionListener(new SelectionAdapter(){
						public void widgetSelected(SelectionEvent e) {
							String filter = (String)e.widget.getData("filter");
							add2Filter(filter);
							updateView();
						}
					});
				}
				if ( tr.memo.length()!=0 ){
					sub_item = new MenuItem(menu, SWT.PUSH);
					sub_item.setText("Filter Memo: " +
							(tis.size()==1?
									tr.memo.replaceAll("&","&&") :
										"selected memos" ));
					sub_item.setData("filter",getMemoFilter(tis));
					sub_item.addSelectionListener(new SelectionAdapter(){
						public void widgetSelected(SelectionEvent e) {
							String filter = (String)e.widget.getData("filter");
							add2Filter(filter);
							updateView();
						}
					});
				}
				if ( tr.note.length()!=0 ){
					sub_item = new MenuItem(menu, SWT.PUSH);
					sub_item.setText("Filter Note: " +
							(tis.size()==1?
									tr.note.replaceAll("&","&&") :
										"selected notes" ));
					sub_item.setData("filter",getNoteFilter(tis));
					sub_item.addSelectionListener(new SelectionAdapter(){
						public void widgetSelected(SelectionEvent e) {
							String filter = (String)e.widget.getData("filter");
							add2Filter(filter);
							updateView();
						}
					});
				}

				// For a single transaction whose category is in conflict, the submenu lists the
				// matching categories and tags.
				if ( tis.size()==1 && tr.category.conflict ){
					// categorized, but conflict occured
					new MenuItem(menu, SWT.SEPARATOR);
					sub_item = new MenuItem( menu, SWT.CASCADE);
					sub_item.setText( "Resolve category conflict...");
					Menu submenu = new Menu(sub_item);
					sub_item.setMenu(submenu);
					createTagsMatchedSubmenu(tr, submenu);
				}
				new MenuItem(menu, SWT.SEPARATOR );
				sub_item = new MenuItem(menu, SWT.CASCADE);
				sub_item.setText("Assign to category...");
				Menu submenu = new Menu(sub_item);
				sub_item.setMenu(submenu);
				SelectionAdapter listener;
				// A category name not found in Viewer.categories, such as the "New category" item,
				// prompts for a new category, which is added and the list resorted.
				listener = new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						String catname = (String)e.widget.getData("cat");
						Category category = Category.getCategory(Viewer.categories, catname);
						if ( category==null ){	// create new category
							Prompt prompt = new Prompt(parent_page.getShell(), null,
									"New category", "Enter a new category for these transactions", null, "", false);
							String newcat = prompt.open();
							if ( newcat==null || newcat.trim().length()==0 ) return;
							category = new Category(newcat, null, null, null);
							Viewer.categories.add(category);
							Category.sort(Viewer.categories);
						}
						// A single transaction already pinned by the tag "=" plus its ofx_uniq_id
						// can be unpinned instead of reassigned.
						if ( tis.size()==1 &&
								category.hasTag("="+tr.ofx_uniq_id) ){
							if ( true== MiSWT.confirmYesNo(
									parent_page.getShell(),
									"This transaction is already assigned to this category.\n" +
									"Do you want to remove this transaction from this category?") ){
								category.removeTag("="+tr.ofx_uniq_id);
								Viewer.saveCategories();
								recategorize();
							}
							return;
						}
						// delink from current category
						for( TransItem ti : tis ){
							Category.removeTag( Viewer.categories, "="+ti.tr.ofx_uniq_id );
						}
						// link it to new category
						for( TransItem ti : tis ){
							category.addTag("="+ti.tr.ofx_uniq_id);
						}
						Viewer.saveCategories();
						recategorize();
					}};
				MenuItem sub_item2 = new MenuItem(submenu, SWT.NONE);
				sub_item2.setText("New category");
				sub_item2.setData("cat", "New category");
				sub_item2.addSelectionListener(listener);
				new MenuItem(submenu, SWT.SEPARATOR);
				for( Category cat : Viewer.categories ){
					MenuItem sub_item3 = new MenuItem(submenu, SWT.NONE);
					sub_item3.setText(cat.category.replaceAll("&","&&"));
					sub_item3.setData("cat", cat.category);
					sub_item3.addSelectionListener(listener);
				}
				
				
				if ( tis.size()==1 ){
					sub_item = new MenuItem( menu, SWT.CASCADE);
					sub_item.setText( "Setup new tag in category...");
					submenu = new Menu(sub_item);
					sub_item.setMenu(submenu);
	
					// Opens CategoryEditor with the chosen category and a tag made of the
					// transaction's name and memo; categories are saved and reapplied only when
					// the editor returns true.
					listener = new SelectionAdapter(){
						public void widgetSelected(SelectionEvent e) {
							String catname = (String)e.widget.getData("cat");
							String tag = tr.name + " " + tr.memo;
							if ( new CategoryEditor(parent_page.getShell()).open(Viewer.categories, catname, tag)){
								Viewer.saveCategories();
								recategorize();
							}
						}};
					sub_item2 = new MenuItem(submenu, SWT.NONE);
					sub_item2.setText("New category");
					sub_item2.setData("cat", "New category");
					sub_item2.addSelectionListener(listener);
					new MenuItem(submenu, SWT.SEPARATOR);
					for( Category cat : Viewer.categories ){
						MenuItem sub_item3 = new MenuItem(submenu, SWT.NONE);
						sub_item3.setText(cat.category.replaceAll("&","&&"));
						sub_item3.setData("cat", cat.category);
						sub_item3.addSelectionListener(listener);
					}
				}
				// Explains the category for a single transaction that has one, with no conflict,
				// by listing the tags that matched.
				if( tis.size()==1 && 
						!tr.category.conflict &&
						tr.category!=Account.uncategorized ){ // let's see why
					new MenuItem(menu, SWT.SEPARATOR);
					sub_item = new MenuItem( menu, SWT.CASCADE);
					sub_item.setText( "Why this category?");
					submenu = new Menu(sub_item);
					sub_item.setMenu(submenu);
					createTagsMatchedSubmenu(tr, submenu);
				}
				if ( multiAccountMode ){
					// "db" holds the row's account, set by fillAccountItem; the item builds a
					// single-account viewer on the same page, which replaces this one.
					final Account db = (Account)tis.get(0).item.getData("db");
					if ( db != null ){
						new MenuItem( menu, SWT.SEPARATOR );
						sub_item = new MenuItem( menu, SWT.PUSH );
						sub_item.setText("Show '" + db.name +"'" );
						sub_item.addSelectionListener(new SelectionAdapter(){
							public void widgetSelected(SelectionEvent e) {
								Vector<Account> accounts = new Vector<Account>();
								accounts.add(db);
								Viewer.accountViewer =
									new AccountViewer(cfg, 
											parent_page,
											accounts );
							}
						});
					}
				}
				// With a filter active, each selected transaction can be excluded by appending an
				// inverted " ~id:" term with its ofx_uniq_id.
				if ( filter_txt.getText().length()!=0 ){
					new MenuItem( menu, SWT.SEPARATOR);
					sub_item = new MenuItem(menu, SWT.PUSH);
					sub_item.setText ("Exclude selection from the search");
					sub_item.addSelectionListener(new SelectionAdapter(){
						public void widgetSelected(SelectionEvent e) {
							String filter = filter_txt.getText();
							for( TransItem ti : tis )
								filter += " ~id:"+ti.tr.ofx_uniq_id;
							setFilter(filter);
							updateView();
						}
						
					});
				}
				menu.setVisible(true);
			}
		});
		return menu;
	}
	
	/**
	 * Table row for one transaction.
	 */
	static class TranLine{
		Account account;
		Transaction tr;
		int currencyIndex;
		/**
		 * True only for the first matching transaction of an account's day, because the balance is
		 * stored per day.
		 */
		boolean showBalance;
		double balance;
		/**
		 * Names of other accounts whose identical transactions were dropped as duplicates, each
		 * followed by a space.
		 */
		String dupped="";
	}
		
	/**
	 * Totals row; amount has one sum per currency, and date is the month times 100, or 0 for the
	 * grand total.
	 */
	static class SumLine{
		int date;
		String tag;
		double[] amount;
		SumLine(String tag, double[] amount, int date ){
			this.tag = tag; this.amount=amount; this.date = date;
		}
	}
		
	
	/**
	 * Used as a month header in table_data and month_stat, and in year_stat where date holds the
	 * year and tag is null; index is its position in table_data at creation.
	 */
	static class MonthLine{
		public int date;
		public String tag;
		public int index;
		public double sum[];
		MonthLine( int date, String tag, int index, double sum[] ){ 
			this.date=date;
			this.tag=tag;
			this.index=index;
			this.sum=sum;
		}
	}

	


	/**
	 * Pixel width of the text in the given font, measured with the shared GC.
	 */
	int getWidth(Font font, String txt) {
		gc.setFont(font);
		return gc.stringExtent(txt).x;
	}

	/**
	 * Sum of one category's transactions in the shown month.
	 */
	static class MonthInfo{
		Category category;
		double amount;
	}

	/**
	 * Rebuilds the left-side stats panel for the month of the single selected row, listing income
	 * and expense totals per category; force rebuilds even when the month is unchanged.
	 */
	void updateMonthStats( boolean force ){
		int date=0;
		TableItem[] selection = table.getSelection();
		// Multi-row selections and total rows leave the panel as it is.
		if ( selection == null || selection.length!=1 ) return;
		Object selected = table_data.get(table.getSelectionIndex());
		if ( selected instanceof TranLine )
			date = ((TranLine)selected).tr.date;
		else if ( selected instanceof MonthLine )
			date = ((MonthLine)selected).date;
		else
			return;
		if ( mstat_date / 100 == date / 100 && !force )
			return;
		mstat_date = date;
		
		Composite compo = mstats_comp;
		clearComposite(compo, 0);
		Label label = new Label(compo, SWT.NONE);
		// The heading shows the formatted date without its first three characters.
		label.setText("Stats: " + MiSWT.sdate(date).substring(3));
		label.setFont(cfg.fontHdr);

		// A zero date gets the heading only.
		if ( date == 0 ){
			compo.layout();
			return;
		}
		
		SimpleCalendar sc = new SimpleCalendar(date);
		double expense_total=0, income_total=0;
		Vector<Transaction> trs = new Vector<Transaction>(Viewer.categories.size());
		// Collects every transaction of every shown account for each day of the month, from day 1
		// to the month's last day, ignoring the filter and the year checkboxes.
		sc.set(SimpleCalendar.DAY_OF_MONTH, 1);
		int maxDayCount = sc.getActualMaximum(SimpleCalendar.DAY_OF_MONTH);
		for( int i=0; i<maxDayCount; i++ ){
			for( Account account : accounts ){
				AccountDay ad = account.getDay(sc);
				if ( ad == null || !ad.hasTransactions() )
					continue;
				for ( Iterator<Transaction> iter = ad.transactionIterator();
					iter.hasNext();){
					trs.add( iter.next() );
				}
			}
			sc.add(SimpleCalendar.DAY, 1);
		}
		
		if ( trs.size()<=0 ){
			compo.layout();
			return;
		}
		
		// Sorting by category name puts each category's transactions next to each other so one
		// pass can sum them.
		Collections.sort(trs, new Comparator<Transaction>(){
			public int compare(Transaction o1, Transaction o2) {
				return o1.category.category.compareTo(o2.category.category);
			}});

		Vector<MonthInfo> mis = new Vector<MonthInfo>(100);
		MonthInfo month_info = new MonthInfo();
		Transaction t = trs.get(0);
		month_info.category = t.category;
		month_info.amount = t.amount;
		for( int i=1; i<trs.size(); i++ ){			
			t = trs.get(i);
			// Categories are compared by object, so a new MonthInfo starts whenever the category
			// object changes.
			if ( month_info.category == t.category )
				month_info.amount += t.amount;
			else {
				mis.add(month_info);
				month_info = new MonthInfo();
				month_info.category = t.category;
				month_info.amount = t.amount;
			}
		}
		mis.add(month_info);
		// Income comes first, largest first, then expenses from the most negative; e.g. 20, -5, 3,
		// -50 sort to 20, 3, -50, -5.
		Collections.sort(mis, new Comparator<MonthInfo>(){
			// sort by decreasing amounts
			public int compare(MonthInfo o1, MonthInfo o2) {
				int retval = 0;
				if ( o1.amount > o2.amount )
					retval = -1;
				else if ( o1.amount < o2.amount )
					retval = 1;
				// For two negative amounts the order is reversed, so larger expenses come first.
				if ( o1.amount <0 && o2.amount < 0 )
					retval = -retval;
				return retval;
			}});
		// update totals
		for( int i=0; i<mis.size(); i++ ){
			// E.g. sums 20, 3, -50 and -5 give income 23, expenses -55 and a total of -32, shown
			// in the negative colour.
			MonthInfo info = mis.get(i);
			if ( info.amount < 0 )
				expense_total += info.amount;
			else
				income_total += info.amount;
		}
		
		boolean income = true;
		// This local table hides the field of the same name; the listeners below read it.
		Table table = new Table(compo, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			table.addMouseListener(new MouseAdapter(){
				public void mouseDoubleClick(MouseEvent e) {
					TableItem[] selection = table.getSelection();
					if ( selection==null || selection.length<1 )
						return;
					// Only category rows carry "filteronly"; double-clicking one replaces the
					// filter with that category and rebuilds the view.
					if ( selection[0].getData("filteronly")==null ) 
						return;
					String filter =
						"cat:" + ((String) selection[0].getData("filteronly")).replaceAll(" ", "_");
					if ( filter != null ){
						setFilter(filter);
						updateView();
					}
				}
		});
		Menu menu = new Menu(table);
		MenuItem menu_item;
		menu_item = new MenuItem(menu, SWT.NONE );
		menu_item.setText("Filter selected categories");
		menu_item.addSelectionListener(new SelectionAdapter(){ 
			public void widgetSelected(SelectionEvent e) {
				TableItem[] selection = table.getSelection();
				if ( selection==null || selection.length<1 )
					return;
				// Several selected categories get a leading '|' so the filter matches any of them.
				String filter = selection.length>1?"|":"";
				for( int i=0; i<selection.length; i++ ){
					String cat =(String) selection[i].getData("filteronly");
					if ( cat != null )
						filter += "cat:" + cat.replaceAll(" ", "_") + " ";
				}
				if ( filter != null ){
					setFilter(filter.trim());
					updateView();
				}
			}
		});
		table.setMenu(menu);

		// first column is for the first column image
			TableColumn column;
			// Column 0 holds the category image, column 1 the label and column 2 the amount.
			column = new TableColumn(table, SWT.NONE);
			column.setWidth(22);	// width for the first column
			column = new TableColumn(table, SWT.LEFT);
			column.setWidth(90);
			column = new TableColumn(table, SWT.RIGHT);

		TableItem tableItem;
			tableItem = new TableItem(table, SWT.NONE);		// Total
			tableItem.setBackground(cfg.yellow);
			tableItem.setImage( 0, null);
			tableItem.setText(1, "Total:");
			tableItem.setFont(1, cfg.fontHdr);
			tableItem.setText(2, dcfmt.format(expense_total+income_total));
			tableItem.setFont(2, cfg.fontHdr);
			if ( expense_total+income_total < 0 )
				tableItem.setForeground(cfg.colorNegativeAmount);

			tableItem = new TableItem(table, SWT.NONE);		// Income
			tableItem.setImage(0, null);
			tableItem.setText(1, "Income:");
			tableItem.setFont(1, cfg.fontHdr);
			tableItem.setText(2, dcfmt.format(income_total));
			tableItem.setFont(2, cfg.fontHdr);
			for( int i=0; i<mis.size(); i++){
				MonthInfo info =  mis.get(i);
				// Categories that net to zero are left out.
				if ( info.amount == 0 ) continue;	// absent categories
				// The "Expenses:" heading goes in front of the first negative category; the sort
				// guarantees all income rows come before it.
				if ( income && info.amount < 0 ){
					income = false;
					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setImage(0, null);
					tableItem.setText(1, "Expenses:");
					tableItem.setFont(1, cfg.fontHdr);
					tableItem.setText(2, dcfmt.format(expense_total));
					tableItem.setFont(2, cfg.fontHdr);
					tableItem.setForeground(2, cfg.colorNegativeAmount);
				}
				tableItem = new TableItem(table, SWT.NONE);
				tableItem.setImage(0, info.category.image);
				tableItem.setText(1, info.category.category);
				if ( info.category == Account.uncategorized )
					tableItem.setForeground(1, cfg.colorUncategorized);
				tableItem.setText(2, dcfmt.format(info.amount));
				if (! income )
					tableItem.setForeground(2, cfg.colorNegativeAmount);
				// Stores the category name that the double-click and menu filters read.
				tableItem.setData("filteronly", info.category.category);
			}
		compo.layout();
		TableColumn cols[] = table.getColumns();
		cols[2].pack();
		// After the first layout sizes the table, the category column takes the width left by the
		// image column, the scroll bar, the amount column, both borders and 4 more pixels.
		cols[1].setWidth(table.getSize().x 
				- table.getBorderWidth()*2
				- cols[0].getWidth()
				- table.getVerticalBar().getSize().x
				- cols[2].getWidth()
				- 4
		);
		
		compo.layout();
	}
	
	
	
	/**
	 * Rebuilds the "Jump to" group with one row per year and one link per month header in
	 * month_stat; a link scrolls the table to its header and selects it.
	 */
	public void createJumpLinks(){
		clearComposite(jump_grp, 0);
		
		String old_year="";
		Composite comp=null;
		for( int i=0; i<month_stat.size(); i++){
			MonthLine ml = month_stat.get(i);
			// The first three characters of the tag are the link text, and everything from the
			// fifth character on is the year label.
			String month = ml.tag.substring(0, 3);
			String year = ml.tag.substring(4);
			// month_stat is in table order, so each year's months are adjacent and a change of
			// year starts a new row.
			if ( ! old_year.equals(year) ){
				if (comp!=null) comp.pack();
				comp = new Composite(jump_grp, SWT.NONE);
				GridData compLayoutData = new GridData(GridData.FILL_HORIZONTAL);
				comp.setLayoutData(compLayoutData);
				comp.setLayout(new RowLayout());
				Label yearl = new Label(comp, SWT.NONE); 
				yearl.setText(""+year+":");
				old_year = year; 
			}
			Link link = new Link (comp, SWT.NONE);
			link.setText("<A>"+month+"</A>");
			link.setData("ml", ml);
			link.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					MonthLine ml = (MonthLine) e.widget.getData("ml");
					table.setFocus();
					table.setTopIndex(ml.index);
					table.setSelection(ml.index);
					updateMonthStats(false);
				}
			});
		}
		if (comp!=null) comp.pack();
		
	}
	/**
	 * Returns the checked years, newest first; with none checked it checks the newest year again
	 * and returns only that.
	 */
	int[] getFilterYears() {
		int n=0;
		for( int i=0; i<this.years_chk.length; i++ ){
			if ( this.years_chk[i].getSelection() ) n++;
		}
		if ( n==0 ){		// nothing is selected, default to the latest year
			n=1;this.years_chk[0].setSelection(true);
		}
		int[] filter_years = new int[n];
		for( int i=0, j=0; i<this.years_chk.length; i++ ){
			if ( this.years_chk[i].getSelection() ) 
				filter_years[j++] = ((Integer)this.years_chk[i].getData("year")).intValue();
		}
		return filter_years;
	}

	/**
	 * Fills one virtual table row from table_data on demand; the indexes start at 1 because column
	 * 0 is the empty zero-width column.
	 */
	void fillAccountItem( TableItem item, int index ){
		Object obj = table_data.get(index);
		
		// Balances are shown only while the filter is empty; with a filter the balance cell shows
		// "-".
		boolean show_balance = filter_txt.getText().trim().length()==0;
		if ( obj instanceof TranLine ){
			int j=1;
			TranLine tl = (TranLine)obj;
			Transaction tr = tl.tr;
			// The row colour comes from the account's packed colour number.
			item.setBackground(
					new Color(display,
							(int)(tl.account.bg_color>>16)&0xFF,
							(int)(tl.account.bg_color>>8)&0xFF,
							(int)(tl.account.bg_color&0xFF)
							)
			);
			// "tr" and "db" let the double-click handler and the context menu find the transaction
			// and its account from the row.
			item.setData("tr", tr);
			item.setData("db", tl.account);
			item.setText(j++, MiSWT.sdate(tr.date));
			if ( multiAccountMode )
				item.setText(j++, tl.account.name);
			item.setText(j++, tr.name);
			item.setText(j++, tr.memo);
			item.setText(j++, tr.note);
			item.setImage(j++, tr.category.image);
			item.setText(j, tr.category.category);
			if ( tr.category == Account.uncategorized )
				item.setForeground(j, cfg.colorUncategorized);
			j++;
			// In multi-account mode only the column of the transaction's currency gets the amount;
			// the other currency cells are set to empty text.
			if ( multiAccountMode ){
				int n_currencies = currencies.size();
				for( int k=0; k<n_currencies; k++){
					if ( tl.currencyIndex == k ){
						item.setText(j, dcfmt.format(tr.amount));
						if ( tr.amount < 0 )
							item.setForeground(j, cfg.colorNegativeAmount);
					} else
						item.setText(j, "");
					j++;
				}
			} else {
				item.setText(j, dcfmt.format(tr.amount));
				if ( tr.amount < 0 )
					item.setForeground(j, cfg.colorNegativeAmount);
				j++;
				if (show_balance){
					item.setText(j, tl.showBalance? dcfmt.format(tl.balance):"");
					if ( tl.balance < 0 )
						item.setForeground(j, cfg.colorNegativeAmount);
					j++;
				} else
					item.setText(j++, "-");
			}
			// The duplicate note goes in the column after the amounts, the "Dup?" column.
			if ( tl.dupped.length()!=0 ){
				item.setText(j, tl.dupped);
				j++;
			}
		} else if ( obj instanceof MonthLine ){
			MonthLine month_line = (MonthLine)obj; 
			item.setText(1, month_line.tag);
			item.setBackground(cfg.colorMonthLineBackground);
			item.setForeground(cfg.colorBackground);
			item.setFont(cfg.fontInfoLine);
			item.setData("tr", null);
			item.setData("ml", month_line);
		} else if ( obj instanceof SumLine ){
			// The label lands in the Category column (6, or 7 with the Account column) so the sums
			// fall under the amount columns that follow it.
			int j=multiAccountMode?7:6;
			SumLine sl = (SumLine)obj;
			item.setText(j++, sl.tag);
			for( int i=0; i<sl.amount.length; i++){
				item.setText(j, dcfmt.format(sl.amount[i]));
				if ( sl.amount[i] < 0 )
					item.setForeground(j, cfg.colorNegativeAmount);
				j++;
			}
			item.setFont(cfg.fontInfoLine);
			if ( sl.tag.equals("Year Total:") )
				item.setBackground(cfg.yellow);
			item.setData("tr", null);
			item.setData("ml", null);
		}
	}

	/**
	 * Rebuilds table_data, month_stat and year_stat for the current filter and checked years by
	 * walking days from max_date back to min_date, and writes timing, duplicates and a monthly
	 * average to the status bar.
	 */
	void selectAccountData(){
		Filter filter = new Filter(filter_txt.getText());
		Transaction tr = null;
		int[] filter_years = getFilterYears();
		long start_time = new Date().getTime();
		table_data.clear();
		month_stat.clear();
		year_stat.clear();
		double total[] = new double[currencies.size()];
		double[] first_month_stats = new double[currencies.size()];
		SimpleCalendar date;
		// The walk stops after min_date, because the loop runs while the date is after this day
		// before min_date.
		SimpleCalendar f_date = new SimpleCalendar(this.min_date);	// date from
		f_date.add(SimpleCalendar.DAY, -1);
		SimpleCalendar t_date = new SimpleCalendar(this.max_date);	// date to
		SimpleCalendar fm_date = new SimpleCalendar(this.min_date);
		fm_date.set(SimpleCalendar.DAY_OF_MONTH, 1);
		date = t_date;
		int n_months = 0;
		int last_month = 0, last_year = 0;
		double[] month_sum = null;
		double[] year_sum = null;
		boolean dups = false;
		// Each pass handles one calendar day for all accounts, so rows come out newest day first
		// and grouped by day.
		while( date.after(f_date)){
			
			boolean filter_date = true;
			for ( int i=0; i<filter_years.length; i++ ){
				if ( date.getYear()==filter_years[i] ) 
					{ filter_date = false; break; }
			}
			// A day in an unchecked year is reset with set(year, 0, 1) and then moved back one
			// day, so the rest of that year is not visited day by day.
			if ( filter_date ) {
				date.set(date.getYear(), 0, 1);
			} else {
			
			for ( Account account : accounts ){
				AccountDay day = account.getDay(date);
				if ( day == null || !day.hasTransactions() )
					continue;
				boolean first_in_day = true;

				TranLine tl;
				// The account name is given to the filter only when several accounts are shown; a
				// single account passes an empty name.
				String db_name = accounts.size()==1?"":account.name;
				int curIndex = currencies.indexOf(account.currency);
				for ( Iterator<Transaction> iter = day.transactionIterator();
					iter.hasNext();){
					tr = iter.next();
					if ( ! filter.isMatch(db_name, tr ))
						continue;
					// The first matching transaction of a new month closes the previous month with
					// a Month Total row, adds a Year Total row when the year changed, and then
					// adds the new month's header.
					if ( last_month != date.getDate()/100){
						n_months ++;
						if ( last_month!=0){	// skip first line
							// Months are walked newest first, so when the second month begins
							// month_sum holds the newest month, which is kept so the average can
							// leave it out.
							if (n_months==2 && month_sum!=null) // save first month stats
								System.arraycopy( month_sum, 0, first_month_stats, 0, month_sum.length);
							table_data.add(new SumLine("Month Total:",month_sum,last_month*100));
							month_sum = null;
							if (last_year!=0 && last_year!=date.getYear()){
								MonthLine month_line = new MonthLine(last_year,null,table_data.size(),year_sum);
								year_stat.add(month_line);
								table_data.add(new SumLine("Year Total:",year_sum,last_month*100));
								year_sum = null;
							}
						}
						last_month = date.getDate()/100;
						last_year = date.getYear();
						MonthLine month_line = new MonthLine(
								tr.date,
								MiSWT.sdate(tr.date).substring(3),
								table_data.size(),
								month_sum);
						month_stat.add(month_line);
						table_data.add(month_line);
					}
					
					// The month header is added before this check, so a month whose matching
					// transactions are all duplicates still gets a header.
					if ( isDuplicate( tr) ){
						dups = true;
						continue;
					}
					// The balance is the account's day balance and is shown only on the first row
					// of that account's day.
					tl = new TranLine();
					tl.account = account;
					tl.balance = day.balance;
					tl.currencyIndex = curIndex;
					tl.showBalance = first_in_day;
					tl.tr = tr;
					table_data.add(tl);
					first_in_day = false;
					
					// Sum arrays are created on the first transaction of a month or year, with one
					// slot per currency.
					if ( month_sum==null ) month_sum=new double[currencies.size()];
					month_sum[curIndex] += tr.amount; 
					if ( year_sum==null ) year_sum=new double[currencies.size()];
					year_sum[curIndex] += tr.amount; 
					total[curIndex] += tr.amount;
				} 
			} 
			}
			date.add(SimpleCalendar.DAY, -1);
		}
		// The loop only closes a month when a newer one begins, so the oldest month and year are
		// closed here.
		if (month_sum!=null){
			table_data.add(new SumLine("Month Total:",month_sum,last_month*100));
		}
		if (year_sum!=null){
			MonthLine month_line = new MonthLine(last_year,null,table_data.size(),year_sum);
			year_stat.add(month_line);
			table_data.add(new SumLine("Year Total:",year_sum,last_month*100));
		}
		
		// The grand total is cloned because total is changed below to compute the average.
		table_data.add(new SumLine("Total:",total.clone(),0));
		long elapsed = new Date().getTime()-start_time;
		String sstats = "";
		// E.g. three months summing -300 (newest), -200 and -100 give (-600 - -300) / 2 = -150 per
		// currency.
		if ( n_months>1 ){
			sstats += ", Monthly Average (not including the last month):";
			n_months--;
			for( int i=0; i<currencies.size(); i++ ){
				total[i] -= first_month_stats[i];
				sstats += " " + dcfmt.format(total[i]/n_months) + currencies.get(i);
			}
		}
		Viewer.status.setText("" + elapsed + " msec" + (dups?"(dups removed)":"") + sstats);
	}
	
	/**
	 * Looks for the same transaction already added from another account on the same day; on a
	 * match the earlier row records the new account's name and the new one is skipped.
	 */
	private boolean isDuplicate(Transaction new_tran) {
		Transaction tran;
		for( int i=table_data.size()-1; i>=0; i--){
			Object obj = table_data.get(i);
			if ( obj instanceof TranLine ){
				TranLine tl = (TranLine)obj;
				tran = tl.tr;
				// Rows are added day by day, so the first transaction row with another date ends
				// the search.
				if ( tran.date != new_tran.date )
					return false;
				// Only matches between different accounts count as duplicates.
				if ( tran.account==new_tran.account )
					continue;
				if ( tran.amount==new_tran.amount &&
					 tran.memo.equals(new_tran.memo) &&
					 tran.name.equals(new_tran.name) ){
					tl.dupped += new_tran.account.name + " ";
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reapplies categories to every shown account, rebuilds the view and forces the stats panel to
	 * rebuild, since category sums can change within the same month.
	 */
	public void recategorize() {
		for( Account account : accounts )
			account.categorize(Viewer.categories);
		updateView();
		updateMonthStats(true);		
	}

	/**
	 * For each category match of the transaction, adds a submenu to delete or edit the matched
	 * tag, then adds items that pin the transaction to one of the matching categories with an "="
	 * id tag.
	 */
	private void createTagsMatchedSubmenu(final Transaction tr, Menu submenu2) {
		Vector<Category.CatMatch> matches = Category.getMatches(tr, Viewer.categories);
		MenuItem item2;
		for( final Category.CatMatch match : matches ){
			MenuItem item3 = new MenuItem(submenu2, SWT.CASCADE);
			item3.setText((match.cat.category+": '"+match.matchedTag+"'").replaceAll("&", "&&"));
			Menu submenu3 = new Menu(item3);
			item3.setMenu(submenu3);
			item2 = new MenuItem(submenu3, SWT.PUSH);
			item2.setText("Delete this tag");
			item2.setData("cat", match.cat);
			item2.setData("tag", match.matchedTag);
			item2.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					((Category)e.widget.getData("cat")).removeTag((String)e.widget.getData("tag"));
					Viewer.saveCategories();
					recategorize();
				}
			});
			item2 = new MenuItem(submenu3, SWT.PUSH);
			item2.setText("Edit this tag");
			item2.setData("cat", match.cat);
			item2.setData("tag", match.matchedTag);
			item2.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					Category cat = (Category)e.widget.getData("cat");
					String tag = (String)e.widget.getData("tag");
					if ( new CategoryEditor(parent_page.getShell()).open(Viewer.categories, cat.category, tag)){
						Viewer.saveCategories();
						recategorize();
					}
				}
			});
		}
		new MenuItem( submenu2, SWT.SEPARATOR);
		for( final Category.CatMatch match : matches ){
			// re-assign to a different category
			item2 = new MenuItem(submenu2, SWT.CASCADE);
			item2.setText("Assign to: "+match.cat.category);
			// The category is stored under its class name as the data key.
			item2.setData(Category.class.getName(), match.cat);
			item2.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					Category category = (Category)e.widget.getData(Category.class.getName());
					Category.removeTag( Viewer.categories, "="+tr.ofx_uniq_id );
					category.addTag("="+tr.ofx_uniq_id);
					Viewer.saveCategories();
					recategorize();
					
					super.widgetSelected(e);
				}});
		}
	}

	/* return stats for selected transactions by indices */
	private String getSelectionStats(int[] ids, 
			Vector<AccSum> accRet, 
			Vector<CurSum> curRet ) {
		// Turns indices into TransItems, skipping month and total rows.
		Vector<TransItem> tis = new Vector<TransItem>(ids.length);
		for( int id : ids ){
			Object obj = table_data.get(id);
			if ( obj instanceof TranLine ){
				TransItem ti = new TransItem();
				ti.tr = ((TranLine)obj).tr;
				ti.index = id;
				ti.currencyIndex = ((TranLine)obj).currencyIndex;
				tis.add( ti );
			} 
		}
		return getSelectionStats( tis, accRet, curRet );
	}

	/**
	 * Per-account sums: in adds positive amounts, out adds zero and negative amounts, amount is
	 * the net.
	 */
	public static class AccSum {
		Account acc;
		double amount;
		double in;
		double out;
	};
	/**
	 * Per-currency sums, with in and out split the same way as in AccSum.
	 */
	public static class CurSum {
		String currency;
		double amount;
		double in;
		double out;
	};
	/**
	 * Sums the given transactions per account and per currency; the optional vectors get the same
	 * sum objects, so they hold the totals after the loop, and a one-line summary is returned.
	 */
	private String getSelectionStats(Vector<TransItem> tis, 
			Vector<AccSum> accRet, 
			Vector<CurSum> curRet) {
		AccSum accSums[] = new AccSum[accounts.size()];
		for( int i=0; i<accSums.length; i++ ){
			accSums[i] = new AccSum();
			accSums[i].acc = accounts.get(i);
			if ( accRet != null )
				accRet.add(accSums[i]);
		}
		CurSum curSums[] = new CurSum[currencies.size()];
		for( int i=0; i<curSums.length; i++ ){
			curSums[i] = new CurSum();
			curSums[i].currency = currencies.get(i);
			if ( curRet != null )
				curRet.add(curSums[i]);
		}
		for( TransItem ti: tis ){
			Transaction tr= ti.tr;
			// The account is looked up by position in accounts and the currency by the stored
			// index.
			AccSum acc = accSums[accounts.indexOf(tr.account)];
			CurSum cur = curSums[ti.currencyIndex];
			acc.amount += tr.amount;
			cur.amount += tr.amount;
			if ( tr.amount > 0 ){
				acc.in += tr.amount;
				cur.in += tr.amount;
			} else {
				acc.out += tr.amount;
				cur.out += tr.amount;
			}
		}
		
		String stats = "";
		for( AccSum acc: accSums ){
			if ( acc.amount == 0 && acc.in == 0 && acc.out == 0 )
				continue;
			// E.g. one account with +10 and -35 gives "'Chequing': -25.00CAD (10.00/-35.00), ",
			// then the currency part.
			stats += String.format("'%s': %.2f%s (%.2f/%.2f), ",
					acc.acc.name,
					acc.amount, acc.acc.currency,
					acc.in, acc.out
					);
		}
		stats += "By currency: ";
		for( CurSum cur: curSums ){
			if (! (cur.amount != 0 | 
					cur.in != 0 
					| cur.out != 0 ))
				continue;
			stats += String.format("%s: %.2f (%.2f/%.2f), ",
					cur.currency,
					cur.amount,
					cur.in, cur.out
					);
		}
		return stats;
	}

	/**
	 * Shows the selection totals in the status bar, or clears it when no transaction row is
	 * selected.
	 */
	private void updateSelectionInfo() {
		Vector<TransItem> tis = getSelection();
		if ( tis != null ){
			String stats = getSelectionStats(tis, null, null);
			Viewer.status.setText("Selection: " + stats);
		} else
			Viewer.status.setText("");
		
	}

	/**
	 * Sets the trimmed note on each transaction whose note differs, marks its account modified,
	 * adds the note to Viewer's note list and sets edit_ok.
	 */
	private void changeNotes(Vector<Transaction> transactions, String note) {
		for ( Transaction tr : transactions ){
			// The comparison uses the untrimmed text, so " rent" against "rent" counts as a change
			// and stores "rent".
			if ( !tr.note.equals(note) ){
				tr.note = note.trim();
				tr.account.modified = true;
				Viewer.addNote(tr.note);
				edit_ok = true;
				// When Category.setCategory returns true for a transaction, the stats panel is
				// rebuilt.
				if ( Category.setCategory(tr,Viewer.categories))
					updateMonthStats(true);
			}
		}
	}
}
