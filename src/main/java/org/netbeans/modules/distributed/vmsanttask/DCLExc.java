/*
 * Runs one DCL command for DCLTask by writing it into a temporary .com file and executing that
 * file through Ant's Execute, logging output at info level and errors at warning level on the
 * task. The file first defines sys$error as sys$output, preceded by a set noon line when the
 * task's noon flag is on. Success is read from the exit status.
 */
package org.netbeans.modules.distributed.vmsanttask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogStreamHandler;
import org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter;

public class DCLExc  extends DefaultCompilerAdapter {
    private DCLTask dcltask;

    public DCLExc(DCLTask dcl) {
        this.dcltask = dcl;
    }

    /**
     * Writes each command followed by a newline in the platform default encoding. An empty array
     * returns before the file is opened.
     */
    private void createCmdFile(String[] cmds, File temp) throws IOException {
        if(cmds.length == 0) {
            return;
        }
        FileOutputStream fout = new FileOutputStream(temp);

        try {
            for(int i = 0; i < cmds.length; i++) {
                fout.write(cmds[i].getBytes());
                fout.write("\n".getBytes());
            }
        } finally {
            fout.close();
        }
    }

    public boolean execute() throws BuildException{
        Execute exe = new Execute(new LogStreamHandler(dcltask, Project.MSG_INFO, Project.MSG_WARN));
        project = dcltask.getProject();
        exe.setAntRun(project);
        // Commands run in defaultdir when it is set, else from the project base directory.
        exe.setWorkingDirectory(dcltask.getDefaultdir() != null ? dcltask.getDefaultdir() : project.getBaseDir());
        File temp = null;
        try{
            String runcmd = dcltask.getCmdstring();
            // DCLTask.checkParameters rejects an empty command string, so when this runs from
            // DCLTask.execute the branch is taken and temp is set.
            if((runcmd != null) && !runcmd.equals("")) {
                temp = File.createTempFile("antdcltask", ".com");
                String[] cmds = null;
                if(dcltask.getNoon()) {
                    cmds = new String[] {"$ set noon", "$ define/process/nolog sys$error sys$output",
                                                                    "$ " + runcmd};
                }
                else {
                    cmds = new String[] {"$ define/process/nolog sys$error sys$output",
                                                                    "$ " + runcmd};
                }
                createCmdFile(cmds, temp);
            }
            exe.setCommandline(new String[] {temp.getAbsolutePath()});
            exe.execute();
            // Example: an exit value of 1 yields true below and 44 yields false. The temporary
            // file is deleted before returning, also when writing or running it fails.
            int returnCode = exe.getExitValue();
            // OpenVMS status codes signal success with the low bit set
            return (returnCode & 1) == 1;
        }
        catch(IOException ioe) {
            // Failures writing the file or starting the process surface as a BuildException.
            throw new BuildException(ioe.getMessage());
        }
        finally {
            if(temp != null) {
                temp.delete();
            }
        }
    }
}
