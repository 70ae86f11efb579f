/* Stand-in for the host platform's encrypter: configured secrets are stored Base64 encoded. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncrypterFactory {
    public interface Encrypter {
        String decode(String value);
    }

    public static Encrypter getEncrypter() {
        return value -> new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
