/*
 * Tests the installation key and the Play Integrity token path. PatchIdentity must keep one EC key
 * in AndroidKeyStore, export its public half as a JWK, and produce signatures that SunEC verifies.
 * PatchPlayIntegrity must be called off the main thread, must check the project and the hash
 * before calling the service, and must reuse one token provider per project until the providers
 * expire. ShadowIntegrityManagerFactory issues tokens of the form project.provider.hash, which the
 * tests split apart.
 */
package com.renlarix.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.renlarix.client.stubs.ShadowIntegrityManagerFactory;

import java.security.KeyStore;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installation identity in AndroidKeyStore and the Play Integrity token. */
@RunWith(RobolectricTestRunner.class)
public class PatchAttestationTest {
    /**
     * 64 lowercase hex characters; the upper-case form of the same hash is rejected.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void identityIsOneKeyThatSignsStatements() throws Exception {
        String publicKey = PatchIdentity.publicKey();
        assertEquals(publicKey, PatchIdentity.publicKey());
        JSONObject jwk = new JSONObject(publicKey);
        // 43 base64url characters without padding hold exactly 32 bytes, the size of one 256-bit
        // curve coordinate.
        assertEquals(43, jwk.getString("x").length());
        assertEquals(43, jwk.getString("y").length());
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        ECPublicKey key = (ECPublicKey) store.getCertificate("renlarix.patch.installation.sign.v1").getPublicKey();
        // The JWK's x, read as an unsigned big-endian integer, must equal the x of the key stored
        // under the alias, so the export comes from that same key.
        assertEquals(key.getW().getAffineX(), new java.math.BigInteger(1, Base64.decode(jwk.getString("x"), Base64.URL_SAFE)));

        String signature = PatchIdentity.sign("statement".getBytes(UTF_8));
        // 88 base64 characters decode to 64 bytes, the fixed r and s form that the P1363 verifier
        // below expects.
        assertEquals(88, signature.length());
        Signature check = Signature.getInstance("SHA256withECDSAinP1363Format", "SunEC");
        check.initVerify(key);
        check.update("statement".getBytes(UTF_8));
        assertTrue(check.verify(Base64.decode(signature, Base64.DEFAULT)));
    }

    @Test
    public void identityRefusesOversizedStatementsAndCannotAttestASoftwareKey() throws Exception {
        // One byte over 2 MiB is refused, and attest takes exactly 32 bytes. Under Robolectric the
        // key cannot be attested, so the result is the unsupported kind.
        assertThrows(IllegalArgumentException.class, () -> PatchIdentity.sign(new byte[2 * 1024 * 1024 + 1]));
        assertThrows(IllegalArgumentException.class, () -> PatchIdentity.attest(new byte[31]));
        assertEquals("{\"kind\":\"unsupported\"}", PatchIdentity.attest(new byte[32]));
    }

    /** The game calls attest from a worker thread. */
    private static String attest(long project, String hash) throws Exception {
        byte[] request = new JSONObject().put("project", project).put("hash", hash).toString().getBytes(UTF_8);
        try {
            // supplyAsync runs the call on the common pool, off the main thread, as attest
            // requires.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return new JSONObject(PatchPlayIntegrity.attest(RuntimeEnvironment.getApplication(), request)).getString("token");
                } catch (Exception failure) {
                    throw new IllegalStateException(failure.getMessage(), failure);
                }
            }).get();
        } catch (ExecutionException failure) {
            // Unwraps twice: ExecutionException holds the IllegalStateException thrown in the
            // lambda, and that holds the real failure.
            throw (Exception) failure.getCause().getCause();
        }
    }

    /** The stand-in's tokens read "project.provider.hash". */
    private static String provider(String token) {
        return token.split("\\.")[1];
    }

    @Test
    public void playTokenCarriesTheHashAndReusesTheProjectsProvider() throws Exception {
        // The same project keeps its provider while the hash in the token changes, and another
        // project gets a different provider.
        String first = attest(101, HASH);
        assertEquals("101", first.split("\\.")[0]);
        assertTrue(first.endsWith("." + HASH));
        String again = attest(101, HASH.replace('0', 'f'));
        assertTrue(again.endsWith(HASH.replace('0', 'f')));
        assertEquals(provider(first), provider(again));
        assertNotEquals(provider(first), provider(attest(202, HASH)));

        // After the providers expire, the first call fails and the next one builds a new provider
        // and succeeds.
        ShadowIntegrityManagerFactory.expireProviders();
        assertThrows(Exception.class, () -> attest(202, HASH));
        assertTrue(attest(202, HASH).startsWith("202."));
    }

    @Test
    public void playRequestsAreCheckedBeforeTheService() {
        // On the test's main thread the call is refused before the request is checked, even though
        // "{}" is itself invalid.
        assertEquals("PLAY_ATTESTATION_REQUIRES_WORKER", assertThrows(IllegalStateException.class,
                () -> PatchPlayIntegrity.attest(RuntimeEnvironment.getApplication(), "{}".getBytes(UTF_8))).getMessage());
        // Project 0 and an upper-case hash both fail the request check before the service is
        // called.
        assertEquals("PLAY_ATTESTATION_REQUEST_INVALID", assertThrows(IllegalArgumentException.class, () -> attest(0, HASH)).getMessage());
        assertEquals("PLAY_ATTESTATION_REQUEST_INVALID",
                assertThrows(IllegalArgumentException.class, () -> attest(101, HASH.toUpperCase())).getMessage());
    }
}
