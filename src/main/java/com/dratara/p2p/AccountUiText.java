/*
 * Supplies localized strings for the account help, password reset, email confirmation and
 * administrator screens, and maps server error codes to those strings. Callers pick a Key, either
 * directly or through error for a server code, and pass it with a language tag to text. text
 * chooses a row by the tag's prefix and a column by the key's ordinal. The tables are static and
 * never modified, so lookups share no mutable state.
 */
package com.dratara.p2p;

public final class AccountUiText {
    /**
     * The declaration order is the column order of every row in TEXT and of VI, because each Key's
     * ordinal indexes straight into a row. Reordering or inserting a constant without editing all
     * five rows shifts every label, and a row shorter than the enum throws
     * ArrayIndexOutOfBoundsException for the trailing keys.
     */
    public enum Key {HELP, NOTE, RESET, VERIFY, EMAIL, CODE, PASSWORD, CONFIRM, SEND, COMPLETE, CLOSE, SENT, DONE, MISMATCH, FAILED, WORKING, ADMIN, ADD, REMOVE, CURRENT_PASSWORD, ADMIN_NOTE, SAVED, UNAVAILABLE, INVALID_CODE, LIMIT, PASSWORD_POLICY}
    /**
     * Rows are English, Chinese, Spanish and Korean, in that order, matching the indexes chosen in
     * text; row 0 is the fallback for any other language.
     */
    private static final String[][] TEXT = {
        {"Account help", "Your email address is your username. Use an email code to confirm your account or reset a forgotten password.", "Reset password", "Confirm email", "Email address", "Email code", "New password", "Confirm new password", "Send code", "Submit code", "Close", "If the account exists, an email will be sent. Check your inbox and spam folder.", "Completed. You can sign in with your password.", "Passwords do not match.", "Unable to complete the request. Please try again.", "Working…", "Super administrators", "Add administrator", "Remove administrator", "Your current login password", "Only confirmed accounts can be added. Administrator status does not grant remote-device access.", "Saved", "Email recovery is not configured on the server yet. Contact your administrator.", "Code is invalid or expired. Request a new code.", "Too many requests. Please wait before trying again.", "Use 10 to 256 characters for your account password."},
        {"账户帮助", "您的电子邮箱就是用户名。使用邮件验证码确认账户或重置忘记的密码。", "重置密码", "确认邮箱", "电子邮箱", "邮件验证码", "新密码", "确认新密码", "发送验证码", "提交验证码", "关闭", "如果账户存在，我们将发送邮件。请检查收件箱和垃圾邮件。", "已完成。您可以使用密码登录。", "两次输入的密码不一致。", "无法完成请求，请重试。", "处理中…", "超级管理员", "添加管理员", "移除管理员", "您的当前登录密码", "只能添加已确认邮箱的账户。管理员身份不会自动授予远程设备访问权限。", "已保存", "服务器尚未配置邮件恢复功能，请联系管理员。", "验证码无效或已过期，请申请新验证码。", "请求过多，请稍后重试。", "账户密码须包含 10 至 256 个字符。"},
        {"Ayuda de cuenta", "Tu correo electrónico es tu nombre de usuario. Usa un código por correo para confirmar tu cuenta o restablecer tu contraseña.", "Restablecer contraseña", "Confirmar correo", "Correo electrónico", "Código del correo", "Nueva contraseña", "Confirmar contraseña", "Enviar código", "Enviar código recibido", "Cerrar", "Si la cuenta existe, se enviará un correo. Revisa tu bandeja de entrada y spam.", "Completado. Ya puedes iniciar sesión con tu contraseña.", "Las contraseñas no coinciden.", "No se pudo completar la solicitud. Inténtalo de nuevo.", "Procesando…", "Superadministradores", "Añadir administrador", "Quitar administrador", "Tu contraseña de inicio de sesión actual", "Solo se pueden añadir cuentas confirmadas. Ser administrador no concede acceso remoto a dispositivos.", "Guardado", "La recuperación por correo aún no está configurada. Contacta con tu administrador.", "El código no es válido o ha caducado. Solicita uno nuevo.", "Demasiadas solicitudes. Espera antes de volver a intentarlo.", "Usa entre 10 y 256 caracteres para tu contraseña."},
        {"계정 도움말", "이메일 주소가 사용자 이름입니다. 이메일 코드로 계정을 확인하거나 비밀번호를 재설정하세요.", "비밀번호 재설정", "이메일 확인", "이메일 주소", "이메일 코드", "새 비밀번호", "새 비밀번호 확인", "코드 보내기", "코드 제출", "닫기", "계정이 있으면 이메일이 전송됩니다. 받은 편지함과 스팸함을 확인하세요.", "완료되었습니다. 비밀번호로 로그인할 수 있습니다.", "비밀번호가 일치하지 않습니다.", "요청을 완료하지 못했습니다. 다시 시도하세요.", "처리 중…", "최고 관리자", "관리자 추가", "관리자 제거", "현재 로그인 비밀번호", "확인된 계정만 추가할 수 있습니다. 관리자 권한은 원격 기기 접근 권한을 자동으로 부여하지 않습니다.", "저장됨", "서버에 이메일 복구가 아직 설정되지 않았습니다. 관리자에게 문의하세요.", "코드가 잘못되었거나 만료되었습니다. 새 코드를 요청하세요.", "요청이 너무 많습니다. 잠시 후 다시 시도하세요.", "계정 비밀번호는 10~256자여야 합니다."},
    };
    /**
     * Vietnamese sits outside TEXT and is checked first in text, but it follows the same column
     * order.
     */
    private static final String[] VI = {"Trợ giúp tài khoản", "Email là tên đăng nhập của bạn. Dùng mã email để xác nhận tài khoản hoặc đặt lại mật khẩu đã quên.", "Đặt lại mật khẩu", "Xác nhận email", "Địa chỉ email", "Mã email", "Mật khẩu mới", "Xác nhận mật khẩu mới", "Gửi mã", "Gửi mã xác nhận", "Đóng", "Nếu tài khoản tồn tại, email sẽ được gửi. Kiểm tra hộp thư đến và thư rác.", "Đã hoàn tất. Bạn có thể đăng nhập bằng mật khẩu.", "Mật khẩu không khớp.", "Không thể hoàn tất yêu cầu. Hãy thử lại.", "Đang xử lý…", "Siêu quản trị viên", "Thêm quản trị viên", "Xóa quản trị viên", "Mật khẩu đăng nhập hiện tại", "Chỉ thêm được tài khoản đã xác nhận. Quyền quản trị không tự cấp quyền điều khiển thiết bị.", "Đã lưu", "Máy chủ chưa cấu hình khôi phục qua email. Liên hệ quản trị viên.", "Mã không hợp lệ hoặc hết hạn. Yêu cầu mã mới.", "Quá nhiều yêu cầu. Vui lòng chờ rồi thử lại.", "Dùng 10 đến 256 ký tự cho mật khẩu tài khoản."};

    private AccountUiText() {}

    /**
     * The language must be non-null, since startsWith is called on it directly; matching is a
     * case-sensitive prefix test, so "ZH" falls back to English.
     */
    public static String text(String language, Key key) {
        if (language.startsWith("vi")) return VI[key.ordinal()];
        // For example, "es-MX" with Key.SEND (ordinal 8) gives index 2 and returns "Enviar
        // código", while "fr" gives index 0 and the English text.
        int index = language.startsWith("zh") ? 1 : language.startsWith("es") ? 2 : language.startsWith("ko") ? 3 : 0;
        return TEXT[index][key.ordinal()];
    }

    public static Key error(String code) {
        // Null is replaced by the empty string because a switch on a null String throws; both null
        // and unknown codes then reach the generic FAILED message.
        switch (code == null ? "" : code) {
            case "account_email_not_configured": return Key.UNAVAILABLE;
            case "invalid_account_code": return Key.INVALID_CODE;
            case "rate_limited": return Key.LIMIT;
            case "invalid_password": return Key.PASSWORD_POLICY;
            default: return Key.FAILED;
        }
    }
}
