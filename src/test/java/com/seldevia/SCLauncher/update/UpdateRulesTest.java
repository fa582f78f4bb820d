/*
 * Tests the update rules apart from the view: parsing manifest lines into a path-to-hash map,
 * pruning files that already match from a work list, and refusing signatures that are missing,
 * empty or made with another key. The pruning test points user.dir at a temporary folder and
 * restores it afterwards.
 */
package com.seldevia.SCLauncher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the update check rests on: parsing the manifest, pruning current files and
 * refusing signatures.
 */
class UpdateRulesTest {

	@Test
	void parseHashFileKeepsOnlyLinesWithSeparator() {
		HashMap<String, String> list = new HashMap<>();
		// The expected map shows the rules: the trailing spaces and \r after ABC are trimmed, a
		// line without the separator is dropped, so is c.txt because no space follows the colon,
		// and the leading space of " dir/" is kept.
		new FileListBuilder().parseHashFile(list, "a/b.txt SHA256: ABC  \r\nno separator here\nc.txt SHA256:def\n dir/ SHA256: 0\n");
		assertEquals(Map.of("a/b.txt", "ABC", " dir/", "0"), list);
	}

	@Test
	void removeUpToDateFilesKeepsMissingAndChangedFiles(@TempDir Path game) throws Exception {
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", game.toString());
		try {
			Files.writeString(game.resolve("same.txt"), "same");
			Files.writeString(game.resolve("upper.txt"), "same");
			Files.writeString(game.resolve("changed.txt"), "changed");
			Files.createDirectory(game.resolve("dir"));
			String hash = "0967115f2813a3541eaef77de9d9d5773f1c0c04314b0bbfe4ff3b3b1c55b5d5";
			// upper.txt carries the same hash in upper case and is still pruned, so hashes compare
			// without regard to case; the directory entry is pruned as well.
			HashMap<String, String> files = new HashMap<>(Map.of("same.txt", hash, "upper.txt", hash.toUpperCase(),
					"changed.txt", hash, "missing.txt", hash, "dir", hash));
			// true means some entries still need updating; here the missing and the changed file
			// remain.
			assertTrue(new FileUpdater().removeUpToDateFiles(files));
			assertEquals(Map.of("changed.txt", hash, "missing.txt", hash), files);

			files.remove("missing.txt");
			Files.writeString(game.resolve("changed.txt"), "same");
			// Once every remaining entry matches a file on disk, the method returns false.
			assertFalse(new FileUpdater().removeUpToDateFiles(files));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void verifySignatureRefusesMissingAndForeignSignatures() throws Exception {
		byte[] data = "a.txt SHA256: 00\n".getBytes();
		// A freshly generated key gives a well-formed signature that the pinned key must still
		// refuse.
		PrivateKey otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
		Signature signer = Signature.getInstance("Ed25519");
		signer.initSign(otherKey);
		signer.update(data);
		// Null data, a null signature or an empty one each give false rather than an exception.
		assertFalse(SignatureVerifier.verifySignature(data, null));
		assertFalse(SignatureVerifier.verifySignature(null, new byte[64]));
		assertFalse(SignatureVerifier.verifySignature(data, new byte[0]));
		assertFalse(SignatureVerifier.verifySignature(data, signer.sign()));
	}
}
