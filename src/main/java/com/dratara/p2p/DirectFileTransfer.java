/*
 * Encodes, decodes and applies a binary protocol that moves one file's bytes as an Offer, in-order
 * Chunks, a Complete carrying the expected SHA-256, or a Cancel. Senders build records and pass
 * them to encode. The receiving side feeds raw bytes to Receiver.accept, which calls decode and
 * then drives a caller-supplied Sink. Every message starts with a 22-byte header: the magic int, a
 * version byte, a type byte and the 16 raw transfer-ID bytes. The Receiver holds one transfer at a
 * time and hashes the accepted bytes as they arrive, so it can check the total against the offered
 * digest before reporting completion.
 */
package com.dratara.p2p;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Direct file-byte protocol: offer, ordered chunks, completion with SHA-256
 * verification, and cancellation.
 */
public final class DirectFileTransfer {
    /**
     * A chunk payload is 1 to 32 KiB. With 34 bytes of header, offset and length, a full chunk
     * encodes to 32,802 bytes, which is inside decode's length cap.
     */
    public static final int MAX_CHUNK_BYTES = 32 * 1024;
    /**
     * Caps both a file's length and the end offset of any chunk.
     */
    public static final long MAX_FILE_BYTES = Integer.MAX_VALUE;
    private static final int MAGIC = 0x46534631; // FSF1
    private static final int VERSION = 1;
    private static final int TYPE_OFFER = 1;
    private static final int TYPE_CHUNK = 2;
    private static final int TYPE_COMPLETE = 3;
    private static final int TYPE_CANCEL = 4;
    private static final SecureRandom RANDOM = new SecureRandom();

    private DirectFileTransfer() { }

    /**
     * Closed set of the four message kinds. The transfer ID of each must be 22 URL-safe characters
     * that decode to 16 bytes.
     */
    public sealed interface Message permits Offer, Chunk, Complete, Cancel {
        String transferId();
    }

    public record Offer(
            String transferId,
            String fileName,
            long contentLength,
            byte[] sha256
    ) implements Message {
        /**
         * Rejects a blank or path-like name, a length that is negative or over the cap, and a
         * digest that is not exactly 32 bytes. It keeps its own copy of the digest, so later
         * changes to the caller's array have no effect.
         */
        public Offer {
            validateTransferId(transferId);
            validateFileName(fileName);
            if (contentLength < 0 || contentLength > MAX_FILE_BYTES) {
                throw new IllegalArgumentException("File length is outside the direct-transfer limit");
            }
            sha256 = digestCopy(sha256);
        }

        public byte[] sha256() { return sha256.clone(); }
    }

    public record Chunk(String transferId, long offset, byte[] data) implements Message {
        /**
         * Requires 1 to MAX_CHUNK_BYTES of data and keeps offset + length within MAX_FILE_BYTES.
         * The check is written as a subtraction so it cannot overflow; for example, a 32,768-byte
         * chunk may start no later than 2,147,450,879.
         */
        public Chunk {
            validateTransferId(transferId);
            if (offset < 0 || data == null || data.length < 1
                    || data.length > MAX_CHUNK_BYTES
                    || offset > MAX_FILE_BYTES - data.length) {
                throw new IllegalArgumentException("Invalid direct file chunk");
            }
            // The array is copied on the way in and on the way out, so the bytes that are hashed
            // and written cannot change underneath the Receiver.
            data = data.clone();
        }

        public byte[] data() { return data.clone(); }
    }

    public record Complete(String transferId, long contentLength, byte[] sha256)
            implements Message {
        public Complete {
            validateTransferId(transferId);
            if (contentLength < 0 || contentLength > MAX_FILE_BYTES) {
                throw new IllegalArgumentException("Invalid completed file length");
            }
            sha256 = digestCopy(sha256);
        }

        public byte[] sha256() { return sha256.clone(); }
    }

    public record Cancel(String transferId, String reason) implements Message {
        public Cancel {
            validateTransferId(transferId);
            // The reason must be 1 to 120 chars, must not be all whitespace and must contain no
            // control characters.
            if (reason == null || reason.trim().isEmpty() || reason.length() > 120) {
                throw new IllegalArgumentException("Invalid file-transfer cancellation reason");
            }
            for (int index = 0; index < reason.length(); index++) {
                if (Character.isISOControl(reason.charAt(index))) {
                    throw new IllegalArgumentException("Invalid file-transfer cancellation reason");
                }
            }
        }
    }

