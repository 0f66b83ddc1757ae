/*
 * Frames parent/child worker messages as a fixed binary header followed by a length-prefixed
 * payload over Data streams. write emits magic, version, kind, sequence, a 32-byte nonce, the
 * payload length and the payload, then flushes. read reverses this and returns null only when the
 * stream ends before the first byte of a frame. Frames in both directions pass the Frame
 * constructor's shape check, so a frame that was read obeys the same per-kind payload rules as one
 * that is written. parentKind and childKind split the kinds by sender, and sameNonce compares a
 * frame's nonce with an expected one.
 */
package com.dratara.controller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/** Fixed-layout binary 59 RTC parent/child worker envelope. No text serialization or defaults. */
final class WindowsRtcWorkerEnvelope59 {
    /**
     * The header is 4+1+1+8+32+4 = 50 bytes ahead of the payload, and the payload may be at most
     * 262144 bytes.
     */
    static final int MAGIC=0x46535257,VERSION=1,NONCE_BYTES=32,MAX_PAYLOAD=256*1024,MAX_RECORD=1464;
    static final int HELLO=1,START=2,ANSWER=3,ANSWER_ACCEPTED=4,DIRECT_OPEN=5,SEND_RECORD=6,SEND_RETURNED=7,RECEIVED_RECORD=8,STOP=9,TERMINAL=10,FAILURE=11;
    final static class Frame{final int kind;final long sequence;final byte[]nonce,payload;
        /**
         * Both arrays are cloned, so later changes to the caller's buffers cannot alter a frame
         * that has already been validated.
         */
        Frame(int kind,long sequence,byte[]nonce,byte[]payload){requireShape(kind,sequence,nonce,payload);this.kind=kind;this.sequence=sequence;this.nonce=nonce.clone();this.payload=payload.clone();}}
    static void write(DataOutputStream output,Frame frame)throws IOException{Objects.requireNonNull(output);Objects.requireNonNull(frame);output.writeInt(MAGIC);output.writeByte(VERSION);output.writeByte(frame.kind);output.writeLong(frame.sequence);output.write(frame.nonce);output.writeInt(frame.payload.length);output.write(frame.payload);output.flush();}
    /**
     * The first byte uses read() so that a clean end between frames gives null, while truncation
     * later in the frame throws EOFException. The length is bounded before allocation, and shape
     * failures are rethrown as IOException.
     */
    static Frame read(DataInputStream input)throws IOException{int first=input.read();if(first<0)return null;if(((first<<24)|(input.readUnsignedByte()<<16)|(input.readUnsignedByte()<<8)|input.readUnsignedByte())!=MAGIC||input.readUnsignedByte()!=VERSION)throw new IOException("Original RTC worker envelope is invalid");int kind=input.readUnsignedByte();long sequence=input.readLong();byte[]nonce=new byte[NONCE_BYTES];input.readFully(nonce);int length=input.readInt();if(length<0||length>MAX_PAYLOAD)throw new IOException("Original RTC worker payload exceeds bound");byte[]payload=new byte[length];input.readFully(payload);try{return new Frame(kind,sequence,nonce,payload);}catch(IllegalArgumentException error){throw new IOException("Original RTC worker envelope shape is invalid",error);}}
    static boolean sameNonce(Frame frame,byte[]nonce){return Arrays.equals(frame.nonce,nonce);} static boolean parentKind(int kind){return kind==START||kind==ANSWER_ACCEPTED||kind==SEND_RECORD||kind==STOP;} static boolean childKind(int kind){return kind==HELLO||kind==ANSWER||kind==DIRECT_OPEN||kind==SEND_RETURNED||kind==RECEIVED_RECORD||kind==TERMINAL||kind==FAILURE;}
    /**
     * Kinds must lie in 1..11 and sequences in 1..Long.MAX_VALUE-1. Record kinds carry 1..1464
     * bytes, HELLO, ANSWER_ACCEPTED and STOP carry none, TERMINAL carries exactly 8, and START,
     * ANSWER, DIRECT_OPEN, SEND_RETURNED and FAILURE need at least one byte.
     */
    private static void requireShape(int kind,long sequence,byte[]nonce,byte[]payload){if(kind<HELLO||kind>FAILURE||sequence<1||sequence==Long.MAX_VALUE||nonce==null||nonce.length!=NONCE_BYTES||payload==null||payload.length>MAX_PAYLOAD)throw new IllegalArgumentException("Invalid original worker envelope");if((kind==SEND_RECORD||kind==RECEIVED_RECORD)&&(payload.length<1||payload.length>MAX_RECORD))throw new IllegalArgumentException("Invalid original RTC record bound");if((kind==HELLO||kind==ANSWER_ACCEPTED||kind==STOP)&&payload.length!=0)throw new IllegalArgumentException("Invalid original worker control payload");if(kind==TERMINAL&&payload.length!=8)throw new IllegalArgumentException("Invalid original worker stop receipt");if((kind==ANSWER||kind==START||kind==DIRECT_OPEN||kind==SEND_RETURNED||kind==FAILURE)&&payload.length==0)throw new IllegalArgumentException("Missing original worker payload");}
    private WindowsRtcWorkerEnvelope59(){}
}
