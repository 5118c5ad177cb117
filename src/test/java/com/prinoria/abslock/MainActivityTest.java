/*
 * Exercises the files screen as a user would, each test starting from a fresh launch with an empty
 * file store. Host answers each file request in turn, so the request codes and suggested names
 * asserted here are the ones the screen must use: 10 to pick a file to encrypt, 11 for every save
 * and 12 to pick a file to decrypt. The tests cover the secure, portrait-only window and
 * navigation, password generation, the show and text-mode toggles, round trips for files and typed
 * text, failure and cancel paths that must save nothing, sharing, and the menu's stored password.
 */
package com.prinoria.abslock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.design.widget.BottomNavigationView;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private EditText passBox;
    private EditText textBox;

    @Before
    public void launch() {
        main = Host.launch();
        passBox = main.findViewById(R.id.pass_box);
        textBox = main.findViewById(R.id.text_box);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void launcherOpensFilesScreenAndBarOpensPasswordScreen() {
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_files, navigation.getSelectedItemId());
        // FLAG_SECURE must be among the window flags; the other flags are not checked.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        main.onBackPressed();
        // Back on this screen leaves the activity running, while moving to the password screen
        // finishes it.
        assertFalse(main.isFinishing());

        Host.navigate(main, R.id.navigation_password, passwordActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void generatesPasswordFromTheList() {
        click(R.id.generate_pass_btn);
        String password = passBox.getText().toString();
        assertTrue(password, password.length() >= 6 && password.length() <= 16);
        // Allows 6 to 16 characters from printable ASCII (space to tilde) less the double quote,
        // single quote, square brackets and backslash, using Java's class intersection syntax.
        assertTrue(password, password.matches("[ -~&&[^\"'\\[\\\\\\]]]+"));
    }

    @Test
    public void showPasswordAndTextModeToggle() {
        click(R.id.show_pass);
        assertFalse(passBox.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(R.id.show_pass);
        assertTrue(passBox.getTransformationMethod() instanceof PasswordTransformationMethod);

        assertEquals(View.GONE, textBox.getVisibility());
        click(R.id.txt_mode_btn);
        assertEquals(View.VISIBLE, textBox.getVisibility());
        click(R.id.txt_mode_btn);
        assertEquals(View.GONE, textBox.getVisibility());
    }

    @Test
    public void encryptsFileAndDecryptsItBack() {
        byte[] plain = "file body".getBytes(StandardCharsets.UTF_8);
        Host.files.put("notes.txt", plain);
        passBox.setText("secret");

        click(R.id.encrypt_file_btn);
        // Encrypting a file first asks for the source with request 10, then offers a save with
        // request 11.
        Host.pick(main, 10, "notes.txt");
        String encrypted = Host.save(main, 11);
        // The suggested name prefixes "encrypted_" and drops the source's extension.
        assertEquals("encrypted_notes", encrypted);
        // The 9-byte body must come back as exactly 32 bytes.
        assertEquals(32, Host.files.get(encrypted).length);
        assertNotEquals(new String(plain), new String(Host.files.get(encrypted)));

        click(R.id.decrypt_file_btn);
        Host.pick(main, 12, encrypted);
        String decrypted = Host.save(main, 11);
        // Decrypting picks with request 12 and suggests "decrypted_" ahead of the picked name.
        assertEquals("decrypted_encrypted_notes", decrypted);
        assertArrayEquals(plain, Host.files.get(decrypted));
    }

    @Test
    public void encryptsTextAndDecryptsIntoTextBox() {
        passBox.setText("secret");
        click(R.id.txt_mode_btn);
        textBox.setText("a note");

        // In text mode encrypting skips the pick and goes straight to saving the box's text.
        click(R.id.encrypt_file_btn);
        String encrypted = Host.save(main, 11);
        assertEquals("encrypted_text", encrypted);

        textBox.setText("");
        click(R.id.decrypt_file_btn);
        Host.pick(main, 12, encrypted);
        assertEquals("a note", textBox.getText().toString());
        // Decrypting in text mode fills the text box, and no save screen is started after the pick
        // is answered.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordOrCancelledPickSavesNothing() throws Exception {
        // The ciphertext is built here under a SHA-256 key of "right", so decrypting it with
        // "wrong" in the box must fail.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("right".getBytes(StandardCharsets.UTF_8));
        Host.files.put("secret", new AesCipher(key).encrypt(new byte[24]));
        passBox.setText("wrong");
        click(R.id.decrypt_file_btn);
        Host.pick(main, 12, "secret");
        // The failure must surface as a toast naming the pad, with no save started.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("pad"));
        assertNull(shadowOf(main).getNextStartedActivity());

        click(R.id.encrypt_file_btn);
        // The pick started by encrypt is cancelled with no data; the screen must then start
        // nothing more.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sharesSavedFile() {
        // Text mode with empty boxes still saves a file, which the share dialog then offers.
        click(R.id.txt_mode_btn);
        click(R.id.encrypt_file_btn);
        String encrypted = Host.save(main, 11);

        assertEquals(Host.uri(encrypted), Host.share(main).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void menuKeepsOnePasswordForBothScreens() {
        passBox.setText("kept");
        // memorize and get move the box's text to and from a store that both screens read.
        shadowOf(main).clickMenuItem(R.id.memorize);
        passBox.setText("");
        shadowOf(main).clickMenuItem(R.id.get);
        assertEquals("kept", passBox.getText().toString());

        passwordActivity password = Host.navigate(main, R.id.navigation_password, passwordActivity.class);
        shadowOf(password).clickMenuItem(R.id.get);
        // A password memorized on this screen is read back on the password screen.
        assertEquals("kept", ((EditText) password.findViewById(R.id.pass_box)).getText().toString());

        // forget from the files screen clears the store, so get afterwards puts an empty string in
        // the box.
        shadowOf(main).clickMenuItem(R.id.forget);
        shadowOf(main).clickMenuItem(R.id.get);
        assertEquals("", passBox.getText().toString());
    }
}
