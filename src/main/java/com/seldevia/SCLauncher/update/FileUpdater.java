package com.seldevia.SCLauncher.update;

import com.seldevia.SCLauncher.ActionController;
import com.seldevia.SCLauncher.App;
import com.seldevia.SCLauncher.UpdateManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

/**
 * Paths starting with app/ or app\ are launcher files. They go under the launcher base directory
 * and come from a per-OS server folder. All other files go to the game directory.
 */
public class FileUpdater {
	
    /**
     * Checks if files need updating and removes up-to-date files from the list
     * @param files Map of file paths to their SHA256 hashes
     * @return true if the client needs to be updated, false otherwise
     */
    public boolean removeUpToDateFiles(HashMap<String, String> files) {
        // Check each file and remove up-to-date files
        Iterator<Map.Entry<String, String>> iterator = files.entrySet().iterator();
        // Entries are removed through the iterator, so the map can shrink while it is walked
        // without a ConcurrentModificationException.
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (!isFileOutdated(entry.getKey(), entry.getValue())) {
                iterator.remove();
            }
        }
        
        // If any files remain in the list, they need to be downloaded
        if (!files.isEmpty()) {
            return true;
        }
        
        return false;
    }
	
	/**
	 * Calculates the total size of the files to download
	 * @param updateManager The update manager instance
	 * @param controller The action controller instance
	 * @param files List of files to download
	 * @return true if the sizes were calculated successfully
	 */
	public boolean calculateTotalDownloadSize(UpdateManager updateManager, ActionController controller,
			HashMap<String, String> files) {
		
		// Use CompletableFuture for parallel processing
        List<CompletableFuture<Long>> futures = new ArrayList<>();
        
        // Sends one HEAD request per file, run in parallel on the common ForkJoin pool.
        for (final String file : files.keySet()) {
            CompletableFuture<Long> future = CompletableFuture.supplyAsync(() -> {
                HttpURLConnection conn = null;
                try {
	                URL url = new URL(buildUrl(file));
	                conn = (HttpURLConnection) url.openConnection();
	                conn.setConnectTimeout(10000);
	                conn.setReadTimeout(10000);
	                conn.setRequestMethod("HEAD"); // Use HEAD request to get size without downloading
	                
	                long fileSize = conn.getContentLengthLong();
	                // An unknown length (-1) counts as 0, so such a file adds nothing to the
	                // total.
	                return fileSize > 0 ? fileSize : 0L;
                } catch (Exception e) {
                	e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // A request error also counts as 0 rather than failing the whole calculation.
                return 0L;
            });
            futures.add(future);
        }
        
        try {
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).get();
            // getNow never falls back to its default here, because allOf has completed every
            // future.
            long totalSize = futures.stream().mapToLong(f -> f.getNow(0L)).sum();
            updateManager.setTotalFileSizesToDownload(totalSize);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
	
	/**
	 * Downloads multiple files from the server and removes successfully downloaded files from the list.
	 * @param updateManager The update manager instance
	 * @param controller The action controller instance
	 * @param files List of files to download
	 * @return true if all files were downloaded successfully
	 */
	public boolean downloadFiles(UpdateManager updateManager, ActionController controller, HashMap<String, String> files) {
		// Files are fetched one at a time in HashMap iteration order, which is not fixed.
		Iterator<Map.Entry<String, String>> iterator = files.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			if (downloadFile(updateManager, controller, entry.getKey(), entry.getValue())) {
				// Check if this was the launcher update
				if (entry.getKey().startsWith("app/") || entry.getKey().startsWith("app\\")) {
					// Marks that the launcher itself changed, so the caller restarts it.
					updateManager.setLauncherUpdateApplied(true);
				}
				// An entry is removed only after it downloads successfully. The failed entry and
				// every later one stay in the map.
				iterator.remove();
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Main method to download a binary file from the server.
	 * @param updateManager The update manager instance
	 * @param controller The action controller instance
	 * @param file The file to download
	 * @param expectedHash The SHA-256 hash recorded in the manifest, or null to skip the
	 *        integrity check. An integrity mismatch deletes the file and returns false.
	 * @return true if the file was downloaded and verified successfully.
	 */
	public boolean downloadFile(UpdateManager updateManager, ActionController controller, String file, String expectedHash) {
		String baseDir = null;
		
		// Updates to the launcher go to launcher base directory
		if (file.startsWith("app/") || file.startsWith("app\\")) {
			baseDir = App.getLauncherBaseDirectory();
		} else {
			baseDir = App.getGameDirectory();
		}
		
		// Use forward slash for compatibility. Windows accepts / but not vice versa.
		baseDir = baseDir.replace("\\", "/");
		
		// Remove the file if it exists, because it is outdated
		File f = new File(baseDir + "/" + file);
		// The old copy is removed before the download starts, so a failed download leaves no copy
		// of the file.
		if (f.exists()) {
			try {
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		// If the file is a directory, create the directory and return true
		if (file.charAt(file.length() - 1) == '/') {
			// A manifest path ending in '/' names a directory. The directory is created and
			// nothing is fetched.
			f.mkdirs();
			return true;
		}
		
		try {
			// Download the file from the server
			URL url = new URL(buildUrl(file));
			HttpURLConnection con;
			try {
				con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(30000); // Longer read timeout for large files
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			// This is -1 when the server sends no length. It is used only for the per-file
			// progress display.
			long completeFileSize = con.getContentLengthLong();
			
			// Create streams for reading and writing
			InputStream is = null;
			try {
				is = con.getInputStream();
			} catch (IOException e) {
				// Server returned an error code
				e.printStackTrace();
				return false;
			}
			BufferedInputStream in = new BufferedInputStream(is);
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(baseDir + "/" + file);
			} catch (FileNotFoundException e) {
				// Folder was not found. Create the folder and try again
				new File(f.getParent()).mkdirs();
				fos = new FileOutputStream(baseDir + "/" + file);
			}
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
			
			// Download the file
			byte[] data = new byte[1024];
			
			long downloadedFileSize = 0;
			int byteRead = 0;
			
			// Read the stream
			while((byteRead = in.read(data, 0, 1024)) >= 0) {
				// Add the bytes read to the buffer
				downloadedFileSize += byteRead;
				updateManager.setTotalFileSizesDownloaded(updateManager.getTotalFileSizesDownloaded() + byteRead);
				
				// Convert the byte counts to percentages
				final double downloadedPercent = (float) downloadedFileSize / completeFileSize * 100;
	            // Example: 524288 bytes downloaded out of a total of 2097152 gives 25.0%. The
	            // value is divided by 100 again for setProgress.
	            final double totalDownloadedPercent = (float) updateManager.getTotalFileSizesDownloaded() / updateManager.getTotalFileSizesToDownload() * 100;
	            // Copied into final locals so that the runLater lambda captures this chunk's
	            // values. One UI update is queued per 1024-byte chunk.
	            final long downloadedSoFar = downloadedFileSize;
	            
	            // Update the progress bar
	            Platform.runLater(()-> {
	            	controller.getIndividualProgressBar().setProgress(downloadedPercent / 100);
	            	controller.getIndividualProgressBarLabel().setText("Downloading: " + String.format("%.2f", downloadedPercent) + "% ( " + formatBytes(downloadedSoFar) + " / " + formatBytes(completeFileSize) + " )");
					controller.getTotalProgressBar().setProgress(totalDownloadedPercent / 100);
	            	controller.getTotalProgressBarLabel().setText("Total Progress: " + String.format("%.2f", totalDownloadedPercent) + "% ( " + formatBytes(updateManager.getTotalFileSizesDownloaded()) + " / " + formatBytes(updateManager.getTotalFileSizesToDownload()) + " )");
	            });
				
				// Write the bytes read to the file
				bout.write(data, 0, byteRead);
			}
			
			// Close the streams
			bout.close();
			// bout has already been closed, which flushes its buffer, so the hash below covers
			// every byte written.
			in.close();

			// Integrity check: recompute the downloaded bytes' SHA-256 and compare against
			// the manifest hash.
			if (expectedHash != null) {
				String actualHash = computeSha256(f);
				// The comparison ignores case, so upper- or lower-case hex in the manifest both
				// match the lower-case hex computed here.
				if (actualHash == null || !actualHash.equalsIgnoreCase(expectedHash)) {
					f.delete();
					System.err.println("Integrity check failed for " + file
							+ " (expected " + expectedHash + ", got " + actualHash + ")");
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Checks if a file needs to be downloaded by comparing its hash
	 * @param fileName The file name to check
	 * @param fileHash The SHA-256 hash to check against
	 * @return true if the file should be downloaded, false otherwise
	 */
	private boolean isFileOutdated(String fileName, String fileHash) {
		String baseDir = null;
		
		// Updates to the launcher go to the launcher base directory
		if (fileName.startsWith("app/") || fileName.startsWith("app\\")) {
			baseDir = App.getLauncherBaseDirectory();
		} else {
			baseDir = App.getGameDirectory();
		}
        
        // Use forward slash for compatibility. Windows accepts / but not vice versa.
        baseDir = baseDir.replace("\\", "/");
        
        // Get the file to check
        File f = new File(baseDir + "/" + fileName);
        
        // If file does not exist, it is outdated
        if (!f.exists()) {
            // A missing file always needs downloading.
            return true;
        }
        
        // If file is a directory, it is not outdated
        if (f.isDirectory()) {
        	// Directories have no hash to compare, so they always count as current.
        	return false;
        }
        
        try {
            // Compute file hash
            String currentHash = computeSha256(f);
            return !currentHash.equalsIgnoreCase(fileHash);
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            // Any hashing error counts as outdated, so the file is downloaded again.
            return true;
        }
    }
	
	/**
	 * Returns lower-case hex, two characters per byte, 64 characters in all. The file is read in 8
	 * KB chunks, so it is never loaded whole.
	 */
	private String computeSha256(File file) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            hexString.append(String.format("%02x", b));
        }
       return hexString.toString();
    }
	
	/**
	 * Example: app/x.jar on Windows maps to clientDownloadUrl +
	 * "/SeldeVia/windows/app/x.jar". Other paths map to clientDownloadUrl +
	 * "/SeldeVia/" + path. Backslashes in the path are kept unchanged.
	 */
	private static String buildUrl(String filePath) {
		// Determine OS
		String url = null;
		String os = System.getProperty("os.name").toLowerCase();
		
		// Build the URL
        if (filePath.startsWith("app/") || filePath.startsWith("app\\")) {
        	// Launcher files: app/platform/filepath
        	if (os.contains("windows")) {
                url = App.clientDownloadUrl + "/SeldeVia/windows" + "/" + filePath;
            } else if (os.contains("mac")) {
                url = App.clientDownloadUrl + "/SeldeVia/macos" + "/" + filePath;
            } else {
                url = App.clientDownloadUrl + "/SeldeVia/linux" + "/" + filePath;
            }
        } else {
        	// All other files: filepath
            url = App.clientDownloadUrl + "/SeldeVia/" + filePath;
        }
        
        return url;
	}
	
	/**
     * Format bytes into human readable format
     */
	private static String formatBytes(long bytes) {
		// Zero or a negative value returns "0", which also keeps log10 away from input that is not
		// positive.
		if (bytes <= 0) return "0";
		
		String[] units = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};
		// Example: for 1536 bytes, log10(1536)/log10(1024) is about 1.06, which truncates to 1 and
		// gives "1.5 kB".
		int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
