/*
 * Ant task that collects C++ sources needing recompilation and runs the VMSCXX compiler adapter on
 * them. execute checks the attributes, empties compileList, scans every srcdir entry with the
 * inherited include/exclude patterns and lets scanDir keep only out-of-date sources before compile
 * runs the adapter once with this task. Source extensions default to cxx and cpp and object
 * extensions to obj, and both can be replaced through comma-separated attributes.
 */
package org.netbeans.modules.distributed.vmsanttask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.types.Path;

public class CXXTask extends MatchingTask {

    private static final String FAIL_MSG = "";

    /**
     * Stays null until a src element or srcdir attribute supplies entries, and execute refuses to
     * run while it is null or empty.
     */
    private Path src;
    private File destDir;
    private boolean debug = false;
    /**
     * Off by default, so an adapter failure is ignored unless failonerror is set. setProceed
     * writes the opposite value.
     */
    protected boolean failOnError = false;
    protected boolean listFiles = false;
    private boolean noon = false;

    /**
     * Result of the most recent scanDir call. resetFileLists empties it before each scan.
     */
    protected File[] compileList = new File[0];

    private String qualifiers  = "";
    private String objdir = "";

    private String srcext  = "";
    /**
     * Compared as case-insensitive suffixes against scanned file names.
     */
    private String[] srcExtList = {"cxx", "cpp"};

    private String objext = "";
    private String[] objExtList = {"obj"};

    private String cmd  = "";

    private List filesets = new LinkedList();
    private Path compileSourcepath;

    public CXXTask() {
    }

    /**
     * Builds the path on first use, bound to the current project, and hands back a new nested
     * element, so each src element adds to the same path.
     */
    public Path createSrc() {
        if(src == null) {
            this.src = new Path(getProject());
        }
        return src.createPath();
    }

    /**
     * Forgets all collected entries before creating a new path.
     */
    protected Path recreateSrc() {
        src = null;
        return createSrc();
    }

    /**
     * The first Path given is kept as is, and each later one is appended to it.
     */
    public void setSrcdir(Path srcDir) {
        if (src == null) {
            src = srcDir;
        }
        else {
            src.append(srcDir);
        }
    }

    public Path getSrcdir() {
        return src;
    }

    public void setDestdir(File destDir) {
        this.destDir = destDir;
    }

    public File getDestdir() {
        return this.destDir;
    }

    public void setQualifiers(String qual) {
        this.qualifiers = qual;
    }

    public String getQualifiers() {
        return this.qualifiers;
    }

    public String getCmd() {
        return this.cmd;
    }

    /**
     * Sets the command to execute.
     */
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public boolean getNoon() {
        return this.noon;
    }

    public void setNoon(boolean noon) {
        this.noon = noon;
    }

    public String getSrcext() {
        return this.srcext;
    }

    /**
     * Commas separate entries, which are trimmed, and empty tokens are dropped, so "cxx, CPP"
     * gives {"cxx", "CPP"}. An empty string yields no extensions, and no file then matches in
     * scanDir.
     */
    public void setSrcext(String srcext) {
        this.srcext = srcext;
        StringTokenizer tkz = new StringTokenizer(srcext, ", \t\n\r\f");
        srcExtList = new String[tkz.countTokens()];
        int i = 0;
        while(tkz.hasMoreTokens()) {
            srcExtList[i++] = tkz.nextToken().trim();
        }
    }

    public String getObjext() {
        return this.objext;
    }

    /**
     * Same parsing as setSrcext. An empty string leaves no object extensions, so scanDir queues
     * nothing.
     */
    public void setObjext(String objext) {
        this.objext = objext;
        StringTokenizer tkz = new StringTokenizer(objext, ", \t\n\r\f");
        objExtList = new String[tkz.countTokens()];
        int i = 0;
        while(tkz.hasMoreTokens()) {
            objExtList[i++] = tkz.nextToken().trim();
        }
    }

    public void setListfiles(boolean list) {
        listFiles = list;
    }

    public boolean getListfiles() {
        return listFiles;
    }

    public void setFailonerror(boolean fail) {
        failOnError = fail;
    }

    /**
     * Sets failOnError to the negation of proceed.
     */
    public void setProceed(boolean proceed) {
        failOnError = !proceed;
    }

    public boolean getFailonerror() {
        return failOnError;
    }

    public boolean getDebug() {
        return debug;
    }

