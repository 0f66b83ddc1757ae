/*
 * Supplies the localized text for a recent-sessions history view in English, Chinese, Spanish,
 * Korean and Vietnamese. The row method turns a language tag into one row index that is shared by
 * every table, and falls back to English. The text method maps each Key to one of four tables by
 * its ordinal position. Two more helpers format a Duration with localized unit words and wrap the
 * long explanatory paragraph as escaped HTML for a tooltip. All state is static and read-only, so
 * callers need no setup and no call order.
 */
package com.dratara.controller;

import java.time.Duration;
import java.util.Locale;

final class SessionHistoryText {

    /**
     * The order of the constants matters. The text method maps ordinals 0–18 to COPY, 19–23 to
     * CLEAR_COPY, 24–27 to RECONNECT_COPY and 28–30 to CONTROL_UPGRADE_COPY. Inserting, removing
     * or reordering a constant shifts every later lookup unless the tables change with it.
     */
    enum Key {
        TITLE, DEVICE, STARTED, DURATION, TYPE, OUTCOME, VIEW_ALL, REFRESH, SEARCH, EMPTY,
        FOOTER, REMOTE_SUPPORT, VIEW_ONLY, CONNECTED, ENDED, HOURS, MINUTES, SECONDS, EMPTY_FILTER,
        CLEAR_ALL, CLEAR_CONFIRM_TITLE, CLEAR_CONFIRM_BODY, CANCEL, CLEAR_HINT,
        CONNECT, CONNECT_HINT, RECONNECT_BUSY, RECONNECT_ATTENDED,
        CONTROL_UPGRADE_TITLE, CONTROL_UPGRADE_BODY, CONTROL_UPGRADE_ACCEPT
    }

    /**
     * Holds one row per language in row order: English 0, Chinese 1, Spanish 2, Korean 3,
     * Vietnamese 4. Each row holds the 19 strings for TITLE through EMPTY_FILTER in Key order.
     * Every row must keep exactly 19 entries, because text uses the row length as the boundary to
     * CLEAR_COPY. A shorter row would send its last keys into the wrong table.
     */
    private static final String[][] COPY = {
            {"Recent sessions", "Device", "Date & time", "Duration", "Type", "Connection", "View all",
                    "Refresh", "Search device name or ID",
                    "No connections observed in this account view yet.",
                    "Local history · current app run · not proof of completed support.",
                    "Remote support", "View only", "Connected", "Connection ended", "h", "min", "s",
                    "No connections match this search."},
            {"最近会话", "设备", "日期和时间", "时长", "类型", "连接状态", "查看全部", "刷新",
                    "按设备名称或 ID 搜索", "此账户视图中尚无观察到的连接。",
                    "本机历史 · 仅本次运行 · 不证明支持已完成。",
                    "远程支持", "仅查看", "已连接", "连接已结束", "小时", "分钟", "秒",
                    "没有符合搜索条件的连接。"},
            {"Sesiones recientes", "Dispositivo", "Fecha y hora", "Duración", "Tipo", "Conexión",
                    "Ver todo", "Actualizar", "Buscar nombre o ID del dispositivo",
                    "Aún no hay conexiones observadas en esta cuenta.",
                    "Historial local · ejecución actual · no prueba soporte completado.",
                    "Soporte remoto", "Solo lectura", "Conectado", "Conexión finalizada",
                    "h", "min", "s", "No hay conexiones que coincidan con la búsqueda."},
            {"최근 세션", "기기", "날짜 및 시간", "연결 시간", "유형", "연결", "모두 보기", "새로 고침",
                    "기기 이름 또는 ID 검색", "이 계정에서 아직 관찰된 연결이 없습니다.",
                    "로컬 기록 · 현재 앱 실행 · 지원 완료의 증거가 아닙니다.", "원격 지원",
                    "보기 전용", "연결됨", "연결 종료", "시간", "분", "초",
                    "검색과 일치하는 연결이 없습니다."},
            {"Phiên gần đây", "Thiết bị", "Ngày và giờ", "Thời lượng", "Loại", "Kết nối",
                    "Xem tất cả", "Làm mới", "Tìm tên hoặc ID thiết bị",
                    "Chưa ghi nhận kết nối nào trong tài khoản này.",
                    "Lịch sử cục bộ · lần chạy hiện tại · không chứng minh hỗ trợ hoàn tất.",
                    "Hỗ trợ từ xa", "Chỉ xem", "Đã kết nối", "Kết nối đã kết thúc",
                    "giờ", "phút", "giây",
                    "Không có kết nối nào khớp với tìm kiếm."}
    };

