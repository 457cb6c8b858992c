/*
 * Builds a two-page Swing window for submitting lab work and showing results. The constructor
 * fills the course list and shows the first page, where the user picks a course and enters two
 * directory paths. That page's Submit button passes control to AG, and the user IDs and lab
 * numbers it returns fill the second page. On the second page, Submit and the solution button both
 * need a matching user ID and a selected lab before they call into AG. Other classes read the
 * entered values through the getters, write to the output log and test-results areas, and can call
 * removeAllButLog to rebuild the window around the log alone.
 */
import java.awt.Container;
import java.awt.Font;
import java.awt.List;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SpringLayout;

@SuppressWarnings("serial")
public class AGGUI extends JFrame implements ActionListener {

  //---------------------------
  // CONSTANTS SPECIFIC TO GUI
  //---------------------------
  private static final String       LS                 = System.getProperty( "line.separator" );
  private static final int          NUMUSERIDCOLS      = 8;
  private static final int          NUMLABNOROWS       = 6;
  private static final int          NUMLOGROWS         = 15;
  private static final int          NUMLOGCOLS         = 80;
  private static final String       LOGFONTNAME        = "Monospaced";
  private static final int          LOGFONTSTYLE       = Font.PLAIN;
  private static final int          LOGFONTSIZE        = 12;
  private static final int          NUMGRADEROWS       = 15;
  private static final int          NUMGRADECOLS       = 80;
  private static final String       GRADEFONTNAME      = "Monospaced";
  private static final int          GRADEFONTSTYLE     = Font.PLAIN;
  private static final int          GRADEFONTSIZE      = 12;
  /**
   * Course codes that fill the course list; page 1 proceeds only when the selection equals one of
   * them.
   */
  private static final String[]     COURSEARRAY        = { "cs258", "cs257", "cs256" };
  /**
   * Both Submit buttons share this label, so actionPerformed tells them apart by object identity,
   * not by text.
   */
  private static final String       SUBMIT             = "Submit";

  //--------------
  // OTHER FIELDS
  //--------------
  private JLabel              courseNoLabel         = new JLabel( "Select course:" );
  private JLabel              userDirLabel          = new JLabel( "Enter full path to the directory containing your .java files, e.g.:  P:\\cs256\\lab1" );
  private JLabel              userIDLabel           = new JLabel( "Enter User ID:        " );
  private JLabel              labNoLabel            = new JLabel( "Select Lab Number:" );
  /**
   * Text placed in the tools.jar path field at startup; the user can overwrite it before
   * submitting.
   */
  private String              defaultToolsJarPath   = "P:\\cs256" ;
  private JLabel              toolsJarPathLabel     = new JLabel( "Enter full path to local tools.jar file directory, e.g.:  C:\\Program Files\\Java\\jdk1.8.0_66\\lib" );
  private JLabel              toolsJarPathMacLabel  = new JLabel( "   On a mac, e.g, /System/Library/Frameworks/JavaVM.framework/Versions/1.8.0/Classes" );
  private JLabel              logLabel              = new JLabel( "OUTPUT LOG:" );
  private JLabel              gradeLabel            = new JLabel( "TEST RESULTS:" );
  private TextField           userID                = new TextField( NUMUSERIDCOLS          );
  /**
   * Stays null until page-1 Submit succeeds. It is read only from page-2 button handlers, and
   * those buttons appear only after it is set.
   */
  private String[]            userIDList            = null;
  /**
   * Single-selection list (multiple mode false), so getSelectedItem returns the one chosen entry
   * or null when nothing is chosen.
   */
  private List                labNo                 = new List( NUMLABNOROWS, false         );
  private List                courseNo              = new List( COURSEARRAY.length, false   );
  private TextField           userDir               = new TextField( NUMLOGCOLS             );
  private TextField           toolsJarPath          = new TextField( NUMLOGCOLS             );
  private JButton             submit1               = new JButton( SUBMIT                   );
  private JButton             submit2               = new JButton( SUBMIT                   );
  private JButton             sendKey               = new JButton( "Get Instructor's Solution" );
  /**
   * The same log component is re-added on every page, so its text carries over through page 2 and
   * removeAllButLog.
   */
  private TextArea            log                   = new TextArea( NUMLOGROWS,  NUMLOGCOLS );
  private TextArea            grade                 = new TextArea( NUMGRADEROWS,NUMGRADECOLS );

