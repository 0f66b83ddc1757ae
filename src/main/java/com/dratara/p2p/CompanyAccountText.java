/*
 * Supplies localized text for joining a company and its settings, and checks the optional company
 * code typed at sign-up. text picks one of five languages from the start of a language tag and
 * returns that language's entry for a key. normalizedCode turns raw input into either an empty
 * string or the eight-character code without its dash, and throws on anything else. The two
 * methods share no state and can be called in any order.
 */
package com.dratara.p2p;

import java.util.Locale;

/** Localized company and account text in English, Chinese, Spanish, Korean and Vietnamese. */
public final class CompanyAccountText {
  public enum Key {
    CODE, CODE_HELP, INVALID_CODE,
    JOIN_PENDING, JOIN_ACTIVE, JOIN_INVITED, JOIN_UNCONFIRMED,
    COMPANY_SETTINGS, ACCOUNT_SETTINGS, BROWSER_HELP
  }

  private CompanyAccountText() {}

  /**
   * Each case builds a five-entry array in the order English, Chinese, Spanish, Korean,
   * Vietnamese, so index must stay within 0 to 4 and every new key needs all five entries in that
   * order.
   */
  public static String text(String languageTag, Key key) {
    // A null tag falls back to English; lower-casing with Locale.ROOT makes "ZH-Hant" and
    // "zh-hant" match alike.
    String language = languageTag == null ? "en" : languageTag.toLowerCase(Locale.ROOT);
    // Only the prefix is compared, so "zh-TW" gives 1, "es-MX" gives 2, and any unlisted language
    // such as "fr" gives 0, English.
    int index = language.startsWith("zh") ? 1
        : language.startsWith("es") ? 2
        : language.startsWith("ko") ? 3
        : language.startsWith("vi") ? 4 : 0;
    // The switch covers every Key constant, so it needs no default; a null key makes the switch
    // throw a NullPointerException.
    return switch (key) {
      case CODE -> new String[]{
          "Company code (optional)", "公司代码（可选）", "Código de empresa (opcional)",
          "회사 코드(선택 사항)", "Mã công ty (không bắt buộc)"
      }[index];
      case CODE_HELP -> new String[]{
          "Have a company code? Request to join after sign-up. You will have no company access until approved.",
          "已有公司代码？注册后申请加入。获得批准前，您不会拥有公司访问权限。",
          "¿Tiene un código? Solicite unirse tras registrarse. No tendrá acceso hasta recibir aprobación.",
          "회사 코드가 있나요? 가입 후 참여를 요청하세요. 승인 전에는 회사 접근 권한이 없습니다.",
          "Có mã công ty? Yêu cầu tham gia sau khi đăng ký. Bạn chưa có quyền truy cập cho đến khi được duyệt."
      }[index];
      case INVALID_CODE -> new String[]{
          "Enter the eight-character company code, for example ABCD-2345, or leave it blank.",
          "请输入八位公司代码（例如 ABCD-2345），或留空。",
          "Introduzca el código de ocho caracteres, por ejemplo ABCD-2345, o déjelo vacío.",
          "8자리 회사 코드(예: ABCD-2345)를 입력하거나 비워 두세요.",
          "Nhập mã công ty tám ký tự, ví dụ ABCD-2345, hoặc để trống."
      }[index];
      case JOIN_PENDING -> new String[]{
          "Company join request sent. Approval is required before company access.",
          "公司加入申请已发送。公司访问需要先获得批准。",
          "Solicitud enviada. Se requiere aprobación para acceder a la empresa.",
          "회사 참여 요청을 보냈습니다. 회사 접근에는 승인이 필요합니다.",
          "Đã gửi yêu cầu tham gia. Cần được duyệt trước khi truy cập công ty."
      }[index];
      case JOIN_ACTIVE -> new String[]{
          "Your company membership is active. Your current role determines your access.",
          "您的公司成员资格已生效。当前角色决定您的访问权限。",
          "Su membresía está activa. Su rol actual determina el acceso.",
          "회사 멤버십이 활성 상태입니다. 현재 역할에 따라 접근 권한이 결정됩니다.",
          "Tư cách thành viên đã hoạt động. Vai trò hiện tại xác định quyền truy cập."
      }[index];
      case JOIN_INVITED -> new String[]{
          "An existing company invitation still needs your acceptance in Company Settings.",
          "已有公司邀请仍需要您在公司设置中接受。",
          "Debe aceptar la invitación existente en Configuración de empresa.",
          "기존 회사 초대는 회사 설정에서 수락해야 합니다.",
          "Bạn vẫn cần chấp nhận lời mời hiện có trong Cài đặt công ty."
      }[index];
      case JOIN_UNCONFIRMED -> new String[]{
          "Your account was created, but the company join request is not confirmed. Check Company Settings before retrying.",
          "账户已创建，但公司加入申请尚未确认。请先检查公司设置，再重试。",
          "Su cuenta se creó, pero la solicitud no está confirmada. Revise Configuración de empresa antes de reintentar.",
          "계정은 생성되었지만 회사 참여 요청은 확인되지 않았습니다. 재시도 전에 회사 설정을 확인하세요.",
          "Tài khoản đã được tạo nhưng yêu cầu tham gia chưa được xác nhận. Kiểm tra Cài đặt công ty trước khi thử lại."
      }[index];
      case COMPANY_SETTINGS -> new String[]{
          "Open Company Settings", "打开公司设置", "Abrir Configuración de empresa",
          "회사 설정 열기", "Mở Cài đặt công ty"
      }[index];
      case ACCOUNT_SETTINGS -> new String[]{
          "Default company settings", "默认公司设置", "Empresa predeterminada",
          "기본 회사 설정", "Cài đặt công ty mặc định"
      }[index];
      case BROWSER_HELP -> new String[]{
          "Company approvals and your default company are managed in the website. Sign in there separately; app credentials are never sent in the link.",
          "公司审批和默认公司在网站中管理。请单独登录网站；链接不会携带应用凭据。",
          "Gestione las aprobaciones y la empresa predeterminada en el sitio. Inicie sesión por separado; el enlace nunca contiene credenciales.",
          "회사 승인 및 기본 회사는 웹사이트에서 관리합니다. 별도로 로그인하세요. 링크에는 앱 인증 정보가 포함되지 않습니다.",
          "Quản lý phê duyệt và công ty mặc định trên trang web. Đăng nhập riêng; liên kết không gửi thông tin đăng nhập của ứng dụng."
      }[index];
    };
  }

  /** Normalizes an optional company code: "" when blank, otherwise eight characters without the dash. */
  public static String normalizedCode(String raw) {
    // strip removes Unicode whitespace at both ends before the character check, so padded input
    // such as " abcd-2345 " is still accepted.
    String candidate = raw == null ? "" : raw.strip();
    // Non-ASCII input is rejected before upper-casing, so a non-ASCII letter that upper-cases to
    // an ASCII one, such as the dotless i becoming I, cannot slip into an accepted code. An empty
    // string has no characters and passes this check.
    if (candidate.chars().anyMatch(ch -> ch > 127)) throw new IllegalArgumentException("Invalid company code");
    candidate = candidate.toUpperCase(Locale.ROOT);
    // Blank or null input yields "" rather than an error, which keeps the code optional.
    if (candidate.isEmpty()) return "";
    if (!candidate.matches("[A-HJ-NP-Z2-9]{8}|[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")) {
      throw new IllegalArgumentException("Invalid company code");
    }
    // For example, "abcd-2345" becomes "ABCD-2345" and is returned as "ABCD2345".
    return candidate.replace("-", "");
  }
}
