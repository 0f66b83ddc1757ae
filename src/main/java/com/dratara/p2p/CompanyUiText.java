/*
 * Supplies localized labels, help text and messages for a company management screen, picking a
 * language by the prefix of a language tag. Four parallel string tables hold English, Chinese,
 * Spanish and Korean, while Vietnamese comes from a separate switch. text sends a Key to one of
 * three tables by its ordinal, so each table row must stay in exact Key declaration order. code
 * turns raw status, role and permission codes into display text by reusing text, emptyKey picks
 * the empty-list message for a named section, and matches performs the case-insensitive substring
 * test behind list search. All state is immutable static arrays, so calls need no ordering.
 */
package com.dratara.p2p;

import java.util.Locale;

/**
 * In all three tables, row 0 is English, row 1 Chinese, row 2 Spanish and row 3 Korean; Vietnamese
 * never appears in the arrays.
 */
public final class CompanyUiText {

    /**
     * Declaration order carries meaning. Ordinals 0 to 43 (TITLE to CONNECT) index WORDS, 44 to 51
     * (OVERVIEW to EMPTY_SETUP) index GUIDE, and 52 to 73 (SEARCH to GET_STARTED) index
     * WORKSPACE_TEXT. Inserting or reordering a constant shifts every later lookup. A new key also
     * needs a string in each row of its table and a case in the Vietnamese switch. The constant
     * names double as the code values that code resolves through Key.valueOf.
     */
    public enum Key {
        TITLE, CREATE, REFRESH, DEVICES, MEMBERS,
        INVITATIONS, ACTIVITY, GRANTS, INVITE, REMOVE, ACCEPT, DECLINE,
        ASSIGN, UNASSIGN, GRANT, REVOKE, NAME, EMAIL, ROLE, ID, PERMISSIONS,
        STATUS, OWNER, ADMIN, TECHNICIAN, VIEWER, VIEW, CONTROL, FILES, MANAGE,
        SIGN_IN, EMPTY, BUSY, DONE, SELECT, CONFIRM, ASSIGN_WARNING,
        UNASSIGN_WARNING, MEMBER_WARNING, REVOKE_WARNING,
        CLOSE, ERROR, NOTE, CONNECT,
        OVERVIEW, PURPOSE, DEVICE_HELP, MEMBER_HELP, ACCESS_HELP,
        ACTIVITY_HELP, OWNER_ONLY, EMPTY_SETUP, SEARCH, CLEAR,
        NO_RESULTS, EMPTY_DEVICES, EMPTY_MEMBERS, EMPTY_GRANTS,
        EMPTY_INVITATIONS, EMPTY_ACTIVITY, WORKSPACE, SECTION, ITEMS,
        SELECT_ACTION, INVITE_HELP, ROLE_HELP, DEVICE_NAME, WHEN, EVENT,
        PERSON, TARGET, MORE, CANCEL_INVITE, GET_STARTED
    }