    /**
     * Holds one paragraph per language, in the same row order as COPY. It has no Key and is
     * reached only through details and detailsTooltip.
     */
    private static final String[] DETAILS = {
            "Only this controller's current app run, isolated by account. Ended records expire after 30 days and are trimmed toward 100 total records; active records are kept even when the total exceeds 100. These local observations describe connection state only, not proof of successful remote control, screen or audio delivery, a saved file, completed support or billable work. This is not durable server audit history. Durations update on connection changes or Refresh, not frequent polling.",
            "仅记录此控制端本次运行，并按账户隔离。已结束记录保留 30 天，并通过清理已结束记录将总数控制在 100 条以内；正在进行的记录始终保留，即使总数超过 100 条。这些本地观察仅描述连接状态，不证明远程控制成功、画面或声音送达、文件已保存、支持已完成或可计费工作。它不是持久的服务器审计历史。时长在连接变化或刷新时更新，不使用频繁轮询。",
            "Solo la ejecución actual de este controlador, aislada por cuenta. Los registros finalizados caducan a los 30 días y se eliminan para reducir el total a 100; los activos se conservan aunque el total supere 100. Estas observaciones locales describen solo la conexión: no prueban control correcto, entrega de pantalla o audio, archivos guardados, soporte completado ni trabajo facturable. No es auditoría duradera del servidor. La duración cambia con eventos o Actualizar, sin sondeo frecuente.",
            "이 컨트롤러의 현재 앱 실행만 계정별로 기록합니다. 종료된 기록은 30일 후 만료되고 총 100개를 목표로 정리합니다. 활성 기록은 총 100개를 넘어도 유지됩니다. 로컬 관찰은 연결 상태만 나타내며 성공한 원격 제어, 화면이나 오디오 전달, 파일 저장, 지원 완료 또는 청구 작업의 증거가 아닙니다. 지속되는 서버 감사 기록이 아닙니다. 연결 변경이나 새로 고침으로 시간을 갱신하며 빈번한 폴링은 하지 않습니다.",
            "Chỉ lần chạy hiện tại của bộ điều khiển này, tách theo tài khoản. Bản ghi đã kết thúc hết hạn sau 30 ngày và được xóa dần để tổng còn 100; bản ghi đang hoạt động vẫn được giữ khi tổng vượt 100. Quan sát cục bộ chỉ mô tả trạng thái kết nối, không chứng minh điều khiển thành công, hình ảnh hay âm thanh đã đến, tệp đã lưu, hỗ trợ hoàn tất hoặc công việc tính phí. Đây không phải kiểm toán máy chủ bền vững. Thời lượng cập nhật khi kết nối thay đổi hoặc Làm mới, không thăm dò liên tục."
    };

    /**
     * A null or unrecognized language gets the English paragraph through the fallback in row.
     */
    static String details(String language) {
        return DETAILS[row(language)];
    }

    /**
     * Escaping & before < and > is required, because doing it afterwards would turn the &lt; and
     * &gt; just produced into &amp;lt; and &amp;gt;. The leading <html> marks the string as markup
     * for renderers that check for it. The fixed 360px div makes the long paragraph wrap instead
     * of forming one wide line.
     */
    static String detailsTooltip(String language) {
        return "<html><div style='width:360px'>"
                + details(language).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</div></html>";
    }

