/*
 * Converts bytes to and from the URL-safe Base64 alphabet without padding. Encoding packs each
 * three bytes into four six-bit characters and writes two or three characters for a one- or
 * two-byte tail. Decoding accepts only what encode would produce: it rejects impossible lengths,
 * unknown characters and nonzero leftover bits, then re-encodes the result and requires it to
 * equal the input.
 */
package com.dratara.p2p;

import java.io.ByteArrayOutputStream;

/** Compact, unpadded Base64 URL encoder/decoder. */
final class Base64Url {
    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private Base64Url() { }

    static String encode(byte[] input) {
        if (input == null) throw new IllegalArgumentException("Base64url input is required");
        // Capacity is the exact output length, ceil(4n/3); for 4 bytes, (16+2)/3 = 6 characters.
        StringBuilder out = new StringBuilder((input.length * 4 + 2) / 3);
        int offset = 0;
        while (offset + 3 <= input.length) {
            int block = ((input[offset] & 0xff) << 16)
                | ((input[offset + 1] & 0xff) << 8)
                | (input[offset + 2] & 0xff);
            out.append(ALPHABET[(block >>> 18) & 63]);
            out.append(ALPHABET[(block >>> 12) & 63]);
            out.append(ALPHABET[(block >>> 6) & 63]);
            out.append(ALPHABET[block & 63]);
            offset += 3;
        }
        int remaining = input.length - offset;
        if (remaining == 1) {
            // One leftover byte gains four zero bits to make 12 bits, giving two characters.
            int block = (input[offset] & 0xff) << 4;
            out.append(ALPHABET[(block >>> 6) & 63]);
            out.append(ALPHABET[block & 63]);
        } else if (remaining == 2) {
            // Two leftover bytes gain two zero bits to make 18 bits, giving three characters.
            int block = ((input[offset] & 0xff) << 10) | ((input[offset + 1] & 0xff) << 2);
            out.append(ALPHABET[(block >>> 12) & 63]);
            out.append(ALPHABET[(block >>> 6) & 63]);
            out.append(ALPHABET[block & 63]);
        }
        return out.toString();
    }

    static byte[] decode(String input) {
        // A length of 1 mod 4 cannot occur, since a lone trailing character carries six bits, too
        // few for a byte; an empty string passes and decodes to an empty array.
        if (input == null || (input.length() & 3) == 1) {
            throw new IllegalArgumentException("Invalid unpadded base64url value");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(input.length() * 3 / 4);
        int accumulator = 0;
        int bits = 0;
        for (int i = 0; i < input.length(); i += 1) {
            int value = decodeCharacter(input.charAt(i));
            if (value < 0) throw new IllegalArgumentException("Invalid unpadded base64url value");
            accumulator = (accumulator << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                bytes.write((accumulator >>> bits) & 0xff);
                // Keeps only the bits not yet written, so at most four bits carry over to the next
                // character.
                accumulator &= (bits == 0 ? 0 : (1 << bits) - 1);
            }
        }
        // Leftover bits after the last full byte must be zero: "AB" yields byte 0 but leaves bits
        // 0001, so it is rejected, while "AA" is accepted.
        if (accumulator != 0) {
            throw new IllegalArgumentException("Non-canonical unpadded base64url value");
        }
        byte[] decoded = bytes.toByteArray();
        // Round-trip check that the input is the single canonical encoding of the decoded bytes.
        if (!encode(decoded).equals(input)) {
            throw new IllegalArgumentException("Non-canonical unpadded base64url value");
        }
        return decoded;
    }

    private static int decodeCharacter(char value) {
        if (value >= 'A' && value <= 'Z') return value - 'A';
        if (value >= 'a' && value <= 'z') return value - 'a' + 26;
        if (value >= '0' && value <= '9') return value - '0' + 52;
        if (value == '-') return 62;
        if (value == '_') return 63;
        return -1;
    }
}
