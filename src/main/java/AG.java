import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** AssignmentGrader - display a GUI that lets the user:
*   - select what lab they wish to run tests on
*   - run the Test Harness against the selected lab
*   - view the results (and the PUT compiler messages, log, etc.)
*/

public class AG {

	private static final String delim = "\000,";

	private static final String TOOLSJAR = "tools.jar";
	private static final String CLASSESJAR = "classes.jar";

	private static final String HARNESSZIPFILENAME = "PUT.zip";
	private static final String PUTSRCFILENAME = "PUT.java";
	private static final String PUTCLASSNAME = "PUT";
	private static final String LATEFEETABLENAME = "LateFeeTable.txt";
	private static final String GRADEFILEEXT = ".grade.txt";
	private static final String LOGFILENAME = "log.txt";
	private static final String USERIDLISTFILENAME = ".userIDList.txt";
	private static final String LABNOLISTFILENAME = ".labNoList.txt";
	// GRADEDIRNAME is the name of the directory on the server that grade and
	// zip file results get SCP'd to (relative to courseNo/labNo considerations).
	private static final String GRADEDIRNAME = "grades/";  //general
	private static final String KEYFILENAME = "KEY.zip";  //general
	private static final String KEYRECDEXT = ".keyRecd";	  //for each labno/userid pair
	// KEYRECDDIR is the name of the directory on the server that "key received"
	// date stamp files get SCP'd to
	private static final String KEYRECDDIR = "keysReceived/";

	private static final String ZIPEXT = ".zip";
	private static final String DATEFORMATSTRING = "yyyy.MM.dd:HHmm";

	//Variable definitions and initializations.
	private static AGGUI gui;
	private static double grade;
	private static String stat = "";
	private static String userID;
	private static String courseNo;
	private static String labNo;
	private static String userDir;
	private static String toolsJarPath;
	//While running, stdErr and stdOut are redirected to a ByteArrayOutputStream.
	//The captured contents get posted on the GUI and are sent to the server.
	private static ByteArrayOutputStream baos;

	private static boolean usingLocalTestHarness;   //don't submit grade to server if so

