/*
 * Returns fixed account and device-sharing UI strings in five languages, picking the language by a
 * language-tag prefix. Each Key's ordinal indexes a column in every language row of WORDS, so the
 * enum order and each row's order must stay in step. The helpers build the account-created message
 * from those strings and derive an uppercase initials badge from an email.
 */
package com.dratara.p2p;

import java.util.Locale;

/** Small localized text map for account/device-sharing surfaces. */
public final class AccountExperienceText {
    /**
     * Each constant's ordinal is the column index into every WORDS row, so adding, removing or
     * reordering a constant needs the same change in all five rows.
     */
    public enum Key {
        CREATED, CREATED_BODY, EMAIL_QUEUED, EMAIL_NOT_QUEUED, PROFILE, SIGNED_IN,
        NOTIFICATIONS, SHARED, EMPTY, REVIEW, ACCEPT, DECLINE, CLOSE, DEVICES,
        SETTINGS, SIGN_OUT, FAILED, REFRESH, INVITATION, PENDING
    }

    /**
     * Rows are English (0, the fallback), Chinese (1), Spanish (2), Korean (3) and Vietnamese (4);
     * each row holds 20 entries, one per Key in declaration order.
     */
    private static final String[][] WORDS = {
        {"Account created", "Your Front Support account is ready. You are signed in as",
         "A confirmation email has been queued. Check your inbox and spam folder.",
         "No confirmation email was queued. Email verification can be managed in Account help.",
         "Account", "Signed in", "Notifications", "New device-sharing invitation",
         "No pending device-sharing invitations.", "Review invitations", "Accept",
         "Decline", "Close", "My devices", "Settings", "Sign out",
         "Could not load invitations. Try Refresh.", "Refresh", "Invitation from",
         "Pending invitation(s)"},
        {"账户已创建", "您的 Front Support 账户已就绪。当前登录邮箱：",
         "确认邮件已加入发送队列，请检查收件箱和垃圾邮件。",
         "未安排发送确认邮件。您可以在账户帮助中管理邮箱验证。",
         "账户", "已登录", "通知", "新的设备共享邀请", "没有待处理的设备共享邀请。",
         "查看邀请", "接受", "拒绝", "关闭", "我的设备", "设置", "退出登录",
         "无法加载邀请，请刷新重试。", "刷新", "邀请来自", "待处理邀请"},
        {"Cuenta creada", "Tu cuenta de Front Support está lista. Has iniciado sesión como",
         "El correo de confirmación está en cola. Revisa tu bandeja de entrada y spam.",
         "No se ha puesto ningún correo de confirmación en cola. Gestiona la verificación en Ayuda de cuenta.",
         "Cuenta", "Sesión iniciada", "Notificaciones", "Nueva invitación para compartir dispositivos",
         "No hay invitaciones pendientes.", "Revisar invitaciones", "Aceptar",
         "Rechazar", "Cerrar", "Mis dispositivos", "Ajustes", "Cerrar sesión",
         "No se pudieron cargar las invitaciones. Pulsa Actualizar.", "Actualizar", "Invitación de",
         "Invitaciones pendientes"},
        {"계정 생성 완료", "Front Support 계정이 준비되었습니다. 로그인한 이메일:",
         "확인 이메일이 발송 대기 중입니다. 받은 편지함과 스팸함을 확인하세요.",
         "확인 이메일이 대기열에 등록되지 않았습니다. 계정 도움말에서 이메일 확인을 관리하세요.",
         "계정", "로그인됨", "알림", "새 기기 공유 초대",
         "대기 중인 기기 공유 초대가 없습니다.", "초대 확인", "수락", "거절", "닫기",
         "내 기기", "설정", "로그아웃", "초대를 불러오지 못했습니다. 새로고침하세요.",
         "새로고침", "초대한 사람", "대기 중인 초대"},
        {"Đã tạo tài khoản",
         "Tài khoản Front Support đã sẵn sàng. Bạn đã đăng nhập bằng",
         "Email xác nhận đã được đưa vào hàng đợi gửi. Kiểm tra hộp thư đến và thư rác.",
         "Chưa có email xác nhận trong hàng đợi. Bạn có thể xác minh email trong Trợ giúp tài khoản.",
         "Tài khoản", "Đã đăng nhập", "Thông báo", "Lời mời chia sẻ thiết bị mới",
         "Không có lời mời chia sẻ thiết bị đang chờ.", "Xem lời mời", "Chấp nhận",
         "Từ chối", "Đóng", "Thiết bị của tôi", "Cài đặt", "Đăng xuất",
         "Không thể tải lời mời. Hãy làm mới.", "Làm mới", "Lời mời từ", "Lời mời đang chờ"}
    };

    private AccountExperienceText() { }

    /**
     * Prefix matching is case-sensitive and checks only the leading letters: "es-MX" selects row
     * 2, while "ZH", "fr" or a null tag fall back to English.
     */
    public static String text(String languageTag, Key key) {
        String tag = languageTag == null ? "en" : languageTag;
        int index = tag.startsWith("zh") ? 1 : tag.startsWith("es") ? 2
            : tag.startsWith("ko") ? 3 : tag.startsWith("vi") ? 4 : 0;
        return WORDS[index][key.ordinal()];
    }

    /**
     * Builds the body sentence, then the email on its own line, a blank line, and the queued or
     * not-queued note. A null email appears as the word "null" through string concatenation, and
     * the CREATED title is not part of the result.
     */
    public static String created(String languageTag, String email, boolean emailQueued) {
        return text(languageTag, Key.CREATED_BODY) + "\n" + email + "\n\n"
            + text(languageTag, emailQueued ? Key.EMAIL_QUEUED : Key.EMAIL_NOT_QUEUED);
    }

    public static String initials(String email) {
        if (email == null || email.isBlank()) return "?";
        String value = email.split("@", 2)[0];
        return value.substring(0, value.offsetByCodePoints(0,
            Math.min(2, value.codePointCount(0, value.length())))).toUpperCase(Locale.ROOT);
    }
}
