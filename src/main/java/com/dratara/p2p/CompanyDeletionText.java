/*
 * Supplies fixed user-facing messages for deleting a company in English, Chinese, Spanish, Korean
 * and Vietnamese. text picks a row of TEXT from the language tag and a column from the Key's
 * ordinal. failure first maps a server error code to a Key, then looks it up through text. Unknown
 * languages fall back to English, and unknown codes fall back to the unconfirmed message.
 */
package com.dratara.p2p;

import java.util.Locale;

/** Bundled, localized copy for company deletion. */
public final class CompanyDeletionText {
    /**
     * Declaration order is the column order in every TEXT row, so adding or reordering a constant
     * needs the same change in all five rows. Ten constants means ten strings per row.
     */
    public enum Key { DELETE, CONSEQUENCES, TYPE_NAME, ACKNOWLEDGE, CONFIRM_REQUIRED, DELETED,
        DEVICES_BLOCK, MEETINGS_BLOCK, BILLING_REVIEW, UNCONFIRMED }
    /**
     * Rows are ordered English, Chinese, Spanish, Korean, Vietnamese, and these positions are the
     * indices text chooses from the tag prefix.
     */
    private static final String[][] TEXT = {
        {"Delete company","This removes the company workspace and company access. User accounts and devices are not deleted. Audit and billing records are retained. Unassign company devices and end meetings first; billing associations require review.","Type the company name exactly","I understand that the company workspace and company access will be removed.","Enter the exact company name and confirm the consequences.","Company deleted. User accounts and devices were not deleted.","Unassign the company's devices before deleting it.","End or cancel the company's meetings and calls before deleting it.","Review this company's billing association before deleting it. This does not necessarily mean money is owed.","Company deletion is not confirmed. Refresh the company list before retrying."},
        {"删除公司","这会移除公司工作区和公司访问权限，不会删除用户账户或设备。审计及账单记录将保留。请先解除公司设备关联并结束会议；账单关联需要审核。","请完整输入公司名称","我理解公司工作区和公司访问权限将被移除。","请输入准确的公司名称并确认后果。","公司已删除，用户账户和设备未被删除。","请先解除公司设备关联，再删除公司。","请先结束或取消公司的会议及通话，再删除公司。","删除前请审核公司的账单关联，这不一定代表有欠款。","无法确认公司是否已删除，请先刷新公司列表，再重试。"},
        {"Eliminar empresa","Se elimina el espacio de empresa y su acceso. No se eliminan cuentas ni dispositivos. Se conservan registros de auditoría y facturación. Desvincule dispositivos y finalice reuniones; la facturación requiere revisión.","Escriba el nombre exacto de la empresa","Entiendo que se eliminarán el espacio de empresa y su acceso.","Escriba el nombre exacto y confirme las consecuencias.","Empresa eliminada. Las cuentas y los dispositivos no se eliminaron.","Desvincule los dispositivos antes de eliminar la empresa.","Finalice o cancele reuniones y llamadas antes de eliminar la empresa.","Revise la asociación de facturación antes de eliminar. Esto no significa necesariamente que haya una deuda.","Eliminación no confirmada. Actualice la lista antes de reintentar."},
        {"회사 삭제","회사 작업 공간과 회사 접근 권한을 제거합니다. 사용자 계정과 기기는 삭제하지 않습니다. 감사 및 결제 기록은 보관합니다. 먼저 기기 연결을 해제하고 회의를 종료하세요. 결제 연결은 검토가 필요합니다.","회사 이름을 정확히 입력하세요","회사 작업 공간과 접근 권한이 제거됨을 이해합니다.","회사 이름을 정확히 입력하고 결과를 확인하세요.","회사를 삭제했습니다. 사용자 계정과 기기는 삭제하지 않았습니다.","회사를 삭제하기 전에 기기 연결을 해제하세요.","회사를 삭제하기 전에 회의와 통화를 종료하거나 취소하세요.","삭제 전에 회사 결제 연결을 검토하세요. 반드시 미결제 금액이 있다는 뜻은 아닙니다.","회사 삭제를 확인하지 못했습니다. 다시 시도하기 전에 회사 목록을 새로고침하세요."},
        {"Xóa công ty","Thao tác này xóa không gian công ty và quyền truy cập công ty, không xóa tài khoản hay thiết bị. Nhật ký kiểm toán và thanh toán được giữ lại. Gỡ liên kết thiết bị và kết thúc cuộc họp trước; liên kết thanh toán cần được xem xét.","Nhập chính xác tên công ty","Tôi hiểu không gian công ty và quyền truy cập công ty sẽ bị xóa.","Nhập đúng tên công ty và xác nhận hậu quả.","Đã xóa công ty. Tài khoản người dùng và thiết bị không bị xóa.","Gỡ liên kết các thiết bị trước khi xóa công ty.","Kết thúc hoặc hủy các cuộc họp và cuộc gọi trước khi xóa công ty.","Xem xét liên kết thanh toán trước khi xóa. Điều này không nhất thiết có nghĩa là còn nợ tiền.","Chưa xác nhận việc xóa công ty. Làm mới danh sách trước khi thử lại."},
    };
    /**
     * Only static lookups are offered, so no instances are made.
     */
    private CompanyDeletionText() {}
    public static String text(String languageTag, Key key) {
        // A null tag is read as English. Lowercasing with Locale.ROOT keeps "ZH-Hant" matching
        // "zh" whatever the default locale is.
        String tag = languageTag == null ? "en" : languageTag.toLowerCase(Locale.ROOT);
        // Unknown or missing languages fall back to English (row 0).
        int language = tag.startsWith("zh") ? 1 : tag.startsWith("es") ? 2 : tag.startsWith("ko") ? 3 : tag.startsWith("vi") ? 4 : 0;
        // Matching is by prefix only, so "zh-TW" and "zh" both give row 1 and "ko-KR" gives row 3.
        // The key's ordinal selects the column, so a null key throws NullPointerException.
        return TEXT[language][key.ordinal()];
    }
    public static String failure(String languageTag, String code) {
        Key key;
        // A null code is switched as the empty string, because switching on a null String throws
        // NullPointerException. The empty string then lands in the default case.
        switch (code == null ? "" : code) {
            case "company_devices_must_be_unassigned": key = Key.DEVICES_BLOCK; break;
            case "company_meetings_must_be_ended": key = Key.MEETINGS_BLOCK; break;
            case "company_billing_review_required": key = Key.BILLING_REVIEW; break;
            // Any other code, including empty, becomes UNCONFIRMED; for example "timeout" with tag
            // "es" yields "Eliminación no confirmada…".
            default: key = Key.UNCONFIRMED; break;
        }
        // Language resolution and fallback are shared with text.
        return text(languageTag, key);
    }
}
