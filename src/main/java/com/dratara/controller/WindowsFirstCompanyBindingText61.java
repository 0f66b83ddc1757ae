/*
 * Supplies the user-facing messages for a first company binding flow in Chinese, Spanish, Korean,
 * Vietnamese and English, chosen by the prefix of a language tag, with English for any tag that
 * matches none of the others. A caller passes a language tag and a Key. The text method lowercases
 * the tag, picks one nine-entry array by prefix, and returns the entry at the key's ordinal. No
 * state is kept between calls. The private constructor leaves the static method as the only entry
 * point.
 */
package com.dratara.controller;

import java.util.Locale;

/**
 * Localized copy for the first company binding flow; unknown languages fall back to English.
 */
final class WindowsFirstCompanyBindingText61 {
  /**
   * The declaration order of these constants is the index contract for every array below, since
   * each array lists its nine messages in this same order. Reordering, inserting or removing a
   * constant changes which message a key returns unless all five arrays change to match. A new
   * constant with no matching entries makes text throw ArrayIndexOutOfBoundsException for that
   * key.
   */
  enum Key { ACTION, TITLE, CHECKING, CONFIRM, BINDING, CHECKPOINT, RESTART, CANCELLED, HELD }
  /**
   * A null key throws NullPointerException at the final lookup, because its ordinal is read. A
   * null language does not throw; it gets English.
   */
  static String text(String language, Key key) {
    // Locale.ROOT keeps the lowercasing independent of the machine's default locale. Lowercasing
    // lets mixed-case tags match, so "ZH-CN" becomes "zh-cn" and selects Chinese.
    String normalized = language == null ? "en" : language.toLowerCase(Locale.ROOT);
    // The prefixes are tested in order zh, es, ko and vi, and only the chosen branch of the
    // conditional chain builds an array, so each call allocates one array. Matching is by prefix
    // only, so "es-419" selects Spanish. "en-GB" and "fr" reach the final English array.
    String[] values = normalized.startsWith("zh") ? new String[]{
        "将此已有设备首次绑定到公司", "首次公司绑定", "正在核对原设备及已选公司…",
        "仅在服务器确认这是你本人原有的个人注册且尚无不可变身份/设备头后，才将它首次绑定到已选、已批准公司。设备 ID、原凭据和已有本地密钥保持不变；旧设备授权将被撤销。这不证明历史密钥连续性、远程控制就绪或物理停止。是否明确确认？",
        "正在提交原始绑定并验证新设备范围…",
        "已确认绑定及签名设备范围检查点。原记录和密钥保留；此进程不启动 Host。",
        "请完整退出此进程再重新启动；隐藏窗口不算退出。新启动仍须验证原凭据、密钥及当前公司范围。旧进程或不明工作可能仍需处理。",
        "已取消；未提交首次绑定。负向启动模式仍保留。",
        "原操作已保留。设备 ID、凭据及已有密钥保留。待处理记录或服务器变更可能已存在，尚未确认操作完成。不要重试、重置或替换密钥；需恢复处理。"} :
        normalized.startsWith("es") ? new String[]{
        "Vincular este dispositivo existente por primera vez", "Primera vinculación a empresa",
        "Comprobando el dispositivo original y la empresa seleccionada…",
        "Solo tras confirmar el servidor que eres el propietario del registro PERSONAL original sin identidad inmutable ni cabecera, se vinculará a la empresa aprobada seleccionada. Se conservan ID, credencial y clave local; se revoca el acceso anterior del dispositivo. No prueba continuidad histórica, disponibilidad remota ni parada física. ¿Confirmas explícitamente?",
        "Confirmando la vinculación y verificando el ámbito firmado…",
        "Vinculación y punto de control firmado confirmados. Se conservan registros y clave; este proceso no inicia el Host.",
        "Sal completamente de este proceso y reinicia; ocultar la ventana no basta. El nuevo inicio debe verificar credencial, clave y ámbito actual. El trabajo anterior o desconocido puede requerir atención.",
        "Cancelado; no se envió la primera vinculación. Se conserva el modo de inicio negativo.",
        "La operación original está retenida. Se conservan el ID, la credencial y la clave existente. Pueden existir registros pendientes o cambios en el servidor; no se ha verificado la finalización. No reenvíes, restablezcas ni sustituyas la clave; requiere recuperación."} :
            normalized.startsWith("ko") ? new String[]{
        "기존 장치를 회사에 처음 연결", "첫 회사 연결", "원래 장치와 선택한 회사를 확인하는 중…",
        "서버가 불변 신원과 장치 헤드가 없는 원래 PERSONAL 등록의 실제 소유자임을 확인한 후에만 선택한 승인 회사에 처음 연결합니다. 장치 ID, 자격 증명, 기존 로컬 키는 유지하고 이전 장치 접근은 취소합니다. 과거 키 연속성, 원격 준비 또는 물리적 중지는 증명하지 않습니다. 명시적으로 확인하시겠습니까?",
        "원래 연결을 확정하고 서명된 장치 범위를 확인하는 중…",
        "연결과 서명된 범위 체크포인트를 확인했습니다. 기록과 키는 유지되며 이 프로세스는 Host를 시작하지 않습니다.",
        "이 프로세스를 완전히 종료한 후 다시 시작하세요. 창 숨기기는 종료가 아닙니다. 새 시작에서도 원래 자격 증명, 키, 현재 회사 범위를 확인해야 합니다. 이전 또는 불명확한 작업은 확인이 필요할 수 있습니다.",
        "취소했습니다. 첫 연결은 제출하지 않았으며 제한 시작 모드는 유지됩니다.",
        "원래 작업이 보류되었습니다. ID, 자격 증명과 기존 키는 보존됩니다. 대기 기록이나 서버 변경이 이미 있을 수 있으며 완료는 확인되지 않았습니다. 다시 제출하거나 초기화하거나 키를 바꾸지 말고 복구가 필요합니다."} :
            normalized.startsWith("vi") ? new String[]{
        "Liên kết lần đầu thiết bị hiện có vào công ty", "Liên kết công ty lần đầu",
        "Đang kiểm tra thiết bị gốc và công ty đã chọn…",
        "Chỉ liên kết vào công ty đã chọn và được duyệt sau khi máy chủ xác nhận bạn sở hữu đăng ký PERSONAL gốc chưa có danh tính bất biến hoặc đầu thiết bị. Giữ nguyên ID, thông tin xác thực và khóa cục bộ; thu hồi quyền thiết bị cũ. Không chứng minh tính liên tục lịch sử, sẵn sàng điều khiển hay dừng vật lý. Bạn có xác nhận rõ ràng không?",
        "Đang xác nhận liên kết gốc và kiểm tra phạm vi thiết bị đã ký…",
        "Đã xác nhận liên kết và điểm kiểm tra phạm vi đã ký. Giữ nguyên hồ sơ và khóa; tiến trình này không khởi động Host.",
        "Thoát hoàn toàn tiến trình này rồi khởi động lại; ẩn cửa sổ không phải thoát. Lần khởi động mới vẫn phải kiểm tra thông tin gốc, khóa và phạm vi hiện tại. Công việc cũ hoặc chưa rõ có thể cần xử lý.",
        "Đã hủy; chưa gửi liên kết lần đầu. Chế độ khởi động hạn chế được giữ nguyên.",
        "Thao tác gốc đang được giữ. ID, thông tin xác thực và khóa hiện có được bảo toàn. Hồ sơ chờ hoặc thay đổi trên máy chủ có thể đã tồn tại; chưa xác minh hoàn tất. Không gửi lại, đặt lại hay thay khóa; cần khôi phục."} :
                new String[]{"First-bind this existing device to its company", "First company binding", "Checking the original device and selected company…",
        "Only after the server confirms that you own this original PERSONAL registration with no immutable identity or device head, bind it to the selected approved company. Keep the device ID, credential and existing local key; revoke previous device access. This does not prove historical key continuity, remote readiness or physical stop. Explicitly confirm?",
        "Committing the original binding and verifying its signed device scope…",
        "Binding and signed scope checkpoint confirmed. Original records and key are retained; this process does not start the Host.",
        "Fully exit this process and restart; hiding the window is not an exit. The new startup must still verify the original credential, key and current company scope. Prior or unknown work may need attention.",
        "Cancelled; no first binding was submitted. The negative startup mode is retained.",
        "The original operation is held. Device ID, credential and existing key are retained. Pending records or server changes may already exist; completion is not verified. Do not resubmit, reset or replace the key. Recovery is required."};
    // The ordinal indexes the chosen array directly. For example, Key.CONFIRM has ordinal 3, so it
    // returns the fourth entry, the explicit-confirmation question. Key.HELD has ordinal 8 and
    // returns the last entry, the held-operation recovery notice.
    return values[key.ordinal()];
  }
  /**
   * Private and empty, so the class cannot be instantiated, even from elsewhere in its package.
   */
  private WindowsFirstCompanyBindingText61() {}
}
