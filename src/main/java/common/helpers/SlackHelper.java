package common.helpers;

import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Помощник по отправке сообщений в Slack через incoming webhook (system property slack.webhook.url)
 */
public class SlackHelper {
    private String appName;
    private Logger logger;
    private Boolean isTestApplication;

    public SlackHelper(String appName, Logger logger, Boolean isTestApplication) {
        this.appName = appName;
        this.logger = logger;
        this.isTestApplication = isTestApplication;
    }

    /**
     * Test mode marks the app name as MailHelper marks subjects, e.g. "App (test): message".
     */
    public void sendMessage(String message) throws IOException {
        String text = appName + (isTestApplication ? " (test)" : "") + ": " + message;
        HttpHelper.post(System.getProperty("slack.webhook.url"), "application/json",
                "{\"text\": \"" + StringEscapeUtils.escapeJson(text) + "\"}");
    }
}
