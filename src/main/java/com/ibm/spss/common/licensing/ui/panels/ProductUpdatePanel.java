/*
 * Builds one of three update views, chosen by PanelType in the constructor: a notice with version,
 * download size, history and an editable download folder; a progress bar with a status line; or a
 * download-finished message. Only the chosen view's components exist, so getDownloadLocation needs
 * a NOTIFY panel and setProgress needs a DOWNLOAD panel, because on any other panel the fields
 * they use are null. Label texts come from the licensing resource bundle and are filled in with
 * String.format.
 */
package com.ibm.spss.common.licensing.ui.panels;

import com.ibm.spss.common.licensing.ProductUpdateInfo;
import com.ibm.spss.common.licensing.resources.LicensingResUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * 
 * Shows a product update: the notice of a new version, the progress of
 * its download, or the end of the download
 *
 */
public class ProductUpdatePanel extends JPanel
{
	public enum PanelType
	{
		NOTIFY,
		DOWNLOAD,
		INSTALL
	}

	private JTextField downloadLocationField;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	private JDialog dialog;

	public ProductUpdatePanel(ProductUpdateInfo updateInfo, PanelType panelType)
	{
		// Eight pixels of vertical gap separate the north, center and south parts.
		super(new BorderLayout(0, 8));
		setBorder(new EmptyBorder(5, 5, 5, 5));
		String version = updateInfo.getNewBuildVersion();
		switch (panelType)
		{
		case NOTIFY:
			JPanel header = new JPanel();
			header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
			header.add(new JLabel(String.format(LicensingResUtil.getString("IDS_LABEL_NEW_VERSION"), version)));
			header.add(new JLabel(String.format(LicensingResUtil.getString("IDS_LABEL_DOWNLOAD_SIZE"), updateInfo.getFullBuildSize())));
			header.add(new JLabel(LicensingResUtil.getString("IDS_LABEL_UPDATE_HISTORY")));
			add(header, BorderLayout.NORTH);

			StringBuilder history = new StringBuilder();
			Iterator<ProductUpdateInfo.UpdateHistoryItem> it = updateInfo.getUpdateHistoryIterator();
			while (it.hasNext())
			{
				ProductUpdateInfo.UpdateHistoryItem item = it.next();
				// Writes one line per item in list order, e.g. "2.0 (MANDATORY): Security fix";
				// the status prints as the enum constant's name.
				history.append(item.getVersion()).append(" (").append(item.getStatus()).append("): ").append(item.getDescription()).append('\n');
			}
			JTextArea historyArea = new JTextArea(history.toString(), 6, 40);
			historyArea.setEditable(false);
			historyArea.setLineWrap(true);
			historyArea.setWrapStyleWord(true);
			add(new JScrollPane(historyArea), BorderLayout.CENTER);

			JPanel locationPanel = new JPanel(new BorderLayout(5, 0));
			locationPanel.add(new JLabel(LicensingResUtil.getString("IDS_LABEL_DOWNLOAD_LOCATION")), BorderLayout.WEST);
			// Starts at the user's home folder, and the user may type any path over it.
			downloadLocationField = new JTextField(System.getProperty("user.home"));
			locationPanel.add(downloadLocationField, BorderLayout.CENTER);
			add(locationPanel, BorderLayout.SOUTH);
			break;
		case DOWNLOAD:
			add(new JLabel(String.format(LicensingResUtil.getString("IDS_LABEL_DOWNLOADING"), version)), BorderLayout.NORTH);
			progressBar = new JProgressBar(0, 100);
			progressBar.setStringPainted(true);
			add(progressBar, BorderLayout.CENTER);
			// Holds a single space rather than empty text, so the label takes a line's height
			// before the first progress update.
			progressLabel = new JLabel(" ");
			add(progressLabel, BorderLayout.SOUTH);
			break;
		case INSTALL:
			add(new JLabel(String.format(LicensingResUtil.getString("IDS_LABEL_DOWNLOAD_COMPLETE"), version)), BorderLayout.CENTER);
			break;
		}
	}

	//
	// METHOD NAME: 	registerDialog
	// DESCRIPTION: 	Keeps the dialog that shows this panel
	//
	public void registerDialog(JDialog dialog)
	{
		this.dialog = dialog;
	}

	public File getDownloadLocation()
	{
		// Surrounding spaces are trimmed, so " /tmp/x " gives /tmp/x.
		return new File(downloadLocationField.getText().trim());
	}

	//
	// METHOD NAME: 	setProgress
	// DESCRIPTION: 	Shows the progress of the download
	//
	public void setProgress(int percentComplete, double mibPerSecond, Date timeRemaining)
	{
		// The remaining time is formatted as a span from the epoch in GMT, so a Date of 3,723,000
		// ms shows as 01:02:03; HH starts again at 00 after 24 hours.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The bar's default model keeps the value inside 0..100, while the label prints the number
		// as passed; the resource format must accept an int, a double and a string, in that order.
		progressBar.setValue(percentComplete);
		progressLabel.setText(String.format(LicensingResUtil.getString("IDS_LABEL_DOWNLOAD_PROGRESS"), percentComplete, mibPerSecond, timeFormat.format(timeRemaining)));
	}
}
