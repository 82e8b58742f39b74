/*
 * Stand-in for the database server's users, roles and session tokens. User admin with password
 * admin exists from the start. A privilege granted on a resource is kept as "privilege:resource".
 */
package com.jalrolix.standin;

import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.protocol.MethodID;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

final class Security {
    private record User(byte[] password, List<String> roles) {
    }

    private record Session(String user, long expiresAt) {
    }

    private final int tokenSeconds;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, List<String>> roles = new HashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();

    Security(int tokenSeconds) {
        this.tokenSeconds = tokenSeconds;
        users.put("admin", new User("admin".getBytes(StandardCharsets.UTF_8), new ArrayList<>()));
    }

    /**
     * The user of a live token. An unknown token is refused, an expired one reported expired.
     */
    synchronized String check(byte[] token) {
        String user = owner(token);
        if (System.currentTimeMillis() >= tokens.get(HexFormat.of().formatHex(token)).expiresAt())
            throw new Wire.Fail(ErrorCode.ERR_TOKEN_EXPIRED);
        return user;
    }

    /**
     * The user a token was issued to, live or expired, as long as the user exists.
     */
    synchronized String owner(byte[] token) {
        Session session = tokens.get(HexFormat.of().formatHex(token));
        if (session == null || !users.containsKey(session.user()))
            throw new Wire.Fail(ErrorCode.ERR_USER_AUTHENTICATION);
        return session.user();
    }

    private void issue(String user, Wire.Out out) {
        byte[] token = new byte[16];
        random.nextBytes(token);
        tokens.put(HexFormat.of().formatHex(token), new Session(user, System.currentTimeMillis() + tokenSeconds * 1000L));
        out.bytes(token).i32(tokenSeconds);
    }

    private User user(String name) {
        User user = users.get(name);
        if (user == null)
            throw new Wire.Fail(ErrorCode.KEY_NOT_EXIST);
        return user;
    }

    private List<String> role(String name) {
        List<String> privileges = roles.get(name);
        if (privileges == null)
            throw new Wire.Fail(ErrorCode.ROLE_NOT_EXIST);
        return privileges;
    }

    private List<String> knownRoles(List<String> names) {
        names.forEach(this::role);
        return new ArrayList<>(names);
    }

    synchronized void handle(MethodID method, ByteBuffer in, Wire.Out out, String caller) {
        switch (method) {
            case SECURITY_LOGIN -> {
                String name = Wire.string(in);
                byte[] secret = Wire.bytes(in);
                User user = users.get(name);
                Session session = tokens.get(HexFormat.of().formatHex(secret));
                boolean liveToken = session != null && session.user().equals(name)
                        && System.currentTimeMillis() < session.expiresAt();
                if (user == null || !(Arrays.equals(user.password(), secret) || liveToken))
                    throw new Wire.Fail(ErrorCode.ERR_USER_AUTHENTICATION);
                issue(name, out);
            }
            case SECURITY_REFRESH_TOKEN -> {
                if (caller == null)
                    throw new Wire.Fail(ErrorCode.ERR_USER_AUTHENTICATION);
                issue(caller, out);
            }
            case SECURITY_CREATE_USER -> {
                String name = Wire.string(in);
                byte[] password = Wire.bytes(in);
                List<String> roleNames = knownRoles(Wire.strings(in));
                if (users.containsKey(name))
                    throw new Wire.Fail(ErrorCode.KEY_EXIST);
                users.put(name, new User(password, roleNames));
            }
            case SECURITY_READ_USER -> out.strings(user(Wire.string(in)).roles());
            case SECURITY_UPDATE_USER -> {
                String name = Wire.string(in);
                users.put(name, new User(user(name).password(), knownRoles(Wire.strings(in))));
            }
            case SECURITY_DELETE_USER -> {
                String name = Wire.string(in);
                user(name);
                users.remove(name);
            }
            case SECURITY_CHANGE_PASSWORD -> {
                String name = Wire.string(in);
                users.put(name, new User(Wire.bytes(in), user(name).roles()));
            }
            case SECURITY_CREATE_ROLE -> {
                String name = Wire.string(in);
                List<String> privileges = Wire.strings(in);
                if (roles.containsKey(name))
                    throw new Wire.Fail(ErrorCode.KEY_EXIST);
                roles.put(name, new ArrayList<>(privileges));
            }
            case SECURITY_READ_ROLE -> out.strings(role(Wire.string(in)));
            case SECURITY_UPDATE_ROLE -> {
                String name = Wire.string(in);
                role(name);
                roles.put(name, new ArrayList<>(Wire.strings(in)));
            }
            case SECURITY_DELETE_ROLE -> {
                String name = Wire.string(in);
                role(name);
                roles.remove(name);
                users.values().forEach(user -> user.roles().remove(name));
            }
            case SECURITY_REVOKE_ALL_ROLE -> role(Wire.string(in)).clear();
            case SECURITY_GRANT, SECURITY_REVOKE -> {
                List<String> privileges = role(Wire.string(in));
                String privilege = Wire.string(in) + ":" + Wire.string(in);
                privileges.remove(privilege);
                if (method == MethodID.SECURITY_GRANT)
                    privileges.add(privilege);
            }
            default -> throw new Wire.Fail(ErrorCode.ERR_METHOD_ID_INVALID);
        }
    }
}