    /**
     * Each of the four rows holds 44 strings, one per key from TITLE (ordinal 0) to CONNECT
     * (ordinal 43), read directly as WORDS[row][ordinal]. A missing string shifts every later
     * label in that row and makes the last key throw ArrayIndexOutOfBoundsException for that
     * language.
     */
    private static final String[][] WORDS = {
        {"Companies", "Create company", "Refresh", "Devices", "Members",
         "Invitations", "Activity", "Device access", "Invite member",
         "Remove member / cancel invite", "Accept", "Decline", "Add owned device", "Remove from company",
         "Grant access", "Revoke access", "Company name", "Email", "Role",
         "Device ID", "Permissions", "Status", "Owner", "Administrator",
         "Technician", "Viewer", "View screen", "Control", "File transfer",
         "Manage access", "Sign in to manage companies.", "Nothing here yet.", "Working…",
         "Saved", "Select an item first.", "Confirm", "Add the selected devices you own to this company? Their device IDs and keys stay the same. A device in another company requires a separately approved transfer.",
         "Remove this Host from this company? Company access will be revoked. This does not delete the device or transfer it to another company.",
         "Remove this member or cancel this invitation? Their company device grants will be revoked.",
         "Revoke this member's access to this device?", "Close",
         "Unable to complete request",
         "Invite a registered Front Support account. Membership alone does not grant device access. Owners manage invitations and device grants.",
         "Connect"},
        {"公司", "创建公司", "刷新", "设备", "成员",
         "邀请", "活动", "设备权限", "邀请成员", "移除成员 / 取消邀请", "接受", "拒绝",
         "添加自有设备", "从公司移除", "授予权限", "撤销权限",
         "公司名称", "电子邮箱", "角色", "设备 ID", "权限", "状态", "所有者", "管理员", "技术人员",
         "查看者", "查看屏幕", "控制", "文件传输", "管理权限",
         "请登录以管理公司。", "暂无内容。", "处理中…", "已保存",
         "请先选择一项。", "确认",
         "将所选自有设备添加到此公司？设备 ID 和密钥保持不变。属于其他公司的设备需要单独批准转移。",
         "从此公司移除此主机？公司访问权限将被撤销。这不会删除设备或将其转移到其他公司。",
         "移除成员或取消邀请？该成员的公司设备权限将被撤销。",
         "撤销该成员对此设备的权限？", "关闭", "无法完成请求",
         "邀请已注册的 Front Support 账户。加入公司不会自动获得设备权限。所有者管理邀请和设备权限。",
         "连接"},
        {"Empresas", "Crear empresa", "Actualizar", "Dispositivos", "Miembros",
         "Invitaciones", "Actividad", "Acceso a dispositivos", "Invitar miembro",
         "Eliminar miembro / cancelar invitación", "Aceptar", "Rechazar",
         "Añadir dispositivo propio", "Retirar de la empresa", "Conceder acceso",
         "Revocar acceso", "Nombre de empresa", "Correo", "Rol",
         "ID del dispositivo", "Permisos", "Estado", "Propietario", "Administrador",
         "Técnico", "Observador", "Ver pantalla", "Controlar", "Transferir archivos",
         "Administrar acceso", "Inicia sesión para administrar empresas.", "Todavía no hay elementos.",
         "Procesando…", "Guardado", "Selecciona un elemento.", "Confirmar",
         "¿Añadir los dispositivos propios seleccionados a esta empresa? Sus ID y claves no cambian. Un dispositivo de otra empresa requiere una transferencia aprobada por separado.",
         "¿Retirar este Host de esta empresa? Se revocará el acceso de la empresa. No se elimina el dispositivo ni se transfiere a otra empresa.",
         "¿Eliminar este miembro o cancelar su invitación? Se revocarán sus permisos de dispositivos de empresa.",
         "¿Revocar el acceso de este miembro al dispositivo?", "Cerrar",
         "No se pudo completar la solicitud",
         "Invita a una cuenta registrada de Front Support. La membresía no concede acceso a dispositivos. El propietario administra invitaciones y permisos.",
         "Conectar"},
        {"회사", "회사 만들기", "새로 고침", "기기", "구성원", "초대", "활동",
         "기기 접근", "구성원 초대", "구성원 삭제 / 초대 취소", "수락", "거절",
         "소유 기기 추가", "회사에서 제거", "접근 권한 부여", "접근 권한 취소",
         "회사 이름", "이메일", "역할", "기기 ID", "권한", "상태", "소유자",
         "관리자", "기술자", "뷰어", "화면 보기", "제어", "파일 전송", "접근 관리",
         "회사를 관리하려면 로그인하세요.", "아직 항목이 없습니다.", "처리 중…",
         "저장됨", "먼저 항목을 선택하세요.", "확인",
         "선택한 소유 기기를 이 회사에 추가할까요? 기기 ID와 키는 그대로 유지됩니다. 다른 회사의 기기는 별도로 승인된 이전이 필요합니다.",
         "이 Host를 이 회사에서 제거할까요? 회사 접근 권한이 취소됩니다. 기기는 삭제되거나 다른 회사로 이전되지 않습니다.",
         "구성원을 삭제하거나 초대를 취소할까요? 회사 기기 권한이 취소됩니다.",
         "이 기기에 대한 구성원의 접근 권한을 취소할까요?", "닫기", "요청을 완료할 수 없습니다",
         "등록된 Front Support 계정을 초대하세요. 가입만으로 기기 권한이 부여되지 않습니다. 소유자가 초대와 기기 권한을 관리합니다.",
         "연결"}
    };

