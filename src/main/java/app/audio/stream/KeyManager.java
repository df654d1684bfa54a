/*
 * Provides per-scope AES data keys for the block cache and relays authorization requests to the
 * main handler. keyFor keeps each data key in a 64-byte file in the no-backup files directory,
 * sealed with AES-GCM under a per-scope key held in the Android key store, and caches the
 * unwrapped key in the plugin's dataKeys map. requestAuthorization blocks its caller until the
 * latch handed to a posted BridgeTask opens, so a call made on the handler's own thread would only
 * end at the timeout.
 */
package app.audio.stream;

import android.security.keystore.KeyGenParameterSpec;
import android.system.ErrnoException;
import android.system.Os;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import bridge.BridgeTask;

public final class KeyManager {
   public final SmartAudioCachePlugin plugin;

   public KeyManager(SmartAudioCachePlugin plugin) {
      this.plugin = plugin;
   }

   // Returns the data key of a scope; it is kept on disk wrapped by a key in the Android key store.
   // Synchronized, so concurrent first requests for a scope create one key and one key file.
   public synchronized SecretKey keyFor(String scope) throws ErrnoException, IOException, InvalidAlgorithmParameterException,
         InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
         UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
         NoSuchPaddingException {
      ConcurrentHashMap cache = this.plugin.dataKeys;
      // A cache hit skips both the key store and the disk.
      SecretKey key = (SecretKey) cache.get(scope);
      if (key == null) {
         String alias = "divan_smart_audio_v1_" + scope;
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         keyStore.load(null);
         // Uses no password; the result is null when no key has that alias yet, and then a new one
         // is generated.
         SecretKey wrappingKey = (SecretKey) keyStore.getKey(alias, null);
         if (wrappingKey == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Generated inside the Android key store as 256-bit AES for GCM without padding, with
            // no user authentication required.
            generator.init(new KeyGenParameterSpec.Builder(alias, 3).setKeySize(256).setBlockModes("GCM")
                  .setEncryptionPaddings("NoPadding").setUserAuthenticationRequired(false).build());
            wrappingKey = generator.generateKey();
         }

         // Files in the no-backup directory are excluded from Android's automatic backup.
         File keyDir = new File(this.plugin.context.getNoBackupFilesDir(), "smart_audio_keys_v2");
         if (!keyDir.exists() && !keyDir.mkdirs()) {
            throw new IOException("Cache key storage unavailable");
         }

         File keyFile = new File(keyDir, scope + ".key");
         // Binds the wrapped key to its scope, so a key file copied under another scope's name
         // fails the tag check.
         byte[] associated = ("divan-smart-data-key-v2:" + scope)
               .getBytes(StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         byte[] raw;
         if (keyFile.exists()) {
            byte[] nonce = new byte[12];
            byte[] wrapped = new byte[48];
            try (DataInputStream stream = new DataInputStream(new FileInputStream(keyFile))) {
               // The file must be exactly 64 bytes: 4 magic bytes, a 12-byte nonce and 48 wrapped
               // bytes, which are the 32-byte key plus a 16-byte tag.
               if (stream.readInt() != 1145787186 || keyFile.length() != 64L) {
                  throw new IOException("Invalid wrapped cache key");
               }
               stream.readFully(nonce);
               stream.readFully(wrapped);
            }
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(associated);
            // Throws if the tag does not verify, for example when the file was altered or the
            // key-store key was regenerated.
            raw = cipher.doFinal(wrapped);
         } else {
            // First use of a scope: a fresh random 32-byte key.
            raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            // No nonce is passed, so the provider picks one; getIV reads it back for the file.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey);
            cipher.updateAAD(associated);
            byte[] wrapped = cipher.doFinal(raw);
            File temp = new File(keyDir, scope + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(temp);
                  DataOutputStream out = new DataOutputStream(stream)) {
               out.writeInt(1145787186);
               out.write(cipher.getIV());
               out.write(wrapped);
               out.flush();
               stream.getFD().sync();
            }
            // Renamed into place only after the sync, so the key file appears only when complete.
            Os.rename(temp.getPath(), keyFile.getPath());
         }

         key = new SecretKeySpec(raw, "AES");
         // SecretKeySpec holds its own copy of the bytes, so clearing raw leaves the key usable.
         Arrays.fill(raw, (byte) 0);
         cache.put(scope, key);
      }

      return key;
   }

   // Asks the main thread for an authorization and waits up to 45 seconds for the answer.
   public String requestAuthorization(String trackId, String scope, boolean refresh, String version) throws IOException {
      CountDownLatch done = new CountDownLatch(1);
      // A one-slot array is passed to the posted task with the latch; it is read only after the
      // latch opens.
      String[] result = {null};
      HashMap payload = new HashMap();
      payload.put("track_id", trackId);
      payload.put("scope", scope);
      payload.put("refresh", refresh);
      payload.put("version", version);
      this.plugin.mainHandler.post(new BridgeTask(this.plugin, payload, result, done, 4));

      try {
         if (done.await(45L, TimeUnit.SECONDS)) {
            String authorization = result[0];
            // A null answer is treated like a timeout.
            if (authorization != null) {
               return authorization;
            }
         }
         throw new IOException("Audio authorization unavailable");
      } catch (InterruptedException e) {
         // Restores the interrupt flag before turning the interruption into an I/O error.
         Thread.currentThread().interrupt();
         throw new InterruptedIOException("Authorization cancelled");
      }
   }
}
