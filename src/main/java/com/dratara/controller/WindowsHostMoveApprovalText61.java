/*
 * Looks up one UI string per call for the Host company-change approval flow, given a language tag
 * and a Key. The method lowercases the tag and tests its prefix against Chinese, Spanish, Korean
 * and Vietnamese in turn. Any other tag, or a null tag, gets the English strings. The Key's
 * ordinal picks a position in one of two per-language arrays, so the enum order and every array's
 * entry order must agree. No state is kept between calls. Each call builds its array literals anew
 * and returns one element.
 */
package com.dratara.controller;

import java.util.Locale;

/**
 * Localized texts for approving a Host's company change, chosen by language tag prefix with English as fallback.
 */
final class WindowsHostMoveApprovalText61 {
    /**
     * Constant order is part of the lookup. ACTION through HELD have ordinals 0 to 13, and each
     * one indexes the matching slot in the 14-entry main table of every language. PREPARE through
     * REVALIDATE_NOTICE have ordinals 14 to 17, and they index the 4-entry table after 14 is
     * subtracted. Reordering constants silently pairs keys with the wrong text. Adding a constant
     * without adding a string to every language array makes that key throw
     * ArrayIndexOutOfBoundsException.
     */
    enum Key {
        ACTION, TITLE, LOGIN, EMAIL, PASSWORD, MFA, CHECKING, CHOOSE, CONFIRM, APPROVING,
        COMMITTED, NONE, CANCELLED, HELD, PREPARE, PREPARE_NOTICE, RESTART, REVALIDATE_NOTICE
    }

