/*
 * The server setting. When the JVM system property bondi.server names a server (for example
 * https://127.0.0.1:8443), a hard-coded server URL keeps its path and query but takes the
 * setting's host and port, and its scheme follows the setting's: https gives https for http(s)
 * URLs and wss for ws(s) URLs, http gives http and ws. Without the setting the code's URL stands.
 */
package com.lanvarex.bondi;

final class ServerSetting {

    private ServerSetting() {
    }

    static String url(String codeUrl) {
        String setting = System.getProperty("bondi.server", "").trim();
        int settingSchemeEnd = setting.indexOf("://");
        int codeSchemeEnd = codeUrl == null ? -1 : codeUrl.indexOf("://");
        if (settingSchemeEnd < 0 || codeSchemeEnd < 0) return codeUrl;
        boolean secure = setting.regionMatches(true, 0, "https", 0, 5);
        boolean socket = codeUrl.regionMatches(true, 0, "ws", 0, 2);
        String scheme = socket ? (secure ? "wss" : "ws") : (secure ? "https" : "http");
        String authority = setting.substring(settingSchemeEnd + 3).replaceFirst("[/?#].*", "");
        String rest = codeUrl.substring(codeSchemeEnd + 3).replaceFirst("^[^/?#]*", "");
        return scheme + "://" + authority + rest;
    }
}
