/*
 * Downloads a product update through an embedded Chromium browser and shows its progress in a
 * non-modal dialog with a Cancel button. doDownload picks a patch or full build URL, loads it,
 * starts a monitor thread and then polls every second until a flag says the process is over. The
 * browser calls allowDownload, which sends the file into the chosen directory and attaches a
 * listener that updates progress, cancels, or records completion. The caller's thread, the browser
 * callbacks and the monitor thread share the volatile flags below.
 */
package com.ibm.spss.common.licensing;

import com.ibm.spss.common.licensing.resources.LicensingResUtil;
import com.ibm.spss.common.licensing.ui.panels.ProductUpdatePanel;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.DownloadHandler;
import com.teamdev.jxbrowser.chromium.DownloadItem;
import com.teamdev.jxbrowser.chromium.LoadURLParams;
import com.teamdev.jxbrowser.chromium.events.DownloadEvent;
import com.teamdev.jxbrowser.chromium.events.DownloadListener;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DownloadManager implements DownloadHandler
{
	private Component parentFrameOrDialog;
	private ProductUpdateInfo updateInfo;
	private boolean fullInstallation;
	private File downloadDirectory;
	private Browser browser;
	private ProductUpdatePanel updatePanel;
	/**
	 * These flags are written by browser callbacks, the Cancel button and the monitor thread while
	 * doDownload polls them, so volatile makes each write visible to the other threads.
	 */
	private volatile boolean downloadCancelled;
	private volatile boolean downloadCompleted;
	private volatile JDialog downloadProgressDialog;
	private volatile File downloadDestinationFile;
	public volatile boolean downloadStarted;
	public volatile boolean downloadProcessExit;
	public boolean isPatchInstaller;
	private String productName;
	
	public class DownloadException extends Exception
	{
		
	}
	
	public DownloadManager(Component parentFrameOrDialog,Browser browser,ProductUpdateInfo updateInfo,File downloadDirectory,boolean fullInstallation, String productName)
	{
		this.parentFrameOrDialog = parentFrameOrDialog;
		this.browser = browser;
		this.downloadDirectory = downloadDirectory;
		this.updateInfo = updateInfo;
		this.fullInstallation = fullInstallation;
		// Registering this object as the download handler is what routes the browser's download to
		// allowDownload.
		this.browser.setDownloadHandler(this);
		isPatchInstaller = false;
		this.updatePanel = new ProductUpdatePanel(updateInfo,ProductUpdatePanel.PanelType.DOWNLOAD);
		this.productName = productName;
		downloadProgressDialog = null;
	}
	
	
	public boolean doDownload() throws DownloadException
	{
		downloadCompleted = false;
		downloadCancelled = false;
		downloadStarted = false;
		downloadProcessExit = false;
		// The history is walked only to count entries; more than one update rules out the patch
		// installer.
		Iterator updateHistoryIterator = updateInfo.getUpdateHistoryIterator();
		int numberOfUpdates = 0;
		while(updateHistoryIterator.hasNext())
		{
			numberOfUpdates++;
			updateHistoryIterator.next();
		}
		boolean multipleUpdates = (numberOfUpdates > 1); 
		/*
		 * Use the patch installer only when a full installation is not requested,
		 * there is at most one update in the history and a patch URL is available.
		 */
		this.isPatchInstaller = (!fullInstallation) && (!multipleUpdates) && (updateInfo.getPatchBuildURL()!=null) && (updateInfo.getPatchBuildURL()!="") && (!updateInfo.getPatchBuildURL().isEmpty());
		
		String urlToDownload = isPatchInstaller ? updateInfo.getPatchBuildURL() : updateInfo.getFullBuildURL();
		LoadListener loadListener = new LoadListener()
		{

			@Override
			public void onDocumentLoadedInFrame(FrameLoadEvent event)
			{
				
			}

			@Override
			public void onDocumentLoadedInMainFrame(LoadEvent event)
			{
				
			}

			@Override
			public void onFailLoadingFrame(FailLoadingEvent event)
			{
				
			}

			@Override
			public void onFinishLoadingFrame(FinishLoadingEvent event)
			{
				// a load that ends before a download is handed over means that no download started
				downloadStarted = (downloadDestinationFile != null);
			}

			@Override
			public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event)
			{
				
			}

			@Override
			public void onStartLoadingFrame(StartLoadingEvent event)
			{
				// Any frame starting to load counts as started; onFinishLoadingFrame later lowers
				// the flag again if no download was handed over.
				downloadStarted = true;
			}
			
		};
		
	
		browser.addLoadListener(loadListener);
		LoadURLParams loadURLParams = new LoadURLParams(urlToDownload);
		browser.loadURL(loadURLParams);
		(new DownloadMonitorThread()).start();
		// parentFrameOrDialog must be a Frame here, or the cast throws ClassCastException.
		this.downloadProgressDialog = new JDialog((Frame)parentFrameOrDialog,LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"));
		JButton cancelButton = new JButton(LicensingResUtil.getString("IDS_CANCEL_DIALOG_OPTION"));
		cancelButton.setMnemonic(LicensingResUtil.getAccessKey("IDK_CANCEL_DIALOG_OPTION_KEY"));
		// Cancel only sets a flag and hides the dialog; the download item itself is cancelled by
		// the download listener on its next update.
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				downloadCancelled = true;
				downloadProgressDialog.setVisible(false);
			}
		});
		Object[] options = {cancelButton};
		

		JOptionPane optionPane = new JOptionPane(updatePanel,JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION,null,options);
		downloadProgressDialog.setComponentOrientation(optionPane.getComponentOrientation());
		downloadProgressDialog.setContentPane(optionPane);
		downloadProgressDialog.setLocationRelativeTo(parentFrameOrDialog);
		// The dialog is non-modal so that setVisible returns at once and the polling loop below
		// can run.
		downloadProgressDialog.setModal(false);
		downloadProgressDialog.setResizable(false);
		downloadProgressDialog.pack();
		downloadProgressDialog.setVisible(true);
		// Only three places end this wait: a completed download while the dialog exists, a cancel
		// seen by the download listener, or the monitor thread finding no start.
		while(!downloadProcessExit)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		
		// A download that finishes after Cancel was pressed still returns false, because
		// downloadCompleted is set only when not cancelled.
		return downloadCompleted;
	}
	
	/**
	 * Returns null until a download has finished uncancelled, so an interrupted or cancelled run
	 * exposes no partial file.
	 */
	public File getDownloadDestinationFile()
	{
		if(!downloadCompleted)
				return null;
		else
			return this.downloadDestinationFile;
	}
	
	@Override
	public boolean allowDownload(DownloadItem downloadItem)
	{
		downloadItem.addDownloadListener(new DownloadListener()
		{
			public void onDownloadUpdated(DownloadEvent e)
			{
				DownloadItem item = e.getDownloadItem();
				// Completion hides the dialog and ends the wait, but the result counts as
				// successful only if Cancel was not pressed first.
				if(item.isCompleted())
				{
					if(downloadProgressDialog!=null)
					{
						downloadProgressDialog.setVisible(false);
						downloadProcessExit = true;
					}
					if(!downloadCancelled)
					{
						downloadCompleted = true;
					}
				}
				else
				{
					if(downloadCancelled)
					{	
						item.cancel();
						downloadProcessExit = true;
					}
					else
					{
						// Adding 1 to the speed avoids dividing by zero before any bytes arrive.
						// Example: total 10,000,000, received 4,000,000 and speed 2,000,000 bytes
						// per second give 1000*6,000,000/2,000,001 = 2999 ms.
						long timeRemainingInMillis = 1000*(item.getTotalBytes() - item.getReceivedBytes()) / (item.getCurrentSpeed() + 1);
						// A positive remainder under one second is raised to 1000 ms so the panel
						// does not show zero time left while data is still arriving.
						if ((timeRemainingInMillis > 0) && (timeRemainingInMillis < 1000))
							timeRemainingInMillis = 1000;
			            Date timeRemaining = new Date(timeRemainingInMillis);
						updatePanel.setProgress(item.getPercentComplete(), item.getCurrentSpeed() / (1024.0*1024.0), timeRemaining);
					}
				}
			}
		});
		// Only the browser's suggested file name is kept; the file is placed in downloadDirectory.
		String fileName = downloadItem.getDestinationFile().getName();
		downloadDestinationFile = new File(downloadDirectory.getPath() + File.separator + fileName);
		downloadItem.setDestinationFile(downloadDestinationFile);
		// Setting this here lets the monitor thread see a download that began before its 20 second
		// check.
		downloadStarted = true;
		return true;
	}
	
	private class DownloadMonitorThread extends Thread
	{
		public void run()
		{

			boolean interrupted = false;
			
			// Once we start a download, if there is no network connectivity, there is no error. The
			// download just pauses. So, we monitor to see if the download started within 
			// a certain amount of time. Otherwise, we presume no network connectivity.
			while(!interrupted)
			{
				try
				{
					// interrupted becomes true only after a full 20 second sleep; an interruption
					// leaves it false and the sleep restarts.
					sleep(20000);
					interrupted = true;
				}
				catch(InterruptedException e)
				{
					
				}
			}
			// With no download started after the wait, the polling in doDownload is released and
			// the user is told that there is no internet connection.
			if(!downloadStarted)
			{
				downloadProcessExit = true;
				downloadProgressDialog.setVisible(false);
				
				JOptionPane.showMessageDialog(null, 
						String.format(LicensingResUtil.getString("IDS_ERROR_DOWNLOAD_NO_INTERNET_CONNECTED"), productName) + "\n",
                        	     LicensingResUtil.getString("IDS_UPDATE_DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE, new ImageIcon(LicensingResUtil.getImageResource("warning.png")));
			}
		}
	}
}
