/*
 * Encrypts and decrypts files or typed text with a key derived from the password box, passing data
 * through Android's document picker in request-coded steps. Encrypting picks a file (code 10) or
 * takes the text, prepends 8 random bytes, encrypts, parks the result in pendingOutput and asks
 * for a save location (code 11). Decrypting picks a file (code 12), decrypts and drops the 8
 * leading bytes. It then shows the text or parks it for the same code 11 save, which relies on
 * pendingOutput having been set by an earlier step.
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    CheckBox showPassCheck;
    CheckBox textModeCheck;
    EditText passwordBox;
    EditText textBox;
    Intent getFileIntent;
    Intent decryptPickIntent;
    Intent createDocumentIntent;
    /**
     * Holds the bytes awaiting the code 11 save. It is set by encryptAndSave or the decrypt branch
     * just before the create-document request starts, and is read when that result arrives.
     */
    private byte[] pendingOutput;

    /**
     * Reads the display name from the first row of the provider's metadata for uri. An empty
     * result throws IllegalArgumentException, which onActivityResult's catch shows as a toast.
     */
    private String getFileName(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            cursor.close();
            return displayName;
        } else {
            cursor.close();
            throw new IllegalArgumentException("Can't obtain file name, cursor is empty");
        }
    }

    void shareFile(final Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String resultFileName = getFileName(uri);
        // The share type is guessed from the saved document's display name, not from the original
        // input file's name.
        shareIntent.setType(URLConnection.guessContentTypeFromName(resultFileName));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share the result"));
    }

    void encryptAndSave(byte[] data, String filename) {
        try {
            String password = passwordBox.getText().toString();

            MessageDigest md = MessageDigest.getInstance("SHA-256"); // set password/key length to 256 bit
            // The password's UTF-8 bytes are hashed once with SHA-256 to form the 32-byte AES key.
            // The same password always yields the same key, which lets the decrypt branch rebuild
            // it.
            byte[] key = md.digest(password.getBytes(StandardCharsets.UTF_8));
            // 8 random bytes go in front of the data before encryption. The decrypt branch strips
            // exactly 8 bytes, so both numbers must change together.
            int saltLength = 8; // set salt length
            byte[] salt = AesCipher.randomBytes(saltLength);
            // For example, 8 salt bytes plus 100 data bytes give a 108-byte array, with the salt
            // at indexes 0 to 7 and the data at 8 to 107.
            byte[] data_with_salt = Arrays.copyOf(salt, salt.length + data.length);
            System.arraycopy(data, 0, data_with_salt, salt.length, data.length); // prepend salt to data

            AesCipher cipher = new AesCipher(key);
            // The result is kept in the field because the write happens later, when the code 11
            // create-document result comes back.
            pendingOutput = cipher.encrypt(data_with_salt);

            createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            // Keeps the part before the first dot, so "report.final.pdf" becomes "report" and the
            // suggested title is "encrypted_report".
            String filenameWithoutExt = filename.split("\\.")[0];

            // The MIME type is still guessed from the full original name, e.g. text/plain for
            // "text.txt".
            createDocumentIntent.setType(URLConnection.guessContentTypeFromName(filename));
            createDocumentIntent.putExtra(Intent.EXTRA_TITLE, "encrypted_" + filenameWithoutExt);
            startActivityForResult(createDocumentIntent, 11);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the whole stream into memory 1024 bytes at a time until read returns -1. It does not
     * close the stream, so callers close it in finally.
     */
    public byte[] readStream(InputStream inputStream) throws IOException {
        int buffer_size = 1024;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[buffer_size];
        int count = -1;

        while ((count = inputStream.read(data)) != -1)
            outputStream.write(data, 0, count);

        return outputStream.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // 10 is a file picked for encryption, 11 is the location chosen for pendingOutput, and
            // 12 is a file picked for decryption. A non-OK result, such as the user cancelling,
            // does nothing.
            switch (requestCode) {
                case 10:
                    if (resultCode == RESULT_OK) {
                        Uri uri = data.getData();
                        String filename = getFileName(uri);
                        Toast.makeText(this, filename, Toast.LENGTH_LONG).show();
                        InputStream inputStream = getContentResolver().openInputStream(uri);

                        // get bytes of the file
                        byte[] contentBytes;
                        try {
                            contentBytes = readStream(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        // encryptAndSave launches the code 11 request, so this result chains into
                        // the save case.
                        encryptAndSave(contentBytes, filename);
                    }
                    break;
                case 11:
                    // save encrypted (or decrypted) data
                    if (resultCode == RESULT_OK) {
                        final Uri uri = data.getData();
                        OutputStream outputStream = getContentResolver().openOutputStream(uri);
                        try {
                            outputStream.write(pendingOutput);
                        } finally {
                            outputStream.close();
                        }
                        // Swaps the written bytes for a one-byte array so the field no longer
                        // refers to the saved content.
                        pendingOutput = new byte[]{0};

                        Toast.makeText(this, "Successfully!\n" + uri.getPath(), Toast.LENGTH_LONG).show();

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Do you want to share the file?\nNote: Some apps do not support encrypted file or some files format")
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    // The captured uri is the saved document, so sharing sends the
                                    // encrypted or decrypted output, not the picked input.
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        shareFile(uri);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setTitle("File sharing");
                        alert.show();
                    }
                    break;
                case 12:
                    if (resultCode == RESULT_OK) {
                        Uri uri = data.getData();
                        String filename = getFileName(uri);
                        Toast.makeText(this, filename, Toast.LENGTH_LONG).show();
                        InputStream inputStream = getContentResolver().openInputStream(uri);

                        byte[] contentBytes;
                        try {
                            contentBytes = readStream(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        String password = passwordBox.getText().toString();
                        MessageDigest md = MessageDigest.getInstance("SHA-256"); // set password/key length to 256 bit
                        // The key is rebuilt from the current password box exactly as in
                        // encryptAndSave, so decrypting needs the password used to encrypt.
                        byte[] key = md.digest(password.getBytes(StandardCharsets.UTF_8));

                        AesCipher cipher = new AesCipher(key);
                        // A wrong password, or a file not produced by encryptAndSave, can make
                        // decrypt throw; the outer catch shows the message.
                        byte[] decrypted_with_salt = cipher.decrypt(contentBytes);
                        // Drops the 8 prepended bytes, so 108 decrypted bytes become bytes 8 to
                        // 107, the original 100. Fewer than 8 bytes makes copyOfRange throw
                        // IllegalArgumentException.
                        byte[] decrypted = Arrays.copyOfRange(decrypted_with_salt, 8, decrypted_with_salt.length); // remove salt

                        // The checkbox state at decryption time, not at encryption, decides
                        // between showing text and saving a file.
                        if (textModeCheck.isChecked()) {
                            // save as text into textBox
                            String textResult = new String(decrypted);
                            // textResult was decoded with the platform default charset, UTF-8 on
                            // Android, matching the UTF-8 bytes that text-mode encryption used.
                            textBox.setText(textResult);
                            Toast.makeText(this, "Successfully!", Toast.LENGTH_LONG).show();
                        }
                        else {
                            // save as file
                            pendingOutput = decrypted;

                            // pendingOutput now holds the plaintext for the same code 11 save. The
                            // title comes from the picked file's name before its first dot, so
                            // "encrypted_report" suggests "decrypted_encrypted_report".
                            createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            String filenameWithoutExt = filename.split("\\.")[0];

                            createDocumentIntent.setType(URLConnection.guessContentTypeFromName(filename));
                            createDocumentIntent.putExtra(Intent.EXTRA_TITLE, "decrypted_" + filenameWithoutExt);
                            startActivityForResult(createDocumentIntent, 11);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The empty body replaces the default back behaviour, so back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

    /**
     * Password finishes this activity before starting passwordActivity, discarding its fields and
     * pendingOutput. Returning true marks the item as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_files:
                    return true;
                case R.id.navigation_password:
                    finish();
                    startActivity(new Intent(getApplicationContext(), passwordActivity.class));
                    return true;

            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        // FLAG_SECURE keeps the window out of screenshots and recent-apps previews, hiding
        // passwords and decrypted text.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        // This fires the listener just registered, which returns true for the files item and
        // leaves this activity in place.
        navigation.setSelectedItemId(R.id.navigation_files);

        Button generatePassBtn = findViewById(R.id.generate_pass_btn);
        Button encryptFileBtn = findViewById(R.id.encrypt_file_btn);
        Button decryptFileBtn = findViewById(R.id.decrypt_file_btn);
        showPassCheck = findViewById(R.id.show_pass);
        textModeCheck = findViewById(R.id.txt_mode_btn);
        passwordBox = findViewById(R.id.pass_box);
        textBox = findViewById(R.id.text_box);
        // The text box starts hidden to match the unchecked text mode box; the textModeCheck
        // listener toggles it.
        textBox.setVisibility(View.GONE);

        generatePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String charList = " !#$%&()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ^_`abcdefghijklmnopqrstuvwxyz{|}~";
                // nextInt(11) yields 0 to 10, so lengths run from 6 to 16; e.g. 6 + 4 gives a
                // 10-character password.
                String password = AesCipher.randomString(charList, 6 + new SecureRandom().nextInt(11));
                passwordBox.setText(password);
            }
        });

        showPassCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showPassCheck.isChecked())
                    passwordBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    passwordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        textModeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textModeCheck.isChecked())
                    textBox.setVisibility(View.VISIBLE);
                else
                    textBox.setVisibility(View.GONE);
            }
        });

        encryptFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text mode encrypts the text box's UTF-8 bytes at once under the name "text.txt",
                // suggesting "encrypted_text". Otherwise a file is picked first and handled under
                // code 10.
                if (textModeCheck.isChecked()) {
                    byte[] textData = textBox.getText().toString().getBytes(StandardCharsets.UTF_8);
                    encryptAndSave(textData, "text.txt");

                } else {
                    getFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getFileIntent.setType("*/*");
                    startActivityForResult(getFileIntent, 10);
                }
            }
        });

        decryptFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decryption always starts from a picked file, even in text mode; the mode only
                // decides where the result goes.
                decryptPickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                decryptPickIntent.setType("*/*");
                startActivityForResult(decryptPickIntent, 12);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.get:
                // These items copy the password box to and from PasswordStore's static field, so a
                // memorized password outlives this activity within the same process.
                passwordBox.setText(PasswordStore.getPassword());
                break;
            case R.id.forget:
                PasswordStore.clear();
                break;
            case R.id.memorize:
                PasswordStore.setPassword(passwordBox.getText().toString());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        Toast.makeText(this, "Successfully!", Toast.LENGTH_LONG).show();
        return true;
    }
}
