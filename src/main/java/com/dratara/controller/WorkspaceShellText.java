/*
 * Returns the shell's label for a key in the locale's language. Only the language code is used:
 * zh, es, ko and vi pick their own rows, and any other language gets English. A key's ordinal
 * indexes the main table first, and ordinals past that row's length continue in the detail table.
 * The order of the enum constants is therefore tied to the order of the strings in both tables.
 */
package com.dratara.controller;

import java.util.Locale;

/** Localized labels for the workspace shell. */
final class WorkspaceShellText {
    /**
     * Declaration order matters: SEARCH through REMOTE_SUPPORT match the 17 main entries, and NAME
     * through NO_SESSION match the 7 detail entries. Reordering or inserting a constant shifts
     * every lookup after it.
     */
    enum Key {
        SEARCH, SHORTCUT, DEVICES, BROWSE, DETAILS, SELECT_DEVICE, OWNED, SHARED, RECEIVE,
        RECEIVE_BODY, OPEN_HOST, EMPTY, ACCESS, SCOPE, GREETING, SUPPORT_BODY, REMOTE_SUPPORT,
        NAME, STATUS, LAST_SEEN, SESSION, SESSION_TOOLS, PLATFORM, NO_SESSION
    }

    /**
     * Rows are in the order English, Chinese, Spanish, Korean, Vietnamese, matching the indices
     * chosen in text(). The GREETING entries hold a %s placeholder rather than finished text.
     */
    private static final String[][] LABELS = new String[][] {
        new String[] {
            "Search saved devices or enter an ID", "Search devices (Ctrl+K)", "Your devices",
            "Browse devices", "Device information", "Select a device to see its details",
            "Owned by you", "Shared with you", "Allow remote support",
            "View this computer’s ID and set up authorized access.", "Open this device",
            "Your saved devices will appear here after sign-in and refresh.", "Access",
            "Only authorized devices in your account are searched.", "Good to see you again, %s!",
            "Get connected and provide support.", "Remote support"
        },
        new String[] {
            "搜索已保存设备或输入 ID", "搜索设备 (Ctrl+K)", "您的设备", "浏览设备", "设备信息",
            "选择设备以查看详细信息", "您拥有的设备", "与您共享", "允许远程支持",
            "查看此电脑的 ID 并设置授权访问。", "打开此设备",
            "登录并刷新后，已保存的设备将显示在这里。", "访问权限",
            "仅搜索您账户中的已授权设备。", "欢迎回来，%s！", "连接设备并提供支持。",
            "远程支持"
        },
        new String[] {
            "Buscar dispositivos guardados o introducir ID", "Buscar dispositivos (Ctrl+K)",
            "Sus dispositivos", "Ver dispositivos", "Información del dispositivo",
            "Seleccione un dispositivo para ver sus detalles", "De su propiedad",
            "Compartido con usted", "Permitir soporte remoto",
            "Vea el ID de este equipo y configure el acceso autorizado.", "Abrir este dispositivo",
            "Sus dispositivos aparecerán después de iniciar sesión y actualizar.", "Acceso",
            "Solo se buscan los dispositivos autorizados de su cuenta.", "¡Qué gusto verle de nuevo, %s!",
            "Conéctese y proporcione soporte.", "Soporte remoto"
        },
        new String[] {
            "저장된 기기 검색 또는 ID 입력", "기기 검색 (Ctrl+K)", "내 기기", "기기 찾아보기",
            "기기 정보", "기기를 선택하여 정보를 확인하세요", "내 소유", "공유받은 기기",
            "원격 지원 허용", "이 컴퓨터의 ID를 확인하고 승인된 접근을 설정합니다.", "이 기기 열기",
            "로그인하고 새로 고치면 저장된 기기가 표시됩니다.", "접근 권한",
            "계정에서 승인된 기기만 검색합니다.", "%s님, 다시 만나 반갑습니다!",
            "연결하고 지원을 제공하세요.", "원격 지원"
        },
        new String[] {
            "Tìm thiết bị đã lưu hoặc nhập ID", "Tìm thiết bị (Ctrl+K)", "Thiết bị của bạn",
            "Xem thiết bị", "Thông tin thiết bị", "Chọn thiết bị để xem chi tiết",
            "Thuộc sở hữu của bạn", "Được chia sẻ với bạn", "Cho phép hỗ trợ từ xa",
            "Xem ID của máy tính này và thiết lập quyền truy cập được cho phép.", "Mở thiết bị này",
            "Thiết bị đã lưu sẽ xuất hiện sau khi đăng nhập và làm mới.", "Quyền truy cập",
            "Chỉ tìm các thiết bị được cấp quyền trong tài khoản của bạn.", "Rất vui được gặp lại bạn, %s!",
            "Kết nối và cung cấp hỗ trợ.", "Hỗ trợ từ xa"
        }
    };

    /**
     * Uses the same row order as LABELS; each row continues the key sequence after that language's
     * main row.
     */
    private static final String[][] DETAIL_LABELS = new String[][] {
        new String[] {"Device name", "Status", "Last seen", "Session details", "Session tools", "Platform", "No remote session connected"},
        new String[] {"设备名称", "状态", "最后在线", "会话详情", "会话工具", "平台", "未连接远程会话"},
        new String[] {"Nombre del dispositivo", "Estado", "Última conexión", "Detalles de la sesión", "Herramientas de sesión", "Plataforma", "No hay sesión remota conectada"},
        new String[] {"기기 이름", "상태", "마지막 연결", "세션 정보", "세션 도구", "플랫폼", "연결된 원격 세션이 없습니다"},
        new String[] {"Tên thiết bị", "Trạng thái", "Lần cuối trực tuyến", "Chi tiết phiên", "Công cụ phiên", "Nền tảng", "Chưa kết nối phiên từ xa"}
    };

    static String text(Locale locale, Key key) {
        // Region and variant are ignored, so zh_TW and zh_CN both get row 1, and fr falls back to
        // English; a null locale throws here.
        String language = locale.getLanguage();
        int languageIndex = switch (language) {
            case "zh" -> 1; case "es" -> 2; case "ko" -> 3; case "vi" -> 4; default -> 0;
        };
        int keyIndex = key.ordinal();
        // Keys past the main label table continue in the detail label table.
        if (keyIndex < LABELS[languageIndex].length) {
            return LABELS[languageIndex][keyIndex];
        }
        // Example: STATUS has ordinal 18, and 18 minus 17 gives detail entry 1, "Status" in
        // English.
        return DETAIL_LABELS[languageIndex][keyIndex - LABELS[languageIndex].length];
    }

    private WorkspaceShellText() {}
}
