/*
 * Ant task that runs a single DCL command string, given by the cmdstring attribute, through the
 * DCLExc adapter. The build fails when the adapter reports failure, unless failonerror is turned
 * off. execute validates the attributes first and then hands the whole task to the adapter, which
 * reads the command and the noon flag back through the getters.
 */
package org.netbeans.modules.distributed.vmsanttask;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;

public class DCLTask extends MatchingTask {

    private static final String FAIL_MSG = "";

    private File  cmdfile;
    private File  defaultdir;
    private String arg = "";
    private String cmdstring  = "";
    /**
     * Defaults to true here, so a failing command stops the build unless failonerror is false.
     */
    protected boolean failOnError = true;
    private boolean noon = false;

    public DCLTask() {
    }

    public void setCmdstring(String command) {
        this.cmdstring = command;
    }

    public String getCmdstring() {
        return this.cmdstring;
    }

    public void setDefaultdir(File defaultdir) {
        this.defaultdir = defaultdir;
    }

    public File getDefaultdir() {
        return this.defaultdir;
    }

    public void setFailonerror(boolean fail) {
        failOnError = fail;
    }

    public boolean getFailonerror() {
        return failOnError;
    }

    public boolean getNoon() {
        return this.noon;
    }

    public void setNoon(boolean noon) {
        this.noon = noon;
    }

    public void execute() throws BuildException {
        checkParameters();
        executeDCL();
    }

    /**
     * The command must be non-empty. defaultdir is optional but must name an existing directory
     * when set.
     */
    protected void checkParameters() throws BuildException {
        if((cmdstring == null) || (cmdstring.equals(""))) {
            throw new BuildException("cmdstring attribute must be set!", getLocation());
        }
        if (defaultdir != null && !defaultdir.isDirectory()) {
            throw new BuildException("default directory \"" + defaultdir
                                     + "\" does not exist "
                                     + "or is not a directory", getLocation());
        }
    }

    /**
     * Logs the command, then runs it once, and a false result throws only while failOnError holds.
     */
    protected void executeDCL() {
        log("Executing " + cmdstring);

        CompilerAdapter adapter = new DCLExc(this);

        if (!adapter.execute()) {
            if (failOnError) {
                throw new BuildException(FAIL_MSG, getLocation());
            }
        }
    }

    /**
     * Nested element whose compiler attribute is forwarded as the facade's implementation name.
     */
    public static class ImplementationSpecificArgument
        extends org.apache.tools.ant.util.facade.ImplementationSpecificArgument {

        private final DCLTask task;

        public ImplementationSpecificArgument(DCLTask task) {
            this.task = task;
        }

        public void setCompiler(String impl) {
            super.setImplementation(impl);
        }
    }
}