	//construct the GUI; it drives everything else from here on.
	public static void main(String [] args) { gui = new AGGUI(); }


/*  GUI ACTION LISTENER BINDINGS */

/* Validate the working directory and the path to the compiler tools jar
*  taken from the GUI.
*/
	public static boolean checkAndSaveGUIPaths(){
		boolean ok = true; //until proven otherwise

		//test that userDir is a real directory
		userDir  = gui.getUserDir();
		if( !(new File(userDir).exists()) ) {
			showMsg("?CANNOT FIND DIRECTORY CONTAINING YOUR FILES.\n");
			ok = false;
		}
		//test that tools jar path is correct (a directory holding the jar is accepted too)
		toolsJarPath = gui.getToolsJarPath();
		File jarFile = new File(toolsJarPath);
		if(jarFile.isDirectory()) {
			File toolsJarFile = new File(toolsJarPath + File.separatorChar + TOOLSJAR);
			if(toolsJarFile.isFile()) {
				jarFile = toolsJarFile;
				toolsJarPath = jarFile.getPath();
			} else {
				File classesJarFile = new File(toolsJarPath + File.separatorChar + CLASSESJAR);
				if(classesJarFile.isFile()) {
					jarFile = classesJarFile;
					toolsJarPath = jarFile.getPath();
				}
			}
		}
		// allow TOOLSJAR or CLASSESJAR (on a mac)
		if( (!jarFile.isFile()) ||
			(!(jarFile.getName().equals(TOOLSJAR))) && !(jarFile.getName().equals(CLASSESJAR))) {
			showMsg("?PATH TO " +TOOLSJAR+ " (or " +CLASSESJAR+ " on a mac) IS INCORRRECT.\n");
			ok = false;
		}
		if(ok) {
			showMsg("WORKING IN DIRECTORY: " + userDir + "\n");
			showMsg("PATH TO COMPILER TOOLS: " + toolsJarPath + "\n");
		}

		return ok;
	}


/* Get the userID list and labNo list files from the server (falling back
*  to local copies) and return them with a flag telling whether they were read.
*/
	public static Object[] populateGUILists(){
		String [] userIDList = null;
		String [] labNoList = null;
		Object returnVal[] = new Object[3];
		boolean gotLists = false;
		redirectStdIO();
		courseNo  = gui.getCourseNo();
		//get userIDList and labNoList tempfiles from server
		SCP scp = null;
		try {
			showMsg("RECEIVING GUI LIST FILES ...\n");
			String tmpDir = System.getProperty("java.io.tmpdir");
			scp = new SCP();
			scp.transfer(SCP.GET, courseNo+"/" + USERIDLISTFILENAME, tmpDir);
			scp.transfer(SCP.GET, courseNo+"/" + LABNOLISTFILENAME,  userDir + File.separator);
			userIDList = readFile(tmpDir+File.separatorChar+USERIDLISTFILENAME).split("\n");
			labNoList   = readFile(getClientFileFullPath(LABNOLISTFILENAME)).split("\n");
			gotLists = true;
		} catch (Exception e) {
			try {
				userIDList = readFile(System.getProperty("java.io.tmpdir")+File.separatorChar+USERIDLISTFILENAME).split("\n");
				labNoList   = readFile(getClientFileFullPath(LABNOLISTFILENAME)).split("\n");
				gotLists = true;
			} catch (Exception ex) {
				showMsg("\nCOULD NOT GET LIST FILES FROM SERVER and there are no local copies.\n");
				ex.printStackTrace();
				System.err.println();
				e.printStackTrace();
			}
		} finally {
			if(scp != null) scp.close();
			showMsg(baos.toString());
		}
		returnVal[0] = userIDList; returnVal[1] = labNoList;
		returnVal[2] = new Boolean(gotLists);
		return returnVal;
	}

/* Get the Test Harness files, compile and run the lab, compute the grade
*  and, if allowed, submit the results to the server.
*/
	public static void doSubmit(){
		userID = gui.getUserID();
		labNo   = gui.getLabNo();
		usingLocalTestHarness = false;
		if(!getServerDataFiles()) {
			showMsg("\nCOULD NOT GET TEST HARNESS FILES FROM SERVER and there are no usable local copies.\n");
		} else {
			// then, try to compile and run in-process
			if( !doRun() ) {
				showMsg("\nINVALID run -- results will not be sent.\n");
			} else { //if successful, update GUI, then zip results and SCP to server
				//RUN SUCCESSFUL, calculate grade and report to GUI
				calculateAndPostGrade();
				if(usingLocalTestHarness)
					showMsg("\nUSED LOCAL COPY OF TEST HARNESS -- RESULTS WILL NOT BE SUBMITTED.\n");

				else if (!keyHasNotBeenReceived()) {
					showMsg("\nRESULTS WILL NOT BE SUBMITTED.\n");
				} else			//KEY not received -- scp grade file and zipped up results to server and show any prob messages .
					sendResults();
			}
		}
		showMsg("\nALL DONE.\n");
	}
/*
   Receive KEY to this assignment: get the key file (KEYFILENAME) from the
   lab's directory on the server, then send a "received" date stamp file to
   the server's KEYRECDDIR.
*/
	public static void receiveKey(){

		userID = gui.getUserID();
		labNo   = gui.getLabNo();  // to declare which lab's key is needed

		SCP scp = null;
		try {
			showMsg("RECEIVING LAB KEY ...\n");
			redirectStdIO();

			//scp the lab KEYFILE from the server to userDir
			//and tell server that KEY received
			scp = new SCP();
			scp.transfer(SCP.GET, courseNo+"/"+labNo+"/"+KEYFILENAME, userDir + File.separator);
			String dateStamp = new SimpleDateFormat(DATEFORMATSTRING).format(new Date());
			writeFile(getClientFileFullPath(keyReceivedFileName()), dateStamp);
			scp.transfer(SCP.PUT, getClientFileFullPath(keyReceivedFileName()), courseNo+"/"+KEYRECDDIR );
			//Report to GUI - "LAB KEY RECEIVED -- see " + lab key
			showMsg("LAB KEY RECEIVED -- see " + KEYFILENAME + "\n");

		} catch (Exception e) {
			// a missing key file on the server means the key has not been posted yet
			if( String.valueOf(e.getCause()).indexOf(KEYFILENAME + ": No such file") > -1) {
				showMsg("LAB KEY NOT YET POSTED -- please try again later.\n");
				return;
			} else {
				showMsg("\nCOULD NOT GET LAB KEY FROM SERVER:\n");
				e.printStackTrace();
				new File(getClientFileFullPath(KEYFILENAME)).delete();
			}
		} finally {
			if(scp != null) scp.close();
			showMsg(baos.toString());
		}
	} //end receiveKey


