/*
 * Issues HS512-signed JWTs for one fixed user after checking a password kept in ACache under the
 * key "passwd". register stores that password Base64-encoded and replaces any earlier value. login
 * decodes the stored value, compares it with the given password and, on a match, builds a token
 * through getToken, generateToken and doGenerateToken. Each token holds only a subject, an issue
 * time and an expiry five minutes later.
 */
package link.qingzhou.gateway.jwt;

import io.jsonwebtoken.Clock;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultClock;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import link.qingzhou.commons.error.EmBussinessError;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.gateway.util.ACache;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class JwtTokenService {

    /**
     * Cache that login reads and register writes under the "passwd" key.
     */
    private ACache aCache = ACache.get();
    private Clock clock = DefaultClock.INSTANCE;

    private final Base64.Decoder decoder = Base64.getDecoder();
    private final Base64.Encoder encoder = Base64.getEncoder();

    public static final String USER = "admin";

    public static final String SECRET = "<jwt-signing-secret>";

    /**
     * 5分钟过期
     */
    private static final Long EXPIRATION = 60 * 5L;

    public static final String AUTHORIZATION = "authorization";

    public CommonReturnType login(String passwd){
        String passwdByCache = aCache.getAsString("passwd");
        // No password has been registered yet, so login fails before any comparison is made.
        if (StringUtils.isEmpty(passwdByCache)) {
            return CommonReturnType.failWith(EmBussinessError.LOGIN_1_ERROR);
        }
        // The stored value is Base64 of the password's UTF-8 bytes, so it is decoded back to text
        // and compared exactly, case included.
        if (!new String(decoder.decode(passwdByCache), StandardCharsets.UTF_8).equals(passwd)) {
            return CommonReturnType.failWith(EmBussinessError.LOGIN_2_ERROR);
        }
        String token = getToken(new User(USER, passwd));

        return CommonReturnType.create(token);
    }

    public CommonReturnType register(String passwd){
        String passwdByCache = aCache.getAsString("passwd");
        if (!StringUtils.isEmpty(passwdByCache)) {
            aCache.remove("passwd");
        }
        // Encodes the UTF-8 bytes to match the decoding in login; a null passwd throws here.
        aCache.put("passwd", new String(encoder.encode(passwd.getBytes(StandardCharsets.UTF_8))));

        return CommonReturnType.create("ok");
    }

    private String getToken(User user)  {

        return generateToken(user);
    }

    /**
     * EXPIRATION is in seconds and is scaled to milliseconds here, so a token created at 1,000,000
     * ms expires at 1,300,000 ms.
     */
    private Date calculateExpirationDate(Date createdDate) {
        return new Date(createdDate.getTime() + EXPIRATION * 1000);
    }

    public String generateToken(User user) {
        Map<String, Object> claims = new HashMap<>();

        return doGenerateToken(claims, user.getUsername());
    }

    private String doGenerateToken(Map<String, Object> claims, String subject) {
        final Date createdDate = clock.now();
        final Date expirationDate = calculateExpirationDate(createdDate);

        return Jwts.builder()
                .setClaims(claims)
                .setSubject(subject)
                .setIssuedAt(createdDate)
                .setExpiration(expirationDate)
                .signWith(SignatureAlgorithm.HS512, SECRET)
                .compact();
    }
}
