/*
 * Supplies the contact directory's display strings in five languages. The language subtag of a tag
 * picks a row of a string table, and a Key's ordinal picks the entry, with English as the
 * fallback. Arguments, when given, are formatted into the chosen entry using the caller's locale.
 * role turns a role name into its Key and looks it up the same way.
 */
package com.dratara.controller;

import java.util.Locale;

/** Contact directory copy that follows the UI language. */
final class ContactDirectoryText {
    /**
     * Declaration order is the column index into each COPY row. Reordering or inserting keys needs
     * the same change in every row.
     */
    enum Key {
        SELECT, INFORMATION, NAME, EMAIL, COMPANY, ROLE, MESSAGE, DETAILS,
        EMPTY, NO_RESULTS, COUNT, LIMITED, BOUNDARY,
        OWNER, ADMIN, TECHNICIAN, VIEWER, MEMBER, BILLING,
        UNAVAILABLE
    }

    /**
     * Row order is English, Chinese, Spanish, Korean, Vietnamese, matching the indices chosen in
     * text. A key whose ordinal is past the end of a row throws ArrayIndexOutOfBoundsException.
     */
    private static final String[][] COPY = {
            {"Select a contact", "Contact information", "Name", "Email", "Company",
                    "Company role", "Send message", "Contact details",
                    "No other active members in this company.",
                    "No matching contacts.",
                    "%d shown • %d contacts",
                    "Only the first 1,000 contacts are available. This service does not provide further pages.",
                    "Company membership does not grant remote-device access. Personal contacts, notes and presence are not provided by this service.",
                    "Owner", "Administrator", "Technician", "Viewer", "Member",
                    "Billing", "Contact directory unavailable. Refresh to retry."},
            {"选择联系人", "联系人信息", "姓名",
                    "邮箱", "公司", "公司角色", "发送消息", "联系人详情",
                    "此公司没有其他有效成员。", "没有匹配的联系人。",
                    "显示 %d 位 • 共 %d 位联系人",
                    "仅提供前 1,000 位联系人。此服务暂不提供后续分页。",
                    "公司成员身份不代表拥有远程设备权限。此服务不提供个人通讯录、备注或在线状态。",
                    "所有者", "管理员", "技术员", "查看者", "成员", "账单",
                    "联系人目录不可用。请刷新后重试。"},
            {"Selecciona un contacto", "Información del contacto", "Nombre",
                    "Correo", "Empresa", "Rol en la empresa", "Enviar mensaje",
                    "Datos del contacto",
                    "No hay otros miembros activos en esta empresa.",
                    "No hay contactos coincidentes.",
                    "%d visibles • %d contactos",
                    "Solo están disponibles los primeros 1.000 contactos. Este servicio no ofrece más páginas.",
                    "Pertenecer a la empresa no concede acceso remoto. Este servicio no ofrece contactos personales, notas ni presencia.",
                    "Propietario", "Administrador", "Técnico", "Observador",
                    "Miembro", "Facturación",
                    "Directorio de contactos no disponible. Actualiza para reintentar."},
            {"연락처 선택", "연락처 정보", "이름", "이메일", "회사", "회사 역할",
                    "메시지 보내기", "연락처 상세", "이 회사에 다른 활성 구성원이 없습니다.",
                    "일치하는 연락처가 없습니다.", "표시 %d명 • 연락처 %d명",
                    "처음 1,000명의 연락처만 제공됩니다. 이 서비스는 추가 페이지를 제공하지 않습니다.",
                    "회사 구성원이라는 이유만으로 원격 장치 접근 권한이 생기지 않습니다. 개인 연락처, 메모 및 접속 상태는 제공되지 않습니다.",
                    "소유자", "관리자", "기술자", "열람자", "구성원", "청구",
                    "연락처 디렉터리를 사용할 수 없습니다. 새로 고침하여 재시도하세요."},
            {"Chọn liên hệ", "Thông tin liên hệ", "Tên", "Email", "Công ty",
                    "Vai trò công ty", "Gửi tin nhắn", "Chi tiết liên hệ",
                    "Công ty này không có thành viên hoạt động khác.",
                    "Không có liên hệ phù hợp.",
                    "Hiển thị %d • %d liên hệ",
                    "Chỉ có 1.000 liên hệ đầu tiên. Dịch vụ không cung cấp trang tiếp theo.",
                    "Thành viên công ty không tự có quyền truy cập thiết bị từ xa. Dịch vụ không cung cấp danh bạ cá nhân, ghi chú hoặc trạng thái trực tuyến.",
                    "Chủ sở hữu", "Quản trị viên", "Kỹ thuật viên", "Người xem",
                    "Thành viên", "Thanh toán",
                    "Danh bạ liên hệ không khả dụng. Làm mới để thử lại."}};

    private ContactDirectoryText() {}

    static String text(String languageTag, Key key, Object... values) {
        // Only the language subtag counts: "zh-CN" and "zh-TW" both map to 1. A null tag falls
        // back to "en", and any unlisted language falls back to 0, which is English.
        int language = switch (Locale.forLanguageTag(languageTag == null ? "en" : languageTag)
                .getLanguage()) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        String value = COPY[language][key.ordinal()];
        // Without arguments the entry comes back unformatted, so its % signs stay literal.
        // Example: ("es", COUNT, 3, 10) gives "3 visibles • 10 contactos".
        return values.length == 0 ? value
                : String.format(Locale.forLanguageTag(
                languageTag == null ? "en" : languageTag), value, values);
    }

    /**
     * Key.valueOf matches the exact constant name, so "ADMIN" works but "admin" throws
     * IllegalArgumentException, and a null role throws NullPointerException.
     */
    static String role(String languageTag, String role) {
        return text(languageTag, Key.valueOf(role));
    }
}