    public void execute() throws BuildException {

        // Validation comes before src.list, which needs a non-null, non-empty source path.
        checkParameters();
        resetFileLists();

        // scan source directories and dest directory to build up
        // compile lists
        String[] list = src.list();
        for (int i = 0; i < list.length; i++) {
            // Resolves relative entries against the project base directory.
            File srcDir = getProject().resolveFile(list[i]);
            if (!srcDir.exists()) {
                throw new BuildException("srcdir \"" + srcDir.getPath()
                                         + "\" does not exist!", getLocation());
            }

            DirectoryScanner ds = this.getDirectoryScanner(srcDir);
            String[] files = ds.getIncludedFiles();

            // Each source directory stands in as the object directory when no destdir is given.
            scanDir(srcDir, (this.destDir != null ? this.destDir : srcDir), files);
        }

        // compile the source files
        compile();
    }

    protected void resetFileLists() {
        compileList = new File[0];
    }

    /**
     * Keeps each name ending in a source extension, tested by plain suffix with no dot needed,
     * whose object file is stale, then adds the results to compileList. For each object
     * extension in turn, the source is queued and the search stops when that object exists and is
     * not newer than the source, or when it is missing or zero-length.
     */
    protected void scanDir(File srcDir, File destDir, String files[]) {
        List v = Collections.synchronizedList(new ArrayList(files.length));
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            for(int j = 0; j < srcExtList.length; j++) {
                if(filename.toLowerCase().endsWith(srcExtList[j].toLowerCase())) {
                    File src = new File(srcDir.getAbsolutePath() + File.separatorChar + filename);
                    for(int k = 0; k < objExtList.length; k++) {
                        // Replaces the part after the last dot, so "lib/bar.cpp" with "obj"
                        // becomes "lib/bar.obj". A name without a dot gives -1 from lastIndexOf,
                        // and only the extension remains.
                        String name = filename.substring(0, filename.lastIndexOf('.') + 1) +
                                                objExtList[k];
                        File obj = new File(destDir.getAbsolutePath() + File.separatorChar + name);
                        // A tie in modification time also queues the source. Example: bar.cpp at
                        // 500 against a non-empty bar.obj at 400 is queued, and bar.cpp at 300 is
                        // not.
                        if(obj.exists() && (src.lastModified() >= obj.lastModified())){
                            v.add(src);
                            break;
                        }
                        else if(!obj.exists() || (obj.length() == 0)){
                            v.add(src);
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // Appends this call's results to what earlier source directories queued.
        v.addAll(0, Arrays.asList(compileList));
        Iterator itr = v.iterator();
        compileList = new File[v.size()];
        int i = 0;
        while(itr.hasNext()) {
            compileList[i++] = (File)itr.next();
        }
    }

    public File[] getFileList() {
        return compileList;
    }

    /**
     * An optional destdir must already be an existing directory, since nothing here creates it.
     */
    protected void checkParameters() throws BuildException {

        if (src == null) {
            throw new BuildException("srcdir attribute must be set!", getLocation());
        }

        if (src.size() == 0) {
            throw new BuildException("srcdir attribute must be set!", getLocation());
        }

        if (destDir != null && !destDir.isDirectory()) {
            throw new BuildException("destination directory \"" + destDir
                                     + "\" does not exist "
                                     + "or is not a directory", getLocation());
        }
    }

    /**
     * Skips everything when nothing is queued. Otherwise it logs how many files will be compiled,
     * with correct plural, and the destdir if present.
     */
    protected void compile() {
        if(compileList.length > 0) {
            log("Compiling " + compileList.length + " source file"
                + (compileList.length == 1?"":"s")
                + (destDir != null ? " to " + destDir : ""));

            // One adapter instance, built from this task, handles the whole list.
            CompilerAdapter adapter = new VMSCXX(this);

            // Failure raises a BuildException only when failOnError is true.
            if (!adapter.execute()) {
                if (failOnError) {
                    throw new BuildException(FAIL_MSG, getLocation());
                }
            }
        }
    }

    /**
     * Nested argument that forwards its compiler attribute as the facade's implementation name.
     */
    public static class ImplementationSpecificArgument
        extends org.apache.tools.ant.util.facade.ImplementationSpecificArgument {

        private final CXXTask task;

        public ImplementationSpecificArgument(CXXTask task) {
            this.task = task;
        }

        public void setCompiler(String impl) {
            super.setImplementation(impl);
        }
    }

}
