/*
 * Stand-in, not the app: the accounts file (stubs/accounts) that the sign-in and upload stand-ins
 * check credentials against.
 */
package com.elredor.android.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class Accounts {
    private Accounts() {}

    /** The user's id (its line among the accounts, from 1), or 0 when user and password don't match. */
    public static int check(String user, String password) throws IOException {
        List<String> accounts = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/accounts"), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                accounts.add(line);
        return accounts.indexOf(user + ":" + password) + 1;
    }

    /** The user of an HTTP Basic Authorization header whose credentials match, else null. */
    public static String basicUser(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0 || check(pair.substring(0, colon), pair.substring(colon + 1)) == 0)
            return null;
        return pair.substring(0, colon);
    }
}