    /**
     * The Receiver hands a transfer to storage through these callbacks. Each callback runs before
     * the Receiver updates its own state, so an IOException it throws leaves that state as it was.
     */
    public interface Sink {
        void onOffer(Offer offer) throws IOException;
        void write(long offset, byte[] data) throws IOException;
        void onComplete(Offer offer) throws IOException;
        void onCancelled(String transferId, String reason) throws IOException;
    }

    /**
     * offer is the current Offer and nextOffset is the next byte expected. lastOffset and
     * lastChunkDigest identify the most recent accepted chunk, for duplicate detection. finished
     * is set by a successful Complete or by a Cancel.
     */
    public static final class Receiver {
        private final Sink sink;
        private Offer offer;
        private MessageDigest digest;
        private long nextOffset;
        private long lastOffset = -1L;
        private byte[] lastChunkDigest;
        private boolean finished;

        public Receiver(Sink sink) {
            if (sink == null) {
                throw new IllegalArgumentException("A file sink is required");
            }
            this.sink = sink;
        }

        /**
         * Synchronized, so messages from several threads change the state one at a time. A new
         * Offer is accepted only when no offer exists yet or the previous transfer has finished.
         * Every other message must name the current transfer ID. A Cancel after the transfer has
         * finished is ignored, so repeated cancels do no harm.
         */
        public synchronized void accept(byte[] encoded) throws IOException {
            Message message = decode(encoded);
            if (message instanceof Offer received) {
                if (offer != null && !finished) {
                    throw protocol("A transfer is already active");
                }
                // The sink is told first, so a sink that refuses the offer by throwing leaves the
                // previous transfer's state in place.
                sink.onOffer(received);
                offer = received;
                digest = sha256Digest();
                nextOffset = 0;
                lastOffset = -1;
                lastChunkDigest = null;
                finished = false;
                return;
            }
            requireActive(message.transferId());
            if (message instanceof Chunk chunk) {
                acceptChunk(chunk);
            } else if (message instanceof Complete completed) {
                acceptComplete(completed);
            } else if (message instanceof Cancel cancelled) {
                if (!finished) {
                    sink.onCancelled(cancelled.transferId(), cancelled.reason());
                    finished = true;
                }
            }
        }

        /**
         * Accepts only the chunk that starts exactly at nextOffset. A resend of the last accepted
         * chunk is dropped without a second write if its SHA-256 matches; any other offset fails.
         * lastOffset starts at -1, which no valid offset equals, so lastChunkDigest is never read
         * before it is set.
         */
        private void acceptChunk(Chunk chunk) throws IOException {
            if (finished) {
                throw protocol("The file transfer already ended");
            }
            byte[] data = chunk.data();
            if (chunk.offset() == lastOffset) {
                if (!MessageDigest.isEqual(lastChunkDigest, sha256(data))) {
                    throw protocol("A duplicate file chunk did not match");
                }
                return;
            }
            if (chunk.offset() != nextOffset) {
                throw protocol("File chunks must arrive in order");
            }
            // Rejects data past the offered length. With contentLength 100 and nextOffset 80, a
            // 32-byte chunk fails because 80 > 68, while a 20-byte chunk passes.
            if (nextOffset > offer.contentLength() - data.length) {
                throw protocol("File chunk exceeds the offered length");
            }
            // Writing before the digest and offsets are updated means a failed write leaves the
            // Receiver expecting the same chunk again. The sink gets its own copy of the bytes.
            sink.write(nextOffset, data.clone());
            digest.update(data);
            lastOffset = nextOffset;
            lastChunkDigest = sha256(data);
            nextOffset += data.length;
        }