	public static void quit(){
		//ask the GUI to remove everything but the log
		gui.removeAllButLog();
	}


/* OTHER SUPPORT METHODS */

	private static String keyReceivedFileName(){ return userID + "." + labNo + KEYRECDEXT; }

	private static boolean keyHasNotBeenReceived(){
		boolean notYetReceived = false;
		showMsg("CONTACTING SERVER to see if key has been previously received ...\n");
		String keyRecdFileName = keyReceivedFileName();
		try {
			redirectStdIO();
			getFromServer(courseNo+"/"+KEYRECDDIR+keyRecdFileName, userDir+File.separator);
			String theDate = readFile(getClientFileFullPath(keyRecdFileName));
			showMsg("LAB KEY PREVIOUSLY RECEIVED -- " + theDate + "\n");
		} catch (Exception e) {
			if (String.valueOf(e.getCause()).indexOf(keyRecdFileName + ": No such file") > -1) {
				showMsg("LAB KEY not yet received.  OK to submit results.\n");
				notYetReceived = true;
			} else {
				e.printStackTrace();
				showMsg("UNABLE TO CONTACT SERVER.\n");
			}
		} finally {
			showMsg(baos.toString());
		}
		return notYetReceived;
	} // end keyHasNotBeenReceived

	private static boolean doRun() { //compile and execute, return true if successful
		boolean success = false;
		try {
			redirectStdIO();

			File allJavaFiles[] = getFilesInDirEndingWith(userDir,".class"); //first, remove all class files
			for(int i=0; i<allJavaFiles.length; ++i) {
				allJavaFiles[i].delete();
			}

			allJavaFiles = getFilesInDirEndingWith(userDir,".java"); //all source files
			String compileArgs[] = new String[6+allJavaFiles.length];
			compileArgs[0] = "-g";
			compileArgs[1] = "-version";
			compileArgs[2] = "-classpath";
			compileArgs[3] = userDir;
			compileArgs[4] = "-d";
			compileArgs[5] = userDir;
			compileArgs[6] = null;
			String printableCompilerOptionLine = "";
			for(int optIdx = 0; optIdx < 6; ++optIdx)
				printableCompilerOptionLine += compileArgs[optIdx] + " ";
			for(int i=0; i<allJavaFiles.length; ++i) {
				compileArgs[6+i] = allJavaFiles[i].getPath();
				printableCompilerOptionLine += compileArgs[6+i].substring((userDir+File.separator).length()) + " ";
			}

			// -- compiling --
			showMsg("STARTING COMPILATION ...\n");
			showMsg("javac " +printableCompilerOptionLine+ "\n");
			URL url = new File(toolsJarPath).toURL();
			URL[] urls = new URL[] { url };
			System.setSecurityManager(null);

			ClassLoader toolsJarLoader = new URLClassLoader(urls);
			Class mainClass = toolsJarLoader.loadClass("com.sun.tools.javac.Main");
			Method mainMethod = mainClass.getMethod("compile", new Class[]{String[].class});
			Object compilerReturnValue = mainMethod.invoke(null, new Object[] {compileArgs});

			showMsg(baos.toString());
			baos.reset();
			showMsg("\nCompilation "+ (((Integer)compilerReturnValue).intValue() == 0 ?
				"SUCCEEDED" : "FAILED -- please correct errors")  +"\n\n");

			// -- execute PUTClassName --
			if( ((Integer)compilerReturnValue).intValue() == 0) {
				redirectStdIO();
 				url = new File(userDir + File.separatorChar ).toURL();
				urls = new URL[] { url };
				ClassLoader applicationClassLoader = new URLClassLoader(urls);
				mainClass = applicationClassLoader.loadClass(PUTCLASSNAME);
				mainMethod = mainClass.getMethod("main", new Class[]{String[].class});

				showMsg("STARTING PROGRAM EXECUTION ...\n");
				mainMethod.invoke(null, new Object[] {new String[] {clientGradeFileFullPath()}});
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			showMsg(baos.toString());
		}
		return success;
	}


	private static void calculateAndPostGrade(){ //from what is in the gradeFile, update gui
		double t, tot = 0.0;
		try {
			String entryElementDelimiter = "\n|" + delim;
			String frmtString = "%6.2f   %-60s%n";
			Formatter f = new Formatter(new StringBuilder());
			String lateFeeTable[] = readFile(clientLateFeeTableFileFullPath()).split(entryElementDelimiter);
			//Assume first field is the base late fee, second is the *string* describing it.
			//Any following pairs of fields are a fee and the date after which it applies.
			//Assume that lateFeeTable is ordered by date so no need to keep iterating after you hit
			//the first date not yet passed.
			if(lateFeeTable.length >= 2) {
				f.format(frmtString, t=Double.parseDouble(lateFeeTable[0]), lateFeeTable[1]);
				tot += t;
			}
			// grade file holds pairs of points and description
			String gradeEntries[] = readFile(clientGradeFileFullPath()).split(entryElementDelimiter);
			for(int i=0; i<gradeEntries.length; i = i + 2) {
				f.format(frmtString, t=Double.parseDouble(gradeEntries[i]), gradeEntries[i+1]);
				tot += t ;
			}
			Date now = new Date();
			for(int i=2; i<lateFeeTable.length; i = i + 2) {
				Date lateFeeDate =
				new SimpleDateFormat(DATEFORMATSTRING).parse(lateFeeTable[i+1],new ParsePosition(0));
				if( lateFeeDate.compareTo(now) < 0) {
					f.format(frmtString, t=Double.parseDouble(lateFeeTable[i]), "Received after "+lateFeeTable[i+1]);
					tot += t;
				} else
				 	break;
			}
			//assemble grade array and post to GUI
			f.format(frmtString, tot,"Total Score");
			new File(clientGradeFileFullPath()).delete();

			//rewrite the grade file with a summary line followed by the formatted entries
			String gradeFileEntry = (userID + "," + labNo + "," + tot + "\n") + f.toString();
			writeFile(clientGradeFileFullPath(), gradeFileEntry);
			gui.appendGrade(f.toString());
		} catch (Exception e) {
			showMsg("EXCEPTION: UNABLE TO POST GRADE:\n");
			redirectStdIO();
			e.printStackTrace();
			showMsg(baos.toString());
		}
	}

	public static String getClientFileFullPath(String fileNick){
		return userDir + File.separator + fileNick;
	}

	public static boolean getServerDataFiles() {
		boolean retVal = false;
  		try {
  			showMsg("RECEIVING Test Harness files ...\n");
  			//must redirect output to collect it for display in testHarnessConsoleTextArea
  			redirectStdIO();
  			//using SCP
  			getFromServer(courseNo+"/"+labNo+"/"+HARNESSZIPFILENAME, userDir + File.separator);
  			retVal = unZip(getClientFileFullPath(HARNESSZIPFILENAME), userDir);
  		} catch (Exception e) {
			//fall back to a local copy of the harness, if any
			try {
					retVal = new File(getClientFileFullPath(HARNESSZIPFILENAME)).canRead() &&
							unZip(getClientFileFullPath(HARNESSZIPFILENAME), userDir);
					if(retVal) {
						showMsg("COULD NOT GET Test Harness files FROM SERVER  -- USING LOCAL COPY.\n");
						usingLocalTestHarness = true;
					}
			} catch (Exception e2){
				showMsg("\nEXCEPTION when trying to receive Test Harness files:\n");
				e2.printStackTrace();
				System.err.println();
				e.printStackTrace();
			}
		} finally {
			showMsg(baos.toString()); //show collected messages
		}
		return retVal;
	}

	private static boolean unZip(String zipFilePath, String outputDir) {
		final int BUFFER = 2048;
    	boolean retVal = false;

   		try {
   			byte data[] = new byte[BUFFER];
   			String outputDirPath = new File(outputDir).getCanonicalPath();
   			if(!outputDirPath.endsWith(File.separator)) outputDirPath += File.separator;
   			ZipInputStream zis =  new ZipInputStream(new FileInputStream(zipFilePath));
			try {
   				ZipEntry entry = null;
   				while((entry = zis.getNextEntry()) != null) {
   					int count;
   					File outFile = new File(outputDir+File.separator+entry.getName());
   					if(!outFile.getCanonicalPath().startsWith(outputDirPath)) {
   						throw new IOException("Zip entry is outside of the output directory: " + entry.getName());
   					}
   					FileOutputStream fos =
   					  new FileOutputStream(outFile);
					try {
   						while(zis.available()>0) {
   							count = zis.read(data, 0, BUFFER);
   							if (count > 0 ) fos.write(data, 0, count);
   						}
					} finally {
   						fos.close();
					}
					zis.closeEntry();
      			}
			} finally {
	      		zis.close();
			}
      		retVal = true;
      	} catch(Exception e) {
           	showMsg("\nEXCEPTION when trying to unzip files from " + zipFilePath + "\n");
			e.printStackTrace();
			System.err.println();
       }
    	return retVal;
	}

	/**
	*  - Call to redirect standard IO to a fresh ByteArrayOutputStream
	*  - use showMsg(baos.toString()) to display the collected messages on the GUI.
	*/
	private static void redirectStdIO(){
		baos = new ByteArrayOutputStream(); //must redirect output to collect it for display
		System.setOut(new PrintStream(baos));
		System.setErr(new PrintStream(baos));
	}

	public static void showMsg(String message){ gui.appendLog(message); }


//pass only SCP with single filespecs for now.  Transfer direction: SCP.GET = get from server, SCP.PUT = put to server.
	private static void getFromServer(String serverFile, String clientBaseFullPath) throws Exception {
		SCP scp = new SCP();
		try {
			scp.transfer(SCP.GET, serverFile, clientBaseFullPath); // clientBaseFullPath must end with File.separatorChar
		} finally {
			scp.close();
		}
	}

	private static void putToServer(String clientFile, String serverFullPath) throws Exception {
		SCP scp = new SCP();
		try {
			scp.transfer(SCP.PUT, clientFile, serverFullPath);
		} finally {
			scp.close();
		}
	}

	public static String readFile(String fileNameWithFullPath) throws Exception {
		String contents="";
		InputStream is = new FileInputStream(new File(fileNameWithFullPath));
		byte buf[] = new byte[2048];
		while(is.available()>0) {
			int cnt = is.read(buf, 0, 2048);
			contents += new String(buf, 0, cnt );
		}
		is.close();
		return contents;
	}

	public static void writeFile(String fileNameWithFullPath, String fileContent) throws Exception {
		FileOutputStream fos = new FileOutputStream(fileNameWithFullPath);
		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(fos, 128));
		os.write(fileContent.getBytes("UTF-8"));
		os.close();
		fos.close();
	}

