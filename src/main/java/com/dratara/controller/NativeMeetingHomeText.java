/*
 * Supplies the user-facing strings for the meeting directory and scheduler in English, Chinese,
 * Spanish, Korean and Vietnamese. A caller passes a language tag and a Key constant to text. The
 * language subtag of the tag picks a row of WORDS, and the key's ordinal picks the entry within
 * that row. Nothing links a constant to its string except their shared position, so Key and every
 * row of WORDS must be edited together and kept in the same order. All state is the static table,
 * which nothing in this class writes to after initialization.
 */
package com.dratara.controller;

import java.util.Locale;

/** Bundled messages for the meeting directory and scheduler. */
final class NativeMeetingHomeText {
    /**
     * Each constant is used only through its ordinal, which is its position in this declaration
     * counting from zero. TITLE is 0, SUBTITLE is 1, and so on. Reordering, inserting or removing
     * a constant shifts every later ordinal, so each row of WORDS would then return the wrong
     * sentence for those keys unless the same change is made in the same place in all five rows.
     */
    enum Key {
        TITLE, SUBTITLE, UPCOMING, HISTORY, RECORDINGS, HISTORY_UNAVAILABLE, RECORDING_UNAVAILABLE,
        /**
         * STARTS is ordinal 9. It maps to labels such as "Starts (yyyy-MM-dd HH:mm)" that show the
         * input pattern literally in every language. The pattern here is only display text;
         * nothing in this class parses dates with it.
         */
        SCHEDULE, NAME, STARTS, ENDS, ZONE, WORKSPACE, WAITING, SAVE, RETRY, NEW_DRAFT,
        CONFIRM_NEW_DRAFT, REFRESH, MORE_WORKSPACES, YOUR_MEETINGS, EMPTY, MEETING_ID,
        PASSCODE, JOIN, INSTANT, EDIT, CANCEL, START, LEGACY, CONTEXT_UNAVAILABLE,
        NOT_ASSIGNED, POLICY_UNCONFIGURED, CAPACITY_UNAVAILABLE, SCHEDULING_UNAVAILABLE,
        MEDIA_UNAVAILABLE, SIGN_IN, SIGNED_OUT, LOADING, UNAVAILABLE, INVALID_INPUT,
        INVALID_RESPONSE, FAILED, DENIED, SAVED, CANCELLED, DUPLICATE, RETRY_NOTICE,
        DST_NOTICE, YOUR_MEETING, PARTICIPANT_MEETING, NO_AUTO_CAPTURE, EDITING,
        CONFIRM_CANCEL, RECEIPT_TITLE, DUPLICATE_RECEIPT, RECEIPT_NOTICE, DUPLICATE_NOTICE,
        SHOW_PASS, HIDE_PASS, COPY_ID, COPY_PASS, DONE, ID_COPIED, PASS_COPIED,
        /**
         * RECEIPT_STARTS and RECEIPT_ENDS resolve to the bare words, such as "Starts" and "Ends",
         * without the pattern hint carried by STARTS and ENDS. That lets a confirmation view label
         * times that are already formatted.
         */
        COPY_FAILED, RECEIPT_STARTS, RECEIPT_ENDS, COPY_GUEST_LINK, GUEST_LINK_NOTICE,
        /**
         * Adding a key after GUEST_LINK_NOT_COPIED leaves all existing ordinals unchanged, but
         * every row still needs a matching string appended at its end. Otherwise a lookup of the
         * new key throws ArrayIndexOutOfBoundsException for any row that is too short.
         */
        GUEST_LINK_COPIED, GUEST_LINK_COPIED_UNAVAILABLE, GUEST_LINK_NOT_COPIED
    }

