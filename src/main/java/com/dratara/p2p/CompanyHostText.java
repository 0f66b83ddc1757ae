/*
 * Returns user-facing text about linking a device to a company, chosen by a language tag and a
 * message key. The Key enum names each message, and the static text method maps a key plus
 * language to one fixed string. Nothing is cached or shared, so calls can happen in any order from
 * any thread.
 */
package com.dratara.p2p;

import java.util.Locale;

public final class CompanyHostText {
  /**
   * Each constant needs a case in all five switches below. A language switch with no case for a
   * key falls through to English. The English switch throws if the key is missing there too.
   */
  public enum Key {
    UNCONFIRMED,
    CHOOSE_COMPANY,
    REGISTERED,
    SYNC_COMPANY,
    NO_APPROVED_COMPANY,
    OTHER_COMPANY,
    OTHER_ACCOUNT
  }

  /**
   * The private constructor blocks instances, so the class is used only through its static method.
   */
  private CompanyHostText() {}

  /** Picks the text by the prefix of {@code language} (zh, es, ko, vi); English otherwise or when null. */
  public static String text(String language, Key key) {
    // Lower-casing with Locale.ROOT keeps the prefix test independent of the default locale. For
    // example, "ZH-TW" becomes "zh-tw" and gets the Chinese text. A null or empty language, or one
    // like "fr", matches no prefix and ends at English.
    String l = language == null ? "en" : language.toLowerCase(Locale.ROOT);
    // The language branches have no default case. An unmatched key drops out of this if and is
    // tested against the remaining prefixes, which cannot match "zh" text, and then reaches the
    // English switch.
    if (l.startsWith("zh")) switch (key) {
      case UNCONFIRMED:
        return "公司关联尚未确认。请先检查公司设置，再重试。";
      case CHOOSE_COMPANY:
        return "请在账户设置中选择默认公司。";
      case REGISTERED:
        return "此设备已注册到您获批准的公司。";
      case NO_APPROVED_COMPANY:
        return "没有可注册的已批准公司。请在账户设置中加入公司或查看审批状态。";
      case OTHER_COMPANY:
        return "此设备属于另一家公司，未被转移。请先让原公司的授权管理员解除公司关联。";
      case OTHER_ACCOUNT:
        return "此设备属于另一个账户。请登录设备所属的账户。";
      case SYNC_COMPANY:
        return "同步公司注册";
    }
    if (l.startsWith("es")) switch (key) {
      case UNCONFIRMED:
        return "La asociación con la empresa no está confirmada. Revise la configuración antes de reintentar.";
      case CHOOSE_COMPANY:
        return "Elija su empresa predeterminada en Configuración de la cuenta.";
      case REGISTERED:
        return "Este dispositivo está registrado en su empresa aprobada.";
      case NO_APPROVED_COMPANY:
        return "No hay una empresa aprobada para el registro. Únase o revise la aprobación en Configuración de la cuenta.";
      case OTHER_COMPANY:
        return "El dispositivo pertenece a otra empresa; no se movió. Pida a su administrador autorizado que quite esa asociación primero.";
      case OTHER_ACCOUNT:
        return "El dispositivo pertenece a otra cuenta. Inicie sesión en la cuenta propietaria.";
      case SYNC_COMPANY:
        return "Sincronizar registro de empresa";
    }
    if (l.startsWith("ko")) switch (key) {
      case UNCONFIRMED:
        return "회사 연결이 확인되지 않았습니다. 다시 시도하기 전에 회사 설정을 확인하세요.";
      case CHOOSE_COMPANY:
        return "계정 설정에서 기본 회사를 선택하세요.";
      case REGISTERED:
        return "이 장치가 승인된 회사에 등록되었습니다.";
      case NO_APPROVED_COMPANY:
        return "등록할 승인된 회사가 없습니다. 계정 설정에서 회사에 가입하거나 승인 상태를 확인하세요.";
      case OTHER_COMPANY:
        return "이 장치는 다른 회사 소속이며 이동되지 않았습니다. 원래 회사의 권한 있는 관리자에게 먼저 연결 해제를 요청하세요.";
      case OTHER_ACCOUNT:
        return "이 장치는 다른 계정 소유입니다. 장치 소유 계정으로 로그인하세요.";
      case SYNC_COMPANY:
        return "회사 등록 동기화";
    }
    if (l.startsWith("vi")) switch (key) {
      case UNCONFIRMED:
        return "Liên kết công ty chưa được xác nhận. Kiểm tra cài đặt công ty trước khi thử lại.";
      case CHOOSE_COMPANY:
        return "Chọn công ty mặc định trong Cài đặt tài khoản.";
      case REGISTERED:
        return "Thiết bị này đã được đăng ký với công ty đã phê duyệt của bạn.";
      case NO_APPROVED_COMPANY:
        return "Chưa có công ty được phê duyệt để đăng ký. Tham gia hoặc xem phê duyệt trong Cài đặt tài khoản.";
      case OTHER_COMPANY:
        return "Thiết bị thuộc công ty khác và chưa được chuyển. Nhờ quản trị viên có quyền của công ty đó gỡ liên kết trước.";
      case OTHER_ACCOUNT:
        return "Thiết bị thuộc tài khoản khác. Đăng nhập bằng tài khoản sở hữu thiết bị.";
      case SYNC_COMPANY:
        return "Đồng bộ đăng ký công ty";
    }
    // The English switch covers every Key constant, so its default runs only when a new constant
    // lacks a case. The default throw also satisfies the compiler's need for a return or throw on
    // every path.
    switch (key) {
      case UNCONFIRMED: return "Company association is not confirmed. Check Company Settings before retrying.";
      case CHOOSE_COMPANY: return "Choose your default company in Account Settings.";
      case REGISTERED: return "This Host is registered to your approved company.";
      case NO_APPROVED_COMPANY: return "No approved company for registration. Join or check approval in Account Settings.";
      case OTHER_COMPANY: return "Host belongs to another company; it was not moved. Ask its authorized manager to remove that association first.";
      case OTHER_ACCOUNT: return "Host belongs to another account. Sign in to its owner account.";
      case SYNC_COMPANY: return "Sync company registration";
      default: throw new IllegalStateException();
    }
  }
}
