/*
 * Maps audio stream state to a message key and builds tooltip HTML from escaped text.
 */
package com.dratara.controller;

import com.dratara.p2p.AudioStreamStatus;

final class AudioDisplayState {
    private AudioDisplayState() {
    }

    /**
     * Any status other than UNKNOWN or CAPTURING wins and becomes "audio." plus its constant name.
     * Otherwise an unavailable speaker beats packet reception. For example, CAPTURING with output
     * available and no packet gives audio.noPackets, and with a packet it gives audio.receiving. A
     * null status with nothing received gives audio.UNKNOWN.
     */
    static String key(AudioStreamStatus status, boolean outputUnavailable, boolean hasReceivedPacket) {
        AudioStreamStatus resolved = status == null ? AudioStreamStatus.UNKNOWN : status;
        if (resolved != AudioStreamStatus.UNKNOWN && resolved != AudioStreamStatus.CAPTURING) {
            return "audio." + resolved.name();
        }
        if (outputUnavailable) {
            return "audio.speakerUnavailable";
        }
        if (hasReceivedPacket) {
            return "audio.receiving";
        }
        return resolved == AudioStreamStatus.CAPTURING ? "audio.noPackets" : "audio.UNKNOWN";
    }

    static String tooltip(String title, String meaning, String nextStep) {
        return "<html><div style='width:360px'>"
                + escaped(title)
                + "<br><br>"
                + escaped(meaning)
                + "<br>"
                + escaped(nextStep)
                + "</div></html>";
    }

    private static String escaped(String value) {
        if (value == null) {
            return "";
        }
        // Ampersands are replaced first so the entities added next are not escaped twice. CRLF is
        // folded before a lone CR so a Windows line ending becomes one <br>, not two; for example
        // "a\r\nb" becomes "a<br>b".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace("\n", "<br>");
    }
}
