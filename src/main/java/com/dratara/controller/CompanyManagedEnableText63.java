/*
 * Supplies localized interface strings for the flow in which a company's current owner enables
 * managed company access, covering the title, help text, prompts, progress and outcome messages.
 * Callers pass a language tag and a Key. text() maps the tag to one of five rows in a fixed table
 * and the key's ordinal to a column. The class holds no mutable state.
 */
package com.dratara.controller;

/**
 * The class is final and its constructor is private, so it only serves as a static holder and is
 * never instantiated or subclassed.
 */
final class CompanyManagedEnableText63 {
    private CompanyManagedEnableText63() {
    }

    /**
     * The order of these constants is the column order of every TEXT row, so TITLE is column 0 and
     * FAILED is column 9. Adding, removing or reordering a constant without changing all five rows
     * the same way shifts every lookup or throws ArrayIndexOutOfBoundsException.
     */
    enum Key {
        TITLE, HELP, ENABLE, CHECKING, CONFIRM, SAVING, DONE, ALREADY, CANCELLED, FAILED
    }

    // Picks the row by language prefix (en, zh, es, ko, vi); anything else falls back to English.
    static String text(String language, Key key) {
        // A null language is treated as "en", so startsWith below is never called on null and the
        // lookup lands on row 0.
        String value = language == null ? "en" : language;
        // These are case-sensitive prefix checks. "zh-TW" and "zh" both give 1, while "ZH" or "fr"
        // give 0. For example, "ko-KR" fails the zh and es checks, matches ko and gives index 3,
        // the Korean row.
        int index = value.startsWith("zh") ? 1 : value.startsWith("es") ? 2 : value.startsWith("ko") ? 3 : value.startsWith("vi") ? 4 : 0;
        // The stored string is returned unchanged, so the caller must replace the {name}
        // placeholder in CONFIRM. A null key throws NullPointerException at ordinal().
        return TEXT[index][key.ordinal()];
    }

    /**
     * Row order must match the index mapping above: English, Chinese, Spanish, Korean, Vietnamese.
     * Each row holds exactly ten strings in Key order.
     */
    private static final String[][] TEXT = {
        {"Enable managed company access","This legacy company is not available for automatic Host enrollment yet. Only its current owner can explicitly enable managed company access. Existing device identities and associations will not be moved.","Review and enable managed access","Checking the current owner and company…","Enable managed company access for {name}? Approved owners, administrators and technicians will gain role-bounded company-wide access; viewers stay read-only. Pending requests grant no access. This does not move existing devices or enable unattended access. Continue?","Saving the explicit company choice…","Managed company access is confirmed. Existing devices were not moved.","Managed company access is already enabled. Refreshing current company information.","Company access was not changed.","Company enablement could not be confirmed. Refresh company information before another explicit attempt."},
        {"启用托管公司访问","此旧版公司尚不可用于自动注册 Host。只有当前所有者才能明确启用托管公司访问。现有设备身份和关联不会被移动。","查看并启用托管访问","正在核实当前所有者和公司…","为 {name} 启用托管公司访问？已批准的所有者、管理员和技术人员将获得按角色限制的公司范围访问；查看者仍为只读。待处理请求不授予访问权限。这不会移动现有设备或启用无人值守访问。是否继续？","正在保存明确的公司选择…","托管公司访问已确认。现有设备未被移动。","托管公司访问已启用。正在刷新当前公司信息。","公司访问未更改。","无法确认公司启用结果。请先刷新公司信息，再明确重试。"},
        {"Activar acceso empresarial administrado","Esta empresa heredada aún no está disponible para el registro automático de Hosts. Solo su propietario actual puede activar explícitamente el acceso administrado. No se moverán identidades ni asociaciones de dispositivos existentes.","Revisar y activar acceso administrado","Comprobando el propietario y la empresa actuales…","¿Activar acceso administrado para {name}? Los propietarios, administradores y técnicos aprobados obtendrán acceso empresarial según su rol; los lectores seguirán siendo de solo lectura. Las solicitudes pendientes no conceden acceso. Esto no mueve dispositivos ni activa acceso desatendido. ¿Continuar?","Guardando la elección explícita de empresa…","Acceso empresarial administrado confirmado. No se movieron dispositivos existentes.","El acceso administrado ya está activado. Actualizando la información de empresa.","No se cambió el acceso a la empresa.","No se pudo confirmar la activación. Actualiza la información de empresa antes de otro intento explícito."},
        {"관리형 회사 접근 활성화","이 기존 회사는 아직 자동 Host 등록에 사용할 수 없습니다. 현재 소유자만 관리형 접근을 명시적으로 활성화할 수 있습니다. 기존 기기 ID와 연결은 이동되지 않습니다.","관리형 접근 검토 및 활성화","현재 소유자와 회사를 확인하는 중…","{name}의 관리형 회사 접근을 활성화할까요? 승인된 소유자, 관리자 및 기술자는 역할별 회사 접근 권한을 얻고 뷰어는 읽기 전용으로 유지됩니다. 대기 요청은 접근을 허용하지 않습니다. 기존 기기를 이동하거나 무인 접근을 켜지 않습니다. 계속할까요?","명시적 회사 선택을 저장하는 중…","관리형 회사 접근이 확인되었습니다. 기존 기기는 이동되지 않았습니다.","관리형 접근이 이미 활성화되어 있습니다. 현재 회사 정보를 새로 고칩니다.","회사 접근이 변경되지 않았습니다.","회사 활성화를 확인할 수 없습니다. 다시 명시적으로 시도하기 전에 회사 정보를 새로 고치세요."},
        {"Bật quyền truy cập công ty được quản lý","Công ty cũ này chưa sẵn sàng để tự động đăng ký Host. Chỉ chủ sở hữu hiện tại mới có thể bật rõ ràng quyền truy cập được quản lý. Danh tính và liên kết thiết bị hiện có sẽ không bị chuyển.","Xem xét và bật truy cập được quản lý","Đang kiểm tra chủ sở hữu và công ty hiện tại…","Bật quyền truy cập được quản lý cho {name}? Chủ sở hữu, quản trị viên và kỹ thuật viên đã được duyệt sẽ có quyền toàn công ty theo vai trò; người xem vẫn chỉ đọc. Yêu cầu đang chờ không cấp quyền. Việc này không chuyển thiết bị hoặc bật truy cập không giám sát. Tiếp tục?","Đang lưu lựa chọn công ty rõ ràng…","Đã xác nhận quyền truy cập công ty được quản lý. Thiết bị hiện có không bị chuyển.","Quyền truy cập được quản lý đã bật. Đang làm mới thông tin công ty hiện tại.","Quyền truy cập công ty không thay đổi.","Không thể xác nhận việc bật công ty. Hãy làm mới thông tin công ty trước lần thử rõ ràng tiếp theo."}
    };
}