    /**
     * Eight strings per row for OVERVIEW through EMPTY_SETUP, read at ordinal minus 44; for
     * example PURPOSE (ordinal 45) reads column 1.
     */
    private static final String[][] GUIDE = {
        {"Overview",
         "Assigned Hosts use approved company workspaces. Keep business devices, team members and their access together. Attended Guest sessions remain separate; existing saved records are preserved.",
         "Add devices you own, then connect to the devices your role allows.",
         "Invite colleagues using their own Front Support email accounts. Review active members and pending invitations.",
         "Choose which person can view, control or transfer files to each company device. Joining a company alone does not grant device access.",
         "Review who changed company membership and device access.",
         "Only the company owner can manage this section.",
         "Create a company to get started, or open Invitations to join an existing team."},
        {"概览",
         "已分配的主机使用已批准的公司工作区，集中管理业务设备、团队成员和访问权限。有人值守的访客会话保持独立，现有已保存记录会保留。",
         "添加您拥有的设备，然后连接您有权限访问的设备。",
         "使用同事各自的 Front Support 邮箱邀请他们，查看成员和待接受的邀请。",
         "分别授予每个人查看、控制或文件传输权限。加入公司不会自动获得设备权限。",
         "查看公司成员和设备权限的变更记录。",
         "此部分仅限公司所有者管理。",
         "创建公司，或打开邀请加入现有团队。"},
        {"Resumen",
         "Los Hosts asignados usan espacios de empresas aprobadas. Reúne dispositivos, miembros y permisos. Las sesiones de invitado atendidas permanecen separadas y se conservan los registros guardados.",
         "Añade dispositivos propios y conecta con los que tienes permiso para usar.",
         "Invita a compañeros con sus propias cuentas de Front Support. Revisa miembros e invitaciones pendientes.",
         "Elige quién puede ver, controlar o transferir archivos a cada dispositivo. Pertenecer a la empresa no concede acceso por sí solo.",
         "Revisa cambios de miembros y permisos de dispositivos.",
         "Solo el propietario puede administrar esta sección.",
         "Crea una empresa o abre Invitaciones para unirte a un equipo."},
        {"개요",
         "배정된 Host는 승인된 회사 작업 공간을 사용합니다. 업무용 기기, 구성원 및 접근 권한을 함께 관리합니다. 담당자가 있는 게스트 세션은 별도로 유지되며 기존 저장 기록은 보존됩니다.",
         "소유한 기기를 추가하고 권한이 있는 기기에 연결하세요.",
         "각자의 Front Support 이메일 계정으로 동료를 초대하고 구성원과 대기 중인 초대를 확인하세요.",
         "각 기기를 보고 제어하거나 파일을 전송할 수 있는 사람을 지정하세요. 회사 가입만으로 접근 권한이 부여되지는 않습니다.",
         "회사 구성원 및 기기 접근 권한 변경 기록을 확인하세요.",
         "이 섹션은 회사 소유자만 관리할 수 있습니다.",
         "회사를 만들거나 초대를 열어 기존 팀에 가입하세요."}
    };

