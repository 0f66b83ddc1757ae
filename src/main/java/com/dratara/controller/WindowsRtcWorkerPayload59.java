/*
 * Encodes and decodes the typed worker payloads: a start request (offer, STUN, wait), an answer
 * description, a filtered stats map for a direct pair, and a send result (sequence and flag). Each
 * encoder validates its input before writing. Each decoder rejects trailing bytes and then repeats
 * the same validation, so both directions accept the same values. Strings are written as a 4-byte
 * byte count followed by strict UTF-8, and every failure surfaces as the same IOException.
 */
package com.dratara.controller;

import com.dratara.p2p.WebRtcDataDescription;
import com.dratara.p2p.WebRtcSelectedPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Strict original typed payload encoders. Every integer uses DataOutput order. */
final class WindowsRtcWorkerPayload59 {
    record Start(String offer,String stun,int waitMillis){}
    record Direct(Map<String,WebRtcSelectedPair.Stat>stats,String originalPairId){}
    record SendReturned(long originalParentSequence,boolean accepted){}
    private WindowsRtcWorkerPayload59(){}
    /**
     * The limits of 16384 for the offer and 512 for STUN bound both the character count and the
     * UTF-8 byte count. The wait must be 100..10000.
     */
    static byte[] start(String offer,String stun,int waitMillis)throws IOException{WebRtcDataDescription.require(offer,true);WebRtcDataDescription.requireStun(stun);requireWait(waitMillis);ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(DataOutputStream output=new DataOutputStream(bytes)){text(output,offer,16384);text(output,stun,512);output.writeInt(waitMillis);}return bytes.toByteArray();}
    /**
     * end() runs before the semantic checks, so a payload with trailing bytes fails even when its
     * fields are valid.
     */
    static Start start(byte[]payload)throws IOException{try(DataInputStream input=input(payload)){String offer=text(input,16384);String stun=text(input,512);int wait=input.readInt();end(input);requireWait(wait);WebRtcDataDescription.require(offer,true);WebRtcDataDescription.requireStun(stun);return new Start(offer,stun,wait);}}
    static byte[] answer(String description)throws IOException{WebRtcDataDescription.require(description,false);ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(DataOutputStream output=new DataOutputStream(bytes)){text(output,description,16384);}return bytes.toByteArray();}
    static String answer(byte[]payload)throws IOException{try(DataInputStream input=input(payload)){String value=text(input,16384);end(input);WebRtcDataDescription.require(value,false);return value;}}
    /**
     * Each stat is written as its key, its type, and then only the admission members for that
     * type, so any other members are dropped. Values are tagged 1 for String and 2 for Boolean.
     * The result is decoded again and must yield the pair id that requireDirect returned, so this
     * method only emits bytes that the decoder accepts.
     */
    static byte[] direct(Map<String,WebRtcSelectedPair.Stat>stats,String originalPairId)throws IOException{String pairId=WebRtcSelectedPair.requireDirect(stats,originalPairId);ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(DataOutputStream output=new DataOutputStream(bytes)){output.writeInt(stats.size());for(Map.Entry<String,WebRtcSelectedPair.Stat>entry:stats.entrySet()){if(entry.getValue()==null||entry.getValue().members()==null||entry.getValue().members().size()>64)throw invalid();text(output,entry.getKey(),256);text(output,entry.getValue().type(),64);Map<String,Object>members=admissionMembers(entry.getValue());output.writeInt(members.size());for(Map.Entry<String,Object>member:members.entrySet()){text(output,member.getKey(),64);if(member.getValue()instanceof String value){output.writeByte(1);text(output,value,256);}else if(member.getValue()instanceof Boolean value){output.writeByte(2);output.writeBoolean(value);}else throw invalid();}}}byte[]encoded=bytes.toByteArray();if(encoded.length>256*1024||!pairId.equals(direct(encoded,originalPairId).originalPairId()))throw invalid();return encoded;}
    /**
     * Accepts 1..256 stats with up to 64 members each, and Boolean flags must be 0 or 1. Duplicate
     * member names or stat keys are rejected. Each stat's member names must equal exactly its
     * type's admission subset, so extra or non-admitted members fail.
     */
    static Direct direct(byte[]payload,String originalPairId)throws IOException{try(DataInputStream input=input(payload)){int count=input.readInt();if(count<1||count>256)throw invalid();Map<String,WebRtcSelectedPair.Stat>stats=new LinkedHashMap<>();for(int index=0;index<count;index++){String key=text(input,256);String type=text(input,64);int memberCount=input.readInt();if(memberCount<0||memberCount>64)throw invalid();Map<String,Object>members=new LinkedHashMap<>();for(int member=0;member<memberCount;member++){String name=text(input,64);int encoding=input.readUnsignedByte();Object value;if(encoding==1)value=text(input,256);else{if(encoding!=2)throw invalid();int flag=input.readUnsignedByte();if(flag>1)throw invalid();value=flag==1;}if(members.putIfAbsent(name,value)!=null)throw invalid();}WebRtcSelectedPair.Stat stat=new WebRtcSelectedPair.Stat(type,Map.copyOf(members));if(!members.keySet().equals(admissionMembers(stat).keySet())||stats.putIfAbsent(key,stat)!=null)throw invalid();}end(input);Map<String,WebRtcSelectedPair.Stat>copy=Map.copyOf(stats);return new Direct(copy,WebRtcSelectedPair.requireDirect(copy,originalPairId));}}
    /**
     * Picks the members listed for the stat's type that are present, and each one must be a String
     * or a Boolean. Unknown types list none, so their encoded form always has zero members.
     */
    private static Map<String,Object>admissionMembers(WebRtcSelectedPair.Stat stat)throws IOException{Set<String>names=switch(stat.type()){case"transport"->Set.of("dtlsState","selectedCandidatePairId","remoteCertificateId");case"certificate"->Set.of("fingerprintAlgorithm","fingerprint");case"candidate-pair"->Set.of("state","nominated","localCandidateId","remoteCandidateId");case"local-candidate","remote-candidate"->Set.of("candidateType","protocol");default->Set.of();};Map<String,Object>values=new LinkedHashMap<>();for(String name:names)if(stat.members().containsKey(name)){Object value=stat.members().get(name);if(!(value instanceof String)&&!(value instanceof Boolean))throw invalid();values.put(name,value);}return values;}
    /**
     * The layout is an 8-byte big-endian sequence followed by one byte, 1 for accepted and 0
     * otherwise, for 9 bytes in total.
     */
    static byte[] sendReturned(long sequence,boolean accepted)throws IOException{requireSequence(sequence);return ByteBuffer.allocate(9).putLong(sequence).put((byte)(accepted?1:0)).array();}
    /**
     * The flag byte is masked to 0..255, so a byte 0xFF reads as 255 and is rejected rather than
     * read as -1.
     */
    static SendReturned sendReturned(byte[]payload)throws IOException{if(payload==null||payload.length!=9)throw invalid();ByteBuffer value=ByteBuffer.wrap(payload);long sequence=value.getLong();int flag=value.get()&0xFF;requireSequence(sequence);if(flag>1)throw invalid();return new SendReturned(sequence,flag==1);}
    /**
     * A null, empty or oversized payload is rejected here, before any field is read.
     */
    private static DataInputStream input(byte[]payload)throws IOException{if(payload==null||payload.length<1||payload.length>256*1024)throw invalid();return new DataInputStream(new ByteArrayInputStream(payload));}
    /**
     * The character-count check is an early bound and the byte count after encoding is the real
     * limit: 200 three-byte characters pass a limit of 256 but give 600 bytes and fail. Unpaired
     * surrogates fail to encode.
     */
    private static void text(DataOutputStream output,String value,int limit)throws IOException{if(value==null||value.isEmpty()||value.length()>limit)throw invalid();byte[]bytes;try{ByteBuffer encoded=StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value));bytes=new byte[encoded.remaining()];encoded.get(bytes);}catch(CharacterCodingException error){throw invalid();}if(bytes.length>limit)throw invalid();output.writeInt(bytes.length);output.write(bytes);}
    /**
     * The length is also checked against available(), so a forged length cannot allocate more than
     * what remains in the in-memory payload. Decoded text may not contain NUL.
     */
    private static String text(DataInputStream input,int limit)throws IOException{int length=input.readInt();if(length<1||length>limit||length>input.available())throw invalid();byte[]bytes=new byte[length];input.readFully(bytes);try{String value=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();if(value.indexOf('\0')>=0)throw invalid();return value;}catch(CharacterCodingException error){throw invalid();}}
    /**
     * A read() of -1 confirms that every byte was consumed. Send sequences use the same
     * 1..Long.MAX_VALUE-1 range as frame sequences.
     */
    private static void end(DataInputStream input)throws IOException{if(input.read()!=-1)throw invalid();} private static void requireWait(int value)throws IOException{if(value<100||value>10_000)throw invalid();} private static void requireSequence(long value)throws IOException{if(value<1||value==Long.MAX_VALUE)throw invalid();} private static IOException invalid(){return new IOException("Invalid original worker semantic payload");}
}
