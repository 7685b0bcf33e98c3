/*
 * Immutable username and password pair; only the username has a getter.
 */
package link.qingzhou.gateway.jwt;

/**
 * 本地管理员
 */
public class User {
    private final String username;
    private final String password;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }
}
