/*
 * Links object files on OpenVMS with a single DCL LINK command built from the LinkTask's settings.
 * createCompileCmds switches to the first source directory, places the containsmain file first,
 * joins the remaining files with commas and appends each options file with an /options qualifier.
 * createCmdFile writes these lines to a temporary .com file, which execute runs through Ant's
 * Execute. Unlike the compile adapters there is no severity tracking or explicit exit, and execute
 * runs the procedure even when the file list is empty. The result is true when the exit status is
 * odd.
 */
package org.netbeans.modules.distributed.vmsanttask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogStreamHandler;
import org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter;
import org.netbeans.modules.distributed.util.FileUtility;

public class VMSLink extends DefaultCompilerAdapter {
    
    /** This task's instance */
    private LinkTask linktask;

    public VMSLink(LinkTask linktask) {
        this.linktask = linktask;
    }
    
    /**
     * Create the command for the linker
     */
    private List createCompileCmds(File files[]) {
	// Only the first entry of srcdir is used; an empty srcdir throws
	// ArrayIndexOutOfBoundsException here.
	String srcDirectories[] = linktask.getSrcdir().list();
	//assume it has only one directory
	String srcDirectory = srcDirectories[0];
        List cmds = Collections.synchronizedList(new ArrayList(files.length));
        if (linktask.getNoon()) {
            cmds.add("$ set noon");
	}
	cmds.add("$ define/process/nolog sys$error sys$output");
	StringBuffer fileList = new StringBuffer();
	String executable = linktask.getExecutable();
	String qualifiers;
	// A non-empty executable becomes /executable=NAME ahead of the task's qualifiers; for example,
	// executable app with qualifiers /debug gives "/executable=app /debug".
	if ((executable != null)&&(!executable.equals("")))
	    qualifiers = "/executable="+executable+" "+linktask.getQualifiers();
        else
	    qualifiers = linktask.getQualifiers();
	String containsmain = linktask.getContainsmain();
	// Null becomes an empty string so the equals and indexOf checks below need no null test.
	if (containsmain == null)
	    containsmain = "";
	cmds.add("$ set default " +
		 FileUtility.unixPathToOpenVMSPath(srcDirectory, true));
	File mainFile = null;
	// A colon after the first character marks a device-qualified VMS spec, so the converted path
	// is used on its own; otherwise the name is resolved against the source directory with any
	// leading ./ removed.
	if(containsmain.indexOf(':') > 0) {
	    String containsmainTmp = 
		FileUtility.openVMSPathToUnixPath(containsmain, false);
	    mainFile = new File(containsmainTmp);
	} else if (!containsmain.equals("")) {
	    String containsmainTmp = 
		FileUtility.openVMSPathToUnixPath(containsmain, false);
	    if (containsmainTmp.startsWith("./"))
		containsmainTmp = containsmainTmp.substring(2);
	    mainFile = new File(srcDirectory, containsmainTmp);
	}
	for (int i=0; i<files.length; ++i) {
	    // Relative paths get a ./ prefix before FileUtility converts them; paths starting with /
	    // are converted as they are.
	    String filePathName = files[i].getPath();
	    if(filePathName.charAt(0) != '/')
		filePathName = "./"+filePathName;
	    filePathName = FileUtility.unixPathToOpenVMSPath(filePathName, false);
	    // The match against the main file uses this path resolved against the source directory and
	    // ignores case.
	    File tmp = new File(srcDirectory,files[i].getPath());
	    if (mainFile != null) {
		// The main file is left out of the list because containsmain already comes first in the
		// LINK line. A comma follows every entry except the one at the last index, so if the main
		// file is last, the comma left by the previous entry is removed: for a, b, m with m as
		// main, the list grows to a, then a,b, and ends as a,b.
		if (mainFile.getAbsolutePath().equalsIgnoreCase(tmp.getAbsolutePath())) {
		    // the main file is linked separately; drop a dangling comma
		    if ((i == (files.length-1)) && (fileList.length() > 0)
			&& (fileList.charAt(fileList.length() - 1) == ',')) {
			fileList.deleteCharAt(fileList.length()-1);
		    } 
		} else {
		    fileList.append(filePathName);
		    if(i<files.length-1)
			fileList.append(",");
		}
	    } else {
		fileList.append(filePathName);
		if(i<files.length-1)
		    fileList.append(",");
	    }
	}
	String optionsFile = linktask.getOptionsfile();
	StringBuffer mainOptions = new StringBuffer();
	if (optionsFile != null && !optionsFile.equals("")) {
	    StringTokenizer st = new StringTokenizer(optionsFile, ",");
	    while ( st.hasMoreElements()) {
		String option = (String)st.nextElement();
		// Example: "x.opt, y.opt" becomes x.opt/options,y.opt/options after trimming each token
		// and removing the final comma.
		mainOptions.append(option.trim()+"/options,");
	    }
	    mainOptions.deleteCharAt(mainOptions.length()-1);
	}
	String fileListSeparator = "";
	String mainOptionsString = "";
	if( fileList.length() > 0 )
	    fileListSeparator = ",";
	if( !mainOptions.toString().equals(""))
	    mainOptionsString = mainOptions.toString();
	// With a main file the line is "$ link Q main,files", and any options follow after a space and
	// a comma; without one, the comma before the options appears only when both the file list and
	// the options are non-empty. containsmain is written as given, not converted.
	if ( !containsmain.equals("") ) 
	    if( mainOptionsString.equals("") )
		cmds.add("$ link "+qualifiers+" "+containsmain+fileListSeparator+fileList.toString()+" "+mainOptionsString);
	    else
		cmds.add("$ link "+qualifiers+" "+containsmain+fileListSeparator+fileList.toString()+" "+","+mainOptionsString);
	else
	    cmds.add("$ link "+qualifiers+" "+fileList.toString()+" "+
		     ((fileList.length()>0&&!mainOptionsString.equals(""))?",":"")+
		     mainOptionsString);
        return cmds;
    }