    /**
     * Columns follow CONNECT, CONNECT_HINT, RECONNECT_BUSY and RECONNECT_ATTENDED, and text
     * indexes them by offset from CONNECT.
     */
    private static final String[][] RECONNECT_COPY = {
            {"Connect", "Click a device to request a new connection. Current access checks still apply.",
                    "Your current session is still open. Return to it or end it before starting another connection in this version.",
                    "This device is not in your current saved devices. Send a new attended support request? The host must authorize access; previous passwords and permissions are not reused."},
            {"连接", "点击设备以请求新连接。仍需通过当前访问权限检查。",
                    "当前会话仍在进行。此版本中请先返回或结束当前会话，再建立其他连接。",
                    "此设备不在当前保存的设备中。是否发送新的有人值守支持请求？主机必须授权访问；不会重用以前的密码或权限。"},
            {"Conectar", "Pulse un dispositivo para solicitar una conexión nueva. Se comprobarán los permisos actuales.",
                    "Su sesión actual sigue abierta. Vuelva a ella o finalícela antes de iniciar otra conexión en esta versión.",
                    "Este dispositivo no está entre sus dispositivos guardados actuales. ¿Enviar una nueva solicitud de soporte atendido? El anfitrión debe autorizar el acceso; no se reutilizan contraseñas ni permisos anteriores."},
            {"연결", "기기를 클릭하여 새 연결을 요청하세요. 현재 접근 권한을 다시 확인합니다.",
                    "현재 세션이 열려 있습니다. 이 버전에서는 현재 세션으로 돌아가거나 종료한 후 다른 연결을 시작하세요.",
                    "현재 저장된 기기에 없는 기기입니다. 새 유인 지원 요청을 보낼까요? 호스트의 승인이 필요하며 이전 비밀번호나 권한은 재사용하지 않습니다."},
            {"Kết nối", "Nhấp vào thiết bị để yêu cầu kết nối mới. Quyền truy cập hiện tại vẫn được kiểm tra.",
                    "Phiên hiện tại vẫn đang mở. Hãy quay lại hoặc kết thúc phiên trước khi bắt đầu kết nối khác trong phiên bản này.",
                    "Thiết bị này không có trong danh sách đã lưu hiện tại. Gửi yêu cầu hỗ trợ có người tham dự mới? Máy chủ phải cho phép truy cập; không dùng lại mật khẩu hay quyền trước đó."}
    };

    /**
     * Columns follow CLEAR_ALL through CLEAR_HINT. They are reached by subtracting the COPY row
     * length of 19 from the ordinal, so CANCEL, ordinal 22, lands on index 3.
     */
    private static final String[][] CLEAR_COPY = {
            {"Clear ended connections", "Clear local connection history?", "Clear all ended connection records for this account in this controller's current app run? Active connections are kept. Other accounts and cloud records are not changed.", "Cancel", "Clear this account's ended connection records only; keep active connections."},
            {"清除已结束连接", "清除本地连接历史？", "是否清除此控制端本次运行中此账户的所有已结束连接记录？正在进行的连接将保留。其他账户和云端记录不会更改。", "取消", "仅清除此账户已结束的连接记录；保留正在进行的连接。"},
            {"Borrar conexiones finalizadas", "¿Borrar el historial local?", "¿Borrar todos los registros de conexiones finalizadas de esta cuenta en la ejecución actual del controlador? Se conservan las conexiones activas. No se modifican otras cuentas ni registros en la nube.", "Cancelar", "Borrar solo los registros finalizados de esta cuenta; conservar las conexiones activas."},
            {"종료된 연결 지우기", "로컬 연결 기록을 지울까요?", "이 컨트롤러의 현재 앱 실행에서 이 계정의 종료된 연결 기록을 모두 지울까요? 활성 연결은 유지됩니다. 다른 계정과 클라우드 기록은 변경되지 않습니다.", "취소", "이 계정의 종료된 연결 기록만 지우고 활성 연결은 유지합니다."},
            {"Xóa kết nối đã kết thúc", "Xóa lịch sử kết nối cục bộ?", "Xóa tất cả bản ghi kết nối đã kết thúc của tài khoản này trong lần chạy hiện tại của bộ điều khiển? Giữ lại các kết nối đang hoạt động. Không thay đổi tài khoản khác hoặc bản ghi trên đám mây.", "Hủy", "Chỉ xóa bản ghi kết nối đã kết thúc của tài khoản này; giữ kết nối đang hoạt động."}
    };

