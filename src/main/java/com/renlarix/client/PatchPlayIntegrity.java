/*
 * Obtains a Play Integrity standard token bound to a request hash, taking a JSON object with
 * project and hash and returning JSON of kind play with the token. The prepared token provider is
 * cached per cloud project number in static fields, and the method is synchronized so the cache is
 * touched by one thread at a time.
 */
package com.renlarix.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Play Integrity token bound to a request hash. */
final class PatchPlayIntegrity {
	private static StandardIntegrityManager.StandardIntegrityTokenProvider provider;
	private static long providerProject;

	private PatchPlayIntegrity() {
	}

	static synchronized String attest(Context context, byte[] requestData) throws Exception {
		// Tasks.await blocks the calling thread, so the main thread is refused.
		if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("PLAY_ATTESTATION_REQUIRES_WORKER");
		JSONObject request = new JSONObject(new String(requestData, StandardCharsets.UTF_8));
		long project = request.getLong("project");
		String hash = request.getString("hash");
		// The hash must be exactly 64 lowercase hexadecimal characters.
		if (project <= 0 || !hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("PLAY_ATTESTATION_REQUEST_INVALID");
		try {
			// A cached provider is reused only for the same project number; a different project
			// prepares a new one.
			if (provider == null || providerProject != project) {
				provider = Tasks.await(IntegrityManagerFactory.createStandard(context).prepareIntegrityToken(
					StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(project).build()), 60, TimeUnit.SECONDS);
				providerProject = project;
			}
			String token = Tasks.await(provider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(hash).build()), 30, TimeUnit.SECONDS).token();
			return new JSONObject().put("kind", "play").put("token", token).toString();
		} catch (Exception requestFailure) {
			// Any failure, including an await timeout, drops the cached provider so the next call
			// prepares a fresh one.
			provider = null;
			throw requestFailure;
		}
	}
}
