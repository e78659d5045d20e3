/*
 * Handles the result of the first biometric prompt while stored entries are moved from backup
 * preferences to a new cipher. On success it builds a storage cipher from the cipher given at
 * construction, decrypts every backup entry with it, fetches the current cipher, and starts a
 * second authentication. That second step gets a ReencryptCallback holding this callback, the
 * current cipher, the decrypted map and the storage cipher. Every failure, the prompt's or any
 * later step's, is logged and handed to the reporter rather than thrown.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.crypto.CipherFactory;
import app.crypto.StorageCipher;

import java.util.HashMap;

import javax.crypto.Cipher;

public final class MigrationCallback implements AuthCallback {
    public final CommandResponseTask storage;
    public final Cipher cipher;
    public final SharedPreferences backupPrefs;
    public final SharedPreferences prefs;
    public final KeyHelper keyHelper;
    public final com.apm.insight.a_2 reporter;

    public MigrationCallback(CommandResponseTask storage, Cipher cipher, SharedPreferences backupPrefs, SharedPreferences prefs, KeyHelper keyHelper, com.apm.insight.a_2 reporter) {
        this.storage = storage;
        this.cipher = cipher;
        this.backupPrefs = backupPrefs;
        this.prefs = prefs;
        this.keyHelper = keyHelper;
        this.reporter = reporter;
    }

    @Override
    public final void onFailure(Exception error) {
        Log.e("FlutterSecureStorage", "First biometric authentication failed for migration", error);
        Exception cancelled = new Exception("Migration cancelled: First biometric authentication failed", error);
        this.reporter.a(cancelled);
    }

    @Override
    public final void onSuccess(Object result) {
        com.valdetec.flutter_inappwebview_android.webview.a_2.m(result);

        try {
            CommandResponseTask storage = this.storage;
            Log.d("FlutterSecureStorage", "Step 2/8: Decrypting all data from _BACKUP with saved biometric cipher...");
            CipherFactory cipherFactory = this.storage.cipherFactory;
            Context context = this.storage.context;

            // Backup values are read with a storage cipher built from the cipher given at
            // construction, not from the current cipher fetched below.
            StorageCipher storageCipher = cipherFactory.createStorageCipher(context, this.cipher);

            HashMap data = storage.decryptAll(this.backupPrefs, storageCipher);

            // An empty map is only logged; the flow still goes on to the second authentication.
            if (data.isEmpty()) {
                Log.i("FlutterSecureStorage", "No data found in _BACKUP keys to migrate");
            } else {
                StringBuilder message = new StringBuilder();
                message.append("Found ");
                message.append(data.size());
                message.append(" items to migrate from _BACKUP keys");
                Log.i("FlutterSecureStorage", message.toString());
            }

            Log.d("FlutterSecureStorage", "Step 3/8: Getting current biometric cipher...");
            Cipher currentCipher = this.storage.cipherFactory.getCipherProvider(context).getCipher(context);
            // A null current cipher stops the flow before the second prompt; the exception is
            // caught below and reported.
            if (currentCipher == null) {
                throw new Exception("Failed to get current biometric cipher");
            }

            Log.i("FlutterSecureStorage", "Authenticating with NEW biometric cipher to encrypt data...");
            storage = this.storage;
            ReencryptCallback callback = new ReencryptCallback(this, currentCipher, data, storageCipher);
            storage.authenticate(currentCipher, callback);
        } catch (Exception e) {
            Log.e("FlutterSecureStorage", "Failed after first authentication", e);
            this.reporter.a(e);
        }

    }
}
