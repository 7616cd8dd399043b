/*
 * Represents a calendar date as a year, a zero-based month and a day, and does its own Gregorian
 * arithmetic instead of relying on java.util.Calendar. Every setter goes through set(y,m,d) or
 * set(field,value). These carry an out-of-range month into the year and roll an out-of-range day
 * into neighbouring months, so later methods can index the month tables directly. Day of year and
 * day of week come from the DOY tables and a day-count formula. getDiff, the comparisons and the
 * packed yyyymmdd int forms build on these.
 */
package ca.zalredex.ofxviewer;

import java.util.Calendar;
import java.util.Date;

/* FIXME: add getInstance()..etc */
public class SimpleCalendar {
    /**
     * m is zero-based like Calendar.MONTH and d is 1-based; after any set, m stays in 0..11 and d
     * stays within the month.
     */
    private int y, m, d;

    /**
     * Field codes for get, set, add and getActualMaximum; DAY and DAY_OF_MONTH share 1, and WEEK
     * and WEEK_OF_YEAR share 5, so either name selects the same case.
     */
    public static final int
        DAY = 1,
        DAY_OF_MONTH = 1,
        MONTH = 2,
        YEAR = 3,
        DAY_OF_YEAR = 4,
        WEEK = 5,
        WEEK_OF_YEAR = 5,
        DAY_OF_WEEK = 6,
        NTH_WEEKDAY = 7
    ;

