/*
 * Compiles C sources on OpenVMS by writing a DCL command procedure and running it through Ant's
 * Execute. execute fetches the task's file list. createCompileCmds turns that list into DCL lines
 * that change the default directory as needed, invoke the compiler on each file and track the
 * worst severity. createCmdFile writes those lines to a temporary .com file, whose path becomes
 * the command line. Compiler name, qualifiers, listing, noon and failonerror all come from the
 * CCTask given to the constructor, and success is read from the low bit of the procedure's exit
 * status.
 */
package org.netbeans.modules.distributed.vmsanttask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogStreamHandler;
import org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter;
import org.netbeans.modules.distributed.util.FileUtility;

public class VMSCC extends DefaultCompilerAdapter {
    
    /** This task's instance */
    private CCTask cctask;

    public VMSCC(CCTask cctask) {
        this.cctask = cctask;
    }
    
    /**
     * Create the command for each file
     */
    private List createCompileCmds(File files[]) {
	String qualifiers = cctask.getQualifiers();
	String currentDirectory = "";
	String compilerCommand = "";
        // Starts at 1 (success), so the final check passes unless a compile raises the value to
        // error or severe.
        String savedSeverityDecl="$ ide$saved_severity = 1";
	String promptString = "$";
	File vmsDest = cctask.getDestdir();
	if (vmsDest != null) {
	    String temp = vmsDest.getAbsolutePath();
	    temp = FileUtility.unixPathToOpenVMSPath(temp, true);
	    qualifiers = "/object=" + temp + " " + qualifiers;
	}
	// An empty array gives an empty list, for which createCmdFile writes nothing; execute does not
	// call this with no files.
	if (files.length == 0) {
            return new ArrayList(0);
	}
        List cmds = Collections.synchronizedList(new ArrayList(files.length));
        if (cctask.getNoon()) {
            // With SET NOON the procedure keeps running after a failing compile, so later files
            // are still compiled and the severity checks below still run.
            cmds.add(promptString + " set noon");
        }
	// redirect stderr to stdout
	cmds.add(promptString + " define/process/nolog sys$error sys$output");
	// $ ide$saved_severity = 1
	cmds.add(savedSeverityDecl);
	// The first file's directory is set before the loop so the comparison inside it has a starting
	// value.
	currentDirectory = files[0].getParent();
	cmds.add(promptString + " set default " +
		 FileUtility.unixPathToOpenVMSPath(currentDirectory, true));
	String nextDirectory;
	for (int i=0; i<files.length; ++i) {
	    nextDirectory = files[i].getParent();
	    // Only consecutive files are compared, so files ordered dir A, dir B, dir A produce three
	    // SET DEFAULT lines.
	    if (!currentDirectory.equals(nextDirectory)) {
		cmds.add(promptString + " set default " +
			 FileUtility.unixPathToOpenVMSPath(nextDirectory, true));
		currentDirectory = nextDirectory;
	    }
	    // Only the bare name goes to the compiler because the current default directory already
	    // points at the file's folder.
	    String filePathName = files[i].getName();
	    // Defaults to cc; a non-empty cmd from the task replaces it.
	    compilerCommand = "cc";
	    if (cctask.getCmd() != null && cctask.getCmd().length() > 0)
		compilerCommand = cctask.getCmd();
	    if ( cctask.getListfiles() )	          
	        cmds.add(promptString+" write sys$output \"Compiling "+
			 FileUtility.unixPathToOpenVMSPath(files[i].getAbsolutePath(), 
							   false) + "\"");
	    // add the compile command
            cmds.add(promptString + " " + compilerCommand + " " + qualifiers + " " +
                     filePathName);
	    // Now check the severity again
	    //    $ ide$temp_severity = $severity
            //    $ if ide$temp_severity .eq. 2 .or. ide$temp_severity .eq. 4
	    //    $ then
	    //    $ ide$saved_severity = ide$temp_severity
	    //    $ endif
	    if (cctask.getFailonerror()) {
		// we need to get the severity code
		cmds.add(promptString + " ide$temp_severity = $severity");
		// $SEVERITY is copied first because each later DCL command may change it; 2 is error and 4
		// is severe, while 0 (warning), 1 (success) and 3 (informational) leave the saved value
		// alone.
		cmds.add(promptString + " if ide$temp_severity .eq. 2 .or. ide$temp_severity .eq. 4");
		cmds.add(promptString + " then");
		cmds.add(promptString + " ide$saved_severity = ide$temp_severity");
		cmds.add(promptString + " endif");
	    }
	}
        //$ if ide$saved_severity .eq. 2 .or. ide$saved_severity .eq. 4 
        //$ then 
       	//$ exit %X10000002
	//$ else
        //$ exit %X10000001
	//$ endif
	if (cctask.getFailonerror()) {
	    // Example: if one file gives a warning and another an error, the saved value ends at 2, so
	    // the procedure exits with %X10000002, whose low bit is clear, and execute returns false;
	    // with only warnings it stays 1 and exits with the odd %X10000001.
	    cmds.add(promptString + " if ide$saved_severity .eq. 2 .or. ide$saved_severity .eq. 4");
	    cmds.add(promptString + " then ");
	    cmds.add(promptString + " exit %X10000002");
	    cmds.add(promptString + " else");
	    cmds.add(promptString + " exit %X10000001");
	    cmds.add(promptString + " endif");
	} else {
	    // Without failonerror the procedure ends with the odd %X10000001 status whenever it
	    // reaches this line.
	    cmds.add(promptString +  " exit %X10000001");
	}
        return cmds;
    }

    /** Take a list of compilation commands and create a temp command file. 
     */
    private void createCmdFile(List l, File cmdFile) throws IOException {
        if (l.size() == 0) {
            return;
        }

        FileOutputStream fo = new FileOutputStream(cmdFile);
        try {
            for (int i =0; i < l.size(); ++i) {
                // Each command ends with a newline and is encoded with the platform default charset.
                fo.write(((String)l.get(i)).getBytes());
                fo.write("\n".getBytes());
            }
        } finally {
            fo.close();
        }
    }

    /**
     * Runs the compiler
     * @return whether the compilation was successful
     * @exception BuildException if something goes wrong with the build
     */
    public boolean execute() throws BuildException {
	Execute exe = new Execute (new LogStreamHandler(cctask, 
							Project.MSG_INFO,
							Project.MSG_WARN));
	// project is the field inherited from DefaultCompilerAdapter; Ant's antRun support and the
	// working directory are both taken from the task's project.
	project = cctask.getProject();
	exe.setAntRun( project );
	exe.setWorkingDirectory(project.getBaseDir());
	try {
	    File files[] = cctask.getFileList();
	    if (files.length > 0) {
		// Created only when there is something to compile, and deleted once it has run or failed to
		// be written or started.
		File tmpCmdFile = File.createTempFile("vmsccanttask", ".com");
		try {
		    this.createCmdFile(this.createCompileCmds(files), tmpCmdFile);
		    exe.setCommandline(new String[] {tmpCmdFile.getAbsolutePath()});
		    exe.execute();
		} finally {
		    tmpCmdFile.delete();
		}
		int status = exe.getExitValue();
		// Odd statuses count as success, following the OpenVMS convention.
		if ((status & 0x0001) == 1)
		    return true;
	        else
		    return false;
	    }
	    // No files is not a failure: the message goes to standard output rather than the Ant log,
	    // and the result is true.
	    System.out.println("No files to compile.");
	    return true;
	} catch (IOException ioe) {
	    // Only the IOException's message is carried into the BuildException.
	    throw new BuildException(ioe.getMessage());
	}
    }
}
