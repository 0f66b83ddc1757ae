/*
 * Maps a language string and a message key to one of five fixed translations of the account-side
 * company-join strings. text normalizes the language, picks a row of TEXT by its two-letter
 * prefix, and picks the column by the key's ordinal. The enum order and each row's string order
 * therefore form one shared contract. Nothing is mutable, and no instance can be created.
 */
package com.dratara.controller;

import java.util.Locale;

/** Localized company-join text for the account-side membership UI. */
final class CompanyJoinAccountText {

    /**
     * Declaration order is the lookup index: each constant's ordinal selects the matching column
     * in every TEXT row. A new key must be added at the same position in all five rows, and
     * reordering constants silently swaps the displayed strings.
     */
    enum Key {
        TITLE,
        HELP,
        CODE,
        JOIN,
        REFRESH,
        HISTORY,
        EMPTY,
        PENDING,
        APPROVED,
        REJECTED,
        INACTIVE,
        INVITED,
        UNCONFIRMED,
        SIGN_IN,
        LOADING,
        INVALID
    }

    /**
     * Rows are English, Chinese, Spanish, Korean and Vietnamese at indexes 0 to 4, matching the
     * prefix chain in text, and each row holds sixteen strings, one per Key. A row shorter than
     * the enum would throw ArrayIndexOutOfBoundsException for the later keys.
     */
    private static final String[][] TEXT = {
        {
            "Join a company",
            "Enter your company's eight-character code to request membership. A code is not a password and does not grant company or device access. An administrator must approve you. Joining never changes your default Host company.",
            "Company code",
            "Request to join",
            "Refresh membership",
            "Your company requests",
            "No company join requests.",
            "Pending approval — no company access",
            "Approved — current company membership active",
            "Request rejected — no company access",
            "Previous approval — company access is not active",
            "Invitation requires acceptance in Devices & Contacts → Companies",
            "The join request is not confirmed. Refresh membership before retrying.",
            "Sign in to request company membership.",
            "Checking company membership…",
            "Enter the eight-character code, for example ABCD-2345."
        },
        {
            "加入公司",
            "输入公司的八位代码申请加入。代码不是密码，不会授予公司或设备访问权限。申请须经管理员批准。加入公司不会更改默认主机公司。",
            "公司代码",
            "申请加入",
            "刷新成员资格",
            "您的公司申请",
            "暂无公司加入申请。",
            "待审核 — 无公司访问权限",
            "已批准 — 当前公司成员资格已生效",
            "申请已拒绝 — 无公司访问权限",
            "曾获批准 — 当前公司访问未生效",
            "邀请须在设备与联系人 → 公司中接受",
            "无法确认加入申请，请刷新成员资格后再重试。",
            "请登录后申请公司成员资格。",
            "正在检查公司成员资格…",
            "请输入八位代码，例如 ABCD-2345。"
        },
        {
            "Unirse a una empresa",
            "Introduzca el código de ocho caracteres para solicitar membresía. El código no es una contraseña ni concede acceso a empresa o dispositivos. Un administrador debe aprobarle. Unirse no cambia la empresa Host predeterminada.",
            "Código de empresa",
            "Solicitar ingreso",
            "Actualizar membresía",
            "Sus solicitudes de empresa",
            "No hay solicitudes de ingreso.",
            "Pendiente de aprobación — sin acceso",
            "Aprobado — membresía actual activa",
            "Solicitud rechazada — sin acceso",
            "Aprobación anterior — acceso no activo",
            "Acepte la invitación en Dispositivos y contactos → Empresas",
            "Solicitud no confirmada. Actualice la membresía antes de reintentar.",
            "Inicie sesión para solicitar membresía.",
            "Comprobando membresía…",
            "Introduzca el código de ocho caracteres, por ejemplo ABCD-2345."
        },
        {
            "회사 가입",
            "8자리 회사 코드를 입력하여 가입을 요청하세요. 코드는 비밀번호가 아니며 회사 또는 기기 접근 권한을 부여하지 않습니다. 관리자 승인이 필요합니다. 가입은 기본 호스트 회사를 바꾸지 않습니다.",
            "회사 코드",
            "가입 요청",
            "구성원 자격 새로고침",
            "내 회사 가입 요청",
            "회사 가입 요청이 없습니다.",
            "승인 대기 — 회사 접근 불가",
            "승인됨 — 현재 회사 구성원 자격 활성",
            "요청 거절 — 회사 접근 불가",
            "이전 승인 — 현재 회사 접근 비활성",
            "기기 및 연락처 → 회사에서 초대를 수락하세요",
            "가입 요청을 확인하지 못했습니다. 재시도 전에 구성원 자격을 새로고침하세요.",
            "회사 가입을 요청하려면 로그인하세요.",
            "회사 구성원 자격 확인 중…",
            "8자리 코드(예: ABCD-2345)를 입력하세요."
        },
        {
            "Tham gia công ty",
            "Nhập mã công ty tám ký tự để yêu cầu tham gia. Mã không phải mật khẩu và không cấp quyền công ty hay thiết bị. Cần quản trị viên duyệt. Tham gia không đổi công ty Host mặc định.",
            "Mã công ty",
            "Yêu cầu tham gia",
            "Làm mới thành viên",
            "Yêu cầu công ty của bạn",
            "Không có yêu cầu tham gia công ty.",
            "Chờ duyệt — chưa có quyền công ty",
            "Đã duyệt — thành viên hiện đang hoạt động",
            "Yêu cầu bị từ chối — không có quyền",
            "Đã từng duyệt — quyền hiện không hoạt động",
            "Chấp nhận lời mời trong Thiết bị và liên hệ → Công ty",
            "Chưa xác nhận yêu cầu. Làm mới thành viên trước khi thử lại.",
            "Đăng nhập để yêu cầu tham gia công ty.",
            "Đang kiểm tra thành viên…",
            "Nhập mã tám ký tự, ví dụ ABCD-2345."
        }
    };

    /**
     * Unknown or unsupported languages fall back to English rather than failing, while a null key
     * throws NullPointerException when its ordinal is read.
     */
    static String text(String language, Key key) {
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale, so tags
        // like "ZH-Hans" or "Vi_VN" compare predictably; a null language is treated as English.
        String normalized = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Only the first two letters matter: "zh-TW" gives 1 and "ko" gives 3, while "" or "fr-FR"
        // match nothing and give 0.
        int index = normalized.startsWith("zh") ? 1
            : normalized.startsWith("es") ? 2
            : normalized.startsWith("ko") ? 3
            : normalized.startsWith("vi") ? 4 : 0;
        // For example, Key.INVALID with "en-US" reads TEXT[0][15], the last string of the English
        // row.
        return TEXT[index][key.ordinal()];
    }

    /**
     * Blocks instantiation, so the class is used only through its static lookup.
     */
    private CompanyJoinAccountText() {
    }
}
