/*
 * Keeps one P-256 signing key per installation in AndroidKeyStore, creating it on first use, and
 * exposes it as a JWK public key, raw r||s signatures and a hardware attestation chain. Each
 * public method goes through store() first, so the key exists before it is read; store() is
 * synchronized, so two concurrent first calls cannot both generate it. attest creates a separate
 * temporary key carrying the challenge and deletes it afterwards, leaving the identity key
 * untouched.
 */
package com.renlarix.client;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Installation ECDSA P-256 identity kept in AndroidKeyStore. */
public final class PatchIdentity {
	/**
	 * Changing this alias makes store() generate a new key, and so a new identity.
	 */
	private static final String ALIAS = "renlarix.patch.installation.sign.v1";

	private PatchIdentity() {
	}

	private synchronized static KeyStore store() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore must be loaded with a null parameter before any entry can be queried.
		store.load(null);
		if (!store.containsAlias(ALIAS)) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
			generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
				.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
				.setDigests(KeyProperties.DIGEST_SHA256)
				.build());
			generator.generateKeyPair();
		}
		return store;
	}

	/**
	 * Converts a big-endian integer to exactly 32 bytes: a 33-byte toByteArray result with a
	 * leading sign byte keeps its last 32, and a 31-byte value gains one leading zero.
	 */
	private static byte[] coordinate(BigInteger value) {
		byte[] input = value.toByteArray(), output = new byte[32];
		int count = Math.min(input.length, output.length);
		System.arraycopy(input, input.length - count, output, output.length - count, count);
		return output;
	}

	/**
	 * URL-safe Base64 with no padding or line breaks, the form JWK coordinates take.
	 */
	private static String url64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
	}

	public static String publicKey() throws Exception {
		ECPublicKey key = (ECPublicKey)store().getCertificate(ALIAS).getPublicKey();
		// Built by hand with a fixed member order and no whitespace, so the same key yields the
		// same string on each call.
		return "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"" + url64(coordinate(key.getW().getAffineX())) + "\",\"y\":\"" + url64(coordinate(key.getW().getAffineY())) + "\"}";
	}

	/** Signs a statement and returns the raw r||s signature in Base64. */
	public static String sign(byte[] statement) throws Exception {
		// Statements over 2 MiB are refused before the keystore is opened.
		if (statement.length > 2 * 1024 * 1024) throw new IllegalArgumentException("PATCH_STATEMENT_TOO_LARGE");
		PrivateKey key = (PrivateKey)store().getKey(ALIAS, null);
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(key);
		signature.update(statement);
		// The DER checks require a SEQUENCE (0x30) with a one-byte length equal to the rest of the
		// array, then an INTEGER (0x02) holding r.
		byte[] der = signature.sign();
		if (der.length < 8 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2 || der[2] != 2) throw new IllegalStateException("PATCH_SIGNATURE_INVALID");
		int rLength = der[3] & 0xff, rStart = 4, rEnd = rStart + rLength;
		// r and s may each take 33 bytes, a 32-byte value plus a leading zero sign byte.
		if (rLength < 1 || rLength > 33 || rEnd + 2 > der.length || der[rEnd] != 2) throw new IllegalStateException("PATCH_SIGNATURE_INVALID");
		int sLength = der[rEnd + 1] & 0xff, sStart = rEnd + 2;
		// s must end exactly at the last byte, so no trailing data is accepted.
		if (sLength < 1 || sLength > 33 || sStart + sLength != der.length) throw new IllegalStateException("PATCH_SIGNATURE_INVALID");
		byte[] raw = new byte[64];
		// Both integers are read as unsigned and padded or trimmed to 32 bytes, giving a fixed
		// 64-byte r||s.
		byte[] r = coordinate(new BigInteger(1, Arrays.copyOfRange(der, rStart, rEnd)));
		byte[] s = coordinate(new BigInteger(1, Arrays.copyOfRange(der, sStart, sStart + sLength)));
		System.arraycopy(r, 0, raw, 0, 32);
		System.arraycopy(s, 0, raw, 32, 32);
		// Standard Base64 alphabet with padding, unlike the URL-safe form in publicKey.
		return Base64.encodeToString(raw, Base64.NO_WRAP);
	}

	/** Key attestation chain for a temporary key; reports unsupported when the identity is not in secure hardware. */
	public static String attest(byte[] challenge) throws Exception {
		if (challenge.length != 32) throw new IllegalArgumentException("PATCH_ATTESTATION_CHALLENGE_INVALID");
		KeyStore store = store();
		PrivateKey identity = (PrivateKey)store.getKey(ALIAS, null);
		KeyInfo info = (KeyInfo)KeyFactory.getInstance(identity.getAlgorithm(), "AndroidKeyStore").getKeySpec(identity, KeyInfo.class);
		// A software-backed identity returns this marker without creating a temporary key.
		if (!info.isInsideSecureHardware()) return "{\"kind\":\"unsupported\"}";
		// A random alias per call keeps concurrent calls from sharing an entry, since this method
		// itself is not synchronized.
		String temporaryAlias = "renlarix.patch.attest." + UUID.randomUUID();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
			generator.initialize(new KeyGenParameterSpec.Builder(temporaryAlias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
				.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
				.setDigests(KeyProperties.DIGEST_SHA256)
				.setAttestationChallenge(challenge)
				.build());
			generator.generateKeyPair();
			Certificate[] certificates = store.getCertificateChain(temporaryAlias);
			// A chain of fewer than two certificates is treated as no hardware attestation.
			if (certificates == null || certificates.length < 2) throw new IllegalStateException("PATCH_HARDWARE_ATTESTATION_UNAVAILABLE");
			JSONArray chain = new JSONArray();
			for (Certificate certificate : certificates) chain.put(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
			return new JSONObject().put("kind", "android-key-attestation").put("chain", chain).toString();
		} finally {
			// Runs on success and failure alike, so no temporary key is left in the store.
			if (store.containsAlias(temporaryAlias)) store.deleteEntry(temporaryAlias);
		}
	}
}
