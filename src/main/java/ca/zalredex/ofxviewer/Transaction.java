package ca.zalredex.ofxviewer;

/**
 * Plain data holder. Callers assign the public fields directly.
 */
public class Transaction {

    // the default contructor does what is needed

    public Account account;
    public int date;
    public double amount;
    public String name;
    public String memo;
    public String note;
    public Category category;

// Unique transaction id from ofx
    public String ofx_uniq_id;

}
