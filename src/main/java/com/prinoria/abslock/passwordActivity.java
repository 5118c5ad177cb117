/*
 * Lets the user protect a typed password in two ways, an XOR key as long as the data (the otp
 * mode) and RSA with a 2048-bit key pair, by moving bytes between the text box and files picked or
 * created through the system document pickers. Each button stores its working bytes and a mode
 * string in fields and starts a picker. onActivityResult then continues the chain by request code:
 * 15 reads an input file, 16 reads a key file and fills the text box, 13 writes pendingOutput and
 * 14 writes pendingSecondary. Each encrypted payload begins with 8 random salt bytes that
 * decryption strips again. The options menu copies the text to or from PasswordStore.
 */
package com.prinoria.abslock;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class passwordActivity extends AppCompatActivity {

    EditText passwordBox;
    CheckBox showPassword;
    Intent pickFileIntent;
    Intent pickKeyIntent;
    Intent saveEncryptedIntent;
    Intent saveKeyIntent;
    /**
     * Bytes written to the first created document in request 13: the otp ciphertext, the
     * RSA-encrypted password or the PKCS#8 private key, depending on which step set it.
     */
    private byte[] pendingOutput;
    /**
     * Bytes written to the second created document in request 14, which follows 13 only in the otp
     * and rsa_keys modes: the pad key or the X.509 public key.
     */
    private byte[] pendingSecondary;
    /**
     * Selects which branch each request code takes: otp, rsa_keys, rsa_encr or rsa_decr, set by
     * the button that starts the chain. The same otp value serves both pad encryption and
     * decryption, and request 13 looks at it only to choose a file title.
     */
    String mode = "";
    /**
     * Holds the file read in request 15 until request 16 supplies the key to decrypt it.
     */
    private byte[] encryptedBytes;

    /**
     * Bottom bar handler: the files item closes this screen and opens MainActivity, the password
     * item is the current screen and is accepted without action, and any other id is refused by
     * returning false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            new BottomNavigationView.OnNavigationItemSelectedListener(){
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    switch(item.getItemId()) {
                        case R.id.navigation_files:
                            finish();
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            return true;
                        case R.id.navigation_password:
                            return true;
                    }
                    return false;
                }
            };

    /**
     * Looks up the display name of a content URI by querying the resolver and reading the
     * DISPLAY_NAME column of the first row. An empty cursor is closed and then raises
     * IllegalArgumentException, which shareFile does not catch.
     */
    private String getFileName(Uri uri) {
        final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            cursor.close();
            return result;
        } else {
            cursor.close();
            throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
        }
    }

    /**
     * Offers the saved document to other apps through a chooser, with a MIME type guessed from the
     * extension of the file's display name.
     */
    void shareFile(Uri uri){
        Intent intent = new Intent(Intent.ACTION_SEND);
        String mimeType = URLConnection.guessContentTypeFromName(getFileName(uri));
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Share the file"));
    }

    /**
     * Copies a stream into memory in reads of up to 1024 bytes until read returns -1; a 2500-byte
     * file, for example, can arrive as 1024, 1024 and 452 bytes. The caller closes the stream.
     */
    public byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (;;) {
            int n = inputStream.read(buf);
            if (n == -1) break;
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Continues each multi-step flow after a picker returns. A canceled picker leaves the fields
     * as they are and ends the chain. Any exception, whether from I/O, a malformed key or a cipher
     * failure, ends in the catch below as a toast showing its message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        try {
            switch (requestCode) {
                // Request 13 writes pendingOutput to the document just created. It then either
                // offers to share the RSA-encrypted file or, for otp and rsa_keys, asks for a
                // second document to receive pendingSecondary.
                case 13:
                    if (resultCode == RESULT_OK) {
                        final Uri uri = data.getData();

                        OutputStream outputStream = getContentResolver().openOutputStream(uri);
                        try {
                            outputStream.write(pendingOutput);
                        } finally {
                            outputStream.close();
                        }
                        // The pending buffer is replaced only after the write succeeds, so a
                        // failed write leaves it in place.
                        pendingOutput = new byte[] {0};

                        // Only rsa_encr ends here, since that flow produces a single file. uri is
                        // final so that the dialog's share button can reach it after this method
                        // returns.
                        if (mode.equals("rsa_encr")) {
                            Toast.makeText(this, "Successfully!", Toast.LENGTH_LONG).show();
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(
                                    "Do you want to share the encrypted password?" +
                                            "\nNote: Some apps do not support encrypted file or some files format")
                                    .setCancelable(true)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            shareFile(uri);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.setTitle("File sharing");
                            alert.show();
                        } else {
                            // The second save uses a MIME type guessed from a .txt name and a
                            // title naming the key kind.
                            saveKeyIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            String mimeType = URLConnection.guessContentTypeFromName("file.txt");
                            saveKeyIntent.setType(mimeType);

                            if (mode.equals("otp")) {
                                saveKeyIntent.putExtra(Intent.EXTRA_TITLE, "key_otp_password");
                            } else if (mode.equals("rsa_keys")) {
                                saveKeyIntent.putExtra(Intent.EXTRA_TITLE, "public_key_password");
                            }

                            startActivityForResult(saveKeyIntent, 14);
                        }
                    }
                    break;
                // Request 14 writes pendingSecondary, the second half of a two-file save. Only the
                // public key of an rsa_keys pair is offered for sharing; the pad key is not.
                case 14:
                    if (resultCode == RESULT_OK) {
                        final Uri uri = data.getData();

                        OutputStream outputStream = getContentResolver().openOutputStream(uri);
                        try {
                            outputStream.write(pendingSecondary);
                        } finally {
                            outputStream.close();
                        }
                        pendingSecondary = new byte[] {0};

                        Toast.makeText(this, "Successfully!", Toast.LENGTH_LONG).show();

                        if (mode.equals("rsa_keys")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(
                                    "Do you want to share the public key?" +
                                            "\nNote: Some apps do not support encrypted file or some files format")
                                    .setCancelable(true)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            shareFile(uri);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.setTitle("File sharing");
                            alert.show();
                        }
                    }
                    break;
                // Request 15 reads the picked file whole, and its role depends on mode. For otp
                // and rsa_decr it is ciphertext, and the flow continues to the key picker in
                // request 16. For rsa_encr it is a public key, and encryption happens at once.
                case 15:
                    if (resultCode == RESULT_OK) {
                        Uri encr_file = data.getData();

                        InputStream inputStream = getContentResolver().openInputStream(encr_file);
                        byte[] encr_bytes;
                        try {
                            encr_bytes = readAllBytes(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        // Both decryption modes keep the ciphertext in encryptedBytes and open the
                        // key picker. The mode values are distinct, so only one of the three
                        // branches runs.
                        if (mode.equals("otp")) {
                            Toast.makeText(this, "Select the key", Toast.LENGTH_LONG).show();
                            // The key file is read in request 16 and combined with this payload
                            // there.
                            encryptedBytes = encr_bytes;
                            pickKeyIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickKeyIntent.setType("*/*");
                            startActivityForResult(pickKeyIntent, 16);
                        }

                        if (mode.equals("rsa_decr")) {
                            Toast.makeText(this, "Select the private key", Toast.LENGTH_LONG).show();
                            encryptedBytes = encr_bytes;
                            pickKeyIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickKeyIntent.setType("*/*");
                            startActivityForResult(pickKeyIntent, 16);
                        }

                        // The password is encrypted with the public key parsed from the picked
                        // file as X.509 bytes, the form the generate button saves. PKCS#1 padding
                        // uses 11 bytes of each block, so a 2048-bit key fits at most 245 bytes.
                        // The 8 salt bytes leave 237 UTF-8 bytes for the password, and anything
                        // longer makes doFinal throw.
                        if (mode.equals("rsa_encr")) {
                            // get bytes from text
                            byte[] plain_bytes = passwordBox.getText().toString().getBytes(StandardCharsets.UTF_8);
                            // create random salt bytes
                            byte[] salt_bytes = AesCipher.randomBytes(8);
                            // create padded bytes to encrypt
                            byte[] plain_padded_bytes = Arrays.copyOf(salt_bytes, salt_bytes.length + plain_bytes.length);
                            // The salt goes first and the password after it at offset 8, which is
                            // where decryption cuts.
                            System.arraycopy(plain_bytes, 0, plain_padded_bytes, salt_bytes.length, plain_bytes.length);
                            // convert to public key
                            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encr_bytes));
                            // encrypt with public key
                            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

                            // The ciphertext is as long as the key modulus, 256 bytes for a
                            // 2048-bit key, whatever the password length.
                            pendingOutput = cipher.doFinal(plain_padded_bytes);

                            saveEncryptedIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            String mimeType = URLConnection.guessContentTypeFromName("file.txt");
                            saveEncryptedIntent.setType(mimeType);
                            saveEncryptedIntent.putExtra(Intent.EXTRA_TITLE, "encrypted_rsa_password");

                            startActivityForResult(saveEncryptedIntent, 13);
                        }
                    }
                    break;
                // Request 16 reads the key file and recovers the salted plaintext from
                // encryptedBytes. For otp it combines the ciphertext with the pad key; for
                // rsa_decr it decrypts with a PKCS#8 private key.
                case 16:
                    if (resultCode == RESULT_OK) {

                        Uri key_file = data.getData();
                        InputStream inputStream = getContentResolver().openInputStream(key_file);
                        byte[] key_bytes;
                        try {
                            key_bytes = readAllBytes(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        byte[] result_bytes;

                        if (mode.equals("otp")) {
                            // Pairs the ciphertext with the pad key saved alongside it in the
                            // encryption flow, where both had the same length.
                            result_bytes = AesCipher.xor(encryptedBytes, key_bytes);
                        } else if (mode.equals("rsa_decr")) {
                            // The private key file must hold PKCS#8 bytes, as the generate button
                            // writes them; a file that is not such a key makes generatePrivate
                            // throw.
                            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key_bytes));
                            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            cipher.init(Cipher.DECRYPT_MODE, privateKey);
                            result_bytes = cipher.doFinal(encryptedBytes);
                        } else {
                            result_bytes = new byte[] {0};
                        }

                        // The stored ciphertext is replaced before the result is used. The first 8
                        // bytes cut off below are the salt prepended at encryption. A result
                        // shorter than 8 bytes, such as the one-byte fallback above, makes
                        // copyOfRange throw and ends in the catch.
                        encryptedBytes = new byte[] {0};

                        // convert result to byte array without salt
                        byte[] result_without_salt = Arrays.copyOfRange(result_bytes, 8, result_bytes.length);
                        // write the decrypted password to text box
                        passwordBox.setText(new String(result_without_salt));

                        Toast.makeText(this, "Successfully!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back does nothing on this screen; the bottom navigation is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while
        // passwords are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_password);
        setTheme(R.style.AppTheme);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        // Marking the password item selected runs the listener, which accepts it without
        // navigating.
        navigation.setSelectedItemId(R.id.navigation_password);

        Button encrBtn = findViewById(R.id.encrypt_otp_btn);
        Button decrBtn = findViewById(R.id.decrypt_otp_btn);
        Button genrsaBtn = findViewById(R.id.generate_rsa_btn);
        Button encrrsaBtn = findViewById(R.id.encrypt_rsa_btn);
        Button decrrsaBtn = findViewById(R.id.decrypt_rsa_btn);
        showPassword = findViewById(R.id.show_pass);
        passwordBox = findViewById(R.id.pass_box);

        // The check box switches the box between plain text and masked characters.
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (showPassword.isChecked()) {
                    passwordBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // Pad encryption combines a salted copy of the password with a random key of the same
        // length. A 3-byte password, for example, gives 11-byte data, an 11-byte key and an
        // 11-byte ciphertext.
        encrBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    // get bytes from text
                    byte[] plain_bytes = passwordBox.getText().toString().getBytes(StandardCharsets.UTF_8);
                    // create random salt bytes
                    byte[] salt_bytes = AesCipher.randomBytes(8);
                    // create padded bytes to encrypt
                    byte[] to_encrypt_bytes = Arrays.copyOf(salt_bytes, salt_bytes.length + plain_bytes.length);
                    System.arraycopy(plain_bytes, 0, to_encrypt_bytes, salt_bytes.length, plain_bytes.length);
                    // create key bytes
                    byte[] key = AesCipher.randomBytes(to_encrypt_bytes.length);
                    // encrypt bytes
                    byte[] encrtBytes = AesCipher.xor(to_encrypt_bytes, key);

                    // Both outputs are staged before the first save dialog opens. Request 13
                    // writes the ciphertext and then chains to request 14 for the key.
                    pendingOutput = encrtBytes;
                    pendingSecondary = key;
                    mode = "otp";

                    saveEncryptedIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    String mimeType = URLConnection.guessContentTypeFromName("file.txt");
                    saveEncryptedIntent.setType(mimeType);
                    saveEncryptedIntent.putExtra(Intent.EXTRA_TITLE, "encrypted_otp_password");
                    startActivityForResult(saveEncryptedIntent, 13);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The decrypt buttons only set mode and open a picker for request 15; all reading and
        // decryption happens in onActivityResult.
        decrBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    Toast.makeText(getApplicationContext(), "Select the encrypted password", Toast.LENGTH_LONG).show();
                    mode = "otp";
                    pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickFileIntent.setType("*/*");
                    startActivityForResult(pickFileIntent, 15);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A new 2048-bit RSA pair is generated on the UI thread. The private key is saved first
        // through request 13 and the public key second through request 14.
        genrsaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                    keyPairGenerator.initialize(2048);

                    KeyPair pair = keyPairGenerator.genKeyPair();
                    PublicKey publicKey = pair.getPublic();
                    PrivateKey privateKey = pair.getPrivate();

                    // getEncoded gives the private key in PKCS#8 form and the public key in X.509
                    // form, the formats that requests 16 and 15 parse back.
                    pendingOutput = privateKey.getEncoded();
                    pendingSecondary = publicKey.getEncoded();
                    mode = "rsa_keys";

                    saveEncryptedIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    String mimeType = URLConnection.guessContentTypeFromName("file.txt");
                    saveEncryptedIntent.setType(mimeType);
                    saveEncryptedIntent.putExtra(Intent.EXTRA_TITLE, "private_key_password");
                    startActivityForResult(saveEncryptedIntent, 13);

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // RSA encryption starts by picking the public key file. The password is read from the box
        // later, when request 15 returns.
        encrrsaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    Toast.makeText(getApplicationContext(), "Select the public key", Toast.LENGTH_LONG).show();
                    mode = "rsa_encr";
                    pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickFileIntent.setType("*/*");
                    startActivityForResult(pickFileIntent, 15);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        decrrsaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    Toast.makeText(getApplicationContext(), "Select the encrypted password", Toast.LENGTH_LONG).show();
                    mode = "rsa_decr";
                    pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickFileIntent.setType("*/*");
                    startActivityForResult(pickFileIntent, 15);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Menu items copy the box into PasswordStore, load it back, or clear the store. Each of the
     * three ends with the same toast, and other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.memorize:
                PasswordStore.setPassword(passwordBox.getText().toString());
                break;

            case R.id.get:
                passwordBox.setText(PasswordStore.getPassword());
                break;

            case R.id.forget:
                PasswordStore.clear();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        Toast.makeText(this, "Successfully!", Toast.LENGTH_LONG).show();
        return true;
    }
}
