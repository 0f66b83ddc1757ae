/*
 * Supplies the localized user-facing strings for service-status notices. text picks a language row
 * of the WORDS table from the language tag's prefix and a column from the Key's ordinal, and title
 * and body choose which Key a given Notice needs. Callers therefore go from a Notice through title
 * or body to a Key, then through text to the string for the user's language.
 */
package com.dratara.p2p;

import java.util.Locale;

public final class ClientServiceStatusText {
  /**
   * text indexes each row by ordinal(), so the declaration order here must match the column order
   * of every WORDS row; adding or reordering a key means updating each row at the same position,
   * or lookups return the wrong string or go out of bounds.
   */
  public enum Key { CHECK, MAINTENANCE_TITLE, MAINTENANCE_BODY, REQUIRED_TITLE, REQUIRED_BODY,
      AVAILABLE_TITLE, AVAILABLE_BODY, UPDATE, RETRY, NOT_NOW, CURRENT, UNAVAILABLE, TITLE, DOWNLOAD_HELP }
  /**
   * Rows by index: 0 English (the fallback), 1 Chinese, 2 Spanish, 3 Korean, 4 Vietnamese; each
   * row holds one string per Key, in Key order.
   */
  private static final String[][] WORDS = {
    {"Check for updates","Front Support is being updated","Front Support is temporarily unavailable while we update and improve the system. Please try again shortly. This notice does not end an existing session; local Stop remains available. Connection and authorization limits still apply.","Update required","Update Front Support before starting a new online session. This notice does not end an existing session.","Update available","A newer Front Support build is available. You can update when convenient.","Update","Retry","Not now","No client update is currently advertised by the service.","The service status could not be checked. Try again later.","Front Support updates","Update opens the approved download in your browser. Review the download and confirm installation yourself; Front Support does not silently install software."},
    {"检查更新","Front Support 正在更新","Front Support 在系统更新和改进期间暂时不可用，请稍后重试。此提示不会结束现有会话；本地停止功能仍可使用。连接和授权限制仍然适用。","需要更新","开始新的在线会话前，请更新 Front Support。此提示不会结束现有会话。","有可用更新","有更新的 Front Support 版本，您可以方便时更新。","更新","重试","暂不更新","服务目前未发布客户端更新。","无法检查服务状态，请稍后重试。","Front Support 更新","“更新”会在浏览器中打开经批准的下载地址。请检查下载内容并自行确认安装；Front Support 不会静默安装软件。"},
    {"Buscar actualizaciones","Front Support se está actualizando","Front Support no está disponible temporalmente mientras actualizamos y mejoramos el sistema. Inténtalo de nuevo pronto. Este aviso no finaliza una sesión existente; Detener local sigue disponible. Los límites de conexión y autorización siguen vigentes.","Actualización necesaria","Actualiza Front Support antes de iniciar una nueva sesión en línea. Este aviso no finaliza una sesión existente.","Actualización disponible","Hay una versión más reciente de Front Support. Actualiza cuando te resulte conveniente.","Actualizar","Reintentar","Ahora no","El servicio no anuncia ninguna actualización del cliente actualmente.","No se pudo comprobar el estado del servicio. Inténtalo más tarde.","Actualizaciones de Front Support","Actualizar abre la descarga aprobada en tu navegador. Revisa la descarga y confirma la instalación; Front Support no instala software sin confirmación."},
    {"업데이트 확인","Front Support 업데이트 중","시스템 업데이트 및 개선 중 Front Support를 일시적으로 사용할 수 없습니다. 잠시 후 다시 시도하세요. 이 알림은 기존 세션을 종료하지 않으며 로컬 중지는 계속 사용할 수 있습니다. 연결 및 승인 제한은 계속 적용됩니다.","업데이트 필요","새 온라인 세션을 시작하기 전에 Front Support를 업데이트하세요. 이 알림은 기존 세션을 종료하지 않습니다.","업데이트 가능","새 Front Support 빌드가 있습니다. 편한 시간에 업데이트하세요.","업데이트","다시 시도","나중에","현재 서비스에서 제공하는 클라이언트 업데이트가 없습니다.","서비스 상태를 확인하지 못했습니다. 나중에 다시 시도하세요.","Front Support 업데이트","업데이트는 브라우저에서 승인된 다운로드를 엽니다. 다운로드를 확인하고 직접 설치를 승인하세요. Front Support는 소프트웨어를 자동으로 설치하지 않습니다."},
    {"Kiểm tra cập nhật","Front Support đang được cập nhật","Front Support tạm thời không khả dụng trong lúc cập nhật và cải tiến hệ thống. Hãy thử lại sau. Thông báo này không kết thúc phiên hiện tại; nút Dừng trên thiết bị vẫn dùng được. Các giới hạn kết nối và cấp quyền vẫn áp dụng.","Cần cập nhật","Cập nhật Front Support trước khi bắt đầu phiên trực tuyến mới. Thông báo này không kết thúc phiên hiện tại.","Có bản cập nhật","Có bản dựng Front Support mới. Bạn có thể cập nhật khi thuận tiện.","Cập nhật","Thử lại","Để sau","Dịch vụ hiện chưa thông báo bản cập nhật ứng dụng nào.","Không thể kiểm tra trạng thái dịch vụ. Hãy thử lại sau.","Cập nhật Front Support","Cập nhật mở trang tải xuống đã được phê duyệt trong trình duyệt. Hãy kiểm tra bản tải xuống và tự xác nhận cài đặt; Front Support không âm thầm cài phần mềm."}};
  /**
   * Holds only static lookups, so no instances are created.
   */
  private ClientServiceStatusText() {}
  public static String text(String language, Key key) {
    // A null language falls back to English, and lowercasing with Locale.ROOT keeps the prefix
    // test independent of the device's default locale.
    String value = language == null ? "en" : language.toLowerCase(Locale.ROOT);
    // Matching is by prefix only: "zh-TW" and "ZH_Hans" pick row 1, "es-MX" picks row 2, and an
    // unrecognized tag such as "fr" or an empty string picks row 0.
    int row = value.startsWith("zh") ? 1 : value.startsWith("es") ? 2 : value.startsWith("ko") ? 3 : value.startsWith("vi") ? 4 : 0;
    // A null key throws NullPointerException from ordinal().
    return WORDS[row][key.ordinal()];
  }
  /**
   * NONE, or a null notice, falls through to the generic TITLE heading.
   */
  public static Key title(ClientServiceStatus.Notice notice) { return notice == ClientServiceStatus.Notice.MAINTENANCE ? Key.MAINTENANCE_TITLE : notice == ClientServiceStatus.Notice.REQUIRED ? Key.REQUIRED_TITLE : notice == ClientServiceStatus.Notice.AVAILABLE ? Key.AVAILABLE_TITLE : Key.TITLE; }
  /**
   * NONE, or null, maps to CURRENT, the message saying no update is advertised.
   */
  public static Key body(ClientServiceStatus.Notice notice) { return notice == ClientServiceStatus.Notice.MAINTENANCE ? Key.MAINTENANCE_BODY : notice == ClientServiceStatus.Notice.REQUIRED ? Key.REQUIRED_BODY : notice == ClientServiceStatus.Notice.AVAILABLE ? Key.AVAILABLE_BODY : Key.CURRENT; }
}