    /**
     * Twenty-two strings per row for SEARCH through GET_STARTED, read at ordinal minus 52; for
     * example CLEAR (53) reads column 1 and GET_STARTED (73) reads column 21.
     */
    private static final String[][] WORKSPACE_TEXT = {
        {"Search this list", "Clear",
         "No matches. Try another name, email or device ID.",
         "No company devices yet. The owner can add an owned device here.",
         "No members to show.",
         "No device access has been shared yet. Select a device in Devices, then choose Grant access.",
         "No invitations waiting for you. Invitations you send appear under Members.",
         "No activity to show yet.", "Company workspace", "Section", "shown",
         "Select a row to see available actions.",
         "Use your colleague's registered Front Support email. They accept the invitation in Companies.",
         "Viewer: view only. Technician: control and files when granted. Administrator: can manage access when granted. Only the owner manages members. Device access is assigned separately.",
         "Device name", "When", "Event", "Changed by", "Member / target", "More",
         "Cancel invitation", "Set up your team"},
        {"搜索此列表", "清除",
         "没有匹配结果。请尝试其他名称、邮箱或设备 ID。",
         "暂无公司设备。所有者可在此添加自有设备。",
         "暂无成员。",
         "尚未共享设备权限。在设备列表中选择设备，然后选择授予权限。",
         "没有待您接受的邀请。您发出的邀请显示在成员中。",
         "暂无活动记录。", "公司工作区", "部分", "项显示",
         "选择一行以查看可用操作。",
         "使用同事已注册的 Front Support 邮箱。同事在公司页面接受邀请。",
         "查看者仅可查看；技术人员获授权后可控制和传输文件；管理员获授权后可管理权限。仅所有者管理成员。设备权限需单独分配。",
         "设备名称", "时间", "事件", "操作人", "成员 / 对象", "更多", "取消邀请",
         "设置您的团队"},
        {"Buscar en esta lista", "Limpiar",
         "Sin coincidencias. Prueba otro nombre, correo o ID.",
         "Aún no hay dispositivos. El propietario puede añadir uno propio aquí.",
         "No hay miembros que mostrar.",
         "Aún no hay acceso compartido. Selecciona un dispositivo en Dispositivos y elige Conceder acceso.",
         "No tienes invitaciones pendientes. Las que envías aparecen en Miembros.",
         "Aún no hay actividad.", "Espacio de empresa", "Sección", "mostrados",
         "Selecciona una fila para ver sus acciones.",
         "Usa el correo registrado de tu compañero en Front Support. La invitación se acepta en Empresas.",
         "Observador: solo ver. Técnico: control y archivos si se autorizan. Administrador: gestiona acceso si se autoriza. Solo el propietario gestiona miembros. El acceso se asigna por separado.",
         "Nombre del dispositivo", "Fecha", "Evento", "Modificado por", "Miembro / destino", "Más",
         "Cancelar invitación", "Configura tu equipo"},
        {"목록 검색", "지우기",
         "검색 결과가 없습니다. 다른 이름, 이메일 또는 기기 ID를 입력하세요.",
         "아직 회사 기기가 없습니다. 소유자가 소유 기기를 추가할 수 있습니다.",
         "표시할 구성원이 없습니다.",
         "아직 공유된 기기 권한이 없습니다. 기기에서 항목을 선택한 후 접근 권한 부여를 선택하세요.",
         "받은 초대가 없습니다. 보낸 초대는 구성원에 표시됩니다.",
         "아직 활동이 없습니다.", "회사 작업 공간", "섹션", "표시됨",
         "행을 선택하면 가능한 작업이 표시됩니다.",
         "동료가 등록한 Front Support 이메일을 사용하세요. 동료는 회사 화면에서 초대를 수락합니다.",
         "뷰어: 보기 전용. 기술자: 허용된 제어 및 파일 전송. 관리자: 허용된 접근 관리. 소유자만 구성원을 관리합니다. 기기 권한은 별도로 부여합니다.",
         "기기 이름", "시간", "이벤트", "변경한 사람",
         "구성원 / 대상", "더 보기", "초대 취소",
         "팀 설정"}
    };

    /**
     * Returns the string for key in the requested language. The prefix match is case-sensitive, so
     * zh-CN and zh-TW both get row 1, while null, en-US, fr or an upper-case ZH fall back to the
     * English row 0. Vietnamese is tested first and never reaches the arrays.
     */
    public static String text(String language, Key key) {
        if (language != null && language.startsWith("vi")) return vietnamese(key);
        int index = language != null && language.startsWith("zh") ? 1
                : language != null && language.startsWith("es") ? 2
                : language != null && language.startsWith("ko") ? 3 : 0;
        // Keys from SEARCH and from OVERVIEW onward live in separate tables, indexed relative to their first key
        if (key.ordinal() >= Key.SEARCH.ordinal()) {
            // Example: CLEAR with language es reads WORKSPACE_TEXT[2][53 - 52], the Spanish clear
            // label in column 1.
            return WORKSPACE_TEXT[index][key.ordinal() - Key.SEARCH.ordinal()];
        }
        // This test must come after the SEARCH branch, because every workspace key also has an
        // ordinal at or above OVERVIEW. Reversing the two tests would send workspace keys into
        // GUIDE and index past its eight columns.
        if (key.ordinal() >= Key.OVERVIEW.ordinal()) {
            return GUIDE[index][key.ordinal() - Key.OVERVIEW.ordinal()];
        }
        // Reached only for ordinals 0 to 43, which is exactly the width of each WORDS row.
        return WORDS[index][key.ordinal()];
    }

