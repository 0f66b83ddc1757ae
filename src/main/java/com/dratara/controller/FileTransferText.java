/*
 * Looks up localized user-interface strings for the file-transfer screen in English, Chinese,
 * Spanish, Korean or Vietnamese. The COPY table holds one row per language, and the Key enum's
 * declaration order gives the column index. text picks a row from the locale prefix and a column
 * from the key's ordinal. phase maps each transfer phase to its status key and then goes through
 * text.
 */
package com.dratara.controller;

import java.util.Locale;

final class FileTransferText {
    /**
     * Each row must hold exactly one string per Key constant, in the same order as the enum (37
     * entries today). Row order must also match the prefix checks in text: 0 English, 1 Chinese, 2
     * Spanish, 3 Korean, 4 Vietnamese. A missing entry shifts every later column or throws
     * ArrayIndexOutOfBoundsException for the last keys.
     */
    private static final String[][] COPY = {{"This computer", "Remote destination", "Name", "Size", "Modified",
        "Local folder", "Up", "Refresh", "Choose folder", "Upload", "Cancel transfer", "Connect device",
        "Not connected", "Remote device", "Files are saved to",
        "Remote browsing and download are not supported by this Host version.",
        "File upload is not authorized for this session.", "Choose a local folder to browse files.",
        "Loading local files…", "This folder is empty.",
        "This folder could not be opened. Check access or choose another folder.",
        "Showing the first 512 entries. Choose a more specific folder to see other files.", "Link — not followed",
        "Unavailable", "Select a local file to upload.", "Files must be 512 MiB or smaller.", "Ready to send",
        "Preparing file…", "Sending file…", "Waiting for the remote device to confirm saving…",
        "The remote device confirmed saving the file.", "The file transfer failed. Check the connection and try again.",
        "Transfer cancelled locally. A file already saved on the remote device is not removed.",
        "Saving was not confirmed. Check the remote device before sending again.", "Unknown", "File", "Folder"},
        {"此电脑", "远程保存位置", "名称", "大小", "修改时间", "本地文件夹", "上一级", "刷新", "选择文件夹", "上传", "取消传输", "连接设备",
        "未连接", "远程设备", "文件保存到", "此主机版本不支持远程文件浏览和下载。", "当前会话未授权文件上传。",
        "请选择本地文件夹以浏览文件。", "正在加载本地文件…", "此文件夹为空。", "无法打开此文件夹。请检查访问权限或选择其他文件夹。",
        "仅显示前 512 项。请选择更具体的文件夹以查看其他文件。", "链接 — 不访问", "不可用", "请选择要上传的本地文件。",
        "文件不得超过 512 MiB。", "准备发送", "正在准备文件…", "正在发送文件…", "正在等待远程设备确认保存…",
        "远程设备已确认保存文件。", "文件传输失败。请检查连接后重试。", "已在本地取消传输。远程设备上已保存的文件不会被删除。",
        "尚未确认保存。再次发送前请检查远程设备。", "未知", "文件", "文件夹"},
        {"Este equipo", "Destino remoto", "Nombre", "Tamaño", "Modificado", "Carpeta local", "Subir", "Actualizar",
        "Elegir carpeta", "Cargar", "Cancelar transferencia", "Conectar dispositivo", "Sin conexión",
        "Dispositivo remoto", "Los archivos se guardan en",
        "Esta versión del Host no admite explorar ni descargar archivos remotos.",
        "La carga de archivos no está autorizada en esta sesión.", "Elige una carpeta local para explorar archivos.",
        "Cargando archivos locales…", "Esta carpeta está vacía.", "No se pudo abrir esta carpeta. Revisa el acceso o elige otra.",
        "Se muestran las primeras 512 entradas. Elige una carpeta más específica para ver otros archivos.",
        "Enlace — no se sigue", "No disponible", "Selecciona un archivo local para cargar.", "El archivo no debe superar 512 MiB.",
        "Listo para enviar", "Preparando archivo…", "Enviando archivo…", "Esperando la confirmación de guardado del dispositivo remoto…",
        "El dispositivo remoto confirmó que guardó el archivo.", "La transferencia falló. Revisa la conexión e inténtalo de nuevo.",
        "Transferencia cancelada localmente. No se elimina un archivo ya guardado en el dispositivo remoto.",
        "No se confirmó el guardado. Revisa el dispositivo remoto antes de volver a enviar.", "Desconocido", "Archivo", "Carpeta"},
        {"이 컴퓨터", "원격 저장 위치", "이름", "크기", "수정 날짜", "로컬 폴더", "상위", "새로 고침", "폴더 선택", "업로드", "전송 취소",
        "기기 연결", "연결되지 않음", "원격 기기", "파일 저장 위치", "이 Host 버전은 원격 파일 탐색과 다운로드를 지원하지 않습니다.",
        "이 세션에서는 파일 업로드가 허용되지 않습니다.", "파일을 탐색할 로컬 폴더를 선택하세요.", "로컬 파일을 불러오는 중…", "빈 폴더입니다.",
        "폴더를 열 수 없습니다. 접근 권한을 확인하거나 다른 폴더를 선택하세요.", "처음 512개 항목만 표시합니다. 다른 파일을 보려면 더 구체적인 폴더를 선택하세요.",
        "링크 — 따라가지 않음", "사용 불가", "업로드할 로컬 파일을 선택하세요.", "파일은 512 MiB 이하여야 합니다.", "전송 준비됨",
        "파일 준비 중…", "파일 전송 중…", "원격 기기의 저장 확인을 기다리는 중…", "원격 기기가 파일 저장을 확인했습니다.",
        "파일 전송에 실패했습니다. 연결을 확인하고 다시 시도하세요.", "로컬에서 전송을 취소했습니다. 원격 기기에 이미 저장된 파일은 삭제되지 않습니다.",
        "저장을 확인하지 못했습니다. 다시 보내기 전에 원격 기기를 확인하세요.", "알 수 없음", "파일", "폴더"},
        {"Máy tính này", "Đích từ xa", "Tên", "Kích thước", "Đã sửa", "Thư mục cục bộ", "Lên", "Làm mới", "Chọn thư mục",
        "Tải lên", "Hủy truyền tệp", "Kết nối thiết bị", "Chưa kết nối", "Thiết bị từ xa", "Tệp được lưu vào",
        "Phiên bản Host này chưa hỗ trợ duyệt hoặc tải xuống tệp từ xa.", "Phiên này không được cấp quyền tải tệp lên.",
        "Chọn thư mục cục bộ để duyệt tệp.", "Đang tải danh sách tệp cục bộ…", "Thư mục này trống.",
        "Không thể mở thư mục này. Hãy kiểm tra quyền truy cập hoặc chọn thư mục khác.",
        "Hiển thị 512 mục đầu tiên. Chọn thư mục cụ thể hơn để xem các tệp khác.", "Liên kết — không truy cập", "Không khả dụng",
        "Chọn tệp cục bộ để tải lên.", "Tệp phải có kích thước không quá 512 MiB.", "Sẵn sàng gửi", "Đang chuẩn bị tệp…",
        "Đang gửi tệp…", "Đang chờ thiết bị từ xa xác nhận lưu…", "Thiết bị từ xa đã xác nhận lưu tệp.",
        "Truyền tệp thất bại. Hãy kiểm tra kết nối và thử lại.", "Đã hủy truyền tệp trên máy này. Tệp đã được lưu trên thiết bị từ xa sẽ không bị xóa.",
        "Chưa xác nhận lưu. Hãy kiểm tra thiết bị từ xa trước khi gửi lại.", "Không rõ", "Tệp", "Thư mục"}};

