package com.dratara.controller;

import java.util.Locale;

/**
 * Built-in copy for the session-window inventory.
 */
final class RemoteSessionWindowText {
    /**
     * Ordinals index the COPY columns. Declaration order must match every row, and a new key needs
     * a string in every row.
     */
    enum Key {
        COUNT, OPEN, WINDOW, OPENING, CLOSING, FOCUS_HINT, OPEN_FAILED
    }

    /**
     * Rows are 0 English (the default), 1 zh, 2 es, 3 ko and 4 vi.
     */
    private static final String[][] COPY = new String[][]{
            {"Session windows: %d", "Open sessions", "Session window", "Opening",
                    "Closing / check required", "Choose a session window to bring it to the front. Each connection still requires authorization.",
                    "The session window could not be opened. Your other session windows have not been replaced."},
            {"会话窗口：%d", "打开的会话", "会话窗口", "正在打开", "正在关闭／需检查",
                    "选择会话窗口并将其显示在前面。每个连接仍须获得授权。",
                    "无法打开会话窗口。您的其他会话窗口未被替换。"},
            {"Ventanas de sesión: %d", "Sesiones abiertas", "Ventana de sesión",
                    "Abriendo", "Cerrando / revisar",
                    "Elija una ventana de sesión para traerla al frente. Cada conexión sigue requiriendo autorización.",
                    "No se pudo abrir la ventana de sesión. No se han reemplazado las otras ventanas de sesión."},
            {"세션 창: %d", "열린 세션", "세션 창", "여는 중", "닫는 중 / 확인 필요",
                    "세션 창을 선택하여 맨 앞으로 가져오세요. 각 연결에는 여전히 승인이 필요합니다.",
                    "세션 창을 열 수 없습니다. 다른 세션 창은 대체되지 않았습니다."},
            {"Cửa sổ phiên: %d", "Phiên đang mở", "Cửa sổ phiên", "Đang mở",
                    "Đang đóng / cần kiểm tra",
                    "Chọn một cửa sổ phiên để đưa lên trước. Mỗi kết nối vẫn cần được cấp quyền.",
                    "Không thể mở cửa sổ phiên. Các cửa sổ phiên khác chưa bị thay thế."}
    };

    private RemoteSessionWindowText() {
    }

    static String text(Locale locale, Key key) {
        // Only the language subtag counts, so every zh region gets row 1 and unlisted languages
        // fall back to English.
        int language = switch (locale.getLanguage()) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        return COPY[language][key.ordinal()];
    }

    static String count(Locale locale, int count) {
        if (count < 0) throw new IllegalArgumentException("Negative window count");
        // Formats with the locale, e.g. count(Locale.ENGLISH, 3) gives "Session windows: 3".
        return String.format(locale, text(locale, Key.COUNT), count);
    }
}