    /**
     * A switch expression over the enum with no default, so the compiler rejects it whenever a Key
     * constant lacks a case. It takes no language because text calls it only for tags starting
     * with vi.
     */
    private static String vietnamese(Key key) {
        return switch (key) {
            case TITLE -> "Công ty"; case CREATE -> "Tạo công ty"; case REFRESH -> "Làm mới";
            case DEVICES -> "Thiết bị"; case MEMBERS -> "Thành viên"; case INVITATIONS -> "Lời mời";
            case ACTIVITY -> "Hoạt động"; case GRANTS -> "Quyền truy cập thiết bị";
            case INVITE -> "Mời thành viên"; case REMOVE -> "Xóa thành viên / hủy lời mời";
            case ACCEPT -> "Chấp nhận"; case DECLINE -> "Từ chối";
            case ASSIGN -> "Thêm thiết bị sở hữu"; case UNASSIGN -> "Gỡ khỏi công ty";
            case GRANT -> "Cấp quyền"; case REVOKE -> "Thu hồi quyền";
            case NAME -> "Tên công ty"; case EMAIL -> "Email"; case ROLE -> "Vai trò";
            case ID -> "ID thiết bị"; case PERMISSIONS -> "Quyền"; case STATUS -> "Trạng thái";
            case OWNER -> "Chủ sở hữu"; case ADMIN -> "Quản trị viên"; case TECHNICIAN -> "Kỹ thuật viên";
            case VIEWER -> "Người xem"; case VIEW -> "Xem màn hình"; case CONTROL -> "Điều khiển";
            case FILES -> "Truyền tệp"; case MANAGE -> "Quản lý truy cập";
            case SIGN_IN -> "Đăng nhập để quản lý công ty."; case EMPTY -> "Chưa có mục nào.";
            case BUSY -> "Đang xử lý…"; case DONE -> "Đã lưu"; case SELECT -> "Chọn một mục trước.";
            case CONFIRM -> "Xác nhận";
            case ASSIGN_WARNING -> "Thêm các thiết bị sở hữu đã chọn vào công ty này? ID và khóa thiết bị giữ nguyên. Thiết bị thuộc công ty khác cần được duyệt chuyển riêng.";
            case UNASSIGN_WARNING -> "Gỡ Host khỏi công ty này? Quyền công ty sẽ bị thu hồi. Không xóa thiết bị hay chuyển sang công ty khác.";
            case MEMBER_WARNING -> "Xóa thành viên hoặc hủy lời mời? Quyền thiết bị công ty của họ sẽ bị thu hồi.";
            case REVOKE_WARNING -> "Thu hồi quyền của thành viên đối với thiết bị này?";
            case CLOSE -> "Đóng"; case ERROR -> "Không thể hoàn tất yêu cầu";
            case NOTE -> "Mời tài khoản Front Support đã đăng ký. Tư cách thành viên không tự cấp quyền thiết bị. Chủ sở hữu quản lý lời mời và quyền.";
            case CONNECT -> "Kết nối";
            case OVERVIEW -> "Tổng quan";
            case PURPOSE -> "Host đã gán sử dụng không gian công ty được duyệt. Quản lý thiết bị, thành viên và quyền truy cập cùng nhau. Phiên khách có người hỗ trợ vẫn riêng biệt; giữ nguyên bản ghi đã lưu.";
            case DEVICE_HELP -> "Thêm thiết bị bạn sở hữu, rồi kết nối với thiết bị mà vai trò của bạn cho phép.";
            case MEMBER_HELP -> "Mời đồng nghiệp bằng tài khoản email Front Support riêng. Xem thành viên và lời mời đang chờ.";
            case ACCESS_HELP -> "Chọn người được xem, điều khiển hoặc truyền tệp trên từng thiết bị. Chỉ tham gia công ty không tự cấp quyền thiết bị.";
            case ACTIVITY_HELP -> "Xem ai đã thay đổi thành viên và quyền truy cập thiết bị.";
            case OWNER_ONLY -> "Chỉ chủ sở hữu công ty có thể quản lý mục này.";
            case EMPTY_SETUP -> "Tạo công ty để bắt đầu hoặc mở Lời mời để tham gia nhóm hiện có.";
            case SEARCH -> "Tìm trong danh sách";
            case CLEAR -> "Xóa";
            case NO_RESULTS -> "Không có kết quả. Thử tên, email hoặc ID khác.";
            case EMPTY_DEVICES -> "Chưa có thiết bị công ty. Chủ sở hữu có thể thêm thiết bị tại đây.";
            case EMPTY_MEMBERS -> "Không có thành viên để hiển thị.";
            case EMPTY_GRANTS -> "Chưa chia sẻ quyền thiết bị. Chọn thiết bị trong mục Thiết bị rồi chọn Cấp quyền.";
            case EMPTY_INVITATIONS -> "Không có lời mời đang chờ. Lời mời bạn gửi nằm trong mục Thành viên.";
            case EMPTY_ACTIVITY -> "Chưa có hoạt động.";
            case WORKSPACE -> "Không gian công ty"; case SECTION -> "Mục"; case ITEMS -> "đang hiển thị";
            case SELECT_ACTION -> "Chọn một hàng để xem thao tác có thể thực hiện.";
            case INVITE_HELP -> "Dùng email Front Support đã đăng ký của đồng nghiệp. Họ chấp nhận lời mời trong mục Công ty.";
            case ROLE_HELP -> "Người xem: chỉ xem. Kỹ thuật viên: điều khiển và tệp khi được cấp quyền. Quản trị viên: quản lý truy cập khi được cấp quyền. Chỉ chủ sở hữu quản lý thành viên. Quyền thiết bị được cấp riêng.";
            case DEVICE_NAME -> "Tên thiết bị"; case WHEN -> "Thời gian"; case EVENT -> "Sự kiện";
            case PERSON -> "Người thay đổi"; case TARGET -> "Thành viên / đối tượng";
            case MORE -> "Thêm"; case CANCEL_INVITE -> "Hủy lời mời"; case GET_STARTED -> "Thiết lập nhóm";
        };
    }

