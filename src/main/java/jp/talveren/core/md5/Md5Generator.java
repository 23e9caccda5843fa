/*
 * Produces salted MD5 hashes as 32-character lowercase hex. The constructor builds one salt from a
 * prefix plus characters taken alternately from odd and even. generateMd5 appends either the
 * stored salt or a given one to the text, hashes the UTF-8 bytes and zero-pads the hex.
 */
package jp.talveren.core.md5;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Generator {
    
    private final String SALT;
    
    private final char[] even;
    
    private final char[] odd;
    
    private final String saltPrefix;
    
    public Md5Generator(char[] even, char[] odd, String saltPrefix) {
   
        this.even = even;
        this.odd = odd;
        this.saltPrefix = saltPrefix;
        
        // Runs only after the three fields are set, since generateSalt reads all of them.
        SALT = generateSalt();
    }

    public String generateMd5(final String text) {
        
        return generateMd5(text, SALT);
    }

    public String generateMd5(String text, final String salt) {
        
        String strToGenMd5 = text + salt;

        String md5 = "";
        MessageDigest md5Generator;
        try {
            md5Generator = MessageDigest.getInstance("MD5");
            md5Generator.update(strToGenMd5.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm yields an empty string instead of an exception.
            return md5;
        }

        // Signum 1 reads the digest bytes as a non-negative number, so toString(16) never produces
        // a minus sign.
        BigInteger bigInt = new BigInteger(1, md5Generator.digest());
        md5 = bigInt.toString(16);

        /*
         * BigInteger drops leading zeros, so a value might come out as 12345
         * instead of 0012345. Add zeros until the length is 32.
         */
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }

        return md5;
    }

    /**
     * Parts are joined with no separator, so {"a","b"} hashes "ab" plus the stored salt; an empty
     * array hashes the salt alone.
     */
    public String generateMd5(final String[] nameValuePairs) {
        StringBuilder strToGenMd5 = new StringBuilder();
        
        for (String param : nameValuePairs) {
            strToGenMd5.append(param);
        }
        
        return generateMd5(strToGenMd5.toString());
    }
    
    private String generateSalt() {
        
        // The loop bound comes from odd, so even must be at least as long, and any extra even
        // characters are ignored; for example prefix "p", odd {'a','b'} and even {'x','y'} give
        // "paxby".
        int arraySize = odd.length;
        String newSalt = this.saltPrefix;

        for (int i = 0; i < arraySize; i++) {
            newSalt += odd[i];
            newSalt += even[i];
        }

        return newSalt;
    }
    
    public String getSalt() {
        
        return SALT;
    }
}
