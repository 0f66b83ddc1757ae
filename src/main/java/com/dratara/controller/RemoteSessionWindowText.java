/*
 * Supplies the built-in strings for the session-window inventory and each window's controls and
 * connection states, in English or one of four other languages. The language code of the locale
 * picks a row of the table, and the ordinal of a Key picks a column within it. So the order of the
 * Key constants must match the column order in every row. count fills the one numeric placeholder
 * in the window-count line.
 */
package com.dratara.controller;

import java.util.Locale;

/**
 * Built-in copy for the session windows: their inventory, and each window's tools and the states
 * its connection reports.
 */
final class RemoteSessionWindowText {
    /**
     * The declaration order here is the column order of COPY; each row holds exactly 30 strings,
     * one per constant. Adding a key without a new column in every row makes text fail with an
     * ArrayIndexOutOfBoundsException.
     */
    enum Key {
        COUNT, OPEN, WINDOW, OPENING, CLOSING, FOCUS_HINT, OPEN_FAILED,
        SESSION, FILES, DISPLAY, FULL_SCREEN, RESTART, SHUTDOWN, CANCEL_POWER, POWER, AUDIO,
        DISCONNECT, BACK, HOME, RECENTS, CONNECTING, AUTHORIZING, CONNECTED, VIEW_ONLY, UNAVAILABLE,
        REFUSED, ENDED, FAILED, POWER_RESULT, DISPLAY_UNAVAILABLE
    }

    /**
     * Rows are 0 English (the default), 1 zh, 2 es, 3 ko and 4 vi. COUNT takes one %d; FAILED and
     * POWER_RESULT take one %s: a failure code or a power result.
     */
    private static final String[][] COPY = new String[][]{
            {"Session windows: %d", "Open sessions", "Session window", "Opening",
                    "Closing / check required", "Choose a session window to bring it to the front. Each connection still requires authorization.",
                    "The session window could not be opened. Your other session windows have not been replaced.",
                    "Session", "Files", "Display", "Full screen", "Restart", "Shut down", "Cancel power request",
                    "Power", "Sound", "Disconnect", "Back", "Home", "Recent apps", "Connecting…",
                    "Waiting for the remote computer to allow this session…", "Connected",
                    "View only: the remote computer does not accept control right now.",
                    "This session is no longer available.", "The remote computer refused this session.",
                    "The session ended.", "The connection could not be made (%s).", "Power request: %s",
                    "The chosen display is not available."},
            {"会话窗口：%d", "打开的会话", "会话窗口", "正在打开", "正在关闭／需检查",
                    "选择会话窗口并将其显示在前面。每个连接仍须获得授权。",
                    "无法打开会话窗口。您的其他会话窗口未被替换。",
                    "会话", "文件", "显示器", "全屏", "重新启动", "关机", "取消电源请求", "电源", "声音", "断开连接",
                    "返回", "主屏幕", "最近使用的应用", "正在连接…", "正在等待远程电脑允许此会话…", "已连接",
                    "仅查看：远程电脑当前不接受控制。", "此会话已不可用。", "远程电脑拒绝了此会话。", "会话已结束。",
                    "无法建立连接（%s）。", "电源请求：%s", "所选显示器不可用。"},
            {"Ventanas de sesión: %d", "Sesiones abiertas", "Ventana de sesión",
                    "Abriendo", "Cerrando / revisar",
                    "Elija una ventana de sesión para traerla al frente. Cada conexión sigue requiriendo autorización.",
                    "No se pudo abrir la ventana de sesión. No se han reemplazado las otras ventanas de sesión.",
                    "Sesión", "Archivos", "Pantalla", "Pantalla completa", "Reiniciar", "Apagar",
                    "Cancelar solicitud de energía", "Energía", "Sonido", "Desconectar", "Atrás", "Inicio",
                    "Aplicaciones recientes", "Conectando…",
                    "Esperando a que el equipo remoto permita esta sesión…", "Conectado",
                    "Solo ver: el equipo remoto no acepta control en este momento.",
                    "Esta sesión ya no está disponible.", "El equipo remoto rechazó esta sesión.",
                    "La sesión terminó.", "No se pudo establecer la conexión (%s).", "Solicitud de energía: %s",
                    "La pantalla elegida no está disponible."},
            {"세션 창: %d", "열린 세션", "세션 창", "여는 중", "닫는 중 / 확인 필요",
                    "세션 창을 선택하여 맨 앞으로 가져오세요. 각 연결에는 여전히 승인이 필요합니다.",
                    "세션 창을 열 수 없습니다. 다른 세션 창은 대체되지 않았습니다.",
                    "세션", "파일", "디스플레이", "전체 화면", "다시 시작", "시스템 종료", "전원 요청 취소", "전원", "소리",
                    "연결 끊기", "뒤로", "홈", "최근 앱", "연결 중…", "원격 컴퓨터가 이 세션을 허용하기를 기다리는 중…",
                    "연결됨", "보기 전용: 원격 컴퓨터가 지금은 제어를 받지 않습니다.", "이 세션은 더 이상 사용할 수 없습니다.",
                    "원격 컴퓨터가 이 세션을 거부했습니다.", "세션이 종료되었습니다.", "연결할 수 없습니다(%s).",
                    "전원 요청: %s", "선택한 디스플레이를 사용할 수 없습니다."},
            {"Cửa sổ phiên: %d", "Phiên đang mở", "Cửa sổ phiên", "Đang mở",
                    "Đang đóng / cần kiểm tra",
                    "Chọn một cửa sổ phiên để đưa lên trước. Mỗi kết nối vẫn cần được cấp quyền.",
                    "Không thể mở cửa sổ phiên. Các cửa sổ phiên khác chưa bị thay thế.",
                    "Phiên", "Tệp", "Màn hình", "Toàn màn hình", "Khởi động lại", "Tắt máy", "Hủy yêu cầu nguồn",
                    "Nguồn", "Âm thanh", "Ngắt kết nối", "Quay lại", "Màn hình chính", "Ứng dụng gần đây",
                    "Đang kết nối…", "Đang chờ máy tính từ xa cho phép phiên này…", "Đã kết nối",
                    "Chỉ xem: máy tính từ xa hiện không nhận điều khiển.", "Phiên này không còn khả dụng.",
                    "Máy tính từ xa đã từ chối phiên này.", "Phiên đã kết thúc.", "Không thể kết nối (%s).",
                    "Yêu cầu nguồn: %s", "Màn hình đã chọn không khả dụng."}
    };

    /**
     * Static lookups only; never instantiated.
     */
    private RemoteSessionWindowText() {
    }

    static String text(Locale locale, Key key) {
        // Only the language part of the locale is used, so every region shares a row: Locale.KOREA
        // gives "ko" and row 3, and any zh region gives row 1. Unknown languages fall back to
        // English, and a null locale throws.
        int language = switch (locale.getLanguage()) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        // FAILED and POWER_RESULT still contain %s here; callers must format those two strings
        // themselves, because only count formats.
        return COPY[language][key.ordinal()];
    }

    static String count(Locale locale, int count) {
        // Zero is accepted and formats normally; only negative counts are rejected.
        if (count < 0) throw new IllegalArgumentException("Negative window count");
        // The locale is passed to String.format as well, so the number follows that locale's
        // formatting: count(Locale.ENGLISH, 3) gives "Session windows: 3".
        return String.format(locale, text(locale, Key.COUNT), count);
    }
}