    public SimpleCalendar() {
        Calendar today = Calendar.getInstance();
        set( today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) );
    }
    public SimpleCalendar( SimpleCalendar c ) { set( c.y , c.m, c.d ); }
    /**
     * Keeps c's year and month; a day beyond the month rolls forward, so day 32 of January becomes
     * February 1.
     */
    public SimpleCalendar( SimpleCalendar c, int d ) { set( c.y, c.m, d ); }
    public SimpleCalendar( SimpleCalendar c, int month, int d ) { set( c.y, month, d ); }
    public SimpleCalendar( int date ) { set(date); }
    public SimpleCalendar( int y, int m, int d  ) {
        set( y, m, d );
    }
    public SimpleCalendar( Calendar c ) {
        set( c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) );
    }

    public Object clone() { return new SimpleCalendar( y, m, d ); }

    public int get( int field ) {
        switch( field ){
            case DAY_OF_WEEK: return getDayOfWeek();
            case DAY_OF_YEAR: return getDayOfYear();
            case YEAR: return y;
            case MONTH: return m;
            case DAY: return d;
            default: throw new IllegalArgumentException("Illegal field value " + field);
        }
    }

    public int getDay()   { return d; }
    public int getMonth() { return m; }
    public int getYear()  { return y; }
    public int getYM()    { return y*100+m; }
    /**
     * Packed yyyymmdd with the month made 1-based: December 5 (m 11) gives y*10000+1205.
     */
    public int getDate()  { return y*10000+(m+1)*100+d; }

    // can these like this go static somewhere more generic ?
    public static int getYear(int date) { return date/10000; }
    public static int getMonth(int date) { return date/100 % 100 - 1; }
    public static int getDay(int date) { return date % 100; }
    public static int getYM(int ym) { return ym/100 - 1; }
    /**
     * Back from getYM's 0-based month to the 1st of that month: 201111 gives 20111201.
     */
    public static int YM2date(int ym) { return ym*100+101; }

    public int get() { return y*10000+(m+1)*100+d; }

    public int getDayOfYear() {
        // Adds the days before month m, taken from the leap or common table, to the day: March 1
        // gives 59+1 = 60 in a common year.
        return (isLeapYear(y) ? DOY_LEAP[m] : DOY[m]) + d;
    }

    /**
     * Returns the signed day count from da to db, negative when da is later; the pair is swapped
     * so the year loop always runs forward.
     */
    public static int getDiff( SimpleCalendar da, SimpleCalendar db ) {
        int sign = 1;
        if( da.after(db) ) {
            sign = -1;
            SimpleCalendar dt = da;
            da = db;
            db = dt;
        }
        if( da.getYear() == db.getYear() ) {
            return (db.getDayOfYear() - da.getDayOfYear()) * sign;
        } else {
            // Days left in da's year plus db's day of year, then every whole year between them:
            // December 30 of a common year (day 364) to January 2 of the next year gives 365-364+2
            // = 3.
            int rv = da.getMaximumDayOfYear() - da.getDayOfYear() + db.getDayOfYear();
            for( int y=da.getYear()+1, ye=db.getYear(); y<ye; y++ )
                rv += isLeapYear(y) ? 366 : 365;
            return rv * sign;
        }
    } 

    public Date getTime() {
        Calendar rv = Calendar.getInstance();
        // The time is fixed at 12:00:00.000 in the default time zone.
        rv.set(y, m, d, 12, 0, 0);
        rv.set(Calendar.MILLISECOND, 0);
        return rv.getTime();
    }

    // Day of week from the Gregorian day count, 0 = Sunday
    public int getDayOfWeek() {
        int doy = getDayOfYear();
        // Counts days from the start of year 1 in the Gregorian calendar; January 1 of year 1
        // gives (0+1) % 7 = 1, a Monday.
        return
            ((y-1) + (y-1)/4 - (y-1)/100 + (y-1)/400 + doy) % 7
        ;
    }

    /**
     * Zero-based index of the seven-day block the day falls in: days 1-7 give 0, and days 8-14
     * give 1.
     */
    public int getWeekOfMonth() { return (d-1) / 7; }

    public boolean isWeekend() {
        int dow = getDayOfWeek();
        return (dow == SATURDAY || dow == SUNDAY);
    }

    public int getMaximumDayOfMonth() {
        return isLeapYear(y) ? DPM_LEAP[m] : DPM[m];
    }

    public int getMaximumDayOfYear() {
        return isLeapYear(y) ? 366 : 365;
    }

    public int getActualMaximum( int field ) {
        switch( field ) {
            case DAY_OF_WEEK: return 6;
            case DAY_OF_YEAR: return getMaximumDayOfYear();
            case DAY_OF_MONTH: return getMaximumDayOfMonth();
            case YEAR: return 2400;
            case MONTH: return 11;
            default: throw new IllegalArgumentException("Illegal field value " + field);
        }
    }

    private static final int
        DPM[] = {
            31,    28,    31,    30,    31,    30,    31,    31,    30,    31,    30,    31,
        },
        DPM_LEAP[] = {
            31,    29,    31,    30,    31,    30,    31,    31,    30,    31,    30,    31,
        },

        DOY[] = {
                 0,    31,    59,    90,    120,    151,    181,    212,    243,    273,    304,    334
        },
        DOY_LEAP[] = {
                 0,    31,    60,    91,    121,    152,    182,    213,    244,    274,    305,    335
        }
    ;
    public static boolean isLeapYear(int y) {
        return ( y % 4 == 0 && y % 100 != 0 ) || ( y % 400 == 0 );
    }

    private void adjustDay() {
        int mx = getMaximumDayOfMonth();
        if( d > mx ) d = mx;
    }
    private void adjustMonth() {
        if ( m < 0 ) {
           // Borrows whole years for negative months: m = -1 gives y-1 and month 11, and m = -13
           // gives y-2 and month 11.
           y += (m+1)/12 - 1;
           m %= 12;
           if (m < 0) m += 12;
        } else if (m > 11) {
            y += m / 12;
            m %= 12;
        }
        // Clamps the day when the new month is shorter, such as January 31 moved to February.
        adjustDay();
    }

    public void add( int field, int delta ) {
        if (0 == delta) return;
        switch( field ){
            // NTH_WEEKDAY moves by months and keeps the weekday and week index; WEEK falls through
            // to the day case with delta scaled to days.
            case NTH_WEEKDAY: set( NTH_WEEKDAY, m + delta ); break;
            case WEEK: delta *= 7;
            case DAY_OF_MONTH: set( DAY_OF_MONTH, d + delta ); break;
            case MONTH: set( MONTH, m + delta ); break;
            case YEAR: set( YEAR, y + delta ); break;
            default: throw new IllegalArgumentException("Invalid field value " + field);
        }
    }

    public void set( int y, int m , int d ) {
        this.y = y;
        // An out-of-range month is normalized first, then the day is applied separately so it
        // rolls relative to the corrected month.
        if( m<0 || m>11 ) {
        set( MONTH, m );
        set( DAY_OF_MONTH, d );
        } else {
            this.m = m;
            if( d<1 || d>getMaximumDayOfMonth() ) {
                set( DAY_OF_MONTH, d );
            } else {
                this.d = d;
            }
        }
    }

    public void set(int date) {
        set( date/10000, (date/100 % 100)-1, date % 100 );
    }

    public void set(SimpleCalendar o) {
        set( o.getDate() );
    }

    public void set( int field, int value ) {
        switch( field ){
            case YEAR: y = value; adjustDay(); break;
            case MONTH: m = value; adjustMonth(); break;
            case DAY_OF_MONTH:
                d = value;
                // Walks backwards month by month and adds each earlier month's length: day 0 in
                // March becomes the last day of February.
                if( d<1 ) {
                    do {
                        if( (m=m==0?11:m-1) == 11 ) y--;
                        d += getMaximumDayOfMonth();
                    } while( d<1 );
                } else {
                    int mx;
                    // Subtracts the current month's length and steps forward until the day fits,
                    // wrapping December into January of the next year.
                    while( d>(mx=getMaximumDayOfMonth()) ) {
                        d -= mx;
                        if( (m=m==11?0:m+1) == 0 ) y++;
                    }
                }
                break;
            case NTH_WEEKDAY:
                // Keeps the current weekday and week-of-month index, then finds the same slot in
                // month value.
                int dow = getDayOfWeek(), wom = getWeekOfMonth(), dv;
                d = 1;
                m = value;
                adjustMonth();
                dv = getDayOfWeek();
                // First matching weekday: with dow Tuesday (2) and the month starting on Thursday
                // (4), d = 8-4+2 = 6, and a wom of 2 gives 20; adjustDay clamps when the slot runs
                // past the month end.
                if( dv <= dow ) {
                    d = 1+dow-dv;
                } else {
                    d = 8-dv+dow;
                }
                d += wom*7;
                adjustDay();
            break;
            default: throw new IllegalArgumentException("Invalid field value " + field);
        }
    }

    public boolean equals( SimpleCalendar o ) {
        return y == o.y && m == o.m && d == o.d;
    }
    public boolean eq( SimpleCalendar o ) { return equals(o); }

    public boolean before( SimpleCalendar o ) {
        // Packing with the zero-based month still orders dates correctly, because month and day
        // both stay below 100.
        int dt = y*10000+m*100+d;
        int oa = o.y*10000+o.m*100+o.d;
        return dt < oa;
    }
    public boolean lt( SimpleCalendar o ) { return before(o); }

    public boolean after( SimpleCalendar o ) {
        int dt = y*10000+m*100+d;
        int oa = o.y*10000+o.m*100+o.d;
        return dt > oa;
    }
    public boolean gt( SimpleCalendar o ) { return after(o); }

    public boolean le( SimpleCalendar o ) { return equals(o) || before(o); }
    public boolean ge( SimpleCalendar o ) { return equals(o) || after(o); }
    public boolean ne( SimpleCalendar o ) { return !equals(o); }

    public boolean inRange(SimpleCalendar s, SimpleCalendar e ) {
        int dt = y*10000+m*100+d;
        int sa = s.y*10000+s.m*100+s.d;
        int ea = e.y*10000+e.m*100+e.d;
        return sa <= dt && dt <= ea;
    }
    public boolean inRange(SimpleCalendar s, int ndays ) {
        // The end date is ndays-1 days after s, built in s's month and rolled over by set; an
        // ndays of 1 checks s alone.
        return inRange( s, new SimpleCalendar( s, s.getDay()+ndays-1 ) );
    }

    public String toString() { return y+"-"+(m+1)+"-"+d; }

    public static final int
        SUNDAY = 0, MONDAY = 1, TUESDAY = 2,
        WEDNESDAY = 3, THURSDAY = 4, FRIDAY = 5,
        SATURDAY = 6;
}
