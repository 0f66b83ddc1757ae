/*
 * Supplies the fixed user-facing messages, in five languages, for a flow that stages, checks and
 * reads back requests to move a device between company Hosts. Callers pass a locale string and a
 * Key. The text method picks a language row from the locale's prefix and a column from the key's
 * ordinal in the WORDS table. Several entries are format patterns with %s or %d slots, so callers
 * must fill them, for example with String.format, in the order the English row shows. The table is
 * built once at class initialization, and nothing in the class writes to it afterwards.
 */
package com.dratara.controller;

/**
 * The class is package-private and final, so only code in the controller package can look up these
 * messages, and nothing can subclass it to change the lookup.
 */
final class CompanyHostMoveText61 {
    /**
     * The private constructor prevents instances; all access goes through the static text method.
     */
    private CompanyHostMoveText61() {}

    /**
     * The Key constants define the column order of every row in WORDS, because text indexes by
     * ordinal. Inserting or reordering a constant without making the same change in all five rows
     * shifts every later message to the wrong text. A new constant added at the end without new
     * strings makes text throw ArrayIndexOutOfBoundsException.
     */
    enum Key {
        /**
         * BIND_CONFIRM takes three %s arguments and TRANSFER_CONFIRM takes four, in the positions
         * the English wording shows ("%s (%s) with %s" and "%s (%s) from %s to %s"). The other
         * keys on this line are plain text.
         */
        TITLE, PREVIEW, BIND_CONFIRM, TRANSFER_CONFIRM, IDENTITY_REQUIRED, PENDING,
        /**
         * SUMMARY takes four %d counts, in the order already-associated, pending, not-attempted,
         * committed receipts. CHECK, READBACK, COMPLETE, UNCONFIRMED, CANCELLED and TRANSFER are
         * plain text with no placeholders.
         */
        CHECK, READBACK, COMPLETE, UNCONFIRMED, CANCELLED, SUMMARY, TRANSFER,
        /**
         * READBACK_SUMMARY takes four %d counts: committed receipts, still pending, cancelled or
         * expired, not read. SELECT_DESTINATION is plain text.
         */
        SELECT_DESTINATION, READBACK_SUMMARY
    }

    /**
     * Returns the raw template without formatting, so placeholders stay in the string. A null key
     * throws NullPointerException when ordinal is called. A null locale falls back to English
     * rather than failing.
     */
    static String text(String locale, Key key) {
        // Matching is a case-sensitive prefix test on the raw string. For example, "zh-TW" gives
        // 1, "es_MX" gives 2 and "vi" gives 4, while "ZH", "en-US", "fr" or null give 0, the
        // English row. Each test checks for null first, so a null locale never reaches startsWith.
        // The five prefixes never overlap, so the order of the tests does not change the result.
        int index = locale != null && locale.startsWith("zh") ? 1
                : locale != null && locale.startsWith("es") ? 2
                : locale != null && locale.startsWith("ko") ? 3
                : locale != null && locale.startsWith("vi") ? 4 : 0;
        // The computed index is always between 0 and 4, matching the five rows. Ordinals run from
        // 0 to 14, matching the fifteen entries in each row. For example, "ko-KR" with Key.SUMMARY
        // (ordinal 11) returns WORDS[3][11], the Korean summary pattern with four %d slots.
        return WORDS[index][key.ordinal()];
    }