    /**
     * Columns follow the title, body and accept-button keys, and text indexes them by offset from
     * CONTROL_UPGRADE_TITLE.
     */
    private static final String[][] CONTROL_UPGRADE_COPY = {
            {"Start remote control?", "This recent session was view-only. Reconnecting here requests remote control, including keyboard and mouse input, not view-only access. Continue only if you intend to control this device. Current access checks and host authorization still apply.", "Start remote control"},
            {"开始远程控制？", "此最近会话为仅查看模式。此处重新连接会请求远程控制，包括键盘和鼠标输入，而不是仅查看访问。仅当您确实要控制此设备时才继续。仍需通过当前访问权限检查并获得主机授权。", "开始远程控制"},
            {"¿Iniciar control remoto?", "Esta sesión reciente era de solo lectura. Al reconectar aquí se solicita control remoto, incluida la entrada de teclado y ratón, no acceso de solo lectura. Continúe solo si desea controlar este dispositivo. Siguen siendo necesarios los permisos actuales y la autorización del anfitrión.", "Iniciar control remoto"},
            {"원격 제어를 시작할까요?", "이 최근 세션은 보기 전용이었습니다. 여기서 다시 연결하면 보기 전용이 아닌 키보드와 마우스 입력을 포함한 원격 제어를 요청합니다. 이 기기를 제어하려는 경우에만 계속하세요. 현재 접근 권한 확인과 호스트 승인은 여전히 필요합니다.", "원격 제어 시작"},
            {"Bắt đầu điều khiển từ xa?", "Phiên gần đây này chỉ cho phép xem. Kết nối lại tại đây yêu cầu điều khiển từ xa, gồm nhập bằng bàn phím và chuột, không phải chỉ xem. Chỉ tiếp tục nếu bạn muốn điều khiển thiết bị này. Vẫn cần kiểm tra quyền hiện tại và máy chủ cho phép.", "Bắt đầu điều khiển từ xa"}
    };

    /**
     * Picks the table from ordinal ranges, tested in order. Trace RECONNECT_BUSY, ordinal 26: it
     * is not below 19, not below 24 and not at least 28, so it falls through to RECONNECT_COPY
     * index 26 − 24 = 2.
     */
    static String text(String language, Key key) {
        int row = row(language);
        if (key.ordinal() < COPY[row].length) return COPY[row][key.ordinal()];
        // Only ordinals 19–23 reach this table, because the first test already took 0–18.
        if (key.ordinal() < Key.CONNECT.ordinal()) return CLEAR_COPY[row][key.ordinal() - COPY[row].length];
        if (key.ordinal() >= Key.CONTROL_UPGRADE_TITLE.ordinal()) return CONTROL_UPGRADE_COPY[row][key.ordinal() - Key.CONTROL_UPGRADE_TITLE.ordinal()];
        // Only ordinals 24–27 remain by this point.
        return RECONNECT_COPY[row][key.ordinal() - Key.CONNECT.ordinal()];
    }

    /**
     * Only whole seconds count, because getSeconds drops the fractional part; 59.9 seconds shows
     * as 59 s. The number and unit parts are joined with single spaces in every language, giving
     * for example 1 小时 2 分钟.
     */
    static String duration(String language, Duration duration) {
        // Clamping makes any negative duration print as 0 s instead of a negative count.
        long s = Math.max(0L, duration.getSeconds());
        // At an hour or more the leftover seconds are dropped. For example, 3725 s gives 1 h 2 min
        // in English.
        if (s >= 3600) return (s / 3600) + " " + text(language, Key.HOURS) + " " + ((s % 3600) / 60) + " " + text(language, Key.MINUTES);
        // Between one minute and one hour, minutes and seconds are shown; 125 s gives 2 min 5 s.
        if (s >= 60) return (s / 60) + " " + text(language, Key.MINUTES) + " " + (s % 60) + " " + text(language, Key.SECONDS);
        return s + " " + text(language, Key.SECONDS);
    }

    /**
     * Matches by lowercase prefix, so tags like zh-CN, ZH_tw or es-419 pick their language row.
     * Null, empty and any other value fall back to English, row 0. Using Locale.ROOT keeps the
     * lowercasing independent of the default locale. The returned index must stay valid for all
     * five tables, which each have five rows.
     */
    private static int row(String language) {
        String value = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        return value.startsWith("zh") ? 1 : value.startsWith("es") ? 2 : value.startsWith("ko") ? 3 : value.startsWith("vi") ? 4 : 0;
    }

    /**
     * Prevents instances, since every member is static.
     */
    private SessionHistoryText() {}
}