	private static File[] getFilesInDirEndingWith(String path, String extension){
		File dirList[] = new File(path).listFiles();
		File[] files;
		if(dirList == null) {
			files = new File[0];
		} else {
			Vector matchingFiles = new Vector();
			for(int i=0; i<dirList.length; ++i) {
				if ( dirList[i].getName().endsWith(extension) )
					matchingFiles.add(dirList[i]);
			}
			files = new File[matchingFiles.size()];
			for(int i=0; i<matchingFiles.size(); ++i)
				files[i] = (File) matchingFiles.elementAt(i);
		}
		return files;
	}

	private static String[] recursiveDirList(File fileOrDirectory, String extensionOKorAll) {
		String paths[], childPaths[];
		paths = new String[0];
		if(fileOrDirectory.isFile()) {
			if(extensionOKorAll==null ||
					fileOrDirectory.getName().endsWith(extensionOKorAll)) {
				paths = new String[] {fileOrDirectory.getName()};
			}
		}else {
				String[] children = fileOrDirectory.list();
				for(int i=0; i<children.length; ++i){
					childPaths = recursiveDirList(new File(fileOrDirectory, children[i]), extensionOKorAll);
					paths = java.util.Arrays.copyOf(paths, paths.length + childPaths.length);
					int idx = paths.length - childPaths.length;
					for(int m=0; m<childPaths.length; ++m) {
						paths[idx++] = fileOrDirectory.getName() + File.separator + childPaths[m];

					}
				}
		}
		return paths;
	}

