/*
 * Supplies the help screen's localized strings and searches a fixed list of eight FAQ articles.
 * Strings come from a table: the language picks the row and the Key constant's position picks the
 * column, except for one key whose text comes from SessionHistoryText. Articles hold Key
 * references instead of text. Search therefore looks up each article's question, answer and
 * category label in the requested language, normalizes them the same way as the query, and keeps
 * the articles that contain every query term. All state is static and fixed at class load, so
 * calls need no particular order.
 */
package com.dratara.controller;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Localized copy and deterministic local help-center logic. */
final class HelpWorkspaceText {
    /**
     * Topic groups used both on articles and as the search filter. ALL is a wildcard for search
     * and no article is assigned to it. Every constant name here must also exist in Key, because
     * categoryKey finds the label by name. Renaming one here without renaming it in Key makes
     * Key.valueOf throw IllegalArgumentException.
     */
    enum Category { ALL, GETTING_STARTED, REMOTE_SUPPORT, FILE_TRANSFER, MEETINGS,
        ACCOUNT, SECURITY
    }

    /**
     * The order of these constants matters, because text reads COPY by ordinal. Each language row
     * must list exactly one string per constant, in this same order. For example, TITLE is ordinal
     * 0 and returns each row's first string, "Help & Feedback" in English. Inserting a constant in
     * the middle shifts every later lookup in all five languages. Adding one at the end without
     * extending every row makes text throw ArrayIndexOutOfBoundsException for that key.
     */
    enum Key { TITLE, SUBTITLE, SEARCH_LABEL, SEARCH_HINT, SEARCH, ALL, GETTING_STARTED,
        REMOTE_SUPPORT, FILE_TRANSFER, MEETINGS, ACCOUNT, SECURITY, HELP_CENTER,
        HELP_DESCRIPTION, BROWSE, VIDEO, VIDEO_DESCRIPTION, VIDEO_UNAVAILABLE, CONTACT,
        CONTACT_DESCRIPTION, CONTACT_ACTION, FEEDBACK, FEEDBACK_DESCRIPTION,
        FEEDBACK_ACTION, FAQ, NO_RESULTS, ARTICLE_HINT, SYSTEM_INFORMATION,
        SYSTEM_DESCRIPTION, APP_VERSION, DEVICE_NAME, OPERATING_SYSTEM, DEVICE_ID,
        COPY, REFRESH, UNKNOWN, COPY_NOTICE, RECOVERY, COMPOSER_NOTICE, SUPPORT_SUBJECT,
        FEEDBACK_SUBJECT, SUPPORT_BODY, FEEDBACK_BODY, START_QUESTION, START_BODY,
        CONSENT_QUESTION, CONSENT_BODY, TRANSFER_QUESTION, TRANSFER_BODY,
        MEETING_QUESTION, MEETING_BODY, RECOVERY_QUESTION, RECOVERY_BODY,
        ANDROID_QUESTION, ANDROID_BODY, AUDIO_QUESTION, AUDIO_BODY, HISTORY_QUESTION,
        HISTORY_BODY, COPY_DONE, COPY_FAILED, COMPOSER_FAILED }

    /**
     * An FAQ entry that stores Key references rather than strings, so one article list serves
     * every language. The question and body are turned into text by text at display or search
     * time. The id stays the same in every language, so it can identify an article regardless of
     * the current language.
     */
    record Article(String id, Category category, Key question, Key body) {}

