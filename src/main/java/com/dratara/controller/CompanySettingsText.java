/*
 * Returns fixed settings-page strings in five languages. The language row is chosen from the
 * locale's prefix, and the entry within the row from the key's ordinal.
 */
package com.dratara.controller;

import java.util.Locale;

/** Localized labels for the company settings page. */
final class CompanySettingsText {
    enum Key { TITLE, HELP, CODE, CODE_HELP, ACCESS, ACCESS_HELP }
    private CompanySettingsText() {}
    /**
     * Rows are English, Chinese, Spanish, Korean and Vietnamese, each listing strings in Key
     * declaration order; reordering Key or any row shifts every lookup.
     */
    private static final String[][] TEXT = {
        {"Company Settings", "Manage this company's joining information and workspace settings.",
            "Company code", "Share this code with a colleague so they can request membership during signup or in Account Settings. The code is not a password and does not grant access; an administrator must approve each request.",
            "Company access", "Approved company roles determine device access. Pending and rejected requests have no company access. Removing a member revokes their company access. Choosing a company here does not change the default company for new Host devices."},
        {"公司设置", "管理此公司的加入信息及工作区设置。",
            "公司代码", "同事可在注册或账户设置中输入此代码申请加入公司。代码不是密码，也不会授予访问权限；每个申请都需要管理员批准。",
            "公司访问权限", "已批准的公司角色决定设备访问权限。待审核及已拒绝的申请没有公司访问权限。移除成员会撤销其公司权限。在此选择公司不会更改新主机的默认公司。"},
        {"Configuración de empresa", "Administre la información de ingreso y el espacio de esta empresa.",
            "Código de empresa", "Comparta este código para solicitar membresía al registrarse o desde la cuenta. No es una contraseña ni concede acceso; un administrador debe aprobar cada solicitud.",
            "Acceso a la empresa", "Los roles aprobados determinan el acceso a dispositivos. Las solicitudes pendientes o rechazadas no tienen acceso. Eliminar a un miembro revoca su acceso. Elegir una empresa aquí no cambia la empresa predeterminada de nuevos Hosts."},
        {"회사 설정", "회사 가입 정보와 작업 공간 설정을 관리하세요.",
            "회사 코드", "동료는 가입할 때나 계정 설정에서 이 코드로 구성원 자격을 요청할 수 있습니다. 코드는 암호가 아니며 접근 권한을 부여하지 않습니다. 각 요청은 관리자의 승인이 필요합니다.",
            "회사 접근 권한", "승인된 역할이 기기 접근 권한을 결정합니다. 대기 또는 거절된 요청에는 회사 접근 권한이 없습니다. 구성원을 삭제하면 회사 접근 권한이 취소됩니다. 여기서 회사를 선택해도 새 호스트의 기본 회사는 바뀌지 않습니다."},
        {"Cài đặt công ty", "Quản lý thông tin tham gia và không gian làm việc của công ty.",
            "Mã công ty", "Chia sẻ mã để đồng nghiệp xin tham gia khi đăng ký hoặc trong cài đặt tài khoản. Mã không phải mật khẩu và không cấp quyền; quản trị viên phải duyệt từng yêu cầu.",
            "Quyền công ty", "Vai trò được duyệt quyết định quyền thiết bị. Yêu cầu chờ hoặc bị từ chối không có quyền công ty. Xóa thành viên sẽ thu hồi quyền. Chọn công ty tại đây không thay đổi công ty mặc định cho Host mới."},
    };
    static String text(String locale, Key key) {
        // A null locale means English, and Locale.ROOT keeps the lowercasing independent of the
        // default locale's case rules.
        String code = locale == null ? "en" : locale.toLowerCase(Locale.ROOT);
        // Despite its name, column selects the language row. Matching is by prefix only, so
        // "zh-TW" and "zh_CN" both pick Chinese, while "fr" or an unknown tag falls back to
        // English.
        int column = code.startsWith("zh") ? 1 : code.startsWith("es") ? 2 : code.startsWith("ko") ? 3 : code.startsWith("vi") ? 4 : 0;
        return TEXT[column][key.ordinal()];
    }
}