    /**
     * The outer index is the language row chosen in text: 0 English, 1 Chinese, 2 Spanish, 3
     * Korean, 4 Vietnamese. The inner index is Key.ordinal(). Rows are independent arrays, so a
     * row with a missing or extra entry is not caught when the class loads. It only shows up as a
     * shifted or out-of-range lookup for the keys after the gap, and only when that language is
     * selected.
     */
    private static final String[][] WORDS = {
        {"Support Meetings", "Meet face to face, share screens, and get things done — together.",
         "Upcoming & active", "Past meetings", "Recordings", "Completed meeting history is not implemented.",
         "Local-drive recording is not implemented in this overview.", "Schedule a meeting", "Meeting title", "Starts (yyyy-MM-dd HH:mm)",
         "Ends (yyyy-MM-dd HH:mm)", "Time zone", "Scheduling workspace", "Waiting room", "Save appointment", "Retry original request",
         "New meeting", "Confirm new draft", "Refresh", "More workspaces", "Your meetings", "No upcoming or active meetings returned.",
         "Meeting ID", "Passcode", "Join", "Instant meeting", "Edit time", "Cancel appointment", "Start", "Current account (legacy scheduling)",
         "Scheduling context is unavailable.", "No meeting-host assignment.", "Workspace policy is not configured.", "Scheduling capacity is unavailable.",
         "Scheduling is unavailable.", "Meeting media is unavailable.", "Sign in", "Sign in to load your meeting directory.", "Loading meeting availability…",
         "The meeting service is unavailable or not configured.", "Check the title, dates, time zone and selected workspace.",
         "The service returned unverified meeting data.", "The request could not be completed. Try again.", "Access was denied. No permission was changed.",
         "Appointment saved.", "Appointment cancelled.", "The earlier request is acknowledged. Refresh to verify its current meeting details.",
         "Retry keeps the original draft and request ID. A new draft may create another appointment.", "Skipped or repeated daylight-saving times must be adjusted; no offset is guessed.",
         "Your meeting", "Participant meeting", "Camera and microphone stay off until explicitly enabled in the meeting.", "Editing appointment",
         "Confirm cancellation", "Appointment confirmation", "Earlier request acknowledged",
         "Save this passcode now. It is only returned with the first creation response; leaving this form clears it.",
         "The original passcode was not returned and cannot be recovered from this acknowledgment. Refresh verifies current meeting details, not the passcode.",
         "Show passcode", "Hide passcode", "Copy meeting ID", "Copy passcode", "Done",
         "Meeting ID copied.", "Passcode copied.", "Copy failed. Your clipboard was not confirmed.",
         "Starts", "Ends",
         "Copy guest link",
         "Guests use a name in their browser, without sign-in or download. An invitation is not permission to use unavailable meeting media.",
         "Guest link copied. Guests use a name in their browser without sign-in or download.",
         "Guest link copied. Guests use a name in their browser; meeting media is currently unavailable.",
         "A current guest invitation copy was not confirmed. The original meeting or invitation is no longer current."},
        {"支持会议", "面对面交流、共享屏幕，一起完成工作。", "即将开始及进行中", "过去的会议", "录制",
         "尚未实现已结束会议的历史记录。", "此概览尚未实现本地硬盘录制。", "安排会议", "会议标题",
         "开始（yyyy-MM-dd HH:mm）", "结束（yyyy-MM-dd HH:mm）", "时区", "会议工作空间", "等候室",
         "保存预约", "重试原请求", "新建会议", "确认新草稿", "刷新", "更多工作空间", "您的会议",
         "未返回即将开始或进行中的会议。", "会议 ID", "访问码", "加入", "即时会议", "修改时间",
         "取消预约", "开始", "当前账户（原有预约模式）", "会议预约上下文不可用。", "未分配会议主持权限。",
         "工作空间策略尚未配置。", "预约容量不可用。", "会议预约不可用。", "会议音视频不可用。",
         "登录", "登录后加载您的会议目录。", "正在加载会议可用状态…", "会议服务不可用或尚未配置。",
         "请检查标题、日期、时区和已选工作空间。", "服务返回的会议数据未通过验证。", "无法完成请求，请重试。",
         "访问被拒绝，权限未更改。", "预约已保存。", "预约已取消。", "之前的请求已确认收到，请刷新验证当前会议详情。",
         "重试保留原草稿和请求 ID；新草稿可能创建另一预约。", "夏令时跳过或重复的时间须调整，不会猜测时差。",
         "您主持的会议", "您参加的会议", "摄像头和麦克风保持关闭，直至在会议中明确启用。",
         "正在编辑预约", "确认取消", "预约确认", "之前的请求已确认收到",
         "请现在保存访问码。仅首次创建响应会返回访问码；离开此表单后将清除。",
         "此确认未返回原访问码，无法从中恢复。刷新可验证当前会议详情，但不会取回访问码。",
         "显示访问码", "隐藏访问码", "复制会议 ID", "复制访问码", "完成", "会议 ID 已复制。",
         "访问码已复制。", "复制失败，无法确认剪贴板是否已更新。", "开始", "结束", "复制访客链接",
         "访客在浏览器中输入姓名即可，无需登录或下载。邀请不会授予不可用的会议音视频权限。",
         "访客链接已复制。访客在浏览器中输入姓名即可，无需登录或下载。",
         "访客链接已复制。访客可在浏览器中输入姓名；会议音视频目前不可用。",
         "无法确认已复制当前有效的访客邀请。原会议或邀请已不再有效。"},
        {"Reuniones de soporte", "Reúnase cara a cara, comparta pantallas y trabaje en equipo.",
         "Próximas y activas", "Reuniones anteriores", "Grabaciones", "El historial de reuniones finalizadas no está implementado.",
         "La grabación en disco local no está implementada en esta vista.", "Programar una reunión", "Título de la reunión", "Inicio (yyyy-MM-dd HH:mm)",
         "Fin (yyyy-MM-dd HH:mm)", "Zona horaria", "Espacio de programación", "Sala de espera", "Guardar cita", "Reintentar solicitud original",
         "Nueva reunión", "Confirmar nuevo borrador", "Actualizar", "Más espacios", "Sus reuniones", "No se devolvieron reuniones próximas o activas.",
         "ID de reunión", "Código de acceso", "Unirse", "Reunión instantánea", "Editar horario", "Cancelar cita", "Iniciar", "Cuenta actual (programación anterior)",
         "El contexto de programación no está disponible.", "No tiene asignación de anfitrión.", "La política del espacio no está configurada.",
         "La capacidad de programación no está disponible.", "La programación no está disponible.", "El audio y vídeo de reuniones no están disponibles.",
         "Iniciar sesión", "Inicie sesión para cargar sus reuniones.", "Cargando disponibilidad…",
         "El servicio de reuniones no está disponible o configurado.", "Revise el título, las fechas, la zona horaria y el espacio seleccionado.",
         "El servicio devolvió datos de reunión no verificados.", "No se pudo completar la solicitud. Inténtelo de nuevo.",
         "Se denegó el acceso. No se modificó ningún permiso.", "Cita guardada.", "Cita cancelada.",
         "La solicitud anterior fue reconocida. Actualice para verificar los detalles actuales.",
         "El reintento conserva el borrador y el ID original. Un nuevo borrador puede crear otra cita.",
         "Ajuste las horas omitidas o repetidas por el horario de verano; no se adivina la compensación.",
         "Su reunión", "Reunión como participante", "La cámara y el micrófono permanecen apagados hasta activarlos en la reunión.",
         "Editando cita", "Confirmar cancelación", "Confirmación de cita", "Solicitud anterior reconocida",
         "Guarde ahora este código. Solo se devuelve en la primera respuesta de creación; se borra al salir de este formulario.",
         "No se devolvió el código original y no puede recuperarse de esta confirmación. Actualizar verifica los datos actuales, no el código.",
         "Mostrar código", "Ocultar código", "Copiar ID de reunión", "Copiar código", "Listo",
         "ID de reunión copiado.", "Código copiado.", "No se pudo copiar. No se confirmó el portapapeles.",
         "Inicio", "Fin",
         "Copiar enlace de invitado",
         "Los invitados usan un nombre en su navegador, sin iniciar sesión ni descargar. Una invitación no habilita audio y vídeo no disponibles.",
         "Enlace de invitado copiado. Los invitados usan un nombre en el navegador sin iniciar sesión ni descargar.",
         "Enlace de invitado copiado. Los invitados usan un nombre en el navegador; el audio y vídeo no están disponibles.",
         "No se confirmó la copia de una invitación vigente. La reunión o invitación original ya no está vigente."},
        {"지원 회의", "얼굴을 보며 만나고 화면을 공유하며 함께 작업하세요.", "예정 및 진행 중", "지난 회의", "녹화",
         "종료된 회의 기록은 구현되지 않았습니다.", "이 개요의 로컬 드라이브 녹화는 구현되지 않았습니다.", "회의 예약", "회의 제목",
         "시작 (yyyy-MM-dd HH:mm)", "종료 (yyyy-MM-dd HH:mm)", "시간대", "예약 작업 공간", "대기실",
         "예약 저장", "원래 요청 재시도", "새 회의", "새 초안 확인", "새로 고침", "더 많은 작업 공간",
         "내 회의", "예정되거나 진행 중인 회의가 없습니다.", "회의 ID", "암호", "참가", "즉석 회의",
         "시간 수정", "예약 취소", "시작", "현재 계정 (기존 예약)", "예약 컨텍스트를 사용할 수 없습니다.",
         "회의 호스트가 배정되지 않았습니다.", "작업 공간 정책이 설정되지 않았습니다.", "예약 용량을 사용할 수 없습니다.",
         "예약을 사용할 수 없습니다.", "회의 미디어를 사용할 수 없습니다.", "로그인",
         "로그인하여 회의 목록을 불러오세요.", "회의 이용 가능 여부 로딩 중…",
         "회의 서비스가 없거나 설정되지 않았습니다.", "제목, 날짜, 시간대와 선택한 작업 공간을 확인하세요.",
         "검증되지 않은 회의 데이터가 반환되었습니다.", "요청을 완료하지 못했습니다. 다시 시도하세요.",
         "접근이 거부되었습니다. 권한은 변경되지 않았습니다.", "예약을 저장했습니다.", "예약을 취소했습니다.",
         "이전 요청이 확인되었습니다. 새로 고침하여 현재 회의 정보를 확인하세요.",
         "재시도는 원래 초안과 요청 ID를 유지합니다. 새 초안은 다른 예약을 만들 수 있습니다.",
         "일광 절약 시간으로 빠지거나 중복된 시간을 조정하세요. 오프셋을 추측하지 않습니다.",
         "내가 주최하는 회의", "참가자 회의", "카메라와 마이크는 회의에서 직접 켤 때까지 꺼져 있습니다.",
         "예약 수정 중", "취소 확인", "예약 확인", "이전 요청 확인됨",
         "지금 암호를 저장하세요. 최초 생성 응답에서만 반환되며 이 양식을 떠나면 지워집니다.",
         "원래 암호가 반환되지 않아 이 확인에서 복구할 수 없습니다. 새로 고침은 현재 회의 정보만 확인하며 암호를 가져오지 않습니다.",
         "암호 표시", "암호 숨기기", "회의 ID 복사", "암호 복사", "완료", "회의 ID를 복사했습니다.",
         "암호를 복사했습니다.", "복사하지 못했습니다. 클립보드 변경을 확인할 수 없습니다.",
         "시작", "종료", "게스트 링크 복사",
         "게스트는 로그인이나 다운로드 없이 브라우저에서 이름을 사용합니다. 초대는 사용 불가능한 회의 미디어 권한을 주지 않습니다.",
         "게스트 링크를 복사했습니다. 게스트는 로그인이나 다운로드 없이 브라우저에서 이름을 사용합니다.",
         "게스트 링크를 복사했습니다. 브라우저에서 이름으로 참가할 수 있지만 회의 미디어는 현재 사용할 수 없습니다.",
         "유효한 게스트 초대 복사를 확인하지 못했습니다. 원래 회의 또는 초대가 더 이상 유효하지 않습니다."},
        {"Cuộc họp hỗ trợ", "Gặp trực tiếp, chia sẻ màn hình và cùng hoàn thành công việc.", "Sắp tới và đang diễn ra",
         "Cuộc họp trước", "Bản ghi", "Lịch sử cuộc họp đã kết thúc chưa được triển khai.", "Ghi vào ổ đĩa cục bộ chưa được triển khai trong màn hình này.",
         "Lên lịch cuộc họp", "Tiêu đề cuộc họp", "Bắt đầu (yyyy-MM-dd HH:mm)", "Kết thúc (yyyy-MM-dd HH:mm)", "Múi giờ",
         "Không gian lên lịch", "Phòng chờ", "Lưu lịch hẹn", "Thử lại yêu cầu gốc", "Cuộc họp mới",
         "Xác nhận bản nháp mới", "Làm mới", "Thêm không gian", "Cuộc họp của bạn",
         "Không có cuộc họp sắp tới hoặc đang diễn ra được trả về.", "ID cuộc họp", "Mã truy cập", "Tham gia", "Họp tức thì",
         "Sửa giờ", "Hủy lịch hẹn", "Bắt đầu", "Tài khoản hiện tại (lên lịch cũ)", "Ngữ cảnh lên lịch không khả dụng.",
         "Chưa được gán quyền chủ trì.", "Chính sách không gian chưa được cấu hình.", "Dung lượng lên lịch không khả dụng.",
         "Lên lịch không khả dụng.", "Âm thanh và hình ảnh cuộc họp không khả dụng.", "Đăng nhập",
         "Đăng nhập để tải danh sách cuộc họp.", "Đang tải trạng thái cuộc họp…",
         "Dịch vụ cuộc họp không khả dụng hoặc chưa được cấu hình.", "Kiểm tra tiêu đề, ngày giờ, múi giờ và không gian đã chọn.",
         "Dịch vụ trả về dữ liệu cuộc họp chưa được xác minh.", "Không thể hoàn tất yêu cầu. Hãy thử lại.",
         "Truy cập bị từ chối. Không quyền nào được thay đổi.", "Đã lưu lịch hẹn.", "Đã hủy lịch hẹn.",
         "Yêu cầu trước đã được ghi nhận. Làm mới để xác minh thông tin hiện tại.",
         "Thử lại giữ bản nháp và ID yêu cầu gốc. Bản nháp mới có thể tạo lịch hẹn khác.",
         "Điều chỉnh giờ bị bỏ qua hoặc lặp do giờ mùa hè; không tự đoán độ lệch.",
         "Cuộc họp bạn chủ trì", "Cuộc họp bạn tham gia",
         "Máy ảnh và micrô vẫn tắt cho đến khi được bật rõ ràng trong cuộc họp.", "Đang sửa lịch hẹn",
         "Xác nhận hủy", "Xác nhận lịch hẹn", "Yêu cầu trước đã được ghi nhận",
         "Hãy lưu mã này ngay. Mã chỉ được trả về trong phản hồi tạo lần đầu; rời biểu mẫu này sẽ xóa mã.",
         "Mã gốc không được trả về và không thể khôi phục từ xác nhận này. Làm mới xác minh thông tin hiện tại, không lấy lại mã.",
         "Hiện mã truy cập", "Ẩn mã truy cập", "Sao chép ID cuộc họp", "Sao chép mã", "Xong",
         "Đã sao chép ID cuộc họp.", "Đã sao chép mã truy cập.", "Sao chép thất bại. Chưa xác nhận thay đổi bảng nhớ tạm.",
         "Bắt đầu", "Kết thúc",
         "Sao chép liên kết khách",
         "Khách dùng tên trong trình duyệt, không cần đăng nhập hay tải xuống. Lời mời không cấp quyền dùng phương tiện cuộc họp chưa khả dụng.",
         "Đã sao chép liên kết khách. Khách dùng tên trong trình duyệt mà không đăng nhập hay tải xuống.",
         "Đã sao chép liên kết khách. Khách dùng tên trong trình duyệt; phương tiện cuộc họp hiện chưa khả dụng.",
         "Chưa xác nhận sao chép lời mời khách còn hiệu lực. Cuộc họp hoặc lời mời gốc không còn hiện hành."}
    };