    /**
     * This order is the FAQ's display order, and search keeps it in its results, so reordering
     * entries here reorders what users see. Two entries share REMOTE_SUPPORT and two share
     * GETTING_STARTED, so filtering by either of those categories returns two articles. Filtering
     * by SECURITY, FILE_TRANSFER, MEETINGS or ACCOUNT returns one.
     */
    private static final List<Article> ARTICLES = List.of(
        new Article("start-session", Category.GETTING_STARTED, Key.START_QUESTION, Key.START_BODY),
        new Article("consent-and-local-stop", Category.SECURITY, Key.CONSENT_QUESTION, Key.CONSENT_BODY),
        new Article("file-upload", Category.FILE_TRANSFER, Key.TRANSFER_QUESTION, Key.TRANSFER_BODY),
        new Article("meeting-availability", Category.MEETINGS, Key.MEETING_QUESTION, Key.MEETING_BODY),
        new Article("account-recovery", Category.ACCOUNT, Key.RECOVERY_QUESTION, Key.RECOVERY_BODY),
        new Article("android-control-permission", Category.REMOTE_SUPPORT, Key.ANDROID_QUESTION, Key.ANDROID_BODY),
        new Article("remote-device-sound", Category.REMOTE_SUPPORT, Key.AUDIO_QUESTION, Key.AUDIO_BODY),
        new Article("recent-connections", Category.GETTING_STARTED, Key.HISTORY_QUESTION, Key.HISTORY_BODY));
    // One row per language (en, zh, es, ko, vi), one column per Key ordinal.
    private static final String[][] COPY = {
        {"Help & Feedback", "Get support, find answers, and help us improve Front Support.",
            "Search help articles", "Search articles, topics, or keywords", "Search",
            "All topics", "Getting started", "Remote support", "File transfer", "Meetings",
            "Account & billing", "Security", "Help Center", "Read bundled guides and answers for this app version.",
            "Browse articles", "Video tutorials", "No reviewed video tutorials are bundled with this version.",
            "Unavailable — no published tutorial has been verified.", "Contact support",
            "Open a draft in your email app. You review and send it.", "Contact support",
            "Send feedback", "Share ideas or report an issue in an email draft.", "Write feedback",
            "Frequently asked questions", "No articles match. Try another search or choose All topics.",
            "Select a question to read its answer.", "System information",
            "Only these displayed fields are included when you copy system information.",
            "App version", "Device name", "Operating system", "Device ID",
            "Copy system info", "Refresh", "Not available",
            "Do not include passwords, access keys, recovery codes, or private screen contents in support messages.",
            "Account recovery", "Opening a draft does not send a message. Your email app and a configured mailbox are required.",
            "Front Support — support request", "Front Support — feedback",
            "Please describe the issue and the steps to reproduce it.\n\nExpected result:\nActual result:\n",
            "Please describe your suggestion or issue.\n\n",
            "How do I start a remote support session?",
            "Open Remote Support. Use Allow Remote Support to review this device's Host status, or enter another device's Front Support ID under Connect to a Device. Supply an access key only when required. An ID identifies a device; it is not authorization. The target must be online and the technician must have a valid grant or the required local consent.",
            "How do permissions and the local stop control work?",
            "Only authorize technicians and organizations you recognize. Attended access requires the supported consent flow; unattended access requires explicit enrollment and revocable grants. File transfer, control, and other actions can have separate permissions. The device's local stop control must remain available. This screen does not establish an end-to-end encryption guarantee, and a subscription never overrides an access denial.",
            "Can I upload and download files?",
            "The current Windows File Transfer workspace can browse local files and upload an authorized file to the connected Host's reported destination. Remote browsing and download are not implemented by this Host version. A completed send is not proof of a saved file: wait for the Host's save confirmation. If saving is unconfirmed, check the target before retrying. Cancelling does not remove a file already saved on the target.",
            "Are Front Support meetings ready for production?",
            "Scheduling and the local meeting interface are implemented, but production meeting media remains disabled while admission and revocation security acceptance is incomplete. A schedule, link, or preview is not proof of a working media session. Do not use the preview for confidential calls. Camera, microphone, and screen capture must use the supported operating-system permissions and visible controls.",
            "How do I recover my password or verify my email?",
            "Choose Account recovery here to open the existing password-reset and email-verification flow. Use your account's registration email and the code received through the configured sender. Delivery depends on the verified sender and mail service; this help page does not confirm inbox delivery. Automated recovery of a forgotten registration email is not implemented. Never send a recovery code or password in feedback.",
            "Why can Android control or Accessibility stop working?",
            "Android requires its own Accessibility and screen-capture permissions. An ordinary app cannot guarantee that Accessibility stays enabled after the system, device management, or the user disables it. Force-stop and manufacturer power policies can stop background work. Reopen the Host and check its control-access help and permissions. Do not bypass Android consent or silently re-enable a revoked permission.",
            "Why do I not hear the remote device's sound?",
            "Remote audio depends on the target's capture authorization, Android version, the playing app's audio-capture policy, an actual audio stream, and Windows playback. Sound from the target speaker alone does not prove that capture is allowed. Review the Host's supported sound-sharing approval and check the Windows output device. Physical D3 Pro audio acceptance is still pending; this guide is not proof that it is fixed.",
            "What does Recent Sessions show?",
            "Recent Sessions shows bounded connection observations from the current app run, isolated by the current account context. Connected and Connection ended describe observed connection state, not successful remote control, completed support, or a saved transfer. It is not durable server audit history. It refreshes on actual connection changes or your Refresh action, not a frequent polling timer.",
            "System information copied.",
            "System information could not be copied. Please try again.",
            "The email draft could not be opened. Configure an email app, or email help@helpdesk.example yourself. No message was sent."},
        {"帮助与反馈", "获取支持、查找答案，并帮助我们改进 Front Support。",
            "搜索帮助文章", "搜索文章、主题或关键词", "搜索", "所有主题", "入门", "远程支持",
            "文件传输", "会议", "账户与账单", "安全", "帮助中心",
            "阅读此应用版本附带的指南和解答。", "浏览文章", "视频教程",
            "此版本未附带已审核的视频教程。", "不可用 — 尚未验证已发布的教程。", "联系支持",
            "在邮件应用中打开草稿，由您检查并发送。", "联系支持", "发送反馈",
            "通过邮件草稿分享建议或报告问题。", "撰写反馈", "常见问题",
            "没有匹配的文章。请更换搜索词或选择所有主题。", "选择问题以阅读解答。", "系统信息",
            "复制系统信息时只包含此处显示的字段。", "应用版本", "设备名称", "操作系统", "设备 ID",
            "复制系统信息", "刷新", "不可用", "支持消息中不要包含密码、访问密钥、恢复代码或私人屏幕内容。",
            "账户恢复", "打开草稿不会发送消息。需要邮件应用和已配置的邮箱。",
            "Front Support — 支持请求", "Front Support — 反馈",
            "请描述问题及重现步骤。\n\n预期结果：\n实际结果：\n",
            "请描述您的建议或问题。\n\n", "如何开始远程支持会话？",
            "打开远程支持。在允许远程支持中查看本机 Host 状态，或在连接设备中输入另一设备的 Front Support ID。仅在需要时提供访问密钥。ID 用于标识设备，并不授予权限。目标必须在线，技术人员必须具有有效授权或所需的本地同意。",
            "权限和本地停止控制如何运作？",
            "只授权您认识的技术人员和组织。有人值守访问需要受支持的同意流程；无人值守访问需要明确注册及可撤销授权。文件传输、控制和其他操作可能需要独立权限。设备的本地停止控制必须可用。本页面不构成端到端加密保证，订阅不能覆盖访问拒绝。",
            "能上传和下载文件吗？",
            "当前 Windows 文件传输页面可浏览本地文件，并把已获授权的文件上传到已连接 Host 报告的保存位置。此 Host 版本尚未实现远程浏览和下载。发送完成不代表已保存：请等待 Host 确认保存。未确认时，重试前请检查目标。取消不会删除目标已保存的文件。",
            "Front Support 会议可以用于生产环境吗？",
            "已实现排期和本地会议界面，但入会和撤销安全验收未完成，生产会议媒体仍被禁用。排期、链接或预览并不能证明媒体会话正常。请勿在预览中进行机密通话。摄像头、麦克风和屏幕捕获必须使用受支持的系统权限及可见控制。",
            "如何恢复密码或验证邮箱？",
            "选择此处的账户恢复，打开现有密码重置和邮箱验证流程。使用注册邮箱及已配置发件服务发送的代码。投递取决于已验证发件人和邮件服务；此页面不确认收件箱投递。尚未实现忘记注册邮箱的自动恢复。请勿在反馈中发送恢复代码或密码。",
            "为什么 Android 控制或无障碍会失效？",
            "Android 需要独立的无障碍和屏幕捕获权限。普通应用无法保证系统、设备管理或用户关闭无障碍后仍保持启用。强制停止及厂商电源策略会停止后台工作。重新打开 Host，检查控制访问帮助及权限。不要绕过 Android 同意或静默重新启用已撤销权限。",
            "为什么听不到远程设备声音？",
            "远程音频取决于目标捕获授权、Android 版本、播放应用的捕获策略、实际音频流和 Windows 播放。目标扬声器发声并不能证明允许捕获。查看 Host 受支持的声音共享批准及 Windows 输出设备。实体 D3 Pro 音频验收仍未完成；本指南不证明已修复。",
            "最近会话显示什么？",
            "最近会话显示当前应用运行期间的有限连接观察记录，并按当前账户隔离。已连接和连接结束仅表示观察到的状态，不代表成功控制、完成支持或已保存文件。它不是持久的服务器审计历史。仅在实际连接变化或您刷新时更新，不使用频繁轮询。",
            "已复制系统信息。", "无法复制系统信息，请重试。",
            "无法打开邮件草稿。请配置邮件应用，或自行发送邮件至 help@helpdesk.example。尚未发送任何消息。"},
        {"Ayuda y comentarios", "Obtén ayuda, encuentra respuestas y ayúdanos a mejorar Front Support.",
            "Buscar artículos de ayuda", "Buscar artículos, temas o palabras clave", "Buscar",
            "Todos los temas", "Primeros pasos", "Soporte remoto", "Transferencia de archivos",
            "Reuniones", "Cuenta y facturación", "Seguridad", "Centro de ayuda",
            "Lee las guías y respuestas incluidas para esta versión.", "Explorar artículos",
            "Tutoriales en vídeo", "Esta versión no incluye vídeos revisados.",
            "No disponible — no se ha verificado un tutorial publicado.", "Contactar con soporte",
            "Abre un borrador en tu correo. Tú lo revisas y envías.", "Contactar con soporte",
            "Enviar comentarios", "Comparte ideas o informa de un problema en un borrador.",
            "Escribir comentarios", "Preguntas frecuentes",
            "No hay resultados. Prueba otra búsqueda o Todos los temas.", "Selecciona una pregunta para leer la respuesta.",
            "Información del sistema", "Solo se copian estos campos visibles.",
            "Versión de la app", "Nombre del dispositivo", "Sistema operativo", "ID del dispositivo",
            "Copiar información", "Actualizar", "No disponible",
            "No incluyas contraseñas, claves de acceso, códigos de recuperación ni pantallas privadas en mensajes de soporte.",
            "Recuperar cuenta", "Abrir el borrador no envía un mensaje. Se requiere una app de correo y un buzón configurado.",
            "Front Support — solicitud de soporte", "Front Support — comentarios",
            "Describe el problema y los pasos para reproducirlo.\n\nResultado esperado:\nResultado real:\n",
            "Describe tu sugerencia o problema.\n\n", "¿Cómo inicio una sesión de soporte?",
            "Abre Soporte remoto. Revisa el Host de este equipo en Permitir soporte remoto o introduce el ID Front Support de otro dispositivo en Conectar. Usa una clave solo si es necesaria. Un ID identifica al equipo; no autoriza acceso. El destino debe estar conectado y el técnico necesita un permiso válido o el consentimiento local requerido.",
            "¿Cómo funcionan los permisos y la parada local?",
            "Autoriza solo a técnicos y organizaciones que reconozcas. El acceso atendido necesita consentimiento; el desatendido requiere inscripción explícita y permisos revocables. Transferir, controlar y otras acciones pueden tener permisos distintos. La parada local debe seguir disponible. Esta página no garantiza cifrado de extremo a extremo. Una suscripción nunca anula una denegación.",
            "¿Puedo cargar y descargar archivos?",
            "La página Windows actual permite explorar archivos locales y cargar un archivo autorizado al destino indicado por el Host conectado. Esta versión del Host no implementa exploración ni descarga remotas. Enviar no demuestra guardado: espera la confirmación del Host. Si no se confirma, revisa el destino antes de repetir. Cancelar no elimina un archivo ya guardado.",
            "¿Están listas las reuniones para producción?",
            "La programación y la interfaz local están implementadas, pero el medio de producción está deshabilitado hasta completar la aceptación de seguridad de admisión y revocación. Una cita, enlace o vista previa no prueba un medio funcional. No uses la vista previa para llamadas confidenciales. Cámara, micrófono y captura requieren permisos del sistema y controles visibles.",
            "¿Cómo recupero mi contraseña o verifico el correo?",
            "Elige Recuperar cuenta para abrir el flujo existente. Usa tu correo de registro y el código enviado por el remitente configurado. La entrega depende de un remitente verificado y su servicio; esta página no confirma recepción. No se implementa recuperar automáticamente un correo de registro olvidado. Nunca envíes códigos ni contraseñas en comentarios.",
            "¿Por qué falla el control o Accesibilidad Android?",
            "Android requiere permisos propios de Accesibilidad y captura. Una app normal no puede garantizar que Accesibilidad siga activa si el sistema, la administración o el usuario la desactiva. Forzar cierre y políticas de energía pueden detener el trabajo. Abre de nuevo el Host y revisa la ayuda y permisos. No omitas el consentimiento ni reactives permisos revocados en secreto.",
            "¿Por qué no oigo el sonido del dispositivo remoto?",
            "El audio depende de autorización de captura, versión Android, política de la app que reproduce, un flujo real y reproducción Windows. Que suene el altavoz remoto no prueba captura permitida. Revisa la aprobación admitida para compartir sonido y la salida Windows. La aceptación física D3 Pro sigue pendiente; esta guía no demuestra una reparación.",
            "¿Qué muestra Sesiones recientes?",
            "Muestra observaciones de conexión limitadas a la ejecución actual, aisladas por cuenta. Conectado y Conexión finalizada no significan control correcto, soporte completado ni archivo guardado. No es auditoría duradera del servidor. Se actualiza al cambiar una conexión o al pulsar Actualizar, sin sondeo frecuente.",
            "Información del sistema copiada.",
            "No se pudo copiar la información del sistema. Inténtalo de nuevo.",
            "No se pudo abrir el borrador. Configura una app de correo o escribe tú a help@helpdesk.example. No se envió ningún mensaje."},
        {"도움말 및 피드백", "지원을 받고 답변을 찾아 Front Support 개선에 참여하세요.",
            "도움말 문서 검색", "문서, 주제 또는 키워드 검색", "검색", "모든 주제", "시작하기",
            "원격 지원", "파일 전송", "회의", "계정 및 결제", "보안", "도움말 센터",
            "이 버전에 포함된 안내와 답변을 읽으세요.", "문서 보기", "동영상 안내",
            "이 버전에는 검토된 동영상이 포함되지 않았습니다.", "사용 불가 — 게시된 안내 동영상을 확인하지 못했습니다.",
            "지원 문의", "메일 앱에서 초안을 엽니다. 직접 검토하고 보내세요.", "지원 문의",
            "피드백 보내기", "메일 초안으로 제안이나 문제를 작성하세요.", "피드백 작성",
            "자주 묻는 질문", "결과가 없습니다. 다른 검색어나 모든 주제를 선택하세요.",
            "질문을 선택하여 답변을 읽으세요.", "시스템 정보",
            "시스템 정보 복사에는 표시된 필드만 포함됩니다.", "앱 버전", "기기 이름",
            "운영 체제", "기기 ID", "시스템 정보 복사", "새로 고침", "사용 불가",
            "지원 메시지에 비밀번호, 접근 키, 복구 코드 또는 개인 화면 내용을 포함하지 마세요.",
            "계정 복구", "초안을 여는 것은 전송이 아닙니다. 메일 앱과 설정된 메일함이 필요합니다.",
            "Front Support — 지원 요청", "Front Support — 피드백",
            "문제와 재현 단계를 설명하세요.\n\n예상 결과:\n실제 결과:\n",
            "제안이나 문제를 설명하세요.\n\n", "원격 지원 세션은 어떻게 시작하나요?",
            "원격 지원을 여세요. 지원 허용에서 이 기기의 Host 상태를 검토하거나 기기 연결에서 상대 Front Support ID를 입력하세요. 필요한 경우에만 접근 키를 사용하세요. ID는 식별자이며 권한이 아닙니다. 대상은 온라인이어야 하고 기술자는 유효한 권한 또는 필요한 로컬 동의가 있어야 합니다.",
            "권한과 로컬 중지는 어떻게 작동하나요?",
            "알고 있는 기술자와 조직만 허용하세요. 유인 접근에는 지원되는 동의 절차가, 무인 접근에는 명시적 등록과 철회 가능한 권한이 필요합니다. 파일 전송과 제어 등은 별도 권한을 가질 수 있습니다. 로컬 중지는 항상 이용 가능해야 합니다. 이 화면은 종단 간 암호화를 보증하지 않으며 구독이 접근 거부를 무효화하지 않습니다.",
            "파일 업로드와 다운로드가 가능한가요?",
            "현재 Windows 파일 전송 화면은 로컬 탐색과 연결된 Host가 보고한 위치로 승인된 파일 업로드를 지원합니다. 이 Host 버전은 원격 탐색과 다운로드를 구현하지 않았습니다. 전송 완료는 저장 증명이 아닙니다. Host 저장 확인을 기다리세요. 확인되지 않으면 재전송 전 대상을 확인하세요. 취소는 이미 저장된 파일을 삭제하지 않습니다.",
            "Front Support 회의는 운영용으로 준비됐나요?",
            "일정과 로컬 회의 화면은 구현됐지만 입장 및 철회 보안 검증이 완료되지 않아 운영 미디어는 꺼져 있습니다. 일정, 링크 또는 미리보기는 작동하는 미디어 증명이 아닙니다. 미리보기에서 기밀 통화를 하지 마세요. 카메라, 마이크, 캡처는 시스템 권한과 보이는 제어를 사용해야 합니다.",
            "비밀번호 복구와 이메일 인증은 어떻게 하나요?",
            "계정 복구를 선택하여 기존 재설정 및 인증 절차를 여세요. 등록 이메일과 설정된 발신자가 보낸 코드를 사용하세요. 전달은 검증된 발신자와 메일 서비스에 달려 있으며 이 화면이 수신을 확인하지 않습니다. 잊은 등록 이메일의 자동 복구는 구현되지 않았습니다. 피드백에 복구 코드나 비밀번호를 보내지 마세요.",
            "Android 제어나 접근성이 왜 중지되나요?",
            "Android의 접근성 및 화면 캡처 권한이 필요합니다. 일반 앱은 시스템, 기기 관리 또는 사용자가 접근성을 끈 뒤 계속 켜져 있도록 보장할 수 없습니다. 강제 종료와 제조사 전원 정책이 백그라운드 작업을 중지할 수 있습니다. Host를 다시 열고 제어 도움말과 권한을 확인하세요. 동의를 우회하거나 철회된 권한을 몰래 켜지 마세요.",
            "원격 기기의 소리가 왜 들리지 않나요?",
            "오디오는 캡처 승인, Android 버전, 재생 앱의 캡처 정책, 실제 스트림 및 Windows 재생에 달려 있습니다. 대상 스피커의 소리가 캡처 허용을 증명하지는 않습니다. Host의 지원되는 소리 공유 승인과 Windows 출력 기기를 확인하세요. 실제 D3 Pro 오디오 검증은 아직 완료되지 않았으며 이 안내가 수정 증명은 아닙니다.",
            "최근 세션에는 무엇이 표시되나요?",
            "현재 실행에서 관찰한 제한된 연결 기록을 계정별로 표시합니다. 연결됨과 연결 종료는 성공한 원격 제어, 지원 완료 또는 파일 저장을 의미하지 않습니다. 지속되는 서버 감사 기록이 아닙니다. 실제 연결 변화나 새로 고침으로 갱신하며 빈번한 폴링을 하지 않습니다.",
            "시스템 정보를 복사했습니다.", "시스템 정보를 복사하지 못했습니다. 다시 시도하세요.",
            "메일 초안을 열지 못했습니다. 메일 앱을 설정하거나 help@helpdesk.example으로 직접 보내세요. 메시지는 전송되지 않았습니다."},
        {"Trợ giúp & Phản hồi", "Nhận hỗ trợ, tìm câu trả lời và giúp cải thiện Front Support.",
            "Tìm bài trợ giúp", "Tìm bài viết, chủ đề hoặc từ khóa", "Tìm", "Tất cả chủ đề",
            "Bắt đầu", "Hỗ trợ từ xa", "Truyền tệp", "Cuộc họp", "Tài khoản & Thanh toán", "Bảo mật",
            "Trung tâm trợ giúp", "Đọc hướng dẫn và câu trả lời đi kèm phiên bản này.", "Xem bài viết",
            "Video hướng dẫn", "Phiên bản này chưa có video hướng dẫn được duyệt.", "Chưa khả dụng — chưa xác minh video đã công bố.",
            "Liên hệ hỗ trợ", "Mở bản nháp trong ứng dụng email. Bạn xem lại và gửi.", "Liên hệ hỗ trợ",
            "Gửi phản hồi", "Viết ý tưởng hoặc báo lỗi trong bản nháp email.", "Viết phản hồi",
            "Câu hỏi thường gặp", "Không có bài phù hợp. Thử từ khác hoặc Tất cả chủ đề.", "Chọn câu hỏi để đọc câu trả lời.",
            "Thông tin hệ thống", "Khi sao chép, chỉ bao gồm các trường đang hiển thị.", "Phiên bản ứng dụng",
            "Tên thiết bị", "Hệ điều hành", "ID thiết bị", "Sao chép thông tin", "Làm mới", "Không có",
            "Không gửi mật khẩu, khóa truy cập, mã khôi phục hoặc nội dung màn hình riêng tư trong thư hỗ trợ.",
            "Khôi phục tài khoản", "Mở bản nháp không gửi thư. Cần ứng dụng email và hộp thư đã cấu hình.",
            "Front Support — yêu cầu hỗ trợ", "Front Support — phản hồi",
            "Mô tả lỗi và các bước tái hiện.\n\nKết quả mong đợi:\nKết quả thực tế:\n",
            "Mô tả đề xuất hoặc lỗi của bạn.\n\n", "Làm sao bắt đầu phiên hỗ trợ từ xa?",
            "Mở Hỗ trợ từ xa. Xem trạng thái Host của máy này trong Cho phép hỗ trợ, hoặc nhập ID Front Support của máy khác trong Kết nối thiết bị. Chỉ nhập khóa khi được yêu cầu. ID xác định thiết bị, không cấp quyền. Thiết bị đích phải trực tuyến và kỹ thuật viên cần quyền hợp lệ hoặc sự đồng ý tại thiết bị.",
            "Quyền và nút dừng tại thiết bị hoạt động thế nào?",
            "Chỉ cho phép kỹ thuật viên và tổ chức bạn biết. Truy cập có người cần quy trình đồng ý được hỗ trợ; không giám sát cần đăng ký rõ ràng và quyền có thể thu hồi. Truyền tệp và điều khiển có thể có quyền riêng. Nút dừng tại thiết bị phải luôn dùng được. Màn hình này không bảo đảm mã hóa đầu cuối; đăng ký trả phí không vượt qua việc từ chối truy cập.",
            "Có thể tải tệp lên và xuống không?",
            "Trang Truyền tệp Windows hiện tại duyệt tệp cục bộ và tải tệp được cho phép đến vị trí do Host đang kết nối báo. Host này chưa hỗ trợ duyệt và tải xuống từ xa. Gửi xong không chứng minh đã lưu: chờ Host xác nhận. Nếu chưa xác nhận, kiểm tra đích trước khi gửi lại. Hủy không xóa tệp đã lưu ở đích.",
            "Cuộc họp Front Support đã sẵn sàng vận hành chưa?",
            "Đã có lịch và giao diện họp cục bộ, nhưng phương tiện họp vận hành vẫn tắt khi chưa hoàn tất kiểm định bảo mật vào phòng và thu hồi. Lịch, liên kết hay xem trước không chứng minh phiên âm thanh hình ảnh hoạt động. Không dùng xem trước cho cuộc gọi bí mật. Camera, micro và chụp màn hình phải có quyền hệ điều hành và điều khiển hiển thị.",
            "Làm sao khôi phục mật khẩu hoặc xác minh email?",
            "Chọn Khôi phục tài khoản để mở quy trình đặt lại và xác minh hiện có. Dùng email đăng ký cùng mã từ dịch vụ gửi đã cấu hình. Việc nhận phụ thuộc người gửi được xác minh và dịch vụ thư; trang này không xác nhận thư đến. Chưa có khôi phục tự động khi quên email đăng ký. Không gửi mã khôi phục hay mật khẩu trong phản hồi.",
            "Vì sao điều khiển hoặc Trợ năng Android dừng?",
            "Android cần quyền Trợ năng và chụp màn hình riêng. Ứng dụng thông thường không thể bảo đảm Trợ năng luôn bật sau khi hệ thống, quản lý thiết bị hoặc người dùng tắt. Buộc dừng và chính sách nguồn của hãng có thể dừng chạy nền. Mở lại Host, kiểm tra trợ giúp điều khiển và quyền. Không bỏ qua sự đồng ý hoặc âm thầm bật lại quyền đã thu hồi.",
            "Vì sao không nghe âm thanh thiết bị từ xa?",
            "Âm thanh phụ thuộc quyền ghi ở đích, phiên bản Android, chính sách ứng dụng phát, luồng âm thanh thực và phát trên Windows. Tiếng ở loa đích không chứng minh được phép ghi. Kiểm tra chấp thuận chia sẻ âm thanh được Host hỗ trợ và thiết bị đầu ra Windows. Kiểm định D3 Pro thực tế còn chờ; hướng dẫn này không chứng minh đã sửa.",
            "Phiên gần đây hiển thị gì?",
            "Hiển thị quan sát kết nối có giới hạn trong lần chạy này, tách theo tài khoản. Đã kết nối và Kết thúc chỉ là trạng thái, không phải điều khiển thành công, hỗ trợ hoàn tất hoặc tệp đã lưu. Đây không phải lịch sử kiểm toán máy chủ bền vững. Cập nhật khi kết nối thực thay đổi hoặc bạn bấm Làm mới, không thăm dò liên tục.",
            "Đã sao chép thông tin hệ thống.", "Không thể sao chép thông tin hệ thống. Vui lòng thử lại.",
            "Không thể mở bản nháp email. Hãy cấu hình ứng dụng email hoặc tự gửi thư đến help@helpdesk.example. Chưa có thư nào được gửi."}
    };

