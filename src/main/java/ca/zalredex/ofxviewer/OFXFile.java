/*
 * Parses an OFX text file into a tree of tag nodes, then pulls bank and credit-card accounts with
 * their transactions out of that tree. load() is the only entry point. It finds the first "<OFX>"
 * line, lets parseOfx build the tree recursively from the shared reader and line counter, then
 * runs extractData once for each kind of statement. Problems are recorded in error, and lines the
 * parser cannot use are noted in warnings with their line numbers. load() returns null when the
 * file cannot be opened or closed, or when extraction throws.
 */
package ca.zalredex.ofxviewer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class OFXFile
{
	private boolean loaded = false;
	/**
	 * Accumulated "Exception: ..." texts. load() also prints each one to standard error.
	 */
	String error = "";
	/**
	 * One "<line>: invalid line" entry per malformed line. Parsing continues past these lines.
	 */
	String warnings = "";
	private Vector<OFXAccount> accounts = new Vector<OFXAccount>();

	public class OFXTransaction
	{
		public double amount;
		public String type;
		public String name;
		public String memo;
		public String id;
		public String cheque_num;	// may be empty
		/**
		 * Holds the first eight characters of DTPOSTED parsed as an int.
		 */
		public int date;			// should parse the time, too
	}

	public class OFXAccount
	{
		public String type;
		public String id;
		public String bankId;
		public String currency;
		public String name = "";
		public double balance;
		/**
		 * Derived by calcStartingBalance rather than read from the file.
		 */
		public double start_balance;
		public int balance_date;
		public int start_balance_date;
		public Vector<OFXTransaction> transactions = new Vector<OFXTransaction>(50);
	}

	/**
	 * Shared by every recursive parseOfx call, so warnings report file-wide line numbers.
	 */
	private int line_no = 0;
	private BufferedReader in = null;
	/**
	 * A tag that holds other tags. Child aggregates go in nodes, in file order, and "<TAG>value"
	 * lines go in vars.
	 */
	private class Node
	{
		String name;
		Node[] nodes;
		Properties vars = new Properties();

		/**
		 * Matching children are returned in file order. nodes is non-null because parseOfx sets it
		 * before returning any node.
		 */
		Iterator<Node> iterator(String name) {
			Vector<Node> v = new Vector<Node>();
			for (int i = 0; i < nodes.length; ++i) {
				if (nodes[i].name.equals(name))
					v.add(nodes[i]);
			}
			return v.iterator();
		}

		/**
		 * Returns the first child with that name, or null.
		 */
		public Node getNode(String name) {
			for (int i = 0; i < nodes.length; ++i) {
				if (nodes[i].name.equals(name))
					return nodes[i];
			}
			return null;
		}

		public String getVal(String name, String defval) { return vars.getProperty(name, defval); }
	}

	private Node root;
	/**
	 * Consumes lines up to this node's end tag. A line that is exactly "<TAG>" opens a child, and
	 * the child is parsed by recursion. Reaching EOF before the end tag, or an IOException,
	 * returns null, and that null propagates up through every level.
	 */
	private Node parseOfx(String node_name)
	{
		Node node = new Node();
		node.name = node_name;

		Vector<Node> v = new Vector<Node>();
		final String end_tag = "</" + node_name + ">";
		String line;
		while (true) {
			try { line = in.readLine(); }
			catch (IOException e) { error = "Exception: " + e; return null; }
			if (line == null)
				break;	// EOF
			++line_no;

			String s = line.trim();
			int len = s.length();
			if (0 == len)
				continue; // ignore empty lines
			int closing_tag;
			if (end_tag.equals(s)) {
				// nodes is assigned only here, so only fully closed nodes escape this method.
				node.nodes = v.toArray(new Node[v.size()]);
				return node;
			}
			if ('<' != s.charAt(0) || -1 == (closing_tag = s.indexOf('>')))
				warnings = warnings + line_no + ": invalid line\n";
			else {
				String tag_name = s.substring(1,closing_tag);
				// The '>' ends the line, so the tag opens an aggregate, and its contents and end
				// tag follow on later lines.
				if (closing_tag+1 == len) {
					Node n = parseOfx(tag_name);
					if (n == null)
						return null;
					else
						v.add(n);
				}
				else { /* closing_tag+1 != len */
					// line has form '<tag>value' or '<tag>value</tag>'
					int new_tag;
					// The search starts at the '>'. "<NAME>A&amp;B</NAME>" stores NAME="A&amp;B",
					// and "<NAME>A" stores "A". Any other '<' after the value is only a warning.
					if (-1 == (new_tag = s.indexOf('<', closing_tag))) {
						node.vars.put(tag_name, s.substring(closing_tag+1));
					}
					else if(s.substring(new_tag).equals("</" + tag_name + ">")) {
						node.vars.put(tag_name, s.substring(closing_tag+1, new_tag));
					}
					else
						warnings = warnings + line_no + ": invalid line\n";
				}
			}
		}
		return null;
	}

	/**
	 * Builds a fresh OFXFile for each call, so the shared parse state starts clean.
	 */
	public static OFXFile load(String filename)
	{
		OFXFile ofxfile = new OFXFile();

		try { ofxfile.in = new BufferedReader(new FileReader(filename)); }
		catch (Exception e) {
			System.err.print(ofxfile.error = "Exception: " + e + "\n");
			return null;
		}
		try {
			String line;
			while (null != (line = ofxfile.in.readLine())) {
				ofxfile.line_no++;
				String s = line.trim();
				if (s.length() == 0)
					continue; // ignore empty lines
				// Lines before the first "<OFX>" are skipped. If none is found, root stays null,
				// extraction throws, and load returns null.
				if (s.equals("<OFX>")) {
					ofxfile.root = ofxfile.parseOfx("OFX");
					break;
				}
			}
		}
		catch(Exception e){ System.err.print(ofxfile.error += "Exception: " + e + "\n"); }
		// Nulling in releases the reader, which the later steps no longer use.
		try { ofxfile.in.close(); ofxfile.in = null; }
		catch(Exception e) {
			System.err.print(ofxfile.error += "Exception: " + e + "\n");
			return null;
		}
		// extract transactions and balance data from the structure
		try {
			// Two types of file supported: credit card and banking
			ofxfile.extractData(true);		// banking
			// Both calls run on every file. A file normally matches only one set, and the other
			// call then adds nothing.
			ofxfile.extractData(false);		// credit card
		}
		catch(Exception e) {
			System.err.print(ofxfile.error += "Exception: " + e + "\n");
			e.printStackTrace(System.err);
			return null;
		}
		return ofxfile;
	}

	/**
	 * Example: a balance of 100 with transactions of +30 and -10 gives 100-30+10 = 80.
	 */
	private void calcStartingBalance(OFXAccount a) {
		// Determine the starting balance
		int min_date = 0;
		double starting_balance = a.balance;
		for (OFXTransaction t : a.transactions) {
			starting_balance -= t.amount;
			// Zero acts as "unset", so the first transaction's date always replaces it.
			if (min_date == 0 || min_date > t.date)
				min_date = t.date;
		}
		// Set the starting balance 1 year back from the first transaction
		SimpleCalendar sc = new SimpleCalendar(min_date);
		// The start date is one calendar year before the earliest transaction.
		sc.add(Calendar.YEAR, -1);
		a.start_balance_date = sc.getDate();
		a.start_balance = starting_balance;
	}

	private void extractData(boolean isBanking) {
		// Each matching message set is walked, and inside it each statement response becomes one
		// account.
		Iterator<Node> it = root.iterator(isBanking ? "BANKMSGSRSV1" : "CREDITCARDMSGSRSV1");
		while (it.hasNext()) {
			Node  n = it.next();
			Iterator<Node> nit = n.iterator(isBanking ? "STMTTRNRS" : "CCSTMTTRNRS");
			while (nit.hasNext()) {
				n = nit.next();
				Node stmtNode = n.getNode(isBanking ? "STMTRS" : "CCSTMTRS");
				OFXAccount a = new OFXAccount();
				a.currency = stmtNode.getVal("CURDEF", "CND");
				n = stmtNode.getNode(isBanking ? "BANKACCTFROM" : "CCACCTFROM");
				// This break, like the two below, abandons the remaining statements of the current
				// message set, not just this one. The outer loop then moves to the next set.
				if (null == n)
					break;	// missing BANKACCTFROM -- stop
				a.type = n.getVal("ACCTTYPE", isBanking ? "<unknown>" : "CREDITCARD");
				a.id = n.getVal("ACCTID", "<unknown>");
				a.bankId = n.getVal("BANKID", "");
				n = stmtNode.getNode("BANKTRANLIST");
				if (null == n)
					break;	// missing BANKTRANLIST -- stop
				Node ldgBalNode = stmtNode.getNode("LEDGERBAL");
				if (null == ldgBalNode)
					break;	// missing LEDGERBAL -- stop
				a.balance = Double.parseDouble(ldgBalNode.getVal("BALAMT", "0.0"));
				// Only the first eight characters are parsed. For example, "20210315120000" gives
				// 20210315, and a shorter value throws, which fails the whole load.
				a.balance_date = Integer.parseInt( ldgBalNode.getVal("DTASOF", "20000000").substring(0,8) );

				Iterator<Node> nit2 = n.iterator("STMTTRN");
				while (nit2.hasNext()) {
					n = nit2.next();
					OFXTransaction tx = new OFXTransaction();
					tx.amount = Double.parseDouble(n.getVal("TRNAMT", "0.0"));
					tx.type = n.getVal("TRNTYPE", "?");
					// Only "&amp;" is unescaped, and only in MEMO and NAME.
					tx.memo = n.getVal("MEMO", "").replaceAll("&amp;", "&");
					tx.name = n.getVal("NAME", "").replaceAll("&amp;", "&");
					tx.cheque_num = n.getVal("CHECKNUM", "");
					tx.id = n.getVal("FITID", "");
					tx.date = Integer.parseInt( n.getVal("DTPOSTED", "20000000").substring(0,8) );
					a.transactions.add(tx);
				}
				calcStartingBalance(a);
				accounts.add(a);
			}
		}
		// Set after either call, even if no account was found.
		loaded = true;
	}

	/**
	 * Returns a new array, so callers cannot change the internal list's membership.
	 */
	public OFXAccount[] getAccounts() { OFXAccount[] acc = new OFXAccount[accounts.size()]; return accounts.toArray(acc); }
	public boolean isLoaded() { return loaded; }
}
