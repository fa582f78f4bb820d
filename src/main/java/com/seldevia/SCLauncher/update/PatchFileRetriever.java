package com.seldevia.SCLauncher.update;

import com.seldevia.SCLauncher.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches manifests from the server root. Each manifest is accepted only with a valid detached
 * .sig file.
 */
public class PatchFileRetriever {

    /**
     * Downloads and authenticates the update hash files. A manifest is trusted only once
     * its Ed25519 signature verifies against the pinned public key. A file with no
     * signature sidecar, or a bad signature, is rejected.
     * @return the concatenated manifest content, or null if neither file was available.
     *         Throws a {@link SecurityException} on a signature failure.
     */
	public String fetchUpdateManifest() {
		// Get both files (neither is guaranteed to exist)
		String fileHashes = fetchVerifiedFile("fileHashes.txt");
		// Both fetches always run, so either manifest may be present on its own.
		String launcherHashes = fetchVerifiedFile(getLauncherHashFileName());
		
		// Return null if not available
		if (fileHashes == null && launcherHashes == null) {
			return null;
		}
		
        // Combine verified manifests
        StringBuilder sb = new StringBuilder();
        // The game manifest comes first, then the launcher manifest. A path in both keeps the
        // launcher hash, because later lines overwrite earlier ones when parsed. A newline after the
        // game manifest keeps its last line apart when the file does not end with one.
        if (fileHashes != null) sb.append(fileHashes).append('\n');
        if (launcherHashes != null) sb.append(launcherHashes);
        
        // Return manifests as a string
        return sb.toString();
	}

	/**
	 * Downloads {@code fileName} and its detached signature {@code fileName.sig}, and
	 * returns the content only if the signature verifies. Absent files return null; a
	 * present-but-unverifiable file throws a {@link SecurityException}.
	 */
	private String fetchVerifiedFile(String fileName) {
		byte[] content = downloadBytes(fileName);
		if (content == null) {
			return null; // file not published
		}
		byte[] signature = downloadBytes(fileName + ".sig");
		// A missing .sig arrives as null and fails verification. A manifest without a signature
		// therefore throws instead of being skipped.
		if (!SignatureVerifier.verifySignature(content, signature)) {
			throw new SecurityException("Signature verification failed for " + fileName
					+ " — refusing to trust the update manifest.");
		}
		// The text is decoded only after verification, so it comes from exactly the bytes that
		// were checked.
		return new String(content, StandardCharsets.UTF_8);
	}

	/** Downloads a file from the update server root as raw bytes, or null if it is not found. */
	private byte[] downloadBytes(String fileName) {
		// Any IOException, not only a missing file, is treated as the file being absent.
		try (InputStream stream = new URL(App.clientDownloadUrl + "/" + fileName).openStream()) {
			return stream.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
     * Determines the appropriate launcher hash file name based on current operating system.
     * 
     * @return File name of the operating system-specific hash file.
     */
	private String getLauncherHashFileName() {
		// Get the operating system name
		String os = System.getProperty("os.name").toLowerCase();
		
		// Find the appropriate preset file name
		if (os.contains("windows")) {
			// These names must match the OS split in FileUpdater.buildUrl. Any os.name without
			// "windows" or "mac" falls through to Linux.
			return "launcherHashes-windows.txt";
		} else if (os.contains("mac")) {
			return "launcherHashes-macos.txt";
		}
		
		// Return default (Linux)
		return "launcherHashes-linux.txt";
	}
}
