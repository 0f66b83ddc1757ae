/*
 * Supplies the company-folder screen's interface strings in five languages. `text` turns a locale
 * tag into a column index and uses the key's ordinal as the row index. Rows and `Key` constants
 * are paired only by position, so both lists must keep the same order and length. The columns are
 * English, Chinese, Spanish, Korean and Vietnamese, with English as the fallback.
 */
package com.dratara.controller;

import java.util.Locale;

final class CompanyFolderText {
    /**
     * Each constant's ordinal is its row in `ROWS`. There are 19 constants and 19 rows, so
     * inserting or reordering a constant without moving its row returns the wrong text, and an
     * extra constant throws `ArrayIndexOutOfBoundsException`.
     */
    enum Key {
        TITLE, ALL, UNFILED, CHECKING, NOTE, UNAVAILABLE, CREATE, RENAME, DELETE, NAME,
        DELETE_CONFIRM, MOVE, DESTINATION, SAVING, SAVED, UNCERTAIN, INVALID, REFRESH,
        SELECTION
    }

    /**
     * Each row must hold exactly five entries in the column order English, Chinese, Spanish,
     * Korean, Vietnamese, because `text` indexes columns 0 to 4 directly.
     */
    private static final String[][] ROWS = {
        {"Company folders", "公司文件夹", "Carpetas de la empresa", "회사 폴더", "Thư mục công ty"},
        {"All folders", "所有文件夹", "Todas las carpetas", "모든 폴더", "Tất cả thư mục"},
        {"Unfiled", "未分组", "Sin carpeta", "미분류", "Chưa có thư mục"},
        {"Checking company folders…", "正在验证公司文件夹…", "Verificando carpetas de la empresa…",
            "회사 폴더 확인 중…", "Đang xác minh thư mục công ty…"},
        {"Folders organize company devices only. Access still follows current company permissions.",
            "文件夹仅整理公司设备。访问仍由当前公司权限决定。",
            "Las carpetas solo organizan dispositivos de la empresa. El acceso depende de los permisos actuales.",
            "폴더는 회사 기기만 정리합니다. 접근은 현재 회사 권한에 따릅니다.",
            "Thư mục chỉ sắp xếp thiết bị công ty. Quyền truy cập vẫn theo quyền công ty hiện tại."},
        {"Company folders could not be verified. Refresh company devices; the server may need an update.",
            "无法验证公司文件夹。请刷新公司设备；服务器可能需要更新。",
            "No se pudieron verificar las carpetas. Actualice los dispositivos de la empresa; el servidor puede necesitar una actualización.",
            "회사 폴더를 확인하지 못했습니다. 회사 기기를 새로 고침하세요. 서버 업데이트가 필요할 수 있습니다.",
            "Không thể xác minh thư mục công ty. Làm mới thiết bị công ty; máy chủ có thể cần cập nhật."},
        {"New folder", "新建文件夹", "Nueva carpeta", "새 폴더", "Thư mục mới"},
        {"Rename folder", "重命名文件夹", "Renombrar carpeta", "폴더 이름 변경", "Đổi tên thư mục"},
        {"Delete folder", "删除文件夹", "Eliminar carpeta", "폴더 삭제", "Xóa thư mục"},
        {"Folder name (1–80 characters)", "文件夹名称（1–80 个字符）", "Nombre (1–80 caracteres)",
            "폴더 이름(1–80자)", "Tên thư mục (1–80 ký tự)"},
        {"Delete this folder? Devices remain in the company with the same access.",
            "删除此文件夹？设备仍属于公司，访问权限不变。",
            "¿Eliminar esta carpeta? Los dispositivos conservan la empresa y sus permisos.",
            "폴더를 삭제할까요? 기기는 회사와 동일한 접근 권한을 유지합니다.",
            "Xóa thư mục này? Thiết bị vẫn thuộc công ty với quyền truy cập như cũ."},
        {"Move selected devices", "移动所选设备", "Mover dispositivos seleccionados",
            "선택한 기기 이동", "Chuyển thiết bị đã chọn"},
        {"Destination folder", "目标文件夹", "Carpeta de destino", "대상 폴더", "Thư mục đích"},
        {"Saving folder change…", "正在保存文件夹更改…", "Guardando cambio…",
            "폴더 변경 저장 중…", "Đang lưu thay đổi…"},
        {"Folder change confirmed. Refreshing company devices.", "已确认文件夹更改。正在刷新公司设备。",
            "Cambio confirmado. Actualizando dispositivos.", "변경이 확인되었습니다. 회사 기기를 새로 고칩니다.",
            "Đã xác nhận. Đang làm mới thiết bị công ty."},
        {"The change could not be confirmed. Refresh before trying again; do not repeat it automatically.",
            "无法确认更改。请先刷新再重试；不要自动重复请求。",
            "No se pudo confirmar. Actualice antes de intentarlo de nuevo; no se repite automáticamente.",
            "변경을 확인하지 못했습니다. 다시 시도하기 전에 새로 고침하세요. 자동 반복하지 않습니다.",
            "Không thể xác nhận. Làm mới trước khi thử lại; không tự động lặp lại."},
        {"Use a name of 1–80 characters, or select 1–100 devices that you can manage.",
            "请输入 1–80 个字符的名称，或选择 1–100 个您可管理的设备。",
            "Use un nombre de 1–80 caracteres o seleccione 1–100 dispositivos administrables.",
            "1–80자의 이름을 사용하거나 관리 가능한 기기 1–100개를 선택하세요.",
            "Dùng tên 1–80 ký tự hoặc chọn 1–100 thiết bị bạn có thể quản lý."},
        {"Refresh company devices", "刷新公司设备", "Actualizar dispositivos",
            "회사 기기 새로 고침", "Làm mới thiết bị công ty"},
        {"Select up to 100 device rows. Only devices you can manage may be moved.",
            "最多选择 100 行设备。仅可移动您有管理权限的设备。",
            "Seleccione hasta 100 filas. Solo puede mover dispositivos que administra.",
            "최대 100개의 기기 행을 선택하세요. 관리 가능한 기기만 이동할 수 있습니다.",
            "Chọn tối đa 100 dòng thiết bị. Chỉ chuyển thiết bị bạn có thể quản lý."},
    };

    /**
     * No instances are created; the class only serves static lookups.
     */
    private CompanyFolderText() {
    }

    static String text(String locale, Key key) {
        // A null locale falls back to English. Lowercasing with `Locale.ROOT` makes "ZH-CN" match
        // "zh" without depending on the JVM default locale.
        String language = locale == null ? "en" : locale.toLowerCase(Locale.ROOT);
        // Only the language prefix counts, so "es-MX" gives 2 and "zh_TW" gives 1, while "fr",
        // "de-DE" or an empty string give 0 (English).
        int index = language.startsWith("zh") ? 1 : language.startsWith("es") ? 2 :
                language.startsWith("ko") ? 3 : language.startsWith("vi") ? 4 : 0;
        // For example, `text("ko-KR", Key.DELETE)` reads `ROWS[8][3]`, which is the Korean "Delete
        // folder".
        return ROWS[key.ordinal()][index];
    }
}
