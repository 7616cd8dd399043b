package ca.zalredex.ofxviewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Viewer {
   static final String Revision = MiSWT.getRevision(); 
   static GC gc;
   static Display display;
   static Text status;
   static Vector<Account> accounts; // // the actual account list
   static Vector<Account> visibleAccounts; // //visible account list displayed in the account combobox
   static Vector<Category> categories = new Vector<Category>();
   static Config cfg;
   static Composite displayPage, navBar;
   static Menu menuBar;
   static Combo accCombo;
   static Image shellImage = null;
   static Image editImage = null;
   static Shell mainShell;
   static Label sum_lbls[];
   static AccountViewer accountViewer;
   static Clipboard clipboard;

   static void updateAccountCombo() {
      accCombo.removeAll();
      accCombo.setVisibleItemCount(20);
      // //sort the accounts by name
      Vector<Account> accounts2 = new Vector<Account>(visibleAccounts);
      Collections.sort(accounts2, new Comparator<Account>() {
          public int compare(Account acc1, Account acc2) {
             return acc1.name.compareToIgnoreCase(acc2.name);
          }
      });         

      String label = "<Goto to account...>";
      accCombo.add(label);
      accCombo.setText(label);
      for (Account acc : accounts2)
         accCombo.add(MiSWT.isEmpty(acc.name) ? acc.id : acc.name);
      accCombo.add("<All accounts Log>");
      accCombo.setData(accounts2);

      // //expand the combo width to fit the contents
      RowData rd = new RowData();
      rd.width =  accCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
      accCombo.setLayoutData(rd);
   }

   public static Label addHdrLabel(Composite parent, String labelText) {
      Label lbl = new Label(parent, SWT.NONE);

      lbl.setText(" " + labelText + " ");
      lbl.setBackground(cfg.colorHeaderBackground);
      lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      lbl.setFont(cfg.fontHdr);

      return lbl;
   }

   public static Button addHdrCheck(Composite parent, String buttonText) {
      Button btn = new Button(parent, SWT.CHECK);

      btn.setText(" " + buttonText + " ");
      btn.setBackground(cfg.colorHeaderBackground);
      btn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      btn.setFont(cfg.fontHdr);

      return btn;
   }

   static boolean saveCategories() {
      String fname = cfg.categoriesFileName;
      Properties p = new Properties();

      for (Category c : categories) {
         String imageFile = c.image_file_name == null ? "" : c.image_file_name;
         for (int i = 0; i < c.tags.length; ++i) {
            imageFile += (imageFile.equals("") ? "" : ",") + c.tags[i];
         }
         p.setProperty(c.category, imageFile);
      }

      FileOutputStream f = null;
      try {
         f = new FileOutputStream(fname);
         p.store(f, null);
         f.close();
      } catch (Exception e) {
         FileOps.close_stream(f);
         System.err.println("Unable to save props:" + e);
         return false;
      }

      // // tell accounts to recalculate their categories
      for(Account acc : accounts) acc.categorized = false;
      return true;
   }

   // // Calculate the current account sums. This function is called when
   // // the account selection changes or is modified.
   static void calcSums() {
      // // all the currencies used by the accounts
      Vector<String> currList = Account.getCurrencies(accounts);
      double sums[] = new double[currList.size()];
      AccountDay ad;

      // // loop all the accounts, and add the balance to the appropriate currency bucket
      for (Account acc : accounts) {
         if (acc.selection && !acc.hidden) {
            int currIdx = currList.indexOf(acc.currency);
            ad = acc.getDay(new SimpleCalendar(acc.max_date));
            sums[currIdx] += ad.balance;
         }
      }

      DecimalFormat df = new DecimalFormat("#,##0.00");
      // // show the sum of each currency
      for (int i = 0; i < currList.size(); ++i) {
         Label lbl = sum_lbls[i];
         lbl.setText(df.format(sums[i]));
         lbl.setBackground(cfg.colorBackground);
         lbl.setAlignment(SWT.RIGHT);
         lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
         lbl.setForeground(sums[i] < 0 ? cfg.colorNegativeAmount : cfg.colorPositiveAmount);
         lbl.setFont(cfg.fontHdr);
      }
      // //re-layout the totals row after the texts changed
      if (sum_lbls != null && sum_lbls.length > 0)
         sum_lbls[0].getParent().layout();
   }

   static SelectionAdapter accountSelectionCheckBox_SA = new SelectionAdapter() {
      // // This callback is activated when a selection checkbox is clicked for the Account
      public void widgetSelected(SelectionEvent event) {
   
         Button w = (Button)event.widget;
         ((Account)w.getData()).setVar(Account.Var.selection, w.getSelection());
         Viewer.calcSums();
      }
   };

   // // Display list of accounts with checkboxes. Also allow bank names
   // // selection.
   public static void createHomePage(final Composite page) {
      page.getShell().setText("Home Page -- " + Config.OFX_VIEWER);
      page.setVisible(false);
      MiSWT.clear_composite(page, 0);

      // //main layout is simple, one row
      GridLayout gl = new GridLayout(1, false);
      gl.marginHeight = 0;
      gl.marginWidth = 0;
      page.setLayout(gl);


      if (accounts == null) {
        Label l = new Label(page, SWT.NONE);
        l.setText("failed to load account data...");
        page.layout();
        page.setVisible(true);
        return;
      }
      // //no accounts, print simple page saying what to do
      visibleAccounts = new Vector<Account>();
      if (accounts.size() == 0) {
         Link l = new Link(page, SWT.NONE);
         String btnLabel1 = "Reload all OFX data";
         String btnLabel2 = "Load OFX file(s)";
         String txt = "";
         txt += "\nNo accounts yet!\n\n";
         txt += "You have these options:\n";
         txt += " -- Copy your OFX files into the '" + cfg.ofxSourceDataDirName + "' directory, and ";
         txt += "<a>" + btnLabel1 +"</a>\n";
         txt += " -- Use ";
         txt += "<a>" + btnLabel2 + "</a>\n";
         l.setText(txt);

         // //listen to the href link
         l.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
               if (event.text.equalsIgnoreCase(btnLabel1)) {
                  reloadOFXData();
               } else if (event.text.equalsIgnoreCase(btnLabel2)) {
                  loadOFXFiles();
               }
            }
         });

         page.layout();
         page.setVisible(true);
         return;
      }

      // //this composite is scrollable
      final ScrolledComposite sc = new ScrolledComposite(page,  SWT.V_SCROLL|SWT.H_SCROLL);

      // //only one item in the scrolled page to avoid resize issues
      final Composite parent = new Composite(sc, SWT.NONE);
      parent.setLayout(new FillLayout());
      sc.setContent(parent);
      sc.setLayoutData(new GridData(GridData.FILL_BOTH));
      sc.setBackground(cfg.colorBackground); 

      // //sort the accounts by bank name and account name
      Collections.sort(accounts, new Comparator<Account>() {
          public int compare(Account acc1, Account acc2) {
             int bComp = acc1.bank.name.compareToIgnoreCase(acc2.bank.name);
             // //if banks are the same, use account names to sort
             if (bComp == 0) 
                return acc1.name.compareToIgnoreCase(acc2.name);
             return bComp;
          }
      });

     // //now setup the layout on the page
      DecimalFormat df = new DecimalFormat("#,##0.00");
      Vector<String> currList = Account.getCurrencies(accounts);
      int numColumns = 6 + currList.size();
      gl = new GridLayout(numColumns, false);
      gl.horizontalSpacing = 2;
      gl.marginWidth = 10;
      gl.marginHeight = 10;
      gl.verticalSpacing = 0;

      parent.setLayout(gl);
      boolean evenRow = false;

      parent.setBackground(cfg.colorBackground);

      // //display accounts group by bank names
      String lastBankName = "";

      // //random access list of checkboxes for using group buttons
      final Vector<Button> checkBoxes = new Vector<Button>();

      // //click on the account name should show the account
      SelectionAdapter showAccountSelection = new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {

            // //is this an account link?
            Account acc = (Account)e.widget.getData("db");
            Vector<Account> accs = new Vector<Account>();

            if (acc != null)
               accs.add(acc);
            else {
               // //now check all the checkboxes and view the accounts selected
               for(Button cb : checkBoxes) {
                  if (cb.getSelection()) {
                     accs.add((Account)cb.getData());
                  };
               }
            }
            // //open the new tab for the accounts
            if (accs.size() > 0)
               accountViewer = new AccountViewer(cfg, page, accs);
         }
      };

      int numHiddenAccs = 0;
      boolean showLink = false;
      // //collect the visible accounts
      for (Account acc : accounts) {
         if(acc.hidden) {
            showLink = true;
            ++numHiddenAccs;
         }
         else visibleAccounts.add(acc);
      }
      updateAccountCombo();

      if (showLink) {
         String hiddenLabel = "Show hidden accounts (" + numHiddenAccs + ")";
         Link l = new Link(parent, SWT.NONE);
         GridData gd = new GridData();
         gd.horizontalSpan = numColumns;
         l.setLayoutData(gd);
         l.setText(String.format("There are hidden accounts -- <A>%s</A>", cfg.showHidden ? "Hide hidden accounts" : hiddenLabel));
         l.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
               cfg.showHidden = !cfg.showHidden;
               createHomePage(displayPage);
            }
         });
      }


      // //now loop over all the accounts and print them out
      for (Account acc : accounts) {
         // //skip the hidden accounts if not shown
         if (acc.hidden && !cfg.showHidden) continue;

         evenRow = !evenRow;

         Color bkg;

         // //display accounts group by bank names
         if (!lastBankName.equals(acc.bank.name)) {

            // //An empty line separating the banks
            Label l = new Label(parent, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = numColumns;

            l.setText(" ");
            l.setBackground(cfg.colorBackground);
            l.setLayoutData(gd);

            // //Start with the bank name
            Link bankLink = new Link(parent, SWT.NONE);
            if (acc.bank.id.equals(Bank.na))
               bankLink.setText("Bank: " + acc.bank.name ); 
            else
               bankLink.setText("Bank: " + acc.bank.name + " (id=" + acc.bank.id + ")");

            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = numColumns;
            gd.verticalAlignment = GridData.END;

            bankLink.setFont(cfg.fontBankInfo);
            bankLink.setLayoutData(gd);
            bankLink.setBackground(cfg.colorBackground);

            lastBankName = acc.bank.name;

            final Button bankCheckBox = addHdrCheck(parent, "");
            bankCheckBox.setData("BankName", acc.bank.name);
            bankCheckBox.addSelectionListener(new SelectionAdapter() {
               public void widgetSelected(SelectionEvent event) {
                  String bName = ((String)event.widget.getData("BankName"));
                  boolean val = ((Button) event.widget).getSelection();
                  // //apply to all the accounts in the list
                  for (Button cb : checkBoxes) {
                     Account acc = (Account)cb.getData();
                     if (!acc.hidden && acc.bank.name.equals(bName)) {
                        cb.setSelection(val);
                        acc.setVar(Account.Var.selection, val);
                     }
                  }
                  Viewer.calcSums();
               }
            });
            addHdrLabel(parent, "ID");
            GridData gdId = (GridData)addHdrLabel(parent, "Account Name").getLayoutData();
            gdId.widthHint = 200;
            addHdrLabel(parent, "Type");
            addHdrLabel(parent, "Currency");
            addHdrLabel(parent, "Last Transaction");
            // //add the currency headers
            for (int i = 0; i < currList.size(); ++i) {
               addHdrLabel(parent, "Balance, " + currList.get(i));
            }

            evenRow = true;
         }

         // //alternate the row colours
         bkg = evenRow ? cfg.colorBackground : cfg.colorAlternateRow;

         Button b = new Button(parent, SWT.CHECK);
         b.setBackground(bkg);
         b.setData(acc);
         b.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
         b.setSelection(acc.selection);
         b.addSelectionListener(accountSelectionCheckBox_SA);
         b.setEnabled(!acc.hidden);

         checkBoxes.add(b);

         // //Now add the account information in a link
         Link l = new Link(parent, SWT.NONE);
         l.setText((acc.hidden ? "*hidden*" : "") +"   <A>" + acc.id + "</A>   ");
         l.setBackground(bkg);
         l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
         l.setData("db", acc);
         l.addSelectionListener(showAccountSelection);

         // //Next is the account name label
         CLabel name = new CLabel(parent, SWT.NONE);
         name.setImage(editImage);
         name.setText((MiSWT.isEmpty(acc.name) ? "'no-name-yet'" : acc.name) + "   ");
         name.setBackground(new Color(Viewer.display, ((int)(acc.bg_color >> 16)) & 0xFF, ((int)(acc.bg_color >> 8)) & 0xFF, ((int)acc.bg_color & 0xFF)));
         name.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
         name.setData(acc);
         name.setToolTipText("Click to edit bank and account names");
         name.addMouseListener(new MouseAdapter() {
            // //up or click, no difference to us
            public void mouseUp(MouseEvent e) {
               if (e.button == 1)
                  ((CLabel)e.widget).getMenu().setVisible(true);
            }});

         // //make the context menu for account edits
         final Menu m = new Menu(name);
         name.setMenu(m);

         // //add different commands
         MenuItem mi = new MenuItem(m, SWT.PUSH);
         mi.setData(acc);
         mi.setText("Edit bank and account names");
         mi.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               editAccount(page, parent, e.widget.getData());
            }
         });

         mi = new MenuItem(m, SWT.PUSH);
         mi.setData(acc);
         mi.setText(acc.hidden ? "Unhide this account" : "Hide this account");
         mi.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               Account acc = (Account)e.widget.getData();
               acc.setVar(Account.Var.hidden, !acc.hidden);
               ((MenuItem)e.widget).setText(acc.hidden ? "Unhide this account" : "Hide this account");

               // //The account was added or removed from the list
               createHomePage(displayPage);
            }
         });

         CLabel stat = new CLabel(parent, SWT.NONE);
         stat.setText(" " + acc.getVar(Account.Var.type, "(unknown)") + " ");
         stat.setBackground(bkg);
         stat.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

         stat = new CLabel(parent, SWT.NONE);
         stat.setText(" " + acc.currency + " ");
         stat.setBackground(bkg);
         stat.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

         // //last account transaction date
         stat = new CLabel(parent, SWT.CENTER );
         stat.setText(" " + MiSWT.sdate(Integer.parseInt(acc.getVar(Account.Var.date, "0"))) +" ");
         stat.setBackground(bkg);
         stat.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

         // //Finally, all the balances
         int currIdx = currList.indexOf(acc.currency);
         AccountDay ad = acc.getDay(new SimpleCalendar(acc.max_date));
         for (int i = 0; i < currList.size(); ++i) {
            stat = new CLabel(parent, SWT.NONE);
            stat.setText(currIdx == i ? df.format(ad.balance) : "");
            stat.setBackground(bkg);
            if (ad.balance < 0)
               stat.setForeground(cfg.colorNegativeAmount);
            GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
            stat.setAlignment(SWT.RIGHT);
            stat.setLayoutData(gridData);
         }
      }

      // //add the totals in each available currency
      // //start with empty cells under the first columns
      new Label(parent, SWT.NONE).setBackground(cfg.colorBackground);
      new Label(parent, SWT.NONE).setBackground(cfg.colorBackground);
      new Label(parent, SWT.NONE).setBackground(cfg.colorBackground);
      new Label(parent, SWT.NONE).setBackground(cfg.colorBackground);
      new Label(parent, SWT.NONE).setBackground(cfg.colorBackground);

      Label lbl = new Label(parent, SWT.NONE);
      lbl.setBackground(cfg.colorBackground);
      lbl.setText("Selected items totals:");
      lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      lbl.setAlignment(SWT.RIGHT);

      sum_lbls = new Label[currList.size()];
      for (int i = 0; i < currList.size(); ++i) {
         lbl = new Label(parent, SWT.NONE);
         sum_lbls[i] = lbl;
         lbl.setText("0.00");
         lbl.setBackground(cfg.colorBackground);
         lbl.setAlignment(SWT.RIGHT);
         lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
         lbl.setFont(cfg.fontHdr);
      }
      calcSums();

      if (accounts.size() > 0) {
         Link l = new Link(parent, SWT.NONE);
         GridData gd = new GridData();
         gd.horizontalSpan = numColumns;
         l.setText("<A>Combined log</A> of the selected accounts.");
         l.setFont(cfg.fontBankInfo);
         l.setBackground(cfg.colorBackground);
         l.setLayoutData(gd);
         l.addSelectionListener(showAccountSelection);
      }


      Point p = parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      parent.setSize(p);
      sc.setMinSize(p);

      page.layout();
      page.setVisible(true);
   }

   // /////////////////////////////////////////////////////////////////
   // // //see if any accounts were modified 
   static int saveModifiedAccounts() {
      StringBuffer sb;
      int changes = 0;
      for (Account ac : accounts) {
         if (ac.modified) {
            sb = new StringBuffer();
            if (0 != ac.save(ac.filePath, sb))
               MiSWT.showError(display.getShells()[0], "Failed to save '" + ac.filePath + "' !\n" + sb);
            ++changes;
         }
      }

      return changes;
   }

   // 
   // // noteSet is a case-insensitively sorted set of unique transaction notes.
   // // Used by the note comboboxes to provide quick info for current and previous transactions
   static Set<String> noteSet = null;

  
   private static void initNoteSet() {
     noteSet = new TreeSet<String>( new Comparator<String>() {
         public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
         }
      });
      // //Gather all the unique notes from all the accounts
      for (Account acc : accounts) {
        for (Transaction tr : acc.transactions)
           if (tr.note.length() != 0)
              noteSet.add(tr.note);
      }
   }

   // //return case-insensitively sorted unique notes containing the String 'str'
   // //size limits the number of acceptable hits
   public static Vector<String> getMatches(String str, int size) {
      Vector<String>  result = new Vector<String>();

      int i = 0;
      // //build list of potential candidates
      if (noteSet == null)
        initNoteSet();

      // //convert string to upper case
      str = str.toUpperCase();
      for(String s : noteSet) {
         if (s.toUpperCase().contains(str)) {
            result.add(s);
            if (++i >= size) break;
         }
      }
      return result;
   }
   
   // // Add the new note to the noteSet to enable autocompletion
   public static void addNote(String note) {
      if (noteSet == null)
         initNoteSet();
      if (note != null)
         noteSet.add(note);
   }
      

   public static void createFileMenu(Menu menuBar) {
      Menu fileMenu = new Menu(menuBar);
      MenuItem cascadeFileMenu = new MenuItem(menuBar, SWT.CASCADE);
      cascadeFileMenu.setText("&File");
      cascadeFileMenu.setMenu(fileMenu);

      // //start with categories
      MenuItem mi = new MenuItem(fileMenu, SWT.PUSH);
      mi.setText("&Categories");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            if(new CategoryEditor(menuBar.getShell())
                  .open(categories, null, null)) {
               saveCategories();
               if (accountViewer != null && !accountViewer.table.isDisposed()) {
                  accountViewer.recategorize();
               }
            }
         }
      }); 
   
      // //separator
      new MenuItem(fileMenu, SWT.SEPARATOR);
      // //add the ofx file
      mi = new MenuItem(fileMenu, SWT.PUSH);
      mi.setText("Load OFX file(s)");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            loadOFXFiles();
         }
      });
     
      // //Reload all OFX data
      mi = new MenuItem(fileMenu, SWT.PUSH);
      mi.setText("&Reload all OFX data");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            reloadOFXData();
         }
      });
 
      // //separator
      new MenuItem(fileMenu, SWT.SEPARATOR);

      // //set the data directory
      mi = new MenuItem(fileMenu, SWT.PUSH);
      mi.setText("&Change data directory");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            saveModifiedAccounts();
            if(MiSWT.editDataDir(cfg, false)) {
               // //config will change, reload it fully
               cfg = new Config(display, Config.rcFileName);
               categories = Category.loadCategories(cfg.categoriesFileName);
               accounts = Account.loadAccounts(cfg.dataDirName, categories);
               updateAccountCombo();
               // //refresh the home page
               createHomePage(displayPage);
            }
         }
      });

      // //separator
      new MenuItem(fileMenu, SWT.SEPARATOR);

      // //exit
      mi = new MenuItem(fileMenu, SWT.PUSH);
      mi.setText("E&xit");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            exitApp();
            display.getActiveShell().close();
         }
      });
   }

   static void copyOfxFileToOfxDir(Logger log, String sourceFile, String ofxDir) {
      File sFile = new File(sourceFile);
      File dir   = new File(ofxDir);

      // The file does not exist. This should not happen.
      // If this ever happened, just ignore, no use printing a warning
      if (!sFile.exists()) return;

      if (sFile.getAbsoluteFile().getParentFile().getAbsolutePath().equals(dir.getAbsolutePath())) {
         // if the file is in the proper directory, ignore
         return;
      }

      File newFileName = new File(dir.getAbsoluteFile() + File.separator + sFile.getName());

      if (newFileName.exists()) { // only reason for plugging ahead is if the file exist and is different
         if (FileOps.compareFiles(sFile, newFileName)) {
            log.addText("Already copied: '" + sourceFile +"'\n");
         return;
         } else {
          // //rename: file.ext -> file-1.ext, file-2.ext, etc.
          // //pick the first number that is not taken yet
            int i = 1;
            String oldFileName = sFile.getName();
            String ext = oldFileName.substring(oldFileName.length() - 4);
            String fName = oldFileName.substring(0, oldFileName.length() - 4);
           do {
              newFileName = new File(dir.getAbsoluteFile() + File.separator + fName + "-" + i + ext);
              ++i;
            } while (newFileName.exists());
         }
      }
      if (FileOps.copyFile(log, sFile, newFileName)) {
         log.addText("Copied:", SWT.BOLD, false); 
         log.addText("'" + sourceFile + "'\n");
         log.addText("  to ", SWT.BOLD, false);
         log.addText("'" + newFileName.getAbsolutePath() + "'\n");
      } else {
         log.addError("Failed to copy '" + sourceFile + "'\n"
                      + "  to '" + newFileName.getAbsolutePath() + "'\n"
                      + "Make sure that you keep a backup copy of '" + sourceFile +"'\n");
      }
   }

   static void processOFXFiles(String arr[]) {
      Shell shell = new Shell(display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
      shell.setImage(shellImage);
      shell.setText("OFXViewer -- OFX processing log");
      shell.setLayout(new FillLayout());

      StyledText text = new StyledText (shell, SWT.H_SCROLL| SWT.V_SCROLL|SWT.BORDER);

      Logger log = new Logger(text);

      shell.setSize(800, 400);
      shell.open();

      int n_proc = 0;
      for (int i = 0; i < arr.length; ++i) {
         // //is the filename valid?
         if (!arr[i].toLowerCase().endsWith(Config.OFX_FILE_EXTENSION) &&
             !arr[i].toLowerCase().endsWith(Config.QFX_FILE_EXTENSION)) {
            log.addError("Ignoring non ofx file:" + arr[i] + "\n");
            continue;
         }
         // //now copy the file to the OFX directory if possible
         copyOfxFileToOfxDir(log, arr[i], cfg.ofxSourceDataDirName);

         if (processOFXFile(log, arr[i], cfg.dataDirName))
            ++n_proc;

      }
      String finishStr = "\n\nProcessing complete. " + n_proc +" file" + (n_proc != 1 ? "s" : "") + " processed.\nYou can close this window now.";
      log.addText(finishStr, SWT.BOLD, false);
      while (!shell.isDisposed()) {
         if (!display.readAndDispatch()) display.sleep();
      }
   }

   public static void main(String args[]) {
      if (args.length > 0 && args[0].equals("-no-trap")) {
         String newArgs[] = new String[args.length - 1];
         System.arraycopy(args, 1, newArgs, 0, args.length - 1);
         startApp(newArgs);
         return;
      } 
      // //run the app in a crash catching try block
      try {
         startApp(args);
      } catch(Exception e) {
           // //we should never get here, log the error and terminate
           try {
              // //use the home directory of the user, or the work dir
              String fileName = System.getProperty("user.home", ".") + File.separator + "ofxviewer-crash.log";

              // //lots of failure could happen in close blocks, protect against them
              try {
                  PrintStream out = new PrintStream(new FileOutputStream(fileName));
                  out.print("Error message:" + e.getMessage() + "\nStack Trace:\n");
                  e.printStackTrace(out);
                  out.print(Revision);
                  out.close();
              } catch(Exception e1) {
              }

              StringWriter sw = new StringWriter();
              PrintWriter  pw = new PrintWriter(sw);
              e.printStackTrace(pw);

                 // //might have to recreate the display
                 try {
                    display.dispose();
                 } catch(Exception e2) {}
              Display display = new Display();
              MiSWT.showError(new Shell(display), "Error message:" + e.getMessage() + "\n" +
                                              "Stack Trace:\n" +  sw.getBuffer() + "\n" +
                                              "Crash log file is '" + fileName + "'" + 
                                              "\n\n");
           } catch (Exception e1) {}
           System.exit(1);
      }
   }

   private static ServerSocket serverSocket;
   // //Requests to load still-to-be-processed files
   private static List<String> files2process = Collections.synchronizedList(new ArrayList<String>());


   static void checkSingleInstance(String[] args) {
      try {
         serverSocket = new ServerSocket(cfg.port, 3, InetAddress.getLoopbackAddress());
         serverSocket.setSoTimeout(0);

         Thread t = new Thread(new Runnable() {
            public void run() {
               while (true) {
                  Socket c = null;
                  try {
                     c = serverSocket.accept();
                     BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                     String line = null;

                     synchronized (files2process) {
                     while (null != (line = br.readLine())) {
                           System.out.println("request to read: " + line);
                           // //ignore empty lines
                           if (line.trim().length() != 0)
                              files2process.add(line);

                        }  
                     }
                     br.close();
                     c.close();
                     // //no work means no file names were found, just focus the window
                     if (files2process.size() == 0) {
                        display.asyncExec(new Runnable() {
                           public void run() {
                              mainShell.setMinimized(false);
                              mainShell.setVisible(true);
                              mainShell.forceActive();
                              mainShell.forceFocus();
                           };
                        });
                     } else {
                        // //wake the event loop, which loads the files
                        display.wake();
                     }
                  } catch (IOException e) {
                     // //a closed server socket ends the listener; a failed client is dropped
                     if (serverSocket.isClosed())
                        break;
                     e.printStackTrace();
                     try { c.close(); } catch (Exception f) {}
                  }
               }
            }
         });
         t.setName("listener");
         t.start();
      } catch(BindException b) {
         // port already in use: another instance is running,
         // pass the command line arguments to it
         try {
            Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), cfg.port);
            clientSocket.setSoTimeout(10000);
            OutputStream os = clientSocket.getOutputStream();
            // //no args: send an empty line so the other instance just shows its window
            if (args.length > 0) { 
               for (String str : args)
                  os.write((str+"\n").getBytes());
            }
            else os.write(("\n").getBytes());
            os.close();
            clientSocket.close();
            System.out.println("request sent to the leader.");
         } catch (UnknownHostException e2) {
            e2.printStackTrace();
         } catch (IOException e2) {
            e2.printStackTrace();
         }
         System.exit(0);
      } catch(IOException e) {
         e.printStackTrace();
      }
   }

   public static void startApp(String args[]) {
      display = new Display();
      gc = new GC(display);
      Shell shell = mainShell = new Shell(display);
      clipboard = new Clipboard(display);

      menuBar = new Menu (shell, SWT.BAR);
      shell.setMenuBar(menuBar);
      

      shellImage = new Image(display, Config.shellImageFileName);
      shell.setImage(shellImage);

      editImage = new Image(display, Config.noteImageFileName);

      cfg = new Config(display, Config.rcFileName);

      if (!cfg.licenseConfirmed) {
         if (false == (cfg.licenseConfirmed = MiSWT.licenseAgreement("OFXViewer License Agreement", null, "license.txt")))
            System.exit(100);
         MiSWT.editDataDir(cfg, true);
         // //save still invisible configuration...
         cfg.save(Config.rcFileName);
         // //reload it, so the paths follow the chosen data directory
         cfg = new Config(display, Config.rcFileName);
      }
      
      // //load categories
      categories =  Category.loadCategories(cfg.categoriesFileName);

      // //Only one instance of the app may be running.
      // //All the command line arguments are passed to the app instance
      // //while it is servicable 
      checkSingleInstance(args);

      if(args.length > 0) {
         processOFXFiles(args);
      }

      checkRegistration();

      accounts = Account.loadAccounts(cfg.dataDirName, categories);
      // //not all accounts may be visible at any one  time
      visibleAccounts = new Vector<Account>();

      GridLayout gl = new GridLayout ();
      gl.marginHeight = 0;
      gl.marginWidth = 0;
      gl.verticalSpacing = 0;
      shell.setLayout(gl);

      createFileMenu(menuBar);
      createHelpMenu(menuBar);

      navBar = new Composite(shell, SWT.NONE);
      navBar.setLayout(new RowLayout());
      navBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Button btn = new Button(navBar, SWT.PUSH);
      btn.setText("Home");
      btn.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) { 
            saveModifiedAccounts();
            createHomePage(displayPage);
         }
      });
      
      accCombo = new Combo(navBar, SWT.DROP_DOWN | SWT.READ_ONLY);

      accCombo.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
           Vector<Account> accs = (Vector) accCombo.getData();
           // //offset by one because of the '...' item
           int idx = accCombo.getSelectionIndex() - 1;
           accCombo.select(0);

           // //skip the '<Goto to account...>' item
            if (idx >= 0 && visibleAccounts.size() > 0) {
              // //"<All accounts Log>"
              if (idx == visibleAccounts.size()) {
                 accountViewer = new AccountViewer(cfg, displayPage, visibleAccounts);
              } else
                 // //nth account
                 accountViewer = new AccountViewer(cfg, displayPage, new Vector<Account>(accs.subList(idx, idx+1)));
           }
         }
      });

      updateAccountCombo();

      displayPage = new Composite(shell, SWT.BORDER);
      displayPage.setLayoutData(new GridData(GridData.FILL_BOTH));
      createHomePage(displayPage);

      shell.addShellListener(new ShellAdapter() {
         public void shellClosed(ShellEvent event) {
            exitApp();
         }
      });

      // //Status line
      status = new Text(shell, SWT.BORDER);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      status.setLayoutData(gridData);
      status.setText("");
      status.setEditable(false);

      // // Resurrect the user-appointed size
      shell.setLocation(cfg.x, cfg.y);
      shell.setSize(cfg.width, cfg.height);
      shell.setMaximized(cfg.isMaximized);
      shell.open();
      while (!shell.isDisposed()) {
        if (!display.readAndDispatch()) {
          display.sleep();

          // //files passed on by another instance
          if (files2process.size() > 0) {
             mainShell.setVisible(true);
             mainShell.setMinimized(false);
             mainShell.forceActive();
          synchronized (files2process) {
             String str[], s = "";
             str = files2process.toArray(new String[files2process.size()]);

          for (String s1 : str) {
                s += "\n   " + s1;
             }

             
             boolean yes = MiSWT.confirmYesNo(mainShell, "Do you want to load new OFX file(s) now?\n" + "File(s):" + s);
             if (yes) {
                saveModifiedAccounts();
                processOFXFiles(str);
                accounts = Account.loadAccounts(cfg.dataDirName, categories);
                updateAccountCombo();
                createHomePage(displayPage);
             }
             files2process.clear();
          }
          }
        }
      }
     display.dispose();
   }

   static String appDir = System.getProperty("user.dir", "/");



   private static String getHTMLName(String fileName) {
      if (System.getProperty("os.name", "").startsWith("Mac")) {
         fileName = "file://" + fileName.replace('\\', '/');
         int idx;
         while ( -1 != (idx = fileName.indexOf(" ")))
             fileName = fileName.substring(0, idx) + "%20" + fileName.substring(idx+1);
  
         return fileName;
      }

      return "file://" + fileName.replace('\\', '/');
   }

   private static String appVersion = "0.5";

   private static void createHelpMenu (Menu menuBar) {
      Menu helpMenu = new Menu(menuBar);
      MenuItem cascadeHelpMenu = new MenuItem(menuBar, SWT.CASCADE);
      cascadeHelpMenu.setText("&Help");
      cascadeHelpMenu.setMenu(helpMenu);
   
      MenuItem mi = new MenuItem(helpMenu, SWT.PUSH);
      mi.setText("&Help ");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
            Program.launch(getHTMLName(appDir + "\\doc\\ofxviewer.html"));
         }
      });

      mi = new MenuItem(helpMenu, SWT.PUSH);
      mi.setText("&Check for Updates Online");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {

            String versionNumberURL = "http://www.vendor.example/files/ofxviewer.version";
            try {
               URL url2read = new URL(versionNumberURL);
               String line;
               BufferedReader in = new BufferedReader(new InputStreamReader(url2read.openStream()));
               try { line = in.readLine(); } finally { in.close(); }

               String serverVersion = line.trim();
               // //compared number by number, so 0.10 is newer than 0.5
               String[] app = appVersion.split("\\."), server = serverVersion.split("\\.");
               int cmp = 0;
               for (int k = 0; cmp == 0 && k < Math.min(app.length, server.length); ++k)
                  cmp = Integer.parseInt(app[k]) - Integer.parseInt(server[k]);
               if ((cmp == 0 ? app.length - server.length : cmp) < 0) {
                  if (true == MiSWT.confirmYesNo(mainShell,
                    "A newer version of OFXViewer (" + serverVersion + ") is available.\n" + 
                    "Do you want to download it?"))
                     Program.launch("http://www.vendor.example/files/");
               } else {
                  MiSWT.showInfo(mainShell, "OFXViewer is up to date.");
               }
            }catch (Exception e2) {
               MiSWT.showError(mainShell, "Unable to reach www.vendor.example\n" + e2);
            }
         }
      });

      mi = new MenuItem(helpMenu, SWT.PUSH);
      mi.setText("&About");
      mi.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event) {
                MessageBox dialog = new MessageBox(mainShell, SWT.ICON_INFORMATION|SWT.OK);
                dialog.setText("About");
                dialog.setMessage(
                                  Config.OFX_VIEWER + " v" + appVersion + "\n" +
                                  "Example Software, Sometown.\n" +
                                  "http://www.vendor.example/\n\n" +
                                  "Build info: " + Revision);
                dialog.open();
         }
      });

      if (cfg.regkey.trim().length() == 0) {
         // //separator
         new MenuItem(helpMenu, SWT.SEPARATOR);

         mi = new MenuItem(helpMenu, SWT.PUSH);
         mi.setText("&Register");
         mi.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               // //the start date is encoded in the background colour
               SimpleCalendar d1 = new SimpleCalendar((2000 + cfg.colorBack.getRed()/5) * 10000 + (cfg.colorBack.getGreen()/7) * 100 + (cfg.colorBack.getBlue()/5)); 
   
               if (askRegistration(new SimpleCalendar(), d1))
                  // //remove the entry from the help menu
                  e.widget.dispose();
            }
         });
      }
   }

   private static boolean askRegistration(SimpleCalendar cal1, SimpleCalendar cal2) {
      String res = new Prompt(mainShell, null, "Registration", "Enter registration key: ", null, "", false).open();

      if (res == null) return false;

      res = res.trim();

      if (!RegKey.isValidKey(res) || cal1.inRange(cal2, RegKey.genNDays(res))) {
          MiSWT.showError(mainShell, "The entered key is INVALID!");
          return false;
      }
      cfg.regkey = res;
      MiSWT.showInfo(mainShell, "Registration complete.\nThank you for using OFXViewer");
      return true;
   }


   static boolean processOFXFile(Logger log, String fullFileName, String dbRoot) {
      log.addImportant("Processing '" + fullFileName + "'...\n");
      OFXFile ofxFile = OFXFile.load(fullFileName);
      if (ofxFile == null) {
         log.addError("Unable to load '" + fullFileName + "':\n" +
                      " -- File may be corrupted or has an unsupported format."); 
         return false;
      }

      if (!ofxFile.isLoaded()) {
         log.addError("Unable to process '" + fullFileName +"'\n" +
                      "Errors:\n\t" + ofxFile.error +
                      "Warnings:\n\t" + ofxFile.warnings);
         return false;
      }

      OFXFile.OFXAccount accounts[] = ofxFile.getAccounts();
      for (int i = 0; i < accounts.length; ++i) {
         OFXFile.OFXAccount acc = accounts[i];
         String fName, accPath;
         if (acc.bankId.trim().equals("")) { // //no bank id
            fName = acc.id;
            accPath = dbRoot + File.separator + fName + Config.TRANSACTION_FILE_EXTENSION;
         } else {
            File dir = new File(dbRoot + File.separator + acc.bankId);
            if (!dir.exists()) dir.mkdir(); // //make sure the dir exists
            fName = acc.id;
            accPath = dbRoot + File.separator + acc.bankId + File.separator + fName + Config.TRANSACTION_FILE_EXTENSION;
         }
         // //now we got the filename, check if it is there
         // //if the file exists, take the account name from it
         Account db = new Account();
         StringBuffer error = new StringBuffer();
         db.setVar(Account.Var.name, acc.name);
         File f = new File(accPath);

         // //this is set of all transactions in accPath
         HashSet<String> transids = null;

         if (f.exists()) {
            if (!db.load(accPath, error)) {
               log.addError("db.load(): " + error +"\n");
               return false;
            }
            transids = new HashSet<String>(db.transactions.size());
            for (int j = 0 ; j < db.transactions.size(); ++j)
               transids.add(db.transactions.get(j).ofx_uniq_id);
            acc.name = db.getVar(Account.Var.name, "");

         }
         // //now that the name and account names are valid
         db.setVar(Account.Var.currency, acc.currency);
         db.setVar(Account.Var.type, acc.type);
         db.setVar(Account.Var.id, acc.id);
         db.setVar(Account.Var.bankId, acc.bankId);
         db.setVar(Account.Var.date, acc.balance_date + "");
         int n_new = 0;

         db.addAdjustment(acc.start_balance_date, acc.start_balance);

         // //add the transactions that are not already included
         for (OFXFile.OFXTransaction tr : acc.transactions) {
            if (transids != null && transids.contains(tr.id)) {
               continue; // //already there, skip
            }

            ++n_new;
            Transaction t = new Transaction();
            t.amount = tr.amount;
            t.name = tr.name;
            t.memo = tr.memo;
            t.ofx_uniq_id = tr.id;
            t.date = tr.date;
            t.account = db;
            t.note = "";
            db.add(t);
         }

         db.setVar(Account.Var.lastOfx, fullFileName);
         db.setVar(Account.Var.n_new, ""+ n_new);
         // //save db to the account file <id>.tl
         log.addText(acc.id + "(" + acc.name + "), " + MiSWT.sdate(acc.start_balance_date)
                        + " to " + MiSWT.sdate(acc.balance_date) + ", transactions: " + n_new + "/" + acc.transactions.size() + "\n");
         StringBuffer sb = new StringBuffer();
         if (0 != db.save(accPath, sb))
            MiSWT.showError(null, "Failed to save '" + accPath+ "' !\n" + sb);
         }
         log.addImportant("done.\n");
         return true;
   }

   // /////////////////////////////////////////////////////////////////
   // // //loads the ofx files selected by the user
   private static void loadOFXFiles() {
      // //save all the modifications to the still-loaded accounts
      saveModifiedAccounts();
      
      // //then the selected OFX files must be processed
      FileDialog fileDialog = new FileDialog(mainShell, SWT.OPEN | SWT.MULTI);
      fileDialog.setFilterExtensions(new String[] { "*.ofx"}); 
      fileDialog.setFilterPath(Config.getDocumentsPath());
      String loadfileName = fileDialog.open();

      if (!MiSWT.isEmpty(loadfileName)) {
         String fileNames[] = fileDialog.getFileNames();
         String filterPath = fileDialog.getFilterPath();
         // //compose the full path
         for (int i = 0; i < fileNames.length; ++i)
            fileNames[i] = filterPath + File.separator + fileNames[i];
            
         processOFXFiles(fileNames);
         accounts = Account.loadAccounts(cfg.dataDirName, categories);
         updateAccountCombo();
         createHomePage(displayPage);
      }
   }

   // /////////////////////////////////////////////////////////////////
   // // //Reload all the OFX files 
   private static void reloadOFXData() {
      boolean res =  MiSWT.confirmYesNo(mainShell, "This will re-load all the existing OFX files, this may take a long time.\n" + "Do you want to continue?");
      if (res == false) return;
      // //process ALL OFX files. This is an expensive operation, be warned that this could take a very long time
      // //If individual ofx files were moved somewhere, this will NOT work
      saveModifiedAccounts();
      File f = new File(cfg.ofxSourceDataDirName);
      File arr[] = f.listFiles();
      // //a missing folder reloads no files
      if (arr == null) arr = new File[0];
      // //sort the directory by file modification time
      Vector<File> flist = new Vector<File>(Arrays.asList(arr));
      Collections.sort(flist, new Comparator<File>() {
          public int compare(File o1, File o2) {
            if (o1.lastModified() > o2.lastModified()) return 1;
            if (o1.lastModified() < o2.lastModified()) return -1;
            return 0;
          }
      });
      String names[] = new String[flist.size()];
      for (int i = 0; i < names.length; ++i) 
         names[i] = flist.get(i).getAbsolutePath();

      processOFXFiles(names);
      accounts = Account.loadAccounts(cfg.dataDirName, categories);
      updateAccountCombo();
      createHomePage(displayPage);
   }

   // /////////////////////////////////////////////////////////////////
   // // Request to modify the existing account
   private static void editAccount(Composite page, Composite parent, Object data) {
      Account acc = (Account)data;

      if(AccountViewer.editAccount(parent.getShell(), acc, accounts)) {
         // //the account names may be in error now
         createHomePage(page);
         updateAccountCombo();
      }
   }

   // /////////////////////////////////////////////////////////////////
   // // Save the geometry of the current window and the account db if
   // // necessary. Must be called right before the window shuts down.
   private static void exitApp() {
      // //gather the post-mortem info
      saveModifiedAccounts();

      if (!mainShell.getMaximized()) {
         cfg.x = mainShell.getLocation().x;
         cfg.y = mainShell.getLocation().y;
         cfg.width = mainShell.getSize().x;
         cfg.height = mainShell.getSize().y;
      }
      cfg.isMaximized = mainShell.getMaximized();
      cfg.save(Config.rcFileName);

      if (serverSocket !=null && !serverSocket.isClosed()) 
           try {
            serverSocket.close();
         } catch (IOException e) {
               e.printStackTrace();
         }
   }

   // /////////////////////////////////////////////////////////////////
   // // // the classes to handle registration
   static class RegKey {
      private static final int ROLL_AROUND = 207;
      private static final int BASE = 21;

      // // The key has 13 characters. Characters 4 and 8 are check characters:
      // // 'M' + (sum/10)%10 and 'N' + sum%10, where sum is the rolled-over
      // // sum of all the other characters.
      // // Characters 5..7 encode the number of days in base 21;
      // // 'Z' at position 5 means 20 years.
      
      static boolean isValidKey(String s) {
         if (s.length() != 13) return false; 
         // //now compute the sum of other ascii characters in the string
         int cSum = 0;
         for (int i = 0; i < (int)s.length(); ++i) {
            if (i == 4 || i == 8) continue; // // skip the key characters 
            cSum += s.charAt(i);
            if (cSum > ROLL_AROUND)
               cSum = (cSum % ROLL_AROUND) + 1; 
         }
         if (s.charAt(4) != 'M' + (cSum/10) % 10 || s.charAt(8) != 'N' + cSum % 10) return false;

         return true;
      } 

      static int genNDays(String key) {
         if (!isValidKey(key)) return -1;

         if (key.charAt(5) == 'Z') return 365*20; 

         return  (key.charAt(5)-'A') * BASE * BASE + (key.charAt(6)-'B') * BASE + (key.charAt(7)-'A'); 
      }
   }

   private static void checkRegistration() { 
      // //the config must know the key
      // //it has limited usage time
      class Bool {
         boolean value = false;
      }
      final Bool done = new Bool();

      int nDays = RegKey.genNDays(cfg.regkey);
      // //the start date is encoded in the background colour
      final SimpleCalendar cal1 = new SimpleCalendar((2000 + cfg.colorBack.getRed()/5) * 10000 + (cfg.colorBack.getGreen()/7) * 100 + (cfg.colorBack.getBlue()/5)); 
      final SimpleCalendar  now = new SimpleCalendar();

      // //default is no registration key, so goodbye
      // //no N, invalid key, expired key: all bad
      if (nDays == -1 || !now.inRange(cal1, nDays)) {
         final Shell tWin = new Shell(mainShell, SWT.BORDER | SWT.TITLE);
         tWin.setText("OFXViewer");
         tWin.setLayout(new GridLayout(1, false));

         final Link l = new Link(tWin, SWT.NONE);
         l.setText("Your OFXViewer usage time has expiried.\n" +
                   "Please go to <a>http://www.vendor.example/</a> and purchase a new key,\n" +
                   "or <a>Enter the new key now</a>.\n");
         l.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
               if (event.text.equals("http://www.vendor.example/")) {
                  // //launch the external browser and shut down
                  Program.launch("http://www.vendor.example/");
                  System.exit(0); // go to the URL and exit
               } else {
                  if (askRegistration(now, cal1)) {
                     tWin.dispose();
                     done.value = true;
                  }
               }
            } 
         });
         l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
         MiSWT.centerShell(tWin);
         while (!tWin.isDisposed()) {
            display.readAndDispatch();
         }
         if (!done.value) System.exit(0);
      }
   }
}