    /**
     * Returns the string for key in the language named by languageTag, falling back to English for
     * any language that has no row. For example, text("es-MX", Key.STARTS) resolves the language
     * "es" to row 2 and ordinal 9, giving "Inicio (yyyy-MM-dd HH:mm)". A null key throws
     * NullPointerException at the ordinal call, because only the tag is checked for null.
     */
    static String text(String languageTag, Key key) {
        // A null tag is replaced with "en" because Locale.forLanguageTag does not accept null.
        // That lands on the default row 0, the same row any unrecognized language gets.
        String tag = languageTag == null ? "en" : languageTag;
        int selected;
        // Only the primary language subtag matters, and Locale reports it in lower case. So "ZH",
        // "zh-CN" and "zh-Hant-TW" all select the same Chinese row, and region or script subtags
        // never choose between variants. A tag that is not well-formed BCP 47, such as one joined
        // with an underscore, can yield an empty language and so fall back to English.
        switch (Locale.forLanguageTag(tag).getLanguage()) {
            // The numbers in these cases are the row indices of WORDS. Changing the order of the
            // rows in the table requires changing these numbers to match.
            case "zh": selected = 1; break;
            case "es": selected = 2; break;
            case "ko": selected = 3; break;
            case "vi": selected = 4; break;
            // Any language without a case, including the empty language produced by "" or a
            // malformed tag, uses row 0. This means text never fails on the tag itself, only on a
            // key whose ordinal is past the end of the selected row.
            default: selected = 0;
        }
        // Indexing straight into the arrays means a missing translation does not fall back to
        // English. If the selected row is shorter than the ordinal, the call throws. If a row is
        // misaligned, it silently returns the neighboring sentence.
        return WORDS[selected][key.ordinal()];
    }

    /**
     * The private constructor keeps this class a static-only holder. All access goes through text,
     * so no instance is ever needed.
     */
    private NativeMeetingHomeText() {}
}