    // Rows: English (fallback), Chinese, Spanish, Korean, Vietnamese; columns follow Key order.
    private static final String[][] WORDS = {{
        "Company Host move",
        "Checking the selected device's current association…",
        "Request association of %s (%s) with %s?\nThe device ID, keys and registration are preserved. This only stages a request. Sign in on the original Host with the same requesting account and explicitly approve that exact request using its existing key. No move is confirmed until its original committed receipt is read.",
        "Request transfer of %s (%s) from %s to %s?\nAfter original-Host approval and commit, previous company access is revoked; ID, keys and registration stay intact. This stages a request only. The original Host must explicitly approve using the same requesting account and existing key. It does not verify that an existing connection has stopped.",
        "The original Host's existing identity must be initialized through its explicit ownership workflow first. No key was created or move request sent.",
        "Original Host approval is pending. Sign in on that Host with the same requesting account and approve the exact request. Keep this account session; no device was reported as moved.",
        "Check original move approvals", "Reading original move receipts…",
        "Original committed move receipt verified. Device ID, keys and registration were preserved. A stopped existing connection or new Host listener readiness was not verified.",
        "The original move result is not confirmed. Keep the same account session and check original approvals; do not submit replacement requests, reset keys or assume a move completed.",
        "No further move requests were sent. Previously staged requests may still await original Host approval.",
        "Already associated (no write): %d · Pending original approval: %d · Not attempted: %d · Original committed receipts: %d",
        "Move to selected company",
        "Choose an approved default company that you manage first, then reread this device's placement. Merely selecting a company view does not change the default or transfer a Host.",
        "Original committed receipts: %d · Still pending: %d · Cancelled/expired original requests: %d · Receipts not read: %d"
    }, {
        "公司主机移动",
        "正在检查所选设备的当前关联…",
        "要请求将 %s（%s）关联到 %s 吗？\n设备 ID、密钥和注册记录保持不变。此操作仅暂存请求。请在原主机上登录同一请求账户，并使用现有密钥明确批准此确切请求。在读取其原始已提交回执前，不会确认移动完成。",
        "要请求将 %s（%s）从 %s 转移到 %s 吗？\n原主机批准并提交后，原公司访问将被撤销；ID、密钥和注册记录保持不变。此操作仅暂存请求。原主机必须使用同一请求账户和现有密钥明确批准，也不能验证现有连接已停止。",
        "必须先通过原主机的明确所有权流程初始化其现有身份。未创建密钥或发送移动请求。",
        "正在等待原主机批准。请在该主机上登录同一请求账户并批准确切请求。保留此账户会话；尚未报告设备已移动。",
        "检查原始移动批准",
        "正在读取原始移动回执…",
        "已验证原始已提交移动回执。设备 ID、密钥和注册记录已保留。未验证现有连接已停止或新主机监听器已就绪。",
        "尚未确认原始移动结果。请保留同一账户会话并检查原始批准；请勿提交替代请求、重置密钥或认为移动已完成。",
        "未发送后续移动请求。此前暂存的请求可能仍在等待原主机批准。",
        "已关联（未写入）：%d · 等待原主机批准：%d · 未尝试：%d · 原始已提交回执：%d",
        "移到已选公司",
        "请先明确选择您管理的已批准默认公司，再重新读取此设备的关联。仅选择公司视图不会更改默认公司或转移主机。",
        "原始已提交回执：%d · 仍在等待：%d · 已取消/过期的原始请求：%d · 未读取的回执：%d"
    }, {
        "Mover Host de empresa",
        "Comprobando la asociación actual del dispositivo…",
        "¿Solicitar asociar %s (%s) con %s?\nSe conservan el ID, claves y registro. Solo se prepara una solicitud. Inicia sesión en el Host original con la misma cuenta solicitante y aprueba esa solicitud exacta con su clave existente. No se confirma el movimiento hasta leer el recibo original de la operación confirmada.",
        "¿Solicitar transferir %s (%s) de %s a %s?\nTras la aprobación del Host original y la confirmación, se revoca el acceso anterior; ID, claves y registro se conservan. Solo prepara una solicitud. El Host original debe aprobar explícitamente con la misma cuenta y clave existente. No verifica el fin de una conexión existente.",
        "Primero debe inicializarse la identidad existente del Host mediante su flujo explícito de propiedad. No se creó una clave ni se envió una solicitud.",
        "La aprobación del Host original está pendiente. Inicia sesión allí con la misma cuenta y aprueba la solicitud exacta. Conserva esta sesión; no se informó que el dispositivo se movió.",
        "Comprobar aprobaciones originales", "Leyendo recibos originales…",
        "Se verificó el recibo original confirmado. Se conservaron ID, claves y registro. No se verificó el fin de una conexión ni la preparación del nuevo servicio Host.",
        "El resultado original no está confirmado. Conserva la misma sesión y comprueba aprobaciones; no envíes solicitudes de sustitución, restablezcas claves ni supongas que se completó.",
        "No se enviaron más solicitudes. Las ya preparadas pueden seguir pendientes de aprobación del Host original.",
        "Ya asociado (sin escritura): %d · Aprobación pendiente: %d · Sin intentar: %d · Recibos originales confirmados: %d",
        "Mover a empresa seleccionada",
        "Primero elige explícitamente una empresa predeterminada aprobada que administras y vuelve a leer la asociación. Seleccionar una vista no cambia la empresa predeterminada ni transfiere un Host.",
        "Recibos originales confirmados: %d · Pendientes: %d · Solicitudes canceladas/caducadas: %d · Recibos sin leer: %d"
    }, {
        "회사 Host 이동",
        "선택한 기기의 현재 연결을 확인하는 중…",
        "%s (%s)을(를) %s에 연결하도록 요청할까요?\n기기 ID, 키와 등록 기록은 보존됩니다. 요청만 준비합니다. 원래 Host에서 동일한 요청 계정으로 로그인하고 기존 키를 사용하여 정확한 요청을 명시적으로 승인하세요. 원래 커밋된 영수증을 읽기 전에는 이동을 확인하지 않습니다.",
        "%s (%s)을(를) %s에서 %s로 이전하도록 요청할까요?\n원래 Host의 승인 및 커밋 후 이전 회사 접근이 취소되지만 ID, 키와 등록 기록은 보존됩니다. 요청만 준비합니다. 원래 Host에서 동일한 계정과 기존 키로 명시적으로 승인해야 하며 기존 연결의 종료를 확인하지 않습니다.",
            "먼저 원래 Host의 명시적 소유권 절차로 기존 신원을 초기화해야 합니다. 키를 만들거나 이동 요청을 보내지 않았습니다.",
            "원래 Host의 승인을 기다리는 중입니다. 해당 Host에서 동일한 계정으로 로그인하여 정확한 요청을 승인하세요. 이 계정 세션을 유지하세요. 기기가 이동되었다고 보고하지 않았습니다.",
        "원래 이동 승인 확인",
            "원래 이동 영수증을 읽는 중…",
            "원래 커밋된 이동 영수증을 확인했습니다. ID, 키와 등록 기록은 보존되었습니다. 기존 연결의 종료나 새 Host 리스너 준비는 확인하지 않았습니다.",
            "원래 이동 결과가 확인되지 않았습니다. 동일한 세션을 유지하고 승인을 확인하세요. 대체 요청, 키 초기화를 하거나 이동 완료를 가정하지 마세요.",
            "추가 이동 요청을 보내지 않았습니다. 이미 준비된 요청은 원래 Host의 승인을 기다릴 수 있습니다.",
            "이미 연결됨(쓰기 없음): %d · 승인 대기: %d · 시도하지 않음: %d · 원래 커밋 영수증: %d",
        "선택한 회사로 이동",
            "먼저 관리 권한이 있는 승인된 기본 회사를 명시적으로 선택하고 기기 연결을 다시 읽으세요. 회사 보기 선택은 기본 회사를 변경하거나 Host를 이전하지 않습니다.",
            "원래 커밋 영수증: %d · 승인 대기: %d · 취소/만료된 원래 요청: %d · 읽지 않은 영수증: %d"
    }, {
        "Chuyển Host công ty",
        "Đang kiểm tra liên kết hiện tại của thiết bị…",
        "Yêu cầu liên kết %s (%s) với %s?\nID, khóa và đăng ký được giữ lại. Chỉ tạo yêu cầu chờ. Đăng nhập trên Host gốc bằng cùng tài khoản yêu cầu và chấp thuận chính xác yêu cầu đó bằng khóa hiện có. Chưa xác nhận chuyển cho đến khi đọc biên nhận gốc đã cam kết.",
        "Yêu cầu chuyển %s (%s) từ %s sang %s?\nSau khi Host gốc chấp thuận và cam kết, quyền công ty trước bị thu hồi; ID, khóa và đăng ký được giữ lại. Chỉ tạo yêu cầu chờ. Host gốc phải chấp thuận rõ ràng bằng cùng tài khoản và khóa hiện có. Không xác minh kết nối hiện có đã dừng.",
        "Trước tiên phải khởi tạo danh tính hiện có của Host qua quy trình sở hữu rõ ràng. Không tạo khóa hay gửi yêu cầu chuyển.",
        "Đang chờ Host gốc chấp thuận. Đăng nhập ở đó bằng cùng tài khoản và chấp thuận yêu cầu chính xác. Giữ phiên này; chưa báo cáo thiết bị đã chuyển.",
        "Kiểm tra chấp thuận gốc",
        "Đang đọc biên nhận chuyển gốc…",
        "Đã xác minh biên nhận chuyển gốc đã cam kết. ID, khóa và đăng ký được giữ lại. Chưa xác minh kết nối đã dừng hay dịch vụ Host mới sẵn sàng.",
        "Chưa xác nhận kết quả gốc. Giữ cùng phiên và kiểm tra chấp thuận; không gửi yêu cầu thay thế, đặt lại khóa hay cho rằng đã chuyển xong.",
            "Không gửi thêm yêu cầu. Yêu cầu đã tạo có thể vẫn chờ Host gốc chấp thuận.",
        "Đã liên kết (không ghi): %d · Chờ chấp thuận gốc: %d · Chưa thử: %d · Biên nhận gốc đã cam kết: %d",
        "Chuyển sang công ty đã chọn",
            "Trước tiên chọn rõ ràng công ty mặc định được duyệt mà bạn quản lý, rồi đọc lại liên kết thiết bị. Chọn một chế độ xem không đổi công ty mặc định hay chuyển Host.",
            "Biên nhận gốc đã cam kết: %d · Đang chờ: %d · Yêu cầu gốc đã hủy/hết hạn: %d · Biên nhận chưa đọc: %d"
    }};
}
