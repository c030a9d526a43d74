/*
 * Builds a modal sign-out dialog that shows a formatted message naming the ID and product above an
 * indeterminate progress bar. Closing the window does nothing, so whoever shows it must hide or
 * dispose it in code. Because it is modal, setVisible(true) blocks the caller until that happens.
 */
package com.ibm.spss.common.licensing.ui.dialogs;

import com.ibm.spss.common.licensing.resources.LicensingResUtil;

import java.awt.BorderLayout;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * 
 * Display a progress bar for the user
 * while they are being signed out
 *
 */

public class IBMIdLogOutProgressDialog extends JDialog
{
	private String ibmId;
	private String productName;

	public IBMIdLogOutProgressDialog(String ibmId, String productName)
	{		
		this.ibmId = ibmId;
		this.productName = productName;
		init();
	}

	private void init()
	{
		String title = LicensingResUtil.getString("IDS_SIGN_OUT_PROGRESS_DIALOG_TITLE");
		// MessageFormat fills the resource string's first placeholder with ibmId and the second
		// with productName.
		String message = MessageFormat.format(LicensingResUtil.getString("IDS_SIGN_OUT_PROGRESS_DIALOG"), ibmId, productName);
		
		setTitle(title);
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		// The 0 to 500 range has no visible effect, because the bar is set to indeterminate.
		JProgressBar progressBar = new JProgressBar(0,500);
		progressBar.setBorder(new EmptyBorder(0,10,5,10));
        progressBar.setIndeterminate(true);
        add(BorderLayout.CENTER, progressBar);
        
        // Wrapping the text in html tags lets the JLabel wrap a long message across lines within
        // the fixed 320 by 110 size.
        JLabel label=new JLabel("<html>" + message + "</html>");
        label.setBorder(new EmptyBorder(10,10,10,10));
        add(BorderLayout.NORTH,label);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(320, 110);
		setLocationRelativeTo(null);
	}
	
	
	/**
	 * Standalone entry point that shows the dialog with sample values; it blocks here because the
	 * dialog is modal.
	 */
	public static void main (String args[]) {
		
		new IBMIdLogOutProgressDialog("sampleuser","spss").setVisible(true);
	}
	
}