    /**
     * Looks up one display string. row picks the language row and the key's ordinal picks the
     * column. An unrecognized or null language falls back to the English row inside row, so every
     * key except HISTORY_BODY resolves to a string for any language tag instead of failing on an
     * unknown locale.
     */
    static String text(String language, Key key) {
        // HISTORY_BODY is the one key answered outside the table: its text comes from
        // SessionHistoryText.details for the same language. Changes to that answer belong there.
        // search also goes through this method, so queries are matched against the
        // SessionHistoryText version of that answer.
        return key == Key.HISTORY_BODY
                ? SessionHistoryText.details(language)
                : COPY[row(language)][key.ordinal()];
    }
    /**
     * Maps a category to the Key for its label using the identical constant name. For example,
     * FILE_TRANSFER maps to Key.FILE_TRANSFER, which text turns into "File transfer" in English or
     * "Truyền tệp" in Vietnamese. This only works under the naming rule noted on Category.
     */
    static Key categoryKey(Category category) { return Key.valueOf(category.name()); }
    /**
     * Returns the shared list itself rather than a copy. Because it was built with List.of,
     * callers cannot add, remove or replace entries through it.
     */
    static List<Article> articles() { return ARTICLES; }

    /**
     * Returns the articles in the given category, or in every category for ALL, whose localized
     * question, answer and category label together contain every whitespace-separated query term,
     * ignoring case and accents. Matching is substring-based and every term must be found: there
     * is no ranking and no partial credit. A null or blank query returns every article in the
     * category.
     */
    static List<Article> search(String language, Category category, String query) {
        // A null query becomes empty, and any query is cut to its first 256 characters before
        // normalizing, which limits the work done for very long input. A blank query normalizes to
        // an empty string, and split then yields the single term "". Every haystack contains "",
        // so the category filter alone decides the result. Example: "  Upload FILES " normalizes
        // to "upload files" and splits into ["upload", "files"]. Chinese or Korean text without
        // spaces becomes one term.
        final String[] terms = normalize(query == null ? "" : query.substring(0,
            Math.min(query.length(), 256)))
            .split("\\s+");
        // The category filter runs before the more costly text filter, so an article in the wrong
        // category is never normalized. The list returned by toList cannot be modified and keeps
        // the order of ARTICLES.
        return ARTICLES.stream()
            .filter(article -> category == Category.ALL || article.category() == category)
            .filter(article -> {
                // The haystack is rebuilt for each article on every call, in the requested
                // language. It goes through the same normalize as the query, so both sides are
                // compared in the same lowercase, accent-free form. Adding the category label lets
                // a term match the topic name even when the article text lacks it. For example,
                // "security" finds the consent article, whose English question and answer never
                // use that word. Terms never contain whitespace, so the joining spaces cannot let
                // a term match across two parts.
                final String haystack = normalize(text(language, article.question()) + " "
                    + text(language, article.body()) + " " + text(language, categoryKey(article.category)));
                return Arrays.stream(terms).allMatch(haystack::contains);
            })
            .toList();
    }

