/*
 * Returns one of four fixed labels for a manual browser-request check: picks a language array by
 * the lowercased prefix of the language, then indexes it by the key's enum position, with English
 * for null or unmatched languages.
 */
package com.dratara.controller;

import java.util.Locale;

/**
 * Localized manual-check labels, chosen by language prefix with English as
 * the fallback.
 */
final class WindowsManualCheckText63 {
    /**
     * Every language array lists its labels in this constant order, so reordering or adding
     * constants without updating all arrays returns a wrong label or throws
     * ArrayIndexOutOfBoundsException.
     */
    enum Key {
        ACTION, CHECKING, NO_PENDING, HELD
    }

    private WindowsManualCheckText63() {
    }

    static String text(String language, Key key) {
        // Locale.ROOT keeps lowercasing independent of the default locale, and null is treated as
        // "en".
        var normalized = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        String[] values;
        // Prefix matching lets regional tags such as "zh-TW" select Chinese.
        if (normalized.startsWith("zh")) {
            values = new String[] {
                "检查浏览器请求",
                "正在检查原始主机的浏览器请求…",
                "目前没有待处理的浏览器请求。此次检查已正常结束；可以再次主动检查。",
                "此原始检查仍保留。没有授予远程控制权限；请勿重置身份或重复提交未结束的请求。"
            };
        } else if (normalized.startsWith("es")) {
            values = new String[] {
                "Comprobar solicitud del navegador",
                "Comprobando la solicitud del Host original…",
                "No hay una solicitud pendiente. Esta comprobación terminó normalmente; puedes iniciar otra comprobación.",
                "La comprobación original sigue retenida. No se ha concedido control remoto; no restablezcas la identidad ni reenvíes una solicitud sin resolver."
            };
        } else if (normalized.startsWith("ko")) {
            values = new String[] {
                "브라우저 요청 확인",
                "원래 Host의 브라우저 요청 확인 중…",
                "대기 중인 요청이 없습니다. 이번 확인은 정상 종료되었으며 새로 확인할 수 있습니다.",
                "원래 확인 작업이 보류되어 있습니다. 원격 제어 권한은 부여되지 않았습니다. ID를 초기화하거나 미해결 요청을 다시 제출하지 마세요."
            };
        } else if (normalized.startsWith("vi")) {
            values = new String[] {
                "Kiểm tra yêu cầu trình duyệt",
                "Đang kiểm tra yêu cầu của Host gốc…",
                "Không có yêu cầu đang chờ. Lần kiểm tra này đã kết thúc bình thường; bạn có thể chủ động kiểm tra lần nữa.",
                "Lần kiểm tra gốc vẫn được giữ. Chưa cấp quyền điều khiển từ xa; không đặt lại danh tính hoặc gửi lại yêu cầu chưa kết thúc."
            };
        } else {
            values = new String[] {
                "Check browser request",
                "Checking the original Host's browser request…",
                "No browser request is pending. This check returned normally; you can explicitly check again.",
                "The original check remains held. Remote control has not been granted; do not reset the identity or resubmit an unsettled request."
            };
        }
        // Example: "ES-mx" lowercases to "es-mx", selects Spanish, and HELD (ordinal 3) returns
        // its fourth label.
        return values[key.ordinal()];
    }
}
