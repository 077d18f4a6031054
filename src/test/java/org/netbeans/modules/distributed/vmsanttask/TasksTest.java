/*
 * Each test gets a fresh Project rooted in a temporary folder, with a DCLLauncher registered as
 * the ant.vmLauncher reference, so processes Ant launches for the tasks run locally through gcc,
 * g++ and sh. A DefaultLogger at info level sends both messages and errors into one byte buffer.
 * takeLog returns that buffer and clears it, so each check sees only the output since the previous
 * one. write backdates every source file it creates, which the up-to-date test relies on.
 */
package org.netbeans.modules.distributed.vmsanttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.modules.distributed.util.FileUtility;

import vmsdcl.DCLLauncher;

/** The compile, link and DCL jobs, run through the DCL stand-in. */
public class TasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Project project;
    private ByteArrayOutputStream log;

    @Before
    public void setUp() {
        project = new Project();
        project.init();
        project.setBaseDir(folder.getRoot());
        project.addReference("ant.vmLauncher", new DCLLauncher());
        log = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        project.addBuildListener(logger);
    }

    private File write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        // Moving the time back ten seconds keeps each source clearly older than any object
        // compiled from it during the test.
        file.setLastModified(System.currentTimeMillis() - 10000);
        return file;
    }

    private <T extends Task> T task(T task) {
        task.setProject(project);
        return task;
    }

    private CCTask cc(String srcdir) {
        CCTask cc = task(new CCTask());
        cc.setSrcdir(new Path(project, srcdir));
        cc.setFailonerror(true);
        return cc;
    }

    private String takeLog() {
        String text = log.toString();
        log.reset();
        return text;
    }

    @Test
    public void ccCompilesWhatIsOutOfDate() throws IOException {
        write("src/a.c", "int a(void) { return 1; }\n");
        write("src/b.c", "int b(void) { return 2; }\n");
        write("more/c.c", "int c(void) { return 3; }\n");
        File obj = folder.newFolder("obj");
        CCTask cc = cc("src");
        // A second setSrcdir adds to the first instead of replacing it, so src and more together
        // give three sources.
        cc.setSrcdir(new Path(project, "more"));
        cc.setDestdir(obj);
        cc.execute();
        assertTrue(takeLog().contains("Compiling 3 source files"));
        assertTrue(new File(obj, "a.obj").length() > 0);
        assertTrue(new File(obj, "b.obj").length() > 0);
        assertTrue(new File(obj, "c.obj").length() > 0);
        // On the second run each object is newer than its source, so nothing is compiled and no
        // "Compiling" message is logged.
        cc.execute();
        assertFalse(takeLog().contains("Compiling"));
    }

    @Test
    public void ccFailsOnErrorUnlessProceed() throws IOException {
        // The missing expression after return makes this a compile error.
        write("bad/bad.c", "int bad(void) { return }\n");
        try {
            cc("bad").execute();
            fail("a syntax error must fail the build");
        } catch (BuildException expected) {
        }
        CCTask proceed = cc("bad");
        // proceed lets the build go on past the compiler error even though cc() turned failonerror
        // on, and the diagnostics still reach the log.
        proceed.setProceed(true);
        proceed.execute();
        assertTrue(takeLog().contains("error"));
    }

    @Test
    public void cxxCompiles() throws IOException {
        write("cxx/s.cxx", "#include <string>\nstd::string s() { return \"s\"; }\n");
        write("cpp/t.cpp", "int t() { return 1; }\n");
        CXXTask cxx = task(new CXXTask());
        cxx.setSrcdir(new Path(project, "cxx"));
        cxx.setSrcdir(new Path(project, "cpp"));
        cxx.execute();
        // Without setDestdir, each object is written beside its source.
        assertTrue(new File(folder.getRoot(), "cxx/s.obj").length() > 0);
        assertTrue(new File(folder.getRoot(), "cpp/t.obj").length() > 0);
    }

    @Test
    public void linkMakesAnImageThatRuns() throws Exception {
        write("src/main.c", "#include <stdio.h>\nconst char *word(void);\n"
              + "int main(void) { printf(\"%s\\n\", word()); return 0; }\n");
        write("src/word.c", "const char *word(void) { return \"linked\"; }\n");
        cc("src").execute();
        LinkTask link = task(new LinkTask());
        link.setSrcdir(new Path(project, "src"));
        link.setContainsmain("main.obj");
        link.setExecutable("main.exe");
        link.setFailonerror(true);
        // listfiles makes the task log its inputs, which the assertion below expects in OpenVMS
        // form.
        link.setListfiles(true);
        link.execute();
        File word = new File(folder.getRoot(), "src/word.obj");
        // Converts the absolute object path; for example, /tmp/junit1/src/word.obj becomes
        // tmp:[junit1.src]word.obj.
        assertTrue(takeLog().contains(FileUtility.unixPathToOpenVMSPath(word.getPath(), false)));
        Process image = new ProcessBuilder(new File(folder.getRoot(), "src/main.exe").getPath()).start();
        // The image prints "linked" only if word.obj was linked together with main.obj.
        assertEquals("linked", new Scanner(image.getInputStream()).nextLine());

        LinkTask two = task(new LinkTask());
        two.setSrcdir(new Path(project, "src"));
        two.setSrcdir(new Path(project, "cxx"));
        try {
            two.execute();
            fail("two srcdirs must fail");
        } catch (BuildException e) {
            // The message is compared exactly; the second srcdir alone must trigger it.
            assertEquals("Only single srcdir is allowed!", e.getMessage());
        }
    }

    @Test
    public void dclRunsACommand() throws IOException {
        DCLTask dcl = task(new DCLTask());
        dcl.setCmdstring("echo dcl said this");
        dcl.execute();
        assertTrue(takeLog().contains("dcl said this"));
        File there = folder.newFolder("there");
        // The same task object is reused: defaultdir sets the directory the command runs in, and
        // pwd prints it so the log must contain that folder's path.
        dcl.setDefaultdir(there);
        dcl.setCmdstring("pwd");
        dcl.execute();
        assertTrue(takeLog().contains(there.getPath()));

        try {
            task(new DCLTask()).execute();
            fail("an empty cmdstring must fail");
        } catch (BuildException e) {
            assertEquals("cmdstring attribute must be set!", e.getMessage());
        }

        DCLTask failing = task(new DCLTask());
        failing.setCmdstring("false");
        try {
            failing.execute();
            fail("a failing command fails the build by default");
        } catch (BuildException expected) {
        }
        // With failonerror off, the same failing command must finish without an exception.
        failing.setFailonerror(false);
        failing.execute();
    }
}
