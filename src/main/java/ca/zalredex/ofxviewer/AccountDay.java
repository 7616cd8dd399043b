/*
 * One day's slot in an account's timeline: the running balance, an optional stated balance with
 * its difference from the computed one, and the day's transactions, sorted only when iterated.
 */
package ca.zalredex.ofxviewer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class AccountDay {
	public double balance;
	public double adjustment;
	public boolean balance_adjusted;
	public boolean sorted = false;
	private Vector<Transaction> transactions;

	public void add(Transaction t) {
		if (null == transactions) {
			transactions = new Vector<Transaction>(5);
		}
		// Removing first keeps the same object from being listed twice.
		this.remove(t);
		transactions.add(t);
		sorted = false;
	}

	public boolean hasTransactions() {
		return transactions != null;
	}

	public Iterator<Transaction> transactionIterator() {
		if (!sorted) {
			Collections.sort(transactions, comparator);
			sorted = true;
		}
		return transactions.iterator();
	}

	public boolean remove(Transaction transaction) { 
		if (null != transactions) {
			Iterator<Transaction> i = transactions.iterator();
			while (i.hasNext()) {
				Transaction t = i.next();
				if (transaction == t) {
					i.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deposits (amount 0 or more) come before withdrawals, larger magnitude first in each group.
	 * The int cast truncates, so amounts under 1 apart, such as 10.2 and 10.7, compare equal.
	 */
	private static Comparator<Transaction> comparator = new Comparator<Transaction>() {
		@Override
		public int compare(Transaction t1, Transaction t2) {
			if ((t1.amount < 0) != (t2.amount < 0)) {
				return t1.amount < 0 ? 1 : -1;
			}
			if (t1.amount < 0 && t2.amount < 0) {
			    return - (int)(t2.amount - t1.amount);
			}
			return - (int)(t1.amount - t2.amount);
		}
	};
}
