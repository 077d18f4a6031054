/*
 * Ant task that selects C sources whose object files are missing, empty or not newer than the
 * source, and hands them to the VMSCC compiler adapter. execute first validates the attributes and
 * clears compileList. It then runs the inherited include/exclude scanner over each srcdir entry
 * and filters the hits in scanDir, after which compile passes the task itself to the adapter. The
 * extension lists default to c and cc for sources and obj for objects, and setSrcext and setObjext
 * replace them.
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

public class CCTask extends MatchingTask {

    private static final String FAIL_MSG = "";

    /**
     * Source directory path. It stays null until createSrc or setSrcdir is called, and
     * checkParameters rejects it when it is null or empty.
     */
    private Path src;
    private File destDir;
    private boolean debug = false;
    /**
     * When false, a failed compile does not stop the build. setProceed stores the inverse of its
     * argument here.
     */
    protected boolean failOnError = false;
    protected boolean listFiles = false;
    private boolean noon = false;

    /**
     * Sources chosen by the latest scanDir call. It is reset to an empty array at the start of
     * each execute.
     */
    protected File[] compileList = new File[0];

    private String qualifiers  = "";
    private String objdir = "";

    private String srcext  = "";
    /**
     * Suffixes compared case-insensitively against scanned names. setSrcext replaces the whole
     * array.
     */
    private String[] srcExtList = {"c", "cc"};

    private String objext = "";
    private String[] objExtList = {"obj"};

    private String cmd  = "";

    private List filesets = new LinkedList();
    private Path compileSourcepath;

    public CCTask() {
    }

    /**
     * Creates the source path lazily against the current project and returns a fresh nested
     * element for the caller to fill, so several nested src elements collect into one path.
     */
    public Path createSrc() {
        if(src == null) {
            this.src = new Path(getProject());
        }
        return src.createPath();
    }

    /**
     * Drops every entry gathered so far and starts a new, empty path.
     */
    protected Path recreateSrc() {
        src = null;
        return createSrc();
    }

    /**
     * The first call adopts the given Path object itself, and later calls append its entries to
     * it.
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
     * Splits on commas, trims each piece and skips empty pieces, so " c ,, CC" gives {"c", "CC"}.
     * An empty string gives no extensions, which leaves scanDir nothing to match.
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
     * Parsed the same way as setSrcext. With an empty string the object loop in scanDir never
     * runs, so no source is queued.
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
     * proceed=true turns failOnError off, and proceed=false turns it on.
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

        // Must run first, because src.list below dereferences src, and checkParameters has ensured
        // that src is non-null and non-empty.
        checkParameters();
        resetFileLists();

        // scan source directories and dest directory to build up
        // compile lists
        String[] list = src.list();
        for (int i = 0; i < list.length; i++) {
            // Relative entries are resolved against the project base directory.
            File srcDir = getProject().resolveFile(list[i]);
            if (!srcDir.exists()) {
                throw new BuildException("srcdir \"" + srcDir.getPath()
                                         + "\" does not exist!", getLocation());
            }

            DirectoryScanner ds = this.getDirectoryScanner(srcDir);
            String[] files = ds.getIncludedFiles();

            // Without a destdir, each source directory also serves as its own object directory.
            scanDir(srcDir, (this.destDir != null ? this.destDir : srcDir), files);
        }

        // compile the source files
        compile();
    }

    protected void resetFileLists() {
        compileList = new File[0];
    }

    /**
     * Queues each scanned name that ends with a source extension (a plain suffix test with no dot
     * required) when its object needs rebuilding, then appends the queue to compileList. Object
     * extensions are tried in order, and the source is queued at the first one whose object exists
     * and is not newer than the source, or is missing or empty.
     */
    protected void scanDir(File srcDir, File destDir, String files[]) {
	List v = Collections.synchronizedList(new ArrayList(files.length));
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            for(int j = 0; j < srcExtList.length; j++) {
                if(filename.toLowerCase().endsWith(srcExtList[j].toLowerCase())) {
                    File src = new File(srcDir.getAbsolutePath() + File.separatorChar + filename);
                    for(int k = 0; k < objExtList.length; k++) {
                        // Everything after the last dot is replaced, so "dir/foo.c" with "obj"
                        // gives "dir/foo.obj". For a name with no dot, lastIndexOf returns -1, the
                        // prefix is empty and the name is just the extension.
                        String name = filename.substring(0, filename.lastIndexOf('.') + 1) +
                                                objExtList[k];
                        File obj = new File(destDir.getAbsolutePath() + File.separatorChar + name);
                        // Equal timestamps count as out of date. Example: foo.c modified at 300
                        // against a non-empty foo.obj at 200 is queued, while foo.c at 100 against
                        // 200 is skipped.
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
     * destdir is optional, but when given it must already exist as a directory, because nothing
     * here creates it.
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
     * Does nothing when no source needs compiling. Otherwise it logs the count, singular or
     * plural, followed by the destination when one is set.
     */
    protected void compile() {
        if(compileList.length > 0) {
            log("Compiling " + compileList.length + " source file"
                + (compileList.length == 1?"":"s")
                + (destDir != null ? " to " + destDir : ""));

            // The adapter is built from this task and run once for the whole list.
            CompilerAdapter adapter = new VMSCC(this);

            // A false result throws only when failOnError is set, and otherwise the failure is
            // ignored.
            if (!adapter.execute()) {
                if (failOnError) {
                    throw new BuildException(FAIL_MSG, getLocation());
                }
            }
        }
    }

    /**
     * Nested argument whose compiler attribute is passed on as the implementation name of Ant's
     * facade argument.
     */
    public static class ImplementationSpecificArgument
        extends org.apache.tools.ant.util.facade.ImplementationSpecificArgument {

        private final CCTask task;

        public ImplementationSpecificArgument(CCTask task) {
            this.task = task;
        }

        public void setCompiler(String impl) {
            super.setImplementation(impl);
        }
    }

}
