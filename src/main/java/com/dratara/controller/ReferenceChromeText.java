/*
 * Looks up fixed interface strings in a two-dimensional table, with the row picked from a locale's
 * language and the column from a Key constant's ordinal. Any language without its own row falls
 * back to the English row, so a lookup with a valid locale and key always returns a string.
 */
package com.dratara.controller;

import java.util.Locale;

/** Static localized copy for the reference application, one row per language, one column per {@link Key}. */
final class ReferenceChromeText {
    /**
     * Each constant's ordinal is its column in WORDS, so reordering or inserting a constant shifts
     * every lookup; a new key needs a string at the same position in every row.
     */
    enum Key {
        HOME, DEVICES, HISTORY, HELP, GENERAL, NOTIFICATIONS, INTRO, SUPPORT_DESCRIPTION,
        MEETING_DESCRIPTION, TRANSFER_DESCRIPTION, LANGUAGE, START_WINDOWS, SHARING_ALERTS,
        SHARING_DESCRIPTION, REVIEW_INVITATIONS, CONNECTED, CONNECTING, NOT_CONNECTED,
        SAFETY_TITLE, SAFETY_BODY, CONTACTS, MEETINGS, HISTORY_DESCRIPTION
    }

    /**
     * Rows are English, Chinese, Spanish, Korean and Vietnamese, in the order the switch in text
     * maps them (0 to 4); a row shorter than the Key count throws ArrayIndexOutOfBoundsException
     * for the missing keys.
     */
    private static final String[][] WORDS = {
        {"Home","Devices","Recent sessions","Help & feedback","General","Notifications",
         "Remote support and collaboration for your team and customers.",
         "Access authorized devices","Meet and collaborate","Send files securely on supported connections","Display language","Start with Windows","Device-sharing popups","Show a popup when a new device invitation arrives while this app is active. Your invitation badge remains available when popups are off.","Review invitations","Connected","Connecting…","Not connected","Stay in control","Access needs authorization. You can end a support session locally.","Contacts","Meetings & Contacts","View connection activity observed during this app run."},
        {"主页","设备","最近会话","帮助与反馈","常规","通知","为您的团队和客户提供远程支持与协作。","访问已授权设备","会议与协作","在支持的连接上传输文件","显示语言","随 Windows 启动","设备共享弹窗","应用处于活动状态时，新设备邀请会显示弹窗。关闭弹窗后仍可查看邀请提示。","查看邀请","已连接","正在连接…","未连接","由您掌控","访问需要授权。您可以在本地结束支持会话。","联系人","会议与联系人","查看本次应用运行期间观察到的连接活动。"},
        {"Inicio","Dispositivos","Sesiones recientes","Ayuda y comentarios","General","Notificaciones","Soporte remoto y colaboración para su equipo y clientes.","Acceda a dispositivos autorizados","Reúnase y colabore","Envíe archivos en conexiones compatibles","Idioma de pantalla","Iniciar con Windows","Avisos de dispositivos compartidos","Muestre un aviso cuando llegue una invitación y la aplicación esté activa. El indicador de invitaciones sigue disponible si desactiva los avisos.","Revisar invitaciones","Conectado","Conectando…","Sin conexión","Mantenga el control","El acceso requiere autorización. Puede finalizar una sesión localmente.","Contactos","Reuniones y contactos","Vea las conexiones observadas durante esta ejecución."},
        {"홈","기기","최근 세션","도움말 및 피드백","일반","알림","팀과 고객을 위한 원격 지원 및 협업입니다.","승인된 기기에 접근","회의 및 협업","지원되는 연결에서 파일 전송","표시 언어","Windows와 함께 시작","기기 공유 팝업","앱이 활성화된 동안 새 기기 초대가 도착하면 팝업을 표시합니다. 팝업을 꺼도 초대 알림 표시는 유지됩니다.","초대 확인","연결됨","연결 중…","연결되지 않음","직접 제어하세요","접근에는 승인이 필요합니다. 지원 세션을 로컬에서 종료할 수 있습니다.","연락처","회의 및 연락처","이번 앱 실행에서 관찰된 연결 활동을 확인하세요."},
        {"Trang chủ","Thiết bị","Phiên gần đây","Trợ giúp & Phản hồi","Chung","Thông báo","Hỗ trợ từ xa và cộng tác cho đội ngũ và khách hàng của bạn.","Truy cập thiết bị được cấp quyền","Họp và cộng tác","Gửi tệp qua kết nối được hỗ trợ","Ngôn ngữ hiển thị","Khởi động cùng Windows","Thông báo chia sẻ thiết bị","Hiển thị thông báo khi có lời mời chia sẻ thiết bị mới trong lúc ứng dụng đang hoạt động. Biểu tượng lời mời vẫn hiển thị khi tắt thông báo bật lên.","Xem lời mời","Đã kết nối","Đang kết nối…","Chưa kết nối","Bạn luôn kiểm soát","Truy cập cần được cấp quyền. Bạn có thể kết thúc phiên hỗ trợ ngay trên thiết bị.","Danh bạ","Cuộc họp & Danh bạ","Xem các kết nối được ghi nhận trong lần chạy ứng dụng này."}
    };

    /**
     * For example, a locale tagged "es-MX" has language "es", giving row 2, and Key.CONNECTED has
     * ordinal 15, giving "Conectado"; a French locale hits the default and returns "Connected".
     */
    static String text(Locale locale, Key key) {
        // Only the language code is compared, so region and script are ignored and "zh-TW" gets
        // the same row as "zh-CN".
        int row = switch (locale.getLanguage()) {
            case "zh" -> 1;
            case "es" -> 2;
            case "ko" -> 3;
            case "vi" -> 4;
            default -> 0;
        };
        return WORDS[row][key.ordinal()];
    }

    /**
     * The private constructor blocks instantiation, so the class is reached only through its
     * static lookup.
     */
    private ReferenceChromeText() {}
}
