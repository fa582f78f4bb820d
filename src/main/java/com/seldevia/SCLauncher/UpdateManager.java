/*
 * Runs the launcher's update flow on background JavaFX tasks and reports each stage through the
 * controller's status label, progress bars and play button. checkForUpdates fetches the signed
 * manifests, parses them into fileList and drops files whose local SHA-256 already matches. If any
 * files remain, or no manifest is published, the controller is asked to prompt for an update.
 * calculateDownloadSizes then totals the remaining sizes and, on success, starts the download,
 * which removes entries from fileList as each file is written and verified. A written launcher
 * file under app/ triggers a restart; otherwise play is enabled.
 */
package com.seldevia.SCLauncher;

import com.seldevia.SCLauncher.update.FileListBuilder;
import com.seldevia.SCLauncher.update.FileUpdater;
import com.seldevia.SCLauncher.update.PatchFileRetriever;

import java.io.File;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.paint.Color;

import lombok.Getter;
import lombok.Setter;

public class UpdateManager {
	
	@Getter
	@Setter
	private ActionController actionController;
	@Getter
	@Setter
	private FileUpdater fileUpdater;
	@Getter
	@Setter
	private PatchFileRetriever patchFileRetriever;
	@Getter
	@Setter
	private FileListBuilder fileListBuilder;
	/**
	 * Sum of HEAD Content-Length values for the pending files, set by calculateDownloadSizes. It
	 * is the denominator of the total progress bar.
	 */
	@Getter
	@Setter
	private long totalFileSizesToDownload = 0;
	/**
	 * Incremented by FileUpdater for every chunk read on the worker thread. For example, with 3 MB
	 * and 1 MB files pending, reading the first 1 MB shows the total bar at 25%.
	 */
	@Getter
	@Setter
	private long totalFileSizesDownloaded = 0;
	/**
	 * Set by FileUpdater when a path starting with app/ or app\ downloads successfully. The
	 * download success handler checks it to choose between a restart and enabling play.
	 */
	@Getter
	@Setter
	private boolean launcherUpdateApplied = false;
	/**
	 * Work list shared by all three stages, mapping manifest path to expected hash. parseHashFile
	 * adds to it without clearing, so a path parsed again overwrites its earlier hash.
	 */
	@Getter
	@Setter
	HashMap<String, String> fileList = new HashMap<String, String>();
	
	public UpdateManager() {
        this.fileUpdater = new FileUpdater();
        this.patchFileRetriever = new PatchFileRetriever();
        this.fileListBuilder = new FileListBuilder();
	}
	
	/**
	 * Must run before calculateDownloadSizes, because the download stage and restartLauncher read
	 * the actionController field rather than a parameter.
	 */
	public void initialize(ActionController controller) {
		this.actionController = controller;
		
		// Check for updates
		checkForUpdates();
	}
	
