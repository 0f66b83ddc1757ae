/*
 * Returns the company join-request review strings in one of five languages. text resolves a
 * language string to a row of TEXT and a Key to a column through its ordinal, using the same
 * prefix scheme as CompanyJoinAccountText. Both classes therefore keep English, Chinese, Spanish,
 * Korean and Vietnamese as rows 0 to 4.
 */
package com.dratara.controller;

import java.util.Locale;

/** Localized company join-request review text. */
final class CompanyJoinRequestsText {
    /**
     * Each constant's ordinal is its column in every TEXT row, and the twelve constants match the
     * twelve strings per row. Any added or moved key must be mirrored in all five rows, or lookups
     * throw or return the wrong message.
     */
    enum Key {
        TITLE,
        HELP,
        APPROVE,
        REJECT,
        EMPTY,
        DISPLAY_NAME,
        REQUESTED,
        APPROVE_HELP,
        REJECT_HELP,
        APPROVED,
        REJECTED,
        UNCONFIRMED
    }

    /**
     * Row 0 is English and doubles as the fallback for any unrecognized language. Rows 1 to 4 are
     * Chinese, Spanish, Korean and Vietnamese, in the same order as the index chain in text.
     */
    private static final String[][] TEXT = {
        {
            "Join Requests",
            "Review people asking to join this company. Pending and rejected requests grant no company or device access. Approved roles receive only their permitted company access.",
            "Approve request",
            "Reject request",
            "No pending join requests.",
            "Name",
            "Requested",
            "Choose this person's company role. Approval grants role-bounded access to company devices; only an owner may approve an administrator.",
            "Reject this join request? No company membership or device access will be granted.",
            "Join request approved. The server confirmed the membership change.",
            "Join request rejected. No company access was granted.",
            "The join-request change is not confirmed. Refresh company information before retrying."
        },
        {
            "加入申请",
            "审核请求加入此公司的人。待审核及已拒绝的申请不会获得公司或设备访问权限。批准后仅授予相应角色允许的权限。",
            "批准申请",
            "拒绝申请",
            "暂无待审核的加入申请。",
            "姓名",
            "申请时间",
            "选择此人的公司角色。批准后将授予角色允许的公司设备访问权限；仅所有者可批准管理员。",
            "拒绝此加入申请？不会授予公司成员资格或设备访问权限。",
            "加入申请已批准，服务器已确认成员变更。",
            "加入申请已拒绝，未授予公司访问权限。",
            "无法确认加入申请变更。请先刷新公司信息，再重试。"
        },
        {
            "Solicitudes de ingreso",
            "Revise quién solicita unirse. Las solicitudes pendientes o rechazadas no conceden acceso a la empresa ni a sus dispositivos. Los roles aprobados reciben solo su acceso permitido.",
            "Aprobar solicitud",
            "Rechazar solicitud",
            "No hay solicitudes pendientes.",
            "Nombre",
            "Solicitado",
            "Elija el rol de esta persona. Aprobar concede acceso a dispositivos según el rol; solo el propietario puede aprobar administradores.",
            "¿Rechazar la solicitud? No se concederá membresía ni acceso a dispositivos.",
            "Solicitud aprobada. El servidor confirmó el cambio de membresía.",
            "Solicitud rechazada. No se concedió acceso a la empresa.",
            "El cambio no está confirmado. Actualice la información antes de reintentar."
        },
        {
            "가입 요청",
            "회사 가입 요청을 검토하세요. 대기 중이거나 거절된 요청에는 회사 및 기기 접근 권한이 없습니다. 승인된 역할에는 허용된 접근 권한만 부여됩니다.",
            "요청 승인",
            "요청 거절",
            "대기 중인 가입 요청이 없습니다.",
            "이름",
            "요청 시각",
            "회사 역할을 선택하세요. 승인하면 역할에 맞는 회사 기기 접근 권한이 부여됩니다. 관리자 승인은 소유자만 할 수 있습니다.",
            "가입 요청을 거절할까요? 회사 구성원 자격이나 기기 접근 권한을 부여하지 않습니다.",
            "가입 요청을 승인했습니다. 서버에서 구성원 변경을 확인했습니다.",
            "가입 요청을 거절했습니다. 회사 접근 권한을 부여하지 않았습니다.",
            "가입 요청 변경을 확인하지 못했습니다. 다시 시도하기 전에 회사 정보를 새로고침하세요."
        },
        {
            "Yêu cầu tham gia",
            "Xem xét người xin tham gia công ty. Yêu cầu đang chờ hoặc bị từ chối không có quyền truy cập công ty hay thiết bị. Vai trò được duyệt chỉ nhận quyền được phép.",
            "Duyệt yêu cầu",
            "Từ chối yêu cầu",
            "Không có yêu cầu đang chờ.",
            "Tên",
            "Thời gian yêu cầu",
            "Chọn vai trò công ty. Duyệt sẽ cấp quyền thiết bị theo vai trò; chỉ chủ sở hữu được duyệt quản trị viên.",
            "Từ chối yêu cầu này? Không cấp tư cách thành viên hay quyền thiết bị.",
            "Đã duyệt yêu cầu. Máy chủ đã xác nhận thay đổi thành viên.",
            "Đã từ chối yêu cầu. Không cấp quyền truy cập công ty.",
            "Chưa xác nhận thay đổi. Làm mới thông tin công ty trước khi thử lại."
        }
    };

    /**
     * Prevents instantiation of this static-only lookup holder.
     */
    private CompanyJoinRequestsText() {
    }

    /**
     * Unsupported languages fall back to English instead of failing, and a null key throws
     * NullPointerException when its ordinal is read.
     */
    static String text(String language, Key key) {
        // Locale.ROOT lowercasing avoids default-locale case rules, so "ES-mx" becomes "es-mx" and
        // picks Spanish; a null language means English.
        String normalized = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        int index = normalized.startsWith("zh") ? 1
            : normalized.startsWith("es") ? 2
            : normalized.startsWith("ko") ? 3
            : normalized.startsWith("vi") ? 4 : 0;
        // For example, language "ko-KR" with Key.REJECT reads TEXT[3][3], the Korean reject-button
        // label.
        return TEXT[index][key.ordinal()];
    }
}
