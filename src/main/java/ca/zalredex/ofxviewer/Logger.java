/*
 * Appends messages to a StyledText console, giving each its own style: bold for important text and
 * red for errors. Each append replaces the whole text, restores the earlier style ranges, adds a
 * range for the new segment, scrolls to the last line and forces a repaint.
 */
package ca.zalredex.ofxviewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;

public class Logger
{
    StyledText text;
    Display display;

    public Logger(StyledText text)
    {
        this.text = text;
        display = text.getDisplay();
    }

    public int addImportant(String txt)
    {
        return addText(txt,SWT.BOLD, false);
    }

    public int addError(String error)
    {
        return addText(error, SWT.NORMAL, true);
    }

    public int addText(String txt)
    {
        return addText(txt,SWT.NORMAL, false);
    }

    /**
     * Returns the offset where txt starts. Redraw stays off while the text and styles are rebuilt,
     * so the widget paints once at the end.
     */
    public int addText(String txt, int style, boolean isError)
    {
        String s = text.getText();
        text.setRedraw(false);
        StyleRange[] sra = text.getStyleRanges();
        text.setText(s + txt);

        StyleRange sr = new StyleRange();
        sr.start  = s.length();
        sr.length = txt.length();
        if(isError)
        {
            sr.fontStyle   = style;
            sr.foreground = display.getSystemColor(SWT.COLOR_RED);
        }
        else
            { sr.fontStyle = style; }

        // setText drops the existing styles, so restore them before adding the new one
        text.setStyleRanges(sra);
        text.setStyleRange(sr);

        // Makes the last line the top visible line, and update handles pending paints at once, so
        // the message appears before control returns to the event loop.
        text.setTopIndex(text.getLineCount()-1);
        text.setRedraw(true);
        display.update();
        return sr.start;
    }

}