  //-------------
  // CONSTRUCTOR
  //-------------
  public AGGUI( ) {
    super( "SOU Automatic Grader for Java Labs" );
    // initList only appends, so the course list is filled exactly once, here.
    initList( courseNo, COURSEARRAY );
    toolsJarPath.setText( defaultToolsJarPath );
    log.setFont( new Font( LOGFONTNAME, LOGFONTSTYLE, LOGFONTSIZE ) );
    grade.setFont( new Font( GRADEFONTNAME, GRADEFONTSTYLE, GRADEFONTSIZE ) );
    // Closing the window ends the whole program.
    setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    displayPage1( );
  }

  //-----------------------------------
  // METHODS USED BY OTHER CLASSES
  //-----------------------------------
  public void appendLog( String s )            { log.append( s );                           }
  public String getLog()                       { return log.getText();                      }
  public String getUserID( )                   { return userID.getText( );                  }
  /**
   * Returns null when no lab is selected, which checkUserIDAndLabNo relies on.
   */
  public String getLabNo( )                    { return labNo.getSelectedItem( );           }
  public String getCourseNo( )                 { return courseNo.getSelectedItem( );        }
  public String getUserDir( )                  { return userDir.getText( );                 }
  public String getToolsJarPath( )             { return toolsJarPath.getText( );            }
  public void appendGrade( String s )          { grade.append( s );                         }

  /**
   * Hides the window, replaces all components with the log and its label, then repacks to the new
   * smaller size. Tying the pane's east and south edges to the log with a 5-pixel gap is what
   * gives pack its size.
   */
  public void removeAllButLog( ) {
    setVisible( false );
    Container contentPane = getContentPane( );
    contentPane.removeAll( );
    SpringLayout layout = new SpringLayout( );
    contentPane.setLayout( layout );
    contentPane.add( logLabel );
    contentPane.add( log );
    
    layout.putConstraint( SpringLayout.WEST,   logLabel,        5, SpringLayout.WEST,  contentPane );
    layout.putConstraint( SpringLayout.NORTH,  logLabel,        5, SpringLayout.NORTH, contentPane );
    layout.putConstraint( SpringLayout.WEST,   log,             0, SpringLayout.WEST,  logLabel );
    layout.putConstraint( SpringLayout.NORTH,  log,             5, SpringLayout.SOUTH, logLabel );
    layout.putConstraint( SpringLayout.EAST,   contentPane,     5, SpringLayout.EAST,  log );
    layout.putConstraint( SpringLayout.SOUTH,  contentPane,     5, SpringLayout.SOUTH, log );
    makeItVisible( );
  }

  //------------------------
  // GUI-SPECIFIC FUNCTIONS
  //------------------------
  public void actionPerformed( ActionEvent evt ) {
    // Compares by reference because both Submit buttons carry the same text.
    if ( evt.getSource( ) == submit1 ) {
      if ( getCourseNo( ) != null ) {
        // Breaks on a match. If the last index is reached without one, it returns silently with no
        // log message. Example: "cs257" matches at i=1 and breaks. Since the list holds only these
        // codes, a selected item normally passes.
        for ( int i = 0; i < COURSEARRAY.length; i++ ) {
          if ( getCourseNo( ).equals( COURSEARRAY[ i ] ) ) break;
          if ( i == COURSEARRAY.length-1 ) return;
        }
        // On false, a retry hint is logged and page 1 stays up, so the user can correct the paths
        // and press Submit again.
        if ( ! AG.checkAndSaveGUIPaths( ) ) {
          appendLog("  -- please try again." + LS);
        } else {
          // Expected layout: [0] the String[] of valid user IDs, [1] the String[] of lab numbers,
          // [2] a Boolean flag. A different element type makes these casts throw
          // ClassCastException.
          Object[ ] results = AG.populateGUILists( );
          // A false flag calls AG.quit and returns before page 2 is built.
          if ( ! (Boolean)results[ 2 ] ) {
            AG.quit( );
            return;
          }
          userIDList = (String[]) results[ 0 ];
          // This runs once in practice, because displayPage2 removes submit1 from the window.
          initList( labNo, (String[]) results[ 1 ] );
          displayPage2( );
        }
      } else {
        appendLog(LS + "?NO COURSE IS SELECTED -- please try again." + LS);
      }

    } else if ( evt.getSource( ) == submit2 ) {
      if ( checkUserIDAndLabNo( ) ) AG.doSubmit( );

    } else if ( evt.getSource( ) == sendKey ) {
      if ( checkUserIDAndLabNo( ) ) {
        // showInputDialog returns null on Cancel, which the check below treats as a refusal.
        // Example: "  Yes" trims to "yes", starts with 'y', and proceeds; "no" does nothing.
        String answer = JOptionPane.showInputDialog( "No submissions are allowed after a solution is received." + LS +
                                                     "Really get solution?" );
        // a cancelled or empty answer counts as "no"
        if ( answer != null && ! answer.trim().isEmpty()
             && answer.trim().toLowerCase().charAt( 0 ) == 'y'
           ) { AG.receiveKey( ); }
      }
    }
  }

