/*
 * Sends POST requests over HttpURLConnection to a server that can accept and return
 * gzip-compressed and AES-encrypted bodies, with the AES key sent RSA-encrypted in a header.
 * getAuthToken must run first. It makes a plain request carrying a marker header and reads the
 * server's RSA modulus from the AnyPublicKey response header into static fields. buildPublicKey
 * then turns that modulus into the PublicKey that encryptRsa later uses. request is the single
 * network path: it resets headerFields, sets the custom headers, writes the body through the
 * chosen stream chain, checks for HTTP 200, stores any returned session and the response headers,
 * and reads the reply through GetDecodedStream. The RSA key state is static and so shared by every
 * instance, while the session and the last response headers belong to each instance.
 */
package com.ixsaro.network;

import android.content.Context;
import android.util.Log;

import com.ixsaro.security.AhoCryptographyAES;
import com.ixsaro.security.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AhoHttpBase {

    private static final int SMALL_BUFFER_SIZE            = 512;
    /**
     * getAuthToken sends this as the AnyPublicKey request header to ask the server for its RSA
     * key; in other requests that same header name carries the stored key.
     */
    private static final String REQUEST_MARKER            = "REQ";
    /**
     * Milliseconds to wait while opening the connection.
     */
    private static       int CONNECT_TIMEOUT              = 15000;
    /**
     * Milliseconds to wait for data once connected.
     */
    private static       int READ_TIMEOUT                 = 30000;
    /**
     * Chunk size for copying the response into memory; the reply itself may be any length.
     */
    private static       int BUFFER_SIZE                  = 4096;
    private static       String authKey                   = null;
    /**
     * Base64 RSA modulus from the server. It is static, so one getAuthToken call serves every
     * instance. request sends it on every call, and it is null before the first handshake.
     */
    private static       String publicKeyBase64           = null;
    /**
     * Set by buildPublicKey and read by encryptRsa; it has package visibility and is shared across
     * instances.
     */
    static               PublicKey publicKey              = null;
    /**
     * Value of the anysession header. It is sent on each request and replaced whenever a response
     * carries that header.
     */
    private              String session                   = null;
    /**
     * Headers of the last successful response. They are reset to null at the start of every
     * request and stay null if that request fails before passing the status check.
     */
    private Map<String, List<String>> headerFields = null;

    /**
     * Encrypts the AES key text with RSA PKCS#1 v1.5 padding under publicKey and returns the
     * result Base64-encoded for the AnyAesKey header, so buildPublicKey must have set publicKey
     * first. Any failure is printed and rethrown unchanged.
     */
    private String encryptRsa(String the_source_string, String the_str_encoding) throws UnsupportedEncodingException,
                                                                                        InvalidKeyException, NoSuchAlgorithmException,
                                                                                        BadPaddingException, IllegalBlockSizeException,
                                                                                        NoSuchPaddingException {
        String output_str = the_source_string;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] raw = cipher.doFinal(the_source_string.getBytes(the_str_encoding));
            output_str = Base64.encodeBytes(raw);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return output_str;
    }

    /**
     * Builds an RSA public key from the Base64 modulus in publicKeyBase64 and a fixed Base64
     * exponent, stores it in the static publicKey, and returns its toString text, or null if no
     * key exists.
     */
    String buildPublicKey() {
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");

            byte[] encodedN = Base64.decode(publicKeyBase64);
            byte[] encodedE = Base64.decode("AQAB");
            // Signum 1 makes both byte arrays read as unsigned big-endian values, so a modulus
            // whose first byte has its top bit set does not turn negative.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, encodedN), new BigInteger(1, encodedE));
            publicKey = kf.generatePublic(keySpec);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (InvalidKeySpecException e) {
            e.printStackTrace();

        }
        return (publicKey == null) ? null : publicKey.toString();
    }

    /**
     * Drops the stored Base64 key and authKey so the next getAuthToken fetches fresh ones; the
     * PublicKey object stays until buildPublicKey replaces it.
     */
    protected static void clearAuthInfo(){
        publicKeyBase64 = null;
        authKey = null;
    }

    /**
     * Returns length random lowercase letters drawn from SecureRandom; a length of zero or less
     * gives an empty string.
     */
    public static String generateRandomString(int length)
    {
        String returnValue = "";
        final Random random = new SecureRandom();

        for (int i = 0; i < length; i++) {
            returnValue += (char)(random.nextInt('z' - 'a') + 'a');
        }

        return returnValue;
    }

    /**
     * Left-justifies s in a field n characters wide by building a format such as %1$-5s. For
     * example, padRight("ab", 5) gives "ab" followed by three spaces, and a string already n or
     * longer comes back unchanged.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Undoes the sender's layers in reverse. The reply was gzipped and then AES-encrypted, so it
     * is decrypted first and only then un-gzipped. With both flags false the input stream comes
     * back as it is, and key is never read.
     */
    protected InputStream GetDecodedStream(InputStream iStream, boolean isCompressed, boolean isEncrypted, String key) throws IOException,
                                                                                                                                InvalidAlgorithmParameterException,
                                                                                                                                InvalidKeyException,
                                                                                                                                NoSuchAlgorithmException,
                                                                                                                                NoSuchPaddingException {
        InputStream tmpStream = iStream;

        if (isEncrypted) {
            tmpStream = AhoCryptographyAES.decryptAES(iStream, key);
        }
        if (isCompressed) {
            // Creating a GZIPInputStream reads the gzip header at once, so a reply that is not
            // gzip data fails here with an IOException rather than on the first read.
            tmpStream = new GZIPInputStream(tmpStream);
        }
        return tmpStream;
    }

    /**
     * request calls this first, so getHeaderFields never returns an earlier call's headers once a
     * new call begins.
     */
    protected void InitSettings() {
        headerFields = null;
    }

    /**
     * Handshake that fetches the server's RSA key through one plain request, with no compression
     * or encryption and a one-space body.
     */
    public void getAuthToken(final String server_url, final String band_api_key) throws Exception {
        Map requestHeader = new HashMap();
        // request applies this map after its own headers, so the marker replaces the stored key
        // that would otherwise go out under the same name.
        requestHeader.put("AnyPublicKey", REQUEST_MARKER);
        try {
            // With isEncrypted false the key string is never read, and the one-byte body is enough
            // to turn on doOutput.
            request(server_url, " ".getBytes("utf-8"), false, false, "AES_KEY_16_CHARS", requestHeader, band_api_key);
            // request throws on any failure, so reaching this line means headerFields came from a
            // 200 response.
            Set keySet = headerFields.keySet();
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                System.out.println(key + "=" + headerFields.get(key) + ";");
                // Names are compared ignoring case, so the status line's null key never matches.
                // Only the first value is kept, and a reply without this header leaves
                // publicKeyBase64 as it was.
                if ("AnyPublicKey".equalsIgnoreCase(key)) {
                    publicKeyBase64 = headerFields.get(key).toArray()[0].toString();
                }
            }
            // Get Rsa key successfully
            if (publicKeyBase64 != null) {
                buildPublicKey();
                System.out.println(publicKey.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the map from the last response, or null while a request is running or after one
     * failed.
     */
    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    protected String getSession(){
        return session;
    }

    /**
     * Hook for keeping the session across instances. The base class holds it in memory only, so
     * there is nothing to load; AhoHttp reads it from SharedPreferences.
     */
    void loadSession(Context context) {
    }

    /**
     * Hook for keeping the session across instances. The base class holds it in memory only, so
     * there is nothing to store; AhoHttp writes it to SharedPreferences.
     */
    void saveSession(Context context) {
    }

    /**
     * Returns the Base64 modulus string as received, not the built PublicKey.
     */
    public String get_RSAKey()
    {
        return publicKeyBase64;
    }

    /**
     * Sends one POST and returns the decoded reply body, or null when the server reports a zero
     * Content-Length. The flags apply in both directions: the body is gzipped and/or AES-encrypted
     * with encrypt_key before sending, and the reply is decoded the same way. Any failure,
     * including a status other than 200, reaches the caller as a plain Exception.
     */
    public byte[] request(String url, byte[] post_body_str, boolean isCompressed,
                             boolean isEncrypted, String encrypt_key, Map header, String bandApiKey) throws Exception {
        byte[] retByteArr = null;
        HttpURLConnection urlConnecion = null;
        InputStream resultStream= null;
        GZIPInputStream gIn = null;
        CipherInputStream cIn = null;
        BufferedInputStream bIn = null;
        OutputStream osOutStream = null;
        OutputStream osWriteStream = null;
        GZIPOutputStream gzipOut = null;
        CipherOutputStream cipherOut = null;

        try {
            InitSettings();

            // Open a HTTP connection to the URL
            URL urlObj = new URL(url);
            urlConnecion = (HttpURLConnection) urlObj.openConnection();

            // Prepare the http request
            urlConnecion.setRequestMethod("POST");
            urlConnecion.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnecion.setReadTimeout(READ_TIMEOUT);
            urlConnecion.setUseCaches(false);
            urlConnecion.setAllowUserInteraction(true);
            urlConnecion.setDoInput(true);

            // doOutput is turned on only for a body with at least one byte.
            if (post_body_str != null && post_body_str.length > 0) {
                urlConnecion.setDoOutput(true);
            }

            // Tells the server which layers the body uses: an empty value for neither, gzip when
            // only compressed, rsa,aes when only encrypted.
            String header_encoding_method = "";
            if (isCompressed) {
                header_encoding_method += "gzip";
            }
            if (isEncrypted) {
                header_encoding_method += "rsa,aes";
            }
            urlConnecion.setRequestProperty("Anyway-Encoding", header_encoding_method);
            urlConnecion.setRequestProperty("AnyPublicKey",  publicKeyBase64);
            urlConnecion.setRequestProperty("AnyApiKey",  bandApiKey);
            urlConnecion.setRequestProperty("anysession", getSession());

            // Caller headers come last, so any name already set above takes the caller's value.
            if (header != null) {
                Set keyset = header.keySet();
                Iterator iterator = keyset.iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    urlConnecion.setRequestProperty(key, (String) header.get(key));
                }
            }
            // Write the post body into output streams if post body is available
            if (post_body_str != null) {
                if(isEncrypted){
                    // The RSA-encrypted key header must be set before getOutputStream, because
                    // once the connection opens for the body its request headers can no longer
                    // change.
                    String encrypted_str = encryptRsa(encrypt_key, "utf-8");
                    System.out.println(encrypted_str);
                    urlConnecion.setRequestProperty("AnyAesKey", encrypted_str);
                    osOutStream = urlConnecion.getOutputStream();
                    osWriteStream = new BufferedOutputStream(osOutStream);

                    // Encryption wraps the output, compression wraps the encryption
                    if (isCompressed) {
                        // Writes go into gzip, whose output passes through the AES cipher to the
                        // socket, so the server must decrypt before it decompresses.
                        cipherOut = AhoCryptographyAES.encryptAES(osWriteStream, encrypt_key);
                        gzipOut = new GZIPOutputStream(cipherOut);
                        gzipOut.write(post_body_str);
                        gzipOut.flush();
                        // Closing gzip writes its trailer and closes the cipher stream beneath it,
                        // which emits the final padded block; without this the body would be cut
                        // short.
                        gzipOut.close();
                    } else {
                        cipherOut = AhoCryptographyAES.encryptAES(osWriteStream, encrypt_key);
                        cipherOut.write(post_body_str);
                        cipherOut.flush();
                        cipherOut.close();
                        // Clearing the references after closing keeps the finally block from
                        // closing these streams a second time.
                        cipherOut = null;
                        gzipOut = null;
                    }
                } else {
                    osOutStream = urlConnecion.getOutputStream();
                    osWriteStream = new BufferedOutputStream(osOutStream);

                    if (isCompressed) {
                        gzipOut = new GZIPOutputStream(osWriteStream);
                        gzipOut.write(post_body_str);
                        gzipOut.flush();
                        // Closing finishes the gzip trailer and closes the buffered and connection
                        // streams beneath it.
                        gzipOut.close();
                        cipherOut = null;
                        gzipOut = null;
                    } else {
                        osWriteStream.write(post_body_str);
                        osWriteStream.flush();
                        osWriteStream.close();
                        osWriteStream = null;
                        cipherOut = null;
                        gzipOut = null;
                    }
                }
            } else {
                gzipOut = null;
                cipherOut = null;
                osWriteStream = null;
                osOutStream = null;
            }

            // Check if error occur
            if (urlConnecion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String error_str = "Connection fail. ResponseMessage : "
                        + urlConnecion.getResponseMessage()
                        + " ResponseCode : " + urlConnecion.getResponseCode();
                throw new Exception(error_str);
            }

            // A session header in the reply replaces the stored session; replies without one keep
            // the old session.
            if(urlConnecion.getHeaderFields().containsKey("anysession")){
            	Log.d("session", "session updated");
                setSession(urlConnecion.getHeaderField("anysession"));
            }
            // Saved only after the status check, so headerFields stays null after a failed call.
            headerFields = urlConnecion.getHeaderFields();

            // Read the response into a byte array
            resultStream = urlConnecion.getInputStream();
            // getContentLength returns -1 when the server sends no length, which still passes the
            // check below; only an explicit zero skips reading and returns null.
            int dataLength = urlConnecion.getContentLength();
            System.out.println(dataLength);
            if (resultStream != null && dataLength != 0) {
                resultStream = GetDecodedStream(resultStream, isCompressed, isEncrypted, encrypt_key);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[BUFFER_SIZE];
                // Copies in BUFFER_SIZE chunks until read reports end of stream with -1.
                while ((nRead = resultStream.read(data)) > 0) {
                    buffer.write(data, 0, nRead);
                }
                retByteArr = buffer.toByteArray();
                buffer.close();
            } else {
                retByteArr = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rewrapping keeps only the message, so callers lose the original exception type and
            // cause.
            throw new Exception(ex.getMessage());
        } finally {
            if (cIn != null) {
               try {
                                cIn.close();
                } catch (Exception ex) {
                }
            }
            if (gIn != null) {
               try {
                                gIn.close();
                } catch (Exception ex) {
                }
            }
            if (bIn != null) {
               try {
                                bIn.close();
                } catch (Exception ex) {
                }
            }
            // Each close error is ignored so that the remaining cleanup still runs.
            if (resultStream != null) {
                try {
                    resultStream.close();
                } catch (Exception ex) {
                }
            }
            if (cipherOut != null) {
                try {
                    cipherOut.close();
                } catch (Exception ex) {
                }

            }
            if (gzipOut != null) {
                try {
                    gzipOut.close();
                } catch (Exception ex) {
                }
            }
            if (osWriteStream != null) {
                try {
                    osWriteStream.close();
                } catch (Exception ex) {
                }
            }
            if (osOutStream != null) {
                try {
                    osOutStream.close();
                } catch (Exception ex) {
                }
            }
            // disconnect runs whether the call succeeded or threw, releasing the connection.
            if (urlConnecion != null) {
                urlConnecion.disconnect();
            }
        }
        return retByteArr;
    }

    /**
     * request also calls this whenever a reply carries anysession; a caller can set it directly to
     * reuse an earlier session.
     */
    public void setSession(String s){
        session = s;
    }

}
