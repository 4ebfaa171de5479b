/*
 * Builds the subject and message used when sharing an invitation code, in one of several
 * languages. The caller passes the raw invite code and a language value. The code is cleaned up
 * first, then the language, after passing through AppLanguage.normalize, picks one fixed text
 * pair. Each message names the code, describes the app, and ends with the shared website link. The
 * result comes back as an immutable Content holder.
 */
package com.example.bandwidthbuddy;

final class ReferralShareContent {
    /**
     * Appended to the end of every localized message, so changing it changes all variants at once.
     */
    private static final String WEBSITE = "https://sharehub.example";

    private ReferralShareContent() {
    }

    /**
     * Always returns a new Content and never null; the invite value affects only the message,
     * never the subject.
     */
    static Content forLanguage(String invite, String language) {
        // A null or whitespace-only invite becomes the placeholder "--", so the text never shows
        // "null" or a blank gap; otherwise surrounding spaces are stripped, e.g. "  AB12 " becomes
        // "AB12".
        String code = invite == null || invite.trim().isEmpty() ? "--" : invite.trim();
        // Case labels must match the exact strings normalize produces, including the region-tagged
        // "pt-BR" and "zh-CN".
        switch (AppLanguage.normalize(language)) {
            case "fr":
                return new Content(
                        "Invitation Panda Cloud",
                        "Rejoignez Panda Cloud avec mon code d\u2019invitation " + code
                                + " et g\u00e9rez les r\u00e9compenses li\u00e9es aux ressources r\u00e9seau inutilis\u00e9es et aux appareils cloud.\n"
                                + "T\u00e9l\u00e9charger et en savoir plus : " + WEBSITE
                );
            case "es":
                return new Content(
                        "Invitación de Panda Cloud",
                        "Únete a Panda Cloud con mi código de invitación " + code
                                + " y empieza a gestionar recompensas de recursos de red inactivos y dispositivos en la nube.\n"
                                + "Descarga y más información: " + WEBSITE
                );
            case "pt-BR":
                return new Content(
                        "Convite Panda Cloud",
                        "Junte-se ao Panda Cloud com o meu código de convite " + code
                                + " e comece a gerenciar recompensas de recursos de rede ociosos e dispositivos em nuvem.\n"
                                + "Baixe e saiba mais: " + WEBSITE
                );
            case "ru":
                return new Content(
                        "Приглашение в Panda Cloud",
                        "Присоединяйтесь к Panda Cloud по моему коду приглашения " + code
                                + " и управляйте вознаграждениями за свободные сетевые ресурсы и облачные устройства.\n"
                                + "Скачать и узнать больше: " + WEBSITE
                );
            case "hi":
                return new Content(
                        "Panda Cloud आमंत्रण",
                        "मेरे आमंत्रण कोड " + code
                                + " से Panda Cloud से जुड़ें और निष्क्रिय नेटवर्क संसाधनों तथा क्लाउड डिवाइस से मिलने वाले रिवॉर्ड प्रबंधित करें।\n"
                                + "डाउनलोड और अधिक जानकारी: " + WEBSITE
                );
            case "zh-CN":
                return new Content(
                        "Panda Cloud 熊猫云邀请",
                        "加入 Panda Cloud 熊猫云，使用我的邀请码 " + code
                                + " 注册，开始管理闲置网络资源与云设备收益。\n"
                                + "下载与了解详情：" + WEBSITE
                );
            // Any code without its own case, such as an unlisted language, gets the English text.
            case "en":
            default:
                return new Content(
                        "Panda Cloud invitation",
                        "Join Panda Cloud with my invitation code " + code
                                + " and start managing rewards from idle network resources and cloud devices.\n"
                                + "Download and learn more: " + WEBSITE
                );
        }
    }

    /**
     * Final fields set once in the constructor, so the pair can be passed around without being
     * changed.
     */
    static final class Content {
        final String subject;
        final String message;

        Content(String subject, String message) {
            this.subject = subject;
            this.message = message;
        }
    }
}
