/*
 * Holds the viewer's settings as public fields, starts them at built-in defaults, overlays values
 * read from a Java properties file, and writes them back the same way. The constructor and save
 * both walk the public fields by reflection and skip static and transient ones. Each field is
 * converted by its type: String, boolean, int, Color as six hex digits, Font as a FontData string,
 * and ConfInt as a decimal number. The constructor also creates the data and ofx directories under
 * ofxDir and loads the filter list, which save writes out before the main settings. loadProperties
 * and saveProperties do the file reading and writing for both.
 */
package ca.zalredex.ofxviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class Config
{
  public static final String conflictImageFileName = "images/conflict-sign.png";
    public static final String TRANSACTION_FILE_EXTENSION = ".tl";
    public static final String BANK_NAME_FILE_NAME = ".name";
    public static final String OFX_FILE_EXTENSION = ".ofx";
    public static final String QFX_FILE_EXTENSION = ".qfx";
    public static final String IMAGES_DIR_NAME = "images/";
    public static final String noteImageFileName = "images/down.gif";
    public static final String shellImageFileName = "images/ofx-icon.png";
    public static final String CATEGORIES_FILE_NAME = "categories.lst";
    /**
     * Resolved once when the class loads; it falls back to the working directory when user.home is
     * unset.
     */
    public static final String rcFileName = System.getProperty("user.home", ".") + File.separator + ".ofxviewerrc";
    public static final String OFXVIEWER_DATA_DIR_NAME = "OFXViewer";

    public static final String FILTER_FILE_NAME = "filters.lst";
    public static final String OFX_VIEWER = "OFX Viewer **BETA**";
    public static Program excelProgram = null;
    public static Program htmlProgram = null;
  
  
  /**
   * Looks up the programs the desktop associates with spreadsheet and HTML files; findProgram
   * returns null when none is registered and any exception is ignored, so callers must accept null
   * in either field.
   */
  static
  {
    try { excelProgram = Program.findProgram(".xls");  }catch(Exception e){}

    try { htmlProgram  = Program.findProgram(".html"); }catch(Exception e){}
  }
  

    /**
     * Transient fields are derived in the constructor and are never read from or written to the
     * properties file, because the reflection loops skip them.
     */
    public transient String filtersFileName;
    public transient String dataDirName;
    public transient String ofxSourceDataDirName;
    public transient String categoriesFileName;
    public transient Properties filters;
    
    public boolean licenseConfirmed = false;
    public Font fontInfoLine, fontBankInfo, fontHdr;
    public Color colorNegativeAmount, colorPositiveAmount, yellow, colorBack;
    public Color colorHeaderBackground, colorBackground, colorAlternateRow, colorUncategorized, colorMonthLineBackground;

    /**
     * Root of all data paths; a saved ofxDir entry replaces the default before the data
     * directories are built from it.
     */
    public String ofxDir;
    public int x, y, width, height;
    public boolean isMaximized;
    public boolean showHidden;
    public boolean dumpMisses;
    public int port = 57779;

    public String regkey;
  
    /**
     * Mutable int holder. The loader updates value in place on the object the field already holds,
     * and toString gives the decimal text that save stores.
     */
    public static class ConfInt
    {
      public int value;
      public ConfInt(int value)
      {
        this.value = value;
      }
      @Override
      public String toString()
      {
        return "" + value;
      }
    }
    /**
     * Column widths, each persisted under its field name, so renaming a field loses its saved
     * width.
     */
    public  ConfInt acv_col_date_size       = new ConfInt(90);
    public  ConfInt acv_col_account_size    = new ConfInt(120);
    public  ConfInt acv_col_name_size       = new ConfInt(170);
    public  ConfInt acv_col_memo_size       = new ConfInt(170);
    public  ConfInt acv_col_note_size       = new ConfInt(120);
    public  ConfInt acv_col_img_size        = new ConfInt(21);
    public  ConfInt acv_col_category_size   = new ConfInt(100);
    public  ConfInt acv_col_amount_size     = new ConfInt(90);
    public  ConfInt acv_col_balance_size    = new ConfInt(90);
    public  ConfInt acv_col_currency_size   = new ConfInt(90);



    /**
     * Defaults are assigned before the properties are read because each entry replaces only the
     * field it names; an entry that is absent keeps its default, and a missing file keeps them
     * all.
     */
    Config(Display display, String configFileName)
    {
        ofxDir = getDocumentsPath() + File.separator +  OFXVIEWER_DATA_DIR_NAME;

        x      = 0;
        y      = 0;
        width  = 1000;
        height = 700;

        isMaximized = false;
        showHidden  = false;
        dumpMisses  = false;

        fontInfoLine = new Font(display, "Arial", 10, SWT.BOLD);
        fontBankInfo = new Font(display, "Arial", 11, SWT.BOLD);
        // fontHdr starts as the same Font object as fontInfoLine, which is why the font loader
        // below checks every font field before disposing a replaced font.
        fontHdr = fontInfoLine;

        colorMonthLineBackground  = new Color(display,  0,   0, 0);
        colorPositiveAmount       = new Color(display,  0,   0, 0);
        colorNegativeAmount       = new Color(display,255,   0, 0);
        colorAlternateRow         = new Color(display,238, 238, 238);
        colorUncategorized        = new Color(display,160, 160, 160);
        colorHeaderBackground     = new Color(display,238, 238, 255);
        colorBackground           = new Color(display,255, 255, 255);
        yellow = display.getSystemColor(SWT.COLOR_YELLOW);
        regkey = "REGISTRATION-KEY";

        SimpleCalendar scc = new SimpleCalendar();
        // Background color derived from the current date through SimpleCalendar: red is (year %
        // 100) * 5, green is month * 7 and blue is day * 5.
        colorBack             = new Color(display, (scc.getYear() % 100) * 5,   scc.getMonth() * 7,  scc.getDay() * 5);


        // Read it in
        Properties props = loadProperties(configFileName);
        for(Map.Entry<Object,Object> es:props.entrySet())
        {
          String propName = (String)es.getKey();
          String value = (String)es.getValue();
            try
            {
              // Each key must match a public field name exactly; otherwise getField throws
              // NoSuchFieldException, which is printed and the entry skipped.
              Field field = getClass().getField(propName);
              int modifiers = field.getModifiers();
              
              if(Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
                  continue;
              Class<?> type = field.getType();
              if(type == String.class)
              {
                field.set(this, value);
              }
              else
              if(type == boolean.class)
              {
                // Only the exact lowercase text true gives true; anything else, including TRUE,
                // gives false.
                field.setBoolean(this, value.equals("true"));
              }
              else
              if(type == Color.class)
              {
                // stored as hex RRGGBB
                int rgb = 0;
                try
                {
                  // Text that isn't valid hex leaves rgb at 0, so the field becomes black.
                  rgb = Integer.parseInt(value, 16);
                }catch(Exception e)
                {
                }
                    
                // Splits the packed value into channels; for example ff8000 parses to 0xff8000,
                // giving r 255, g 128 and b 0.
                int r=(rgb >> 16) % 256;
                int g=(rgb >>  8) % 256;
                int b=(rgb ) % 256;

                Color newcolor = new Color(display, r, g, b);

                field.set(this, newcolor);
              }
              else
              if(type == int.class)
              {
                // Parsed as decimal; NumberFormatException is not among the exceptions caught
                // below, so it propagates out of the constructor.
                int intval = Integer.parseInt(value);
                field.setInt(this, intval);
              }
              else
              if(type == Font.class)
              {
                Font font = null;

                // The value is the text FontData.toString produced when save wrote it, so the
                // loader and save must keep using that same format.
                FontData fText = new FontData(value);
                font = new Font(display, fText);
                // The replaced font is released once no font field holds it; fontHdr may share it.
                Font old = (Font)field.get(this);
                field.set(this, font);
                if(old != fontInfoLine && old != fontBankInfo && old != fontHdr)
                    { old.dispose(); }
              }
              else
              if(type == ConfInt.class)
              {
                // Reuses the ConfInt object made by the field initializer and changes only its
                // value.
                ConfInt ci = (ConfInt)field.get(this);
                int intval = Integer.parseInt(value);
                ci.value = intval;
              }

            }catch(SecurityException e)
            {
                e.printStackTrace();
            }catch(NoSuchFieldException e)
            {
                e.printStackTrace();
            }catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        // Both directories are created at each start if absent, and mkdirs also creates ofxDir
        // itself when needed.
        dataDirName = ofxDir + File.separator + "data";
        File dataDirFile = new File(dataDirName);
        if(!dataDirFile.exists())
            { dataDirFile.mkdirs(); }

        ofxSourceDataDirName = ofxDir + File.separator + "ofx";
        File srcDataDirFile = new File(ofxSourceDataDirName);
        if(!srcDataDirFile.exists())
            { srcDataDirFile.mkdirs(); }

        categoriesFileName = ofxDir + File.separator +  CATEGORIES_FILE_NAME;

        filtersFileName    = ofxDir + File.separator +  FILTER_FILE_NAME;
        filters = loadProperties(filtersFileName);
        // An empty result, from a missing file or one with no entries, seeds two sign-based
        // filters: income for amounts above zero and expenses for amounts below.
        if(filters.size() == 0)
        {
            filters.put("income",   ">0");
            filters.put("expenses", "<0");
        }
    }
  
    /**
     * Returns null on success or an error message. Filters are written first and that result is
     * discarded, so only a failure in building or writing the main file is reported.
     */
    public String save(String configFileName)
    {
        saveProperties(filtersFileName, filters);
      
        Properties props = new Properties();
        try
        {
          Field[] fields = this.getClass().getFields();
          for(Field field:fields)
          {
            int modifiers = field.getModifiers();
            
            if(Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
                continue;
            Class<?> type = field.getType();
            String propName = field.getName();
            if(type == String.class)
            {
              props.put(propName, field.get(this));
            }
            else
            if(type == boolean.class)
            {
              boolean b = field.getBoolean(this);
              props.put(propName, b ? "true" : "false");
            }
            else
            if(type == Color.class)
            {
              Color c = (Color)field.get(this);
              // Packs the channels into one int and prints six lowercase hex digits, the form the
              // constructor parses; for example red 255, green 128 and blue 0 give ff8000.
              int rgb = (c.getRed() << 16) + (c.getGreen() << 8) + c.getBlue();
              String p = String.format("%06x", rgb);
              props.put(propName, p);
            }
            else
            if(type == int.class)
            {
              int i = field.getInt(this);
              props.put(propName, "" + i);
            }
            else
            if(type == Font.class)
            {
              Font f = (Font)field.get(this);
              // Only the first FontData entry is stored.
              props.put(propName, f.getFontData()[0].toString());
            }
            else
            if(type == ConfInt.class)
            {
              props.put(propName, field.get(this).toString());
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          // Any reflection failure ends the save before the main file is written.
          return e.getMessage();
        }

        return saveProperties(configFileName, props);
    }
  
    /**
     * On Windows, detected by a backslash separator, prefers Documents and then My Documents under
     * the home directory. Elsewhere, or when neither folder exists, it returns user.home itself,
     * which can be null.
     */
    public static String getDocumentsPath()
    {
      String homePath = System.getProperty("user.home");
      if((homePath != null) && File.separator.equals("\\"))
      {
        String docs = homePath + "\\Documents";
        File path1 = new File(docs);
        if(path1.exists() && path1.isDirectory())
        {
          homePath = docs;
        }
        else
        {
          docs = homePath + "\\My Documents";
          path1 = new File(docs);
          if(path1.exists() && path1.isDirectory())
          {
            homePath = docs;
          }
        }
      }
      return homePath;
    }

    static String getImageLink(String dirSrc, String file)
    {
        return "file://" + System.getProperty("user.dir", "/") + File.separator + dirSrc + File.separator + file;
    }
  
    /**
     * Never returns null: any failure, including a missing file, is printed, and the entries
     * loaded so far are returned, usually none.
     */
    public static Properties loadProperties(String fileName)
    {
        Properties props = new Properties();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(fileName);
            props.load(fis);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        if(fis != null)
            { try{ fis.close(); }catch(Exception ee){} }

        return props;
    }
  
    /**
     * Returns null on success, otherwise the exception text prefixed with Exception:, which save
     * passes back to its caller; the empty string becomes the comment line that store writes at
     * the top.
     */
    public static String saveProperties(String fileName, Properties props)
    {
      String error = null;
      FileOutputStream fos = null;
      try
      {
          fos = new FileOutputStream(fileName);
          props.store(fos, "");
      }catch(Exception e)
      {
          e.printStackTrace();
          error = "Exception: " + e;
      }
      if(fos != null)
          { try{ fos.close(); }catch(Exception ee){} }
      
      return error;
    }
  
}
