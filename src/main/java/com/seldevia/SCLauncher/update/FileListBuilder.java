package com.seldevia.SCLauncher.update;

import java.util.HashMap;

public class FileListBuilder {

    /**
     * Each manifest line has the form "<path> SHA256: <hex>". Lines without this separator are
     * skipped.
     */
    private static final String hashSeparator = " SHA256: ";

    /**
     * Takes the contents of a fileHashes.txt file and processes it into a HashMap
     * relating file path to SHA256 hash.
     * @param list The HashMap to record the values into
     * @param hashFile The fileHashes.txt to take information from
     */
    public void parseHashFile(HashMap<String, String> list, String hashFile) {
        // Split on newlines
        String[] lines = hashFile.split("\n");
        
        // Each line is a file and hash
        for (String line: lines) {
            // Find the separator between file name and hash
            int sepIndex = line.indexOf(hashSeparator);
            
            // If separator was found, parse the line
            if (sepIndex >= 0) {
                String filePath = line.substring(0, sepIndex);
                // Only the hash is trimmed. The path keeps any surrounding spaces.
                String fileHash = line.substring(sepIndex + hashSeparator.length()).trim();
                // A path listed twice keeps its last hash. Entries already in the map stay unless
                // they are overwritten.
                list.put(filePath, fileHash);
            }
        }
    }
}
