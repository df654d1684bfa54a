// Stand-in for Google Play services' GoogleAuthUtil: exchanges an account and scope for an OAuth token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    /** The token service the exchange posts to; the host side of a run sets it. */
    public static volatile String tokenUrl;

    private GoogleAuthUtil() {
    }

    /**
     * Posts Email, service and app as a form; the reply holds key=value lines. Auth is the token,
     * Error=NeedPermission means the user must grant access first, any other error is an IOException.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException {
        // Play services issues the token through its own service on the device. This stub instead
        // posts a form to tokenUrl and throws IOException when tokenUrl is unset.
        String url = tokenUrl;
        if (url == null) {
            throw new IOException("No token service");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "Email=" + encode(account.name) + "&service=" + encode(scope) + "&app="
                    + encode(context.getPackageName());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            Map<String, String> reply = parse(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            String token = reply.get("Auth");
            if (status == 200 && token != null) {
                return token;
            }
            String error = reply.getOrDefault("Error", "HTTP " + status);
            if (error.equals("NeedPermission")) {
                Intent intent = new Intent(context, SignInHubActivity.class)
                        .putExtra("authAccount", account.name)
                        .putExtra("service", scope);
                throw new UserRecoverableAuthException(error, intent, UserRecoverableAuthException.Reason.AUTH_API);
            }
            throw new IOException(error);
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(InputStream in) throws IOException {
        Map<String, String> reply = new HashMap<>();
        if (in == null) {
            return reply;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            stream.transferTo(body);
        }
        for (String line : body.toString(StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                reply.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return reply;
    }
}
