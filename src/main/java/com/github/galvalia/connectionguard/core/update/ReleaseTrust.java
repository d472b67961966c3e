/*
 * Holds the release public keys bundled in the jar and checks a detached signature over a
 * downloaded release index against them. pinned reads the PEM resource, fromPem turns each PEM
 * block into an EC key, and the constructor rejects a list outside one to four keys or any key not
 * on P-256. verify then bounds its inputs, Base64-decodes the signature and tries each key in
 * turn. It returns on the first key that confirms the signature and throws UpdateProblem
 * otherwise. The key list never changes after construction.
 */
package com.github.galvalia.connectionguard.core.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The trust anchor of the updater: one to four EC P-256 public keys
 * bundled in the jar. A release index is accepted if any of them
 * confirms its signature.
 */
public final class ReleaseTrust {

    /** The bundled resource. */
    static final String RESOURCE = "/connectionguard-release-keys.pem";
    /**
     * Captures the Base64 body between the markers. The character class also admits whitespace so
     * that wrapped lines match, and that whitespace is stripped before decoding.
     */
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN PUBLIC KEY-----([A-Za-z0-9+/=\\s]+)-----END PUBLIC KEY-----");

    private final List<PublicKey> keys;

    ReleaseTrust(List<PublicKey> keys) {
        if (keys.isEmpty() || keys.size() > 4) {
            throw new IllegalArgumentException("Release trust needs one to four keys.");
        }
        for (PublicKey key : keys) {
            check(key);
        }
        // Copied into an unmodifiable list, so later changes to the caller's list have no effect
        // on the trusted keys.
        this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
    }

    /** The keys bundled in this jar. */
    public static ReleaseTrust pinned() {
        try (InputStream stream = ReleaseTrust.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IOException();
            }
            // The resource must fit in 8192 bytes. The loop ends at end of stream or when the
            // buffer is full, because a read of length 0 returns 0. The single extra read then
            // fails the load if any byte remains beyond the buffer.
            byte[] bytes = new byte[8192];
            int count = 0;
            int read;
            while ((read = stream.read(bytes, count, bytes.length - count)) > 0) {
                count += read;
            }
            if (stream.read() != -1) {
                throw new IOException();
            }
            return fromPem(new String(bytes, 0, count, StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException unavailable) {
            // RuntimeException is caught as well, so an unparsable key or a bad key count from
            // fromPem or the constructor also ends here as IllegalStateException.
            throw new IllegalStateException("Bundled release trust keys are invalid.");
        }
    }

    /** Parses the PEM public keys in the given text. */
    static ReleaseTrust fromPem(String pem) {
        List<PublicKey> keys = new ArrayList<>();
        Matcher matcher = PEM.matcher(pem);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            // Text with no PEM block leaves the list empty, which the constructor rejects.
            while (matcher.find()) {
                keys.add(keyFactory.generatePublic(new X509EncodedKeySpec(
                        Base64.getDecoder().decode(matcher.group(1).replaceAll("\\s", "")))));
            }
        } catch (GeneralSecurityException | IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Invalid release key.");
        }
        return new ReleaseTrust(keys);
    }

    /**
     * Checks the signature over exactly these bytes.
     *
     * @param index            the release index as it was downloaded
     * @param encodedSignature the Base64-encoded signature
     * @throws UpdateProblem   if no key confirmed it
     */
    public void verify(byte[] index, byte[] encodedSignature) throws IOException {
        // Caps the index at 256 << 10 = 262144 bytes and the encoded signature at 256 bytes before
        // any decoding.
        if (index == null || index.length == 0 || index.length > ReleaseIndex.MAX_BYTES
                || encodedSignature == null || encodedSignature.length == 0
                || encodedSignature.length > 256) {
            throw new UpdateProblem("update.problem.signature");
        }
        byte[] signature;
        try {
            // trim drops surrounding whitespace, such as a trailing newline in the signature file,
            // before decoding.
            signature = Base64.getDecoder()
                    .decode(new String(encodedSignature, StandardCharsets.US_ASCII).trim());
        } catch (IllegalArgumentException invalid) {
            throw new UpdateProblem("update.problem.signature");
        }
        // Length bounds for a DER-encoded ECDSA P-256 signature.
        if (signature.length < 64 || signature.length > 80) {
            throw new UpdateProblem("update.problem.signature");
        }
        for (PublicKey key : keys) {
            try {
                // Each key gets a fresh Signature. Any exception from one key counts as a failed
                // match, and the next key is tried.
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(key);
                verifier.update(index);
                if (verifier.verify(signature)) {
                    return;
                }
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // Falls through, as if false.
            }
        }
        throw new UpdateProblem("update.problem.signature");
    }

    /** The P-256 parameters, down to the generator and cofactor. */
    private static void check(PublicKey key) {
        try {
            if (!(key instanceof ECPublicKey)) {
                throw new GeneralSecurityException();
            }
            // Builds the reference secp256r1 parameters from the platform provider and compares
            // every field, so a key on any other curve is refused.
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec expected = p.getParameterSpec(ECParameterSpec.class);
            ECParameterSpec actual = ((ECPublicKey) key).getParams();
            if (!actual.getCurve().equals(expected.getCurve())
                    || !actual.getGenerator().equals(expected.getGenerator())
                    || !actual.getOrder().equals(expected.getOrder())
                    || actual.getCofactor() != expected.getCofactor()) {
                throw new GeneralSecurityException();
            }
        } catch (GeneralSecurityException invalid) {
            throw new IllegalArgumentException("Release keys must be ECDSA P-256.");
        }
    }
}