    /** Take a list of compilation commands and create a tmp command file. 
     */
    private void createCmdFile(List l, File cmdFile) throws IOException {
        if (l.size() == 0) {
            return;
        }

        // Lines are written with the platform default charset, each followed by a newline.
        FileOutputStream fo = new FileOutputStream(cmdFile);
        try {
            for (int i =0; i < l.size(); ++i) {
                fo.write(((String)l.get(i)).getBytes());
                fo.write("\n".getBytes());
            }
        } finally {
            fo.close();
        }
    }

    /**
     * Runs the linker
     * @return whether the link was successful
     * @exception BuildException if something goes wrong with the build
     */
    public boolean execute() throws BuildException {
	Execute exe = new Execute (new LogStreamHandler(linktask, 
							Project.MSG_INFO,
							Project.MSG_WARN));
	// The inherited project field is filled from the task before setAntRun and setWorkingDirectory
	// use it.
	project = linktask.getProject();
	exe.setAntRun( project );
	exe.setWorkingDirectory(project.getBaseDir());
	try {
	    File[] files = linktask.getFileList();
	    // Always created, even with no files, since createCompileCmds always returns at least the
	    // DEFINE and LINK lines; the name prefix is vmsccanttask.
	    File tmpCmdFile = File.createTempFile("vmsccanttask", ".com");
	    try {
	        this.createCmdFile(this.createCompileCmds(files), tmpCmdFile);
	        exe.setCommandline(new String[] {tmpCmdFile.getAbsolutePath()});
	        exe.execute();
	    } finally {
	        tmpCmdFile.delete();
	    }
	    int status = exe.getExitValue();
	    // With no EXIT command in the procedure, the value tested is whatever status the procedure
	    // ends with; only its low bit is checked.
	    if ((status & 0x0001) == 1)
		return true;
	    else
		return false;
	} catch (IOException ioe) {
	    // Wraps I/O failures from creating or writing the temporary file or from running the
	    // process, keeping only the message.
	    throw new BuildException(ioe.getMessage());
	}
    }
}
