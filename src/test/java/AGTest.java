/*
 * Drives AG's window end to end against a CourseFileServer run on localhost. setUp builds a course
 * tree and a student folder under a temporary folder, then starts the server over its home and
 * points the scp.host and scp.port properties at it. Each test opens a fresh window through
 * AG.main and fills in and clicks AGGUI's private controls by reflection on the event thread. It
 * then checks the log text, the files that reach the course tree, and which page is showing.
 * tearDown disposes every window and stops the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The jobs through AG.main, the window's own controls and the stand-in server from stubs/.
public class AGTest {

  /**
   * The rule deletes this folder after each test, so the course tree, the student folder and
   * java.io.tmpdir all start empty.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder( );

  private File      course, grades, userDir;
  private SshServer sshd;
  private AGGUI     gui;

  @Before
  public void setUp( ) throws Exception {
    System.setProperty( "java.io.tmpdir", tmp.newFolder( "tmp" ).getPath( ) );
    // The course tree sits under home/ag/cs258, and home is the folder the server serves.
    course = new File( tmp.getRoot( ), "home/ag/cs258" );
    grades = new File( course, "lab1/grades" );
    grades.mkdirs( );
    new File( course, "keysReceived" ).mkdir( );
    write( new File( course, ".userIDList.txt" ), "alice\nbob\n" );
    write( new File( course, ".labNoList.txt" ), "lab1\nlab2\n" );
    // PUT.zip carries a program that writes Lab.points( ) and two more lines to the path in its
    // first argument, plus a late-fee table that the grading test checks.
    zip( new File( course, "lab1/PUT.zip" ), "PUT.java", "public class PUT { public static void main( String[ ] a ) throws Exception {"
         + " java.nio.file.Files.writeString( java.nio.file.Path.of( a[ 0 ] ), Lab.points( ) + \"\\nLab.points\\000,3\\000,Style\" ); } }",
         "LateFeeTable.txt", "-1\nBase fee\n-2\n2000.01.01:0000\n-50\n2999.01.01:0000\n" );
    userDir = tmp.newFolder( "lab" );
    write( new File( userDir, "Lab.java" ), "public class Lab { static int points( ) { return 10; } }" );
    // Port 0 lets the server pick a free port; getPort then reports the bound port, which scp.port
    // passes on to AG.
    sshd = CourseFileServer.start( new File( tmp.getRoot( ), "home" ).toPath( ), 0 );
    System.setProperty( "scp.host", "localhost" );
    System.setProperty( "scp.port", "" + sshd.getPort( ) );
  }

  @After
  public void tearDown( ) throws Exception {
    // page1 opens a new window on every call, so all of them go to keep stale dialogs out of the
    // Window scan in solution.
    for( Window w : Window.getWindows( ) ) w.dispose( );
    sshd.stop( true );
  }

  @Test
  public void page1ChecksLetTheStudentTryAgain( ) throws Exception {
    // A course index of -1 leaves courseNo with nothing selected.
    page1( -1, userDir.getPath( ) );
    assertTrue( log( ).contains( "?NO COURSE IS SELECTED -- please try again." ) );
    page1( 0, userDir.getPath( ) + "/missing" );
    assertTrue( log( ).contains( "?CANNOT FIND DIRECTORY CONTAINING YOUR FILES." ) );
    ((TextField) get( "toolsJarPath" )).setText( "pom.xml" );
    click( "submit1" );
    assertTrue( log( ).contains( "?PATH TO tools.jar (or classes.jar on a mac) IS INCORRRECT." ) );
    assertTrue( shows( "submit1" ) );
  }

  @Test
  public void listsComeFromTheServerThenLocalCopiesElseOnlyTheLogStays( ) throws Exception {
    page1( 0, userDir.getPath( ) );
    assertArrayEquals( new String[ ]{ "lab1", "lab2" }, ((List) get( "labNo" )).getItems( ) );
    assertTrue( shows( "submit2" ) );
    // The first run left .labNoList.txt in userDir; with the server down, page 2 still shows by
    // using that copy until it is deleted below.
    sshd.stop( true );
    page1( 0, userDir.getPath( ) );
    assertTrue( shows( "submit2" ) );
    new File( userDir, ".labNoList.txt" ).delete( );
    page1( 0, userDir.getPath( ) );
    assertTrue( log( ).contains( "COULD NOT GET LIST FILES FROM SERVER and there are no local copies." ) );
    // Only two components stay in the content pane, so page 2 never replaced page 1.
    assertEquals( 2, gui.getContentPane( ).getComponentCount( ) );
  }

  @Test
  public void gradingPostsTheTotalAndSubmitsOnlyWithoutAKeyStamp( ) throws Exception {
    // mallory is not in .userIDList.txt.
    page2( "mallory" );
    click( "submit2" );
    assertTrue( log( ).contains( "?USERID DOES NOT MATCH -- please try again." ) );
    page2( "alice" );
    click( "submit2" );
    String results = ((TextArea) get( "grade" )).getText( );
    // The test expects the -2 fee dated 2000 to apply and the -50 fee dated 2999 not to.
    assertTrue( results.contains( "  3.00   Style" ) && results.contains( " -2.00   Received after 2000.01.01:0000" ) );
    assertFalse( results.contains( "-50.00" ) );
    // Lab.points( ) returns 10, so the posted total is 10.0.
    assertTrue( read( new File( grades, "alice.lab1.grade.txt" ) ).startsWith( "alice,lab1,10.0\n" ) );
    assertTrue( new File( grades, "alice.lab1.zip" ).isFile( ) );

    // Emptying grades lets the zero count below show that nothing was sent once the stamp exists.
    for( File f : grades.listFiles( ) ) f.delete( );
    write( new File( course, "keysReceived/alice.lab1.keyRecd" ), "2026.12.01:1200" );
    click( "submit2" );
    assertTrue( log( ).contains( "RESULTS WILL NOT BE SUBMITTED." ) );
    assertEquals( 0, grades.list( ).length );

    // Broken.java does not compile, which makes the run invalid.
    write( new File( userDir, "Broken.java" ), "class Broken {" );
    click( "submit2" );
    assertTrue( log( ).contains( "INVALID run -- results will not be sent." ) );
  }

  @Test
  public void solutionComesOnlyOnYesAndOnceItIsPosted( ) throws Exception {
    page2( "alice" );
    File stamp = new File( course, "keysReceived/alice.lab1.keyRecd" );
    solution( "n" );
    assertFalse( log( ).contains( "RECEIVING LAB KEY" ) );
    solution( "y" );
    assertTrue( log( ).contains( "LAB KEY NOT YET POSTED -- please try again later." ) );
    assertFalse( stamp.exists( ) );
    zip( new File( course, "lab1/KEY.zip" ), "Key.java", "class Key { }" );
    solution( "yes" );
    assertTrue( new File( userDir, "KEY.zip" ).isFile( ) );
    assertEquals( read( new File( userDir, "alice.lab1.keyRecd" ) ), read( stamp ) );
  }

  @Test
  public void loginFallsBackToKeyboardInteractiveWhenThePasswordIsRefused( ) throws Exception {
    // The password is refused and keyboard-interactive accepts PASSWORD as its single response, so
    // SCP's constructor succeeds only through that fallback.
    sshd.setPasswordAuthenticator( ( user, password, session ) -> false );
    sshd.setKeyboardInteractiveAuthenticator( new DefaultKeyboardInteractiveAuthenticator( ) {
      public boolean authenticate( ServerSession session, String user, java.util.List<String> responses ) {
        return responses.equals( Arrays.asList( CourseFileServer.PASSWORD ) );
      }
    } );
    new SCP( ).close( );
  }

  // a new window, page 1 filled in and sent
  private void page1( int course, String dir ) throws Exception {
    // invokeAndWait returns after AG.main has built the window, so the static gui field is set
    // before it is read.
    SwingUtilities.invokeAndWait( ( ) -> AG.main( new String[ 0 ] ) );
    Field f = AG.class.getDeclaredField( "gui" );
    f.setAccessible( true );
    gui = (AGGUI) f.get( null );
    if( course >= 0 ) ((List) get( "courseNo" )).select( course );
    ((TextField) get( "userDir" )).setText( dir );
    ((TextField) get( "toolsJarPath" )).setText( "stubs" );
    click( "submit1" );
  }

  private void page2( String user ) throws Exception {
    page1( 0, userDir.getPath( ) );
    ((List) get( "labNo" )).select( 0 );
    ((TextField) get( "userID" )).setText( user );
  }

  private void solution( String answer ) throws Exception {
    // invokeLater is used because the click opens a modal input dialog, and waiting on it here
    // would block until it was answered.
    SwingUtilities.invokeLater( ((JButton) get( "sendKey" ))::doClick );
    JOptionPane pane = null;
    // Polls up to 200 times at 50 ms, about 10 seconds; if no dialog appears, pane stays null and
    // the call below throws NullPointerException.
    for( int i = 0; pane == null && i < 200; i++ ) {
      Thread.sleep( 50 );
      for( Window w : Window.getWindows( ) ) {
        // A JOptionPane's dialog holds the pane as the first component of its content pane.
        if( w instanceof JDialog && w.isShowing( ) ) pane = (JOptionPane) ((JDialog) w).getContentPane( ).getComponent( 0 );
      }
    }
    JOptionPane dialog = pane;
    // The input value becomes the dialog's answer, and setting the value closes it.
    SwingUtilities.invokeAndWait( ( ) -> { dialog.setInputValue( answer ); dialog.setValue( JOptionPane.OK_OPTION ); } );
    // An empty task queued behind the answer returns only once the events queued before it,
    // including the dialog's close, have run.
    SwingUtilities.invokeAndWait( ( ) -> { } );
  }

  private void click( String button ) throws Exception { SwingUtilities.invokeAndWait( ((JButton) get( button ))::doClick ); }

  /**
   * Pages are switched by moving controls in and out of the content pane, so a control's parent
   * shows which page is up.
   */
  private boolean shows( String name ) throws Exception { return ((Component) get( name )).getParent( ) == gui.getContentPane( ); }

  private String log( ) throws Exception { return ((TextArea) get( "log" )).getText( ); }

  @SuppressWarnings( "unchecked" )
  private <T> T get( String name ) throws Exception {
    Field f = AGGUI.class.getDeclaredField( name );
    f.setAccessible( true );
    return (T) f.get( gui );
  }

  private static String read( File f ) throws Exception { return Files.readString( f.toPath( ) ); }

  private static void write( File f, String s ) throws Exception { Files.writeString( f.toPath( ), s ); }

  private static void zip( File f, String... nameAndText ) throws Exception {
    try( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( f ) ) ) {
      // Arguments come in name and text pairs; an odd count throws ArrayIndexOutOfBoundsException
      // on the missing text.
      for( int i = 0; i < nameAndText.length; i += 2 ) {
        zos.putNextEntry( new ZipEntry( nameAndText[ i ] ) );
        zos.write( nameAndText[ i + 1 ].getBytes( ) );
      }
    }
  }
}
