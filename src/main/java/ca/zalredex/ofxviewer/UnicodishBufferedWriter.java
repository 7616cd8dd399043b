package ca.zalredex.ofxviewer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class UnicodishBufferedWriter extends BufferedWriter {
    public UnicodishBufferedWriter( Writer w ) { super(w); }

    private static char hexd[] = new char[] { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };

    // Writes ch (or its &#x....; escape when non-ASCII) into dest, returns the length
    public static int char2unicodish( char ch, char dest[], int idx ) {
        // ASCII passes through. Anything else takes an 8-char &#xHHHH; escape, so 0xe9 becomes
        // &#x00e9;, and 0xfe and 0xff stay apart from the .tl file's newline and comma marks.
        if( ch < 0x80 ) {
            if( dest != null )
                dest[idx] = ch;
            return 1;
        }
        // With dest null only the length is reported, for sizing.
        if( dest != null ) {
            dest[idx++] = '&';
            dest[idx++] = '#';
            dest[idx++] = 'x';
            dest[idx++] = hexd[(ch >>> 12)&0xf];
            dest[idx++] = hexd[(ch >>> 8)&0xf];
            dest[idx++] = hexd[(ch >>> 4)&0xf];
            dest[idx++] = hexd[ch&0xf];
            dest[idx++] = ';';
        }
        return 8;
    }

    public static char[] str2unicodish( String str ) {
        char[] rv, cv = str.toCharArray();
        int cidx = cv.length, jidx = 0, jlen = 0;
        for( jidx=0; jidx<cidx; jidx++ )
            jlen += char2unicodish( cv[jidx], null, 0 );
        // When no escapes are needed, the copied array is returned as is.
        if( jlen == cidx ) return cv;
        rv = new char[jlen];
        for( jlen=0, jidx=0; jidx<cidx; jidx++ )
            jlen += char2unicodish( cv[jidx], rv, jlen );
        return rv;
    }

    /**
     * Only this and printf escape. Inherited char-array and int writes pass through unchanged.
     */
    public void write( String str ) throws IOException {
        super.write( str2unicodish(str) );
    }

    public void printf( String fmt, Object... args  ) throws IOException {
        write( String.format( fmt, args ));
    }
    public void td() {
    }

}
