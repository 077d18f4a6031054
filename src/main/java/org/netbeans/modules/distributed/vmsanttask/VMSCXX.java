/*
 * Drives the C++ compiler on OpenVMS the same way VMSCC drives the C compiler. execute asks the
 * CXXTask for its files, and createCompileCmds produces a DCL procedure from them. createCmdFile
 * saves that procedure to a temporary .com file, which Ant's Execute runs with output sent to the
 * task's log. The procedure compiles each file from its own directory and can echo the file's
 * name. With failonerror it also remembers the worst error or severe severity to choose an odd or
 * even exit status, which execute maps to its boolean result.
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

public class VMSCXX extends DefaultCompilerAdapter {
    
    /** This task's instance */
    private CXXTask cxxtask;

    public VMSCXX(CXXTask cxxtask) {
        this.cxxtask = cxxtask;
    }
    
    /**
     * Create the command for each file
     */
    private List createCompileCmds(File files[]) {
	String qualifiers = cxxtask.getQualifiers();
	String currentDirectory = "";
	String compilerCommand = "";
        // Initial success value for the running worst severity; in the generated procedure it is
        // only ever replaced by 2 or 4.
        String savedSeverityDecl="$ ide$saved_severity = 1";
	String promptString = "$";
	File vmsDest = cxxtask.getDestdir();
	if (vmsDest != null) {
	    String temp = vmsDest.getAbsolutePath();
	    temp = FileUtility.unixPathToOpenVMSPath(temp, true);
	    qualifiers = "/object=" + temp + " " + qualifiers;
	}
	// An empty list here means the command file gets no content; execute already skips compiling
	// when there are no files.
	if (files.length == 0) {
            return new ArrayList(0);
	}
        List cmds = Collections.synchronizedList(new ArrayList(files.length));
        if (cxxtask.getNoon()) {
            // NOON stops DCL from aborting the procedure on the first error, which the per-file
            // severity tracking needs in order to see every compile.
            cmds.add(promptString + " set noon");
        }
	// redirect stderr to stdout
	cmds.add(promptString + " define/process/nolog sys$error sys$output");
	// $ ide$saved_severity = 1
	cmds.add(savedSeverityDecl);
	currentDirectory = files[0].getParent();
	cmds.add(promptString + " set default " +
		 FileUtility.unixPathToOpenVMSPath(currentDirectory, true));
	String nextDirectory;
	for (int i=0; i<files.length; ++i) {
	    nextDirectory = files[i].getParent();
	    // A change of parent directory from one file to the next emits a new SET DEFAULT; for
	    // example a/x.cxx, a/y.cxx, b/z.cxx yields two in total, counting the one before the loop.
	    if (!currentDirectory.equals(nextDirectory)) {
		cmds.add(promptString + " set default " +
			 FileUtility.unixPathToOpenVMSPath(nextDirectory, true));
		currentDirectory = nextDirectory;
	    }
	    // getName drops the path, relying on the SET DEFAULT above.
	    String filePathName = files[i].getName();
	    // cxx is used when the task's cmd is null or empty.
	    compilerCommand = "cxx";
	    if (cxxtask.getCmd() != null && cxxtask.getCmd().length() > 0)
		compilerCommand = cxxtask.getCmd();
	    if ( cxxtask.getListfiles() )	          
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
	    if (cxxtask.getFailonerror()) {
		// we need to get the severity code
		cmds.add(promptString + " ide$temp_severity = $severity");
		// Worked case: a compile ending with $SEVERITY 2 sets ide$saved_severity to 2, and a later
		// clean compile (1) does not lower it again.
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
	if (cxxtask.getFailonerror()) {
	    // Maps the saved value to the exit status: 2 or 4 exits with %X10000002, anything else
	    // with %X10000001; execute tests only bit 0 of that value.
	    cmds.add(promptString + " if ide$saved_severity .eq. 2 .or. ide$saved_severity .eq. 4");
	    cmds.add(promptString + " then ");
	    cmds.add(promptString + " exit %X10000002");
	    cmds.add(promptString + " else");
	    cmds.add(promptString + " exit %X10000001");
	    cmds.add(promptString + " endif");
	} else {
	    // No severity check is made here, so the status written is the success value.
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
                // Each line is followed by a newline byte, using the platform default charset.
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
	Execute exe = new Execute (new LogStreamHandler(cxxtask, 
							Project.MSG_INFO,
							Project.MSG_WARN));
	// The inherited project field is set here because setAntRun and setWorkingDirectory on the
	// next lines read it.
	project = cxxtask.getProject();
	exe.setAntRun( project );
	exe.setWorkingDirectory(project.getBaseDir());
	try {
	    File files[] = cxxtask.getFileList();
	    if (files.length > 0) {
		// The temporary procedure has a vmscxxanttask prefix and a .com suffix, and is deleted
		// once it has run or failed to be written or started.
		File tmpCmdFile = File.createTempFile("vmscxxanttask", ".com");
		try {
		    this.createCmdFile(this.createCompileCmds(files), tmpCmdFile);
		    exe.setCommandline(new String[] {tmpCmdFile.getAbsolutePath()});
		    exe.execute();
		} finally {
		    tmpCmdFile.delete();
		}
		int status = exe.getExitValue();
		// Example: %X10000001 & 1 is 1, so true; %X10000002 & 1 is 0, so false.
		if ((status & 0x0001) == 1)
		    return true;
	        else
		    return false;
	    }
	    // An empty file list prints to standard output and counts as success.
	    System.out.println("No files to compile.");
	    return true;
	} catch (IOException ioe) {
	    // The IOException's message is kept; its stack trace is not.
	    throw new BuildException(ioe.getMessage());
	}
    }
}
