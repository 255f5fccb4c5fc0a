/*
 * Sends a text to a Telegram chat through the Bot API sendMessage method, prefixing the app name
 * and form-encoding both fields before HttpHelper.post sends them.
 */
package common.helpers;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Помощник по отправке сообщений в Telegram через Bot API (system property telegram.api.url)
 */
public class TelegramHelper {
    private static String botToken = "TELEGRAM_BOT_TOKEN";
    private static String chatId = "TELEGRAM_CHAT_ID";
    private String appName;
    private Logger logger;

    public TelegramHelper(String appName, Logger logger) {
        this.appName = appName;
        this.logger = logger;
    }

    public void SendMessage(String message) throws IOException {
        // The base URL comes from telegram.api.url when that property is set, which is how the
        // tests reach a local server.
        String url = System.getProperty("telegram.api.url", "https://api.telegram.org");
        // URLEncoder turns "App: a&b c" into "App%3A+a%26b+c", so an ampersand in the message
        // cannot start a new form field.
        HttpHelper.post(url + "/bot" + botToken + "/sendMessage", "application/x-www-form-urlencoded",
                "chat_id=" + URLEncoder.encode(chatId, StandardCharsets.UTF_8)
                        + "&text=" + URLEncoder.encode(appName + ": " + message, StandardCharsets.UTF_8));
    }
}
