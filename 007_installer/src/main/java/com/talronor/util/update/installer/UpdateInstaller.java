package com.talronor.util.update.installer;

import com.talronor.util.update.installer.helpers.Helper;
import com.talronor.util.update.installer.parsers.CommandArgsParser;
import com.talronor.util.update.installer.resources.TextResources;
import com.talronor.util.update.installer.views.ProgressView;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class UpdateInstaller {

	private Map<String, String> options = null;
	private ProgressView view = null;
	
	public UpdateInstaller(Map<String, String> options) {
		this.options = options;
	}
	
	/**
	 * Method executes all actions of update procedure
	 */
	public void execute() {
		if (!optionsValid()) {

			// make a string with all options and their values passed to the Installer
			StringBuffer msg = new StringBuffer();
			msg.append(TextResources.localize("error.missing.must.args"))
					.append("\n");
			msg.append(TextResources.localize("text.list.of.args"));
			for (Map.Entry<String, String> entry : options.entrySet()) {
				msg.append("\n").append(entry.getKey());
				msg.append(": ").append(entry.getValue());
			}
			JOptionPane.showMessageDialog(null, 
					msg.toString(),					
					TextResources.localize("app.title"), JOptionPane.ERROR_MESSAGE);

		} else {
			try {

				checkUpdateLocker();

				// initialize user view
				initView();

				/*
				 * Main method of update process
				 * 
				 * IMPORTANT - ORDER of METHODS is of SIGNIFICANCE
				 */
				deleteDirs();
				deleteFilesInAppDir();
				unpackUpdateZip();
				deleteInactiveFiles();

				// display success messages to user
				if (view != null)
					view.setLogEntry("\n\nOK - "
							+ TextResources.localize("text.update.successfully.installed"));
				JOptionPane.showMessageDialog(view,
						TextResources.localize("text.update.successfully.installed"),
						TextResources.localize("app.title"),
						JOptionPane.INFORMATION_MESSAGE);

			} catch (Exception e) {

				// in case of error make error message for user and log the error
				String errorMessageWithHint = TextResources.localize("error.raised", "\n") +
						e.getMessage() + 
						TextResources.localize("text.update.failed", options.get("update"));
				if (view != null) {
					view.setLogEntry(TextResources.localize("text.update.failed", options.get("update")));
					view.setLogEntry(TextResources.localize("error.raised", e.getMessage()));
				}
				
				// also copy error message to clipboard and put also hint in dialog message box
				// - in case that support will need this information 
				copyToClipboard(errorMessageWithHint);
				
				// show information dialog
				JOptionPane.showMessageDialog(view,
						errorMessageWithHint,
						TextResources.localize("app.title"), JOptionPane.ERROR_MESSAGE);

			} finally {
				if (view != null) {
					view.progressBar.setVisible(false);
					view.buttonOk.setEnabled(true);
				}
			}
		}
	}
	
	private void copyToClipboard(String text) {
		try {
			// Get the default toolkit
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// Get the system clipboard
			Clipboard clipboard = toolkit.getSystemClipboard();
			// Set clipboard content for the string type
			StringSelection strSel = new StringSelection(text);
			clipboard.setContents(strSel, null);
		} catch (Exception eClip) {
			String msg = TextResources.localize("error.copying.to.clipboard", eClip.getMessage());
			JOptionPane.showMessageDialog(null, 
					msg, 
					TextResources.localize("app.title"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Method checks, if update installer has all mandatory parameters
	 * 
	 * @return TRUE if all is OK, otherwise FALSE
	 */
	public boolean optionsValid() {
		return options.containsKey("update")
				&& options.containsKey("target")
				&& options.containsKey("app");
	}

	/**
	 * Method is responsible for progress indication and logging of update steps (tasks) 
	 * during whole update process
	 */
	private void initView() {
		view = new ProgressView();
		view.buttonOk.setEnabled(false);
		view.buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				startApp();
				view.dispose();
				System.exit(0);
			}
		});
		view.setVisible(true);
	}

	/**
	 * Method automatically deletes specified subdirectories
	 * <p>
	 * Method reads, if exists, parameter <b>deleteDirs</b> (comma separated list
	 * of subdirectories) from the <b>Update Installer</b> input arguments.<br>
	 * If specified subdirectory does not exist, then no action is performed. 
	 * If subdirectory exists, then the files directly in it are deleted and then
	 * the subdirectory itself is deleted
	 * </p><br>
	 * 
	 * @throws Exception in the case of errors while deleting the files or subdirectory
	 * 
	 */
	private void deleteDirs() throws Exception {
		if (options.containsKey("deleteDirs")) {
			String[] subDirectories = options.get("deleteDirs").split(",");
			for (String subDir:subDirectories) {
				if (!subDir.trim().isEmpty()) {
					File inDir = new File(options.get("target"), subDir.trim());
					if (inDir.exists()) {
						
						File[] files = inDir.listFiles(new FileFilter() {
							@Override
							public boolean accept(File d) {
								return d.isFile();
							}
						});
						
						for (File f : files) {
							view.setLogEntry(TextResources.localize("text.deleting.file", f.getAbsolutePath()));
							f.delete();
						}
						view.setLogEntry(TextResources.localize("text.deleting.directory", inDir.getAbsolutePath()));
						inDir.delete();
					}
				}
			}
		}
	}

	/**
	 * Method deletes files in root directory of application with extensions
	 * given in parameter <b>deleteFilesWith</b>
	 */
	private void deleteFilesInAppDir() throws Exception {
		File[] files = getFilesInAppDir(options.get("deleteFilesWith"));
		for (File f : files) {
			boolean success = f.delete();
			logFileDeleteSuccess(f, success);
		}
	}

	/**
	 * Method gets files in root directory of application with extensions given in filesToFindExtensions
	 * (the installer jar itself is never returned)
	 * 
	 * @param <String> filesToFindExtensions - extension (if none, then an empty string), if multiple denote wiht comma e.g. txt,bat,properties
	 * @return <File[]> array with all found files matching specified extensions
	 * @throws Exception
	 */
	private File[] getFilesInAppDir(final String filesToFindExtensions) throws Exception {
		File appDir = new File(options.get("target"));

		// without the optional parameter deleteFilesWith no file is deleted
		if (!appDir.exists() || filesToFindExtensions == null) {
			return new File[0];
		}
		String nameOfInstallerJar = Helper.getJarNameOfClass(UpdateInstaller.class);
		File[] files = appDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File d) {

				if (!d.isFile()) {
					return false;
				}

				for (String fileWith: filesToFindExtensions.split(",")) {
					if (d.getName().toLowerCase().endsWith(fileWith)) {
						return d.getName().equalsIgnoreCase(nameOfInstallerJar) ? false : true;
					}
				}
				return false;
			}
		});
		return files;
	}

	/**
	 * Method unzips releases zip package to specified installation
	 * directory
	 */
	public void unpackUpdateZip() throws Exception {

		int BUFFER = 2048;
		String nameOfInstallerJar = Helper.getJarNameOfClass(UpdateInstaller.class);
		ZipFile zipfile = null;
		ZipEntry entry = null;
		Properties versionInfo = null;
		
		try {
			zipfile = new ZipFile(new File(options.get("update")));
		} catch(ZipException ze) {
			throw new Exception(TextResources.localize("error.update.zip.is.corrupt"));
		}
		
		// init progress and logging information
		view.setProgressMax(zipfile.size());
		int fileIdx = 0;

		File targetDir = new File(options.get("target"), "");
		Enumeration<? extends ZipEntry> entries = zipfile.entries();
		while (entries.hasMoreElements()) {
			entry = entries.nextElement();
			fileIdx++;
			File destFile = new File(options.get("target"), entry.getName());
			if (!isInsideDir(targetDir, destFile)) {
				zipfile.close();
				throw new Exception("Zip entry is outside of the target directory: " + entry.getName());
			}

			if (entry.isDirectory()) {
				view.setLogEntry(TextResources.localize("text.creating.directory", destFile.toString()));
				destFile.mkdirs();
			} else {
				if (entry.getName().equalsIgnoreCase(nameOfInstallerJar)) {
					view.setLogEntry(TextResources.localize("text.ignoring.file", entry.getName()));
				} else if (entry.getName().equalsIgnoreCase("logback.xml") && destFile.exists()) {
					view.setLogEntry(TextResources.localize("text.ignoring.file", entry.getName()));
				} else if (entry.getName().equalsIgnoreCase("version.properties")) {
					versionInfo = new Properties();
					versionInfo.load(zipfile.getInputStream(entry));
				} else {
					view.setLogEntry(TextResources.localize("text.extracting.file.to", 
							entry.getName(), destFile.toString()));
					// the zip need not hold an entry for each folder
					destFile.getParentFile().mkdirs();
					destFile.createNewFile();
					try (BufferedInputStream is = new BufferedInputStream(zipfile.getInputStream(entry));
							BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER)) {
						byte data[] = new byte[BUFFER];
						int count;
						while ((count = is.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					}
				}
			}

			view.setLogEntry("OK");
			view.setProgress(fileIdx);
		}
		zipfile.close();

		if (versionInfo != null) {
			Properties original = new Properties();
			File versionProperties = new File(options.get("target"), "version.properties");
			
			if (versionProperties.exists()) {
				Reader fr = new FileReader(versionProperties);
				original.load(fr);
				fr.close();
			}

			original.putAll(versionInfo);

			Writer fw = new FileWriter(versionProperties);
			original.store(fw, null);
			fw.close();
			view.setLogEntry(TextResources.localize("text.version.info.updated"));
		}
	}

	/**
	 * Method automatically deletes inactive files on client (if exist and
	 * are explicitly written in filesToDelete.txt)
	 */
	private void deleteInactiveFiles() throws Exception {

		File filesToDelete = new File(options.get("target"), "filesToDelete.txt");
		if (filesToDelete.exists()) {
			String line;
			File f;
			try (BufferedReader in = new BufferedReader(new FileReader(filesToDelete))) {
				while ((line = in.readLine()) != null) {
					f = new File(options.get("target"), line.replace("/", System.getProperty("file.separator")));				
					// only files inside the application directory, as for the zip entries
					if (isInsideDir(new File(options.get("target")), f) && f.exists()) {
						boolean success = f.delete(); 
						logFileDeleteSuccess(f, success);
					}
				}
			}
			filesToDelete.delete();
		}
	}
	
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	private void logFileDeleteSuccess(File f, boolean success) {
		String additionalText = "";
		if (!success) {
			additionalText = "  " + TextResources.localize("text.deleting.file.failed");
		}
		
		view.setLogEntry(TextResources.localize("text.deleting.file", f.getAbsolutePath()) + additionalText);
	}
	

	/**
	 * Method starts the app application
	 */
	private void startApp() {
		try {
			if (!options.get("app").isEmpty()) {
				// no quotes of its own around a path with spaces: ProcessBuilder passes each argument whole
				String javaExe = new File(new File(System.getProperty("java.home"), "bin"), "java").toString();
				String[] run = new String[] {javaExe, "-jar", options.get("app"), "update" };
				ProcessBuilder pb = new ProcessBuilder(run);
				pb.directory(new File(options.get("target")));
				pb.environment().put("PATH", options.get("target") + File.pathSeparator + System.getenv("PATH"));
				pb.start();
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(view,
					TextResources.localize("error.raised", e.getMessage()),
					TextResources.localize("app.title"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/*
	 * checks specified "updateLocker" file (see option args: "updateLocker") and all pdf files
	 * in the application directory for being free 
	 * - everything is ok if 
	 *   file doesn't exist so it isn't locked or 
	 *   it exists but is successfully renamed and then renamed back.
	 * - otherwise prompts user to retry or cancel 
	 */
	private void checkUpdateLocker() throws Exception {
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HHmmss");
		String timestampForRename = sdf.format(new Date());

		String updateLocker = valueOfOption("updateLocker");
		if (!updateLocker.isEmpty()) {
			File updateLockerFile = new File(options.get("target"), updateLocker);
			checkSingleFileForLocks(updateLockerFile, timestampForRename);
		} 
		
		File[] pdfs = getFilesInAppDir(".pdf");
		for (File pdf:pdfs) {
			checkSingleFileForLocks(pdf, timestampForRename);
		}
	}

	private void checkSingleFileForLocks(File fileToCheckForLocks, String timestampForRename) {
		while (!isUpdateLockerFree(fileToCheckForLocks, timestampForRename)) {

			Object[] options = new Object[] {
					TextResources.localize("button.retry"),
					TextResources.localize("button.cancel") 
			};

			String updatingAppTitle = valueOfOption("appTitle");

			String message = TextResources.localize("text.update.impossible.because.of.lock.files.close.other.sessions", 
					fileToCheckForLocks.getAbsoluteFile(),
					updatingAppTitle);

			int selected = JOptionPane.showOptionDialog(null,
					message,
					TextResources.localize("app.title"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
					null, options, options[0]);

			if (selected != JOptionPane.YES_OPTION) {
				startApp();
				System.exit(0);
			}
		}		
	}

	private boolean isUpdateLockerFree(File updateLocker, String timestampForRename) {
		if (updateLocker.exists()) {

			// try to rename the file to a temporary name (suffix _temp_rename with timestamp);
			// if that fails, the file is probably locked by another session,
			// otherwise rename it back to its original name

			// get absolute path
			String absFilePath = updateLocker.getAbsolutePath();
			String absFilePath4TempDestination = absFilePath + "_temp_rename" + timestampForRename;

			File updLockerTemp = new File(absFilePath4TempDestination);
			boolean renamed = updateLocker.renameTo(updLockerTemp);

			if (renamed) {
				// file is not exclusively locked by another session => rename back
				renamed = updLockerTemp.renameTo(updateLocker);
				return renamed;
			} 
			return false;
		} else {
			return true;
		}	
	}

	private String valueOfOption(String option) {
		if (options.containsKey(option)) {
			String value = options.get(option);
			if (value != null) {
				return value.trim();
			}
		}
		return "";
	}
	
	/**
	 * Main method of <b>Update Installer</b>
	 * 
	 * @param args array of arguments passed to the app 
	 * 
	 * <p>
	 * Expected arguments are: <br>
	 * -update:update zip file path <br>
	 * -target:target directory to update <br>
	 * -app:application jar to start after the update <br>
	 * -deleteDirs:comma separated list of subdirectories to delete
	 * </p>
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(
					"com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {}

		new UpdateInstaller(new CommandArgsParser(args).getOptions()).execute();
	}
}
