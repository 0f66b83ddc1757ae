/*
 * Returns fixed user-facing wording about company-managed device access for one of eight keys,
 * chosen by a language prefix. Chinese, Spanish, Korean and Vietnamese have their own text, and
 * every other language, including null, gets English.
 */
package com.dratara.controller;

import java.util.Locale;

/**
 * Localized company access-policy wording; unknown languages fall back to English.
 */
final class CompanyWorkspacePolicyText {
    /**
     * Every key has a case in all five switches. Because switch expressions over an enum must be
     * exhaustive, a new constant without text in every branch fails to compile.
     */
    enum Key {
        MANAGED, MANAGED_ADMIN, UNKNOWN, RETURN_HELP, REMOVE_HELP, CREATE_HELP,
        CREATE_ACK, CREATE_CONFIRMATION
    }

    static String text(String language, Key key) {
        // Lowercasing with Locale.ROOT makes "ZH-CN" match "zh" whatever the default locale is,
        // and a null language is treated as English.
        String lang = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Matching is by prefix, so "zh", "zh-TW" and "zh_Hans" all reach this branch. The four
        // prefixes don't overlap, so the order of checks does not change any result.
        if (lang.startsWith("zh")) return switch (key) {
            // Role-based access with no per-device sharing, while host authorization and system
            // permissions still apply.
            case MANAGED -> "已批准的成员按角色访问公司设备，无需单独共享每台设备。"
                + "主机授权和系统权限仍然有效。";
            // Adds that admins manage technicians and read-only members but cannot change the
            // owner or other admins.
            case MANAGED_ADMIN -> "已批准的成员按角色访问公司设备。管理员可管理技术人员与只读成员，"
                + "但不能更改所有者或其他管理员。";
            // Shown while the policy is unconfirmed; it says sharing actions are hidden and asks
            // for a refresh.
            case UNKNOWN -> "尚未确认公司的访问策略。设备共享操作已隐藏；请刷新后重试。";
            // Confirmation prompt for removing a host, stating that the device is neither deleted
            // nor moved to another company.
            case RETURN_HELP -> "从此公司移除此主机？公司访问权限将被撤销。"
                + "这不会删除设备或将其转移到其他公司。";
            case REMOVE_HELP -> "移除此成员或取消邀请？他们的公司设备访问权限将被撤销。";
            // Creation notice stating that licence limits also apply, alongside host authorization
            // and system permissions.
            case CREATE_HELP -> "新公司将采用公司管理模式。已批准的成员会按角色获得全部公司设备的访问权限；"
                + "主机授权、系统权限及许可限制仍然适用。";
            // Checkbox-style consent wording; CREATE_CONFIRMATION asks the user to confirm before
            // creating.
            case CREATE_ACK -> "我同意启用公司管理访问";
            case CREATE_CONFIRMATION -> "请先确认公司访问策略，再创建公司。";
        };
        // Spanish text, selected for any tag starting with "es", such as "es-MX".
        if (lang.startsWith("es")) return switch (key) {
            case MANAGED -> "Los miembros aprobados acceden a los dispositivos según su rol, "
                + "sin compartir cada dispositivo. Se mantienen la autorización del Host y "
                + "los permisos del sistema.";
            case MANAGED_ADMIN -> "Los miembros aprobados acceden a los dispositivos según su rol. "
                + "Los administradores gestionan técnicos y usuarios de solo lectura, pero no "
                + "propietarios ni otros administradores.";
            case UNKNOWN -> "No se ha confirmado la política de acceso. Las acciones de compartir "
                + "dispositivos están ocultas; actualice e inténtelo de nuevo.";
            case RETURN_HELP -> "¿Retirar este Host de esta empresa? Se revocará el acceso de la "
                + "empresa. No se elimina el dispositivo ni se transfiere a otra empresa.";
            case REMOVE_HELP -> "¿Eliminar este miembro o cancelar la invitación? Se revocará su "
                + "acceso a los dispositivos de la empresa.";
            case CREATE_HELP -> "La nueva empresa tendrá acceso administrado. Los miembros "
                + "aprobados accederán a todos sus dispositivos según su rol. Se mantienen la "
                + "autorización del Host, los permisos del sistema y los límites de licencia.";
            case CREATE_ACK -> "Acepto habilitar el acceso administrado";
            case CREATE_CONFIRMATION -> "Confirme la política de acceso antes de crear la empresa.";
        };
        // Korean wording keeps the English term "Host".
        if (lang.startsWith("ko")) return switch (key) {
            case MANAGED -> "승인된 구성원은 역할에 따라 회사 기기에 접근합니다. 기기별 공유는 필요 없으며 "
                + "Host 승인과 시스템 권한은 계속 필요합니다.";
            case MANAGED_ADMIN -> "승인된 구성원은 역할에 따라 회사 기기에 접근합니다. 관리자는 기술자와 "
                + "읽기 전용 구성원을 관리할 수 있지만 소유자나 다른 관리자는 변경할 수 없습니다.";
            case UNKNOWN -> "회사 접근 정책을 확인하지 못했습니다. 기기 공유 작업은 숨겨져 있습니다. "
                + "새로 고침 후 다시 시도하세요.";
            case RETURN_HELP -> "이 Host를 이 회사에서 제거할까요? 회사 접근 권한이 취소됩니다. "
                + "기기는 삭제되거나 다른 회사로 이전되지 않습니다.";
            case REMOVE_HELP -> "이 구성원을 삭제하거나 초대를 취소할까요? 회사 기기 접근 권한이 취소됩니다.";
            case CREATE_HELP -> "새 회사는 회사 관리 접근을 사용합니다. 승인된 구성원은 역할에 따라 "
                + "모든 회사 기기에 접근합니다. Host 승인, 시스템 권한 및 라이선스 제한은 계속 적용됩니다.";
            case CREATE_ACK -> "회사 관리 접근 활성화에 동의합니다";
            case CREATE_CONFIRMATION -> "회사를 만들기 전에 접근 정책을 확인하세요.";
        };
        // Vietnamese wording keeps the term "Host" as well.
        if (lang.startsWith("vi")) return switch (key) {
            case MANAGED -> "Thành viên được duyệt truy cập thiết bị công ty theo vai trò, "
                + "không cần chia sẻ từng thiết bị. Vẫn cần quyền Host và quyền hệ thống.";
            case MANAGED_ADMIN -> "Thành viên được duyệt truy cập thiết bị theo vai trò. Quản trị viên "
                + "quản lý kỹ thuật viên và thành viên chỉ đọc, không thể thay đổi chủ sở hữu hoặc "
                + "quản trị viên khác.";
            case UNKNOWN -> "Chưa xác nhận chính sách truy cập. Các thao tác chia sẻ thiết bị đã bị "
                + "ẩn; hãy làm mới rồi thử lại.";
            case RETURN_HELP -> "Gỡ Host khỏi công ty này? Quyền công ty sẽ bị thu hồi. Không xóa "
                + "thiết bị hay chuyển sang công ty khác.";
            case REMOVE_HELP -> "Xóa thành viên hoặc hủy lời mời? Quyền truy cập thiết bị công ty "
                + "của họ sẽ bị thu hồi.";
            case CREATE_HELP -> "Công ty mới dùng quyền truy cập do công ty quản lý. Thành viên được "
                + "duyệt truy cập mọi thiết bị theo vai trò. Vẫn áp dụng quyền Host, quyền hệ thống và "
                + "giới hạn giấy phép.";
            case CREATE_ACK -> "Tôi đồng ý bật quyền truy cập do công ty quản lý";
            case CREATE_CONFIRMATION -> "Xác nhận chính sách truy cập trước khi tạo công ty.";
        };
        // Fallback for any language not matched above, including "en" and null.
        return switch (key) {
            case MANAGED -> "Approved members access company devices according to their roles; per-device sharing is not needed. Host authorization and system permissions still apply.";
            case MANAGED_ADMIN -> "Approved members access company devices according to their roles. Admins manage technicians and read-only members, but cannot change the owner or other admins.";
            case UNKNOWN -> "The company access policy is not confirmed. Device-sharing actions are hidden; refresh and try again.";
            case RETURN_HELP -> "Remove this Host from this company? Company access will be revoked. This does not delete the device or transfer it to another company.";
            case REMOVE_HELP -> "Remove this member or cancel the invitation? Their company device access will be revoked.";
            // Unlike MANAGED, this text also names licence limits, matching the other languages'
            // creation wording.
            case CREATE_HELP -> "The new company will use company-managed access. Approved members receive role-bounded access to all company devices. Host authorization, system permissions and licence limits still apply.";
            case CREATE_ACK -> "I agree to enable company-managed access";
            case CREATE_CONFIRMATION -> "Confirm the company access policy before creating the company.";
        };
    }
}
