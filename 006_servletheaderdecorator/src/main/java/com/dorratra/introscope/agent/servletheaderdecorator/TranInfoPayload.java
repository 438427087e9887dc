package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.properties.IndexedProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The value of a decorator response header: numbered parameters, written in one of four
 * encodings. The clear form is "index=value" pairs in index order joined by '&', each value
 * URL-encoded in UTF-8, e.g. "0=3f2a&3=OrderServlet".
 */
public class TranInfoPayload
{
    /**
     * The clear form, with no encoding. It is also the default and the result for any encoding
     * value not listed here.
     */
    public static final int kiEncoding_Clear = 0;
    /** Base64 of the clear form's UTF-8 bytes, each XORed with kObfuscationMask. */
    public static final int kiEncoding_Obfuscated = 1;
    /**
     * Base64 of a 16-byte IV followed by the clear form's UTF-8 bytes encrypted with
     * AES/CBC/PKCS5Padding; the key is the first 16 bytes of the SHA-256 of the agent profile's
     * kstKeyProperty value.
     */
    public static final int kiEncoding_Encrypted = 2;
    /** Base64 of the clear form's UTF-8 bytes. */
    public static final int kiEncoding_Base64 = 3;

    public static final String kstKeyProperty = "introscope.agent.decorator.security.key";
    static final int kObfuscationMask = 0x5A;

    /**
     * Keyed by Integer so pairs come out in numeric index order, e.g. 9 before 10, where string
     * keys would put "10" first. Adding an index twice keeps only the later value.
     */
    private final TreeMap m_parameters = new TreeMap();
    private int m_iEncoding = kiEncoding_Clear;

    public void addParameter(int index, String value)
    {
        m_parameters.put(Integer.valueOf(index), value);
    }

    public void setEncoding(int encoding)
    {
        m_iEncoding = encoding;
    }

    public String toPayloadString() throws UnsupportedEncodingException, GeneralSecurityException
    {
        StringBuilder clear = new StringBuilder();
        for (Iterator iter = m_parameters.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            // '&' goes only between pairs, so a payload with no parameters is the empty string.
            if (clear.length() > 0)
                clear.append('&');
            // Only values are URL-encoded, so an '&' or '=' in a value cannot split a pair. For
            // example "db:5432" is written as "db%3A5432".
            clear.append(entry.getKey()).append('=').append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        String clearText = clear.toString();
        byte[] bytes = clearText.getBytes("UTF-8");

        switch (m_iEncoding)
        {
            // XOR with the same mask undoes itself, so a reader XORs the decoded bytes again. The
            // byte count is unchanged, so the Base64 text is as long as in kiEncoding_Base64.
            case kiEncoding_Obfuscated:
                for (int i = 0; i < bytes.length; i++)
                    bytes[i] = (byte) (bytes[i] ^ kObfuscationMask);
                return Base64.getEncoder().encodeToString(bytes);
            case kiEncoding_Encrypted:
                return encrypt(bytes);
            case kiEncoding_Base64:
                return Base64.getEncoder().encodeToString(bytes);
            default:
                return clearText;
        }
    }

    private static String encrypt(byte[] bytes) throws UnsupportedEncodingException, GeneralSecurityException
    {
        String passphrase = null;
        // Any failure reaching the agent or its profile counts as no key. It ends in the
        // InvalidKeyException below, not in an exception of its own.
        try
        {
            IndexedProperties properties = AgentShim.getAgent().IAgent_getIndexedProperties();
            passphrase = properties.getProperty(kstKeyProperty);
        }
        catch (Exception e)
        {
            // no agent: no key
        }
        // An empty passphrase is refused just like a missing one.
        if (passphrase == null || passphrase.length() == 0)
        {
            throw new InvalidKeyException("no key: " + kstKeyProperty + " is not set");
        }
        // SHA-256 gives 32 bytes and only the first 16 are kept. That makes an AES-128 key from a
        // passphrase of any length.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes("UTF-8")), 16);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // No IV is passed, so the cipher makes a random one on each call. The same text therefore
        // encrypts differently every time.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        // PKCS5 padding always adds 1 to 16 bytes, up to a multiple of 16. For example 20 bytes
        // become 32, and 16 bytes also become 32.
        byte[] encrypted = cipher.doFinal(bytes);

        // The IV goes first so a reader can split off its 16 bytes before decrypting.
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }
}
