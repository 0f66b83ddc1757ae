/*
 * Lays out a wrapped help text above one or two outline buttons that hand a portal page URI to the
 * supplied consumer rather than opening it directly. In native management mode, only the company
 * button is added, and the help comes from built-in per-language strings. Otherwise both buttons
 * are added, and the help text comes from CompanyAccountText. setLanguage refreshes every label
 * and stores the code that the click listeners read when they build the link, so links follow the
 * last language set.
 */
package com.dratara.controller;

import com.dratara.p2p.CompanyAccountText;

import java.awt.Dimension;
import java.net.URI;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** Help text and buttons that open the company and account pages in a browser. */
final class CompanyAccountLinksPanel extends JPanel {
    /**
     * Receives each destination URI; the panel itself never opens anything.
     */
    private final Consumer<URI> open;
    private final boolean nativeManagement;
    private final JButton company = new JButton();
    private final JButton primary = new JButton();
    private final JTextArea help = new JTextArea();
    /**
     * Read by the button listeners at click time, not when they are created.
     */
    private String language = "en";

    CompanyAccountLinksPanel(Consumer<URI> open) {
        this(open, false);
    }

    CompanyAccountLinksPanel(Consumer<URI> open, boolean nativeManagement) {
        this.open = Objects.requireNonNull(open);
        this.nativeManagement = nativeManagement;
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(LEFT_ALIGNMENT);
        setName("companyAccountLinks");
        help.setName("companyAccountBrowserHelp");
        help.setEditable(false);
        help.setLineWrap(true);
        help.setWrapStyleWord(true);
        help.setOpaque(false);
        help.setForeground(UiTheme.MUTED);
        help.setAlignmentX(LEFT_ALIGNMENT);
        // Three rows together with the 80-pixel maximum height keep the help from stretching
        // vertically in the box layout.
        help.setRows(3);
        help.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        add(help);
        company.setName("companyAccountOpenSettings");
        primary.setName("companyAccountChooseDefault");
        // In native mode the account button still gets a name, a listener and text, but it is
        // never added to the panel.
        JButton[] buttons = nativeManagement
                ? new JButton[]{company}
                : new JButton[]{company, primary};
        for (var b : buttons) {
            b.setUI(new HighContrastButtonUI());
            b.putClientProperty("front.outline", Boolean.TRUE);
            b.setBackground(UiTheme.SURFACE);
            b.setForeground(UiTheme.ACCENT);
            b.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
            b.setFocusPainted(true);
            b.setAlignmentX(LEFT_ALIGNMENT);
            b.setMinimumSize(new Dimension(100, 40));
            // Unbounded width lets each button fill the column, while the height is capped at 60.
            b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
            add(b);
            // A strut follows every button, including the last one.
            add(Box.createVerticalStrut(8));
        }
        company.addActionListener(e -> this.open.accept(destination(language, "companies")));
        primary.addActionListener(e -> this.open.accept(destination(language, "profile")));
        setLanguage("en");
    }

    void setLanguage(String code) {
        // A null code falls back to English.
        language = code == null ? "en" : code;
        help.setText(nativeManagement
                ? browserHelp(language)
                : CompanyAccountText.text(language, CompanyAccountText.Key.BROWSER_HELP));
        company.setText(CompanyAccountText.text(language, CompanyAccountText.Key.COMPANY_SETTINGS));
        primary.setText(CompanyAccountText.text(language, CompanyAccountText.Key.ACCOUNT_SETTINGS));
        UiFonts.apply(this);
    }

    private static String browserHelp(String code) {
        // Matches on the lowercased prefix, so for example "zh-TW" and "ZH" both get the Chinese
        // text; any code without a listed prefix gets English.
        String lower = code.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("zh")) return "在上方保存新主机的默认公司，在设备与联系人中管理公司。若需使用网站上的公司功能，请单独登录；此链接不会传递应用凭据。";
        if (lower.startsWith("es")) return "Guarde arriba la empresa predeterminada para nuevos Hosts. Administre su empresa en Dispositivos y contactos. Para usar las opciones de empresa del sitio web, inicie sesión allí por separado; el enlace nunca envía credenciales de la aplicación.";
        if (lower.startsWith("ko")) return "새 호스트의 기본 회사는 위에서 저장하세요. 회사 관리는 기기 및 연락처에서 사용할 수 있습니다. 웹사이트의 회사 기능을 사용하려면 별도로 로그인하세요. 앱 자격 증명은 링크로 전달되지 않습니다.";
        if (lower.startsWith("vi")) return "Lưu công ty mặc định cho Host mới ở trên. Quản lý công ty trong Thiết bị và liên hệ. Để dùng chức năng công ty trên trang web, hãy đăng nhập riêng tại đó; liên kết không gửi thông tin đăng nhập của ứng dụng.";
        return "Save the default company for new Host devices above. Manage your company in Devices & Contacts. To use company options on the website, sign in there separately; app credentials are never sent in the link.";
    }

    /** Builds the browser link for a known company page in a supported language. */
    static URI destination(String language, String page) {
        // Only the two known pages are accepted; any other name throws instead of building a link.
        if (!Set.of("companies", "profile").contains(page)) {
            throw new IllegalArgumentException("Unknown company page");
        }
        String code = language == null ? "en" : language.toLowerCase(java.util.Locale.ROOT);
        // Maps by prefix to one of five language values: "ZH_hk" gives "zh-Hans", "es-MX" gives
        // "es", and "fr" or an empty string gives "en".
        String supported = code.startsWith("zh") ? "zh-Hans"
                : code.startsWith("es") ? "es" : code.startsWith("ko") ? "ko"
                : code.startsWith("vi") ? "vi" : "en";
        // Both the language value and the page come from fixed sets, so the created URI is one of
        // ten fixed strings.
        return URI.create("https://portal.example/?lang=" + supported + "#" + page);
    }

}