  /**
   * Needs an exact, case-sensitive match of the typed ID in userIDList. Both checks always run, so
   * one click can log both error lines. Example: ID "abc" not in the list and no lab chosen logs
   * two messages and returns false.
   */
  private boolean checkUserIDAndLabNo( ) {
    boolean foundUserID = false;
    for ( int i = 0; i < userIDList.length; i++ ){
      if ( getUserID( ).equals( userIDList[ i ] ) ) {
        foundUserID = true;
        break;
      }
    }
    if ( ! foundUserID ) appendLog("?USERID DOES NOT MATCH -- please try again." + LS);

    boolean foundLabNo = false;
    if ( getLabNo() != null ) {
      foundLabNo = true;
    } else {
      appendLog("?NO LAB NUMBER IS SELECTED -- please try again." + LS);
    }
    return foundUserID && foundLabNo;
  }

  /**
   * Lays out page 1 as one column under courseNoLabel, each row 5 pixels below the one above, with
   * the course list to the right of its label.
   */
  private void displayPage1( ) {
    
    Container contentPane = getContentPane( );
    SpringLayout layout = new SpringLayout( );
    contentPane.setLayout( layout );

    contentPane.add( courseNoLabel      );
    contentPane.add( courseNo           );
    contentPane.add( userDirLabel       );
    contentPane.add( userDir            );
    contentPane.add( toolsJarPathLabel  );
    contentPane.add( toolsJarPathMacLabel );
    contentPane.add( toolsJarPath       );
    contentPane.add( submit1            );
    contentPane.add( logLabel           );
    contentPane.add( log                );
    
    // Capping each maximum size at its preferred size keeps SpringLayout from stretching these
    // components beyond their natural size.
    courseNo.setMaximumSize(          courseNo.getPreferredSize( )    );
    userDir.setMaximumSize(           userDir.getPreferredSize( )     );
    toolsJarPath.setMaximumSize(      toolsJarPath.getPreferredSize( ));

    layout.putConstraint( SpringLayout.WEST, courseNoLabel,      5, SpringLayout.WEST,     contentPane    );
    layout.putConstraint( SpringLayout.NORTH,courseNoLabel,      5, SpringLayout.NORTH,    contentPane    );
    layout.putConstraint( SpringLayout.WEST, courseNo,           5, SpringLayout.EAST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,courseNo,           0, SpringLayout.NORTH,    courseNoLabel  );
    layout.putConstraint( SpringLayout.WEST, userDirLabel,       0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,userDirLabel,       5, SpringLayout.SOUTH,    courseNo       );
    layout.putConstraint( SpringLayout.WEST, userDir,            0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,userDir,            5, SpringLayout.SOUTH,    userDirLabel   );
    layout.putConstraint( SpringLayout.WEST, toolsJarPathLabel,  0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,toolsJarPathLabel,  5, SpringLayout.SOUTH,    userDir        );
    layout.putConstraint( SpringLayout.WEST, toolsJarPathMacLabel, 0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,toolsJarPathMacLabel, 5, SpringLayout.SOUTH,    toolsJarPathLabel );
    layout.putConstraint( SpringLayout.WEST, toolsJarPath,       0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,toolsJarPath,       5, SpringLayout.SOUTH,    toolsJarPathMacLabel );
    // Ties the tools.jar field's right edge to the user directory field so both path fields share
    // one width.
    layout.putConstraint( SpringLayout.EAST, toolsJarPath,       0, SpringLayout.EAST,     userDir        );
    layout.putConstraint( SpringLayout.WEST, submit1,            0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,submit1,            5, SpringLayout.SOUTH,    toolsJarPath   );
    layout.putConstraint( SpringLayout.WEST, logLabel,           0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,logLabel,           5, SpringLayout.SOUTH,    submit1        );
    layout.putConstraint( SpringLayout.WEST, log,                0, SpringLayout.WEST,     courseNoLabel  );
    layout.putConstraint( SpringLayout.NORTH,log,                5, SpringLayout.SOUTH,    logLabel       );
    // The pane's right and bottom edges follow the log plus 5 pixels; pack in makeItVisible sizes
    // the window from this.
    layout.putConstraint( SpringLayout.EAST, contentPane,        5, SpringLayout.EAST,     log            );
    layout.putConstraint( SpringLayout.SOUTH,contentPane,        5, SpringLayout.SOUTH,    log            );
    // Page 1 is built once, so this listener is registered once.
    submit1.addActionListener( this );
    makeItVisible( );
  }

