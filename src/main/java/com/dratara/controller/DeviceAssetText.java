/*
 * Supplies the localized display strings for the device information view from a fixed table with
 * one row per language. text() picks a row from the language prefix of a locale tag and a column
 * from the key's position in Key. state() first maps a raw status code to one of the state keys,
 * then looks that key up the same way. All data is static and read-only, and no per-locale result
 * is cached.
 */
package com.dratara.controller;

import java.util.Locale;

final class DeviceAssetText {
    /**
     * Each constant's ordinal is its column in every WORDS row, so declaration order is part of
     * the table layout: inserting, removing or reordering a constant shifts every later lookup
     * unless all five rows change in step.
     */
    enum Key {
        TITLE, REFRESH, SELECT, UNLOADED, LOADING, SIGN_IN, DENIED, ERROR,
        NOT_REPORTED, UNKNOWN, DEVICE, LICENSE, USAGE, MANUFACTURER, MODEL, OS, VERSION,
        GROUP, COMPANY, SERIAL, MAC, REPORTED, CURRENT, LIVE_HISTORY, TEST_HISTORY,
        LAST_AUTH, ACTIVE, YES, NO, NOT_REQUESTED, RESTRICTED, UNSUPPORTED, UNAVAILABLE,
        HARDWARE, RANDOMIZED, UNSPECIFIED, DISABLED, LEGACY, AVAILABLE, BLOCKED,
        HISTORY_NOTE, AUTH_NOTE, ACTIVE_STATE, TRIAL, PAYMENT_GRACE, RENEWAL_GRACE,
        EXPIRED, REVIEW, CANCELED, INCOMPLETE, PAUSED, UNPAID
    }