    /**
     * Declaration order is the column index into COPY, so a new constant must be inserted at the
     * same position in all five rows, and reordering constants silently swaps displayed texts.
     */
    enum Key {
        LOCAL, REMOTE, NAME, SIZE, MODIFIED, PATH, UP, REFRESH, CHOOSE, UPLOAD, CANCEL,
        CONNECT, DISCONNECTED, DEVICE, DESTINATION, NO_READ, DENIED, CHOOSE_HINT, LOADING, EMPTY,
        FAILED_LIST, TRUNCATED, LINK, OTHER, SELECT_HINT, TOO_LARGE, READY, PREPARING,
        SENDING, AWAITING, SAVED, FAILED, CANCELLED, UNCONFIRMED, UNKNOWN, FILE, FOLDER
    }

    private FileTransferText() {}

    static String text(String locale, Key key) {
        // A null locale falls back to English, and lowercasing with Locale.ROOT keeps the prefix
        // checks independent of the default locale's case rules.
        String value = locale == null ? "en" : locale.toLowerCase(Locale.ROOT);
        // Only the language prefix is checked, so "zh-TW" and "ZH_cn" both select row 1, while any
        // unmatched tag such as "fr-FR" falls through to row 0.
        int row = value.startsWith("zh") ? 1
            : value.startsWith("es") ? 2
            : value.startsWith("ko") ? 3 : value.startsWith("vi") ? 4 : 0;
        // Example: a "ko-KR" locale and Key.EMPTY (ordinal 19) give COPY[3][19], the Korean
        // empty-folder message.
        return COPY[row][key.ordinal()];
    }

    static String phase(String locale, FileTransferOperation.Phase phase) {
        // The switch expression has no default, so the compiler requires every Phase constant to
        // be covered and adding a phase forces a choice of key here.
        Key key = switch (phase) {
            case READY -> Key.READY;
            case PREPARING -> Key.PREPARING;
            case SENDING -> Key.SENDING;
            // The phase and key names differ here, so this case must be mapped by hand.
            case AWAITING_RECEIPT -> Key.AWAITING;
            case SAVED -> Key.SAVED;
            case FAILED -> Key.FAILED;
            case CANCELLED -> Key.CANCELLED;
            case UNCONFIRMED -> Key.UNCONFIRMED;
        };
        return text(locale, key);
    }
}