	// next few methods for convenience
	public static String clientGradeFileFullPath() { return getClientFileFullPath(userID+"."+labNo+ GRADEFILEEXT);	}
	public static String clientLateFeeTableFileFullPath() { return getClientFileFullPath(LATEFEETABLENAME);	}
	public static String clientZipFileFullPath() { return getClientFileFullPath(userID +"."+labNo+ZIPEXT);	}

	private static void createZipFile() throws Exception {
		showMsg("CREATING ZIP FILE ...\n");
		String zipFileName = clientZipFileFullPath();
		new File(zipFileName).delete(); //gets rid of previous zip file so you don't get old and new files zipped.
		File dirToZip = new File(userDir);
		String zipEntries[] = recursiveDirList(dirToZip, null);
		String dirToZipParent = dirToZip.getParent() + File.separator;
		final int BUFFER = 2048;
		byte[] data = new byte[BUFFER];
		FileInputStream inFromClient = null;
		FileOutputStream fos = new FileOutputStream(zipFileName);
        ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			for(int i=0; i<zipEntries.length; ++i) {
				inFromClient =
				  new FileInputStream(dirToZipParent +File.separator+ zipEntries[i]);
				zos.putNextEntry(new ZipEntry(zipEntries[i]));
				int count;
				while((count = inFromClient.read(data)) > 0) {
					zos.write(data, 0, count);
				}
				zos.closeEntry();
				inFromClient.close();
			}
		} finally {
			if(inFromClient != null) inFromClient.close();
			zos.close();
		}
	} //end createZipFile


	private static void sendResults() {
		redirectStdIO(); //must redirect output so incr log contents can be shipped
		boolean zipReady = false;
     	try {
			//store incr log as log.txt
			writeFile(getClientFileFullPath(LOGFILENAME), gui.getLog());

			//create the zip file locally
			createZipFile();
			zipReady = true;
		} catch(Exception e) {
			showMsg("\nUNABLE TO WRITE LOCAL RESULT FILES -- \n");
			e.printStackTrace();
		} finally {
			try{
				if(zipReady) {
					showMsg("\nSENDING RESULTS TO SERVER ...\n");
					shipResults();
				}
			}catch (Exception e) {
				showMsg("\nUNABLE TO SEND RESULT FILES TO SERVER:\n" + e.toString());
				e.printStackTrace();
			}
			finally {
				showMsg(baos.toString());
			}
		}
	} //end sendResults

	private static void shipResults() throws Exception {
		SCP scp = new SCP();
		try {
			scp.transfer(SCP.PUT, clientGradeFileFullPath(), courseNo+"/"+labNo+"/"+GRADEDIRNAME);
			scp.transfer(SCP.PUT, clientZipFileFullPath(), courseNo+"/"+labNo+"/"+GRADEDIRNAME);
		} finally {
			scp.close();
		}
	} //end shipResults

}
