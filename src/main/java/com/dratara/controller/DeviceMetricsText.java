/*
 * Looks up fixed user-facing text for the device details view by language and message key. text()
 * picks a row of COPY from the locale's language code and indexes it by the key's ordinal. There
 * are English, Chinese, Spanish, Korean and Vietnamese rows, and any other language falls back to
 * the English row.
 */
package com.dratara.controller;

import java.util.Locale;

final class DeviceMetricsText {
    /**
     * Declaration order is the column index into every COPY row. Adding, removing or reordering a
     * constant needs the same change in all five rows, or the wrong string or an
     * ArrayIndexOutOfBoundsException results.
     */
    enum Key { TITLE, WAITING, UNAVAILABLE, STOPPED, LIVE, STALE, ABOUT, NAME, MODEL,
        MAKER, ID, OS, CPU, MEMORY, STORAGE, GPU, APPS, CPU_COLUMN, MEMORY_COLUMN,
        GPU_COLUMN, APP_SCOPE, SYSTEM_SCOPE, LIMITED, UNSUPPORTED, CHART_NOTE,
        AVAILABLE, PROCESSORS, LAST_SAMPLE, NO_APPS, STATUS, CONNECTED, SESSION_REQUIRED }

    /**
     * Each row holds one language's strings in Key order. The LIVE and CHART_NOTE texts state a
     * five-second refresh and 60 samples, so changing DeviceMetricsPoller.INTERVAL_NANOS or the
     * sample count leaves them out of step.
     */
    private static final String[][] COPY = {
        {"Device details", "Waiting for this device to report…",
         "Not reported by this device", "Session ended. Reconnect to view device details.",
         "Live · refreshes every 5 seconds", "No recent response. The last received values are shown.",
         "Device information", "Name", "Model", "Manufacturer", "Device ID", "Operating system",
         "CPU", "Memory", "Storage", "GPU", "Running applications", "CPU", "Memory", "GPU",
         "Front Support app only", "System-wide",
         "Only applications accessible to Front Support are listed. This is not a complete task manager.",
         "This device does not expose this measurement.",
         "Last 60 received samples · gaps mean unavailable, not zero", "available",
         "logical processors", "Host sample time", "No accessible applications were reported.",
         "Connection", "Authorized session connected",
         "Connect to this device, then choose Device details in its session window."},
        {"设备详情", "正在等待此设备报告…", "此设备未报告", "会话已结束。重新连接以查看设备详情。",
         "实时 · 每 5 秒刷新", "近期未收到响应。显示的是上次收到的数据。",
         "设备信息", "名称", "型号", "制造商", "设备 ID", "操作系统", "处理器", "内存", "存储",
         "显卡", "运行中的应用", "处理器", "内存", "显卡", "仅 Front Support 应用", "整个系统",
         "仅列出 Front Support 有权访问的应用，并非完整任务管理器。", "此设备未提供此项测量。",
         "最近 60 个已接收样本 · 空缺表示不可用，而非零", "可用",
         "逻辑处理器", "主机采样时间", "未报告可访问的应用。", "连接", "已连接授权会话",
         "连接此设备后，在其会话窗口中选择“设备详情”。"},
        {"Detalles del dispositivo", "Esperando los datos del dispositivo…",
         "El dispositivo no lo ha informado", "Sesión finalizada. Conéctese de nuevo para ver los detalles.",
         "En directo · actualiza cada 5 segundos", "Sin respuesta reciente. Se muestran los últimos valores recibidos.",
         "Información del dispositivo", "Nombre", "Modelo", "Fabricante", "ID del dispositivo",
         "Sistema operativo", "CPU", "Memoria", "Almacenamiento", "GPU", "Aplicaciones en ejecución",
         "CPU", "Memoria", "GPU", "Solo la aplicación Front Support", "Todo el sistema",
         "Solo se muestran aplicaciones accesibles a Front Support. No es un administrador de tareas completo.",
         "El dispositivo no expone esta medición.",
         "Últimas 60 muestras recibidas · los huecos significan no disponible, no cero", "disponible",
         "procesadores lógicos", "Hora de muestra del equipo", "No se informaron aplicaciones accesibles.",
         "Conexión", "Sesión autorizada conectada",
         "Conéctese a este dispositivo y elija Detalles del dispositivo en su ventana de sesión."},
        {"기기 상세 정보", "기기의 보고를 기다리는 중…", "이 기기에서 보고되지 않음",
         "세션이 종료되었습니다. 다시 연결하여 확인하세요.", "실시간 · 5초마다 새로 고침",
         "최근 응답이 없습니다. 마지막으로 받은 값을 표시합니다.", "기기 정보", "이름", "모델",
         "제조사", "기기 ID", "운영체제", "CPU", "메모리", "저장 공간", "GPU", "실행 중인 앱", "CPU",
         "메모리", "GPU", "Front Support 앱만", "시스템 전체", "Front Support가 접근할 수 있는 앱만 표시합니다. 전체 작업 관리자가 아닙니다.",
         "이 기기는 이 측정값을 제공하지 않습니다.", "최근 수신한 60개 표본 · 빈칸은 0이 아닌 사용 불가를 뜻합니다",
         "사용 가능", "논리 프로세서", "호스트 표본 시간", "접근 가능한 앱이 보고되지 않았습니다.", "연결",
         "승인된 세션 연결됨", "이 기기에 연결한 다음 세션 창에서 기기 상세 정보를 선택하세요."},
        {"Chi tiết thiết bị", "Đang chờ thiết bị báo cáo…", "Thiết bị chưa báo cáo",
         "Phiên đã kết thúc. Kết nối lại để xem chi tiết.", "Trực tiếp · làm mới mỗi 5 giây",
         "Chưa có phản hồi gần đây. Đang hiển thị dữ liệu nhận lần cuối.", "Thông tin thiết bị", "Tên", "Mẫu",
         "Nhà sản xuất", "ID thiết bị", "Hệ điều hành", "CPU", "Bộ nhớ", "Lưu trữ",
         "GPU", "Ứng dụng đang chạy", "CPU", "Bộ nhớ", "GPU", "Chỉ ứng dụng Front Support",
         "Toàn hệ thống", "Chỉ liệt kê ứng dụng mà Front Support có thể truy cập. Đây không phải trình quản lý tác vụ đầy đủ.",
         "Thiết bị không cung cấp phép đo này.", "60 mẫu nhận gần nhất · khoảng trống là không có dữ liệu, không phải số không",
         "khả dụng", "bộ xử lý logic", "Thời gian lấy mẫu máy chủ",
         "Không có ứng dụng có thể truy cập được báo cáo.", "Kết nối", "Phiên được cấp quyền đã kết nối",
         "Kết nối thiết bị này, rồi chọn Chi tiết thiết bị trong cửa sổ phiên."}};

    static String text(Locale locale, Key key) {
        // Only the language part of the locale is read, so zh_TW and zh_CN both get row 1 and
        // es_MX gets row 2. A language without a row, such as fr, gets the English row 0.
        int row = switch (locale.getLanguage()) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        // Example: Key.NAME has ordinal 7, so an English locale returns COPY[0][7], which is
        // "Name".
        return COPY[row][key.ordinal()];
    }

    private DeviceMetricsText() {
    }
}
