/*
 * Holds the fixed revision and last-change strings as public constants.
 */
package ca.zalredex.ofxviewer;

public class svnRevision {
    public static final String  revision = "235",
                                lastChangedDate = "Sat, 17 Dec 2011";

}
