/*
 * Parses a space-separated filter text into terms and tests transactions against them. Each term
 * is matched in lowercase against one transaction field, the whole transaction text, or the
 * amount. A leading ~ inverts a term, and an underscore stands for a space inside a term. A
 * leading | on the whole text switches from requiring every term to requiring any one. The
 * constructor builds the term list once, and isMatch evaluates it for each transaction.
 */
package ca.zalredex.ofxviewer;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class Filter
{
    /**
     * The text exactly as given, including any leading |.
     */
    public String filter;
    public boolean OR_mode = false;
    private Vector<elm> elms = new Vector<elm>();

    /**
     * Term kinds. ALL through GT match their positions in names below, so a keyword's index there
     * is its kind.
     */
    private static final int UNKNOWN = -1;
    private static final int ALL     =  0;
    private static final int CAT     =  1;
    private static final int NAME    =  2;
    private static final int MEMO    =  3;
    private static final int ID      =  4;
    private static final int ACC     =  5;
    private static final int DATE    =  6;
    private static final int NOTE    =  7;
    private static final int LT      =  8;
    private static final int EQ      =  9;
    private static final int GT      = 10;
    
    private static List<String> names = Arrays.asList("all", "cat", "name", "memo", "id", "acc", "date", "note", "lt", "eq", "gt");
    
    /**
     * One parsed term: its kind, its lowercase search text and its inversion flag.
     */
    private class elm
    {
        int name;
        String exp;
        boolean invert;
        
        double val;

        public elm(int name, String exp, boolean invert)
        {
            this.name   = name;
            this.exp    = exp;
            this.invert = invert;
            // Amount terms parse their text once here; text that isn't a number leaves val at 0.0,
            // so <abc behaves like <0.
            if(name >= LT && name <= GT)
            {
                try
                {
                    val = Double.parseDouble(exp);
                }catch(Exception e)
                {
                }
            }
        }
    }

    public Filter(String filter)
    {
        this.filter = filter;
        if(filter.length() > 0 && filter.charAt(0) == '|')
        {
            OR_mode = true;
            filter = filter.substring(1);
        }

        // Lowercasing here lets isMatch compare against lowercased fields. An empty text yields no
        // terms, so every transaction matches.
        String[] vals = filter.toLowerCase().split(" ");
        if(vals == null || vals.length == 0 || vals[0].trim().length() == 0)
            { return; }
        
        for(int i = 0; i < vals.length; i++)
        {
            // Underscores become spaces only after the split, so name:gas_station searches for gas
            // station.
            vals[i] = vals[i].replaceAll("_", " ");
            boolean invert = vals[i].startsWith("~");
            if(invert)
                { vals[i] = vals[i].substring(1); }
            // Two spaces in a row, or a lone '~', leave an empty term, which is skipped.
            if(vals[i].length() == 0)
                { continue; }
            char cc = vals[i].charAt(0);
            if(cc == '<')
            {
                elms.add(new elm(LT, vals[i].substring(1), invert));
            }
            else
            if(cc == '=')
            {
                elms.add(new elm(EQ, vals[i].substring(1), invert));
            }
            else
            if(cc == '>')
            {
                elms.add(new elm(GT, vals[i].substring(1), invert));
            }
            else
            {
                int idx;
                // keyword:text selects a single field. An unknown keyword gets index -1, which
                // isMatch turns into a rejection in its default case.
                if(-1 != (idx = vals[i].indexOf(":")))
                {
                    String keyword = vals[i].substring(0,idx);
                    int keyval = names.indexOf(keyword);
                    elms.add(new elm(keyval, vals[i].substring(idx+1), invert));
                }
                else
                {
                    elms.add(new elm(ALL, vals[i], invert));
                }
            }
        }
    }
    /**
     * Returns true when there are no terms. In AND mode the first failing term returns false, so
     * reaching the end means all terms matched; in OR mode the result is true if any term matched.
     * For example |<0 >1000 accepts an amount of -5 or 2000 but not 500.
     */
    public boolean isMatch(String account, Transaction trans)
    {
        if(elms.size() == 0)
            { return true; }
        
        int and_cnt = 0;

        // full text of the transaction, built once for ALL terms
        String allText = null;
        String target = null;
        DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.00");
        boolean match, isDouble;
        double val;
        for(elm ex:elms)
        {
            match  = false;
            isDouble = false; // MUST set a value
            switch(ex.name)
            {
                case ALL:
                // Built on first use by an ALL term and reused by later ones, so several bare
                // words cost a single concatenation.
                if(allText == null)
                {
                    // The amount is formatted with grouping and two decimals, so 1234.5 appears as
                    // 1,234.50 in an English locale and a bare word such as 1,234 can find it.
                    allText = MiSWT.sdate(trans.date) + " " + trans.name + " " + trans.memo + " " + trans.category.category + " " + trans.note + " " + account + " " + MONEY_FORMAT.format(trans.amount);
                    allText = allText.toLowerCase();
                }
                target = allText;
                break;

                case CAT:  target = trans.category.category.toLowerCase();  break;
                case NAME: target = trans.name.toLowerCase();               break;
                case MEMO: target = trans.memo.toLowerCase();               break;
                case ID:   target = trans.ofx_uniq_id.toLowerCase();        break;
                case ACC:  target = account.toLowerCase();                  break;
                case NOTE: target = trans.note.toLowerCase();               break;
                case DATE: target = MiSWT.sdate(trans.date).toLowerCase();  break;
                case LT: val = trans.amount; match = val < ex.val;   isDouble = true; break;
                // EQ needs exact floating-point equality between the parsed value and the amount.
                case EQ: val = ex.val; match = val == trans.amount;  isDouble = true; break;
                case GT: val = trans.amount; match = val > ex.val;   isDouble = true; break;
                // An unknown keyword makes the whole filter reject the transaction, even in OR
                // mode.
                default:
                    return false;
            }
            if(!isDouble)
                { match = target.contains(ex.exp); }

            if(ex.invert)
                { match = !match; }
            
            if(!match && !OR_mode)
                { return false; }
            
            if(match)
                { and_cnt++; }
        }
        if(and_cnt != 0)
            { return true; }
        
        return false;
    }
}
