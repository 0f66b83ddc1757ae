/*
 * Returns the notification inbox's user-facing strings for a locale from a fixed table with one
 * row per language and one column per Key constant. The text method turns a locale tag into a row
 * index and uses the key's ordinal as the column index. Strings are not loaded from resources, so
 * every language change happens in this table.
 */
package com.dratara.p2p;

/** Localized text for the local notification inbox. */
public final class NotificationInboxText {
  private NotificationInboxText() {}

  /**
   * Each constant's ordinal is a column index into WORDS. Reordering or inserting constants
   * without the same change in every row shifts the lookups or overruns a row.
   */
  public enum Key {
    TITLE,
    DELETE,
    CLEAR,
    REVIEW,
    DISCLOSURE,
    CONFIRM,
    EMPTY,
    FAILED,
    LOADING,
    CLOSE
  }

  /**
   * The rows are English, Chinese, Spanish, Korean and Vietnamese, matching rows 0 to 4 in text.
   * Each row must hold exactly one string per Key, in Key order.
   */
  private static final String[][] WORDS = {
    {
      "Notifications", "Delete notification", "Clear notifications",
      "Review invitations",
      "Only hides notices on this device for this account. Invitations, access and audit records are unchanged.",
      "Clear the notifications shown now? New invitations will still appear.",
      "No visible notifications. Pending invitations remain available in Review invitations.",
      "Could not save or load local notification history. Nothing was confirmed cleared. Try again.",
      "Loading notifications…", "Close"
    },
    {
      "通知", "删除通知", "清空通知", "查看邀请",
      "仅隐藏此设备上当前账户的通知。邀请、访问权限和审计记录不会改变。",
      "清空当前显示的通知？新的邀请仍会显示。",
      "没有可见通知。待处理邀请仍可在“查看邀请”中访问。",
      "无法保存或加载本地通知记录。未确认清空，请重试。",
      "正在加载通知…", "关闭"
    },
    {
      "Notificaciones", "Eliminar notificación", "Borrar notificaciones", "Revisar invitaciones",
      "Solo oculta avisos en este dispositivo para esta cuenta. No cambia invitaciones, acceso ni auditoría.",
      "¿Borrar los avisos mostrados ahora? Las nuevas invitaciones seguirán apareciendo.",
      "No hay avisos visibles. Las invitaciones pendientes siguen en Revisar invitaciones.",
      "No se pudo guardar o cargar el historial local. No se confirmó el borrado. Inténtalo de nuevo.",
      "Cargando notificaciones…", "Cerrar"
    },
    {
      "알림", "알림 삭제", "알림 지우기", "초대 확인",
      "이 기기의 현재 계정 알림만 숨깁니다. 초대, 접근 권한, 감사 기록은 변경되지 않습니다.",
      "현재 표시된 알림을 지울까요? 새 초대는 계속 표시됩니다.",
      "표시할 알림이 없습니다. 대기 중인 초대는 초대 확인에서 볼 수 있습니다.",
      "로컬 알림 기록을 저장하거나 불러오지 못했습니다. 삭제가 확인되지 않았습니다. 다시 시도하세요.",
      "알림 불러오는 중…", "닫기"
    },
    {
      "Thông báo", "Xóa thông báo", "Xóa các thông báo", "Xem lời mời",
      "Chỉ ẩn thông báo trên thiết bị này cho tài khoản này. Lời mời, quyền truy cập và nhật ký không đổi.",
      "Xóa các thông báo đang hiển thị? Lời mời mới vẫn sẽ xuất hiện.",
      "Không có thông báo hiển thị. Lời mời đang chờ vẫn có trong Xem lời mời.",
      "Không thể lưu hoặc tải lịch sử thông báo cục bộ. Chưa xác nhận xóa. Hãy thử lại.",
      "Đang tải thông báo…", "Đóng"
    }
  };

  public static String text(String locale, Key key) {
    // Matching is a case-sensitive prefix test. For example, "zh-TW" gives 1 and "es_MX" gives 2,
    // while "ZH", "fr" or null fall back to row 0, English.
    int row = locale == null ? 0 : locale.startsWith("zh") ? 1 : locale.startsWith("es") ? 2
        : locale.startsWith("ko") ? 3 : locale.startsWith("vi") ? 4 : 0;
    // A null key throws NullPointerException here.
    return WORDS[row][key.ordinal()];
  }
}