  /**
   * Must run after components and constraints are set, because pack computes the window size from
   * them.
   */
  private void makeItVisible( ) {
    setBackground( SystemColor.control );
    pack( );
    setVisible( true );
  }

  /**
   * Hides the window and clears the page-1 components before building page 2, so none of them stay
   * in the layout.
   */
  private void displayPage2( ) {

    setVisible( false );
    Container contentPane = getContentPane( );
    contentPane.removeAll( );

    SpringLayout layout = new SpringLayout( );
    contentPane.setLayout( layout );
    contentPane.add( userIDLabel  );
    contentPane.add( userID       );
    
    contentPane.add( labNoLabel   );
    contentPane.add( labNo        );
    contentPane.add( sendKey      );
    contentPane.add( submit2      );
    contentPane.add( logLabel     );
    contentPane.add( log          );
    contentPane.add( gradeLabel   );
    contentPane.add( grade        );

    userID.setMaximumSize(          userID.getPreferredSize( )    );
    labNo.setMaximumSize(             labNo.getPreferredSize( )       );

    layout.putConstraint( SpringLayout.WEST, userIDLabel,          5, SpringLayout.WEST,     contentPane    );
    // The user ID label, lab label and solution button are all aligned to the lab list's top or
    // bottom edge, which is the only row anchored to the pane's top.
    layout.putConstraint( SpringLayout.NORTH,userIDLabel,          0, SpringLayout.NORTH,    labNo          );
    // Measured from the user ID field's right edge, not its label's, so the lab controls sit
    // beside the field that appears below the label.
    layout.putConstraint( SpringLayout.WEST, labNoLabel,          35, SpringLayout.EAST,     userID         );
    layout.putConstraint( SpringLayout.NORTH,labNoLabel,           0, SpringLayout.NORTH,    labNo          );
    layout.putConstraint( SpringLayout.WEST, labNo,                5, SpringLayout.EAST,     labNoLabel     );
    layout.putConstraint( SpringLayout.NORTH,labNo,                5, SpringLayout.NORTH,    contentPane    );
    layout.putConstraint( SpringLayout.WEST, sendKey,              5, SpringLayout.EAST,     labNo          );
    layout.putConstraint( SpringLayout.SOUTH,sendKey,              0, SpringLayout.SOUTH,    labNo          );
    layout.putConstraint( SpringLayout.WEST, userID,               0, SpringLayout.WEST,     userIDLabel    );
    layout.putConstraint( SpringLayout.NORTH,userID,               5, SpringLayout.SOUTH,    userIDLabel    );
    layout.putConstraint( SpringLayout.WEST, submit2,              0, SpringLayout.WEST,     userIDLabel    );
    layout.putConstraint( SpringLayout.NORTH,submit2,              5, SpringLayout.SOUTH,    userID         );
    layout.putConstraint( SpringLayout.WEST, logLabel,             0, SpringLayout.WEST,     userIDLabel    );
    layout.putConstraint( SpringLayout.NORTH,logLabel,             5, SpringLayout.SOUTH,    submit2        );
    layout.putConstraint( SpringLayout.WEST, log,                  0, SpringLayout.WEST,     userIDLabel    );
    layout.putConstraint( SpringLayout.NORTH,log,                  5, SpringLayout.SOUTH,    logLabel       );
    layout.putConstraint( SpringLayout.WEST, gradeLabel,           0, SpringLayout.WEST,     userIDLabel    );
    layout.putConstraint( SpringLayout.NORTH,gradeLabel,           5, SpringLayout.SOUTH,    log            );
    layout.putConstraint( SpringLayout.WEST, grade,                0, SpringLayout.WEST,     gradeLabel     );
    layout.putConstraint( SpringLayout.NORTH,grade,                5, SpringLayout.SOUTH,    gradeLabel     );
    // Ties the results area's right edge to the log so both text areas have the same width.
    layout.putConstraint( SpringLayout.EAST, grade,                0, SpringLayout.EAST,     log            );
    layout.putConstraint( SpringLayout.EAST, contentPane,          5, SpringLayout.EAST,     log            );
    layout.putConstraint( SpringLayout.SOUTH,contentPane,          5, SpringLayout.SOUTH,    grade          );
    
    // Page 2 is built at most once, so these listeners are not registered twice.
    submit2.addActionListener( this );
    sendKey.addActionListener( this );
    makeItVisible( );
  }

  /**
   * Appends each string in order and never clears the list. Calling it twice on the same list
   * duplicates its entries.
   */
  private void initList( List list, String[] s ) {
    for ( int i = 0; i < s.length; i++ ) list.add( s[ i ] );
  }

}