	public void checkForUpdates() {	
		
		Task<Boolean> checkTask = new Task<Boolean>() {
			// Runs on the worker thread, so it touches no UI. A SecurityException from a bad
			// manifest signature escapes here and ends in the onFailed handler.
			protected Boolean call() throws Exception {
				// Get the hash file list first
				String hashfile = patchFileRetriever.fetchUpdateManifest();
				// Null only when neither the game manifest nor the OS-specific launcher manifest
				// could be downloaded.
				if (hashfile == null) {
					return true; // Could not fetch the hash file. Prompt the user to update
				}
				
				// Build the list of files to download
				fileListBuilder.parseHashFile(fileList, hashfile);
				
				// Returns true when at least one listed file is missing or has a different hash.
				// Directories and matching files are removed from fileList.
				return fileUpdater.removeUpToDateFiles(fileList);
			}
		};
		
		// Success and failure handlers run on the JavaFX application thread, which is why they can
		// change controls directly.
		checkTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				// Prompt the user to update if the game files are not up to date
				if (checkTask.getValue()) {					
	                
	            	actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
	        	    actionController.getFilesUpToDateStatus().setText("Game files out of date. Update is required.");
	        	    
	        	    // Prompt the user to update
	        	    actionController.promptForUpdate();
				} else {
	            	actionController.getIndividualProgressBar().setStyle("-fx-accent: green");
	            	actionController.getTotalProgressBar().setStyle("-fx-accent: green");
	        	    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
	        	    actionController.getFilesUpToDateStatus().setText("Game files are up to date. No update required.");
					actionController.getPlayButton().setDisable(false);
				}
			}
		});
		
		// Receives any exception thrown from call, including network errors during parsing or
		// hashing.
		checkTask.setOnFailed(event -> {
			// Inform the user that the update has failed
			actionController.getFilesUpToDateStatus().setTextFill(Color.RED);
			actionController.getFilesUpToDateStatus().setText("Failed to check for updates. Please restart the launcher.");
	        checkTask.getException().printStackTrace();
		});
		
		Thread thread = new Thread(checkTask);
		// Daemon threads let the JVM exit when the window closes, even mid-check or mid-download.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Requires fileList to already hold only outdated files, as left by checkForUpdates. Otherwise
	 * the total covers files that will never be downloaded.
	 */
	public void calculateDownloadSizes(ActionController controller) {
	    // Inform the user that the update is being calculated
	    controller.getFilesUpToDateStatus().setTextFill(Color.WHITE);
	    controller.getFilesUpToDateStatus().setText("Calculating total file sizes to download...");
	    
	    Task<Boolean> calcTask = new Task<Boolean>() {
	        protected Boolean call() throws Exception {
	            // Each file is sized by its own HEAD request. A failed request, or one with an
	            // unknown length, counts as 0 bytes instead of failing the whole step.
	            return fileUpdater.calculateTotalDownloadSize(UpdateManager.this, controller, fileList);
	        }
	    };
	    
	    calcTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
	        @Override
	        public void handle(WorkerStateEvent event) {
	            // False only when waiting on the size futures itself throws.
	            if (calcTask.getValue()) {
	                // Download files after calculating sizes
	                downloadAndUpdateFiles();
	            } else {
	                controller.getFilesUpToDateStatus().setTextFill(Color.RED);
	                controller.getFilesUpToDateStatus().setText("Failed to calculate download sizes. Please restart the launcher.");
	            }
	        }
	    });
	    
	    calcTask.setOnFailed(event -> {
	        controller.getFilesUpToDateStatus().setTextFill(Color.RED);
	        controller.getFilesUpToDateStatus().setText("Failed to prepare update. Please restart the launcher.");
	        calcTask.getException().printStackTrace();
	    });
	    
	    Thread thread = new Thread(calcTask);
	    thread.setDaemon(true);
	    thread.start();
	}
	
	/**
	 * Starts a new launcher process, then ends this JVM. The executable path depends on the OS
	 * name: Windows uses user.dir, macOS uses the launcher base directory, and other systems use a
	 * bin folder under user.dir.
	 */
	private void restartLauncher() {
	    try {
	        // Get the command to restart the application
	        String launcherCommand = null;
	        String osName = System.getProperty("os.name").toLowerCase();
	        
	        if (osName.contains("windows")) {
	            launcherCommand = System.getProperty("user.dir") + File.separator + "SeldeVia.exe";
	        } else if (osName.contains("mac")) {
	            launcherCommand = App.getLauncherBaseDirectory() + File.separator + "MacOS" + 
	                             File.separator + "SeldeVia";
	        } else { // Linux or other
	            launcherCommand = System.getProperty("user.dir") + 
	                             File.separator + "bin" + File.separator + "SeldeVia";
	        }
	        
	        // Start new process before exiting
	        ProcessBuilder builder = new ProcessBuilder(launcherCommand);
	        // The new process must be started before System.exit, since no code runs after the
	        // exit.
	        builder.start();
	        
	        // Exit the current instance
	        System.exit(0);
	    } catch (Exception e) {
	        System.err.println("Failed to restart launcher: " + e.getMessage());
	        e.printStackTrace();
	        
	        // Inform user that manual restart is required
	        Platform.runLater(() -> {
	            // Posted with runLater, so it runs after the current success handler and replaces
	            // its "Restarting..." text. The white fill set by that handler stays.
	            actionController.getFilesUpToDateStatus().setText("Launcher updated. Please restart manually.");
	            actionController.getPlayButton().setDisable(false);
	        });
	    }
	}
	
	private void downloadAndUpdateFiles() {
	    // Inform the user that the update is in progress
	    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
	    actionController.getFilesUpToDateStatus().setText("Downloading and Updating files...");
	    
	    Task<Boolean> downloadTask = new Task<Boolean>() {
	        @Override
	        public Boolean call() throws Exception {
	            // Stops at the first failed file. Entries for completed files are already removed,
	            // so fileList then holds the failed file and any not yet tried.
	            return fileUpdater.downloadFiles(UpdateManager.this, actionController, fileList);
	        }
	    };
	    
	    downloadTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
	        @Override
	        public void handle(WorkerStateEvent event) {
	            // Update is complete if the task returned true
	            if (downloadTask.getValue()) {
	                // A launcher update takes priority: the restart is attempted even when game
	                // files were updated in the same run.
	                if (launcherUpdateApplied) {
	                    // If the launcher was updated, restart it
	                    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
	                    actionController.getFilesUpToDateStatus().setText("Launcher updated. Restarting...");
	                    restartLauncher();
	                } else {
	                    // Mark the progress bars as complete
	                    actionController.getIndividualProgressBar().setStyle("-fx-accent: green");
	                    actionController.getTotalProgressBar().setStyle("-fx-accent: green");
	                    actionController.getFilesUpToDateStatus().setTextFill(Color.WHITE);
	                    actionController.getFilesUpToDateStatus().setText("Game files update complete.");
	                    actionController.getPlayButton().setDisable(false);
	                    actionController.showUpdateComplete();
	                }
	            } else {
	                // Inform the user that the update failed
	                actionController.getFilesUpToDateStatus().setTextFill(Color.RED);
	                actionController.getFilesUpToDateStatus().setText("Game files update failed. Please restart the launcher.");
	            }
	        }
	    });
	    
	    // Unlike a false result, this path logs the task's exception, but the user sees the same
	    // message.
	    downloadTask.setOnFailed(event -> {
	        // Inform the user that the update failed
	        actionController.getFilesUpToDateStatus().setTextFill(Color.RED);
	        actionController.getFilesUpToDateStatus().setText("Game files update failed. Please restart the launcher.");
	        downloadTask.getException().printStackTrace();
	    });
	    
	    Thread thread = new Thread(downloadTask);
	    thread.setDaemon(true);
	    thread.start();
	}
}
