/*
 * Collects answers to Ant input requests from the user through a modal Swing dialog. handleInput
 * first calls createPanel, which stores either a combo box (for multiple-choice requests) or a
 * text field in the instance fields. It then shows a fresh dialog around that panel until the
 * request accepts the answer. Cancelling throws a BuildException, so the build stops instead of
 * going on without input. The combo and input fields are state shared by the two methods, so
 * createPanel must run before the dialog's answer is read.
 */
package org.netbeans.modules.distributed.vmsanttask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.input.InputHandler;
import org.apache.tools.ant.input.InputRequest;
import org.apache.tools.ant.input.MultipleChoiceInputRequest;

public class NBInputHandler implements InputHandler {
    /**
     * Set by createPanel only for a MultipleChoiceInputRequest; a non-null value tells handleInput
     * to read the selected item rather than the text field.
     */
    private JComboBox combo = null;
    private JTextField input = null;

    /**
     * Creates a new NBInputHandler
     */
    public NBInputHandler() {
    }

    public void handleInput(InputRequest request) 
	throws BuildException {
	// Cleared first so that a combo box left over from an earlier multiple-choice request on this
	// same handler cannot be read for a plain text request.
	combo = null;
	input = null;

	// Built once, outside the loop, so when an invalid answer forces another round the same field,
	// still holding the user's last entry, is placed in the new dialog.
	JPanel panel = createPanel(request);

	// loop until the user says "ok" or "cancel"
	while (true) {
	    // get user input
	    final InputDialog dialog = new InputDialog();

	    JButton okButton = new JButton("OK");
	    JButton cancelButton = new JButton("Cancel");

	    // ok button
	    okButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
			dialog.setOKButtonPressed(true);
			dialog.dispose();
		    }
		});

	    // cancel button
	    cancelButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
			dialog.setOKButtonPressed(false);
			dialog.dispose();
		    }
		});

	    dialog.setTitle("Input Handler");
	    // Modal, so show() below blocks until one of the two button listeners disposes the dialog.
	    dialog.setModal(true);
	    dialog.getContentPane().setLayout(new BorderLayout());
	    dialog.getContentPane().add(panel, BorderLayout.CENTER);
	    
	    // button panel (To center the buttons)
	    JPanel buttonPanel = new JPanel();
	    FlowLayout buttonPanelLayout = new FlowLayout();
	    buttonPanelLayout.setAlignment(FlowLayout.CENTER);
	    buttonPanel.setLayout(buttonPanelLayout);
	    
	    buttonPanel.add(okButton);
	    buttonPanel.add(cancelButton);
	    
	    // Pressing Enter triggers OK.
	    dialog.getRootPane().setDefaultButton(okButton);

	    dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

	    dialog.pack();

	    dialog.show();

	    if (dialog.getOKButtonPressed()) {
		// This local shadows the text-field member, hence the explicit this.input on the else
		// branch.
		String input;
		if (combo != null) {
		    input = (String) combo.getSelectedItem();
		} else {
		    input = this.input.getText();
		}
		
		// The answer is stored on the request before validation because isInputValid checks the
		// stored value; an invalid answer continues the loop with a new dialog.
		request.setInput(input);
		
		// ask again if the input was not valid
		if (!request.isInputValid()) {
		    continue;
		} else {
		    break;
		}
	    } else {
		// Cancel leaves OKButtonPressed false, and the build ends with this exception.
		throw new BuildException(
		    "Input request was aborted by user.");
	    }
	}
    }    

    private JPanel createPanel(InputRequest request) {
	JPanel panel = new JPanel();
	// panel with default gridbag layout
	panel.setLayout(new GridBagLayout());

	// add the prompt
	JLabel promptLabel = new JLabel(request.getPrompt());
	// The prompt goes in column 0 and the input field in column 1 of the same row.
	GridBagConstraints gridBagConstraint = new GridBagConstraints();
	gridBagConstraint.gridx = 0;
	gridBagConstraint.gridy = 0;
	gridBagConstraint.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraint.insets = new Insets(12, 12, 11, 6);
	panel.add(promptLabel, gridBagConstraint);
	
	JComponent field = null;
	
	// if it is a multiple choice request, create a combo box
	if (request instanceof MultipleChoiceInputRequest) {
	    combo = new JComboBox(((MultipleChoiceInputRequest)
						    request).getChoices());
	    field = combo;
	} else {
	    // else create a text field
	    input = new JTextField();
	    field = input;
	}
	
	// hint for accessibility
	field.getAccessibleContext().setAccessibleDescription(
		"Enter input for the Ant script");

	// constraints for the input field
	gridBagConstraint = new GridBagConstraints();
	gridBagConstraint.gridx = 1;
	gridBagConstraint.gridy = 0;
	gridBagConstraint.fill = GridBagConstraints.HORIZONTAL;
	// Only the field has a nonzero weight, so it takes any extra width when the dialog grows,
	// while the label keeps its preferred size.
	gridBagConstraint.weightx = 0.2;
	gridBagConstraint.insets = new Insets(12, 6, 11, 6);
	// The 100 by 20 pixel preferred size sets the field's starting width in the packed dialog.
	field.setPreferredSize(new Dimension(100, 20));
	panel.add(field, gridBagConstraint);

	// to allow shortcuts and keyboard  navigation
	promptLabel.setLabelFor(field);
	
	// set mnemonic for the label to the first char. of prompt
	if ( request.getPrompt().length() > 0 )
	    promptLabel.setDisplayedMnemonic(request.getPrompt().charAt(0));
	
	// the title of the panel
	panel.getAccessibleContext().setAccessibleName(
		"Input Handler");
	
	// hint for accessibility
	panel.getAccessibleContext().setAccessibleDescription(
		"Enter input for the Ant script");

	return panel;
    }
}