        /**
         * Completes only when the message repeats the offered length and digest and every byte up
         * to that length has arrived. For an empty file, nextOffset 0 already equals the length,
         * so the digest of no data is what gets checked. finished is set only after the sink
         * accepts the result.
         */
        private void acceptComplete(Complete message) throws IOException {
            if (finished || message.contentLength() != offer.contentLength()
                    || nextOffset != offer.contentLength()
                    || !MessageDigest.isEqual(message.sha256(), offer.sha256())) {
                throw protocol("File completion metadata did not match the offer");
            }
            // A copy of the running hash is finished, so a resent Complete can be verified again.
            byte[] actual;
            try {
                actual = ((MessageDigest) digest.clone()).digest();
            } catch (CloneNotSupportedException exception) {
                throw new AssertionError(exception);
            }
            if (!MessageDigest.isEqual(actual, offer.sha256())) {
                throw protocol("Transferred file failed SHA-256 verification");
            }
            sink.onComplete(offer);
            finished = true;
        }

        /**
         * This also passes for a transfer that has already finished; acceptChunk, acceptComplete
         * and the Cancel branch each handle that case.
         */
        private void requireActive(String transferId) throws IOException {
            if (offer == null || !offer.transferId().equals(transferId)) {
                throw protocol("No matching file transfer is active");
            }
        }
    }

