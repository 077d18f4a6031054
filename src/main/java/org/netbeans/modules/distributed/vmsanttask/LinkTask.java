/*
 * Ant task that gathers object files from exactly one source directory and passes them to the
 * VMSLink adapter. execute checks that there is a single srcdir entry, clears compileList and runs
 * the inherited include/exclude scanner over that directory, keeping names that end in an object
 * extension. link then optionally logs each file in OpenVMS path form and runs the adapter once.
 * Executable, main object, options file, qualifiers and noon are only stored here and exposed
 * through getters.
 */
package org.netbeans.modules.distributed.vmsanttask;

import java.io.File;
import java.util.ArrayList;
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
import org.netbeans.modules.distributed.util.FileUtility;

public class LinkTask extends MatchingTask {
    private static final String FAIL_MSG = "";

    private Path src;
    private String executable  = "";
    private String mainobject  = "";
    private String optionsfile = "";
    private boolean debug = false;
    /**
     * Off by default, so a failed link does not stop the build. setProceed stores the inverse.
     */
    protected boolean failOnError = false;
    protected boolean listFiles = false;
    private boolean noon = false;

    /**
     * Object files kept by the last scanDir call, as names relative to the scanned directory.
     */
    protected File[] compileList = new File[0];

    private String qualifiers  = "";
    private String objdir = "";


    private List filesets = new LinkedList();
    private Path compileSourcepath;

    private String objext = "";
    /**
     * Suffixes tested case-insensitively, and setObjext replaces the whole list.
     */
    private String[] objExtList = {"obj"};

    public LinkTask() {
    }

    public void setQualifiers(String qual) {
        this.qualifiers = qual;
    }

    public String getQualifiers() {
        return this.qualifiers;
    }

    public void setOptionsfile(String options) {
        this.optionsfile = options;
    }

    public boolean getNoon() {
        return this.noon;
    }

    public void setNoon(boolean noon) {
        this.noon = noon;
    }

    public String getOptionsfile() {
        return this.optionsfile;
    }

    public void setExecutable(String exec) {
        this.executable = exec;
    }

    public String getContainsmain() {
        return this.mainobject;
    }

    public void setContainsmain(String mainobject) {
        this.mainobject = mainobject;
    }

    public String getExecutable() {
        return this.executable;
    }

    /**
     * Creates the path lazily against the project and returns a new nested element, so repeated
     * src elements add to one path. checkParameters later rejects more than one entry.
     */
    public Path createSrc() {
        if(src == null) {
            this.src = new Path(getProject());
        }
        return src.createPath();
    }

    /**
     * Discards every entry collected so far.
     */
    protected Path recreateSrc() {
        src = null;
        return createSrc();
    }

    /**
     * The first call keeps the given Path object, and later calls append to it, which can push the
     * entry count past the single entry allowed.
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

    public String getObjext() {
        return this.objext;
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so "obj, OLB" gives {"obj", "OLB"}.
     * An empty string leaves no extensions, and scanDir then keeps nothing.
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
     * proceed=true clears failOnError, and proceed=false sets it.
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

    /**
     * Keeps each scanned name that ends with any object extension, using a plain case-insensitive
     * suffix test with no dot required. The File wraps the name exactly as the scanner returned
     * it, without a directory prefix.
     */
    protected void scanDir(File srcDir, File destDir, String files[]) {
        List v = Collections.synchronizedList(new ArrayList(files.length));
        for (int i = 0; i < files.length; i++) {
            String filename = files[i];
            for(int j = 0; j < objExtList.length; j++) {
                if(filename.toLowerCase().endsWith(objExtList[j].toLowerCase())) {
                    v.add(new File(filename));
                    break;
                }
            }
        }

        // compileList is replaced, not extended.
        Iterator itr = v.iterator();
        compileList = new File[v.size()];
        int i = 0;
        while(itr.hasNext()) {
            compileList[i++] = (File)itr.next();
        }
    }

    public void execute() throws BuildException {

        checkParameters();
        resetFileLists();

        // scan the single source directory to build up
        // the list of object files
        String[] list = src.list();

        // Only the first entry is read, and checkParameters has already ensured it is the only
        // one.
        File parent = getProject().resolveFile(list[0]);
        if (!parent.exists()) {
            throw new BuildException("srcdir \"" + parent.getPath()
                                     + "\" does not exist!", getLocation());
        }

        DirectoryScanner ds = this.getDirectoryScanner(parent);
        String[] files = ds.getIncludedFiles();
        // The directory is passed as both source and destination, and no timestamp check takes
        // place, so every matching object goes to the linker.
        scanDir(parent, parent, files);

        // link the object files
        link();
    }

    protected void resetFileLists() {
        compileList = new File[0];
    }

    public File[] getFileList() {
        return compileList;
    }

    /**
     * Exactly one srcdir entry is accepted. None, or more than one from repeated src elements or
     * srcdir attributes, throws.
     */
    protected void checkParameters() throws BuildException {

        if (src == null) {
            throw new BuildException("srcdir attribute must be set!", getLocation());
        }

        if (src.size() == 0) {
            throw new BuildException("srcdir attribute must be set!", getLocation());
        }

        if (src.size() > 1) {
            throw new BuildException("Only single srcdir is allowed!", getLocation());
        }
    }

    /**
     * Logs a start line and, with listfiles set, each file converted by
     * FileUtility.unixPathToOpenVMSPath. The adapter then runs even when the list is empty, and a
     * false result throws only when failOnError is set.
     */
    protected void link() {
        log("Linking ...");
        if(listFiles) {
            for(int i  = 0; i < compileList.length; i++) {
                log(FileUtility.unixPathToOpenVMSPath(new File(src.list()[0], compileList[i].getPath()).getAbsolutePath(), false));
            }
        }
        CompilerAdapter adapter = new VMSLink(this);
        if (!adapter.execute()) {
            if (failOnError) {
                throw new BuildException(FAIL_MSG, getLocation());
            }
        }
    }

    /**
     * Nested argument whose compiler attribute becomes the facade's implementation name.
     */
    public static class ImplementationSpecificArgument
        extends org.apache.tools.ant.util.facade.ImplementationSpecificArgument {

        private final LinkTask task;

        public ImplementationSpecificArgument(LinkTask task) {
            this.task = task;
        }

        public void setCompiler(String impl) {
            super.setImplementation(impl);
        }
    }

}
