/*
 * Exercises the password screen, reached through the bottom bar from a fresh launch whose file
 * store is empty. Each test drives a screen action, then answers its picks and saves in the order
 * the screen queues them: 13 and 14 for the first and second save, 15 and 16 for the first and
 * second pick. The tests cover one-time pad and RSA round trips, key generation and sharing,
 * errors for files that hold no key, cancelled requests, the show toggle, the shared password
 * store and navigation back to the files screen.
 */
package com.prinoria.abslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    private passwordActivity screen;
    private EditText passBox;

    @Before
    public void open() {
        screen = Host.navigate(Host.launch(), R.id.navigation_password, passwordActivity.class);
        passBox = screen.findViewById(R.id.pass_box);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * One click queues two saves; the private key must come first with 13, then the public key
     * with 14, since each save answers the head request.
     */
    private void generateKeys() {
        click(R.id.generate_rsa_btn);
        assertEquals("private_key_password", Host.save(screen, 13));
        assertEquals("public_key_password", Host.save(screen, 14));
    }

    @Test
    public void oneTimePadEncryptsAndDecryptsPassword() {
        passBox.setText("hunter2");
        click(R.id.encrypt_otp_btn);
        // The ciphertext is saved before the key.
        assertEquals("encrypted_otp_password", Host.save(screen, 13));
        assertEquals("key_otp_password", Host.save(screen, 14));
        // For the 7-character "hunter2" the saved pad must be 15 bytes.
        assertEquals(15, Host.files.get("key_otp_password").length);

        passBox.setText("");
        click(R.id.decrypt_otp_btn);
        // Decrypting picks the ciphertext with 15, then the pad with 16, and writes the result
        // into the password box.
        Host.pick(screen, 15, "encrypted_otp_password");
        Host.pick(screen, 16, "key_otp_password");
        assertEquals("hunter2", passBox.getText().toString());
    }

    @Test
    public void generatesRsaKeysAndSharesPublicKey() {
        generateKeys();
        // After key generation the share dialog offers the public key file.
        assertEquals(Host.uri("public_key_password"), Host.share(screen).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rsaEncryptsSharesAndDecryptsPassword() {
        generateKeys();
        passBox.setText("hunter2");
        click(R.id.encrypt_rsa_btn);
        // RSA encryption first picks a public key with 15, then saves the ciphertext with 13.
        Host.pick(screen, 15, "public_key_password");
        assertEquals("encrypted_rsa_password", Host.save(screen, 13));
        // The saved ciphertext must be exactly 256 bytes, and it is then offered for sharing.
        assertEquals(256, Host.files.get("encrypted_rsa_password").length);
        assertEquals(Host.uri("encrypted_rsa_password"), Host.share(screen).getParcelableExtra(Intent.EXTRA_STREAM));

        passBox.setText("");
        click(R.id.decrypt_rsa_btn);
        Host.pick(screen, 15, "encrypted_rsa_password");
        // Decryption picks the ciphertext with 15, then the private key with 16.
        Host.pick(screen, 16, "private_key_password");
        assertEquals("hunter2", passBox.getText().toString());
    }

    @Test
    public void fileThatIsNoKeyShowsError() {
        // Forty zero bytes are read as a key file to check that a non-key is turned away.
        Host.files.put("junk", new byte[40]);
        click(R.id.encrypt_rsa_btn);
        Host.pick(screen, 15, "junk");
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("key"));
        // A bad public key shows a toast mentioning a key and starts no save.
        assertNull(shadowOf(screen).getNextStartedActivity());

        passBox.setText("unchanged");
        click(R.id.decrypt_rsa_btn);
        Host.pick(screen, 15, "junk");
        Host.pick(screen, 16, "junk");
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("key"));
        // A failed decryption must leave the password box's text as it was.
        assertEquals("unchanged", passBox.getText().toString());
    }

    @Test
    public void cancelledPickOrSaveDoesNothing() {
        click(R.id.encrypt_otp_btn);
        // Each cancel answers the request the click just started, with no data; afterwards nothing
        // more may start and no file may be written.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        click(R.id.decrypt_otp_btn);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(Host.files.isEmpty());
    }

    @Test
    public void showPasswordMenuAndBarToFilesScreen() {
        click(R.id.show_pass);
        assertFalse(passBox.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(R.id.show_pass);
        assertTrue(passBox.getTransformationMethod() instanceof PasswordTransformationMethod);

        passBox.setText("kept");
        shadowOf(screen).clickMenuItem(R.id.memorize);
        // memorize writes the box's text to PasswordStore, the store the files screen reads as
        // well.
        assertEquals("kept", PasswordStore.getPassword());
        shadowOf(screen).clickMenuItem(R.id.forget);
        shadowOf(screen).clickMenuItem(R.id.get);
        assertEquals("", passBox.getText().toString());

        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        Host.navigate(screen, R.id.navigation_files, MainActivity.class);
        // Back leaves this screen running, while the bar's files item finishes it.
        assertTrue(screen.isFinishing());
    }
}
