/*
 * Supplies the user-facing strings for removing a device from its company association, in five
 * languages. text picks a row of WORDS from the start of a language tag and a column from the Key
 * constant's ordinal. The enum order and the order of strings within each row must therefore stay
 * in step. A null or unmatched tag falls back to the English row.
 */
package com.dratara.controller;

/** Localized company-removal copy, chosen by language tag prefix with English as the fallback. */
final class CompanyHostRetirementText61 {
    /**
     * Each constant's ordinal is its column index in every WORDS row. Adding, removing or
     * reordering a constant without editing all five rows shifts every later lookup to the wrong
     * string. A constant beyond the tenth would index past the end of a row.
     */
    enum Key {
        TITLE,
        PREVIEW,
        CONFIRM,
        PASSWORD_LABEL,
        PASSWORD_HELP,
        PROGRESS,
        COMPLETE,
        ALREADY,
        CANCELLED,
        UNCONFIRMED
    }

    /**
     * Rows are English (0), Chinese (1), Spanish (2), Korean (3) and Vietnamese (4), matching the
     * row numbers text assigns, and each row holds ten strings. The CONFIRM entry has three %s
     * placeholders in every language, so formatting it needs three arguments in the same order.
     */
    private static final String[][] WORDS = {
        {
            "Remove from company",
            "Checking the original company association…",
            "Remove %s (%s) from %s?\n"
                    + "Company access will be retired. The device registration, ID, keys and ownership history stay intact. "
                    + "This does not transfer the device to another company or a personal workspace. "
                    + "It does not verify that an existing connection has stopped. Confirm only if you authorize this company association removal.",
            "Signed-in manager password",
            "Confirm using the password of this same signed-in company manager. No other account or device credentials will be substituted.",
            "Retiring the confirmed company association…",
            "Company association retirement was confirmed. The device registration and keys were retained; an existing connection's stop was not verified.",
            "This company association is already retired. No retirement request was sent. Refresh to read the current list.",
            "Company removal cancelled. No retirement request was sent.",
            "Company removal was not confirmed. Refresh before another explicit attempt; do not reset the device or assume an existing connection has stopped."
        },
        {
            "从公司移除",
            "正在检查原公司关联…",
            "要将 %s（%s）从 %s 移除吗？\n公司访问将被停用。设备注册记录、ID、密钥和所有权历史保持不变。此操作不会将设备转移到其他公司或个人工作区，也不能验证现有连接已停止。仅在您授权移除此公司关联时确认。",
            "当前登录的管理者密码",
            "请使用此同一位已登录公司管理者的密码确认。不会替换为其他账户或设备凭据。",
            "正在停用已确认的公司关联…",
            "已确认公司关联被停用。设备注册记录和密钥已保留；未验证现有连接已经停止。",
            "此公司关联已停用。未发送停用请求。请刷新以读取当前列表。",
            "已取消移出公司。未发送停用请求。",
            "尚未确认移出公司。再次明确操作前请刷新；请勿重置设备或认为现有连接已停止。"
        },
        {
            "Retirar de la empresa",
            "Comprobando la asociación original de empresa…",
            "¿Retirar %s (%s) de %s?\nSe desactivará el acceso de la empresa. El registro, ID, claves e historial de propiedad se conservan. No transfiere el dispositivo a otra empresa ni a un espacio personal y no verifica que una conexión existente haya terminado. Confirma solo si autorizas retirar esta asociación.",
            "Contraseña del administrador conectado",
            "Confirma con la contraseña de este mismo administrador de empresa conectado. No se sustituirán credenciales de otra cuenta ni dispositivo.",
            "Retirando la asociación de empresa confirmada…",
            "Se confirmó la retirada de la asociación. El registro y las claves se conservaron; no se verificó el fin de una conexión existente.",
            "Esta asociación ya está retirada. No se envió una solicitud. Actualiza para leer la lista actual.",
            "Retirada cancelada. No se envió una solicitud.",
            "No se confirmó la retirada de la empresa. Actualiza antes de otro intento explícito; no restablezcas el dispositivo ni supongas que una conexión terminó."
        },
        {
            "회사에서 제거",
            "원래 회사 연결을 확인하는 중…",
            "%s (%s)을(를) %s에서 제거할까요?\n회사 접근은 중지되지만 기기 등록 기록, ID, 키와 소유권 기록은 보존됩니다. 다른 회사나 개인 작업 공간으로 이전하지 않으며 기존 연결의 종료를 확인하지 않습니다. 이 회사 연결 제거를 승인하는 경우에만 확인하세요.",
            "현재 로그인한 관리자 암호",
            "동일한 현재 회사 관리자의 암호로 확인하세요. 다른 계정이나 기기 자격 증명으로 대체하지 않습니다.",
            "확인된 회사 연결을 중지하는 중…",
            "회사 연결 중지가 확인되었습니다. 기기 등록 기록과 키는 보존되었고 기존 연결의 종료는 확인되지 않았습니다.",
            "이 회사 연결은 이미 중지되었습니다. 중지 요청을 보내지 않았습니다. 새로 고침하여 현재 목록을 읽으세요.",
            "회사 제거를 취소했습니다. 중지 요청을 보내지 않았습니다.",
            "회사 제거가 확인되지 않았습니다. 다시 명시적으로 시도하기 전에 새로 고침하세요. 기기를 초기화하거나 기존 연결이 종료되었다고 가정하지 마세요."
        },
        {
            "Gỡ khỏi công ty",
            "Đang kiểm tra liên kết công ty gốc…",
            "Gỡ %s (%s) khỏi %s?\nQuyền truy cập công ty sẽ ngừng, còn đăng ký, ID, khóa và lịch sử sở hữu được giữ lại. Không chuyển thiết bị sang công ty khác hay không gian cá nhân và không xác minh kết nối hiện có đã dừng. Chỉ xác nhận nếu bạn cho phép gỡ liên kết công ty này.",
            "Mật khẩu người quản lý đang đăng nhập",
            "Xác nhận bằng mật khẩu của chính người quản lý công ty đang đăng nhập này. Không thay bằng thông tin đăng nhập tài khoản hay thiết bị khác.",
            "Đang ngừng liên kết công ty đã xác nhận…",
            "Đã xác nhận ngừng liên kết công ty. Đăng ký và khóa được giữ lại; chưa xác minh kết nối hiện có đã dừng.",
            "Liên kết này đã ngừng. Không gửi yêu cầu. Làm mới để đọc danh sách hiện tại.",
            "Đã hủy gỡ khỏi công ty. Không gửi yêu cầu.",
            "Chưa xác nhận gỡ khỏi công ty. Làm mới trước lần thử rõ ràng khác; không đặt lại thiết bị hay cho rằng kết nối đã dừng."
        }
    };

    /**
     * The private constructor leaves no instances; the class holds only static lookup data.
     */
    private CompanyHostRetirementText61() {
    }

    /**
     * Returns the localized string for a key. A null key fails with NullPointerException at the
     * ordinal lookup rather than falling back.
     */
    static String text(String languageTag, Key key) {
        // Matching is a case-sensitive raw prefix test. "zh-Hant" and "es-MX" map to rows 1 and 2,
        // while "ZH" or "pt-BR" land on English row 0. Any tag that merely starts with one of
        // these two-letter prefixes also matches.
        int row = languageTag != null && languageTag.startsWith("zh") ? 1
                : languageTag != null && languageTag.startsWith("es") ? 2
                : languageTag != null && languageTag.startsWith("ko") ? 3
                : languageTag != null && languageTag.startsWith("vi") ? 4 : 0;
        // row is always one of the five literals above, and with ten constants the ordinal stays
        // below ten, so both indexes stay in bounds.
        return WORDS[row][key.ordinal()];
    }
}
