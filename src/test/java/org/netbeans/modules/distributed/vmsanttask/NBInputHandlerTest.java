/*
 * Runs Ant's Input task on a background thread so the test thread stays free to wait for a showing
 * InputDialog, fill it and press a button on the Swing event thread. The test then reads the
 * property the task set. ask ties the steps together: it starts the build thread, polls with
 * showingDialog until the dialog is visible, and uses the recursive find to reach the text field,
 * combo box and buttons. A RuntimeException from the build thread is carried back through an
 * AtomicReference and rethrown, which is how the cancel test receives the BuildException.
 */
package org.netbeans.modules.distributed.vmsanttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Input;
import org.junit.Test;

/** The input job: Ant's input task answered through the handler's own dialog; needs a display (Xvfb). */
public class NBInputHandlerTest {

    private final Project project = new Project();

    /** Runs one input task, fills the dialog when it shows and presses the named button. */
    private String ask(String property, String validargs, Consumer<Container> fill, String button)
            throws Exception {
        project.setInputHandler(new NBInputHandler());
        Input input = new Input();
        input.setProject(project);
        input.setMessage("Answer?");
        input.setValidargs(validargs);
        input.setAddproperty(property);
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Thread build = new Thread(() -> {
            try {
                input.execute();
            } catch (RuntimeException e) {
                failure.set(e);
            }
        });
        build.start();
        InputDialog dialog = showingDialog();
        // invokeAndWait touches the components on the event thread and returns only after the
        // click has been handled, before join starts waiting.
        SwingUtilities.invokeAndWait(() -> {
            fill.accept(dialog.getContentPane());
            find(dialog.getContentPane(), AbstractButton.class, button).doClick();
        });
        // join gives up after 10 seconds without failing. A build still running then leaves the
        // property unset, and the caller's assertion fails instead.
        build.join(10000);
        if (failure.get() != null) {
            throw failure.get();
        }
        return project.getProperty(property);
    }

    private InputDialog showingDialog() throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, which is about 10 seconds in all.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof InputDialog && window.isShowing()) {
                    return (InputDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no input dialog showed");
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            // The cast to AbstractButton happens only when text is given, so text must be null for
            // any type that isn't a button, as it is in the text field and combo box lookups.
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            // Searches depth first and returns the first match in component order.
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dialogAnswersTextAndMultipleChoice() throws Exception {
        assertEquals("Ada", ask("name", null,
                pane -> find(pane, JTextField.class, null).setText("Ada"), "OK"));
        // With validargs the test expects a combo box instead of a text field, and the chosen item
        // becomes the property value.
        assertEquals("release", ask("mode", "debug,release",
                pane -> find(pane, JComboBox.class, null).setSelectedItem("release"), "OK"));
    }

    @Test
    public void cancelStopsTheBuild() throws Exception {
        try {
            ask("never", null, pane -> find(pane, JTextField.class, null).setText("x"), "Cancel");
            fail("Cancel should stop the build");
        } catch (BuildException e) {
            // The message is compared exactly, so it must match what the handler throws when
            // Cancel is pressed.
            assertEquals("Input request was aborted by user.", e.getMessage());
        }
    }
}