    /**
     * Rows are indexed by row(): 0 English (also the fallback), 1 Chinese, 2 Spanish, 3 Korean, 4
     * Vietnamese. Each row must hold exactly one entry per Key, 52 today, in Key order; a shorter
     * row makes text() throw ArrayIndexOutOfBoundsException for the trailing keys. UNAVAILABLE and
     * BLOCKED carry the same word in every row.
     */
    private static final String[][] WORDS = {
        {"Device information", "Refresh", "Select a device to view its information.",
            "Use Refresh to load this device's information.", "Loading device information…",
            "Sign in to view device information.",
            "You do not have access to this device's information.",
            "Unable to load device information. Try Refresh again.",
            "Not reported by Host", "Not available", "Hardware & inventory", "License status",
            "Authorization activity", "Manufacturer", "Model", "Operating system",
            "Host version", "Folder", "Company", "Serial number", "MAC address",
            "Host report received", "Current entitlement", "Live license previously verified",
            "Test license previously verified", "Last authorized connection",
            "Active license reservations", "Yes", "No", "Not requested",
            "Restricted by device", "Not supported", "Unavailable", "Hardware address",
            "Randomized / locally administered", "Address type unknown",
            "Enforcement disabled", "Legacy unmetered", "Available", "Unavailable",
            "Previously verified does not prove a current paid entitlement.",
            "Authorization is not proof of screen/audio delivery or session duration.",
            "Active", "Trial", "Payment grace", "Renewal grace", "Expired", "Needs review",
            "Canceled", "Incomplete", "Paused", "Unpaid"},
        {"设备信息", "刷新", "选择设备以查看其信息。", "点击刷新以加载此设备的信息。",
            "正在加载设备信息…", "登录以查看设备信息。", "您无权查看此设备的信息。",
            "无法加载设备信息。请重试刷新。", "主机尚未报告", "不可用", "硬件与资产",
            "许可证状态", "授权活动", "制造商", "型号", "操作系统", "主机版本", "文件夹",
            "公司", "序列号", "MAC 地址", "收到主机报告", "当前使用资格", "曾验证正式许可证",
            "曾验证测试许可证", "上次授权连接", "有效许可证预留数", "是", "否", "未请求",
            "设备限制", "不支持", "不可用", "硬件地址", "随机 / 本地管理地址", "地址类型未知",
            "未启用许可证限制", "旧版不计量", "可用", "不可用",
            "曾验证不代表当前拥有付费使用资格。",
            "授权记录不代表屏幕或音频已传输，也不代表会话时长。", "有效", "试用",
            "付款宽限期", "续费宽限期", "已过期", "需审核", "已取消", "未完成", "已暂停",
            "未付款"},
        {"Información del dispositivo", "Actualizar",
            "Selecciona un dispositivo para ver su información.",
            "Pulsa Actualizar para cargar la información.", "Cargando información…",
            "Inicia sesión para ver la información.",
            "No tienes acceso a la información de este dispositivo.",
            "No se pudo cargar la información. Pulsa Actualizar de nuevo.",
            "Host sin informe", "No disponible", "Hardware e inventario", "Estado de licencia",
            "Actividad de autorización", "Fabricante", "Modelo", "Sistema operativo",
            "Versión del Host", "Carpeta", "Empresa", "Número de serie", "Dirección MAC",
            "Informe del Host recibido", "Derecho de uso actual",
            "Licencia real verificada anteriormente", "Licencia de prueba verificada anteriormente",
            "Última conexión autorizada", "Reservas de licencia activas", "Sí", "No",
            "No solicitado", "Restringido por el dispositivo", "No compatible",
            "No disponible", "Dirección de hardware", "Aleatoria / administrada localmente",
            "Tipo de dirección desconocido", "Control de licencia desactivado",
            "Legado sin medición", "Disponible", "No disponible",
            "Una verificación anterior no demuestra un derecho de pago actual.",
            "La autorización no demuestra transmisión de pantalla/audio ni duración de sesión.",
            "Activa", "Prueba", "Gracia de pago", "Gracia de renovación", "Caducada",
            "Requiere revisión", "Cancelada", "Incompleta", "Pausada", "Impagada"},
        {"기기 정보", "새로 고침", "기기를 선택하여 정보를 확인하세요.",
            "새로 고침을 눌러 기기 정보를 불러오세요.", "기기 정보를 불러오는 중…",
            "기기 정보를 보려면 로그인하세요.", "이 기기의 정보를 볼 권한이 없습니다.",
            "기기 정보를 불러올 수 없습니다. 새로 고침으로 다시 시도하세요.",
            "호스트가 보고하지 않음", "확인할 수 없음", "하드웨어 및 자산",
            "라이선스 상태", "접근 승인 활동", "제조사", "모델", "운영체제", "호스트 버전",
            "폴더", "회사", "일련번호", "MAC 주소", "호스트 보고 수신", "현재 사용 권한",
            "이전에 확인된 실제 라이선스", "이전에 확인된 테스트 라이선스",
            "마지막 승인 연결", "활성 라이선스 예약", "예", "아니요", "요청되지 않음",
            "기기에서 제한됨", "지원되지 않음", "사용 불가", "하드웨어 주소",
            "무작위 / 로컬 관리 주소", "주소 유형 알 수 없음", "라이선스 제한 꺼짐",
            "이전 무제한 정책", "사용 가능", "사용 불가",
            "이전 확인 기록이 현재 유료 사용 권한을 보장하지 않습니다.",
            "승인 기록은 화면·오디오 전송 또는 세션 시간을 증명하지 않습니다.", "활성", "체험",
            "결제 유예", "갱신 유예", "만료", "검토 필요", "취소됨", "미완료", "일시 중지",
            "미결제"},
        {"Thông tin thiết bị", "Làm mới", "Chọn thiết bị để xem thông tin.",
            "Nhấn Làm mới để tải thông tin thiết bị.", "Đang tải thông tin thiết bị…",
            "Đăng nhập để xem thông tin thiết bị.",
            "Bạn không có quyền xem thông tin thiết bị này.",
            "Không thể tải thông tin. Hãy nhấn Làm mới để thử lại.",
            "Host chưa báo cáo", "Không có thông tin", "Phần cứng và tài sản",
            "Trạng thái giấy phép", "Hoạt động cấp quyền", "Nhà sản xuất", "Mẫu thiết bị",
            "Hệ điều hành", "Phiên bản Host", "Thư mục", "Công ty", "Số sê-ri",
            "Địa chỉ MAC", "Đã nhận báo cáo Host", "Quyền sử dụng hiện tại",
            "Giấy phép thật từng được xác minh", "Giấy phép thử từng được xác minh",
            "Kết nối được cấp quyền gần nhất", "Lượt giữ giấy phép đang hoạt động", "Có", "Không",
            "Chưa yêu cầu", "Bị thiết bị hạn chế", "Không hỗ trợ", "Không khả dụng",
            "Địa chỉ phần cứng", "Địa chỉ ngẫu nhiên / quản lý cục bộ",
            "Chưa rõ loại địa chỉ", "Chưa bật kiểm soát giấy phép",
            "Chính sách cũ không đo lường", "Khả dụng", "Không khả dụng",
            "Đã xác minh trước đây không chứng minh quyền trả phí hiện tại.",
            "Cấp quyền không chứng minh truyền màn hình/âm thanh hoặc thời lượng phiên.",
            "Đang hoạt động", "Dùng thử", "Gia hạn thanh toán", "Gia hạn đăng ký", "Hết hạn",
            "Cần xem xét", "Đã hủy", "Chưa hoàn tất", "Tạm dừng", "Chưa thanh toán"}
    };

