/*
 * Returns display strings for the default-company settings from a fixed table, with one row per
 * language and one column per Key. A tag is lowercased and matched by prefix: zh, es, ko and vi
 * select rows 1 to 4. Every other tag, including null, uses English in row 0.
 */
package com.dratara.controller;

import java.util.Locale;

/** Localized copy for the default-company settings. */
final class CompanyPrimaryText {
    /**
     * The ordinal is the column index into TEXT, so adding or reordering constants requires every
     * row to change in the same order; there are twelve columns.
     */
    enum Key {
        TITLE, HELP, REFRESH, SAVE, NONE, LOADING, SIGN_IN, REQUIRED, SAVED,
        UNCONFIRMED, ONE, EMPTY
    }

    /**
     * Each row must hold exactly twelve strings in Key order; a shorter row throws
     * ArrayIndexOutOfBoundsException for the later keys.
     */
    private static final String[][] TEXT = {
        { "Default company for new Host devices",
          "Only approved company memberships are available. One approved company is used automatically; "
                  + "with several, save your choice here. This does not transfer existing devices. "
                  + "Browsing companies never saves a default.",
          "Refresh companies", "Save default company", "No selected default",
          "Loading approved companies…", "Sign in to choose a company.",
          "Choose an approved company for new Host devices.",
          "Default company saved. Existing devices were not transferred.",
          "The default-company change is not confirmed. Refresh before retrying.",
          "Your only approved company is used automatically.",
          "No approved company membership. Pending and rejected requests do not grant company access." },
        { "新主机的默认公司",
          "仅显示已批准的公司成员资格。只有一个已批准公司时自动使用；有多个公司时请在此保存选择。这不会转移现有设备。浏览公司不会保存默认设置。",
          "刷新公司", "保存默认公司", "未选择默认公司", "正在加载已批准公司…",
          "请登录后选择公司。", "请选择新主机使用的已批准公司。",
          "默认公司已保存，现有设备未被转移。",
          "无法确认默认公司变更，请先刷新，再重试。",
          "将自动使用您唯一获批准的公司。",
          "暂无已批准的公司成员资格。待审核或已拒绝的申请不授予公司访问权限。" },
        { "Empresa predeterminada para nuevos Hosts",
          "Solo se muestran membresías aprobadas. Una empresa se usa automáticamente; si hay varias, guarde su elección aquí. No se transfieren dispositivos existentes. Navegar no guarda un valor predeterminado.",
          "Actualizar empresas", "Guardar empresa predeterminada", "Sin predeterminada seleccionada",
          "Cargando empresas aprobadas…", "Inicie sesión para elegir empresa.",
          "Elija una empresa aprobada para nuevos Hosts.", "Empresa predeterminada guardada. No se transfirieron dispositivos existentes.",
          "Cambio no confirmado. Actualice antes de reintentar.",
          "Se usa automáticamente su única empresa aprobada.",
          "No hay membresía aprobada. Las solicitudes pendientes o rechazadas no conceden acceso." },
        { "새 호스트의 기본 회사",
          "승인된 회사 구성원 자격만 표시합니다. 하나면 자동으로 사용하고 여러 개면 여기서 선택을 저장하세요. 기존 기기를 이전하지 않습니다. 회사 탐색만으로 기본값을 저장하지 않습니다.",
          "회사 새로고침", "기본 회사 저장", "기본 회사 미선택",
          "승인된 회사 불러오는 중…", "회사를 선택하려면 로그인하세요.",
          "새 호스트에 사용할 승인된 회사를 선택하세요.",
          "기본 회사를 저장했습니다. 기존 기기는 이전하지 않았습니다.",
          "기본 회사 변경을 확인하지 못했습니다. 다시 시도하기 전에 새로고침하세요.",
          "유일한 승인 회사를 자동으로 사용합니다.",
          "승인된 회사 구성원 자격이 없습니다. 대기 또는 거절된 요청은 회사 접근 권한을 부여하지 않습니다." },
        { "Công ty mặc định cho Host mới",
          "Chỉ có tư cách thành viên đã duyệt. Một công ty sẽ được dùng tự động; nếu có nhiều, hãy lưu lựa chọn tại đây. Không chuyển thiết bị hiện có. Duyệt công ty không tự lưu mặc định.",
          "Làm mới công ty", "Lưu công ty mặc định", "Chưa chọn mặc định",
          "Đang tải công ty đã duyệt…", "Đăng nhập để chọn công ty.",
          "Chọn công ty đã duyệt cho Host mới.", "Đã lưu công ty mặc định. Thiết bị hiện có không bị chuyển.",
          "Chưa xác nhận thay đổi. Làm mới trước khi thử lại.",
          "Công ty duy nhất đã duyệt được dùng tự động.",
          "Chưa có thành viên công ty được duyệt. Yêu cầu chờ hoặc bị từ chối không cấp quyền công ty." }
    };

    private CompanyPrimaryText() {}

    static String text(String languageTag, Key key) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so a tag such as
        // "ZH" always becomes "zh".
        String language = languageTag == null ? "en" : languageTag.toLowerCase(Locale.ROOT);
        // Only the prefix counts: "zh-Hant" gives row 1, "es-MX" gives row 2, and "en-GB" or "fr"
        // gives row 0.
        int row = language.startsWith("zh") ? 1 : language.startsWith("es") ? 2
                : language.startsWith("ko") ? 3 : language.startsWith("vi") ? 4 : 0;
        // For example, SAVE has ordinal 3, so a Korean tag returns TEXT[3][3].
        return TEXT[row][key.ordinal()];
    }
}