    /**
     * Draws 16 random bytes, the size decodeTransferId requires, and returns them in Base64Url
     * form.
     */
    public static String newTransferId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64Url.encode(bytes);
    }

    /**
     * Writes the header, then a body for the message type. An Offer carries its length, digest and
     * a length-prefixed UTF-8 name. A Chunk carries its offset, data length and data. A Complete
     * carries its length and digest. A Cancel carries a length-prefixed reason. A name or reason
     * whose UTF-8 form is outside the writer's limit raises IllegalArgumentException.
     */
    public static byte[] encode(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("A file-transfer message is required");
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(MAGIC);
            data.writeByte(VERSION);
            data.writeByte(type(message));
            data.write(decodeTransferId(message.transferId()));
            if (message instanceof Offer offer) {
                data.writeLong(offer.contentLength());
                data.write(offer.sha256());
                writeShortString(data, offer.fileName(), 255);
            } else if (message instanceof Chunk chunk) {
                byte[] bytes = chunk.data();
                data.writeLong(chunk.offset());
                data.writeInt(bytes.length);
                data.write(bytes);
            } else if (message instanceof Complete complete) {
                data.writeLong(complete.contentLength());
                data.write(complete.sha256());
            } else if (message instanceof Cancel cancel) {
                writeShortString(data, cancel.reason(), 240);
            }
            data.flush();
            return output.toByteArray();
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Rejects input shorter than the 22-byte header or longer than 32,832 bytes. It then reads the
     * body for the header's type and builds the record, whose constructor checks every field
     * again. An IllegalArgumentException from that constructor becomes a ProtocolException, while
     * a truncated body surfaces as EOFException from readFully. Any byte left over after the body
     * is an error.
     */
    public static Message decode(byte[] encoded) throws IOException {
        if (encoded == null || encoded.length < 22 || encoded.length > 32_832) {
            throw protocol("Invalid direct file message length");
        }
        try {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(encoded));
            if (data.readInt() != MAGIC || data.readUnsignedByte() != VERSION) {
                throw protocol("Invalid direct file message header");
            }
            int type = data.readUnsignedByte();
            // Turning the raw bytes back into text lets the record constructor apply the same
            // transfer-ID check that outgoing messages pass.
            String transferId = Base64Url.encode(readExact(data, 16));
            Message message;
            if (type == TYPE_OFFER) {
                // Reading restarts at byte 22, the first byte after the header, and the final
                // trailing-data check is made on this new stream.
                data = new DataInputStream(
                        new ByteArrayInputStream(encoded, 22, encoded.length - 22));
                long length = data.readLong();
                byte[] hash = readExact(data, 32);
                message = new Offer(transferId, readShortString(data, 255), length, hash);
            } else if (type == TYPE_CHUNK) {
                long offset = data.readLong();
                int length = data.readInt();
                // The declared length must equal exactly the bytes still unread, so a chunk can
                // carry neither short data nor trailing bytes.
                if (length < 1 || length > MAX_CHUNK_BYTES || length != data.available()) {
                    throw protocol("Invalid direct file chunk length");
                }
                message = new Chunk(transferId, offset, readExact(data, length));
            } else if (type == TYPE_COMPLETE) {
                long length = data.readLong();
                byte[] hash = readExact(data, 32);
                message = new Complete(transferId, length, hash);
            } else if (type == TYPE_CANCEL) {
                message = new Cancel(transferId, readShortString(data, 240));
            } else {
                throw protocol("Unknown direct file message type");
            }
            if (data.available() != 0) {
                throw protocol("Trailing direct file message data");
            }
            return message;
        } catch (IllegalArgumentException exception) {
            throw protocol("Invalid direct file message", exception);
        }
    }

    private static int type(Message message) {
        if (message instanceof Offer) return TYPE_OFFER;
        if (message instanceof Chunk) return TYPE_CHUNK;
        if (message instanceof Complete) return TYPE_COMPLETE;
        if (message instanceof Cancel) return TYPE_CANCEL;
        throw new IllegalArgumentException("Unknown file-transfer message");
    }

    /**
     * Writes a two-byte length followed by the UTF-8 bytes. Empty text, or text longer than
     * maximumBytes, is rejected.
     */
    private static void writeShortString(DataOutputStream output, String value, int maximumBytes)
            throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length < 1 || bytes.length > maximumBytes) {
            throw new IllegalArgumentException("File-transfer text is too long");
        }
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    /**
     * Checks the length against the unread bytes before allocating. It then decodes and re-encodes
     * the text: malformed UTF-8 is replaced during decoding, so the round trip differs and the
     * text is rejected.
     */
    private static String readShortString(DataInputStream input, int maximumBytes)
            throws IOException {
        int length = input.readUnsignedShort();
        if (length < 1 || length > maximumBytes || length > input.available()) {
            throw protocol("Invalid file-transfer text length");
        }
        byte[] bytes = readExact(input, length);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw protocol("Invalid UTF-8 in file-transfer text");
        }
        return value;
    }

    /**
     * Allows a single path component only: no separators, colons or control characters, and not
     * "." or "..". The name may have at most 128 chars and 255 UTF-8 bytes, which also fits the
     * 255-byte limit that encode uses for names.
     */
    private static void validateFileName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty() || fileName.length() > 128
                || fileName.equals(".") || fileName.equals("..")
                || fileName.getBytes(StandardCharsets.UTF_8).length > 255) {
            throw new IllegalArgumentException("Invalid file name");
        }
        for (int index = 0; index < fileName.length(); index++) {
            char value = fileName.charAt(index);
            if (value == '/' || value == '\\' || value == ':' || Character.isISOControl(value)) {
                throw new IllegalArgumentException("Invalid file name");
            }
        }
    }

    private static void validateTransferId(String transferId) {
        decodeTransferId(transferId);
    }

    private static byte[] readExact(DataInputStream input, int length) throws IOException {
        byte[] result = new byte[length];
        input.readFully(result);
        return result;
    }

    /**
     * Requires exactly 22 characters from the URL-safe Base64 alphabet, decoding to 16 bytes. Any
     * failure, including one thrown by Base64Url, is rethrown with a single message.
     */
    private static byte[] decodeTransferId(String transferId) {
        try {
            if (transferId == null || !transferId.matches("[A-Za-z0-9_-]{22}")) {
                throw new IllegalArgumentException();
            }
            byte[] decoded = Base64Url.decode(transferId);
            if (decoded.length != 16) {
                throw new IllegalArgumentException();
            }
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid file transfer ID", exception);
        }
    }

    private static byte[] digestCopy(byte[] value) {
        if (value == null || value.length != 32) {
            throw new IllegalArgumentException("A SHA-256 digest is required");
        }
        return value.clone();
    }

    public static byte[] sha256(byte[] data) {
        return sha256Digest().digest(data);
    }

    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as an internal
     * error.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    private static ProtocolException protocol(String reason) {
        return new ProtocolException(reason);
    }

    private static ProtocolException protocol(String reason, Throwable cause) {
        return new ProtocolException(reason, cause);
    }

    /**
     * Extends IOException, so protocol violations travel the same path as I/O failures out of
     * accept and decode.
     */
    public static final class ProtocolException extends IOException {
        ProtocolException(String reason) { super(reason); }
        ProtocolException(String reason, Throwable cause) { super(reason, cause); }
    }
}
