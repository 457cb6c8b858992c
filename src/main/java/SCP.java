/*
 * Opens one authenticated SSH connection when an SCP object is built and copies files between a
 * local directory and a fixed base directory on the server. The constructor tries password login
 * first, then keyboard-interactive login if the server offers it, and closes the connection and
 * throws IOException if neither works. After construction, transfer can be called any number of
 * times; close ends the connection.
 */
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.ServerHostKeyVerifier;

import java.io.IOException;

public class SCP {

  /**
   * Host and port come from the system properties scp.host and scp.port when they are set;
   * otherwise the built-in defaults apply (port 22).
   */
  private final String HOSTNAME           = System.getProperty( "scp.host", "files.example" );
  private final int    PORT               = Integer.getInteger( "scp.port", 22 );
  private final String USERNAME           = "graderuser";
  private final String PASSWORD           = "PASSWORD_PLACEHOLDER";
  private final String SERVERBASEPATH     = "~graderuser/ag/";
  /**
   * Selector values for transfer's first argument.
   */
  public  static final int    GET         = 0;
  public  static final int    PUT         = 1;

  private KnownHosts  database            = new KnownHosts( );
  private Connection  conn                = null;
  private SCPClient   scpc                = null;

  class AdvancedVerifier implements ServerHostKeyVerifier {

    /**
     * Hashes the host name, records the presented key in the in-memory KnownHosts, and returns
     * true, so connect continues with whatever key the server presents.
     */
    public boolean verifyServerHostKey( String hostname, int port, String serverHostKeyAlgorithm, byte[ ] serverHostKey ) throws Exception {
      String host = KnownHosts.createHashedHostname( hostname );
      database.addHostkey( new String[ ]{ host }, serverHostKeyAlgorithm, serverHostKey );
      return true;
    }
  } 

  class InteractiveLogic implements InteractiveCallback {
  
    /**
     * Answers every prompt with the same password. The array length equals numPrompts, so zero
     * prompts gives an empty reply.
     */
    public String[ ] replyToChallenge( String name, String instruction, int numPrompts, String[ ] prompt, boolean[ ] echo ) throws IOException {
      String[ ] response = new String[ numPrompts ];
      for(int i=0; i<numPrompts; i++) {
          response[i]=PASSWORD;
      }
      return  response;
    }
  }
  
  public SCP( ) throws Exception {    
    conn = new Connection( HOSTNAME, PORT );
    conn.connect( new AdvancedVerifier( ) );
    boolean isAuthenticated = conn.authenticateWithPassword( USERNAME, PASSWORD  );
    // Keyboard-interactive is tried only after password login fails and only when the server lists
    // that method for this user.
    if( !isAuthenticated && conn.isAuthMethodAvailable( USERNAME, "keyboard-interactive" ) ){
       isAuthenticated = conn.authenticateWithKeyboardInteractive( USERNAME, new InteractiveLogic( ) );
    }

    // Closes the connection before throwing so a failed login leaves no open connection behind.
    if( isAuthenticated == false ){
       conn.close( );
       throw new IOException( "Authentication failed." );
    }
    scpc = new SCPClient( conn );
  }

  public void close( ) {
    conn.close( );
  }

  public void transfer( int GET_or_PUT, String serverFilename, String localDirname ) throws Exception {
    if( ( scpc == null ) || !( ( GET_or_PUT == GET ) || ( GET_or_PUT == PUT ) ) ){
      System.err.println("SCP : Internal error.  Unable to do transfer.");
    }
    // For GET, the remote file SERVERBASEPATH+serverFilename is downloaded into localDirname. For
    // PUT, the first string is the local file and the second is a remote directory under
    // SERVERBASEPATH. Example: transfer(PUT, "Lab1.java", "lab1") uploads Lab1.java into
    // SERVERBASEPATH+"lab1".
    if( GET_or_PUT == GET ) {
      scpc.get( SERVERBASEPATH + serverFilename , localDirname );
    } else { // GET_or_PUT == PUT
      scpc.put( serverFilename, SERVERBASEPATH + localDirname );
    }
  }

}
