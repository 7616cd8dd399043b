/*
 * Holds one account's transactions, balance adjustments and key/value settings, read from and
 * written back to a comma-separated text file. load routes each line to setVar (settings),
 * addAdjustment (stated balances) or add (transactions); the last two widen the min_date/max_date
 * range and clear in_sync. getDay lazily runs calcBalances, which builds one AccountDay per day in
 * that range with running balances. save writes settings, adjustments, then transactions to a side
 * file and renames it over the original. loadAccounts scans a directory and its immediate
 * subdirectories, loading each file and attaching a Bank.
 */
package ca.zalredex.ofxviewer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class Account {
	Vector<Transaction> transactions = new Vector<Transaction>();
	Vector<Transaction> adjustments = new Vector<Transaction>();
	private AccountDay[] days;
	private HashMap<String, String> vars = new HashMap<String, String>();
	public String id;
	public String name;
	public String currency;
	public String balance;
	/**
	 * Both bounds start at the value from a fresh SimpleCalendar, and add and addAdjustment only
	 * ever widen them, so that date is always inside the range.
	 */
	public int min_date = new SimpleCalendar().getDate();
	public int max_date = min_date;
	public int balance_date;
	public SimpleCalendar min_date_cal;
	public Bank bank;
	/**
	 * False means days is stale; add and addAdjustment clear it and calcBalances sets it.
	 */
	boolean in_sync = false;
	public String filePath;
	/**
	 * Set by setVar, cleared only after a successful load or save.
	 */
	public boolean modified = false;
	public static Category uncategorized = new Category("Uncategorized", null, null, null);
	public long bg_color = 0xffffff;
	public boolean selection = true;
	public boolean hidden = false;
	public boolean categorized = false;

	public enum Var {
		bankId ("bankId"),
		currency ("currency"),
		type ("type"),
		id ("id"),
		date ("date"),
		lastOfx ("lastOfx"),
		n_new ("n_new"),
		name ("name"),
		selection ("selection"),
		bg_color ("bg_color"),
		bankName ("bankName"),
		balance ("balance"),
		hidden ("hidden");

		private String var_name;

		private Var(String var_name) {
			this.var_name = var_name;
		}

		public String toString() {
			return var_name;
		}
	}

	/**
	 * Returns the raw stored string, not the mirrored field, so it reflects exactly what load or
	 * setVar recorded.
	 */
	String getVar(Var key, String deflt) {
		if (vars.containsKey(key.toString())) {
			return vars.get(key.toString());
		} else {
			return deflt;
		}
	}

	void setVar(Var key, boolean value) {
		setVar(key, value ? "1" : "0");
	}
	/**
	 * Mirrors some keys into fields before storing the string; date, bg_color, selection and
	 * hidden are parsed as ints, so non-numeric text throws NumberFormatException and nothing is
	 * stored.
	 */
	void setVar(Var key, String value) {
		if (key == Var.name) {
			name = value;
		} else if (key == Var.id) {
			id = value;
			// The id doubles as the name until a name is set; a name set later replaces it.
			if (name == null) {
				name = value;
			}
		} else if (key == Var.currency) {
			currency = value;
		} else if (key == Var.balance) {
			balance = value;
		} else if (key == Var.date) {
			// A date older than the stored one is ignored without marking the account modified;
			// for example stored 200 and new 150 returns here, while new 250 replaces it. The
			// first time, the default "0" lets any date through.
			int current_balance_date = Integer.parseInt(getVar(Var.date, "0"));
			int new_balance_date =  Integer.parseInt(value);
			if (current_balance_date > new_balance_date) {
				return;
			}
			balance_date = new_balance_date;
		} else if (key == Var.bg_color) {
			bg_color = Integer.parseInt(value);
		} else if (key == Var.selection) {
			selection = (Integer.parseInt(value) != 0);
		} else if (key == Var.hidden) {
			hidden = (Integer.parseInt(value) != 0);
		}
		modified = true;
		vars.put(key.toString(), value);
	}

	/**
	 * Runs only once; later calls do nothing, even with a different category list.
	 */
	public void categorize(Vector<Category> categories) {
		if (!categorized) {
			Category.setCategories(transactions, categories);
			categorized = true;
			return;
		}
	}

	public AccountDay getDay(SimpleCalendar date) {
		if (!in_sync) {
			this.calcBalances();
		}
		// The offset in days from min_date becomes the index, so a date two days after min_date
		// returns days[2]; anything outside the range gives null.
		int diff = SimpleCalendar.getDiff(min_date_cal, date);
		if (diff < 0 || diff >= days.length) {
			return null;
		}
		return days[diff];
	}

	/** Given a file name and optionally a StringBuffer,
	 * printf's output or any error message(s) to the
	 * the buffer, and attempts to load the Account.
	 *
	 * Returns true for success, else false.
	 */
	public boolean load(String fileName, StringBuffer report) {
		int line_no = 0;
		int errors = 0;
		BufferedReader input = null;
		String field = "";
		if (report == null) {
			report = new StringBuffer();
		}
		this.filePath = fileName;

		// Everything is cleared before reading, so a failed load leaves only what was parsed
		// before the failure.
		vars.clear();
		transactions.clear();
		adjustments.clear();
		min_date = max_date = new SimpleCalendar().getDate();

		try {
			input = new BufferedReader(new FileReader(fileName));
			String line;
			while((line = input.readLine()) != null) {
				line_no++;
				String trimmed_line = line.trim();
				if (0 == trimmed_line.length() || '#' == trimmed_line.charAt(0)) {
					continue;
				}
				// StringTokenizer treats consecutive commas as one delimiter, so an empty field
				// vanishes and shifts the fields after it.
				StringTokenizer tr = new StringTokenizer(trimmed_line, ",");
				Transaction trans = new Transaction();
				try {
					String token = tr.nextToken().trim();
					// Each item after ":" is date:balance; the first item without a colon ends the
					// line.
					if (token.equals(":")) {
						field = "balance adjustments";
						for (;tr.hasMoreTokens();) {
							String line_item = tr.nextToken().trim();
							int i = line_item.indexOf(':');
							if (-1 == i) {
								break;
							}
							int date = Integer.parseInt(line_item.substring(0, i));
							double balance = Double.parseDouble(line_item.substring(i+1));
							addAdjustment(date, balance);
						}
						continue;
					} else if (token.equals("=")) {
						field = "vardef";
						String var_key = tr.nextToken().trim();
						String var_val = "";
						if (tr.hasMoreTokens()) {
							var_val = tr.nextToken().trim();
						}
						try {
							// Var.valueOf throws IllegalArgumentException for an unknown key, and
							// NumberFormatException from setVar is a subclass, so both are only
							// logged and do not count as load errors.
							setVar(Var.valueOf(decodeString(var_key)), decodeString(var_val));
						} catch (IllegalArgumentException e) {
							System.err.println(fileName + " " + line_no + ":" + e);
						}
						continue;
					}
					// field records which part is being parsed so the error report can name it.
					field = "amount";
					trans.amount = Double.parseDouble(token);
					field = "name";
					trans.name = decodeString(tr.nextToken().trim());
					field = "memo";
					trans.memo = decodeString(tr.nextToken().trim());
					field = "date";
					trans.date = Integer.parseInt(tr.nextToken().trim());
					// The unique id and note are optional trailing fields and default to empty
					// strings.
					if (tr.hasMoreTokens()) {
						field = "id";
						trans.ofx_uniq_id = tr.nextToken().trim();
					} else {
						trans.ofx_uniq_id = "";
					}
					if (tr.hasMoreTokens()) {
						field = "note";
						trans.note = decodeString(tr.nextToken().trim());
					} else {
						trans.note = "";
					}
				} catch (Exception e) {
					// A bad line is counted and skipped so every bad line gets reported, but any
					// error still makes the whole load return false.
					report.append("(" + line_no + "): Invalid data for '" + field + "'\n");
					e.printStackTrace();
					errors++;
					continue;
				}
				// Every loaded transaction starts uncategorized; categorize assigns real
				// categories later.
				trans.category = uncategorized;
				trans.account = this;
				this.add(trans);
			}
			input.close();
		} catch (Exception e) {
			// Reached when the file cannot be opened or read.
			errors++;
			report.append("unable to open '" + fileName + "' file.\n");
			if (null != input) {
				try {
					input.close();
				} catch (Exception f) {
				}
			}
		}
		if (0 != errors) {
			report.append("failed");
			return false;
		}
		report.append("done.\n" + this.transactions.size() + " entries loaded.\n");
		modified = false;
		return true;
	}

	private String optsString() {
		String s = "";
		int l = adjustments.size();
		// Two decimals per adjustment, so date 5 with amount 12.5 becomes ",5:12.50", which load
		// reads back with Double.parseDouble.
		DecimalFormat df = new DecimalFormat(".00");
		for (int i=0; i<l; i++) {
			Transaction trans = adjustments.elementAt(i);
			s += "," + (trans.date) + ":" + df.format(trans.amount);
		}
		return s;
	}

	public static String encodeString(String s) {
		// Commas and newlines are replaced by the 0xff and 0xfe characters so a field can never
		// split a line or a field when saved.
		char[] arr = UnicodishBufferedWriter.str2unicodish(s);
		for (int i=0; i<arr.length; i++) {
			if (',' == arr[i]) {
				arr[i] = (char) 0xff;
			} else if ('\n' == arr[i]) {
				arr[i] = (char) 0xfe;
			}
		}
		return new String(arr);
	}

	/**
	 * Reverses encodeString and also turns an eight-character "&#xHHHH;" sequence into the
	 * character with that hex code, for example "&#x0041;" into 'A'; bad hex gives '?'. j never
	 * runs ahead of i, so an output buffer of the input length is enough.
	 */
	public static String decodeString(String s) {
		char[] arr = s.toCharArray();
		int max = arr.length;
		char[] xarr = new char[max];
		int j = 0;
		for (int i=0; i<max; j++) {
			if (arr[i] == (char)0xff) { // must check before alpha-numeral case
				xarr[j] = ',';
				i++;
			} else if (arr[i] == (char)0xfe) { // must check before alpha-numeral case
				xarr[j] = '\n';
				i++;
			} else if (max - i >= 8 && arr[i] == '&' && arr[i+1] == '#' && arr[i+2] == 'x' && arr[i+7] == ';' ) {
				String code;
				try {
					code = new String(arr, i+3, 4);
					xarr[j] = (char)Integer.parseInt(code, 16);
				} catch (Exception e) {
					xarr[j] = '?';
				}
				i += 8;
			} else {
				xarr[j] = arr[i];
				i++;
			}
		}
		return new String(xarr, 0, j);
	}

	/** attempts to save the Account to the given path
	 * returns 0 on success, or the number of errors.
	 * Any errors are appended to the given StringBuffer
	 */
	public int save(String path, StringBuffer report) {
		int max = transactions.size();
		int errors = 0;
		BufferedWriter output = null;
		Transaction trans;
		String line;
		String temp_path = path + ".sav";
		File fd = new File(temp_path);

		// Picks the first free side-file name: path.sav, then path.sav.1, path.sav.2 and so on, so
		// an existing side file is never overwritten.
		int i=0;
		for (;fd.exists();) {
			i++;
			fd = new File(temp_path + "." + i);
		}
		try {
			output = new BufferedWriter(new FileWriter(fd));
			// Settings come out in HashMap order, which is not stable between saves.
			Iterator<String> key_iter = vars.keySet().iterator();
			while (key_iter.hasNext()) {
				String key = key_iter.next();
				String val = vars.get(key);
				if (val != null) {
					output.write("=," + encodeString(key) + "," + encodeString(val) + "\n");
				}
			}
			// The adjustments line is written even when empty; load reads a lone ":" as no
			// adjustments.
			output.write(":" + optsString() + "\n");
			for (i=0; i<max; i++) {
				trans = transactions.elementAt(i);
				// Fields are joined with ", "; load trims each token, so the spaces do not reach
				// the values.
				line = (
						"" + trans.amount
						+ ", " + encodeString(trans.name)
						+ ", "+ encodeString(trans.memo)
						+ ", " + trans.date
						+ ", " + trans.ofx_uniq_id
						+ ", " + encodeString(trans.note)
					);
				output.write(line+"\n");
			}
			output.close();
			// modified is cleared only once the side file is fully written and closed.
			modified = false;
		} catch (Exception e) {
			StringWriter buffer = new StringWriter();
			e.printStackTrace(new PrintWriter(buffer));
			report.append(buffer.getBuffer());
			errors++;
			if (null != output) {
				try {
					output.close();
				} catch (Exception f) {
					report.append(f);
					errors++;
				}
			}
		}
		// After a failed write the original stays and the side file is left beside it. Otherwise
		// the original is deleted and the side file renamed onto its path; a failed rename counts
		// as an error.
		if (0 != errors)
			return errors;
		File oldFile = new File(path);
		oldFile.delete();
		if (!fd.renameTo(oldFile)) {
			report.append(String.format(
				"Unable to rename\n"
					+"   '%s'\n"
					+"into\n"
					+"   '%s'\n"
				,
				fd.getAbsolutePath()
				, oldFile.getAbsolutePath()
				));
				errors++;
		}
		return errors;
	}

	/** adds a Transaction to this Account
	 */
	public void add(Transaction t) {
		// Because min_date never exceeds max_date, a date cannot be below the first and above the
		// second at once, so else-if is enough.
		if (t.date < min_date) {
			min_date = t.date;
		} else if (t.date > max_date) {
			max_date = t.date;
		}
		transactions.add(t);
		in_sync = false;
	}

	/** adds a (balance) adjustment for the given date,
	 * unless one already exists for that date
	 */
	public void addAdjustment(int date, double amount) {
		if (date < min_date) {
			min_date = date;
		} else if (date > max_date) {
			max_date = date;
		}
		Iterator<Transaction> iter = adjustments.iterator();
		while (iter.hasNext()) {
			Transaction tr = iter.next();
			// The first adjustment recorded for a date wins; later ones for that date are dropped.
			if (tr.date == date) {
				return;
			}
		}
		Transaction t = new Transaction();
		t.date = date;
		t.amount = amount;
		adjustments.add(t);
		in_sync = false;
	}

	/**
	 * Rebuilds days from scratch: adjustments mark their day with a stated balance, transactions
	 * are bucketed by day, and a forward pass keeps a running total starting at 0. Indexes are
	 * always in range because add and addAdjustment widen the bounds for every date.
	 */
	private void calcBalances() {
		if (in_sync) {
			return;
		}
		in_sync = true;
		double balance;
		min_date_cal = new SimpleCalendar(min_date);
		SimpleCalendar max_date_cal = new SimpleCalendar(max_date);

		days = new AccountDay[SimpleCalendar.getDiff(min_date_cal, max_date_cal) + 1];

		Iterator<Transaction> iter = adjustments.iterator();
		Transaction t;

		while(iter.hasNext()) {
			t = iter.next();
			SimpleCalendar adj_date = new SimpleCalendar(t.date);
			int i = SimpleCalendar.getDiff(min_date_cal, adj_date);
			if (null == days[i]) {
				days[i] = new AccountDay();
			}
			days[i].balance_adjusted = true;
			days[i].balance = t.amount;
		}

		iter = transactions.iterator();
		while(iter.hasNext()) {
			t = iter.next();
			SimpleCalendar trans_date = new SimpleCalendar(t.date);
			int i = SimpleCalendar.getDiff(min_date_cal, trans_date);
			if (null == days[i]) {
				days[i] = new AccountDay();
			}
			days[i].add(t);
		}
		balance = 0.0;
		for (int i=0; i<days.length; i++) {
			if (null == days[i]) {
				days[i] = new AccountDay();
			}
			AccountDay day = days[i];
			if (day.hasTransactions()) {
				iter = day.transactionIterator();
				while (iter.hasNext()) {
					t = iter.next();
					balance += t.amount;
				}
			}
			// A day's transactions are added before its stated balance applies, so that balance is
			// end-of-day. For example a running total of 100 and a stated 120 give adjustment 20,
			// and the total continues from 120.
			if (day.balance_adjusted) {
				day.adjustment = day.balance - balance;
				balance = day.balance;
			} else {
				day.balance = balance;
			}
		}
	}

	/**
	 * Returns an empty vector when no files are found, but null as soon as any file fails to load,
	 * dropping accounts already loaded.
	 */
	static Vector<Account> loadAccounts(String path, Vector<Category> categories) {
		Vector<String> files = new Vector<String>();
		File fd = new File(path);
		File[] fd_list = fd.listFiles();
		if (null != fd_list && fd_list.length > 0) {
			for (int i=0; i<fd_list.length; i++) {
				if (fd_list[i].isDirectory()) {
					File[] sub_fd_list = fd_list[i].listFiles();
					for (int k=0; null != sub_fd_list && k<sub_fd_list.length; k++) {
						if (sub_fd_list[k].getName().endsWith(Config.TRANSACTION_FILE_EXTENSION)) {
							files.add(sub_fd_list[k].getAbsolutePath());
						}
					}
				} else if (fd_list[i].isFile()) {
					if (fd_list[i].getName().endsWith(Config.TRANSACTION_FILE_EXTENSION)) {
						files.add(fd_list[i].getAbsolutePath());
					}
				}
			}
		}

		Vector<Account> accounts = new Vector<Account>();

		if (0 == files.size()) {
			return accounts;
		}

		Iterator<String> file_iter = files.iterator();
		Account account;
		while (file_iter.hasNext()) {
			StringBuffer errors = new StringBuffer();
			String file_name = file_iter.next();
			account = new Account();
			if (false == account.load(file_name, errors)) {
				System.err.println(file_name + ": " + errors);
				return null;
			}

			Bank bank = new Bank();
			bank.path = new File(file_name).getParent();
			bank.name = getBankName(new File(bank.path));
			bank.id = account.getVar(Var.bankId, "");
			// Without a bankId the bank id is N/A and the name comes from the bankName setting;
			// otherwise the folder's name file is used, falling back to the id when blank or N/A.
			if (0 == bank.id.trim().length()) {
				bank.id = Bank.na;
				bank.name = account.getVar(Var.bankName, Bank.na);
			} else if (0 == bank.name.trim().length() || bank.name.equals(Bank.na)) {
				bank.name = bank.id;
			}

			account.bank = bank;

			accounts.add(account);
		}
		return accounts;
	}

	/**
	 * Distinct currencies in first-seen order; Vector.contains handles null, so a null currency
	 * appears at most once.
	 */
	static Vector<String> getCurrencies(Vector<Account> accounts) {
		Vector<String> currencies = new Vector<String>();
		for (int i=0; i<accounts.size(); i++) {
			if (currencies.contains(accounts.get(i).currency)) {
				continue;
			}
			currencies.add(accounts.get(i).currency);
		}
		return currencies;
	}

	/**
	 * Returns the first line of the folder's name file, or N/A when the file is missing, empty or
	 * unreadable; a blank first line is returned as is.
	 */
	static String getBankName(File fd) {
		String name = Bank.na;
		File name_only_file = new File(fd.getAbsolutePath()+File.separator+Config.BANK_NAME_FILE_NAME);
		if (name_only_file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(name_only_file));
				String first_line = reader.readLine();
				if (first_line != null) {
					name = first_line;
				}
				reader.close();
			} catch (Exception e) {
			}
		}
		return name;
	}

	/**
	 * Writes the ".name" file, creating it when missing; errors are ignored.
	 */
	static void setBankName(String path, String name) {
		// FileWriter truncates, so an existing name is replaced rather than appended to.
		File name_only_file = new File(path+File.separator+Config.BANK_NAME_FILE_NAME);
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(name_only_file));
			writer.write(name);
			writer.close();
		} catch (Exception e) {
		}
	}
}
