package com.seldevia.SCLauncher.update;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies Ed25519 signatures against a public key pinned into the launcher.
 */
public final class SignatureVerifier {

	/**
	 * Pinned Ed25519 public key as an X.509 {@code SubjectPublicKeyInfo} DER, Base64
	 * encoded.
	 */
	private static final String publicKey = "MCowBQYDK2VwAyEAkL/y0JGQJQBRLDoTrCaxl1Yu3XaiohPx0QV46ARgps4=";

	/**
	 * This is a static utility and cannot be instantiated.
	 */
	private SignatureVerifier() {}

	/**
	 * @return true only if {@code signature} is a valid Ed25519 signature of {@code data}
	 *         made with the private key matching the pinned public key. Fails closed: any
	 *         missing input, malformed signature, or crypto error returns false.
	 */
	public static boolean verifySignature(byte[] data, byte[] signature) {
		// Null data, a null signature or an empty signature is rejected before any key handling.
		if (data == null || signature == null || signature.length == 0) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.getDecoder().decode(publicKey);
			// The key is rebuilt on every call. A runtime without Ed25519 raises a
			// GeneralSecurityException here, and the method returns false.
			PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(signature);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return false;
		}
	}
}
