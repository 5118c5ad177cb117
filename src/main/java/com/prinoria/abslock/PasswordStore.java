/*
 * Keeps one password in a static field that every caller in the process shares.
 */
package com.prinoria.abslock;

public class PasswordStore {
    public static String password = "";

    static void clear() {
        password = "";
    }

    static void setPassword(String password) {
        PasswordStore.password = password;
    }

    static String getPassword() {
        return password;
    }
}
