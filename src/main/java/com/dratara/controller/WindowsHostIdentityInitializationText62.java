/*
 * Supplies the user-facing strings of the retained Host identity initialization flow in five
 * languages. text turns a language tag into a row of the TEXT table and a Key into a column by its
 * ordinal, so a label is found by two array indexes rather than a map or resource bundle. Any
 * language other than the four listed falls back to the English row.
 */
package com.dratara.controller;

import java.util.Locale;

final class WindowsHostIdentityInitializationText62 {
    /**
     * Constant order is the column order of every TEXT row, because text indexes with ordinal.
     * Adding, removing or reordering a constant without changing each row the same way returns the
     * wrong string or throws ArrayIndexOutOfBoundsException. The eight constants match the eight
     * strings in each row.
     */
    enum Key { ACTION, TITLE, CONFIRM, CHECKING, PENDING, CHECKPOINT, HELD, NONE }

    /**
     * Row 0 is English, then Chinese, Spanish, Korean and Vietnamese. These row numbers must stay
     * in step with the switch in text.
     */
    private static final String[][] TEXT = {
            {"Initialize retained Host identity", "Initialize identity only",
                    "Confirm the same device ID and existing local key for the selected company intent. This does not move this device, create an assignment head, enable remote access or start capture. Approve any original company-move request separately on this Host.",
                    "Checking the original account, retained key and selected company intent…",
                    "Initializing the retained identity only…",
                    "The original identity-only metadata checkpoint is confirmed. The device ID, credential, key and company association were not reset or moved. Approve the original pending company request separately; Host readiness is not proved.",
                    "Identity initialization is held. Keep the original device, key, credential and pending record. Do not reinstall, reset, replace the request or assume the company changed.",
                    "No identity initialization was performed."},
            {"初始化保留的主机身份", "仅初始化身份",
                    "请确认相同设备 ID、现有本地密钥及所选公司的意向。此操作不会迁移设备、创建分配记录、启用远程访问或启动捕获。请在此主机上另行批准原始公司迁移申请。",
                    "正在检查原账户、保留的密钥及所选公司意向…",
                    "仅正在初始化保留的身份…",
                    "已确认原始身份元数据检查点。设备 ID、凭据、密钥及公司关联未重置或迁移。请另行批准原始待处理公司申请；尚未证明主机已就绪。",
                    "身份初始化已保留。请保留原设备、密钥、凭据及待处理记录。请勿重装、重置、替换申请或假定公司已更改。",
                    "未执行身份初始化。"},
            {"Inicializar identidad conservada del Host", "Inicializar solo identidad",
                    "Confirma el mismo ID y clave local existentes para la intención de empresa seleccionada. No mueve el dispositivo, crea asignación, habilita acceso remoto ni inicia captura. Aprueba por separado la solicitud original en este Host.",
                    "Comprobando cuenta original, clave conservada e intención de empresa…",
                    "Inicializando solo la identidad conservada…",
                    "Punto de control de metadatos de identidad original confirmado. ID, credencial, clave y asociación no se restablecieron ni movieron. Aprueba por separado la solicitud pendiente original; no se demuestra que el Host esté listo.",
                    "Inicialización retenida. Conserva dispositivo, clave, credencial y registro pendiente originales. No reinstales, restablezcas, sustituyas solicitudes ni supongas que cambió la empresa.",
                    "No se inicializó ninguna identidad."},
            {"보관된 호스트 신원 초기화", "신원만 초기화",
                    "선택한 회사 의도에 대해 원래 기기 ID와 기존 로컬 키를 확인하세요. 기기 이동, 할당 생성, 원격 접근 또는 캡처 시작은 하지 않습니다. 원래 회사 이동 요청은 이 호스트에서 별도로 승인하세요.",
                    "원래 계정, 보관된 키와 회사 의도를 확인하는 중…",
                    "보관된 신원만 초기화하는 중…",
                    "원래 신원 메타데이터 체크포인트가 확인되었습니다. 기기 ID, 자격 증명, 키 및 회사 연결을 초기화하거나 이동하지 않았습니다. 원래 대기 요청을 별도로 승인하세요. 호스트 준비는 증명되지 않았습니다.",
                    "신원 초기화가 보류되었습니다. 원래 기기, 키, 자격 증명과 대기 기록을 보존하세요. 재설치, 초기화, 요청 교체 또는 회사 변경 추측을 하지 마세요.",
                    "신원 초기화를 하지 않았습니다."},
            {"Khởi tạo danh tính Host được giữ", "Chỉ khởi tạo danh tính",
                    "Xác nhận cùng ID và khóa cục bộ hiện có cho ý định công ty đã chọn. Không chuyển thiết bị, tạo bản gán, bật truy cập từ xa hay bắt đầu ghi màn hình. Phê duyệt riêng yêu cầu gốc trên Host này.",
                    "Đang kiểm tra tài khoản gốc, khóa được giữ và ý định công ty…",
                    "Chỉ đang khởi tạo danh tính được giữ…",
                    "Đã xác nhận điểm kiểm tra siêu dữ liệu danh tính gốc. ID, thông tin xác thực, khóa và liên kết công ty không bị đặt lại hay chuyển. Phê duyệt riêng yêu cầu gốc đang chờ; chưa chứng minh Host sẵn sàng.",
                    "Khởi tạo danh tính đang được giữ. Giữ thiết bị, khóa, thông tin xác thực và bản ghi chờ gốc. Không cài lại, đặt lại, thay yêu cầu hay cho rằng công ty đã đổi.",
                    "Không khởi tạo danh tính."}
    };

    private WindowsHostIdentityInitializationText62() {}

    static String text(String languageTag, Key key) {
        // A null tag is read as "en". Only the language subtag counts, so "zh-Hant-TW" and "zh-CN"
        // both give "zh" and row 1, while "pt-BR" gives "pt" and row 0. An empty tag yields an
        // empty language and also lands on row 0.
        String language = Locale.forLanguageTag(languageTag == null ? "en" : languageTag)
                .getLanguage();
        int row = switch (language) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        // No bounds check is needed as long as each row holds exactly one string per Key constant.
        return TEXT[row][key.ordinal()];
    }
}