    /**
     * Resolves a string in two steps: normalize the tag, then choose a table by the key's ordinal
     * range. The first prefix that matches wins, in the order zh, es, ko, vi, then English. For
     * example, text("es-MX", Key.RESTART) lowercases the tag to "es-mx". RESTART has ordinal 16,
     * which is at least 14, so it reads index 16 - 14 = 2 of the Spanish prepare table, the
     * shorter restart notice. text("fr-FR", Key.TITLE) matches no prefix and returns English entry
     * 1, "Approve on the original Host". The key must not be null, because key.ordinal() is called
     * on it before any lookup.
     */
    static String text(String languageTag, Key key) {
        // Lowercasing with Locale.ROOT lets mixed-case tags such as "ZH-Hant" or "KO-KR" match the
        // lowercase prefixes. It also avoids locale-sensitive case rules changing the letters. A
        // null tag becomes "en", which matches none of the tested prefixes and so reaches the
        // English default branch. Matching is by plain string prefix rather than by parsed
        // language subtag, so any tag text that begins with "zh" selects Chinese.
        String tag = languageTag == null ? "en" : languageTag.toLowerCase(Locale.ROOT);
        // Keys from PREPARE on live in a separate table indexed relative to PREPARE.
        if (key.ordinal() >= Key.PREPARE.ordinal()) return (tag.startsWith("zh") ? new String[]{
                "准备批准此主机的公司关联",
                "此设置仅暂停下次启动时的自动 Host 连接，不会停止当前进程或远程会话。请完整退出 Front Support 后再启动，不能只是隐藏窗口。在设置中，可为符合条件的已有 Host 设置公司，或批准其原始待处理公司请求；服务器仍会核验。若无法正常退出，设备所有者可能需要重启 Windows。重启本身不会完成公司变更或解除恢复要求。不要强制清理或重新提交。",
                "准备模式只暂停下次启动的 Host 连接，不会停止当前会话。请完整退出 Front Support 后再启动，不能只是隐藏窗口。到设置中为符合条件的已有 Host 设置公司，或批准其原始待处理请求；服务器仍会核验。若退出受阻，设备所有者可能需要重启 Windows。重启不会完成变更或解除恢复要求。不要强制清理或重新提交。",
                "公司关联已提交。请关闭并重新打开 Front Support；只有原始请求回执及新的签名设备范围验证成功后，主机连接才会恢复。"
        } : tag.startsWith("es") ? new String[]{
                "Preparar aprobación de este Host",
                "Esto solo pausa las conexiones automáticas del Host en el próximo inicio; no detiene este proceso ni las sesiones remotas. Sal completamente de Front Support, no solo ocultes la ventana, y reinicia. En Ajustes, configura un Host existente que sea elegible para tu empresa o aprueba su solicitud original pendiente; el servidor aún comprueba los requisitos. Si la salida normal está bloqueada, el propietario quizá deba reiniciar Windows. Reiniciar por sí solo no completa el cambio ni resuelve la recuperación. No fuerces la limpieza ni reenvíes.",
                "Las conexiones del Host se pausan en el próximo inicio, no las sesiones actuales. Sal completamente de Front Support, no solo lo ocultes, y reinicia. En Ajustes, configura un Host existente elegible o aprueba su solicitud original pendiente; el servidor aún verifica. Si no puedes salir, el propietario quizá deba reiniciar Windows. Reiniciar no completa el cambio ni resuelve la recuperación. No fuerces la limpieza ni reenvíes.",
                "Asociación confirmada. Cierra y vuelve a abrir Front Support; la conexión solo se reanuda tras comprobar el recibo original y un nuevo ámbito firmado del dispositivo."
        } : tag.startsWith("ko") ? new String[]{
                "이 Host 승인 준비",
                "다음 시작의 자동 Host 연결만 보류하며 현재 프로세스나 원격 세션을 종료하지 않습니다. Front Support 창을 숨기지 말고 완전히 종료한 후 다시 시작하세요. 설정에서 조건을 충족하는 기존 Host의 회사를 설정하거나 원래 대기 중인 회사 요청을 승인하세요. 서버가 계속 확인합니다. 정상 종료가 막히면 소유자가 Windows를 다시 시작해야 할 수도 있습니다. 재시작만으로 변경이나 복구가 완료되지는 않습니다. 강제로 정리하거나 다시 제출하지 마세요.",
                "다음 시작의 Host 연결만 보류하며 현재 세션은 종료하지 않습니다. Front Support 창을 숨기지 말고 완전히 종료한 후 다시 시작하세요. 설정에서 적격 기존 Host를 설정하거나 원래 대기 중인 요청을 승인하세요. 서버가 계속 확인합니다. 종료가 막히면 소유자가 Windows를 다시 시작해야 할 수도 있습니다. 재시작만으로 변경이나 복구가 완료되지는 않습니다. 강제로 정리하거나 다시 제출하지 마세요.",
                "회사 연결이 반영되었습니다. Front Support를 닫고 다시 여세요. 원래 요청 영수증과 새로운 서명된 기기 범위 검증 후에만 연결이 재개됩니다."
        } : tag.startsWith("vi") ? new String[]{
                "Chuẩn bị phê duyệt Host này",
                "Chỉ tạm dừng kết nối Host tự động ở lần khởi động sau, không dừng tiến trình hay phiên từ xa hiện tại. Thoát hoàn toàn Front Support, không chỉ ẩn cửa sổ, rồi mở lại. Trong Cài đặt, thiết lập Host hiện có đủ điều kiện cho công ty hoặc phê duyệt yêu cầu công ty gốc đang chờ; máy chủ vẫn kiểm tra. Nếu không thể thoát bình thường, chủ thiết bị có thể cần khởi động lại Windows. Chỉ khởi động lại không hoàn tất chuyển công ty hay giải quyết việc khôi phục. Không ép dọn dẹp hay gửi lại.",
                "Kết nối Host tạm dừng ở lần khởi động sau, không dừng phiên hiện tại. Thoát hoàn toàn Front Support, không chỉ ẩn cửa sổ, rồi mở lại. Trong Cài đặt, thiết lập Host hiện có đủ điều kiện hoặc phê duyệt yêu cầu gốc đang chờ; máy chủ vẫn kiểm tra. Nếu không thoát được, chủ thiết bị có thể cần khởi động lại Windows. Khởi động lại không hoàn tất chuyển công ty hay giải quyết việc khôi phục. Không ép dọn dẹp hay gửi lại.",
                "Đã xác nhận liên kết công ty. Đóng rồi mở lại Front Support; chỉ nối lại sau khi xác minh biên nhận gốc và phạm vi thiết bị mới có chữ ký."
        } : new String[]{
                "Prepare this Host's company approval",
                "This pauses automatic Host connections on the next launch only; it does not stop this process or remote sessions. Fully exit Front Support, not just hide the window, then restart. In Settings, set up an eligible existing Host for your company, or approve its original pending company request. The server still checks. If normal exit is blocked, the owner may need to restart Windows. Restarting alone does not complete a move or clear recovery. Do not force cleanup or resubmit.",
                "Host connections pause on the next launch, not current sessions. Fully exit Front Support, not just hide it, then restart. Use Settings for eligible existing Host setup or original pending company approval; the server still checks. If exit is blocked, the owner may need to restart Windows. Restarting does not complete the move or clear recovery. Do not force cleanup or resubmit.",
                "Company association committed. Close and reopen Front Support; Host connectivity resumes only after the original request receipt and a fresh signed device-scope proof are verified."
        })[key.ordinal() - Key.PREPARE.ordinal()];
        // Keys that are not in the prepare group always have ordinals 0 to 13 here, so the ordinal
        // is used directly as the index with no offset. Each language array below lists exactly 14
        // strings in enum order: action, title, login prompt, email, password, MFA, checking,
        // choose, confirm, approving, committed, none, cancelled, held. Editing one language means
        // keeping that length and order identical across all five arrays. Otherwise a key returns
        // another key's text, or throws for the last positions.
        return (tag.startsWith("zh") ? new String[]{
                "批准此主机的公司变更", "在原主机上批准",
                "登录发起此变更请求的账户。此独立登录不会替换当前设备所有者的登录或保存凭据。若账户启用了多重验证，请输入当前验证码。",
                "请求账户邮箱", "密码", "验证码（如需要）",
                "正在检查原始公司变更请求…", "请选择原始请求",
                "批准此原始请求将变更此主机的公司关联，并撤销之前的公司访问。设备 ID、原有密钥及历史记录保留。这不是远程控制或物理停止的证明。",
                "正在批准原始请求…",
                "公司关联变更已提交。原始设备记录及密钥保留；仍需新的设备范围验证，才能恢复主机连接。",
                "没有此请求账户的有效待批准请求。",
                "已取消；未提交公司变更。",
                "原始操作已暂停；设备记录、密钥及待处理请求保留。请勿重新提交、重置或更换密钥。"
        } : tag.startsWith("es") ? new String[]{
                "Aprobar cambio de empresa de este Host", "Aprobar en el Host original",
                "Inicia sesión con la cuenta que solicitó el cambio. Esta sesión independiente no sustituye la sesión del propietario ni las credenciales guardadas. Si la cuenta usa MFA, introduce el código actual.",
                "Correo de la cuenta solicitante", "Contraseña", "Código MFA (si se requiere)",
                "Comprobando solicitudes originales…", "Selecciona la solicitud original",
                "Aprobar esta solicitud cambiará la asociación de empresa de este Host y revocará el acceso anterior. Se conservan el ID, la clave original y el historial. No prueba control remoto ni una parada física.",
                "Aprobando la solicitud original…",
                "Cambio de asociación confirmado. Se conservan los registros y la clave; falta una nueva verificación del ámbito del dispositivo para reanudar el Host.",
                "No hay solicitudes vigentes para esta cuenta solicitante.",
                "Cancelado; no se confirmó ningún cambio.",
                "La operación original está retenida; se conservan registros, clave y solicitudes pendientes. No reenvíes, restablezcas ni sustituyas la clave."
        } : tag.startsWith("ko") ? new String[]{
                "이 Host의 회사 변경 승인", "원래 Host에서 승인",
                "변경을 요청한 계정으로 로그인하세요. 이 별도 로그인은 소유자의 로그인이나 저장된 자격 증명을 바꾸지 않습니다. MFA를 사용하는 계정은 현재 코드를 입력하세요.",
                "요청 계정 이메일", "비밀번호", "MFA 코드(필요한 경우)",
                "원래 변경 요청 확인 중…", "원래 요청 선택",
                "이 요청을 승인하면 Host의 회사 연결이 변경되고 이전 회사 접근이 취소됩니다. 기기 ID, 원래 키, 기록은 보존됩니다. 원격 제어나 물리적 정지를 증명하지 않습니다.",
                "원래 요청 승인 중…",
                "회사 연결 변경이 반영되었습니다. 기록과 키는 보존되며 Host 연결 재개에는 새로운 기기 범위 검증이 필요합니다.",
                "이 요청 계정에 유효한 대기 요청이 없습니다.",
                "취소되었습니다. 회사 변경은 반영되지 않았습니다.",
                "원래 작업이 보류되었습니다. 기록, 키, 대기 요청이 보존됩니다. 다시 제출하거나 초기화하거나 키를 바꾸지 마세요."
        } : tag.startsWith("vi") ? new String[]{
                "Phê duyệt đổi công ty cho Host này", "Phê duyệt trên Host gốc",
                "Đăng nhập bằng tài khoản đã yêu cầu thay đổi. Phiên đăng nhập riêng này không thay thế phiên của chủ sở hữu hoặc thông tin đã lưu. Nếu tài khoản dùng MFA, nhập mã hiện tại.",
                "Email tài khoản yêu cầu", "Mật khẩu", "Mã MFA (nếu cần)",
                "Đang kiểm tra yêu cầu gốc…", "Chọn yêu cầu gốc",
                "Phê duyệt yêu cầu này sẽ đổi liên kết công ty của Host và thu hồi quyền truy cập công ty cũ. ID thiết bị, khóa gốc và lịch sử được giữ nguyên. Đây không phải bằng chứng điều khiển từ xa hoặc dừng vật lý.",
                "Đang phê duyệt yêu cầu gốc…",
                "Đã xác nhận thay đổi liên kết. Bản ghi và khóa được giữ nguyên; cần xác minh phạm vi thiết bị mới để tiếp tục Host.",
                "Tài khoản yêu cầu này không có yêu cầu đang chờ còn hiệu lực.",
                "Đã hủy; chưa xác nhận thay đổi công ty.",
                "Thao tác gốc đang được giữ; bản ghi, khóa và yêu cầu chờ được bảo toàn. Không gửi lại, đặt lại hoặc thay khóa."
        } : new String[]{
                "Approve this Host's company change", "Approve on the original Host",
                "Sign in with the account that requested this change. This separate login does not replace the device owner's login or saved credentials. If the account uses MFA, enter its current code.",
                "Requesting account email", "Password", "MFA code (if required)",
                "Checking original company change requests…", "Choose the original request",
                "Approving this original request changes this Host's company association and revokes its previous company access. Its device ID, original key and history are retained. This does not prove remote control or physical stop.",
                "Approving the original request…",
                "Company association change committed. Original device records and key are retained; fresh device-scope verification is still required before Host connectivity resumes.",
                "No current pending requests belong to this requesting account.",
                "Cancelled; no company change was committed.",
                "The original operation is held; records, key and pending requests are retained. Do not resubmit, reset or replace the key."
        })[key.ordinal()];
    }

    /**
     * A private constructor stops instances from being created. Callers only use the static text
     * lookup, and the class holds no fields.
     */
    private WindowsHostMoveApprovalText61() { }
}
