/*
 * Saves a java.net.HttpCookie as a string and restores it. encode stores the cookie in this
 * wrapper and serializes the wrapper; the custom writeObject writes the cookie's fields one by
 * one, because HttpCookie is not written directly. decode reverses the encoding, deserializes, and
 * takes the cookie that readObject rebuilt. The base64 flag only chooses between the hex and
 * Base64 text forms, so decoding needs a wrapper built with the same flag as the one that encoded.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Turns an HttpCookie into a string for storage (the cookie store's preferences and the login data
 * provider) and back: its fields written with Java serialization, then as hex digits, or as Base64
 * when asked for at construction.
 */
public class SerializableHttpCookie implements Serializable {

    /**
     * Strings stored earlier carry this id; if it changes, deserializing them throws an
     * IOException and decode returns null.
     */
    private static final long serialVersionUID = 6374381323722046732L;

    private final boolean base64;
    /**
     * transient because writeObject and readObject move the cookie's fields by hand.
     */
    private transient HttpCookie cookie;

    public SerializableHttpCookie(boolean base64) {
        this.base64 = base64;
    }

    /**
     * The stored form of the cookie, or null when it cannot be written.
     */
    public String encode(HttpCookie cookie) {
        // The cookie must be non-null, because writeObject reads its fields directly.
        this.cookie = cookie;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
        } catch (IOException e) {
            return null;
        }
        // NO_WRAP keeps the Base64 output on one line. The hex form is twice as long as the byte
        // count.
        return base64 ? Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP) : toHex(bytes.toByteArray());
    }

    /**
     * The cookie from its stored form, or null when the string is not one.
     */
    public HttpCookie decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // A bad Base64 string, or a hex string of odd length or with a non-hex digit, throws
            // IllegalArgumentException, and the catch below turns that into null.
            byte[] bytes = base64 ? Base64.decode(encoded, Base64.NO_WRAP) : fromHex(encoded);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // readObject has already rebuilt the cookie on the deserialized wrapper. A stream
            // holding some other class fails the cast and also gives null.
            return ((SerializableHttpCookie) in.readObject()).cookie;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }

    /**
     * The field order here is the stream format; readObject must read the same fields with the
     * same types in the same order, or older strings will no longer decode.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
        out.writeBoolean(cookie.isHttpOnly());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java evaluates the arguments left to right, so the name is read before the value, which
        // matches the write order.
        cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        cookie.setComment((String) in.readObject());
        cookie.setCommentURL((String) in.readObject());
        cookie.setDomain((String) in.readObject());
        cookie.setMaxAge(in.readLong());
        cookie.setPath((String) in.readObject());
        cookie.setPortlist((String) in.readObject());
        cookie.setVersion(in.readInt());
        cookie.setSecure(in.readBoolean());
        cookie.setDiscard(in.readBoolean());
        cookie.setHttpOnly(in.readBoolean());
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, high nibble first. The mask drops the sign
            // bits: the byte 0xA5 (-91) shifts to -6, & 0xF gives 10, so the output is "a5".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        // Two characters per byte, so an odd length cannot be a valid encoding.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a character that is not a hex digit.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex");
            }
            // Recombines the nibbles; "a5" gives (10 << 4) | 5 = 165, which the cast stores as the
            // byte -91.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