    /**
     * NFKD splits accented letters into a base letter plus combining marks, and \p{M}+ then
     * removes those marks. So "Café" becomes "cafe", Spanish "vídeo" becomes "video", and
     * Vietnamese "Tệp" becomes "tep". Compatibility forms such as full-width letters also fold to
     * their plain forms. Korean syllables decompose into jamo, which are letters rather than
     * marks, so both sides end up in the same jamo form and still match.
     */
    private static String normalize(String s) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale, so the same query
        // matches the same articles on every machine. trim removes outer whitespace so that split
        // does not produce a leading empty term for input such as " cafe".
        return Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT).trim();
    }

    // Maps a language tag to its row in COPY; English is the fallback.
    private static int row(String tag) {
        // A null tag maps to English. Lowercasing with Locale.ROOT makes "ZH-CN" and "zh-cn"
        // resolve to the same row.
        final String lower = tag == null ? "en" : tag.toLowerCase(Locale.ROOT);
        // These are prefix tests, so region and script suffixes are ignored: "es-MX" gives 2,
        // "zh-Hant-TW" gives 1 and "vi_VN" gives 4. "fr" or an empty tag falls through to 0. Each
        // number must match the position of that language's row in COPY, so adding a language
        // means adding both a row and a branch here.
        return lower.startsWith("zh") ? 1 : lower.startsWith("es") ? 2 : lower.startsWith("ko") ? 3 : lower.startsWith("vi") ? 4 : 0;
    }
    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private HelpWorkspaceText() {}
}
