/*
 * Returns fixed bulk-move text for a language tag and key. Tags match by prefix, so "zh-TW" gets
 * Chinese and "es-MX" Spanish; any other tag gets English.
 */
package com.dratara.p2p;

/** User-visible bulk-move copy. */
public final class BulkMoveText {
    /**
     * Each ordinal is a column index into every row of TEXT and into VI, which all hold eight
     * strings in this order.
     */
    public enum Key { MOVE, SELECT, FOLDER, UNGROUPED, WORKING, DONE, FAILED, EMPTY }
    private BulkMoveText() { }

    /**
     * The language must be non-null, since startsWith is called on it directly. Vietnamese is
     * checked first and read from its own array; other tags pick TEXT row 0 English, 1 Chinese, 2
     * Spanish or 3 Korean.
     */
    public static String text(String language, Key key) {
        if (language.startsWith("vi")) return VI[key.ordinal()];
        return TEXT[language.startsWith("zh") ? 1 : language.startsWith("es") ? 2 : language.startsWith("ko") ? 3 : 0][key.ordinal()];
    }

    private static final String[][] TEXT = {
        {"Move devices to folder", "Select devices from this page", "Choose folder", "Ungrouped", "Moving selected devices…",
            "Selected devices moved.", "Move was not confirmed. Refresh the list before retrying.", "Select at least one device."},
        {"将设备移至文件夹", "从当前页选择设备", "选择文件夹", "未分组", "正在移动所选设备…", "所选设备已移动。", "移动未确认，请刷新列表后重试。", "请至少选择一台设备。"},
        {"Mover dispositivos a carpeta", "Seleccionar dispositivos de esta página", "Elegir carpeta", "Sin grupo", "Moviendo dispositivos…", "Dispositivos movidos.", "No se confirmó el movimiento. Actualiza la lista antes de reintentar.", "Selecciona al menos un dispositivo."},
        {"기기를 폴더로 이동", "현재 페이지에서 기기 선택", "폴더 선택", "그룹 없음", "선택한 기기 이동 중…", "선택한 기기가 이동되었습니다.", "이동이 확인되지 않았습니다. 목록을 새로 고친 후 다시 시도하세요.", "기기를 하나 이상 선택하세요."}
    };

    private static final String[] VI = {"Chuyển thiết bị vào thư mục", "Chọn thiết bị trên trang này", "Chọn thư mục", "Chưa phân nhóm", "Đang di chuyển thiết bị đã chọn…", "Đã di chuyển các thiết bị.", "Chưa xác nhận việc di chuyển. Làm mới danh sách trước khi thử lại.", "Chọn ít nhất một thiết bị."};
}