    /**
     * A plain double index with no fallback: the row index never fails because row() only returns
     * 0 to 4, but key must be non-null, since ordinal() on null throws NullPointerException.
     * Example: text("ko-KR", Key.YES) takes row 3, column 27, giving "예".
     */
    static String text(String locale, Key key) { return WORDS[row(locale)][key.ordinal()]; }

    /**
     * The cases mix lowercase and uppercase codes, and several spellings collapse into one
     * displayed state. Matching is exact and case-sensitive, so "ACTIVE" or " active" falls to
     * UNKNOWN, and a null status throws NullPointerException because a String switch rejects null.
     * Example: state("es-MX", "past_due") selects PAYMENT_GRACE in row 2 and returns "Gracia de
     * pago".
     */
    static String state(String locale, String status) {
        Key key = switch (status) {
            case "active" -> Key.ACTIVE_STATE;
            case "trialing", "PRE_RELEASE_EVALUATION" -> Key.TRIAL;
            case "PAYMENT_GRACE", "past_due" -> Key.PAYMENT_GRACE;
            case "RENEWAL_GRACE" -> Key.RENEWAL_GRACE;
            case "EXPIRED", "incomplete_expired", "COMPLIMENTARY_EXPIRED",
                 "EVALUATION_EXPIRED" -> Key.EXPIRED;
            case "NEEDS_REVIEW" -> Key.REVIEW;
            case "canceled" -> Key.CANCELED;
            case "incomplete" -> Key.INCOMPLETE;
            case "paused" -> Key.PAUSED;
            case "unpaid" -> Key.UNPAID;
            // Only the plain COMPLIMENTARY code reads as available; the non-expired COMPLIMENTARY_
            // and EVALUATION_ codes listed next map to BLOCKED, whose text matches UNAVAILABLE's
            // in every row, while their expired forms map to EXPIRED above.
            case "COMPLIMENTARY" -> Key.AVAILABLE;
            case "COMPLIMENTARY_REVIEW", "COMPLIMENTARY_COMPANY_CLOSED",
                 "COMPLIMENTARY_REVOKED", "COMPLIMENTARY_CATALOG_REVIEW",
                 "EVALUATION_COMPANY_UNAVAILABLE", "EVALUATION_NOT_STARTED" -> Key.BLOCKED;
            case "LEGACY_UNMETERED" -> Key.LEGACY;
            case "DISABLED" -> Key.DISABLED;
            // Any unlisted code shows UNKNOWN ("Not available" in English) instead of failing, so
            // an unmapped status looks the same as a missing value.
            default -> Key.UNKNOWN;
        };
        return text(locale, key);
    }

    /**
     * Only the lowercased prefix counts: "zh-TW", "ZH_Hans" and "zh" all give 1, while null, an
     * empty string or an unlisted language such as "fr-FR" gives 0. Because startsWith is used,
     * any tag beginning with those two letters matches, even without a separator.
     */
    private static int row(String locale) {
        String language = locale == null ? "" : locale.toLowerCase(Locale.ROOT);
        return language.startsWith("zh") ? 1 : language.startsWith("es") ? 2
            : language.startsWith("ko") ? 3 : language.startsWith("vi") ? 4 : 0;
    }

    /**
     * Private constructor keeps the class a static holder with no instances.
     */
    private DeviceAssetText() { }
}
