/*
 * Holds a bank's name, id, folder path and accounts; text fields default to na.
 */
package ca.zalredex.ofxviewer;

public class Bank {
	public String name = na;
	public String id = na;
	public String path = na;
	public static final String na = "N/A";
	public Account[] accounts;

	Bank() {
	}
}
