/* STAND-IN for the course's file server (files.example): Apache MINA SSHD serves a folder as graderuser's
*  home over SSH/SCP on localhost.  main( FOLDER [PORT] ) starts it, then AG.main pointed at it.
*/

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.scp.common.helpers.DefaultScpFileOpener;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class CourseFileServer extends DefaultScpFileOpener {

  public  static final String USERNAME    = "graderuser";
  public  static final String PASSWORD    = "PASSWORD_PLACEHOLDER";   // the one SCP sends

  // ~graderuser/ is expanded as the real host's shell does
  public Path resolveLocalPath( Session session, FileSystem fileSystem, String commandPath ) throws IOException {
    return super.resolveLocalPath( session, fileSystem, commandPath.replaceFirst( "^~" + USERNAME + "/", "/" ) );
  }

  // a missing file is worded as OpenSSH's scp words it
  public Path resolveOutgoingFilePath( Session session, Path localPath, LinkOption... options ) throws IOException {
    if( !Files.exists( localPath, options ) ) throw new IOException( localPath + ": No such file or directory" );
    return localPath;
  }

  public static SshServer start( Path home, int port ) throws IOException {
    SshServer sshd = SshServer.setUpDefaultServer( );
    sshd.setHost( "localhost" );
    sshd.setPort( port );
    SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider( );
    hostKey.setAlgorithm( "RSA" );
    sshd.setKeyPairProvider( hostKey );
    List<KeyExchangeFactory> kex = new ArrayList<>( sshd.getKeyExchangeFactories( ) );   // + SHA-1 ones for Ganymed
    kex.add( ServerBuilder.DH2KEX.apply( BuiltinDHFactories.dhg14 ) );
    kex.add( ServerBuilder.DH2KEX.apply( BuiltinDHFactories.dhg1 ) );
    sshd.setKeyExchangeFactories( kex );
    sshd.setPasswordAuthenticator( ( user, password, session ) -> USERNAME.equals( user ) && PASSWORD.equals( password ) );
    sshd.setFileSystemFactory( new VirtualFileSystemFactory( home.toAbsolutePath( ) ) );
    ScpCommandFactory scp = new ScpCommandFactory( );
    scp.setScpFileOpener( new CourseFileServer( ) );
    sshd.setCommandFactory( scp );
    sshd.start( );
    return sshd;
  }

  public static void main( String[ ] args ) throws Exception {
    SshServer sshd = start( Paths.get( args[ 0 ] ), args.length > 1 ? Integer.parseInt( args[ 1 ] ) : 0 );
    System.setProperty( "scp.host", "localhost" );
    System.setProperty( "scp.port", "" + sshd.getPort( ) );
    AG.main( args );
  }
}
