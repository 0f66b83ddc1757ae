package com.dratara.controller;

import java.util.Locale;

/**
 * Built-in copy for one session window: its tools and the states its connection reports.
 */
final class RemoteSessionText {
    /**
     * Ordinals index the COPY columns. Declaration order must match every row, and a new key needs
     * a string in every row.
     */
    enum Key {
        SESSION, FILES, DISPLAY, FULL_SCREEN, RESTART, SHUTDOWN, CANCEL_POWER, POWER, AUDIO,
        DISCONNECT, BACK, HOME, RECENTS, CONNECTING, AUTHORIZING, CONNECTED, VIEW_ONLY, UNAVAILABLE,
        REFUSED, ENDED, FAILED, POWER_RESULT, DISPLAY_UNAVAILABLE
    }

    /**
     * Rows are 0 English (the default), 1 zh, 2 es, 3 ko and 4 vi. FAILED and POWER_RESULT take one
     * %s: a failure code or a power result.
     */
    private static final String[][] COPY = new String[][]{
            {"Session", "Files", "Display", "Full screen", "Restart", "Shut down", "Cancel power request",
                    "Power", "Sound", "Disconnect", "Back", "Home", "Recent apps", "Connecting…",
                    "Waiting for the remote computer to allow this session…", "Connected",
                    "View only: the remote computer does not accept control right now.",
                    "This session is no longer available.", "The remote computer refused this session.",
                    "The session ended.", "The connection could not be made (%s).", "Power request: %s",
                    "The chosen display is not available."},
            {"会话", "文件", "显示器", "全屏", "重新启动", "关机", "取消电源请求", "电源", "声音", "断开连接",
                    "返回", "主屏幕", "最近使用的应用", "正在连接…", "正在等待远程电脑允许此会话…", "已连接",
                    "仅查看：远程电脑当前不接受控制。", "此会话已不可用。", "远程电脑拒绝了此会话。", "会话已结束。",
                    "无法建立连接（%s）。", "电源请求：%s", "所选显示器不可用。"},
            {"Sesión", "Archivos", "Pantalla", "Pantalla completa", "Reiniciar", "Apagar",
                    "Cancelar solicitud de energía", "Energía", "Sonido", "Desconectar", "Atrás", "Inicio",
                    "Aplicaciones recientes", "Conectando…",
                    "Esperando a que el equipo remoto permita esta sesión…", "Conectado",
                    "Solo ver: el equipo remoto no acepta control en este momento.",
                    "Esta sesión ya no está disponible.", "El equipo remoto rechazó esta sesión.",
                    "La sesión terminó.", "No se pudo establecer la conexión (%s).", "Solicitud de energía: %s",
                    "La pantalla elegida no está disponible."},
            {"세션", "파일", "디스플레이", "전체 화면", "다시 시작", "시스템 종료", "전원 요청 취소", "전원", "소리",
                    "연결 끊기", "뒤로", "홈", "최근 앱", "연결 중…", "원격 컴퓨터가 이 세션을 허용하기를 기다리는 중…",
                    "연결됨", "보기 전용: 원격 컴퓨터가 지금은 제어를 받지 않습니다.", "이 세션은 더 이상 사용할 수 없습니다.",
                    "원격 컴퓨터가 이 세션을 거부했습니다.", "세션이 종료되었습니다.", "연결할 수 없습니다(%s).",
                    "전원 요청: %s", "선택한 디스플레이를 사용할 수 없습니다."},
            {"Phiên", "Tệp", "Màn hình", "Toàn màn hình", "Khởi động lại", "Tắt máy", "Hủy yêu cầu nguồn",
                    "Nguồn", "Âm thanh", "Ngắt kết nối", "Quay lại", "Màn hình chính", "Ứng dụng gần đây",
                    "Đang kết nối…", "Đang chờ máy tính từ xa cho phép phiên này…", "Đã kết nối",
                    "Chỉ xem: máy tính từ xa hiện không nhận điều khiển.", "Phiên này không còn khả dụng.",
                    "Máy tính từ xa đã từ chối phiên này.", "Phiên đã kết thúc.", "Không thể kết nối (%s).",
                    "Yêu cầu nguồn: %s", "Màn hình đã chọn không khả dụng."}
    };

    private RemoteSessionText() {
    }

    static String text(Locale locale, Key key) {
        // Only the language subtag counts; unlisted languages fall back to English.
        int language = switch (locale.getLanguage()) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        return COPY[language][key.ordinal()];
    }
}
