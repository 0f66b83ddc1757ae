/*
 * Maps a locale and a label key to a display string by picking a row of a fixed table by language
 * code and a column by the key's ordinal. Only the language part of the locale is checked, so
 * region variants share one row, and any language without a row gets English.
 */
package com.dratara.controller;

import java.util.Locale;

/** Localized workspace labels, falling back to English for unsupported languages. */
final class SettingsWorkspaceText {
    /**
     * Constant order must match the column order of every WORDS row, because text indexes columns
     * by ordinal; adding or reordering a constant without updating each row shifts labels or
     * throws ArrayIndexOutOfBoundsException.
     */
    enum Key {
        ACCOUNT, NOTIFICATIONS, APPEARANCE, SECURITY, PREFERENCES, MANAGE, OVERVIEW,
        LIGHT_ONLY, INSTALLATION, LANGUAGE, START_WINDOWS, SHARING
    }

    /**
     * Rows are English, Chinese, Spanish, Korean and Vietnamese, matching the indices chosen in
     * text, and each row holds twelve entries, one per Key constant.
     */
    private static final String[][] WORDS = {
            {"Account information", "Notifications", "Appearance", "Security", "Preferences",
                    "Manage", "Back to overview", "The current interface uses a light appearance.",
                    "These preferences apply to this Windows installation.", "Display language",
                    "Start with Windows", "Device-sharing popups"},
            {"账户信息", "通知", "外观", "安全", "偏好设置", "管理", "返回概览",
                    "当前界面使用浅色外观。", "这些偏好设置适用于本机 Windows 安装。", "显示语言",
                    "随 Windows 启动", "设备共享弹窗"},
            {"Información de la cuenta", "Notificaciones", "Apariencia", "Seguridad",
                    "Preferencias", "Administrar", "Volver al resumen",
                    "La interfaz actual utiliza una apariencia clara.",
                    "Estas preferencias se aplican a esta instalación de Windows.",
                    "Idioma de pantalla", "Iniciar con Windows", "Avisos de dispositivos compartidos"},
            {"계정 정보", "알림", "모양", "보안", "환경설정", "관리", "개요로 돌아가기",
                    "현재 인터페이스는 밝은 모양을 사용합니다.",
                    "이 환경설정은 이 Windows 설치에 적용됩니다.", "표시 언어", "Windows와 함께 시작",
                    "기기 공유 팝업"},
            {"Thông tin tài khoản", "Thông báo", "Giao diện", "Bảo mật", "Tùy chọn", "Quản lý",
                    "Trở lại tổng quan", "Giao diện hiện tại sử dụng màu sáng.",
                    "Các tùy chọn này áp dụng cho bản cài đặt Windows này.", "Ngôn ngữ hiển thị",
                    "Khởi động cùng Windows", "Thông báo chia sẻ thiết bị"}
    };

    static String text(Locale locale, Key key) {
        int languageIndex;
        // getLanguage yields the lowercase language code only, so both Locale.CHINA and
        // Locale.TAIWAN give "zh" and row 1; Locale.ROOT gives an empty code and falls to row 0.
        switch (locale.getLanguage()) {
            case "zh": languageIndex = 1; break;
            case "es": languageIndex = 2; break;
            case "ko": languageIndex = 3; break;
            case "vi": languageIndex = 4; break;
            default: languageIndex = 0;
        }
        // For example, a Korean locale with SECURITY (ordinal 3) resolves to WORDS[3][3].
        return WORDS[languageIndex][key.ordinal()];
    }

    private SettingsWorkspaceText() {}
}
