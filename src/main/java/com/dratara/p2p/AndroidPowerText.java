/*
 * Maps a language tag and a message key to fixed text for the Android power controls: a button
 * label, menu entries, confirmation warnings and request outcomes. Tags must match exactly, so
 * only "zh-CN", "es", "ko" and "vi" get their own text. Null and every other tag, such as "zh" or
 * "es-MX", fall back to English. The first eight keys index a per-language array by ordinal, while
 * the two wake keys come from a second two-entry table chosen by the same tag.
 */
package com.dratara.p2p;

/** Localized user-facing copy for Android power actions. */
public final class AndroidPowerText {
    /**
     * Order matters: BUTTON through FAILED are read as indexes 0 to 7 of each language array, so
     * inserting or reordering one of them without changing every array returns the wrong text or
     * throws ArrayIndexOutOfBoundsException; WAKE and WAKE_WARNING are looked up separately.
     */
    public enum Key { BUTTON, MENU, SLEEP, MENU_WARNING, SLEEP_WARNING, UNAVAILABLE, REQUESTED, FAILED, WAKE, WAKE_WARNING }
    private AndroidPowerText() { }

    /**
     * A null language is treated as "en"; a null key is not guarded and fails with
     * NullPointerException when its ordinal is read.
     */
    public static String text(String language, Key key) {
        String[] values;
        // Each call builds a fresh array for the chosen language, holding exactly eight strings,
        // one per non-wake key.
        switch (language == null ? "en" : language) {
            case "zh-CN" -> values = new String[]{"设备电源", "打开电源菜单", "休眠 / 锁定屏幕",
                "在 Android 电源菜单中选择关机或重启（如果设备允许）。关机后连接将断开，Acme Remote 无法远程开机。继续？",
                "锁定并关闭屏幕。连接可能中断；可能需要在设备上按电源键唤醒并解锁。继续？",
                "此主机未提供 Android 电源操作。请更新应用并启用辅助功能。",
                "Android 已接受电源操作请求。",
                "Android 未接受电源操作。请检查辅助功能和设备策略。"};
            case "es" -> values = new String[]{"Encendido", "Abrir menú de apagado", "Suspender / bloquear pantalla",
                "Elija Apagar o Reiniciar en Android si el dispositivo lo permite. Al apagar se desconecta; Acme Remote no puede encenderlo remotamente. ¿Continuar?",
                "Bloquea y apaga la pantalla. La conexión puede interrumpirse; puede necesitar el botón físico y desbloquear el dispositivo. ¿Continuar?",
                "Este Host no ofrece acciones de energía de Android. Actualice la app y habilite Accesibilidad.",
                "Android aceptó la solicitud de energía.",
                "Android rechazó la acción. Revise Accesibilidad y las políticas del dispositivo."};
            case "ko" -> values = new String[]{"기기 전원", "전원 메뉴 열기", "절전 / 화면 잠금",
                "기기에서 허용하는 경우 Android 메뉴에서 종료 또는 재시작을 선택하세요. 종료하면 연결이 끊기며 Acme Remote로 원격 전원을 켤 수 없습니다. 계속할까요?",
                "화면을 잠그고 끕니다. 연결이 끊길 수 있으며 기기의 전원 버튼과 잠금 해제가 필요할 수 있습니다. 계속할까요?",
                "이 호스트는 Android 전원 기능을 제공하지 않습니다. 앱을 업데이트하고 접근성을 활성화하세요.",
                "Android가 전원 작업 요청을 수락했습니다.",
                "Android가 작업을 거부했습니다. 접근성 및 기기 정책을 확인하세요."};
            case "vi" -> values = new String[]{"Nguồn thiết bị", "Mở menu nguồn", "Ngủ / khóa màn hình",
                "Chọn Tắt nguồn hoặc Khởi động lại trong Android nếu thiết bị cho phép. Tắt nguồn sẽ ngắt kết nối; Acme Remote không thể bật máy từ xa. Tiếp tục?",
                "Khóa và tắt màn hình. Kết nối có thể bị ngắt; có thể cần nhấn nút nguồn và mở khóa trực tiếp trên thiết bị. Tiếp tục?",
                "Host này chưa hỗ trợ thao tác nguồn Android. Hãy cập nhật ứng dụng và bật Trợ năng.",
                "Android đã chấp nhận yêu cầu nguồn.",
                "Android không chấp nhận thao tác. Kiểm tra Trợ năng và chính sách thiết bị."};
            default -> values = new String[]{"Device power", "Open power menu", "Sleep / lock screen",
                "Choose Shutdown or Restart in Android's power menu if the device permits it. Shutdown disconnects the session; Acme Remote cannot turn a powered-off device back on. Continue?",
                "Lock and turn off the screen. The connection may be interrupted; waking and unlocking may require the physical power button at the device. Continue?",
                "This Host does not advertise Android power actions. Update the app and enable Accessibility.",
                "Android accepted the power-action request.",
                "Android did not accept the power action. Check Accessibility and device policy."};
        }
        // For example, SLEEP has ordinal 2, so "es" returns "Suspender / bloquear pantalla"; WAKE
        // (8) and WAKE_WARNING (9) would be past the end of these arrays, so they skip this
        // lookup.
        if (key != Key.WAKE && key != Key.WAKE_WARNING) return values[key.ordinal()];
        // Applies the same null-to-English rule and exact tag matching as the first switch, so a
        // language's wake text matches its other text.
        String[] wake = switch (language == null ? "en" : language) {
            case "zh-CN" -> new String[]{"唤醒屏幕", "唤醒仍在线的设备屏幕。不会解锁 Android，也不能将已关机的设备开机。设备策略可能阻止唤醒。继续？"};
            case "es" -> new String[]{"Activar pantalla", "Active la pantalla de un dispositivo que siga conectado. No desbloquea Android ni enciende un equipo apagado. Las políticas del dispositivo pueden impedirlo. ¿Continuar?"};
            case "ko" -> new String[]{"화면 깨우기", "온라인 상태인 기기의 화면을 깨웁니다. Android 잠금을 해제하거나 꺼진 기기의 전원을 켜지는 않습니다. 기기 정책에 따라 차단될 수 있습니다. 계속할까요?"};
            case "vi" -> new String[]{"Đánh thức màn hình", "Đánh thức màn hình của thiết bị vẫn đang trực tuyến. Không mở khóa Android hoặc bật thiết bị đã tắt nguồn. Chính sách thiết bị có thể ngăn thao tác này. Tiếp tục?"};
            default -> new String[]{"Wake screen", "Wake the screen of a device that is still online. This does not unlock Android or turn on a shut-down device. Device policy may prevent waking. Continue?"};
        };
        // Index 0 is the short label and index 1 the confirmation warning.
        return key == Key.WAKE ? wake[0] : wake[1];
    }
}
