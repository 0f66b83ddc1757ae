/*
 * Serves fixed account and team labels in five languages and cleans user-entered names for
 * display. text picks a language row by locale prefix and a column by Key position. initials first
 * passes the name through displayName, so a rejected name is replaced by the fallback before
 * letters are taken.
 */
package com.dratara.p2p;

import java.util.Locale;

/** Localized account, team, and identity labels. */
public final class WorkspaceText {
    /**
     * Each constant's ordinal is its column in every LABELS row, so adding or reordering constants
     * needs the same change in all rows.
     */
    public enum Key {
        ACCOUNT, NAME, EMAIL, EDIT, SAVE, SIGN_IN,
        IDENTITY, TEAM, TEAM_HINT, NAME_PROMPT
    }

    /**
     * Rows are English, Chinese, Spanish, Korean and Vietnamese, matching the indexes chosen in
     * text; row 0 is the default.
     */
    private static final String[][] LABELS = {
            {
                    "Your account", "Display name", "Email address", "Edit profile", "Save", "Sign in",
                    "Your identity is shown to your support team.",
                    "Support team",
                    "Invite colleagues and assign device access. Each technician uses their own account.",
                    "What name should your support team see?"
            },
            {
                    "你的账户", "显示名称", "电子邮箱", "编辑个人资料", "保存", "登录",
                    "你的支持团队可以看到此身份信息。",
                    "支持团队",
                    "邀请同事并分配设备访问权限。每位技术人员使用自己的账户。",
                    "支持团队应看到什么名称？"
            },
            {
                    "Tu cuenta", "Nombre visible", "Correo electrónico", "Editar perfil", "Guardar", "Iniciar sesión",
                    "Tu equipo de soporte puede ver tu identidad.",
                    "Equipo de soporte",
                    "Invita a colegas y asigna acceso a dispositivos. Cada técnico usa su propia cuenta.",
                    "¿Qué nombre debe ver tu equipo de soporte?"
            },
            {
                    "내 계정", "표시 이름", "이메일 주소", "프로필 편집", "저장", "로그인",
                    "지원 팀에 표시되는 내 정보입니다.",
                    "지원 팀",
                    "동료를 초대하고 기기 접근 권한을 지정하세요. 각 담당자는 자신의 계정을 사용합니다.",
                    "지원 팀에 어떤 이름을 표시할까요?"
            },
            {
                    "Tài khoản của bạn", "Tên hiển thị", "Địa chỉ email", "Chỉnh sửa hồ sơ", "Lưu", "Đăng nhập",
                    "Danh tính của bạn được hiển thị cho nhóm hỗ trợ.",
                    "Nhóm hỗ trợ",
                    "Mời đồng nghiệp và cấp quyền truy cập thiết bị. Mỗi kỹ thuật viên dùng tài khoản riêng.",
                    "Bạn muốn nhóm hỗ trợ thấy tên nào?"
            }
    };

    private WorkspaceText() {}

    public static String text(String locale, Key key) {
        String safeLocale = locale == null ? "en" : locale;
        // Prefix matching is case-sensitive: "zh-CN" gives 1, while "ZH", "fr" or null all give 0,
        // the English row.
        int index = safeLocale.startsWith("zh") ? 1
                : safeLocale.startsWith("es") ? 2
                : safeLocale.startsWith("ko") ? 3
                : safeLocale.startsWith("vi") ? 4 : 0;
        return LABELS[index][key.ordinal()];
    }

    /** Returns the stripped value if it is non-empty, at most 80 characters and free of control characters; otherwise the fallback. */
    public static String displayName(String value, String fallback) {
        String candidate = value == null ? "" : value.strip();
        if (candidate.isEmpty() || candidate.length() > 80 || candidate.codePoints().anyMatch(Character::isISOControl)) {
            return fallback == null ? "" : fallback;
        }
        return candidate;
    }

    /** Uses the first letters of the first and last words, or "?" when there is no name. */
    public static String initials(String name, String fallback) {
        String clean = displayName(name, fallback);
        // Reached when the name is rejected and the fallback is null or blank.
        if (clean.isBlank()) return "?";
        // Splits on any run of whitespace, so "ada  byron lovelace" gives three parts and later
        // "AL"; middle words are ignored.
        String[] parts = clean.strip().split("\\s+");
        if (parts.length > 1) {
            // codePointAt with toChars keeps a character outside the Basic Multilingual Plane
            // whole rather than half a surrogate pair, and Locale.ROOT keeps uppercasing
            // independent of the default locale.
            return (new String(Character.toChars(parts[0].codePointAt(0)))
                    + new String(Character.toChars(parts[parts.length - 1].codePointAt(0)))).toUpperCase(Locale.ROOT);
        }
        // A one-word name, or a fallback without whitespace, is handled by AccountExperienceText
        // instead of the two-word rule.
        return AccountExperienceText.initials(clean);
    }
}