    /**
     * Translates a raw code from data, such as a member status, permission name or activity event,
     * into display text. A null language is treated as English and a null value yields an empty
     * string. ROLE is special-cased to an event phrase (Role changed) rather than the Role column
     * label that Key.ROLE would give through text.
     */
    public static String code(String language, String value) {
        if (language == null) language = "en";
        if (value == null) return "";
        if (value.equals("ROLE"))
            return language.startsWith("zh") ? "角色已更改"
                    : language.startsWith("es") ? "Rol cambiado"
                    : language.startsWith("ko") ? "역할 변경"
                    : language.startsWith("vi") ? "Đã thay đổi vai trò" : "Role changed";
        // Vietnamese must be handled before the general ACTIVE and INVITED chains below, which
        // have no vi branch and would fall through to English.
        if (language.startsWith("vi") && value.equals("ACTIVE")) return "Đang hoạt động";
        if (language.startsWith("vi") && value.equals("INVITED")) return "Đang chờ chấp nhận";
        if (value.equals("ACTIVE"))
            return language.startsWith("zh") ? "有效"
                    : language.startsWith("es") ? "Activo"
                    : language.startsWith("ko") ? "활성" : "Active";
        if (value.equals("INVITED"))
            return language.startsWith("zh") ? "等待接受"
                    : language.startsWith("es") ? "Invitación pendiente"
                    : language.startsWith("ko") ? "초대 대기" : "Invited";
        // Permission codes whose names differ from their Key constants are renamed here. Any other
        // value is tried unchanged as a Key name, so codes such as OWNER or VIEWER resolve to the
        // role labels.
        String key = switch (value) {
            case "REMOTE_CONTROL" -> "CONTROL";
            case "FILE_TRANSFER" -> "FILES";
            case "MANAGE_ACCESS" -> "MANAGE";
            default -> value;
        };
        // Key.valueOf needs an exact, case-sensitive name. An unknown or lower-case code such as
        // owner throws and is shown as the raw value instead. Example: FILE_TRANSFER with es
        // becomes FILES and returns WORDS[2][28], the Spanish file-transfer label.
        try { return text(language, Key.valueOf(key)); }
        catch (IllegalArgumentException ignored) { return value; }
    }

    /**
     * Maps a section id to its empty-list message key by exact, case-sensitive match. Any other
     * id, including activity or an unrecognised name, yields EMPTY_ACTIVITY. A null section throws
     * NullPointerException, because a String switch without a null case rejects null.
     */
    public static Key emptyKey(String section) {
        return switch (section) {
            case "devices" -> Key.EMPTY_DEVICES;
            case "members" -> Key.EMPTY_MEMBERS;
            case "grants" -> Key.EMPTY_GRANTS;
            case "invitations" -> Key.EMPTY_INVITATIONS;
            default -> Key.EMPTY_ACTIVITY;
        };
    }

    /**
     * Returns true when the query is null, empty or whitespace-only, so an empty search box keeps
     * every row. Otherwise it returns true when any non-null value's toString contains the query
     * as a substring, ignoring case. Example: the query " Lab " becomes lab and matches a value
     * Lab-PC-02.
     */
    public static boolean matches(String query, Iterable<?> values) {
        String needle = query == null ? "" : query.strip()
                .toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return true;
        // A null values iterable throws NullPointerException here, but only when the query is not
        // blank, since the early return skips the loop.
        for (Object value : values) {
            if (value != null && value.toString().toLowerCase(Locale.ROOT)
                    .contains(needle)) return true;
        }
        // Also reached when values is empty and the query is not blank.
        return false;
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private CompanyUiText() { }
}
